package com.ibm.de.mainz.crypto;

import java.util.HexFormat;

public class Utils {
	/**
	 * @return the bytes as lowercase hex digits
	 */
	public static String toHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
}
