package com.dalrivo.utils.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A logger of the dalrivo classes, handing its messages on to java.util.logging.
 */
public class ZLogger {

	private final Logger logger;

	public ZLogger(Logger logger) {
		this.logger=logger;
	}

	/** Logs a debug message (java.util.logging level FINE).
	 */
	public void debug(String message) {
		logger.log(Level.FINE, message);
	}
}
