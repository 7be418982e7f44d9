/*
 * Collects the revocation reason, whether to generate a CRL along with its validity, signature
 * algorithm and extensions, and whether to remove the revoked certificate from its directory
 * entry. The parent wizard reads each choice through the public and package-private getters. The
 * removal option appears only when the CA has a directory session and SodiumCaUtil finds that the
 * certificate came from a directory entry. Pressing Next while this page is current asks the
 * parent wizard to generate the certificate, and a CAException is shown in an error dialog.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.CAUtils.OPT_CA_EXTENSIONS;
import com.briritix.ca.browsers.GenerateCrlComposite;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CryptoUtils.REVOKE_REASON;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.AttributeType;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;

import java.util.ArrayList;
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

public class RevokeCertWizPage extends SodiumCAWizPage {

	/**
	 * Reference to the Combo widget
	 */
	private Combo reasonCombo;
	/**
	 * Reference to Generate CRL Check button
	 */
	private Button generateCRLButton;
	/**
	 * Reference to GenerateCrlComposite
	 */
	private GenerateCrlComposite crlComposite;
	
	/**
	 * Reference to Page Name
	 */
	private static String pageName=RevokeCertWizPage.class.getSimpleName();
	/**
	 * Reference to SSLCertificate , which is going to be revoked
	 */
	private SSLCertificate certToRevoke;
	/**
	 * Reference to AttributeType , from which this certificate is coming from
	 */
	private AttributeType attrType;
	/**
	 * Do we need to remove the revoked certificate from DirentoryEntry ?
	 */
	private boolean removeRevokedCert=false;
	
	/**
	 * Reference to List of Extensions , which can be offered to the user
	 */
	private List<OPT_CA_EXTENSIONS> listOfExtensionsToOffer;
	
	protected RevokeCertWizPage(SSLCertificate certToRevoke) {
		super(pageName);
		setTitle("Choose to Revoke existing Certificate and generate CRL");
		setDescription("Use this page to revoke the existing Certificate and optionally generate CRL");
		this.certToRevoke=certToRevoke;
	}

	@Override
	public void createControl(Composite parent) {
		Composite c=new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout());
		setControl(c);
		Composite mainC=new Composite(c, SWT.BORDER);
		mainC.setLayout(new GridLayout(2, false));
		mainC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		VLabel reasonLabel=new VLabel(mainC, SWT.WRAP);
		reasonLabel.setText("Revocation Reason");
		reasonCombo=new Combo(mainC, SWT.READ_ONLY);
		reasonCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		for (REVOKE_REASON r:CryptoUtils.REVOKE_REASON.values()) {
			// Items are added in enum order, so each combo index equals the reason's ordinal.
			// getReason depends on this when it passes the selection index to
			// CryptoUtils.getReasonCode.
			reasonCombo.add(r.name());
		}
		// Sizes the drop-down so that all reasons show without scrolling.
		reasonCombo.setVisibleItemCount(reasonCombo.getItemCount());
		// The default reason is superseded.
		reasonCombo.select(CryptoUtils.REVOKE_REASON.superseded.ordinal());
		
		generateCRLButton=new Button(mainC, SWT.CHECK);
		generateCRLButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		generateCRLButton.setText("Generate a CRL");
		generateCRLButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The CRL options show or hide with the checkbox when the user clicks it. The
				// programmatic setSelection at the end of createControl does not fire this
				// listener.
				crlComposite.setVisible(generateCRLButton.getSelection());
			}
		});
		listOfExtensionsToOffer=CAUtils.getListOfExtensionsToOffer(getParentWizard().sodiumCa,true);
		// The composite receives the CA private key's algorithm name together with the extensions
		// offered by CAUtils for this CA.
		crlComposite=new GenerateCrlComposite(mainC, SWT.NONE, getParentWizard().sodiumCa.getCAPrivateKey().getAlgorithm(), listOfExtensionsToOffer);
		crlComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		crlComposite.setChangeListener(new IChangeListener() {
			@Override
			public void updateOccurred() {
				// Page completeness here depends only on the CRL composite being valid, not on the
				// reason or the checkboxes.
				setPageComplete(crlComposite.isValid());
			}
		});
		// check whether our environment is having DS ?
		if (getParentWizard().sodiumCa.getDirSession()!=null) {
			// A null result means the certificate was not found in a directory entry. In that case
			// no removal checkbox is created and removeRevokedCert stays false.
			attrType=SodiumCaUtil.doesThisCertComeFromDirEntry(certToRevoke, getParentWizard().sodiumCa.getDirSession());
			if (attrType!=null) {
				final Button removeRevokeButton=new Button(mainC, SWT.CHECK);
				removeRevokeButton.setText("Remove the revoked certificate from the directory entry");
				removeRevokeButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
				removeRevokeButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						removeRevokedCert=removeRevokeButton.getSelection();
					}
				});
				removeRevokeButton.setSelection(true);
				// Copies the initial state by hand because setSelection does not fire the
				// selection listener.
				removeRevokedCert=removeRevokeButton.getSelection();
			}
		}
		generateCRLButton.setSelection(true);

	}
	
	public boolean isGenerateCRLSelected() {
		return generateCRLButton.getSelection();
	}
	
	public List<OPT_CA_EXTENSIONS> getListOfExtsToAdd() {
		// Builds a fresh list each time. It is empty when no extensions were offered or none are
		// ticked in the composite.
		List<OPT_CA_EXTENSIONS> l=new ArrayList<CAUtils.OPT_CA_EXTENSIONS>();
		if (listOfExtensionsToOffer!=null) {
			for (OPT_CA_EXTENSIONS EXT:listOfExtensionsToOffer) {
				if (crlComposite.isExtSelected(EXT)) {
					l.add(EXT);
				}
			}
		}
		return l;
	}
	
	public REVOKE_REASON getReason() {
		return CryptoUtils.getReasonCode(reasonCombo.getSelectionIndex());
	}
	
	public Date getCRLValidTo() {
		return crlComposite.getValidTo();
	}

	public Date getCRLValidFrom() {
		return crlComposite.getValidFrom();
	}


	@Override
	protected void nextButtonPressed() {
		// Generation happens only when this page is the one showing. A success returns at once.
		if (isCurrentPage()) {
			try {
				getParentWizard().generateCertificate();
				return;
			} catch (CAException e) {
				MessageDialog.openError(getShell(), "Certificate Generation Error ","Error while generating Certificate \n"+e.getMessage());
			}
		}
	}
	
	String getCRLSignatureAlgorithm() {
		return crlComposite.getSignatureAlgorithm();
	}
	
	AttributeType getAttrTypeOfCertToRevoke() {
		// Returns null unless removal was requested, even when the certificate came from an entry.
		if (!this.removeRevokedCert) {
			// this will convey to Wiz , that user has requested not to remove the revoked Cert
			return null;
		}
		return attrType;
	}

}
