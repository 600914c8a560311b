/*
 * Keeps action listeners in an EventListenerList and passes each event fired by a subclass to
 * every one of them, in turn.
 */
package com.dalrivo.melmera.GUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * A panel of the application that tells its listeners the actions it asks for.
 */
public abstract class MelmeraPanel extends JPanel {

    private EventListenerList listeners = new EventListenerList();

    public void addActionListener(ActionListener listener) {
	listeners.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
	listeners.remove(ActionListener.class, listener);
    }

    protected void fireActionPerformed(ActionEvent event) {
	// getListeners returns a new array, so a listener can add or remove listeners during the loop.
	for (ActionListener l : listeners.getListeners(ActionListener.class)) {
	    l.actionPerformed(event);
	}
    }
}
