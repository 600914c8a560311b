package com.dalrivo.melmera.GUI;

import java.awt.BorderLayout;

/**
 * The "Manage" page of the application, where the tags of the archive are managed.
 * For now a plain panel.
 */
public class clTagManager extends MelmeraPanel {
	public clTagManager() {
		super();
		setLayout(new BorderLayout());
	}
}
