/*
 * Shows the certificate signing request generated for a new CA and collects whether to export it,
 * in which format, and to which path. createControl builds the browser, the export check box, the
 * format combo and the path field, and their listeners write into the fields format and
 * csrExportFileName. setCertificateRequest fills the browser, so it must run after createControl.
 * The wizard reads the choices back through getExportCSrFileName and getFormat. The page is always
 * complete and offers no next page.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAUtils;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.CertificateRequestBrowser;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DisplayCACSRWizPage extends SodiumCAWizPage {

	public static final String pageName = DisplayCACSRWizPage.class.getSimpleName();
	private CertificateRequestBrowser csrBrowser;
	private Button saveCsrButton;
	/**
	 * Default export path, replaced only when the file dialog returns a non-null path; it is
	 * reported only while the export box is checked.
	 */
	private String csrExportFileName = SodiumCaUtil.getDefaultDirectoryForCSRs() + "ca_csr.p10";
	/**
	 * Starts at the first FORMAT constant so that it matches the combo's initial select(0) before
	 * the user picks anything.
	 */
	protected CAUtils.FORMAT format = CAUtils.FORMAT.values()[0];

	protected DisplayCACSRWizPage() {
		super(pageName);
		setTitle("Certificate Signing Request");
		setDescription("The following Certificate Request has been generated for the CA");
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		setControl(composite);

		VLabel infoLabel =  new VLabel(composite, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		infoLabel.setText("The certificate request will be saved as a CA component  that can be exported into a DER or PEM format file to be sent to a Certificate Authority for signing.");

		csrBrowser = new CertificateRequestBrowser(composite, SWT.NONE);
		csrBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		saveCsrButton = new Button(composite, SWT.CHECK);
		saveCsrButton.setText("Export the CSR to disk");
		saveCsrButton.setSelection(true);
		
		Composite exportComposite = new Composite(composite, SWT.NONE);
		exportComposite.setLayout(new GridLayout(3, false));
		exportComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new VLabel(exportComposite, SWT.WRAP).setText("Format");
		final Combo comboFormat = new Combo(exportComposite, SWT.READ_ONLY);
		comboFormat.setToolTipText("Select the format to be used for exporting the CSR");
		comboFormat.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));
		for (final CAUtils.FORMAT f : CAUtils.FORMAT.values()) {
			comboFormat.add(f.name());
		}
		comboFormat.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) {
				// Maps the combo index to a constant by position, which works because the items
				// were added in values() order; picking the second item gives values()[1].
				format = CAUtils.FORMAT.values()[comboFormat.getSelectionIndex()];				
			}
		});
		// In SWT, selecting an item from code does not fire the selection listener, so format
		// keeps its initial value, which already equals values()[0].
		comboFormat.select(0);

		new VLabel(exportComposite, SWT.WRAP).setText("CSR Export Location");
		// Read-only, so the path can change only through the Browse button.
		final Text saveCsrText = new Text(exportComposite, SWT.BORDER | SWT.READ_ONLY);
		saveCsrText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		saveCsrText.setText(csrExportFileName);

		Button csrExportBrowseButton = new Button(exportComposite, SWT.PUSH);
		csrExportBrowseButton.setText("Browse...");
		csrExportBrowseButton.setToolTipText("Browse to a suitable location on the disk to save the CSR");
		csrExportBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				// format is read at click time, so the offered extensions follow the current combo
				// choice alongside p10; a null result (cancel) leaves the path unchanged.
				String csrExportFile = SodiumCaUtil.showFileDialog("Export CSR", "ca_csr", 
						new String[]{ "p10", format.name().toLowerCase()}, 
						getShell(), true);
				if (csrExportFile != null) {
					saveCsrText.setText(csrExportFile);
					csrExportFileName = csrExportFile;
				}
			}
		});		
	}
	
	@Override
	public boolean isPageComplete() {
		// Nothing on this page needs validating, so the wizard can finish from it at any time.
		return true;
	}

	/**
	 * csrBrowser exists only after createControl, so calling this earlier would throw a
	 * NullPointerException.
	 */
	void setCertificateRequest(CertificateRequest certReq) {
		csrBrowser.setCertificateRequest(certReq);
	}
	
	@Override
	public IWizardPage getNextPage() {
		// Returning null makes this the last page in the wizard's flow.
		return null;
	}

	/**
	 * A null result tells the caller not to export the CSR.
	 */
	String getExportCSrFileName() {
		if (saveCsrButton.getSelection()) {
			return csrExportFileName;
		} else {
			return null;
		}
	}
	
	public CAUtils.FORMAT getFormat() {
		return format;
	}	
}
