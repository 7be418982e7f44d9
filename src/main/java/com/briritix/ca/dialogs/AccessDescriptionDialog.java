/*
 * Shows a resizable JFace dialog in which an AccessInformationEditor edits a list of Authority
 * Information Access descriptions. The constructor copies the caller's list so that edits do not
 * touch it directly. An update listener keeps the dialog's list in step with the editor and
 * enables OK only while the editor reports valid input. In read-only mode the cancel button is
 * left out and OK is not tied to validity when the button bar is created.
 */
package com.briritix.ca.dialogs;

import com.briritix.ca.browsers.AccessInformationEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AccessDescriptionDialog extends Dialog {
    private List<AccessDescription> accessDescriptionList = new ArrayList<AccessDescription>();
    private AccessInformationEditor acEditor;
    private boolean isReadOnly;

    /**
     * Convenience constructor that opens the dialog in editable mode.
     */
    public AccessDescriptionDialog(Shell parent, List<AccessDescription> accD) {
        this(parent, accD, false);
    }

    public AccessDescriptionDialog(Shell parent, List<AccessDescription> accD, boolean isReadOnly) {
        super(parent);
        // A null list leaves the dialog starting from an empty list.
        if (accD != null)
            this.accessDescriptionList.addAll(accD);
        this.isReadOnly = isReadOnly;
        int shellStyle = getShellStyle();
        // SWT.RESIZE is added to whatever style the superclass already set, so the user can resize
        // the window.
        shellStyle |= SWT.RESIZE;
        setShellStyle(shellStyle);
    }

    /**
     * Before any editor update this is the constructor's copy; after an update it is whatever list
     * the editor last returned.
     */
    public List<AccessDescription> getUpdatedAccessDescriptionList() {
        return accessDescriptionList;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Authority Information Access Description List");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // acEditor must already exist at this point, since JFace builds the dialog area before the
        // button bar.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        Button okBtn = getButton(OK);
        if (okBtn != null && !isReadOnly)
            okBtn.setEnabled(this.acEditor.isValid());

        if (!isReadOnly) {
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
                    false);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite compositeArea = (Composite) super.createDialogArea(parent);
        Label label = new VLabel(compositeArea, SWT.WRAP);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        label.setLayoutData(data);
        label.setText((this.isReadOnly ? "Locations" : "Specify locations") + " for "
                + "accessing information and "
                + "services of the CA to be used in the Authority Information Access extension"
                + " of the issued certificates and CRLs");

        acEditor = new AccessInformationEditor(compositeArea, SWT.NONE, accessDescriptionList,
                this.isReadOnly);
        acEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
        acEditor.setUpdateListener(new UpdateListener() {
            public void updated(boolean isUpdated) {
                // The field is replaced with the editor's list on every change, rather than
                // copying the items into the existing list.
                accessDescriptionList = acEditor.getUpdatedAccessDescriptionList();
                Button okBtn = getButton(OK);
                if (okBtn != null)
                    okBtn.setEnabled(acEditor.isValid());
            }
        });
        return compositeArea;
    }

    protected final Point getInitialSize() {
        // Sized for roughly 100 average character widths by 22 character heights in the dialog
        // font, then passed through computeSize.
        int width = convertWidthInCharsToPixels(100);
        int height = convertHeightInCharsToPixels(22);
        return getShell().computeSize(width, height);
    }
}
