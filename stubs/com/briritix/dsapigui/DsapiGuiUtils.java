// Stand-in for the maker's dsapigui library, written from this project's calls. Hands on to a JFace 3.37
// dialog for the input and to BouncyCastle 1.47 for the Clearance value (RFC 5755 / X.501 attribute
// 2.5.4.55), wrapped in the crypto stand-in's OtherName.
package com.briritix.dsapigui;

import com.briritix.crypto.x509.OtherName;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.x509gui.widgets.ClearanceProvider;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DsapiGuiUtils {
	/** ClassList bits, in order (bit 0 = unmarked). */
	private static final String[] CLASSES = { "unmarked", "unclassified", "restricted", "confidential", "secret", "top secret" };

	/** A provider that asks the user for a policy OID and a classification; ds may be null and is not needed. */
	public static ClearanceProvider createCustomClearanceProvider(BriritixDirectorySession ds) {
		return parent -> {
			ClearanceDialog d = new ClearanceDialog(parent);
			return d.open() == Dialog.OK ? d.result : null;
		};
	}

	private static class ClearanceDialog extends Dialog {
		private Text policy;
		private Combo classList;
		private OtherName result;

		ClearanceDialog(Shell parent) {
			super(parent);
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Custom Clearance");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite c = (Composite) super.createDialogArea(parent);
			c.setLayout(new GridLayout(2, false));
			new Label(c, SWT.NONE).setText("Security policy OID:");
			policy = new Text(c, SWT.BORDER);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.widthHint = convertWidthInCharsToPixels(40);
			policy.setLayoutData(gd);
			policy.setToolTipText("Dotted object identifier of the security policy, e.g. 1.2.3.4");
			policy.addModifyListener(e -> getButton(IDialogConstants.OK_ID).setEnabled(oid() != null));
			new Label(c, SWT.NONE).setText("Classification:");
			classList = new Combo(c, SWT.READ_ONLY);
			classList.setItems(CLASSES);
			classList.select(1);
			return c;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}

		private ASN1ObjectIdentifier oid() {
			String s = policy.getText().trim();
			return s.matches("[0-2](\\.(0|[1-9][0-9]*))+") ? new ASN1ObjectIdentifier(s) : null;
		}

		@Override
		protected void okPressed() {
			// Clearance ::= SEQUENCE { policyId OID, classList BIT STRING DEFAULT {unclassified}, ... }
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(oid());
			int bit = classList.getSelectionIndex();
			if (bit != 1)
				v.add(new DERBitString(new byte[] { (byte) (0x80 >> bit) }, 7 - bit));
			result = new OtherName(OtherName.OTHER_NAME_TYPE.CLEARANCE, new DERSequence(v));
			super.okPressed();
		}
	}
}
