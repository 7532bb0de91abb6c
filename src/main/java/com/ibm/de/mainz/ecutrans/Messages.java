package com.ibm.de.mainz.ecutrans;

/**
 * base of the messages a FileTransfer sends its observers, each one readable line
 */
public class Messages {
	private String text;

	protected Messages(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
