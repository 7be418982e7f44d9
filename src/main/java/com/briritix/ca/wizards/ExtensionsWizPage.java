/*
 * Builds the wizard page where the user chooses between a CA and an end-entity certificate, edits
 * key usage, basic constraints and extended key usage, and picks which extensions go into the
 * issued certificate. createControl seeds every widget from the parent wizard's candidate
 * extensions, and it takes the starting CA or end-entity mode from their basic constraints. The
 * isCA flag, x509extKu, the candidate checkboxes and extensionsToAddMap hold the choices.
 * getX509Extensions later reads them to assemble the Extension list. setPageForCaOrEndEntity can
 * switch the mode from outside and can optionally disable the opposite radio button.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.X509GuiUtils;
import com.briritix.x509gui.widgets.BasicConstraintsComposite;
import com.briritix.x509gui.widgets.ExtendedKeyUsageDialog;
import com.briritix.x509gui.widgets.KeyUsageComposite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A page for choosing X.509 Extensions in a Certificate.
 */
public class ExtensionsWizPage extends SodiumCAWizPage {
    private static String pageName = ExtensionsWizPage.class.getSimpleName();
    private KeyUsageComposite keyUsageComp;
    private BasicConstraintsComposite basicConstrainsComp;
    private Composite extendedKuComp;
    /**
     * Current extended key usage extension. It is first set by createExtendedKeyUsageComp and is
     * replaced or cleared by the Edit dialog. Null means none is shown or emitted, and a non-null
     * value is emitted only for end-entity certificates.
     */
    private Extension x509extKu;

    /**
     * One checkbox per candidate extension shown in the "available extensions" panel. Each
     * checkbox's data holds its EXTENSION_OID, which getX509Extensions uses to copy the matching
     * candidate extension.
     */
    private List<Button> existingExtsButtons = new ArrayList<Button>();
    private Button caCertButton;
    private String keyAlgorithm = "RSA";
    private Button clientCertButton;
    /**
     * True when the page is in CA mode. createControl derives it from the candidate basic
     * constraints, and setPageForCaOrEndEntity overwrites it. It decides the completeness rule and
     * whether extended key usage is emitted.
     */
    private boolean isCA;
    private SelectionAdapter clientOrCaSelector;
    /**
     * Maps each offered CA extension to its checkbox state. Entries exist only for extensions
     * actually offered in the "CA Extensions" group.
     */
    private Map<CAUtils.OPT_CA_EXTENSIONS, Boolean> extensionsToAddMap = new EnumMap<CAUtils.OPT_CA_EXTENSIONS, Boolean>(CAUtils.OPT_CA_EXTENSIONS.class);

    /**
     * The key algorithm is handed to KeyUsageComposite in createControl, so it must be known
     * before the page is built.
     */
    protected ExtensionsWizPage(String keyAlgorithm) {
        super(pageName);
        setTitle("Select and Create X.509 Extensions");
        setDescription("Use this page to set X.509 Extensions in the Certificate");
        this.keyAlgorithm = keyAlgorithm;
    }

    public void createControl(Composite parent) {

        Composite topComp = SWTUtil.createCompositeWithScrollBars(parent, 1);
        // The scrolled composite holding topComp is the page control
        setControl(topComp.getParent());
        X509CryptoExtensions x509Extentions = getParentWizard().getCandidateExtensions();

        // Shared by both radio buttons. It reads caCertButton rather than the event source, so an
        // event from either button yields the same mode. Passing false leaves both buttons
        // enabled.
        clientOrCaSelector = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                setPageForCaOrEndEntity(caCertButton.getSelection(), keyAlgorithm, false);
            }
        };

        caCertButton = new Button(topComp, SWT.RADIO);
        caCertButton.setText("CA Certificate");
        caCertButton.setToolTipText("The generated Certificate will be for a Certificate Authority");
        caCertButton.addSelectionListener(clientOrCaSelector);
        clientCertButton = new Button(topComp, SWT.RADIO);
        clientCertButton.setText("End Entity Certificate");
        clientCertButton.setToolTipText("The generated Certificate is not for a Certificate Authority but for a Client or end-entity");

        clientCertButton.addSelectionListener(clientOrCaSelector);
        Extension extendedKuExt = null;
        BasicConstraints bc = null;
        KeyUsage ku = null;
        // With no candidate extensions, ku and bc stay null and isCA keeps its default false, so
        // the page opens in end-entity mode with empty panels.
        if (x509Extentions != null) {
            Extension keyUsageExt = x509Extentions.getX509ExtensionObject(X509CryptoExtensions.EXTENSION_OID.KEY_USAGE);
            Extension basicConstraintsExt = x509Extentions.getX509ExtensionObject(X509CryptoExtensions.EXTENSION_OID.BASIC_CONSTRAINTS);

            extendedKuExt = x509Extentions.getX509ExtensionObject(X509CryptoExtensions.EXTENSION_OID.EXTENDED_KEYUSAGE);
            if (keyUsageExt != null) {
                // The key usage extension's parsed value is a DER bit string, and it is wrapped
                // into a KeyUsage to preset the composite.
                ku = new KeyUsage(DERBitString.getInstance(keyUsageExt.getParsedValue()));
            }
            if (basicConstraintsExt != null) {
                bc = BasicConstraints.getInstance(basicConstraintsExt.getParsedValue());
            }
            // CA mode is chosen only when basic constraints are present and their CA flag is set.
            // A missing extension counts as end entity.
            isCA = (bc != null) && bc.isCA();
        }
        keyUsageComp = new KeyUsageComposite(topComp, SWT.NONE, keyAlgorithm, isCA, ku);
        keyUsageComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        keyUsageComp.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // Each key usage edit re-runs the completeness check, so in CA mode clearing the
                // certificate-signing bit disables moving on.
                setPageComplete(isPageComplete());
            }
        });
        // Besides building the group, this stores extendedKuExt in x509extKu, which getX509Extensions and the
        // text display read.
        extendedKuComp = createExtendedKeyUsageComp(topComp, extendedKuExt);

        basicConstrainsComp = new BasicConstraintsComposite(topComp, SWT.NONE, bc);
        basicConstrainsComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Radio state and panel visibility are set here from isCA directly. Programmatic
        // setSelection does not trigger clientOrCaSelector, so setPageForCaOrEndEntity is not run
        // at this point.
        clientCertButton.setSelection(!isCA);
        caCertButton.setSelection(isCA);
        setVisibleComposite(basicConstrainsComp, isCA);
        setVisibleComposite(extendedKuComp, !isCA);

        if (x509Extentions != null) {
            Composite availableExtensions = new Composite(topComp, SWT.BORDER);
            availableExtensions.setLayoutData(new GridData(GridData.FILL_BOTH));
            GridLayout layout = new GridLayout(2, false);
            availableExtensions.setLayout(layout);
            VLabel label = new VLabel(availableExtensions, SWT.WRAP);
            label.setText("The following are the available extensions and may be included or excluded in the issued certificate ");
            label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
            for (final X509CryptoExtensions.EXTENSION_OID oid : X509CryptoExtensions.EXTENSION_OID.values()) {
                // These OIDs never get a checkbox. getX509Extensions therefore never copies them
                // from the candidate set, so an OID edited on this page (extended key usage
                // included) or offered in the "CA Extensions" group is not emitted twice.
                if (oid != X509CryptoExtensions.EXTENSION_OID.BASIC_CONSTRAINTS
                        && oid != X509CryptoExtensions.EXTENSION_OID.KEY_USAGE
                        && oid != X509CryptoExtensions.EXTENSION_OID.EXTENDED_KEYUSAGE
                        && oid != X509CryptoExtensions.EXTENSION_OID.AUTHORITY_KEY_IDENTIFIER
                        && oid != X509CryptoExtensions.EXTENSION_OID.SUBJECT_KEY_IDENTIFIER
                        && (!(CAUtils.OPT_CA_EXTENSIONS.allOidsOfCAExtensions().contains(oid.getOid()))))
                {
                    // The extension's string form. Null means the candidate set lacks this OID, so
                    // no row is created. The checkbox starts selected, so every found extension is
                    // included unless the user unticks it.
                    final String val = x509Extentions.getExtension(oid);
                    if (val != null) {

                        Button b = new Button(availableExtensions, SWT.CHECK);
                        b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
                        b.setText(oid.getTypeString());
                        b.setToolTipText(x509Extentions.getExtension(oid));
                        b.setSelection(true);
                        b.setData(oid);
                        existingExtsButtons.add(b);
                        Button viewbtn = new Button(availableExtensions, SWT.PUSH);
                        GridData gridData = new GridData(SWT.RIGHT, SWT.FILL, false, false);
                        // Both the minimum width and the preferred width are set to 12 average
                        // characters, so that "View" buttons line up in the right-hand column.
                        gridData.minimumWidth = SWTUtil.convertWidthInCharsToPixels(viewbtn, 12);
                        gridData.widthHint = SWTUtil.convertWidthInCharsToPixels(viewbtn, 12);
                        viewbtn.setLayoutData(gridData);
                        viewbtn.setText("View");
                        viewbtn.setToolTipText("Display the value of " + oid.getTypeString() + " extension");
                        viewbtn.addSelectionListener(new SelectionAdapter() {
                            @Override
                            public void widgetSelected(SelectionEvent e) {
                                // The View action shows val, the string captured when the row was
                                // built.
                                X509GuiUtils.displayX509Extension(getShell(), oid, val);
                            }
                        });

                    }
                }
            }
            // With no rows, the panel is hidden and excluded from layout, leaving only its
            // explanatory label undisplayed.
            if (existingExtsButtons.size() == 0) {

                setVisibleComposite(availableExtensions, false);
            }
        }

        // The group is built only for a non-empty list. Each checkbox starts ticked.
        List<CAUtils.OPT_CA_EXTENSIONS> listOfExtensionsToOffer = CAUtils.getListOfExtensionsToOffer(getParentWizard().sodiumCa, false);
        if (listOfExtensionsToOffer != null && !listOfExtensionsToOffer.isEmpty()) {
            Group group = new Group(topComp, SWT.BORDER);
            group.setText("CA Extensions");
            GridLayout layout = new GridLayout();

            group.setLayout(layout);
            group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
            Label label = new VLabel(group, SWT.WRAP);
            label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            label.setText("Select the extensions to be included in the certificate\n");
            for (final CAUtils.OPT_CA_EXTENSIONS ext : listOfExtensionsToOffer) {
                final Button extButton = new Button(group, SWT.CHECK);
                extButton.setText(ext.friendlyName);
                extButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
                extButton.setToolTipText(ext.description);
                extButton.setSelection(true);
                extButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        extensionsToAddMap.put(ext, extButton.getSelection());
                    }
                });

                // Records the initial ticked state immediately, so an offered extension is
                // included even if the user never touches its checkbox.
                extensionsToAddMap.put(ext, extButton.getSelection());
            }
        }

    }

    /**
     * Incomplete while the composite yields no key usage. In CA mode, the key-cert-sign mask must
     * be fully present in the usage bits: with mask m, a value of m|x passes and a value lacking m
     * fails. End-entity certificates need no particular bit.
     */
    @Override
    public boolean isPageComplete() {

        if (keyUsageComp.getKeyUsage() == null) {
            return false;
        }

        int keyUsage = keyUsageComp.getKeyUsage().intValue();
        if (isCA) { // Validate only for CA
            return (keyUsage & X509CryptoExtensions.KEYUSAGE.KEY_CERT_SIGN.getVal()) == X509CryptoExtensions.KEYUSAGE.KEY_CERT_SIGN.getVal();
        } else
            return true;

    }

    /**
     * Get the BasicConstraints object based on wizard page contents.
     * 
     * @return the BasicConstraints for the certificate.
     */
    private BasicConstraints getBasicConstraints() {
        BasicConstraints bC = null;
        // Reads the radio button rather than isCA. For end entities, a fresh non-CA
        // BasicConstraints is built, so whatever is left in the hidden panel is ignored.
        if (caCertButton.getSelection()) { // For CA
            bC = basicConstrainsComp.getBasicConstraints();
        } else { // Not for CA
            bC = new BasicConstraints(false);
        }

        return bC;
    }

    private KeyUsage getKeyUsage() {
        return keyUsageComp.getKeyUsage();
    }

    /**
     * Builds the list in a fixed order: ticked candidate extensions, then key usage and basic
     * constraints (both critical), then extended key usage for end entities, then the ticked CA
     * extensions. An extension whose DER encoding throws IOException is left out, and the rest are
     * still added.
     */
    List<Extension> getX509Extensions() {
        List<Extension> extensions = new ArrayList<Extension>();
        // The candidate set is read again. The checkboxes exist only if it was non-null when
        // createControl ran.
        X509CryptoExtensions x509Extentions = getParentWizard().getCandidateExtensions();

        for (Button b : existingExtsButtons) {
            if (b.getSelection()) {
                Object data = b.getData();
                if (data != null && data instanceof X509CryptoExtensions.EXTENSION_OID) {
                    X509CryptoExtensions.EXTENSION_OID oid = (X509CryptoExtensions.EXTENSION_OID) data;
                    // Adds the candidate Extension object itself, keeping its original criticality
                    // and value.
                    extensions.add(x509Extentions.getX509ExtensionObject(oid));
                }
            }
        }

        if (this.getKeyUsage() != null) {
            try {
                extensions.add(new Extension(Extension.keyUsage, true, new DEROctetString(getKeyUsage())));
            } catch (IOException e) {
            }
        }
        // For end entities this is never null. For CA mode the result depends on the composite.
        if (this.getBasicConstraints() != null) {
            try {
                extensions.add(new Extension(Extension.basicConstraints, true, new DEROctetString(getBasicConstraints())));
            } catch (IOException e) {
            }
        }

        // A stored extended key usage survives switching to CA mode; it is simply not emitted
        // while isCA is true.
        if (x509extKu != null && !isCA) {
            extensions.add(x509extKu);
        }

        // Extensions For CA
        for (CAUtils.OPT_CA_EXTENSIONS caExt : extensionsToAddMap.keySet()) {

            try {
                // if extension is not selected ignore it
                if (extensionsToAddMap.get(caExt) != Boolean.TRUE) {
                    continue;
                }
                SodiumCA sodiumCa = getParentWizard().sodiumCa;
                // Authority information access is built from the CA's access description list, and
                // the CRL distribution point from the CA's CRL DP. Criticality comes from the enum
                // constant. Other constants add nothing, and a null builder result also adds
                // nothing.
                switch (caExt) {
                case AUTH_INFO_ACCESS_CERT:
                    AuthorityInformationAccess aia = CAUtils.createAiaFromAccessDescList(sodiumCa.getAccessDescriptionList());
                    if (aia != null) {
                        extensions.add(new Extension(caExt.oid, caExt.isCritical, new DEROctetString(aia)));
                    }
                    break;

                case CRL_DP:
                    if (sodiumCa.getCrlDp() != null) {
                        CRLDistPoint distPoint = CAUtils.createCrlDpExtension(sodiumCa.getCrlDp());
                        if (distPoint != null) {
                            extensions.add(new Extension(caExt.oid, caExt.isCritical, new DEROctetString(distPoint)));
                        }
                    }
                    break;
                default:
                }
            } catch (IOException e) {
            }

        }

        return extensions;
    }

    /**
     * Sets isCA and keyAlgorithm, syncs radio buttons and panel visibility, and resets the key
     * usage composite. It then re-evaluates completeness. When removeSelectionOfOtherButton is
     * true, the opposite radio button is disabled, and nothing in this class enables it again.
     */
    void setPageForCaOrEndEntity(boolean _isCA, String _keyAlgorithm, boolean removeSelectionOfOtherButton) {
        // The radio button listeners are detached while the page is updated
        // and attached again afterwards.
        clientCertButton.removeSelectionListener(clientOrCaSelector);
        caCertButton.removeSelectionListener(clientOrCaSelector);

        isCA = _isCA;
        keyAlgorithm = _keyAlgorithm;

        caCertButton.setSelection(isCA);
        clientCertButton.setSelection(!isCA);
        setVisibleComposite(basicConstrainsComp, isCA);
        setVisibleComposite(extendedKuComp, !isCA);
        // Must run before isPageComplete below, because completeness reads the key usage this call
        // rebuilds for the new algorithm and type.
        keyUsageComp.algorithmAndTypeChange(keyAlgorithm, isCA, true);

        setPageComplete(isPageComplete());

        clientCertButton.addSelectionListener(clientOrCaSelector);
        caCertButton.addSelectionListener(clientOrCaSelector);

        if (removeSelectionOfOtherButton) {
            if (isCA) {
                clientCertButton.setEnabled(false);
            } else {
                caCertButton.setEnabled(false);
            }
        }

    }

    /**
     * Requires c to carry GridData layout data, otherwise the cast fails. Setting exclude removes
     * a hidden composite's space from the grid, and the parent re-layout applies that.
     */
    private void setVisibleComposite(Composite c, boolean visible) {
        ((GridData) c.getLayoutData()).exclude = !visible;
        c.setVisible(visible);
        c.getParent().layout();

    }

    /**
     * Stores the initial extension in x509extKu before the text field is filled, because
     * getTextForm reads that field. If parsing the current value fails, Edit shows an error and
     * changes nothing. If the dialog is cancelled, the value stays as it was. An accepted dialog
     * replaces the extension using the dialog's criticality, and it clears the extension when the
     * result is empty or encoding fails.
     */
    private Composite createExtendedKeyUsageComp(Composite parent, Extension x509extKuParam) {
        this.x509extKu = x509extKuParam;
        Group group = new Group(parent, SWT.NONE);
        group.setText("Extended Key Usage Extension");
        GridLayout layout = new GridLayout(2, false);
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final Text extKuTxtVal = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        extKuTxtVal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        extKuTxtVal.setText(getTextForm());
        extKuTxtVal.setToolTipText(getTextForm());

        final Button editButton = new Button(group, SWT.PUSH);
        editButton.setText("Edit...");
        editButton.setToolTipText("Add or remove Key Purpose IDs to appear in the Extended Key Usage extension");
        editButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent ev) {
                ExtendedKeyUsage extendedKeyUsage = null;
                boolean extKuCritical = false;
                if (x509extKu != null) {
                    try {
                        extendedKeyUsage = ExtendedKeyUsage.getInstance(x509extKu.getParsedValue());
                        extKuCritical = x509extKu.isCritical();

                    } catch (IllegalArgumentException ex) {
                        MessageDialog.openError(getShell(), "Invalid Extended Key Usage extension",
                                "This seems to be an invalid value for the Extended Key Usage extension");
                        return;
                    }
                }
                ExtendedKeyUsageDialog dialog = new ExtendedKeyUsageDialog(getShell(), extendedKeyUsage, extKuCritical);
                if (dialog.open() != Dialog.CANCEL) {
                    ExtendedKeyUsage extendedKeyUsageNew = dialog.getExtendedKeyUsage();
                    if (extendedKeyUsageNew != null) {
                        try {
                            x509extKu = new Extension(Extension.extendedKeyUsage, dialog.markAsCritical(), new DEROctetString(extendedKeyUsageNew));
                        } catch (IOException e) {
                            x509extKu = null;
                        }
                    } else {
                        x509extKu = null;
                    }
                    // Refreshes the text and tooltip after every accepted edit, including a
                    // cleared one, which then displays "< None >".
                    extKuTxtVal.setText(getTextForm());
                    extKuTxtVal.setToolTipText(getTextForm());
                }
            }
        });

        return group;
    }

    /**
     * Joins each purpose's description with " | ", falling back to the dotted OID for purposes
     * unknown to EXTENDED_KEYUSAGE. Two purposes, one known with description D and one unknown,
     * give "D | " followed by that OID. No extension, or no usages, yields "< None >".
     */
    private String getTextForm() {
        String txtForm = "";
        if (x509extKu != null) {
            ExtendedKeyUsage extendedKuVal = ExtendedKeyUsage.getInstance(x509extKu.getParsedValue());
            if (extendedKuVal != null) {
                for (Object obj : extendedKuVal.getUsages()) {
                    X509CryptoExtensions.EXTENDED_KEYUSAGE extendedKeyUsage = X509CryptoExtensions.EXTENDED_KEYUSAGE.mapOidToExtKeyUsage(((DERObjectIdentifier) obj).getId());
                    if (txtForm.length() != 0) {
                        txtForm += " | ";
                    }
                    if (extendedKeyUsage != null) {
                        txtForm += extendedKeyUsage.description;
                    } else {
                        txtForm += ((DERObjectIdentifier) obj).getId();
                    }
                }
            }
        }
        if (txtForm.length() == 0) {
            return "< None >";
        } else {
            return txtForm;
        }
    }

}
