/*
 * A JFace dialog for choosing the kind of access location (directory name, or an HTTP, HTTPS, FTP
 * or LDAP URI) and editing it in a matching editor, with the result returned as a SubjectAltName.
 * Each radio button sets nameType and calls typeSelected, which raises the mapped editor in a
 * StackLayout and copies its value into accessLocation. Each editor's update listener also writes
 * accessLocation and calls validate, which enables OK only while that value is non-null. OCSP mode
 * offers only HTTP and HTTPS; otherwise HTTPS is dropped and directory name, FTP and LDAP editors
 * are added.
 */
package com.briritix.ca.dialogs;

import com.briritix.ca.CAUtils;
import com.briritix.ca.browsers.crldp.BaseDistPointTypeEditor;
import com.briritix.ca.browsers.crldp.DNEditor;
import com.briritix.ca.browsers.crldp.LdapUriEditor;
import com.briritix.ca.browsers.crldp.UriEditor;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class AccessLocationDialog extends Dialog  {
	
	/**
	 * Tooltip text handed to every UriEditor this dialog builds.
	 */
	private static final String URI_TT = " URI pointing to either a single DER encoded certificate or a collection of certificates in a BER or DER encoded \"certs-only\" CMS message";

	/**
	 * Filled in createDialogArea with one editor per type the current mode offers; types without
	 * an editor map to null, which typeSelected checks for.
	 */
	private final Map<CAUtils.FULLNAME_TYPE, BaseDistPointTypeEditor> typeToCompositeMap = new EnumMap<CAUtils.FULLNAME_TYPE, BaseDistPointTypeEditor>(CAUtils.FULLNAME_TYPE.class);

	/**
	 * Starts as HTTP; the constructor and the radio buttons replace it.
	 */
	private CAUtils.FULLNAME_TYPE nameType = CAUtils.FULLNAME_TYPE.HTTP;
	
	private StackLayout stackLayout;
	/**
	 * Starts as the caller's location and is then overwritten by whichever editor is active; null
	 * disables OK.
	 */
	private SubjectAltName accessLocation;
	
	private boolean ocsp;

	private boolean isReadOnly;

	/**
	 * Delegates with isReadOnly false, so the dialog is editable.
	 */
	public AccessLocationDialog(Shell shell, SubjectAltName location, boolean ocsp) {
		this(shell,location,ocsp, false);
	}
	
	public AccessLocationDialog(Shell shell, SubjectAltName location, boolean ocsp, boolean isReadOnly) {
		super(shell);
		this.isReadOnly = isReadOnly; 
		this.ocsp = ocsp;
		
		if (location != null) {
			this.accessLocation = location;
			// The editable type is derived from the existing location, not passed in.
			nameType = CAUtils.resolveFullNameType(this.accessLocation);
			
			// ensure that the nameType is correct!
			if (this.ocsp) {
				// Only HTTP and HTTPS editors exist in OCSP mode, so any other type falls back to
				// HTTP; for example an LDAP location opened with ocsp true shows the HTTP editor.
				if (nameType != CAUtils.FULLNAME_TYPE.HTTP && nameType != CAUtils.FULLNAME_TYPE.HTTPS)  {
					nameType = CAUtils.FULLNAME_TYPE.HTTP; 
				}
			} else {
				if (nameType == CAUtils.FULLNAME_TYPE.HTTPS) {
					nameType = CAUtils.FULLNAME_TYPE.HTTP;
				}
			}
		} 
		
		// Catches a null result from resolveFullNameType; with a null location nameType is still
		// its HTTP default.
		if (nameType == null) {
			// ensure that the nameType is not null
			nameType = CAUtils.FULLNAME_TYPE.HTTP; 
		}
		
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public SubjectAltName getAccessLocation() {
		return accessLocation;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Read-only wins over edit: a read-only dialog with a location is titled "View", an
		// editable one "Edit", and one with no location "Create".
		newShell.setText((isReadOnly ? "View " : accessLocation != null ? "Edit " : "Create ") + "Access Location");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite composite = (Composite) super.createDialogArea(parent);
				
		Composite scrolledComposite = SWTUtil.createCompositeWithScrollBars(composite, 2);
		// Choice of Location Types
		Group choiceGroup = new Group(scrolledComposite, SWT.NONE);
		choiceGroup.setText("Access Location Type");
		choiceGroup.setLayout(new GridLayout());
		choiceGroup.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));

		// locations
		for (final CAUtils.FULLNAME_TYPE fnType : CAUtils.FULLNAME_TYPE.values()) {
			if (ocsp && fnType != CAUtils.FULLNAME_TYPE.HTTP && fnType != CAUtils.FULLNAME_TYPE.HTTPS) {
				// ignore these types in OCSP mode
				continue;
			}
			
			if (!ocsp && fnType == CAUtils.FULLNAME_TYPE.HTTPS) {
				// HTTPS is only offered in OCSP mode
				continue;
			}
			
			final Button btn = new Button(choiceGroup, SWT.RADIO);
			btn.setText(fnType.getDescription());
			// Preselects the radio for the starting type so the visible choice matches the editor
			// raised below.
			if (nameType == fnType) {
				btn.setSelection(true);
			}
			btn.addSelectionListener(new SelectionAdapter() {				
				public void widgetSelected(SelectionEvent e) {
					// SWT sends selection events to the radio being cleared as well as the one
					// being set; checking getSelection lets only the newly chosen button switch
					// the type.
					if (btn.getSelection()) {
						nameType = fnType;		
						typeSelected();
					}					
				}					
			});
			// In read-only mode the choice is shown but cannot be changed.
			btn.setEnabled(!isReadOnly);
		}
		
		// stacked composites
		Composite stackedComposite = new Composite(scrolledComposite, SWT.NONE);
		// Editors are stacked, and only stackLayout.topControl is visible.
		stackLayout = new StackLayout();
		stackedComposite.setLayout(stackLayout);
		stackedComposite.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));

		// directory name
		if (!ocsp) {
			final DNEditor dnComp = new DNEditor(stackedComposite, SWT.NONE, "Diretory Name", "Directory name of the entry from where the access information will be obtained by the application assuming there is a locally configured directory server", isReadOnly);
			dnComp.setLayoutData(new GridData(GridData.FILL_BOTH));
			dnComp.setUpdateListener(new UpdateListener() {			
				public void updated(boolean valid) {
					// The value is copied whatever the valid flag says, so an editor that returns
					// null is what disables OK.
					accessLocation = dnComp.getSubjectAltName();
					validate();
				}
			});
			typeToCompositeMap.put(CAUtils.FULLNAME_TYPE.DIR_NAME, dnComp);
		}
		
		// URI HTTP
        final UriEditor uriBuilderComposite = new UriEditor(stackedComposite, SWT.NONE, UriEditor.URI_TYPE.HTTP, URI_TT, isReadOnly);				
		uriBuilderComposite.setLayoutData(new GridData(GridData.FILL_BOTH));			
		uriBuilderComposite.setUpdateListener(new UpdateListener() {
			public void updated(boolean valid) {
				accessLocation = uriBuilderComposite.getSubjectAltName();
				validate();
			}
		});       
		typeToCompositeMap.put(CAUtils.FULLNAME_TYPE.HTTP, uriBuilderComposite);
		
		if (ocsp) {
			// URI HTTPS
	        final UriEditor httpsUriBuilderComposite = new UriEditor(stackedComposite, SWT.NONE, UriEditor.URI_TYPE.HTTPS, URI_TT, isReadOnly);				
	        httpsUriBuilderComposite.setLayoutData(new GridData(GridData.FILL_BOTH));			
	        httpsUriBuilderComposite.setUpdateListener(new UpdateListener() {
				public void updated(boolean valid) {
					accessLocation = httpsUriBuilderComposite.getSubjectAltName();
					validate();
				}
			});       
	        typeToCompositeMap.put(CAUtils.FULLNAME_TYPE.HTTPS, httpsUriBuilderComposite);
		}
		
		if (!ocsp) {
			// URI FTP
	        final UriEditor ftpUriBuilderComposite = new UriEditor(stackedComposite, SWT.NONE, UriEditor.URI_TYPE.FTP, URI_TT, isReadOnly);				
	        ftpUriBuilderComposite.setLayoutData(new GridData(GridData.FILL_BOTH));			
	        ftpUriBuilderComposite.setUpdateListener(new UpdateListener() {
				public void updated(boolean valid) {
					accessLocation = ftpUriBuilderComposite.getSubjectAltName();
					validate();
				}
			});       
	        typeToCompositeMap.put(CAUtils.FULLNAME_TYPE.FTP, ftpUriBuilderComposite);
			
			// LDAP URI
			final LdapUriEditor ldapUriComp = new LdapUriEditor(stackedComposite, SWT.NONE,
					"Directory name of the entry holding the access information certificates",
					"Attribute type that holds the access information certificates", isReadOnly, true, DSAttrType.caCertificate, DSAttrType.crossCertificatePair);
			ldapUriComp.setLayoutData(new GridData(GridData.FILL_BOTH));
			ldapUriComp.setUpdateListener(new UpdateListener() {			
				public void updated(boolean valid) {
					accessLocation = ldapUriComp.getSubjectAltName();
					validate();
				}
			});
			typeToCompositeMap.put(CAUtils.FULLNAME_TYPE.LDAP, ldapUriComp);
		}
		
		// load the current location into its editor and show that editor
		typeToCompositeMap.get(nameType).setSubjectAltName(accessLocation);
		// The button bar is created after this method returns, so validate() finds no OK button
		// here; createButtonsForButtonBar sets the initial enabled state.
		typeSelected();

		// finished
		return composite;
	}

	protected final Point getInitialSize() {
		int DIALOG_WIDTH = 80; // chars
		int DIALOG_HEIGHT = 10; // chars
		int width = convertWidthInCharsToPixels(DIALOG_WIDTH);
		int height = convertHeightInCharsToPixels(DIALOG_HEIGHT);
		// Asks the shell for its preferred height at the fixed 80-character width.
		Point initialSize = getShell().computeSize(width, SWT.DEFAULT);
		// Height is the larger of content height and 10 text rows; if content needs 6 rows the
		// dialog is 10 rows tall, and if it needs 14 it is 14.
		return new Point(width, initialSize.y > height ? initialSize.y : height);
	}

	/**
	 * Switching types replaces accessLocation with the newly shown editor's value, possibly null,
	 * so a value typed in another editor is not kept as the result.
	 */
	private void typeSelected() {
		BaseDistPointTypeEditor comp = typeToCompositeMap.get(nameType);
		if(comp != null) {
			stackLayout.topControl = comp;
			accessLocation = comp.getSubjectAltName();
			comp.layout();
			comp.getParent().layout();
		}
		validate();
	}
	
	private void validate() {
		// getButton returns null until the button bar is built, so calls made during
		// createDialogArea change nothing.
		Button okBtn = getButton(IDialogConstants.OK_ID);
		if (okBtn != null) {
			okBtn.setEnabled(accessLocation != null);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK exists in every mode; in read-only mode it is the only button, and validate runs
		// after it exists to set its first enabled state.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (!isReadOnly) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
		validate();
	}
}
