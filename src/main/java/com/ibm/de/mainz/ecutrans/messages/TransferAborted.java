/*
 * Observer message with a fixed text, telling observers that the transfer was aborted.
 */
package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class TransferAborted extends Messages {
	public TransferAborted() {
		super("transfer aborted");
	}
}
