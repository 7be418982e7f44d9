// Stand-in for the maker's crypto library, written from this project's calls.
// Read-only view over BouncyCastle 1.47 Extensions, with readable text per extension.
package com.briritix.crypto.x509;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class X509CryptoExtensions {

	/** Extensions shown by name. subjectAltName is left out: the wizards edit it on their own page. */
	public static enum EXTENSION_OID {
		KEY_USAGE(Extension.keyUsage, "Key Usage"),
		BASIC_CONSTRAINTS(Extension.basicConstraints, "Basic Constraints"),
		EXTENDED_KEYUSAGE(Extension.extendedKeyUsage, "Extended Key Usage"),
		AUTHORITY_KEY_IDENTIFIER(Extension.authorityKeyIdentifier, "Authority Key Identifier"),
		SUBJECT_KEY_IDENTIFIER(Extension.subjectKeyIdentifier, "Subject Key Identifier"),
		ISSUER_ALT_NAME(Extension.issuerAlternativeName, "Issuer Alternative Name"),
		SUBJECT_DIRECTORY_ATTRIBUTES(Extension.subjectDirectoryAttributes, "Subject Directory Attributes"),
		CERTIFICATE_POLICIES(Extension.certificatePolicies, "Certificate Policies"),
		POLICY_MAPPINGS(Extension.policyMappings, "Policy Mappings"),
		NAME_CONSTRAINTS(Extension.nameConstraints, "Name Constraints"),
		POLICY_CONSTRAINTS(Extension.policyConstraints, "Policy Constraints");

		private final ASN1ObjectIdentifier oid;
		private final String typeString;

		EXTENSION_OID(ASN1ObjectIdentifier oid, String typeString) {
			this.oid = oid;
			this.typeString = typeString;
		}

		public ASN1ObjectIdentifier getOid() {
			return oid;
		}

		public String getTypeString() {
			return typeString;
		}
	}

	/** Key usage bits with BC's KeyUsage int values. */
	public static enum KEYUSAGE {
		DIGITAL_SIGNATURE(KeyUsage.digitalSignature, "Digital Signature"),
		NON_REPUDIATION(KeyUsage.nonRepudiation, "Non Repudiation"),
		KEY_ENCIPHERMENT(KeyUsage.keyEncipherment, "Key Encipherment"),
		DATA_ENCIPHERMENT(KeyUsage.dataEncipherment, "Data Encipherment"),
		KEY_AGREEMENT(KeyUsage.keyAgreement, "Key Agreement"),
		KEY_CERT_SIGN(KeyUsage.keyCertSign, "Certificate Sign"),
		CRL_SIGN(KeyUsage.cRLSign, "CRL Sign"),
		ENCIPHER_ONLY(KeyUsage.encipherOnly, "Encipher Only"),
		DECIPHER_ONLY(KeyUsage.decipherOnly, "Decipher Only");

		private final int val;
		private final String typeString;

		KEYUSAGE(int val, String typeString) {
			this.val = val;
			this.typeString = typeString;
		}

		public int getVal() {
			return val;
		}
	}

	public static enum EXTENDED_KEYUSAGE {
		SERVER_AUTH(KeyPurposeId.id_kp_serverAuth, "TLS Web Server Authentication"),
		CLIENT_AUTH(KeyPurposeId.id_kp_clientAuth, "TLS Web Client Authentication"),
		CODE_SIGNING(KeyPurposeId.id_kp_codeSigning, "Code Signing"),
		EMAIL_PROTECTION(KeyPurposeId.id_kp_emailProtection, "E-mail Protection"),
		TIME_STAMPING(KeyPurposeId.id_kp_timeStamping, "Time Stamping"),
		OCSP_SIGNING(KeyPurposeId.id_kp_OCSPSigning, "OCSP Signing"),
		IPSEC_IKE(KeyPurposeId.id_kp_ipsecIKE, "IPsec IKE"),
		SMARTCARD_LOGON(KeyPurposeId.id_kp_smartcardlogon, "Smartcard Logon"),
		ANY(KeyPurposeId.anyExtendedKeyUsage, "Any Extended Key Usage");

		private final KeyPurposeId oid;
		public final String description;

		EXTENDED_KEYUSAGE(KeyPurposeId oid, String description) {
			this.oid = oid;
			this.description = description;
		}

		public static EXTENDED_KEYUSAGE mapOidToExtKeyUsage(String dottedOid) {
			for (EXTENDED_KEYUSAGE e : values()) {
				if (e.oid.getId().equals(dottedOid)) {
					return e;
				}
			}
			return null;
		}
	}

	private final Extensions extensions;

	public X509CryptoExtensions(Extensions extensions) {
		this.extensions = extensions;
	}

	public Extension getX509ExtensionObject(EXTENSION_OID oid) {
		return extensions.getExtension(oid.getOid());
	}

	/** Readable text of the extension's value, or null if it is absent. */
	public String getExtension(EXTENSION_OID oid) {
		Extension ext = getX509ExtensionObject(oid);
		if (ext == null) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			switch (oid) {
			case KEY_USAGE:
				int bits = new KeyUsage(KeyUsage.getInstance(ext.getParsedValue())).intValue();
				for (KEYUSAGE ku : KEYUSAGE.values()) {
					if ((bits & ku.getVal()) != 0) {
						sb.append(sb.length() == 0 ? "" : ", ").append(ku.typeString);
					}
				}
				break;
			case BASIC_CONSTRAINTS:
				BasicConstraints bc = BasicConstraints.getInstance(ext.getParsedValue());
				sb.append("CA: ").append(bc.isCA());
				if (bc.getPathLenConstraint() != null) {
					sb.append(", path length: ").append(bc.getPathLenConstraint());
				}
				break;
			case EXTENDED_KEYUSAGE:
				for (Object o : ExtendedKeyUsage.getInstance(ext.getParsedValue()).getUsages()) {
					String id = ASN1ObjectIdentifier.getInstance(o).getId();
					EXTENDED_KEYUSAGE e = EXTENDED_KEYUSAGE.mapOidToExtKeyUsage(id);
					sb.append(sb.length() == 0 ? "" : ", ").append(e == null ? id : e.description);
				}
				break;
			case SUBJECT_KEY_IDENTIFIER:
				sb.append(hex(SubjectKeyIdentifier.getInstance(ext.getParsedValue()).getKeyIdentifier()));
				break;
			case AUTHORITY_KEY_IDENTIFIER:
				AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(ext.getParsedValue());
				if (aki.getKeyIdentifier() != null) {
					sb.append("keyid: ").append(hex(aki.getKeyIdentifier()));
				}
				if (aki.getAuthorityCertSerialNumber() != null) {
					sb.append(sb.length() == 0 ? "" : ", ").append("serial: ").append(aki.getAuthorityCertSerialNumber().toString(16));
				}
				break;
			case ISSUER_ALT_NAME:
				for (GeneralName gn : GeneralNames.getInstance(ext.getParsedValue()).getNames()) {
					sb.append(sb.length() == 0 ? "" : ", ").append(new SubjectAltName(gn));
				}
				break;
			default:
				sb.append(ASN1Dump.dumpAsString(ext.getParsedValue()));
			}
			return sb.toString();
		} catch (RuntimeException e) {
			return ASN1Dump.dumpAsString(ext.getExtnValue());
		}
	}

	/** The subjectAltName entries, or null if there are none (or they cannot be decoded). */
	List<SubjectAltName> getSubjectAltNames() {
		Extension ext = extensions.getExtension(Extension.subjectAlternativeName);
		if (ext == null) {
			return null;
		}
		try {
			List<SubjectAltName> list = new ArrayList<SubjectAltName>();
			for (GeneralName gn : GeneralNames.getInstance(ext.getParsedValue()).getNames()) {
				list.add(new SubjectAltName(gn));
			}
			return list;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
