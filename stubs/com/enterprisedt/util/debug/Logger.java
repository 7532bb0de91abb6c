// Stand-in for the logger of the FTP library edtFTPj: only the members this project calls,
// handed on to java.util.logging (debug = FINE).
package com.enterprisedt.util.debug;

import java.util.logging.Level;

public class Logger {
	private java.util.logging.Logger log;

	private Logger(Class<?> c) {
		log = java.util.logging.Logger.getLogger(c.getName());
	}

	public static Logger getLogger(Class<?> c) {
		return new Logger(c);
	}

	public void debug(String message) {
		log.fine(message);
	}

	public void info(String message) {
		log.info(message);
	}

	public void error(String message) {
		log.severe(message);
	}

	public void error(String message, Throwable t) {
		log.log(Level.SEVERE, message, t);
	}
}
