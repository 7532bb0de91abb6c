package com.ibm.de.mainz.ecutrans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.de.mainz.java.io.SliceInputStream;
import com.ibm.de.mainz.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * cutting files into slices and describing them
 */
class SlicingTest {
	@Test
	void blocksizeFollowsTheExamplesOfItsComments() throws Exception {
		TestFtp.start();
		FileTransfer transfer = new FileTransfer(new TransferData("test", List.of(), false, false));
		// capped by the default 1,000,000, then spread over 100 blocks
		assertEquals(1000001, transfer.calculateBlocksize(100000000L));
		// the maxSlices term wins for very large files
		assertEquals(2000001, transfer.calculateBlocksize(2000000000L));
		// raised to the minimum 64,000, then spread over 2 blocks
		assertEquals(50001, transfer.calculateBlocksize(100000L));
		// a file smaller than the minimum is one slice
		assertEquals(64000, transfer.calculateBlocksize(1000L));

		AppData.getAppData().settings.setProperty("blocksize_minimum", "1000000");
		assertEquals(833334, transfer.calculateBlocksize(2500000L));
	}

	@Test
	void sliceInputStreamYieldsOnlyItsRange() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;

		SliceInputStream in = new SliceInputStream(new ByteArrayInputStream(data), 10, 20);
		assertEquals(10, in.read());
		assertArrayEquals(Arrays.copyOfRange(data, 11, 30), in.readAllBytes());
		assertEquals(-1, in.read());
		// a range past the end of the stream ends with the stream
		assertArrayEquals(Arrays.copyOfRange(data, 90, 100), new SliceInputStream(new ByteArrayInputStream(data), 90, 20).readAllBytes());
	}

	@Test
	void hashEscapeKeepsANameOneToken() {
		assertEquals("a-b_c.bin", StringUtils.hashEscape("a-b_c.bin"));
		assertEquals("b#20c#23#3cd#3e#09#c3#a4", StringUtils.hashEscape("b c#<d>\t\u00e4"));
	}

	@Test
	void blockDescriptionListsEveryAttempt() throws Exception {
		FileSlice slice = new FileSlice(new File("a b"), "id-S002", 100, 50);
		slice.setActive();
		slice.setErrortext("550 refused");
		slice.retry();
		// a second retry for the same failure is not counted
		slice.retry();
		assertEquals("", slice.getBlockDescription());

		slice.setError(false);
		slice.setActive();
		slice.setDone(true);
		assertEquals("<slice id-S002-0>\n  file  a#20b\n  start 100\n  size  50\n  transferstatus bad\n  error 550 refused\n</slice>\n"
				+ "<slice id-S002-1>\n  file  a#20b\n  start 100\n  size  50\n  transferstatus good\n</slice>\n",
				slice.getBlockDescription());
	}
}
