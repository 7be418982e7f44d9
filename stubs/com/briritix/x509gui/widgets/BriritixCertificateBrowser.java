// Stand-in for the maker's x509gui library, written from this project's calls: a read-only view of an
// X.509 certificate. Hands on to SWT 3.132 and to the JDK X509Certificate of the crypto stand-in.
package com.briritix.x509gui.widgets;

import com.briritix.crypto.CheckerType;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.TextFieldChecker;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class BriritixCertificateBrowser extends Composite {
	private final Map<CheckerType, List<TextFieldChecker>> checkers;
	private final Map<CheckerType, Text> checked = new LinkedHashMap<CheckerType, Text>();
	private final Text subject, issuer, serial, notBefore, notAfter, key, sigAlg;
	private Text altNames, extensions, fingerprints;
	private Button details;
	private SSLCertificate cert;

	public BriritixCertificateBrowser(Composite parent, int style) {
		this(parent, style, null, false, false);
	}

	public BriritixCertificateBrowser(Composite parent, int style, boolean showDetailsButton, boolean showExtensions) {
		this(parent, style, null, showDetailsButton, showExtensions);
	}

	public BriritixCertificateBrowser(Composite parent, int style, Map<CheckerType, List<TextFieldChecker>> fieldCheckers,
			boolean showDetailsButton, boolean showExtensions) {
		super(parent, style);
		checkers = fieldCheckers;
		setLayout(new GridLayout(2, false));
		subject = Fields.field(this, "Subject", false);
		issuer = Fields.field(this, "Issuer", false);
		serial = Fields.field(this, "Serial Number", false);
		notBefore = Fields.field(this, "Valid From", false);
		notAfter = Fields.field(this, "Valid To", false);
		key = Fields.field(this, "Public Key", false);
		sigAlg = Fields.field(this, "Signature Algorithm", false);
		checked.put(CheckerType.SUBJECTDN, subject);
		checked.put(CheckerType.ISSUERDN, issuer);
		if (showExtensions) {
			altNames = Fields.field(this, "Subject Alt Names", true);
			extensions = Fields.field(this, "Extensions", true);
			fingerprints = Fields.field(this, "Fingerprints", true);
		}
		if (showDetailsButton) {
			details = new Button(this, SWT.PUSH);
			details.setText("Details...");
			details.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
			details.setEnabled(false);
			details.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (cert != null)
						new ShowCertificateDialog(getShell(), cert, "Certificate " + cert.getSubjectDN()).open();
				}
			});
		}
	}

	/** Fills the fields from cert; null clears them. */
	public void setCertificate(SSLCertificate cert) {
		this.cert = cert;
		boolean has = cert != null;
		Date now = new Date();
		Fields.set(subject, has ? cert.getSubjectDN() : null);
		Fields.set(issuer, has ? cert.getIssuerDN() : null);
		Fields.set(serial, has ? cert.getSerialNumber().toString(16).toUpperCase() + " (" + cert.getSerialNumber() + ")" : null);
		Fields.set(notBefore, has ? Fields.date(cert.getNotBefore()) : null);
		Fields.set(notAfter, has ? Fields.date(cert.getNotAfter()) + (cert.getNotAfter().before(now) ? "  (expired)"
				: cert.getNotBefore().after(now) ? "  (not yet valid)" : "") : null);
		Fields.set(key, has ? cert.getPublicKeyAlgo() + " " + CryptoUtils.getPublicKeySize(cert.getCertificate().getPublicKey()) + " bits"
				+ (cert.isCA() ? ", CA certificate" : "") : null);
		Fields.set(sigAlg, has ? cert.getSignatureAlgo() : null);
		if (extensions != null) {
			String ext = null, fp = null;
			try {
				if (has) {
					ext = Fields.extensions(cert.getX509ExtensionsFromCert());
					fp = Fields.fingerprints(cert.getDERBytes());
				}
			} catch (Exception e) {
				ext = e.getMessage();
			}
			Fields.set(altNames, has ? Fields.names(cert.getSubjectAltNames()) : null);
			Fields.set(extensions, ext);
			Fields.set(fingerprints, fp);
		}
		if (details != null)
			details.setEnabled(has);
		Fields.check(checkers, checked);
		layout(true, true);
	}
}
