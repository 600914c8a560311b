package com.dalrivo.melmera.GUI.zrenderer;

public class SampleRateZRenderer extends BasicZRenderer {
	public SampleRateZRenderer() {
		// Display text comes from the shared SampleRateFormat instance.
		super(SampleRateFormat.getInstance());
	}
}
