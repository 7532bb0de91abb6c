// Stand-in for the FTP client of edtFTPj 2.x: only the members this project calls; Apache Commons
// Net does the FTP work.
package com.enterprisedt.net.ftp;

import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.io.OutputStream;

public class FTPClient {
	final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
	private Logger log = Logger.getLogger(getClass());
	private String id = "ftp";

	/** data stream of the upload in progress, closed by cancelTransfer */
	volatile OutputStream data;

	public void connect(String host, int port) throws IOException, FTPException {
		client.connect(host, port);
		check("connect " + host + ":" + port);
	}

	/** logs in and switches to binary transfers over passive data connections */
	public void login(String user, String password) throws IOException, FTPException {
		client.login(user, password);
		check("login " + user);
		client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		check("binary");
		client.enterLocalPassiveMode();
	}

	/** throws an FTPException unless the last reply is a positive completion */
	private void check(String command) throws FTPException {
		FTPReply reply = getLastReply();
		log.debug(id + ": " + command + ": " + reply.getRawReply());
		if (!reply.getReplyCode().startsWith("2"))
			throw new FTPException(command + ": " + reply.getRawReply());
	}

	/** names the client in log lines */
	public void setId(String id) {
		this.id = id;
	}

	public FTPReply getLastReply() {
		return new FTPReply(client.getReplyString());
	}

	/** ends the upload in progress at once: its further writes fail */
	public void cancelTransfer() throws IOException {
		OutputStream out = data;
		if (out != null)
			out.close();
	}

	/** drops the connection without waiting for the server */
	public void quitImmediately() throws IOException {
		client.disconnect();
	}

	public void quit() throws IOException {
		try {
			client.logout();
		} finally {
			client.disconnect();
		}
	}
}
