package com.ibm.de.mainz.ecutrans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * whole transfers against the test server, joined as EcuTrans joins them
 */
class FileTransferTest {
	List<Object> messages = new CopyOnWriteArrayList<Object>();
	File a, b;

	@BeforeEach
	void setUp() throws Exception {
		TestFtp.start();
		a = TestFtp.file("a.bin", 300000);
		b = TestFtp.file("b c.bin", 200000);
	}

	FileTransfer transfer(boolean compressed, boolean encrypted) {
		FileTransfer transfer = new FileTransfer(new TransferData("test", List.of(a, b), compressed, encrypted));
		transfer.addObserver(messages::add);
		return transfer;
	}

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
		assertTrue(TestFtp.read(id + "-S000").contains("<file b#20c.bin>\n  size 200000\n</file>\n"));
		assertTrue(TestFtp.read(id + "-S001").contains("  status OK\n"));
		// 5 slices of a and 3 of b, numbered on across the files
		assertEquals(8, transfer.getNoSlices());
		assertTrue(Files.exists(TestFtp.home.resolve(id + "-S009-0")));
		assertArrayEquals(sent(), TestFtp.readBack(id, null, false));
		assertTrue(messages.get(messages.size() - 1) instanceof TransferSuccess);
	}

	@Test
	void compressedEncryptedUploadDecryptsToTheFiles() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Path pem = Files.createTempFile("ecutrans", ".pem");
		Files.writeString(pem, "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n");
		AppData.getAppData().settings.setProperty("rsaPublicKey", pem.toString());

		FileTransfer transfer = transfer(true, true);
		assertTrue(transfer.startTransfer());

		String id = transfer.getTransferid();
		assertArrayEquals(sent(), TestFtp.readBack(id, keys.getPrivate(), true));
	}
}
