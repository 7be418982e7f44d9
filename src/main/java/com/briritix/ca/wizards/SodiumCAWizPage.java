package com.briritix.ca.wizards;

import com.briritix.util.Logger;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class SodiumCAWizPage extends WizardPage {
	protected static final Logger logger = Logger.getLogger();
	private SodiumCAWizard parentWizard;
	
	/**
	 * This method forwards the call to WizardPage
	 * @param pageName
	 */
	protected SodiumCAWizPage(String pageName) {
		super(pageName);
	}
	
	/**
	 * Return the parent wizard
	 * @return Parent SodiumCAWizard
	 */
	protected SodiumCAWizard getParentWizard() {
		// Looked up once and cached. The cast throws ClassCastException if this page is added to a
		// wizard that is not a SodiumCAWizard.
		if ( parentWizard == null ) {
			parentWizard = (SodiumCAWizard)this.getWizard();
		}
		return parentWizard;
	}
	
	/**
	 * Changing any of the options in the given composite completes this page again after a
	 * failed generation, so Next can retry.
	 */
	protected void completeOnSelection(Composite options) {
		for (Control c : options.getChildren()) {
			c.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					setPageComplete(true);
				}
			});
		}
	}

	/**
	 * Override this method if you want to perform anything on Next button pressed
	 */
	protected void nextButtonPressed() {
		
	}
	
	/**
	 * Override this method if you want to perform anything after the Next button press has been handled
	 */
	public void postNextButtonPressed() {
		
	}
}
