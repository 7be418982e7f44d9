/*
 * Builds a Yes/No confirmation dialog for deleting a CA profile. It records two choices that the
 * caller reads after the dialog closes: where to zip the CA database, if anywhere, and, for
 * profiles in directory mode, whether to delete the directory entry as well. The archive checkbox,
 * the read-only path field and the Change button all feed the one pathOfArchive field through
 * their selection listeners, so its value at close is whatever the last user action left.
 * getPathOfArchive returns null when archiving is unticked, and isDeleteCAEntry stays false unless
 * the directory-mode checkbox was built.
 */
package com.briritix.ca.dialogs;

import com.briritix.ca.SodiumCAProfile;
import com.briritix.util.Briritix;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeleteCADialog extends Dialog {
	/**
	 * Default archive location, shown in the path field. It stays in effect if the user never
	 * touches the checkbox or the Change button, because the checkbox is ticked by code rather
	 * than by a click.
	 */
	private String pathOfArchive =Briritix.getUserWorkingDir()+ "cadb.zip";
	private boolean isDeleteCAEntry=false;
	private Text archivePathTxt;
	private SodiumCAProfile sodiumCaProfile;
	
	public DeleteCADialog(Shell parentShell,SodiumCAProfile sodiumCaProfile ) {
		super(parentShell);
		setShellStyle(getShellStyle()|SWT.RESIZE);
		this.sodiumCaProfile=sodiumCaProfile;
	}


	/**
	 * Create this dialog's drawing area.
	 * 
	 * @param parent
	 *            the parent composite to contain the dialog area
	 * @return the dialog area control
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label lbl=new Label(composite, SWT.WRAP);
		lbl.setText("Deleting a CA means that you will not be able to use this CA for issuing"+ 
                " certificates and CRLs. All data associated with this CA which includes its"+
                " Private Key, CA Certificate,all issued Certificates and other information"+
                " will be lost.\n\nAre you sure you want to delete this CA Profile and its"+                        
                " associated CA Database ?"); 
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,3,1));
		
		final Button isArchiveButton=new Button(composite,SWT.CHECK);
		isArchiveButton.setText("Create a zipped archive for the cadb contents");
		isArchiveButton.setToolTipText("Save the contents of the CA database as a zipped archive");
		isArchiveButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,3,1));
		
		// Null here means no archive. Re-ticking copies back whatever path the field now holds, so
		// a path chosen with Change while the box was unticked is not lost.
		isArchiveButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {

					if(!isArchiveButton.getSelection())
						pathOfArchive=null;
					else
						pathOfArchive=archivePathTxt.getText();
				}
			});
			
		// In SWT, setSelection fires no selection event, so this only ticks the box; pathOfArchive
		// keeps its default, which already matches the ticked state.
		isArchiveButton.setSelection(true);
			

		Label lblArchivePath = new Label(composite, SWT.SHADOW_ETCHED_IN);
		lblArchivePath.setText("CADB Archive Path"); 
		archivePathTxt= new Text(composite, SWT.READ_ONLY | SWT.BORDER);
		archivePathTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		archivePathTxt.setText(pathOfArchive);
		archivePathTxt.setToolTipText("Path where the CA Database will be archived");
		
		final Button btnChange = new Button(composite, SWT.PUSH);
		btnChange.setText("Change...");
		btnChange.setToolTipText("Select archive path to save the CA Database contents");
		btnChange.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				dialog.setFilterExtensions(new String[] { "*.zip", "*.*" }); 
				dialog.setFileName("cadb.zip");
				// open returns null when the user cancels, which leaves both the field and
				// pathOfArchive unchanged.
				String selectedPath = dialog.open();
				if (selectedPath != null) {
					// While the archive checkbox is unticked, the path only waits in the field.
					pathOfArchive = isArchiveButton.getSelection() ? selectedPath : null;
					archivePathTxt.setText(selectedPath);
				}
			}
		});
		
		// The entry checkbox exists only for directory-mode profiles; for other profiles
		// isDeleteCAEntry keeps its false default.
		if(sodiumCaProfile.isDirMode()){
			final Button isDeleteCAEntryButton= new Button(composite, SWT.CHECK);
			isDeleteCAEntryButton.setText("Delete the CA Entry");
			isDeleteCAEntryButton.setToolTipText("Delete the directory Entry that this CA is pointing to");
			isDeleteCAEntryButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,3,1));
			
			isDeleteCAEntryButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					isDeleteCAEntry=isDeleteCAEntryButton.getSelection();
				}
			});
			
			isDeleteCAEntryButton.setSelection(true);
			// Copied by hand because the setSelection above fires no event; without this line the
			// box would show as ticked but report false until clicked.
			isDeleteCAEntry=isDeleteCAEntryButton.getSelection();
		}
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, Dialog.OK, "Yes", true); 
		createButton(parent, Dialog.CANCEL, "No", true); 
	}	
	
	@Override
	protected Point getInitialSize() {
		// Fixes the width at 85 average characters and lets the shell compute the height for that
		// width, so the wrapping warning label reflows instead of stretching into one long line.
		int width=convertWidthInCharsToPixels(85);
		return getShell().computeSize(width, SWT.DEFAULT);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Delete CA"); 
	}


	public String getPathOfArchive() {
		return pathOfArchive;
	}
	public boolean isDeleteCAEntry() {
		return isDeleteCAEntry;
	}
}
