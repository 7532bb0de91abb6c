package com.ibm.de.mainz.ecutrans;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPOutputStream;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.crypto.AesOutputStream;
import com.ibm.de.mainz.crypto.InvalidKeyException;
import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.java.io.SliceInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * thread class to handle file data slice transfer to the server for a FileTransfer
 * the thread has an association to it's number ranging from 0 to threadcount-1
 * each thread has one dedicated connection to the server
 * per thread only one transfer can be active at a time
 * 
 *
 */
public class FileTransferThread extends Thread {
	/**
	 * The owning FileTransfer.
	 */
	private FileTransfer transfer;
	private int threadid;
	private TransferData tdata;
	
	private int problemCount;
	private int maxRetry;
	private AppData appdata;
	private FTPClient ftp;
	private Logger log;

	/**
	 * Set by abortTransfer, which interrupt() calls from other threads. The read loop checks it.
	 */
	private volatile boolean aborted;

	/**
	 * Constructor
	 * 
	 * @param group
	 * @param transfer
	 * @param threadid
	 * @param indata
	 */
	public FileTransferThread(ThreadGroup group, FileTransfer transfer, int threadid, TransferData indata) {
	    super(group, "transfer-" + threadid);

	    this.transfer = transfer;
	    this.threadid = threadid;
	    this.tdata = indata;

	    appdata = AppData.getAppData();
	    log = Logger.getLogger(getClass());
		maxRetry = appdata.getThreadMaxRetry();
		aborted = false;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		problemCount = 0;
		FileSlice slice = null;

		try {
			// The thread ends after maxRetry problems in a row, or as soon as the queue is empty.
			// It does not wait for slices that are requeued later.
			while (problemCount < maxRetry && transfer.slicesAvailable()) {
				try {
					// The connection is kept for the next slice; transferSlice drops it after a
					// problem or with autoclose.
					if (ftp == null) {
						ftp = FtpServer.getFtpServer().getFtpClient();
						ftp.setId("thread " + threadid); // to identifiy logs easily
					}
				} catch (FtpServerException e) {
					log.error("thread " + threadid + ": can not connect to server: " + e.getMessage());
					Thread.sleep(appdata.getWaitConnectRetry() * 1000L);
					ftp = null;
					problemCount++;
				}

				if (ftp != null) {
					slice = transfer.getSliceForTransfer();
					if (slice != null) {
						slice.setThread(this);
						if (transferSlice(slice)) {	
							// Success resets the count, so only consecutive failures end the
							// thread.
							problemCount = 0;	//We have success - jumppenalty is forgotten
							slice.setThread(null);
						} else {
							problemCount++;
							slice.setThread(null);

							// queue it for another try
							transfer.queueForRetry(slice);
							
							// If this sleep is interrupted, slice is still set. The queueForRetry
							// after the loop is then ignored, because retry() already cleared
							// active.
							Thread.sleep(appdata.getWaitUploadProblem() * 1000L);
							ftp = null;
						}	//transfer ok 
						
						slice = null;
					}
				}	//ftp available	            	
			}	// more slices & problemcount < max	
		} catch (InterruptedException e) {
			// unexpected interrupts on sleep or join are just ignored and get you to the transfer decision
		}

		// close connection
		try {
			if (ftp != null)
				ftp.quit();
		} catch (Exception e) {
			log.info("thread " + threadid + ": exception on quit: " + e.getMessage());
		}
        
		if (slice != null) {
			// after we get a problem giving the thread up we will at least queue the slice for retry
			transfer.queueForRetry(slice);
		}

		ftp = null;
		log.info("thread " + threadid + ": done");
	}


	
	/**
	 * make the actual file slice transfer 
	 * 
	 * the transfer is handled as failed when the
	 *   - file is missing
	 *   - transfer cancelled after an io problem
	 *   - any other problem occurs
	 *  
	 * @param slice
	 * @return true if transfer successfully finished
	 */
	private boolean transferSlice(FileSlice slice) {
		// closed in the finally below too, when opening the output chain fails
		BufferedInputStream sin = null;
		try {
			// An abort that came before this slice, while connecting, is still pending as the interrupt.
			aborted = isInterrupted();
			
			log.info("thread " + threadid + " start transfer "+slice.getShortDescription());
			// Clears the error flag left by an earlier attempt.
			slice.setError(false);
			slice.setActive();
			
			// build the stream chain
			sin = new BufferedInputStream (
					new SliceInputStream(new FileInputStream(slice.getFile()),
										 slice.getStartat(),
										 slice.getBlocksize()
										),
											appdata.getTransferBlockSize()
									);
			
			// The server name includes the retry count, so every attempt writes a new file.
			FTPOutputStream ftpout = new FTPOutputStream(ftp, appdata.getUpload_directory()+"/"+slice.getServerfile());
			
			FilterOutputStream sout = new BufferedOutputStream (ftpout, 4096);
			
			if (tdata.isEncrypted()) {
				AesOutputStream aes = new AesOutputStream(appdata.getAesKeyLength());
				
				// Key and IV are replaced on every attempt; the block description reports those of
				// the last attempt.
				slice.setAeskey(aes.getKey());
				slice.setAesiv(aes.getIv());
				
				sout = aes.getCipherOutputStream(sout);
			}

			// GZIP wraps the cipher stream, so data is compressed first and then encrypted.
			if (tdata.isCompressed()) {
				sout = new GZIPOutputStream(sout);
			}
										
			// data transfer
			byte[] block = new byte[4096];

			try {
				int read = 0;
				while(((read = sin.read(block)) > 0) && !aborted) {
					sout.write(block, 0, read);
					// Progress counts source bytes read, not the compressed or encrypted bytes
					// sent.
					slice.addTransfered(read);
				}
				
			} finally {
				try {
					sin.close();
				} catch (Exception e) {
					log.error("thread " + threadid + ": can not close input file stream: " + e.getMessage());
				}
	
				try {
					sout.flush();
				} catch (Exception e) {
					log.error("thread " + threadid + ": can not use flush on ftp filestream: " + e.getMessage());
				}
	
				try {
					log.info("thread " + threadid + " ftpout.getBytesTransferred(): " + ftpout.getBytesTransferred());
				} catch (Exception e) {
					log.error("thread " + threadid + ": error on ftpout.getBytesTransferred(): " + e.getMessage());
				}
	
				try {
					// Closing the chain ends the data transfer. Only after that does the last
					// reply refer to this upload.
					sout.close();
				} catch (Exception e) {
					log.error("thread " + threadid + ": can not use flush on ftp filestream: " + e.getMessage());
				}          
			}//try
			
			// check success of transfer
			FTPReply reply = ftp.getLastReply();
			// Any 2xx reply counts as a completed upload.
			if (!reply.getReplyCode().matches("2..")) {
				log.error("thread " + threadid + " transfer failed " + reply.getRawReply());
				throw new FTPException("Transfer failed: "+ reply.getRawReply());
			}

			// A read loop stopped by an abort is still a failure, even when the server accepted
			// the partial file.
			if (aborted) {
				slice.setErrortext("transfer was aborted");
				log.info("thread " + threadid + ": transfer was aborted");
			} else {
				log.info("thread " + threadid + ": transfer done");
				
				slice.setDone(true);
			}
			
		} catch (FileNotFoundException e) {
			log.error("thread " + threadid + ": can not read source file: " + e.getMessage());
			// need to quit the whole transfer
			transfer.abortTransfer();
			aborted = true;
		} catch (IOException e) {
			log.error("thread " + threadid + ": io problem: " + e.getMessage());
			slice.setErrortext(e.getMessage());
			aborted = true;
		} catch (FTPException e) {
			log.error("thread " + threadid + ": transfer problem " + e.getMessage());
			slice.setErrortext(e.getMessage());
			aborted = true;
		} catch (InvalidKeyException e) {
			log.error("thread " + threadid + ": invalid encryption requested: " + e.getMessage());
			transfer.abortTransfer();
			aborted = true;
		} catch (Exception e) {
			log.error("thread " + threadid + ": unexpected exception", e);
			slice.setErrortext(e.getMessage());
			aborted = true;
		} finally {
			try {
				if (sin != null)
					sin.close();
			} catch (Exception e) {
				log.error("thread " + threadid + ": can not close input file stream: " + e.getMessage());
			}
		}
		
		if (aborted || appdata.isAutoclose()) {
			// close the connection after problems or when autoclose is configured
			try {
				// Dropping the connection makes run() open a new one before the next slice. An upload
				// left open by a failed cipher is cancelled first.
				ftp.cancelTransfer();
				ftp.quitImmediately();
			} catch (Exception e) {
				log.error("thread " + threadid + ": problem closing connection: " + e.getMessage());
			}
			
			ftp = null;
		}
		
		return !aborted;
	}


	public int getThreadid() {
		return threadid;
	}

	/**
	 * abort transfer for me now
	 * its now: the aborted variable is examined in the while read loop
	 */
	public void abortTransfer() {
		try{
			log.info("thread " + threadid + " abortTransfer() called");
			// ensure transfer ending !!!
			aborted = true;
			ftp.cancelTransfer();
			ftp.quitImmediately();
			log.info("thread " + threadid + " aborted");
		} catch (Exception e) {
			log.info("exeption in interupt" + e.getMessage());
		}
	}

	/**
	 * Every interrupt also cancels the running FTP transfer before waking the thread from sleep or
	 * join.
	 */
	public void interrupt() {
		log.info("thread " + threadid + " interrupt()  cancel transfer");

		abortTransfer();
		super.interrupt();
	}

	/**
	 * log the statistics of this thread
	 */
	public void sendStat() {
		log.info("thread " + threadid + " stats: problems " + problemCount + " of " + maxRetry + ", connected " + (ftp != null));
	}

}
