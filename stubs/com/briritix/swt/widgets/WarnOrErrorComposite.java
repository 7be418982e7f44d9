// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Composite, Label).
package com.briritix.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.briritix.swt.icons.Icon;

/** A warning or error icon with a wrapped message; hidden (excluded from a GridLayout) when clear. */
public class WarnOrErrorComposite extends Composite {

	private final Label icon;
	private final VLabel text;

	public WarnOrErrorComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		icon = new Label(this, SWT.NONE);
		icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		text = new VLabel(this, SWT.WRAP);
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setVisible(false);
	}

	/** Shows msg with an error icon if isError, else a warning icon. */
	public void setMsg(String msg, boolean isWarning, boolean isError) {
		String iconPath = isError || !isWarning ? "common/error_triangle_16.png" : "common/warning_triangle_16.png";
		if (getVisible() && msg.equals(text.getText()) && icon.getImage() == Icon.get(iconPath))
			return;
		icon.setImage(Icon.get(iconPath));
		text.setText(msg);
		show(true);
	}

	public void clearErrorOrWarning() {
		if (getVisible())
			show(false);
	}

	@Override
	public void setLayoutData(Object data) {
		if (data instanceof GridData)
			((GridData) data).exclude = !getVisible();
		super.setLayoutData(data);
	}

	private void show(boolean visible) {
		setVisible(visible);
		if (getLayoutData() instanceof GridData)
			((GridData) getLayoutData()).exclude = !visible;
		layout();
		getParent().layout(true, true);
	}
}
