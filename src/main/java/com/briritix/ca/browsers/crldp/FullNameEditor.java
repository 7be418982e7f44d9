/*
 * Keeps an editable list of CRL distribution point names and mirrors it into a BouncyCastle
 * GeneralNames value that callers read with getNames. Each add button opens a dialog for one name
 * type. When that dialog returns a name, the name is added and selected, computeGeneralNames
 * rebuilds the GeneralNames from the list, and the update listener is notified, in that order.
 * computeGeneralNames also disables the add button of every type already present, so a type's
 * button stays off while a name of that type is listed. setGeneralNames loads a value with the
 * update listener detached, so loading never notifies.
 */
package com.briritix.ca.browsers.crldp;

import com.briritix.ca.CAUtils;
import com.briritix.ca.CAUtils.FULLNAME_TYPE;
import com.briritix.ca.browsers.crldp.UriEditor.URI_TYPE;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.ListBrowser.TextAndImageProvider;
import com.briritix.swt.widgets.ListBrowser.ToolTipProvider;

import java.util.EnumMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A full name editor composite that allows users
 * to add/edit/remove full names into a CRL distribution point name.
 */
public class FullNameEditor extends Composite {

	/**
	 * The list is the working copy. The names field is rebuilt from it after every add, edit or
	 * remove.
	 */
	private ListBrowser<SubjectAltName> fullNameListBrowser;

	/**
	 * This is null when the list is empty or when setGeneralNames received null. Callers of
	 * getNames must handle null.
	 */
	private GeneralNames names;

	private UpdateListener updateListener;
	/**
	 * Only the four add buttons are registered here, so the enable and disable pass never touches
	 * Edit or Remove.
	 */
	private Map<FULLNAME_TYPE,Button> fullNameTypeToButtonMap = new EnumMap<FULLNAME_TYPE,Button>(FULLNAME_TYPE.class);
	
	public FullNameEditor(Composite parent, int style) {
		super(parent, style);
		
		// Two columns: the list fills the left column and the button column sits on the right.
		setLayout(new GridLayout(2, /*equalWidth*/false));
		
		fullNameListBrowser = new ListBrowser<SubjectAltName>(this, SWT.NONE);
		fullNameListBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));

		fullNameListBrowser.setTextAndImageProvider(new TextAndImageProvider<SubjectAltName>() {

			@Override
			public Image getImage(SubjectAltName element, int columnIndex) {
				return null;
			}

			@Override
			public String getText(SubjectAltName element, int columnIndex) {
				// The row text is the name's toString.
				return element.toString();
			}
			
		});
		
		fullNameListBrowser.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double-click takes the same path as the Edit button.
				editSelected();
			}
		});
		
		fullNameListBrowser.setToolTipProvider(new ToolTipProvider<SubjectAltName>() {
			@Override
			public String getToolTip(SubjectAltName element) {
				// When the type resolves, the tooltip reads "<type description>: <string value>".
				// Otherwise it falls back to the row text.
				FULLNAME_TYPE fullNameType = CAUtils.resolveFullNameType(element);
				if (fullNameType != null) {
					return fullNameType.getDescription() + ": " + element.getStringValue();
				}
				return element.toString();
			}
		});
		
		/* Composite containing the buttons */
		Composite buttonComp = new Composite(this, SWT.NONE);
		SWTUtil.setGridLayout(buttonComp, /*columns*/1);
		buttonComp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		Button addDirNameBtn = new Button(buttonComp, SWT.NONE);
		addDirNameBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addDirNameBtn.setText("Add DN...");
		addDirNameBtn.setToolTipText("Add a directory name to retrieve the CRL");
		addDirNameBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passing a null name opens the dialog empty for a new entry.
				DnNameDialog dnDialog = new DnNameDialog(getShell(), null);
				int result = dnDialog.open();
				// Cancel leaves the list and the names untouched.
				if (result == DnNameDialog.CANCEL) {
					return;
				}
				
				SubjectAltName newSubjectAltName = dnDialog.getSubjectAltName();
				// A confirmed dialog can still yield no name. That case is ignored as well.
				if (newSubjectAltName == null) {
					return; 
				}
				
				// Recomputing before notifying means a listener that calls getNames already sees
				// the new entry.
				fullNameListBrowser.addItem(newSubjectAltName);
				fullNameListBrowser.setSelected(newSubjectAltName);
				computeGeneralNames();
				notifyListener();
				
			}
		});
		// This registration lets disableAddButtonsForAlreadyAddedNameTypes switch this button off
		// once a directory name is listed.
		fullNameTypeToButtonMap.put(FULLNAME_TYPE.DIR_NAME, addDirNameBtn);
		
		Button addHttpBtn = new Button(buttonComp, SWT.NONE);
		addHttpBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addHttpBtn.setText("Add " + URI_TYPE.HTTP + " URI...");
		addHttpBtn.setToolTipText("Add an " + URI_TYPE.HTTP + " URI to retrieve the CRL");
		addHttpBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// HTTP and FTP share one dialog class and differ only in the URI_TYPE passed in.
				URINameDialog uriDialog = new URINameDialog(getShell(), null, URI_TYPE.HTTP);
				int result = uriDialog.open();
				if (result == URINameDialog.CANCEL) {
					return;
				}
				
				SubjectAltName newSubjectAltName = uriDialog.getSubjectAltName();
				if (newSubjectAltName == null) {
					return; 
				}
				
				fullNameListBrowser.addItem(newSubjectAltName);
				fullNameListBrowser.setSelected(newSubjectAltName);
				computeGeneralNames();
				notifyListener();
				
			}
		});
		fullNameTypeToButtonMap.put(FULLNAME_TYPE.HTTP, addHttpBtn);
		
		Button addFtpBtn = new Button(buttonComp, SWT.NONE);
		addFtpBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addFtpBtn.setText("Add " + URI_TYPE.FTP + " URI...");
		addFtpBtn.setToolTipText("Add an " + URI_TYPE.FTP + " URI to retrieve the CRL");
		addFtpBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				URINameDialog uriDialog = new URINameDialog(getShell(), null, URI_TYPE.FTP);
				int result = uriDialog.open();
				if (result == URINameDialog.CANCEL) {
					return;
				}
				
				SubjectAltName newSubjectAltName = uriDialog.getSubjectAltName();
				if (newSubjectAltName == null) {
					return; 
				}
				
				fullNameListBrowser.addItem(newSubjectAltName);
				fullNameListBrowser.setSelected(newSubjectAltName);
				computeGeneralNames();
				notifyListener();
				
			}
		});
		fullNameTypeToButtonMap.put(FULLNAME_TYPE.FTP, addFtpBtn);
		
		Button addLdapBtn = new Button(buttonComp, SWT.NONE);
		addLdapBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addLdapBtn.setText("Add LDAP URI...");
		addLdapBtn.setToolTipText("Add an LDAP URI to retrieve the CRL");
		addLdapBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// LDAP names go through a dialog that builds the URI from a host, a port, an entry
				// DN and attribute types.
				LdapNameDialog uriDialog = new LdapNameDialog(getShell(), null);
				int result = uriDialog.open();
				if (result == LdapNameDialog.CANCEL) {
					return;
				}
				
				SubjectAltName newSubjectAltName = uriDialog.getSubjectAltName();
				if (newSubjectAltName == null) {
					return; 
				}
				
				fullNameListBrowser.addItem(newSubjectAltName);
				fullNameListBrowser.setSelected(newSubjectAltName);
				computeGeneralNames();
				notifyListener();
			}
		});
		fullNameTypeToButtonMap.put(FULLNAME_TYPE.LDAP, addLdapBtn);
		
		final Button editBtn = new Button(buttonComp, SWT.NONE);
		editBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editBtn.setText("Edit...");
		editBtn.setToolTipText("Edit selected name on the distribution point name");
		editBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editSelected();
			}
		});
		// This stays disabled until the selection listener below sees a selected row.
		editBtn.setEnabled(false);
		
		final Button removeBtn = new Button(buttonComp, SWT.NONE);
		removeBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeBtn.setText("Remove");
		removeBtn.setToolTipText("Remove selected name from the distribution point name");
		removeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Remove is enabled only while a row is selected, so selectedName is expected to
				// be non-null here.
				SubjectAltName selectedName = fullNameListBrowser.getSelected();
				fullNameListBrowser.removeItem(selectedName);
				// Selecting the first remaining row keeps Edit and Remove usable. An emptied list
				// leaves nothing selected.
				if (fullNameListBrowser.getItemCount() > 0) {
					fullNameListBrowser.setSelected(fullNameListBrowser.getItem(0));
				}
				// Removing the last name of a type re-enables that type's add button through
				// computeGeneralNames.
				computeGeneralNames();

				notifyListener();
			}
		});
		removeBtn.setEnabled(false);
		
		fullNameListBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				SubjectAltName name = fullNameListBrowser.getSelected();
				// Edit and Remove follow the selection together.
				boolean isEnabled = name != null;
				editBtn.setEnabled(isEnabled);
				removeBtn.setEnabled(isEnabled);
			}
		});

	}
	
	/**
	 * Gets the GeneralNames instance that describe the full name
	 * 
	 * @return GeneralNames - the full name
	 */
	public GeneralNames getNames() {
		// Returns null when no names are present.
		return this.names;
	}
	
	/**
	 * Replaces the list with the given names without notifying the update listener. The previous
	 * listener is restored in the finally block even if wrapping a name throws. The given object
	 * is stored as-is rather than rebuilt. A null value clears the list, and the finally block
	 * then re-enables every add button.
	 */
	public void setGeneralNames(GeneralNames names) {
		
		UpdateListener tmpUpdListener = setUpdateListener(null);
		
		try {
			this.names = names;
			fullNameListBrowser.clearAll();
			if (this.names == null) {
				return;
			}
							
			for (GeneralName name : this.names.getNames()) {
				fullNameListBrowser.addItem(new SubjectAltName(name));
			}
		} finally {
			
			setUpdateListener(tmpUpdListener);
			
			/* Update the state of the buttons */
			disableAddButtonsForAlreadyAddedNameTypes();
		}
	}
	
	/**
	 * Sets the update listener to be notified about 
	 * change to the full name.
	 * 
	 * @param updateListener - The update listener
	 * 
	 * @return UpdateListener - the listener that was set before calling this method
	 */
	public UpdateListener setUpdateListener(UpdateListener updateListener) {
		// Returning the old listener lets a caller detach it temporarily and put it back, as
		// setGeneralNames does.
		UpdateListener result = this.updateListener;
		this.updateListener = updateListener;
		return result;
	}
	
	/**
	 * Rebuilds names from the list in iteration order. An empty list yields null rather than an
	 * empty sequence.
	 */
	private void computeGeneralNames() {
		
		names = null;
		ASN1EncodableVector nameVector = new ASN1EncodableVector();
		for (SubjectAltName name: fullNameListBrowser) {
			nameVector.add(name.getName());
		}

		// For example, two listed names produce a two-element DER sequence, which is read back as
		// a GeneralNames holding two entries.
		if (nameVector.size() > 0) {
			/* Create GeneralNames from vector of general names */
			names = GeneralNames.getInstance(new DERSequence(nameVector));
		}
		
		/* Update the state of the buttons */
		disableAddButtonsForAlreadyAddedNameTypes();
		
	}
	
	/**
	 * Passes true whatever the contents are.
	 */
	private void notifyListener() {
		if (updateListener != null) {
			updateListener.updated(/*Ignored*/true);
		}
	}
	
	/**
	 * Works in two passes. First every registered add button is enabled, then the button of each
	 * type found in the list is disabled. Names whose type cannot be resolved affect no button.
	 */
	private void disableAddButtonsForAlreadyAddedNameTypes() {
		
		/* Enable all buttons */
		for (FULLNAME_TYPE fullNameType : FULLNAME_TYPE.values()) {
			Button addNameButton = fullNameTypeToButtonMap.get(fullNameType);
			if (addNameButton != null) {
				addNameButton.setEnabled(true);
			}
		}

		/* Disable button if their underlying type was already added */
		for (SubjectAltName name: fullNameListBrowser) {
			FULLNAME_TYPE fullNameType = CAUtils.resolveFullNameType(name);
			if (fullNameType == null) {
				continue;
			}
			
			Button addNameButton = fullNameTypeToButtonMap.get(fullNameType);
			if (addNameButton != null) {
				addNameButton.setEnabled(false);
			}
		}
		
	}
	
	/**
	 * The name's resolved type picks the dialog. A name with an unresolvable type, or no selection
	 * at all, does nothing. On confirm, the old entry is removed and the new one is added and
	 * selected, so the edited name is re-added rather than replaced in place.
	 */
	private void editSelected() {

		
		SubjectAltName selectedName = fullNameListBrowser.getSelected();
		if (selectedName == null) {
			return;
		}
		
		FULLNAME_TYPE fullNameType = CAUtils.resolveFullNameType(selectedName);
		if (fullNameType == null) {
			return;
		}
		
		/* Create the appropriate dialog */
		BaseNameTypeDialog nameTypeDialog = null;
		
		switch (fullNameType) {
		case DIR_NAME:
			nameTypeDialog = new DnNameDialog(getShell(), selectedName);
			break;
		case HTTP:
		case FTP:
			// FTP maps to the FTP URI type. Every other case reaching here is HTTP.
			URI_TYPE uriType = fullNameType == FULLNAME_TYPE.FTP ? URI_TYPE.FTP : URI_TYPE.HTTP;
			nameTypeDialog = new URINameDialog(getShell(), selectedName, uriType);
			break;
		case LDAP:
			nameTypeDialog = new LdapNameDialog(getShell(), selectedName);
			break;
		default:
			break;
		}
		
		// The null check short-circuits, so no dialog is opened when the default branch chose
		// none.
		if (nameTypeDialog == null || nameTypeDialog.open() == BaseNameTypeDialog.CANCEL){
			return;
		}
		
		SubjectAltName newName = nameTypeDialog.getSubjectAltName();
		if (newName != null) {
			fullNameListBrowser.removeItem(selectedName);
			fullNameListBrowser.addItem(newName);
			fullNameListBrowser.setSelected(newName);
			computeGeneralNames();
			notifyListener();
		}
	}
}
