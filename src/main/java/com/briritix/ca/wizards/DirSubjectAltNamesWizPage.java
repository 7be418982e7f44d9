/*
 * Wizard page that settles the subject DN and the subjectAltName and clearance extensions for a
 * certificate. The subject starts as the parent wizard's existing subject DN and, when editing is
 * allowed, follows a text field that is checked by parsing it as a DN. Names and clearance
 * candidates are shown in a CSRContentsBrowser built by displayExistingAltNames, which
 * createControl calls itself only for a GenerateP12Wizard parent. The page is complete once a
 * subject is set and the browser reports the user's selection complete; getSubjectAltNameExt and
 * getClearanceExt then turn those selections into extensions.
 */
package com.briritix.ca.wizards;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.DsapiGuiUtils;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.CSRContentsBrowser;

import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.X509Extension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DirSubjectAltNamesWizPage extends SodiumCAWizPage {

	static String pageName = DirSubjectAltNamesWizPage.class.getSimpleName();
	/**
	 * Fixed at construction; the two-argument constructor leaves it false, so the subject is taken
	 * from the wizard unchanged.
	 */
	private boolean allowSubjectEdit;
	/**
	 * Null when the wizard has no existing subject or the edited text is blank or not a valid DN;
	 * a null subject keeps the page incomplete.
	 */
	private String subject;
	private Composite csrNamesComp;
	private CSRContentsBrowser csrContentsBrowser;
	
	
	protected DirSubjectAltNamesWizPage(String title, String description) {
		this(title,description,false);
	}
	
	protected DirSubjectAltNamesWizPage(String title, String description, boolean allowSubjectEdit) {
		super(pageName);
		super.setTitle(title);
		super.setDescription(description);
		this.allowSubjectEdit = allowSubjectEdit;
	}
	
	public void createControl(Composite parent) {
		Composite container = new Composite(parent,SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);
		
		this.subject = getParentWizard().getExistingSubjectDN();
		if (allowSubjectEdit) {
			VLabel subjectVLabel = new VLabel(container,SWT.NONE);
			subjectVLabel.setText("Subject");

			final Text subjectTxt = new Text(container,SWT.BORDER);
			subjectTxt.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
			subjectTxt.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					String toolTip = null; 
					boolean errorSet = false;
					try {
						// Blank text such as "   " is rejected without parsing; otherwise a
						// BadDNException from the DN constructor is what marks the text invalid.
						if (!subjectTxt.getText().trim().equals("")) {
							// parsing validates the DN
							new DN(subjectTxt.getText());
							subject = subjectTxt.getText();
							toolTip = "Set the subject to " + subject;
						} else {
							subject = null;
							errorSet = true;
							toolTip = "Invalid value for Subject DN";
						}
					} catch (BadDNException e1) {					
						subject = null;
						errorSet = true;
						toolTip = "Invalid value for Subject DN";
					}
					// Completion is recomputed from both the subject and the browser, not from
					// this field alone.
					setPageComplete(isPageComplete());
					SWTUtil.showErrorColors(subjectTxt, errorSet, false);
					subjectTxt.setToolTipText(toolTip);
				}
			});
			// Setting the text after the listener is attached fires a modify event, so the initial
			// subject goes through the same validation.
			if (subject != null) {
				subjectTxt.setText(subject);
			}
		}
		
		csrNamesComp = new Composite(container,SWT.NONE);
		csrNamesComp.setLayout(new GridLayout());
		csrNamesComp.setLayoutData(new GridData(GridData.FILL_BOTH));		
		
		// Other wizards must call displayExistingAltNames themselves; until then
		// csrContentsBrowser is null and the page cannot complete.
		if (getParentWizard() instanceof GenerateP12Wizard) {
			displayExistingAltNames(getParentWizard().getCandidateSubjectAltNames(), ((GenerateP12Wizard)getParentWizard()).getCandidatesForClearance());
		}
		
		csrNamesComp.setFocus();
	}
	
	void displayExistingAltNames(List<SubjectAltName> altNames, List<OtherName> candidatesForClearance) {
		// Any earlier header, placeholder and browser are removed, so repeated calls replace the
		// contents rather than append to them.
		SWTUtil.removeAllChildren(csrNamesComp);

		// A null or empty list shows a placeholder label, but the browser is still created below.
		if (altNames != null && altNames.size() != 0) {
			VLabel headerAltnameLabel = new VLabel(csrNamesComp,SWT.WRAP);
			headerAltnameLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, false));
			headerAltnameLabel.setText("Following are the available subjectAltnames :");

		} else {
			Composite compCSR_Names = new Composite(csrNamesComp,SWT.NONE);
			compCSR_Names.setLayout(new GridLayout());
			compCSR_Names.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			VLabel csrNamesTxtLabel = new VLabel(compCSR_Names,SWT.WRAP);
			csrNamesTxtLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,true, false));
			csrNamesTxtLabel.setText("< No Existing SubjectAltNames Present >");
		}

		
		// The clearance provider is built from the CA's directory session.
		BriritixDirectorySession ds = getParentWizard().sodiumCa.getDirSession();
		csrContentsBrowser = new CSRContentsBrowser(csrNamesComp,SWT.NONE,altNames,candidatesForClearance,DsapiGuiUtils.createCustomClearanceProvider(ds));
		csrContentsBrowser.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		// Each edit in the browser re-evaluates completion.
		csrContentsBrowser.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				setPageComplete(isPageComplete());		
			}
		});

		csrNamesComp.layout();
		csrNamesComp.getParent().layout();		
	}

	@Override
	public boolean isPageComplete() {
		return subject != null && csrContentsBrowser != null && csrContentsBrowser.isUserSelectionComplete();
	}
	
	/**
	 * Null when the browser has not been created or has been disposed.
	 */
	private List<SubjectAltName> getSubjectAltnames() {
		List<SubjectAltName> altNames = null;
		if (csrContentsBrowser != null && !csrContentsBrowser.isDisposed()) {
			altNames = csrContentsBrowser.getSelectedSubjectAltNames();
		}
		return altNames; 
	}
	
	/**
	 * Null when generation throws CryptoException; the possibly null list from getSubjectAltnames
	 * is passed straight to CryptoUtils.
	 */
	Extension getSubjectAltNameExt() {
		Extension ext = null;
		try {
			ext = CryptoUtils.generateSubjectAltNameExt(getSubjectAltnames());
		} catch (CryptoException e) {
			//do nothing ext is null
		}
		return ext;
	}
	
	Extension getClearanceExt() {
		if (csrContentsBrowser == null || csrContentsBrowser.isDisposed()) {
			return null;
		}
		final List clearanceCandidates = csrContentsBrowser.getSelectedExtensions();
		
		Extension ext = null;
		// No selected candidates means no extension; otherwise the selection becomes a
		// subjectDirectoryAttributes extension read back from the Extensions helper by that OID,
		// and a CryptoException leaves ext null.
		if (clearanceCandidates != null && clearanceCandidates.size() != 0) {
			try {
				Extensions extensions = new Extensions();
				extensions.generateSubjectDirectoryAttributes(csrContentsBrowser.getSelectedExtensions());
				ext = extensions.createX509ExtensionObj().getExtension(X509Extension.subjectDirectoryAttributes);
			} catch (CryptoException e) {
				//do nothing ext is null
			}
		}
		return ext;
	}

	public String getSubject() {
		return subject;
	}
}
