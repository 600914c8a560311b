package com.dalrivo.melmera.GUI.zrenderer;

/**
 * A basic renderer using the key format
 */
public class KeyZRenderer extends BasicZRenderer {
	public KeyZRenderer() {
		// Display text comes from the shared KeyFormat instance.
		super(KeyFormat.getInstance());
	}
}
