/*
 * Keeps its own copy of the given access descriptions and shows them in a sorted list browser with
 * buttons. Add, edit and remove go through AccessLocationDialog and update both that list and the
 * browser. Each change goes through notifyListener, which re-runs isValid, shows or hides the
 * warning row and tells the registered UpdateListener. In read-only mode only the View button is
 * visible, and a double-click opens the dialog without applying anything. Callers read the result
 * through getUpdatedAccessDescriptionList.
 */
package com.briritix.ca.browsers;

import com.briritix.ca.CAUtils;
import com.briritix.ca.dialogs.AccessLocationDialog;
import com.briritix.ca.gui.CAImages;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.ListBrowserWithButtons;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Composite for editing access location information used for getting details 
 * about the CA.
 */
public class AccessInformationEditor extends Composite {
	/**
	 * Working list that all button handlers change; getUpdatedAccessDescriptionList returns this
	 * same instance, so callers see later edits rather than a snapshot.
	 */
	private List<AccessDescription> accessDescriptionList = new ArrayList<AccessDescription>();
	private UpdateListener updateListener;
	/**
	 * Warning row whose GridData exclude flag is toggled together with its visibility, so when
	 * hidden it takes no space in the layout.
	 */
	private Composite warnCmposite;
	
	/**
	 * Opens the editor in editable mode.
	 */
	public AccessInformationEditor(Composite parent, int style, List<AccessDescription> accessDescriptions) {
		this(parent, style, accessDescriptions, false);
	}
	
	/**
	 * isReadOnly is captured by the double-click listener, so the mode is fixed for the life of
	 * the widget.
	 */
	public AccessInformationEditor(Composite parent, int style, List<AccessDescription> accessDescriptions, boolean isReadOnly) {
		super(parent, style);
		setLayout(new GridLayout());
		Composite mainComposite = SWTUtil.createCompositeWithScrollBars(this, 1);
		
		// A null argument gives an empty editor; because entries are copied into a new list,
		// adding or removing never changes the caller's list.
		if (accessDescriptions != null) {
			accessDescriptionList.addAll(accessDescriptions);
		}
		
		// The width array and the header array are paired by index, one entry per column.
		ListBrowserWithButtons browserWithButtons = new ListBrowserWithButtons(mainComposite, SWT.NONE, 
				new int[] { 35 , 25, 40}, new String[] {"Access Method", "Type", "Access Location"});
		browserWithButtons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final ListBrowser<AccessDescription> accessDescListBrowser = browserWithButtons.getListBrowser();
		accessDescListBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<AccessDescription>() {
			public Image getImage(AccessDescription element, int columnIndex) {
				// Only the first column gets an icon: green for CA Issuers, yellow for any other
				// access method.
				if (columnIndex == 0) {
					if (AccessDescription.id_ad_caIssuers.equals(element.getAccessMethod())) {
						return CAImages.greenIcon;
					} else {
						return CAImages.yellowIcon;
					}
				}
				
				return null;
			}
			public String getText(AccessDescription element, int columnIndex) {
				// Any method other than caIssuers is labelled OCSP Responder here.
				if (columnIndex == 0) {
					if (AccessDescription.id_ad_caIssuers.equals(element.getAccessMethod())) {
						return "CA Issuers";
					} else {
						return "OCSP Responder";
					}
				} else {
					// Columns 1 and 2 parse the location as a SubjectAltName; column 1 returns
					// null when the name type cannot be resolved.
					SubjectAltName accessLoc = new SubjectAltName(element.getAccessLocation());
					if (columnIndex == 1) {
						CAUtils.FULLNAME_TYPE distPointType = CAUtils.resolveFullNameType(accessLoc);
						if (distPointType != null) {
							return distPointType.getDescription();
						}
					}
					if (columnIndex == 2) {
						return accessLoc.toString();
					}
				}
				
				return null;
			}
		});
		accessDescListBrowser.setToolTipProvider(new ListBrowser.ToolTipProvider<AccessDescription>() {
			public String getToolTip(AccessDescription element) {
				// The tooltip defaults the other way: any method that is not OCSP is described as
				// CA Issuers.
				String accessMethodText = "CA Issuers";
				if (AccessDescription.id_ad_ocsp.equals(element.getAccessMethod())) {
					accessMethodText = "OCSP Responder";
				}
				SubjectAltName accessLoc = new SubjectAltName(element.getAccessLocation());
				return "An access location pointing to " + accessLoc.getStringValue() + " for retrieving location of " + accessMethodText;
			}
		});
		accessDescListBrowser.setComparator(new Comparator<AccessDescription>() {
			public int compare(AccessDescription descrip1, AccessDescription descrip2) {
				// Same method sorts by location; otherwise only caIssuers before ocsp gives -1 and
				// every other pair gives 1, so ocsp against caIssuers returns 1 and CA Issuers
				// entries sort first.
				if (descrip1.getAccessMethod().equals(descrip2.getAccessMethod())) {
					SubjectAltName accessLoc1 = new SubjectAltName(descrip1.getAccessLocation());
					SubjectAltName accessLoc2 = new SubjectAltName(descrip2.getAccessLocation());
					return accessLoc1.compareTo(accessLoc2);
				} else {
					if (descrip1.getAccessMethod().equals(AccessDescription.id_ad_caIssuers) 
							&& (descrip2.getAccessMethod().equals(AccessDescription.id_ad_ocsp))) {
						return -1;
					}
					
					return 1;
				}
			}
		});
		accessDescListBrowser.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// A double-click follows the editor's mode: view only when read-only, edit
				// otherwise.
				editSelected(accessDescListBrowser, isReadOnly);
			}
		});
		accessDescListBrowser.addItems(accessDescriptionList);
		
		Button viewAttributeButton = browserWithButtons.createButton("View", "View this access location", true);
		viewAttributeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				editSelected(accessDescListBrowser, true);
			}
		});
		viewAttributeButton.setVisible(isReadOnly);
		((GridData) viewAttributeButton.getLayoutData()).exclude = (!isReadOnly);

		Button addAttrButton = browserWithButtons.createButton("Add CA Issuers...", "Add an access location for getting certificates " +
				"issued to the CA", false);
		addAttrButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				AccessLocationDialog accessLocDialog = new AccessLocationDialog(getShell(), null, false);
				// Any result other than CANCEL counts as acceptance, and a null location from the
				// dialog still abandons the add.
				if (accessLocDialog.open() != Window.CANCEL) {
					SubjectAltName accessLoc = accessLocDialog.getAccessLocation();
					if (accessLoc == null) {
						return;
					}
					AccessDescription accessDescription = new AccessDescription(AccessDescription.id_ad_caIssuers, accessLoc.getName());
					// Relies on AccessDescription equality, so adding a location that is already
					// listed is ignored and no notification is sent.
					if (!accessDescriptionList.contains(accessDescription)) {
						accessDescriptionList.add(accessDescription);
						accessDescListBrowser.addItem(accessDescription);
						accessDescListBrowser.setSelected(accessDescription);
						notifyListener();
					}
				}
			}
		});
		addAttrButton.setVisible(!isReadOnly);
		
		Button addOcspRespButton = browserWithButtons.createButton("Add OCSP...", "Add the location of OCSP (Online Certificate Status Protocol) responder " +
				"for getting revocation information", false);
		addOcspRespButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				AccessLocationDialog accessLocDialog = new AccessLocationDialog(getShell(), null, true);
				if (accessLocDialog.open() != Window.CANCEL) {
					SubjectAltName accessLoc = accessLocDialog.getAccessLocation();
					if (accessLoc == null) {
						return;
					}
					// Same flow as the CA Issuers button, but the entry is created with the OCSP
					// access method.
					AccessDescription accessDescription = new AccessDescription(AccessDescription.id_ad_ocsp, accessLoc.getName());
					if (!accessDescriptionList.contains(accessDescription)) {
						accessDescriptionList.add(accessDescription);
						accessDescListBrowser.addItem(accessDescription);
						accessDescListBrowser.setSelected(accessDescription);
						notifyListener();
					}
				}
			}
		});
		addOcspRespButton.setVisible(!isReadOnly);
		
		Button editButton = browserWithButtons.createButton("Edit...", "Edit this access location", true);
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				editSelected(accessDescListBrowser, false);
			}
		});
		editButton.setVisible(!isReadOnly);
		
		Button removeButton = browserWithButtons.createButton("Remove...", "Remove this access location", true);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Removes the entry from both the list and the browser, then selects the first
				// remaining item; the listener is notified even when the list becomes empty.
				AccessDescription accessDescription = accessDescListBrowser.getSelected();
				if (accessDescription != null) {
					accessDescriptionList.remove(accessDescription);
					accessDescListBrowser.removeItem(accessDescription);
					if (accessDescListBrowser.getItemCount() > 0) {
						accessDescListBrowser.setSelected(accessDescListBrowser.getItem(0));
					}
					notifyListener();
				}
			}
		});
		removeButton.setVisible(!isReadOnly);
		
		if (accessDescListBrowser.getItemCount() > 0) {
			accessDescListBrowser.setSelected(accessDescListBrowser.getItem(0));
		}
		
		// Runs after the initial selection is set, so the buttons' state takes that selection into
		// account.
		browserWithButtons.enableDisableButtons();
		
		warnCmposite = new Composite(mainComposite, SWT.NONE);
		warnCmposite.setLayout(new GridLayout(2, false));
		warnCmposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label warnIconLabel = new VLabel(warnCmposite, SWT.NONE);
		warnIconLabel.setImage(CAImages.warnIcon);
		Label warnMessageLabel = new VLabel(warnCmposite, SWT.WRAP);
		warnMessageLabel.setText("At least one instance of Access Description should specify an access location that is an HTTP or LDAP URI.");
		warnMessageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The warning row is built last and checked at once, so it starts shown or hidden
		// according to the initial entries.
		checkAndDisplayWarning();
	}
	
	public List<AccessDescription> getUpdatedAccessDescriptionList() {
		return accessDescriptionList;
	}
	
	public boolean isValid() {
		// OCSP entries are skipped. The first CA Issuers entry with an LDAP or HTTP location ends
		// the loop with true; any other CA Issuers entry sets false and the loop goes on. For
		// example, [CA Issuers of another type, CA Issuers HTTP] gives true, while [CA Issuers of
		// another type, OCSP] gives false. An empty list, or one holding only OCSP entries, gives
		// true.
		boolean isValid = true;
		for (AccessDescription accessDescription : accessDescriptionList) {
			CAUtils.FULLNAME_TYPE distPointType = CAUtils.resolveFullNameType(new SubjectAltName(accessDescription.getAccessLocation()));
			if (!accessDescription.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)) {
				continue;
			}
			if (distPointType == CAUtils.FULLNAME_TYPE.LDAP || distPointType == CAUtils.FULLNAME_TYPE.HTTP) {
				isValid = true;
				break;
			}
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Holds a single listener and returns the one it replaces, so a caller can restore it later;
	 * null clears it.
	 */
	public UpdateListener setUpdateListener(UpdateListener updateListener) {
		UpdateListener previousListener = this.updateListener;
		this.updateListener = updateListener;
		return previousListener;
	}
	
	private void checkAndDisplayWarning() {
		boolean isValid = isValid();
		warnCmposite.setVisible(!isValid);
		((GridData) warnCmposite.getLayoutData()).exclude = isValid;
		// The parent must be laid out again for the exclude change to move the other widgets.
		warnCmposite.getParent().layout();
	}
	
	private void notifyListener() {
		// The warning is refreshed before the listener runs, and the listener is always told true.
		checkAndDisplayWarning();
		if (updateListener != null) {
			updateListener.updated(true);
		}
	}
	
	private void editSelected(ListBrowser<AccessDescription> accessDescListBrowser, boolean readOnly) {
		// Does nothing when no row is selected.
		AccessDescription accessDescription = accessDescListBrowser.getSelected();
		if (accessDescription == null) {
			return;
		}
		// The dialog is told whether the entry is OCSP and whether it is read-only.
		AccessLocationDialog accessLocDialog = new AccessLocationDialog(getShell(), 
				new SubjectAltName(accessDescription.getAccessLocation()), 
				accessDescription.getAccessMethod().equals(AccessDescription.id_ad_ocsp), readOnly);
		if (accessLocDialog.open() != Window.CANCEL) {
			// In read-only mode even an accepted dialog changes nothing.
			if (readOnly) {
				return;
			}
			SubjectAltName accessLoc = accessLocDialog.getAccessLocation();
			if (accessLoc == null) {
				return;
			}
			// Keeps the access method and only swaps the location. The browser row is replaced in
			// place, while in the list the new entry moves to the end. Unlike adding, no duplicate
			// check is made here.
			AccessDescription newAccess = new AccessDescription(accessDescription.getAccessMethod(), accessLoc.getName());
			accessDescListBrowser.replaceItem(accessDescription, newAccess);
			accessDescriptionList.remove(accessDescription);
			accessDescriptionList.add(newAccess);
			notifyListener();
		}
	}

}
