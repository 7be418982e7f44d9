// Stand-in for the maker's crypto library, written from this project's calls.
// A mutable extension set that builds BouncyCastle 1.47 Extensions.
package com.briritix.crypto.x509;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

/** Extensions in insertion order; adding an OID again replaces the earlier entry. */
public class Extensions {

	private final Map<ASN1ObjectIdentifier, Extension> map = new LinkedHashMap<ASN1ObjectIdentifier, Extension>();

	public Extensions() {
	}

	public Extensions(org.bouncycastle.asn1.x509.Extensions ext) {
		add(ext);
	}

	private void add(org.bouncycastle.asn1.x509.Extensions ext) {
		if (ext != null) {
			for (Enumeration<?> e = ext.oids(); e.hasMoreElements();) {
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) e.nextElement();
				map.put(oid, ext.getExtension(oid));
			}
		}
	}

	public void setBasicConstraints(BasicConstraints bc) {
		map.put(Extension.basicConstraints, CryptoUtils.extension(Extension.basicConstraints, true, bc));
	}

	/** CA: keyCertSign, cRLSign, digitalSignature. End entity: digitalSignature plus keyEncipherment (RSA) or keyAgreement (EC). */
	public void setDefaultKeyUsage(boolean isCA, CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES keyType) {
		int bits = KeyUsage.digitalSignature;
		if (isCA) {
			bits |= KeyUsage.keyCertSign | KeyUsage.cRLSign;
		} else if (keyType == CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.EC) {
			bits |= KeyUsage.keyAgreement;
		} else if (keyType != CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.DSA) {
			bits |= KeyUsage.keyEncipherment;
		}
		map.put(Extension.keyUsage, CryptoUtils.extension(Extension.keyUsage, true, new KeyUsage(bits)));
	}

	/** Adds the names to the subjectAltName extension (created if absent). */
	public void addSubjectAltNames(List<SubjectAltName> names) {
		if (names == null || names.isEmpty()) {
			return;
		}
		List<GeneralName> all = new ArrayList<GeneralName>();
		Extension old = map.get(Extension.subjectAlternativeName);
		if (old != null) {
			all.addAll(Arrays.asList(GeneralNames.getInstance(old.getParsedValue()).getNames()));
		}
		for (SubjectAltName san : names) {
			all.add(san.getName());
		}
		boolean critical = old != null && old.isCritical();
		map.put(Extension.subjectAlternativeName, CryptoUtils.extension(Extension.subjectAlternativeName, critical,
				new GeneralNames(all.toArray(new GeneralName[0]))));
	}

	/** Adds every extension, replacing entries with the same OID. */
	public void addX509Extensions(org.bouncycastle.asn1.x509.Extensions ext) throws CryptoException {
		add(ext);
	}

	/** A subjectDirectoryAttributes extension holding the given values (e.g. clearances). */
	public void generateSubjectDirectoryAttributes(List<OtherName> values) throws CryptoException {
		Vector<Attribute> attrs = new Vector<Attribute>();
		try {
			for (OtherName value : values) {
				attrs.add(value.toAttribute());
			}
			map.put(Extension.subjectDirectoryAttributes,
					CryptoUtils.extension(Extension.subjectDirectoryAttributes, false, new SubjectDirectoryAttributes(attrs)));
		} catch (RuntimeException e) {
			throw new CryptoException("Cannot build the subject directory attributes: " + e.getMessage(), e);
		}
	}

	public org.bouncycastle.asn1.x509.Extensions createX509ExtensionObj() throws CryptoException {
		try {
			return new org.bouncycastle.asn1.x509.Extensions(map.values().toArray(new Extension[0]));
		} catch (RuntimeException e) {
			throw new CryptoException("Cannot build the extensions: " + e.getMessage(), e);
		}
	}
}
