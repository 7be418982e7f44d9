// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 (Attribute for subjectDirectoryAttributes).
package com.briritix.crypto.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.Attribute;

/** A directory attribute value carried in a certificate, e.g. a clearance (2.5.4.55). */
public class OtherName {

	public static enum OTHER_NAME_TYPE {
		CLEARANCE(new ASN1ObjectIdentifier("2.5.4.55"), "Clearance");

		private final ASN1ObjectIdentifier oid;
		private final String typeString;

		OTHER_NAME_TYPE(ASN1ObjectIdentifier oid, String typeString) {
			this.oid = oid;
			this.typeString = typeString;
		}
	}

	private final OTHER_NAME_TYPE type;
	private final ASN1Encodable value;

	public OtherName(OTHER_NAME_TYPE type, ASN1Encodable value) {
		this.type = type;
		this.value = value;
	}

	public OTHER_NAME_TYPE getType() {
		return type;
	}

	public ASN1Encodable getValue() {
		return value;
	}

	public Attribute toAttribute() {
		return new Attribute(type.oid, new DERSet(value));
	}

	/** E.g. "Clearance: 2.16.840.1.101.2.1.1.22 [...]" (the policy OID, then the other fields). */
	@Override
	public String toString() {
		String text = String.valueOf(value);
		if (value.toASN1Primitive() instanceof ASN1Sequence) {
			ASN1Sequence seq = (ASN1Sequence) value.toASN1Primitive();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < seq.size(); i++) {
				sb.append(i == 0 ? "" : " ").append(seq.getObjectAt(i));
			}
			text = sb.toString();
		}
		return type.typeString + ": " + text;
	}
}
