/*
 * Shows one general name as an X.500 directory name in a DNEditor, editable or read-only as chosen
 * at construction. It relies on BaseNameTypeDialog for the subjectAltName, readOnly and okButton
 * fields, and writes each editor change back into subjectAltName.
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

public class DnNameDialog extends BaseNameTypeDialog {

    private DNEditor dnNameEditor;

    /**
     * Defaults to editable, with readOnly false.
     */
    public DnNameDialog(Shell parentShell, SubjectAltName subjectAltName) {
        this(parentShell, subjectAltName, false);
    }

    public DnNameDialog(Shell parentShell, SubjectAltName subjectAltName, boolean readOnly) {
        super(parentShell, subjectAltName, readOnly);
        // Adds SWT.RESIZE to whatever shell style the base dialog set.
        this.setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Directory Name");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite comp = (Composite) super.createDialogArea(parent);

        VLabel label = new VLabel(comp, SWT.WRAP);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        label.setText("This is the directory name of the entry that will contain the Certificate Revocation List");

        dnNameEditor = new DNEditor(comp, SWT.NONE,
                "Directory Name", "Directory name of the entry where the Certificate Revocation List will be found",
                this.readOnly);
        dnNameEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
        // subjectAltName follows the editor's current value, and a null value disables OK.
        dnNameEditor.setUpdateListener(new UpdateListener() {
            @Override
            public void updated(boolean bln) {
                subjectAltName = dnNameEditor.getSubjectAltName();
                // okButton can still be null here, because JFace builds the button bar after the
                // dialog area. Updates fired during setup therefore only set subjectAltName.
                if (okButton != null) {
                    okButton.setEnabled(subjectAltName != null);
                }

            }
        });
        // The value is loaded after the listener is attached, so any update the editor fires while
        // loading is copied back into subjectAltName.
        dnNameEditor.setSubjectAltName(subjectAltName);
        return comp;
    }
}
