/*
 * Clause builders for rating ranges, with enRating.UR treated apart from the ordered values.
 */
package com.dalrivo.melmera.Compute.dataComparator;

import com.dalrivo.melmera.Compute.enRating;

public class RatingComparator extends ColumnCriteria.DefaultColumnCriteria {
	public static final SearchCriteria RATINGLESSOREQUAL = new RatingComparator(false);
	public static final SearchCriteria RATINGGREATEROREQUAL = new RatingComparator(true);

	private final boolean greater;

	private RatingComparator(boolean greater) {
		// The comparator string passed up is only used as the SearchCriteria description, because
		// formatQueryClause builds >= and <= clauses itself.
		super(greater ? ">" : "<", greater ? "<html>&#8805;</html>" : "<html>&#8804;</html>");
		this.greater = greater;
	}

	@Override
	public String formatQueryClause(String fieldname, Object value) {
		if (greater) {
			// In the greater-or-equal direction UR matches any non-null field. Any other value
			// gives ((f >= 'v') and (f <> 'UR')), where UR stands for the text of enRating.UR, and
			// the comparison is on strings.
			if (enRating.UR.equals(value)) {
				StringBuilder builder = new StringBuilder();
				builder.append("(");
				builder.append(fieldname).append(" is not null)");
				return builder.toString();
			}
			StringBuilder builder = new StringBuilder();
			builder.append("((");
			builder.append(fieldname).append(" >= '").append(String.valueOf(value).replace("'", "''")).append("')");
			builder.append(" and (").append(fieldname).append(" <> '").append(enRating.UR).append("'))");
			return builder.toString();
		} else {
			// In the less-or-equal direction UR matches only fields equal to it. Any other value
			// gives ((f <= 'v') or (f = 'UR')), so entries rated UR are always included.
			if (enRating.UR.equals(value)) {
				StringBuilder builder = new StringBuilder();
				builder.append("(");
				builder.append(fieldname).append(" = '").append(value).append("')");
				return builder.toString();
			}
			StringBuilder builder = new StringBuilder();
			builder.append("((");
			builder.append(fieldname).append(" <= '").append(String.valueOf(value).replace("'", "''")).append("')");
			builder.append(" or (").append(fieldname).append(" = '").append(enRating.UR).append("'))");
			return builder.toString();
		}
	}
}
