// Stand-in for the maker's library, written from this project's calls; hands on to JFace 3.37
// (Dialog) and SWT 3.132 (Text).
package com.briritix.swt.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal passphrase prompt: a message, optionally an old passphrase field, the (masked)
 * passphrase field and optionally a confirm field. OK is enabled when the passphrase is
 * non-empty (unless empty is allowed) and, with confirm, both entries match.
 */
public class GetPassphraseDialog extends Dialog {

	private final String title, message, fieldLabel, initialValue;
	private final boolean askOld, confirm, allowEmpty;
	private Text oldText, passText, confirmText;
	private String passphrase, oldPassphrase;

	public GetPassphraseDialog(Shell parent, String title, String message, boolean askOld, boolean confirm) {
		this(parent, title, message, askOld, confirm, null, false);
	}

	/** fieldLabel null gives "Passphrase"; allowEmpty lets OK through with a blank passphrase. */
	public GetPassphraseDialog(Shell parent, String title, String message, boolean askOld, boolean confirm,
			String fieldLabel, boolean allowEmpty) {
		this(parent, title, message, askOld, confirm, fieldLabel, allowEmpty, null);
	}

	/** A single field labelled fieldLabel, filled with initialValue. */
	public GetPassphraseDialog(Shell parent, String title, String message, String fieldLabel, String initialValue) {
		this(parent, title, message, false, false, fieldLabel, false, initialValue);
	}

	private GetPassphraseDialog(Shell parent, String title, String message, boolean askOld, boolean confirm,
			String fieldLabel, boolean allowEmpty, String initialValue) {
		super(parent);
		this.title = title;
		this.message = message;
		this.askOld = askOld;
		this.confirm = confirm;
		this.fieldLabel = fieldLabel != null ? fieldLabel : "Passphrase";
		this.allowEmpty = allowEmpty;
		this.initialValue = initialValue;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		Label msg = new Label(area, SWT.WRAP);
		msg.setText(message);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = convertWidthInCharsToPixels(60);
		msg.setLayoutData(gd);
		if (askOld)
			oldText = field(area, "Old " + fieldLabel.toLowerCase());
		passText = field(area, askOld ? "New " + fieldLabel.toLowerCase() : fieldLabel);
		if (initialValue != null)
			passText.setText(initialValue);
		if (confirm)
			confirmText = field(area, "Confirm " + fieldLabel.toLowerCase());
		(askOld ? oldText : passText).setFocus();
		return area;
	}

	private Text field(Composite area, String label) {
		new Label(area, SWT.NONE).setText(label);
		Text t = new Text(area, SWT.BORDER | SWT.PASSWORD);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		t.addModifyListener(e -> validate());
		return t;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
	}

	private void validate() {
		if (getButton(IDialogConstants.OK_ID) == null)
			return;
		String p = passText.getText();
		getButton(IDialogConstants.OK_ID).setEnabled((allowEmpty || !p.isEmpty())
				&& (confirmText == null || p.equals(confirmText.getText())));
	}

	@Override
	protected void okPressed() {
		passphrase = passText.getText();
		oldPassphrase = oldText != null ? oldText.getText() : null;
		super.okPressed();
	}

	/** The entered (new) passphrase, "" if blank; valid after OK. */
	public String getPassphrase() {
		return passphrase;
	}

	/** The entered old passphrase; null unless the old field was asked for. */
	public String getOldPassphrase() {
		return oldPassphrase;
	}
}
