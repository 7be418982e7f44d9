/*
 * Wizard page where the user picks the validity window and signature algorithm, and where Next
 * generates the certificate through the parent wizard. The algorithm list comes from the CA
 * certificate's public key algorithm. The default end date is five years ahead for a CA and one
 * year otherwise. Completion combines certGenerated, which Next handling sets, with a validity
 * check against the CA certificate's notAfter; a warning is shown when that check fails.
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

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ValiditySigAlgoWizPage extends SodiumCAWizPage {
	static String pageName = ValiditySigAlgoWizPage.class.getSimpleName();
	
	private ValidityComposite validityComposite;
	private Combo sigAlgoCombo;
	/**
	 * Starts false, so the page is incomplete until a Next press on any page sets it; a failed
	 * generation here sets it back to false.
	 */
	private boolean certGenerated = false;
	private WarnOrErrorComposite warnComp;
	private boolean isForCA;

	protected ValiditySigAlgoWizPage(boolean isForCA) {
		super(pageName);
		this.setTitle("Set Validity and Signature Algorithm for the Certificate");
		this.setDescription("Use this page to set the validity and Signature Algorithm of the Certificate");	
		this.isForCA = isForCA;
	}	

	public void createControl(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout());
		setControl(mainComposite);
		Composite composite = new Composite(mainComposite, SWT.NONE);
		GridLayout compositeLayout = new GridLayout(2, false);
		composite.setLayout(compositeLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));		
		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, isForCA ? 5 : 1);
		
		// Only an end date is passed as the default: the current time plus 5 years for a CA, 1
		// otherwise.
		validityComposite = new ValidityComposite(composite, SWT.BORDER, null, c.getTime());
		validityComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		validityComposite.setChangeListener(new IChangeListener() {
			@Override
			public void updateOccurred() {
				// Recomputes completeness, which also refreshes the warning, on every validity
				// edit.
				ValiditySigAlgoWizPage.this.setPageComplete(ValiditySigAlgoWizPage.this.isPageComplete());
			}
		});
		
		warnComp = new WarnOrErrorComposite(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		warnComp.setLayoutData(gridData);
		
		VLabel sigAlgoLabel = new VLabel(composite, SWT.NONE);
		sigAlgoLabel.setText("Signature Algorithm");
		
		sigAlgoCombo = new Combo(composite, SWT.READ_ONLY);
		sigAlgoCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		for ( String s : CryptoUtils.getSupportedSignatureAlgorithms(getParentWizard().sodiumCa.getCACertificate().getPublicKeyAlgo()) ) {
			sigAlgoCombo.add(s);
		}
		// The first supported algorithm is preselected.
		sigAlgoCombo.select(0);
	}

	Date getValidFrom() {
		return validityComposite.getValidFrom();
	}

	Date getValidTo() {
		return validityComposite.getValidTo();
	}	
	
	@Override
	protected void nextButtonPressed() {
		// The wizard notifies every page. Only Next on this page generates the certificate, from
		// the validity and algorithm chosen here; Next on another page only clears an earlier
		// failure, as what it was made from may have changed, so this page can be left again.
		if (!isCurrentPage()) {
			certGenerated = true;
			return;
		}
		try {
			getParentWizard().generateCertificate();
			certGenerated = true;
		} catch (CAException e) {
			MessageDialog.openError(getShell(), "Certificate Generation Error ", "Error while generating Certificate and adding it to CADB");
			certGenerated = false;
		}
		// Re-evaluated so the page reflects the outcome of generation.
		this.setPageComplete(isPageComplete());
	}
	
	String getSignatureAlgorithm() {
		return sigAlgoCombo.getItem(sigAlgoCombo.getSelectionIndex());
	}	
	
	/**
	 * Complete unless generation failed on this page's last Next, and the requested validity ends
	 * before the CA certificate's notAfter. Each call also clears and resets the warning.
	 */
	public boolean isPageComplete() {
		SodiumCA sodiumCa = getParentWizard().sodiumCa;
		Date caValidTo = null;
		if ( sodiumCa != null ) {
			// Without a CA or CA certificate there is no upper bound, and only the composite's own
			// check applies.
			caValidTo = sodiumCa.getCACertificate() != null ? sodiumCa.getCACertificate().getNotAfter() : null;
		}
		boolean isValid = validityComposite.isValid();
		
		// Show errors and warns
		warnComp.clearErrorOrWarning();
		if ( isValid && caValidTo != null ) {
			// after is strict: a requested end equal to the CA notAfter fails, as does any later
			// end.
			isValid = (caValidTo.after(validityComposite.getValidTo()));
			if ( !isValid ) {
				warnComp.setMsg("Validity is after tha validity of the CA certificate", true, false);
			}
		}
		// Both must hold; for example, a valid window with certGenerated false still yields false.
		return certGenerated && isValid;
	}
}
