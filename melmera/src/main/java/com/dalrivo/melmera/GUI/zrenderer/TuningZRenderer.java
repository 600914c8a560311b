/*
 * A basic renderer that shows tunings through the shared TuningFormat.
 */
package com.dalrivo.melmera.GUI.zrenderer;

public class TuningZRenderer extends BasicZRenderer {
	public TuningZRenderer() {
		super(TuningFormat.getInstance());
	}
}
