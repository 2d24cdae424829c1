/*
 * Shares one AndroidLogger through a public static field.
 */
package com.galmera.logger;

/**
 * Holds the logger every class writes to. It is set from the start, because the receivers log
 * before any activity has run.
 */
public class LoggerFactory {

	public static AndroidLogger logger = new AndroidLogger();

	/**
	 * Callers read the field at each call, so later logs go to the new logger.
	 */
	public static void setLogger(AndroidLogger newLogger) {
		logger = newLogger;
	}
}
