// Stand-in for the maker's crypto library, written from this project's calls.
// The GeneralName choices of BouncyCastle 1.47 (the code is the GeneralName tag).
package com.briritix.crypto.x509;

import org.bouncycastle.asn1.x509.GeneralName;

public enum SubjectAltNameType {
	OTHER_NAME(GeneralName.otherName, "Other Name"),
	RFC822_NAME(GeneralName.rfc822Name, "RFC822 Name (e-mail)"),
	DNS_NAME(GeneralName.dNSName, "DNS Name"),
	X400_ADDRESS(GeneralName.x400Address, "X400 Address"),
	DIRECTORY_NAME(GeneralName.directoryName, "Directory Name"),
	EDI_PARTY_NAME(GeneralName.ediPartyName, "EDI Party Name"),
	URI(GeneralName.uniformResourceIdentifier, "URI"),
	IP_ADDRESS(GeneralName.iPAddress, "IP Address"),
	REGISTERED_ID(GeneralName.registeredID, "Registered ID");

	private final int code;
	private final String typeString;

	SubjectAltNameType(int code, String typeString) {
		this.code = code;
		this.typeString = typeString;
	}

	public int getIntValue() {
		return code;
	}

	public String getTypeString() {
		return typeString;
	}
}
