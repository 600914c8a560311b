/*
 * A criterion that acts both as an in-memory predicate and as a query clause builder. It forwards
 * compareData to a DataCriteria and formatQueryClause to a ColumnCriteria. The constants pair each
 * numeric comparison and the "in" test with the matching column form, so both paths apply the same
 * condition.
 */
package com.dalrivo.melmera.Compute.dataComparator;

public class MixedCriteria<T> extends SearchCriteria implements DataCriteria<T>, ColumnCriteria {

	private final DataCriteria<T> delegateData;
	private final ColumnCriteria delegateColumn;

	private MixedCriteria(String description, String label,
			DataCriteria<T> delegateData,
			ColumnCriteria delegateColumn) {
		super(description, label);
		assert delegateData != null;
		assert delegateColumn != null;
		this.delegateData = delegateData;
		this.delegateColumn = delegateColumn;
	}
	
	/**
	 * Skips the non-null assertions and takes the description from the data delegate and the label
	 * from its toString().
	 */
	private MixedCriteria(DefaultDataCriteria<T> delegateData,
			ColumnCriteria delegateColumn) {
		super(delegateData.getDescription(), delegateData.toString());
		this.delegateData = delegateData;
		this.delegateColumn = delegateColumn;
	}

	@Override
	public boolean compareData(T value, T criteria) {
		// Null handling follows the data delegate, for example NUMBER_EQUAL treats two nulls as
		// equal.
		return delegateData.compareData(value, criteria);
	}

	@Override
	public String formatQueryClause(String fieldname, Object value) {
		return delegateColumn.formatQueryClause(fieldname, value);
	}

	public static final MixedCriteria<Number> NUMBER_EQUAL = 
			new MixedCriteria<>(DataCriteria.NUMBER_EQUAL, 
					ColumnCriteria.EQUAL);

	public static final MixedCriteria<Number> NUMBER_NOTEQUAL = 
			new MixedCriteria<>(DataCriteria.NUMBER_NOTEQUAL, 
					ColumnCriteria.DIFFERENT);
	
	public static final MixedCriteria<Number> NUMBER_LESSOREQUAL = 
			new MixedCriteria<>(DataCriteria.NUMBER_LESSOREQUAL, 
					ColumnCriteria.LESSOREQUAL);
	
	public static final MixedCriteria<Number> NUMBER_GREATEROREQUAL = 
			new MixedCriteria<>(DataCriteria.NUMBER_GREATEROREQUAL, 
					ColumnCriteria.GREATEROREQUAL);

	public static final MixedCriteria<String> IN = 
			new MixedCriteria<>(DataCriteria.IN, 
					ColumnCriteria.IN);
}
