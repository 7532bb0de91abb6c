/*
 * Observer message with a fixed text, announcing that the upload report is being sent.
 */
package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class SendUploadReport extends Messages {
	public SendUploadReport() {
		super("sending upload report");
	}
}
