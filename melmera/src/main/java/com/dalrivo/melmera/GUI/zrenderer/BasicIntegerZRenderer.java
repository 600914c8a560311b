/*
 * Label renderer that shows values with the locale integer number format.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.text.NumberFormat;

public class BasicIntegerZRenderer extends BasicZRenderer {

	public BasicIntegerZRenderer() {
		super(NumberFormat.getIntegerInstance());
	}
	
}
