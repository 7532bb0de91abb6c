/*
 * Observer message with a fixed text, announcing that data is being sent.
 */
package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class SendData extends Messages {
	public SendData() {
		super("sending data");
	}
}
