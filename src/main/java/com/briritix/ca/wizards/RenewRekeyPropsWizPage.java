/*
 * Collects the validity period, signature algorithm and revoke choice for a renewed or rekeyed
 * certificate, and the parent wizard reads them back through the package-private getters. When the
 * user presses Next, the page asks the parent wizard to generate the certificate. The page counts
 * as complete only after that succeeds and the chosen end date falls before the CA certificate's
 * notAfter. Unchecking revoke makes the wizard skip the page that follows this one.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.ca.SodiumCA;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.swt.widgets.VLabel;
import com.briritix.swt.widgets.ValidityComposite;
import com.briritix.swt.widgets.WarnOrErrorComposite;
import com.briritix.util.IChangeListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class RenewRekeyPropsWizPage extends SodiumCAWizPage {
	
	/**
	 * Reference to Page Name
	 */
	static String pageName= RenewRekeyPropsWizPage.class.getSimpleName();
	/**
	 * Reference to validity composite widget, used to display validity details
	 */
	private ValidityComposite validityComposite;
	/**
	 * Reference to Signature Algorithm combo
	 */
	private Combo sigAlgoCombo;
	/**
	 * Reference to revoke Certificate button
	 */
	private Button revokeCertButton;
	/**
	 * Flag indicating whether certificate is generated
	 */
	private boolean certGenerated=false;
	/**
	 * Reference to WarnOrErrorComposite widget
	 */
	private WarnOrErrorComposite warnComp;
	/**
	 * indicating whether current Certificate is a Certificate Authority Certificate
	 */
	private boolean isForCA;

	protected RenewRekeyPropsWizPage(boolean isForCA) {
		super(pageName);
		setTitle("Set Validity and Signature Algorithm for the Certificate");
		setDescription("Set the validity and Signature Algorithm for the Certificate and choose to delete the CSR");
		this.isForCA=isForCA;
	}

	@Override
	public void createControl(Composite parent) {
		Composite c=new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout());
		setControl(c);
		
		Composite mainC=new Composite(c, SWT.NONE);
		mainC.setLayout(new GridLayout(2, false));
		mainC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Calendar cal=Calendar.getInstance();
		// The default end date is one year from now, or five years when the page is for a CA
		// certificate.
		cal.add(Calendar.YEAR, (isForCA ? 5 : 1));
		validityComposite=new ValidityComposite(mainC, SWT.BORDER, null, cal.getTime());
		validityComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		validityComposite.setChangeListener(new IChangeListener() {
			
			@Override
			public void updateOccurred() {
				// Every edit to the validity re-runs isPageComplete, so the CA-expiry warning and
				// the Next button stay in step with the dates.
				setPageComplete(isPageComplete());
			}
		});
		warnComp=new WarnOrErrorComposite(mainC, SWT.NONE);
		warnComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		VLabel sigAlgoLabel=new VLabel(mainC, SWT.NONE);
		sigAlgoLabel.setText("Signature Algorithm");
		sigAlgoCombo=new Combo(mainC, SWT.READ_ONLY);
		sigAlgoCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Only algorithms that CryptoUtils reports as supported for the CA certificate's public
		// key algorithm are offered, and the parent wizard's sodiumCa and its CA certificate must
		// already exist here.
		for (String algo:CryptoUtils.getSupportedSignatureAlgorithms(getParentWizard().sodiumCa.getCACertificate().getPublicKeyAlgo())) {
			sigAlgoCombo.add(algo);
		}
		revokeCertButton=new Button(c, SWT.CHECK);
		revokeCertButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		revokeCertButton.setText("Revoke Existing Certificate");
		revokeCertButton.setToolTipText("Choose to revoke the existing Certificate");
		revokeCertButton.setSelection(true);
		// Preselects the first algorithm so that getSignatureAlgorithm has a selected index to
		// read.
		sigAlgoCombo.select(0);
	}

	Date getValidFrom() {
		return validityComposite.getValidFrom();
	}

	Date getValidTo() {
		return validityComposite.getValidTo();
	}

	boolean isRevokeSelected() {
		return revokeCertButton.getSelection();
	}
	
	@Override
	protected void nextButtonPressed() {
		try {
			getParentWizard().generateCertificate();
			// The flag is set only after generation returns normally, and a CAException resets it,
			// so a failed attempt keeps the page incomplete.
			certGenerated=true;
		} catch (CAException e) {
			MessageDialog.openError(getShell(), "Certificate Generation Error ", "Error while generating Certificate and adding it to CADB");
			certGenerated=false;
		}
		setPageComplete(isPageComplete());
	}

	String getSignatureAlgorithm() {
		return sigAlgoCombo.getItem(sigAlgoCombo.getSelectionIndex());
	}
	
	@Override
	public IWizardPage getNextPage() {
		if (!isRevokeSelected()) {
			// Without revocation, the wizard moves straight to the page two steps ahead.
			return super.getNextPage().getNextPage();
		}
		return super.getNextPage();
	}
	
	@Override
	public boolean isPageComplete() {
		SodiumCA ca=getParentWizard().sodiumCa;
		// caValidTo stays null when there is no CA or no CA certificate, and then only the
		// composite's own check applies.
		Date caValidTo=null;
		if (ca!=null) {
			caValidTo=(ca.getCACertificate()!=null ? ca.getCACertificate().getNotAfter() : null);
		}
		boolean isValid=validityComposite.isValid();
		// Clears the previous message on each call so that a corrected date leaves no stale
		// warning.
		warnComp.clearErrorOrWarning();
		if (isValid && caValidTo!=null) {
			// The comparison is strict. If the CA expires on the same instant as the chosen end
			// date, validation fails and the warning is shown.
			isValid=caValidTo.after(validityComposite.getValidTo());
			if (!isValid) {
				warnComp.setMsg("Validity is after tha validity of the CA certificate", true, false);
			}
		}
		return certGenerated && isValid;
	}
}
