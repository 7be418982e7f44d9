/*
 * Keeps a certificate authority's state as plain files in one directory: the CA key, the CA
 * certificate as PEM and DER, the CSR, the CRL, CRL distribution point properties, AIA DER, one
 * PEM per issued certificate and per stored key, and line-based index files of issued and revoked
 * serials. Instances come only from the static factories. These either create empty index files in
 * a directory holding none of them, or check an existing directory, test the CA key passphrase and
 * load the CA components. Both paths then rebuild the inherited issued map and revocation map from
 * the index files, and later additions write to disk and to those maps together. Component updates
 * compare each part with the cached CAComponents and rewrite or delete only the files whose part
 * changed.
 */
package com.briritix.ca.cadb;

import com.briritix.ca.CAUtils;
import com.briritix.ca.KeyDecryptException;
import com.briritix.ca.RevocationInfo;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.RDN;
import com.briritix.logging.MessageFacility;
import com.briritix.util.BriritixUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;

public class FileBasedDB extends CADB {
	
	/**
	 * Property keys in crl_dps.txt for the reason flags, the CRL issuer directory name and the
	 * name relative to the CRL issuer; full names are stored under CAUtils.FULLNAME_TYPE constant
	 * names instead.
	 */
	private static final String KEY_CRL_ISSUER_RELATIVE_NAME = "CRL_ISSUER_RELATIVE_NAME";
	
	private static final String KEY_CRL_ISSUER = "CRL_ISSUER";
	
	private static final String KEY_REASONS = "REASONS";
	
	private static final String caKeyFileName = "ca_pkey.pem";
	
	/**
	 * Base name without extension: the CA certificate is written as ca_certificate.pem plus a DER
	 * copy ca_certificate.crt, and reads try the pem name first.
	 */
	private static final String caCertificateFileName = "ca_certificate." ;
	
	private static final String caCsrFileName = "ca_csr.pem";
	
	private static final String caCrlFileName = "ca_crl.pem";

	/**
	 * Issued certificates live in cert_<hex serial>.pem and their keys in pkey_<hex serial>.pem,
	 * with the hex text from CAUtils.convertBigIntegerToHexString.
	 */
	private static final String cert_file_prefix = "cert_";
	
	private static final String pkey_file_prefix = "pkey_";
	
	private static String dateFormatString = "yyyy.MM.dd.HH.mm.ss";
	
	/**
	 * One formatter per instance, used both to write revocation dates into revokedInfo.txt and to
	 * parse them back at load, so the two always agree on the year-to-second dotted pattern.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat (dateFormatString);
	
	
	/**
	 * One hex serial per line, each naming a cert_ file; read at every open to rebuild issuedSet.
	 */
	private static final String issuedFileName = "issued.txt" ;
	
	private static final String pem_suffix = "pem";
	
	/**
	 * revoked.txt only ever receives bare serials; revokedInfo.txt receives
	 * "serial;reasonCode;date" lines and is the only one of the two read back at load.
	 */
	private static final String revokedFileName = "revoked.txt" ;
	
	private static final String revokedInfoFileName = "revokedInfo.txt" ;
	
	
	/**
	 * Normally a Properties file written by updateCrlDP; when none of its keys are recognised, its
	 * first raw line is taken as a CRL URI.
	 */
	private static final String crlDpsFileName = "crl_dps.txt";
	
		
	/**
	 * Raw DER encoding of the AuthorityInformationAccess, rewritten whole on each change.
	 */
	private static final String aiaFileName = "aia.der";
	
	/**
	 * Ends with a separator, so plain concatenation such as cadbDirectory + caKeyFileName yields a
	 * path inside the directory.
	 */
	private String cadbDirectory; 
	
	private File issuedFile; 
	
	private File crlDpsFile;
	
	private File revokedFile;
	
	private File revokedInfoFile ;
	
	private File aiaFile;
	
	
	
	private FileBasedDB (String fileDBDirectory , String passphrase , boolean init) throws FileCADBException, KeyDecryptException {
		
		cadbDirectory = fileDBDirectory + File.separator;
	
		revokedFile = new File (cadbDirectory , revokedFileName );
		crlDpsFile = new File (cadbDirectory , crlDpsFileName );
		aiaFile = new File (cadbDirectory , aiaFileName);
		revokedInfoFile = new File (cadbDirectory , revokedInfoFileName);
		
		issuedFile = new File (cadbDirectory , issuedFileName );
		// Opening path: check that the required files exist, make sure revokedInfo.txt is present,
		// prove the CA key can be decrypted, then load the CA components.
		if (!init) {
			
			ensureCadbIsValid(cadbDirectory);
			
			// A database lacking revokedInfo.txt gets one copied from revoked.txt; its lines hold
			// only serials, which parseRevokedInfoCertificates accepts with reason unspecified and
			// the load time as revocation date.
			if (!revokedInfoFile.exists()) {
				
				try {
					BriritixUtil.copyFile(revokedFile.getAbsolutePath() , revokedInfoFile.getAbsolutePath() , false);
				} catch (IOException e) {
					
					throw new FileCADBException ("Unable to create revokedInfo.txt for storing revoked Information");
				}
				
			}
			// The key is read only to prove the passphrase works; the result is dropped and a
			// failure aborts opening with KeyDecryptException.
			getCAKey(passphrase);
			initialiseCADBComponents();

		} else {
			try {
				// Creation path: refuses a directory that already holds CADB files, then creates
				// the empty index files. No CA key is written here, so writeCAKey must be called
				// before the next open or ensureCadbIsValid will reject the directory;
				// caComponents is also left for updateCAComponents to initialise lazily.
				checkIfCadbExists(cadbDirectory);
				
				
				issuedFile.createNewFile();
				revokedFile.createNewFile();
				crlDpsFile.createNewFile();
				revokedInfoFile.createNewFile();
				
				
			} catch (IOException e) {
				throw new FileCADBException ("CADB directory:"  +
						cadbDirectory + ":" + e.getMessage());
			}
			
		}
		// Runs on both paths; after creation the index files are empty, so both maps end up empty.
		parseIssuedCertificates();
		parseRevokedInfoCertificates();
		
		
	}

	
	/** 
	  *  
	  *  @param fileDBDirectory Directory in which the CADB files are be stored. 
	      It must exist and should not contain any existing CADB file.
	  *  @throws FileCADBException
	  */
	public static FileBasedDB createFileBasedDB (String fileDBDirectory) throws FileCADBException {
		

		// The init path reads no key, so KeyDecryptException cannot actually arise here; it is
		// rewrapped so callers see only FileCADBException.
		try {
			return  new FileBasedDB (fileDBDirectory ,  null , true);
		} catch (KeyDecryptException e) {
			
		   throw new FileCADBException (e.getMessage());
		}
	}
	
	/**
	 * The passphrase is used only to test-decrypt the CA key during construction; nothing keeps it
	 * afterwards.
	 */
	public static FileBasedDB openFileBasedDB (String cadbDirectory , String cadbPassphrase) throws FileCADBException, KeyDecryptException  {
		return new FileBasedDB (cadbDirectory , cadbPassphrase , false);
		
	}
	
	
	/**
	 * Passes null, which getCAKey turns into an empty passphrase when reading the CA key.
	 */
	public static FileBasedDB openFileBasedDB (String cadbDirectory) throws FileCADBException, KeyDecryptException  {
		return new FileBasedDB (cadbDirectory , null , false);
		
	}
	

	
	@Override
	public void addIssuedCertificate(SSLCertificate cert) throws FileCADBException {
		try {
			
			// Order is PEM file, then map, then the issued.txt line. If the append fails, the cert
			// file and map entry exist but issued.txt lacks the serial, so the next open does not
			// load it. Adding a serial twice overwrites the file and map entry and appends a
			// second line, which reloads as one map entry.
			String certNumberString = CAUtils.convertBigIntegerToHexString(cert.getSerialNumber());
			Writer certWriter = new FileWriter(new File(cadbDirectory , cert_file_prefix + certNumberString  +"."+pem_suffix));
			certWriter.write(cert.getPem());
			certWriter.close();
			issuedSet.put(cert.getSerialNumber(), cert);
			CADBUtils.appendToFile(issuedFile , certNumberString);
		} catch (IOException e) {
			throw new FileCADBException ("Unable to write certificate to the database");
		} catch (CryptoException e) {
			throw new FileCADBException ("Error getting the PEM format of the certificate");
		}
		
	}

	@Override
	public void addToRevokedCertificate(BigInteger serialNumber , CryptoUtils.REVOKE_REASON revokeReason)
			throws FileCADBException {
		
		// Only certificates already in issuedSet can be revoked, and a serial already present in
		// revokedInfoMapping is rejected below.
		SSLCertificate cert = issuedSet.get(serialNumber);
		if (cert == null) {
			throw new FileCADBException ("Certificate not found in CA Database");
		}
		if (!revokedInfoMapping.keySet().contains(serialNumber)) {
			 Date date = new Date ();


			 String certNumberString = CAUtils.convertBigIntegerToHexString(serialNumber);

			 // Builds "hex;reasonCode;date"; for example, reason code 1 at load-independent time T
			 // gives "<hex>;1;" followed by T in the dotted yyyy.MM.dd.HH.mm.ss pattern.
			 String entryString = certNumberString + ";";
			 entryString += revokeReason.getReasonCode() + ";";
			 entryString += (formatter.format(date));

			 
			 try {
				
				// revoked.txt is appended first. If the second append fails, the serial sits only
				// in revoked.txt and the map is not updated, so after reload it counts as not
				// revoked because only revokedInfo.txt is read.
				CADBUtils.appendToFile(revokedFile , certNumberString);
				CADBUtils.appendToFile(revokedInfoFile , entryString);
			} catch (IOException e) {
				throw new FileCADBException (e.getMessage());
			}
			 // The map is updated only after both appends succeeded, with the same Date object
			 // that was formatted into the file.
			 revokedInfoMapping.put(serialNumber, new RevocationInfo(cert, revokeReason, date));

		     
		 } else {
			 
			 throw new FileCADBException ("Certificate already Revoked");
		 }
		
	}

	
	@Override
	public CAComponents getCAComponents() {
		// Returns the cached instance itself, which updateCAComponents also uses as the baseline
		// for its comparisons.
		return caComponents;
	}

	
	
	@Override
	public void updateCAComponents(CAComponents newCAComponents) throws CADBException {
		
		// A freshly created database has no cached components yet; loading them here gives the
		// comparisons a baseline built from whatever files already exist.
		if (caComponents == null) {
			initialiseCADBComponents();
		}
		
		// Each part is compared on its own, and each writer stores its new value into caComponents
		// after writing. A failure partway therefore leaves the earlier parts updated on disk and
		// in the cache while the later ones keep their old values.
		if (!BriritixUtil.checkEqualsWhenNull(caComponents.getCACertificate(), newCAComponents.getCACertificate())) {
			
			writeCACert(newCAComponents.getCACertificate());
			
		}
		 
		if (!BriritixUtil.checkEqualsWhenNull(caComponents.getCRL(), newCAComponents.getCRL()) ) {
			writeCRL(newCAComponents.getCRL());
		}
		
		
		if (!BriritixUtil.checkEqualsWhenNull(caComponents.getCSR(), newCAComponents.getCSR()) ) {
			writeCSR(newCAComponents.getCSR());
		}
		
		
		if (!BriritixUtil.checkEqualsWhenNull(caComponents.getCrlDp(), newCAComponents.getCrlDp())) {
			updateCrlDP(newCAComponents.getCrlDp());
		}
		
		if (!BriritixUtil.checkEqualsWhenNull(caComponents.getAuthorityInformationAccess(), newCAComponents.getAuthorityInformationAccess())) {
			updateAia(newCAComponents.getAuthorityInformationAccess());
		}
		
		
		
	}
	
	
	


	/**
	 * Requires the directory, issued.txt, revoked.txt and ca_pkey.pem; crl_dps.txt and
	 * revokedInfo.txt are optional because the constructor recreates revokedInfo.txt when it is
	 * missing.
	 */
	public static void ensureCadbIsValid (String cadb_directory) throws FileCADBException  {
		
		File cadb_directory_file = new File (cadb_directory);
		
		File checkIssuedFile = new File (cadb_directory_file , issuedFileName );
		
		File checkRevokedFile = new File (cadb_directory_file , revokedFileName );

		File originalCAKeyFile = new File(cadb_directory_file , caKeyFileName);
		
		
		if (! (cadb_directory_file.exists() && cadb_directory_file.isDirectory() && checkIssuedFile.exists() && checkRevokedFile.exists() && originalCAKeyFile.exists()) ) {
			
			throw new FileCADBException ("The files that hold CA information do not exist");
		}
		
	}
	
	
	
	/**
	 * Passes only for an existing directory that holds none of the five index or key files; any
	 * one of them present counts as an existing CADB. Other files such as cert_ files or aia.der
	 * are not checked.
	 */
	public static void checkIfCadbExists (String cadb_directory) throws FileCADBException {
		
		File cadb_directory_file = new File (cadb_directory);
		
		if (! (cadb_directory_file.exists() && cadb_directory_file.isDirectory() ) ) {
			throw new FileCADBException ("\"" + cadb_directory_file + "\" Directory does not exist");
		}
		
	
		File checkIssuedFile = new File (cadb_directory_file , issuedFileName );
		
		File checkRevokedFile = new File (cadb_directory_file , revokedFileName );
		
		File checkCrlDpsFile = new File (cadb_directory_file , crlDpsFileName );
		
		File revokedInfoFile = new File (cadb_directory_file , revokedInfoFileName);

		File originalCAKeyFile = new File(cadb_directory_file , caKeyFileName);
		
		if (checkIssuedFile.exists() || checkRevokedFile.exists() || revokedInfoFile.exists() || checkCrlDpsFile.exists() || originalCAKeyFile.exists()) {
			throw new FileCADBException ("\"" + cadb_directory_file + "\" already points to a valid cadb");
		}
		
	}
	
		
	/**
	 * Each retrieve or initialise helper returns null when its file is missing or unreadable, so
	 * any component may be null.
	 */
	private void initialiseCADBComponents () {


		DistributionPoint dp = initialiseDistributionPoint();

		caComponents =  new CAComponents(retrieveCACertificate() , dp, retrieveCRL(), retrieveCSR());
		AuthorityInformationAccess aia =   initialiseAia();
		caComponents.setAuthorityInformationAccess(aia);

	}
	
	
	/**
	 * Yields null for a missing or empty file and for any IOException, which includes a malformed
	 * encoding reported by ASN1Primitive.fromByteArray.
	 */
	private AuthorityInformationAccess initialiseAia () {
		
		AuthorityInformationAccess aia = null;
		if (aiaFile.exists()) {
			
			try {
				byte[] aiaDerBytes = BriritixUtil.readFileAsBytes(aiaFile.getAbsolutePath());
			
				if (aiaDerBytes != null && aiaDerBytes.length > 0) {
					
				  aia = AuthorityInformationAccess.getInstance(ASN1Primitive.fromByteArray(aiaDerBytes));
				  
				}
			} catch (IOException e) {
				 
			}
		}
		return aia;
		
	} 
	
	
	/**
	 * Rebuilds the DistributionPoint from crl_dps.txt. Recognised keys come first, with an
	 * unparseable value dropping only its own part, and the bare-URI fallback is used only when
	 * neither a name nor an issuer results. Every IOException is swallowed, giving null.
	 */
	private DistributionPoint initialiseDistributionPoint () {
		
		FileReader propertyFileReader = null;
		DistributionPoint distPoint = null;
		
		try {
			
			Properties property = new Properties();
			if (crlDpsFile.exists()) {
					propertyFileReader =  new FileReader(crlDpsFile);
			        property.load(propertyFileReader);
				
			        
				    
				    // -1 means no reason flags; it is kept both when the key is absent and when
				    // its value is not an integer.
				    int reasonCode = -1;
				    
				    String reasonCodeString = property.getProperty(KEY_REASONS, "-1");
					String crlName = property.getProperty(KEY_CRL_ISSUER, null);
					
				    String crlIssuerRelativeName = property.getProperty(KEY_CRL_ISSUER_RELATIVE_NAME, null);

					List<SubjectAltName> sanList = new ArrayList<SubjectAltName>();
					
					// Every key except the three fixed ones is matched against FULLNAME_TYPE
					// names; DIR_NAME becomes a directory name and HTTP, FTP or LDAP a URI. Other
					// keys and invalid values are skipped. Properties holds one value per key, so
					// at most four full names result, in the table's unspecified key order rather
					// than file order.
					for (Object fullNameKeyObject : property.keySet()) {
						
						Object fullNameValObject = property.get(fullNameKeyObject);
						
						if (fullNameValObject instanceof String && fullNameKeyObject instanceof String) {
							
							String fullNameKey = (String) fullNameKeyObject;
							String fullNameVal = (String) fullNameValObject;

							
							if (fullNameKey.equals(KEY_REASONS) || fullNameKey.equals(KEY_CRL_ISSUER) || fullNameKey.equals(KEY_CRL_ISSUER_RELATIVE_NAME) ) {
									continue;
							}else if (fullNameKey.equals(CAUtils.FULLNAME_TYPE.DIR_NAME.name())) {
								
								 try {
									 sanList.add(new SubjectAltName(SubjectAltNameType.DIRECTORY_NAME, fullNameVal));
								 } catch (SubjectAltNameException e) {
									 continue;
								 }
								 
							} else if (fullNameKey.equals(CAUtils.FULLNAME_TYPE.HTTP.name()) || fullNameKey.equals(CAUtils.FULLNAME_TYPE.FTP.name()) || fullNameKey.equals(CAUtils.FULLNAME_TYPE.LDAP.name())) {
						
								
								  try {
										 sanList.add(new SubjectAltName(SubjectAltNameType.URI, fullNameVal));
									 } catch (SubjectAltNameException e) {
										 continue;
									 }
								  
							}
						
					   }
					}
					
				    try {
						 reasonCode = Integer.parseInt(reasonCodeString);
					} catch (NumberFormatException e) {
					}
				    
				    ReasonFlags reason = null;
				    // The integer is the same one updateCrlDP stored from getReasons().intValue(),
				    // passed back to the ReasonFlags constructor.
				    if (reasonCode != -1) {
				    	 reason = new ReasonFlags(reasonCode);
				    }
				    
				    GeneralNames cRLIssuer = null;
				    // The issuer is read as a directory name; if parsing fails, the distribution
				    // point is built without a CRL issuer.
				    if (crlName != null) {
				    	SubjectAltName crlIssuerSubjectAltName = null;
				    	try {
				    		crlIssuerSubjectAltName = new  SubjectAltName(SubjectAltNameType.DIRECTORY_NAME,  crlName);
				    	}catch (SubjectAltNameException e) {  }
				    	
				    	if (crlIssuerSubjectAltName != null) {
				    		cRLIssuer = new GeneralNames (crlIssuerSubjectAltName.getName());
				    	}
					}
				    
				    RDN crlIssuerRdn = null;
				    // An unparseable relative name is dropped, and the full names below are then
				    // used instead.
				    if (crlIssuerRelativeName != null) {
				    	
				    	try {
				    		crlIssuerRdn =  new RDN (crlIssuerRelativeName);
				    	} catch (BadDNException e) { }
				    	
				    }
				    
				    
				    GeneralNames fullName = null;
				    // The collected names are wrapped in a DER sequence so
				    // GeneralNames.getInstance can parse them as one GeneralNames value.
				    if (sanList.size() > 0){
					    DERSequence fullNameDerSequence = null;
					    ASN1EncodableVector fullNameList = new ASN1EncodableVector();
					    for (SubjectAltName san : sanList) {
					    	fullNameList.add(san.getName());
					    }
					    fullNameDerSequence = new DERSequence(fullNameList);
					    fullName = GeneralNames.getInstance(fullNameDerSequence);
				    }
				    
				    
				    DistributionPointName distPointName = null;
				    
				    // A relative name wins over full names; when both are stored, the full names
				    // are discarded.
				    if (crlIssuerRdn != null) {
				    	distPointName = CAUtils.constructDistPointName(crlIssuerRdn);
				    } else if (fullName != null) {
				    	distPointName = new DistributionPointName (DistributionPointName.FULL_NAME, fullName);
				    }
				    
				    if (cRLIssuer != null || distPointName != null) {
				    	distPoint = new DistributionPoint(distPointName, reason, cRLIssuer);
				    } else {
				    	// No known keys: fall back to reading the first line of the file as a URI
				    	try {
							List<String> crlDpsFileLines = CADBUtils.parseFileIntoList(crlDpsFile);
							
							if (crlDpsFileLines != null && crlDpsFileLines.size() > 0) {
								String crlDpUrl = crlDpsFileLines.get(0) ;
								// Built only to validate the line as a URI; an invalid one throws
								// and leaves distPoint null.
								new SubjectAltName (SubjectAltNameType.URI,  crlDpUrl);
								fullName = new GeneralNames (new GeneralName (GeneralName.uniformResourceIdentifier, crlDpUrl));
								distPointName = new DistributionPointName (DistributionPointName.FULL_NAME, fullName);
								distPoint = new DistributionPoint (distPointName, null, null);
							}
							
						} catch (IOException e) {
							
						} catch (SubjectAltNameException e) { }
				    }
			}
			 
		} catch (IOException e) {
			
			
		} finally {
			// The reader is opened only when the file exists, so it can still be null here.
			if (propertyFileReader != null) {
				try {
					propertyFileReader.close();
				} catch (IOException e) {}
			}
		}
		return distPoint;
		
		
		
	}

	


	/**
	 * Rebuilds issuedSet from issued.txt. Lines whose cert_ file is missing or unreadable are
	 * skipped silently, and the key is the serial read from the certificate rather than the line
	 * text.
	 */
	private void parseIssuedCertificates () throws FileCADBException {
		
		List<String> fileLines;
		try {
			fileLines = CADBUtils.parseFileIntoList(issuedFile);
			
		} catch (IOException e) {
			throw new FileCADBException(e.getMessage());
		}
		
		// Cleared so that a repeated call does not keep entries removed from the file.
		issuedSet.clear();
		
		for (String certNumber : fileLines) {
			SSLCertificate cert = this.retrieveCertificate (certNumber);
			if (cert != null ) {
				
				issuedSet.put(cert.getSerialNumber(), cert);
			}
		}
	}
	
	
	private void parseRevokedInfoCertificates () throws FileCADBException {
		
		// Replaced with a new map rather than cleared, and then filled from revokedInfo.txt only.
		revokedInfoMapping = new HashMap<BigInteger, RevocationInfo> ();
		
		List<String> revokedInfoFileLines;
		try {

			revokedInfoFileLines = CADBUtils.parseFileIntoList(revokedInfoFile);

		} catch (IOException e) {
			throw new FileCADBException (e.getMessage());
		}
		
		Date currentDate = new Date ();
		Date revokedDate = currentDate;
		CryptoUtils.REVOKE_REASON reason = CryptoUtils.REVOKE_REASON.unspecified;

		String certNumber = null;
		
		for (String line: revokedInfoFileLines) {
			
			// Defaults are reset for every line, so a bare-serial line such as one copied from
			// revoked.txt gets reason unspecified and the load time as its date.
			revokedDate = currentDate;
			reason = CryptoUtils.REVOKE_REASON.unspecified;
			
			
			StringTokenizer tokenizer = new StringTokenizer (line , ";");
			try {
					certNumber = tokenizer.nextToken();
					
					if (tokenizer.hasMoreTokens()) {
						
						int reasonCode = Integer.parseInt(tokenizer.nextToken());
						reason = CryptoUtils.getReasonCode(reasonCode);
					}
					
					if (tokenizer.hasMoreTokens()) {
						String dateString = tokenizer.nextToken();
						revokedDate = formatter.parse(dateString);
						
					}
			} catch (ParseException | IndexOutOfBoundsException | NumberFormatException e) {}
			
			SSLCertificate cert = this.retrieveCertificate (certNumber);
			if (cert != null ) {
				
				revokedInfoMapping.put(cert.getSerialNumber(), new RevocationInfo (cert, reason, revokedDate));
			}

		}
		
		
		
	} 
	
	/**
	 * Tries the PEM file and then the DER .crt copy; returns null when neither can be read.
	 */
	private SSLCertificate retrieveCACertificate () {
		
		SSLCertificate caCertificate = null;
		
		try {

			caCertificate = new SSLCertificate (cadbDirectory + caCertificateFileName + pem_suffix );


		} catch (CryptoException e) {

			try {
				caCertificate = new SSLCertificate (cadbDirectory + caCertificateFileName + "crt" );
				
			} catch (CryptoException e1) {

			}
		}
		
		return caCertificate;
	}

	/**
	 * Reads ca_pkey.pem from disk on each call. A null passphrase becomes empty, and every
	 * CryptoException, whether from a missing file or a wrong passphrase, surfaces as
	 * KeyDecryptException.
	 */
	@Override
	public SSLKey getCAKey(String passphrase ) throws KeyDecryptException {
		try {
			String pp = passphrase;
			if (passphrase == null) {
				pp = "";
			}
			
			return new SSLKey (cadbDirectory + caKeyFileName , pp);
		}catch (CryptoException e) {

			throw new KeyDecryptException ("Error in reading/decrypting the CA Private Key.");
		}


	}
	
	/**
	 * The line text is used verbatim in the file name, so it must match the hex form written by
	 * addIssuedCertificate; null input and unreadable files both give null.
	 */
	private SSLCertificate retrieveCertificate (String certNumber)  {
		
		SSLCertificate cert;
		
		if (certNumber == null) {
			return null;
		}
		
		String fileName = cadbDirectory  +   cert_file_prefix + certNumber + "." + pem_suffix;
		
		try {
			
			cert = (new SSLCertificate (fileName));
			
		} catch (CryptoException e) {

			return null;
		}
		return cert;
	}
	

	/**
	 * Null when ca_crl.pem is missing or cannot be parsed.
	 */
	private CertificateRevocationList retrieveCRL () {

		try {
			return (new CertificateRevocationList (cadbDirectory  +  caCrlFileName));
		} catch (CryptoException e) {
			
			return null;
		}

	}
	
	
	/**
	 * Null when ca_csr.pem is missing or cannot be parsed.
	 */
	private CertificateRequest retrieveCSR () {
		try {
			return (new CertificateRequest (cadbDirectory  +  caCsrFileName));
			
		} catch (CryptoException e) {
			
			return null;
		}
	}
	
	private void writeCACert (SSLCertificate cert) throws FileCADBException {
		try{
			// Null removes both the PEM and the DER copy, ignoring whether the deletes succeed,
			// and clears the cached certificate.
			if (cert == null ) {
				
				new File (cadbDirectory, caCertificateFileName + "pem").delete();
				new File (cadbDirectory, caCertificateFileName + "crt").delete();
				caComponents.setCACertificate(cert);
			} else {
					
					// The PEM is written before the DER copy, and the cache is updated only after
					// both writes succeed.
					Writer certWriter = new FileWriter(new File (cadbDirectory, caCertificateFileName + "pem"));
					certWriter.write(cert.getPem());
					certWriter.close();
					
					CAUtils.writeToFile(cadbDirectory  + caCertificateFileName + "crt", cert.getDERBytes());
					caComponents.setCACertificate(cert);
			}
			
		} catch (IOException e) {
			throw new FileCADBException (e.getMessage());
		} catch (CryptoException e) {
			throw new FileCADBException (e.getMessage());
		} catch (SecurityException e) {

			throw new FileCADBException (e.getMessage());

		}
	}
	
	
	/**
	 * A null pkey raises NullPointerException, which is rewrapped like the I/O and crypto errors.
	 */
	@Override
	public void writeCAKey (SSLKey pkey , String passphrase) throws FileCADBException {
		try {
			
			// Overwrites ca_pkey.pem in place, encrypted with the given passphrase. The key is
			// encrypted before the file is opened, so a failure leaves the old file whole.
			String pem = pkey.getPem(passphrase);
			Writer keyWriter = new FileWriter( new File (cadbDirectory, caKeyFileName));
			keyWriter.write(pem);
			keyWriter.close();
			
		} catch (IOException e) {
			throw new FileCADBException (e.getMessage());
			
		} catch (CryptoException e) {
			throw new FileCADBException (e.getMessage());
		} catch (NullPointerException e) {
			throw new FileCADBException (e.getMessage());
		}
	}
	
	private void writeCRL(CertificateRevocationList crl) throws FileCADBException {

		try {

			// Null deletes ca_crl.pem, ignoring the delete result; otherwise the PEM is rewritten
			// and the cache updated afterwards.
			if (crl == null) {
				new File (cadbDirectory,caCrlFileName).delete();
				caComponents.setCRL(crl);
				
			} else {
					Writer crlWriter = new FileWriter( new File (cadbDirectory,caCrlFileName));
					crlWriter.write(crl.getPem());
					crlWriter.close();
					caComponents.setCRL(crl);
			}

		} catch (IOException e) {
			throw new FileCADBException (e.getMessage());

		} catch (CryptoException e) {
			throw new FileCADBException (e.getMessage());
		} catch (SecurityException e) {

			throw new FileCADBException (e.getMessage());
		}
	}

	private void writeCSR(CertificateRequest csr) throws FileCADBException {

		try {

			// Same pattern as writeCRL: null deletes ca_csr.pem, otherwise the file is overwritten
			// and then cached.
			if (csr == null) {
				new File (cadbDirectory,caCsrFileName).delete();
				caComponents.setCSR(csr);
			} else {

				Writer csrWriter = new FileWriter( new File (cadbDirectory,caCsrFileName));
				csrWriter.write(csr.getPem());
				csrWriter.close();
				caComponents.setCSR(csr);
			}

		} catch (IOException e) {
			throw new FileCADBException (e.getMessage());
		} catch (CryptoException e) {
			throw new FileCADBException (e.getMessage());
		} catch (SecurityException e) {
			throw new FileCADBException (e.getMessage());
		}

	}
	

	
	private void updateCrlDP (DistributionPoint crlDp) throws CADBException {

		// Properties are written to a temporary file first and then copied over the real one
		String tempFile = crlDpsFile.getAbsoluteFile() + "_copy";
		FileWriter fileWriter = null;
		try {
				// The path built here is the same file as crlDpsFile because cadbDirectory ends
				// with a separator.
				if (crlDp == null) {
					new File (cadbDirectory + crlDpsFileName).delete();
					caComponents.setCrlDp(crlDp);
				} else {
					
					fileWriter = new FileWriter(tempFile, false);
					Properties property = new Properties();
					
					if (crlDp.getReasons() != null) {
						  property.put(KEY_REASONS, String.valueOf(crlDp.getReasons().intValue()));
					}
					
					GeneralNames gNames = crlDp.getCRLIssuer();
					if (gNames != null) {
						
						GeneralName[] cRLIssuerArray = gNames.getNames();
						// Only the first CRL issuer name is kept, stored as its string form;
						// further issuer names are lost on reload.
						if (cRLIssuerArray.length > 0) {
							property.put(KEY_CRL_ISSUER, new SubjectAltName (cRLIssuerArray[0]).getStringValue());
						}
					}
					
					DistributionPointName distributionPointName = crlDp.getDistributionPoint();
					if (distributionPointName != null) {
						
						if (distributionPointName.getType() == DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER){
							
							String crlIssuerName = CryptoUtils.extractRdnStringValue (distributionPointName.getName());
							if (crlIssuerName != null) {
									property.put(KEY_CRL_ISSUER_RELATIVE_NAME, crlIssuerName);
							}
							
						} else {
							
							GeneralNames gnParsedNames = GeneralNames.getInstance(distributionPointName.getName());
							GeneralName[] gn = gnParsedNames.getNames();
							SubjectAltName san;
							String value;
							
							for (GeneralName name : gn) {
								san = new SubjectAltName (name);
								
								 value = san.getStringValue();
								if (san.getType() == SubjectAltNameType.DIRECTORY_NAME) {
									
									property.put(CAUtils.FULLNAME_TYPE.DIR_NAME.name(), value);
								} else if(san.getType() == SubjectAltNameType.URI) {
									 if (value.startsWith("ldap")) {
											property.put(CAUtils.FULLNAME_TYPE.LDAP.name(), value);
									 } else if (value.startsWith("http")) {
											property.put(CAUtils.FULLNAME_TYPE.HTTP.name(), value);
									 } else if (value.startsWith("ftp")) {
											property.put(CAUtils.FULLNAME_TYPE.FTP.name(), value);
									 }
								}
							}
						}
					}
					
					
					
					// store flushes the writer, so the copy below sees the complete content even
					// though the writer is closed only in finally.
					property.store(fileWriter, "CRL Distribution Point");
					
					// The last argument is true, so the copy replaces crl_dps.txt; the cache is
					// updated only after the copy.
					BriritixUtil.copyFile(tempFile, crlDpsFile.getAbsolutePath(), true);
					caComponents.setCrlDp(crlDp);
				}
			} catch (IOException e) {
				throw new CADBException ("Error while updating the CRL Distribution Point Extension: " + e.getMessage());
			} catch (ClassCastException e) {
				throw new CADBException ("Error while updating the CRL Distribution Point Extension: " + e.getMessage());
			} finally {
				try {
					if (fileWriter != null) {
						fileWriter.close();
					}
				} catch (IOException e) {
				}
			}
	}
	
	
	private  void updateAia (AuthorityInformationAccess aia) throws CADBException {
		


		try {

			// Null deletes aia.der, ignoring the result; otherwise the DER encoding replaces the
			// file, and the cache is updated after the write.
			if (aia == null) {
				aiaFile.delete();
				caComponents.setAuthorityInformationAccess(aia);
			} else {
				
				 BriritixUtil.writeToFile(aiaFile.getAbsolutePath(), aia.getEncoded());
				 caComponents.setAuthorityInformationAccess(aia);
			}
			
		} catch (IOException e) {
			
			throw new CADBException ("Error while updating the Authority Information Access value: " + e.getMessage());
		}

		
	}
	

	
	/**
	 * The key file is named by the certificate's hex serial, so a second key for the same serial
	 * overwrites the first; it is encrypted with certPassphrase.
	 */
	@Override
	public void writeKeyForCert(SSLCertificate cert, SSLKey pkey , String certPassphrase) throws CADBException {
		try {
			
			String pem = pkey.getPem(certPassphrase);
			Writer keyWriter = new FileWriter(new File (cadbDirectory, pkey_file_prefix + CAUtils.convertBigIntegerToHexString(cert.getSerialNumber())  + "." +pem_suffix));
			keyWriter.write(pem);
			keyWriter.close();
			
		} catch (IOException e) {
			throw new FileCADBException (e.getMessage());
			
		} catch (CryptoException e) {
			throw new FileCADBException (e.getMessage());
		} catch (NullPointerException e) {
			throw new FileCADBException (e.getMessage());
		}
		
	}
	

	@Override
	public void reEncryptIdentities (String oldCAPassphrase,  String newCAPassphrase) throws CADBException, KeyDecryptException {
		
		// A wrong old passphrase throws KeyDecryptException here, before any file is touched.
		SSLKey caKey = this.getCAKey(oldCAPassphrase);
		
		// The CA key is rewritten first, so a failure while processing end-entity keys leaves the
		// CA key already on the new passphrase.
		this.writeCAKey(caKey, newCAPassphrase);
		
		FileFilter keyFileFilter = new FileFilter () {

			@Override
			public boolean accept(File pathname) {
				
				// Matches pkey_*.pem only, the names writeKeyForCert produces.
				return (pathname.getName().endsWith("." + pem_suffix)) && pathname.getName().startsWith(pkey_file_prefix);
			}
		};
		
		File [] keyFiles = (new File (cadbDirectory)).listFiles(keyFileFilter);
		Writer reKeyWriter;
		SSLKey sslKey ;
		
		// listFiles returns null when the directory cannot be listed, in which case only the CA
		// key is changed.
		if (keyFiles != null) {
			for (File keyFile : keyFiles) {
				try {
				  
				  // Each key is decrypted with the old CA passphrase, so pkey_ files are expected
				  // to share the CA passphrase. The key is read in full and encrypted again before
				  // FileWriter truncates the file. Failures are audited and skipped, so on return
				  // some keys may still use the old passphrase.
				  sslKey =  new SSLKey (keyFile.getAbsolutePath(), oldCAPassphrase);
				  String pem = sslKey.getPem(newCAPassphrase);
				  reKeyWriter = new FileWriter(keyFile);
				  reKeyWriter.write(pem);
				  reKeyWriter.close();
				} catch (CryptoException e) {
					MessageFacility.audit("sodiumca", new String[] {"ca_error"}, new String[] {"Passphrase cannot be modified for the key " + keyFile.getAbsolutePath()});
					
				} catch (IOException e) {
					MessageFacility.audit("sodiumca", new String[] {"ca_error"}, new String[] {"Unable to write the Key to CADB for " +  keyFile.getAbsolutePath()});
				}
			}
		}


	}

	
	
	/**
	 * Static, so it works without opening the database. It tries ca_certificate.pem, then
	 * ca_certificate.crt, then the CSR subject. A file that exists but cannot be read gives null
	 * without trying the next source.
	 */
	public static String getCASubject (String cadbDirectory) {
		
		SSLCertificate caCert = null;
		CertificateRequest certRequest = null;
		
		File caCertFile = new File (cadbDirectory , caCertificateFileName + pem_suffix);
		File caCrtCertFile;
		File csrFile;
		try {
			if (!caCertFile.exists()) {
				
				caCrtCertFile = 	new File (cadbDirectory , caCertificateFileName + "crt");
				if (!caCrtCertFile.exists()) {
					
					csrFile = new File (cadbDirectory , caCsrFileName);
					certRequest = new CertificateRequest (csrFile.getAbsolutePath());
					return certRequest.getSubjectDN();
				} 
				
				caCert = new SSLCertificate (caCrtCertFile.getAbsolutePath());
			} else {
				caCert = new SSLCertificate (caCertFile.getAbsolutePath());
			}
			
			
		} catch (CryptoException e) {
			return null;
		}
		
		return caCert.getSubjectDN();
		
	}
	
	
	public static String deleteCadb (String cadbPath , String archiveFile) throws FileCADBException, IOException {
		
		
		// Builds the list from the fixed file names plus every cert_ or pkey_ file, whatever its
		// extension; the directory itself is left in place.
		String cadbFullPath = cadbPath+ File.separator; 
		List<File> filesToBeArchived = new ArrayList<File> ();
		boolean failedToDeleteFiles = false;
		
		
		try {
			
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ issuedFileName);
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ revokedFileName );
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ crlDpsFileName );
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ aiaFileName);
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ revokedInfoFileName);
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ caKeyFileName);
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ caCertificateFileName + pem_suffix);
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ caCertificateFileName + "crt");
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ caCrlFileName);
			addFileToListIfExists(filesToBeArchived, cadbFullPath+ caCsrFileName);
		

			FileFilter keyCertFilter = new FileFilter () {

				@Override
				public boolean accept(File pathname) {

					return pathname.getName().startsWith(cert_file_prefix) || pathname.getName().startsWith(pkey_file_prefix) ;
				}
				
			};
			
			File [] keyCertFiles = (new File (cadbFullPath)).listFiles(keyCertFilter);
			
			if (keyCertFiles != null) {
				for (File keyOrCertFile: keyCertFiles) {
					addFileToListIfExists(filesToBeArchived, keyOrCertFile.getAbsolutePath());
				}
			}

					
			// The archive is written before anything is deleted. With an archive requested but no
			// files found, the method returns a message and deletes nothing; without an archive
			// and no files, it returns null.
			if (archiveFile != null) {
				if (filesToBeArchived.size() == 0) {
					return "Archive could not be created as the cadb does not contain any relevant files.";
				} else {
					BriritixUtil.createZipFile(filesToBeArchived, archiveFile);
				}
			}
			
			// Each failed delete is only noted; the loop continues so that as many files as
			// possible are removed.
			for (File fileToBeDeleted: filesToBeArchived) {
				if (!fileToBeDeleted.delete() ) {
					failedToDeleteFiles = true;
				}
			}
			
		} catch (SecurityException e) {
			throw new FileCADBException (e.getMessage());
		} catch (IOException e) {
			throw new FileCADBException (e.getMessage());
		
		} 

		// Null means every listed file was deleted; otherwise a message is returned instead of an
		// exception.
		return failedToDeleteFiles ? "Some of the files could not be deleted due to insufficient permissions to delete " : null;
		
	}
	

	/**
	 * Adds only files that exist, so the archive and the delete loop never see absent paths.
	 */
	private static   void addFileToListIfExists (List<File> files , String fileName) {
		
		File file = new File (fileName);
		
		if (file.exists()) {
			files.add(file);
		}

	}
	
	
}
