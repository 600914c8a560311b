/*
 * Generic label renderer that turns a collection of values into one text, using its format through
 * the helper. The helper also holds the data field, value builder and samples. The format defaults
 * to the locale number format, and subclasses pass their own.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.swing.HooverableLabel;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraRenderer;

import java.text.Format;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;

public class BasicZRenderer<T> extends HooverableLabel  implements itMelmeraRenderer<T> {
	
	/**
	 * Protected so subclasses can use or replace it; setValues reads it on each call.
	 */
	protected Format format;
	
	public BasicZRenderer(Format format) {
		super();
		this.format = format;
		delegate  = new MelmeraRendererHelper<>(this);
	}
	
	public BasicZRenderer() { this(NumberFormat.getInstance()); }

	private final MelmeraRendererHelper delegate;

	@Override
	public void setValues(Collection<T> values) {
		// The helper builds the text from the whole collection, not just one element.
		super.setText(delegate.valuesToString(format, values));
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
