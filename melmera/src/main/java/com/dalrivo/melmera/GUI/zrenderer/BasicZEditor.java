/*
 * Generic formatted-text-field editor. The given format, by default the locale number format,
 * converts between text and the committed value, and getValue returns that value cast to the
 * field's type. The data field, value builder and samples are kept in a helper.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

import java.text.Format;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.JFormattedTextField;

public class BasicZEditor<T> extends JFormattedTextField implements itMelmeraEditor<T> {
	public BasicZEditor(Format format) {
		super(format);
		setColumns(10);
		delegate  = new MelmeraRendererHelper<>(this);
	}
	
	public BasicZEditor() { this(NumberFormat.getInstance()); }

	@Override
	public T getValue() { return (T) super.getValue(); };

	/**
	 * Created in the constructor; the accessors below forward to it.
	 */
	private final MelmeraRendererHelper delegate;
	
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
