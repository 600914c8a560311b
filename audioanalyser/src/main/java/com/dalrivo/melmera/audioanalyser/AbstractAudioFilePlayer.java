/*
 * Shared base for the two file players. It keeps the file being played and a registry of
 * PlayerListener objects, and subclasses report every status change, progress step or error
 * through firePlayerEvent.
 */
package com.dalrivo.melmera.audioanalyser;

import com.dalrivo.melmera.Compute.analyzers.PlayerEvent;
import com.dalrivo.melmera.Compute.analyzers.PlayerListener;
import com.dalrivo.melmera.Compute.analyzers.itFilePlayer;

import java.io.File;

import javax.swing.event.EventListenerList;

/**
 * Abstract implementation of {@linkplain itFilePlayer} interface.
 *
 * @see AudioFilePlayerJavaFx
 * @see AudioFilePlayerNoJavaFx
 */
public abstract class AbstractAudioFilePlayer
	implements itFilePlayer {


	protected final EventListenerList listeners = new EventListenerList();
	protected final File file;

	public AbstractAudioFilePlayer(File f) {
		this.file = f ;
	}

	public File getFile() {
		return file;
	}

	@Override
	public void addLineListener(PlayerListener listener) {
		listeners.add(PlayerListener.class, listener) ;
	}

	@Override
	public void removeLineListener(PlayerListener listener) {
		listeners.remove(PlayerListener.class, listener) ;
	}


	/**
	 * Calls each listener synchronously on the caller's thread. EventListenerList hands back a
	 * snapshot array, so a listener that removes itself during update does not disturb the loop.
	 */
	protected final void firePlayerEvent(PlayerEvent event) {
		for (PlayerListener ll : listeners.getListeners(PlayerListener.class)) {
			ll.update(event);
		}
	}

}
