// Stand-in for the maker's x509gui library, written from this project's calls: a modal view of a CRL
// (fields, revoked entries and PEM). Hands on to JFace 3.37 / SWT 3.132.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.x509gui.widgets.CRLBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class ShowCRLDialog extends ShowDialog {
	private final CertificateRevocationList crl;

	public ShowCRLDialog(Shell parent, CertificateRevocationList crl, String title) {
		super(parent, title);
		this.crl = crl;
	}

	@Override
	void fill(TabFolder tabs) {
		CRLBrowser b = new CRLBrowser(tab(tabs, "General"), SWT.NONE, null, true);
		b.setLayoutData(new GridData(GridData.FILL_BOTH));
		b.setCertificateRevocationList(crl);
		String pem;
		try {
			pem = crl == null ? "< No CRL >" : crl.getPem();
		} catch (Exception e) {
			pem = e.getMessage();
		}
		textTab(tabs, "PEM", pem);
	}
}
