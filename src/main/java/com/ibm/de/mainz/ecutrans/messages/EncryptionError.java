/*
 * Observer message with a fixed text, sent when the RSA public key cannot be used.
 */
package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class EncryptionError extends Messages {
	public EncryptionError() {
		super("encryption error: the RSA public key can not be used");
	}
}
