/*
 * Shows a certificate passed at construction in a browser, with a button that opens a detailed
 * certificate dialog. createControl builds the widgets and then applies the stored certificate
 * through setCertificate. setCertificate keeps currentCert, the certificate the button shows, in
 * step with the browser. The page is always complete.
 */
package com.briritix.ca.wizards;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DisplayCertWizPage extends SodiumCAWizPage {

	public static final String pageName = DisplayCACertWizPage.class.getSimpleName();
	private BriritixCertificateBrowser certBrowser = null;
	private SSLCertificate currentCert = null;
	private Button showDetailedCerButton;
	private SSLCertificate certToDisplay;

	protected DisplayCertWizPage(String title, String description, SSLCertificate certToDisplay) {
		super(pageName);
		setTitle(title);
		setDescription(description);
		// Held until createControl, because the widgets that display it do not exist yet.
		this.certToDisplay = certToDisplay;
	}

	@Override
	public void createControl(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		setControl(composite);
		
		Composite browserComposite = new Composite(composite, SWT.NONE);
		browserComposite.setLayout(new GridLayout());
		browserComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		certBrowser = new BriritixCertificateBrowser(browserComposite, SWT.NONE);
		certBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		showDetailedCerButton = new Button(browserComposite, SWT.PUSH);
		showDetailedCerButton.setText("Display Detailed Information");
		showDetailedCerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) {
				// Guards against a click while no certificate is set.
				if (currentCert == null) return;
				new ShowCertificateDialog(parent.getShell(), currentCert, "Certificate " + currentCert.getSubjectDN().toString() + ": ").open();
			}
		});		
		// Hidden until a non-null certificate arrives.
		showDetailedCerButton.setVisible(false);
		
		if (certToDisplay != null) {
			// A null certificate leaves the browser empty and the button hidden.
			setCertificate(certToDisplay);
		}
	}	


	@Override
	public boolean isPageComplete() {
		// Display only, so nothing here blocks finishing.
		return true;
	}

	/**
	 * Null checks let this run before createControl; passing null hides the detail button.
	 */
	void setCertificate(SSLCertificate certificate) {
		this.currentCert = certificate;
		if (showDetailedCerButton != null) {
			if (currentCert != null) {
				showDetailedCerButton.setVisible(true);
			} else 
				showDetailedCerButton.setVisible(false);
		}
		if (certBrowser != null) {
			certBrowser.setCertificate(currentCert);
		}
	}
}
