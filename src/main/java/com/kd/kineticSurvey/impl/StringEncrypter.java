/*
 * Builds a SecretKey once in the constructor from a scheme name and a key string; encrypt and
 * decrypt each create a new Cipher from that key. Failures in key building and cipher calls,
 * including an unsupported scheme, are wrapped in EncryptionException. A round trip has to use the
 * same scheme and key string on both sides.
 */
package com.kd.kineticSurvey.impl;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Encrypts and decrypts strings with DESede or DES. The key is built from the UTF-8 bytes of the
 * given key string; encrypted text is Base64.
 */
public class StringEncrypter {
	private static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
	private static final String DES_ENCRYPTION_SCHEME = "DES";

	private final SecretKey key;
	private final String scheme;

	public StringEncrypter(String scheme, String key) throws EncryptionException {
		// Only the exact names "DESede" and "DES" are accepted.
		if (!DESEDE_ENCRYPTION_SCHEME.equals(scheme) && !DES_ENCRYPTION_SCHEME.equals(scheme)) {
			throw new EncryptionException(new IllegalArgumentException("Encryption scheme not supported: " + scheme));
		}
		try {
			// DESKeySpec reads the first 8 bytes and DESedeKeySpec the first 24, and a shorter key
			// throws InvalidKeyException. A non-ASCII character counts as several UTF-8 bytes.
			byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
			KeySpec keySpec;
			if (DESEDE_ENCRYPTION_SCHEME.equals(scheme)) {
				keySpec = new DESedeKeySpec(keyBytes);
			} else {
				keySpec = new DESKeySpec(keyBytes);
			}
			this.key = SecretKeyFactory.getInstance(scheme).generateSecret(keySpec);
			this.scheme = scheme;
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	public String encrypt(String unencryptedString) throws EncryptionException {
		try {
			// A bare scheme name leaves the mode and padding to the provider's defaults, so
			// encrypting and decrypting must use the same provider.
			Cipher cipher = Cipher.getInstance(scheme);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] cipherText = cipher.doFinal(unencryptedString.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(cipherText);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	public String decrypt(String encryptedString) throws EncryptionException {
		// Decoding happens outside the try, so malformed Base64 raises IllegalArgumentException
		// rather than EncryptionException.
		byte[] cipherText = Base64.getDecoder().decode(encryptedString);
		try {
			Cipher cipher = Cipher.getInstance(scheme);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new EncryptionException(e);
		}
	}

	/**
	 * Carries the underlying exception as its cause.
	 */
	public static class EncryptionException extends Exception {
		private static final long serialVersionUID = 1L;

		public EncryptionException(Throwable t) {
			super(t);
		}
	}
}
