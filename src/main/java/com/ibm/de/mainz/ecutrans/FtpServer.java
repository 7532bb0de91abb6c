package com.ibm.de.mainz.ecutrans;

import com.enterprisedt.net.ftp.FTPClient;
import com.ibm.de.mainz.exceptions.FtpServerException;

/**
 * the ftp server of the settings ftp.host, ftp.port, ftp.user and ftp.password
 */
public class FtpServer {
	private static FtpServer server = new FtpServer();

	public static FtpServer getFtpServer() {
		return server;
	}

	/**
	 * @return a new connection, logged in, binary and passive
	 */
	public FTPClient getFtpClient() throws FtpServerException {
		AppData appdata = AppData.getAppData();
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(appdata.get("ftp.host"), Integer.parseInt(appdata.get("ftp.port")));
			ftp.login(appdata.get("ftp.user"), appdata.get("ftp.password"));
			return ftp;
		} catch (Exception e) {
			try {
				ftp.quitImmediately();
			} catch (Exception ignored) {
			}
			throw new FtpServerException("can not connect to ftp server: " + e.getMessage(), e);
		}
	}
}
