/*
 * Wizard page that edits an optional CRL distribution point for the CA and turns it into an X.509
 * extension. The editor's update listener keeps crlDP in step with what the user enters, while
 * computeDefaultDP derives a default from a DN that the Set Default button can restore. Pressing
 * Next on this page asks the parent wizard to generate the certificate, and getX509Extensions
 * supplies the CRL distribution point extension built from crlDP.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.browsers.crldp.DistributionPointEditor;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.util.BriritixUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class CrlDpWizPage extends SodiumCAWizPage {

	static String pageName = CrlDpWizPage.class.getSimpleName();
	/**
	 * Current point taken from the editor; null when none is set.
	 */
	protected DistributionPoint crlDP;
	private DistributionPointEditor crlDPBrowser;
	private Button setDefaultButton;
	/**
	 * Set by computeDefaultDP; null when no usable DN has been given.
	 */
	protected DistributionPoint defaultCrlDP;
	
	
	protected CrlDpWizPage() {
		super(pageName);
		super.setTitle("Set the CRL Distribution Point for the CA");
		super.setDescription("Use this page to set the CRL Distribution Point (Optional) for the CA");
	}
	
	public void createControl(Composite parent) {
		Composite container = new Composite(parent,SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);
		
		Group crlDpGroup = new Group(container,SWT.NONE);
		crlDpGroup.setText("CRL Distribution Point");
		crlDpGroup.setLayout(new GridLayout());
		crlDpGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		crlDPBrowser = new DistributionPointEditor(crlDpGroup,SWT.NONE,false);
		crlDPBrowser.setToolTipText("CRL Distribution Point URI");
		crlDPBrowser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		crlDPBrowser.setUpdateListener(new UpdateListener(){
			public void updated(boolean valid) {
				crlDP = crlDPBrowser.getDistributionPoint(); 
				// Set Default is enabled only while a default exists and differs from the edited
				// value.
				setDefaultButton.setEnabled(defaultCrlDP != null && !BriritixUtil.checkEqualsWhenNull(defaultCrlDP,crlDP));
			}
		});

		setDefaultButton = new Button(container,SWT.PUSH);
		setDefaultButton.setLayoutData(new GridData(SWT.RIGHT,SWT.BOTTOM,false,false));
		setDefaultButton.setText("Set Default");
		setDefaultButton.setToolTipText("Set the value of distribution point to default value computed by Sodium CA");
		setDefaultButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Pushes the default into both the editor and crlDP, then disables the button
				// because the two now match.
				crlDPBrowser.setDistributionPoint(defaultCrlDP);
				crlDP = defaultCrlDP;
				setDefaultButton.setEnabled(false);
			}
		});
		
		// Initial state, since computeDefaultDP may have run before this button existed.
		setDefaultButton.setEnabled(defaultCrlDP != null && !BriritixUtil.checkEqualsWhenNull(defaultCrlDP,crlDP));
	}
	
	@Override
	public boolean isPageComplete() {
		// Completion is the editor's validity alone; it reads crlDPBrowser, so it depends on
		// createControl having run.
		return crlDPBrowser.isValid();
	}

	@Override
	protected void nextButtonPressed() {
		if (!isCurrentPage())
			return;
		
		try {
			// The certificate is generated as the user leaves this page; a CAException is shown to
			// the user and setPageComplete(false) is called.
			getParentWizard().generateCertificate();
		} catch (CAException e) {
			MessageDialog.openError(getShell(),"Certificate Generation Error", " Error while generating certificate: " + e.getMessage());
			setPageComplete(false);
		}
	}
	
	DistributionPoint getCrlDp() {
		return crlDP;
	}

	/**
	 * Builds a default point whose fullName holds one directoryName. For example, "cn=CA,o=Org"
	 * gives fullName [directoryName: cn=CA,o=Org]. A null or unparsable dn clears the default.
	 */
	void computeDefaultDP(String dn) {
		SubjectAltName subjectAltName = null;
		if (dn != null)
			try {
				subjectAltName = new SubjectAltName(SubjectAltNameType.DIRECTORY_NAME, dn);
			} catch (SubjectAltNameException e) {
				// do nothing subjectAltName is null always when an exception occurs	
			}
		if (subjectAltName != null) {
			GeneralNames names = new GeneralNames(subjectAltName.getName());
			DistributionPointName dpName = new DistributionPointName(DistributionPointName.FULL_NAME,names);
			defaultCrlDP  = new DistributionPoint(dpName, null, null);
		} else {
			defaultCrlDP = null;
		}
		// The button is null before createControl, in which case its state is set when it is
		// created instead.
		if (SWTUtil.isWidgetThere(setDefaultButton)) {
			setDefaultButton.setEnabled(defaultCrlDP != null && !BriritixUtil.checkEqualsWhenNull(defaultCrlDP,crlDP));
		}
	}

	/**
	 * Returns an empty list when no point is set, when CAUtils yields no extension, or when
	 * encoding throws; the OID and criticality come from OPT_CA_EXTENSIONS.CRL_DP.
	 */
	List<Extension> getX509Extensions() {
		List<Extension> extensions = new ArrayList<Extension>();
		try {
			if (crlDP != null) {
				CRLDistPoint crlDpExt = CAUtils.createCrlDpExtension(crlDP);
				CAUtils.OPT_CA_EXTENSIONS crlDPExtn = CAUtils.OPT_CA_EXTENSIONS.CRL_DP;
				
				// The CRLDistPoint is DER-encoded into the octet string that forms the extension
				// value; that encoding step in the DEROctetString constructor is where IOException
				// can arise.
				if (crlDpExt != null)
					extensions.add(new Extension(crlDPExtn.oid,crlDPExtn.isCritical, new DEROctetString(crlDpExt)));
			}
		} catch (IOException e) {
			// A failure is only logged, and the caller gets the list without the CRL distribution
			// point entry.
			logger.warning("Error while adding CRL DP extension: " + e.getMessage());
		}
		return extensions;
	}
	
}
