package com.ibm.de.mainz.crypto;

import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding encryption with a fresh random key and iv
 */
public class AesOutputStream {
	private byte[] key;
	private byte[] iv = new byte[16];
	private Cipher cipher;

	/**
	 * @param keyLength key length in bits
	 * @throws InvalidKeyException if the JVM refuses the key length
	 */
	public AesOutputStream(int keyLength) throws InvalidKeyException {
		try {
			KeyGenerator gen = KeyGenerator.getInstance("AES");
			gen.init(keyLength);
			key = gen.generateKey().getEncoded();
			new SecureRandom().nextBytes(iv);
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		} catch (GeneralSecurityException | InvalidParameterException e) {
			throw new InvalidKeyException("AES key length " + keyLength + ": " + e.getMessage());
		}
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getIv() {
		return iv;
	}

	/**
	 * @return a stream that writes the encrypted data to out
	 */
	public CipherOutputStream getCipherOutputStream(OutputStream out) {
		return new CipherOutputStream(out, cipher);
	}
}
