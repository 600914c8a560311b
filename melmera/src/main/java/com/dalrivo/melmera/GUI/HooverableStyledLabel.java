package com.dalrivo.melmera.GUI;

import com.jidesoft.swing.StyledLabel;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A styled label that changes colours while the mouse is over it, and that reports right clicks and
 * double clicks to {@link #mouseRightClicked(MouseEvent)} and {@link #mouseDoubleClicked(MouseEvent)}.
 */
public class HooverableStyledLabel extends StyledLabel {

	private Color hooverForeground = null;
	private Color hooverBackground = null;

	public HooverableStyledLabel() {
		super();
		addMouseListener(new MouseAdapter() {
			// Colours and opacity are captured on entry and put back on exit.
			private Color foreground;
			private Color background;
			private boolean opaque;

			@Override
			public void mouseEntered(MouseEvent e) {
				// The state is captured on every entry, so colours changed while the mouse was
				// outside are the ones restored.
				foreground = getForeground();
				background = getBackground();
				opaque = isOpaque();
				if (hooverForeground != null)
					setForeground(hooverForeground);
				if (hooverBackground != null) {
					// The label is made opaque so the hover background is actually painted. The
					// previous opacity is restored on exit.
					setOpaque(true);
					setBackground(hooverBackground);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// All three values are restored even when no hover colour was set. In that case
				// they are the unchanged values saved on entry.
				setForeground(foreground);
				setBackground(background);
				setOpaque(opaque);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// A right click is reported whatever its click count. A left click is reported
				// only when the count is exactly 2.
				if (SwingUtilities.isRightMouseButton(e))
					mouseRightClicked(e);
				else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
					mouseDoubleClicked(e);
			}
		});
	}

	/**
	 * @param foreground the text colour while the mouse is over the label, {@code null} to keep it
	 * @param background the background colour while the mouse is over the label, {@code null} to keep it
	 */
	public void setHooverColor(Color foreground, Color background) {
		this.hooverForeground = foreground;
		this.hooverBackground = background;
	}

	/**
	 * Called on a right click; does nothing unless overridden.
	 */
	public void mouseRightClicked(MouseEvent e) {
	}

	/**
	 * Called on a left double click; does nothing unless overridden.
	 */
	public void mouseDoubleClicked(MouseEvent e) {
	}
}
