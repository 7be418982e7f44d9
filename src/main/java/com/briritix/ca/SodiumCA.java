package com.briritix.ca;

import com.briritix.ca.CAUtils.OPT_CA_EXTENSIONS;
import com.briritix.ca.CAUtils.SodiumCADirOp;
import com.briritix.ca.cadb.CAComponents;
import com.briritix.ca.cadb.CADB;
import com.briritix.ca.cadb.CADBException;
import com.briritix.ca.cadb.FileBasedDB;
import com.briritix.ca.cadb.FileCADBException;
import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.crypto.x509.X509CryptoExtensions.EXTENSION_OID;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.Selection.SelectionType;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.logging.MessageFacility;
import com.briritix.swt.BackgroundTask;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.X509Extension;

/**
 * 
 *The SodiumCA instance is a representation to the Certificate Repository for the CA. It provides an interface to manage this repository.
 */
public class SodiumCA {

	/**
	 * An Enum identifying the CA State
	 */
	public enum CA_STATE{
		/**
		 * Lower priority numbers mean a further set-up CA: CONNECTED (1) implies CONFIGURED (2),
		 * which implies ACTIVE (3); the three states above 3 all lack a usable CA certificate.
		 */
		CONNECTED (1),
		CONFIGURED (2),
		ACTIVE (3),
		EXPIRED (4),
		NOT_YET_VALID (5),
		AWAITING_CERT (6),;
		

		
		int priority;
		
		private CA_STATE(int priority){
			this.priority = priority;
		}

		public int  getPriority() {
			return priority;
		}
	};

	/**
	 * The Backing certificate Store of this CA
	 */
	private CADB cadb;
	/**
	 * The private key which certifies this CA
	 */
	private SSLKey caKey;
	
	/**
	 * The passphrase which is required to get the CAKey
	 */
	private String dbPassphrase;

	
	/**
	 * The list of issued certificates which have not been revoked
	 */
	private List<SSLCertificate> notRevokedSet;
	
	/**
	 * The list of revoked certificates
	 */
	private List<SSLCertificate> revokedCertificates;

	
	/**
	 * The CA Components
	 */
	private CAComponents caComps;
	
	/**
	 * The Flag which helps in determining the CA State
	 */
	private CA_STATE ca_state;
	
	/**
	 * The CAEntry in the directory
	 */
	private Entry caEntry;

	/**
	 * The instance of the Directory Connection which connects this CA to its CA Entry in the directory
	 */
	private BriritixDirectorySession dirSession;
	
	/**
	 * The password to bind between the CA and the Directory
	 */
	private String bindPassword;
	
	/**
	 * The address of the directory.
	 */
	private BindProfileAddress bindAddr;
	
	/**
	 * The DN to bind between the CA and the Directory
	 */
	private DN bindDn;
	
	
	private DN subjectDNOfSodiumCa;
	
	private String subjectStr;
	
	


	/**
	 * The Type of Audit messages of the SodiumCA
	 */
	public static final String SODIUMCA_AUDIT_TYPE ="sodiumca";
	
	private final static Logger logger = Logger.getLogger();
	

	

	/**
	 * Private constructor method for a SodiumCA instance with a cadb and a CA certificate attached
	 */
	private SodiumCA(String filePath, String passphrase,String subject,String signatureAlgo,String cakeyAlgo, int keysize, String provider,Extensions extensions,DistributionPoint dp,Date startDate, Date expirationDate) throws CAException{
		this.ca_state = CA_STATE.AWAITING_CERT;
		this.notRevokedSet = new ArrayList<SSLCertificate> ();
		this.revokedCertificates = new ArrayList<SSLCertificate>();
		try {
			dbPassphrase =passphrase;
			
			caKey = CryptoUtils.generateKeys(cakeyAlgo, keysize, provider);
			// A null issuer certificate together with the CA's own key gives a self-signed
			// certificate.
			SSLCertificate caCertificate = CAUtils.generateCertificate(subject, caKey.getPublicKey(), extensions, signatureAlgo, null, caKey, startDate, expirationDate);
			this.cadb = FileBasedDB.createFileBasedDB(filePath);
			
			Map mapOfSpecificOptCaExtension = new EnumMap(CAUtils.OPT_CA_EXTENSIONS.class);
			// The issuing distribution point extension is added only when a distribution point is
			// given and the extension can be built from it.
			if( dp != null){
				IssuingDistributionPoint issuingDpExt = CAUtils.createIssuingDpExtension(dp.getDistributionPoint());
				if(issuingDpExt != null){
					mapOfSpecificOptCaExtension.put(OPT_CA_EXTENSIONS.ISSUING_DP, issuingDpExt);
				}
			}
			 
			// The first CRL starts at the certificate's notBefore date and uses the default CRL
			// validity from that date.
			CertificateRevocationList crl = CAUtils.generateCRL(signatureAlgo,caCertificate, new ArrayList<RevocationInfo>(this.cadb.getRevocationInfo().values()), startDate, CAUtils.getDefaultCrlValidity(startDate), this.caKey,mapOfSpecificOptCaExtension,null);
			this.caComps = new CAComponents(caCertificate, dp, crl, null);
			// The key is written before the components, and the state is computed only after the
			// certificate is in caComps.
			this.cadb.writeCAKey(this.caKey, passphrase);
			this.cadb.updateCAComponents(this.caComps);
			this.setState();
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"ca for "+this.getSubject()+"created successfully."});
		} catch (CryptoException e) {
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_error"}, new String[]{"Error while generating CA Key/Certificate:"+e.getMessage()});
			throw new CAException("Error while generating CA Key/Certificate:"+e.getMessage());
		} catch (CADBException e) {
			throw new CAException(e.getMessage());
		}
	}

	/**
	 * Private constructor method for a SodiumCA instance with a cadb and a CA CSR attached
	 */
	private SodiumCA(String filePath, String passphrase,CertificateRequest csr, SSLKey sodiumCaKey,DistributionPoint dp,Date startDate, Date expirationDate) throws CAException{
		this.ca_state = CA_STATE.AWAITING_CERT;
		this.notRevokedSet = new ArrayList<SSLCertificate> ();
		this.revokedCertificates = new ArrayList<SSLCertificate>();
		
		try {
			dbPassphrase = passphrase;
			this.cadb = FileBasedDB.createFileBasedDB(filePath);
			// The CSR-based CA has no certificate, so setState leaves it in AWAITING_CERT until
			// importCACertificate or connect provides one.
			this.caComps = new CAComponents(null, dp, null, csr);
			this.cadb.writeCAKey(sodiumCaKey, passphrase);
			this.cadb.updateCAComponents(this.caComps);
			this.setState();
			this.caKey = sodiumCaKey;
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"ca for "+this.getSubject()+"created successfully."});
		} catch (CADBException e) {
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_error"}, new String[]{"Error while creating CA instance:"+e.getMessage()});
			throw new CAException(e.getMessage());
		} 
	}
	

	/**
	 * Private constructor method for a SodiumCA instance from an existing cadb.
	 */
	private SodiumCA(String filePath, String passphrase) throws com.briritix.ca.CAException, KeyDecryptException{
		this.ca_state = CA_STATE.AWAITING_CERT;
		this.notRevokedSet = new ArrayList<SSLCertificate> ();
		this.revokedCertificates = new ArrayList<SSLCertificate>();
		 this.cadb = FileBasedDB.openFileBasedDB(filePath, passphrase);
		 this.dbPassphrase = passphrase; 
		 CAComponents comp = this.cadb.getCAComponents();
		 // The components are copied into a new CAComponents object, and the AIA has to be copied
		 // separately because the constructor does not take it.
		 this.caComps = new CAComponents(comp.getCACertificate(), comp.getCrlDp(), comp.getCRL(), comp.getCSR());	
		 this.caComps.setAuthorityInformationAccess(comp.getAuthorityInformationAccess());
		 this.caKey = this.cadb.getCAKey(passphrase);
		 createRevokedCertsList();
		this.setState();	 
		 MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"ca for "+this.getSubject()+"opened as " +this.ca_state });
	}

	/**
	 * The state is built up in steps: a valid certificate gives ACTIVE, directory details lift it
	 * to CONFIGURED, and a bound session with a read CA entry lifts it to CONNECTED. Certificate
	 * validity is checked against the current time, so the same CA can change state between calls.
	 */
	private void setState(){
		if (this.getCACertificate() != null){
			try {
				this.getCACertificate().checkValidity();
				this.ca_state = CA_STATE.ACTIVE;
				if ( bindAddr != null && bindDn != null ){
					this.ca_state = CA_STATE.CONFIGURED;
					if (dirSession != null && dirSession.isBound() && caEntry != null) {
						this.ca_state = CA_STATE.CONNECTED;
					} 
				} 			
			} catch (CertificateExpiredException e) {
				this.ca_state = CA_STATE.EXPIRED;
			} catch (CertificateNotYetValidException e) {
				this.ca_state = CA_STATE.NOT_YET_VALID;
			}
		} else {
			this.ca_state = CA_STATE.AWAITING_CERT;
		}

	}
	
	/**
	 * Only CONNECTED, CONFIGURED and ACTIVE pass; EXPIRED, NOT_YET_VALID and AWAITING_CERT have
	 * priorities above ACTIVE and are rejected before any signing or revoking.
	 */
	private void checkState() throws CAException{
		if(this.ca_state.getPriority() > CA_STATE.ACTIVE.getPriority())
			throw new CAException("CA is not yet active due to the absence of CA Certificate");
	}

	/**
	 * This method initializes a new cadb file with a CA inside 
	 * @param path the path to create the cadb at
	 * @param passphrase the passphrase to encrypt the database with
	 * @param caDn the subject DN of the CA
	 * @param dp the distribution point related to this CA
	 * @return a valid instance of SodiumCA
	 * @throws com.briritix.ca.CAException
	 */
	public static SodiumCA createSodiumCa(String path, String passphrase, String caDn,DistributionPoint dp) throws CAException{
		
		// The default CA is valid from now until the same moment one calendar year later, with a
		// 2048-bit RSA key and SHA256WithRSA signatures.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.YEAR, 1);

		
		com.briritix.crypto.x509.Extensions extensions = new com.briritix.crypto.x509.Extensions();
		// The basic constraints extension marks the certificate as a CA certificate.
		extensions.setBasicConstraints(new BasicConstraints(true));
		extensions.setDefaultKeyUsage(true,CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.RSA);
		try {
			return new SodiumCA(path, passphrase, caDn, "SHA256WithRSA", "RSA", 2048,null,extensions.createX509ExtensionObj(), dp, new Date(), cal.getTime());
		} catch (CryptoException e) {
			
			throw new CAException(e.getMessage());
		}
	}


	public static SodiumCA createSodiumCa(String path, String passphrase, SSLKey sodiumCaKey,  CertificateRequest certReq,DistributionPoint dp, Date startDate, Date expirationDate) throws CAException{
		return new SodiumCA(path, passphrase, certReq, sodiumCaKey, dp, startDate, expirationDate );
	}

	public String getBindPassword(){
		return bindPassword;
	}


	/**
	 * This method initializes a new cadb file with a CA inside 
	 * @param path the path to create the cadb at
	 * @param passphrase the passphrase to encrypt the database with
	 * @param caDn the subject DN of the CA 
	 * @param signatureAlgo the signature algorithm to be used for signing the CA key/certificate
	 * @param cakeyAlgo the algorithm used to generate the key 
	 * @param keysize the key size of the CA key
	 * @param provider the provider
	 * @param extensions the extensions
	 * @param dp the distribution point
	 * @param startDate the notBefore date
	 * @param expirationDate the notAfter date
	 * @return a valid instance of SodiumCA
	 * @throws com.briritix.ca.CAException
	 */
	public static SodiumCA createSodiumCa(String path, String passphrase, String caDn, String signatureAlgo, String cakeyAlgo, int keysize, String provider,Extensions extensions,DistributionPoint dp,Date startDate, Date expirationDate) throws CAException {
		return new SodiumCA(path, passphrase, caDn, signatureAlgo, cakeyAlgo, keysize, provider, extensions, dp, startDate, expirationDate);
	}

	/**
	 * This method opens a given cadb file and if available with a given passphrase, instanciates a SodiumCA instance on it
	 * @param path the path of the cadb to load
	 * @param passphrase the passphrase to decrypt the cadb with 
	 * @return a valid SodiumCA instance
	 * @throws com.briritix.ca.CAException
	 * @throws KeyDecryptException if the passphrase doesn't decrypt the database
	 */
	public static SodiumCA openSodiumCa(String path, String passphrase) throws CAException, KeyDecryptException{
		return new SodiumCA(path, passphrase);
	}

	/**
	 * Sets the directory Connection details for the instance and clears the current CA entry and bind password.
	 * @param addr The address of the directory
	 * @param dn The DN to bind to the directory with
	 */
	public void setDirectoryDetails( BindProfileAddress addr, DN dn){
		this.bindAddr = addr;
		this.bindDn = dn;
		this.caEntry = null;
		bindPassword = null;
		this.setState();

	}



	/**
	 * Connects this CA to a repository institution 
	 * @param bindPassword the password to be used to perform a Bind Operation to the repository
	 * @throws com.briritix.ca.CADirOperationException
	 */
	public void connect(String bindPassword) throws CADirOperationException{
		if ( bindAddr == null || bindDn == null )
			throw new CADirOperationException("CA has not been configured to work with its Directory Entry");
		this.caEntry = null;
		try {
			if(dirSession != null){
				dirSession.unbind();
				dirSession = null;
			}
			// A null password only drops the old session and the entry, and the finally block then
			// lowers the state to CONFIGURED at most.
			if ( bindPassword == null )
				return;
			this.dirSession = new BriritixDirectorySession(bindAddr.getStringRepresentation());

			this.dirSession.bind(bindDn, bindPassword, null);
			DN subjDn = this.getSubjectDN();
			if( subjDn != null )
				this.caEntry = this.dirSession.readEntry(subjDn, new Selection(SelectionType.ALL_USER_ATTRIBUTES), null);

			// A CA created from a CSR can become active here by picking up its certificate from
			// the directory entry. Without that certificate, the password is kept and the method
			// returns without publishing anything.
			if (ca_state == CA_STATE.AWAITING_CERT){
				if (!lookForCACert()){
					logger.warning("CA cannot be connected to the directory as it is not yet active due to absence of CA Certificate.");
					this.bindPassword = bindPassword;
					return;
				}else{
					// lookForCACert returns true only when isCAEntrySuitable held, so caEntry is
					// non-null here.
					logger.config("Imported the CA certificate from its entry \""+caEntry.getDN()+"\"");
					try{
						generateInitialCRL();
					}catch (CAException e) {
						logger.warning("Error while generating Certificate Revocation List: "+e.getMessage());
					}
				}
			}

			if(caEntry != null){
				if (CAUtils.isPkiCA(caEntry)){
					this.updateCAEntry(new SodiumCADirOp() {

						@Override
						public void done(boolean result) {}
					} );
				}else{
					logger.warning("The entry \""+this.getSubject()+"\" for the CA is not suitable " +
							"to represent CA's entry. Please configure the CA to work with the directory.");
				}
			}else{
				logger.warning("The entry \""+this.getSubject()+"\" for the CA was not found. " +
						"Please configure the CA to work with the directory.");
			}
			this.bindPassword = bindPassword;
		} catch (DSAPIException e) {
			// The password is kept only after a successful bind and read; a directory error clears
			// it.
			this.bindPassword = null;
			throw new CADirOperationException(e.getMessage());
		}finally {
			this.setState();				
		}
	}


	private boolean lookForCACert(){
		if(!isCAEntrySuitable())
			return false;
		try {
			// Takes the first caCertificate value whose key matches the CA key, and drops the CSR,
			// which is not needed once the certificate exists. A value that fails to parse, or a
			// database error, ends the search with false rather than moving on to the next value.
			Iterator<AttributeValue> values = caEntry.getAttribute(DSAttrType.caCertificate).iterator();
			while(values.hasNext()){
				AttributeValue val = values.next();

				SSLCertificate sod_cert = new SSLCertificate(val.getBer());
				if(CryptoUtils.comparePublicKey(sod_cert.getCertificate().getPublicKey(),this.getCAPrivateKey().getPublicKey())){
					this.caComps.setCACertificate(sod_cert);
					this.caComps.setCSR(null);
					this.cadb.updateCAComponents(caComps);
					setState();
					return true;
				}

			}
		} catch (DSAPIException e) {
			return false;
		} catch (CryptoException e) {
			return false;
		} catch (CADBException e) {
			return false;
		}

		return false;
	}

	/**
	 * Generates a new Certificate Revocation List and stores it to the Cadb. 
	 * @param signatureAlgo The signature algotithm to be used for signing
	 * @param thisUpdate the thisUpdate date
	 * @param nextUpdate the nextUpdate date
	 * @param opt the optional CA extensions to be included in the CRL
	 * @return A new instance of CRL.
	 * @throws com.briritix.ca.CAException
	 * @throws com.briritix.ca.CADirOperationException
	 */
	public CertificateRevocationList generateCRL(String signatureAlgo, Date thisUpdate, Date nextUpdate,Collection<OPT_CA_EXTENSIONS> opt) throws CAException, CADirOperationException{
		this.checkState();
		try {
			CertificateRevocationList oldCrl = getCRL();
			// The number stays 0 when there is no previous CRL, when it has no cRLNumber
			// extension, or when that extension cannot be decoded.
			BigInteger crlNumber = BigInteger.valueOf(0);
			if ( oldCrl != null ){
				try {
					byte[] crlnb = CryptoUtils.getExtensionBytes(oldCrl.getX509Extensions(), X509Extension.cRLNumber);
					if ( crlnb != null ){
						crlNumber = DERInteger.getInstance(ASN1Primitive.fromByteArray(crlnb)).getPositiveValue();     

					}
				} catch (IOException e) {
				}

			}
			Map mapOfSpecificOptCaExtension = new EnumMap(CAUtils.OPT_CA_EXTENSIONS.class);
			if(opt != null && !opt.isEmpty()){
				//ISSUING DP
				if ( opt.contains(OPT_CA_EXTENSIONS.ISSUING_DP) && this.caComps.getCrlDp() != null){
					IssuingDistributionPoint issuingDpExt = CAUtils.createIssuingDpExtension(this.caComps.getCrlDp().getDistributionPoint());
					if(issuingDpExt != null){
						mapOfSpecificOptCaExtension.put(OPT_CA_EXTENSIONS.ISSUING_DP, issuingDpExt);
					}
				}
				//AuthInfoAccess of CA to be included in CRLs
				if ( opt.contains(OPT_CA_EXTENSIONS.AUTH_INFO_ACCESS_CRL) ){
					// Only caIssuers access descriptions go into the CRL's AIA extension; without
					// any, the list is null or empty and no extension is expected from it.
					List<AccessDescription> listOfAccesDesc = getAccessDescriptionListForCrl();
					//create a new extension object
					AuthorityInformationAccess authInfo = CAUtils.createAiaFromAccessDescList(listOfAccesDesc);
					if(authInfo != null)
						mapOfSpecificOptCaExtension.put(OPT_CA_EXTENSIONS.AUTH_INFO_ACCESS_CRL, authInfo);
				}
			}
			CertificateRevocationList crl = CAUtils.generateCRL(signatureAlgo, getCACertificate(), new ArrayList<RevocationInfo>(this.cadb.getRevocationInfo().values()), thisUpdate, nextUpdate, getCAPrivateKey(),mapOfSpecificOptCaExtension,crlNumber );
			caComps.setCRL(crl);
			cadb.updateCAComponents(caComps);
			// The CRL is published only when connected; otherwise it is only stored in the cadb.
			if (this.getCa_state() == CA_STATE.CONNECTED){
				updateCAEntry(new SodiumCADirOp() {

					@Override
					public void done(boolean result) {}
				} );
			}
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"CRL generated successfully for the ca "+ getSubject()});
			return crl;
		} catch (CADBException e) {
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_error"}, new String[]{"Error while generating CRL:"+e.getMessage()});
			throw new CAException(e.getMessage());
		}
	}

	/**
	 * Generates a new Certificate Signing Request and stores it to the Cadb.
	 * @param subjectDN the Subject's DN for the CSR
	 * @param extensions the extensions to be included in the CSR
	 * @return the new CSR 
	 * @throws com.briritix.ca.CAException
	 */
	public CertificateRequest generateCSR(String subjectDN, com.briritix.crypto.x509.Extensions extensions) throws CAException {

		try {
			CertificateRequest cert = generateCertificateRequest(subjectDN,extensions);
			caComps.setCSR(cert);
			cadb.updateCAComponents(caComps);
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"CSR generated successfully for the ca "+ getSubject()});
			return cert;
		}catch (CryptoException e) {
			throw new CAException((" Error while generating Certificate Request.\n"+e.getMessage()));
		} catch (CADBException e) {
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_error"}, new String[]{"Error while generating CSR for the CA:"+e.getMessage()});
			throw new CAException(e.getMessage());
		}


	}	/**
	 * Returns the set of all valid certificates which have not yet been revoked and within its validity period
	 * @return a Set containing all active certificates of this CA
	 */
	public Set<SSLCertificate> getActiveCertificates(){
		Set<SSLCertificate> activeSet = new HashSet<SSLCertificate>();
		// Validity is checked at call time, so a certificate can leave this set without any change
		// to the CA.
		for ( SSLCertificate cert : notRevokedSet ){
			if( cert != null ){
				try {
					cert.checkValidity();
					activeSet.add(cert);
				} catch (CertificateExpiredException e) {
				}catch (CertificateNotYetValidException e) {

				}
			}
		}

		return activeSet;
	}

	/**
	 * Retrieves the self signed certificate of the ca
	 * @return The certificate of the CA
	 */
	public SSLCertificate getCACertificate(){
		return this.caComps.getCACertificate();
	}

	
	public List<AccessDescription> getAccessDescriptionList(){
		AuthorityInformationAccess aia = caComps.getAuthorityInformationAccess();
		if(aia != null && aia.getAccessDescriptions()!= null){
			List<AccessDescription> listOfAccessDesc = new ArrayList<AccessDescription> ();
			listOfAccessDesc.addAll(Arrays.asList(aia.getAccessDescriptions()));
			return listOfAccessDesc;
		}
		return null;
	}

	public List<AccessDescription> getAccessDescriptionListForCrl(){
		// Returns null when the CA has no AIA, and an empty list when it has AIA but no caIssuers
		// entries.
		List<AccessDescription> listOfAccesDesc = getAccessDescriptionList();
		if ( listOfAccesDesc == null || listOfAccesDesc.isEmpty() )
			return null;
		List<AccessDescription> listToReturn = new ArrayList<AccessDescription>();
		for ( AccessDescription desc : listOfAccesDesc ){
			if ( desc.getAccessMethod().equals(AccessDescription.id_ad_caIssuers))
				listToReturn.add(desc);
		}
		return listToReturn;
	}

	public void setAccessDescriptionList(List<AccessDescription> listOfAccesDesc) throws CAException{
		AuthorityInformationAccess aia = CAUtils.createAiaFromAccessDescList(listOfAccesDesc);
		try {
			this.caComps.setAuthorityInformationAccess(aia);
			this.cadb.updateCAComponents(caComps);

		} catch (CADBException e) {
			throw new CAException(e.getMessage());
		}
	}

	
	/**
	 * Retrieves the CA Certificate Request
	 * @return the CA certificate request if there is one available, null otherwise
	 */
	public CertificateRequest getCaCsr(){
		return this.caComps.getCSR();
	}



	/**
	 * Retrieves the CA private key
	 * @return The key of the CA
	 */
	public SSLKey getCAPrivateKey(){
		return this.caKey;
	}

	/**
	 * Retrieves the current Certificate Revocation List
	 * @return The CRL of the CA
	 */
	public CertificateRevocationList getCRL(){
		return this.caComps.getCRL();
	}

	/**
	 * Get the CSR for generating the CA Certificate or null if none exists.
	 */
	public CertificateRequest getCSR(){
		return this.caComps.getCSR();
	}

	/**
	 * Retrieves all issued certificates since creation of this CA
	 * @return the list of all certificates
	 */
	public List<SSLCertificate> getIssuedCertificates(){
		return new ArrayList<SSLCertificate>(this.cadb.getIssuedCertificates().values());
	}

	/**
	 * Retrieves the revocation information since creation of this CA
	 * @return the list certificates' revocation info
	 */
	public Map<BigInteger /* Certificate Serial */, RevocationInfo> getRevocationInfo(){
		return this.cadb.getRevocationInfo();
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect this CA.
	 */
	public List<SSLCertificate> getRevokedCertificates(){
		return this.revokedCertificates;
	}


	/**
	 * Determines whether a Certificate is revoked.
	 * @param serialNumber The serial Number of the certificate to search
	 * @return true is certificate is revoked, false otherwise.
	 */
	public boolean isRevoked(BigInteger serialNumber) {
		// Checks the cadb revocation info rather than the in-memory revoked list.
		if( this.cadb.getRevocationInfo().keySet().contains(serialNumber))
			return true;
		return false;
	}

	/**
	 * Revokes a Certificate. The certificate is added to the Certificate Revocation List only on generating a new CRL.
	 * @param cert the certificate to be revoked
	 * @throws com.briritix.ca.CAException
	 */
	public void revokeCertificate(SSLCertificate cert, CryptoUtils.REVOKE_REASON revocationReason) throws CAException{
		this.checkState();
		// A null certificate and one already in the revoked list both end in the same "already
		// revoked" exception. The new revocation reaches a CRL only when generateCRL is next run.
		if(cert != null && !this.revokedCertificates.contains(cert) ){
			cadb.addToRevokedCertificate(cert.getSerialNumber(), revocationReason);
			notRevokedSet.remove(cert);
			this.revokedCertificates.add(cert);
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"Certificate with serial " + cert.getSerialNumber() + " revoked"} );
		}else{
			throw new FileCADBException("Certificate already Revoked");
		}
	}


	/**
	 * Sets the passphrase used for encrypting the cadb and its identities
	 * @param oldPassphrase the present passphrase
	 * @param newPassphrase the new passphrase
	 * @throws com.briritix.ca.CAException
	 * @throws KeyDecryptException
	 */
	public void setPassPhrase(String oldPassphrase,String newPassphrase) throws com.briritix.ca.CAException, KeyDecryptException{

		try{
			// The old passphrase is proved by decrypting the CA key before anything is
			// re-encrypted, so a wrong passphrase leaves the stored identities as they were.
			this.cadb.getCAKey(oldPassphrase);
		}catch (KeyDecryptException e) {
			throw new KeyDecryptException("The old passphrase is not correct");
		}

		cadb.reEncryptIdentities(oldPassphrase, newPassphrase);
		dbPassphrase = newPassphrase;
		MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"Passphrase modified for the CA " + getSubject()});
	}

	/**
	 * Signs a Certificate Signing Request with this Sodium Certificate Authority
	 * @param requestToSign The Certificate Signing request
	 * @param notBefore the notBefore Validity date of the certificate
	 * @param notAfter the notAfter Validity date of the certificate
	 * @throws com.briritix.ca.CAException
	 * @return SSLCertificate
	 */
	public SSLCertificate signCSR(CertificateRequest requestToSign, Date notBefore, Date notAfter) throws com.briritix.ca.CAException{

		checkState();
		try {
			String signatureAlgo = this.getCACertificate().getSignatureAlgo();
			String signKeyAlgo = this.getCAPrivateKey().getAlgorithm();
			// Keeps the CA certificate's own signature algorithm when the CA key algorithm
			// supports it, and otherwise falls back to the first algorithm listed as supported for
			// that key algorithm.
			List<String> listOfSupportedSignAlgo= CryptoUtils.getSupportedSignatureAlgorithms(signKeyAlgo);
			if( !listOfSupportedSignAlgo.contains(signatureAlgo))
				signatureAlgo = listOfSupportedSignAlgo.get(0);
			
			SSLCertificate certToReturn = generateCertificate(requestToSign.getSubjectDN(), requestToSign.getPublicKey(), requestToSign.getX509ExtensionsFromCsr(),signatureAlgo, notBefore, notAfter);
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"Certificate with serial "+certToReturn.getSerialNumber() + " has been issued" +" for the csr"+ 
					(requestToSign.getExtensions()==null? "."	: " with subjectkeyidentifier "+requestToSign.getExtensions().getExtension(EXTENSION_OID.SUBJECT_KEY_IDENTIFIER))});
			return certToReturn;
		}catch (CADBException e) {
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_error"}, new String[]{"Error adding Certificate to cadb for "+requestToSign.getSubjectDN()+" : "+e.getMessage()});
			throw new com.briritix.ca.CAException("Error adding Certificate to cadb for "+requestToSign.getSubjectDN()+" : "+e.getMessage());
		} 
		catch (CryptoException e) {
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_error"}, new String[]{"Error while getting public key from the CSR "+requestToSign.getSubjectDN()+" : "+e.getMessage()});
			throw new com.briritix.ca.CAException("Error while getting public key from the CSR "+requestToSign.getSubjectDN()+" : "+e.getMessage());
		}

	}

	/**
	 * Generates a Certificate based on the given arguments and stores it in the cadb
	 * @param subjectDN the Certificate subject Dn
	 * @param publicKey the Certificate public Key
	 * @param X509Extensions the Certificate extensions
	 * @param signatureAlgo the signature algorithm used to sign the certificate
	 * @param notBefore the notBefore Validity date of the certificate
	 * @param notAfter the notAfter Validity date of the certificate
	 * @throws com.briritix.ca.CAException
	 * @return SSLCertificate
	 */
	public SSLCertificate generateCertificate(String subjectDN, PublicKey publicKey, Extensions X509Extensions, String signatureAlgo, Date notBefore, Date notAfter) throws com.briritix.ca.CAException{
		checkState();

		try {
			SSLCertificate cert = CAUtils.generateCertificate(subjectDN, publicKey, X509Extensions, signatureAlgo, this.getCACertificate(), this.getCAPrivateKey(),notBefore,notAfter);
			issueCert(cert);
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"Certificate with serial "+cert.getSerialNumber() + " has been issued" +" with subject "+
					subjectDN});
			return cert;
		}catch (CADBException e) {
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_error"}, new String[]{"Error adding Certificate to cadb for "+subjectDN+" : "+e.getMessage()});
			throw new com.briritix.ca.CAException("Error adding Certificate to cadb for "+subjectDN+" : "+e.getMessage());
		} 


	}	
	
	/**
	 * Splits the stored issued certificates into revoked and not revoked, using their serial
	 * numbers as keys into the revocation info. Run once when an existing cadb is opened.
	 */
	private void createRevokedCertsList(){
		Map<BigInteger,RevocationInfo> map = this.cadb.getRevocationInfo();
		Iterator<BigInteger> it = this.cadb.getIssuedCertificates().keySet().iterator();
		while (it.hasNext()){
			BigInteger serial = it.next();
			SSLCertificate cert = this.cadb.getIssuedCertificates().get(serial);
			if (map.containsKey(serial))
				this.revokedCertificates.add(cert);
			else
				this.notRevokedSet.add(cert);
		}
	}

	/**
	 * The cadb write comes first, so a failed write leaves the in-memory list unchanged.
	 */
	private void issueCert(SSLCertificate cert) throws CADBException{
		cadb.addIssuedCertificate(cert);
		notRevokedSet.add(cert);
	}

	private CertificateRequest generateCertificateRequest(String dn,com.briritix.crypto.x509.Extensions X509Extensions) throws CryptoException{
		CsrGenerator gen = new CsrGenerator(dn,X509Extensions);
		gen.generateCertificateRequest(caKey);
		return gen.getCertificateRequest();
	}	
	

	/**
	 * Imports a CA Certificate into the CA. The public key of the certificate must match the CA key.
	 * @param certToImport the certificate of the CA to be imported
	 * @throws com.briritix.ca.CAException
	 * @throws CADirOperationException 
	 */
	public void importCACertificate(SSLCertificate certToImport) throws com.briritix.ca.CAException, CADirOperationException{
		PublicKey keyFromCA = this.caKey.getPublicKey();
		if(CryptoUtils.comparePublicKey(certToImport.getCertificate().getPublicKey(),keyFromCA)){
			this.caComps.setCACertificate(certToImport);
			this.caComps.setCSR(null);
			this.cadb.updateCAComponents(caComps);
			setState();
			// In CONFIGURED state the stored bind password is reused; if none was stored, connect
			// only drops the session.
			if (this.getCa_state() == CA_STATE.CONFIGURED){
				this.connect(bindPassword);
			}else if (this.getCa_state() == CA_STATE.CONNECTED){
				updateCAEntry(new SodiumCADirOp() {

					@Override
					public void done(boolean result) {}
				} );
			}
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_success"}, new String[]{"Imported certificate for the CA "+ getSubject() + " successfully."});
			// Runs after publishing, and generateCRL publishes the new CRL itself when the CA is
			// connected. It does nothing if a CRL already exists.
			generateInitialCRL();
		}else{
			MessageFacility.audit(SODIUMCA_AUDIT_TYPE, new String[]{"ca_error"}, new String[]{"Error importing certificate with subject "+certToImport.getSubjectDN()+" and issuer "+certToImport.getIssuerDN() + " because public key does not match the key of this CA"});
			throw new com.briritix.ca.CAException("Public Key of the Certificate does not match with the CA key.\n");
		}

	}
	
	private void generateInitialCRL() throws com.briritix.ca.CAException, CADirOperationException{
		if(getCRL() != null)
			return;
		List<OPT_CA_EXTENSIONS> listOfOptCAExt = new ArrayList<OPT_CA_EXTENSIONS>();
		listOfOptCAExt.add(OPT_CA_EXTENSIONS.ISSUING_DP);
		listOfOptCAExt.add(OPT_CA_EXTENSIONS.AUTH_INFO_ACCESS_CRL);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 1);
		// The algorithm name is built from the key algorithm, e.g. an "rsa" key gives
		// "SHA256WITHRSA". nextUpdate is one year after thisUpdate.
		generateCRL("SHA256WITH"+this.caKey.getAlgorithm().toUpperCase(), new Date(), cal.getTime(), listOfOptCAExt);

	}

	/**
	 * Retrieves the subject of this CA. If a CA certificate exists, the CA subject is the subject of this CA certificate,
	 * otherwise it is the DN given in the CSR for generating the CA certificate, or "None" if neither is available.
	 */
	public String getSubject(){

		// Order of preference: the certificate subject, then the CSR subject, then "None".
		return (this.getCACertificate() == null ?
				(this.getCSR() == null ? "None" :  (this.getCSR().getSubjectDN() == null?"None" : this.getCSR().getSubjectDN())) : this.getCACertificate().getSubjectDN());

	}

	/**
	 * Retrieves the DN of this SodiumCA
	 * @return the DN of this SodiumCA object. Null if there is no subject available(if either no CA cert is available nor a csr is available for ca cert generation )
	 */
	public DN getSubjectDN(){
		String subject = getSubject();
		 // The parsed DN is cached and rebuilt only when the subject string changes. If parsing
		 // fails, the string is still recorded, so the old DN is returned and the same string is
		 // not parsed again.
		 if (subject != null &&  !(BriritixUtil.checkEqualsWhenNull(subject,subjectStr))){
			 try {
				subjectStr = subject;
				subjectDNOfSodiumCa = new DN(subjectStr);
			} catch (DSAPIException e) {
			}
		 }
		 
		 return subjectDNOfSodiumCa;
	}
	
	/**
	 * Determines if the given subject belongs to this CA
	 * @param subjectDn the subject of which needs to be checked
	 * @return true if this subject belongs to this CA, false otherwise
	 */
	public boolean isTheSubjectSameAsThisCA(String subjectDn) {
	  // A subject that cannot be parsed as a DN counts as not matching.
	  DN subjectDN = null;
	try {
		subjectDN = new DN(subjectDn);
		return subjectDN.equals(this.getSubjectDN());
	} catch (DSAPIException e) {
	}
	  return false;
	}

	/**
	 * Retrieves the state of CA
	 * @return the state of this CA
	 */
	public CA_STATE getCa_state(){
		return this.ca_state;
	}

	/**
	 * Retrieves an issued certificate from the CAdb
	 * @param hexSerial the serial of the required certificate
	 * @return the required Certificate, or null if none corresponding found
	 */
	public SSLCertificate  retrieveCertificate(String hexSerial){
		return retrieveCertificate(CAUtils.convertHexStringToBigInteger(hexSerial));
	}

	/**
	 * Retrieves an issued certificate from the CAdb
	 * @param certSerial the serial of the required certificate
	 * @return the required Certificate, or null if none corresponding found
	 */
	public SSLCertificate  retrieveCertificate(BigInteger certSerial){
		return this.cadb.getIssuedCertificates().get(certSerial);
	}
	


	/**
	 * Set the Running CA's distribution point
	 * @param newdp New Distribution point
	 * @throws com.briritix.ca.CAException 
	 */
	public void updateCrlDp(DistributionPoint newdp) throws CAException{
		try {
			this.caComps.setCrlDp(newdp);
			this.cadb.updateCAComponents(caComps);
		} catch (CADBException e) {
			throw new CAException(e.getMessage());
		}
	}

	/**
	 * Get the Running CA's distribution point
	 * @return the current distribution point
	 */
	public DistributionPoint getCrlDp(){
		return this.caComps.getCrlDp();
	}

	/**
	 * Determines whether this SodiumCA is password protected or not
	 * @return true if it is protected, false otherwise
	 */
	public boolean isPasswordProtected(){
		// Both a null and an empty passphrase count as unprotected.
		return this.dbPassphrase != null && this.dbPassphrase.length() != 0;
	}
	

	public void savePrivateKey(SSLCertificate issuedCert, SSLKey key) throws CADBException{
		try {
			// The key is encrypted with the current database passphrase.
			this.cadb.writeKeyForCert(issuedCert, key, this.dbPassphrase);
		} catch (CADBException e) {
			throw new CADBException(e.getMessage());
		}
	}

	
	public Entry getCaEntry(){
		return this.caEntry;
	}
	
	
	public BindProfileAddress getCaDirBindAddress(){
		return this.bindAddr;
	}
	
	
	public DN getCaBindDn(){
		return this.bindDn;
	}
	
	/**
	 * Needs an open directory session; if the subject DN cannot be worked out, the previous entry
	 * is returned unchanged.
	 */
	public Entry refreshCaEntry() throws CADirOperationException{
		try{
			DN subjDn = this.getSubjectDN();
			if( subjDn != null )
				this.caEntry = this.dirSession.readEntry(subjDn, new Selection(SelectionType.ALL_USER_ATTRIBUTES), null);
		}catch (DSAPIException e) {
			throw new CADirOperationException("Error while reading the CA's Entry:" +e.getMessage());
		}
		return this.caEntry;
		
	}
	
	/**
	 * The entry is re-read and updated in a background task, so this returns before the directory
	 * is changed; completion is signalled only through caop.
	 */
	public void updateCAEntry(final SodiumCADirOp caop){
		   
			BackgroundTask.start(new BackgroundTask("Updating CA's Entry") {				
				@Override
				public void background() throws Exception {
					caEntry = refreshCaEntry();
					if(caEntry == null){
						logger.warning("The entry \""+getSubject()+"\" for the CA was not found. " +
						"Please configure the CA to work with the directory.");
						return;
					}
					if (!CAUtils.isPkiCA(caEntry)){
						logger.warning("The entry \""+getSubject()+"\" for the CA is not suitable " +
						"to represent CA's entry. Please configure the CA to work with the directory.");
						return;
					}
					// Both flags start true, so a missing attribute, a multi-valued attribute or a
					// value that cannot be parsed all count as changed and lead to a full
					// replacement.
					boolean caCertChanged = true, crlChanged = true;
					String addedStr = "";				
					byte[] caCertBer = null, crlBer = null;
					try {
						caCertBer = (getCACertificate() == null ? null : getCACertificate().getDERBytes());
					} catch (CryptoException e) {
					}
					crlBer = (getCRL() == null ? null : getCRL().getDERBytes());
					ModifyEntry operation = new ModifyEntry(caEntry.getDN());
					Attribute certAttrToDelete = new Attribute(DSAttrType.caCertificate);
					Attribute crlAttrToDelete = new Attribute(DSAttrType.certificateRevocationList);
					try {
						Attribute att = caEntry.getAttribute(DSAttrType.caCertificate);
						// Only a single stored value is compared with the local copy; with two or
						// more values, all are deleted and the local one is written back alone.
						if (att.getValueCount() == 1){
							SSLCertificate attCert;
							try {
								attCert = new SSLCertificate(att.getValue(0).getBer());
								caCertChanged = !BriritixUtil.checkEqualsWhenNull(attCert, getCACertificate());
							} catch (CryptoException e) {
							}

						}
						if(caCertChanged){
							Iterator<AttributeValue> values = att.iterator();
							while (values.hasNext()){
								byte[] value = values.next().getBer();
								certAttrToDelete.addValue(new AttributeValue(value, DSAttrType.caCertificate, true));
								try {
									SSLCertificate cert = new SSLCertificate(value);
									// Values carrying a key other than the CA key are only logged;
									// they are deleted along with the rest.
									if(!CryptoUtils.comparePublicKey(cert.getCertificate().getPublicKey(), getCAPrivateKey().getPublicKey()))
										logger.warning("Incorrect Certificate \""+cert+"\" will be removed from the CA Entry \""+caEntry.getDN()+"\"" );
								} catch (CryptoException e) {
								}
							}
							operation.deleteAttribute(certAttrToDelete);
						}
					} catch (NoSuchAttributeException e1) {}

					try {
						Attribute att = caEntry.getAttribute(DSAttrType.certificateRevocationList);
						if (att.getValueCount() == 1){
							try {
								CertificateRevocationList attCRL = new CertificateRevocationList(att.getValue(0).getBer());
								crlChanged = !BriritixUtil.checkEqualsWhenNull(attCRL, getCRL());
							} catch (CryptoException e) {
							}

						}
						if(crlChanged){
							Iterator<AttributeValue> values = att.iterator();
							while (values.hasNext()){
								byte[] value = values.next().getBer();
								crlAttrToDelete.addValue(new AttributeValue(value, DSAttrType.certificateRevocationList, true));
								try {
									CertificateRevocationList crl = new CertificateRevocationList(value);
									 // A stored CRL that does not verify under the CA key is only
									 // logged; it is deleted along with the rest.
									 if(!crl.verifyCRL(getCAPrivateKey().getPublicKey()))
										logger.warning("Incorrect CRL \""+crl+"\" will be removed from the CA Entry \""+caEntry.getDN()+"\"" );
								} catch (CryptoException e) {
								}
							}
							operation.deleteAttribute(crlAttrToDelete);
						}
					} catch (NoSuchAttributeException e1) {}

					if(crlChanged || caCertChanged){
						// When the local value is null, the stored values are still deleted and
						// nothing is added in their place.
						if(caCertBer != null && caCertChanged){
							Attribute att = new Attribute(DSAttrType.caCertificate);
							att.addValue(new AttributeValue(caCertBer, DSAttrType.caCertificate, true));
							operation.addAttribute(att);
							addedStr = addedStr+"CA Certificate" ;
						}
						if(crlBer != null && crlChanged){
							Attribute att = new Attribute(DSAttrType.certificateRevocationList);
							att.addValue(new AttributeValue(crlBer, DSAttrType.certificateRevocationList, true));
							operation.addAttribute(att);
							addedStr = addedStr+( addedStr.length() == 0 ? "CRL" : " and CRL");
						}
						// done with the checks. Now we can publish
						modifyCaEntry(operation);
						if(addedStr.length() != 0)
							logger.log(Level.CONFIG, addedStr + " published to the CA's Entry \"" + getSubject()+"\"");
					}

					// update Cross Certificates
					updateCrossCertificates();
				}
				
				@Override
				public void foreground() throws Exception {
					caop.done(true);
				}
				
				@Override
				public boolean exception(Exception e) {
					// Directory errors are logged and reported as handled; any other exception is
					// left to the task framework. The callback gets false in both cases and true
					// only from foreground after a complete run.
					if(DSAPIException.class.isAssignableFrom(e.getClass()) || CADirOperationException.class.isAssignableFrom(e.getClass())){
						logger.log(Level.WARNING, e.getMessage());
						caop.done(false);
						return true;
					}
					caop.done(false);
					return false;
				}
			});
		
	}
	
	public void modifyCaEntry( ModifyEntry operation) throws CADirOperationException {
		if( caEntry == null || dirSession == null)
			return;
		// An operation with no changes is not sent, so updateCAEntry can always call this when a
		// flag is set.
		if (!operation.getChangeIterator().hasNext())
			return;
		try{
			// After a successful modify the entry is re-read so caEntry matches what the directory
			// now holds.
			dirSession.apply(operation, null);
			DN subjDn = this.getSubjectDN();
			if( subjDn != null )
				this.caEntry = this.dirSession.readEntry(subjDn, new Selection(SelectionType.ALL_USER_ATTRIBUTES), null);
		}catch (DSAPIException e) {
			throw new CADirOperationException("Modify Error on the CA's entry: "+ e.getMessage());
		}
	}
	
	public BriritixDirectorySession getDirSession(){
		return this.dirSession;
	}

	/**
	 * Clearing the entry and recomputing the state lowers CONNECTED to CONFIGURED.
	 */
	public void disconnect() {
		if(dirSession != null){
			this.dirSession.unbind();
			this.dirSession = null;
			this.caEntry = null;
			this.setState();
		}
	}
	
	
	/**
	 * Looks for cross certificate pairs that this CA issued but whose reverse half is missing or
	 * fails signature checks, and tries to complete each one from the subject CA's own entry.
	 * Pairs that cannot be parsed and directory errors on one value are skipped, so one bad value
	 * does not stop the rest.
	 */
	private void updateCrossCertificates(){
		if(this.caEntry == null )
			return;
		Attribute att;
		try{
			att = this.caEntry.getAttribute(DSAttrType.crossCertificatePair);
		}catch (NoSuchAttributeException e) {
			return;
		}
		
		for ( int i=0 ; i < att.getValueCount() ; i++){

			try {
				
					AttributeValue crossCertVal = att.getValue(i);
					CertificatePair crossCertPair;
					try {
						crossCertPair = new CertificatePair(crossCertVal.getBer());
					} catch (CryptoException e) {
						continue;
					}
					SSLCertificate forward = crossCertPair.getIssuedByThisCA();
					SSLCertificate reverse = crossCertPair.getIssuedToThisCA();
					if (forward != null ){
						if(reverse ==  null || !crossCertPair.issuedBySignatureMatches() || !crossCertPair.issuedToSignatureMatches() ){
							DN forwardCertDN = new DN(forward.getSubjectDN());
							Selection userCertSelection = new Selection();
							userCertSelection.selectAttributeType(DSAttrType.crossCertificatePair);
							Entry resultEntry = this.getDirSession().readEntry(forwardCertDN, userCertSelection, null);
							if(resultEntry != null){
								//update this CA Entry
								receiveCrossCert(resultEntry);
							}
						}
					}
			} catch (DSAPIException e) {
			}
		}
	}

	/**
	 * Puts the certificatePair issuedBy[null|root] in the CA entry.
	 * @param caEntry the CA Entry from the same domain
	 * @return true if the CA entry was updated with the cross certificate pair, false otherwise
	 */
	private boolean receiveCrossCert(Entry caEntry){
		// The parameter is the other CA's entry and hides the caEntry field; this CA's own entry
		// is read through getCaEntry below. The old pair and its replacement go into one modify
		// operation, so the directory never holds both or neither.
		SSLCertificate caReceivingCert = null, caSendingCert = null;
		SSLCertificate receivedCert =null;

		Entry signingCAEntry = this.getCaEntry();
		if (signingCAEntry == null)
			return false;
		ModifyEntry entryModifyOp = new ModifyEntry(signingCAEntry.getDN());
		Attribute att;
		try {
			att = signingCAEntry.getAttribute(DSAttrType.crossCertificatePair);
		} catch (NoSuchAttributeException e) {
			return false;
		}
		Iterator<AttributeValue> values = att.iterator();
		while(values.hasNext()){
			AttributeValue val = values.next();
			try {
				CertificatePair cpairMiddle = new CertificatePair(val.getBer());
				SSLCertificate issuedCert = cpairMiddle.getIssuedByThisCA();
				if(issuedCert  == null)
					//ignore this
					continue;
				else if(new DN(issuedCert.getSubjectDN()).equals(caEntry.getDN())){
					receivedCert = issuedCert;
					caReceivingCert = cpairMiddle.getIssuedToThisCA();
					Attribute oldAtt = new Attribute(DSAttrType.crossCertificatePair);
					oldAtt.addValue(val);
					entryModifyOp.deleteAttribute(oldAtt);
					//we got the receiving cross cert pair.
				}
			} catch (CryptoException e) {
			} catch (BadDNException e) {
			} catch (BadSyntaxException e) {
				// A syntax error ends the scan of this CA's pairs, while unparseable pairs and bad
				// DNs only skip that value.
				break;
			}
		}
		if(receivedCert == null)
			return false;
		Attribute otherCaAtt;
		try {
			otherCaAtt = caEntry.getAttribute(DSAttrType.crossCertificatePair);
		} catch (NoSuchAttributeException e) {
			return false;
		}
		Iterator<AttributeValue> otherCaValues = otherCaAtt.iterator();
		while(otherCaValues.hasNext()){
			AttributeValue val = otherCaValues.next();
			try {
				CertificatePair cpairMiddle = new CertificatePair(val.getBer());
				SSLCertificate issuedCert = cpairMiddle.getIssuedByThisCA();
				if(issuedCert == null)
					continue;
				//if the cert is for me
				if(isTheSubjectSameAsThisCA(issuedCert.getSubjectDN()) && CryptoUtils.comparePublicKey(issuedCert.getCertificate().getPublicKey(), this.getCAPrivateKey().getPublicKey())){
					// and that the same issued cert is signing the received cert
					if(issuedCert.verifyCert(receivedCert.getCertificate().getPublicKey())){
						caSendingCert = issuedCert;
					}
				}
			} catch (CryptoException e) {
			}

		}
		if(caSendingCert == null){
			//ignore this
			return false;
		}
		//if ca cert is present at both ends , then its a different domain cert so just ignore this.
		if(caReceivingCert != null){
			return false;
		}

		//at this stage I need to create the cross cert Pair for the ca and add it.
		try {
			CertificatePair pairToAdd = new CertificatePair(caSendingCert, receivedCert);
			AttributeValue attval = new AttributeValue(pairToAdd.getDERBytes(), DSAttrType.crossCertificatePair, true);
			Attribute attrToAdd = new Attribute(DSAttrType.crossCertificatePair);
			attrToAdd.addValue(attval);
			entryModifyOp.addAttribute(attrToAdd);
			modifyCaEntry(entryModifyOp);
			logger.warning("Updated Cross Certificate issued By " + caEntry.getDN());
			return true;
		} catch (DSAPIException e) {
		} catch (CADirOperationException e) {
		}
		return false;
	}

	/**
	 * True only for an entry that has been read and has the PKI CA form.
	 */
	public boolean isCAEntrySuitable() {
		return ((caEntry != null) && CAUtils.isPkiCA(caEntry));
	}
	
	/**
	 * Check if the certificate has been issued by the SodiumCA.
	 * @param cert 
	 * @return true or false
	 */
	public boolean isCertIssuedByMe(SSLCertificate cert) {
		return cadb.isCertIssuedByThisCa(cert);
	}
}
