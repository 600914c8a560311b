/*
 * A string editor fifty columns wide whose font is 1.2 times the inherited size.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import java.awt.Font;

public class TitleZEditor extends BasicStringZEditor {
	public TitleZEditor() {
		this.setColumns(50);
		Font font = this.getFont();
		this.setFont(font.deriveFont(font.getSize() * 1.2f));
		this.setAlignmentX(2.0f);
	}
}
