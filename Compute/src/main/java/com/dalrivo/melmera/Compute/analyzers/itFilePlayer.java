/*
 * Contract for playing an analysed file: implementations must supply the file, the status and
 * listener registration, while the defaults describe a player with no controls.
 */
package com.dalrivo.melmera.Compute.analyzers;

import java.io.File;

public interface itFilePlayer {

    File getFile();

    /**
     * @return true if play is supported
     */
    default boolean isPlaySupported() {
	return false;
    }

    /**
     * Check if stop is supported.
     * @return true if is supported
     */
    default boolean isStopSupported() {
	return false;
    }

    default boolean isPauseSupported() {
	return false;
    }

    default boolean isMoveToFrameSupported() {
	return false;
    }

    /**
     * By default play, stop and moveToFrame throw UnsupportedOperationException, which matches
     * their false support flags above; pause and close do nothing.
     */
    default void play() throws NotPlayableFileException {
	throw new UnsupportedOperationException("Play not supproted");
    }

    default void stop() {
	throw new UnsupportedOperationException("Stop not supproted");
    }

    default void pause() {
    }

    default void close() {
    }

    PlayerStatus getStatus();

    void addLineListener(PlayerListener listener);

    void removeLineListener(PlayerListener listener);

    default long getFramesCount() {
	return 0;
	}

    default void moveToFrame(long frame) {
	throw new UnsupportedOperationException("Move not supproted");
	}

    /**
     * Null by default, meaning no format error is reported.
     */
    default Exception getFormatException() {
	return null;
    }

}
