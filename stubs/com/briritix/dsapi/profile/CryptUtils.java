// Stand-in for the maker's directory library, written from this project's calls.
// A passphrase cipher for strings on the JDK's JCE: PBKDF2 (HMAC with the named digest) derives the AES key, IV and
// an HMAC-SHA256 key; the text is Base64 of saltLength|salt|mac|ciphertext, so a wrong passphrase is detected.
package com.briritix.dsapi.profile;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptUtils {
	private static final Pattern ALG = Pattern.compile("aes-(128|192|256)-(cfb|ofb|ctr|cbc)");
	private static final int ITERATIONS = 20000;
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;
	private static final SecureRandom random = new SecureRandom();

	private CryptUtils() {
	}

	/** Encrypts plain with a fresh salt of saltLen bytes; alg is e.g. "aes-256-cfb", mdAlg e.g. "sha1". */
	public static String encrypt(String plain, String passphrase, String alg, String mdAlg, int saltLen) throws EncryptionException {
		if (plain == null || saltLen < 1 || saltLen > 255)
			throw new EncryptionException("Nothing to encrypt, or a bad salt length");
		byte[] salt = new byte[saltLen];
		random.nextBytes(salt);
		Keys k = new Keys(passphrase, alg, mdAlg, salt);
		byte[] cipherText = k.run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8));
		byte[] mac = k.mac(cipherText);
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(1 + saltLen + MAC_LENGTH + cipherText.length)
				.put((byte) saltLen).put(salt).put(mac).put(cipherText).array());
	}

	/** Inverse of encrypt; a wrong passphrase, bad parameters or malformed text give EncryptionException. */
	public static String decrypt(String cipherText, String passphrase, String alg, String mdAlg) throws EncryptionException {
		byte[] all;
		try {
			all = Base64.getDecoder().decode(cipherText == null ? "" : cipherText.trim());
		} catch (IllegalArgumentException e) {
			throw new EncryptionException("The encrypted text is malformed", e);
		}
		int saltLen = all.length > 0 ? all[0] & 0xff : 0;
		if (saltLen == 0 || all.length < 1 + saltLen + MAC_LENGTH)
			throw new EncryptionException("The encrypted text is malformed");
		Keys k = new Keys(passphrase, alg, mdAlg, Arrays.copyOfRange(all, 1, 1 + saltLen));
		byte[] body = Arrays.copyOfRange(all, 1 + saltLen + MAC_LENGTH, all.length);
		if (!MessageDigest.isEqual(k.mac(body), Arrays.copyOfRange(all, 1 + saltLen, 1 + saltLen + MAC_LENGTH)))
			throw new EncryptionException("Incorrect passphrase");
		return new String(k.run(Cipher.DECRYPT_MODE, body), StandardCharsets.UTF_8);
	}

	/** The cipher key, IV and MAC key derived from one passphrase and salt. */
	private static final class Keys {
		private final String transformation;
		private final byte[] key, iv, macKey;

		Keys(String passphrase, String alg, String mdAlg, byte[] salt) throws EncryptionException {
			Matcher m = ALG.matcher(alg == null ? "" : alg.toLowerCase(Locale.ROOT));
			if (passphrase == null || mdAlg == null || !m.matches())
				throw new EncryptionException("A passphrase and a supported cipher (aes-<bits>-<mode>) and digest are needed");
			String mode = m.group(2).toUpperCase(Locale.ROOT);
			transformation = "AES/" + mode + (mode.equals("CBC") ? "/PKCS5Padding" : "/NoPadding");
			int keyLen = Integer.parseInt(m.group(1)) / 8;
			byte[] material;
			try {
				SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmac" + mdAlg.toUpperCase(Locale.ROOT).replace("-", ""));
				material = f.generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS,
						(keyLen + IV_LENGTH + MAC_LENGTH) * 8)).getEncoded();
			} catch (GeneralSecurityException e) {
				throw new EncryptionException("Unsupported digest \"" + mdAlg + "\"", e);
			}
			key = Arrays.copyOfRange(material, 0, keyLen);
			iv = Arrays.copyOfRange(material, keyLen, keyLen + IV_LENGTH);
			macKey = Arrays.copyOfRange(material, keyLen + IV_LENGTH, material.length);
		}

		byte[] run(int mode, byte[] input) throws EncryptionException {
			try {
				Cipher c = Cipher.getInstance(transformation);
				c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				return c.doFinal(input);
			} catch (GeneralSecurityException e) {
				throw new EncryptionException("Cipher failure: " + e.getMessage(), e);
			}
		}

		byte[] mac(byte[] cipherText) throws EncryptionException {
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
				return mac.doFinal(cipherText);
			} catch (GeneralSecurityException e) {
				throw new EncryptionException("MAC failure: " + e.getMessage(), e);
			}
		}
	}
}
