package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.ValidationResult;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.dataComparator.DataCriteria;
import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;
import com.dalrivo.melmera.GUI.zrenderer.MelmeraRendererHelper;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This is the default implementation to describes how a {@link DataField} is displayed.
 */
public class DataFieldFormat {

	/**
	 * Used to get the value in the {@link clArchiveEntry} .
	 */
	private final DataField dataField;
	/**
	 * Tells if this extractor is active and may be used to display information.
	 */
	private final boolean actif;
	/**
	 * Tells if the result needs to be hidden somewhere.
	 */
	private final boolean hidden;
	/**
	 * This is the class of the {@link itMelmeraRenderer} that will be responsable
	 * of the display of the result for the user.
	 */
	private final Class<? extends itMelmeraRenderer> rendererClass;
	/**
	 * This is the class of the {@link itMelmeraEditor} that will be responsable
	 * of the modification of the values in {@link clArchiveEntry}.
	 */
	private final Class<? extends itMelmeraEditor> editorClass;
	/**
	 * Editor for the search panel. isSearchable needs it to be non-null.
	 */
	private final Class<? extends itMelmeraEditor> searchEditorClass;
	/**
	 * The label associated with the value that can be displayed
	 */
	private final String label;
	/**
	 * Also serves as the search tooltip when none is given.
	 */
	private final String searchLabel;
	/**
	 * The {@code java.text.Format} used to generate a {@code String} representation of
	 * the given value.
	 */
	private final Format format;
	/**
	 * A set a Comparators that can be used on this value.
	 */
	private final SearchCriteria[] comparators;
	/**
	 * True only when at least one comparator is a DataCriteria.
	 */
	private final boolean availableForFilesystemSearches;

	/**
	 * A SwingConstants alignment value, SwingConstants.RIGHT in the seven-argument constructor.
	 */
	private final int horizontalAlignement;

	/**
	 * Never null: empty when none were given.
	 */
	private final List<BiFunction<SearchCriteria, Object, ValidationResult>> searchValidators;
	private final String searchTooltip;

	/**
	 * This constructor doesn't assign any renderer nor any editor.<br/> It will not assign any {@link Format}
	 * nor any comparator.
	 * 
	 * @param dataField
	 * @param actif
	 * @deprecated Don't use this one instead pass comparators as a constructor argument.
	 */
	@Deprecated
	public DataFieldFormat(DataField dataField, boolean actif) {
		// Everything else null, so this gives DefaultZRenderer and DefaultFormat, no editor and no
		// comparators. The field is then neither editable nor searchable.
		this(dataField, actif, null, null, null, null, null);
	}

	/**
	 * This constructor doesn't assign any comparator.
	 * 
	 * It may be used when there is no need to search with this field or no way to optimise a search.
	 * 
	 * @param dataField
	 * @param actif
	 * @param rendererClass
	 * @param editorClass
	 * @param format
	 * @deprecated Don't use this one instead pass comparators as a constructor argument.
	 */
	@Deprecated
	public DataFieldFormat(DataField dataField, boolean actif, Class<? extends itMelmeraRenderer> rendererClass,
			Class<? extends itMelmeraEditor> editorClass, Format format) {
		// The same editor class serves editing and searching. Without comparators the field still
		// isn't searchable.
		this(dataField, actif, rendererClass, editorClass, editorClass, format, null);
	}

	/**
	 * This constructor will request a searchEditor for it's search panel.
	 * @param dataField
	 * @param actif
	 * @param rendererClass
	 * @param editorClass
	 * @param searchEditorClass
	 * @param format
	 * @param comparators
	 * @deprecated Don't use this one instead pass comparators as a constructor argument.
	 */
	@Deprecated
	public DataFieldFormat(DataField dataField, boolean actif, Class<? extends itMelmeraRenderer> rendererClass,
			Class<? extends itMelmeraEditor> editorClass, Class<? extends itMelmeraEditor> searchEditorClass,
			Format format, SearchCriteria[] comparators) {
		// Label and search label are both "dummy", so the search tooltip becomes "dummy" too. The
		// field is not hidden and is right aligned.
		this(dataField, actif, rendererClass, editorClass, searchEditorClass, format, comparators,
				false, // hidden
				"dummy", // label
				"dummy", // searchLabel
				SwingConstants.RIGHT, //horizontalAlignement
				null, // search validators
				null
				);
	}

	/**
	 * 
	 * @param dataField
	 * @param actif
	 * @param rendererClass
	 *            the renderer to use; {@link DefaultZRenderer} is used when {@code null}.
	 * @param editorClass
	 *            
	 * @param format
	 * @param comparators
	 * @param hidden
	 * @param label
	 * @param horizontalAlignement 
	 * @param searchValidators 
	 * @param searchTooltip 
	 */
	public DataFieldFormat(DataField dataField, boolean actif,
			Class<? extends itMelmeraRenderer> rendererClass,
			Class<? extends itMelmeraEditor> editorClass,
			Class<? extends itMelmeraEditor> searchEditorClass,
			Format format, SearchCriteria[] comparators, 
			boolean hidden,
			String label,
			String searchLabel,
			int horizontalAlignement, 
			List<BiFunction<SearchCriteria, Object, ValidationResult>> searchValidators, 
			String searchTooltip
			) {
		super();
		this.actif = actif;
		// A null renderer class falls back to DefaultZRenderer.
		this.rendererClass = rendererClass != null ? rendererClass : DefaultZRenderer.class;
		this.editorClass = editorClass;
		this.searchEditorClass = searchEditorClass;
		// A null format falls back to the shared DefaultFormat.
		this.format = format != null ? format : DefaultFormat.getInstance();
		// Null or empty comparators become an empty array, so getComparators never returns null
		// and isSearchable can read its length.
		if (comparators != null && comparators.length > 0) {
			this.comparators = comparators;
			this.availableForFilesystemSearches = Arrays.stream(comparators).anyMatch(cmp -> cmp instanceof DataCriteria);
		} else {
			this.comparators = new SearchCriteria[0];
			this.availableForFilesystemSearches = false;
		}
		this.hidden = hidden;
		this.label = label;
		this.searchLabel = searchLabel;
		this.dataField = dataField;
		this.horizontalAlignement = horizontalAlignement;
		if (searchValidators == null) {
			this.searchValidators = Collections.emptyList();
		} else {
			this.searchValidators = searchValidators; 
		}
		// Must follow the searchLabel assignment above, since a null tooltip takes that label.
		this.searchTooltip = searchTooltip != null ? searchTooltip : this.searchLabel;
	}

	/**
	 * @return the dataField
	 */
	public DataField getDataField() {
		return dataField;
	}

	/**
	 * @return the actif
	 */
	public boolean isActif() {
		return actif;
	}

	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * @return the availableForFilesystemSearches
	 */
	public boolean isAvailableOnFileSystemSearch() {
		return availableForFilesystemSearches;
	}

	/**
	 * @return the rendererClass
	 */
	public Class<? extends itMelmeraRenderer> getRendererClass() {
		return rendererClass;
	}

	/**
	 * @return the editorClass
	 */
	public Class<? extends itMelmeraEditor> getEditorClass() {
		return editorClass;
	}
	
	/**
	 * @return the searchEditorClass
	 */
	public Class<? extends itMelmeraEditor> getSearchEditorClass() {
		return searchEditorClass;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * @return the searchLabel
	 */
	public String getSearchLabel() {
		return searchLabel;
	}
	
	/**
	 * @return the searchTooltip
	 */
	public String getSearchTooltip() {
		return searchTooltip;
	}

	/**
	 * @return the format
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * @return the comparators
	 */
	public SearchCriteria[] getComparators() {
		// The internal array itself is returned, so a caller's changes to it change this format.
		return comparators;
	}

	/**
	 * Return a SearchCriteria according to the description given.
	 * 
	 * 
	 * @param description
	 * @return the first comparator that has the given description or {@code null} if none was found.
	 */
	public SearchCriteria getComparator(String description) {
		for (SearchCriteria dc : comparators) {
			// The first comparator whose description is equal wins; the match is exact and
			// case-sensitive.
			if (dc.getDescription().equals(description))
				return dc;
		}
		return null;
	}

	public boolean isEditable() {
		// Editable needs both the actif flag and an editor class.
		return actif && editorClass != null;
	}

	public boolean isSearchable() {
		// Searchable needs actif, a search editor class and at least one comparator.
		return actif && searchEditorClass != null 
				&& comparators.length > 0;
	}
	
	/**
	 * @return the horizontalAlignement
	 */
	public int getHorizontalAlignement() {
		return horizontalAlignement;
	}

	

	/* ******************************************************************
	 * 
	 * Delegate to SearchValidators
	 * 
	 * ******************************************************************/

	public boolean searchValidators_isEmpty() {
		return searchValidators.isEmpty();
	}
	
	public Iterator<BiFunction<SearchCriteria, Object, ValidationResult>> searchValidators_iterator() {
		return searchValidators.iterator();
	}
	
	public BiFunction<SearchCriteria, Object, ValidationResult> searchValidators_get(int pIndex) {
		// Throws IndexOutOfBoundsException for an index outside the validator list.
		return searchValidators.get(pIndex);
	}
	
	public Stream<BiFunction<SearchCriteria, Object, ValidationResult>> searchValidators_stream() {
		return this.searchValidators.stream();
	}

	/*
	 *Inner Classes
	 *
	 */

	/**
	 * The default implementation for a value renderer. The default display for a value is :
	 * <ul>
	 * <li>If the value is {@code null} the result will be "--".</li>
	 * <li>otherwise it will use the default {@code toString()} method of the associated object.</li>
	 * </ul>
	 */
	public static class DefaultZRenderer extends JLabel implements itMelmeraRenderer<Object> {
		private final MelmeraRendererHelper<Object> delegate;

		public DefaultZRenderer() {
			super();
			this.delegate = new MelmeraRendererHelper<>(this);
		}

		@Override
		public void setValues(Collection<Object> value) {
			// Always DefaultFormat: the renderer has no link to a DataFieldFormat's own format.
			setText(delegate.valuesToString(DefaultFormat.getInstance(), value));
		}

		@Override
		public void setDataField(DataField d) {
			delegate.setDataField(d);

		}

		@Override
		public DataField getDataField() {
			return delegate.getDataField();
		}

		public ValueBuilder getValueBuilder() {
			return delegate.getValueBuilder();
		}

		public void setValueBuilder(ValueBuilder valueBuilder) {
			delegate.setValueBuilder(valueBuilder);
		}

		@Override
		public void setSamples(List<clArchiveEntry> samples) {
			delegate.setSamples(samples);
		}
	}

	/**
	 * The default implementation for a value editor.<br/>
	 *  The default display for the editor is the default display for the renderer.
	 */
	public static class DefaultZEditor extends JTextField implements itMelmeraEditor<Object> {

		/**
		 * Kept exactly as given and handed back by getValues. Typed text is never parsed back into
		 * it.
		 */
		private Collection<Object> value = null;
		private final MelmeraRendererHelper<Object> delegate;

		public DefaultZEditor() {
			this.delegate = new MelmeraRendererHelper<>(this);
		}

		@Override
		public void setValues(Collection<Object> value) {
			this.value = value;
			// Setting values disables the field, so the default editor only shows them.
			setEnabled(false);
			setColumns(10);
			setText(delegate.valuesToString(DefaultFormat.getInstance(), value));
		}

		@Override
		public Collection<Object> getValues() {
			return value;
		}

		@Override
		public void setDataField(DataField d) {
			delegate.setDataField(d);

		}

		@Override
		public DataField getDataField() {
			return delegate.getDataField();
		}

		public ValueBuilder getValueBuilder() {
			return delegate.getValueBuilder();
		}

		public void setValueBuilder(ValueBuilder valueBuilder) {
			delegate.setValueBuilder(valueBuilder);
		}

		@Override
		public void setSamples(List<clArchiveEntry> samples) {
			delegate.setSamples(samples);
		}

	}

	public static class DefaultFormat extends Format {

		/**
		 * Created on the first getInstance call and shared afterwards.
		 */
		private static DefaultFormat instance = null;

		public static DefaultFormat getInstance() {
			if (instance == null)
				instance = new DefaultFormat();
			return instance;
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			// A null value is shown as "--".
			return toAppendTo.append(obj != null ? obj.toString() : "--");
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			// Reverses format for null: "--" gives null, and any other text comes back unchanged
			// as a String.
			return "--".equals(source) ? null : source;
		}

		/**
		 * Private, so instances come only from getInstance.
		 */
		private DefaultFormat() {
			// Do nothing
		}

	}
}
