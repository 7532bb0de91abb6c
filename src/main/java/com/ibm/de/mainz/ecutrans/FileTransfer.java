package com.ibm.de.mainz.ecutrans;

import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.crypto.EncryptionError;
import com.ibm.de.mainz.ecutrans.messages.SendData;
import com.ibm.de.mainz.ecutrans.messages.SendUploadInfo;
import com.ibm.de.mainz.ecutrans.messages.SendUploadReport;
import com.ibm.de.mainz.ecutrans.messages.TransferAborted;
import com.ibm.de.mainz.ecutrans.messages.TransferError;
import com.ibm.de.mainz.ecutrans.messages.TransferStarted;
import com.ibm.de.mainz.ecutrans.messages.TransferStatus;
import com.ibm.de.mainz.ecutrans.messages.TransferSuccess;
import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.util.ObservableSimple;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * class to handle the transfer of file slices for the same transfer id
 * 
 * It stores
 * 
 * <ul>
 * <li> the data on transfer given by the front end 
 * <li> a list of files slices
 * <li> the threads handling the transfer itself
 * <li> the monitor to log transfer status information
 * </ul>
 * 
 * as I'm working with threads a lot of the methods used here are synchronized
 * 
 *
 */
public class FileTransfer extends ObservableSimple {
	/**
	 * The transfer data given by the front end 
	 */
	private TransferData tdata;
	
	/**
	 * total amount of data to transfer
	 */
	private long filesizes;
	
	/**
	 * AppData
	 */	
	private AppData appdata;
	
	/**
	 * Logger
	 */
	private Logger log;

	/**
	 * the id - based on the input
	 */
	private String transferid;


	/**
	 * list of FileSlices
	 */
	private ArrayList<FileSlice> slices;
	
	/**
	 * the queue with the slices to transfer
	 */
	private LinkedBlockingQueue<FileSlice> transferjobs;
	
	/**
	 * Number slices
	 */
	private int slicecount;
	
	/**
	 * Threads doing the real transfer
	 */
	private FileTransferThread[] transferThreads;

	/**
	 * establish a thread group to catch threads that are still around  
	 * after an unexpected problem forces the assumption of a threads death
	 */
	private ThreadGroup transferGroup;
	
	/**
	 * has the transfer failed
	 */
	private boolean transferOk;

	/**
	 * flag for abort transfer
	 */
	private boolean transferAborted;

	/**
	 * file with information about the transfer goals and status
	 */
	private InfoFile infoFile;
	
	/**
	 * Milliseconds from thread start until all transfer threads have ended.
	 */
	private long duration;


	/**
	 * time transfer started and last report time 
	 */
	private long transferStart;
	private long lastStatusInfo;
	private long lastTransfered;
	private long speedInterval = 0; // in ms (set and returned in secs)
 	private double currentspeed = 0.0;
 	
 	private int notifyInterval;


	private long lastStat = 0;

	
	/**
	 * constructor basically builds up the list of slices to transfer for all the files
	 * in the transfer 
	 * 
	 * @param indata
	 */
	public FileTransfer(TransferData indata) {
		tdata = indata;
		filesizes = 0;
		log = Logger.getLogger(getClass());
		transferAborted = false;
		infoFile = null;
		log.info("initialize file transfer for:\n"+indata.toString());
		
		appdata = AppData.getAppData();
		notifyInterval = appdata.getNotifyIntervall();

		// The millisecond time makes the id differ between runs with the same input.
		transferid = indata.getIdString() + "-" + System.currentTimeMillis() + "-ecutrans";
		transferjobs = new LinkedBlockingQueue<FileSlice>();

		slices = new ArrayList<FileSlice>();
		transferGroup = new ThreadGroup("FileTransferThreads");
	
		slicecount = 0;
		for (File file : indata.getFiles()) {
			buildFileSlices(file);
		}
	}


	/**
	 * transfer all files specified in indata 
	 * 
	 * @return true if the transfer ended successfully, i.e. all parts were handled ok
	 */
	public boolean startTransfer() {
		notifyObservers(new TransferStarted(transferid));
		
		try {
			// first we write the client info file with additional data
			notifyObservers(new SendUploadInfo());
			// This is the same class-wide lock that abortTransfer takes. An abort either sets the
			// flag before this check, or it sees the new info file and aborts it.
			synchronized(getClass()) {
				if (transferAborted) {
					notifyObservers(new TransferAborted());
					return false;
				}
				
				infoFile = new S000File(tdata, transferid);
			} //sync
			
			// The upload runs outside the lock, so abortTransfer can take the lock and abort it.
			infoFile.transfer();
		} catch (Exception e) {
			notifyObservers(new TransferError());
			return false;
		}

		int threadnum = appdata.getThreads();
		transferThreads = new FileTransferThread[threadnum];
		FileTransferMonitorThread t_mon = new FileTransferMonitorThread(this, notifyInterval);
		
		// Now the threads are started up
		notifyObservers(new SendData());
		synchronized(getClass()) {
			if (transferAborted) {
				notifyObservers(new TransferAborted());
				return false;
			}

			// Once this is cleared, an abort interrupts the transfer threads instead of touching
			// the finished info file.
			infoFile = null;
			log.info("start monitor thread");
			t_mon.start();
		
			log.info("start transfer threads");
			
			transferStart = System.currentTimeMillis();
			lastStatusInfo = transferStart;
			lastTransfered = 0L;
			// Build up threads for later use
			for (int i=0; i<threadnum; i++) {
				transferThreads[i] = new FileTransferThread(transferGroup, this, i, tdata);
				transferThreads[i].start();
			}
		} //sync
			
		
		// Wait for completion
		try {
			for (int i=0; i<threadnum; i++) {
				// An abort interrupts every thread, so these joins return after an abort as well.
				transferThreads[i].join();
			}
		} catch (InterruptedException e) {
			log.error("Wait for thread completion was interupted: " + e.getMessage());
			return false;
		}
		
		long transferEnd = System.currentTimeMillis();
		duration = transferEnd - transferStart;
		
		// The monitor is stopped only after all transfer threads have ended.
		t_mon.interrupt();

		
		// Check the end of transfer status
		calculateTransferStatus();
		log.info("transfer of slice files " + (transferOk ? "ok" : "unsuccessful"));
		if (!transferOk) {
			notifyObservers(new TransferError());
		}

		// The report file is uploaded even when slices failed; in that case its status is ERROR.
		notifyObservers(new SendUploadReport());

		// transfer file to server with report about the success of the data transfer of the files
		try {
			synchronized(getClass()) {
				if (transferAborted) {
					notifyObservers(new TransferAborted());
					return false;
				}

				infoFile = new S001File(transferid, slices, transferOk ? "OK" : "ERROR", duration);
			} //sync
			
			infoFile.transfer();
			if (transferOk) {
				notifyObservers(new TransferSuccess(filesizes, duration));
			}
		} catch (FtpServerException e) {
			transferOk = false;
		} catch (EncryptionError e) {
			transferOk = false;
			notifyObservers(new com.ibm.de.mainz.ecutrans.messages.EncryptionError());
		}

		if (!transferOk) {
			notifyObservers(new TransferError());
		}
		
		return transferOk;
	}


	/**
	 * allways changed - for the monitor calls so many getters ...
	 */
	@Override
	public boolean hasChanged() {
		return true;
	}


	/**
	 * check if all the slices are done and without error 
	 */
	private void calculateTransferStatus() {
		boolean ok = true;			
	
		for (FileSlice slice : slices) {
			if (slice.isError() || !slice.isDone()) {
				ok = false;
			}
		}
		
		transferOk = ok;
	}

	
	/**
	 * get the next slice
	 * @return the next slice or null if none is queued
	 */
	protected FileSlice getSliceForTransfer() {
		// Does not block: it returns null at once when the queue is empty, even if active slices
		// may be requeued later.
		return transferjobs.poll();
	}

	
	/**
	 * put a FileSlice into the transferqueue for another try of transfer
	 * after checking the retrycount; inactive slices are ignored
	 *  
	 * @param failed slice for another try
	 */
	protected synchronized void queueForRetry(FileSlice failed) {
		if (!failed.isActive()) {
			return;
		}
		
		log.debug("retry of file slice " + failed.toString());
		
		failed.retry();		

		// The count is checked after retry() has incremented it. With a limit of 3, the third
		// failure aborts the whole transfer, and the slice is not queued again.
		if (failed.getRetrycount() >= appdata.getSliceMaxRetry()) {
			log.info("file slice " + failed.toString() + " reached retry limit - abort transfer");
			abortTransfer();
		} else {
			log.info("Queue file slice " + failed.toString() + " for retry");
			
			transferjobs.add(failed);
		}
	}


	/**
	 * give back a slot the thread had queued for transfer but got no data
	 * 
	 * @param s - slice to requeue
	 */
	protected void requeueSlice(FileSlice s) {
		log.debug("Requeue file slice " + s.toString());
		transferjobs.add(s);
	}
	
	
	/**
	 * check if FileSlices still have to be transfered 
	 * 
	 * @return true if slices are queued for transfer
	 */
	protected boolean slicesAvailable() {
		return !transferjobs.isEmpty();
	}
	
	/**
	 * abort file transfer 
	 * 
	 * aborts a running info file transfer and interrupts the transfer threads
	 */
	public void abortTransfer() {
		synchronized(getClass()) {
			log.info("abort transfer");

			transferAborted = true;
			
			if (infoFile != null) {
				infoFile.abort();
			}
			
			// threads may not be created yet
			if (transferThreads != null) {
				for (FileTransferThread t : transferThreads)
					if (t != null)
						t.interrupt();
			}
		} //sync
	}

	
	/**
	 * calculate the blocksize for the slices of one file 
	 * 
	 * @param filesize size of a file being transfered in bytes
	 * @return the block size to be used in bytes
	 */
	protected long calculateBlocksize(long filesize) {
		// Example: filesize 100,000,000, maxSlices 1000 gives 100,000; 4 threads times multiplier
		// 5 gives 5,000,000, capped by a default of 1,000,000, raised to a minimum of 64,000 if
		// needed, giving 1,000,000. The maxSlices term wins only for very large files.
		// getMaxSlices and threads*multiplier must not be zero.
		long bs = Math.max(
						filesize/appdata.getMaxSlices(),
						Math.max(
							appdata.getBlocksize_minimum(),	
							Math.min(
								filesize/(appdata.getThreads()*appdata.getThread_multiplier()),
								appdata.getBlocksize_default()
							)
						)
					);
		
		// spread the file evenly over the rounded number of blocks
		if (filesize > bs) {
			// blocks is at least 1 here. Example: filesize 2,500,000 with bs 1,000,000 gives 3
			// blocks and bs 833,334. The +1 makes blocks*bs at least filesize, so no tiny tail
			// slice is left.
			long blocks = (filesize + bs/2) / bs;
			bs = filesize / blocks +1;
		}
		
		log.info("blocksize = " + bs);

		return bs;
	}


	/**
	 * build up the slice names for one file to transfer
	 * 
	 * @param transferfile file to build slices from and add to the list
	 */
	protected void buildFileSlices(File transferfile) {
		long filesize = transferfile.length();
		long blocksize = calculateBlocksize(filesize);
		filesizes += filesize;
		
		// startat as start of block for next to build
		for (long startat=0; startat<filesize; startat+=blocksize) {  
			// Numbering runs on across all files of the transfer and starts at 2, so the third
			// slice overall is -S004. Beyond 999 the number simply gets longer.
			String slicename = transferid + "-S" + String.format("%03d", slicecount+2);
			
			// is the block at the end the planned size
			long slicesize = (startat + blocksize > filesize) ? filesize-startat : blocksize;

			FileSlice s = new FileSlice(transferfile, slicename, startat, slicesize);
			slices.add(s);
			transferjobs.add(s);

			slicecount++;
		}
	}


	/**
	 * @return number of slices that have to be transfered for the transferid 
	 */
	public int getNoSlices() {
		return slicecount;
	}


	/**
	 * @return the transferid
	 */
	public String getTransferid() {
		return transferid;
	}


	/**
	 * @return the transferOk
	 */
	public boolean isTransferOk() {
		return transferOk;
	}


	/**
	 * send out the current transfer status.
	 * Also interrupts the threads of active slices without update for longer than the dead transfer timeout.
	 */
	protected void sendTransferStatus() {
		long transfered = 0l;
		int slicesDone = 0;
		long now = System.currentTimeMillis();
		StringBuffer report = new StringBuffer(200); 
		long deadTransferTimeout = appdata.getDeadTransferTimeout();

		// The first call starts the 30 second clock for the per-thread stats.
		if (lastStat == 0)
			lastStat = now;
		
		for (FileSlice slice : slices) {
			transfered += slice.getTransfered();
			if (slice.isDone())
				slicesDone++;
			if (slice.isActive()) {
				// collect only the active threads data for logging
				report.append(slice.getShortDescription());
				report.append("\n");
				
				// for active slices let's check if we have a dead transfer
				if (slice.getTimeToLastUpdate() > deadTransferTimeout) {
					log.error("dead transfer  slice " + slice.getServerfile() + " abort transfer");
					// we will abort transfer - that means the thread will be reinitialized 
					FileTransferThread ftt = slice.getThread();
					if (ftt != null)
						ftt.interrupt();
				}
				
				if (now-lastStat > 30000L) {
					slice.getThread().sendStat();
				}
			}
		}
		
		log.debug("TransferStatus " + now + ":\n" + report);
		
		// lastStat is reset after the loop, so every active slice in this pass got the same 30 s
		// decision.
		if (now-lastStat > 30000L)
			lastStat = now;
				
		// The speed is recalculated after speedInterval ms, and on every call while it is still 0.
		if (now-lastStatusInfo > speedInterval  ||  currentspeed == 0.0) {
			currentspeed = 0.0;
			if (now - lastStatusInfo >0) {
				// This is long division in bytes per millisecond, rounded down: 5,000,000 bytes in
				// 2000 ms gives 2500.
				currentspeed = (transfered-lastTransfered)/(now-lastStatusInfo);
			}
			
			lastTransfered = transfered;
			lastStatusInfo = now;
		}
		
		Messages status = new TransferStatus(transferStart, filesizes, transfered, slices.size(), 
										slicesDone, transferGroup.activeCount(), currentspeed);
		notifyObservers(status);
	}


	/**
	 * @return the filesizes
	 */
	public long getFilesizes() {
		return filesizes;
	}


	/**
	 * @return the speedInterval in s
	 */
	public long getSpeedInterval() {
		return speedInterval/1000;
	}


	/**
	 * @param speedInterval the speedInterval to set in s
	 */
	public void setSpeedInterval(long speedInterval) {
		// Stored in milliseconds; the getter converts back to seconds.
		this.speedInterval = speedInterval*1000;
	}


	/**
	 * @return the notifyInterval
	 */
	public int getNotifyInterval() {
		return notifyInterval;
	}


	/**
	 * @param notifyInterval the notifyInterval to set
	 */
	public void setNotifyInterval(int notifyInterval) {
		this.notifyInterval = notifyInterval;
	}
		
}
