/*
 * Base for wizards that work against a SodiumCA. It records every added page as a SodiumCAWizPage.
 * When a ButtonDetector reports Next, it calls nextButtonPressed and then postNextButtonPressed on
 * each page in the order the pages were added, so pages can react even when they are not current.
 * Subclasses supply the subject DN and may override the package-level hooks that pages call to
 * generate certificates or CSRs, bind, and offer candidate names and extensions.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.ca.SodiumCA;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.swt.ButtonDetector;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public abstract class SodiumCAWizard extends Wizard implements ButtonDetector {

	public SodiumCAWizard() {
		super();
	}
	
	protected List<SodiumCAWizPage> wizardPages = new ArrayList<SodiumCAWizPage>();
	protected SodiumCA sodiumCa; // that is the CA of which the generator wizard belongs to
	
	
	public void addPage(IWizardPage page) {
		super.addPage(page);
		// Each added page must be a SodiumCAWizPage; any other page makes this cast throw after
		// super.addPage has already registered it.
		wizardPages.add((SodiumCAWizPage)page);
	}
	
	/********* Methods related to ButtonDetector interface *******/
	public void buttonPressed(int buttonId) {
		if ( buttonId == IDialogConstants.NEXT_ID ) {
			for ( SodiumCAWizPage page : wizardPages ) {
				page.nextButtonPressed();
			}
		}
	}
	
	public void postButtonPressed(int buttonId) {
		if ( buttonId == IDialogConstants.NEXT_ID ) {
			for ( SodiumCAWizPage page : wizardPages ) {
				page.postNextButtonPressed();
			}
		}		
	}
	
	
	@Override
	public boolean canFinish() {
		return true;
	}
	
	@Override
	public boolean performCancel() {
		// Cancel closes the wizard only if the user answers Yes.
		return MessageDialog.openQuestion(getShell(), "Discard Information", "If you press Cancel then any information associated with this operation will be discarded.  Do you want to cancel?");
	}
	
	/****** Methods delegated to extending classes *****/
	void generateCertificate() throws CAException {
		
	}
	
	void generateCSR() throws CAException {
		
	}
	
	void bind(BindProfileAddress bindProfileAddress, DN userDn, String userPswd) {
		
	}
	
	List<SubjectAltName> getCandidateSubjectAltNames() {
		return null;
	}
	
	X509CryptoExtensions getCandidateExtensions() {
		return null;
	}
	
	abstract String getExistingSubjectDN();
	
	/**
	 * @return the {@linkplain SodiumCA} that is associated with this wizard
	 */
	public SodiumCA getSodiumCa() {
		return sodiumCa;
	}
}
