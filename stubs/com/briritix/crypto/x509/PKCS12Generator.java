// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to the JDK PKCS12 KeyStore (it takes an empty password, as the wizards may give).
package com.briritix.crypto.x509;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** Writes a key with its certificate chain to a PKCS#12 file. */
public class PKCS12Generator {

	private final String p12FilePath;

	public PKCS12Generator(String p12FilePath) {
		this.p12FilePath = p12FilePath;
	}

	/** Certificate files may be PEM or DER. */
	public void generatePKCS12(String certFilePath, String caCertFilePath, SSLKey key, String passphrase) throws CryptoException {
		generatePKCS12(key, new SSLCertificate(certFilePath), new SSLCertificate(caCertFilePath), passphrase);
	}

	public void generatePKCS12(SSLKey key, SSLCertificate cert, SSLCertificate caCert, String passphrase) throws CryptoException {
		generatePKCS12(key, cert, Arrays.asList(caCert), passphrase);
	}

	/** The chain is cert followed by caChain (which may be null or empty); a null passphrase means an empty one. */
	public void generatePKCS12(SSLKey key, SSLCertificate cert, List<SSLCertificate> caChain, String passphrase) throws CryptoException {
		List<Certificate> chain = new ArrayList<Certificate>();
		chain.add(cert.getCertificate());
		if (caChain != null) {
			for (SSLCertificate c : caChain) {
				chain.add(c.getCertificate());
			}
		}
		char[] pw = passphrase == null ? new char[0] : passphrase.toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry(alias(cert), key.getPrivateKey(), pw, chain.toArray(new Certificate[0]));
			OutputStream out = new FileOutputStream(p12FilePath);
			try {
				ks.store(out, pw);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new CryptoException("Cannot write the PKCS#12 file " + p12FilePath + ": " + e.getMessage(), e);
		}
	}

	/** The subject's CN, else the whole subject. */
	private static String alias(SSLCertificate cert) {
		RDN[] cn = X500Name.getInstance(cert.getCertificate().getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
		return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : cert.getSubjectDN();
	}
}
