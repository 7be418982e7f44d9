/*
 * Builds a certificate signing request for the CA from three wizard pages: subject alternative
 * names, extensions chosen for the CA key's algorithm, and a display page. Each Next press runs
 * generateCSR, which merges the extensions from both pages, signs a preview request with the CA
 * private key and shows it on the display page. performFinish then asks SodiumCA for the real
 * request using the stored extensions. It can also export the CA's stored CSR to a file, then
 * tells the user to import the issued certificate afterwards.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.x509.Extension;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Wizard for generating the CSR for the CA.
 *
 */
public class GenerateCsrWizard extends SodiumCAWizard {
	private static final Logger logger = Logger.getLogger();
	
	private CaSubjectAltNamesWizPage csrOptspage;
	private CAExtensionsWizPage extWizPage;
	private DisplayCACSRWizPage dispCsrPage;
	/**
	 * Holds the preview built by generateCSR and is then replaced by the request SodiumCA returns
	 * in performFinish; all three candidate getters read it and return null until it exists.
	 */
	private CertificateRequest generatedCSR;
	/**
	 * Merged extensions from the last generateCSR run, reused by performFinish; null when no page
	 * supplied any.
	 */
	private Extensions extensions;

	public GenerateCsrWizard(SodiumCA sodiumCa) {
		this.sodiumCa = sodiumCa;
		
		setWindowTitle("Generate CA CSR");

		// set up Page 1
		csrOptspage = new CaSubjectAltNamesWizPage();
		addPage(csrOptspage);

		// Extensions page for the algorithm of the CA private key
		extWizPage = new CAExtensionsWizPage(this.sodiumCa.getCAPrivateKey().getAlgorithm());
		addPage(extWizPage);

		// Display CSR
		dispCsrPage = new DisplayCACSRWizPage();
		addPage(dispCsrPage);
	}

	@Override
	public boolean canFinish() {
		// Only the extensions page decides this; the alt-names and display pages need not be
		// complete.
		return extWizPage.isPageComplete(); 
	}

	public boolean performFinish() {
		
		try {
			// Finish pressed before any Next leaves no preview, so one is built here to fill
			// this.extensions.
			if(generatedCSR == null)
				generateCSR(); 
			
			// Uses the extensions captured by the most recent generateCSR run rather than reading
			// the pages again.
			generatedCSR = sodiumCa.generateCSR(sodiumCa.getSubject(),
					this.extensions);
			
			if (dispCsrPage.getExportCSrFileName() != null) {
				try {
					// Exports SodiumCA's stored CSR rather than generatedCSR, as PEM text bytes or
					// as DER depending on the display page's format.
					byte[] csrBytes = dispCsrPage.getFormat() == CAUtils.FORMAT.PEM ? 
							sodiumCa.getCaCsr().getPem().getBytes() : 
								sodiumCa.getCaCsr().getDERBytes();

					CAUtils.writeToFile(dispCsrPage.getExportCSrFileName(),  
							csrBytes);
				} catch (IOException e) {
					// Write failures are only logged, so the wizard still reports success and
					// closes.
					logger .warning(
									"Error while saving the CSR for the CA to disk: "
											+ e.getMessage());
				} catch (CryptoException e) {
					logger .warning(
									"Error while saving the CSR for the CA to disk: "
											+ e.getMessage());
				}
				
			}
			
			
			
			MessageDialog
			.openInformation(
					getShell(),
					"Certificate Signing Request Created",
					"A CSR has been created for the CA and can be accessed from  the "
							+ "\"CA Components\" window.\nOnce a suitable certificate has been issued, the "
							+ "\"Import CA Certificate\" option should be used to complete the CA setup ");
			
			
			
			return true;
		} catch (CAException e) {
			// A CAException returns false, which keeps the wizard open.
			MessageDialog
					.openError(getShell(), "Generate CSR Error ",
							"Error while generating CSR for the CA.\n"
									+ e.getMessage());
		}
		return false;
	}

	/**
	 * Generate the CSR from the selected extensions and subject alt names
	 */
	@Override
	void generateCSR() throws CAException {
		// Extensions page entries come first, then alt-name entries; for example 2 plus 1 gives a
		// three-element array.
		Vector<Extension> vector = new Vector<>();
		vector.addAll(extWizPage.getX509Extensions());
		vector.addAll(csrOptspage.getX509Extensions());

		org.bouncycastle.asn1.x509.Extensions extensions = new org.bouncycastle.asn1.x509.Extensions(vector.toArray(new Extension[0]));

		// Every run replaces the extensions of the previous one; with none chosen, they are null.
		if (vector.size() > 0) {
			this.extensions = new Extensions(extensions);
		} else {
			this.extensions = null;
		}

		SSLKey privatekey = getSodiumCa().getCAPrivateKey();
		CsrGenerator csrGen = new CsrGenerator(sodiumCa.getSubject());
		csrGen.setAlgorithm(privatekey.getPublicKey().getAlgorithm());
		// Algorithm and key size come from the CA's public key, so the request describes the CA's
		// own key pair.
		csrGen.setKeySize(CryptoUtils.getPublicKeySize(privatekey.getPublicKey()));
		csrGen.setReqExtensions(this.extensions);
		
		
			try {
				csrGen.generateCertificateRequest(privatekey);
				generatedCSR = csrGen.getCertificateRequest();
				dispCsrPage.setCertificateRequest(generatedCSR);
			} catch (CryptoException e1) {
		
				throw new CAException("Error while generating Certificate Request:\n"
								+ e1.getMessage());
			}
		
		
		
	}
	
	
	@Override
	X509CryptoExtensions getCandidateExtensions() {
		if (generatedCSR != null)
			return generatedCSR.getExtensions();
		
		return null;
	}

	@Override
	List<SubjectAltName> getCandidateSubjectAltNames() {
		if (generatedCSR != null)
			return generatedCSR.getSubjectAltNames();
		
		return null;
	}

	@Override
	String getExistingSubjectDN() {
		if (generatedCSR != null)
			return generatedCSR.getSubjectDN();
		
		return null;
	}

	
	
	@Override
	public void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.NEXT_ID) {
			try {
				// Regenerates on every Next from any page; after an error the dialog is shown and
				// navigation still proceeds because super is always called.
				generateCSR();
			} catch (CAException e) {
				MessageDialog.openError(getShell(), "CSR Generation Error", 
						e.getMessage());
			}
		}

		super.buttonPressed(buttonId);
	}
}
