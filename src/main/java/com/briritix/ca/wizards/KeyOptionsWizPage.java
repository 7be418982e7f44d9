/*
 * A wizard page lets the user choose key algorithm, size and curve, and on Next generates a key
 * pair and asks the parent wizard to rebuild its certificate. The options of the last successful
 * key are stored, so pressing Next again with unchanged options reuses that key. getSSLKey exposes
 * the key to the wizard.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.KeyOptionsBrowser;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class KeyOptionsWizPage extends SodiumCAWizPage {

	static String pageName = KeyOptionsWizPage.class.getSimpleName();

	private KeyOptionsBrowser keyOptsBrowser;

	/**
	 * algo, keySize and ecCurve record the options of the key in sslKey; setting algo to null
	 * forces the next Next press to regenerate.
	 */
	private String algo;

	private int keySize;

	private String ecCurve;
	
	private SSLKey sslKey;

	protected KeyOptionsWizPage() {
		super(pageName);
		setTitle("Key Parameters");
		setDescription("Use this page to set parameters for the Key");
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);

		keyOptsBrowser = new KeyOptionsBrowser(container, SWT.NONE);
		keyOptsBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		completeOnSelection(keyOptsBrowser);
	}

	@Override
	public boolean isPageComplete() {
		// Incomplete only after a failed generation (see nextButtonPressed).
		return super.isPageComplete();
	}

	@Override
	protected void nextButtonPressed() {
		if (!isCurrentPage()) {
			return;
		}
		try {
			if (checkIfKeyOptionsChanged()) {
				// Only generate the key when something changes
				sslKey = CryptoUtils.generateKeys(keyOptsBrowser.getAlgorithm(),keyOptsBrowser.getKeySize(),keyOptsBrowser.getEcCurve());
				// The options are recorded only after generateKeys succeeds. After a failure the
				// stored values still describe the previous key, so the next Next press tries
				// again; a failed certificate clears them below for the same reason.
				algo = keyOptsBrowser.getAlgorithm();
				keySize = keyOptsBrowser.getKeySize();
				ecCurve = keyOptsBrowser.getEcCurve();
				getParentWizard().generateCertificate();
			}
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Key Generation Error"," Error while generating the SSL Key.\n" + e.getMessage());
			// The key was not created, so the stored options are untouched and sslKey still holds
			// the previous key, if any.
			setPageComplete(false);
		}catch (CAException e) {
			MessageDialog.openError(getShell(), "Key Generation Error"," Error while generating the SSL Key.\n" + e.getMessage());
			// The key succeeded but the certificate failed; clearing algo makes
			// checkIfKeyOptionsChanged report a change on the next press.
			algo = null;
			setPageComplete(false);
		}
	}
	
	SSLKey getSSLKey() {
		return sslKey;
	}
	
	/**
	 * True when no key exists yet or any option differs from the recorded ones; for example, a key
	 * made with RSA 2048 while the browser now shows RSA 4096 returns true.
	 */
	private boolean checkIfKeyOptionsChanged() {
		if (sslKey == null) {
			return true;
		}
		if (getAlgorithm().equals(algo) && getKeySize() == keySize && BriritixUtil.checkEqualsWhenNull(getEcCurve(), ecCurve)) {
			return false;
		}
		return true;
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


}
