// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 (PEMReader with PasswordFinder, PKCS8Generator, PEMWriter) and the JDK key factories.
package com.briritix.crypto.x509;

import java.io.FileReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.PasswordFinder;

/** A private key with its public key. */
public class SSLKey {

	private final PrivateKey privateKey;
	private final PublicKey publicKey;

	SSLKey(KeyPair pair) {
		privateKey = pair.getPrivate();
		publicKey = pair.getPublic();
	}

	/**
	 * Reads a PEM private key: PKCS#8 (plain or encrypted) or traditional OpenSSL (RSA/DSA/EC, plain or
	 * encrypted). A null or empty passphrase means none; a wrong or missing passphrase fails.
	 */
	public SSLKey(String keyFilePath, String passphrase) throws CryptoException {
		this(readKey(keyFilePath, passphrase));
	}

	private static KeyPair readKey(String path, String passphrase) throws CryptoException {
		final char[] pw = passphrase == null ? new char[0] : passphrase.toCharArray();
		try {
			PEMReader reader = new PEMReader(new FileReader(path), new PasswordFinder() {
				@Override
				public char[] getPassword() {
					return pw.clone();
				}
			}, CryptoUtils.BC);
			try {
				for (Object o = reader.readObject(); o != null; o = reader.readObject()) {
					if (o instanceof KeyPair) {
						return (KeyPair) o;
					}
					if (o instanceof PrivateKey) {
						return new KeyPair(publicKeyOf((PrivateKey) o), (PrivateKey) o);
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			try {
				return jdkDecrypt(path, pw);
			} catch (Exception e2) {
				throw new CryptoException("Cannot read or decrypt the private key " + path + ": " + e.getMessage(), e);
			}
		}
		throw new CryptoException(path + " holds no private key");
	}

	/** OpenSSL 3 encrypts PKCS#8 with PBKDF2-HMAC-SHA256, which BC 1.47 cannot read; the JDK can. */
	private static KeyPair jdkDecrypt(String path, char[] pw) throws Exception {
		EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(CryptoUtils.readDer(path, "ENCRYPTED PRIVATE KEY"));
		String alg = info.getAlgParameters().toString();
		Cipher cipher = Cipher.getInstance(alg);
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(pw)), info.getAlgParameters());
		byte[] pkcs8 = info.getKeySpec(cipher).getEncoded();
		String keyAlg = PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm().getAlgorithm().getId();
		PrivateKey key = KeyFactory.getInstance(keyAlg, CryptoUtils.BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		return new KeyPair(publicKeyOf(key), key);
	}

	private static PublicKey publicKeyOf(PrivateKey key) throws Exception {
		if (key instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
			return KeyFactory.getInstance("RSA", CryptoUtils.BC).generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
		}
		if (key instanceof DSAPrivateKey) {
			DSAParams p = ((DSAPrivateKey) key).getParams();
			BigInteger y = p.getG().modPow(((DSAPrivateKey) key).getX(), p.getP());
			return KeyFactory.getInstance("DSA", CryptoUtils.BC).generatePublic(new DSAPublicKeySpec(y, p.getP(), p.getQ(), p.getG()));
		}
		if (key instanceof org.bouncycastle.jce.interfaces.ECPrivateKey && key instanceof java.security.interfaces.ECPrivateKey) {
			org.bouncycastle.jce.interfaces.ECPrivateKey k = (org.bouncycastle.jce.interfaces.ECPrivateKey) key;
			org.bouncycastle.math.ec.ECPoint q = k.getParameters().getG().multiply(k.getD());
			ECPoint w = new ECPoint(q.getX().toBigInteger(), q.getY().toBigInteger());
			return KeyFactory.getInstance("ECDSA", CryptoUtils.BC).generatePublic(
					new ECPublicKeySpec(w, ((java.security.interfaces.ECPrivateKey) key).getParams()));
		}
		throw new CryptoException("Unsupported private key type " + key.getAlgorithm());
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** "RSA", "DSA" or "ECDSA". */
	public String getAlgorithm() {
		return CryptoUtils.keyAlgorithm(privateKey.getAlgorithm());
	}

	/** PKCS#8 PEM: plain for a null or empty passphrase, else encrypted (PBES2, AES-256-CBC). */
	public String getPem(String passphrase) throws CryptoException {
		try {
			PKCS8Generator gen;
			if (passphrase == null || passphrase.isEmpty()) {
				gen = new PKCS8Generator(privateKey);
			} else {
				gen = new PKCS8Generator(privateKey, PKCS8Generator.AES_256_CBC, CryptoUtils.BC);
				gen.setPassword(passphrase.toCharArray());
			}
			StringWriter out = new StringWriter();
			PEMWriter writer = new PEMWriter(out);
			writer.writeObject(gen);
			writer.close();
			return out.toString();
		} catch (Exception e) {
			throw new CryptoException("Cannot encode the private key: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return getAlgorithm() + " " + CryptoUtils.getPublicKeySize(publicKey) + "-bit private key";
	}
}
