package com.dalrivo.melmera.GUI.utils;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.GUI.DataFieldFormat;
import com.dalrivo.melmera.GUI.FieldChangeListener;
import com.dalrivo.melmera.GUI.LabelledRenderer;
import com.dalrivo.melmera.GUI.itMelmeraRenderer;

import java.awt.Font;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * Builds a {@link LabelledRenderer} with the renderer that the field's format names, or its editor when the field
 * is editable and a {@link FieldChangeListener} is set.
 * <p>
 * The renderer's "value" changes are passed on to the {@link FieldChangeListener}, as events named after the field
 * whose propagation id is the field.
 */
public class LabelledRendererBuilder {

	protected static Logger logger = Logger.getLogger(LabelledRendererBuilder.class);

	private final DataField dataField;
	private FieldChangeListener fieldChangeListener;
	private String tooltip = null;
	private String tooltipTitle = null;
	private Font font = null;
	private String layoutConstraints = null;

	public LabelledRendererBuilder(DataField dataField) {
		this(dataField, null);
	}

	public LabelledRendererBuilder(DataField dataField, FieldChangeListener fieldChangeListener) {
		this.dataField = dataField;
		this.fieldChangeListener = fieldChangeListener;
	}

	/**
	 * @param tooltip the key of the tooltip of the renderer
	 */
	public LabelledRendererBuilder setTooltip(String tooltip) {
		this.tooltip = tooltip;
		return this;
	}

	/**
	 * @param tooltipTitle the key of the label shown before the renderer, also its tooltip unless one is set
	 */
	public LabelledRendererBuilder setTooltipTitle(String tooltipTitle) {
		this.tooltipTitle = tooltipTitle;
		return this;
	}

	/**
	 * @param font the font of the renderer
	 */
	public LabelledRendererBuilder setFont(Font font) {
		this.font = font;
		return this;
	}

	public LabelledRendererBuilder setLayoutConstraints(String layoutConstraints) {
		this.layoutConstraints = layoutConstraints;
		return this;
	}

	public LabelledRendererBuilder setFieldChangeListener(FieldChangeListener fieldChangeListener) {
		this.fieldChangeListener = fieldChangeListener;
		return this;
	}

	/**
	 * @return the labelled renderer, or {@code null} when the renderer cannot be created
	 */
	public LabelledRenderer build() {
		// The format comes from the current mode, so the same field can build a different renderer
		// in another mode.
		DataFieldFormat dff = MyApp.getInstance().mode.getFieldFormat(dataField);
		itMelmeraRenderer renderer;
		// newInstance needs a public no-argument constructor. Any failure here is logged and gives
		// null, including a null class in the format, since its NullPointerException is an
		// Exception.
		try {
			// a field that can change gets its editor, whose "value" changes reach the listener
			renderer = fieldChangeListener != null && dff.isEditable() ? dff.getEditorClass().newInstance()
					: dff.getRendererClass().newInstance();
		} catch (Exception ex) {
			logger.error("While creating renderer for " + dataField.getName(), ex);
			return null;
		}
		renderer.setDataField(dataField);
		// The cast is outside the try, so a renderer class that is not a JComponent throws here
		// instead of returning null.
		JComponent component = (JComponent) renderer;

		JLabel label = tooltipTitle == null ? null : new JLabel(MyApp.getInstance().getLabel(tooltipTitle));
		// The tooltip falls back to the title key when no tooltip key is set.
		String tip = tooltip != null ? tooltip : tooltipTitle;
		if (tip != null) {
			component.setToolTipText(MyApp.getInstance().getLabel(tip));
			if (label != null)
				label.setToolTipText(component.getToolTipText());
		}
		if (font != null)
			component.setFont(font);

		// A local copy, so the lambda keeps the listener set at build time even if
		// setFieldChangeListener is called later.
		FieldChangeListener listener = fieldChangeListener;
		if (listener != null) {
			component.addPropertyChangeListener("value", e -> {
				// The event is renamed after the field, so the listener sees the field name
				// instead of "value".
				PropertyChangeEvent change = new PropertyChangeEvent(e.getSource(), dataField.getName(),
						e.getOldValue(), e.getNewValue());
				// The propagation id carries the DataField itself, for listeners that need more
				// than its name.
				change.setPropagationId(dataField);
				listener.fieldChange(change);
			});
		}
		return new LabelledRenderer(dataField, label, renderer, layoutConstraints);
	}
}
