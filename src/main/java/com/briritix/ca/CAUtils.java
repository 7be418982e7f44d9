/*
 * Static helpers for a small certificate authority: they issue X.509 certificates and CRLs with
 * BouncyCastle, build the optional distribution point and authority information access values,
 * classify directory entries by object class, and write certificates to disk. generateCRL, and
 * generateCertificate when it is given an issuer certificate, both take the issuer name from that
 * certificate's subject and add an authority key identifier derived from its public key. Both sign
 * with the issuer's private key through the provider registered as "BC". The create helpers
 * produce ASN.1 values that callers put into the OPT_CA_EXTENSIONS map passed to generateCRL, and
 * getListOfExtensionsToOffer decides which keys suit a given CA. The directory checks each make
 * one read on the supplied session and turn a read failure into false.
 */
package com.briritix.ca;

import com.briritix.ca.gui.CAImages;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.GenericEntry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.ObjectClasses;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.widgets.DITContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.swt.graphics.Image;

/**
 * Various Helper Methods
 * 
 */
public class CAUtils {

    /**
     * Single-method callback whose done method receives one boolean flag.
     */
    public interface SodiumCADirOp {
        public void done(boolean isRefreshNeeded);	
         
    }

    public static final String sodiumCAStr = "Sodium CA";
    public static final String caCertificateAttrName = "cACertificate";
    public static final String crlAttrName = "certificateRevocationList";
    public static final String arlAttrName = "authorityRevocationList";
    public static final String certPairAttrName = "crossCertificatePair";
    public static final String userSmimeCertAttrName = "userSMIMECertificate";
    public static final String userCertAttrName = "userCertificate";
    /**
     * Resolved once at class load from the object class OID. isPkiCA(Entry) compares objectclass
     * values with this alias, ignoring case; if getAlias returns null, equalsIgnoreCase never
     * matches and no entry counts as a CA.
     */
    public static String pkiCaOC = ObjectClasses.getAlias("2.5.6.22");
    public static String pkiUserOc = ObjectClasses.getAlias("2.5.6.21");
    /**
     * Shared by every generateSerial call. Calling setSeed on a SecureRandom adds to its existing
     * seed rather than replacing it, so the time-based reseed does not make serials repeatable.
     */
    private static SecureRandom random = new SecureRandom();
    public static final int defaultValidityYearsForCACerts = 5;
    public static final int defaultValidityYearsForRootCACerts = 10;

    /**
     * writeCertificates uses this to choose between raw DER bytes with a .crt suffix and PEM text
     * with a .pem suffix.
     */
    public enum FORMAT {
        DER, PEM
    };

    /**
     * resolveFullNameType maps a URI scheme onto these constants by uppercasing it and calling
     * valueOf, so the constant names HTTP, HTTPS, FTP and LDAP must match the scheme spellings.
     */
    public enum FULLNAME_TYPE {
        DIR_NAME("Directory Name"), HTTP("HTTP URI"), HTTPS("HTTPS URI"), FTP("FTP URI"), LDAP(
                "LDAP URI");

        private FULLNAME_TYPE(String description) {
            this.description = description;
        }

        private String description;

        public String getDescription() {
            return description;
        }
    }

    /**
     * Optional extensions a CA may add. generateCRL looks up each constant in its map and adds the
     * value under oid, with isCritical as the criticality flag. ISSUING_DP is the only constant
     * marked critical. The two AUTH_INFO_ACCESS constants share one OID, one meant for
     * certificates and one for CRLs.
     */
    public enum OPT_CA_EXTENSIONS {
        CRL_DP(X509Extension.cRLDistributionPoints, "CRL Distribution Points",
                "The CRL distribution points extension identifies how CRL information is obtained",
                false), ISSUING_DP(X509Extension.issuingDistributionPoint,
                "Issuing Distribution Point",
                "Issuing Distribution Point is a critical extension, so implementations that do not support this extension may either treat the status of any certificate not listed on this CRL as unknown or not use this CRL ",
                true), AUTH_INFO_ACCESS_CERT(X509Extension.authorityInfoAccess,
                "Authority Information Access",
                "The authority information access extension indicates how to access information and services for the issuer of the certificate in which the extension appears.",
                false), AUTH_INFO_ACCESS_CRL(X509Extension.authorityInfoAccess,
                "Authority Information Access",
                "The authority information access extension indicates how to access certificates that can be used to verify the signature on the CRL (i.e., certificates that have a subject name that matches the issuer name on the CRL and that have a subject public key that corresponds to the private key used to sign the CRL).",
                false);

        public ASN1ObjectIdentifier oid;
        public String friendlyName;
        public String description;
        public boolean isCritical;

        private OPT_CA_EXTENSIONS(ASN1ObjectIdentifier oid, String name,
                String descr, boolean isCritical) {
            this.oid = oid;
            this.friendlyName = name;
            this.description = descr;
            this.isCritical = isCritical;
        }

        /**
         * @return ASN1ObjectIdentifier for all the optional OPT_CA_EXTENSIONS
         */
        public static Collection<ASN1ObjectIdentifier> allOidsOfCAExtensions() {
            // A set is used because two constants carry the same authorityInfoAccess OID, so the
            // four constants yield three distinct OIDs.
            Set<ASN1ObjectIdentifier> s = new HashSet<ASN1ObjectIdentifier>();
            for (OPT_CA_EXTENSIONS ext : OPT_CA_EXTENSIONS.values()) {
                s.add(ext.oid);
            }
            return s;
        }
    }

    public static BigInteger generateSerial() throws NoSuchAlgorithmException {
        // Ten bytes read as a signed two's-complement number span -2^79 to 2^79-1. abs folds
        // negatives onto positives, e.g. all 0xFF bytes (-1) become 1, so serials fall between 0
        // and 2^79 and fit in 80 bits.
        byte bytes[] = new byte[10];
        // Update the seed with system time
        random.setSeed(System.currentTimeMillis());
        random.nextBytes(bytes);
        // make sure this is always positive
        return new BigInteger(bytes).abs();
    }

    /**
     * Creates CRL distribution points extension from default distribution
     * point.
     * 
     * @return {@link CRLDistPoint} instance or null, when CRLDistPoint
     *         constructor threw IllegalArgumentException.
     */
    public static CRLDistPoint createCrlDpExtension(DistributionPoint defaultDisPoint) {
        // Wraps the single point in a one-element sequence. If a caller stores the null result in
        // the map given to generateCRL, that entry is skipped just like an absent key.
        try {
            return new CRLDistPoint(new DistributionPoint[] { defaultDisPoint });
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * After the name, the arguments are, in BouncyCastle's order, onlyContainsUserCerts,
     * onlyContainsCACerts, onlySomeReasons, indirectCRL and onlyContainsAttributeCerts. A null
     * reason set means the CRL is not limited to certain revocation reasons.
     */
    public static IssuingDistributionPoint createIssuingDpExtension(
            DistributionPointName distributionPointName) {
        // for allLowReason always return false, also false to onlyContainsCrls,
        // onlyContainsAttributeCerts;
        return new IssuingDistributionPoint(distributionPointName, false,
                false, null, false, false);
    }

    /**
     * Builds and signs a version 2 CRL. thisUpdate is curDate and nextUpdate is as given. There is
     * one entry per revocation with a readable certificate, followed by the authority key
     * identifier, any optional extensions and a CRL number.
     */
    public static CertificateRevocationList generateCRL(
            String hashSignatureAlgo, SSLCertificate issuerCrt,
            List<RevocationInfo> revokeList, Date curDate, Date nextUpdate,
            SSLKey issuerKey, Map<OPT_CA_EXTENSIONS, ASN1Encodable> caExtensions,
            BigInteger prevCRLNumber)
                    throws CAException {
        try {
            // issuer name is subject of certificate
            X500Name issuerDN = CryptoUtils
                    .convertStrToX500Name(issuerCrt.getSubjectDN());
            // The CRL issuer is the issuer certificate's subject DN, converted from its string
            // form.
            X509v2CRLBuilder crlGen = new X509v2CRLBuilder(issuerDN, curDate);
            crlGen.setNextUpdate(nextUpdate);

            // Each entry's reason code is the ordinal of its REVOKE_REASON, so the declaration
            // order of that enum decides the numeric code written into the CRL.
            for (RevocationInfo revInfo : revokeList) {
                // Revoked certificates that could not be read are skipped
                if (revInfo.getRevokedCert() == null) {
                    continue;
                }
                crlGen.addCRLEntry(revInfo.getRevokedCert().getSerialNumber(),
                        revInfo.getRevokeDate(), revInfo.getReason().ordinal());
            }

            // Authority Key Identifier Extension
            crlGen.addExtension(X509Extension.authorityKeyIdentifier, false,
                    createAuthKeyIdExt(issuerCrt));

            if (caExtensions != null) {
                // Walking the enum rather than the map fixes the extension order to declaration
                // order, whatever the map's iteration order. Keys that are missing from the map or
                // mapped to null add nothing. Because AUTH_INFO_ACCESS_CERT and
                // AUTH_INFO_ACCESS_CRL share an OID, a map holding both asks the builder to add
                // the same extension twice.
                for (OPT_CA_EXTENSIONS caExt : OPT_CA_EXTENSIONS.values()) {
                    ASN1Encodable avalue = caExtensions.get(caExt);
                    if (avalue == null) {
                        continue;
                    }
                    crlGen.addExtension(caExt.oid, caExt.isCritical, avalue);
                }
            }
            // CRL numbers start at 0 when no previous number is known and otherwise go up by one,
            // e.g. a previous number of 41 gives 42.
            BigInteger newSerial = BigInteger.valueOf(0);
            if (prevCRLNumber != null) {
                newSerial = prevCRLNumber.add(BigInteger.valueOf(1));
            }
            crlGen.addExtension(X509Extension.cRLNumber, false,
                    new CRLNumber(newSerial));
            // The issuer's private key signs using the JCA algorithm name in hashSignatureAlgo. If
            // the "BC" provider is not registered, building the signer raises
            // OperatorCreationException, which is reported as CAException.
            X509CRLHolder x509CRLholder = crlGen.build(new JcaContentSignerBuilder(
                    hashSignatureAlgo).setProvider("BC").build(issuerKey.getPrivateKey()));
            return new CertificateRevocationList(
                    x509CRLholder.getEncoded());
        } catch (IllegalArgumentException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new CAException(e.getMessage());
        } catch (IllegalStateException e) {
            throw new CAException(e.getMessage());
        } catch (CryptoException e) {
            throw new CAException(e.getMessage());
        } catch (OperatorCreationException e) {
            throw new CAException(e.getMessage());
        } catch (IOException e) {
            throw new CAException(e.getMessage());
        }
    }


    /**
     * 
     * Generate certificate with given parameters.
     * @param subjectDN
     * @param subjectpublicKey
     * @param extensions
     * @param hashSignatureAlgo
     * @param issuerCrt
     * @param issuerKey
     * @param notBefore
     * @param notAfter
     * @return {@link SSLCertificate} 
     * @throws CAException
     */
    public static SSLCertificate generateCertificate(String subjectDN,
            PublicKey subjectpublicKey, Extensions extensions,
            String hashSignatureAlgo, SSLCertificate issuerCrt,
            SSLKey issuerKey, Date notBefore, Date notAfter)
                    throws CAException {
        try {
            // Each certificate gets a fresh random serial; no record of serials already used is
            // consulted here.
            BigInteger serial = generateSerial();
            X500Name subDN = CryptoUtils.convertStrToX500Name(subjectDN);
            // With no issuer certificate, the issuer name equals the subject, giving a self-signed
            // certificate. issuerKey still does the signing, so it has to hold the private key
            // matching subjectpublicKey for the signature to verify against the certificate's own
            // key.
            X500Name issuerDN = issuerCrt != null ? CryptoUtils
                    .convertStrToX500Name(issuerCrt.getSubjectDN())
                    : CryptoUtils.convertStrToX500Name(subjectDN);
            JcaX509v3CertificateBuilder certBldr = new JcaX509v3CertificateBuilder(
                    issuerDN, serial, notBefore, notAfter, subDN, subjectpublicKey);

            // Copies each supplied extension except the two key identifiers, which are always
            // computed here instead. Each value is re-parsed from its octets. An extension whose
            // value does not parse, or that the builder rejects, is dropped without notice and the
            // loop continues.
            if (extensions != null) {
                Enumeration<?> oidsExt = extensions.oids();
                while (oidsExt.hasMoreElements()) {
                    try {
                        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) oidsExt.nextElement();
                        Extension e = extensions.getExtension(oid);
                        if (oid.equals(X509Extension.authorityKeyIdentifier)
                                || oid.equals(X509Extension.subjectKeyIdentifier)) {
                            continue;
                        }
                        certBldr.addExtension(oid, e.isCritical(),
                                ASN1Primitive.fromByteArray(e.getExtnValue().getOctets()));
                    } catch (IllegalArgumentException ex) {
                    } catch (IOException ex) {
                    }
                }
            }

            // Add subject key identifier value
            certBldr.addExtension(
                    X509Extension.subjectKeyIdentifier,
                    false,
                    CryptoUtils
                            .generateSubjectKeyIdentifier(subjectpublicKey)
                            .getParsedValue());

            // Adding authority key identifier value for certs issued by CA
            if (issuerCrt != null) {
                // Only certificates with an issuer certificate get an authority key identifier; a
                // self-signed certificate carries just the subject key identifier added above.
                AuthorityKeyIdentifier authKeyId = createAuthKeyIdExt(issuerCrt);
                certBldr.addExtension(X509Extension.authorityKeyIdentifier,
                        false, authKeyId);
            }
            // Signing uses the same provider and algorithm handling as generateCRL, so a missing
            // provider or an unknown algorithm also ends in CAException.
            X509CertificateHolder x509issued = certBldr.build(new JcaContentSignerBuilder(
                    hashSignatureAlgo).setProvider("BC")
                    .build(issuerKey.getPrivateKey()));

            return new SSLCertificate(x509issued.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new CAException(e.getMessage());
        } catch (IllegalStateException e) {
            throw new CAException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new CAException(e.getMessage());
        } catch (OperatorCreationException e) {
            throw new CAException(e.getMessage());
        } catch (CryptoException e) {
            throw new CAException(e.getMessage());
        } catch (IOException e) {
            throw new CAException(e.getMessage());
        }
    }

    /**
     * Get Hex String corresponding to the BigInteger
     * 
     * @param serial
     * @return upper case hex string
     */
    public static String convertBigIntegerToHexString(BigInteger serial) {
        // The result has no leading zeros and a '-' prefix for negatives, e.g. 255 gives "FF" and
        // 4096 gives "1000".
        return serial.toString(16).toUpperCase();
    }

    /**
     * Get BigInteger corresponding to the Hex String
     * 
     * @param number
     * @return the parsed value, or null if the string is not valid hex
     */
    public static BigInteger convertHexStringToBigInteger(String number) {
        try {
            // Either letter case and an optional sign are accepted, so "ff" and "FF" both give
            // 255. An empty or non-hex string yields null, while a null argument throws
            // NullPointerException from the constructor.
            return new BigInteger(number, 16);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Write the given bytes to the given file location
     * 
     * @param filePath
     * @param b
     * @throws IOException
     */
    public static void writeToFile(String filePath, byte[] b)
            throws IOException {
        // Creates the file or truncates an existing one; the finally block closes the stream even
        // when the write fails.
        FileOutputStream fos = new FileOutputStream(filePath);
        try {
            fos.write(b);
        } finally {
            fos.close();
        }
    }

    /**
     * Writes the certificate and the CA certificate to files
     * 
     * @param caCert
     * @param cert
     * @param fileName
     * @param location
     * @param certFormat in which the cert should be written to
     * @return formatted filepath
     * @throws IOException
     */
    public static String writeCertificates(SSLCertificate caCert,
            SSLCertificate cert, String fileName, String location,
            FORMAT certFormat) throws IOException {
        try {
            // Both byte arrays are produced before anything is written, so a failed PEM conversion
            // stops the method before any file is touched. PEM text is encoded with the platform
            // default charset.
            byte[] bytesToWrite = certFormat == FORMAT.DER ? cert
                    .getDERBytes() : cert.getPem().getBytes();
            byte[] caBytesToWrite = certFormat == FORMAT.DER ? caCert
                    .getDERBytes() : caCert.getPem().getBytes();
            String extn = certFormat == FORMAT.DER ? ".crt" : ".pem";

            // Writes location/fileName plus the suffix, then location/ca_certificate plus the
            // suffix, overwriting existing files. For example, location out, fileName user1 and
            // PEM give out/user1.pem and out/ca_certificate.pem. Only the first path is returned,
            // made absolute.
            CAUtils.writeToFile(location + File.separator + fileName + extn,
                    bytesToWrite);
            CAUtils.writeToFile(location + File.separator + "ca_certificate"
                    + extn, caBytesToWrite);
            File f = new File(location + File.separator + fileName
                    + extn);
            return f.getAbsolutePath();
        } catch (CryptoException ce) {
            throw new IOException(ce.getMessage());
        }
    }

    /**
     * Creates an ImageProvider to be used by {@link DITContentProvider} that
     * computes images for the PKICA entries.
     * 
     * @param session
     * @return the image provider
     */
    public static DITContentProvider.ImageProvider createCAEntryImageProvider(
            final BriritixDirectorySession session) {
        // Icons are chosen in this order: missing entry, root DN, entry whose object classes
        // include the CA class, then anything else. Each non-root node costs one directory read
        // through isPkiCA, and a failed read falls through to the last icon.
        return new DITContentProvider.ImageProvider() {
            @Override
            public Image getImage(DITContentProvider.NodeInfo nodeInfo) {
                GenericEntry ge = nodeInfo.getGenericEntry();
                if (ge == null) {
                    return CAImages.warnIcon;
                }
                // Top element(Always retrieved) then should be set to special
                // icon.
                DN dn = ge.getDN();
                if (dn.isRootDN()) {
                    return CAImages.worldIcon;
                }
                // Only the object class attribute is checked.
                if (isPkiCA(session, dn)) {
                    return CAImages.caIcon;
                } else { // directory entry without extensible properties.
                    return CAImages.browseRootIcon;
                }
            }
        };
    }

    /**
     * Reads only the objectclass attribute; a failed read gives false, the same answer as for a
     * non-CA entry.
     */
    public static boolean isPkiCA(BriritixDirectorySession session, DN dn) {
        try {
            Selection sel = new Selection();
            sel.selectAttributeType(DSAttrType.objectclass);

            Entry en = session.readEntry(dn, sel, null);

            return isPkiCA(en);
        } catch (DSAPIException e) {
            return false;
        }
    }

    /**
     * Selects caCertificate as well as objectclass so that the entry-based check can tell whether
     * the certificate attribute exists.
     */
    public static boolean isPkiCAAndEmpty(BriritixDirectorySession session, DN dn) {
        try {
            Selection sel = new Selection();
            sel.selectAttributeType(DSAttrType.objectclass);
            sel.selectAttributeType(DSAttrType.caCertificate);

            Entry en = session.readEntry(dn, sel, null);

            return isPkiCAAndEmpty(en);
        } catch (DSAPIException e) {
            return false;
        }
    }

    /**
     * True only for a CA entry without a caCertificate attribute, detected by getAttribute
     * throwing NoSuchAttributeException. A CA entry that has the attribute, or a non-CA entry,
     * gives false.
     */
    public static boolean isPkiCAAndEmpty(Entry e) {

        if (isPkiCA(e)) {
            try {
                e.getAttribute(DSAttrType.caCertificate);
            } catch (NoSuchAttributeException e1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null entry, a missing objectclass attribute or a read error gives false. Otherwise each
     * object class value is compared with pkiCaOC, ignoring case, and the first match returns
     * true.
     */
    public static boolean isPkiCA(Entry e) {

        try {
            if (e == null) {
                return false;
            }

            Iterator<?> it = e.getAttribute(DSAttrType.objectclass).iterator();

            while (it.hasNext()) {
                String v = ((AttributeValue) it.next()).toString();
                if (v.equalsIgnoreCase(pkiCaOC)) {
                    return true;
                }
            }
        } catch (DSAPIException e1) {
            return false;
        }
        return false;

    }

    /**
     * True only when the read succeeds and returns an entry; a DSAPIException, whatever its cause,
     * counts as not existing.
     */
    public static boolean entryExists(BriritixDirectorySession session, DN dn) {
        try {
            Selection sel = new Selection();
            sel.selectAttributeType(DSAttrType.objectclass);

            Entry en = session.readEntry(dn, sel, null);

            return en == null ? false : true;
        } catch (DSAPIException e) {
            return false;
        }
    }

    /**
     * Takes the absolute value of nanoTime, whose origin is arbitrary and may be negative, appends
     * four zeros and keeps the first ten characters. For example, 123456789012345 gives
     * "1234567890" and 123456 gives "1234560000". These are leading digits, so calls made close
     * together can return the same string.
     */
    public static String generateDigitsFromTime() {
        BigInteger systime = BigInteger.valueOf(System.nanoTime()).abs();
        String number = systime.toString() + "0000";
        return number.substring(0, 10);
    }

    /**
     * Returns true when there is no session, when its presentation address cannot be read, or when
     * that address differs from bpAddress. It returns false only when the existing session is
     * bound to an equal address.
     */
    public static boolean determineIfNewSessionNeedsCreation(
            BriritixDirectorySession session, BindProfileAddress bpAddress) {

        boolean isBindingDone = false;

        if (session != null) {
            try {
                BindProfileAddress currAddress = new BindProfileAddress(
                        session.getPresentationAddress());
                isBindingDone = currAddress.equals(bpAddress);
            } catch (DSAPIException ex) {
                // re-create
            }
        }
        return !isBindingDone;
    }

    public static FULLNAME_TYPE resolveFullNameType(SubjectAltName subAlt) {
        if (subAlt.getType() == SubjectAltNameType.DIRECTORY_NAME) {
            return FULLNAME_TYPE.DIR_NAME;
        }
        if (subAlt.getType() == SubjectAltNameType.URI) {
            String uriVal = subAlt.getStringValue();
            try {
                URI uri = new URI(uriVal);
                // relative URIs have no scheme
                if (uri.getScheme() == null) {
                    return null;
                }
                return FULLNAME_TYPE.valueOf(uri
                        .getScheme().toUpperCase());
            } catch (URISyntaxException ex) { // fall thru for bad cases
            } catch (IllegalArgumentException ex) { // e.g., unknown scheme
            }
        }
        return null;
    }

    /**
     * 
     * Checks the rdn and constructs a {@link DistributionPointName} by walking
     * through the {@link RDN} and preserving all {@link Attribute}s. null is
     * returned when the rdn is null or none of the attributes are valid.
     * 
     * @param rdn
     * @return {@link DistributionPointName} that constructs a DistPointName
     *         based on the rdn.
     */
    public static DistributionPointName constructDistPointName(RDN rdn) {
        // Builds a SET of SEQUENCE{attribute OID, value} pairs, one per RDN attribute whose type
        // has a known OID, using the first value whose stored BER parses. Attributes with no OID
        // or no parseable value are left out. The set becomes a name relative to the CRL issuer,
        // or null if it is empty.
        if (rdn == null) {
            return null;
        }
        // Construct a DERSequence for the rdn
        ASN1EncodableVector pairs = new ASN1EncodableVector();
        for (Iterator<?> attrIt = rdn.iterator(); attrIt.hasNext();) {
            Attribute a = (Attribute) attrIt.next();
            // Compute OID and do some validation
            String adsatOID = AttributeType.getOID(a
                    .getAttributeType()
                    .getAttributeTypeName());
            if (adsatOID == null) {
                continue;
            }

            DERObjectIdentifier oid = new DERObjectIdentifier(adsatOID);
            // A fresh vector for each attribute, together with the break after the first good
            // value, keeps every pair to exactly one OID and one value, even for multi-valued
            // attributes.
            ASN1EncodableVector pair = new ASN1EncodableVector();
            // For a particular Attribute, construct DERSequence
            for (Iterator<?> valIt = a.iterator(); valIt.hasNext();) {
                AttributeValue aval = (AttributeValue) valIt.next();

                Object ob = null;
                // Assume directory strings so that we don't have to do type
                // specific handling.
                byte[] ber = aval.getBer();

                try {
                    ob = ASN1Primitive.fromByteArray(ber);
                    // There is only one value for an attribute in RDN. Break
                    // the inner loop
                    pair.add(oid);
                    pair.add((ASN1Encodable) ob);
                    pairs.add(new DERSequence(pair));
                    break;
                } catch (IOException e) {
                    continue;
                }
            }
        }
        DistributionPointName distName = null;
        if (pairs.size() > 0) {
            DERSet iaDName = new DERSet(pairs);
            distName = new DistributionPointName(DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER,
                    iaDName);
        }
        return distName;

    }

    /**
     * 
     * Determines which of the allowed optional extensions can be selected by
     * the user based on whether it is issuing distribution point extensions or
     * not.
     * 
     * @param issuingDp
     * @param ca
     * @return {@link List<OPT_CA_EXTENSIONS>} list of allowed optional
     *         extensions.
     */
    public static List<OPT_CA_EXTENSIONS> getListOfExtensionsToOffer(
            SodiumCA ca, boolean issuingDp) {

        // The list holds at most two entries. The distribution point kind that fits the context is
        // offered when the CA has a CRL distribution point, and the matching access information
        // kind when its list is non-empty. For example, issuingDp true, a distribution point set
        // and an empty CRL access list give just [ISSUING_DP].
        List<OPT_CA_EXTENSIONS> list = new ArrayList<CAUtils.OPT_CA_EXTENSIONS>();

        if (ca.getCrlDp() != null) { // can
            // be
            // CRL
            // DP
            // or
            // Issuing
            // DP
            // also
            // depending
            // on
            // the
            // case.
            list.add(issuingDp ? OPT_CA_EXTENSIONS.ISSUING_DP
                    : OPT_CA_EXTENSIONS.CRL_DP);

        }

        if (issuingDp) {
            if (ca.getAccessDescriptionListForCrl() != null
                    && !ca.getAccessDescriptionListForCrl().isEmpty()) {
                list.add(OPT_CA_EXTENSIONS.AUTH_INFO_ACCESS_CRL);
            }
        } else {
            if (ca.getAccessDescriptionList() != null
                    && !ca.getAccessDescriptionList().isEmpty()) {
                list.add(OPT_CA_EXTENSIONS.AUTH_INFO_ACCESS_CERT);
            }
        }

        return list;
    }

    /**
     * 
     * Creates AuthorityInformationAccess from the list of access descriptions.
     * 
     * @param accessDescList
     * @return AuthorityInformationAccess
     */
    public static AuthorityInformationAccess createAiaFromAccessDescList(
            List<AccessDescription> accessDescList) {
        // Null or empty input gives null. Otherwise the descriptions are wrapped, in list order,
        // in one SEQUENCE that is parsed as the extension value.
        AuthorityInformationAccess aInfo = null;
        if (accessDescList == null || accessDescList.isEmpty()) {
            return null;
        }
        ASN1EncodableVector aVec = new ASN1EncodableVector();
        for (AccessDescription ad : accessDescList) {
            aVec.add(ad);
        }

        if (aVec.size() > 0) {
            aInfo = AuthorityInformationAccess
                    .getInstance(new DERSequence(aVec));
        }
        return aInfo;
    }

    /**
     * Creates Authority Key Identifier extension from certificate public key.
     * 
     * @param crt
     * @return AuthorityKeyIdentifier extension
     * @throws CryptoException
     */
    private static AuthorityKeyIdentifier createAuthKeyIdExt(SSLCertificate crt)
            throws CryptoException {
        // Create Authority Key Identifier extension
        return CryptoUtils.getInstanceOfX509ExtUtils()
                .createAuthorityKeyIdentifier(crt.getPublicKey());
    }

    /**
     * Returns the given date moved forward by seven days.
     */
    public static Date getDefaultCrlValidity(Date curDate) {
        // return one week :)
        Calendar c = Calendar.getInstance();
        c.setTime(curDate);
        // Adding to DAY_OF_WEEK moves the date forward by whole days in the default time zone,
        // e.g. Monday 10:00 becomes the following Monday 10:00. Across a daylight saving change,
        // the elapsed time differs from 168 hours by the size of the shift.
        c.add(Calendar.DAY_OF_WEEK, 7);
        return c.getTime();
    }

}
