/*
 * Shows the CA's directory as a tree beside a details area for the selected entry, with buttons to
 * generate an X.509 identity or issue a cross certificate for it. Selecting a tree node calls
 * displayCurrentEntry, which reads the entry in a background task and passes it to displayEntry on
 * the foreground, where the details are shown and the button states are set. The field
 * currentEntry holds the entry being shown; the button handlers, caModified and displayEntry all
 * read it. Whenever the shown DN matches this CA's subject DN, displayThisCAsEntry is used
 * instead, so that this CA's own entry gets its own component map and both buttons off.
 */
package com.briritix.ca.view;

import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.browsers.AdditionalDetailsCreatable;
import com.briritix.ca.browsers.PkiDirEntryDisplayArea;
import com.briritix.ca.gui.CAImages;
import com.briritix.ca.gui.SodiumCaApp;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.ca.wizards.GenerateP12Wizard;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.DSapi;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.GenericEntry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.widgets.DITBrowser;
import com.briritix.dsapigui.widgets.DITContentProvider;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.MultiWindow;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class DirectoryBrowseView extends SodiumCaBaseView {
	private DITBrowser browserTree;
	private PkiDirEntryDisplayArea entryDisplayArea;
	private Label infoLabel;
	private Button generateP12Button;
	private Button issueCrossCertButton;
	private Combo viewTypeCombo;
	
	/**
	 * Entry whose details are on screen; it is null before anything is shown, or when the last
	 * read or this CA's entry produced nothing, and the two buttons' handlers ignore clicks while
	 * it is null.
	 */
	private Entry currentEntry;
	/**
	 * Used only by displayThisCAsEntry; entryComponentMap below is used by displayEntry for every
	 * other entry.
	 */
	private Map<AttributeType, AdditionalDetailsCreatable> caComponentMap = new HashMap<AttributeType, AdditionalDetailsCreatable>();
	private Map<AttributeType, AdditionalDetailsCreatable> entryComponentMap = new HashMap<AttributeType, AdditionalDetailsCreatable>();

	public DirectoryBrowseView(MultiWindow win, SodiumCA sodiumCa) {
		super(win, "Directory View", sodiumCa);
		DirViewDetailsCreator detailsCreator = new DirViewDetailsCreator(this);
		// The cross certificate pair details are only shown for this CA's own entry; other entries
		// share one component for user and CA certificates. Both maps are filled before the first
		// display of an entry.
		caComponentMap.put(DSAttrType.crossCertificatePair, detailsCreator.createCPairAdditionalDetails());
		
		// One component instance is registered under both certificate attribute types, so user and
		// CA certificates share the same details widget.
		AdditionalDetailsCreatable certComponent = detailsCreator.createCertAdditionalDetails();
		entryComponentMap.put(DSAttrType.userCertificate, certComponent);
		entryComponentMap.put(DSAttrType.caCertificate, certComponent);
		// createControls must come first: caModified and displayCurrentEntry use the widgets it
		// creates, and displayCurrentEntry returns at once while generateP12Button is still null.
		createControls(win.viewTabFolder);
		caModified();
		setFocus();
	}

	@Override
	public SodiumCaBaseView createNewView(MultiWindow win) {
		return new DirectoryBrowseView(win, sodiumCa);
	}

	@Override
	public void caModified() {
		// A view of a CA that is not connected closes itself; close in the base class may
		// disconnect the CA when this is its last view.
		if (sodiumCa.getCa_state() != SodiumCA.CA_STATE.CONNECTED) {
			close();
			return;
		}
		// When the shown entry is this CA's own, it is taken again from sodiumCa rather than
		// reread from the tree selection.
		if (currentEntry != null && BriritixUtil.checkEqualsWhenNull(sodiumCa.getSubjectDN(), currentEntry.getDN()) ) {
				displayThisCAsEntry();
				return;
		}
		displayCurrentEntry();
	}

	private void createControls(Composite parent) {
		Composite mainPanel = new Composite(parent, SWT.NONE);
		mainPanel.setLayout(new GridLayout());
		mainPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite topPanel = new Composite(mainPanel, SWT.NONE);
		topPanel.setLayout(new GridLayout(3, false));
		topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		VLabel iconLabel = new VLabel(topPanel, SWT.NONE);
		iconLabel.setImage(CAImages.applicationIcon);
		infoLabel = new VLabel(topPanel, SWT.NONE);
		infoLabel.setText("Viewing " + sodiumCa.getSubject());
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		viewTypeCombo = new Combo(topPanel, SWT.READ_ONLY);
		viewTypeCombo.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		// Items are added in enum order, so a combo index equals the VIEW_TYPE ordinal; the
		// listener below and the select calls rely on that.
		for (PkiDirEntryDisplayArea.VIEW_TYPE t : PkiDirEntryDisplayArea.VIEW_TYPE.values()) {
			viewTypeCombo.add(t.getDescription());
		}
		viewTypeCombo.select(PkiDirEntryDisplayArea.VIEW_TYPE.PKI_VIEW.ordinal());
		viewTypeCombo.setToolTipText("Select the type of view to display the attributes"); 
		
		viewTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				entryDisplayArea.selectViewType(PkiDirEntryDisplayArea.VIEW_TYPE.values()[viewTypeCombo.getSelectionIndex()]);
			}
		});

		final SashForm sashForm = new SashForm(mainPanel, SWT.NONE);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final BriritixDirectorySession ds = sodiumCa.getDirSession();
		// Checks run in order and the first match wins, so this CA's own entry gets its own icon
		// even if it would also pass the server or PKI CA tests; a node without a generic entry
		// gets the warning icon.
		DITContentProvider.ImageProvider provider = new DITContentProvider.ImageProvider() {
			@Override
			public Image getImage(DITContentProvider.NodeInfo data) {
				GenericEntry gEnt = data.getGenericEntry();
				if (gEnt == null) {
					return CAImages.warnIcon;
				}
				if (gEnt.getDN().isRootDN())
					return CAImages.worldIcon;
				if (BriritixUtil.checkEqualsWhenNull(sodiumCa.getSubjectDN(), gEnt.getDN()))
					return CAImages.promoteCaEntryIcon;
				if (gEnt.getDN().equals(ds.getDirectoryServerDN()))
					return CAImages.briritixServerIcon;
				if (DSapi.isBriritixServer(ds, gEnt.getDN())) 
					return CAImages.briritixServerIcon;
				if(CAUtils.isPkiCA(ds, gEnt.getDN()))
					return CAImages.caIcon;
				return CAImages.greenIcon;
			}
		};
		DSADITContentProvider dProvider = new DSADITContentProvider(ds, null, null, provider);
		browserTree = new DITBrowser(sashForm, dProvider, null, false);
		
		browserTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The arguments are ignored; displayCurrentEntry takes the DN from the tree's current
		// selection.
		browserTree.setDNSelectionListener(new DITBrowser.DNSelectionListener() {
			@Override
			public void selectionEvent(DN[] selections, boolean isBrowse) {
				displayCurrentEntry();
			}
		});
		// add the refresh menu
		
		Menu mTreeMenu = new Menu(getShell(), SWT.POP_UP);
		// Refresh Subtree runs refreshView, which also jumps the details back to this CA's entry
		// once the CA entry is updated.
		MenuItem mItem = new MenuItem(mTreeMenu, SWT.PUSH);
		mItem.setText("&Refresh Subtree");
		mItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshView();
			}
		});
		browserTree.setMenu(mTreeMenu);

		Composite tableComp = new Composite(sashForm, SWT.NONE);
		tableComp.setLayout(new GridLayout());
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		entryDisplayArea = new PkiDirEntryDisplayArea(tableComp, SWT.NONE, true);
		entryDisplayArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Called before the buttons exist; displayThisCAsEntry skips the button step while
		// generateP12Button is null.
		displayThisCAsEntry();

		// Just below the tree a series of button are being displayed. These are the issuing buttons.
		Composite bottomPanel = new Composite(mainPanel, SWT.NONE);
		bottomPanel.setLayout(new GridLayout(3, false));
		bottomPanel.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		
		generateP12Button = new Button(bottomPanel, SWT.PUSH);
		generateP12Button.setText("Generate X.509 Identity...");
		generateP12Button.setToolTipText("Generate a PKCS#12 Identity and Certificate for the Entry");
		generateP12Button.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		generateP12Button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Repeats the checks that displayEntry already applies to the button state, so a
				// click with no entry or on the Root DSE does nothing.
				if (currentEntry == null || currentEntry.getDN().isRootDN()) 
					return;
				GenerateP12Wizard wiz = new GenerateP12Wizard(sodiumCa, currentEntry);
				BriritixWizardDialog dial = new BriritixWizardDialog(getShell(), wiz);
				
				// Any result other than CANCEL rereads the selected entry and tells the
				// application that the CA database changed.
				if (dial.open() != Window.CANCEL) { // something may have been created?
					displayCurrentEntry();
					SodiumCaApp.cadbUpdated(sodiumCa);
				}
			}
		});
		// Both buttons start off; only displayEntry turns them on, after an entry has been read.
		generateP12Button.setEnabled(false);
		
		issueCrossCertButton = new Button(bottomPanel, SWT.PUSH);
		issueCrossCertButton.setText("Issue Cross Certificate...");
		issueCrossCertButton.setToolTipText("Issue Cross Certificate for this CA");
		issueCrossCertButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		issueCrossCertButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The cross certificate is offered only for a non-root entry that CAUtils.isPkiCA
				// accepts.
				if (currentEntry == null || currentEntry.getDN().isRootDN()
						|| !CAUtils.isPkiCA(currentEntry))
					return;
				// On success this CA's own entry is shown, whose component map holds the cross
				// certificate pair details.
				if (SodiumCaUtil.issueCrossCert(sodiumCa, currentEntry, getShell())) {
					displayThisCAsEntry();
				}
			}
		});
		issueCrossCertButton.setEnabled(false);
		
		// The tree takes one third of the width and the details two thirds.
		sashForm.setWeights(new int[] {1,2});
		myTabItem.setControl(mainPanel);
		mainPanel.layout();
	}
	
	void displayThisCAsEntry() {
		currentEntry = sodiumCa.getCaEntry();
		// This CA's own entry can receive neither an identity nor a cross certificate.
		if (generateP12Button != null) {
			generateP12Button.setEnabled(false);
			issueCrossCertButton.setEnabled(false);
		}
		// A null CA entry shows the read error in both the details area and the top label.
		if (currentEntry != null) {
			this.browserTree.setSelection(currentEntry.getDN());
			this.entryDisplayArea.displayEntry(currentEntry, caComponentMap);
			this.infoLabel.setText("Viewing " + currentEntry.getDN());
		} else {
			this.entryDisplayArea.displayInfoLabel("< The Entry cannot be read >");	
			this.infoLabel.setText("Error reading " + sodiumCa.getSubject());
		}
		this.entryDisplayArea.layout();
	}
	
	void displayCurrentEntry() {
		// Returns early until createControls has created the buttons.
		if (this.generateP12Button == null)
			return;
		this.generateP12Button.setEnabled(false);
		this.issueCrossCertButton.setEnabled(false);
		
		final BriritixDirectorySession ds = sodiumCa.getDirSession();
		
		// Only the first selected DN is used when several are selected.
		final DN currentDn = this.browserTree.getSelection().length >0 ? this.browserTree.getSelection()[0] :  null;
		// The view type combo is off when nothing is selected or the Root DSE is selected.
		this.viewTypeCombo.setEnabled(currentDn != null&& !currentDn.isRootDN());
		if (currentDn == null)
			return;
		// With no directory session nothing is read; the buttons stay off and currentEntry keeps
		// its previous value.
		if (ds != null) {
			BackgroundTask.start(new BackgroundTask("Reading entry for \"" + currentDn + "\"") {
				private Entry entry;

				@Override
				public void background() throws Exception {
					// The entry is read off the UI thread into this task's own field; foreground
					// then shows it under this task's DN.
					entry = ds.readEntry(currentDn, new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null);
				}

				@Override
				public boolean exception(Exception e) {
					// Only DSAPIException and its subclasses are handled here, by showing the read
					// error for this task's DN; returning false leaves any other exception to
					// BackgroundTask.
					if (DSAPIException.class.isAssignableFrom(e.getClass())) {
						DirectoryBrowseView.this.entryDisplayArea.displayInfoLabel("< The Entry cannot be read >");
						DirectoryBrowseView.this.entryDisplayArea.layout();
						DirectoryBrowseView.this.infoLabel.setText("Error reading " + currentDn);
						return true;
					}
					return false;
				}

				@Override
				public void foreground() throws Exception {
					// currentDn is captured per task, so a read that finishes after a newer
					// selection still shows the DN it was started for.
					currentEntry = entry;
					displayEntry(currentDn);
				}
			});
		}
	}
	
	@Override
	public void refreshView() {
		// The first selected DN is saved before the tree refresh and selected again afterwards.
		DN dnToSel =  this.browserTree.getSelection().length >0 ? this.browserTree.getSelection()[0] :  null;
		this.browserTree.refreshSelectedDn(new DN());
		this.browserTree.setSelection(dnToSel);
		// The callback shows this CA's entry whether or not the update succeeded.
		sodiumCa.updateCAEntry(new CAUtils.SodiumCADirOp() {
			@Override
			public void done(boolean ok) {
				displayThisCAsEntry();
			}
		});
	}
	
	void displayEntry(DN currentDn) {
		if (this.currentEntry != null) {
			// The Root DSE shows only a notice; both buttons end up off because isNonRootEntry is
			// false for it.
			if (this.currentEntry.getDN().isRootDN()) {
				this.entryDisplayArea.displayInfoLabel("This is the Root DSE (DSA-Specific Entry)");
				this.infoLabel.setText("Viewing <World>");
			} else {
					if (BriritixUtil.checkEqualsWhenNull(sodiumCa.getSubjectDN(), currentDn))
						displayThisCAsEntry();
					else
						this.entryDisplayArea.displayEntry(this.currentEntry, entryComponentMap);
					// displayThisCAsEntry leaves currentEntry null when this CA's cached entry cannot be
					// read, and has shown that with both buttons off.
					if (this.currentEntry == null)
						return;
					this.infoLabel.setText("Viewing " + currentDn);
					// Each newly shown non-root entry resets both the combo and the details area
					// to the PKI view.
					this.viewTypeCombo.select(PkiDirEntryDisplayArea.VIEW_TYPE.PKI_VIEW.ordinal());
					this.entryDisplayArea.selectViewType(PkiDirEntryDisplayArea.VIEW_TYPE.PKI_VIEW);
			}
			this.entryDisplayArea.layout();
			boolean isCa =  BriritixUtil.checkEqualsWhenNull(currentDn, this.sodiumCa.getSubjectDN());
			boolean isNonRootEntry = currentEntry != null && !currentDn.isRootDN();
			
			boolean isPkiCA = CAUtils.isPkiCA(currentEntry);
			
			// Whether the attribute exists is learned from the exception that getAttribute throws.
			boolean caCertificateAttrExist = true;
			try { currentEntry.getAttribute(DSAttrType.caCertificate); }
			catch (NoSuchAttributeException ignore) { caCertificateAttrExist = false; }
			// The cross certificate can only be issued when no issuedBy link to this CA exists yet
			boolean issuedByExists = true;
			// issuedByExists stays true, which keeps the cross certificate button off, unless the
			// entry is another PKI CA with a caCertificate attribute and
			// SodiumCaUtil.issuedByExists finds no link from this CA's entry to it.
			if (!isCa && caCertificateAttrExist && isPkiCA) {
				if (!SodiumCaUtil.issuedByExists(sodiumCa.getCaEntry(), currentEntry))
					issuedByExists = false;
			}
		
			// For example, a PKI CA other than this one with a caCertificate attribute and no
			// issuedBy link gets only the cross certificate button, while a non-CA, non-root entry
			// gets only the identity button.
			this.generateP12Button.setEnabled	(isNonRootEntry && !isPkiCA);
			this.issueCrossCertButton.setEnabled(isNonRootEntry && !isCa && isPkiCA && caCertificateAttrExist && !issuedByExists);
		} else {
			// A null entry means the read returned nothing, so both buttons are turned off.
			this.entryDisplayArea.displayInfoLabel("< The Entry cannot be read >");
			this.generateP12Button.setEnabled(false);
			this.issueCrossCertButton.setEnabled(false);
			this.entryDisplayArea.layout();
		}
	}
}
