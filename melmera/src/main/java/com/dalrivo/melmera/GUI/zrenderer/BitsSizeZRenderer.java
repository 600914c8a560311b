/*
 * Label renderer for bit sizes that uses the bit-size format. It creates its own helper and
 * overrides each accessor to use it, while the inherited setValues formats through the parent's
 * helper.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;

import java.util.List;

public class BitsSizeZRenderer extends BasicZRenderer<Integer> {
	
	public BitsSizeZRenderer() { 
		super(BitsSizeFormat.getInstance());
		delegate  = new MelmeraRendererHelper<>(this);
	}
	
	/**
	 * Separate from the parent's private helper; the data field and samples set here are stored
	 * only in this one.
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
	
	@Override
	public ValueBuilder getValueBuilder() {
		return delegate.getValueBuilder();
	}
	
	@Override
	public void setValueBuilder(ValueBuilder valueBuilder) {
		delegate.setValueBuilder(valueBuilder);
	}
	
	@Override
	public void setSamples(List<clArchiveEntry> samples) {
		delegate.setSamples(samples);
	}


	
}
