// Stand-in for the maker's library, written from this project's calls; hands on to JFace 3.37
// (WizardDialog).
package com.briritix.swt.dialog;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

import com.briritix.swt.ButtonDetector;

/** A WizardDialog that tells a ButtonDetector wizard of each button press, before and after. */
public class BriritixWizardDialog extends WizardDialog {

	public BriritixWizardDialog(Shell parent, IWizard wizard) {
		super(parent, wizard);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		ButtonDetector bd = getWizard() instanceof ButtonDetector ? (ButtonDetector) getWizard() : null;
		if (bd != null)
			bd.buttonPressed(buttonId);
		super.buttonPressed(buttonId);
		if (bd != null)
			bd.postButtonPressed(buttonId);
	}
}
