package com.dalrivo.utils.logger;

import java.util.logging.Logger;

/** Builds the logger of a class.
 */
public class ZLoggerFactory {

	public static ZLogger build(Class<?> c) {
		return new ZLogger(Logger.getLogger(c.getName()));
	}
}
