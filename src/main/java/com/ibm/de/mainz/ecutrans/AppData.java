/*
 * Keeps the program's settings in a lazily created singleton that reads a properties file. Each
 * getter looks up its key again through get, so changes made to settings after loading, as the
 * tests make them, are seen on the next call. A missing key or an unreadable file raises
 * IllegalStateException, and the numeric getters throw NumberFormatException on malformed values.
 */
package com.ibm.de.mainz.ecutrans;

import com.ibm.de.mainz.crypto.InvalidKeyException;
import com.ibm.de.mainz.crypto.RsaPubKey;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * the settings, read once from the file named by the system property ecutrans.config,
 * else from ecutrans.properties in the working directory
 */
public class AppData {
	private static AppData appdata;

	/**
	 * Package-private, so code in this package, such as the tests, can overwrite values while the
	 * program runs.
	 */
	Properties settings = new Properties();

	/**
	 * Runs on the first getAppData call; if it throws, appdata stays null and the next call tries
	 * to load again.
	 */
	private AppData() {
		String name = System.getProperty("ecutrans.config", "ecutrans.properties");
		try (Reader in = new FileReader(name)) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("can not read settings file " + name, e);
		}
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AppData getAppData() {
		if (appdata == null)
			appdata = new AppData();
		return appdata;
	}

	String get(String key) {
		String value = settings.getProperty(key);
		if (value == null)
			throw new IllegalStateException("setting " + key + " is missing");
		// Properties keeps trailing blanks on a line, so the value is trimmed: "threads = 4 "
		// becomes "4".
		return value.trim();
	}

	private int getInt(String key) {
		return Integer.parseInt(get(key));
	}

	public int getThreads() {
		return getInt("threads");
	}

	public int getThread_multiplier() {
		return getInt("thread_multiplier");
	}

	public int getMaxSlices() {
		return getInt("maxSlices");
	}

	public long getBlocksize_default() {
		return Long.parseLong(get("blocksize_default"));
	}

	public long getBlocksize_minimum() {
		return Long.parseLong(get("blocksize_minimum"));
	}

	public int getSliceMaxRetry() {
		return getInt("sliceMaxRetry");
	}

	public int getThreadMaxRetry() {
		return getInt("threadMaxRetry");
	}

	/** @return seconds */
	public int getWaitConnectRetry() {
		return getInt("waitConnectRetry");
	}

	/** @return seconds */
	public int getWaitUploadProblem() {
		return getInt("waitUploadProblem");
	}

	public int getTransferBlockSize() {
		return getInt("transferBlockSize");
	}

	public String getUpload_directory() {
		return get("upload_directory");
	}

	/** @return bits */
	public int getAesKeyLength() {
		return getInt("aesKeyLength");
	}

	public boolean isAutoclose() {
		return Boolean.parseBoolean(get("autoclose"));
	}

	/** @return seconds */
	public int getDeadTransferTimeout() {
		return getInt("deadTransferTimeout");
	}

	/** @return seconds */
	public int getNotifyIntervall() {
		return getInt("notifyIntervall");
	}

	/**
	 * @return the public key from the file named by rsaPublicKey
	 */
	public RsaPubKey getRsa() throws InvalidKeyException {
		// Reads a new RsaPubKey from disk on every call, so a changed path or key file takes
		// effect at once.
		return new RsaPubKey(get("rsaPublicKey"));
	}
}
