// Stand-in for the maker's x509gui library, written from this project's calls: a modal view of a
// certificate (all fields, extensions, fingerprints and PEM). Hands on to JFace 3.37 / SWT 3.132.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class ShowCertificateDialog extends ShowDialog {
	private final SSLCertificate cert;

	/** cert may be null: the dialog then says there is no certificate. */
	public ShowCertificateDialog(Shell parent, SSLCertificate cert) {
		this(parent, cert, cert == null ? "No Certificate" : "Certificate " + cert.getSubjectDN());
	}

	public ShowCertificateDialog(Shell parent, SSLCertificate cert, String title) {
		super(parent, title);
		this.cert = cert;
	}

	@Override
	void fill(TabFolder tabs) {
		BriritixCertificateBrowser b = new BriritixCertificateBrowser(tab(tabs, "General"), SWT.NONE, false, true);
		b.setLayoutData(new GridData(GridData.FILL_BOTH));
		b.setCertificate(cert);
		String pem;
		try {
			pem = cert == null ? "< No certificate >" : cert.getPem();
		} catch (Exception e) {
			pem = e.getMessage();
		}
		textTab(tabs, "PEM", pem);
	}
}
