package com.dalrivo.melmera.Compute.dataComparator;

/**
 * A way to compare a field with a searched value.
 * <p>
 * The description identifies the criteria (it is saved with searches), the label is what is shown to the user.
 */
public abstract class SearchCriteria {

	private final String description;
	private final String label;

	/**
	 * The description must stay stable because saved searches refer to it. The label may hold HTML
	 * and is only for display.
	 */
	protected SearchCriteria(String description, String label) {
		this.description = description;
		this.label = label;
	}

	/**
	 * @return the description identifying this criteria
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the (HTML) label shown to the user
	 */
	@Override
	public String toString() {
		return label;
	}
}
