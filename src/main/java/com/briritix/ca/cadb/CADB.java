package com.briritix.ca.cadb;

import com.briritix.ca.KeyDecryptException;
import com.briritix.ca.RevocationInfo;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for CA stores. Subclasses supply persistence and keys. Issued certificates are keyed by
 * serial number.
 */
public abstract class CADB {	

	protected Map<BigInteger, SSLCertificate> issuedSet = new HashMap<BigInteger, SSLCertificate>();
	/**
	 * Not initialised here, so getRevocationInfo returns null until a subclass assigns it.
	 */
	protected Map<BigInteger, RevocationInfo> revokedInfoMapping;
	protected CAComponents caComponents;


	/**
	 * @return the Ca key that is read from storage
	 * @param passphrase
	 * @throws KeyDecryptException
	 */
	public abstract SSLKey getCAKey(String passphrase) throws KeyDecryptException;
	/**
	 * Write key to storage 
	 * @param key
	 * @param passphrase - null if unencrypted
	 * @throws CADBException
	 */
	public abstract void writeCAKey(SSLKey key, String passphrase) throws CADBException;
	/**
	 * Write identity key to storage
	 * @param cert
	 * @param key
	 * @param passphrase
	 * @throws CADBException
	 */
	public abstract void writeKeyForCert(SSLCertificate cert, SSLKey key, String passphrase) throws CADBException;	
	
	/**
	 * 
	 * @return the components of the CA configuration
	 */
	public abstract CAComponents getCAComponents();
	
	
	/**
	 * 
	 * @param caComponents
	 * @throws CADBException
	 */
	public abstract void updateCAComponents(CAComponents caComponents) throws CADBException;
	
	/**
	 * @return map of certificates issued by this authority
	 */
	public Map<BigInteger, SSLCertificate> getIssuedCertificates() {
		// Returns the live map, so changes made by callers change this store's state.
		return issuedSet;
	}
	
	/**
	 * 
	 * @return map of revoked certificates 
	 */
	public Map<BigInteger, RevocationInfo> getRevocationInfo() {
		return revokedInfoMapping;
	}
	
	/**
	 * 
	 * @param newCert
	 */
	public abstract void addIssuedCertificate(SSLCertificate newCert) throws CADBException ;
	
	/**
	 * Record a certificate as revoked
	 * @param serial
	 * @param reason revocation reason
	 * @throws CADBException
	 */
	public abstract void addToRevokedCertificate(BigInteger serial, CryptoUtils.REVOKE_REASON reason) throws CADBException;
	
	/**
	 * Re encrypt everything using new password
	 * @param current_passphrase
	 * @param new_passphrase
	 * @throws CADBException
	 */
	public abstract void reEncryptIdentities(String current_passphrase, String new_passphrase) throws CADBException, KeyDecryptException;
	
	/**
	 * @return true if a certificate can be verified as belonging to this CA 
	 * @param certToCheck
	 */
	public boolean isCertIssuedByThisCa(SSLCertificate certToCheck) {
		// Without components or a CA certificate the result is always false.
		SSLCertificate caCert = (getCAComponents() == null ? null : getCAComponents().getCACertificate());
		// The serial must be recorded as issued and the signature must verify with the CA public
		// key. A certificate from another issuer that reuses a known serial fails the signature
		// check.
		return (caCert != null && 	
				issuedSet.containsKey(certToCheck.getSerialNumber()) &&
				certToCheck.verifyCert(caCert.getCertificate().getPublicKey()));
	} 
	
		
}
