/*
 * Tag combination choices, each carrying the fixed integer returned by getValueForDB.
 */
package com.dalrivo.melmera.Compute;

public enum enTagsCombinaison {
	ALL(0),
	SOURCE(1) ,
	FEELING(2); 
	
	private final int value;
	enTagsCombinaison(int value_) {
		value = value_;
	}
	
	public int getValueForDB() {
		return value;
	}

}
