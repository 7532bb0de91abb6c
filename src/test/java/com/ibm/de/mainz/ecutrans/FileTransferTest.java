/*
 * Runs complete transfers against the embedded test server and checks what arrives in its home
 * directory: the info file, the slice files and the report, along with the observer messages.
 * setUp resets the settings and the server hooks and writes two fresh source files. transfer()
 * then builds a FileTransfer whose observer collects every message. The failure tests steer the
 * server through TestFtp's refused, stalled and delay fields or through changed settings. They
 * then check the result of startTransfer, the message types received and whether a report was
 * uploaded.
 */
package com.ibm.de.mainz.ecutrans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.de.mainz.ecutrans.messages.EncryptionError;
import com.ibm.de.mainz.ecutrans.messages.TransferAborted;
import com.ibm.de.mainz.ecutrans.messages.TransferError;
import com.ibm.de.mainz.ecutrans.messages.TransferSuccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * whole transfers against the test server, joined as EcuTrans joins them: the jobs, then the
 * failure and control paths
 */
class FileTransferTest {
	/**
	 * A concurrent list, because messages can arrive from threads other than the test thread, such
	 * as the monitor thread.
	 */
	List<Object> messages = new CopyOnWriteArrayList<Object>();
	File a, b;

	@BeforeEach
	void setUp() throws Exception {
		TestFtp.start();
		// Going by the count checked below, these sizes split a into 5 slices and b into 3; the
		// blank in "b c.bin" exercises the name escaping.
		a = TestFtp.file("a.bin", 300000);
		b = TestFtp.file("b c.bin", 200000);
	}

	FileTransfer transfer(boolean compressed, boolean encrypted) {
		FileTransfer transfer = new FileTransfer(new TransferData("test", List.of(a, b), compressed, encrypted));
		transfer.addObserver(messages::add);
		return transfer;
	}

	boolean got(Class<?> type) {
		return messages.stream().anyMatch(type::isInstance);
	}

	boolean reported(FileTransfer transfer) {
		// A transfer that ends aborted leaves no -S001 file, and this helper checks for exactly
		// that.
		return Files.exists(TestFtp.home.resolve(transfer.getTransferid() + "-S001"));
	}

	/**
	 * The expected upload is a's bytes followed by b's, the order in which the files are passed to
	 * the transfer.
	 */
	byte[] sent() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Files.readAllBytes(a.toPath()));
		out.write(Files.readAllBytes(b.toPath()));
		return out.toByteArray();
	}

	@Test
	void plainUploadLeavesInfoSlicesAndReport() throws Exception {
		FileTransfer transfer = transfer(false, false);
		assertTrue(transfer.startTransfer());

		String id = transfer.getTransferid();
		// The blank in "b c.bin" shows up as #20 in the info file.
		assertTrue(TestFtp.read(id + "-S000").contains("<file b#20c.bin>\n  size 200000\n</file>\n"));
		assertTrue(TestFtp.read(id + "-S001").contains("  status OK\n"));
		// 5 slices of a and 3 of b, numbered on across the files
		assertEquals(8, transfer.getNoSlices());
		// Slice files are named id-S<number>-<attempt>. With 8 slices numbered upward from S002,
		// the last is S009, and its first attempt ends in -0.
		assertTrue(Files.exists(TestFtp.home.resolve(id + "-S009-0")));
		// readBack joins only the slices that the report marks good, so equal bytes prove that
		// every byte arrived once and in order.
		assertArrayEquals(sent(), TestFtp.readBack(id, null, false));
		assertTrue(messages.get(messages.size() - 1) instanceof TransferSuccess);
	}

	@Test
	void compressedEncryptedUploadDecryptsToTheFiles() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Path pem = Files.createTempFile("ecutrans", ".pem");
		// The key is written as PEM so that RsaPubKey can parse it; the MIME encoder breaks lines
		// at 76 characters, and the reader strips those breaks with the other whitespace.
		Files.writeString(pem, "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n");
		// The setting points at the temporary key file; TestFtp.start in setUp restores the
		// shipped value before the next test.
		AppData.getAppData().settings.setProperty("rsaPublicKey", pem.toString());

		FileTransfer transfer = transfer(true, true);
		assertTrue(transfer.startTransfer());

		String id = transfer.getTransferid();
		// Unwrapping each slice's AES key and iv with the private key, decrypting the slice and
		// then gunzipping it must give back the original bytes.
		assertArrayEquals(sent(), TestFtp.readBack(id, keys.getPrivate(), true));
	}

	@Test
	void refusedSliceIsRetriedUnderItsNextName() throws Exception {
		// Only the first attempt of the second slice gets a 550 reply; its retry, named -S003-1,
		// is accepted.
		TestFtp.refused = "-S003-0";
		FileTransfer transfer = transfer(false, false);
		assertTrue(transfer.startTransfer());

		String id = transfer.getTransferid();
		// The report keeps both attempts: the refused one marked bad with the server's reply, then
		// the retry marked good.
		assertTrue(TestFtp.read(id + "-S001").matches("(?s).*<slice " + id + "-S003-0>\n(  .*\n){3}  transferstatus bad\n"
				+ "  error .*550 refused by test\n</slice>\n<slice " + id + "-S003-1>\n(  .*\n){3}  transferstatus good\n.*"));
		assertArrayEquals(sent(), TestFtp.readBack(id, null, false));
	}

	@Test
	void sliceRefusedEveryTimeAbortsTheTransfer() throws Exception {
		// The name prefix matches every attempt of this slice, so its retries run out.
		TestFtp.refused = "-S003-";
		FileTransfer transfer = transfer(false, false);
		assertFalse(transfer.startTransfer());
		assertTrue(got(TransferAborted.class));
		assertFalse(reported(transfer));
	}

	@Test
	void unreachableServerFailsTheTransfer() {
		// Nothing listens on loopback port 1, so every connection attempt fails.
		AppData.getAppData().settings.setProperty("ftp.port", "1");
		assertFalse(transfer(false, false).startTransfer());
		assertTrue(got(TransferError.class));
	}

	@Test
	void vanishedSourceFileAbortsTheTransfer() throws Exception {
		FileTransfer transfer = transfer(false, false);
		// b is deleted after the transfer is built but before it starts, so reading b's data fails
		// during the transfer.
		Files.delete(b.toPath());
		assertFalse(transfer.startTransfer());
		assertTrue(got(TransferAborted.class));
		assertFalse(reported(transfer));
	}

	@Test
	void missingPublicKeyFailsTheReport() {
		// Points the key setting at a file that does not exist, so the encrypted transfer cannot
		// use its key; the test expects both EncryptionError and TransferError messages.
		AppData.getAppData().settings.setProperty("rsaPublicKey", "missing.pem");
		assertFalse(transfer(false, true).startTransfer());
		assertTrue(got(EncryptionError.class));
		assertTrue(got(TransferError.class));
	}

	@Test
	void abortFromAnotherThreadUploadsNoReport() throws Exception {
		// Each upload first waits 500 ms, so the abort after 1 s lands while slices are still
		// being sent.
		TestFtp.delay = 500;
		FileTransfer transfer = transfer(false, false);
		new Thread(() -> {
			TestFtp.sleep(1000);
			transfer.abortTransfer();
		}).start();
		assertFalse(transfer.startTransfer());
		assertTrue(got(TransferAborted.class));
		assertFalse(reported(transfer));
	}

	@Test
	void stalledSliceIsRetriedWhileTheStatusGrows() throws Exception {
		// With two threads, a status message every second and a dead-transfer timeout of 1 s, the
		// 5 s stall of S002's first attempt lasts longer than the timeout, and the report records
		// that attempt as bad.
		AppData.getAppData().settings.setProperty("threads", "2");
		AppData.getAppData().settings.setProperty("notifyIntervall", "1");
		AppData.getAppData().settings.setProperty("deadTransferTimeout", "1");
		TestFtp.delay = 700;
		TestFtp.stalled = "-S002-0";
		FileTransfer transfer = transfer(false, false);
		assertTrue(transfer.startTransfer());

		String id = transfer.getTransferid();
		assertTrue(TestFtp.read(id + "-S001").matches("(?s).*" + id + "-S002-0>\n(  .*\n){3}  transferstatus bad\n.*"));
		assertArrayEquals(sent(), TestFtp.readBack(id, null, false));

		long[] last = {-1, -1};
		// No status message may report fewer bytes or fewer finished slices than an earlier one,
		// even while a stalled attempt is dropped and sent again.
		for (Object message : messages) {
			Matcher m = Pattern.compile("transfer status: (\\d+) of \\d+ bytes, (\\d+) of").matcher(message.toString());
			if (m.find()) {
				long bytes = Long.parseLong(m.group(1)), done = Long.parseLong(m.group(2));
				assertTrue(bytes >= last[0] && done >= last[1]);
				last = new long[] {bytes, done};
			}
		}
		// At least one status message must have counted a finished slice.
		assertTrue(last[1] > 0);
	}
}
