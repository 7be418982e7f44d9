/*
 * Shows the self-signed root CA certificate the wizard will generate and offers a button that
 * opens a detailed certificate dialog. setCertificate stores the certificate and updates the
 * browser and the button, skipping any widget that createControl has not yet built. The page is
 * complete from the start. Navigation ends here unless the parent is a NewCAWizard with directory
 * mode selected.
 */
package com.briritix.ca.wizards;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DisplayCACertWizPage extends SodiumCAWizPage {

	public static final String pageName = DisplayCACertWizPage.class.getSimpleName();
	private BriritixCertificateBrowser certBrowser = null;
	private SSLCertificate currentCert = null;
	private Button showDetailedCerButton;

	protected DisplayCACertWizPage() {
		super(pageName);
		setTitle("Root CA Certificate");
		setDescription("The following is the Self Signed Root CA Certificate that will be generated as part of this wizard");
	}

	@Override
	public void createControl(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		setControl(composite);

		VLabel infoLabel =  new VLabel(composite, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		infoLabel.setText("You can either use this Certificate as a CA certificate or import another Certificate for the generated key pair later by using the Menu options on the \"CA Menu\".");
		
		certBrowser = new BriritixCertificateBrowser(composite, SWT.NONE);
		certBrowser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		showDetailedCerButton = new Button(composite, SWT.PUSH);
		showDetailedCerButton.setText("Display Detailed Information");
		showDetailedCerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) {
				// Guards against a click while no certificate is set.
				if (currentCert == null) return;
				new ShowCertificateDialog(parent.getShell(), currentCert, "Certificate " + currentCert.getSubjectDN().toString() + ": ").open();
			}
		});		
		// Hidden until setCertificate supplies a non-null certificate.
		showDetailedCerButton.setVisible(false);
		setPageComplete(true);
	}	

	/**
	 * Null checks let this run before or after createControl, and passing null hides the detail
	 * button again.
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
	
	@Override
	public IWizardPage getNextPage() {
		// A NewCAWizard without directory mode ends here; in every other case, including other
		// parent wizards, the default next page is used.
		if ( getParentWizard() instanceof NewCAWizard 
				&& !((NewCAWizard)getParentWizard()).isDirModeSelected()) {
			return null;
		}
		return super.getNextPage();
	}
}
