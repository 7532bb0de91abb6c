/*
 * Loads an RSA public key from a PEM text file and encrypts short byte arrays with it. The
 * constructor parses the file once, and encrypt builds a fresh cipher on each call, so calls share
 * no cipher state.
 */
package com.ibm.de.mainz.crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA public key read from a PEM file (-----BEGIN PUBLIC KEY-----)
 */
public class RsaPubKey {
	private PublicKey key;

	public RsaPubKey(String filename) throws InvalidKeyException {
		try {
			// Removes the BEGIN and END armour lines and all whitespace, leaving only the Base64
			// body of the X.509 key.
			String pem = Files.readString(Path.of(filename)).replaceAll("-----[A-Z ]+-----|\\s", "");
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			// IllegalArgumentException is caught here because decoding a malformed Base64 body
			// throws it.
			throw new InvalidKeyException("can not read RSA public key " + filename + ": " + e);
		}
	}

	/**
	 * @return data encrypted with RSA/ECB/PKCS1Padding
	 */
	public byte[] encrypt(byte[] data) throws EncryptionError {
		try {
			// With PKCS#1 padding, the input must be at least 11 bytes shorter than the key
			// modulus; doFinal throws on longer data, and that failure is reported as
			// EncryptionError.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new EncryptionError("RSA encryption failed", e);
		}
	}
}
