// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 (PKCS10CertificationRequest, JcaPKCS10CertificationRequest).
package com.briritix.crypto.x509;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/** A PKCS#10 certificate request; equal when the DER encodings are equal. */
public class CertificateRequest {

	private final PKCS10CertificationRequest request;
	private final byte[] der;

	CertificateRequest(byte[] der) throws CryptoException {
		try {
			request = new PKCS10CertificationRequest(der);
			request.getSubject();
			request.getSubjectPublicKeyInfo().getAlgorithm();
			this.der = request.getEncoded();
		} catch (Exception e) {
			throw new CryptoException("Cannot parse the certificate request: " + e.getMessage(), e);
		}
	}

	/** Reads a PEM or DER request file. */
	public CertificateRequest(String filePath) throws CryptoException {
		this(CryptoUtils.readDer(filePath, "CERTIFICATE REQUEST", "NEW CERTIFICATE REQUEST"));
	}

	public String getSubjectDN() {
		return CryptoUtils.dnString(request.getSubject());
	}

	public PublicKey getPublicKey() throws CryptoException {
		try {
			return new JcaPKCS10CertificationRequest(request).setProvider(CryptoUtils.BC).getPublicKey();
		} catch (Exception e) {
			throw new CryptoException("Cannot read the public key of the request: " + e.getMessage(), e);
		}
	}

	/** "RSA", "DSA" or "ECDSA" (else the algorithm OID). */
	public String getPublicKeyAlgo() {
		try {
			return CryptoUtils.keyAlgorithm(getPublicKey().getAlgorithm());
		} catch (CryptoException e) {
			return request.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
		}
	}

	public int getPublicKeySize() {
		try {
			return CryptoUtils.getPublicKeySize(getPublicKey());
		} catch (CryptoException e) {
			return 0;
		}
	}

	/** The requested extensions (extensionRequest attribute), or null if absent or undecodable. */
	public Extensions getX509ExtensionsFromCsr() {
		try {
			Attribute[] attrs = request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
			return attrs.length == 0 || attrs[0].getAttrValues().size() == 0 ? null
					: Extensions.getInstance(attrs[0].getAttrValues().getObjectAt(0));
		} catch (RuntimeException e) {
			return null;
		}
	}

	public X509CryptoExtensions getExtensions() {
		Extensions exts = getX509ExtensionsFromCsr();
		return exts == null ? null : new X509CryptoExtensions(exts);
	}

	public List<SubjectAltName> getSubjectAltNames() {
		X509CryptoExtensions exts = getExtensions();
		return exts == null ? null : exts.getSubjectAltNames();
	}

	public boolean isThisCSRForCACert() {
		Extensions exts = getX509ExtensionsFromCsr();
		Extension bc = exts == null ? null : exts.getExtension(Extension.basicConstraints);
		return bc != null && BasicConstraints.getInstance(bc.getParsedValue()).isCA();
	}

	public byte[] getDERBytes() {
		return der.clone();
	}

	public String getPem() throws CryptoException {
		return CryptoUtils.pem("CERTIFICATE REQUEST", der);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CertificateRequest && Arrays.equals(der, ((CertificateRequest) o).der);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(der);
	}

	@Override
	public String toString() {
		return "CSR for " + getSubjectDN();
	}
}
