/*
 * Sets the validity period and signature algorithm for a certificate issued by an existing CA, and
 * whether to delete the CSR afterwards. The offered signature algorithms follow the public key
 * algorithm of the CA's certificate. Next asks the parent wizard to generate the certificate. The
 * page is complete only after that succeeds and the validity is valid and ends before the CA
 * certificate expires.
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class PropertiesWizPage extends SodiumCAWizPage {

	static String pageName = PropertiesWizPage.class.getSimpleName();
	/**
	 * Mirrors the checkbox, because the button is a local that other methods cannot read.
	 */
	private boolean deleteCsr;
	private ValidityComposite validityComposite;
	private Combo sigAlgoCombo;
	/**
	 * False until Next has generated a certificate, so the page cannot complete before that.
	 */
	private boolean certGenerated=false;
	private WarnOrErrorComposite warnComp;
	private boolean isForCA;

	protected PropertiesWizPage(boolean isForCA) {
		super(pageName);
		setTitle("Set Validity and Signature Algorithm for the Certificate");
		setDescription("Set the validity and Signature Algorithm for the Certificate and choose to delete the CSR");
		this.isForCA = isForCA;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);

		Composite propComposite = new Composite(container, SWT.NONE);
		propComposite.setLayout(new GridLayout(2,false));
		propComposite.setLayoutData( new GridData(GridData.FILL_BOTH));

		//Set validity fields
		Calendar cal= Calendar.getInstance();
		// The default end is five years from now for a CA and one year otherwise.
		cal.add(Calendar.YEAR,isForCA? 5: 1);
		validityComposite = new ValidityComposite(propComposite, SWT.BORDER,null,cal.getTime());
		GridData validityGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		validityComposite.setLayoutData(validityGD);
		validityComposite.setChangeListener(new IChangeListener() {

			@Override
			public void updateOccurred() {
				setPageComplete(isPageComplete());
			}

		});

		warnComp = new WarnOrErrorComposite(propComposite, SWT.NONE);
		GridData gdWarning=new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		warnComp.setLayoutData(gdWarning);

		//Set Signature Algorithm
		VLabel sigAlgoLabel=new VLabel(propComposite, SWT.NONE);
		sigAlgoLabel.setText("Signature Algorithm");
		sigAlgoCombo = new Combo(propComposite, SWT.READ_ONLY);
		GridData sigAlgoGD=new GridData(SWT.FILL, SWT.FILL, true, false);
		sigAlgoCombo.setLayoutData(sigAlgoGD);
		// The parent wizard's sodiumCa and its CA certificate must already be set when this
		// control is created.
		List<String> sigAlgoList=CryptoUtils.getSupportedSignatureAlgorithms(getParentWizard().sodiumCa.getCACertificate().getPublicKeyAlgo());
		for (String algo : sigAlgoList) {
			sigAlgoCombo.add(algo);
		}

		//Delete CSR checkbox
		final Button deletCsrButton = new Button(container, SWT.CHECK);
		GridData deleteCSRGD=new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		deletCsrButton.setLayoutData(deleteCSRGD);
		deletCsrButton.setText("Delete the CSR after the Certificate generation");
		deletCsrButton.setToolTipText("Delete the file containing the CSR after the Certificate has been generated");
		deletCsrButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteCsr=deletCsrButton.getSelection();
			}
		});
		// Setting the selection in code does not fire the selection listener, so deleteCsr is
		// synced by hand on the next line.
		deletCsrButton.setSelection(true);
		deleteCsr=deletCsrButton.getSelection();

		// getSignatureAlgorithm reads the item at the selection index, so the first algorithm is
		// selected up front.
		sigAlgoCombo.select(0);
	}

	Date getValidFrom() {
		return validityComposite.getValidFrom();
	}
	Date getValidTo() {
		return validityComposite.getValidTo();
	}
	boolean isDeleteCsr() {
		return deleteCsr;
	}

	@Override
	protected void nextButtonPressed() {
		try {
			getParentWizard().generateCertificate();
			// Only a successful generation sets the flag; a failure clears it again.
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
	public boolean isPageComplete() {
		SodiumCA ca=(getParentWizard()).sodiumCa;
		Date caCertExpiry=null;
		if (ca!=null) {
			caCertExpiry = ca.getCACertificate()!=null?ca.getCACertificate().getNotAfter():null;
		}
		boolean validityComplete=validityComposite.isValid();
		// Clearing first stops a warning from an earlier check lingering once the dates are fixed.
		warnComp.clearErrorOrWarning();
		//Without a CA certificate expiry there is nothing to compare against
		if (validityComplete && caCertExpiry!=null) {
			// The CA certificate must expire strictly after the new certificate's end; equal dates
			// fail. For example, if the CA expires at the end of 2030, an end in mid-2030 passes
			// and a 2031 end does not.
			validityComplete= caCertExpiry.after(validityComposite.getValidTo());
			if(!validityComplete){
				warnComp.setMsg("Validity is after tha validity of the CA certificate", true, false);
			}
		}
		// Both conditions are needed: a certificate generated on Next and an acceptable validity.
		return certGenerated&& validityComplete;
	}

}
