/*
 * Collects where the re-keyed identity is exported as PKCS#12 and the passphrase that protects it,
 * and offers to load the certificate into the directory entry. createControl proposes a unique
 * file name in the temp directory derived from the existing subject DN, pre-fills a generated
 * passphrase, and shows the directory checkbox only when the CA is connected and an entry for that
 * DN can be read. The passphrase listener keeps pageComplete in step with the text, and the wizard
 * reads the location, passphrase and directory choice through the package-level getters at finish
 * time.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.X509Utils;
import com.briritix.crypto.swig.BriritixCsr;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.swt.widgets.PasswordModifyComposite;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RekeyPropsWizPage extends SodiumCAWizPage {


	/**
	 * Used as the JFace page name passed to the superclass.
	 */
	static String pageName = RekeyPropsWizPage.class.getSimpleName();
	/**
	 * Mirrors whether the passphrase is non-empty; isPageComplete combines it with whether this
	 * page is the one showing.
	 */
	private boolean pageComplete; 
	private Text p12FileText;
	/**
	 * The proposed default file name; only the text field is updated by Browse, so getP12Location
	 * reads the field, not this value.
	 */
	private String p12FileName;
	/**
	 * Stays false unless the directory entry exists, in which case it follows the checkbox.
	 */
	private boolean installToDir = false;

	private PasswordModifyComposite passComposite;
	protected RekeyPropsWizPage() {
		super(pageName);
		setTitle("X.509 Identity Transfer Files (PKCS#12 format)");
		setDescription("Select the path and passphrase for PKCS#12 file where the new key and certificate will be exported");
	}


	@Override
	public void createControl(Composite parent) {
		// The default path is the temp directory plus a name derived from the subject DN, made
		// unique with a "p12" extension so an existing file is not reused.
		String displayName = X509Utils.generateFileNameFromDnStr(
				getParentWizard().getExistingSubjectDN());
		String fileName = Briritix.getTmpDir() + displayName;
		p12FileName = BriritixUtil.generateUniqueFileName(fileName, "p12") ;
		final int numCols = 3;
	    
		Composite overall = new Composite (parent, SWT.NONE);
		overall.setLayout (new GridLayout ());
	    setControl(overall);

	    Composite composite = new Composite(overall, SWT.NONE);
		// Three columns: full-width rows span all three, and the location row uses one column each
		// for its label, text field and Browse button.
		composite.setLayout (new GridLayout(numCols, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);
		
		VLabel label = new VLabel(composite, SWT.WRAP);
		gridData = new GridData(SWT.FILL,SWT.CENTER,true,false,numCols,1);
		label.setLayoutData(gridData);
		label.setText("The PKCS#12 file containing identity information will be protected by a passphrase. "
				+ "You can accept the randomly generated passphrase, or enter one of your own.");
		
		// Pre-filled with a randomly generated passphrase, so the page can be complete without the
		// user typing one.
		this.passComposite = new PasswordModifyComposite(composite, null, BriritixCsr.x509_generate_passphrase(), false, false, "Passphrase", false, false, true);
		gridData = new GridData(SWT.FILL,SWT.CENTER,true,false,numCols,1);
		this.passComposite.setLayoutData(gridData);
		this.passComposite.setModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				pageComplete = passComposite.getNewPassword() != null && passComposite.getNewPassword().length() > 0;
				setPageComplete(pageComplete);
			}
		});
		
		label = new VLabel(composite, SWT.NONE);
		label.setText("PKCS#12 File Location");
			
		// Read-only, so the location can only be changed through the Browse dialog.
		this.p12FileText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		this.p12FileText.setText(this.p12FileName);		
		gridData = new GridData(SWT.FILL,SWT.CENTER,true,false);
		this.p12FileText.setLayoutData(gridData);
		final Button browseButton = new Button(composite, SWT.PUSH);
		browseButton.setText("Browse");
		browseButton.setToolTipText("Select a location for PKCS#12 file");  
		browseButton.addSelectionListener(new SelectionAdapter(){
             public void widgetSelected(SelectionEvent event) {
                 // The dialog is seeded with the base name of the default file; a cancelled dialog
                 // returns null and the current location is kept.
                 String newFile = SodiumCaUtil.showFileDialog("PKCS#12 File", BriritixUtil.getFilename(p12FileName),
                         new String[] { "p12" }, getShell(), true);
                 if (newFile == null) return;
                 p12FileText.setText(newFile);            
             }
         });
		/** Offer to install the certificate in the directory. */
		
		boolean existEntry = false;
		
		// The directory is consulted only when the CA exists and is connected; otherwise
		// existEntry stays false and no checkbox is shown.
		boolean canInstallToDirectory = (getParentWizard().sodiumCa != null) && 
		        (getParentWizard().sodiumCa.getCa_state() == SodiumCA.CA_STATE.CONNECTED);
		       
		if (canInstallToDirectory) {
		    BriritixDirectorySession dirSession = getParentWizard().getSodiumCa().getDirSession();
		    String dnStr = getParentWizard().getExistingSubjectDN();
			if (dnStr != null && dirSession != null) {
				try {
					// Only objectclass is requested because the read just tests whether the entry
					// exists.
					Selection attrs=new Selection();
					attrs.selectAttributeType(DSAttrType.objectclass);
					existEntry = (dirSession.readEntry(new DN(dnStr), attrs, null) != null);
				} catch (DSAPIException e) {
					// Any directory error is treated as "no entry", which hides the load option
					// instead of failing the page.
					existEntry = false;
				}
			}
		}
	    // The checkbox starts checked and installToDir starts true, so the certificate is loaded
	    // into the entry unless the user unticks it.
	    if (existEntry) {
	    	Composite updatePanel = new Composite(overall, SWT.NONE);
	    	updatePanel.setLayout(new GridLayout());
	    	gridData = new GridData(SWT.FILL,SWT.BOTTOM,true,false);
	    	updatePanel.setLayoutData(gridData);
	    	
	    	final Label updateLabel = new VLabel(updatePanel, SWT.WRAP);
	    	updateLabel.setText("You can also load this certificate into the directory by checking the box below:");
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			updateLabel.setLayoutData(gridData);
	    	
	    	final Button installDirButton = new Button(updatePanel, SWT.CHECK);
	    	gridData = new GridData(SWT.FILL,SWT.FILL,true,false);
			installDirButton.setLayoutData(gridData);
	    	installDirButton.setText("Load this certificate into the directory entry" + " for " + getParentWizard().getExistingSubjectDN());
	    	installDirButton.setSelection(existEntry);
	    	installDirButton.addSelectionListener(new SelectionAdapter() {
	           
	            public void widgetSelected(SelectionEvent e) {
	                installToDir = installDirButton.getSelection();
	            }
	        });
	    	installToDir = existEntry;
	    }
		
	    // Computed once here as well so the pre-filled passphrase counts before any edit fires the
	    // listener.
	    pageComplete = (passComposite.getNewPassword() != null) && (passComposite.getNewPassword().length() > 0);
	    setPageComplete(pageComplete);
	    overall.layout();
	    
	}
	
	@Override
	protected void nextButtonPressed() {

		try {
			this.getParentWizard().generateCertificate();
			setPageComplete(true);	
			return;
		} catch (CAException e) {
			MessageDialog.openError(getShell(), "Certificate Generation Error ", "Error while generating Certificate and adding it to CADB");
			setPageComplete(false);
			return;
		}
	}	
	
	String getP12Location() {
		return this.p12FileText.getText();		
	}
	
	/**
	 * An empty passphrase is returned as null.
	 */
	String getP12Passphrase() {
		String newPass = passComposite.getNewPassword();
		if (newPass.length() == 0)
			return null;
		return newPass;
	}
	protected boolean isUpdatingDirectory() {
		return installToDir;
	}
	@Override
	public boolean isPageComplete() {
		return isCurrentPage() && pageComplete;
	}
}
