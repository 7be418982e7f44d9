// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 (asn1.x509.CertificatePair: forward [0] = issuedToThisCA, reverse [1] = issuedByThisCA).
package com.briritix.crypto.x509;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/** An X.509 crossCertificatePair; either half may be absent. */
public class CertificatePair {

	private final SSLCertificate issuedToThisCA;
	private final SSLCertificate issuedByThisCA;
	private final byte[] der;

	public CertificatePair(byte[] der) throws CryptoException {
		this(parse(der));
	}

	private CertificatePair(SSLCertificate[] halves) {
		this(halves[0], halves[1]);
	}

	private static SSLCertificate[] parse(byte[] der) throws CryptoException {
		try {
			org.bouncycastle.asn1.x509.CertificatePair pair = org.bouncycastle.asn1.x509.CertificatePair.getInstance(ASN1Primitive.fromByteArray(der));
			return new SSLCertificate[] { half(pair.getForward()), half(pair.getReverse()) };
		} catch (Exception e) {
			throw new CryptoException("Cannot parse the certificate pair: " + e.getMessage(), e);
		}
	}

	public CertificatePair(SSLCertificate issuedToThisCA, SSLCertificate issuedByThisCA) {
		this.issuedToThisCA = issuedToThisCA;
		this.issuedByThisCA = issuedByThisCA;
		this.der = encode();
	}

	private static SSLCertificate half(X509CertificateStructure c) throws CryptoException {
		return c == null ? null : new SSLCertificate(CryptoUtils.der(c));
	}

	public SSLCertificate getIssuedToThisCA() {
		return issuedToThisCA;
	}

	public SSLCertificate getIssuedByThisCA() {
		return issuedByThisCA;
	}

	/** The issued-by half verifies under the issued-to half's (this CA's) key. */
	public boolean issuedBySignatureMatches() {
		return issuedToThisCA != null && issuedByThisCA != null && issuedByThisCA.verifyCert(issuedToThisCA.getPublicKey());
	}

	/** The issued-to half verifies under the issued-by half's (the other CA's) key. */
	public boolean issuedToSignatureMatches() {
		return issuedToThisCA != null && issuedByThisCA != null && issuedToThisCA.verifyCert(issuedByThisCA.getPublicKey());
	}

	public boolean signaturesMatch() {
		return issuedBySignatureMatches() && issuedToSignatureMatches();
	}

	/** issuedTo.subject == issuedBy.issuer and issuedTo.issuer == issuedBy.subject. */
	public boolean namesMatch() {
		if (issuedToThisCA == null || issuedByThisCA == null) {
			return false;
		}
		X509Certificate to = issuedToThisCA.getCertificate(), by = issuedByThisCA.getCertificate();
		return to.getSubjectX500Principal().equals(by.getIssuerX500Principal())
				&& to.getIssuerX500Principal().equals(by.getSubjectX500Principal());
	}

	public boolean isMatchingPair() {
		return namesMatch() && signaturesMatch();
	}

	public byte[] getDERBytes() {
		return der.clone();
	}

	private byte[] encode() {
		return CryptoUtils.der(new org.bouncycastle.asn1.x509.CertificatePair(structure(issuedToThisCA), structure(issuedByThisCA)));
	}

	private static X509CertificateStructure structure(SSLCertificate c) {
		try {
			return c == null ? null : X509CertificateStructure.getInstance(ASN1Primitive.fromByteArray(c.getDERBytes()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CertificatePair && Arrays.equals(der, ((CertificatePair) o).der);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(der);
	}

	@Override
	public String toString() {
		return "issued to this CA: " + (issuedToThisCA == null ? "none" : issuedToThisCA.getSubjectDN() + " by " + issuedToThisCA.getIssuerDN())
				+ "; issued by this CA: " + (issuedByThisCA == null ? "none" : issuedByThisCA.getSubjectDN() + " by " + issuedByThisCA.getIssuerDN());
	}
}
