/*
 * Shows a certificate to be revoked and gathers the revocation details: a reason, whether to
 * generate a CRL, and that CRL's dates, signature algorithm and extensions. When the CA has a
 * directory session and the certificate is found in a directory entry, it also asks whether to
 * remove the certificate from that entry. createDialogArea builds the widgets and their listeners,
 * and buttonPressed copies the widget values into fields on OK, so the getters return defaults
 * after a cancel. getAttrTypeOfCertToRevoke combines the located attribute type with the removal
 * checkbox.
 */
package com.briritix.ca.dialogs;

import com.briritix.ca.CAUtils;
import com.briritix.ca.CAUtils.OPT_CA_EXTENSIONS;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.browsers.GenerateCrlComposite;
import com.briritix.ca.gui.CAImages;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CryptoUtils.REVOKE_REASON;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.AttributeType;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RevokeCertificateDialog extends Dialog {
	private static int modal = SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL;
	private boolean generateCRL;
	private Button generateCRLButton;
	private Combo reasonCombo;
	/**
	 * Index into the reason combo, which lists the REVOKE_REASON constants in declaration order.
	 */
	private int revocationReason;
	private Date validFrom;
	private Date validTo;
	private SSLCertificate certToRevoke;
	private String signatureAlgo;
	private SodiumCA sodiumCa;
	private AttributeType attrType;
	private boolean removeRevokedCert=false;
	private GenerateCrlComposite crlComposite;
	/**
	 * Filled only on OK, by testing every OPT_CA_EXTENSIONS constant; stays empty after a cancel.
	 */
	private List<OPT_CA_EXTENSIONS> extsToAdd=new ArrayList<OPT_CA_EXTENSIONS>();
	
	public RevokeCertificateDialog(Shell parentShell, SSLCertificate certToRevoke, SodiumCA sodiumCa) {
		super(parentShell);
		setShellStyle(getShellStyle() | modal);
		this.certToRevoke = certToRevoke;
		this.sodiumCa = sodiumCa;
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Read here rather than in the getters because super.buttonPressed closes the dialog
			// and disposes these widgets.
			revocationReason = reasonCombo.getSelectionIndex();
			generateCRL = generateCRLButton.getSelection();
			validFrom=crlComposite.getValidFrom();
			validTo=crlComposite.getValidTo();
			signatureAlgo=crlComposite.getSignatureAlgorithm();
			// Every enum constant is tested, not only the offered ones, so the result depends on
			// isExtSelected's answer for each constant.
			for(OPT_CA_EXTENSIONS type :	CAUtils.OPT_CA_EXTENSIONS.values())
				if(crlComposite.isExtSelected(type))
					extsToAdd.add(type);
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Revoke Certificate");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(2, false);
		composite.setLayout(gridLayout);
		
		Group certGroup = new Group(composite, SWT.BORDER);

		certGroup.setText("Certificate to Revoke"); 
		certGroup.setLayout(new GridLayout(2, false));
		certGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		String message = null;
		try {
			// Checked against the current time; only these two exceptions can arise. When the call
			// returns normally, message stays null and no warning row is added.
			certToRevoke.checkValidity();
		} catch (CertificateExpiredException cee) {
			message = "Note that this certificate has already expired"; 
		} catch (CertificateNotYetValidException cnye) {
			message = "Note that this certificate is not yet valid"; 
		}

		if (message!=null) {
			// The icon and the text fill the group's two columns as one row; the certificate
			// browser below spans both columns.
			VLabel iconLabel = new VLabel(certGroup, SWT.NONE);
			iconLabel.setImage(CAImages.warnIcon);
			VLabel messageLabel = new VLabel(certGroup, SWT.WRAP);
			messageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			messageLabel.setText(message);
		}

		BriritixCertificateBrowser browser = new BriritixCertificateBrowser(certGroup, SWT.NONE, false, true);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		browser.setCertificate(certToRevoke);

		Group detailsGroup = new Group(composite, SWT.BORDER);

		detailsGroup.setText("Revocation Details"); 
		detailsGroup.setLayout(new GridLayout(2, false));
		detailsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label reasonLabel = new VLabel(detailsGroup, SWT.WRAP);
		reasonLabel.setText("Revocation Reason"); 
		reasonCombo = new Combo(detailsGroup, SWT.READ_ONLY);
		reasonCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// Items are the enum names in declaration order, so a combo index equals the constant's
		// position in values(); for example, selecting the third item stores index 2. Index 0 is
		// selected by default.
		for (REVOKE_REASON reason : CryptoUtils.REVOKE_REASON.values()) {
			reasonCombo.add(reason.name());
		}
		// Shows every reason without a scroll bar.
		reasonCombo.setVisibleItemCount(reasonCombo.getItemCount());
		reasonCombo.select(0);

		generateCRLButton = new Button(detailsGroup, SWT.CHECK);
		generateCRLButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		generateCRLButton.setText("Generate a CRL"); 
		generateCRLButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only hides or shows the CRL settings; the dialog still reads them on OK either
				// way, and isGenerateCRLSelected tells the caller whether to use them.
				crlComposite.setVisible(generateCRLButton.getSelection());
			}
		});
		
		// The CRL settings are configured with the algorithm name of the CA's private key and the
		// extensions that CAUtils offers for this CA.
		crlComposite= new GenerateCrlComposite(detailsGroup, SWT.NONE,sodiumCa.getCAPrivateKey().getAlgorithm(),
				CAUtils.getListOfExtensionsToOffer(sodiumCa,true));
		crlComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		crlComposite.setChangeListener(new IChangeListener() {
			
			public void updateOccurred() {
				// Null while the dialog area is still being built, since JFace adds the button bar
				// afterwards.
				Button btn=getButton(IDialogConstants.OK_ID);
				if(btn!=null)
					btn.setEnabled(crlComposite.isValid());
			}
		});
		
		// Without a directory session the removal option is never shown and attrType stays null.
		if(sodiumCa.getDirSession()!=null)
		{
			attrType = SodiumCaUtil.doesThisCertComeFromDirEntry(certToRevoke, sodiumCa.getDirSession());
			if(attrType!=null) {
				final Button removeRevokeButton= new Button(detailsGroup,SWT.CHECK);
				removeRevokeButton.setText("Remove the revoked certificate from the directory entry"); 				
				removeRevokeButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));
				removeRevokeButton.addSelectionListener(new SelectionAdapter() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						RevokeCertificateDialog.this.removeRevokedCert=removeRevokeButton.getSelection();
					}
				});
				removeRevokeButton.setSelection(true);
				// setSelection fires no event in SWT, so the field is set by hand to match the
				// ticked default.
				removeRevokedCert=removeRevokeButton.getSelection();
			}
		}
		
		// Set last and, like the other selections made in code, fires no listener; the CRL
		// composite is already visible because SWT controls start out visible.
		generateCRLButton.setSelection(true);
		return composite;
	}

	public boolean isGenerateCRLSelected() {
		return generateCRL;
	}

	public REVOKE_REASON getReason() {		 
		// Turns the stored combo index back into a reason through CryptoUtils.getReasonCode; after
		// a cancel the index is still its default of 0.
		return CryptoUtils.getReasonCode(revocationReason);
	
	}

	public Date getValidFrom() 
	{
		return validFrom;
	}

	public Date getValidTo() 
	{
		return validTo;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgo;
	}

	public AttributeType getAttrTypeOfCertToRevoke() {
		// Null means no removal: either the box was unticked, or the certificate was not found in
		// a directory entry, or there was no directory session.
		if(removeRevokedCert==false)
			return null;
		return attrType;
	}

	public List<OPT_CA_EXTENSIONS> getListOfExtensionsToAdd() {
		return extsToAdd;
	}

}
