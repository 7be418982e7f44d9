/*
 * Displays a certificate signing request supplied at construction, read-only, inside a scrollable
 * area. A label under the browser names the request's subject DN and shows its subject key
 * identifier extension, or says it has none. The page is always complete.
 */
package com.briritix.ca.wizards;

import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.CertificateRequestBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DisplayCSRWizPage extends SodiumCAWizPage {

	public static final String pageName = DisplayCSRWizPage.class.getSimpleName();
	private CertificateRequestBrowser csrBrowser;
	private CertificateRequest csr;
	private VLabel certReqLabel;
	
	/**
	 * createControl calls methods on csr with no null check, so callers must pass a non-null
	 * request.
	 */
	protected DisplayCSRWizPage(String title, String description, CertificateRequest csr) {
		super(pageName);
		setTitle(title);
		setDescription(description);
		this.csr = csr;
	}

	@Override
	public void createControl(Composite parent) {
		Composite contentComposite = SWTUtil.createCompositeWithScrollBars(parent, 1);
		// The page control is the outer container that holds the content composite, not the
		// content itself.
		setControl(contentComposite.getParent());
		csrBrowser = new CertificateRequestBrowser(contentComposite, SWT.NONE);
		csrBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		csrBrowser.setCertificateRequest(csr);
		
		Composite buttonsComposite = new Composite(contentComposite, SWT.NONE);
		SWTUtil.setGridLayout(buttonsComposite, 1);
		buttonsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		certReqLabel = new VLabel(buttonsComposite, SWT.WRAP);
		certReqLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		String subjectKeyIdentifier = null;
		// A request without extensions leaves subjectKeyIdentifier null and falls through to the
		// "has no" wording.
		if (csr.getExtensions() != null) {
			subjectKeyIdentifier = csr.getExtensions().getExtension(X509CryptoExtensions.EXTENSION_OID.SUBJECT_KEY_IDENTIFIER);
		}
		// With an identifier value the label reads "...has the following subject key identifier:"
		// followed by a newline and the value; without one it reads "...has no
		// subjectKeyIdentifier".
		String subjectKeyIdentifierStr = subjectKeyIdentifier != null ? " has the following subject key identifier:" + "\n" + subjectKeyIdentifier : " has no subjectKeyIdentifier ";
		
		certReqLabel.setText("The certificate request for \"" + csr.getSubjectDN() + "\"" + subjectKeyIdentifierStr );
	}

	@Override
	public boolean isPageComplete() {
		return true;
	}
}
