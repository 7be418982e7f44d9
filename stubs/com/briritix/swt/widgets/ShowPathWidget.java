// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Text, Button, DirectoryDialog, FileDialog) and java.io.File.
package com.briritix.swt.widgets;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import com.briritix.swt.SWTUtil;

/**
 * A label, a path field and a "Browse..." button; optionally a button that creates the directory
 * ("Create" while it does not exist, "Change..." then).
 */
public class ShowPathWidget extends Composite {

	private final Text text;
	private final boolean selectFile;
	private Button createButton;
	private ModifyListener createOrChangeListener;

	public ShowPathWidget(Composite parent, int style) {
		this(parent, style, "Path", "", false, false, false);
	}

	/** selectFile: browse for a file, not a directory; readOnly: change the path only by browsing. */
	public ShowPathWidget(Composite parent, int style, String label, String initialPath, boolean selectFile,
			boolean readOnly) {
		this(parent, style, label, initialPath, selectFile, readOnly, false);
	}

	public ShowPathWidget(Composite parent, int style, String label, String initialPath, boolean selectFile,
			boolean readOnly, boolean offerCreate) {
		super(parent, style);
		this.selectFile = selectFile;
		GridLayout layout = new GridLayout(offerCreate ? 4 : 3, false);
		layout.marginWidth = 0;
		setLayout(layout);
		new VLabel(this, SWT.NONE).setText(label);
		text = new Text(this, SWT.BORDER | (readOnly ? SWT.READ_ONLY : 0));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setText(initialPath != null ? initialPath : "");
		Button browse = new Button(this, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> browse());
		if (offerCreate) {
			createButton = new Button(this, SWT.PUSH);
			createButton.addListener(SWT.Selection, e -> createOrChange());
			text.addModifyListener(e -> updateCreateButton());
			updateCreateButton();
		}
	}

	private void browse() {
		String path;
		if (selectFile) {
			FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
			fd.setFileName(text.getText());
			path = fd.open();
		} else {
			DirectoryDialog dd = new DirectoryDialog(getShell());
			dd.setFilterPath(text.getText());
			path = dd.open();
		}
		if (path != null)
			userChose(path);
	}

	/** "Create" makes the directory; "Change..." browses for another. */
	private void createOrChange() {
		File dir = new File(text.getText());
		if (dir.isDirectory()) {
			browse();
		} else if (dir.mkdirs()) {
			userChose(dir.getPath());
		} else {
			showColorsOnText(true, "Cannot create directory " + dir);
		}
	}

	private void userChose(String path) {
		setCurrentPath(path);
		updateCreateButton();
		if (createOrChangeListener != null) {
			Event e = new Event();
			e.widget = text;
			createOrChangeListener.modifyText(new ModifyEvent(e));
		}
	}

	private void updateCreateButton() {
		if (createButton != null) {
			createButton.setText(new File(text.getText()).isDirectory() ? "Change..." : "Create");
			layout();
		}
	}

	public String getCurrentPath() {
		return text.getText();
	}

	/** Sets the path; the modify listeners are told. */
	public void setCurrentPath(String path) {
		text.setText(path);
	}

	/** Told of every change of the path. */
	public void addModifyListener(ModifyListener l) {
		text.addModifyListener(l);
	}

	/** Told when the user picks a path by browsing or creates the directory. */
	public void setCreateOrChangeListener(ModifyListener l) {
		createOrChangeListener = l;
	}

	/** Error colours with message as tooltip; (false, null) restores the normal look. */
	public void showColorsOnText(boolean isError, String message) {
		SWTUtil.showErrorColors(text, isError, false);
		text.setToolTipText(message);
	}
}
