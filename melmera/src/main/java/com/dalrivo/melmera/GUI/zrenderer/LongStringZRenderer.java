/*
 * Shows values as word-wrapped text in a vertically scrolling text area, one formatted value per
 * line. When built editable, it reports a "value" property change on focus loss, comparing the
 * text read at focus gain with the text read at focus loss. Data-field, value-builder and sample
 * calls are forwarded to a MelmeraRendererHelper.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraRenderer;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.Format;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LongStringZRenderer<T> extends JScrollPane implements itMelmeraRenderer<T>{
	Format format = BasicStringFormat.getInstance();
	private JTextArea textArea;
	private final MelmeraRendererHelper<T> delegate;
	private final boolean editable;
	
	public LongStringZRenderer() {
		this(false);
	}
	
	public LongStringZRenderer(boolean editable) {
		super();
		this.delegate = new MelmeraRendererHelper<T>(this);
		this.editable = editable;
		textArea = new JTextArea();

		setViewportView(textArea);
		// With no horizontal scroll bar and the line wrapping set at the end of the constructor,
		// long lines wrap instead of scrolling sideways.
		setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		this.setMinimumSize(new Dimension(18, 30));
		
		textArea.setEditable(editable);
		// A read-only area drops its borders and opacity so only the text shows over the
		// container.
		if (!editable) {
			this.setBorder(null);
			textArea.setBorder(null);
			textArea.setOpaque(false);
		} else {
			textArea.addFocusListener(new FocusAdapter() {
				// Holds the text parsed at focus gain; if a later parse fails, the previous value
				// stays here.
				String prevV = null;
				@Override
				public void focusGained(FocusEvent e) {
					try {
						prevV = (String) format.parseObject(textArea.getText());
					} catch (ParseException ex) {
						ex.printStackTrace();
					}
				}
				@Override
				public void focusLost(FocusEvent e) {
					String newV=null;
					try {
						newV = (String) format.parseObject(textArea.getText());
					} catch (ParseException ex) {
						ex.printStackTrace();
					}
					// PropertyChangeSupport fires nothing when old and new are equal and non-null,
					// so unchanged text produces no event.
					firePropertyChange("value", prevV, newV);
				}
			});
		}
		
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
	}

	@Override
	public void setValues(Collection<T> values) {
		if (values == null || values.isEmpty()) {
			textArea.setText("");
		} else {
			//if there are many values: 
			StringJoiner all = new StringJoiner("\n");
			for (T v : values) {
				all.add(format.format(v));
			}
			textArea.setText(all.toString());
		}
	}

	@Override
	public void setValue(T value) {
		textArea.setText(format.format(value));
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

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Editing needs both the enabled flag and the constructor's editable flag, so enabling a
		// read-only renderer keeps it read-only.
		textArea.setEditable(enabled && editable);
	}
	
}
