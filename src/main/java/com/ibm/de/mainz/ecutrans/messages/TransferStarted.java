/*
 * Observer message that names the transfer id once the transfer has started.
 */
package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class TransferStarted extends Messages {
	public TransferStarted(String transferid) {
		super("transfer started: " + transferid);
	}
}
