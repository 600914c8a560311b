package com.dalrivo.melmera.Compute.analyzers;

/**
 * Read from PlayerEvent.getType. A player with nothing to play reports NOTAVAILABLE.
 */
public enum PlayerStatus
    {
    /**
     * Use when player currently not available (start load, stop prepare to close)
     */
    NOTAVAILABLE,
    /**
     * Initial state
     */
    UNKNOWN,
    /**
     * Opened, prepared state
     */
    OPEN,
    ERROR,
    PLAY,
    PROGRESS,
    PAUSE,
    STOP,
    CLOSE
    }
