/*
 * Criteria that render a field comparison as a parenthesised SQL-style clause string.
 * DefaultColumnCriteria puts its comparator between field name and value for the six plain
 * relational constants, and IN delegates to InColumnCriteria.
 */
package com.dalrivo.melmera.Compute.dataComparator;

public interface ColumnCriteria {
 
	public static class DefaultColumnCriteria extends SearchCriteria implements ColumnCriteria {
		private final String comparator;

		protected DefaultColumnCriteria(String comparator, String label) {
			super(comparator, label);
			assert comparator != null;
			this.comparator = comparator;
		}

		@Override
		public String formatQueryClause(String fieldname, Object value) {
			StringBuilder builder = new StringBuilder();
			builder.append("(");
			builder.append(fieldname).append(comparator);
			if (value instanceof Number)
				builder.append(value);
			else if (value instanceof Boolean)
					builder.append(value);
			else		
				builder.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
			builder.append(")");
			return builder.toString();
		}
	}

	public static final DefaultColumnCriteria EQUAL = new DefaultColumnCriteria("=", "=");
	public static final DefaultColumnCriteria DIFFERENT = new DefaultColumnCriteria("<>", "<html>&#8800;</html>");
	public static final DefaultColumnCriteria LESS = new DefaultColumnCriteria("<", "<");
	public static final DefaultColumnCriteria LESSOREQUAL = new DefaultColumnCriteria("<=","<html>&#8804;</html>");
	public static final DefaultColumnCriteria GREATER = new DefaultColumnCriteria(">",">");
	public static final DefaultColumnCriteria GREATEROREQUAL = new DefaultColumnCriteria(">=", "<html>&#8805;</html>");

	public 	static final ColumnCriteria IN = new InColumnCriteria();
	String formatQueryClause(String fieldname, Object value);

}
