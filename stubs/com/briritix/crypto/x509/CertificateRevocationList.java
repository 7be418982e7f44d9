// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 (X509CRLHolder, JcaContentVerifierProviderBuilder).
package com.briritix.crypto.x509;

import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/** An X.509 CRL; equal when the DER encodings are equal. */
public class CertificateRevocationList {

	private final X509CRLHolder crl;
	private final byte[] der;

	public CertificateRevocationList(byte[] der) throws CryptoException {
		try {
			crl = new X509CRLHolder(der);
			this.der = crl.getEncoded();
		} catch (Exception e) {
			throw new CryptoException("Cannot parse the CRL: " + e.getMessage(), e);
		}
	}

	/** Reads a PEM or DER CRL file. */
	public CertificateRevocationList(String filePath) throws CryptoException {
		this(CryptoUtils.readDer(filePath, "X509 CRL"));
	}

	public Extensions getX509Extensions() {
		return crl.toASN1Structure().getTBSCertList().getExtensions();
	}

	public byte[] getDERBytes() {
		return der.clone();
	}

	public String getPem() throws CryptoException {
		return CryptoUtils.pem("X509 CRL", der);
	}

	public boolean verifyCRL(PublicKey caKey) {
		try {
			return crl.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(CryptoUtils.BC).build(caKey));
		} catch (Exception e) {
			return false;
		}
	}

	public String getIssuer() {
		return CryptoUtils.dnString(crl.getIssuer());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CertificateRevocationList && Arrays.equals(der, ((CertificateRevocationList) o).der);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(der);
	}

	@Override
	public String toString() {
		return "CRL of " + getIssuer() + " (" + crl.getRevokedCertificates().size() + " revoked, updated "
				+ crl.toASN1Structure().getThisUpdate().getDate() + ")";
	}
}
