/*
 * Event a player sends to its PlayerListeners: the player is the event source, and it carries the
 * new status, a position and an optional exception, which toString summarises.
 */
package com.dalrivo.melmera.Compute.analyzers;

import java.util.EventObject;
import java.util.Objects;

public class PlayerEvent extends EventObject {

    private final PlayerStatus type;
    private final long position;
    private final Exception exception;

    public PlayerEvent(itFilePlayer player, PlayerStatus type, long position) {
	// Passes a null exception, which makes toString use the shorter format.
	this(player, type, position, null);
	}

    public PlayerEvent(itFilePlayer player, PlayerStatus type, long position,
	    Exception exception) {
	super(player);
	this.type = type;
	this.position = position;
	this.exception = exception;
	}

    public final PlayerStatus getType() {
	return type;
	}

    public final long getPosition() {
	return position;
	}

    public Exception getException() {
	return exception;
	}

    @Override
    public String toString() {
	// A null type prints as "?"; for example PLAY at position 120 gives "Player event --PLAY-- at
	// position --120--".
	if (exception == null)
	    return String.format(
		"Player event --%s-- at position --%d--",
		Objects.toString(type, "?"), position);
	else
	    return String.format(
		"Player event --%s-- at position --%d-- (%s)",
		Objects.toString(type, "?"), position,
		exception.getLocalizedMessage());
	}

    }
