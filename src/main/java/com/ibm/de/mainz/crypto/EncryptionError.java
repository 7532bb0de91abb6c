package com.ibm.de.mainz.crypto;

/**
 * data could not be encrypted
 */
public class EncryptionError extends Exception {
	public EncryptionError(String message, Throwable cause) {
		super(message, cause);
	}
}
