/*
 * Observer message with a fixed text, announcing that upload info is being sent.
 */
package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class SendUploadInfo extends Messages {
	public SendUploadInfo() {
		super("sending upload info");
	}
}
