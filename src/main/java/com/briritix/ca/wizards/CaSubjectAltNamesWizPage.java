/*
 * Shows the CA's subject DN read-only, taken from the parent wizard's Sodium CA, and lets the user
 * enter SubjectAltNames. Parsing the DN text decides whether the page is complete.
 * getX509Extensions turns the entered names into a single SubjectAltName extension for the wizard
 * to add to the CA certificate.
 */
package com.briritix.ca.wizards;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.SubjectAltNamesComposite;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CaSubjectAltNamesWizPage extends SodiumCAWizPage {

    static String pageName = CaSubjectAltNamesWizPage.class.getSimpleName();
    private Text subjectTxt;
    /**
     * Holds the DN text only after it parsed. It is null when the text is empty or unparsable,
     * which is what makes the page incomplete.
     */
    protected String subject;
    private SubjectAltNamesComposite altNameComposite;
    
    protected CaSubjectAltNamesWizPage() {
        super(pageName);
        setTitle("Create SubjectAltNames for the CA ");
        setDescription("Use this page to create SubjectAltNames for the CA");
    }

    @Override
    public void createControl(Composite parent) {
        final Composite top = new Composite(parent, SWT.NONE);
        top.setLayout(new GridLayout(2, false));
        setControl(top);
        new VLabel(top, SWT.NONE).setText("Subject DN");
        subjectTxt = new Text(top, SWT.BORDER | SWT.READ_ONLY);
        subjectTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        subjectTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                boolean error = false;
                String errMsg = null;
                try {
                    // Whitespace-only text is treated as empty: subject is cleared with no error
                    // colours and no setPageComplete call.
                    if (!subjectTxt.getText().trim().equals("")) {
                        // Parsing validates the DN
                        new DN(subjectTxt.getText());
                        subject = subjectTxt.getText();
                        // On success the tooltip shows the accepted DN itself rather than an
                        // error.
                        errMsg = subject;
                        setPageComplete(true);
                    } else {
                        subject= null;
                    }
                } catch (final BadDNException exception) {
                    subject = null;
                    error = true;
                    errMsg = "Invalid value for Subject DN";
                    setPageComplete(false);
                }
                SWTUtil.showErrorColors(subjectTxt, error, false);
                subjectTxt.setToolTipText(errMsg);
            }
        });
        // Setting the text fires the modify listener above, so the DN from the wizard is validated
        // as soon as the page is built.
        subject = getParentWizard().getSodiumCa().getSubject();
        subjectTxt.setText(subject);
        VLabel descLabel = new VLabel(top, SWT.WRAP);
        descLabel.setText("Add SubjectAltNames for the CA");
        descLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        altNameComposite = new SubjectAltNamesComposite(top, SWT.BORDER);
        altNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        altNameComposite.setFocus();
    }
    
    @Override
    public boolean isPageComplete() {
        // Completion depends only on the parsed subject, not on whether any alternative names were
        // entered.
        return subject == null ? false : true;        
    }

    /**
     * Returns an empty list when no names were entered. A CryptoException from building the
     * extension is logged as a warning and also yields an empty list, so generation goes on
     * without the extension.
     */
    List<Extension> getX509Extensions() {
        List<Extension> extensions = new ArrayList<Extension>();
        try {
            List subjectAltNames = altNameComposite.getSubjectAltNames();
            if ((subjectAltNames != null) && (subjectAltNames.size() > 0)) {
                Extension subjAltName = CryptoUtils.generateSubjectAltNameExt(subjectAltNames);
                extensions.add(subjAltName);
            }
        } catch (CryptoException e) {
            logger.warning("Error while adding SubjectAltName extension: " + e.getMessage());
        }
        return extensions;
    }

}
