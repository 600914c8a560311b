/*
 * Player for a file that cannot be played: it only reports its file, always has status
 * NOTAVAILABLE and zero frames, and ignores listeners.
 */
package com.dalrivo.melmera.Compute.analyzers;

import java.io.File;

public class NotPlayableFilePlayer implements itFilePlayer {

    final private File file;

    public NotPlayableFilePlayer(File file) {
	this.file = file;
    }

    @Override
    public File getFile() {
	return file;
    }

    /**
     * Listeners are dropped because this player never sends events.
     */
    @Override
    public void addLineListener(PlayerListener listener) {
    }

    @Override
    public void removeLineListener(PlayerListener listener) {
    }

    @Override
    public PlayerStatus getStatus() {
	return PlayerStatus.NOTAVAILABLE;
    }

    @Override
    public long getFramesCount() {
	return 0;
    }

}
