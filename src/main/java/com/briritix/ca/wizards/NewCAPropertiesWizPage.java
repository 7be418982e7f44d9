/*
 * Collects the new CA's profile name, key passphrase and CADB directory, and whether the CA will
 * work with a directory. The CADB path follows the profile name until the user picks a path in the
 * path widget; after that, name edits no longer move it. Every change to the name, path or
 * passphrase re-evaluates page completion. A path is accepted only when
 * FileBasedDB.checkIfCadbExists does not throw. The Next target depends on the directory-mode
 * checkbox.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.cadb.FileBasedDB;
import com.briritix.ca.cadb.FileCADBException;
import com.briritix.swt.widgets.PasswordModifyComposite;
import com.briritix.swt.widgets.ShowPathWidget;
import com.briritix.util.Briritix;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewCAPropertiesWizPage extends SodiumCAWizPage {
	
	static String pageName=NewCAPropertiesWizPage.class.getSimpleName();
	private ShowPathWidget caDirPathWidget;
	private PasswordModifyComposite passComposite;
	private Button directoryModeButton;
	private NewCAWizard newCaWiz;
	private Text caNameTxt;
	/**
	 * Result of the last checkIfPathIsValid call; it gates isPageComplete.
	 */
	boolean isPathValid=false;
	//Set once the user has chosen the CADB path; until then the path
	//follows the profile name
	private boolean pathChosenByUser=false;

	protected NewCAPropertiesWizPage() {
		super(pageName);
		setTitle("Set Properties of the Certificate Authority");
		setDescription("Use this page to set the display name, key passphrase and CADB directory for the CA");		
	}



	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout=new GridLayout(2, false);
		container.setLayout(layout);
		setControl(container);
		// Stays null under any other wizard, and nextButtonPressed then does nothing.
		if (getParentWizard() instanceof NewCAWizard) {
			newCaWiz=(NewCAWizard) getParentWizard();
		}
		
		Label caNamelbl=new Label(container, SWT.SHADOW_ETCHED_IN);
		caNamelbl.setText("Sodium CA Profile Name");
		caNameTxt = new Text(container, SWT.BORDER);
		GridData gdName=new GridData(SWT.FILL, SWT.CENTER, true, false);
		caNameTxt.setLayoutData(gdName);
		String uniqueCaNameSuggestion = SodiumCAProfileList.getUniqueName("SodiumCA");
		// Spaces are stripped from the directory name, so "My CA" gives "cadb-MyCA" under the data
		// directory.
		File cadbPath = new File(Briritix.getDataDir(), "cadb-"+uniqueCaNameSuggestion.replaceAll(" ", ""));
		// The text is set before the listener is added, so no event fires while caDirPathWidget is
		// still null.
		caNameTxt.setText(uniqueCaNameSuggestion);
		caNameTxt.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if(!pathChosenByUser){
				String txt = caNameTxt.getText().trim();
				//change the CADB path accordingly
				caDirPathWidget.setCurrentPath(Briritix.getDataDir()+"cadb-" + txt.replaceAll(" ", ""));
				}
				// Runs even when the user has chosen the path, because an empty name also blocks
				// completion.
				setPageComplete(isPageComplete());
				
			}
		});
		
		caDirPathWidget = new ShowPathWidget(container, SWT.NONE, "CADB Directory", cadbPath.getAbsolutePath(),false, false,true);
		GridData dirPathGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		caDirPathWidget.setLayoutData(dirPathGD);
		caDirPathWidget.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(final ModifyEvent e) {
				checkIfPathIsValid();
			}});
		
		// Only a create or change made through the widget marks the path as the user's choice;
		// typed edits go through the plain modify listener above.
		caDirPathWidget.setCreateOrChangeListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent modifyevent) {
				if(!pathChosenByUser){
					pathChosenByUser = true;
				}
				checkIfPathIsValid();
			}
		});

		passComposite = new PasswordModifyComposite(container, null, null, false, false, null, true, true, true);
		GridData gdPass=new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		passComposite.setLayoutData(gdPass);
		passComposite.setModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent arg0) {
				setPageComplete(isPageComplete());
			}
		});

		// Validates the suggested default path, so the page opens already showing whether that
		// path is usable.
		checkIfPathIsValid();

		directoryModeButton = new Button(container, SWT.CHECK);
		directoryModeButton.setText("Set the CA to work with the Directory");
		GridData gdButton=new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 2, 1);
		directoryModeButton.setLayoutData(gdButton);
		// Directory mode starts checked.
		directoryModeButton.setSelection(true);
	}
	
	@Override
	public boolean isPageComplete() {
		// The page is complete only when the path is valid, the passphrase composite exists and
		// reports complete, and the profile name is non-empty. The name is not trimmed here, so a
		// name of only spaces passes.
		return isPathValid&&passComposite!=null&&passComposite.isComplete()&&caNameTxt.getText()!=null&&caNameTxt.getText().length()>0;
	}

	/**
	 * 
	 * @return Path to the CADB
	 */
	String getCADB() {
		return caDirPathWidget.getCurrentPath();
	}
	
	String getPassword() {
		return passComposite.getNewPassword();
	}

	@Override
	public IWizardPage getNextPage() {
		// Directory mode follows the wizard's page order (the bind pages come next); otherwise the
		// directory pages are skipped and the options page is next.
		if (isDirMode()) {
			return super.getNextPage();
		} else {
			return getParentWizard().getPage(NewCAOptionsWizPage.pageName);
		}
	}

	boolean isDirMode() {
		return directoryModeButton.getSelection();
	}
	
	@Override
	protected void nextButtonPressed() {
		// Leaving this page in non-directory mode tells the wizard that no directory entry is
		// selected.
		if(isCurrentPage() && newCaWiz!=null){
			if (!isDirMode()) {
				newCaWiz.caEntrySelected(null, false);
			}
		}
	}

	/**
	 * @return Name of the SodiumCA Profile
	 */
	String getCAProfileName() {
		return caNameTxt.getText();
	}
	
	private void checkIfPathIsValid(){
		try {
			// A FileCADBException means the path is rejected; its message is shown on the path
			// text.
			FileBasedDB.checkIfCadbExists(caDirPathWidget.getCurrentPath());
			caDirPathWidget.showColorsOnText(false, null);
			isPathValid=true;
			setPageComplete(isPageComplete());
		} catch (FileCADBException e) {
			caDirPathWidget.showColorsOnText(true, e.getMessage());
			isPathValid = false;
			setPageComplete(isPageComplete());
		}
	}

}
