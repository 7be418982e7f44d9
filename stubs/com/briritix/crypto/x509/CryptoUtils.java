// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 (provider, X500Name styles, extensions, PEM) and the JDK (key generation).
package com.briritix.crypto.x509;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class CryptoUtils {

	/** The provider name; the first use of this class registers BouncyCastle. */
	static final String BC = registerProvider();

	/**
	 * DN text in LDAP (RFC 4514) order, most specific RDN first, with BCStyle names and value
	 * encodings. Used for every DN string of this package; CryptoInitializer makes it BC's default.
	 */
	public static final X500NameStyle DN_STYLE = new LdapOrderStyle();

	private static String registerProvider() {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		return "BC";
	}

	private static final class LdapOrderStyle extends BCStyle {

		@Override
		public ASN1ObjectIdentifier attrNameToOID(String attrName) {
			return super.attrNameToOID(attrName.trim());
		}

		@Override
		public ASN1Encodable stringToValue(ASN1ObjectIdentifier oid, String value) {
			return super.stringToValue(oid, value.trim());
		}

		@Override
		public RDN[] fromString(String dn) {
			return reverse(super.fromString(dn));
		}

		@Override
		public String toString(X500Name name) {
			return super.toString(new X500Name(BCStyle.INSTANCE, reverse(name.getRDNs())));
		}

		private static RDN[] reverse(RDN[] rdns) {
			RDN[] out = new RDN[rdns.length];
			for (int i = 0; i < rdns.length; i++) {
				out[i] = rdns[rdns.length - 1 - i];
			}
			return out;
		}
	}

	/** CRL entry reasons; ordinal == RFC 5280 CRLReason code (7 is unused there). */
	public static enum REVOKE_REASON {
		unspecified, keyCompromise, cACompromise, affiliationChanged, superseded, cessationOfOperation,
		certificateHold, unknown, removeFromCRL, privilegeWithdrawn, aACompromise;

		public int getReasonCode() {
			return ordinal();
		}
	}

	/** Distribution point reasons with BC's ReasonFlags bit values. */
	public static enum REASON_FLAGS {
		unused(ReasonFlags.unused), keyCompromise(ReasonFlags.keyCompromise), cACompromise(ReasonFlags.cACompromise),
		affiliationChanged(ReasonFlags.affiliationChanged), superseded(ReasonFlags.superseded),
		cessationOfOperation(ReasonFlags.cessationOfOperation), certificateHold(ReasonFlags.certificateHold),
		privilegeWithdrawn(ReasonFlags.privilegeWithdrawn), aACompromise(ReasonFlags.aACompromise);

		private final int code;

		REASON_FLAGS(int code) {
			this.code = code;
		}

		public int getReasonCode() {
			return code;
		}
	}

	public static enum BRIRITIX_SUPPORTED_KEY_TYPES {
		RSA, DSA, EC;

		/** "EC", "ECC", "ECDSA" give EC, "DSA" gives DSA, anything else (or null) RSA. */
		public static BRIRITIX_SUPPORTED_KEY_TYPES convertToSupportedKeyType(String alg) {
			String a = keyAlgorithm(alg);
			return a.equals("DSA") ? DSA : a.equals("ECDSA") ? EC : RSA;
		}
	}

	/** Upper-case key algorithm name as used in "SHA256WITH" + name; every EC spelling becomes ECDSA. */
	static String keyAlgorithm(String alg) {
		if (alg == null) {
			return "RSA";
		}
		String a = alg.trim().toUpperCase(Locale.ROOT);
		return a.equals("EC") || a.equals("ECC") || a.equals("ECDSA") ? "ECDSA" : a;
	}

	/** RSA and EC keys come from BC (SunEC lacks secp256k1); DSA from the JDK (BC 1.47 stops at 1024 bits). */
	public static SSLKey generateKeys(String keyAlgo, int keySize, String ecCurve) throws CryptoException {
		String alg = keyAlgorithm(keyAlgo);
		try {
			KeyPairGenerator gen;
			if (alg.equals("ECDSA")) {
				String curve = ecCurve != null && !ecCurve.trim().isEmpty() ? ecCurve.trim()
						: keySize == 384 ? "secp384r1" : keySize == 521 ? "secp521r1" : "secp256r1";
				gen = KeyPairGenerator.getInstance("ECDSA", BC);
				gen.initialize(new ECGenParameterSpec(curve), new SecureRandom());
			} else if (alg.equals("DSA")) {
				gen = KeyPairGenerator.getInstance("DSA");
				gen.initialize(keySize);
			} else if (alg.equals("RSA")) {
				gen = KeyPairGenerator.getInstance("RSA", BC);
				gen.initialize(keySize);
			} else {
				throw new CryptoException("Unsupported key algorithm " + keyAlgo);
			}
			return new SSLKey(gen.generateKeyPair());
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CryptoException("Key generation failed: " + e.getMessage(), e);
		}
	}

	public static boolean comparePublicKey(PublicKey a, PublicKey b) {
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof RSAPublicKey && b instanceof RSAPublicKey) {
			RSAPublicKey x = (RSAPublicKey) a, y = (RSAPublicKey) b;
			return x.getModulus().equals(y.getModulus()) && x.getPublicExponent().equals(y.getPublicExponent());
		}
		if (a instanceof DSAPublicKey && b instanceof DSAPublicKey) {
			DSAPublicKey x = (DSAPublicKey) a, y = (DSAPublicKey) b;
			return x.getY().equals(y.getY()) && x.getParams().getP().equals(y.getParams().getP());
		}
		if (a instanceof ECPublicKey && b instanceof ECPublicKey) {
			return ((ECPublicKey) a).getW().equals(((ECPublicKey) b).getW())
					&& getPublicKeySize(a) == getPublicKeySize(b);
		}
		return Arrays.equals(a.getEncoded(), b.getEncoded());
	}

	public static List<String> getSupportedSignatureAlgorithms(String keyAlgo) {
		String alg = keyAlgorithm(keyAlgo);
		String[] hashes = { "1", "224", "256", "384", "512" };
		if (alg.equals("DSA")) {
			hashes = Arrays.copyOf(hashes, 3);
		} else if (!alg.equals("ECDSA")) {
			alg = "RSA";
		}
		List<String> list = new ArrayList<String>();
		for (String h : hashes) {
			list.add("SHA" + h + "WITH" + alg);
		}
		return list;
	}

	public static REVOKE_REASON getReasonCode(int code) {
		REVOKE_REASON[] all = REVOKE_REASON.values();
		return code >= 0 && code < all.length ? all[code] : REVOKE_REASON.unspecified;
	}

	public static int getPublicKeySize(PublicKey key) {
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		}
		if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
			return ((DSAKey) key).getParams().getP().bitLength();
		}
		if (key instanceof ECKey && ((ECKey) key).getParams() != null) {
			return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return 0;
	}

	/** Parses DN text in LDAP order (see DN_STYLE); blank text gives the empty name. */
	public static X500Name convertStrToX500Name(String dn) throws CryptoException {
		try {
			return dn == null || dn.trim().isEmpty() ? new X500Name(DN_STYLE, new RDN[0]) : new X500Name(DN_STYLE, dn);
		} catch (RuntimeException e) {
			throw new CryptoException("Invalid DN \"" + dn + "\": " + e.getMessage(), e);
		}
	}

	public static JcaX509ExtensionUtils getInstanceOfX509ExtUtils() throws CryptoException {
		try {
			return new JcaX509ExtensionUtils();
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}

	public static Extension generateSubjectKeyIdentifier(PublicKey key) throws CryptoException {
		try {
			return extension(Extension.subjectKeyIdentifier, false, getInstanceOfX509ExtUtils().createSubjectKeyIdentifier(key));
		} catch (RuntimeException e) {
			throw new CryptoException("Cannot compute the key identifier: " + e.getMessage(), e);
		}
	}

	/** The DER of the extension's value (the content of extnValue), or null. */
	public static byte[] getExtensionBytes(Extensions exts, ASN1ObjectIdentifier oid) {
		Extension ext = exts == null ? null : exts.getExtension(oid);
		return ext == null ? null : ext.getExtnValue().getOctets();
	}

	/** A non-critical subjectAltName extension, or null for no names. */
	public static Extension generateSubjectAltNameExt(List<SubjectAltName> names) throws CryptoException {
		if (names == null || names.isEmpty()) {
			return null;
		}
		try {
			return extension(Extension.subjectAlternativeName, false, generalNames(names));
		} catch (RuntimeException e) {
			throw new CryptoException("Cannot build the subjectAltName extension: " + e.getMessage(), e);
		}
	}

	/** RDN text (e.g. "CN=CRL1") of a SET OF AttributeTypeAndValue, or null. */
	public static String extractRdnStringValue(ASN1Encodable rdnSet) {
		try {
			return DN_STYLE.toString(new X500Name(new RDN[] { RDN.getInstance(rdnSet) }));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A warning if the text hides a NUL character (the "null prefix" trick), else null. */
	public static String getNullStringWarning(String s) {
		if (s == null || s.indexOf('\u0000') < 0) {
			return null;
		}
		return "The value \"" + s.replace('\u0000', '?') + "\" contains a NUL character; the part after it may be hidden by other software.";
	}

	static GeneralNames generalNames(List<SubjectAltName> names) {
		GeneralName[] gn = new GeneralName[names.size()];
		for (int i = 0; i < gn.length; i++) {
			gn[i] = names.get(i).getName();
		}
		return new GeneralNames(gn);
	}

	static Extension extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
		return new Extension(oid, critical, der(value));
	}

	static byte[] der(ASN1Encodable value) {
		try {
			return value.toASN1Primitive().getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String dnString(X500Name name) {
		return DN_STYLE.toString(name);
	}

	/** The bytes of a DER file, or of the first PEM block of one of the given types. */
	static byte[] readDer(String path, String... pemTypes) throws CryptoException {
		try {
			byte[] data = Files.readAllBytes(Paths.get(path));
			String text = new String(data, StandardCharsets.ISO_8859_1);
			if (!text.contains("-----BEGIN ")) {
				return data;
			}
			PemReader reader = new PemReader(new StringReader(text));
			try {
				for (PemObject o = reader.readPemObject(); o != null; o = reader.readPemObject()) {
					if (Arrays.asList(pemTypes).contains(o.getType())) {
						return o.getContent();
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException | RuntimeException e) {
			throw new CryptoException("Cannot read " + path + ": " + e.getMessage(), e);
		}
		throw new CryptoException(path + " holds no " + pemTypes[0]);
	}

	static String pem(String type, byte[] der) throws CryptoException {
		try {
			StringWriter out = new StringWriter();
			PemWriter writer = new PemWriter(out);
			writer.writeObject(new PemObject(type, der));
			writer.close();
			return out.toString();
		} catch (IOException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}
}
