/*
 * Shows a modal, resizable JFace dialog for editing a CRL distribution point, starting from an
 * existing one. createDialogArea places a DistributionPointEditor seeded with the old value. Each
 * editor update copies the editor's current point into crldp and decides again whether OK may be
 * pressed. OK is enabled only when the edited point differs from the old one and the editor
 * reports itself valid. Callers read the result through getCrldp once open() returns.
 */
package com.briritix.ca.dialogs;

import com.briritix.ca.browsers.crldp.DistributionPointEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.util.BriritixUtil;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class UpdateCrlDpDialog extends Dialog {

	/**
	 * These modality bits are OR-ed into the shell style in the constructor, so the dialog blocks
	 * input to other windows while it is open.
	 */
	private static int modal = SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL;

	private DistributionPointEditor dpBrowser;
	private DistributionPoint crldp;
	/**
	 * This is the starting value; it seeds the editor and is the baseline that the change check
	 * compares against.
	 */
	private DistributionPoint oldCrlDp;
	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public UpdateCrlDpDialog(Shell parent, DistributionPoint oldCrlDp) {
		super(parent);
		setShellStyle(getShellStyle() | modal | SWT.RESIZE);
		this.oldCrlDp = oldCrlDp;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Group group = new Group(composite, SWT.NONE);
		group.setText("CRL Distribution Point");
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));

		dpBrowser = new DistributionPointEditor(group, SWT.NONE, false);
		dpBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The listener is registered before the editor is seeded, so an update fired by
		// setDistributionPoint below is already tracked in crldp.
		dpBrowser.setUpdateListener(new UpdateListener() {
			public void updated(boolean stateChanged) {
				crldp = dpBrowser.getDistributionPoint();
				checkValueOfCrlDp();
			}
		});
		// JFace builds the dialog area before the button bar, so no OK button exists yet during
		// this call; the enabling is repeated in createButtonsForButtonBar.
		dpBrowser.setDistributionPoint(oldCrlDp);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// This is the first point where the OK button exists; when the seed value is unchanged, OK
		// starts disabled.
		checkValueOfCrlDp();
	}

	@Override
	protected void okPressed() {
		// The editor is read one last time so that getCrldp returns exactly what was on screen
		// when OK was pressed.
		crldp = dpBrowser.getDistributionPoint();
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Set CRL Distribution Point");
	}

	/**
	 * Returns the last point read from the editor, which is null before the dialog area exists;
	 * Cancel does not reset it.
	 */
	public DistributionPoint getCrldp() {
		return crldp;
	}
	
	private void checkValueOfCrlDp() {
		Button okButton = getButton(Window.OK);
		crldp = dpBrowser.getDistributionPoint();
		boolean changed = !BriritixUtil.checkEqualsWhenNull(oldCrlDp, crldp);//if there is a change in the extension the value of changed would be true
		// getButton returns null while the button bar has not been built yet.
		if(okButton != null) {
			okButton.setEnabled(changed && dpBrowser.isValid());//we would just check for validity if there is change
		}
	}
	
	protected Point getInitialSize() {
		// The width is the pixel height of 35 lines of dialog-font text, and the shell computes
		// the height it needs at that width.
		int width = convertHeightInCharsToPixels(35);
		return getShell().computeSize(width, SWT.DEFAULT);
	}
	

}
