/*
 * Shows a certificate and offers two outputs: writing it to a file and loading it into the
 * directory entry named by its subject DN. The export file name is derived from the subject DN
 * unless setFileName fixes it. setDirInstall probes the directory through the parent wizard's CA
 * session, and the result decides whether the load option is shown and which check boxes start
 * checked. The wizard reads the outcome through installCertToDirectory and getExportCertFileName.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.X509Utils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DisplayCertAndInstallOptsWizPage extends SodiumCAWizPage {

	public static final String pageName = DisplayCACertWizPage.class.getSimpleName();
	private BriritixCertificateBrowser certBrowser = null;
	private SSLCertificate currentCert = null;
	private Button showDetailedCerButton;
	private Button installDirButton;
	private Composite dirLoadComposite;
	private Button writeCertButton;
	private VLabel updateDirLabel;
	/**
	 * Set only by setDirInstall; installCertToDirectory returns false while this is false, even if
	 * the box is checked.
	 */
	private boolean entryExists = false;
	/**
	 * Cleared by setFileName so that later setCertificate calls keep an explicitly chosen name.
	 */
	private boolean fileNameShdBeGenerated = true;
	/**
	 * Fallback name from the default directory and time-based digits, replaced in the constructor
	 * when a certificate is given.
	 */
	private String certFileNameToExportCert = SodiumCaUtil.getDefaultDirectoryForCSRs() + CAUtils.generateDigitsFromTime() + ".crt";

	protected DisplayCertAndInstallOptsWizPage(String title, String description, SSLCertificate currentCert) {
		super(pageName);
		setTitle(title);
		setDescription(description);
		this.currentCert = currentCert;
		generateCertFileName();
	}
	
	/**
	 * Builds a unique .crt name from the subject DN under the default directory; the tooltip is
	 * updated only once createControl has created the button, because the constructor calls this
	 * first.
	 */
	private void generateCertFileName() {
		if (currentCert != null && fileNameShdBeGenerated) {
			String baseCertFileNameToExportTo = X509Utils.generateFileNameFromDnStr(currentCert.getSubjectDN());
			String defaultDir = SodiumCaUtil.getDefaultDirectoryForCSRs();
			certFileNameToExportCert = BriritixUtil.generateUniqueFileName(defaultDir + baseCertFileNameToExportTo, "crt");
			if (writeCertButton != null )
				writeCertButton.setToolTipText("Write this Certificate to disk (" + certFileNameToExportCert + ")");
		}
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
				if (currentCert == null) return;
				new ShowCertificateDialog(parent.getShell(), currentCert, "Certificate " + currentCert.getSubjectDN().toString() + ": ").open();
			}
		});		
		showDetailedCerButton.setVisible(false);
		
		writeCertButton = new Button(composite, SWT.CHECK);
		writeCertButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		writeCertButton.setText("Write this Certificate to disk");
		writeCertButton.setToolTipText("Write this Certificate to disk (" + certFileNameToExportCert + ")");
		writeCertButton.setSelection(true);

		dirLoadComposite = new Composite(composite, SWT.NONE);
		dirLoadComposite.setLayout(new GridLayout());
		dirLoadComposite.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		updateDirLabel = new VLabel(dirLoadComposite, SWT.WRAP);
		updateDirLabel.setText("You can also load this certificate into the directory by checking the box below:");
		updateDirLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		installDirButton = new Button(dirLoadComposite, SWT.CHECK);
		installDirButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		String labelStr = "Load this certificate into the directory entry";
		if (currentCert != null) {
			labelStr += " for " + currentCert.getSubjectDN();
		}
		installDirButton.setText(labelStr);
		// Checked by default only when the CA is connected; setDirInstall overrides this whenever
		// a certificate is present.
		installDirButton.setSelection(getParentWizard().sodiumCa != null && getParentWizard().sodiumCa.getCa_state()==SodiumCA.CA_STATE.CONNECTED);

		// Pushes the constructor's certificate into the widgets now that they exist, which also
		// runs the directory probe.
		if (currentCert != null) {
			setCertificate(currentCert);
		}
	}	


	@Override
	public boolean isPageComplete() {
		// Complete only while this page is showing, so a wizard that requires all pages to be
		// complete cannot finish until the user reaches it.
		return isCurrentPage();
	}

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
			// The probe runs only after createControl, because setDirInstall changes widgets that
			// exist only from then on.
			setDirInstall();
		}
		
		// Regenerates the export name for the new subject unless setFileName has fixed it.
		generateCertFileName();
	}

	boolean installCertToDirectory() {
		return entryExists && installDirButton.getSelection();
	}

	String getExportCertFileName() {
		if (writeCertButton.getSelection()) {
			return certFileNameToExportCert;
		}
		return null;
	}

	// Offers the directory load option only when the certificate subject's entry can be read
	private void setDirInstall() {
		// Reset first so that a skipped or failed probe reports no entry; with no CA at all the
		// method returns before touching any widget.
		entryExists = false;
		if ( getParentWizard().getSodiumCa() == null) {
			return;
		}
		BriritixDirectorySession dirSession = getParentWizard().getSodiumCa().getDirSession();
		if (currentCert != null && dirSession != null) {
			try {
				Selection selection = new Selection();
				// Only objectclass is requested, because the read serves only to show that the
				// entry exists.
				selection.selectAttributeType(DSAttrType.objectclass);
				entryExists = dirSession.readEntry(new DN(currentCert.getSubjectDN()), selection, null) != null;
			} catch (DSAPIException e) {
				entryExists = false;
			}
		}
		String labelStr = "Load this certificate into the directory entry";
		if (currentCert != null) {
			labelStr += " for " + currentCert.getSubjectDN();
		}
		installDirButton.setText(labelStr);
		// If the entry exists, loading is shown and checked and writing to file is unchecked;
		// otherwise loading is hidden and unchecked and writing is checked.
		dirLoadComposite.setVisible(entryExists);
		installDirButton.setSelection(entryExists);
		writeCertButton.setSelection(!entryExists);
		// Lays out again so the composite's change in visibility takes effect.
		dirLoadComposite.layout();
	}

	/**
	 * writeCertButton is dereferenced, so this must run after createControl.
	 */
	void setFileName(String fileName) {
		certFileNameToExportCert = fileName;
		writeCertButton.setToolTipText("Write this Certificate to disk (" + certFileNameToExportCert + ")");
		fileNameShdBeGenerated = false;
	}
}
