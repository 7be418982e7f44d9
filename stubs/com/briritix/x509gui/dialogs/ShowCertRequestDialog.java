// Stand-in for the maker's x509gui library, written from this project's calls: a modal view of a
// PKCS#10 request (fields and PEM). Hands on to JFace 3.37 / SWT 3.132.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.x509gui.widgets.CertificateRequestBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class ShowCertRequestDialog extends ShowDialog {
	private final CertificateRequest csr;

	public ShowCertRequestDialog(Shell parent, String title, CertificateRequest csr) {
		super(parent, title);
		this.csr = csr;
	}

	@Override
	void fill(TabFolder tabs) {
		CertificateRequestBrowser b = new CertificateRequestBrowser(tab(tabs, "General"), SWT.NONE);
		b.setLayoutData(new GridData(GridData.FILL_BOTH));
		b.setCertificateRequest(csr);
		String pem;
		try {
			pem = csr == null ? "< No request >" : csr.getPem();
		} catch (Exception e) {
			pem = e.getMessage();
		}
		textTab(tabs, "PEM", pem);
	}
}
