/*
 * Label renderer that shows boolean values with the shared BooleanFormat, unless another format is
 * given.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.text.Format;

public class BasicBooleanZRenderer extends BasicZRenderer {

	public BasicBooleanZRenderer(Format format) {
		super(format);
	}
	
	public BasicBooleanZRenderer() { super(BooleanFormat.getInstance()); }

}
