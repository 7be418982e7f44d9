/*
 * Builds the final wizard page, which tells the user which directory entry will be added or
 * modified. When existing data would be overwritten, it demands a confirmation checkbox. A
 * StackLayout switches between a plain information panel and an overwrite panel. updateLabel
 * chooses the panel and fills the texts, and isPageComplete derives completeness from the visible
 * panel and the checkbox. The page starts incomplete, and updateLabel must run after createControl
 * because it writes to the labels.
 */
package com.briritix.ca.wizards;

import com.briritix.swt.widgets.VLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A Page that just updates the user about what happens just before we are finished.
 */
public class FinishUpdateCAEntryWizPage extends SodiumCAWizPage {
    private static String pageName = FinishUpdateCAEntryWizPage.class.getSimpleName();
    private Composite container;
    private VLabel noExistingDataInfoLabel;
    private Composite noExistingDataComposite;
    private VLabel existingDataOverWriteLabel;
    private VLabel existingDataInfoLabel;
    private Button removeButton;
    private Composite existingDataComp;
    /**
     * Its topControl decides which panel shows, and isPageComplete compares it with
     * existingDataComp. It is null until updateLabel runs, so neither panel is displayed before
     * then.
     */
    private StackLayout stackLayout = new StackLayout();

    protected FinishUpdateCAEntryWizPage() {
        super(pageName);
        setTitle("Update the Entry for the CA");
        setDescription("Use this page to confirm updating  the Entry for the CA being managed");
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        setControl(container);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite stackComposite = new Composite(container, SWT.NONE);
        stackComposite.setLayout(stackLayout);
        stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        existingDataComp = new Composite(stackComposite, SWT.NONE);
        existingDataComp.setLayout(new GridLayout());
        existingDataComp.setLayoutData(new GridData(GridData.FILL_BOTH));
        existingDataOverWriteLabel = new VLabel(existingDataComp, SWT.WRAP);
        existingDataOverWriteLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        existingDataOverWriteLabel.setText("");

        removeButton = new Button(existingDataComp, SWT.CHECK);
        removeButton.setText("Confirm removal of existing data");
        removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // In the overwrite case, ticking or unticking the checkbox directly enables or
                // disables finishing.
                setPageComplete(removeButton.getSelection());
            }
        });

        existingDataInfoLabel = new VLabel(existingDataComp, SWT.WRAP);
        existingDataInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        existingDataInfoLabel.setText("");

        noExistingDataComposite = new Composite(stackComposite, SWT.NONE);
        noExistingDataComposite.setLayout(new GridLayout());
        noExistingDataComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        noExistingDataInfoLabel = new VLabel(noExistingDataComposite, SWT.WRAP);
        noExistingDataInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        noExistingDataInfoLabel.setText("");

    }

    /**
     * A null description shows the information panel, retitles the page and marks it complete.
     * Otherwise the overwrite panel shows the description plus a removal warning, with the same
     * add or modify sentence beneath it, and completeness follows the checkbox, which keeps its
     * state across calls. For example, isAdd true and name N give "... entry "N" will  be added
     * ...".
     */
    void updateLabel(String existingDataDescription, String entryNameBeingAddedOrModified, boolean isAdd) {
        String noExistingDataMsg = "When you press \"Finish\", the directory entry \"" + entryNameBeingAddedOrModified + "\" will  be "
                + (isAdd ? "added" : "modified") + " to contain information for this CA.";

        if (existingDataDescription == null) { // No existing data to overwrite
            setTitle("Finish CA Configuration");
            setDescription("Finish Configuring the Entry for the CA being managed");

            noExistingDataInfoLabel.setText(noExistingDataMsg);
            stackLayout.topControl = noExistingDataComposite;
            noExistingDataComposite.layout();
            setPageComplete(true);
        } else {
            // There is existing data that we need to overwrite
            stackLayout.topControl = existingDataComp;
            String existingDataOverwriteMsg = existingDataDescription + " Updating the entry with information for your "
                    + "CA will mean that this existing data will be removed.";
            existingDataOverWriteLabel.setText(existingDataOverwriteMsg);

            existingDataInfoLabel.setText(noExistingDataMsg);
            existingDataComp.layout();
            setPageComplete(removeButton.getSelection());
        }
        // Re-laying out the stack composite is what makes the newly chosen topControl visible.
        existingDataComp.getParent().layout();
        container.layout();
    }

    /**
     * Reports incomplete whenever another page is showing. On this page it is complete unless the
     * overwrite panel is on top, in which case the checkbox decides. Before updateLabel has run,
     * topControl is null, so the current page counts as complete.
     */
    @Override
    public boolean isPageComplete() {
        if (!isCurrentPage()) {
            return false;
        }
        if (stackLayout.topControl == existingDataComp) {
            return removeButton.getSelection();
        }

        return true;
    }

}
