/*
 * Wizard page that settles the certificate subject and the subjectAltNames to include. On creation
 * it takes the subject DN and candidate names from the parent wizard, shows each candidate as a
 * checkbox, and adds an editor for extra names. getSubjectAltNameExt merges the checked candidates
 * with the extra names into one extension. The page is complete, and Back is offered, only while
 * subject is non-null; with subject editing on, each text change re-validates the DN and then sets
 * or clears subject.
 */
package com.briritix.ca.wizards;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.SubjectAltNamesComposite;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SubjectAltNamesWizPage extends SodiumCAWizPage {
	static String pageName = SubjectAltNamesWizPage.class.getSimpleName();
	private List<Button> altNamesButton = new ArrayList<Button>();
	private SubjectAltNamesComposite otherNamesComposite;
	private Composite csrNamesComp;
	/**
	 * When true, a Subject text field is shown; otherwise subject stays as the wizard's existing
	 * DN.
	 */
	private boolean allowSubjectEdit;
	private String subject;

	protected SubjectAltNamesWizPage(String pageTitle, String pageDescr) {
		this(pageTitle, pageDescr, false);
	}
	
	protected SubjectAltNamesWizPage(String pageTitle, String pageDescr, boolean allowSubjectEdit) {
		super(pageName);
		this.setTitle(pageTitle);
		this.setDescription(pageDescr);
		this.allowSubjectEdit = allowSubjectEdit;
	}

	public void createControl(Composite parent) {
		Composite scrolledComposite = SWTUtil.createCompositeWithScrollBars(parent, 1);
		setControl(scrolledComposite.getParent());
		
		// A null existing DN keeps the page incomplete until a valid subject is typed, which needs
		// allowSubjectEdit.
		subject = getParentWizard().getExistingSubjectDN();
		
		if ( allowSubjectEdit ) {
			Composite subjectComp = new Composite(scrolledComposite, SWT.NONE);
			SWTUtil.setGridLayout(subjectComp, 2);
			subjectComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			new VLabel(subjectComp, SWT.NONE).setText("Subject");
			final Text subjectTxt = new Text(subjectComp, SWT.BORDER);
			subjectTxt.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
			subjectTxt.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					boolean error = false;
					String tooltip = null;
					try {
						// Blank or whitespace-only text, and text the DN constructor rejects, both
						// clear subject; the error colors and tooltip follow the error flag set
						// here.
						if ( ! subjectTxt.getText().trim().equals("") ) {
							// validates the DN syntax
							new DN(subjectTxt.getText());
							subject = subjectTxt.getText();
							tooltip = "Set the subject to " + subject; 
							setPageComplete(true);
							// Refreshes the stored previous page from the overridden
							// getPreviousPage, which yields the normal previous page now that
							// subject is set.
							setPreviousPage(getPreviousPage());
						} else {
							subject = null;
							error = true;
							tooltip = "Invalid value for Subject DN";
							setPageComplete(false);
							// subject is null here, so the stored previous page becomes null and
							// Back has no target.
							setPreviousPage(getPreviousPage());
						}
					} catch (BadDNException e1) {
						subject = null;
						error = true;
						tooltip = "Invalid value for Subject DN";
						setPageComplete(false);
						setPreviousPage(getPreviousPage());
					}
					SWTUtil.showErrorColors(subjectTxt, error, false);
					subjectTxt.setToolTipText(tooltip);
				}
			});
			if ( subject != null ) {
				// Setting the text fires the modify listener, so an existing DN is validated the
				// same way as typed input.
				subjectTxt.setText(subject);
			}
		}
		
		
		csrNamesComp = new Composite(scrolledComposite, SWT.BORDER);
		csrNamesComp.setLayout(new GridLayout());
		csrNamesComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		displayExistingAltNames(getParentWizard().getCandidateSubjectAltNames());
		
		VLabel otherNamesLbl = new VLabel(scrolledComposite, SWT.WRAP);
		otherNamesLbl.setText("Add other subjectAltNames to appear in the certificate:");
		
		otherNamesComposite = new SubjectAltNamesComposite(scrolledComposite, SWT.NONE);
		otherNamesComposite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		
		csrNamesComp.setFocus();
	}	
	
	void displayExistingAltNames(List<SubjectAltName> altNames) {
		// Clears earlier checkboxes and their list, so this can be called again with a new
		// candidate list.
		SWTUtil.removeAllChildren(csrNamesComp);
		altNamesButton.clear();
		if ( altNames != null && altNames.size() > 0 ) {
			VLabel existSanLable = new VLabel(csrNamesComp, SWT.WRAP);
			existSanLable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			existSanLable.setText("Following are the available subjectAltnames :");
			
			for ( SubjectAltName altName : altNames ) {
				Button button = new Button(csrNamesComp, SWT.CHECK);
				button.setText(altName.toString());
				button.setData(altName);
				button.setToolTipText(altName.toString());
				// Candidates start selected, so by default all of them go into the extension.
				button.setSelection(true);
				altNamesButton.add(button);
			}
		} else {
			Composite sanNamesComposite = new Composite(csrNamesComp, SWT.NONE);

			sanNamesComposite.setLayout(new GridLayout());
			sanNamesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			VLabel lbl = new VLabel(sanNamesComposite, SWT.WRAP);
			lbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
			lbl.setText("< No Existing SubjectAltNames Present >");
		}
		csrNamesComp.layout();
		// The parent is laid out too, because the number of rows may have changed.
		csrNamesComp.getParent().layout();
	}

	public boolean isPageComplete() {
		return subject != null;
	}
	
	private List<SubjectAltName> getSubjectAltnames() {
		List<SubjectAltName> retSAN = new ArrayList<SubjectAltName>();
		int i = 0;
		for ( Button b : altNamesButton) {
			if ( b.getSelection() ) {
				// i tracks b's index, so this reads the same button's data, the SubjectAltName
				// stored when the checkbox was created.
				retSAN.add((SubjectAltName) altNamesButton.get(i).getData());
			}
			i++;
		}
		retSAN.addAll(otherNamesComposite.getSubjectAltNames());
		return retSAN;
	}
	
	Extension getSubjectAltNameExt() {
		try {
			return CryptoUtils.generateSubjectAltNameExt(getSubjectAltnames());
		} catch (CryptoException e) {
			// A CryptoException gives callers null rather than an error.
			return null;
		}
	}
	
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}
	
	@Override
	public IWizardPage getPreviousPage() {
		return subject != null ? super.getPreviousPage() : null;
	}
}
