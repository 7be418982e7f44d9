/*
 * A wizard page finds the directory entry matching the CA's subject DN and decides whether it can
 * hold the CA. Three composites share a StackLayout: one shows an existing PKI CA entry, one has a
 * browser for creating or choosing the entry, and one explains why nothing usable was found.
 * dirSessionUpdated must run each time the directory connection changes. It rebuilds the browsers
 * for the new session, picks the composite on top and sets page completeness. On Next, isAdd tells
 * a ConfigureCAWizard parent whether the CA entry does not exist yet.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAUtils;
import com.briritix.ca.browsers.CAEntryBrowser;
import com.briritix.ca.gui.CAImages;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.DITBrowser;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MatchingCAWizPage extends SodiumCAWizPage {

	private static String description = "This page is used to locate the entry "
			+ "in the directory corresponding to this CA ";

	private static String pageName = MatchingCAWizPage.class.getSimpleName();

	private Composite container;

	private Composite emptycomposite;

	private Composite matchingCAcomposite;

	private Composite createCAcomposite;

	private CAEntryBrowser createEntrybrowser;

	private DITBrowser browser;

	private StackLayout stackLayout = new StackLayout();

	/**
	 * Parsed once in createControl from the CA's subject and used by every later directory lookup.
	 */
	private DN caDn = null;
	
	private Composite stackComposite;
	
	/**
	 * True when the create branch found no entry at caDn, so that entry has to be added.
	 */
	private boolean isAdd = false;

	private VLabel cannotCreateEntryLbl;
	
	private VLabel matchingCALbl;
	
	private VLabel iconLabel;

	protected MatchingCAWizPage() {
		super(pageName);
		setTitle("Select an Entry for the CA");
		setDescription(description);
		setPageComplete(false);
	}

	/** {@inheritDoc} */
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);

		stackComposite = new Composite(container, SWT.NONE);
		stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
		stackComposite.setLayout(stackLayout);

		// composite stack which will be used if a matching entry is found 
		matchingCAcomposite = new Composite(stackComposite, SWT.NONE);
		matchingCAcomposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
		matchingCAcomposite.setLayout(new GridLayout());
		
	    Composite labelComposite =  new Composite(matchingCAcomposite, SWT.NONE);
	    labelComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,true, false));
	    labelComposite.setLayout(new GridLayout(2, false));

		iconLabel = new VLabel(labelComposite, SWT.NONE);
		iconLabel.setImage(CAImages.caIcon);
		
		matchingCALbl = new VLabel(labelComposite, SWT.WRAP);
		matchingCALbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,true, false));
		// Initial text; dirSessionUpdated rewrites it and the icon depending on whether the
		// matching entry is empty.
		matchingCALbl.setText("The following entry matches the CA's Subject DN "
				+ getParentWizard().sodiumCa.getSubject());

		// composite stack which will be used for creating a CA entry under this DN 
		createCAcomposite =  new Composite(stackComposite, SWT.NONE);
		createCAcomposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
		createCAcomposite.setLayout(new GridLayout());

		// composite stack which will be used when a matching entry is not found
		emptycomposite =  new Composite(stackComposite, SWT.NONE);
		emptycomposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
		emptycomposite.setLayout(new GridLayout());
		cannotCreateEntryLbl = new VLabel(emptycomposite, SWT.WRAP);
		cannotCreateEntryLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,true, false));
		cannotCreateEntryLbl.setText("");
		
		try{
			// dirSessionUpdated uses these widgets and caDn, so it needs createControl to have run
			// first.
			caDn = new DN(getParentWizard().sodiumCa.getSubject());
		}catch(DSAPIException e) {
			//This should not happen because sodiumCa.getSubject()
			//should return a valid DN		
		}	
	}

	void dirSessionUpdated(BriritixDirectorySession previousSession,BriritixDirectorySession session, String bindMessage ) {
		// Each new session starts incomplete; only the branches below can complete the page again.
		setPageComplete(false);
		setDescription(description);
		
		if (createEntrybrowser != null && !createEntrybrowser.isDisposed()) {
			// The entry browser from the previous session is undone and discarded, and isAdd is
			// cleared, because both belonged to that session.
			createEntrybrowser.undoLastOperation();
			createEntrybrowser.dispose();
			isAdd = false;
		}
		
		if(browser != null)
			browser.dispose();
		
		if (previousSession != null) {
			// The previous session is unbound only after the browsers built on it are gone.
			previousSession.unbind();
		}
		if (session == null) {
			setDescription("Connection to the DSA could not established");
			// With no session, the bind message plus a hint is shown and the page stays
			// incomplete.
			stackLayout.topControl = emptycomposite;
			
			String cannotCreateEntryString = "";
			if(bindMessage != null)
				cannotCreateEntryString = bindMessage ;
			cannotCreateEntryString += "\n\nPlease check the bind details and ensure the DSA is running for configuring the CA \"" + 
					getParentWizard().sodiumCa.getSubject() +"\"";
			cannotCreateEntryLbl.setText(cannotCreateEntryString);
			// These layout calls are needed for the StackLayout to show its new top control.
			emptycomposite.layout();
			stackComposite.layout();
			container.layout();
			return;
		}

		DSADITContentProvider contentProvider = new DSADITContentProvider(session,
				null, null, CAUtils.createCAEntryImageProvider(session));
		
		//create the DITBrowser for browsing to a new entry 
		createEntrybrowser = new CAEntryBrowser(createCAcomposite, SWT.NONE, contentProvider,new DN(),caDn);
		createEntrybrowser.forceDefaultsForCADn(caDn);
		createEntrybrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createEntrybrowser.setDNSelectionChangeListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				// Complete only when the user selects exactly caDn and that entry is a PKI CA;
				// selecting any other DN, such as its parent, leaves the page incomplete.
				setPageComplete(caDn != null && caDn.equals(createEntrybrowser.getSelection()) && createEntrybrowser.isSelectedPkiCA());
			}
		});
		
		browser = new DITBrowser(matchingCAcomposite, contentProvider, new DN(), false);
		browser.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));
		browser.setSelection(caDn);

		// Three cases: caDn is already a PKI CA; neither caDn nor a usable parent exists;
		// otherwise the entry can be created or converted in the create browser.
		if (CAUtils.isPkiCA(session, caDn)) {
			stackLayout.topControl = matchingCAcomposite;
			// The matching entry is only shown; its selection cannot be changed here.
			browser.setEnabled(false);
			boolean isEmpty = CAUtils.isPkiCAAndEmpty(session, caDn);
			if(!isEmpty) {
				matchingCALbl.setText("This entry already contains CA certificate so there " +
						"is a potential risk of overwriting it");
				iconLabel.setImage(CAImages.warnIcon);
			} else {
				matchingCALbl.setText("The following entry matches the CA's Subject DN "
						+ getParentWizard().sodiumCa.getSubject());
				iconLabel.setImage(CAImages.caIcon);
			}
			matchingCALbl.getParent().layout();			
			matchingCAcomposite.layout();
			// Complete when the PKI CA entry holds no CA certificate yet, or holds only this CA's
			// own certificate and CRL. Anything else in a non-empty entry shows a warning and blocks Next.
			setPageComplete(isEmpty || SodiumCaUtil.entryContainsExistingData(getParentWizard().sodiumCa, session) == null);
		} else if(!CAUtils.entryExists(session, caDn) &&
				(caDn.getParentDN() == null || caDn.getParentDN().isRootDN() ||
				    	!CAUtils.entryExists(session,caDn.getParentDN()))) {
			// Example: for caDn cn=CA,o=Example this branch runs when neither entry exists; a
			// missing single-RDN caDn, whose parent is the root, also lands here.
			setDescription("Unable to find the Parent entry for the CA");
			
			cannotCreateEntryLbl.setText("The directory does not contain an Entry corresponding to this " +
					"CA's DN \"" + caDn + "\" or its immediate parent \"" + caDn.getParentDN() + "\"." +
							" You need to create suitable entries in the directory, and then re-invoke this wizard.");
			stackLayout.topControl = emptycomposite;
		}else {
			// Reached when caDn exists but is not a PKI CA, or is missing under an existing
			// parent; only the missing case sets isAdd.
			stackLayout.topControl =  createCAcomposite;
			if(!CAUtils.entryExists(session, caDn)) {
				isAdd = true;
			}
			
		}	
		((Composite)stackLayout.topControl).layout();
		stackComposite.layout();
		container.layout();
	}

	@Override
	protected void nextButtonPressed() {
		if (!isCurrentPage()) {
			return;
		}
		// Only a ConfigureCAWizard receives isAdd; other parent wizards get no notification.
		if (getParentWizard() instanceof ConfigureCAWizard) {
			((ConfigureCAWizard) getParentWizard()).matchingEntryFound(isAdd);
		}
	}

}
