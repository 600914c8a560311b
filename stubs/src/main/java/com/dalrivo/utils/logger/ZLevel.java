/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.utils is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.utils.logger;

import org.apache.log4j.Level;

/**
 * Extra log4j levels, between INFO and WARN so that they are logged at the default INFO level.
 */
public class ZLevel extends Level
{
	/** Application messages (start banner, version) */
	public static final Level MESSAGE = new ZLevel(Level.INFO_INT + 5000, "MESSAGE", 6);
	/** Explanations the user asked for (search explain) */
	public static final Level EXPLAIN = new ZLevel(Level.INFO_INT + 2000, "EXPLAIN", 6);

	protected ZLevel(int level, String levelStr, int syslogEquivalent)
	{
		super(level, levelStr, syslogEquivalent);
	}
}
