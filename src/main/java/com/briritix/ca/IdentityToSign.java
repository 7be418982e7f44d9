package com.briritix.ca;

import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CryptoException;

import java.io.File;
import java.util.Date;

/**
 * An object containing the File (generated CSR) and its corresponding
 * instance of {@link CertificateRequest}.
 * 
 * 
 */
public class IdentityToSign {
    private CertificateRequest certificateRequest;
    private File csrFile;

    /**
     * Get the CSR object.
     * 
     * @return the CSR object
     */
    public CertificateRequest getCertificateRequest() {
        return certificateRequest;
    }

    /**
     * Get the CSR {@link File} of the {@link CertificateRequest}.
     * 
     * @return the CSR {@link File} of the {@link CertificateRequest}
     */
    public File getCsrFile() {
        return csrFile;
    }

    /**
     * Returns the DER bytes of the certificate request.
     * 
     * @return DER bytes of certificate request.
     */
    public byte[] getDERBytes() {

        return certificateRequest.getDERBytes();
    }

    /**
     * Returns the PEM of the certificate request.
     * 
     * @return the PEM format of the certificate request.
     */
    public String getPem() throws CryptoException {

        return certificateRequest.getPem();
    }

    /**
     * The CSR is parsed before the File is stored, so a failed parse leaves no object behind. The
     * parse error is rethrown as a CsrException with a prefix.
     */
    public IdentityToSign(String pathToCSR) throws CsrException {

        try {
            this.certificateRequest = new CertificateRequest(pathToCSR);
            this.csrFile = new File(pathToCSR);
        } catch (CryptoException ce) {
            throw new CsrException("Invalid Certificate Request :"
                    + ce.getMessage());
        }

    }

    @Override
    public String toString() {
        // If the CSR file no longer exists, lastModified returns 0 and the date shown is the
        // epoch.
        return certificateRequest.toString()
                + " ("
                + csrFile.getName()
                + " created on "
                + new Date(csrFile.lastModified())
                + " )";
    }
}
