// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 (the BC CertificateFactory, X509CertificateHolder) and java.security.cert.
package com.briritix.crypto.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.cert.X509CertificateHolder;

/** An X.509 certificate; equal when the DER encodings are equal. */
public class SSLCertificate {

	private final X509Certificate cert;
	private final X509CertificateHolder holder;
	private final byte[] der;

	public SSLCertificate(byte[] der) throws CryptoException {
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509", CryptoUtils.BC)
					.generateCertificate(new ByteArrayInputStream(der));
			if (cert == null) {
				throw new IllegalArgumentException("no certificate found");
			}
			this.der = cert.getEncoded();
			holder = new X509CertificateHolder(this.der);
		} catch (Exception e) {
			throw new CryptoException("Cannot parse the certificate: " + e.getMessage(), e);
		}
	}

	/** Reads a PEM or DER certificate file. */
	public SSLCertificate(String filePath) throws CryptoException {
		this(CryptoUtils.readDer(filePath, "CERTIFICATE", "X509 CERTIFICATE"));
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public String getSubjectDN() {
		return CryptoUtils.dnString(holder.getSubject());
	}

	public String getIssuerDN() {
		return CryptoUtils.dnString(holder.getIssuer());
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	public boolean isCA() {
		return cert.getBasicConstraints() >= 0;
	}

	/** E.g. "SHA256WITHRSA", spelled as in CryptoUtils.getSupportedSignatureAlgorithms. */
	public String getSignatureAlgo() {
		return cert.getSigAlgName().toUpperCase(Locale.ROOT);
	}

	/** "RSA", "DSA" or "ECDSA". */
	public String getPublicKeyAlgo() {
		return CryptoUtils.keyAlgorithm(cert.getPublicKey().getAlgorithm());
	}

	public byte[] getDERBytes() throws CryptoException {
		return der.clone();
	}

	public String getPem() throws CryptoException {
		return CryptoUtils.pem("CERTIFICATE", der);
	}

	/** True if the signature verifies under the key (BC provider, so secp256k1 works too). */
	public boolean verifyCert(PublicKey issuerKey) {
		try {
			cert.verify(issuerKey, CryptoUtils.BC);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public X509CryptoExtensions getExtensions() {
		org.bouncycastle.asn1.x509.Extensions exts = holder.toASN1Structure().getTBSCertificate().getExtensions();
		return exts == null ? null : new X509CryptoExtensions(exts);
	}

	public List<SubjectAltName> getSubjectAltNames() {
		X509CryptoExtensions exts = getExtensions();
		return exts == null ? null : exts.getSubjectAltNames();
	}

	public org.bouncycastle.asn1.x509.Extensions getX509ExtensionsFromCert() throws CryptoException {
		return holder.toASN1Structure().getTBSCertificate().getExtensions();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SSLCertificate && Arrays.equals(der, ((SSLCertificate) o).der);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(der);
	}

	@Override
	public String toString() {
		return getSubjectDN() + " (serial " + getSerialNumber().toString(16).toUpperCase(Locale.ROOT) + ")";
	}
}
