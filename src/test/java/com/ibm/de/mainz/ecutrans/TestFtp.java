/*
 * Runs one embedded Apache FtpServer for all tests in the JVM and rewrites the AppData settings to
 * reach it. On its first call, start creates the server, the user and an upload hook, then saves
 * the adjusted settings into shipped. On every call it restores those settings and resets the
 * hook's refused, stalled and delay fields, so each test begins from the same state. file writes
 * reproducible source data; read and readBack inspect what the client uploaded, and readBack
 * follows the -S001 report to rebuild the sent bytes.
 */
package com.ibm.de.mainz.ecutrans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on a free loopback port with a temporary home and 6 logins at most; the settings
 * point at it. Every STOR waits delay ms first, one of a name ending in stalled 5 s; one of a name
 * containing refused gets 550.
 */
class TestFtp {
	static Path home;
	/**
	 * volatile because the server's session threads read these fields while the tests set them.
	 */
	static volatile String refused, stalled;
	static volatile long delay;
	private static Properties shipped = new Properties();

	/** starts the server once and restores the settings */
	static synchronized void start() throws Exception {
		Properties settings = AppData.getAppData().settings;
		if (home == null) {
			home = Files.createTempDirectory("ecutrans-ftp");
			FtpServerFactory factory = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			// Port 0 lets the OS pick a free port; the chosen port is copied into ftp.port further
			// down.
			listener.setPort(0);
			factory.addListener("default", listener.createListener());
			// fewer logins than slices: a thread must keep its connection
			ConnectionConfigFactory connections = new ConnectionConfigFactory();
			connections.setMaxLogins(6);
			factory.setConnectionConfig(connections.createConnectionConfig());
			BaseUser user = new BaseUser();
			user.setName("ecutrans");
			user.setPassword("ecutrans");
			user.setHomeDirectory(home.toString());
			user.setAuthorities(List.of(new WritePermission()));
			factory.getUserManager().save(user);
			factory.setFtplets(Map.of("test", new DefaultFtplet() {
				public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
					String name = request.getArgument();
					sleep(name.endsWith(stalled) ? 5000 : delay);
					if (!name.contains(refused))
						return FtpletResult.DEFAULT;
					// Writing the 550 reply and returning SKIP ends the STOR without storing a
					// file, and the client sees the refusal.
					session.write(new DefaultFtpReply(550, "refused by test"));
					return FtpletResult.SKIP;
				}
			}));
			factory.createServer().start();
			// Only ftp.port and the two wait settings are changed here; ftp.host, ftp.user and
			// ftp.password stay as read from the settings file.
			settings.setProperty("ftp.port", "" + factory.getListener("default").getPort());
			// Waits of 1 s and 0 s keep the retry paths quick in tests.
			settings.setProperty("waitConnectRetry", "1");
			settings.setProperty("waitUploadProblem", "0");
			// shipped is filled once, after these changes, so every later start restores the
			// file's values together with the test server's port.
			shipped.putAll(settings);
		}
		settings.clear();
		settings.putAll(shipped);
		// NUL appears in no uploaded name, so the refused and stalled hooks stay off until a test
		// sets them.
		refused = "\0";
		stalled = "\0";
		delay = 0;
	}

	/**
	 * Interrupts are swallowed, so a sleep can end early with no sign of it.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static File file(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size gives the same bytes on every run for a given size.
		new java.util.Random(size).nextBytes(data);
		// Each file gets its own temporary directory, so names such as "b c.bin" never collide
		// between tests.
		Path p = Files.createTempDirectory("ecutrans-src").resolve(name);
		return Files.write(p, data).toFile();
	}

	static String read(String name) throws Exception {
		return Files.readString(home.resolve(name));
	}

	/**
	 * @return the data of the report's good slices, in order, decrypted with the private key and gunzipped
	 */
	static byte[] readBack(String transferid, Key privateKey, boolean compressed) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Group 1 is the slice file name, group 2 skips the file, start and size lines, and groups
		// 3 and 4 are the hex RSA-encrypted AES key and iv, present only on encrypted slices. Bad
		// attempts never match, because their status line is not "good".
		Matcher m = Pattern.compile("<slice (\\S+)>\n((?:  .*\n)*?)  transferstatus good\n(?:  aeskey (\\w+)\n  aesiv (\\w+)\n)?")
				.matcher(read(transferid + "-S001"));
		while (m.find()) {
			InputStream in = Files.newInputStream(home.resolve(m.group(1)));
			if (privateKey != null) {
				Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// The AES key and iv each come from the report as RSA-encrypted hex and are
				// unwrapped with the private key.
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa(privateKey, m.group(3)), "AES"), new IvParameterSpec(rsa(privateKey, m.group(4))));
				in = new CipherInputStream(in, aes);
			}
			// Each good slice is decrypted and unzipped on its own, then appended in report order.
			out.write((compressed ? new GZIPInputStream(in) : in).readAllBytes());
		}
		return out.toByteArray();
	}

	/**
	 * Turns a hex field of the report back into bytes and decrypts them with RSA and PKCS#1
	 * padding, the reverse of RsaPubKey.encrypt.
	 */
	private static byte[] rsa(Key privateKey, String hex) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		return rsa.doFinal(HexFormat.of().parseHex(hex));
	}
}
