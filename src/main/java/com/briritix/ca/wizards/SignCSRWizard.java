package com.briritix.ca.wizards;

import com.briritix.ca.CADirOperationException;
import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.IdentityToSign;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.X509CryptoExtensions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * In this wizard, the user is allowed to select various
 * choices for the subject, extensions
 * , validity, etc and then issue the
 * certificate for a CSR.
 */
public class SignCSRWizard extends SodiumCAWizard {
	
	/**
	 * Reference to a Page displaying CSR
	 */
	private DisplayCSRWizPage dispCsrPage;
	/**
	 * Reference to a page capturing SubjectAlt names from the
	 * user and allowing for editing of subject DN
	 */
	private SubjectAltNamesWizPage altNamePage;
	/**
	 * Reference to a page to add extensions
	 */
	private ExtensionsWizPage extPage;
	/**
	 * Reference to WizPage displaying properties of the certificate
	 * ( Validity, sigAlgo ...)
	 */
	private PropertiesWizPage propPage;
	/**
	 * Reference to a page which displays Certificate that
	 *  will be generated
	 */
	private DisplayCertAndInstallOptsWizPage dispCert;
	/**
	 * x509 extensions to be generated
	 */
	private Extensions x509exts;
	/**
	 * Name of the CSR file without its extension
	 */
	private String fileName;
	
	/**
	 * csrToSign supplies the request and its file. certificateGenerated holds the preview made by
	 * generateCertificate and stays null until that first runs.
	 */
	private IdentityToSign csrToSign;
	private SSLCertificate certificateGenerated;
	
	/**
	 * 
	 * @param sodiumCa the CA issuing the certificate
	 * @param csrToSign the CSR to be signed
	 */
	public SignCSRWizard(SodiumCA sodiumCa, IdentityToSign csrToSign) {
		this.sodiumCa=sodiumCa;
		this.csrToSign=csrToSign;
		setWindowTitle("Issue Certificate for a CSR");
		CertificateRequest csr=csrToSign.getCertificateRequest();
		dispCsrPage = new DisplayCSRWizPage("Certificate Signing Request", "The following is the Certificate Request for which a Certificate will be issued", csr);
		addPage(dispCsrPage);
		
		altNamePage=new SubjectAltNamesWizPage("Select and Add SubjectAltNames", "This page allows you to edit subject DN if required, select subjectAltNames from the CSR and add new ones", true);
		addPage(altNamePage);
		extPage = new ExtensionsWizPage(csr.getPublicKeyAlgo());
		addPage(extPage);
		propPage=new PropertiesWizPage(csr.isThisCSRForCACert());
		addPage(propPage);
		dispCert=new DisplayCertAndInstallOptsWizPage("Generated Certificate", "The following certificate will be generated.", null);
		addPage(dispCert);
		
		// Strips the last extension, so "req.csr" becomes "req"; a name without a dot is kept whole.
		int dotIndex=csrToSign.getCsrFile().getName().lastIndexOf('.');
		fileName=dotIndex<0 ? csrToSign.getCsrFile().getName() : csrToSign.getCsrFile().getName().substring(0,dotIndex);
	}
	
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// Runs after the pages' controls exist so that dispCert can accept a default export path.
		// For "/dir/req.csr" this is "/dir/req.crt".
		String crtName=new File(csrToSign.getCsrFile().getParent(), fileName+".crt").getAbsolutePath();
		dispCert.setFileName(crtName);
	}

	@Override
	public boolean canFinish() {
		// Only the extensions page and the final display page govern Finish. The other pages are
		// not consulted.
		return extPage.isPageComplete() && dispCert.isPageComplete();
	}
	
	@Override
	void generateCertificate() throws CAException {
		CertificateRequest csr=csrToSign.getCertificateRequest();
		List<Extension> lstExt=new ArrayList<Extension> ();
		if (altNamePage.getSubjectAltNameExt()!=null) {
			lstExt.add(altNamePage.getSubjectAltNameExt());
		}
		lstExt.addAll(extPage.getX509Extensions());
		x509exts=new Extensions(lstExt.toArray(new Extension[] {}));
		
		try {
			certificateGenerated=CAUtils.generateCertificate(altNamePage.getSubject(), csr.getPublicKey(), x509exts, propPage.getSignatureAlgorithm(), sodiumCa.getCACertificate(), sodiumCa.getCAPrivateKey(), propPage.getValidFrom(), propPage.getValidTo());
			dispCert.setCertificate(certificateGenerated);
		} catch (CryptoException e) {
			throw new CAException(e.getMessage());
		}
	}
	
	IdentityToSign getCsrToSign() {
		return csrToSign;
	}
	
	/**
	 * This method is called, when user presses "Finish"
	 */
	@Override
	public boolean performFinish() {
		try {
			signCSR();
			
		} catch (CAException e) {
			MessageDialog.openError(getShell(), "Certificate Generation Error ", "Error while generating Certificate and adding it to CADB."+"\n"+e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Issues the certificate, optionally exports it to disk and
	 * installs it to the directory entry.
	 */
	private void signCSR() throws CAException {
		
		// Finish can be pressed before any preview exists, so one is generated here.
		if (certificateGenerated==null) {
			generateCertificate();
		}
		String message="A certificate has been issued for \""+certificateGenerated.getSubjectDN()+"\"";
		// The certificate that is issued, exported and installed comes from sodiumCa and not from
		// the preview. It reuses the preview's subject DN, public key and extensions.
		try {
			SSLCertificate cert=sodiumCa.generateCertificate(certificateGenerated.getSubjectDN(), certificateGenerated.getCertificate().getPublicKey(), x509exts, propPage.getSignatureAlgorithm(), propPage.getValidFrom(), propPage.getValidTo());
			String fullMessage=message;
			String cacertFileName;
			if (dispCert.getExportCertFileName()!=null) {
				File certFile = new File(dispCert.getExportCertFileName());
				// The CA certificate is written beside the exported one as ca_certificate.crt in
				// the same directory.
				cacertFileName = certFile.getParent()+File.separator+"ca_certificate.crt";
				CAUtils.writeToFile(certFile.getAbsolutePath(), cert.getDERBytes());
				CAUtils.writeToFile(cacertFileName, sodiumCa.getCACertificate().getDERBytes());
				fullMessage+=". A copy of the certificates has been written to "+certFile+" and "+cacertFileName;
			}
			if (dispCert.installCertToDirectory()) {
				// install Certificate to Directory Entry
				try {
					SodiumCaUtil.updateEntryWithCert(sodiumCa, cert);
					fullMessage+=" and the Certificate has been written to the Entry.";
				} catch (CADirOperationException e) {
					// A directory failure does not abort; it is only reported in the final
					// message.
					fullMessage+=" but the Certificate could not be written to the Entry: "+e.getMessage();
				}
			}
			
			MessageDialog.openInformation(getShell(), "CSR Signed", fullMessage);
			// The CSR file is deleted only after a successful issue and the success dialog. The
			// boolean result of delete is not checked.
			if (propPage.isDeleteCsr()) {
				this.csrToSign.getCsrFile().delete();
			}
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "Export Error", message+"."+"\nBut there was an error exporting Certificates to disk: "+e.getMessage());
		} catch (SecurityException e) {
			MessageDialog.openError(getShell(), "Delete CSR file error", message+" but error occurred while deleting the CSR file."+"\n"+e.getMessage());
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Export Error", "There was an error exporting Certificate to disk:"+e.getMessage() );
		}
	}

	@Override
	X509CryptoExtensions getCandidateExtensions() {
		CertificateRequest csr=csrToSign.getCertificateRequest();
		// Null when the identity carries no request. The same holds for the two methods below.
		if (csr!=null) {
			return csr.getExtensions();
		}
		return null;
	}

	@Override
	List<SubjectAltName> getCandidateSubjectAltNames() {
		CertificateRequest csr=csrToSign.getCertificateRequest();
		if (csr!=null) {
			return csr.getSubjectAltNames();
		}
		return null;
	}

	@Override
	String getExistingSubjectDN() {
		CertificateRequest csr=csrToSign.getCertificateRequest();
		if (csr!=null) {
			return csr.getSubjectDN();
		}
		return null;
	}

	
}
