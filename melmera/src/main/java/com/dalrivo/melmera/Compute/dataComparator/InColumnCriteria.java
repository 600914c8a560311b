/*
 * Renders an "in" clause from a semicolon-separated value. Each item is quoted with embedded
 * single quotes doubled, so "a;b'c" becomes (field in ('a','b''c')).
 */
package com.dalrivo.melmera.Compute.dataComparator;

import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InColumnCriteria extends SearchCriteria implements ColumnCriteria {
	
	protected InColumnCriteria() {
		super("in","<html>&#8838;</html>");
	}

	@Override
	public String formatQueryClause(String fieldname, Object value) {
		// A null value gives an empty string instead of a clause, so callers must allow for an
		// empty clause.
		if (value == null)
			return "";
		String v = value.toString();
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		builder.append(fieldname).append(" in (");
		builder.append(Stream.of(v.split(";")).map(ext -> "'" + ext.replace("'", "''") + "'").collect(Collectors.joining(",")));
		builder.append("))");
		return builder.toString();
	}

}
