// Stand-in for the maker's x509gui library, written from this project's calls: lets the user build a
// list of subjectAltNames. Hands on to SWT 3.132; each name is parsed by the crypto stand-in's
// SubjectAltName (BouncyCastle 1.47 GeneralName).
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.swt.SWTUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/** Fires SWT.Modify (untyped) whenever the list or the pending input changes. */
public class SubjectAltNamesComposite extends Composite {
	private static final SubjectAltNameType[] TYPES = { SubjectAltNameType.DNS_NAME, SubjectAltNameType.RFC822_NAME,
			SubjectAltNameType.URI, SubjectAltNameType.IP_ADDRESS, SubjectAltNameType.DIRECTORY_NAME,
			SubjectAltNameType.REGISTERED_ID };
	private final List<SubjectAltName> names = new ArrayList<SubjectAltName>();
	private final Combo type;
	private final Text value;
	private final org.eclipse.swt.widgets.List list;

	public SubjectAltNamesComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(3, false));
		type = new Combo(this, SWT.READ_ONLY);
		for (SubjectAltNameType t : TYPES)
			type.add(t.getTypeString());
		type.select(0);
		value = new Text(this, SWT.BORDER);
		value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		value.setMessage("value of the new name");
		Button add = new Button(this, SWT.PUSH);
		add.setText("Add");
		add.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		list = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = list.getItemHeight() * 4;
		list.setLayoutData(gd);
		Button remove = new Button(this, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		add.addListener(SWT.Selection, e -> add());
		value.addListener(SWT.DefaultSelection, e -> add());
		value.addListener(SWT.Modify, e -> {
			SWTUtil.showErrorColors(value, false, false);
			value.setToolTipText(null);
			notifyListeners(SWT.Modify, new Event());
		});
		remove.addListener(SWT.Selection, e -> {
			int[] sel = list.getSelectionIndices();
			for (int i = sel.length - 1; i >= 0; i--)
				names.remove(sel[i]);
			list.remove(sel);
			notifyListeners(SWT.Modify, new Event());
		});
	}

	private void add() {
		String v = value.getText().trim();
		if (v.isEmpty())
			return;
		try {
			SubjectAltName n = new SubjectAltName(TYPES[type.getSelectionIndex()], v);
			if (!names.contains(n)) {
				names.add(n);
				list.add(n.toString());
			}
			value.setText("");
		} catch (CryptoException ex) {
			SWTUtil.showErrorColors(value, true, false);
			value.setToolTipText("Invalid " + type.getText() + ": " + ex.getMessage());
		}
	}

	/** True while the value field holds text not yet added. */
	boolean isInputPending() {
		return !value.getText().trim().isEmpty();
	}

	/** The names added, in order; never null. */
	public List<SubjectAltName> getSubjectAltNames() {
		return new ArrayList<SubjectAltName>(names);
	}
}
