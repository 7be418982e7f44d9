package com.briritix.ca.gui;

import com.briritix.ca.CADirOperationException;
import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.IdentityToSign;
import com.briritix.ca.KeyDecryptException;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCA.CA_STATE;
import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfile.CA_COMMON_ARGS;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.cadb.FileBasedDB;
import com.briritix.ca.cadb.FileCADBException;
import com.briritix.ca.dialogs.AccessDescriptionDialog;
import com.briritix.ca.dialogs.DeleteCADialog;
import com.briritix.ca.dialogs.GenerateCRLDialog;
import com.briritix.ca.dialogs.RevokeCertificateDialog;
import com.briritix.ca.dialogs.UpdateCrlDpDialog;
import com.briritix.ca.wizards.ConfigureCAWizard;
import com.briritix.ca.wizards.GenerateCsrWizard;
import com.briritix.ca.wizards.IssueCrossCertificateWizard;
import com.briritix.ca.wizards.ReKeyCertWizard;
import com.briritix.ca.wizards.RenewCertWizard;
import com.briritix.ca.wizards.SignCSRWizard;
import com.briritix.crypto.swig.BriritixCsr;
import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.dialog.GetPassphraseDialog;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * This class has methods to handle different operations/actions from the SodiumCAManager (Menu Items/Context Menu Items in SodiumCAManager window)
 *
 */
public class SodiumCaUtil {
	
	private static final Logger logger = Logger.getLogger(); 
	/**
	 * Static, so the folder last chosen in any file dialog is where the next one opens. It is null
	 * until showFileDialog first runs and seeds it from getDefaultDirectoryForCSRs.
	 */
	private static String lastExportPath = null ;
	
	/**
	 * Cached result of getDefaultDirectoryForCSRs, computed once per process.
	 */
	private static String defaultExportDirectory = null;
	
	/**
	 * Generate a CRL
	 * @param sodiumCa
	 * @param shell
	 * @return true if crl has been generated and added to the directory
	 */
	public static boolean handleGenerateCRL(SodiumCA sodiumCa, Shell shell) {
		if(sodiumCa == null || !checkState(sodiumCa, shell)) {
			return false;
		}		
		GenerateCRLDialog generateCrlDlg = new GenerateCRLDialog(shell, 
				"Generate CRL",
				sodiumCa.getCACertificate().getPublicKeyAlgo(),
				CAUtils.getListOfExtensionsToOffer(sodiumCa, true)); 
		if (generateCrlDlg.open() != Dialog.CANCEL) {
			// Generate CRL and add to the directory
			try {
				sodiumCa.generateCRL(generateCrlDlg.getSignatureAlgorithm(),  
						generateCrlDlg.getValidFrom(), 
						generateCrlDlg.getValidTo(),
						generateCrlDlg.getListOfExtensionsToAdd()); 
				// The refresh happens here only on success. setCrlDp relies on this and refreshes
				// on its own only when this method returns false.
				SodiumCaApp.cadbUpdated(sodiumCa);
				MessageDialog.openInformation(shell, "CRL Generated", "CRL generated successfully.");
				return true;
			} catch (CADirOperationException cade) {
				MessageDialog.openError(shell, "Directory Update Error", "Error while updating the CRL to the directory:" + cade.getMessage());
				return false;
			} catch (CAException cae) {
				MessageDialog.openError(shell, "CRL Generation Error", "Error while generating CRL:" + cae.getMessage());
				return false;
			}
		}
		return false;		
	}
	
	/**
	 * Renew a Valid Certificate
	 * @param sodiumCa
	 * @param cert to renew
	 * @param shell
	 */
	public static void handleRenewCertificate(SodiumCA sodiumCa, SSLCertificate cert, Shell shell) {
		if(sodiumCa != null && checkState(sodiumCa, shell)) {
			if(cert == null)
				return;
			// Revoked certificates are refused before the wizard opens. The same rule applies to
			// re-keying.
			if(sodiumCa.isRevoked(cert.getSerialNumber())) {
				MessageDialog.openError(shell, "Revoke Error", "A Revoked Certificate cannot be Renewed");
				return;
			}
			RenewCertWizard wizard = new RenewCertWizard(sodiumCa, cert);
			BriritixWizardDialog wizDialog = new BriritixWizardDialog(shell, wizard);
			if(wizDialog.open() != Dialog.CANCEL) {
				// Certificate Renewed 
				SodiumCaApp.cadbUpdated(sodiumCa);
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**	
	 * Import the CA's certificate in sodiumCA 
	 * @param sodiumCa
	 * @param shell
	 */
	public static void handleImportCaCert(SodiumCA sodiumCa, Shell shell) {
		// There is no checkState here. A CA in AWAITING_CERT would be rejected by it, and this is
		// where its certificate is supplied.
		if(sodiumCa == null) {
			return;
		}
		String certFileName = showFileDialog("Import CA Certificate", "ca_certificate", new String[]{"crt", "pem"}, shell, false);
		if(certFileName == null) {
			return; // Cancel selected
		}
		try {
			SSLCertificate cert = new SSLCertificate(certFileName);
			sodiumCa.importCACertificate(cert);
			SodiumCaApp.cadbUpdated(sodiumCa);
			MessageDialog.openInformation(shell, "CA Certificate Imported", "The CA's certificate has been imported to the CA database");
		} catch (CryptoException ce) {
			MessageDialog.openError(shell, "CA Certificate Import Error", "This does not seen to be a valid X.509 Certificate.\n" + ce.getMessage());
		} catch (CADirOperationException cadirExc) {
			MessageDialog.openError(shell, "Directory Update Error", "Error while updating the Certificate to the directory:" + cadirExc.getMessage());
		} catch (CAException caExc) {
			MessageDialog.openError(shell, "CA Certificate Import Error", caExc.getMessage());
		}
	}

	/**
	 * Wizard to Generate a CSR for this CA
	 * @param sodiumCa
	 * @param shell
	 */
	public static void handleGenerateCaCsr(SodiumCA sodiumCa, Shell shell) {
		// There is likewise no checkState, so a CSR can be produced for a CA that has no
		// certificate yet.
		if(sodiumCa == null) {
			return;
		}
		GenerateCsrWizard wizard = new GenerateCsrWizard(sodiumCa);
		BriritixWizardDialog wizDialog = new BriritixWizardDialog(shell, wizard);
		if(wizDialog.open() != Dialog.CANCEL) {
			// Issued the CSR to the CA
			SodiumCaApp.cadbUpdated(sodiumCa);
		}
	}

	/**
	 * Revoke a Certificate, optionally generating a new CRL and removing the certificate from its entry
	 * @param sodiumCa
	 * @param cert to revoke
	 * @param shell
	 */
	public static void handleRevokeCert(SodiumCA sodiumCa, SSLCertificate cert, Shell shell) {
		if(sodiumCa == null || !checkState(sodiumCa, shell)) {
			return;
		}
		if(cert == null)
			return;
		String msg = "Certificate for " + cert.getSubjectDN() + " has been revoked ";
		try {
			if(sodiumCa.isRevoked(cert.getSerialNumber())) {
				MessageDialog.openError(shell, "Revoke Error", "This Certificate is already Revoked");
				return;
			}
			RevokeCertificateDialog revokeDlg = new RevokeCertificateDialog(shell, cert, sodiumCa);
			if(revokeDlg.open() != Dialog.CANCEL) {
				// The revocation is recorded before the optional CRL is generated, so the new CRL
				// is built after it.
				sodiumCa.revokeCertificate(cert, revokeDlg.getReason());
				if(revokeDlg.isGenerateCRLSelected()) {
					sodiumCa.generateCRL(revokeDlg.getSignatureAlgorithm(), 
							revokeDlg.getValidFrom(), 
							revokeDlg.getValidTo(), 
							revokeDlg.getListOfExtensionsToAdd());
					msg += "and CRL generated successfully.";
				}
				// Remove the revoked certificate from the entry if requested
				AttributeType attrToRemove = revokeDlg.getAttrTypeOfCertToRevoke();
				if(attrToRemove != null) {
					// A failed removal does not undo the revocation or the CRL; it only changes
					// the message. On a directory error removeCertificate has already shown its
					// own dialog.
					if(removeCertificate(sodiumCa, attrToRemove, cert, shell))
						msg += " The revoked certificate has been removed from the entry.";
					else
						msg += " The revoked certificate could not be removed from the entry.";
				}
				SodiumCaApp.cadbUpdated(sodiumCa);
				MessageDialog.openInformation(shell, "Certificate Revoked", msg);
			}
		} catch (CAException caExc) {
			MessageDialog.openError(shell, "CRL Error", "Error Generating CRL:" + caExc.getMessage());
		} catch (CADirOperationException cadirExc) {
			MessageDialog.openError(shell, "Entry Update Error", "There was an error while updating the CA's entry:" + cadirExc.getMessage());
		}
	}

	/**
	 * Re-Key a Valid Certificate
	 * @param sodiumCa
	 * @param cert to re-key
	 * @param shell
	 */
	public static void handleRekeyCertificate(SodiumCA sodiumCa, SSLCertificate cert, Shell shell) {
		if(sodiumCa != null && checkState(sodiumCa, shell)) {
			if(cert == null)
				return;
			if(sodiumCa.isRevoked(cert.getSerialNumber())) {
				MessageDialog.openError(shell, "Revoke Error", "A Revoked Certificate cannot be Re-Keyed");
				return;
			}
			ReKeyCertWizard wizard = new ReKeyCertWizard(sodiumCa, cert);
			BriritixWizardDialog wizDialog = new BriritixWizardDialog(shell, wizard);
			if(wizDialog.open() != Dialog.CANCEL) {
				// Certificate Re-Keyed 
				SodiumCaApp.cadbUpdated(sodiumCa);
			}
		}
	}

	/**
	 * Show File dialog to choose a file.  "Cancel" returns null, otherwise the file path is returned
	 * @param title e.g. "Save Certificate"
	 * @param defaultBaseName e.g "sslcert" (e.g. for Private key)
	 * @param extensions e.g { "crt", "pem" }
	 * @param shell
	 * @param isSaveFileDialog true if FDialog is SAVE dialog, otherwise shows OPEN dialog
	 * @return file path to the chosen file
	 */
	public static String showFileDialog(String title, String defaultBaseName, String[] extensions, Shell shell, boolean isSaveFileDialog) {
		if (lastExportPath == null) {
			lastExportPath = getDefaultDirectoryForCSRs();
		}
		FileDialog fileDialog;
		if(isSaveFileDialog)
			fileDialog = new FileDialog(shell, SWT.SAVE);
		else
			fileDialog = new FileDialog(shell, SWT.OPEN);
		fileDialog.setText(title);
		fileDialog.setFilterPath(lastExportPath);
		// extensions must hold at least one element. Its first entry forms the suggested name,
		// e.g. "ca_certificate" with {"crt","pem"} gives "ca_certificate.crt".
		fileDialog.setFileName(defaultBaseName + "." + extensions[0]);
		int count = 0;
		// The array has one slot more than extensions, for the trailing "*.*" filter. For example,
		// {"crt","pem"} gives {"*.crt","*.pem","*.*"}.
		String exts[] = new String[extensions.length + 1];
		for (String ext : extensions) {
			exts[count++] = "*." + ext;
		}
		exts[count++] = "*.*";
		fileDialog.setFilterExtensions(exts);
		String fileName = fileDialog.open();
		if (fileName != null) {
			// Only a confirmed choice moves the remembered folder, and this applies to open
			// dialogs as well as save dialogs. Cancel leaves the folder unchanged.
			lastExportPath = fileDialog.getFilterPath();  // Store the chosen path
		}
		return fileName;
	}	
	
	/**
	 * Dialog/Window to set the password and put in the config file
	 * @param sodiumCa
	 * @param sodiumWindow 
	 */
	public static void handleSetPassPhrase(SodiumCA sodiumCa, SodiumCaWindow sodiumWindow) {	
		if(sodiumCa == null){
			return;
		}
		// set it to empty string if the flag is not set i.e the password has not been previously set
		String newPassPhrase = "";	
		String oldPassPhrase = "";
		GetPassphraseDialog passPhraseVerifyDlg = new GetPassphraseDialog(sodiumWindow.shell, "Enter Passphrase", 
				"Enter Passphrase to be used to protect CA Private Key\nLeave it blank in order to remove the passphrase", 
				sodiumCa.isPasswordProtected(), true, null, true); // VerifyPassword if flag is false i.e (old) password is not set
						
		if(passPhraseVerifyDlg.open() != Dialog.CANCEL) {				
			newPassPhrase = passPhraseVerifyDlg.getPassphrase();
			// The old passphrase is asked for only when the key is currently protected. Otherwise
			// "" is passed as the old value.
			if(sodiumCa.isPasswordProtected()) {
				oldPassPhrase = passPhraseVerifyDlg.getOldPassphrase();
			}
			// The dialog tells the user that a blank passphrase removes protection. A null
			// passphrase is folded into that same empty case.
			if(newPassPhrase == null) {
				newPassPhrase = "";
			}
			try {
				// Set the pass for the SodiumCa
				sodiumCa.setPassPhrase(oldPassPhrase, newPassPhrase);
				// update in the CAProfile if it is used and saved in the file
				SodiumCAProfile caProfile = SodiumCAProfileList.getProfile(SodiumCaWindow.currentCaProfile.getCaProfileName());
				if (caProfile != null) {
					// The profile file is rewritten only when it already held a passphrase, so
					// this method never writes a passphrase to a profile that had none. The
					// in-memory current profile is updated whenever the profile is found in the
					// list.
					if (caProfile.getCaKeyPassphrase() != null) {
						caProfile.setCaKeyPassphrase(newPassPhrase);
						saveCAProfileConfiguration(sodiumWindow);
					}
					// Set it (or remove it) from the CAProfile 
					SodiumCaWindow.currentCaProfile.setCaKeyPassphrase(newPassPhrase);
				} 
				MessageDialog.openInformation(sodiumWindow.shell, "Passphrase modified", "Passphrase modified successfully.");
			} catch(CAException camExc) {
				MessageDialog.openError(sodiumWindow.shell, "Passphrase Error", "Unable to set Passphrase for CA :" + camExc.getMessage());
			} catch(KeyDecryptException kde) {
				// This exception is reported as the old passphrase not matching the key.
				MessageDialog.openError(sodiumWindow.shell, "Passphrase Error", "The existing passphrase is not correct");
			}
		}
	}

	/**
	 * Show the dialog to sign CSR
	 * @param sodiumCa The Operating SodiumCAInstance
	 * @param sdi IdentityToSign 
	 * @param shell Parent Shell 
	 */
	public static void handleSignCsr(SodiumCA sodiumCa, IdentityToSign sdi, Shell shell) {	
		if(sodiumCa == null || !checkState(sodiumCa, shell)) {
			return;
		}
		boolean isNullCharPresent= false;
		String  locationToShow = null;
		CertificateRequest certReq = sdi.getCertificateRequest();
		isNullCharPresent= CryptoUtils.getNullStringWarning(certReq.getSubjectDN()) != null;
		// The subject DN is checked first. Directory-name alternative names are examined only when
		// the subject passed. The else branch labels the location "subject", and it covers both a
		// failing subject and a CSR without alternative names.
		if(!isNullCharPresent && certReq.getSubjectAltNames() != null)
		{
		List<SubjectAltName> listofSubjectAltName= certReq.getSubjectAltNames(); 
		for(SubjectAltName san: listofSubjectAltName) {
			if(san.getType() == SubjectAltNameType.DIRECTORY_NAME) {
				isNullCharPresent|= CryptoUtils.getNullStringWarning(san.getStringValue()) != null;
				locationToShow="directory name";
			}
		}
		} else 
		{
			locationToShow="subject";
		}
		
		if(isNullCharPresent) {
			MessageDialog.openError(shell ,"CSR contains null string", "This seems to be an invalid CSR because it contains a null string in the "+locationToShow);
			return;
		}
		SignCSRWizard wizard = new SignCSRWizard(sodiumCa, sdi);
		BriritixWizardDialog wizardDlg = new BriritixWizardDialog(shell, wizard) {
			@Override
			protected Point getInitialSize() {
				// The width is 80 character widths. The height is the shell's preferred height,
				// capped at 40 character rows. For example, a preferred 900 px with 40 rows equal
				// to 640 px gives 640 px.
				int width = convertWidthInCharsToPixels(80);
				int height = convertHeightInCharsToPixels(40);
				int maxsize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
				if (maxsize > height)
					maxsize = height;
				return getShell().computeSize(width, maxsize);
			}
		};
		if(wizardDlg.open() != Dialog.CANCEL) {
			// Update the CADB upon successful certificate generation 
			SodiumCaApp.cadbUpdated(sodiumCa);
		}
	}

	/**
	 * Set/Update CRL DP 
	 * @param sodiumCa As a precondition: CA is operational.  
	 * It is assumed that the caller verifies that the CA is operational and indicates this to the user.
	 * @param shell
	 */
	public static void setCrlDp(SodiumCA sodiumCa, Shell shell) {
		if(sodiumCa == null) {
			return;
		}
		UpdateCrlDpDialog crlDpDlg = new UpdateCrlDpDialog(shell, sodiumCa.getCrlDp());
		if(crlDpDlg.open() != Dialog.CANCEL) {
			DistributionPoint newCrlDp = crlDpDlg.getCrldp();
			try {
				sodiumCa.updateCrlDp(newCrlDp);
				String msg = "CRL Distribution Point has been updated.";
				// A null distribution point from the dialog means it was removed.
				if(newCrlDp == null) 
					msg =  "CRL Distribution Point has been removed.";
 
				if(MessageDialog.openQuestion(shell, "CRL DP Updated", msg + " Do you want to generate a new CRL ?")) {
					// handleGenerateCRL already calls cadbUpdated when it returns true. The
					// refresh below runs only when no CRL was made, so the UI is notified exactly
					// once either way.
					if(!handleGenerateCRL(sodiumCa, shell))
						// No new CRL generated so need to notify the UI of the change
						SodiumCaApp.cadbUpdated(sodiumCa);
				} else {
					SodiumCaApp.cadbUpdated(sodiumCa);			
				}
			} catch (CAException caExc) {
				// No other checked exception (including directory ops) of CAException to be expected here
				MessageDialog.openError(shell, "CRL DP Update Error", "Error updating CRL Distribution Point: " + caExc.getMessage());
			}
		} 
	}

	/**
	 * Check if the SodiumCA instance can perform the CA/Administration operations. If not then show the appropriate error in a dialog
	 * @param sodiumCa
	 * @param shell
	 * @return true if the instance can perform the CA operations
	 */
	private static boolean checkState(SodiumCA sodiumCa, Shell shell) {
		// A state whose priority value is greater than ACTIVE's is treated as not yet operational.
		// ACTIVE itself and every state at or below it pass. AWAITING_CERT gets its own message,
		// and every other failing state is reported as an invalid CA certificate.
		if(sodiumCa.getCa_state().getPriority() > CA_STATE.ACTIVE.getPriority()) { // CA is not yet operational
			if(sodiumCa.getCa_state() == CA_STATE.AWAITING_CERT)
				MessageDialog.openError(shell, "CA Operation Error", "CA Not yet active due to absence of CA Certificate");
			else
				MessageDialog.openError(shell, "CA Operation Error", "CA Not yet active as the CA Certificate is not valid");
			return false;
		}
		return true;
	}

	/**
	 * Configure CA Wizard for sodiumCa. After successful update, the CA is connected to the configured DSA/DB
	 * @param sodiumCa
	 * @param sodiumCaMainWnd
	 */
	public static void handleConfigureCA(SodiumCA sodiumCa, SodiumCaWindow sodiumCaMainWnd) {
		Shell shell = sodiumCaMainWnd.shell;
		if(sodiumCa == null || !checkState(sodiumCa, shell)) { 
			return;
		}
		ConfigureCAWizard wizard = new ConfigureCAWizard(sodiumCa);
		BriritixWizardDialog dlg = new BriritixWizardDialog(shell, wizard);
		if(dlg.open() != Dialog.CANCEL) {
		// The profile is updated only when the current profile is found in the profile list. In
		// that case DIR_MODE becomes true and the wizard's bind password is saved. The connection
		// attempt below runs either way.
		SodiumCAProfile caProfile = null;
		if(SodiumCaWindow.currentCaProfile != null)
			caProfile = SodiumCAProfileList.getProfile(SodiumCaWindow.currentCaProfile.getCaProfileName());
			if(caProfile != null) {
				caProfile.setCommonArgsVal(CA_COMMON_ARGS.DIR_MODE, Boolean.TRUE.toString());
				caProfile.setBindDN(sodiumCa.getCaBindDn());
				caProfile.setBindProfileAddress(sodiumCa.getCaDirBindAddress());
				caProfile.setBindPassword(wizard.getBindPassword());
				saveCAProfileConfiguration(sodiumCaMainWnd);
			}
			// Connecting runs in a background task, so this method returns before the connection
			// completes.
			connectCaToDirectory(sodiumCa, wizard.getBindPassword(), shell);
		}
	}
		
	/**
	 * Write the CA profile configuration to the profile file and refresh the profile menu
	 * @return true if config file successfully written
	 */	
	public static boolean saveCAProfileConfiguration(SodiumCaWindow sodiumCaMainWnd) {
		// Nothing is written when no profile list is loaded, and false is returned without a
		// message. The profile menu is rebuilt only after a successful save.
		if(SodiumCAProfileList.getCaProfileList() != null) {
			try {
				SodiumCAProfileList.saveConfiguration();
				sodiumCaMainWnd.populateProfileSubMenu();
				return true;
			} catch (IOException e) {
				logger.warning("Failed to re-encrypt " + SodiumCAProfileList.getCaProfileFileName() + " : " + e);
				MessageDialog.openError(sodiumCaMainWnd.shell, 
						"Failed to write CA Profile data",
						"An error occurred when writing " + SodiumCAProfileList.getCaProfileFileName() + ". The file may not have been saved correctly: " + e);
			}
		}
		return false;
	}

	/**
	 * Show password dialog and connect the CA to directory/DB specified in the sodiumca config
	 * Connect in a back ground thread
	 * @param sodiumCa
	 * @param shell
	 */
	public static void handleConnectCA(SodiumCA sodiumCa, Shell shell) {
		if(sodiumCa == null || !checkState(sodiumCa, shell)) {
			return;
		}
		// Connect the CA to the Directory as indicated in the sodiumca configuration
		// Get the password if it was not saved in the config file otherwise connect
		String bindPassword = sodiumCa.getBindPassword();
		// Both branches prompt. When a password is stored it is passed to the dialog; otherwise
		// none is. Cancel in either branch abandons the connection.
		if(bindPassword == null) {
			GetPassphraseDialog bindPasswordDlg = new GetPassphraseDialog(shell, "Enter Bind Password", 
					"Enter the password to connect to the dsa at \"" + sodiumCa.getCaDirBindAddress() + "\" as \"" + sodiumCa.getCaBindDn() + "\"", 
					false, false, "Password", false);
			
			if(bindPasswordDlg.open() != Dialog.CANCEL) {			
				bindPassword = bindPasswordDlg.getPassphrase();
			} else 
				return; // User did not provide the pass, so we can't go ahead with the connection
		} else {	
			GetPassphraseDialog bindPasswordDlg = new GetPassphraseDialog(shell, "Enter Bind Password", 
					"Enter the password to connect to the dsa at \"" + sodiumCa.getCaDirBindAddress() + "\" as \"" + sodiumCa.getCaBindDn() + "\"", 
					"Password", bindPassword);
			
			if(bindPasswordDlg.open() != Dialog.CANCEL) {			
				bindPassword = bindPasswordDlg.getPassphrase();
			} else 
				return; // User did not provide the pass, so we can't go ahead with the connection
		}
		
		connectCaToDirectory(sodiumCa, bindPassword, shell);

	}

	/**
	 * Returns a detail description of existing certificates and crl in the entry specified by the given CA
	 * The description will be null for none
	 * @param sodiumCa
	 * @param dirSession
	 * @return description or null
	 */
	public static String entryContainsExistingData(SodiumCA sodiumCa, BriritixDirectorySession dirSession ) {
		// get the entry
		SSLCertificate caCert = null;
		boolean existsCert = false, existsCRL = false;
		CertificateRevocationList crl = null;
		Selection sel = new Selection();
		sel.selectAttributeType(DSAttrType.objectclass);
		sel.selectAttributeType(DSAttrType.caCertificate);
		sel.selectAttributeType(DSAttrType.certificateRevocationList);
		String desc = null; 
		// The result is null when there is no session, the CA has no subject DN, or the entry is
		// not found.
		if(dirSession != null) {
			Entry entry = null;
			try {
				if (sodiumCa.getSubjectDN()!= null) {
					entry = dirSession.readEntry(sodiumCa.getSubjectDN(), sel, null);
				}
				if (entry == null)
					return null;
				Attribute attr = entry.getAttribute(DSAttrType.caCertificate);
				// A single value that decodes and equals this CA's certificate is not counted, and
				// neither is one that fails to decode. Zero values or several values count as
				// existing certificates.
				if(attr.getValueCount() == 1){
					try {
						caCert = new SSLCertificate(attr.getValue(0).getBer());
						if(!BriritixUtil.checkEqualsWhenNull(caCert, sodiumCa.getCACertificate())) {
							existsCert = true;
						}
					} catch (CryptoException e) {
						// Does not matter
					}
				} else {
					existsCert = true;
				}
			} catch (NoSuchAttributeException e1) {
				// No certificate in the entry: the CRL is still examined
			} catch (DSAPIException e1) {
				// Any other directory error while reading the entry ends the check with null, so
				// the CRL is not examined.
				return desc;
			}
			try {
				// The CRL follows the same rule, compared against this CA's current CRL. A missing
				// CRL attribute leaves existsCRL false.
				Attribute attrCrl = entry.getAttribute(DSAttrType.certificateRevocationList); 
				if(attrCrl.getValueCount() == 1) {
					try {
						crl= new CertificateRevocationList(attrCrl.getValue(0).getBer()); 
						if(!BriritixUtil.checkEqualsWhenNull(crl, sodiumCa.getCRL())){
							existsCRL = true;			
						}
					} catch (CryptoException e) {
						// Dont care
					}
				} else {
					existsCRL = true;
				}
			} catch (DSAPIException e) {
				// Dont care if the CRL attribute is missing
			}				 
		}
		if(existsCert || existsCRL) {
			// The CA private key is needed whenever anything was found.
			PublicKey pubKey = sodiumCa.getCAPrivateKey().getPublicKey();
			String msg = "The entry in the directory already contains ";
			if(existsCert && existsCRL) {
				msg += " [Certificates and CRLs]";
				// When both kinds are present, "(belonging to other CA)" is added only if the
				// entry certificate decoded and does not verify under this CA's key. When only one
				// kind is present, it is always added.
				if(caCert != null && !caCert.verifyCert(pubKey))
					msg += " (belonging to other CA)";
			} else {
				msg += existsCert? "[Certificates]" : "[CRLs]"; 
				msg += " (belonging to other CA)";
			} 
			desc = msg;
		}
		return desc;
	}

	/**
	 * Handle to delete the CA (CADB) as specified by caProfile 
	 * @param sodiumCaWindow
	 * @param caProfile
	 */
	public static void handleDeleteCA(SodiumCaWindow sodiumCaWindow, SodiumCAProfile caProfile) {
		// Profile names compare case-insensitively, so the open CA cannot be deleted under a name
		// that differs only in case.
		if(SodiumCaWindow.currentCaProfile != null && SodiumCaWindow.currentCaProfile.getCaProfileName().equalsIgnoreCase(caProfile.getCaProfileName())) {
			MessageDialog.openInformation(sodiumCaWindow.shell, "Delete Restriction", "The currently opened CA cannot be deleted.");
			return; // Dont want them to delete the CA which has been opened
		} else {
			File cadbFile = new File(caProfile.getCaDB());
			// If the CADB file is missing, only the profile is removed and saved. There is no
			// dialog and no entry deletion.
			if(!cadbFile.exists()) {
				// We tried to delete the CA but the profile does not point to any CADB, therefore coming to this point
				SodiumCAProfileList.removeCAProfile(caProfile.getCaProfileName());
				saveCAProfileConfiguration(sodiumCaWindow);
				MessageDialog.openWarning(sodiumCaWindow.shell, "CADB Deleted", "The CADB pointing to " + cadbFile + " does not exist. " + 
						"The CA Profile \"" + caProfile.getCaProfileName() + "\" has been deleted.\n");
				
			} else {
				// Show delete dialog
				DeleteCADialog deleteCADlg = new DeleteCADialog(sodiumCaWindow.shell, caProfile);
				File dbFile = new File(caProfile.getCaDB());
				if(deleteCADlg.open() != Dialog.CANCEL) {
					try {
						String entryDeleteError = null;
						if (deleteCADlg.isDeleteCAEntry()) {
							// The entry is deleted before the CADB because deleteCAEntry reads the
							// CA's subject DN from the CADB file through FileBasedDB.getCASubject.
							// Once deleteCadb has run, that lookup has nothing to read.
							entryDeleteError = deleteCAEntry(caProfile, sodiumCaWindow.shell);	
						}
						String status = null;
						// The profile is removed only after deleteCadb returns. A
						// FileCADBException or IOException skips the removal, so the profile keeps
						// pointing at its CADB.
						status =  FileBasedDB.deleteCadb(dbFile.getAbsolutePath(), deleteCADlg.getPathOfArchive());			
						// After deleting the CADB, remove the profile from the profiles 		
						SodiumCAProfileList.removeCAProfile(caProfile.getCaProfileName());
						saveCAProfileConfiguration(sodiumCaWindow);
						if(status != null) {
							MessageDialog.openWarning(sodiumCaWindow.shell, "CADB Deleted", "The CA Profile \"" + caProfile.getCaProfileName() + 
								"\" pointing to \"" + caProfile.getCaDB() + "\" has been deleted.\n" + status);			
						} else {
							String msg = "The CA Profile \"" + caProfile.getCaProfileName() + 
									"\" pointing to \"" + caProfile.getCaDB() + "\" has been deleted ";
							if(deleteCADlg.getPathOfArchive() != null) {
								msg += "and the files have been archived to \"" + deleteCADlg.getPathOfArchive() + "\"";
							} if (entryDeleteError == null && deleteCADlg.isDeleteCAEntry()) {
								msg += ".\nThe corresponding CA's entry has also been removed.";  
							} else {
								if(caProfile.isDirMode() && deleteCADlg.isDeleteCAEntry()) {
									msg += ".\nThe corresponding CA's entry could not be removed because Sodium CA "+  entryDeleteError + ".";
								}
							}
							MessageDialog.openInformation(sodiumCaWindow.shell, "CADB Deleted", msg);
						}				
					} catch (FileCADBException fcadbExc) {
						MessageDialog.openError(sodiumCaWindow.shell, "Delete Error", 
								"There was an error while deleting CADB \"" + caProfile.getCaDB() + "\":\n" + fcadbExc.getMessage());
					} catch (IOException io) {
						MessageDialog.openError(sodiumCaWindow.shell, "Archive Creation Error", io.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Bind to the directory and delete the CA's entry.
	 * The operation is performed in the foreground.
	 * @param sodiumcaProfile
	 * @param shell
	 * @return null if successful, or the exception text
	 */
	private static String deleteCAEntry(SodiumCAProfile sodiumcaProfile, Shell shell) {
		String exceptionCaught = null;
		// Profiles not in directory mode return null, meaning no entry work was done and there was
		// no error.
		if (sodiumcaProfile.isDirMode()) {
			String subject = FileBasedDB.getCASubject(sodiumcaProfile.getCaDB());
			DN dn = sodiumcaProfile.getBindDN();
			String address = sodiumcaProfile.getBindProfileAddress() != null ? sodiumcaProfile.getBindProfileAddress().getStringRepresentation() : null;
			if (subject == null) {
				return "unable to determine the subject DN of the CA from the CA database path \"" + sodiumcaProfile.getCaDB();
			} else if (dn == null || address == null) {
				return "unable to bind to the dsa as the Bind Address or Bind DN is null in the profile";
			}
			String bindPassword = sodiumcaProfile.getBindPassword();
			boolean promptPassword = (bindPassword == null);
			BriritixDirectorySession session = null;
			// A stored bind password is tried once. If it fails, no prompt follows and the failure
			// text is returned below.
			if (!promptPassword) {
				try {
					session = new BriritixDirectorySession(address);
					session.bind(dn, bindPassword, null);
				} catch (DSAPIException e) {
					session = null;
					exceptionCaught = "unable to bind to the dsa using the credentials in the CA's profile: " + e.getMessage();
				}
			}
			// The prompt repeats until a bind succeeds or the user cancels. Each failure shows an
			// error and clears the session.
			while (promptPassword) {
				GetPassphraseDialog bindPasswordDlg = new GetPassphraseDialog(shell, "Enter Bind Password", 
						"Enter the password to connect to the dsa at \"" + address + "\" as \"" + dn + "\"", 
						false, false, "Password", false);
					if (bindPasswordDlg.open() != Dialog.CANCEL) {
						String enteredPassword = bindPasswordDlg.getPassphrase();	
						try {
							session = new BriritixDirectorySession(address);
							session.bind(dn, enteredPassword, null);
							promptPassword = false;
							exceptionCaught = null;
						} catch (DSAPIException e) {
							exceptionCaught = e.getMessage();
							MessageDialog.openError(shell, "Bind Error", "Unable to bind to the DSA using the given password. "  + exceptionCaught);
							promptPassword = true; 
							session = null;
						}
					} else {
						return "unable to bind to the DSA using the given password";
					}
			}
			if (session != null) {
				try {
					session.delete(new DN(subject), null);
				} catch (DSAPIException dsapiEx) {
					return "encountered an error while deleting the CA's entry \"" + subject + "\": " + dsapiEx.getMessage();
				}
			} else {
				if (exceptionCaught != null) {
					return "encountered an error while deleting the CA's entry \"" + subject + "\": " + exceptionCaught; 
				}
			}
		}
		return exceptionCaught;
	}

	/**
	 * Connect the CA to the Directory as indicated by CA's config in a background thread 
	 * @param sodiumCa
	 * @param bindPassword
	 */
	public static void connectCaToDirectory(final SodiumCA sodiumCa, final String bindPassword, final Shell shell) {
		BackgroundTask task = new BackgroundTask("Connecting the CA \"" + sodiumCa.getSubject() + "\" to \"" + sodiumCa.getCaDirBindAddress() + "\"") {
			@Override
			public void background() throws Exception  {
				// connect runs in background(). The dialogs are shown from exception() and
				// foreground().
				sodiumCa.connect(bindPassword);
			}

			@Override
			public boolean exception(final Exception ex) {
				// isAssignableFrom matches CADirOperationException and its subclasses. Only those
				// get a dialog and a GUI refresh here; anything else returns false to
				// BackgroundTask.
				if (CADirOperationException.class.isAssignableFrom(ex.getClass())) {
					MessageDialog.openError(shell, 
							"CA Connect Error", "Error while connecting the CA as \"" + sodiumCa.getCaBindDn() + 
							"\" to the dsa running on \"" + sodiumCa.getCaDirBindAddress() + "\"\n" + 
							ex.getMessage());
					SodiumCaApp.cadbUpdated(sodiumCa);
					return true;
				} else {
					return false;
				}				
			}
			
			@Override
			public void foreground() throws Exception {
				Entry e = sodiumCa.getCaEntry();
				// This is the same operational test as checkState. Only an operational CA is
				// warned about a missing or non-PKI entry, but the GUI is refreshed in every case.
				if(sodiumCa.getCa_state().getPriority() <= CA_STATE.ACTIVE.getPriority()) {
					if(e == null)
						MessageDialog.openError(shell, "Entry Not Found", 
								"The entry \"" + sodiumCa.getSubject() + "\" for the CA was not found." + 
										" Please configure the CA to work with the directory.");
					else if(CAUtils.isPkiCA(e) == false) {
						MessageDialog.openError(shell, "Entry Not Suitable", 
								"The entry \"" + sodiumCa.getSubject() + "\" for the CA is not suitable to" +
										" represent CA's entry. Please configure the CA to work with the directory.");
					}
				}
				// Update the GUI
				SodiumCaApp.cadbUpdated(sodiumCa);			
			}			
		};
		BackgroundTask.start(task);
	}
	

	/**
	 * Issues cross certificate for the Remote CA request and stores it in this CA's entry
	 * @param sodiumCA
	 * @param caEntry 
	 * @param s
	 * @return true if the cross-certificate issued successfully
	 */
	public static boolean issueCrossCert(SodiumCA sodiumCA, Entry caEntry, Shell s) {
		if(sodiumCA != null && checkState(sodiumCA, s)) {
			CertificatePair crossCertPair = null;
			// Obtain the local CA's entry
			Entry entry = sodiumCA.getCaEntry();
			// Without the local CA entry there is nowhere to store the pair, so the wizard is
			// never shown and false is returned.
			if (entry == null) {
				return false;
			} else {
				IssueCrossCertificateWizard certWiz = new IssueCrossCertificateWizard(sodiumCA, caEntry);
				BriritixWizardDialog wDlg = new BriritixWizardDialog(s, certWiz);				
				// Present Issue cross certificate wizard
				if(wDlg.open() != Dialog.CANCEL) {
				SSLCertificate forward = certWiz.getIssuedCertificate();
				ModifyEntry mE = new ModifyEntry(entry.getDN());
				// Get the local certificate
				SSLCertificate reverse = getMatchingCertificate(sodiumCA, caEntry, forward);
				crossCertPair = new CertificatePair(reverse, forward);
				// Update the entry with the cross certificate
				Attribute certificateToAdd = new Attribute(DSAttrType.crossCertificatePair);
				byte[] encoded = crossCertPair.getDERBytes();
				try {
					AttributeValue v = new AttributeValue(encoded, DSAttrType.crossCertificatePair, true);
					certificateToAdd.addValue(v);
					mE.addAttribute(certificateToAdd);
					// The pair is written as a crossCertificatePair value on this CA's own entry,
					// not on the remote entry.
					sodiumCA.modifyCaEntry(mE);
					MessageDialog.openInformation(s, "Cross Certificate Generated", "Cross Certificate for \"" + caEntry.getDN() + "\" issued successfully");
					return true;
				} catch (DSAPIException dsapiExc) {
					MessageDialog.openError(s, "Certificate Pair Update Error", "Error while updating the CA's entry:" + dsapiExc.getMessage());
				} catch (CADirOperationException cadirExc) {
					MessageDialog.openError(s, "Certificate Pair Update Error", "Error while updating the CA's entry:" + cadirExc.getMessage());
				}
				}
			}
		}
		return false;
	}

	/**
	 * From the List of cross-pair get the matching local cert
	 * @param sodiumCA
	 * @param caEntry
	 * @param forward
	 * @return the matching certificate issued by this CA, or null
	 */
	private static SSLCertificate getMatchingCertificate(SodiumCA sodiumCA, Entry caEntry, SSLCertificate forward) {
		SSLCertificate local = null;
		try {
			// A remote entry without crossCertificatePair gives null. Pairs that fail to decode
			// are skipped.
			Attribute attr = caEntry.getAttribute(DSAttrType.crossCertificatePair);
			for (Iterator it = attr.iterator(); it.hasNext();) {
				AttributeValue crossPair = (AttributeValue) it.next();
				try {
					CertificatePair cPair = new CertificatePair(crossPair.getBer());
					SSLCertificate fCa = cPair.getIssuedByThisCA();
					if (fCa != null) {
						// A candidate must have this CA as its subject and carry this CA's public
						// key. It must also verify under the public key inside forward, meaning it
						// was signed by the remote CA that forward certifies. The loop does not
						// break, so the last matching pair wins.
						if (sodiumCA.isTheSubjectSameAsThisCA(fCa.getSubjectDN()) && CryptoUtils.comparePublicKey(fCa.getCertificate().getPublicKey(), //pubKeyOfCA 
								sodiumCA.getCAPrivateKey().getPublicKey())) {
							// This Certificate was issued by this CA we still need to verify if the cert was issued against this certificate: which is forward
							if(fCa.verifyCert(forward.getCertificate().getPublicKey())) {
							local = fCa;
							}
						}
					}
				} catch (CryptoException cExc) {
					// Skip pairs that cannot be decoded
				}
			}
		} catch (NoSuchAttributeException natExc) {
			return null; // This means we dont have the Atribute
		}
		return local;
		
	}

	/**
	 * Checks if cross cert proposed by the partner CA has been issued by this CA or not
	 * @param remoneCaEntry
	 * @param caEntry
	 * @return
	 */
	public static boolean issuedByExists(Entry remoneCaEntry, Entry caEntry) {
		try {
			Attribute attr = remoneCaEntry.getAttribute(DSAttrType.crossCertificatePair);
			for (Iterator it = attr.iterator(); it.hasNext();) {
				AttributeValue crossPair = (AttributeValue) it.next();
				try {
					CertificatePair cPair = new CertificatePair(crossPair.getBer());
					SSLCertificate fCa = cPair.getIssuedByThisCA();
					if (fCa != null ) {
						// A match means the subject DN of the pair's issuedByThisCA certificate
						// equals the DN of caEntry. Pairs or DNs that fail to decode are skipped.
						// A remote entry without crossCertificatePair gives false.
						if (new DN(fCa.getSubjectDN()).equals(caEntry.getDN()))
							return true;
					}
				}  catch (CryptoException cExc) {
					// Ignore
			    } catch (BadDNException bad) {
					// Ignore 
				}
			} 
		} catch (NoSuchAttributeException n) {
			return false;
		}
		return false;
	}

	/**
	 * Adds cert in the database entry specified by cert  
	 * @param sodiumCa cannot be null
	 * @param cert cannot be null
	 * @throws CADirOperationException 
	 */
	public static void updateEntryWithCert(SodiumCA sodiumCa, SSLCertificate cert) throws CADirOperationException {
		// The CA must be exactly CONNECTED, not merely operational.
		if(sodiumCa.getCa_state() != CA_STATE.CONNECTED) {
			throw new CADirOperationException("CA is not connected to the Directory");
		}
		boolean isObjectClassPresent = false;
		// CA certificates go to caCertificate with pkiCaOC. All others go to userCertificate with
		// pkiUserOc.
		String objectClassToAdd= (cert.isCA()? CAUtils.pkiCaOC : CAUtils.pkiUserOc);
		AttributeType certificateAttributeType = (cert.isCA() ? DSAttrType.caCertificate : DSAttrType.userCertificate);
		// Read the entry and add the attribute to that entry
		try {	
			Selection sel = new Selection();
			sel.selectAttributeType(DSAttrType.objectclass);
			// The target is the entry named by the certificate's subject DN, which need not be the
			// CA's own entry. Only objectclass is read.
			Entry entryToOperateOn = sodiumCa.getDirSession().readEntry(new DN(cert.getSubjectDN()), sel, null);
			if(entryToOperateOn == null)
				throw new CADirOperationException("The Entry does not exist for " + cert.getSubjectDN());
			// Check if the entry already has the required object class
			Attribute oclass = entryToOperateOn.getAttribute(DSAttrType.objectclass);
			for (Iterator it = oclass.iterator(); it.hasNext();) {
				AttributeValue oc = (AttributeValue) it.next();
				// Object class names compare case-insensitively. The class is added only when
				// absent, so the modification never lists it twice.
				if (oc.getString().equalsIgnoreCase(objectClassToAdd)) {
					isObjectClassPresent = true;
					break;
				}
			}

			ModifyEntry mE = new ModifyEntry(entryToOperateOn.getDN());
			Attribute certificateToAdd = new Attribute(certificateAttributeType);
			byte[] encoded = cert.getDERBytes();	
			AttributeValue v = new AttributeValue(encoded, certificateAttributeType, true);
			certificateToAdd.addValue(v);
			mE.addAttribute(certificateToAdd);
			if (! isObjectClassPresent) {
				Attribute objectClass = new Attribute(DSAttrType.objectclass);
				try {
					objectClass.addValue(new AttributeValue(objectClassToAdd, DSAttrType.objectclass));
					mE.addAttribute(objectClass);
				} catch (DSAPIException e) {
					throw logger.fatal("Error creating ModifyEntry", e);
				}
			}
			sodiumCa.modifyCaEntry(mE);
		
		} catch (DSAPIException dsapiExc) {
			// Directory and encoding failures are rethrown as CADirOperationException, carrying
			// only the message.
			throw new CADirOperationException(dsapiExc.getMessage());
		} catch (CryptoException e) {
			throw new CADirOperationException(e.getMessage());
		}
	}


	/**
	 * Checks if a given cert is part of the entry specified by the DN of the cert
	 * @param cert
	 * @param dirSession 
	 * @return userCertificate or caCertificate AttributeType or the cert is not part of the entry return null 
	 */
	public static AttributeType doesThisCertComeFromDirEntry(SSLCertificate cert, BriritixDirectorySession dirSession) {
		Selection attrsSel = new Selection();
		attrsSel.selectAttributeType(DSAttrType.caCertificate);
		attrsSel.selectAttributeType(DSAttrType.userCertificate);
		try {
			Entry subjectEntry = dirSession.readEntry(new DN(cert.getSubjectDN()), attrsSel, null);
			if (subjectEntry != null) {
				try {
					// userCertificate is searched first. A missing userCertificate attribute falls
					// through to caCertificate. Values that fail to decode are skipped.
					Attribute userCert = subjectEntry.getAttribute(DSAttrType.userCertificate); 
					for (Iterator it = userCert.iterator(); it.hasNext();) {
						AttributeValue ber = (AttributeValue) it.next();
						try {
							SSLCertificate entryCert = new SSLCertificate(ber.getBer());
							if(entryCert.equals(cert)) // Compares if they are same certificates
								return DSAttrType.userCertificate;
						} catch (CryptoException e) {
							// Dont care
						}
					}
				} catch (NoSuchAttributeException e) {
				}
				// check if the certificate belongs to the Subject's certificate
				Attribute caCert = subjectEntry.getAttribute(DSAttrType.caCertificate); 
				for (Iterator it = caCert.iterator(); it.hasNext();) {
					AttributeValue ber = (AttributeValue) it.next();
					try {
						SSLCertificate entryCert = new SSLCertificate(ber.getBer());
						if(entryCert.equals(cert)) // Compares if they are same certificates
							return DSAttrType.caCertificate;
					} catch (CryptoException e) {
						// Dont care
					}					
				}
			}
		} catch (DSAPIException e) {
			return null;
		}
		return null;
	}
	

	/**
	 * Removes a certificate from the entry specified by the DN of the certificate 
	 * @param attrToRemove attribute type holding the certificate
	 * @param cert certificate to remove
	 * @param sodiumCa SodiumCA instance with a directory session
	 * @return true if certificate removed successfully
	 */
	public static boolean removeCertificate(SodiumCA sodiumCa, AttributeType attrToRemove, SSLCertificate cert, final Shell shell) {
		// With no directory session nothing is attempted, and false is returned without a dialog.
		// An encoding failure also returns false without a dialog.
		if (sodiumCa.getDirSession() == null)
			return false;
		BriritixDirectorySession dirsession;
		try {
			dirsession = sodiumCa.getDirSession();
			if(dirsession != null) {
				ModifyEntry mEntry = new ModifyEntry(new DN(cert.getSubjectDN()));
				// The attribute holds only this certificate's DER value, so the deletion names
				// that single value.
				Attribute searchFor = new Attribute(attrToRemove);
				searchFor.addValue(new AttributeValue(cert.getDERBytes(),
						attrToRemove, true));
				mEntry.deleteAttribute(searchFor);
				// This is applied directly on the session, not through modifyCaEntry.
				dirsession.apply(mEntry, null);
				return true;
			}
		} catch (DSAPIException e) {
			MessageDialog.openError(shell, "Certificate Remove Error", "Error while removing the certificate from the entry \"" + 
							cert.getSubjectDN() + "\" : " + e.getMessage());
				return false;
		} catch (CryptoException e) {
			return false;
		}				
		return false;
	}

	/**
	 * Shows a dialog for the user to edit the access description list for the Authority Information Access extension
	 * @param sodiumCA SodiumCA instance
	 * @param shell Parent Shell
	 */
	public static void updateAccessDescList(SodiumCA sodiumCA, Shell shell) {
		if (sodiumCA == null) {
			return;
		}
		AccessDescriptionDialog adl = new AccessDescriptionDialog(shell, sodiumCA.getAccessDescriptionList());
		if (adl.open() != Dialog.CANCEL) {
			List newList = adl.getUpdatedAccessDescriptionList();
			List oldList = sodiumCA.getAccessDescriptionList();
			// The lists are compared through the AIA extension each would produce. An edit that
			// yields the same extension returns without a message or an update.
			if (BriritixUtil.checkEqualsWhenNull(CAUtils.createAiaFromAccessDescList(oldList), CAUtils.createAiaFromAccessDescList(newList))) {
				return; // unchanged
			}
			try {
				sodiumCA.setAccessDescriptionList(newList);
				SodiumCaApp.cadbUpdated(sodiumCA);
				MessageDialog.openInformation(shell, "Access Description List updated", "Access Description List required for the " 
						+ "Authority Information Access extension has been updated");
			} catch (CAException camExc) {
				MessageDialog.openError(shell, "Access Description List Update Error", "Error while updating Access Description List: " + camExc.getMessage());
			}									
		}
	}
	
	/**
	 * Try to obtain the default directory for exporting files to 
	 * @return
	 */
	public static String getDefaultDirectoryForCSRs() {
		if (defaultExportDirectory == null) {
			defaultExportDirectory = Briritix.getUserWorkingDir();
			if (Briritix.isWindows) {
				// On Windows the common CSR directory replaces the working directory, but only if
				// it exists and a probe file can be written there. The stored path keeps a
				// trailing separator.
				String dir =  BriritixCsr.get_common_default_csrdir() + File.separator;
				if (new File(dir).isDirectory()) {
					// Test writing to a file in the directory
					String tempFileName = ".testSodiumCAFileWrite.dat";
					try {
						BriritixUtil.writeToFile(dir + tempFileName, "test".getBytes());
						
						// If there was no exception, then we can probably write there
						defaultExportDirectory = dir;
						// Try to delete the file - ignoring the result of delete
						new File(dir + tempFileName).delete(); 
					}
					catch (IOException e) {
					}
				}
			}
		}
		return defaultExportDirectory;
	}
	
}
