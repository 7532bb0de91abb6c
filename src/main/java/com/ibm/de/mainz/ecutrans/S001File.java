package com.ibm.de.mainz.ecutrans;

import com.ibm.de.mainz.crypto.EncryptionError;

import java.util.ArrayList;

/**
 * the report -S001, uploaded after the slices: the status and every slice's attempts
 */
public class S001File extends InfoFile {
	private ArrayList<FileSlice> slices;
	private String status;
	private long duration;

	/**
	 * @param status OK or ERROR
	 * @param duration in ms
	 */
	public S001File(String transferid, ArrayList<FileSlice> slices, String status, long duration) {
		super(transferid, "-S001");
		this.slices = slices;
		this.status = status;
		this.duration = duration;
	}

	@Override
	protected String getContent() throws EncryptionError {
		StringBuffer s = new StringBuffer(100 * slices.size() + 100);
		s.append("<transfer " + transferid + ">\n");
		s.append("  status " + status + "\n");
		s.append("  duration " + duration + "\n");
		s.append("</transfer>\n");
		for (FileSlice slice : slices) {
			s.append(slice.getBlockDescription());
		}
		return s.toString();
	}
}
