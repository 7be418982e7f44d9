// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 GeneralName / X500Name and java.net (URI, InetAddress).
package com.briritix.crypto.x509;

import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

public class SubjectAltName implements Comparable<SubjectAltName> {

	private final GeneralName name;
	private final SubjectAltNameType type;

	public SubjectAltName(SubjectAltNameType type, String value) throws SubjectAltNameException {
		this(type == null ? -1 : type.getIntValue(), value);
	}

	public SubjectAltName(int typeCode, String value) throws SubjectAltNameException {
		type = typeOf(typeCode);
		try {
			if (type == null || value == null || value.trim().isEmpty()) {
				throw new IllegalArgumentException("unknown type or empty value");
			}
			switch (type) {
			case DIRECTORY_NAME:
				name = new GeneralName(CryptoUtils.convertStrToX500Name(value));
				break;
			case URI:
				if (!new URI(value).isAbsolute()) {
					throw new IllegalArgumentException("not an absolute URI");
				}
				name = new GeneralName(typeCode, value);
				break;
			case DNS_NAME:
			case RFC822_NAME:
				if (!value.matches("[\\x21-\\x7e]+") || (type == SubjectAltNameType.RFC822_NAME && value.indexOf('@') < 0)) {
					throw new IllegalArgumentException("not a valid " + type.getTypeString());
				}
				name = new GeneralName(typeCode, value);
				break;
			case IP_ADDRESS:
			case REGISTERED_ID:
				name = new GeneralName(typeCode, value.trim());
				break;
			default:
				throw new IllegalArgumentException(type.getTypeString() + " cannot be given as text");
			}
		} catch (Exception e) {
			throw new SubjectAltNameException("Invalid subject alternative name \"" + value + "\": " + e.getMessage(), e);
		}
	}

	public SubjectAltName(GeneralName name) {
		this.name = name;
		this.type = typeOf(name.getTagNo());
	}

	private static SubjectAltNameType typeOf(int code) {
		for (SubjectAltNameType t : SubjectAltNameType.values()) {
			if (t.getIntValue() == code) {
				return t;
			}
		}
		return null;
	}

	public GeneralName getName() {
		return name;
	}

	public SubjectAltNameType getType() {
		return type;
	}

	/** The value alone: DN text (LDAP order), URI, host, address or OID. */
	public String getStringValue() {
		try {
			switch (type) {
			case DIRECTORY_NAME:
				return CryptoUtils.DN_STYLE.toString(X500Name.getInstance(name.getName()));
			case URI:
			case DNS_NAME:
			case RFC822_NAME:
				return DERIA5String.getInstance(name.getName()).getString();
			case REGISTERED_ID:
				return ASN1ObjectIdentifier.getInstance(name.getName()).getId();
			case IP_ADDRESS:
				byte[] b = DEROctetString.getInstance(name.getName()).getOctets();
				if (b.length == 8 || b.length == 32) {
					int h = b.length / 2;
					return InetAddress.getByAddress(Arrays.copyOf(b, h)).getHostAddress() + "/"
							+ InetAddress.getByAddress(Arrays.copyOfRange(b, h, b.length)).getHostAddress();
				}
				return InetAddress.getByAddress(b).getHostAddress();
			default:
				return String.valueOf(name.getName());
			}
		} catch (Exception e) {
			return String.valueOf(name.getName());
		}
	}

	@Override
	public int compareTo(SubjectAltName o) {
		int c = Integer.compare(name.getTagNo(), o.name.getTagNo());
		return c != 0 ? c : getStringValue().compareTo(o.getStringValue());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SubjectAltName && name.equals(((SubjectAltName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return (type == null ? "Name" : type.getTypeString()) + ": " + getStringValue();
	}
}
