/*
 * Shows one X.509 CRL DistributionPoint read-only. Reason flags appear as three-state buttons, the
 * CRL issuer appears in a DN editor, and the point name appears either in an RDN editor or in a
 * list of general names. The two name views are swapped through a StackLayout.
 * setDistributionPoint fills every widget, and passing null resets them all. A full name picked in
 * the list opens in a dialog chosen by its resolved type, through the View button or a
 * double-click.
 */
package com.briritix.ca.browsers.crldp;

import com.briritix.ca.CAUtils;
import com.briritix.ca.CAUtils.FULLNAME_TYPE;
import com.briritix.ca.browsers.crldp.UriEditor.URI_TYPE;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CryptoUtils.REASON_FLAGS;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.logconfig.LogUtils.ACTION;
import com.briritix.logconfig.widgets.ThreeStateButton;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DistributionPointViewer extends Composite {

    /**
     * Holds one button per REASON_FLAGS constant, filled in the constructor. displayReasonFlags
     * walks this HashMap, so the visit order is the map's, not the enum's.
     */
    private Map<CryptoUtils.REASON_FLAGS, ThreeStateButton> reasonFlagMap = new HashMap<CryptoUtils.REASON_FLAGS, ThreeStateButton>();
    private StackLayout stackLayout;
    private Composite emptyComposite;
    private ListBrowser<SubjectAltName> fullNameBrowser;
    /**
     * Holds the RDN editor for relative names; it is one of the stack's three children.
     */
    private RDNEditor relativeNameComposite;
    private DNEditor crlIssuerComposite;
    private Composite fullNameComposite;
    private Button viewButton;

    public DistributionPointViewer(Composite parent, int style) {
        super(parent, style);
        this.setLayout(new GridLayout());
        VLabel reasonsLabel = new VLabel(this, SWT.NONE);
        reasonsLabel.setText("Reason Flags");
        reasonsLabel.setFont(SWTResourceManager.getBoldFont(reasonsLabel.getFont()));
        reasonsLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        Composite reasonComp = new Composite(this, SWT.NONE);
        // Three columns, so the flag buttons wrap three to a row.
        reasonComp.setLayout(new GridLayout(3, false));
        reasonComp.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, false, false));
        ThreeStateButton reasonFlagCtrl;
        for (REASON_FLAGS reason : REASON_FLAGS.values()) {
            reasonFlagCtrl = new ThreeStateButton(reasonComp, reason.name(), true);
            reasonFlagMap.put(reason, reasonFlagCtrl);
        }
        this.crlIssuerComposite = new DNEditor(this, SWT.NONE,
                "CRL Issuer", "The cRLIssuer identifies the entity that signs and issues the CRL. If present, the cRLIssuer MUST only contain the directory name (DN) from the issuer field of the CRL to which the DistributionPoint is pointing.");
        crlIssuerComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Composite composite = new Composite(this, SWT.NONE);
        stackLayout = new StackLayout();
        composite.setLayout(stackLayout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Top control after a reset, when there is no name to display.
        emptyComposite = new Composite(composite, SWT.NONE);
        emptyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        relativeNameComposite = new RDNEditor(composite, SWT.NONE,
                "DN relative to CRL Issuer", "This directoy name fragment is appended to the X.500 directory name of the CRL issuer to obtain the distribution point name.  If the cRLIssuer field in the DistributionPoint is present, then the name fragment is appended to the directory name that it contains;otherwise, the name fragment is appended to the certificate issuer directory name.", true);
        relativeNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fullNameComposite = new Composite(composite, SWT.NONE);
        fullNameComposite.setLayout(new GridLayout(1, false));
        fullNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fullNameBrowser = new ListBrowser<SubjectAltName>(fullNameComposite, SWT.BORDER);
        fullNameBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fullNameBrowser.setToolTipProvider(new ListBrowser.ToolTipProvider<SubjectAltName>() {
            @Override
            public String getToolTip(SubjectAltName item) {
                // The tooltip is the type description plus the string value, or the item's
                // toString when no type is resolved.
                FULLNAME_TYPE nameType = CAUtils.resolveFullNameType(item);
                return nameType != null ? nameType.getDescription() + ": " + item.getStringValue() : item.toString();
            }
        });
        viewButton = new Button(fullNameComposite, SWT.PUSH);
        viewButton.setText("View");
        viewButton.setToolTipText("View selected distribution point name");
        GridData viewButtonLData = new GridData(SWT.LEFT, SWT.BOTTOM, false, false);
        // Both the minimum width and the width hint are twelve characters, so the button keeps
        // that width when space is tight.
        viewButtonLData.minimumWidth = SWTUtil.convertWidthInCharsToPixels(viewButton, 12);
        viewButtonLData.widthHint = SWTUtil.convertWidthInCharsToPixels(viewButton, 12);
        viewButton.setLayoutData(viewButtonLData);
        viewButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                viewSelected();
            }
        });

        fullNameBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // View is enabled only while a list item is selected.
                viewButton.setEnabled(fullNameBrowser.getSelected() != null);
            }
        });

        fullNameBrowser.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                viewSelected();
            }
        });

    }

    public void setDistributionPoint(DistributionPoint distPoint) {
        // A null point hides the issuer, unsets every flag, empties both name views and shows the
        // blank page.
        if (distPoint == null) {
            if (SWTUtil.isWidgetThere(crlIssuerComposite)) {
                crlIssuerComposite.setSubjectAltName(null);
                crlIssuerComposite.setVisible(false);
            }
            // -1 marks "no reasons": displayReasonFlags leaves every button UNSET.
            displayReasonFlags(-1);
            stackLayout.topControl = emptyComposite;
            fullNameBrowser.clearAll();
            relativeNameComposite.setRdnStrVal(null);
            emptyComposite.getParent().layout();
            return;
        }

        if (distPoint == null) {
            return;
        }

        // Hidden first and shown again only when cRLIssuer has at least one name; only the first
        // name is displayed.
        crlIssuerComposite.setVisible(false);
        GeneralNames crlIssuer = distPoint.getCRLIssuer();
        if (crlIssuer != null && crlIssuer.getNames().length > 0) {
            SubjectAltName subName = new SubjectAltName(crlIssuer.getNames()[0]);
            crlIssuerComposite.setSubjectAltName(subName);
            crlIssuerComposite.setVisible(true);
        }
        DistributionPointName distributionPointName = distPoint.getDistributionPoint();
        // A relative name is shown only when its type matches and its content is non-null. A name
        // that fits neither branch leaves the stack as it was.
        if (distributionPointName != null && distributionPointName.getType() == DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER && distributionPointName.getName() != null) {
            String dirName = CryptoUtils.extractRdnStringValue(distributionPointName.getName());
            relativeNameComposite.setRdnStrVal(dirName);
            stackLayout.topControl = relativeNameComposite;
            relativeNameComposite.getParent().layout();
        } else if (distributionPointName != null && distributionPointName.getType() == DistributionPointName.FULL_NAME && distributionPointName.getName() != null) {
            GeneralNames fullNames = GeneralNames.getInstance(distributionPointName.getName());
            // The list is cleared before refilling, so repeated calls do not pile up entries.
            fullNameBrowser.clearAll();
            for (GeneralName name : fullNames.getNames()) {
                SubjectAltName altName = new SubjectAltName(name);
                fullNameBrowser.addItem(altName);
            }
            stackLayout.topControl = fullNameComposite;
            fullNameComposite.getParent().layout();
        }
        // Flags are redrawn only when the point carries reasons.
        if (distPoint.getReasons() != null) {
            displayReasonFlags(distPoint.getReasons().intValue());
        }
    }

    /**
     * Each button is first set to UNSET, then to ON if all bits of its reason code are present.
     * For example, with compiledFlags 6 (binary 110), a code of 2 turns ON and a code of 8 stays
     * UNSET. The explicit -1 check matters because -1 has every bit set and would otherwise turn
     * every flag ON.
     */
    private void displayReasonFlags(int compiledFlags) {
        ThreeStateButton ctr;
        for (REASON_FLAGS key : reasonFlagMap.keySet()) {
            int currFlag = key.getReasonCode();
            ctr = reasonFlagMap.get(key);
            ctr.setAction(ACTION.UNSET);
            if (compiledFlags != -1 && (compiledFlags & currFlag) == currFlag) {
                ctr.setAction(ACTION.ON);
            }
        }
    }

    /**
     * HTTP and FTP go to a URI dialog with the matching URI_TYPE, LDAP goes to an LDAP dialog, and
     * any other type, including null, goes to a DN dialog. Each dialog gets true as its last
     * argument, which for DnNameDialog is its readOnly flag.
     */
    private BaseNameTypeDialog getDialog(FULLNAME_TYPE currType, SubjectAltName name) {
        if (currType == FULLNAME_TYPE.HTTP || currType == FULLNAME_TYPE.FTP) {
            URI_TYPE type = (currType == FULLNAME_TYPE.FTP) ? URI_TYPE.FTP : URI_TYPE.HTTP;
            return new URINameDialog(getShell(), name, type, true);
        } else if (currType == FULLNAME_TYPE.LDAP) {
            return new LdapNameDialog(getShell(), name, true);
        }
        return new DnNameDialog(getShell(), name, true);
    }

    private void viewSelected() {
        SubjectAltName currName = this.fullNameBrowser.getSelected();
        // Does nothing without a selection, such as after a double-click on an empty area.
        if (currName != null) {
            FULLNAME_TYPE currType = CAUtils.resolveFullNameType(currName);
            BaseNameTypeDialog dialog = getDialog(currType, currName);
            dialog.open();
        }
    }
}
