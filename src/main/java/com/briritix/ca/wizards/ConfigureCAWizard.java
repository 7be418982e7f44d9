/*
 * Drives a three-page wizard that collects directory bind details for an existing CA, opens a
 * directory session, and records the chosen address and bind DN on the CA when finished. Pressing
 * Next on the bind-details page triggers bind before the page changes, so the matching page learns
 * of the new or failed session through dirSessionUpdated before it is shown. The live session is
 * held in ds and the last DN used in lastBindDn, and performFinish reads both to decide what to
 * save.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.util.BriritixUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

public class ConfigureCAWizard extends SodiumCAWizard {
	private BindDetailsWizPage bindDetailsWizPage;
	private MatchingCAWizPage matchingCAWizPage;
	private FinishUpdateCAEntryWizPage finishUpdateWizpage;	
	/**
	 * Null when no bind has been tried or the last attempt failed; performFinish treats null as
	 * having no connection.
	 */
	BriritixDirectorySession ds = null;
	DN lastBindDn = null;
	String lastBindPasswd = null;
	
	public ConfigureCAWizard(SodiumCA sodiumCa){
		this.sodiumCa = sodiumCa;
		super.setWindowTitle("Configure Directory Details");
		bindDetailsWizPage = new BindDetailsWizPage();
		addPage(bindDetailsWizPage);		
		
		matchingCAWizPage = new MatchingCAWizPage();
		addPage(matchingCAWizPage);
		
		finishUpdateWizpage = new FinishUpdateCAEntryWizPage();
		addPage(finishUpdateWizpage);
	}
	
	/**
	 * With a session it saves lastBindDn, the DN that session was bound with; without one it asks
	 * first and then saves whatever DN the page currently holds.
	 */
	public boolean performFinish() {
		if (ds == null ) {
			boolean confAnyway = MessageDialog.openQuestion(getShell(),"Save DSA Details", "Connection to the DSA could not be established.\n" +
					"Do you want to save the bind details for connecting to the DSA ?" );
			if (!confAnyway) return false;
			sodiumCa.setDirectoryDetails(bindDetailsWizPage.getBindProfileAddress(), bindDetailsWizPage.getBindDn());
			return true;
		}
		sodiumCa.setDirectoryDetails(bindDetailsWizPage.getBindProfileAddress(), lastBindDn);
		return true;
	}	
	
	public String getBindPassword() {
		return bindDetailsWizPage.getBindPassword();
	}

	@Override
	public boolean canFinish() {		
		return finishUpdateWizpage.isPageComplete();
	}

	@Override
	public boolean performCancel() {
		boolean prompt= MessageDialog.openQuestion(getShell(),"Discard Information", "If you press Cancel then this CA will not be associated with a directory.  You can perform this configuration at any time by using \"Session->Configure\". Do you want to cancel ?");
		// On confirmation the matching page is told that the current session is replaced by none.
		if (prompt)
			matchingCAWizPage.dirSessionUpdated(ds,null,null);
		return prompt;
	}

	
	@Override
	void bind(BindProfileAddress bindProfileAddress, DN bindDn,
			String password) {
		BriritixDirectorySession newDs = null;
		String msg = null;
		// A new session is opened only when CAUtils reports the address needs one or the DN
		// changed, so a changed password with the same address and DN keeps the current session.
		if (CAUtils.determineIfNewSessionNeedsCreation(ds,bindProfileAddress) || !BriritixUtil.checkEqualsWhenNull(this.lastBindDn,bindDn)) {
			try {
				newDs =new BriritixDirectorySession(bindProfileAddress.getStringRepresentation());
				newDs.bind(bindDn, password, null);				
			} catch (DSAPIException e) {
				newDs = null;
				msg = "The wizard was unable to connect to \"" + bindProfileAddress + "\" using \"" + bindDn + "\"" + "\nError Message : " + e.getMessage(); 
			}
			// The page receives the old session before ds is overwritten; on failure newDs is null
			// and msg carries the error text.
			matchingCAWizPage.dirSessionUpdated(ds,newDs,msg);
			ds = newDs;
		}		
		// Recorded even when no new session was opened, so the next comparison is made against
		// this DN.
		this.lastBindDn = bindDn;
	}

	@Override
	String getExistingSubjectDN() {
		return sodiumCa.getSubject();
	}

	public void matchingEntryFound(boolean isAdd) {
		String message = SodiumCaUtil.entryContainsExistingData(sodiumCa, ds);
		finishUpdateWizpage.updateLabel(message , sodiumCa.getSubject(), isAdd);
	}
	
	@Override
	public void buttonPressed(int buttonId) {
		// Binding before super.buttonPressed means the matching page already sees the updated
		// session when it becomes current.
		if ( (buttonId == IDialogConstants.NEXT_ID) &&
			 (getContainer().getCurrentPage() == this.bindDetailsWizPage)  && 
			 (bindDetailsWizPage.getBindProfileAddress() != null)
			) 
		{
			bind(bindDetailsWizPage.getBindProfileAddress(),bindDetailsWizPage.getBindDn(),bindDetailsWizPage.getBindPassword());
		}
		super.buttonPressed(buttonId);		
	}
}
