/*
 * Edits a CRL distribution point name, either as a list of general names or, when the constructor
 * flag allows it, as an RDN relative to the CRL issuer. A StackLayout shows one editor at a time.
 * The radio buttons, created only in the relative-name mode, swap the top control and set
 * isFullName. Each edit in either child editor and each radio click rebuilds distributionPointName
 * through computeDistributionPointName and then calls the single registered UpdateListener.
 * setDistributionPointName fills the editors with that listener detached, so loading a value does
 * not notify the owner.
 */
package com.briritix.ca.browsers.crldp;

import com.briritix.ca.CAUtils;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class DistributionPointNameEditor extends Composite {

    /**
     * Holds the value last built from the editors or loaded by setDistributionPointName; it is
     * null when the active editor yields nothing.
     */
    private DistributionPointName distributionPointName;
    private FullNameEditor fullNameBrowser;
    private RDNEditor relativeNameComponent;
    private StackLayout stackLayout;
    private UpdateListener updateListener;
    private Button fullNameButton;
    /**
     * Selects which editor computeDistributionPointName reads. It starts true, so the full-name
     * editor is the default.
     */
    boolean isFullName = true;
    private Button relativeNameButton;
    private Composite relativeNameComposite;
    /**
     * Fixed at construction. When it is false, pointGroup, both radio buttons,
     * relativeNameComposite and relativeNameComponent stay null, which is why each use of them
     * checks this flag first.
     */
    private boolean isRelativeNameOptProvided;

    public DistributionPointNameEditor(Composite parent, int style) {
        this(parent, style, false);
    }

    public DistributionPointNameEditor(Composite parent, int style, boolean isRelativeNameOptProvided) {
        super(parent, style);
        this.isRelativeNameOptProvided = isRelativeNameOptProvided;
        SWTUtil.setGridLayout(this, 1);
        // Stays null unless the relative option is on; it only holds the two radio buttons.
        Group pointGroup = null;
        if (this.isRelativeNameOptProvided) {
            pointGroup = new Group(this, SWT.NONE);
            SWTUtil.setGridLayout(pointGroup, 1);
            pointGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }

        Composite composite = new Composite(this, SWT.NONE);
        this.stackLayout = new StackLayout();
        composite.setLayout(stackLayout);

        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        if (this.isRelativeNameOptProvided) {
            relativeNameComposite = new Composite(composite, SWT.NONE);
            relativeNameComposite.setLayout(new GridLayout());
            relativeNameComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

            relativeNameComponent = new RDNEditor(relativeNameComposite, SWT.NONE,
                    "RDN relative to CRL Issuer", "This directory name fragment is appended to the X.500 directory name of the CRL issuer to obtain the distribution point name. ");
            relativeNameComponent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            relativeNameComponent.setUpdateListener(new UpdateListener() {
                @Override
                public void updated(boolean bln) {
                    computeDistributionPointName();
                }
            });
            VLabel otherLabel = new VLabel(relativeNameComposite, SWT.WRAP);
            otherLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            otherLabel.setText("Relative name fragment is appended to the X.500 directory name of the CRL issuer to obtain the distribution point name.");

            // pointGroup is non-null here because the same flag created it above.
            relativeNameButton = new Button(pointGroup, SWT.RADIO);
            relativeNameButton.setText("Name relative to CRL Issuer");
            relativeNameButton.setToolTipText("Set the distribution point name to be relative to the CRL Issuer");

            fullNameButton = new Button(pointGroup, SWT.RADIO);
            fullNameButton.setText("Full Name");
            fullNameButton.setToolTipText("Provide different mechanisms to obtain the same CRL.");

            relativeNameButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent ev) {
                    stackLayout.topControl = relativeNameComposite;
                    stackLayout.topControl.getParent().layout();
                    // isFullName is taken from the full-name button's current state rather than
                    // hard-coded to false.
                    isFullName = fullNameButton.getSelection();
                    computeDistributionPointName();
                }
            });

            fullNameButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent ev) {
                    stackLayout.topControl = fullNameBrowser;
                    stackLayout.topControl.getParent().layout();
                    isFullName = fullNameButton.getSelection();
                    computeDistributionPointName();
                }
            });
        }

        // Created in both modes and made the initial top control by defaultToFullName below.
        fullNameBrowser = new FullNameEditor(composite, SWT.NONE);
        fullNameBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
        fullNameBrowser.setUpdateListener(new UpdateListener() {
            @Override
            public void updated(boolean bln) {
                computeDistributionPointName();
            }
        });
        // Only switches the view; no update is fired, so distributionPointName stays null until an
        // edit or setDistributionPointName.
        defaultToFullName();
    }

    public DistributionPointName getDistributionPointName() {
        return this.distributionPointName;
    }

    public void setDistributionPointName(final DistributionPointName distributionPointName) {
        // The previous listener is restored in the finally block, so a parse failure cannot leave
        // the editor without its listener.
        final UpdateListener prevListener = setUpdateListener(null);
        try {
            if (distributionPointName != null) {
                this.distributionPointName = DistributionPointName.getInstance(distributionPointName);
            } else {
                this.distributionPointName = null;
            }
            // A null name clears both editors and resets the view to the full-name editor.
            if (distributionPointName == null) {
                if (isRelativeNameOptProvided) {
                    relativeNameComponent.setRdnStrVal(null);
                }
                fullNameBrowser.setGeneralNames(null);
                defaultToFullName();
                return;
            }
            ASN1Encodable entry = distributionPointName.getName();
            // Without the relative option, a relative name falls through to the last branch, which
            // only switches the view to the full-name editor.
            if (isRelativeNameOptProvided && distributionPointName.getType() == DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER && entry != null) {
                String dirName = CryptoUtils.extractRdnStringValue(entry);
                relativeNameComponent.setRdnStrVal(dirName);
                relativeNameButton.setSelection(true);
                fullNameButton.setSelection(false);
                stackLayout.topControl = relativeNameComposite;
                stackLayout.topControl.getParent().layout();
                // Set by hand because setSelection on an SWT button fires no selection event, so
                // the radio listeners above do not run here.
                isFullName = false;
            } else if (distributionPointName.getType() == DistributionPointName.FULL_NAME && entry != null) {
                GeneralNames fullNames = GeneralNames.getInstance(entry);
                fullNameBrowser.setGeneralNames(fullNames);
                defaultToFullName();
                // Needed in plain mode, where defaultToFullName leaves isFullName untouched.
                isFullName = true;
            } else {
                defaultToFullName();
            }
        } finally {
            setUpdateListener(prevListener);
        }
    }

    /**
     * Returns the previous listener so a caller can swap it out and restore it later, as
     * setDistributionPointName does. Only one listener is held, and null turns notification off.
     */
    public UpdateListener setUpdateListener(UpdateListener listener) {
        UpdateListener ret = updateListener;
        updateListener = listener;
        return ret;
    }

    private void computeDistributionPointName() {
        // Cleared first, so an empty full-name editor or a relative editor with no RDN leaves the
        // result null. The listener is still notified in that case.
        distributionPointName = null;
        if (isFullName) {
            if (fullNameBrowser.getNames() != null) {
                distributionPointName = new DistributionPointName(DistributionPointName.FULL_NAME, fullNameBrowser.getNames());
            }
        } else if (isRelativeNameOptProvided) {
            // Delegates building the relative-name form to CAUtils.constructDistPointName, using
            // the RDN currently in the editor.
            distributionPointName = CAUtils.constructDistPointName(relativeNameComponent.getRDN());
        }
        notifyListener();
    }

    private void defaultToFullName() {
        // In plain mode there are no radio buttons, so only the stack's top control changes.
        if (this.isRelativeNameOptProvided) {
            relativeNameButton.setSelection(false);
            fullNameButton.setSelection(true);
            isFullName = fullNameButton.getSelection();
        }
        stackLayout.topControl = fullNameBrowser;
        // A StackLayout only shows a new top control after its parent is laid out again.
        stackLayout.topControl.getParent().layout();
    }

    private void notifyListener() {
        if (updateListener != null) {
            // Always passes true.
            updateListener.updated(true);
        }
    }
}
