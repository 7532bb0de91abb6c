// Stand-in for the FTP library edtFTPj: an upload to the server, written as a stream.
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.io.OutputStream;

public class FTPOutputStream extends OutputStream {
	private FTPClient ftp;
	private long bytesTransferred = 0;

	/** starts the upload of remotePath */
	public FTPOutputStream(FTPClient ftp, String remotePath) throws IOException, FTPException {
		this.ftp = ftp;
		ftp.data = ftp.client.storeFileStream(remotePath);
		if (ftp.data == null)
			throw new FTPException("STOR " + remotePath + ": " + ftp.getLastReply().getRawReply());
	}

	@Override
	public void write(int b) throws IOException {
		ftp.data.write(b);
		bytesTransferred++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		ftp.data.write(b, off, len);
		bytesTransferred += len;
	}

	/** ends the data transfer; the server's final reply is then the client's last reply */
	@Override
	public void close() throws IOException {
		OutputStream out = ftp.data;
		if (out == null)
			return;
		ftp.data = null;
		out.close();
		ftp.client.completePendingCommand();
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}
}
