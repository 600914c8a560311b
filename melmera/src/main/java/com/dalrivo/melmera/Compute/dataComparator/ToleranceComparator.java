/*
 * Matches numbers within a relative tolerance read from the application preference named by the
 * constructor argument, with "0.2f" as default. It works both as a clause builder and as an
 * in-memory test.
 */
package com.dalrivo.melmera.Compute.dataComparator;

import com.dalrivo.melmera.Compute.MyApp;

public class ToleranceComparator extends ColumnCriteria.DefaultColumnCriteria implements DataCriteria<Number> {
	private final String preflabel;

	public ToleranceComparator(String preferenceLabel) {
		super("sim", "<html>&#8776;</html>");
		preflabel = preferenceLabel;
	}

	@Override
	public String formatQueryClause(String fieldname, Object value) {
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		double tempo = 0.0;
		try {
			if (value instanceof String) {
				// Values other than String and Number leave tempo at 0.0, so the range collapses
				// to 0 through 0.
				tempo = Double.parseDouble((String) value);
			} else if (value instanceof Number) {
				tempo = ((Number) value).doubleValue();
			}
			float tolerance = Float.valueOf(MyApp.getInstance().getPreference(preflabel, "0.2f"));
			// With tempo 120 and tolerance 0.2, the range is 96 through 144 inclusive.
			double mintempo = tempo * (1 - tolerance);
			double maxtempo = tempo * (1 + tolerance);
			builder.append("(").append(fieldname).append(">=").append(mintempo).append(") and (");
			builder.append(fieldname).append("<=").append(maxtempo).append(")");
		} catch (Exception e) {
			// A number or preference that fails to parse gives (1=1), a clause that matches every
			// row.
			builder.append("1=1");
		}
		builder.append(")");
		return builder.toString();
	}

	@Override
	public boolean compareData(Number value, Number criteria) {
		// Applies the same inclusive range as formatQueryClause, centred on criteria. This method
		// has no fallback, so parse failures and null arguments propagate to the caller.
		float tolerance = Float.valueOf(MyApp.getInstance().getPreference(preflabel, "0.2f"));
		double mintempo = criteria.doubleValue() * (1 - tolerance);
		double maxtempo = criteria.doubleValue() * (1 + tolerance);
		double v = value.doubleValue();
		return ((v >= mintempo) && (v <= maxtempo));

	}
}
