package com.ibm.de.mainz.ecutrans.messages;

import com.ibm.de.mainz.ecutrans.Messages;

public class TransferStatus extends Messages {
	/**
	 * @param start start time in ms
	 * @param speed bytes per ms
	 */
	public TransferStatus(long start, long bytesTotal, long bytesDone, int slices, int slicesDone, int activeThreads, double speed) {
		super("transfer status: " + bytesDone + " of " + bytesTotal + " bytes, " + slicesDone + " of " + slices
				+ " slices done, " + activeThreads + " threads, " + speed + " bytes/ms, "
				+ (System.currentTimeMillis() - start) / 1000 + " s");
	}
}
