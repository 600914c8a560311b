package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.GUI.itMelmeraRenderer;

/**
 * Duration (float) renderer.<br/>
 * Renders the value using a {@link DurationFormat} 
 * 
 */

public class DurationZRenderer extends BasicZRenderer implements itMelmeraRenderer {
	/**
	 * Display and editing both share the single DurationFormat instance.
	 */
	public DurationZRenderer() {
		super(DurationFormat.getInstance());
	}
}
