// Stand-in for the maker's dsapigui library, written from this project's calls. Hands on to SWT 3.132
// for the form and to the dsapi stand-in (BindProfileAddress, DN) for parsing.
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.swt.SWTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Form for the DSA address, the bind DN and (when asked for) the bind password. */
public class BindDetailsBrowser extends Composite {
	private final Text addressText;
	private final Text dnText;
	private Text passwordText;
	private final List<UpdateListener> listeners = new ArrayList<>();
	/** The fields' texts, kept so that the getters still answer once the wizard holding the form has closed. */
	private final Map<Text, String> texts = new HashMap<>();

	public BindDetailsBrowser(Composite parent, int style, boolean showPassword, BindProfileAddress initialAddress,
			DN initialBindDn, String initialPassword) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		addressText = field("DSA Address:", SWT.BORDER,
				initialAddress == null ? "" : initialAddress.getStringRepresentation(),
				"Address of the directory, e.g. ldap://host:389");
		dnText = field("Bind DN:", SWT.BORDER, initialBindDn == null ? "" : initialBindDn.toString(),
				"DN to bind as; empty binds anonymously");
		if (showPassword)
			passwordText = field("Password:", SWT.BORDER | SWT.PASSWORD, initialPassword == null ? "" : initialPassword,
					"Password of the bind DN");
		validate();
	}

	private Text field(String label, int style, String value, String tip) {
		new Label(this, SWT.NONE).setText(label);
		Text t = new Text(this, style);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		t.setText(value);
		texts.put(t, value);
		t.setToolTipText(tip);
		t.setData(tip);
		t.addModifyListener(e -> {
			texts.put(t, t.getText());
			boolean valid = validate();
			for (UpdateListener l : new ArrayList<>(listeners))
				l.updated(valid);
		});
		return t;
	}

	private boolean validate() {
		boolean addressOk = getBindProfileAddress() != null, dnOk = getBindDn() != null;
		mark(addressText, addressOk, "Not a valid directory address");
		mark(dnText, dnOk, "Not a valid DN");
		return areBindDetailsComplete();
	}

	private static void mark(Text t, boolean ok, String error) {
		SWTUtil.showErrorColors(t, !ok, false);
		t.setToolTipText(ok ? (String) t.getData() : error);
	}

	public void addUpdateListener(UpdateListener l) {
		listeners.add(l);
	}

	/** The parsed address, or null when the text is blank or not an address. */
	public BindProfileAddress getBindProfileAddress() {
		String s = texts.get(addressText).trim();
		if (s.isEmpty())
			return null;
		try {
			return new BindProfileAddress(s);
		} catch (DSAPIException e) {
			return null;
		}
	}

	/** The parsed bind DN; blank gives the root DN (anonymous), bad text gives null. */
	public DN getBindDn() {
		String s = texts.get(dnText).trim();
		if (s.isEmpty())
			return new DN();
		try {
			return new DN(s);
		} catch (DSAPIException e) {
			return null;
		}
	}

	/** The password text, or null when the form has no password field. */
	public String getPassword() {
		return passwordText == null ? null : texts.get(passwordText);
	}

	public boolean areBindDetailsComplete() {
		return getBindProfileAddress() != null && getBindDn() != null;
	}
}
