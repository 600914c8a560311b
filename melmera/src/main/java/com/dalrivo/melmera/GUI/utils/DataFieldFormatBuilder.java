package com.dalrivo.melmera.GUI.utils;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.ValidationResult;
import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;
import com.dalrivo.melmera.GUI.DataFieldFormat;
import com.dalrivo.melmera.GUI.itMelmeraEditor;
import com.dalrivo.melmera.GUI.itMelmeraRenderer;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.SwingConstants;

/**
 * Builds a {@link DataFieldFormat}.
 * <p>
 * Unless set: no renderer (the default one is used), no editor, no search editor, the default format,
 * no comparator, not hidden, the field's name as label and search label (keys of the labels), right alignment.
 */
public class DataFieldFormatBuilder {

	/**
	 * The field whose name gives the default label and search label in build.
	 */
	private final DataField dataField;
	/**
	 * True unless the two-argument constructor says otherwise.
	 */
	private final boolean actif;
	private Class<? extends itMelmeraRenderer> rendererClass = null;
	private Class<? extends itMelmeraEditor> editorClass = null;
	private Class<? extends itMelmeraEditor> searchEditorClass = null;
	private Format format = null;
	/**
	 * Stored as given, not copied. Null when never set.
	 */
	private SearchCriteria[] comparators = null;
	private boolean hidden = false;
	private String searchLabel = null;
	private String searchTooltip = null;
	private int horizontalAlignement = SwingConstants.RIGHT;
	/**
	 * Validators are kept in the order added. Each takes the chosen criterion and the searched
	 * value.
	 */
	private final List<BiFunction<SearchCriteria, Object, ValidationResult>> searchValidators = new ArrayList<>();

	/**
	 * Builds an active field format.
	 */
	public DataFieldFormatBuilder(DataField dataField) {
		// An active field format.
		this(dataField, true);
	}

	public DataFieldFormatBuilder(DataField dataField, boolean actif) {
		this.dataField = dataField;
		this.actif = actif;
	}

	public DataFieldFormatBuilder setRendererClass(Class<? extends itMelmeraRenderer> rendererClass) {
		this.rendererClass = rendererClass;
		return this;
	}

	public DataFieldFormatBuilder setEditorClass(Class<? extends itMelmeraEditor> editorClass) {
		this.editorClass = editorClass;
		return this;
	}

	public DataFieldFormatBuilder setSearchEditorClass(Class<? extends itMelmeraEditor> searchEditorClass) {
		this.searchEditorClass = searchEditorClass;
		return this;
	}

	public DataFieldFormatBuilder setFormat(Format format) {
		this.format = format;
		return this;
	}

	/**
	 * Varargs, so calling it with no arguments stores an empty array, not null.
	 */
	public DataFieldFormatBuilder setComparators(SearchCriteria... comparators) {
		this.comparators = comparators;
		return this;
	}

	/**
	 * @param searchLabel the key of the label of the field in the search panel
	 */
	public DataFieldFormatBuilder setSearchLabel(String searchLabel) {
		this.searchLabel = searchLabel;
		return this;
	}

	/**
	 * @param searchTooltip the key of the tooltip of the field in the search panel
	 */
	public DataFieldFormatBuilder setSearchTooltip(String searchTooltip) {
		this.searchTooltip = searchTooltip;
		return this;
	}

	public DataFieldFormatBuilder setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	/**
	 * @param horizontalAlignement a {@link SwingConstants} alignment
	 */
	public DataFieldFormatBuilder setHorizontalAlignement(int horizontalAlignement) {
		this.horizontalAlignement = horizontalAlignement;
		return this;
	}

	public DataFieldFormatBuilder addSearchValidator(BiFunction<SearchCriteria, Object, ValidationResult> validator) {
		searchValidators.add(validator);
		return this;
	}

	/**
	 * The label is always the field's name. The search label falls back to it when setSearchLabel
	 * was not called or was given null.
	 */
	public DataFieldFormat build() {
		String label = dataField.getName();
		return new DataFieldFormat(dataField, actif, rendererClass, editorClass, searchEditorClass, format,
				comparators, hidden, label, searchLabel != null ? searchLabel : label, horizontalAlignement,
				searchValidators, searchTooltip);
	}
}
