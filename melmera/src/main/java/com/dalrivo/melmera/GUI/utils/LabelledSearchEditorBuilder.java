package com.dalrivo.melmera.GUI.utils;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.GUI.DataFieldFormat;
import com.dalrivo.melmera.GUI.LabelledSearchEditor;
import com.dalrivo.melmera.GUI.clDataComparatorComboBox;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * Builds a {@link LabelledSearchEditor} with the search editor and the criteria that the field's format names.
 * <p>
 * Unless set, the title and the tooltip are the field format's search label and search tooltip.
 */
public class LabelledSearchEditorBuilder {

	protected static Logger logger = Logger.getLogger(LabelledSearchEditorBuilder.class);

	private final DataField dataField;
	private String title = null;
	private String tooltip = null;
	private String layoutConstraints = null;

	public LabelledSearchEditorBuilder(DataField dataField) {
		this.dataField = dataField;
	}

	/**
	 * @param title the key of the label shown before the editor
	 */
	public LabelledSearchEditorBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * @param tooltip the key of the tooltip of the label and the editor
	 */
	public LabelledSearchEditorBuilder setTooltip(String tooltip) {
		this.tooltip = tooltip;
		return this;
	}

	/**
	 * @param tooltipTitle the key of both the label and the tooltip
	 */
	public LabelledSearchEditorBuilder setTooltipTitle(String tooltipTitle) {
		// This overwrites any title and tooltip set before it. A later setTitle or setTooltip
		// overrides it again.
		this.title = tooltipTitle;
		this.tooltip = tooltipTitle;
		return this;
	}

	public LabelledSearchEditorBuilder setLayoutConstraints(String layoutConstraints) {
		this.layoutConstraints = layoutConstraints;
		return this;
	}

	/**
	 * @return the labelled search editor, or {@code null} when the editor cannot be created
	 */
	public LabelledSearchEditor build() {
		DataFieldFormat dff = MyApp.getInstance().mode.getFieldFormat(dataField);
		itMelmeraEditor editor;
		try {
			// newInstance needs a public no-argument constructor. A failure, including a null
			// search editor class, is logged and gives null.
			editor = dff.getSearchEditorClass().newInstance();
		} catch (Exception ex) {
			logger.error("While creating search editor for " + dataField.getName(), ex);
			return null;
		}
		editor.setDataField(dataField);

		// The title key falls back to the format's search label, which build in
		// DataFieldFormatBuilder defaults to the field name.
		JLabel label = new JLabel(MyApp.getInstance().getLabel(title != null ? title : dff.getSearchLabel()));
		String tip = MyApp.getInstance().getLabel(tooltip != null ? tooltip : dff.getSearchTooltip());
		label.setToolTipText(tip);
		((JComponent) editor).setToolTipText(tip);

		// The criteria offered are those of the format, in the order given to setComparators.
		return new LabelledSearchEditor(dataField, label, editor,
				new clDataComparatorComboBox(dff.getComparators()), layoutConstraints);
	}
}
