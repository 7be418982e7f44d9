/*
 * Builds a tabbed view of one SodiumCA: three editors (CA components, certificates, certificate
 * requests) sit at tab positions equal to the TAB_INDEX ordinals, and each tab has its own row of
 * action buttons stacked in a StackLayout. Selection changes reported through the shared
 * CACompSelectionListener reach selectionChanged, which reads the current editor's selected object
 * and enables, disables and retitles both the common View/Export buttons and the tab's own
 * buttons. caModified refreshes all three editors and the directory status row from the CA's
 * state. Button handlers pass the selected object to SodiumCaUtil helpers or write its DER or PEM
 * encoding to a chosen file.
 */
package com.briritix.ca.view;

import com.briritix.ca.CAUtils;
import com.briritix.ca.CAUtils.FORMAT;
import com.briritix.ca.IdentityToSign;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCA.CA_STATE;
import com.briritix.ca.editors.CAEditor;
import com.briritix.ca.editors.CE_CAComponents;
import com.briritix.ca.editors.CE_CSRs;
import com.briritix.ca.editors.CE_Certificates;
import com.briritix.ca.gui.CACompSelectionListener;
import com.briritix.ca.gui.CACompSelectionObserver;
import com.briritix.ca.gui.CAImages;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.ca.gui.SodiumCaWindow;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.swt.MultiWindow;
import com.briritix.swt.widgets.VLabel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SodiumCaDbView extends SodiumCaBaseView implements CACompSelectionObserver {
	/**
	 * Ordinals 0, 1 and 2 serve both as the tab positions given to the TabItem constructor and as
	 * keys of editorMap and editorButtonMap, so a tab's selection index looks up its editor and
	 * its button row directly.
	 */
	protected static enum TAB_INDEX {
		CA_INDEX,
		CERTIFICATE_INDEX,
		CSR_INDEX,
	};
	/**
	 * Shared by all three editors; this view registers itself as its observer at the end of
	 * createControls, so any editor's selection change calls selectionChanged.
	 */
	private CACompSelectionListener componentSelListener = new CACompSelectionListener();
	/**
	 * Tab ordinal to editor, filled once in createControls; caModified reads all three keys
	 * without null checks.
	 */
	private Map<Integer, CAEditor> editorMap = new HashMap<Integer, CAEditor>();
	/**
	 * Tab ordinal to that tab's button composite; all three are children of one composite whose
	 * StackLayout shows only the selected tab's row.
	 */
	private Map<Integer, Composite> editorButtonMap = new HashMap<Integer, Composite>();
	private Button exportDERButton;
	private Button updateButton;
	private Button exportPEMButton;
	private TabFolder tabFolder;
	private Button viewButton;
	private VLabel imgLbl;
	private VLabel infoLbl;
	/**
	 * Its topControl is switched in selectionChanged to the composite mapped to the selected tab.
	 */
	private StackLayout buttonStackLayout = new StackLayout();
	private Composite caCompButtonComp;
	private Composite caCertCompButtonComp;
	private Composite csrCompButtonComp;
	private Button browseButton;
	/**
	 * Lives in the CA components row next to updateButton; its text, tooltip and visibility are
	 * recomputed by dealWithCACsrButton from the CA's CSR and certificate.
	 */
	private Button dealwithCACsrButton;

	public SodiumCaDbView(MultiWindow multiWindow, SodiumCA sodiumCa) {
		this(multiWindow, "Sodium CA", sodiumCa);
	}

	public SodiumCaDbView(MultiWindow multiWindow, String title,
			SodiumCA sodiumCa) {
		super(multiWindow, title, sodiumCa);
		// Must run before caModified, which dereferences every editorMap entry and the status
		// labels built here.
		createControls(multiWindow.viewTabFolder);
		caModified();
		setFocus();
	}
	
	/**
	 * Returns null when no tab is selected, since getSelectionIndex then gives -1 and no editor is
	 * stored under that key.
	 */
	public CAEditor getCurrentEditor() {
		return editorMap.get(tabFolder.getSelectionIndex());
	}
	
	@Override
	public void selectionChanged() {
		// Nothing counts as selected when there is no current editor, which leaves every button
		// below disabled.
		boolean isObjSelected = false;
		Object selectedObj = null;
		if (getCurrentEditor() != null) {
			selectedObj = getCurrentEditor().getSelected();
			isObjSelected =  (selectedObj != null);
		}
		// The button fields are set only once createControls has run, so this check skips the
		// button updates before then.
		if (viewButton != null) {
			viewButton.setEnabled(isObjSelected);
			boolean viewable = false;
			if (isObjSelected) {
				// Only these four types have an encoding that exportButtonSelected writes, so
				// Export stays disabled for anything else even though View is enabled.
				viewable = (selectedObj instanceof SSLCertificate
				 || selectedObj instanceof CertificateRequest
				 || selectedObj instanceof IdentityToSign
				 || selectedObj instanceof CertificateRevocationList);
			}
			exportDERButton.setEnabled(isObjSelected && viewable);
			exportPEMButton.setEnabled(isObjSelected && viewable);
			// Disabled first, then turned back on only for the three types below that the update
			// handler knows how to handle.
			updateButton.setEnabled(false);
			if (selectedObj != null) {
				if (selectedObj instanceof DistributionPoint) {
					updateButton.setEnabled(true);	
					viewButton.setToolTipText("View CRL Distribution point");
					updateButton.setToolTipText("Update CRL Distribution point");
				} else if (selectedObj instanceof AuthorityInformationAccess) {
					updateButton.setEnabled(true);
					viewButton.setToolTipText("View Access Description List");
					updateButton.setToolTipText("Update Access Description List");
				} else if (selectedObj instanceof CertificateRevocationList) {
					updateButton.setEnabled(true);
					viewButton.setToolTipText("View Certificate Revocation List");
					updateButton.setToolTipText("Update Certificate Revocation List");					
				} else {
					// Any other object gets its toString() in the tooltip; the update tooltip is
					// left unchanged because the button stays disabled.
					viewButton.setToolTipText("View \"" + selectedObj.toString() + "\"");
				}
				exportDERButton.setToolTipText("Export \"" + selectedObj.toString() + "\" in DER format");
				exportPEMButton.setToolTipText("Export \"" + selectedObj.toString() + "\" in PEM format");
			}
		}
		Composite active = editorButtonMap.get(tabFolder.getSelectionIndex());
		if (active != null) {
			// States whose priority value is at most that of ACTIVE count as active; a higher
			// value disables every tab-specific button even with a selection.
			boolean isCaActive = sodiumCa.getCa_state().getPriority() <= CA_STATE.ACTIVE.getPriority();
			boolean enable = isObjSelected && isCaActive;
			// Bringing the selected tab's row to the top of the stack and laying out both it and
			// its parent lets the shown row resize to its buttons.
			buttonStackLayout.topControl = active;
			active.layout();
			active.getParent().layout();
			//Action buttons of the tab are enabled only for a selected, unrevoked item while the CA is active
			for (Control ctrl : active.getChildren()) {
				// The CA components row is skipped because updateButton was already set above and
				// dealwithCACsrButton is managed by dealWithCACsrButton; only the certificate and
				// CSR rows follow this rule.
				if (ctrl instanceof Button && active != caCompButtonComp) {
					boolean isCertRevoked = false;
					if (selectedObj != null) {
						if (selectedObj instanceof SSLCertificate) {
							SSLCertificate cert = (SSLCertificate)selectedObj;
							// Only certificates are checked against the CA's revocation list by
							// serial number; for a selected CSR isCertRevoked stays false, so
							// Issue and Delete depend only on selection and CA state.
							isCertRevoked = sodiumCa.isRevoked(cert.getSerialNumber());
						}
					} 
					ctrl.setEnabled(enable && !isCertRevoked);
				}
			}
			// Recomputed after the loop because the CSR button's state depends on the CA rather
			// than on the selection.
			dealWithCACsrButton();
		}
	}

	@Override
	public void caModified() {
		// Every editor is reloaded from the CA, not just the visible one, so switching tabs shows
		// current data without another call.
		editorMap.get(TAB_INDEX.CA_INDEX.ordinal()).updateComponent(sodiumCa);
		editorMap.get(TAB_INDEX.CERTIFICATE_INDEX.ordinal()).updateComponent(sodiumCa);
		editorMap.get(TAB_INDEX.CSR_INDEX.ordinal()).updateComponent(sodiumCa);
		// CONNECTED shows the directory bind address and DN; CONFIGURED and every other state show
		// a not-connected or not-configured message with the CA icon.
		if (sodiumCa.getCa_state() == CA_STATE.CONNECTED) {
			imgLbl.setImage(CAImages.connectIcon);
			infoLbl.setText(" Connected to \"" + sodiumCa.getCaDirBindAddress() + "\" as \""+ sodiumCa.getCaBindDn() +"\"");
		} else if (sodiumCa.getCa_state() == CA_STATE.CONFIGURED) {
			imgLbl.setImage(CAImages.caIcon);
			infoLbl.setText("< Not Connected to the Directory >");
		} else {
			imgLbl.setImage(CAImages.caIcon);
			infoLbl.setText("< Not Configured to work with the Directory >");			
		}
		// Directory browsing needs a live connection, so the button follows the CONNECTED state
		// each time the CA changes.
		browseButton.setEnabled(sodiumCa.getCa_state() == CA_STATE.CONNECTED);
		dealWithCACsrButton();
		// The info label text length changes with the state, so the status row is laid out again
		// to fit it.
		imgLbl.getParent().layout();
	}

	private void createControls(Composite parent) {
		// Top-level layout is a vertical grid: status row, tab folder taking the spare space, then
		// the button row.
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite caInfoComp = new Composite(comp, SWT.NONE);
		caInfoComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		caInfoComp.setLayout(new GridLayout(3, false));
		imgLbl = new VLabel(caInfoComp, SWT.NONE);
		imgLbl.setImage(CAImages.caIcon);
		browseButton = new Button(caInfoComp, SWT.PUSH);
		browseButton.setText("Browse");
		infoLbl = new VLabel(caInfoComp, SWT.WRAP);
		infoLbl.setText("< Not Connected to the Directory >");
		infoLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		browseButton.setToolTipText("Open a View to browse the directory");
		// Each check stops with an error dialog before a DirectoryBrowseView is opened: the CA
		// needs a directory entry and that entry must pass CAUtils.isPkiCA.
		browseButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				if (sodiumCa == null) {
					return;
				}
				if (sodiumCa.getCaEntry() == null) {
					MessageDialog.openError(getShell(), "Entry Not Found", "The entry \""+sodiumCa.getSubject()+"\" for the CA was not found. Please configure the CA to work with the directory.");
					return;
				}
				if (!CAUtils.isPkiCA(sodiumCa.getCaEntry())) {
					MessageDialog.openError(getShell(), "Entry Not Suitable", "The entry \""+sodiumCa.getSubject()+"\" for the CA is not suitable to represent CA's entry. Please configure the CA to work with the directory.");
					return;
				}
				new DirectoryBrowseView(getMultiWindow() , sodiumCa);
			}
		});
		// Starts disabled; caModified, called right after construction, enables it only in the
		// CONNECTED state.
		browseButton.setEnabled(false);
		tabFolder = new TabFolder(comp, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The CSR tab is reloaded from the CA whenever it is selected, so requests added
				// since the last caModified appear; the other tabs keep their contents.
				if (tabFolder.getSelectionIndex() == TAB_INDEX.CSR_INDEX.ordinal()) {
					getCurrentEditor().updateComponent(sodiumCa);
				}
				// Called for every tab change so the stacked button row and the enabled states
				// follow the newly selected editor.
				selectionChanged();
			}
		});
		
		CE_CAComponents caCompsEditor = new CE_CAComponents(tabFolder, componentSelListener);
		// Passing the ordinal as the insert index keeps the tab position equal to the editorMap
		// key used by getCurrentEditor.
		TabItem caTabItem = new TabItem(tabFolder, SWT.NONE, TAB_INDEX.CA_INDEX.ordinal());
		caTabItem.setText("CA Components");
		caTabItem.setControl(caCompsEditor);
		CE_Certificates certsEditor = new CE_Certificates(tabFolder, componentSelListener);
		TabItem certsTabItem = new TabItem(tabFolder, SWT.NONE, TAB_INDEX.CERTIFICATE_INDEX.ordinal());
		certsTabItem.setText("Certificates");
		certsTabItem.setControl(certsEditor);
		CE_CSRs csrsEditor = new CE_CSRs(tabFolder, componentSelListener);
		TabItem csrTabItem = new TabItem(tabFolder, SWT.NONE, TAB_INDEX.CSR_INDEX.ordinal());
		csrTabItem.setText("Certificate Requests");
		csrTabItem.setControl(csrsEditor);
		editorMap.put(TAB_INDEX.CA_INDEX.ordinal(), caCompsEditor);
		editorMap.put(TAB_INDEX.CERTIFICATE_INDEX.ordinal(), certsEditor);
		editorMap.put(TAB_INDEX.CSR_INDEX.ordinal(), csrsEditor);
		
		Composite buttonComp = new Composite(comp, SWT.NONE);
		buttonComp.setLayout(new GridLayout());
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Five columns: View, Export PEM and Export DER, then the stacked composite that takes the
		// remaining width.
		buttonComp.setLayout(new GridLayout(5, false));
		viewButton = new Button(buttonComp, SWT.PUSH);
		viewButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		viewButton.setText("View");
		viewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Looks up the editor by the selected tab; the button is enabled only while
				// selectionChanged found a selected object in that editor.
				editorMap.get(tabFolder.getSelectionIndex()).viewComponent();
			}
		});
		viewButton.setEnabled(false);
		exportPEMButton = new Button(buttonComp, SWT.PUSH);
		exportPEMButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		exportPEMButton.setText("Export PEM...");
		exportPEMButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exportButtonSelected(FORMAT.PEM);
			}
		});
		exportPEMButton.setEnabled(false);
		exportDERButton = new Button(buttonComp, SWT.PUSH);
		exportDERButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		exportDERButton.setText("Export DER...");
		exportDERButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				exportButtonSelected(FORMAT.DER);
			}
		});
		exportDERButton.setEnabled(false);
		
		// Holds the three per-tab button rows; only the one set as topControl is shown.
		Composite compForStackLayout = new Composite(buttonComp, SWT.NONE);
		compForStackLayout.setLayout(buttonStackLayout);
		compForStackLayout.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Each create method registers its composite in editorButtonMap under its tab ordinal.
		createCaCompButtons(compForStackLayout);
		createCaCertButtons(compForStackLayout);
		createCsrCompButtons(compForStackLayout);
		
		// The whole view becomes the content of the tab item held by the base class.
		this.myTabItem.setControl(comp);				
		
		this.componentSelListener.addObserver(this);
		// Popup menus for certificates and CSRs are built by the window only when it is a
		// SodiumCaWindow; with any other MultiWindow the editors get no context menu.
		if (getMultiWindow() instanceof SodiumCaWindow) {
			SodiumCaWindow multiWindow = (SodiumCaWindow)getMultiWindow();
		
			Menu csrMenu = new Menu(getShell(), SWT.POP_UP);
			multiWindow.createCsrMenu(csrMenu);
			csrsEditor.setMenu(csrMenu);
			
			Menu certMenu = new Menu(getShell(), SWT.POP_UP);
			multiWindow.createCertMenu(certMenu);
			certsEditor.setMenu(certMenu);
		}
		comp.layout();
		comp.pack();
		
	}

	private void createCaCompButtons(Composite parentComp) {
		caCompButtonComp = new Composite(parentComp, SWT.NONE);
		caCompButtonComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		caCompButtonComp.setLayout(new GridLayout(2, false));
		updateButton = new Button(caCompButtonComp, SWT.PUSH);
		updateButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		updateButton.setText("Update...");
		// Dispatches on the type of the current selection: a distribution point edits the CRL
		// distribution point, authority information access edits the access description list, and
		// a CRL generates a new CRL; any other type does nothing.
		updateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object selectedObj = editorMap.get(tabFolder.getSelectionIndex()).getSelected();
				if (selectedObj instanceof DistributionPoint) {
					SodiumCaUtil.setCrlDp(sodiumCa, getShell());
				} else if (selectedObj instanceof AuthorityInformationAccess) {
					SodiumCaUtil.updateAccessDescList(sodiumCa, getShell());
				} else if (selectedObj instanceof CertificateRevocationList) {
					SodiumCaUtil.handleGenerateCRL(sodiumCa, getShell());				
				}
			}
		});
		updateButton.setEnabled(false);
		dealwithCACsrButton = new Button(caCompButtonComp, SWT.PUSH);
		dealwithCACsrButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		// Called once here to give the new button its first text and visibility before it is
		// shown.
		dealWithCACsrButton();
		dealwithCACsrButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Before a CA CSR exists the button generates one; afterwards it imports the
				// certificate issued for it, matching the text dealWithCACsrButton set.
				if (sodiumCa.getCaCsr() == null) {
					SodiumCaUtil.handleGenerateCaCsr(sodiumCa, getShell());
				} else {
					SodiumCaUtil.handleImportCaCert(sodiumCa, getShell());
				}
			}
		});
		editorButtonMap.put(TAB_INDEX.CA_INDEX.ordinal(), caCompButtonComp);
	}

	private void dealWithCACsrButton() {
		// The field stays null until createCaCompButtons has created the button, so calls before
		// that return without effect.
		if (dealwithCACsrButton == null) {
			return;
		}
		// Always enabled; whether the user can act is controlled by visibility alone.
		dealwithCACsrButton.setEnabled(true);
		dealwithCACsrButton.setVisible(false);
		// Three cases: no CSR and no CA certificate shows "Generate CSR..."; an existing CSR shows
		// "Import CA Certificate..."; no CSR but a CA certificate leaves the button hidden.
		if(this.sodiumCa.getCaCsr() == null) {
			if (sodiumCa.getCACertificate() == null) {
				dealwithCACsrButton.setVisible(true);
				dealwithCACsrButton.setText("Generate CSR...");
				dealwithCACsrButton.setToolTipText("Generate a CSR for the CA to be signed by another CA");
			}
		} else {
			dealwithCACsrButton.setVisible(true);
			dealwithCACsrButton.setText("Import CA Certificate...");
			dealwithCACsrButton.setToolTipText("Import the certificate that has been issued for the CSR generated by the CA");
		}
		// The parent is laid out again because text and visibility changes alter the button's
		// size.
		dealwithCACsrButton.getParent().layout();
	}

	private void createCaCertButtons(Composite parentComp) {
		caCertCompButtonComp = new Composite(parentComp, SWT.NONE);
		caCertCompButtonComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		caCertCompButtonComp.setLayout(new GridLayout(3, false));
					
		// Revoke, Renew and Rekey each act only on an SSLCertificate selection and start disabled
		// until selectionChanged enables them for an unrevoked certificate while the CA is active.
		Button revoke = new Button(caCertCompButtonComp, SWT.NONE);
		revoke.setText("Revoke...");
		revoke.setToolTipText("Revoke this certificate");
		revoke.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object selectedObj = getCurrentEditor().getSelected();
				if (selectedObj instanceof SSLCertificate) {
					SodiumCaUtil.handleRevokeCert(sodiumCa, (SSLCertificate)selectedObj, getShell());
				}
			}
		});
		revoke.setEnabled(false);
		
		Button renew = new Button(caCertCompButtonComp, SWT.NONE);
		renew.setText("Renew...");
		renew.setToolTipText("Renew this certificate");
		renew.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object selectedObj = getCurrentEditor().getSelected();
				if (selectedObj instanceof SSLCertificate) {
					SodiumCaUtil.handleRenewCertificate(sodiumCa, (SSLCertificate)selectedObj, getShell());
				}
			}
		});
		renew.setEnabled(false);
		Button rekeyButton = new Button(caCertCompButtonComp, SWT.NONE);
		rekeyButton.setText("Rekey...");
		rekeyButton.setToolTipText("Re-Key this certificate");
		rekeyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object selectedObj = getCurrentEditor().getSelected();
				if (selectedObj instanceof SSLCertificate) {
					SodiumCaUtil.handleRekeyCertificate(sodiumCa, (SSLCertificate) selectedObj, getShell());
				}					
			}
		});
		rekeyButton.setEnabled(false);
		editorButtonMap.put(TAB_INDEX.CERTIFICATE_INDEX.ordinal(), caCertCompButtonComp);
	}

	private void createCsrCompButtons(Composite parentComp) {
		csrCompButtonComp = new Composite(parentComp, SWT.NONE);
		csrCompButtonComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		csrCompButtonComp.setLayout(new GridLayout(2, false));
		// Issue and Delete act only on an IdentityToSign selection, which holds the request and
		// its file on disk.
		Button issue = new Button(csrCompButtonComp, SWT.NONE);
		issue.setText("Issue Certificate...");
		issue.setToolTipText("Issue a Certificate for this CSR");
		issue.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object selectedObj = getCurrentEditor().getSelected();
				if (selectedObj instanceof IdentityToSign) {
					SodiumCaUtil.handleSignCsr(sodiumCa, (IdentityToSign)selectedObj, getShell());
				}
			}
		});
		issue.setEnabled(false);
		Button deleteCsr = new Button(csrCompButtonComp, SWT.NONE);
		deleteCsr.setText("Delete...");
		deleteCsr.setToolTipText("Delete this CSR");
		deleteCsr.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Object selectedObj = getCurrentEditor().getSelected();
				if (selectedObj instanceof IdentityToSign) {
					IdentityToSign identityToSign = (IdentityToSign) selectedObj;
					File csrFile = identityToSign.getCsrFile();
					try {
						// The file is deleted only after the user confirms; a false return from
						// File.delete shows an error, and the CSR tab is reloaded in both cases.
						if (MessageDialog.openQuestion(getShell(), "Delete CSR" , "Are you sure you want to delete \"" + identityToSign + "\" ?")) {
							if (!csrFile.delete())
								MessageDialog.openError(getShell(), "Delete Error", "Error deleting the CSR: " + csrFile + " could not be removed");
							editorMap.get(TAB_INDEX.CSR_INDEX.ordinal()).updateComponent(sodiumCa);
						}
					} catch (SecurityException se) {
						MessageDialog.openError(getShell(), "Delete Error", "Error deleting the CSR: " + se.getMessage());
					}
				}
			}
		});
		deleteCsr.setEnabled(false);
		editorButtonMap.put(TAB_INDEX.CSR_INDEX.ordinal(), csrCompButtonComp);
	}

	private void exportButtonSelected(FORMAT format) {
		try {
			// Each type below is tested separately; a selected key stops with a message, and a
			// selection of none of these types writes nothing.
			Object selectedObj = editorMap.get(tabFolder.getSelectionIndex()).getSelected();
			if (editorMap.get(tabFolder.getSelectionIndex()).getSelected() instanceof SSLKey) {
				MessageDialog.openInformation(this.getShell(), "Export Limitation", "CA Private Key cannot be exported for Security reasons ");
				return;
			}
			if (selectedObj instanceof SSLKey) {
				MessageDialog.openInformation(this.getShell(), "Export Limitation", "CA Private Key cannot be exported for Security reasons ");
				return;
			} 
			if (selectedObj instanceof SSLCertificate) {
				SSLCertificate cert = (SSLCertificate)selectedObj;
				byte[] encoded = null;
				if (format == FORMAT.DER) {
					// DER export uses the raw encoding with extension crt, crl or p10 by type; PEM
					// export uses the PEM text's bytes in the platform default charset with
					// extension pem.
					encoded = cert.getDERBytes();
				} else {
					encoded = cert.getPem().getBytes();
				}
				String extension = (format == FORMAT.DER) ? "crt" : "pem";
				// The label starts with "Certificate", "CRL" or "CSR"; export takes its first word
				// as the lowercased prefix.
				export("Certificate for \""+cert.getSubjectDN()+"\"", extension , encoded , getShell());
			} 
			if (selectedObj instanceof CertificateRevocationList) {
					CertificateRevocationList crl = (CertificateRevocationList)selectedObj;
					byte[] encoded = null;
					if (format == FORMAT.DER) {
						encoded = crl.getDERBytes();
					} else {
						encoded  = crl.getPem().getBytes();
					}
					String extension = (format == FORMAT.DER) ? "crl" : "pem";
					export("CRL issued by \""+crl.getIssuer()+"\"", extension , encoded , getShell());
			}
			if (selectedObj instanceof IdentityToSign) {
				IdentityToSign idToSign = (IdentityToSign)selectedObj;
				byte[] encoded = null;
				if (format == FORMAT.DER) {
					encoded = idToSign.getDERBytes();
				} else {
					encoded  = idToSign.getPem().getBytes();
				}
				String extension = (format == FORMAT.DER) ? "p10" : "pem";
				export("CSR for \""+idToSign.getCertificateRequest().getSubjectDN()+"\"", extension , encoded , getShell());
			}
			if (selectedObj instanceof CertificateRequest) {
				CertificateRequest csr = (CertificateRequest)selectedObj;
				byte[] encoded = null;
				if (format == FORMAT.DER) {
					encoded = csr.getDERBytes();
				} else {
					encoded  = csr.getPem().getBytes();
				}
				String extension = (format == FORMAT.DER) ? "p10" : "pem";
				export("CSR for \""+csr.getSubjectDN()+"\"", extension , encoded , getShell());
			}
		} catch (CryptoException e) {
			MessageDialog.openError(this.getShell(), "Export Error", "Error while exporting selected component " + e.getMessage());
		}
	}
	
	private void export(String token, String fileExtension , byte[] encoded, Shell shell) {
		// The text up to the first space, e.g. "CRL issued by ..." gives "CRL", lowercased to
		// "crl" for the dialog; every label built above contains a space, otherwise indexOf
		// returns -1 and substring throws.
		String prefix = token.substring(0, token.indexOf(" "));
		String filePath = SodiumCaUtil.showFileDialog("Export "+token, prefix.toLowerCase(), new String[]{fileExtension}, shell, true);
		// A null path from the file dialog ends the export without writing or showing a message.
		if (filePath == null) {
			return;
		}
		try {
			// Write failures are caught and reported with the token and path; success is confirmed
			// with the same details.
			CAUtils.writeToFile(filePath, encoded);
			MessageDialog.openInformation(shell, token+" exported", ""+token+" has been exported to " + filePath);
		} catch (IOException e) {
			MessageDialog.openError(shell, "Export Error", "Error while exporting "+token+" to "+filePath+": " + e.getMessage());
		}
	}

	@Override
	public SodiumCaBaseView createNewView(MultiWindow multiWindow) {
		// The new view shares this view's title and SodiumCA, and builds its own controls and
		// editors through the constructor.
		return new SodiumCaDbView(multiWindow, title, sodiumCa);
	}
}
