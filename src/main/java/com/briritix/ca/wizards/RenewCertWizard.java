/*
 * Renews an existing certificate: it issues a new certificate for the same public key, with a
 * subject and subjectAltNames that can be edited, extensions chosen on a page, and new validity
 * dates. Pages show the original certificate, then SAN and subject editing, extensions, signing
 * properties, revocation options, and a preview with install and export options.
 * generateCertificate assembles the extension list and builds the preview, and performFinish
 * issues the final certificate from the same inputs and the preview's dates. It can then write the
 * certificate to the directory entry, export it with the CA certificate to disk, and revoke the
 * old certificate.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CADirOperationException;
import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.dsapi.AttributeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.jface.dialogs.MessageDialog;

public class RenewCertWizard extends SodiumCAWizard {

	private SubjectAltNamesWizPage altNamePage;
	private ExtensionsWizPage extPage;
	private RenewRekeyPropsWizPage propsPage;
	private SSLCertificate certToRenew;
	private DisplayCertWizPage dispCertPage;
	/**
	 * Created empty; generateCertificate fills in the preview, and its install and export choices
	 * are read in performFinish.
	 */
	private DisplayCertAndInstallOptsWizPage dispRenewedCertPage;
	private RevokeCertWizPage revokePage;
	private SSLCertificate certificateGenerated;
	/**
	 * Extensions built by generateCertificate and reused by performFinish, so both certificates
	 * carry the same set.
	 */
	private Extensions x509exts;
	public RenewCertWizard(SodiumCA sodiumCa,SSLCertificate certToRenew) {
		this.sodiumCa = sodiumCa;
		this.certToRenew = certToRenew;
		this.setWindowTitle("Renew Certificate");
		this.dispCertPage = new DisplayCertWizPage("Certificate to Renew","The following certificate will be renewed",certToRenew);
		addPage(dispCertPage);
		this.altNamePage = new SubjectAltNamesWizPage("Select and Add SubjectAltNames","This page allows you to edit subject DN if required, select subjectAltNames from the Certificate and add new ones",true);		
		addPage(altNamePage);
		this.extPage = new ExtensionsWizPage(this.certToRenew.getPublicKeyAlgo());
		addPage(extPage);
		
		this.propsPage = new RenewRekeyPropsWizPage(certToRenew.isCA());
		addPage(propsPage);
		this.revokePage = new RevokeCertWizPage(certToRenew);
		addPage(revokePage);
		this.dispRenewedCertPage = new DisplayCertAndInstallOptsWizPage("Renewed Certificate","The following certificate will be generated after the Renewal",null);
		addPage(dispRenewedCertPage);

	}
	@Override
	public boolean canFinish() {
		return extPage.isPageComplete() && dispRenewedCertPage.isPageComplete();
	}
	
	@Override
	void generateCertificate() throws CAException {
			
		List<Extension> extList = new ArrayList<Extension>();
		if (altNamePage.getSubjectAltNameExt() != null)
			extList.add(altNamePage.getSubjectAltNameExt());
		extList.addAll(extPage.getX509Extensions());
		x509exts  = new Extensions(extList.toArray(new Extension[]{}));
		// The renewed certificate keeps the old certificate's public key, so no new key pair is
		// made; the subject comes from the SAN page, where it may have been edited.
		this.certificateGenerated  = CAUtils.generateCertificate(altNamePage.getSubject(),certToRenew.getCertificate().getPublicKey(), x509exts,propsPage.getSignatureAlgorithm(),this.sodiumCa.getCACertificate(),this.sodiumCa.getCAPrivateKey(),propsPage.getValidFrom(), propsPage.getValidTo());		
		dispRenewedCertPage.setCertificate(this.certificateGenerated);
	}

	@Override
	public boolean performFinish() {
		
		String message = "";
		try {
			if (certificateGenerated == null) {
				generateCertificate();
			}			
			// Notbefore and notAfter come from the preview, so the issued certificate keeps the
			// dates the user saw.
			SSLCertificate certificate = sodiumCa.generateCertificate(altNamePage.getSubject(),certToRenew.getCertificate().getPublicKey(),x509exts,propsPage.getSignatureAlgorithm(),certificateGenerated.getNotBefore(),certificateGenerated.getNotAfter());
			
			if (dispRenewedCertPage.installCertToDirectory()) {
				try {
					SodiumCaUtil.updateEntryWithCert(sodiumCa,certificate);
					message += " The Certificate has been written to the Entry.";
				} catch (CADirOperationException e) {
					message += " The Certificate could not be written to the Entry: " + e.getMessage();
				}
			}
			if (dispRenewedCertPage.getExportCertFileName() != null) {
				File fp = new File(dispRenewedCertPage.getExportCertFileName());
				// The CA certificate is written next to the exported file, for example
				// "/home/u/site.crt" also gives "/home/u/ca_certificate.crt"; both are written in
				// DER form.
				String caCertPath = fp.getParent() + File.separator + "ca_certificate.crt";
				CAUtils.writeToFile(fp.getAbsolutePath(), certificate.getDERBytes());
				CAUtils.writeToFile(caCertPath, sodiumCa.getCACertificate().getDERBytes());
				message += " A copy of the certificates has been written to " + fp + " and "  + caCertPath + ".";
			}
			String actionMsg = " renewed";
			if (propsPage.isRevokeSelected()) {
				// Revocation happens only after the new certificate has been issued and exported,
				// so a failure earlier leaves the old certificate valid.
				sodiumCa.revokeCertificate(certToRenew, revokePage.getReason());
				actionMsg += " (existing revoked with reason \"" + revokePage.getReason() + "\")";
				if (revokePage.isGenerateCRLSelected()) {
					sodiumCa.generateCRL(this.revokePage.getCRLSignatureAlgorithm(), this.revokePage.getCRLValidFrom(), this.revokePage.getCRLValidTo(), this.revokePage.getListOfExtsToAdd());
					actionMsg += " and CRL generated";
				}
				// A null attribute type means no directory attribute was chosen, so the old
				// certificate stays in the entry.
				AttributeType attr = revokePage.getAttrTypeOfCertToRevoke();
				if (attr != null) {
					boolean success = SodiumCaUtil.removeCertificate(sodiumCa,attr,certToRenew,getShell());
					if (success)
						message += " The revoked certificate has been removed from the entry.";						
					else 
						message += " The revoked certificate could not be removed from the entry.";
				}
			}
			// Summary example: Certificate for "…" renewed (existing revoked with reason "…")
			// successfully. The Certificate has been written to the Entry.
			MessageDialog.openInformation(getShell(), "Certificate Renewed", "Certificate for " + "\"" + this.certToRenew.getSubjectDN() + "\"" + actionMsg + " successfully." + message);
			return true;
			
		} catch (CAException e) {
			MessageDialog.openError(getShell(), "Renew Error ", "Error while Renewing Certificate for " + this.certToRenew.getSubjectDN() +"\n" + e.getMessage());
		} catch (CADirOperationException e) {
			MessageDialog.openError(getShell(), "Directory Update Error","Error while updating the Certificate to the directory:" + e.getMessage());
		} catch (IOException e) {
			MessageDialog.openError(getShell(),"Export Error","There was an error exporting Certificate to disk:"+ e.getMessage());
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(),"Export Error","There was an error exporting Certificate to disk:"+ e.getMessage());
		}	
		return false;
	}

	/**
	 * These three getters give the pages the original certificate's extensions, subjectAltNames
	 * and subject DN as starting values.
	 */
	@Override
	X509CryptoExtensions getCandidateExtensions() {
		return certToRenew.getExtensions();
	}

	@Override
	List<SubjectAltName> getCandidateSubjectAltNames() {
		return certToRenew.getSubjectAltNames();
	}
	@Override
	String getExistingSubjectDN() {
		return certToRenew.getSubjectDN();
	}
}
