/*
 * Re-keys an existing certificate: it issues a new certificate with the same subject and
 * extensions but a newly chosen key pair, and exports the key and certificate as a PKCS#12 file.
 * The pages run in order: the original certificate, key options, signing and validity properties,
 * revocation options, a preview of the new certificate, and finally PKCS#12 location and
 * passphrase. generateCertificate builds the preview and caches the original extensions in
 * x509exts. performFinish reuses that preview's subject and validity dates to issue the final
 * certificate, then optionally updates the directory and revokes the old certificate.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CADirOperationException;
import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.PKCS12Generator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.dsapi.AttributeType;

import java.util.List;

import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.jface.dialogs.MessageDialog;

public class ReKeyCertWizard  extends SodiumCAWizard
{

	/**
	 * Preview certificate built by generateCertificate; stays null until a key has been chosen and
	 * generation succeeded.
	 */
	private SSLCertificate certificateGenerated;
	private SSLCertificate certToRekey;
	private DisplayCertWizPage dispCertPage;
	private DisplayCertWizPage dispRenewedCertPage;
	private KeyOptionsWizPage keyOptsPage;
	private RevokeCertWizPage revokePage;
	private RenewRekeyPropsWizPage propsPage;
	private RekeyPropsWizPage idPage;
	/**
	 * Extensions copied from the original certificate and reused unchanged when performFinish
	 * issues the final certificate.
	 */
	private Extensions x509exts;	
	public ReKeyCertWizard(SodiumCA sodiumCa,SSLCertificate certToRekey) {
		this.sodiumCa = sodiumCa;
		this.certToRekey = certToRekey;
		this.setWindowTitle("Re-Key Certificate");
		this.dispCertPage = new DisplayCertWizPage("Certificate to Re-Key","The following certificate will be Re-Keyed",certToRekey);
		addPage(dispCertPage);
		this.keyOptsPage = new KeyOptionsWizPage();
		addPage(keyOptsPage);
		this.propsPage = new RenewRekeyPropsWizPage(certToRekey.isCA());
		addPage(propsPage);
		this.revokePage = new RevokeCertWizPage(certToRekey);
		addPage(revokePage);
		// Created with no certificate; generateCertificate fills it in once the new key and
		// properties are known.
		dispRenewedCertPage = new DisplayCertWizPage("Certificate After Re-Key","The following certificate will be generated after the Re-Key Operation",null);
		addPage(dispRenewedCertPage);

		idPage = new RekeyPropsWizPage();
		addPage(idPage);

	}

	@Override
	void generateCertificate() throws CAException {
		if (keyOptsPage.getSSLKey() == null)
			return;		
		try {
			x509exts = certToRekey.getX509ExtensionsFromCert();
			// The preview is signed with the CA's certificate and private key, using the old
			// subject DN, the new public key and the dates and algorithm from the properties page.
			this.certificateGenerated  = CAUtils.generateCertificate(certToRekey.getSubjectDN(),keyOptsPage.getSSLKey().getPublicKey(),certToRekey.getX509ExtensionsFromCert(),propsPage.getSignatureAlgorithm(),this.sodiumCa.getCACertificate(),this.sodiumCa.getCAPrivateKey(),propsPage.getValidFrom(), propsPage.getValidTo());		
			dispRenewedCertPage.setCertificate(this.certificateGenerated);
		} catch (CryptoException e) {
			throw new CAException(e.getMessage());
		}
	}

	@Override
	public boolean performFinish() {
		
		String message = "";
		try {
			if (certificateGenerated == null) {
				generateCertificate();
			}		
			SSLKey sslKey = keyOptsPage.getSSLKey();
			// Subject, notBefore and notAfter come from the preview, so the issued certificate
			// matches what the user was shown.
			SSLCertificate certificate  = sodiumCa.generateCertificate(certificateGenerated.getSubjectDN(),sslKey.getPublicKey(),x509exts,propsPage.getSignatureAlgorithm(),certificateGenerated.getNotBefore(),certificateGenerated.getNotAfter());
			PKCS12Generator p12Gen = new PKCS12Generator(idPage.getP12Location());
			p12Gen.generatePKCS12(keyOptsPage.getSSLKey(), certificate, sodiumCa.getCACertificate(), idPage.getP12Passphrase());
			// For a location of "/tmp/a.p12" with directory update on, the text reads: generated
			// as "/tmp/a.p12" and the directory Entry has been updated with the certificate.
			message = "The PKCS#12 for the new key and certificate has been generated as \"" + idPage.getP12Location() + "\"";
			if (idPage.isUpdatingDirectory()) {
				SodiumCaUtil.updateEntryWithCert(sodiumCa,certificate);
				message = message + " and the directory Entry has been updated with the certificate";
			}
			
			String actionMsg = " re-keyed";
			if (propsPage.isRevokeSelected()) {
				sodiumCa.revokeCertificate(certToRekey, revokePage.getReason());
				// With revocation and CRL both selected, actionMsg becomes: re-keyed (existing
				// revoked with reason "…") and CRL generated.
				actionMsg += " (existing revoked with reason \"" + revokePage.getReason() + "\")";
				if (revokePage.isGenerateCRLSelected()) {
					sodiumCa.generateCRL(this.revokePage.getCRLSignatureAlgorithm(), this.revokePage.getCRLValidFrom(), this.revokePage.getCRLValidTo(), this.revokePage.getListOfExtsToAdd());
					actionMsg += " and CRL generated";
				}
				// A null attribute type means no directory attribute was picked, so the old
				// certificate is left in the entry.
				AttributeType attr = revokePage.getAttrTypeOfCertToRevoke();
				if (attr != null) {
					boolean success = SodiumCaUtil.removeCertificate(sodiumCa,attr,certToRekey,getShell());
					if (success)
						message += " The revoked certificate has been removed from the entry.";						
					else 
						message += " The revoked certificate could not be removed from the entry.";
				}
			}
			MessageDialog.openInformation(getShell(), "Certificate Re-Keyed", "Certificate for " + "\"" + this.certToRekey.getSubjectDN() + "\"" + actionMsg + " successfully. " + message);
			return true;
			
		} catch (CAException e) {
			MessageDialog.openError(getShell(), "Re-Key Error ", "Error while Re-Keying Certificate for " + certToRekey.getSubjectDN() +"\n" + e.getMessage());
		} catch (CADirOperationException e) {
			MessageDialog.openError(getShell(), "Directory Update Error","Error while updating the Certificate to the directory:"+e.getMessage());
		}
		catch (CryptoException e) {
			MessageDialog.openError(getShell(), "PKCS#12 Generation Error ", "Error while generating PKCS#12:"+e.getMessage());
		}
		return false;
	}	
	
	/**
	 * The three getters below hand the original certificate's extensions, subjectAltNames and
	 * subject DN to the pages through the parent wizard.
	 */
	@Override
	X509CryptoExtensions getCandidateExtensions() {
		return certToRekey.getExtensions();
	}


	@Override
	List<SubjectAltName> getCandidateSubjectAltNames() {
		return certToRekey.getSubjectAltNames();
	}

	@Override
	String getExistingSubjectDN() {
		return certToRekey.getSubjectDN();
	}
	/**
	 * Finish needs a chosen key and a complete PKCS#12 page, which in turn needs that page to be
	 * showing and a non-empty passphrase.
	 */
	@Override
	public boolean canFinish() {
		return keyOptsPage.getSSLKey() != null && idPage.isPageComplete();
	}
}
