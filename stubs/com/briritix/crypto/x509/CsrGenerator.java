// Stand-in for the maker's crypto library, written from this project's calls.
// Hands on to BouncyCastle 1.47 (JcaPKCS10CertificationRequestBuilder, JcaContentSignerBuilder).
package com.briritix.crypto.x509;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/** Builds a PKCS#10 request, signed with SHA-256, and when asked the key pair for it. */
public class CsrGenerator {

	private final String subjectDN;
	private Extensions reqExtensions;
	private String keyAlgo = "RSA";
	private int keySize = 2048;
	private String ecCurve;
	private SSLKey key;
	private CertificateRequest request;

	public CsrGenerator(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public CsrGenerator(String subjectDN, Extensions reqExtensions) {
		this.subjectDN = subjectDN;
		this.reqExtensions = reqExtensions;
	}

	/** Records the parameters of the key that generateCertificateRequest() makes. */
	public CsrGenerator(String subjectDN, Extensions reqExtensions, String keyAlgo, int keySize, String ecCurve) {
		this(subjectDN, reqExtensions);
		setAlgorithm(keyAlgo);
		setKeySize(keySize);
		this.ecCurve = ecCurve;
	}

	public void setAlgorithm(String keyAlgo) {
		this.keyAlgo = keyAlgo;
	}

	public void setKeySize(int bits) {
		this.keySize = bits;
	}

	public void setReqExtensions(Extensions ext) {
		this.reqExtensions = ext;
	}

	/** Generates a key pair as CryptoUtils.generateKeys does, then the request. */
	public void generateCertificateRequest() throws CryptoException {
		generateCertificateRequest(CryptoUtils.generateKeys(keyAlgo, keySize, ecCurve));
	}

	public void generateCertificateRequest(SSLKey key) throws CryptoException {
		try {
			PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
					CryptoUtils.convertStrToX500Name(subjectDN), key.getPublicKey());
			org.bouncycastle.asn1.x509.Extensions exts = reqExtensions == null ? null : reqExtensions.createX509ExtensionObj();
			if (exts != null && exts.oids().hasMoreElements()) {
				builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, exts);
			}
			byte[] der = builder.build(new JcaContentSignerBuilder("SHA256WITH" + key.getAlgorithm())
					.setProvider(CryptoUtils.BC).build(key.getPrivateKey())).getEncoded();
			request = new CertificateRequest(der);
			this.key = key;
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException("Cannot build the certificate request: " + e.getMessage(), e);
		}
	}

	public CertificateRequest getCertificateRequest() {
		return request;
	}

	public SSLKey getKey() {
		return key;
	}
}
