package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.Relation;

import java.util.EventObject;

/**
 * Tells that a relation of the shown samples was inserted or deleted.
 */
public class SampleElementEvent extends EventObject {

	public static final int INSERT = 1;
	public static final int DELETE = -1;

	/**
	 * Only the kind of change is kept; the relation given to the constructor is not stored.
	 */
	private final int type;

	/**
	 * @param source the panel where the change happened
	 * @param relation the relation inserted or deleted (listeners only read the type of the change)
	 * @param type {@link #INSERT} or {@link #DELETE}
	 */
	public SampleElementEvent(Object source, Relation relation, int type) {
		super(source);
		this.type = type;
	}

	/**
	 * @return {@link #INSERT} or {@link #DELETE}
	 */
	public int getType() {
		return type;
	}
}
