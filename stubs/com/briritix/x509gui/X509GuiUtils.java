// Stand-in for the maker's x509gui library, written from this project's calls: shows the text of an
// X.509 extension. Hands on to JFace 3.37 (Dialog) and SWT 3.132.
package com.briritix.x509gui;

import com.briritix.crypto.x509.X509CryptoExtensions;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class X509GuiUtils {
	private X509GuiUtils() {
	}

	/** Opens a modal, read-only dialog titled with the extension's name, showing value. */
	public static void displayX509Extension(Shell shell, final X509CryptoExtensions.EXTENSION_OID oid, final String value) {
		new Dialog(shell) {
			{
				setShellStyle(getShellStyle() | SWT.RESIZE);
			}

			@Override
			protected void configureShell(Shell s) {
				super.configureShell(s);
				s.setText(oid.getTypeString());
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				Text t = new Text(area, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
				t.setText(value == null ? "" : value);
				GridData gd = new GridData(GridData.FILL_BOTH);
				gd.widthHint = convertWidthInCharsToPixels(70);
				gd.heightHint = convertHeightInCharsToPixels(10);
				t.setLayoutData(gd);
				return area;
			}

			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
			}
		}.open();
	}
}
