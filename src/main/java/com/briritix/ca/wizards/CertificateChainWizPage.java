/*
 * Lets the user assemble the other certificates of the CA's trust chain in a CertChainListBrowser.
 * The browser is given the host and port of the directory session's LDAP or LDAPS address when
 * there is one. userCertChanged records a certificate, and postNextButtonPressed hands it to the
 * browser together with the wizard's CA certificate. The page counts as complete once the browser
 * reports a partial or complete chain.
 */
package com.briritix.ca.wizards;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.x509.CertChainListBrowser;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CertificateChainWizPage extends SodiumCAWizPage {

    public static final String pageName = CertificateChainWizPage.class.getSimpleName();
    private VLabel staticInfoLabel = null;
    private CertChainListBrowser certBrowser = null;
    /**
     * The most recent non-null certificate passed to userCertChanged, kept until the page is
     * reached and given to the browser.
     */
    private SSLCertificate currentCert = null;

    public CertificateChainWizPage() {
        super(pageName);
        setTitle("Other certificates");
        setDescription("Specify other certificates to be used for the trust chain");
    }

    @Override
    public void createControl(Composite parent) {
        Composite certBrowserPage = new Composite(parent, SWT.NONE);
        certBrowserPage.setLayout(new GridLayout());
        setControl(certBrowserPage);
        staticInfoLabel = new VLabel(certBrowserPage, SWT.WRAP);
        staticInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        staticInfoLabel.setText("A complete chain includes all certificates from the end entity certificate to a self-signed CA certificate.\n");

        Composite group = new Composite(certBrowserPage, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        group.setLayout(new FillLayout());
        BriritixDirectorySession session = getParentWizard().sodiumCa.getDirSession();
        // Host stays null and port stays 0 when there is no session or no LDAP/LDAPS address. If
        // there are several, the last one in the list wins.
        String dsaHostName = null;
        int dsaPort = 0;
        if (session != null) {
            PresentationAddress addr = session.getDsaPresentationAddress();
            if (addr != null && addr.getNetworkAddresses() != null) {
                for (NetworkAddress netAddr : addr.getNetworkAddresses()) {
                    if (netAddr.getType() == NetworkAddress.Type.LDAP || netAddr.getType() == NetworkAddress.Type.LDAPS) {
                        dsaHostName = netAddr.getHost();
                        dsaPort = netAddr.getPort();
                    }
                }
            }
        }
        certBrowser = new CertChainListBrowser(group, SWT.NONE, dsaHostName,dsaPort);
        certBrowser.setChangeListener(new IChangeListener() {
            @Override
            public void updateOccurred() {
                // The overridden isPageComplete does not read this flag, so this call mainly makes
                // JFace refresh the wizard buttons.
                setPageComplete(certBrowser != null && certBrowser.isPartialChain());
            }
        });
    }

    protected void userCertChanged(SSLCertificate sslCert) {
        // The certificate is stored only once the browser widget passes SWTUtil.isWidgetThere, so
        // earlier calls are dropped.
        if (!SWTUtil.isWidgetThere(certBrowser)) {
            return;
        }
        // A null certificate is ignored, so the previously recorded one is kept.
        if (sslCert != null) {
            if (!BriritixUtil.checkEqualsWhenNull(currentCert, sslCert)) {
                currentCert = sslCert;
            }
        }
    }
    
    @Override
    public void postNextButtonPressed() {
        // Only the page being shown pushes its certificate to the browser.
        if (!isCurrentPage()) {
            return;
        }        
        SSLCertificate caCert = getParentWizard().sodiumCa.getCACertificate();
        // currentCert may still be null here if userCertChanged never recorded a certificate.
        certBrowser.setUserCertificate(currentCert, caCert);
    }

    @Override
    public boolean isPageComplete() {
        if (certBrowser == null) {
            return false;
        }
        // Either a partial or a complete chain lets the user move on.
        return certBrowser.isPartialChain() || certBrowser.isChainComplete()  ? true : false;
    }
    
    /**
     * Depends on createControl having built the browser first.
     */
    protected List<SSLCertificate> getCACertChain() {
        return certBrowser.getCACertChain();
    }
}
