/*
 * Lets the user choose between a self-signed root certificate and a CSR for another CA. For a root
 * certificate it also collects a signature algorithm, a validity period defaulting to end ten
 * years after the page is built, and an optional CRL Distribution Point extension. Pressing Next
 * calls the wizard's generateCertificate, and getNextPage sends the user to the certificate or the
 * CSR display page according to the radio choice.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.CAException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.swt.widgets.VLabel;
import com.briritix.swt.widgets.ValidityComposite;
import com.briritix.util.IChangeListener;

import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class CertOrCSRWizPage extends SodiumCAWizPage {
    private static String pageName = CertOrCSRWizPage.class.getSimpleName();
    private Button generateRootCertButton;
    private Button generateCsrButton;
    private Combo sigAlgoCombo;
    private Composite certPropsComposite;
    private ValidityComposite validityComposite;
    /**
     * Shown only while a distribution point is known, as set by updateCrlDp.
     */
    private Button crlDpButton;
    
    protected CertOrCSRWizPage() {
        super(pageName);
        setTitle("Generate Self Signed Certificate or CSR");
        setDescription("Use this page to either generate a Self Signed Root Certificate or CSR to be signed by another CA");
    }

    @Override
    public void createControl(Composite parent) {
        Composite top = new Composite(parent, SWT.NONE);
        top.setLayout(new GridLayout());
        setControl(top);
        generateRootCertButton = new Button(top, SWT.RADIO);
        generateRootCertButton.setText("Generate a Self Signed Root Certificate");
        generateRootCertButton.setToolTipText("Generate a Self Signed Root Certificate to be used as a CA Certificate");
        generateRootCertButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Re-marks the page complete after a failed generation cleared it. The real answer
                // still comes from the isPageComplete override, which needs one radio to be
                // selected.
                setPageComplete(true);
                // Both radio listeners use the root-certificate button's state, because SWT fires
                // selection on the button being deselected as well as on the one being selected.
                certPropsComposite.setVisible(generateRootCertButton.getSelection());
            }
        });
        generateCsrButton = new Button(top, SWT.RADIO);
        generateCsrButton.setText("Generate a CSR to be signed by another CA");
        generateCsrButton.setToolTipText("Generate a CSR that can be signed by another CA to generate a certificate which can later be imported as a CA Certificate");
        generateCsrButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(true);
                certPropsComposite.setVisible(generateRootCertButton.getSelection());
            }
        });
        certPropsComposite = new Composite(top, SWT.NONE);
        certPropsComposite.setLayout(new GridLayout(2, false));
        certPropsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new VLabel(certPropsComposite, SWT.NONE).setText("Signature Algorithm");
        sigAlgoCombo = new Combo(certPropsComposite, SWT.READ_ONLY);
        Calendar cal = Calendar.getInstance();
        // The default end of validity is ten years from now. A null start is passed through to
        // ValidityComposite as is.
        cal.add(Calendar.YEAR, 10);
        validityComposite = new ValidityComposite(certPropsComposite, SWT.BORDER, null, cal.getTime());
        validityComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        validityComposite.setChangeListener(new IChangeListener() {
            @Override
            public void updateOccurred() {
                // Any validity edit re-enables completion, and isPageComplete then checks
                // validityComposite.isValid().
                setPageComplete(true);
            }
        });
        // Fills the combo with the RSA algorithms. Nothing is selected yet, so the index is -1 and
        // the first entry is chosen.
        setkeyAlgorithm("RSA");
        crlDpButton = new Button(certPropsComposite, SWT.CHECK);
        crlDpButton.setText("Include a CRL Distribution Point extension in the CA certificate ");
        crlDpButton.setToolTipText("Include the CRL Distribution Point extension in the self-signed CA certificate ");
        crlDpButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        crlDpButton.setSelection(false);
        // Neither radio is selected at first, so the properties stay hidden and the page is
        // incomplete until a choice is made.
        certPropsComposite.setVisible(generateRootCertButton.getSelection());

    }
    
    @Override
    public IWizardPage getNextPage() {
        if (generateRootCertButton.getSelection()) {
            return getParentWizard().getPage(DisplayCACertWizPage.pageName);
        }
        return getParentWizard().getPage(DisplayCACSRWizPage.pageName);
    }

    boolean isGenerateCsrSelected() {
        return generateCsrButton.getSelection();
    }

    boolean isCrlDpExtSelected() {
        return crlDpButton.getSelection();
    }

    String getSignatureAlgorithm() {
        // Returns null when nothing is selected, for example if the combo is empty.
        if (sigAlgoCombo.getSelectionIndex() != -1) {
            return sigAlgoCombo.getItem(sigAlgoCombo.getSelectionIndex());
        }
        return null;
    }

    Date getValidFrom() {
        return validityComposite.getValidFrom();
    }

    Date getValidTo() {
        return validityComposite.getValidTo();
    }
    
    /**
     * Refills the algorithm list and tries to keep the previous selection index. Switching to DSA
     * with an index above 2 falls back to the first entry: index 4 becomes 0, while index 1 stays
     * 1. An index of -1 also becomes 0.
     */
    void setkeyAlgorithm(final String keyAlgorithmText) {
        final int index = sigAlgoCombo.getSelectionIndex();
        sigAlgoCombo.removeAll();
        for (String algo : CryptoUtils.getSupportedSignatureAlgorithms(keyAlgorithmText)) {
            sigAlgoCombo.add(algo);
        }
        int newIndex = index;
        if (keyAlgorithmText.toUpperCase().equals("DSA") && index > 2) {
            newIndex = -1;
        }
        sigAlgoCombo.select(newIndex == -1 ? 0 : newIndex);
    }
    
    @Override
    protected void nextButtonPressed() {
        // The wizard may call this on pages that are not showing, so generation only happens while
        // this page is current.
        if (!isCurrentPage()) {
            return;
        }
        try {
            getParentWizard().generateCertificate();        
        } catch (CAException e) {
            MessageDialog.openError(getShell(), "Root Certificate Generation Error",
                    " Error while generating the Self Signed Root Certificate.\n" +
                                      e.getMessage());
            // Clears the completion flag so the user must change the choice or dates before trying
            // again.
            setPageComplete(false);    
        }
    }

    @Override
    public boolean isPageComplete() {
        // && binds tighter than ||. A root certificate needs valid dates, while choosing a CSR is
        // always complete. A failed generation (see nextButtonPressed) keeps the page incomplete
        // until the choice or the dates change again.
        return super.isPageComplete() && (generateRootCertButton.getSelection() && validityComposite.isValid() ||
                generateCsrButton.getSelection());
    }

    public void updateCrlDp(DistributionPoint distPoint) {
        // Only visibility changes here, so the checkbox keeps whatever selection it had when it is
        // hidden.
        crlDpButton.setVisible(distPoint != null);
    }

}
