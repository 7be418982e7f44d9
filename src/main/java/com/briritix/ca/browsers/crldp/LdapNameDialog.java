/*
 * Dialog wrapping an LdapUriEditor for one LDAP URI name. Every editor change copies the editor's
 * built name into the inherited subjectAltName and enables OK only when that name is non-null, so
 * confirming always yields a complete URI name.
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

/**
 * Dialog displayed to set an LDAP URI subject name type.
 */
public class LdapNameDialog extends BaseNameTypeDialog {

	private LdapUriEditor ldapEditor;
	
	public LdapNameDialog(Shell parentShell, SubjectAltName subjectAltName) {
		// Defaults to an editable dialog.
		this(parentShell, subjectAltName, /*readOnly*/false);
	}

	public LdapNameDialog(Shell parentShell, SubjectAltName subjectAltName, boolean readOnly) {
		super(parentShell, subjectAltName, readOnly);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("LDAP URI");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);

		VLabel descLabel = new VLabel(container, SWT.WRAP);
		descLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		descLabel.setText("The information used to construct the LDAP URI for obtaining the Certificate Revocation List");

		ldapEditor = new LdapUriEditor(container, SWT.NONE, "Directory name of the entry holding the Certificate Revocation List", "Attribute type that holds the Certificate Revocation List", readOnly);
		ldapEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		ldapEditor.setUpdateListener(new UpdateListener () {
			@Override
			public void updated(boolean dataIsValid) {

				// The editor returns null while the entry DN or attribute is missing or the URI
				// cannot be formed.
				subjectAltName = ldapEditor.getSubjectAltName();

				// JFace builds the button bar after the dialog area, so okButton can still be null
				// when the editor fires during creation.
				if (okButton != null) {
					okButton.setEnabled(subjectAltName != null);
				}
				
			}});
		// Loaded after the listener is attached. The editor suspends its own update listener while
		// loading, so subjectAltName is not replaced at this point.
		ldapEditor.setSubjectAltName(subjectAltName);
		
		return container;
	}
}
