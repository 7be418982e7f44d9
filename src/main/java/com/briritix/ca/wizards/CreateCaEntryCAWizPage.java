/*
 * Wizard page that lets the user pick or create the directory entry for a new CA by browsing the
 * directory tree of the current session. A StackLayout switches between a browser panel and a
 * no-connection notice. createControl builds both, and dirSessionUpdated, which relies on
 * createControl having run, chooses which one is on top and rebuilds the browser for each session
 * it is given. Selection changes in the browser update an icon, a message and page completion, and
 * nextButtonPressed hands the selected DN to a NewCAWizard parent.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAUtils;
import com.briritix.ca.browsers.CAEntryBrowser;
import com.briritix.ca.gui.CAImages;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CreateCaEntryCAWizPage extends SodiumCAWizPage {

	private static String description = "Use this page to select an Entry for the Certificate Authority";
	/**
	 * Shown above the browser; the objectClass name in it comes from CAUtils.pkiCaOC.
	 */
	private final String infoAboutCreation = "Choose a suitable location for the CA.  "
			+ "Use \"Add\" to create a new entry below the selected entry, or "
			+ "\"Promote\" to add the \""
			+ CAUtils.pkiCaOC
			+ "\" objectClass to the"
			+ " selected entry.";	
	static String pageName = CreateCaEntryCAWizPage.class.getSimpleName();
	private Composite noConnectioncomposite;
	private Composite createCAcomposite;
	private CAEntryBrowser createEntrybrowser;
	private StackLayout stackLayout;
	private VLabel iconLabel;
	private VLabel infoLabel;
	private Composite container;
	private Composite browserComposite;
		
	protected CreateCaEntryCAWizPage() {
		super(pageName);		
		super.setTitle("Select an Entry for the CA");
		super.setDescription(description);
		// Completion stays false until a selection in the browser passes the
		// isSelectedPkiCAAndEmpty check.
		setPageComplete(false);
		// Created here rather than in createControl because dirSessionUpdated switches its
		// topControl.
		stackLayout = new StackLayout();
	}
	
	public void createControl(Composite parent) {
		container = new Composite(parent,SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(container);
		
		Composite stackComposite = new Composite(container,SWT.NONE);
		stackComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		stackComposite.setLayout(stackLayout);
		
		
		createCAcomposite = new Composite(stackComposite,SWT.NONE);
		createCAcomposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createCAcomposite.setLayout(new GridLayout());
		
		Composite iconPart = new Composite(createCAcomposite,SWT.NONE);
		iconPart.setLayout(new GridLayout(2,false));
		iconPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		String iconLegend = "Existing \""+CAUtils.pkiCaOC+"\" objects are shown with the icon:";		
		VLabel infoAboutCreationLbl = new VLabel(iconPart,SWT.WRAP);
		infoAboutCreationLbl.setText(infoAboutCreation);
		// Spans both columns of iconPart so the legend text and the icon share the row beneath it.
		infoAboutCreationLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,2,1));
		
		VLabel iconLegendLabel = new VLabel(iconPart,SWT.NONE);
		iconLegendLabel.setText(iconLegend);		
		
		VLabel caIconLabel = new VLabel(iconPart,SWT.NONE);
		caIconLabel.setImage(CAImages.caIcon);
		
		// Empty until dirSessionUpdated places a CAEntryBrowser in it.
		browserComposite = new Composite(createCAcomposite,SWT.NONE);
		browserComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		browserComposite.setLayout(new GridLayout());
		
		Composite infoComp = new Composite(createCAcomposite, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
		// Reserves the height of three character rows for the status message.
		layoutData.heightHint = SWTUtil.convertHeightInCharsToPixels(infoComp, 3);		
		infoComp.setLayoutData(layoutData);
		infoComp.setLayout(new GridLayout(2,false));
		iconLabel = new VLabel(infoComp,SWT.NONE);
		iconLabel.setImage(CAImages.caIcon);
		
		infoLabel = new VLabel(infoComp, SWT.WRAP);
		infoLabel.setText("Select an entry that will represent this CA");
		infoLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		// Second child of the stack; it becomes topControl when dirSessionUpdated receives a null
		// session.
		noConnectioncomposite = new Composite(stackComposite,SWT.NONE);
		noConnectioncomposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		noConnectioncomposite.setLayout(new GridLayout());
		Label noDsaLabel = new VLabel(noConnectioncomposite,SWT.WRAP);
		noDsaLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		noDsaLabel.setText("The wizard could not connect to the DSA for the given Bind Details. Please check the Bind Details and ensure that the DSA is running for the configuring the CA.");
	}

	void dirSessionUpdated(BriritixDirectorySession oldDs,BriritixDirectorySession ds) {
		// Page state and messages are reset first, so a new or failed session never leaves an
		// earlier selection marked complete.
		setPageComplete(false);
		setDescription(description);
		iconLabel.setImage(CAImages.caIcon);
		infoLabel.setText("Select an entry that will represent this CA");
		
		// The previous browser is emptied, undoLastOperation is called on it and it is disposed
		// before any new one is built.
		if (SWTUtil.isWidgetThere(createEntrybrowser)) {
			SWTUtil.removeAllChildren(createEntrybrowser);
			createEntrybrowser.undoLastOperation();
			createEntrybrowser.dispose();
		}
				
		// The old session is unbound here whether or not a new one is supplied.
		if (oldDs != null) 
			oldDs.unbind();
		if (ds == null) {
			setDescription("Connection to the DSA could not established");
			stackLayout.topControl = noConnectioncomposite;
			noConnectioncomposite.getParent().layout();
			return;
		} 
		
		// Both the content provider and the entry icons come from the new session.
		DSADITContentProvider provider = new DSADITContentProvider(ds, null, null, CAUtils.createCAEntryImageProvider(ds));
		createEntrybrowser = new CAEntryBrowser(browserComposite,SWT.NONE,provider,new DN(),null);
		createEntrybrowser.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true, true));
		createEntrybrowser.layout();
		browserComposite.layout();		
		iconLabel.setImage(CAImages.caIcon);
		infoLabel.setText("Select an entry that will represent this CA");
		infoLabel.getParent().layout();
		
		// Three cases: an entry that is not a pkiCA, a pkiCA entry that fails the empty check, or
		// a usable entry; only the last shows the CA icon.
		createEntrybrowser.setDNSelectionChangeListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						boolean isPkiCa = createEntrybrowser.isSelectedPkiCA();
						boolean isPkiCaAndEmpty = createEntrybrowser.isSelectedPkiCAAndEmpty();
						if (!isPkiCa) {
							iconLabel.setImage(CAImages.warnIcon);
							infoLabel.setText("This entry is not suitable for representing a CA. Either add a suitable entry below it or promote it to represent the CA's entry");
						} else if (!isPkiCaAndEmpty) {
							iconLabel.setImage(CAImages.warnIcon);
							infoLabel.setText("This entry already contains CA certificate so there is a potential risk of overwriting it. You can add a new entry below to represent the CA's entry");
						} else {
							iconLabel.setImage(CAImages.caIcon);
							infoLabel.setText("Select "+ createEntrybrowser.getSelection() + " to represent the CA's entry");
						}
						infoLabel.getParent().layout();
						browserComposite.layout();
						// Completion follows isSelectedPkiCAAndEmpty alone, so only an entry
						// passing that check marks the page complete.
						setPageComplete(isPkiCaAndEmpty);
					}					
				});
		stackLayout.topControl = createCAcomposite;
		createCAcomposite.getParent().layout();
		// layout(true,true) lays out all descendants so the swapped-in panel and the new browser
		// get sized.
		container.layout(true,true);
	}

	@Override
	protected void nextButtonPressed() {
		// The hook acts only while this page is current.
		if (!isCurrentPage())
			return;
		// Skipped when no browser exists or it was disposed after a failed connection, or when the
		// parent is not a NewCAWizard; the DN is passed as a string together with isEntryAdded.
		if (createEntrybrowser != null && !createEntrybrowser.isDisposed() && (getParentWizard() instanceof NewCAWizard)) {
			((NewCAWizard)getParentWizard()).caEntrySelected(createEntrybrowser.getSelection().toString(),createEntrybrowser.isEntryAdded());
		}		
	}
	
}
