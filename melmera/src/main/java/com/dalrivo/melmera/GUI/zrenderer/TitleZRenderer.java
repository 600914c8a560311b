/*
 * A basic string renderer with its horizontal alignment set to 2.0.
 */
package com.dalrivo.melmera.GUI.zrenderer;

public class TitleZRenderer extends BasicStringZRenderer {
	public TitleZRenderer() {
		this.setAlignmentX(2.0f);
	}
}
