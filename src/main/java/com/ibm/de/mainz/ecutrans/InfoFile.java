package com.ibm.de.mainz.ecutrans;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPOutputStream;
import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.crypto.EncryptionError;
import com.ibm.de.mainz.exceptions.FtpServerException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * a text file on the server about a transfer, in the line format of FileSlice.getBlockDescription()
 */
public abstract class InfoFile {
	protected String transferid;
	private String serverfile;
	private FTPClient ftp;
	private boolean aborted = false;
	private Logger log = Logger.getLogger(getClass());

	protected InfoFile(String transferid, String suffix) {
		this.transferid = transferid;
		this.serverfile = transferid + suffix;
	}

	/**
	 * @return the text of the file
	 */
	protected abstract String getContent() throws EncryptionError;

	/**
	 * upload the text to upload_directory/serverfile
	 */
	public void transfer() throws FtpServerException, EncryptionError {
		try {
			byte[] content = getContent().getBytes(StandardCharsets.UTF_8);
			FTPClient client = FtpServer.getFtpServer().getFtpClient();
			synchronized (this) {
				ftp = client;
			}
			if (aborted)
				throw new FtpServerException("transfer of " + serverfile + " aborted", null);
			FTPOutputStream out = new FTPOutputStream(ftp, AppData.getAppData().getUpload_directory() + "/" + serverfile);
			out.write(content);
			out.close();
			if (!ftp.getLastReply().getReplyCode().matches("2.."))
				throw new FtpServerException("transfer of " + serverfile + " failed: " + ftp.getLastReply().getRawReply(), null);
			ftp.quit();
		} catch (IOException | FTPException e) {
			log.error("transfer of " + serverfile + " failed: " + e.getMessage());
			throw new FtpServerException("transfer of " + serverfile + " failed: " + e.getMessage(), e);
		} catch (FtpServerException | EncryptionError e) {
			log.error(e.getMessage());
			throw e;
		} finally {
			// drops the connection in any case
			abort();
		}
	}

	/**
	 * cancel an upload in progress, or the next one
	 */
	public synchronized void abort() {
		aborted = true;
		try {
			if (ftp != null) {
				ftp.cancelTransfer();
				ftp.quitImmediately();
			}
		} catch (Exception e) {
			// the connection is given up anyway
		}
	}
}
