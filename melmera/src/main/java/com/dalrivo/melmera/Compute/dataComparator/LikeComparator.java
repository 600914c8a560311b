/*
 * Builds a substring match clause: value "blue" on field "genre" gives (genre like '%blue%'), with
 * single quotes doubled. A null value becomes the text "null".
 */
package com.dalrivo.melmera.Compute.dataComparator;

public class LikeComparator extends ColumnCriteria.DefaultColumnCriteria {
	public static final SearchCriteria LIKE = new LikeComparator();

	private LikeComparator() {
		super("like", "<html>&#8776;</html>");
	}

	@Override
	public String formatQueryClause(String fieldname, Object value) {
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		builder.append(fieldname).append(" like '%").append(String.valueOf(value).replace("'", "''")).append("%')");
		return builder.toString();
	}

}
