package com.dalrivo.melmera.GUI;

import java.util.EventListener;

/**
 * Listens to the relations inserted or deleted in a relation panel.
 */
public interface SampleElementListener extends EventListener {

	/**
	 * Called on each change; the kind of change is read with getType.
	 */
	void sampleElementChanged(SampleElementEvent e);
}
