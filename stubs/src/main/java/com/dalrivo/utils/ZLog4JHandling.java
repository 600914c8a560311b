/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.utils is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.utils;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Configures log4j with the appenders the application hands in.
 */
public class ZLog4JHandling
{
	/**
	 * Sets the root logger's appenders and level.
	 * @param app the application's class, whose logger reports the configuration
	 * @param forceLogAll log every level, instead of INFO and above
	 * @param forceLogToConsole also use the console appenders among <code>appenders</code>
	 * @param appenders the appenders; null ones are skipped, console ones are used only when forced
	 */
	public static void configureLog4j(Class<?> app, boolean forceLogAll, boolean forceLogToConsole, Appender[] appenders)
	{
		Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		for (Appender appender : appenders)
			if ((appender != null) && (forceLogToConsole || !(appender instanceof ConsoleAppender)))
				root.addAppender(appender);
		root.setLevel(forceLogAll ? Level.ALL : Level.INFO);
		Logger.getLogger(app).debug("log4j configured, level " + root.getLevel());
	}
}
