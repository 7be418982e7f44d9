// Stand-in for the maker's x509gui library, written from this project's calls: a read-only view of a
// PKCS#10 request. Hands on to SWT 3.132 and to BouncyCastle 1.47 (PKCS10CertificationRequest).
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.CertificateRequest;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CertificateRequestBrowser extends Composite {
	private final Text subject, key, sigAlg, altNames, extensions;

	public CertificateRequestBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		subject = Fields.field(this, "Subject", false);
		key = Fields.field(this, "Public Key", false);
		sigAlg = Fields.field(this, "Signature", false);
		altNames = Fields.field(this, "Subject Alt Names", true);
		extensions = Fields.field(this, "Requested Extensions", true);
	}

	public void setCertificateRequest(CertificateRequest csr) {
		String sig = null, ext = null;
		if (csr != null) {
			try {
				PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(csr.getDERBytes());
				boolean ok = p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getPublicKey()));
				sig = Fields.sigAlg(p10.getSignatureAlgorithm().getAlgorithm()) + (ok ? " (verified)" : " (INVALID signature)");
				ext = Fields.extensions(csr.getX509ExtensionsFromCsr());
			} catch (Exception e) {
				sig = "cannot be checked: " + e.getMessage();
			}
		}
		Fields.set(subject, csr == null ? null : csr.getSubjectDN());
		Fields.set(key, csr == null ? null : csr.getPublicKeyAlgo() + " " + csr.getPublicKeySize() + " bits");
		Fields.set(sigAlg, sig);
		Fields.set(altNames, csr == null ? null : Fields.names(csr.getSubjectAltNames()));
		Fields.set(extensions, ext);
		layout(true, true);
	}
}
