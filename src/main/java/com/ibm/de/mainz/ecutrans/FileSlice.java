/*
 * Tracks one byte range of a local file that is uploaded as its own server file, along with its
 * progress, status flags, retry count, AES key and IV, the thread working on it and the time of
 * its last progress update. A transfer thread attaches itself and marks the slice active, adds
 * bytes as it sends them, then ends it with setDone or an error text. retry() resets an active
 * slice and raises the retry count, so getServerfile yields a fresh name suffix.
 * getBlockDescription writes the report blocks, and getTimeToLastUpdate lets a monitor spot
 * stalled uploads.
 */
package com.ibm.de.mainz.ecutrans;

import com.ibm.de.mainz.crypto.EncryptionError;
import com.ibm.de.mainz.crypto.InvalidKeyException;
import com.ibm.de.mainz.crypto.RsaPubKey;
import com.ibm.de.mainz.crypto.Utils;
import com.ibm.de.mainz.util.StringUtils;

import java.io.File;

public class FileSlice {
	protected File file;
	protected String serverfile;
	protected long startat;
	protected long blocksize;
	
	protected long transfered = 0L;

	protected boolean active = false;
	protected boolean done = false;
	protected boolean error = false;
	
	protected String errortext;
	
	protected int retrycount = 0;
	
	protected byte[] aeskey;
	protected byte[] aesiv;

	protected FileTransferThread activeThread = null;
	/**
	 * Milliseconds since the epoch; 0 means no update has happened yet.
	 */
	protected long timeOfUpdate = 0;
	
	/**
	 * One slice of a file that is transfered as a separate file to the server
	 * 
	 * @param file - file that should be transfered
	 * @param serverfile - slice specific name of file on server
	 * @param startat - first byte of slice 
	 * @param blocksize - bytes in slice
	 */
	public FileSlice(File file, String serverfile, long startat, long blocksize) {
		this.file = file;
		this.serverfile = serverfile;
		this.startat = startat;
		this.blocksize = blocksize;
	}


	public String getBlockDescription() throws EncryptionError {
		StringBuffer s = new StringBuffer(100);
		RsaPubKey rsa = null;

		// first check if rsa pub needs to be opened to avoid error
		if (aeskey != null || aesiv != null) {
			try {
				rsa = AppData.getAppData()
							 .getRsa();
			} catch (InvalidKeyException e) {
				// any error is fatal
				throw new EncryptionError("Can not read RSA public key", e);
			}
		}
		
		if (!done)
			return "";
			
		// One bad block for each earlier attempt, named with suffixes 0 to retrycount-1, all
		// carrying the latest error text. For example, retrycount 2 gives bad -0 and -1, then good
		// -2.
		for (int i=0; i<retrycount; i++) {
			s.append("<slice " + getServerfile(i) + ">\n");
			s.append("  file  " + StringUtils.hashEscape(file.getName()) + "\n");
			s.append("  start " + startat + "\n");
			s.append("  size  " + blocksize + "\n");
			s.append("  transferstatus bad\n");
			s.append("  error " + errortext + "\n");
			s.append("</slice>\n");
		}
		
		s.append("<slice " + getServerfile() + ">\n");
		s.append("  file  " + StringUtils.hashEscape(file.getName()) + "\n");
		s.append("  start " + startat + "\n");
		s.append("  size  " + blocksize + "\n");
		s.append("  transferstatus good\n");
	
		// rsa is non-null here because the lookup above ran whenever aeskey or aesiv is set.
		if (aeskey != null)
			s.append("  aeskey " + Utils.toHex(rsa.encrypt(aeskey)) + "\n");
	
		if (aesiv != null)
			s.append("  aesiv " + Utils.toHex(rsa.encrypt(aesiv)) + "\n");
		
		s.append("</slice>\n");
		return s.toString();
	}

	
	/**
	 * a file slice transfer problem is detected, retry has to start from scratch
	 */
	public void retry() {
		// Only an active slice is reset, so a second call after the first has cleared active does
		// nothing and one failure counts once.
		if (active) {
			retrycount++;
			transfered = 0L;
			active = false;
			setThread(null);
		}
	}


	public void addTransfered(long bytesTransfered) {
		transfered += bytesTransfered;
		newUpdate();
	}

		
	@Override
	public String toString() {
		return getServerfile();
	}


	public File getFile() {
		return file;
	}

	
	public String getServerfile(int count) {
		// For example, "X-S002" with count 1 gives "X-S002-1".
		return serverfile + "-" + count;
	}

	
	public String getServerfile() {
		return getServerfile(retrycount);
	}

	
	public long getStartat() {
		return startat;
	}

	
	public long getBlocksize() {
		return blocksize;
	}
		
	
	public boolean isDone() {
		return done;
	}

	
	public void setDone(boolean done) {
		// Passing false leaves active unchanged.
		if (done)
			active = false;

		this.done = done;
	}

	
	public boolean isError() {
		return error;
	}

	
	public void setError(boolean error) {
		// Every call clears active, including setError(false).
		active = false;
		this.error = error;
	}

	
	public String getErrortext() {
		return errortext;
	}


	public void setErrortext(String errortext) {
		this.errortext = errortext;
		// Unlike setError, this leaves active unchanged.
		error = true;
	}


	public int getRetrycount() {
		return retrycount;
	}


	public byte[] getAeskey() {
		return aeskey;
	}


	public void setAeskey(byte[] aeskey) {
		this.aeskey = aeskey;
	}


	public byte[] getAesiv() {
		return aesiv;
	}


	public void setAesiv(byte[] aesiv) {
		this.aesiv = aesiv;
	}
	

	public long getTransfered() {
		return transfered;
	}


	public String getShortDescription() {
		return "slice " + serverfile + 
				"  start " + startat + 
				"  size  " + blocksize + 
				" transfered " + transfered +
				"  retrycount " + retrycount +
				(activeThread != null ? " thread " + activeThread.getThreadid() : "");
	}


	public void setActive() {
		active = true;
	}


	public boolean isActive() {
		return active;
	}

	protected void newUpdate() {
		timeOfUpdate =  System.currentTimeMillis();
	}
	
	public void setThread(FileTransferThread fileTransferThread) {
		// Refreshing the timestamp gives a newly attached thread a fresh stall clock.
		newUpdate();
		activeThread = fileTransferThread;
	}

	
	public FileTransferThread getThread() {
		return activeThread;
	}
	
	public long getTimeToLastUpdate() {
		// Returns whole seconds, truncated, so 2500 ms gives 2.
		if (timeOfUpdate == 0 || activeThread == null || active == false)
			return 0;
		
		// ms->s
		return ((System.currentTimeMillis()-timeOfUpdate)/1000);
	}
}
