/*
 * Builds the main window of a certificate authority desktop tool on SWT. It fills the File, View,
 * Operations and Session menus and routes each action to SodiumCaUtil or SodiumCaApp, passing the
 * CA of the currently focused view. Each menu has a menuShown listener that recomputes enabled
 * state and labels from that CA, its state priority and the editor selection. As a result, nothing
 * about the menus is cached between openings. Opening a profile closes CA views in every
 * SodiumCaWindow of the application, decrypts the CA database with prompted passphrases,
 * optionally binds to a directory and then shows a database view. The static currentCaProfile is
 * shared by all windows and feeds the shell title.
 */
package com.briritix.ca.gui;

import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.IdentityToSign;
import com.briritix.ca.KeyDecryptException;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.editors.CAEditor;
import com.briritix.ca.editors.CE_CSRs;
import com.briritix.ca.editors.CE_Certificates;
import com.briritix.ca.view.DirectoryBrowseView;
import com.briritix.ca.view.SodiumCaBaseView;
import com.briritix.ca.view.SodiumCaDbView;
import com.briritix.ca.wizards.NewCAWizard;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.BriritixAppWindow;
import com.briritix.swt.MultiApplication;
import com.briritix.swt.MultiView;
import com.briritix.swt.MultiWindow;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.GetPassphraseDialog;
import com.briritix.swt.dialog.BriritixWizardDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class SodiumCaWindow extends BriritixAppWindow {
	/**
	 * Base shell title; setTitle appends the profile name and CA subject to it when both are
	 * available.
	 */
	private String title= "Sodium CA";
	private Menu profileMenu;
	/**
	 * Static, so a single profile is current across every window of the process. openCaProfile
	 * sets it once the CA database has opened, and closeAllCAViewsOnAllCAWindows clears it back to
	 * null.
	 */
	public static SodiumCAProfile currentCaProfile= null;

	/**
	 * Binds the new window to the SodiumCaApp singleton; getNewWindow and openNewCaInstance create
	 * windows through this constructor.
	 */
	public SodiumCaWindow() {
		this(SodiumCaApp.getInstance());
	}

	public SodiumCaWindow(SodiumCaApp multiApplication) {
		super(multiApplication, "Sodium CA", true, false);
		createContents(SWT.DEFAULT, SWT.DEFAULT, "Sodium&Ca");
	}

	/**
	 * Falls back to the bare title when the focused view holds no CA or no profile is current. For
	 * example, profile "Root" with subject "CN=Test" gives "Sodium CA - Root (CN=Test)".
	 */
	void setTitle() {
		SodiumCA currentCa = getCaOfCurrentView();
		if (currentCa == null || currentCaProfile == null) {
			shell.setText(title);
			return;
		}
		String viewTitle= title + " - " + currentCaProfile.getCaProfileName()
										+ " (" + currentCa.getSubject() + ")";
		shell.setText(viewTitle);
	}

	/**
	 * Throws whatever logger.fatal returns for any application that is not a SodiumCaApp. Beyond
	 * that check the argument is ignored, because the new window binds to the singleton through
	 * the no-argument constructor.
	 */
	public MultiWindow getNewWindow(MultiApplication multiApplication) {
		if (!(multiApplication instanceof SodiumCaApp))
			throw logger.fatal(this.getClass().getSimpleName() + ".getNewWindow(MultiApplication)" +
					" was invoked with invalid parameter type" +
					" (" + multiApplication.getClass() + ")");
		return new SodiumCaWindow();
	}

	/**
	 * Keeps the title in step with whichever view is now focused, since the title depends on that
	 * view's CA.
	 */
	public void onCurrentViewChange() {
		setTitle();
	}

	/**
	 * This method will close all the open views under all the CAWindow
	 */
	public void closeAllCAViewsOnAllCAWindows() {
		// Collects the windows into a list first, so that closing views does not interleave with
		// walking the application's window iterator.
		List<SodiumCaWindow> caWindowlist= new ArrayList<SodiumCaWindow>();
		for (Iterator it= this.getMultiApplication().windowIterator(); it.hasNext();) {
			Object frame = it.next();
			if (frame instanceof SodiumCaWindow) {
				caWindowlist.add((SodiumCaWindow)frame);
			}
		}

		// Every SodiumCaWindow, including this one, ends up with its CA views closed.
		for (SodiumCaWindow caWindow : caWindowlist) {
			if (caWindow != this) { // Don't process current CA Window as it processes later outside loop.
				caWindow.closeAllCAViews();
			}
		}

		// This window is handled last, and the shared profile is cleared only after every window
		// is done. Later setTitle calls therefore show the bare title.
		closeAllCAViews();
		currentCaProfile= null;
	}

	/**
	 * This method will close all the structural & non-structural views
	 */
	public void closeAllCAViews() {
		// Copies the views into a list before closing any of them, so the loop that closes views
		// does not walk the window's own view iterator while it changes.
		List<MultiView> viewList= new ArrayList<MultiView>();
		for (Iterator it = getViewIterator(); it.hasNext();) {
			viewList.add((MultiView) it.next());
		}
		// Only SodiumCaBaseView instances are closed; views of any other MultiView type stay open.
		for (MultiView multiView : viewList) {
			if (multiView instanceof SodiumCaBaseView) {
				((SodiumCaBaseView)multiView).close();
			}
		}
	}

	public void handleNewCA() {
		// Views are closed everywhere before the wizard opens, so they stay closed even if the
		// user cancels.
		closeAllCAViewsOnAllCAWindows();

		NewCAWizard wizard = new NewCAWizard();
		WizardDialog wizardDialog = new BriritixWizardDialog(shell, wizard);
		// Any dialog result other than CANCEL is treated as finishing the wizard.
		if (wizardDialog.open()!= WizardDialog.CANCEL) { // now open the CA at CA Instance
			SodiumCAProfile caProfile = wizard.getCaProfile();
			// Store this ca profile also into the config file
			if (SodiumCAProfileList.getCaProfileList() != null) {
				// The profile is added and the configuration saved only when a profile list is
				// loaded. When none is loaded, the new CA still opens but is not stored.
				SodiumCAProfileList.addProfile(caProfile);
				// No need to detect whether we have created the configuration file.
				SodiumCaUtil.saveCAProfileConfiguration(this);
			}
			openCaProfile(wizard.getCaProfile());
		}

	}

	@Override
	protected void addShellMenuOptions() {
		// Operations Menu
		MenuItem operationItem = new MenuItem(shellMenu, SWT.CASCADE);
		// Operations and Session are cascades on the shell menu bar; their items are enabled per
		// opening by listeners added in the populate methods.
		operationItem.setText("&Operations");
		Menu operationMenu= new Menu(shellMenu);
		operationItem.setMenu(operationMenu);
		populateOperationsMenu(operationMenu);

		// Session Menu
		MenuItem sessionItem= new MenuItem(shellMenu, SWT.CASCADE);
		sessionItem.setText("&Session");
		Menu sessionMenu = new Menu(shellMenu);
		sessionItem.setMenu(sessionMenu);
		populateSessionMenu(sessionMenu);
	}

	@Override
	protected void addFileMenuOptions() {
		// Open Menu
		MenuItem openMenuItem= new MenuItem(fileMenu, SWT.CASCADE);
		openMenuItem.setText("O&pen");
		// Kept in a field so populateProfileSubMenu can clear and rebuild this submenu later.
		profileMenu= new Menu(openMenuItem);
		openMenuItem.setMenu(profileMenu);
		populateProfileSubMenu();

		// create Menu
		final MenuItem createNewProfileMenuItem= new MenuItem(fileMenu, SWT.PUSH);
		createNewProfileMenuItem.setText("C&reate");
		// Unlike handleNewCA, this adds the profile without checking that a list is loaded. The
		// File menu listener keeps the item disabled when no list exists. Open CA views are closed
		// only later, inside openCaProfile.
		createNewProfileMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Construct the wizard
				NewCAWizard wizard = new NewCAWizard();
				WizardDialog wizardDialog = new BriritixWizardDialog(shell, wizard);
				if (wizardDialog.open()!= WizardDialog.CANCEL) { // now open the CA at CA Instance
					SodiumCAProfileList.addProfile(wizard.getCaProfile());
					// No need to detect whether we have created the configuration file.
					SodiumCaUtil.saveCAProfileConfiguration(SodiumCaWindow.this);
					openCaProfile(wizard.getCaProfile());
				}
			}
		});

		new MenuItem(fileMenu, SWT.SEPARATOR);

		// Change Passphrase Menu
		final MenuItem changepassphraseMenuItem= new MenuItem(fileMenu, SWT.PUSH);
		changepassphraseMenuItem.setText("&Modify Profile Passphrase");

		new MenuItem(fileMenu, SWT.SEPARATOR);
		// The dialog yields both an old and a new passphrase. setPassphrase returns false when the
		// old one does not match, and then nothing is saved. The success message appears only when
		// the save reports true.
		changepassphraseMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				GetPassphraseDialog gpd= new GetPassphraseDialog(shell, "Enter Passphrase",
						"Enter a new passphrase to protect Sodium CA profiles", true, true, null, false);
				if (gpd.open() != Window.CANCEL) {
					String newPassphrase= gpd.getPassphrase();
					// Set the passphrase if and only if the old passphrase is correct.
					if (!SodiumCAProfileList.setPassphrase(gpd.getOldPassphrase(), newPassphrase)) {
						MessageDialog.openError(shell, "Incorrect passphrase",
								"The passphrase you entered does not match existing Sodium CA's profile passphrase");
						return;
					}

					// save the modified profile
					if (SodiumCaUtil.saveCAProfileConfiguration(SodiumCaWindow.this)) {
						MessageDialog.openInformation(shell, "Sodium CA profile passphrase modified",
								"Passphrase for Sodium CA's profile file has been modified");
					}
				}
			}
		});

		// Close Menu
		final MenuItem closeCAMenuItem= new MenuItem(fileMenu, SWT.PUSH);
		closeCAMenuItem.setText("C&lose");
		closeCAMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				closeAllCAViewsOnAllCAWindows();
			}
		});
		// Starts disabled; the File menu listener enables it whenever the focused view has a CA.
		closeCAMenuItem.setEnabled(false);

		// Add Menu Listener
		fileMenu.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent arg0) {
				// Nothing to do
			}

			// Recomputed each time the menu opens. Close needs a CA in the focused view and Create
			// needs a loaded profile list. Modify Profile Passphrase additionally needs that list
			// to have a passphrase set.
			public void menuShown(MenuEvent arg0) {
				SodiumCA currentCa = getCaOfCurrentView();
				closeCAMenuItem.setEnabled(currentCa != null);
				createNewProfileMenuItem.setEnabled(SodiumCAProfileList.getCaProfileList() != null);
				changepassphraseMenuItem.setEnabled(SodiumCAProfileList.getCaProfileList() != null &&
						SodiumCAProfileList.hasPassphrase());
			}
		});
	}

	/**
	 * Builds the CA, Certificate and Certificate Request cascades, and fills their submenus only
	 * after all three cascades exist.
	 */
	private void populateOperationsMenu(Menu operationMenu) {
		// Ops -> CA
		final MenuItem caOperationItem= new MenuItem(operationMenu, SWT.CASCADE);
		caOperationItem.setText("C&A");
		Menu caOpsMenu= new Menu(caOperationItem);
		caOperationItem.setMenu(caOpsMenu);

		new MenuItem(operationMenu, SWT.SEPARATOR);

		// Ops -> Certificate
		final MenuItem certOperationItem= new MenuItem(operationMenu, SWT.CASCADE);
		certOperationItem.setText("C&ertificate");
		Menu certMenu= new Menu(certOperationItem);
		certOperationItem.setMenu(certMenu);

		new MenuItem(operationMenu, SWT.SEPARATOR);

		// Ops -> Csr
		final MenuItem csrOperationItem= new MenuItem(operationMenu, SWT.CASCADE);
		csrOperationItem.setText("Certi&ficate Request");
		Menu csrMenu= new Menu(csrOperationItem);
		csrOperationItem.setMenu(csrMenu);

		// populate different types of menus
		populateCaOpsSubMenu(caOpsMenu);
		createCsrMenu(csrMenu);
		createCertMenu(certMenu);

		operationMenu.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent arg0) {
				// Nothing to do
			}

			// All three cascades are disabled first, then re-enabled. CA needs a CA in the focused
			// view. Certificate needs a database view whose current editor is CE_Certificates, and
			// Certificate Request needs one whose editor is CE_CSRs. A directory browse view
			// therefore leaves both of the latter disabled.
			public void menuShown(MenuEvent arg0) {
				SodiumCA currentCa = getCaOfCurrentView();
				caOperationItem.setEnabled(false);
				certOperationItem.setEnabled(false);
				csrOperationItem.setEnabled(false);
				if (currentCa != null) {
					caOperationItem.setEnabled(true);
					SodiumCaBaseView currentCaView= getCurrentCAView();
					if (currentCaView != null && currentCaView instanceof SodiumCaDbView) {
						SodiumCaDbView caDbView= (SodiumCaDbView) currentCaView;
						CAEditor currentEditor= caDbView.getCurrentEditor();
						certOperationItem.setEnabled(currentEditor instanceof CE_Certificates);
						csrOperationItem.setEnabled(currentEditor instanceof CE_CSRs);
					}
				}
			}
		});
	}

	/**
	 * Each item acts on the focused view's CA. Disconnect also reports that CA through
	 * SodiumCaApp.cadbUpdated after disconnecting.
	 */
	private void populateSessionMenu(Menu sessionMenu) {
		// Configure Session
		final MenuItem configurationSubMenuItem= new MenuItem(sessionMenu, SWT.PUSH);
		configurationSubMenuItem.setText("Config&ure");
		configurationSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleConfigureCA(getCaOfCurrentView(), SodiumCaWindow.this);
			}
		});

		// Connect Session
		final MenuItem connectSubMenuItem= new MenuItem(sessionMenu, SWT.PUSH);
		connectSubMenuItem.setText("Co&nnect");
		connectSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleConnectCA(getCaOfCurrentView(), shell);
			}
		});

		// Disconnect Session
		final MenuItem disconnectSubMenuItem= new MenuItem(sessionMenu, SWT.PUSH);
		disconnectSubMenuItem.setText("&Disconnect");
		disconnectSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCA currentCa= getCaOfCurrentView();
				// Does nothing when no CA view is focused.
				if (currentCa != null) {
					currentCa.disconnect();
					SodiumCaApp.cadbUpdated(currentCa);
				}
			}
		});

		sessionMenu.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent arg0) {
				// Nothing to do
			}

			public void menuShown(MenuEvent arg0) {
				// Disable all session menu if no active ca window found
				SodiumCA currentCa= getCaOfCurrentView();
				configurationSubMenuItem.setEnabled(currentCa != null);
				connectSubMenuItem.setEnabled(currentCa != null);
				// Disconnect is offered only while the CA state is exactly CONNECTED.
				disconnectSubMenuItem.setEnabled(currentCa != null &&
						currentCa.getCa_state() == SodiumCA.CA_STATE.CONNECTED);

				if (currentCa != null) {
					// Configure/Reconfigure
					if (currentCa.isCAEntrySuitable()) {
						// The label switches to Reconfigure once the CA reports its directory
						// entry as suitable.
						configurationSubMenuItem.setText("Reconfig&ure");
					} else {
						configurationSubMenuItem.setText("Config&ure");
					}
					// Connect/Reconnect
					if (currentCa.getCa_state() == SodiumCA.CA_STATE.CONNECTED) {
						connectSubMenuItem.setText("Reco&nnect");
					} else {
						connectSubMenuItem.setText("Co&nnect");
						// When not connected, Connect is enabled only for states whose priority is
						// no greater than CONFIGURED's. Any state ranked above CONFIGURED leaves
						// it disabled.
						connectSubMenuItem.setEnabled(currentCa.getCa_state().getPriority()
								<= SodiumCA.CA_STATE.CONFIGURED.getPriority());
					}
				}
			}
		});
	}

	@Override
	protected void addViewMenuOptions() {
		// Directory Browse View
		final MenuItem directoryViewMenuItem= new MenuItem(viewMenu, SWT.CASCADE);
		directoryViewMenuItem.setText("New Directory Browse &View");
		directoryViewMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCA currentCa= getCaOfCurrentView();
				if (currentCa == null)
					return;

				if (currentCa.getCaEntry() == null) {
					// Show error message and return
					MessageDialog.openError(shell, "Entry Not Found",
							"The entry \"" + currentCa.getSubject() + "\" for the CA was not found."
							+ " Please configure the CA to work with the directory.");
					return;
				}

				if (!CAUtils.isPkiCA(currentCa.getCaEntry())) {
					MessageDialog.openError(shell, "Entry Not Suitable",
							"The entry \"" + currentCa.getSubject() + "\" for the CA is not suitable to"
							+ " represent CA's entry. Please configure the CA to work with the directory.");
					return;
				}

				// The view is not stored here; its constructor receives this window and the CA.
				new DirectoryBrowseView(SodiumCaWindow.this, currentCa);
			}
		});

		// Session DB View
		final MenuItem cadbViewMenuItem= new MenuItem(viewMenu, SWT.CASCADE);
		// Opens another database view of the same CA in this window; no connection state is
		// required.
		cadbViewMenuItem.setText("New CAD&B View");
		cadbViewMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCA currentCa= getCaOfCurrentView();
				if (currentCa == null)
					return;

				new SodiumCaDbView(SodiumCaWindow.this, currentCa);
			}
		});

		new MenuItem(viewMenu, SWT.SEPARATOR);

		final MenuItem refreshViewMenuItem= new MenuItem(viewMenu, SWT.CASCADE);
		refreshViewMenuItem.setText("&Refresh View");
		refreshViewMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Refresh applies to whichever CA view is focused, whether a database or a
				// directory browse view.
				SodiumCaBaseView currentCaView= getCurrentCAView();
				if (currentCaView != null) {
					currentCaView.refreshView();
				}
			}
		});

		// Add view menu listener
		viewMenu.addMenuListener(new MenuListener() {
			public void menuHidden(MenuEvent arg0) {
				// Nothing to do
			}

			// Directory browse needs a CONNECTED CA, the CADB view needs any CA, and Refresh needs
			// any focused CA view.
			public void menuShown(MenuEvent arg0) {
				SodiumCA currentCa= getCaOfCurrentView();
				directoryViewMenuItem.setEnabled(currentCa != null &&
						currentCa.getCa_state() == SodiumCA.CA_STATE.CONNECTED);
				cadbViewMenuItem.setEnabled(currentCa != null);
				refreshViewMenuItem.setEnabled(getCurrentCAView() != null);
			}
		});
	}

	/**
	 * Every item here passes the focused view's CA and the shell (or this window) to a
	 * SodiumCaUtil handler; enabling happens in the listener below.
	 */
	private void populateCaOpsSubMenu(final Menu caOpsMenu) {
		// CA Certificate
		final MenuItem caCertificateSubMenuItem= new MenuItem(caOpsMenu, SWT.PUSH);
		caCertificateSubMenuItem.setText("I&mport CA Certificate");
		caCertificateSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleImportCaCert(getCaOfCurrentView(), shell);
			}
		});

		// Generate Csr
		final MenuItem generateCsrSubMenuItem= new MenuItem(caOpsMenu, SWT.PUSH);
		generateCsrSubMenuItem.setText("&Generate CSR");
		generateCsrSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleGenerateCaCsr(getCaOfCurrentView(), shell);
			}
		});

		// Generate CRL
		final MenuItem generateCRLMenuItem= new MenuItem(caOpsMenu, SWT.PUSH);
		generateCRLMenuItem.setText("Generate CR&L");
		generateCRLMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleGenerateCRL(getCaOfCurrentView(), shell);
			}
		});

		// CRLDP
		final MenuItem crlDpSubMenuItem= new MenuItem(caOpsMenu, SWT.PUSH);
		crlDpSubMenuItem.setText("&Update CRL Distribution Point");
		crlDpSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.setCrlDp(getCaOfCurrentView(), shell);
			}
		});

		// Update Access Description List
		final MenuItem updateACLSubMenuItem= new MenuItem(caOpsMenu, SWT.PUSH);
		updateACLSubMenuItem.setText("Update Access &Description List");
		updateACLSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.updateAccessDescList(getCaOfCurrentView(), shell);
			}
		});

		// Update CA passphrase
		final MenuItem setPassphraseSubMenuItem= new MenuItem(caOpsMenu, SWT.PUSH);
		setPassphraseSubMenuItem.setText("Se&t CA Passphrase");
		setPassphraseSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleSetPassPhrase(getCaOfCurrentView(), SodiumCaWindow.this);
			}
		});

		// Add dynamic scope menu listener
		caOpsMenu.addMenuListener(new MenuListener() {
			// Items are matched by identity against the captured generateCRLMenuItem. Generate CRL
			// also needs the state priority to be no greater than ACTIVE's, while every other item
			// needs only a CA.
			public void menuShown(MenuEvent e) {
				SodiumCA currentCa= getCaOfCurrentView();
				MenuItem arrMenuItems[]= caOpsMenu.getItems();
				for (MenuItem menuItem : arrMenuItems) {
					if (menuItem == generateCRLMenuItem) {
						menuItem.setEnabled(currentCa != null && currentCa.getCa_state().getPriority()
								<= SodiumCA.CA_STATE.ACTIVE.getPriority());
					} else {
						menuItem.setEnabled(currentCa != null);
					}
				}
			}
			public void menuHidden(MenuEvent e) {
			}
		});
	}

	/**
	 * Disposes every existing item first, so repeated calls rebuild rather than duplicate entries.
	 * A loaded list gives Profile Manager, then a separator and one item per profile when the list
	 * is non-empty. An empty list gives Profile Manager alone. A null list gives only Load CA
	 * Profile.
	 */
	void populateProfileSubMenu() {
		List<SodiumCAProfile> caProfileList= SodiumCAProfileList.getCaProfileList();

		// Clear the menu from existing profile entries
		MenuItem[] arrMenuItems= profileMenu.getItems();
		for (MenuItem menuItem : arrMenuItems) {
			menuItem.dispose();
		}

		MenuItem menuItem;

		if (caProfileList != null) { // Profile file exist; add Profile Manager Menu
			menuItem= new MenuItem(profileMenu, SWT.PUSH);
			menuItem.setText("Profile &Manager");
			menuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					SodiumCaApp.openProfileManager(SodiumCaWindow.this);
				}
			});

		} else { // Profile file doesn't exist; show entry for creation of one
			menuItem= new MenuItem(profileMenu, SWT.PUSH);
			menuItem.setText("&Load CA Profile");
			menuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					SodiumCaApp.handleCAProfile(SodiumCaWindow.this);
				}
			});
		}

		if (caProfileList != null && caProfileList.size() > 0) {
			new MenuItem(profileMenu, SWT.SEPARATOR);

			// Each listener captures its own final caProf, so a click opens exactly the profile
			// named by that item.
			for (final SodiumCAProfile caProf : caProfileList) {
				menuItem= new MenuItem(profileMenu, SWT.PUSH);
				menuItem.setText(caProf.getCaProfileName());
				menuItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						openCaProfile(caProf);
					}
				});
			}
		}
	}

	/**
	 *
	 * @param csrMenu - Menu instance to attach menu items
	 */
	public void createCsrMenu(final Menu csrMenu) {
		// The selection is read again at click time, and the action is skipped when no
		// IdentityToSign is selected.
		final MenuItem issueCertSubMenuItem= new MenuItem(csrMenu, SWT.PUSH);
		issueCertSubMenuItem.setText("&Issue Certificate");
		issueCertSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if (getCurrentIdentityToSign() == null)
					return;
				SodiumCaUtil.handleSignCsr(getCaOfCurrentView(), getCurrentIdentityToSign(), shell);
			}
		});

		csrMenu.addMenuListener(new MenuListener() {
			// Items are enabled only when an IdentityToSign is selected and the CA state priority
			// is no greater than ACTIVE's.
			public void menuShown(MenuEvent e) {
				SodiumCA currentCa= getCaOfCurrentView();
				MenuItem[] arrMenuItems= csrMenu.getItems();
				for (MenuItem menuItem : arrMenuItems) {
					menuItem.setEnabled(getCurrentIdentityToSign() != null &&
							currentCa.getCa_state().getPriority() <= SodiumCA.CA_STATE.ACTIVE.getPriority());
				}
			}
			public void menuHidden(MenuEvent e) {
			}
		});
	}

	/**
	 *
	 * @param certMenu - Menu instance to attach menu items
	 */
	public void createCertMenu(final Menu certMenu) {
		// All three actions take the certificate selected in the current database view at the
		// moment of the click.
		final MenuItem revokeCertSubMenuItem= new MenuItem(certMenu, SWT.PUSH);
		revokeCertSubMenuItem.setText("Re&voke Certificate");
		revokeCertSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleRevokeCert(getCaOfCurrentView(),
						getCurrentSelectedCertificate(), shell);
			}
		});
		final MenuItem renewCertSubMenuItem= new MenuItem(certMenu, SWT.PUSH);
		renewCertSubMenuItem.setText("Rene&w Certificate");
		renewCertSubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleRenewCertificate(getCaOfCurrentView(),
						getCurrentSelectedCertificate(), shell);
			}
		});
		final MenuItem rekeySubMenuItem= new MenuItem(certMenu, SWT.PUSH);
		rekeySubMenuItem.setText("Re&key Certificate");
		rekeySubMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				SodiumCaUtil.handleRekeyCertificate(getCaOfCurrentView(),
						getCurrentSelectedCertificate(), shell);
			}
		});


		certMenu.addMenuListener(new MenuListener() {
			public void menuShown(MenuEvent e) {
				// All three items are enabled together only when a certificate is selected and the
				// CA does not list its serial number as revoked.
				SodiumCA currentCa= getCaOfCurrentView();
				boolean isRevoked= false;
				if (getCurrentSelectedCertificate() != null) {
					isRevoked= currentCa.isRevoked(getCurrentSelectedCertificate().getSerialNumber());
				}
				MenuItem[] arrMenuItems= certMenu.getItems();
				for (MenuItem menuItem : arrMenuItems) {
					menuItem.setEnabled(getCurrentSelectedCertificate() != null && !isRevoked);
				}
			}
			public void menuHidden(MenuEvent e) {
			}
		});
	}

	/**
	 *
	 * @return - SSLCertificate instance, if there is one selected.
	 * Otherwise it will return null.
	 */
	private SSLCertificate getCurrentSelectedCertificate() {
		// Returns null unless the focused view is a database view whose editor has an
		// SSLCertificate selected. Any other selection type, such as a request, also yields null.
		SSLCertificate returnedCertificate= null;
		if (!(getCurrentCAView() instanceof SodiumCaDbView))
			return null;
		CAEditor currentEditor= ((SodiumCaDbView) getCurrentCAView())
					.getCurrentEditor();
		Object currentSelected= currentEditor.getSelected();
		if (currentSelected != null) {
			if (currentSelected instanceof SSLCertificate) {
				returnedCertificate= (SSLCertificate) currentEditor.getSelected();
			}
		}
		return returnedCertificate;
	}

	/**
	 *
	 * @return - IdentityToSign instance, if there is one selected.
	 * Otherwise it will return null.
	 */
	private IdentityToSign getCurrentIdentityToSign() {
		// Mirrors getCurrentSelectedCertificate but accepts only an IdentityToSign selection,
		// returning null otherwise.
		IdentityToSign identityToSign= null;

		if (!(getCurrentCAView() instanceof SodiumCaDbView))
			return null;

		CAEditor currentEditor= ((SodiumCaDbView) getCurrentCAView())
					.getCurrentEditor();
		Object CurrentSelected= currentEditor.getSelected();
		if (CurrentSelected != null) {
			if (CurrentSelected instanceof IdentityToSign) {
				identityToSign= (IdentityToSign) currentEditor.getSelected();
			}
		}
		return identityToSign;
	}

	/**
	 *
	 * @return - SodiumCaBaseView instance, if there is one selected.
	 * Otherwise it will return null. It could be database view or directory browse view.
	 */
	private SodiumCaBaseView getCurrentCAView() {
		// Views of other types give null, which every menu listener treats the same as having no
		// CA.
		if (!(getCurrentView() instanceof SodiumCaBaseView))
			return null;
		return (SodiumCaBaseView)getCurrentView();
	}

	/**
	 *
	 * @return ca object (SodiumCA instance) for current view
	 */
	private SodiumCA getCaOfCurrentView() {
		// Null whenever no CA view is focused; the menu listeners use that null to disable their
		// items.
		SodiumCaBaseView caBaseView= getCurrentCAView();
		return caBaseView != null ? caBaseView.getSodiumCa() : null;
	}

	public void openCaProfile(SodiumCAProfile argCaProfile) {
		// Views on every window are closed before the attempt, even if opening then fails.
		closeAllCAViewsOnAllCAWindows();

		// Builds a separate SodiumCAProfile from the argument; the passphrase and bind password
		// setters below act on that new object.
		SodiumCAProfile caProfile= new SodiumCAProfile(argCaProfile);

		boolean bSodiumCaSessionCreated= false;
		SodiumCA sodiumCa= null;
		boolean bLastAttempt= false;
		// Fixed before the loop starts, so a passphrase typed in after a failed decrypt still
		// counts as not provided. A wrong entry therefore leads to another prompt.
		boolean bPassPhraseProvided= caProfile.getCaKeyPassphrase() != null;
		// With a stored passphrase, bLastAttempt is forced true, so the loop makes exactly one
		// attempt whatever happens. Without one, it keeps prompting after each failed decrypt
		// until the key opens or the user cancels.
		while (!bSodiumCaSessionCreated) {
			if (bPassPhraseProvided) {
				bLastAttempt= true;
			}

			// Falls back to a shell from SWTUtil when this window's shell is already disposed, so
			// the dialogs below still have a parent.
			Shell parentShell= shell;
			if (shell.isDisposed())
				// Get the default shell if existing one no more valid
				parentShell= SWTUtil.getShell(null);

			// The busy cursor is restored in the finally block on every path, including the break
			// inside the catch.
			Cursor busyCursor= SWTUtil.setBusyCursor(parentShell, true);

			try {
				// Create CA object
				sodiumCa= SodiumCA.openSodiumCa(caProfile.getCaDB(), caProfile.getCaKeyPassphrase());
				bSodiumCaSessionCreated= true;
				// The profile becomes current as soon as the database opens, before any directory
				// bind, so a failed or skipped bind still leaves the CA open.
				currentCaProfile= caProfile;

				if (caProfile.isDirMode()) {
					// In directory mode a missing bind password is prompted for. Cancelling leaves
					// it null, so the directory details are set but no connection is attempted.
					if (caProfile.getBindPassword() == null) {
						GetPassphraseDialog gpd= new GetPassphraseDialog(parentShell, "Enter Bind Password",
							"Enter the password to connect to the dsa at \""
								+ caProfile.getBindProfileAddress() + "\" as \"" + caProfile.getBindDN() + "\"",
								false, false, "Password", false);
						if (gpd.open() != Window.CANCEL) {
							caProfile.setBindPassword(gpd.getPassphrase());
						}
					}

					// Now set the bind-dn and bind-password to the ca object
					sodiumCa.setDirectoryDetails(caProfile.getBindProfileAddress(), caProfile.getBindDN());
					if (caProfile.getBindPassword() != null) {
						SodiumCaUtil.connectCaToDirectory(sodiumCa, caProfile.getBindPassword(), parentShell);
					}
				}
			} catch (KeyDecryptException e) {
				// Without a stored passphrase, the typed one is stored on the profile and the loop
				// retries. Cancel breaks out with sodiumCa still null, so no view opens.
				if (!bPassPhraseProvided) {
					GetPassphraseDialog gpd= new GetPassphraseDialog(parentShell, "Enter CADB Passphrase",
							"Enter the password for decrypting the Private Key for this CA",
							 false, false, null, false);
					if (gpd.open() != Window.CANCEL) {
						caProfile.setCaKeyPassphrase(gpd.getPassphrase());
					} else {
						break;
					}
				} else {
					// A stored passphrase that fails to decrypt is not retried; the error is shown
					// and the loop ends.
					MessageDialog.openError(parentShell, "Incorrect Passphrase",
							"Error while decrypting CA Private Key.");
					break;
				}
			} catch (CAException e) {
				MessageDialog.openError(parentShell, "Open Error",
						"Error while opening CA Session: " + e.getMessage());
				// Any other open error is reported once and ends the loop after the finally block
				// runs.
				bLastAttempt= true;
			} finally {
				SWTUtil.setCursor(parentShell, busyCursor);
			}

			if (bLastAttempt) {
				break;
			}
		}

		// A database view opens only when a CA object was obtained in some attempt.
		if (sodiumCa != null) {
			// now open a database view
			openNewCaInstance(sodiumCa);
		}
	}

	/**
	 *
	 * @param sodiumCa - sodium CA instance
	 */
	private void openNewCaInstance(SodiumCA sodiumCa) {
		// Stops at this window when the iterator yields it; otherwise caWindow ends as the last
		// SodiumCaWindow seen. For example, with windows A and B where this is B, the loop returns
		// B. A new window is created only when no SodiumCaWindow exists.
		SodiumCaWindow caWindow= null;
		Iterator windowIterator= getMultiApplication().windowIterator();
		while (windowIterator.hasNext()) {
			Object frame = windowIterator.next(); // not just an "BriritixAppWindow" in the general case.
			if (frame instanceof SodiumCaWindow) {
				caWindow= (SodiumCaWindow) frame;
				if (caWindow == this)
					break;
			}
		}

		if (caWindow == null)
			caWindow= new SodiumCaWindow();

		// The title is set from the focused view and the shared profile as they stand, before the
		// new database view is constructed on that window.
		caWindow.setTitle();

		new SodiumCaDbView(caWindow, sodiumCa);
	}
}
