/*
 * A dialog that lists the CA profiles held in SodiumCAProfileList's static store and lets the user
 * open one, create a new CA, add a profile for an existing database, modify or delete a profile,
 * or encrypt the profile file. A selection listener records lastSelected and enables Modify,
 * Delete and Open. Open (also reached by double-click) closes with Window.OK so the caller can
 * read getSelectedProfile, while Close returns IDialogConstants.CLOSE_ID. Each action updates the
 * global list first and then mirrors the change in the browser, and deletion rebuilds the browser
 * from the list.
 */
package com.briritix.ca.dialogs;

import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.gui.CAImages;
import com.briritix.ca.gui.SodiumCaApp;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.ca.gui.SodiumCaWindow;
import com.briritix.ca.wizards.NewCAWizard;
import com.briritix.ca.wizards.SodiumCAProfileWizard;
import com.briritix.swt.dialog.GetPassphraseDialog;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.widgets.ListBrowser;

import java.io.File;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class CAProfileManagerDialog extends Dialog {
	
	/**
	 * Sorted view of the global profile list; the action methods keep it in step with
	 * SodiumCAProfileList.
	 */
	private ListBrowser<SodiumCAProfile> listBrowser = null;
	private SodiumCaWindow caWin;
	/**
	 * Set by the selection listener and returned by getSelectedProfile as the dialog's result.
	 */
	private SodiumCAProfile lastSelected;
	/**
	 * Created only while the profile file has no passphrase, so it stays null once encryption is
	 * set up.
	 */
	private Button encryptProfileButton;
	/**
	 * Built in createButtonsForButtonBar, which runs after createDialogArea, so code that can run
	 * earlier must allow for null.
	 */
	private Button connectButton;
	private Button deleteProfileButton;
	private Button newProfileButton;
	private Button newCAButton;
	private Button modifyProfileButton;
	
	public CAProfileManagerDialog(SodiumCaWindow caWin) {
		super(caWin.shell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.caWin = caWin;
	}

	@Override
	protected Control createDialogArea(Composite parent) {		
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());

		// configured CA profiles
		Group choiceGroup = new Group(composite, SWT.NONE);

		// The group title shows whether the profile file is encrypted.
		if (!SodiumCAProfileList.hasPassphrase()) {
			choiceGroup.setText("Configured CAs");
		} else {
			choiceGroup.setText("Configured CAs (encrypted)");
		}
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 2;
		groupLayout.horizontalSpacing = 12;
		groupLayout.verticalSpacing = 12;
		groupLayout.marginHeight = 8;
		groupLayout.marginWidth = 8;
		choiceGroup.setLayout(groupLayout);
		choiceGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite browserHolder = new Composite(choiceGroup, SWT.NONE);
		GridData holderGrid = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Gives the list a height of about 16 text rows.
		holderGrid.heightHint = convertHeightInCharsToPixels(16);
		browserHolder.setLayoutData(holderGrid);
		browserHolder.setLayout(new FillLayout());
		listBrowser = new ListBrowser<SodiumCAProfile>(browserHolder, SWT.NONE);
		listBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<SodiumCAProfile>() {			
			public Image getImage(SodiumCAProfile item, int coloumn) {
				// Shows a warning icon when the profile's database file is not on disk, and no
				// icon when it is.
				if (new File(item.getCaDB()).exists()) {
					return null;
				}				
				return CAImages.warnIcon;
			}

			public String getText(SodiumCAProfile item, int coloumn) {
				if (item == null) {
					return null;
				}
				return item.getCaProfileName();
			}			
		});
		listBrowser.setToolTipProvider(new ListBrowser.ToolTipProvider<SodiumCAProfile>() {			
			public String getToolTip(SodiumCAProfile item) {
				File f = new File(item.getCaDB());
				if (f.exists()) {
					return item.getCaProfileName() + " points to cadb \"" + item.getCaDB() + "\"";
				}
				// Tooltip text tells the user which missing database path broke the profile.
				return "cadb \"" + f + "\" for " + item.getCaProfileName() + " does not exist";
			}
		});
		
		// Orders profiles by String.compareTo on their names, which is case-sensitive, so "Zeta"
		// sorts before "alpha".
		listBrowser.setComparator(new Comparator<SodiumCAProfile>() {
			public int compare(SodiumCAProfile a, SodiumCAProfile b) {
				return a.getCaProfileName().compareTo(b.getCaProfileName());
			}
		});
				
		// populate list browser
		if (SodiumCAProfileList.getCaProfileList() != null) {
			for (SodiumCAProfile caProfile : SodiumCAProfileList.getCaProfileList()) {
				listBrowser.addItem(caProfile);
			}
		}
		
		Composite buttonHolder = new Composite(choiceGroup, SWT.NONE);
		buttonHolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
		GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.horizontalSpacing = 8;
		buttonsLayout.verticalSpacing = 8;
		buttonsLayout.marginHeight = 8;
		buttonsLayout.marginWidth = 8;
		buttonHolder.setLayout(buttonsLayout);
				
		newCAButton = new Button(buttonHolder, SWT.PUSH);
		newCAButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				actionOnCreateNewCA();
			}
		});
		newCAButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		newCAButton.setText("New...");
		newCAButton.setToolTipText("Create a New \"Sodium CA\" instance");

		modifyProfileButton = new Button(buttonHolder, SWT.PUSH);
		modifyProfileButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				actionOnCreateOrEditProfile(listBrowser.getSelected());
			}
		});
		modifyProfileButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));		
		modifyProfileButton.setText("Modify...");
		modifyProfileButton.setToolTipText("Modify Sodium CA Profile");
		
		deleteProfileButton = new Button(buttonHolder, SWT.PUSH);
		deleteProfileButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				actionOnDeleteProfile();
			}
		});
		deleteProfileButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));		
		deleteProfileButton.setText("Delete...");
		deleteProfileButton.setToolTipText("Delete Sodium CA Profile and the CA instance");
		
		// Encryption is offered only while no passphrase is set, because once applied it cannot be
		// undone.
		if (!SodiumCAProfileList.hasPassphrase()) {
			encryptProfileButton = new Button(buttonHolder, SWT.PUSH);
			encryptProfileButton.addSelectionListener(new SelectionAdapter() {			
				public void widgetSelected(SelectionEvent e) {
					actionOnEncrypt();
				}
			});
			encryptProfileButton.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));		
			encryptProfileButton.setText("Encrypt...");
			encryptProfileButton.setToolTipText("Sensitive data cannot be stored in the CA Profile file unless it is encrypted");
		}


		Composite profileHolder = new Composite(composite, SWT.NONE);
		profileHolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		profileHolder.setLayout(new GridLayout());

		newProfileButton = new Button(profileHolder, SWT.PUSH);
		profileHolder.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
		newProfileButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				actionOnCreateOrEditProfile(null);
			}
		});
		newProfileButton.setText("Existing Cadb...");
		newProfileButton.setToolTipText("Configure a \"Sodium CA\" profile to use an existing CA database or the one created by the \"Mini CA\" program");

		// Like New, this needs a loaded profile list, and it is shown only in expert mode.
		newProfileButton.setEnabled(SodiumCAProfileList.getCaProfileList() != null);
		newProfileButton.setVisible(SodiumCaApp.isExpert);

		// modify and delete stay disabled until a profile is selected
		newCAButton.setEnabled(SodiumCAProfileList.getCaProfileList() != null);
		modifyProfileButton.setEnabled(false);
		deleteProfileButton.setEnabled(false);

		// tell me when selection changed
		listBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent arg0) {
				// The selection is cached here because the double-click handler and
				// getSelectedProfile read this field.
				lastSelected = listBrowser.getSelected();
				boolean selected = (lastSelected != null);
				modifyProfileButton.setEnabled(selected);
				deleteProfileButton.setEnabled(selected);
				// Selection events can fire before the button bar exists, and connectButton is
				// null until then.
				if (connectButton != null) {
					connectButton.setEnabled(selected);
				}
			}
		});
		
		listBrowser.addDoubleClickListener(new IDoubleClickListener() {			
			public void doubleClick(DoubleClickEvent arg0) {
				// A double-click on empty space does nothing; with a selection it acts like Open
				// and closes with Window.OK.
				if (lastSelected != null) {
					setReturnCode(Window.OK);
					close();
				}
			}
		});

		// initial selection
		if (listBrowser.getSelected() == null) {
			// With nothing selected yet, the first item the browser yields is selected so Open can
			// start enabled.
			Iterator<SodiumCAProfile> it = listBrowser.iterator();
			if (it.hasNext()) {
				listBrowser.setSelected(it.next());
			}
		}

		// done
		return composite;
	}
	
	@Override 
	protected void cancelPressed() {
		// Close returns CLOSE_ID rather than Window.CANCEL, and this code runs for both the Close
		// button and the window's close action.
		setReturnCode(IDialogConstants.CLOSE_ID);
		close();
	}
		
	@Override
	protected void createButtonsForButtonBar(Composite parent) {		 
		// Uses Window.OK as the button id, so the default OK handling closes the dialog with an OK
		// return code.
		connectButton = createButton(parent, Window.OK, "Open", true);
		createButton(parent, Window.CANCEL, IDialogConstants.CLOSE_LABEL, true);
		// Reflects the initial selection made at the end of createDialogArea.
		connectButton.setEnabled(listBrowser.getSelected() != null);
		if (connectButton.isEnabled()) {
			connectButton.setFocus();
		}
	}
	

	@Override
	protected Point getInitialSize() {
		int DIALOG_WIDTH = 72; // chars
		int width = convertWidthInCharsToPixels(DIALOG_WIDTH);
		// Width is fixed at 72 characters and height is whatever the content needs at that width.
		return getShell().computeSize(width, SWT.DEFAULT);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Sodium CA Profile Manager");
	}

	public SodiumCAProfile getSelectedProfile() {
		return lastSelected;
	}
	
	/**
	 * A null argument creates a new profile, while a non-null one edits that profile. The old
	 * entry is removed by name and the wizard's result is added, so a renamed profile leaves no
	 * stale entry. Any return code other than CANCEL counts as success.
	 */
	private void actionOnCreateOrEditProfile(SodiumCAProfile oldSelectedProfile) {
		SodiumCAProfileWizard newCAProfileWizard = new SodiumCAProfileWizard(oldSelectedProfile);
		WizardDialog wizardDialog = new BriritixWizardDialog(getShell(), newCAProfileWizard);
		if (wizardDialog.open() != BriritixWizardDialog.CANCEL) {			
			SodiumCAProfile newCAProfile = newCAProfileWizard.getCaProfile();
			if (oldSelectedProfile != null) {
				// remove old profile
				SodiumCAProfileList.removeCAProfile(oldSelectedProfile.getCaProfileName());
				listBrowser.removeItem(oldSelectedProfile);
			}
			SodiumCAProfileList.addProfile(newCAProfile);
			listBrowser.addItem(newCAProfile);
			listBrowser.setSelected(newCAProfile);
		}	
	}
	
	private void actionOnCreateNewCA() {
		NewCAWizard newCAWizard = new NewCAWizard();
		WizardDialog dialog = new BriritixWizardDialog(getShell(), newCAWizard);
		// The wizard's profile is added to the global list and to the browser, then selected so
		// Open applies to it.
		if (dialog.open() != BriritixWizardDialog.CANCEL) {
			SodiumCAProfile newCAProfile = newCAWizard.getCaProfile();
			SodiumCAProfileList.addProfile(newCAProfile);
			listBrowser.addItem(newCAProfile);
			listBrowser.setSelected(newCAProfile);
		}
	}

	private void actionOnDeleteProfile() {
		SodiumCAProfile oldSelectedProfile = listBrowser.getSelected();
		if (oldSelectedProfile == null) {
			return;
		}
		// handleDeleteCA decides what is removed, so the browser is rebuilt from the global list
		// instead of removing the item directly, and it shows whatever that call left.
		SodiumCaUtil.handleDeleteCA(caWin, oldSelectedProfile);
		listBrowser.clearAll();
		// populate list browser
		if (SodiumCAProfileList.getCaProfileList() != null) {
			for (SodiumCAProfile caProfile : SodiumCAProfileList.getCaProfileList()) {
				listBrowser.addItem(caProfile);
			}
		}
		// Selects the first remaining profile after deletion, or nothing if the list is now empty.
		Iterator<SodiumCAProfile> it = listBrowser.iterator();
		if (it.hasNext()) {
			listBrowser.setSelected(it.next());
		}
	}

	private void actionOnEncrypt() {
		// Encryption cannot be reversed, so the user must confirm it first; declining leaves the
		// file unchanged and says so.
		boolean encryptCAProfile = MessageDialog.openQuestion(getShell(),
				"Confirm Encryption",
				"This operation tells \"Sodium CA\" to encrypt sensitive data " +
				"in the CA profile file, which means that it can store " +
				"Key passphrases and passwords to connect to the DSA in the file.\n\n" +
				"Once the data is encrypted, you will be prompted to enter " +
				"your passphrase whenever \"Sodium CA\" starts; failing to enter " +
				"the correct passphrase means you will not be able to use any " +
				"saved CA profiles. Note that once you have encrypted the data, you " +
				"cannot subsequently choose to decrypt it.\n\n" + 
				"Do you really want to encrypt your \"Sodium CA\" profile file?");
		if (!encryptCAProfile) {
			MessageDialog.openInformation(getShell(),
					"CA profile file not encrypted",
					"The CA profile file has not been encrypted");
			return;
		}

		GetPassphraseDialog ppd = new GetPassphraseDialog(getShell(),
				"Enter \"Sodium CA\" Profile Passphrase",
				"Please enter a \"Sodium CA\" passphrase. This will be used to encrypt all of the passwords, and means that you will be prompted for this passphrase from now on whenever you run \"Sodium CA\".",
				false, true);
		// Cancelling the passphrase prompt aborts before any passphrase is stored.
		if (ppd.open() == Window.CANCEL) {
			MessageDialog.openInformation(getShell(),
					"CA profile file not encrypted",
					"The \"Sodium CA\" profile file has not been encrypted");
			return;
		}
		// The passphrase is stored in the profile list first, and the save that follows writes the
		// file with it.
		SodiumCAProfileList.setPassphrase(null, ppd.getPassphrase());
		// The Encrypt button is removed only after a successful save.
		if (SodiumCaUtil.saveCAProfileConfiguration(caWin)) {
			MessageDialog.openInformation(getShell(),
					"CA profile file encrypted",
					"The \"Sodium CA\" profile file has been encrypted");
			// disallow later unencrypt
			Composite newBtnParent = encryptProfileButton.getParent();
			// The button is disposed and its parent laid out again so the remaining buttons close
			// the gap.
			encryptProfileButton.dispose();
			newBtnParent.layout();
		}
	}

}
