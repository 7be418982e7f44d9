/*
 * Mutable holder for one revocation entry, pairing a certificate with a reason and a date.
 * generateCRL reads the certificate's serial number, the reason's ordinal as the CRL reason code
 * and the date as the revocation time. None of these values is checked here.
 */
package com.briritix.ca;

import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;

import java.util.Date;

/**
 * The information required to add a single revoked certificate to the CRL
 * 
 * 
 */
public class RevocationInfo {

    /**
     * May be null; generateCRL then leaves this revocation out of the CRL.
     */
    private SSLCertificate revokedCert;
    private CryptoUtils.REVOKE_REASON revokeReason;
    private Date revokeDate;

    public RevocationInfo(SSLCertificate cert, CryptoUtils.REVOKE_REASON revokeReason,
            Date revokeDate) {
        this.revokedCert = cert;
        this.revokeReason = revokeReason;
        this.revokeDate = revokeDate;
    }

    public CryptoUtils.REVOKE_REASON getReason() {
        return revokeReason;
    }

    public void setReason(CryptoUtils.REVOKE_REASON revokeReason) {
        this.revokeReason = revokeReason;
    }

    public Date getRevokeDate() {
        return revokeDate;
    }

    public void setRevokeDate(Date revokeDate) {
        this.revokeDate = revokeDate;
    }

    public SSLCertificate getRevokedCert() {
        return revokedCert;
    }

    public void setRevokedCert(SSLCertificate revokedCert) {
        this.revokedCert = revokedCert;
    }
}
