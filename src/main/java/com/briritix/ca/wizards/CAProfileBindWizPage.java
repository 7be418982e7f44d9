package com.briritix.ca.wizards;

import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapigui.widgets.BindDetailsBrowser;
import com.briritix.dsapigui.widgets.UpdateListener;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The Bind details Wizard Page for CA Profile.
 */
public class CAProfileBindWizPage extends WizardPage {
	private static String pageName = CAProfileBindWizPage.class.getSimpleName();
	// SodiumCA Profile for which the bind details would be specified.
	private SodiumCAProfile caProfile; 
	// the browser which allows bind details to be set.
	private BindDetailsBrowser bindDetailsBrowser; 

	/**
	 * Constructor for the CA Profile Bind Wizard Page.
	 * @param caProfile the CA Profile.
	 */
	protected CAProfileBindWizPage(SodiumCAProfile caProfile) {
		super(pageName);
		setTitle("Sodium CA Bind Details");
		setDescription("Set the bind details for configuring Sodium CA to work with the Directory");
		this.caProfile = caProfile;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		setControl(container);
	
		BindProfileAddress address = null;
		DN bindDn = null;
		String password = null;
		// With no profile, the browser starts with no address, bind DN or password.
		if (caProfile != null) {
			address = caProfile.getBindProfileAddress();
			bindDn = caProfile.getBindDN();
			// The stored password is read only when the profile list has a passphrase; otherwise
			// it stays null.
			if (SodiumCAProfileList.hasPassphrase()) {
				password = caProfile.getBindPassword();
			}
		}
		// The same passphrase flag is passed to the browser.
		bindDetailsBrowser = new BindDetailsBrowser(container,
													SWT.NONE,
													SodiumCAProfileList.hasPassphrase(),
													address,
													bindDn,
													password);
		bindDetailsBrowser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));
		bindDetailsBrowser.addUpdateListener(new UpdateListener() {
			public void updated(boolean changed) {
				// Completeness is left to the browser's own check, rather than testing each value
				// separately.
				setPageComplete(bindDetailsBrowser.areBindDetailsComplete());
			}
		});

		// Set the starting state from the initial values before any edit is made.
		setPageComplete(bindDetailsBrowser.areBindDetailsComplete());
	}
	
	/**
	 * The BindProfileAddress.
	 * @return the Bind Profile Address entered on this page.
	 */
	BindProfileAddress getBindProfileAddress() {
		return bindDetailsBrowser.getBindProfileAddress();
	}
	
	/**
	 * The Bind DN.
	 * @return the Bind DN entered on this page.
	 */
	DN getBindDn() {
		return bindDetailsBrowser.getBindDn();
	}
	
	/**
	 * The Bind Password.
	 * @return the Bind Password entered on this page.
	 */
	String getBindPassword() {
		return bindDetailsBrowser.getPassword();
	}
}
