package com.ibm.de.mainz.crypto;

/**
 * a key can not be read or is not accepted
 */
public class InvalidKeyException extends Exception {
	public InvalidKeyException(String message) {
		super(message);
	}
}
