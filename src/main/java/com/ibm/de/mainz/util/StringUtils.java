package com.ibm.de.mainz.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class StringUtils {
	/**
	 * keeps a name one token: a blank, '#', '<', '>', a control or a non-ASCII character becomes
	 * '#' and two hex digits for each of its UTF-8 bytes
	 */
	public static String hashEscape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			if (b > ' ' && b < 127 && b != '#' && b != '<' && b != '>')
				sb.append((char) b);
			else
				sb.append('#').append(HexFormat.of().toHexDigits(b));
		}
		return sb.toString();
	}
}
