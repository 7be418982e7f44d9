package com.briritix.ca.cadb;

import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.SSLCertificate;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.DistributionPoint;

/**
 * Wrapper POD class to bundle together elements of a CA certificate configuration
 */
public class CAComponents {
	/**
	 * Fields hold the references given. Getters return the same objects, and any of them may be
	 * null.
	 */
	private SSLCertificate ca_certificate;
	private CertificateRevocationList ca_crl;
	private CertificateRequest ca_csr;
	private DistributionPoint distPoint;
	private AuthorityInformationAccess aia;

	/**
	 * Set certificates and other configuration info for CA certificate
	 * @param ca_certificate
	 * @param crl_dp Distribution point for CRL config 
	 * @param crl OPTIONAL
	 * @param cert_req certificate request
	 */
	public CAComponents(SSLCertificate ca_certificate, DistributionPoint crl_dp, CertificateRevocationList crl, CertificateRequest cert_req) {
		this.ca_certificate = ca_certificate;
		this.ca_crl = crl;
		this.ca_csr = cert_req;
		this.distPoint = crl_dp;
	}

	public SSLCertificate getCACertificate() {
		return ca_certificate;
	}
	public CertificateRevocationList getCRL() {
		return ca_crl;
	}
	public CertificateRequest getCSR() {
		return ca_csr;
	}
	
	public DistributionPoint getCrlDp() {
		return distPoint;
	}

	public void setCACertificate(SSLCertificate ca_certificate) {
		this.ca_certificate = ca_certificate;
	}

	public void setCRL(CertificateRevocationList crl) {
		this.ca_crl = crl;
	}

	public void setCSR(CertificateRequest ca_csr) {
		this.ca_csr = ca_csr;		
	}
	
	public void setCrlDp(DistributionPoint distPoint) {
		this.distPoint = distPoint;
	}

	public void setAuthorityInformationAccess(AuthorityInformationAccess authInformAccess) {
		this.aia = authInformAccess;
	}

	public AuthorityInformationAccess getAuthorityInformationAccess() {
		return aia;
	}
}
