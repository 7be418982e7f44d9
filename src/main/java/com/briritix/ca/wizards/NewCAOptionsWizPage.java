/*
 * A wizard page collects the new CA's subject DN, key options and subject alternative names. The
 * subject field validates each edit as a DN and drives page completeness, and setSubject decides
 * whether that field is editable or fixed to a given value. On Next a key pair is generated when
 * the key options changed since the last success, and the parent wizard then regenerates its
 * certificate. getSSLKey, getSubject and getX509Extensions expose the results.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.KeyOptionsBrowser;
import com.briritix.x509gui.widgets.SubjectAltNamesComposite;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewCAOptionsWizPage extends SodiumCAWizPage {

	static String pageName = NewCAOptionsWizPage.class.getSimpleName();

	private KeyOptionsBrowser keyOptsBrowser;

	private Text subjectTxt;

	/**
	 * Null whenever the text is blank or not a valid DN; otherwise the exact text as typed.
	 */
	protected String subject;

	private SubjectAltNamesComposite altNameComposite;

	/**
	 * algo, keySize and ecCurve record the options of the key held in sslKey.
	 */
	private String algo;

	private int keySize;

	private String ecCurve;
	
	private SSLKey sslKey;

	protected NewCAOptionsWizPage() {
		super(pageName);
		setTitle("Set Key type, Subject and Subject Alternative Names");
		setDescription("Use this page to set Key type, Subject and Subject Alternative Names for the CA");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);

		// Text field for the subject; only editable when setSubject allows it
		Composite cmnComposite = new Composite(container,SWT.NONE);
		cmnComposite.setLayout(new GridLayout(2, false));
		cmnComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		VLabel subjectLbl = new VLabel(cmnComposite, SWT.NONE);
		subjectLbl.setText("Subject DN");
		subjectTxt = new Text(cmnComposite, SWT.BORDER);
		subjectTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		subjectTxt.addModifyListener(new ModifyListener() {
			
				public void modifyText(ModifyEvent e) {
					boolean showError = false;
					String tooltip = null;
					try {
						// Blank input, including spaces only, clears the subject without marking
						// the field as an error.
						if (subjectTxt.getText().trim().equals("")) {
							subject = null;
							setPageComplete(false);
						} else {
							// Parsed only to validate; the stored subject is the raw text, not a
							// normalised DN.
							new DN(subjectTxt.getText());
							subject = subjectTxt.getText();
							tooltip = subject;
							setPageComplete(true);
						}
					} catch (BadDNException e1) {
						subject = null;
						showError = true;
						tooltip = "Invalid value for Subject DN";
						setPageComplete(false);
					}
					SWTUtil.showErrorColors(subjectTxt, showError, false);
					subjectTxt.setToolTipText(tooltip);
				}
		});
		// Read-only until setSubject is called with isFixed false.
		subjectTxt.setEditable(false);
		keyOptsBrowser = new KeyOptionsBrowser(container, SWT.NONE);
		keyOptsBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		completeOnSelection(keyOptsBrowser);

		VLabel subAltNameLbl = new VLabel(container, SWT.WRAP);
		subAltNameLbl.setText("Add SubjectAltNames for the CA");
		subAltNameLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		altNameComposite = new SubjectAltNamesComposite(container,SWT.BORDER);
		altNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	@Override
	public boolean isPageComplete() {
		// A blank or invalid DN blocks Next, and so does a failed generation until the subject or
		// a key option is set again.
		return subject != null && super.isPageComplete();
	}

	private boolean checkIfKeyOptionsChanged() {
		if (sslKey == null) {
			return true;
		}
		// Example: after an EC key on one curve, picking another curve with the same algorithm and
		// size returns true and a new key is made.
		if (getAlgorithm().equals(algo) && getKeySize() == keySize && BriritixUtil.checkEqualsWhenNull(getEcCurve(), ecCurve)) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void nextButtonPressed() {
		if (!isCurrentPage()) {
			return;
		}
		try {
			// The key is regenerated only when algorithm, size or curve changed since the last
			// successful generation, and the certificate is then rebuilt. A failed certificate
			// clears the recorded options, so the next Next press tries again.
			if (checkIfKeyOptionsChanged()) {
				// Only generate the key when something changes
				sslKey = CryptoUtils.generateKeys(keyOptsBrowser.getAlgorithm(),keyOptsBrowser.getKeySize(),keyOptsBrowser.getEcCurve());
				algo = keyOptsBrowser.getAlgorithm();
				keySize = keyOptsBrowser.getKeySize();
				ecCurve = keyOptsBrowser.getEcCurve();
				getParentWizard().generateCertificate();
			}
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Key Generation Error"," Error while generating the SSL Key.\n" + e.getMessage());
			// The key failed, so the recorded options still describe the previous key and sslKey
			// keeps it.
			setPageComplete(false);
		}catch (CAException e) {
			MessageDialog.openError(getShell(), "Key Generation Error"," Error while generating the SSL Key.\n" + e.getMessage());
			// The certificate failed after the key was made; clearing algo makes the next Next
			// press regenerate both.
			algo = null;
			setPageComplete(false);
		}
	}

	SSLKey getSSLKey() {
		return sslKey;
	}
	


	public String getEcCurve() {
		return keyOptsBrowser.getEcCurve();
	}

	String getAlgorithm() {
		return keyOptsBrowser.getAlgorithm();
	}

	int getKeySize() {
		return keyOptsBrowser.getKeySize();
	}

	/**
	 * 
	 * @param isFixed true when the Subject is fixed and must not be edited
	 * @param s  Subject
	 */
	void setSubject(boolean isFixed, String s) {
		// Fixed: the field is locked and filled with s, or emptied when s is null; setting the
		// text goes through the modify listener, which re-validates it, so an invalid s ends with
		// subject null.
		if (isFixed) {
			subjectTxt.setEditable(false);
			subject = s;
			if (subject != null) {
				subjectTxt.setText(subject);
			} else {
				subjectTxt.setText("");
			}
		} else {
			// Not fixed: only the field becomes editable, and subject keeps its current value
			// until the user edits the text.
			subjectTxt.setEditable(true);
		}
	}

	public String getSubject() {
		return subject;
	}

	List<Extension> getX509Extensions() {
		// Returns an empty list when no names were entered or the extension could not be built;
		// that error is only logged.
		List<Extension> x509Extensions = new ArrayList<Extension>();
		try {
			List names = altNameComposite.getSubjectAltNames();
			if (names != null && names.size() > 0) {
				x509Extensions
						.add(CryptoUtils.generateSubjectAltNameExt(names));
			}
		} catch (CryptoException e) {
			logger.warning("Error while adding SubjectAltName extension: " + e.getMessage());
		}
		return x509Extensions;
	}

}
