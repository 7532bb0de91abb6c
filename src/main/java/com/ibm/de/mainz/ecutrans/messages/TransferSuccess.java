/*
 * Observer message giving the bytes sent and the time in ms, for example "transfer successful:
 * 500000 bytes in 1200 ms".
 */
package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class TransferSuccess extends Messages {
	public TransferSuccess(long bytes, long duration) {
		super("transfer successful: " + bytes + " bytes in " + duration + " ms");
	}
}
