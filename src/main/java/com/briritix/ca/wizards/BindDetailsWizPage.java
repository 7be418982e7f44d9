/*
 * Collects the directory address, bind DN and password that the CA uses to connect to the
 * directory. createControl fills a BindDetailsBrowser either from the parent wizard's existing
 * sodiumCa or, when there is none, from an address on the local host at port 19999. Each update
 * from the browser recomputes completion through isPageComplete. getNextPage sends a NewCAWizard
 * that has no available CA entries straight to the entry creation page. The three getters pass the
 * browser's current values on to the wizard.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.SodiumCA;
import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.widgets.BindDetailsBrowser;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.util.Briritix;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for Bind Details.
 */
public class BindDetailsWizPage extends SodiumCAWizPage {
	private static String pageName = BindDetailsWizPage.class.getSimpleName(); 
	// the Bind Details Browser.
	private BindDetailsBrowser bindDetailsBrowser;
	
	/**
	 * Constructor for Bind Details Page.
	 */
	protected BindDetailsWizPage() {
		super(pageName);
		setTitle("Set Bind Details for the CA");
		setDescription("Briritix recommends that you configure the CA to work with a directory. "
				+ "Use this page to set Bind details for connecting the CA to the directory.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);

		// For an existing CA, its stored address, DN and password fill the browser; otherwise only
		// an address is filled and the DN and password stay null.
		SodiumCA sodiumCa = getParentWizard().sodiumCa;
		
		BindProfileAddress initialAddress = null;
		DN initialBindDn = null;
		String initialBindPassword = null;
		
		if (sodiumCa != null) {
			initialAddress = sodiumCa.getCaDirBindAddress();
			initialBindDn = sodiumCa.getCaBindDn();
			initialBindPassword = sodiumCa.getBindPassword();
		} else {
			String localhostName = Briritix.getBestLocalhostname();
			try {
				// Only the host name varies in this address string, so a parse failure is thrown
				// as unexpected instead of being shown to the user.
				PresentationAddress presentationAddress = new PresentationAddress("URI+0000+URL+itot://" + localhostName + ":19999");
				initialAddress = new BindProfileAddress(presentationAddress);
			} catch (BadValueException e) {
				throw logger.unexpected(e);
			} catch (BadSyntaxException e) {
				throw logger.unexpected(e);
			}
		}
		
		bindDetailsBrowser = new BindDetailsBrowser(container,
													SWT.NONE,
													true,
													initialAddress,
													initialBindDn,
													initialBindPassword);
		bindDetailsBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));		
		bindDetailsBrowser.addUpdateListener(new UpdateListener() {
			public void updated(boolean changed) {
				// Feeding isPageComplete back in keeps the wizard buttons in step with each edit
				// made in the browser.
				setPageComplete(isPageComplete());
			}
		});
		setPageComplete(isPageComplete());
	}
	
	@Override
	public boolean isPageComplete() {
		// All three values must be non-null; only null is checked, so an empty password string
		// still counts as present.
		if (bindDetailsBrowser.getBindProfileAddress() != null &&
				bindDetailsBrowser.getBindDn() != null &&
				bindDetailsBrowser.getPassword() != null) {
			return true;
		}
		return false;
	}

	@Override
	public IWizardPage getNextPage() {
		if (getParentWizard() instanceof NewCAWizard) {
			NewCAWizard newCAWiz = (NewCAWizard)getParentWizard();
			// With no available CA entries, navigation skips the default next page and goes to
			// entry creation; a null list and an empty list are handled the same way.
			if (newCAWiz.availableCas == null || newCAWiz.availableCas.size() == 0) {
				return getParentWizard().getPage(CreateCaEntryCAWizPage.pageName);
			}
		}
		
		return super.getNextPage();
	}
	
	/**
	 * The BindProfileAddress.
	 * @return the Bind Profile Address entered on this page.
	 */
	BindProfileAddress getBindProfileAddress() {
		// Reads the browser on each call, so the result follows the latest edit on the page.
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
