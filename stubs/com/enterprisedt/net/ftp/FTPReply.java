// Stand-in for the FTP library edtFTPj: one reply of the server.
package com.enterprisedt.net.ftp;

public class FTPReply {
	private String raw;

	FTPReply(String raw) {
		this.raw = raw == null ? "" : raw.trim();
	}

	/** @return the 3 digit reply code */
	public String getReplyCode() {
		return raw.length() < 3 ? "" : raw.substring(0, 3);
	}

	public String getRawReply() {
		return raw;
	}
}
