/*
 * Builds a wizard that issues a new certificate for the public key of a certificate chosen from a
 * directory entry, signed with the CA held in sodiumCa. Its pages run in order: certificate
 * selection, subject alternative names, extensions, validity and signature algorithm, then a
 * preview. Pressing Next on the selection page copies the chosen certificate's alternative names
 * and key algorithm into the later pages. generateCertificate builds the preview from all pages,
 * and performFinish passes the same subject, key and extensions to sodiumCa to issue the final
 * certificate.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.Entry;
import com.briritix.x509gui.widgets.KeyOptionsBrowser;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

public class IssueCrossCertificateWizard extends SodiumCAWizard {

	private SelectCertFromEntryWizPage selectCertPage;

	private SubjectAltNamesWizPage altNamePage;
	
	private DisplayCertWizPage dispCert;

	private ExtensionsWizPage extPage;
	
	private ValiditySigAlgoWizPage propPage;

	/**
	 * Preview certificate built by generateCertificate; performFinish reuses it instead of
	 * rebuilding it when it is already set.
	 */
	private SSLCertificate certGenerated;
	
	/**
	 * Extensions of the last preview, kept so that performFinish issues with exactly the set that
	 * was previewed.
	 */
	private Extensions x509exts;

	private Entry crossCertEntry;
	

	/**
	 * Wizard for issuing a new certificate given an existing one.
	 * The primary use case is intended to use this wizard to issue a new cross certificate(hence the name)
	 */
	public IssueCrossCertificateWizard(SodiumCA sodiumCa,Entry crossCertEntry) {
		super();
		this.sodiumCa = sodiumCa;
		this.crossCertEntry = crossCertEntry;
		setWindowTitle("Issue Certificate ");
		selectCertPage = new SelectCertFromEntryWizPage(crossCertEntry);
		addPage(selectCertPage);
		altNamePage = new SubjectAltNamesWizPage("Select and Add SubjectAltNames", "This page allows you add subjectAltNames to the Certificate",false);
		addPage(altNamePage);
		extPage = new ExtensionsWizPage("RSA");
		addPage(extPage);
		propPage = new ValiditySigAlgoWizPage(true);
		addPage(propPage);
		dispCert = new DisplayCertWizPage("Generated Certificate", "The following certificate will be generated.",null);
		addPage(dispCert);		
	}

	@Override
	public void createPageControls(Composite parent) {
		super.createPageControls(parent);
		// Until a certificate is chosen, the extensions page is set up for a CA with the browser's
		// default algorithm; buttonPressed replaces that with the chosen key's algorithm.
		extPage.setPageForCaOrEndEntity(true, KeyOptionsBrowser.algorithm,true);

	}

	@Override
	public boolean canFinish() {
		// Only the selection and extensions pages gate Finish; the other pages may be left
		// untouched because performFinish builds the preview itself when needed.
		return selectCertPage.isPageComplete() && extPage.isPageComplete();
	}

	@Override
	void generateCertificate() throws CAException {
		List<Extension> exts = new ArrayList<Extension>();
		// The alternative-name extension, when present, comes first, followed by every extension
		// from the extensions page.
		if (altNamePage.getSubjectAltNameExt() != null) {
			exts.add(altNamePage.getSubjectAltNameExt());
		}
		exts.addAll(extPage.getX509Extensions());
		x509exts = new Extensions(exts.toArray(new Extension[0]));
        certGenerated = CAUtils.generateCertificate(altNamePage.getSubject(),selectCertPage.getSelectedCert().getCertificate().getPublicKey(), 
        		x509exts, propPage.getSignatureAlgorithm(), sodiumCa.getCACertificate(), sodiumCa.getCAPrivateKey(), 
        		propPage.getValidFrom(), propPage.getValidTo());
		dispCert.setCertificate(certGenerated);
	}

	@Override
	public boolean performFinish() {
		try {
			if (certGenerated == null) {
				generateCertificate();
			}
			// Signature algorithm and validity are read again from propPage here, while subject,
			// key and extensions come from the preview.
			cert = sodiumCa.generateCertificate(certGenerated.getSubjectDN(), certGenerated.getCertificate().getPublicKey(),x509exts,
				propPage.getSignatureAlgorithm(),propPage.getValidFrom(),propPage.getValidTo());
		} catch (CAException e) {
			MessageDialog.openError(getShell(), "Certificate Generation Error ",
			"Error while generating Certificate and adding it to CADB.\n" + e.getMessage());
			// Returning false keeps the wizard open so the user can correct the input.
			return false;
		}
		return true;
	}
	
	@Override
	String getExistingSubjectDN() {
		return crossCertEntry.getDN().toString();
	}
	
	/**
	 * Stays null until performFinish succeeds.
	 */
	private SSLCertificate cert=null;
	
	public SSLCertificate getIssuedCertificate() {
		return cert;
	}
	
	@Override
	public void buttonPressed(int buttonId) {
		// Checked before super.buttonPressed moves on, so the current page is still the one being
		// left.
		if (buttonId == IDialogConstants.NEXT_ID && getContainer().getCurrentPage() == selectCertPage) {
			altNamePage.displayExistingAltNames(selectCertPage.getSelectedCert().getSubjectAltNames());
			extPage.setPageForCaOrEndEntity(true, selectCertPage.getSelectedCert().getPublicKeyAlgo(),true);
		}
		super.buttonPressed(buttonId);
	}

}
