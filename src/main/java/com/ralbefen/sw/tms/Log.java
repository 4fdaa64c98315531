package com.ralbefen.sw.tms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named loggers shared across the server.
 */
public class Log {
	/** each result write-back DbUpdater finished */
	public static final Logger job = LoggerFactory.getLogger("job");
}
