// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to the JDK security providers: registers BouncyCastle 1.47 and sets the DN string style.
package com.briritix.crypto.swig;

import java.security.Security;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.briritix.crypto.x509.CryptoUtils;

public class CryptoInitializer {

	public CryptoInitializer() {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		// The project's own BC calls (new X500Name(String), GeneralName(directoryName, String)) then
		// read and print DNs in the same LDAP order as the crypto classes.
		X500Name.setDefaultStyle(CryptoUtils.DN_STYLE);
	}
}
