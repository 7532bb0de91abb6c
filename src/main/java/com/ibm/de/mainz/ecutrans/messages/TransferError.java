/*
 * Observer message with a fixed text, telling observers that the transfer failed.
 */
package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class TransferError extends Messages {
	public TransferError() {
		super("transfer error");
	}
}
