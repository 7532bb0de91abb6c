/*
 * Builds the -S000 info file: a transfer block with the id and the compression and encryption
 * flags, then one file block per source file giving its escaped name and its current size.
 */
package com.ibm.de.mainz.ecutrans;

import com.ibm.de.mainz.util.StringUtils;

import java.io.File;

/**
 * the info file -S000, uploaded before the slices: what the transfer holds
 */
public class S000File extends InfoFile {
	private TransferData tdata;

	public S000File(TransferData tdata, String transferid) {
		super(transferid, "-S000");
		this.tdata = tdata;
	}

	@Override
	protected String getContent() {
		StringBuffer s = new StringBuffer(200);
		s.append("<transfer " + transferid + ">\n");
		s.append("  id " + tdata.getIdString() + "\n");
		s.append("  compressed " + tdata.isCompressed() + "\n");
		s.append("  encrypted " + tdata.isEncrypted() + "\n");
		s.append("</transfer>\n");
		for (File file : tdata.getFiles()) {
			// hashEscape keeps the name a single token; for example "b c.bin" is written as
			// "b#20c.bin".
			s.append("<file " + StringUtils.hashEscape(file.getName()) + ">\n");
			// File.length() returns 0 for a file that does not exist, so a vanished file is listed
			// with size 0.
			s.append("  size " + file.length() + "\n");
			s.append("</file>\n");
		}
		return s.toString();
	}
}
