/*
 * An editable variant of the long-text renderer, built by passing true.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.GUI.itMelmeraEditor;

public class LongStringZEditor<T> extends LongStringZRenderer<T> implements itMelmeraEditor<T> {
	public LongStringZEditor() {
		super(true);
	}
}
