/*
 * Shows a dialog for editing one URI-type alternative name used to fetch a certificate revocation
 * list. It wraps a UriEditor whose scheme is fixed when the dialog is constructed. Each editor
 * update copies the editor's current name into the inherited subjectAltName and enables OK only
 * while that name is valid.
 */
package com.briritix.ca.browsers.crldp;

import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class URINameDialog extends BaseNameTypeDialog {

	
	public URINameDialog(Shell parentShell, SubjectAltName urlName, UriEditor.URI_TYPE uriType) {
		this(parentShell, urlName, uriType, false);
	}
	
	public URINameDialog(Shell parentShell, SubjectAltName urlName, UriEditor.URI_TYPE uriType, boolean readOnly) {
		super(parentShell, urlName, readOnly);
		uri_type = uriType;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Titles the window from the scheme, so FTP gives "FTP URI".
		shell.setText(uri_type.name() + " URI");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		final VLabel instrLabel = new VLabel(composite, SWT.WRAP);
		instrLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		instrLabel.setText("This is the " + uri_type.name() + " URI for obtaining the Certificate Revocation List");	
		
		// The tip starts with a space because the editor puts the scheme name in front of it,
		// giving "HTTP URI for retrieving the Certificate Revocation List".
		uriEditor = new UriEditor(composite, SWT.NONE, 
				uri_type, " URI for retrieving the Certificate Revocation List", readOnly);
		uriEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		uriEditor.setUpdateListener(new UpdateListener() {
			
			@Override
			public void updated(boolean isDirty) {
				// An empty or invalid entry makes this null, which clears subjectAltName and
				// disables OK. The null check skips the button while it does not exist.
				subjectAltName = uriEditor.getSubjectAltName();
				if (okButton != null) {
				  okButton.setEnabled(subjectAltName != null);
				}
			}
		});
		// The editor detaches its listener while loading, so this call does not run the update
		// above, and subjectAltName keeps the value it was given.
		uriEditor.setSubjectAltName(subjectAltName);
		return composite;
	}
	
	private UriEditor uriEditor;
	private UriEditor.URI_TYPE uri_type;

}
