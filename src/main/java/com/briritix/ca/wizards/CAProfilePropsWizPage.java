/*
 * Collects a CA profile's display name, CA database path, optional key passphrase and
 * directory-mode flag, prefilled from an existing profile when one is given. Every listener calls
 * setPageComplete(isPageComplete()), and isPageComplete reruns checkIfPathIsValid each time. So
 * existence, database validity and the duplicate-path check, along with their error colours, are
 * refreshed on each query. Whether the passphrase field is editable comes from
 * SodiumCAProfileList.hasPassphrase(). The owning wizard reads the package-private getters, and
 * the page only leads on to another page when directory mode is checked.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.cadb.FileBasedDB;
import com.briritix.ca.cadb.FileCADBException;
import com.briritix.swt.widgets.ShowPathWidget;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CAProfilePropsWizPage extends WizardPage {
    private static String pageName = CAProfilePropsWizPage.class.getSimpleName();
    private Button isDirModeButton;
    private Text caNameTxt;
    private ShowPathWidget pathWidget;
    /**
     * Recomputed from scratch by checkIfPathIsValid on every isPageComplete call, so its starting
     * value only matters before the first check.
     */
    private boolean isPathValid = true;
    /**
     * Null when creating a new profile. Otherwise this is the profile being edited: it prefills
     * the fields and, matched by name, is left out of the duplicate-path check.
     */
    private SodiumCAProfile caProfile;
    private Text passphraseText;
    
    protected CAProfilePropsWizPage(SodiumCAProfile caProfile) {
        super(pageName);
        setTitle("Sodium CA Properties");
        setDescription("Use this page to set the basic properties of Sodium CA");
        this.caProfile = caProfile;
    }
    
    @Override
    public void createControl(Composite parent) {
        Composite top = new Composite(parent,  SWT.NONE);
        top.setLayout(new GridLayout(3, false));
        setControl(top);
        Label lbl = new Label(top, SWT.NONE);
        lbl.setText("Display Name");
        caNameTxt = new Text(top, SWT.BORDER);
        caNameTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2 ,1));
        caNameTxt.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setPageComplete(isPageComplete());
            }
        });
        // The label wording is the only difference between creating and editing at this point.
        String widgetLabel = (caProfile == null) ? "Path to database created with Mini CA" : "Path to CA Database";
        // The default path is "cadb" under the data directory, and it falls back to the user's
        // working directory when that folder does not exist.
        File f = new File(Briritix.getDataDir(), "cadb");
        pathWidget = new ShowPathWidget(top, SWT.NONE, widgetLabel, f.getAbsolutePath(), false, false);
        if (!f.exists()) {
            pathWidget.setCurrentPath(Briritix.getUserWorkingDir());
        }
        pathWidget.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
        pathWidget.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                setPageComplete(isPageComplete());
            }
        });
        new VLabel(top, SWT.NONE).setText("CA Key Passphrase:");
        final Composite passphraseTextComposite = new Composite(top, SWT.NONE);
        GridData passphraseData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        passphraseTextComposite.setLayoutData(passphraseData);
        passphraseTextComposite.setLayout(new FillLayout());
        int passphraseStyle = SWT.BORDER;
        // When passphrases are off, the field stays unmasked so the hint text "Prompt when
        // connecting" is readable, and it is disabled further down.
        if (SodiumCAProfileList.hasPassphrase()) {
            passphraseStyle = passphraseStyle | SWT.PASSWORD;
        }
        passphraseText = new Text(passphraseTextComposite, passphraseStyle);
        if (!SodiumCAProfileList.hasPassphrase()) {
            passphraseText.setText("Prompt when connecting");
        }
        final Button showButton = new Button(top, SWT.CHECK);
        showButton.setToolTipText("Check this box if you want the attribute value to be displayed");
        showButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean show = showButton.getSelection();
                // The current text is read before dispose so it can be copied into the replacement
                // widget.
                String caKeyPwd = passphraseText.getText();
                // The password style can only be set at creation, so the text widget is rebuilt
                passphraseText.dispose();
                int style = SWT.BORDER;
                if (!show) {
                    style = style | SWT.PASSWORD;
                }
                passphraseText = new Text(passphraseTextComposite, style);
                passphraseText.setText(caKeyPwd);
                // A new Text starts enabled, so the enablement rule has to be applied again.
                passphraseText.setEnabled(SodiumCAProfileList.hasPassphrase());
                // Without this relayout the FillLayout would not size the newly created child.
                passphraseTextComposite.layout();
            }
        });
        showButton.setText("Show");
        passphraseText.setEnabled(SodiumCAProfileList.hasPassphrase());
        showButton.setEnabled(SodiumCAProfileList.hasPassphrase());
        
        isDirModeButton = new Button(top, SWT.CHECK);
        isDirModeButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 3, 1));
        isDirModeButton.setText("CA is configured to work with the directory");
        isDirModeButton.setToolTipText("Configure \"Sodium CA\" to work with the directory");
        isDirModeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(isPageComplete());
            }
        });
        if (caProfile != null) {
            caNameTxt.setText(caProfile.getCaProfileName());
            isDirModeButton.setSelection(caProfile.isDirMode());
            // A stored passphrase is shown only if one exists and passphrases are enabled, so the
            // hint text stays when they are off.
            if (caProfile.getCaKeyPassphrase() != null && SodiumCAProfileList.hasPassphrase()) {
                passphraseText.setText(caProfile.getCaKeyPassphrase());
            }
            pathWidget.setCurrentPath(caProfile.getCaDB());
            
        }
    }
    
    /**
     * Checks run in order: reset the colours, existence, FileBasedDB validation, then other
     * profiles using the same path. The first two failures return at once with their message. The
     * duplicate loop keeps going, so the last matching profile's name is the one shown.
     */
    private void checkIfPathIsValid() {
        isPathValid = true;
        pathWidget.showColorsOnText(false, null);
        File f = new File(pathWidget.getCurrentPath());
        if (!f.exists()) {
            pathWidget.showColorsOnText(true, "CA Database does not exist");
            isPathValid = false;
            return;
        }
        if (isPathValid) {
            try {
                FileBasedDB.ensureCadbIsValid(pathWidget.getCurrentPath());
            } catch (FileCADBException e) {
                pathWidget.showColorsOnText(true, "This is not a valid CA database");
                isPathValid = false;
                return;
            }
            for (SodiumCAProfile p : SodiumCAProfileList.getCaProfileList()) {
                // Profiles with the edited profile's name are skipped, ignoring case. For example,
                // editing "Main" skips a stored "main" but still flags "Backup" if it has the same
                // database.
                if (caProfile == null || !caProfile.getCaProfileName().equalsIgnoreCase(p.getCaProfileName())) {
                    // Paths are compared by exact string equality.
                    if (p.getCaDB().equals(pathWidget.getCurrentPath())) {
                        pathWidget.showColorsOnText(true, "Profile \"" + p.getCaProfileName() + "\" pointing to this CA Database already exists");
                        isPathValid = false;
                    }
                }
            }
        }
        
    }
    
    @Override
    public boolean isPageComplete() {    
        // Completion checks also update the path widget's error colours and message as a side
        // effect.
        checkIfPathIsValid();
        if (!isPathValid || caNameTxt.getText().trim().equals("")) {
            return false;
        }
        return true;
    }

    String getCAName() {
        return caNameTxt.getText();
    }

    String getCadbPath() {
        return pathWidget.getCurrentPath();
    }

    String getKeyPassphrase() {
        // With passphrases off, null is returned so the "Prompt when connecting" hint is never
        // handed out as a passphrase. An empty field also gives null.
        if (!SodiumCAProfileList.hasPassphrase()) {
            return null;
        }
        String passphrase = passphraseText.getText();
        if (passphrase == null || passphrase.length() == 0) {
            return null;
        }
        return passphrase;
    }

    boolean isDirectoryMode() {
        return isDirModeButton.getSelection();
    }

    @Override
    public IWizardPage getNextPage() {
        // Returning null outside directory mode makes this the last page.
        if (!isDirectoryMode()) {
            return null;
        }
        return super.getNextPage();
    }

    @Override
    public boolean canFlipToNextPage() {
        // isPageComplete runs before the directory-mode test so that path validation and its
        // colours update even when the answer is false.
        boolean isComplete = isPageComplete();
        if (!isDirectoryMode()) {
            return false;
        }
        return isComplete;
    }
}
