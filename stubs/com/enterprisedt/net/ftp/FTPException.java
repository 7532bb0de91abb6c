// Stand-in for the FTP library edtFTPj: a failed FTP command.
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {
	public FTPException(String message) {
		super(message);
	}
}
