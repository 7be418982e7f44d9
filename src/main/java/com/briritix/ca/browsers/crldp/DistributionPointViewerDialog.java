/*
 * Shows a single CRL DistributionPoint read-only inside a resizable JFace dialog with only a Close
 * button. The point given to the constructor is passed to a DistributionPointViewer when the
 * dialog area is built.
 */
package com.briritix.ca.browsers.crldp;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DistributionPointViewerDialog extends Dialog {

    private DistributionPoint distPoint;

    public DistributionPointViewerDialog(Shell parentShell, DistributionPoint distPoint) {
        super(parentShell);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.distPoint = distPoint;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        DistributionPointViewer crlDistPointComposite = new DistributionPointViewer(area, SWT.NONE);
        crlDistPointComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        // A null point leaves the viewer in its cleared state.
        crlDistPointComposite.setDistributionPoint(this.distPoint);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Close uses OK_ID, so pressing it closes the dialog with the OK return code.
        createButton(parent, IDialogConstants.OK_ID, "Close", true);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("CRL Distribution Point");
    }

    @Override
    protected Point getInitialSize() {
        // Both dimensions use the height-in-characters conversion, so the width is 30 line
        // heights. computeSize then adjusts these hints into the shell's size.
        int width = convertHeightInCharsToPixels(30);
        int height = convertHeightInCharsToPixels(30);
        return getShell().computeSize(width, height);
    }
}
