/*
 * Issues a certificate and PKCS#12 identity for a directory entry, signed by the CA. Seven pages
 * collect the key, alt names and clearance, extensions, validity and signature algorithm, a
 * preview, the chain and the output options. generateCertificate builds a preview from the pages
 * and passes it to the display and chain pages. performFinish has SodiumCA issue the final
 * certificate from the preview's public key and dates. It then writes whichever outputs were
 * requested and, if chosen, updates the directory entry. Candidate alt names and clearances are
 * looked up once, before the pages are built.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CADirOperationException;
import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.PKCS12Generator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.util.EntryCandidateNames;
import com.briritix.swt.SWTUtil;
import com.briritix.x509gui.widgets.KeyOptionsBrowser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;

/**
 * PKCS#12 Generation Wizard for a directory entry
 * 
 * 
 */
public class GenerateP12Wizard extends SodiumCAWizard {

	private KeyOptionsWizPage keyOptsPage;
	private SSLCertificate certGenerated;
	private IdentityPropsWizPage propPage;
	private ExtensionsWizPage extPage;
	private DisplayCertWizPage dispCert;
	private ValiditySigAlgoWizPage validityPage;
	private CertificateChainWizPage chainPage;
	private DirSubjectAltNamesWizPage altNamePage;
	/**
	 * Filled in createPageControls; the two candidate getters return null before that.
	 */
	private EntryCandidateNames candidateNames;
	/**
	 * Extensions from the last generateCertificate run; performFinish passes the same set to the
	 * final issue.
	 */
	private Extensions x509exts;
	private Entry selectedEntry;
	private boolean isPkiCA;

	public GenerateP12Wizard(SodiumCA sodiumCa, Entry selectedEntry) {
		this.sodiumCa = sodiumCa;
		this.selectedEntry = selectedEntry;
		isPkiCA = false;
		/* Only check the entry type when a directory session is available */
		if (this.sodiumCa.getDirSession() != null && this.selectedEntry != null) {
			isPkiCA = CAUtils.isPkiCA(this.selectedEntry);
		}

		setWindowTitle("Generate Identity for \"" + selectedEntry.getDN() + "\"");

		// set up Key Options Page
		keyOptsPage = new KeyOptionsWizPage();
		addPage(keyOptsPage);

		// Subject Alternative Names and Clearance
		altNamePage = new DirSubjectAltNamesWizPage(
				"Select and add Subject Alternative Names and Clearance",
				"This page allows you to add Subject Alternative Names and Clearance", false);
		addPage(altNamePage);

		// X509 Extensions
		extPage = new ExtensionsWizPage("RSA");
		addPage(extPage);

		// Validation and Signature Algorithm
		validityPage = new ValiditySigAlgoWizPage(isPkiCA);
		addPage(validityPage);

		// Display Certificate
		dispCert = new DisplayCertWizPage("Generated Certificate",
				"The following certificate will be generated for the selected entry", null);
		addPage(dispCert);

		// Certificate Chain
		chainPage = new CertificateChainWizPage();
		addPage(chainPage);

		// Output location and other details
		propPage = new IdentityPropsWizPage(this.selectedEntry.getDN());
		addPage(propPage);
	}

	@Override
	public void createPageControls(Composite parent) {
		// Generate a list of suggested SANs for the entry upfront as this
		// operation takes a while
		Cursor realcursor = SWTUtil.setBusyCursor(getShell(), true);
		candidateNames = new EntryCandidateNames(sodiumCa.getDirSession(), selectedEntry);
		SWTUtil.setCursor(getShell(), realcursor);
		super.createPageControls(parent);
		/*
		 * Set up the Extensions page for the entry type and the current key
		 * algorithm.
		 */
		extPage.setPageForCaOrEndEntity(isPkiCA, KeyOptionsBrowser.algorithm, true);
	}

	@Override
	public boolean canFinish() {
		// Validity, alt-name and chain pages are not checked here.
		return keyOptsPage.getSSLKey() != null 
				&& propPage.isPageComplete()
				&& extPage.isPageComplete();
	}

	public boolean performFinish() {
		try {
			if (certGenerated == null) {
				generateCertificate();
			}

			// Collects one sentence per completed output; for example a PKCS#12 plus a directory
			// update yields two sentences in the final dialog.
			String importLocation = "";

			// Generate certificate
			SSLCertificate cert = sodiumCa.generateCertificate(altNamePage.getSubject(), certGenerated
					.getCertificate().getPublicKey(), x509exts, validityPage.getSignatureAlgorithm(), certGenerated
					.getNotBefore(), certGenerated.getNotAfter());

			SSLKey key = keyOptsPage.getSSLKey();
			if (propPage.getP12Location() != null) {
				new PKCS12Generator(propPage.getP12Location()).generatePKCS12(key, cert, chainPage.getCACertChain(),
						propPage.getP12Passphrase());
				importLocation += "The PKCS#12 Identity has been generated as " + "\""
						+ propPage.getP12Location() + "\"" + ".";
			}

			// The PEM private key is encrypted with the same passphrase as the PKCS#12; a null
			// path skips it.
			String keyFname = propPage.getPrivateKeyExportPath();
			if (keyFname != null) {
				try {
					CAUtils.writeToFile(keyFname, key.getPem(propPage.getP12Passphrase()).getBytes());
				} catch (CryptoException e) {
					// Wrapping CryptoException in IOException routes write failures to the "Export
					// Error" dialog instead of the PKCS#12 one.
					throw new IOException(e.getMessage());
				}
				importLocation += " Encrypted Private key has been written to " + keyFname + ".";
			}

			if (propPage.getExportCertFileName() != null) {
				// Write Cert and CA Cert
				File certFileName = new File(propPage.getExportCertFileName());

				// Now write the CA certificate in the same directory
				String dirName = certFileName.getParent();
				// The CA file sits beside the exported certificate, e.g. "/out/user.crt" gives
				// "/out/ca_certificate.crt"; both are written as DER.
				String caCertFname = dirName + File.separator + "ca_certificate.crt";

				try {
					CAUtils.writeToFile(certFileName.getAbsolutePath(), cert.getDERBytes());
					CAUtils.writeToFile(caCertFname, sodiumCa.getCACertificate().getDERBytes());
				} catch (CryptoException e) {
					throw new IOException(e.getMessage());
				}
				importLocation += " A copy of the certificates has been written to " + certFileName + " and " + caCertFname;
			}

			if (propPage.isUpdatingDirectory()) {
				// The directory update runs last, so files written earlier remain even if it
				// throws CADirOperationException.
				SodiumCaUtil.updateEntryWithCert(sodiumCa, cert);
				importLocation += " The directory Entry has been updated with the certificate.";
			}

			MessageDialog.openInformation(getShell(), "PKCS#12 Generated", importLocation);
			return true;
		} catch (CAException e) {
			MessageDialog.openError(getShell(), "Certificate Generation Error ",
					"Error while generating Certificate :" + e.getMessage());
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "PKCS#12 Generation Error ",
					"Error while generating PKCS#12:" + e.getMessage());
		} catch (CADirOperationException e) {
			MessageDialog.openError(getShell(), "Entry Update Error ", e.getMessage());
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "Export Error",
					"There was an error exporting Certificate to disk");
		}
		return false;
	}

	@Override
	void generateCertificate() throws CAException {
		// Order is subject alt names, then clearance, then the extensions page; null alt-name or
		// clearance extensions are skipped.
		List<Extension> exts = new ArrayList<>();

		if (altNamePage.getSubjectAltNameExt() != null)
			exts.add(altNamePage.getSubjectAltNameExt());
		if (altNamePage.getClearanceExt() != null)
			exts.add(altNamePage.getClearanceExt());
		exts.addAll(extPage.getX509Extensions());
		x509exts = new Extensions(exts.toArray(new Extension[0]));

		// Preview is signed with the CA certificate and private key, using the dates from the
		// validity page.
		certGenerated = CAUtils
				.generateCertificate(altNamePage.getSubject(), keyOptsPage.getSSLKey().getPublicKey(), x509exts,
						validityPage.getSignatureAlgorithm(), sodiumCa.getCACertificate(), sodiumCa
								.getCAPrivateKey(), validityPage.getValidFrom(),
						validityPage.getValidTo());

		dispCert.setCertificate(certGenerated);
		// The chain page is given the new preview so it works from the current certificate.
		chainPage.userCertChanged(certGenerated);
	}

	@Override
	public void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.NEXT_ID) {
			// Only leaving the key options page refreshes the extensions page, so a changed key
			// algorithm reaches its choices.
			if (this.getContainer().getCurrentPage() == keyOptsPage) {
				// Re-read the extensions for the chosen key algorithm and
				// the entry type
				extPage.setPageForCaOrEndEntity(isPkiCA, keyOptsPage.getAlgorithm(), true);
			}
		}

		super.buttonPressed(buttonId);
	}

	@Override
	List<SubjectAltName> getCandidateSubjectAltNames() {
		if (candidateNames != null)
			return candidateNames.getCandidatesForSubjectAltNames();

		return null;
	}

	@Override
	String getExistingSubjectDN() {
		// Comes from the selected entry, not from any generated certificate.
		return selectedEntry.getDN().toString();
	}

	List<OtherName> getCandidatesForClearance() {
		// Uses the same precomputed candidates as the alt names, filtered to clearance
		// other-names.
		if (candidateNames != null)
			return candidateNames.getCandidatesForExtensions(OtherName.OTHER_NAME_TYPE.CLEARANCE);

		return null;
	}
}
