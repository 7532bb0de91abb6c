/*
 * Limits an input stream to one byte range. The constructor skips to start, and both read methods
 * count down remaining; they report end of stream once remaining reaches zero or the underlying
 * stream ends first.
 */
package com.ibm.de.mainz.java.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * yields at most length bytes of a stream, starting at byte start
 */
public class SliceInputStream extends FilterInputStream {
	private long remaining;

	public SliceInputStream(InputStream in, long start, long length) throws IOException {
		super(in);
		// skipNBytes throws EOFException when the stream is shorter than start.
		in.skipNBytes(start);
		remaining = length;
	}

	@Override
	public int read() throws IOException {
		if (remaining <= 0)
			return -1;
		remaining--;
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0)
			return -1;
		// The request is cut down to remaining: len 8192 with 20 bytes left reads at most 20. The
		// cast cannot overflow, because the minimum is never larger than len.
		int read = super.read(b, off, (int) Math.min(len, remaining));
		if (read > 0)
			remaining -= read;
		return read;
	}
}
