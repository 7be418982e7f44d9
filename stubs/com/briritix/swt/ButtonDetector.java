// Stand-in for the maker's library, written from this project's calls; plain JDK interface,
// called by BriritixWizardDialog (JFace) for wizards that implement it.
package com.briritix.swt;

/** A wizard told of its dialog's button presses (ids from IDialogConstants). */
public interface ButtonDetector {

	/** Before the dialog acts on the button. */
	void buttonPressed(int buttonId);

	/** After the dialog has acted on the button (e.g. the page has changed). */
	void postButtonPressed(int buttonId);
}
