/*
 * Lets the user pick an entry in a directory tree browser to serve as a certificate authority, and
 * enables the Pick button only while the browser reports the selection as a PKI CA entry. The
 * CAEntryBrowser is created in createDialogArea and the button bar afterwards, so
 * createButtonsForButtonBar can query the browser, while the browser's selection listener must
 * cope with a button that does not exist yet. On Pick, the chosen DN is copied into selectedDn. On
 * Cancel or window close, the browser is asked to undo its last operation and selectedDn is
 * cleared. A main method drives the dialog against a live directory server for manual testing.
 */
package com.briritix.ca.dialogs;

import com.briritix.ca.CAUtils;
import com.briritix.ca.browsers.CAEntryBrowser;
import com.briritix.ca.gui.CAImages;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSapi;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PickCaEntryBrowserDialog extends Dialog {
	private Button okButton = null;
	private CAEntryBrowser browser;
	private String title;
	private DSADITContentProvider ditContentProvider = null;
	private DN initialSelectionDN = null;
	private DN baseDN = null;
	private DN selectedDn;
	
	public PickCaEntryBrowserDialog(Shell parentShell,
			String title, 
			DSADITContentProvider ditContentProvider, 
			DN baseDN, 
			DN initialSelectionDN) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.ditContentProvider = ditContentProvider;
		this.baseDN = baseDN;
		this.initialSelectionDN = initialSelectionDN;
		this.title = title;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Sets the starting enabled state from the browser's current selection, because the
		// selection listener may have run before this button existed.
		okButton = createButton(parent, IDialogConstants.OK_ID, "Pick", true); 
		okButton.setToolTipText(
				"Pick selected entry to represent a Certificate Authority"); 
		createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);															
		// browser is non-null here because JFace builds the dialog area before the button bar.
		okButton.setEnabled(browser.isSelectedPkiCA());
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		getShell().setText(title);
		Composite lblComposite = new Composite(composite, SWT.NONE);
		lblComposite.setLayout(new GridLayout(2, false));
		lblComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		String instructionLabel1 = "Choose a suitable location for the CA.  Use " +
				"\"Add\" to create a new entry below the selected entry, or " +
				"\"Promote\" to add the \"" +	
				CAUtils.pkiCaOC +
				"\" objectClass to the"
				+ " selected entry."; 
		String instructionLabel2 = "Existing \"" +	
				CAUtils.pkiCaOC +	
		"\" objects are shown with the icon:";	
		
		// The grid has two columns: the first label spans both and wraps, and the second label
		// sits beside the CA icon on the next row.
		VLabel lblDescription1 = new VLabel(lblComposite, SWT.WRAP);
		lblDescription1.setText(instructionLabel1);
		lblDescription1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,2,1));

		VLabel lblDescription2 = new VLabel(lblComposite, SWT.NONE);
		lblDescription2.setText(instructionLabel2);
		
		VLabel lblCaIcon= new VLabel(lblComposite, SWT.NONE);
		lblCaIcon.setImage(CAImages.caIcon);
		
		browser = new CAEntryBrowser(composite, SWT.NONE, ditContentProvider, baseDN, initialSelectionDN);
		browser.setDNSelectionChangeListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// okButton is null until createButtonsForButtonBar has run.
				if (okButton != null) {
					okButton.setEnabled(browser.isSelectedPkiCA());
				}
			}
		});
		
		
		// FILL_BOTH lets the tree take all the space left below the instruction labels when the
		// resizable shell grows.
		browser.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));
		
		
		return composite;
	}
	
	/**
	 * Converts 80 by 30 average characters of the dialog font into pixels.
	 */
	protected Point getInitialSize() {
		int width=convertWidthInCharsToPixels(80);
		int height=convertHeightInCharsToPixels(30);
		return getShell().computeSize(width, height);
	}

	
	/**
	 * Reads the browser's live selection, so the result is only meaningful while the widgets
	 * exist; after the dialog has closed, use getSelectedDn instead.
	 */
	public DN getSelection() {
		return browser.getSelection();
	}
	
	@Override
	protected void cancelPressed() {
		// Runs before super.cancelPressed closes the dialog, while the browser still exists.
		browser.undoLastOperation();
		selectedDn=null;
		super.cancelPressed();
	}
	
	@Override
	protected void handleShellCloseEvent() {
		// The window close control and Escape cancel as the Cancel button does.
		cancelPressed();
	}
	
	@Override
	protected void okPressed() {
		// Captured before super.okPressed closes the dialog and disposes the browser.
		selectedDn=getSelection();
		super.okPressed();
		
	}
	
	public DN getSelectedDn()
	{
		return selectedDn;
	}
	
	/**
	 * Manual test harness. The arguments are the server name, the initially selected DN, the
	 * binding DN, the binding password and an optional base DN. Any failure, including fewer than
	 * four arguments, prints the stack trace, the exception and a usage line.
	 */
	public static void main(String[] args) {
		DN selectedDn = null;
		DN baseDN = null;
		DN initialSelectedDN = null;
		DN bindingDN = null;
		String bindingPwd = null;

		try {
			if (args == null || args.length < 4) {
				throw new Exception("Too few arguments"); 
			}
			String serverName = args[0];
			DSapi.initialize();
			initialSelectedDN = new DN(args[1]);
			bindingDN = new DN(args[2]);
			bindingPwd = args[3];
			if (args.length > 4) {
				baseDN = new DN(args[4]);
			}

			BriritixDirectorySession session = new BriritixDirectorySession(serverName);
			// The session is bound before the content provider is built on top of it, so the tree
			// is read with these credentials.
			session.bind(bindingDN, bindingPwd, null);
			
			Display currentDisplay = Display.getDefault();
			Shell shell = new Shell(currentDisplay);
			DSADITContentProvider ditContentProvider = new DSADITContentProvider(
					session, null, null, CAUtils.createCAEntryImageProvider(session));
			PickCaEntryBrowserDialog dlg = new PickCaEntryBrowserDialog(shell,
					"Test DITBrowserDialog", ditContentProvider, baseDN, initialSelectedDN); 
			int rc = dlg.open();
			selectedDn = dlg.getSelection(); 
			if (rc == IDialogConstants.OK_ID) {
				// A root DN selection is printed as the <World> marker rather than as the DN
				// itself.
				if (selectedDn.isRootDN()) {
					System.out.println("<World>"); 
				} else {
					System.out.println(selectedDn);
				}
			} else {
				System.out.println("Cancelled"); 
			}
			currentDisplay.dispose();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
			System.out.println("Usage: " + 
					PickCaEntryBrowserDialog.class.getSimpleName() +
					" <presaddr> <base-dn> <bind-dn> <bind password> [<selected-dn>]"); 
		}
	}
}
