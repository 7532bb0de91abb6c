/*
 * Carries what the command line gives a transfer: the id, the files in upload order, and whether
 * to compress and encrypt. The list is stored as passed, not copied.
 */
package com.ibm.de.mainz.ecutrans;

import java.io.File;
import java.util.List;

/**
 * the data on a transfer given by the front end
 */
public class TransferData {
	private String idString;
	private List<File> files;
	private boolean compressed;
	private boolean encrypted;

	public TransferData(String idString, List<File> files, boolean compressed, boolean encrypted) {
		this.idString = idString;
		this.files = files;
		this.compressed = compressed;
		this.encrypted = encrypted;
	}

	public String getIdString() {
		return idString;
	}

	public List<File> getFiles() {
		return files;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public String toString() {
		// Multi-line text for logs; the files are printed through List.toString, as paths inside
		// brackets.
		return "id " + idString + "\ncompressed " + compressed + "\nencrypted " + encrypted + "\nfiles " + files;
	}
}
