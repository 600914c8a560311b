package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.MyApp;

import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A splash window showing the application's icon while it starts
 */
public class Splash extends JWindow {
	public Splash() {
		getContentPane().add(new JLabel(MyApp.getInstance().getIcon("melmera256.png")));
		pack();
		// Centred on the screen, since it is placed relative to no component.
		setLocationRelativeTo(null);
	}
}
