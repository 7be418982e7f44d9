// Stand-in for the maker's library, written from this project's calls. Hands on to SWT (a check
// Button, whose grayed look shows the third state).
package com.briritix.logconfig.widgets;

import com.briritix.logconfig.LogUtils.ACTION;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** A labelled check box showing an ACTION: UNSET unchecked, ON checked, OFF grayed. */
public class ThreeStateButton extends Composite {

	private final Button button;
	private ACTION action = ACTION.UNSET;

	/** A read-only button keeps its label readable but undoes every click. */
	public ThreeStateButton(Composite parent, String label, boolean readOnly) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		button = new Button(this, SWT.CHECK);
		button.setText(label);
		if (readOnly) {
			button.addListener(SWT.Selection, e -> setAction(action));
		}
	}

	public void setAction(ACTION action) {
		this.action = action;
		button.setSelection(action != ACTION.UNSET);
		button.setGrayed(action == ACTION.OFF);
	}
}
