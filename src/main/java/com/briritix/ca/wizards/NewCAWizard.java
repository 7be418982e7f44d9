/*
 * Runs the New CA wizard. It creates the CA in its CADB and builds the CA's profile from the
 * pages' answers. In directory mode, leaving the bind page opens a directory session and lists the
 * CA entries found, which feed the entry pages. Leaving the extensions page builds the CSR and
 * then the certificate from the options, extensions and CRL DP pages. Finish builds whichever of
 * these is still missing and creates the CA from either the CSR or the certificate's parameters.
 * The CSR, certificate, session and last bind DN are fields shared across these steps.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Indication;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

public class NewCAWizard extends SodiumCAWizard {
	
	private static Logger logger=Logger.getLogger();

	
	private NewCAPropertiesWizPage propPage;
	private CAExtensionsWizPage extWizPage;
	private DisplayCACertWizPage dispCert;
	private DisplayCACSRWizPage dispCsrPage;
	
	private NewCAOptionsWizPage optsPage;
	private CrlDpWizPage crlDpPage;
	private CertOrCSRWizPage certOrCsrPage;
	
	/**
	 * Current directory session; null before any bind or after a failed one.
	 */
	BriritixDirectorySession ds=null;
	/**
	 * Bind DN of the last bind attempt, compared in bind to decide whether to rebind.
	 */
	DN lastBindDn=null;
	private BindDetailsWizPage bindDetailsWizPage;
	private AvailableCAsWizPage availCAsWizPage;
	private CreateCaEntryCAWizPage createCaEntryWizPage;
	private FinishUpdateCAEntryWizPage finishUpdateWizpage;
	
	/**
	 * Null until generateCSR succeeds; generateCertificate does nothing while it is null.
	 */
	private CertificateRequest generatedCsr=null;
	private SodiumCAProfile caProfile;
	/**
	 * Replaced by a new list on each new bind attempt, so entries never pile up across binds.
	 */
	List<Entry> availableCas;
	private SSLCertificate certificateGenerated;
	

	public NewCAWizard() {
		super();
		setWindowTitle("New CA");

		// The order of addPage sets the default Next sequence. The properties page jumps straight
		// to optsPage when directory mode is off.
		propPage = new NewCAPropertiesWizPage();
		addPage(propPage);

		bindDetailsWizPage =new BindDetailsWizPage();
		addPage(bindDetailsWizPage);

		availCAsWizPage=new AvailableCAsWizPage();
		addPage(availCAsWizPage);
		
		createCaEntryWizPage=new CreateCaEntryCAWizPage();
		addPage(createCaEntryWizPage);
		
		optsPage = new NewCAOptionsWizPage();
		addPage(optsPage);

		crlDpPage = new CrlDpWizPage();
		addPage(crlDpPage);

		extWizPage = new CAExtensionsWizPage("RSA");
		addPage(extWizPage);

		certOrCsrPage = new CertOrCSRWizPage();
		addPage(certOrCsrPage);

		dispCsrPage = new DisplayCACSRWizPage();
		addPage(dispCsrPage);

		dispCert = new DisplayCACertWizPage();
		addPage(dispCert);

		finishUpdateWizpage=new FinishUpdateCAEntryWizPage();
		addPage(finishUpdateWizpage);

	}
	@Override
	public boolean canFinish() {
		// In non-directory mode the options, certificate/CSR and CRL DP pages must be complete. In
		// directory mode the CSR path needs only the CRL DP page, and the certificate path needs
		// the finish-update page.
		if (!propPage.isDirMode()) {
			return optsPage.isPageComplete() && certOrCsrPage.isPageComplete() && crlDpPage.isPageComplete();
		} else {
			if (certOrCsrPage.isGenerateCsrSelected()) {
				return crlDpPage.isPageComplete();
			} else {
				return finishUpdateWizpage.isPageComplete();
			}
		}

	}

	/**
	 * Generates the CertificateRequest for the CA
	 * @throws CAException
	 */
	@Override
	void generateCSR() throws CAException {
		// The CSR never carries the CRL distribution point extension.
		Extensions ext=createX509Extensions(false);
		com.briritix.crypto.x509.Extensions x509Ext = new com.briritix.crypto.x509.Extensions(ext);
		SSLKey key = optsPage.getSSLKey();
		CsrGenerator csrGen = new CsrGenerator(optsPage.getSubject());
		// The algorithm and key size are read from the public key of the options page's key, so
		// they always match the key that signs the request.
		csrGen.setAlgorithm(key.getPublicKey().getAlgorithm());
		csrGen.setKeySize(CryptoUtils.getPublicKeySize(key.getPublicKey()));
		csrGen.setReqExtensions(x509Ext);
		try{
			csrGen.generateCertificateRequest(key);
			generatedCsr=csrGen.getCertificateRequest();
			dispCsrPage.setCertificateRequest(generatedCsr);
		} catch (CryptoException e) {
			// The CryptoException becomes a CAException with a fixed message, which callers show
			// in a dialog.
			throw new CAException(" Error while generating Certificate Request.");
		}
	}

	/**
	 * Generates the SSL Certificate for the CA
	 * @throws CAException
	 */
	@Override
	void generateCertificate() throws CAException {
		// With no CSR, certificateGenerated keeps its earlier value (null if none was built).
		if (generatedCsr==null) {
			return;
		}
		dispCsrPage.setCertificateRequest(generatedCsr);
		// The CRL DP extension is added only when it is selected on the certificate/CSR page.
		Extensions ext=createX509Extensions(certOrCsrPage.isCrlDpExtSelected());
		SSLKey key = optsPage.getSSLKey();
		// The subject public key and the signing key both come from the same SSLKey on the options
		// page.
		certificateGenerated=CAUtils.generateCertificate(generatedCsr.getSubjectDN(), 
				key.getPublicKey(), 
				ext, 
				certOrCsrPage.getSignatureAlgorithm(), 
				null, 
				key, 
				certOrCsrPage.getValidFrom(), 
				certOrCsrPage.getValidTo());
		dispCert.setCertificate(certificateGenerated);
	}
	
	private Extensions createX509Extensions(boolean addCrlDp) {
		// Extensions from the extensions page come first, then the options page's, then the
		// optional CRL DP.
		List<Extension> ext = new ArrayList<Extension>();
		ext.addAll(extWizPage.getX509Extensions());
		ext.addAll(optsPage.getX509Extensions());
		if(addCrlDp){
			ext.addAll(crlDpPage.getX509Extensions());
		}
		return new Extensions(ext.toArray(new Extension[0]));
	}
	@Override
	public boolean performCancel() {
		// The entry page is told of the session with no new one only when the superclass agreed to
		// cancel.
		boolean cancelPerformed = super.performCancel();
		//Update session in Create Entry wizPage
		if (cancelPerformed) {
			createCaEntryWizPage.dirSessionUpdated(ds,null);
		}
		return cancelPerformed;
	}
	@Override
	public boolean performFinish() {
		try {
			// Covers a finish where Next was never pressed on the extensions page.
			if (generatedCsr==null){
				generateCSR();
			} 
			if(certOrCsrPage.isGenerateCsrSelected()) {
					sodiumCa = SodiumCA.createSodiumCa(propPage.getCADB(), 
						propPage.getPassword(),
						optsPage.getSSLKey(), 
						generatedCsr, 
						crlDpPage.getCrlDp(),
						certOrCsrPage.getValidFrom(), 
						certOrCsrPage.getValidTo());

			} else {
				// The certificate is built here too, as no Next may have built it from these pages.
				generateCertificate();
				CertificateRequest csr=generatedCsr;
				Extensions x509exts=null;
				try {
					// If the extensions cannot be read, x509exts stays null and the CA is created
					// without them.
					x509exts=certificateGenerated.getX509ExtensionsFromCert();
				} catch (CryptoException e) {
					//No op - Continue
				}
				sodiumCa = SodiumCA.createSodiumCa(propPage.getCADB(), 
						propPage.getPassword(),
						csr.getSubjectDN(), 
						certOrCsrPage.getSignatureAlgorithm(), 
						optsPage.getAlgorithm(), 
						csr.getPublicKeySize(), 
						optsPage.getEcCurve(), 
						x509exts,
						crlDpPage.getCrlDp(),
						certOrCsrPage.getValidFrom(),  
						certOrCsrPage.getValidTo());
			}
			// Passphrases go into the profile only when the profile list has a passphrase;
			// otherwise null is stored for both.
			boolean storePassphrases = SodiumCAProfileList.hasPassphrase();
			if (propPage.isDirMode()) {
				
				// The CA records the bind address together with the DN of the last bind attempt,
				// not the DN currently on the page.
				sodiumCa.setDirectoryDetails(bindDetailsWizPage.getBindProfileAddress(),lastBindDn);
				caProfile = new SodiumCAProfile(propPage.getCAProfileName(), 
												propPage.getCADB(), 
												storePassphrases ? propPage.getPassword() : null, 
												bindDetailsWizPage.getBindProfileAddress(),
												bindDetailsWizPage.getBindDn(),
												storePassphrases ? bindDetailsWizPage.getBindPassword() : null);
				// DIR_MODE is stored as the string "true" or "false".
				caProfile.setCommonArgsVal(SodiumCAProfile.CA_COMMON_ARGS.DIR_MODE,"true");
			} else {
				caProfile = new SodiumCAProfile(propPage.getCAProfileName(), 
												propPage.getCADB(),
												storePassphrases ? propPage.getPassword() : null, 
												(BindProfileAddress)null, 
												null, 
												null);
				caProfile.setCommonArgsVal(SodiumCAProfile.CA_COMMON_ARGS.DIR_MODE,"false");				
			}
			//If an export CSR file name has been manually chosen
			if (dispCsrPage.getExportCSrFileName() !=null && certOrCsrPage.isGenerateCsrSelected()) {
				try {
				byte[] data; 
				// PEM text is converted with the platform default charset; any other format is
				// written as DER bytes.
				if (dispCsrPage.getFormat()==CAUtils.FORMAT.PEM) {
					data=sodiumCa.getCaCsr().getPem().getBytes();
				}
				else {
					data=sodiumCa.getCaCsr().getDERBytes();
				}
				CAUtils.writeToFile(dispCsrPage.getExportCSrFileName(),data);
				} catch(IOException e) {
					// Export failures are only logged, so finish still returns true.
					logger.warning("Error while saving the CSR for the CA to disk: "+e.getMessage());
				} catch (CryptoException e) {
					logger.warning("Error while saving the CSR for the CA to disk: "+e.getMessage());
				} 
			}
		} catch (CAException e) {
			// Returning false keeps the wizard open after the error dialog.
			MessageDialog.openError(getShell(), 
									"Certificate Generation Error ", 
									"Error while generating Certificate and adding it to CADB.\n"+e.getMessage());
			return false;
		}
		return true;
	}
	public SodiumCAProfile getCaProfile(){
		return caProfile;
	}

	@Override
	String getExistingSubjectDN() {
		if (generatedCsr!=null) {
			return generatedCsr.getSubjectDN();
		} else {
			return null;
		}
	}
	@Override
	void bind(BindProfileAddress dirURL, DN bindDn, String passWord) {
		BriritixDirectorySession tempDs = null;
		//Need to create a new session?
		if (CAUtils.determineIfNewSessionNeedsCreation(ds, dirURL) || !BriritixUtil.checkEqualsWhenNull(lastBindDn,bindDn)) {
			try{
				availableCas = new ArrayList<Entry>();
				tempDs = new BriritixDirectorySession(dirURL.getStringRepresentation());
				tempDs.bind(bindDn, passWord, null);
			} catch(DSAPIException e){
				// A failed bind leaves the new session null, which counts as "no session" below.
				tempDs = null;
			}
			//Pass the old session and the new one (null if the bind failed)
			//to the entry creation page
			createCaEntryWizPage.dirSessionUpdated(ds,tempDs);
			// Recorded even when the bind failed.
			lastBindDn= bindDn;
			ds=tempDs;
			if (ds!=null) {
				//We have a valid session, so we can do the search
				try{			
					Selection sel=new Selection();
					sel.selectAttributeType(DSAttrType.objectclass);
					sel.selectAttributeType(DSAttrType.caCertificate);
					// Searches the whole tree from the empty DN for entries of the CA object
					// class, fetching only objectclass and caCertificate.
					Indication results = ds.searchSubTree(new DN(), "(objectclass="+CAUtils.pkiCaOC+")",sel);
					int entCount = results.getEntryCount();
					for (int i = 0; i < entCount; i++) {
						Entry entry = results.getEntry(i);
						// Null entries from the result are skipped.
						if (entry!=null) {
							availableCas.add(entry);
						}
					}
					availCAsWizPage.updateCaEntries(availableCas, true);
				}catch(DSAPIException e) {
					// The false flag tells the page that no list could be obtained, as for a
					// failed bind.
					availCAsWizPage.updateCaEntries(null, false);
				}
			} else {
				availCAsWizPage.updateCaEntries(null, false);
			}
		}
	}
	
	void caEntrySelected(String selDn, boolean replaceCertOrCSR) {
		// Called with a null DN from the properties page in non-directory mode.
		optsPage.setSubject(isDirModeSelected(),selDn);
		if (selDn!=null && !replaceCertOrCSR) {
			// An existing entry chosen without replacing its certificate or CSR gets the
			// replacement notice.
			finishUpdateWizpage.updateLabel("Certificates and CRls if any from the " +
										"existing entry will be replaced with the ones from this CA.",
										selDn,replaceCertOrCSR); 
		} else {
			finishUpdateWizpage.updateLabel(null,selDn,replaceCertOrCSR);
		}
		// The default distribution point is computed from the selected entry DN, which may be
		// null.
		crlDpPage.computeDefaultDP(selDn);
	}

	boolean isDirModeSelected() {
		return propPage.isDirMode();
	}
	
	@Override
	public void buttonPressed(int buttonId) {
		/* On "Next", prepare the data the following page needs */
		if (buttonId==IDialogConstants.NEXT_ID) {
			if (getContainer().getCurrentPage()==optsPage) {
				certOrCsrPage.setkeyAlgorithm(optsPage.getAlgorithm());
			} else if (getContainer().getCurrentPage()==extWizPage) {
				try {
					// A failure shows a dialog, but super.buttonPressed is still called.
					generateCSR();
					generateCertificate();
				}
				catch(CAException e){
					MessageDialog.openError(getShell(), "X.509 Error", e.getMessage());
				}
			}
			else if(getContainer().getCurrentPage()==bindDetailsWizPage){
				// No bind is attempted when no address was entered.
				if (bindDetailsWizPage.getBindProfileAddress()!=null) {
					bind(bindDetailsWizPage.getBindProfileAddress(), bindDetailsWizPage.getBindDn(), bindDetailsWizPage.getBindPassword());
				}
			} else if (getContainer().getCurrentPage()==crlDpPage) {
				certOrCsrPage.updateCrlDp(crlDpPage.getCrlDp());
			}
		}
		super.buttonPressed(buttonId);
	}
}
