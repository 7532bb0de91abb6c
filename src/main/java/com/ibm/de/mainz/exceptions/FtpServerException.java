package com.ibm.de.mainz.exceptions;

/**
 * the ftp server can not be reached or refused a request
 */
public class FtpServerException extends Exception {
	public FtpServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
