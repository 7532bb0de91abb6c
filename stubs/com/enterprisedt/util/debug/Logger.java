// Stand-in for the logger of the FTP library edtFTPj: only the members this project calls,
// handed on to java.util.logging (debug = FINE).
package com.enterprisedt.util.debug;

import java.util.logging.Level;

public class Logger {
	private java.util.logging.Logger log;

	/** named as the source of every line, in place of this class */
	private String name;

	private Logger(Class<?> c) {
		name = c.getName();
		log = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(Class<?> c) {
		return new Logger(c);
	}

	public void debug(String message) {
		log.logp(Level.FINE, name, null, message);
	}

	public void info(String message) {
		log.logp(Level.INFO, name, null, message);
	}

	public void error(String message) {
		log.logp(Level.SEVERE, name, null, message);
	}

	public void error(String message, Throwable t) {
		log.logp(Level.SEVERE, name, null, message, t);
	}
}
