/*
 * Builds an SQL WHERE condition by joining parenthesized terms with " and ", creating the buffer
 * on the first term. String values are wrapped in single quotes with embedded quotes doubled,
 * while numbers are written bare. The constructors copy an existing clause in as-is, without
 * parentheses.
 */
package com.dalrivo.melmera.Compute;

public class WhereBuilder
{
	StringBuilder builder = null;

	public WhereBuilder()
	{
	}

	public WhereBuilder(String clause)
	{
		this();
		if (clause != null)
			check().append(clause.toString());
	}

	public WhereBuilder(WhereBuilder clause)
	{
		this();
		if (clause != null)
			check().append(clause.toString());
	}

	public WhereBuilder append(String clause)
	{
		check().append("(").append(clause).append(")");

		return this;
	}

	public WhereBuilder append(String field, String comp, String value)
	{
		check().append("(").append(field).append(" ").append(comp).append(" ").append("'").append(escapeQuotes(value))
				.append("')");
		return this;
	}

	public WhereBuilder append(String field, String comp, long value)
	{
		check().append("(").append(field).append(" ").append(comp).append(" ").append(value).append(")");
		return this;
	}

	public WhereBuilder append(String field, String comp, float value)
	{
		check().append("(").append(field).append(" ").append(comp).append(" ").append(value).append(")");
		return this;
	}

	public WhereBuilder append(String field, String comp, int value)
	{
		check().append("(").append(field).append(" ").append(comp).append(" ").append(value).append(")");
		return this;
	}

	/**
	 * Adds the " and " separator only when the buffer already holds text, so the first term gets
	 * none; for example append("a","=",1) then append("b","=","x") yields "(a = 1) and (b = 'x')".
	 */
	private StringBuilder check()
	{
		if (builder == null)
			builder = new StringBuilder();
		else if (builder.length() > 0)
			builder.append(" and ");

		return builder;
	}

	@Override public String toString()
	{
		if (builder == null)
			return "";
		return builder.toString();
	}

	public static String escapeQuotes(String value)
	{
		// The pattern is a regex that matches one quote, so O'Hara becomes O''Hara; a null value
		// throws NullPointerException.
		return value.replaceAll("'", "''");
	}
};
