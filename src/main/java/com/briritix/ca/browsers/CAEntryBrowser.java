/*
 * Shows a directory tree beside Promote and Add buttons so the user can pick or create the entry
 * that will hold a Certificate Authority. Promote reads the selected entry and adds the pkiCA
 * object class. Add creates a child entry with two object classes, taking its RDN either from a
 * forced DN or from a dialog. Each action sets its flag and relabels its button as an undo, and
 * pressing that button again calls undoLastOperation, which deletes the added entry or removes the
 * object class. After every change makeUIConsistent recomputes which controls are enabled, and
 * notifyDNListener informs the single registered listener.
 */
package com.briritix.ca.browsers;

import com.briritix.ca.CAUtils;
import com.briritix.ca.gui.CAImages;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.ObjectClasses;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapi.util.EntryWriter;
import com.briritix.dsapigui.widgets.DITBrowser;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class provides the UI for creating an entry for the CA, if it doesn't
 * exist. It also allows the promotion of an existing entry in the tree to a
 * CA entry by adding the required object classes.
 *
 */
public class CAEntryBrowser extends Composite
{
    /**
     * Set only after a successful add and cleared by undo; while true the Add button acts as Undo
     * Add and the tree is locked against reselection.
     */
    boolean addDone = false;
    /**
     * Set only after a successful promote and cleared by undo; while true the Promote button acts
     * as Undo Promote.
     */
    boolean promoteDone = false;

    /**
     * DN pushed in by forceDefaultsForCADn; when non-null, Add takes its RDN instead of opening
     * the dialog, and makeUIConsistent keeps the tree disabled.
     */
    private DN defaultDnToAppear;
     private Button promoteButton;
     private String promoteTT = "Modify selected entry in order to make it suitable for representing a Certificate Authority by adding required object classes";

     private Button addButton;
     private String addTT   = "Add CA's entry below the selected entry";
     private String undoAddTT   = "Delete the last created entry for representing a Certificate Authority";
     private String undoPromoteTT   = "Revert the last modification on the directory entry to modify it in order to make it suitable for representing a Certificate Authority";

    /**
     * Reports the last added or promoted DN below the tree; undo clears it.
     */
    private VLabel updateInfoLbl;
     
    private DSADITContentProvider ditContentProvider = null;
    private DITBrowser browser;
    private DN baseDN = null;
    private DN initialSelectionDN = null;
    private SelectionListener selectionListener;
    private VLabel infoLabel;
    /**
     * cn value typed into AddEntryDialog, copied there on OK and used to build the new child DN.
     */
    private String caName ;
    
    /**
     * Undo targets, recorded only after the directory write succeeded and reset to null once the
     * undo succeeds.
     */
    private DN lastAddDn;
    private DN lastPromoteDn;
    
    public static Logger logger = Logger.getLogger();

    /**
     * The fields are assigned before createContents because building the tree needs the content
     * provider, base DN and initial selection.
     */
    public CAEntryBrowser(Composite parent,int style,DSADITContentProvider ditContentProvider,DN baseDN,DN initialSelectionDN) {
        super(parent, style);
        this.ditContentProvider = ditContentProvider;
        this.baseDN = baseDN;
        this.initialSelectionDN = initialSelectionDN;
        createContents();
    }

    /**
     * Takes effect only when forceDn equals the current selection or is its direct child;
     * otherwise the call does nothing. For example, with o=Org selected, forcing cn=CA,o=Org
     * passes the parent test, selects that DN and recomputes the buttons.
     */
    public void forceDefaultsForCADn(DN forceDn)
    {
        if( forceDn.equals(getSelection()) || forceDn.getParentDN().equals(getSelection())) { // if the forced DN is the selection or a child of it
            defaultDnToAppear = forceDn;
            browser.setSelection(defaultDnToAppear);
            notifyDNListener();
            makeUIConsistent();
            // Promote is tested first, so its hint wins when both buttons are enabled; if neither
            // is enabled, infoLabel keeps its earlier text.
            if(promoteButton.isEnabled()){
                infoLabel.setText("The highlighted entry matches the CA's Subject DN but is not currently suitable for holding CA information."+
                        " Use \"Promote\" to add the \"pkiCA\" object class to the selected entry");
            }
            else if(addButton.isEnabled()){
                infoLabel.setText("The directory does not contain an entry matching the CA's Subject DN."+
                        " Use \"Add\" to create a new entry below the selected entry");
            }
            // Relayout is needed because the wrapped info text may change the label's height.
            layout();
        }
    }
    
    /**
     * Returns only the first selected DN, or null when nothing is selected.
     */
    public DN getSelection(){
        DN[] selections = browser.getSelection();
        if(selections !=null && selections.length>0)
            return browser.getSelection()[0] ;
        return null;
    }
    
    /**
     * A null selection yields false without a directory read; otherwise CAUtils checks the entry
     * through the live session.
     */
    public boolean isSelectedPkiCA(){
        if(getSelection()==null)
            return false;
        return CAUtils.isPkiCA(ditContentProvider.getDirectorySession(), getSelection());
    }
    
    public boolean isSelectedPkiCAAndEmpty  (){
        if(getSelection()==null)
            return false;
        return CAUtils.isPkiCAAndEmpty  (ditContentProvider.getDirectorySession(), getSelection());
    }
    
    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setDNSelectionChangeListener(SelectionListener listener){
        this.selectionListener = listener;
    }
    
    
    /*
     * For now support undo of only the Add and Promote operation;
     */
    public void undoLastOperation() {
        // Declared outside the try so the error dialog can name the DN whose undo failed.
        DN currSelection = null;
        try{
            BriritixDirectorySession session = ditContentProvider.getDirectorySession();
            // Add is checked before promote; makeUIConsistent disables each action while the other
            // is pending, so normally only one flag is set.
            if (addDone) {
                currSelection = lastAddDn;
                if(currSelection !=null){
                    // The flags are cleared only after the delete succeeds, so a failed delete
                    // leaves Undo Add available.
                    session.delete(currSelection, null);
                    lastAddDn = null;
                    addDone = false;
                    // The directory change has already been made; the widget updates are skipped
                    // if the widgets are disposed.
                    if(SWTUtil.isWidgetThere(addButton) && SWTUtil.isWidgetThere(browser)){
                        addButton.setText("Add...");
                        addButton.setToolTipText(addTT);
                        // The parent is refreshed and selected because the deleted child no longer
                        // exists in the tree.
                        browser.refreshSelectedDn(currSelection.getParentDN());
                        browser.setSelection(currSelection.getParentDN());
                        updateInfoLbl.setText("");
                    }
                }
            }
            else if (promoteDone) {
                currSelection = lastPromoteDn;
                if(currSelection !=null){
                    // Re-reads the entry so the writer starts from its current state, then removes
                    // only the pkiCA object class value that promote added.
                    Entry entry = session.readEntry(currSelection,new Selection(),null) ;
                    EntryWriter writer = new EntryWriter(entry);
                    writer.delete(DSAttrType.objectclass, CAUtils.pkiCaOC);
                    writer.apply(session, null);
                    promoteDone = false;
                    lastPromoteDn = null;
                    if(SWTUtil.isWidgetThere(addButton) && SWTUtil.isWidgetThere(browser)){
                        promoteButton.setText("Promote");
                        promoteButton.setToolTipText(promoteTT);
                        browser.refreshSelectedDn(currSelection);
                        browser.setSelection(currSelection);
                        updateInfoLbl.setText("");
                    }
                }
            }
        }catch(DSAPIException e){
            MessageDialog.openError(getShell(), "Modify Entry Error", "Error while reverting the modification of Entry:"+currSelection+" for the CA.\n" + e.getMessage());
        }finally{
            // Runs on success and on failure, so button states and the listener reflect whatever
            // the flags now hold.
            makeUIConsistent();
            notifyDNListener();
        }
    }
    
    /**
     * Acts as a toggle: with no add pending it creates a child of the selection, otherwise it
     * undoes the add.
     */
    private void addEntryForCA() {
        DN currSelection = null;
        BriritixDirectorySession session = ditContentProvider.getDirectorySession();
        if(!addDone) { // Nothing has been added yet
            currSelection = getSelection();
            // A child cannot be added without a selected, non-root parent.
            if (currSelection == null || currSelection.isRootDN())
                return;
            try {
                DN newChildDn = null; 
                // A forced DN supplies the RDN, so defaultDnToAppear cn=CA,o=X with selection
                // o=Org gives cn=CA,o=Org; without one the dialog asks for the cn value.
                if(defaultDnToAppear != null){
                    newChildDn = new DN(defaultDnToAppear.getRDN()+","+currSelection+"");
                }else{
                    AddEntryDialog dlg = new AddEntryDialog(getShell());
                    // Cancelling leaves newChildDn null, so nothing is written.
                    if(dlg.open()!=Dialog.CANCEL)
                        newChildDn = new DN("cn="+caName+","+currSelection+"");
                }
                if(newChildDn !=null){
                    // The writer gets no existing entry, only the new DN; apply writes the two
                    // object class values collected below.
                    EntryWriter addWriter = new EntryWriter(null,newChildDn);
                    addWriter.add(DSAttrType.objectclass,ObjectClasses.getAlias("1.3.6.1.4.1.453.24.1.5"));
                    addWriter.add(DSAttrType.objectclass,CAUtils.pkiCaOC);
                    addWriter.apply(session,null);
                    // The undo target and flag are recorded only after apply has succeeded, so a
                    // failed add never offers an undo.
                    lastAddDn = newChildDn;
                    addDone = true;
                    addButton.setText("Undo Add");
                    addButton.setToolTipText(undoAddTT);
                    
                    // The tree is refreshed so the new child appears before it is selected.
                    browser.refreshSelectedDn(newChildDn);
                    browser.setSelection(newChildDn);
                    updateInfoLbl.setText("Added entry \""+newChildDn+"\"");
                    notifyDNListener();
                    makeUIConsistent();
                }
            }
             catch (DSAPIException e) {
                MessageDialog.openError(getShell(), "Add CA Entry Error", "Error while adding an Entry for the CA.\n" + e.getMessage());
            }
        }
        else{
            undoLastOperation();
        }
    }
    
    /**
     * Builds, top to bottom, the info label, a two-column group holding the tree and a button
     * column, and the update label; both buttons start disabled until the final makeUIConsistent
     * call.
     */
    private void createContents(){
        setLayout(new GridLayout());
        infoLabel = new VLabel(this, SWT.WRAP);
        infoLabel.setText("");
        infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Group group = new Group(this, SWT.NONE);
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(GridData.FILL_BOTH));

        browser = new DITBrowser(group, ditContentProvider, baseDN , false);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        // This selection is set before the listener below is attached, so the closing
        // makeUIConsistent call handles it instead.
        if(initialSelectionDN != null)
            browser.setSelection(initialSelectionDN.toString());
                
        // Each tree selection change recomputes the buttons and is forwarded to the outer
        // listener.
        browser.setDNSelectionListener(new DITBrowser.DNSelectionListener() {
            
            public void selectionEvent(DN[] dNs, boolean e) {
                makeUIConsistent();
                notifyDNListener();
            }
        });
        
        Composite compositeForButton = new Composite(group, SWT.NONE);
        compositeForButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.horizontalSpacing = 8;
        buttonLayout.verticalSpacing = 8;
        buttonLayout.marginHeight = 8;
        buttonLayout.marginWidth = 8;
        compositeForButton.setLayout(buttonLayout);
        
        promoteButton = new Button(compositeForButton,SWT.NONE);
        GridData promoteButtonData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        // wide enough for the longer "Undo Promote" label
        promoteButtonData.minimumWidth = SWTUtil.convertWidthInCharsToPixels(this, "Undo Promote".length()+8);
        promoteButton.setLayoutData(promoteButtonData);
        promoteButton.setImage(CAImages.promoteCaEntryIcon);
        promoteButton.setText("Promote");
        promoteButton.setToolTipText(promoteTT);

        promoteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                promoteToCAEntry();
            }
        });
        // Disabled until makeUIConsistent finds a suitable selection.
        promoteButton.setEnabled(false);
        
        addButton = new Button(compositeForButton,SWT.NONE);
        addButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        addButton.setImage(CAImages.addCaEntryIcon);
        addButton.setText("Add..");
        addButton.setToolTipText(addTT);
        
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addEntryForCA();
            }
        });
        addButton.setEnabled(false);

        updateInfoLbl = new VLabel(this, SWT.WRAP);
        updateInfoLbl.setText("");
        updateInfoLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        makeUIConsistent();
    }

    /**
     * Recomputes enabled states from the selection, both flags and the forced DN. With a promote
     * pending, only Promote (its undo) is active; with an add pending, only Add; with neither, Add
     * is on and Promote is on only if the selection is not already pkiCA. The tree is locked while
     * anything is pending. A forced DN then overrides: on the forced DN itself Add is on only when
     * undoing; on its parent Add is on and Promote off; and the tree stays locked.
     */
    private void makeUIConsistent(){
        // It is also reached from undo and listeners, where the tree may already be disposed.
        if(!SWTUtil.isWidgetThere(browser))
            return;
        DN currDn = getSelection();
        // Both buttons are reset first so every early return leaves them disabled.
        addButton.setEnabled(false);
        promoteButton.setEnabled(false);
        if (currDn == null || currDn.isRootDN())
            return;
        // Each call costs one directory lookup for the selected entry.
        boolean isPkiCAPresent = CAUtils.isPkiCA(ditContentProvider.getDirectorySession(), currDn);
        if(promoteDone)
            promoteButton.setEnabled(true);
        else
            promoteButton.setEnabled(!addDone  && !isPkiCAPresent);

        if(addDone)
            addButton.setEnabled(true);
        else
            addButton.setEnabled(!promoteDone);
        
        if(!promoteDone && !addDone )
            browser.setEnabled(true);
        else
            browser.setEnabled(false);
        
        if ((defaultDnToAppear != null)) { // Basically, if the form has forced CA DN
            if (BriritixUtil.checkEqualsWhenNull(defaultDnToAppear, getSelection())) {
                promoteButton.setEnabled((promoteDone)?true:!isPkiCAPresent);
                addButton.setEnabled(addDone);
            }
            else if (BriritixUtil.checkEqualsWhenNull(defaultDnToAppear.getParentDN(), getSelection())) {
                addButton.setEnabled(true);
                promoteButton.setEnabled(false);
            }
            browser.setEnabled(false);
        }
    }
    
    
    /**
     * Toggle like addEntryForCA: with no promote pending it adds pkiCA to the selection, otherwise
     * it undoes the promote.
     */
    private void promoteToCAEntry(){
        DN currSelection = null;
        BriritixDirectorySession session = ditContentProvider.getDirectorySession();
        if(!promoteDone) {
            currSelection = getSelection();
            if (currSelection == null ||  currSelection.isRootDN())
                return;
            try {
                Entry entry = session.readEntry(currSelection,new Selection(),null) ;
                // A null read means the entry is unreadable; the user is told and nothing changes.
                if (entry != null) {
                    EntryWriter writer = new EntryWriter(entry);
                    writer.add(DSAttrType.objectclass, CAUtils.pkiCaOC);
                    writer.apply(session, null);
                    // The flag and undo target are set only after apply succeeds.
                    promoteDone = true;
                    lastPromoteDn = currSelection;;
                    promoteButton.setText("Undo Promote");
                    promoteButton.setToolTipText(undoPromoteTT);
                    
                    browser.refreshSelectedDn(currSelection);
                    browser.setSelection(currSelection);
                    updateInfoLbl.setText("Promoted entry \""+currSelection+"\"");
                    notifyDNListener();
                }
                else{
                    MessageDialog.openError(getShell(), "Unsuitable entry", "This entry cannot be read so it is not possible to use it as a CA entry ");
                    return;
                }
                makeUIConsistent();
            }catch(DSAPIException e){
                MessageDialog.openError(getShell(), "Modify Entry Error", "Error while modifying Entry:"+currSelection+" for the CA.\n" + e.getMessage());
            }
        }
        else{
            undoLastOperation();
        }
    }

    /**
     * Report whether this widget changed the directory without undoing it afterwards.
     */
    public boolean isEntryAdded() {
        return this.addDone;
    }

    public boolean isEntryModified() {
        return this.promoteDone;
    }
    
    /**
     * Builds a synthetic SelectionEvent whose widget is this composite; without a registered
     * listener nothing happens.
     */
    private void notifyDNListener(){
        if(selectionListener !=null){
            Event event = new Event();
            event.widget = this;
            SelectionEvent selEvent =  new SelectionEvent(event);
            selectionListener.widgetSelected(selEvent);
        }
    }
    
    /**
     * Modal dialog asking for the cn value of the new entry below the current selection; OK is
     * enabled only by the modify listener, and okPressed copies the text into caName.
     */
    private class AddEntryDialog extends Dialog{
        private Text caNameTxt;
        private Button cnOkButton;

        protected AddEntryDialog(Shell parentShell) {
            super(parentShell);
        }

        protected void configureShell(Shell newShell) {
            newShell.setText("Enter RDN for the new CA entry");
            super.configureShell(newShell);
        }        
        protected void createButtonsForButtonBar(Composite parent) {
            super.createButtonsForButtonBar(parent);
            // OK starts disabled because the empty text has not been checked yet.
            cnOkButton = getButton(IDialogConstants.OK_ID);
            cnOkButton.setEnabled(false);
        }
        
        protected Control createDialogArea(Composite parent) {
            // Requests only caCertificate, since the read just tests whether the entry exists.
            final Selection sel = new Selection();
            sel.selectAttributeType(DSAttrType.caCertificate);
            Composite c = (Composite)super.createDialogArea(parent);
            // Four columns hold the icon, the "cn=" prefix, the text field and the parent DN
            // label; the prompt spans all four.
            c.setLayout(new GridLayout(4,false)); // 4 cols
            Label lbl = new Label(c,SWT.NONE);
            lbl.setText("Enter RDN for the CA");
            lbl.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,false,4,1));
            Label lblIcon = new Label(c, SWT.NONE);
            lblIcon.setImage(CAImages.caIcon);
            Label lblRdn = new Label(c, SWT.NONE);
            lblRdn.setText("cn=");
            caNameTxt = new Text(c, SWT.BORDER);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = convertWidthInCharsToPixels(50);
            caNameTxt.setLayoutData(gd);
            caNameTxt.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent modifyevent) {
                    // Every keystroke is checked: text containing "=" is rejected, and otherwise
                    // the directory is read. For example, typing CA with o=Org selected reads
                    // cn=CA,o=Org and flags an error if that entry exists. A malformed DN is
                    // flagged too; other directory errors leave the input accepted.
                    BriritixDirectorySession session = ditContentProvider.getDirectorySession(); 
                    boolean isError = false;
                    String cn = caNameTxt.getText();
                    if(cn.contains("=")){
                        isError = true;
                        caNameTxt.setToolTipText("Entry can only be added one level below the current entry");
                    }
                    else{
                        try{
                            Entry entry = session.readEntry(new DN("cn="+cn+","+getSelection()+""), sel, null);
                            if(entry != null) {
                                isError = true;
                                caNameTxt.setToolTipText("Entry already exits");
                            }
                        } catch(BadDNException bdn){
                            isError = true;
                            caNameTxt.setToolTipText("Invalid DN");
                        } catch(DSAPIException ignore){
                        
                        }
                        
                    }
                    // The text may change before the button bar is created.
                    if(cnOkButton != null)
                        cnOkButton.setEnabled(!isError);
                    SWTUtil.showErrorColors(caNameTxt,isError,false);
                }
            });
            Label lblParentDn = new Label(c, SWT.WRAP);
            lblParentDn.setText(","+getSelection());
            return c;
        }
        
        protected void okPressed() {
            // The text is read before super.okPressed closes the dialog and disposes the field.
            CAEntryBrowser.this.caName = caNameTxt.getText();
            super.okPressed();
        }
    }
}
