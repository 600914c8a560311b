/*
 * Label renderer that shows a single value as text through the plain string format, with null
 * shown as empty.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.swing.HooverableLabel;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraRenderer;

import java.text.Format;
import java.util.List;

public class BasicStringZRenderer extends HooverableLabel implements itMelmeraRenderer<Object> {
	
	/**
	 * Package-visible and non-final, so an instance's format can be replaced from this package.
	 */
	Format format = BasicStringFormat.getInstance();

	public BasicStringZRenderer() {
		super();
		delegate  = new MelmeraRendererHelper<>(this);
	}

	@Override
	public void setValue(Object t) {
		// One value is shown directly; the helper below only backs the data field, builder and
		// samples accessors.
		setText(format.format(t));
	}

	/**
	 * Created in the constructor; stores what the accessors below pass in.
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
