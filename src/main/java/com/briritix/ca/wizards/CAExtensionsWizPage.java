package com.briritix.ca.wizards;

import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.x509gui.widgets.BasicConstraintsComposite;
import com.briritix.x509gui.widgets.KeyUsageComposite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The Extensions Wizard page.
 */
public class CAExtensionsWizPage extends SodiumCAWizPage {
	private static String pageName = CAExtensionsWizPage.class.getSimpleName();
	// the CA Basic Constraints Extension composite.
	private BasicConstraintsComposite basicConstrainsComp;
	// the CA Key Usage Extension composite.
	private KeyUsageComposite keyUsageComp;
	// the algorithm of this CA Certificate's Key.
	private String keyAlgorithm = "RSA";

	/**
	 * Constructor for the Extensions Wizard page.
	 */
	protected CAExtensionsWizPage(String algorithm) {
		super(pageName);
		setTitle("Set Basic Constraints and KeyUsage Extension");
		setDescription("Use this page to set the Basic Constraints and KeyUsage extensions for CA");
		// Replaces the "RSA" default with the caller's algorithm.
		keyAlgorithm = algorithm;
	}		
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);
		
		keyUsageComp = new KeyUsageComposite(container, SWT.NONE, keyAlgorithm, true);
		keyUsageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		keyUsageComp.addModifyListener(new ModifyListener() { // we need this to validate the wizard page depending on contents
			public void modifyText(ModifyEvent e) {
				setPageComplete(isPageComplete());
			}
		});

		// the cA flag is set by default, as this is a CA certificate
		basicConstrainsComp = new BasicConstraintsComposite(container, SWT.NONE, new BasicConstraints(true));
		basicConstrainsComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Only refreshes the wizard buttons; the overridden isPageComplete decides whether the
		// page is really complete.
		setPageComplete(true);
	}

	/**
	 * The list of x509 Extensions.
	 * @return the List of x509 Extensions as built out of the selections.
	 */
	List<Extension> getX509Extensions() {
		// Key usage is added first and basic constraints second; both are marked critical.
		List<Extension> result = new ArrayList<Extension>();
		
		try {
			KeyUsage keyUsage = keyUsageComp.getKeyUsage();
			if (keyUsage != null) {
				// The DER encoding of the key usage is wrapped in an octet string to form the
				// extension value.
				Extension keyUsageExtension = new Extension(Extension.keyUsage, true, new DEROctetString(keyUsage));
				result.add(keyUsageExtension);
			}
		} catch (IOException e) {
			// A failure drops only this extension and is logged; the result may end up with one
			// entry or none.
			logger.warning("Error while adding Key Usage extension: " + e.getMessage());
		}
		
		try {
			BasicConstraints basicConstrains = basicConstrainsComp.getBasicConstraints();
			if (basicConstrains != null) {
				Extension basicConstraintsExtension = new Extension(Extension.basicConstraints, true, new DEROctetString(basicConstrains));
				result.add(basicConstraintsExtension);
			}
		} catch (IOException e) {
			logger.warning("Error while adding Basic Constraints extension: " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Sets the Algorithm for KeyUsage extension.
	 * @param algorithm the Algorithm.
	 */
	void setAlgorithm(String algorithm) {
		keyAlgorithm = algorithm;
		// keyUsageComp exists only after createControl, so this must not be called before the page
		// is built.
		keyUsageComp.algorithmAndTypeChange(keyAlgorithm, true, false);		
	}

	@Override
	public boolean isPageComplete() {
		// Without any key usage selected the page is incomplete.
		if (keyUsageComp.getKeyUsage() == null) return false;
		// The keyCertSign bit must be set, since a CA certificate signs other certificates; other
		// bits may be on or off.
		return (keyUsageComp.getKeyUsage().intValue() & X509CryptoExtensions.KEYUSAGE.KEY_CERT_SIGN.getVal())
				== X509CryptoExtensions.KEYUSAGE.KEY_CERT_SIGN.getVal();
	}
}
