// Stand-in for the maker's x509gui library, written from this project's calls: a dialog to choose the
// key purposes of an ExtendedKeyUsage extension. Hands on to JFace 3.37 / SWT 3.132 and returns a
// BouncyCastle 1.47 ExtendedKeyUsage.
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.swt.SWTUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExtendedKeyUsageDialog extends Dialog {
	private static final KeyPurposeId[] KNOWN = { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth,
			KeyPurposeId.id_kp_codeSigning, KeyPurposeId.id_kp_emailProtection, KeyPurposeId.id_kp_timeStamping,
			KeyPurposeId.id_kp_OCSPSigning, KeyPurposeId.id_kp_smartcardlogon, KeyPurposeId.anyExtendedKeyUsage };
	private final List<String> oids = new ArrayList<String>();
	private final List<String> initialOids = new ArrayList<String>();
	private final List<Button> boxes = new ArrayList<Button>();
	private Composite boxArea;
	private Button criticalBox;
	private Text otherOid;
	private boolean critical;
	private ExtendedKeyUsage result;

	/** initial (may be null) gives the purposes ticked at first. */
	public ExtendedKeyUsageDialog(Shell parent, ExtendedKeyUsage initial, boolean critical) {
		super(parent);
		this.critical = critical;
		if (initial != null)
			for (Object o : initial.getUsages())
				initialOids.add(((ASN1ObjectIdentifier) o).getId());
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Extended Key Usage");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText("Key purposes:");
		boxArea = new Composite(area, SWT.NONE);
		boxArea.setLayout(new GridLayout(2, false));
		for (KeyPurposeId k : KNOWN)
			addBox(k.getId(), initialOids.contains(k.getId()));
		for (String id : initialOids)
			if (!oids.contains(id))
				addBox(id, true);
		Composite other = new Composite(area, SWT.NONE);
		other.setLayout(new GridLayout(3, false));
		other.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(other, SWT.NONE).setText("Other OID:");
		otherOid = new Text(other, SWT.BORDER);
		otherOid.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button add = new Button(other, SWT.PUSH);
		add.setText("Add");
		add.addListener(SWT.Selection, e -> addOther());
		criticalBox = new Button(area, SWT.CHECK);
		criticalBox.setText("Critical");
		criticalBox.setSelection(critical);
		return area;
	}

	private void addBox(String oid, boolean ticked) {
		X509CryptoExtensions.EXTENDED_KEYUSAGE k = X509CryptoExtensions.EXTENDED_KEYUSAGE.mapOidToExtKeyUsage(oid);
		Button b = new Button(boxArea, SWT.CHECK);
		b.setText(k != null ? k.description + " (" + oid + ")" : oid);
		b.setSelection(ticked);
		oids.add(oid);
		boxes.add(b);
	}

	private void addOther() {
		String id = otherOid.getText().trim();
		boolean valid = true;
		try {
			new ASN1ObjectIdentifier(id);
		} catch (IllegalArgumentException e) {
			valid = false;
		}
		SWTUtil.showErrorColors(otherOid, !valid, false);
		otherOid.setToolTipText(valid ? null : "Not a dotted object identifier, e.g. 1.3.6.1.5.5.7.3.1");
		if (!valid)
			return;
		int i = oids.indexOf(id);
		if (i < 0)
			addBox(id, true);
		else
			boxes.get(i).setSelection(true);
		otherOid.setText("");
		getShell().pack();
	}

	@Override
	protected void okPressed() {
		Vector<KeyPurposeId> v = new Vector<KeyPurposeId>();
		for (int i = 0; i < boxes.size(); i++)
			if (boxes.get(i).getSelection())
				v.add(new KeyPurposeId(oids.get(i)));
		result = v.isEmpty() ? null : new ExtendedKeyUsage(v);
		critical = criticalBox.getSelection();
		super.okPressed();
	}

	/** The chosen purposes after OK, or null when none is ticked. */
	public ExtendedKeyUsage getExtendedKeyUsage() {
		return result;
	}

	public boolean markAsCritical() {
		return critical;
	}
}
