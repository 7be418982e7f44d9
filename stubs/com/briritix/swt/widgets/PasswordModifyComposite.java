// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Text, Button).
package com.briritix.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A labelled, masked passphrase field; optionally an old passphrase field (checked against the
 * known old passphrase), a confirm field, a "Show" check box unmasking the fields, and a
 * "Generate" button filling them from a generator.
 */
public class PasswordModifyComposite extends Composite {

	/** Supplies a fresh passphrase for "Generate". */
	public interface PasswordGeneratorIf {
		String generatePassphrase();
	}

	private final String oldPassword;
	private final boolean checkOld, allowEmpty;
	private Text oldText, newText, confirmText;
	private ModifyListener modifyListener;

	/** askOld: old passphrase field; confirm: confirm field; showToggle: "Show" check box. */
	public PasswordModifyComposite(Composite parent, String label, boolean askOld, boolean confirm,
			boolean showToggle, PasswordGeneratorIf generator) {
		this(parent, null, null, askOld, false, label, confirm, false, showToggle, generator);
	}

	/**
	 * oldPassword: what the old field must match if checkOld; initialNewPassword pre-fills the
	 * field(s); label null gives "Passphrase"; allowEmpty: a blank passphrase is complete.
	 */
	public PasswordModifyComposite(Composite parent, String oldPassword, String initialNewPassword, boolean askOld,
			boolean checkOld, String label, boolean confirm, boolean allowEmpty, boolean showToggle) {
		this(parent, oldPassword, initialNewPassword, askOld, checkOld, label, confirm, allowEmpty, showToggle, null);
	}

	private PasswordModifyComposite(Composite parent, String oldPassword, String initialNewPassword, boolean askOld,
			boolean checkOld, String label, boolean confirm, boolean allowEmpty, boolean showToggle,
			PasswordGeneratorIf generator) {
		super(parent, SWT.NONE);
		this.oldPassword = oldPassword;
		this.checkOld = checkOld;
		this.allowEmpty = allowEmpty;
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		setLayout(layout);
		String name = label != null ? label : "Passphrase";
		if (askOld)
			oldText = field("Old " + name.toLowerCase(), 2);
		newText = field(askOld ? "New " + name.toLowerCase() : name, generator != null ? 1 : 2);
		if (generator != null) {
			Button generate = new Button(this, SWT.PUSH);
			generate.setText("Generate");
			generate.addListener(SWT.Selection, e -> setDefaultPasswordValue(generator.generatePassphrase()));
		}
		if (confirm)
			confirmText = field("Confirm " + name.toLowerCase(), 2);
		if (showToggle) {
			new VLabel(this, SWT.NONE);
			Button show = new Button(this, SWT.CHECK);
			show.setText("Show");
			show.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			char echo = newText.getEchoChar();
			show.addListener(SWT.Selection, e -> {
				for (Text t : new Text[] { oldText, newText, confirmText })
					if (t != null)
						t.setEchoChar(show.getSelection() ? '\0' : echo);
			});
		}
		if (initialNewPassword != null)
			setDefaultPasswordValue(initialNewPassword);
	}

	private Text field(String label, int span) {
		new VLabel(this, SWT.NONE).setText(label);
		Text t = new Text(this, SWT.BORDER | SWT.PASSWORD);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
		t.addModifyListener(e -> {
			if (modifyListener != null)
				modifyListener.modifyText(e);
		});
		return t;
	}

	/** Fills the new (and confirm) field. */
	public void setDefaultPasswordValue(String pw) {
		newText.setText(pw);
		if (confirmText != null)
			confirmText.setText(pw);
	}

	/** The single listener, told of every edit (including Generate). */
	public void setModifyListener(ModifyListener l) {
		modifyListener = l;
	}

	/** The new passphrase; "" when empty, never null. */
	public String getNewPassword() {
		return newText.getText();
	}

	/** Non-empty (unless allowed), confirmed (if asked) and the old one right (if checked). */
	public boolean isComplete() {
		String p = newText.getText();
		return (allowEmpty || !p.isEmpty()) && (confirmText == null || p.equals(confirmText.getText()))
				&& (!checkOld || oldText == null || oldText.getText().equals(oldPassword == null ? "" : oldPassword));
	}
}
