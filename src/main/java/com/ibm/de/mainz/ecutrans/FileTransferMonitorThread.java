package com.ibm.de.mainz.ecutrans;

/**
 * thread that has the FileTransfer send its status every notifyInterval seconds until it is interrupted
 */
public class FileTransferMonitorThread extends Thread {
	private FileTransfer transfer;
	private int notifyInterval;

	public FileTransferMonitorThread(FileTransfer transfer, int notifyInterval) {
		super("transfer-monitor");
		this.transfer = transfer;
		this.notifyInterval = notifyInterval;
	}

	public void run() {
		try {
			while (true) {
				Thread.sleep(notifyInterval * 1000L);
				transfer.sendTransferStatus();
			}
		} catch (InterruptedException e) {
			// the transfer has ended
		}
	}
}
