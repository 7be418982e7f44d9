/*
 * Chooses how to render a single directory attribute value inside a composite, with one constant
 * per kind of value. createComponent maps an attribute type name to a constant by a
 * case-insensitive search of each constant's name list, falling back to PRINTABLE or BERBINARY by
 * the attribute type's printability; populateBrowser then fills the composite. Certificates, CRLs
 * and cross-certificate pairs are parsed into dedicated browser widgets, and parse errors are
 * swallowed.
 */
package com.briritix.ca.browsers;

import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapigui.FieldCheckers;
import com.briritix.swt.Escaping;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.CRLBrowser;
import com.briritix.x509gui.widgets.CertificatePairBrowser;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Common behavior for tab items indexed by directory attribute types
 */
public enum Enum_COMPONENT
{
    /**
     * Its empty name list means it is reached only as a fallback; it shows the label and the size,
     * so a 300-byte value reads "300 octets of BER/binary".
     */
    BERBINARY(new String[] { }) {

        @Override
        void populateBrowser(Composite c, byte[] value, String label, List<FieldCheckers> fieldCheckers) {
            
            VLabel nameLabel = new VLabel(c, SWT.NONE);
            nameLabel.setText(label);
            
            VLabel sizeLabel = new VLabel(c, SWT.WRAP | SWT.BORDER);
            sizeLabel.setText(value.length + " octets of BER/binary");
            sizeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            c.layout();
        }

        },
        CERTIFICATE(new String[] { "userCertificate", "caCertificate", "userSMIMECertificate" }) {

            @Override
            void populateBrowser(Composite c, final byte[] bytes, String label, final List<FieldCheckers> fieldCheckers) {

                try {
                    // A parse failure is caught below and adds no widget.
                    SSLCertificate certInfo = new SSLCertificate(bytes);
                    BriritixCertificateBrowser browser = null;
                    // The first FieldCheckers group supplies the checks for the single
                    // certificate; a null or empty list uses the constructor without checks.
                    if (fieldCheckers != null && fieldCheckers.size() > 0)
                        browser = new BriritixCertificateBrowser(c, SWT.NONE, fieldCheckers.get(0).getFieldCheckers(), true, true);
                    else
                        browser = new BriritixCertificateBrowser(c, SWT.NONE, true, true);
                    browser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    browser.setCertificate(certInfo);
                    browser.layout();

                } catch (CryptoException e1) {
                }
            }

        },
        CRL(new String[] { "certificateRevocationList",  "authorityRevocationList" }) {

            @Override
            void populateBrowser(Composite c, byte[] value, String label, List<FieldCheckers> fieldCheckers) {
                // Created before parsing, so the composite gets a CRL browser even when the value
                // fails to parse.
                CRLBrowser browser = new CRLBrowser(c, SWT.NONE, null, true);
                browser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                try {
                    browser.setCertificateRevocationList(new CertificateRevocationList(value));
                    browser.layout();
                } catch (CryptoException e1) {
                }
            }

        },
        CROSS_CERT(new String[] { "crossCertificatePair" }) {

            @Override
            void populateBrowser(Composite c, byte[] value, String label, List<FieldCheckers> fieldCheckers) {

                try {
                    CertificatePair certPair = new CertificatePair(value);
                    CertificatePairBrowser certPairBrowser = null;

                    // Checks are used only when there are at least two groups, the first two going
                    // to the two browser parts; with fewer groups none are applied.
                    if (fieldCheckers != null && fieldCheckers.size() > 1) {
                        certPairBrowser = new CertificatePairBrowser(c, SWT.NONE, fieldCheckers.get(0).getFieldCheckers(), fieldCheckers.get(1).getFieldCheckers());
                    } else
                        certPairBrowser = new CertificatePairBrowser(c, SWT.NONE);

                    certPairBrowser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    certPairBrowser.setCertificatePair(certPair);
                    certPairBrowser.layout();

                } catch (CryptoException e1) {
                }
            }

        },
        /**
         * Also has an empty name list; createComponent selects it for printable attribute types.
         */
        PRINTABLE(new String[] {}) {
            @Override
            void populateBrowser(Composite c, byte[] bytes, String label, List<FieldCheckers> fieldValidators) {
                VLabel nameLabel = new VLabel(c, SWT.NONE);
                nameLabel.setText(label);

                // Decoded with the platform default charset.
                String value = new String(bytes);
                int style = SWT.READ_ONLY | SWT.BORDER;
                // Text that fails the printable check gets a multi-line viewer.
                if (!Escaping.isPrintableString(value))
                    style |= SWT.MULTI;
                Text viewer = new Text(c, style);
                viewer.setText(value);
                viewer.setToolTipText(value);
                viewer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                c.layout();
            
            }

        };

    /**
     * Attribute type names claimed by this constant, matched case-insensitively by
     * createComponent.
     */
    private String[] attrTypes;

    Enum_COMPONENT(final String[] attrTypes) {
        this.attrTypes = attrTypes;
    }

    abstract void populateBrowser(final Composite c, byte[] value, String label,  final List<FieldCheckers> fieldValidators);
    

    /**
     * Constants are scanned in declaration order and the first match wins, so "CACertificate"
     * gives CERTIFICATE. Unlisted names are checked for printability, and a name the AttributeType
     * constructor rejects falls back to BERBINARY.
     */
    public static Enum_COMPONENT createComponent(String attrType) {
        for (Enum_COMPONENT component : Enum_COMPONENT.values()) {
            String[] attrs = component.getAttrTypes();
            for (String a : attrs) {
                if (a.equalsIgnoreCase(attrType))
                    return component;
            }
        }

        try {
            AttributeType attributeType = new AttributeType(attrType);
            return attributeType.isPrintable() ? PRINTABLE : BERBINARY;
        } catch (BadAttributeTypeException ignore) {}

        return BERBINARY;
    }

    public String[] getAttrTypes() {
        return attrTypes;
    }
}
