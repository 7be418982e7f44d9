/*
 * Static helpers that carry out the CA command-line commands. Each one reads named values from the
 * argument parser and fills defaults for missing or unparseable numbers. It then calls either the
 * CA (create, open, sign, revoke, CRL, export) or the crypto classes (key and CSR generation,
 * PKCS#12 bundling), and prints the outcome to standard output. Checked library exceptions are
 * rethrown as CaCliException carrying only the original message. Validity windows work the same
 * way everywhere: VALID_FROM counts days back from now, and VALIDITY counts days forward,
 * defaulting to one year.
 */
package com.briritix.ca.cli;

import com.briritix.ca.CADirOperationException;
import com.briritix.ca.CAException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.CAUtils.FORMAT;
import com.briritix.ca.CAUtils.OPT_CA_EXTENSIONS;
import com.briritix.ca.KeyDecryptException;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.cli.SodiumCaCli.PARAMETER;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.PKCS12Generator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.util.BriritixCLIArgumentParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class SodiumCACLIUtils {

	/**
	 * Builds a new CA database from the parsed values. The ALGORITHM value is used both as the key
	 * type and as the tail of the signature algorithm name. Extensions are built in CA mode, so
	 * without PATHLEN the certificate gets a path length of 65535. Without PASSPHRASE the database
	 * is created with an empty passphrase.
	 */
	static void createCA(BriritixCLIArgumentParser parser) throws CaCliException {
		String dbName = parser.getValue(PARAMETER.CADB.shortname);
		String subject = parser.getValue(PARAMETER.SUBJECT.shortname);
		String keyType = parser.getValue(PARAMETER.ALGORITHM.shortname);
		int sigAlgo = getIntVal(parser.getValue(PARAMETER.SIGALGO.shortname),
				256);
		String eccurve = parser.getValue(PARAMETER.ECCURVE.shortname);

		String crldp = parser.getValue(PARAMETER.CRLDP.shortname);
		String passphrase = getPassphrase(parser
				.getValue(PARAMETER.PASSPHRASE.shortname));
		int keysize = getIntVal(parser.getValue(PARAMETER.KEYSIZE.shortname),
				2048);
		int validDays = getIntVal(
				parser.getValue(PARAMETER.VALIDITY.shortname), -1);
		int validFromDays = getIntVal(
				parser.getValue(PARAMETER.VALID_FROM.shortname), 0);
		// Negating makes getDate move the start into the past: VALID_FROM 3 becomes -3, a start
		// three days before now, while the default 0 starts now.
		validFromDays = validFromDays * -1;

		// -1 is the "not given" marker, so an explicit -1 or an unparseable value also yields one
		// year; VALIDITY 30 yields thirty days from now.
		Date validUpTo = (validDays == -1) ? addYearsFromNow(1)
				: getDate(validDays);
		Extensions exts = createExtensions(parser, true);
		try {
			DistributionPoint dp = null;
			// A distribution point is added only when CRLDP is given. The URI becomes its single
			// general name, with no reason flags and no CRL issuer.
			if (crldp != null) {
				SubjectAltName uriAltName = new SubjectAltName(
						SubjectAltNameType.URI, crldp);
				DistributionPointName distributionPointName = new DistributionPointName(
						new GeneralNames(uriAltName.getName()));
				dp = new DistributionPoint(distributionPointName, null, null);
			}
			// Signature algorithm name is built from parts: sigAlgo 256 with key type RSA gives
			// "SHA256WITHRSA", which is also the default for an RSA key.
			SodiumCA.createSodiumCa(dbName, passphrase, subject, "SHA"
					+ sigAlgo + "WITH" + keyType, keyType, keysize,
					eccurve, exts.createX509ExtensionObj(), dp,
					getDate(validFromDays), validUpTo);
			System.out.println("Sodium CA created new database for  "
					+ subject + " in " + dbName + "\n");
		} catch (CryptoException e) {
			throw new CaCliException(e.getMessage());
		} catch (CAException e) {
			throw new CaCliException(e.getMessage());
		}
	}

	private static Date addYearsFromNow(int years) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls the date correctly across leap days, so 29 February plus one year
		// gives 28 February.
		calendar.add(Calendar.YEAR, years);// number of years to add
		return calendar.getTime();
	}

	/**
	 * Signs a fresh CRL with the issuing distribution point extension as its only option. The
	 * signature algorithm name takes the key algorithm from the CA certificate rather than from
	 * ALGORITHM, so an RSA CA with SIGALGO 384 signs with "SHA384WITHRSA".
	 */
	static void generateCrl(BriritixCLIArgumentParser parser)
			throws CaCliException {
		SodiumCA ca;
		try {
			ca = openCa(parser);
			int validDays = getIntVal(
					parser.getValue(PARAMETER.VALIDITY.shortname), -1);
			int validFromDays = getIntVal(
					parser.getValue(PARAMETER.VALID_FROM.shortname), 0);
			int sigAlgo = getIntVal(parser.getValue(PARAMETER.SIGALGO.shortname),
					256);
			validFromDays = validFromDays * -1;
			Date validUpTo = (validDays == -1) ? addYearsFromNow(1)
					: getDate(validDays);
			List<OPT_CA_EXTENSIONS> options = new ArrayList<OPT_CA_EXTENSIONS>();
			options.add(OPT_CA_EXTENSIONS.ISSUING_DP);
			ca.generateCRL(
					"SHA"+sigAlgo+"WITH" + ca.getCACertificate().getPublicKeyAlgo(),
					getDate(validFromDays), validUpTo, options);
			System.out.println("CRL for CA \"" + ca.getSubject()
					+ "\" generated successfully.\n");
		} catch (CAException e) {
			throw new CaCliException(e.getMessage());
		} catch (CADirOperationException e) {
			throw new CaCliException(e.getMessage());
		}

	}

	/**
	 * Writes one CA artifact to EXPORT_PATH. COMPONENT "r" exports the stored CRL and "s" exports
	 * a CSR built on each call from the CA subject. Any other value exports the CA certificate.
	 */
	static void export(BriritixCLIArgumentParser parser) throws CaCliException {

		String exportPart = parser.getValue(PARAMETER.COMPONENT.shortname);
		String filename = parser.getValue(PARAMETER.EXPORT_PATH.shortname);
		String exportFormatstr = parser.getValue(PARAMETER.FORMAT.shortname);
		FORMAT format = null;

		// If user does not specify format ,export will be done in PEM format
		if (exportFormatstr == null) {
			format = FORMAT.PEM;
		} else {
			// Only "DER" in any letter case selects DER; "der" gives DER, while any other text
			// such as "p7" silently falls back to PEM.
			format = (exportFormatstr.equalsIgnoreCase("DER")) ? FORMAT.DER
					: FORMAT.PEM;
		}
		// Called outside the try, so a failure to open the CA reaches the caller as the
		// CaCliException that openCa builds.
		SodiumCA ca = openCa(parser);
		try {
			if (exportPart.equals("r")) {
				if (ca.getCRL() == null) {
					throw new CaCliException(
							"CRL does not exist. Please generate a CRL before exporting.");
				} else {
					if (format == FORMAT.DER) {
						CAUtils.writeToFile(filename, ca.getCRL().getDERBytes());
					} else {
						CAUtils.writeToFile(filename, ca.getCRL().getPem()
								.getBytes());
					}
					System.out.println("\nCA CRL exported to " + filename
							+ " in " + format.name() + " format.");
				}
			} else if (exportPart.equals("s")) {

				// The CSR uses CA-mode extensions from the current command line, so PATHLEN and
				// SubjectAltNames given now shape it, not the values used when the CA was created.
				CertificateRequest csr = ca.generateCSR(ca.getSubject(),
						createExtensions(parser, true));
				if (format == FORMAT.DER) {
					CAUtils.writeToFile(filename, csr.getDERBytes());
				} else {
					CAUtils.writeToFile(filename, csr.getPem().getBytes());
				}

				System.out.println("\nCA CSR exported to " + filename + " in "
						+ format.name() + " format.");
			} else {
				if (format == FORMAT.DER) {
					CAUtils.writeToFile(filename, ca.getCACertificate()
							.getDERBytes());
				} else {
					CAUtils.writeToFile(filename, ca.getCACertificate()
							.getPem().getBytes());
				}
				System.out.println("\nCA Certificate exported to " + filename
						+ " in " + format.name() + " format.");
			}
		} catch (IOException e) {
			throw new CaCliException(e.getMessage());
		} catch (CryptoException e) {
			throw new CaCliException(e.getMessage());
		} catch (CAException e) {
			throw new CaCliException(e.getMessage());
		}

	}

	/**
	 * Creates a key pair and CSR without touching any CA database. The private key is written as
	 * PEM using PASSPHRASE, empty when absent. The CSR is written as DER with a .p10 suffix, and
	 * both files share one generated tag.
	 */
	static void gen_csr(BriritixCLIArgumentParser parser) throws CaCliException {
		String passphrase = getPassphrase(parser
				.getValue(PARAMETER.PASSPHRASE.shortname));
		String csrDir = parser.getValue(PARAMETER.CSR_DIR.shortname);
		String privkeyDir = parser.getValue(PARAMETER.KEY_DIR.shortname);
		String subject = parser.getValue(PARAMETER.SUBJECT.shortname);
		String keysizestr = parser.getValue(PARAMETER.KEYSIZE.shortname);
		String keyType = parser.getValue(PARAMETER.ALGORITHM.shortname);
		String eccurve = parser.getValue(PARAMETER.ECCURVE.shortname);
		// Either the short or the long form of the script flag switches on script mode.
		Boolean scriptMode = parser.isPresent(PARAMETER.SCRIPT.shortname)
				|| parser.isPresent(PARAMETER.SCRIPT.longName);
		int keysize = getIntVal(keysizestr, 2048);

		// Extensions are built in non-CA mode, so the request is for an end-entity certificate
		// unless PATHLEN is given.
		Extensions exts = createExtensions(parser, false);
		// One tag names both files, so key_<tag>.pem pairs with csr_<tag>.p10.
		final String filename = generateFilename();
		try {
			CsrGenerator generator = new CsrGenerator(subject, exts, keyType,
					keysize, eccurve);
			generator.generateCertificateRequest();

			String privKey = generator.getKey().getPem(passphrase);

			CertificateRequest csr = generator.getCertificateRequest();

			// The key is written before the CSR, so a failure writing the CSR leaves the key file
			// behind.
			CAUtils.writeToFile(privkeyDir + File.separator + "key_"
					+ filename + ".pem", privKey.getBytes());

			// Output file name so we can capture the name in scripts
			if (scriptMode) {
				// Printed to standard error so a script can capture the tag apart from the
				// human-readable messages on standard output.
				System.err.println(filename);
			}
			System.out.println("Key for " + subject
					+ " created successfully and written to " + privkeyDir
					+ File.separator + "key_" + filename + ".pem");
			CAUtils.writeToFile(
					csrDir + File.separator + "csr_" + filename + ".p10",
					csr.getDERBytes());
			System.out.println("CSR for " + subject
					+ " created successfully and written to " + csrDir
					+ File.separator + "csr_" + filename + ".p10");
			System.out.println("CSR for <" + csr.getSubjectDN()
					+ "> written to " + csrDir + File.separator + "csr_"
					+ filename + ".p10");
		} catch (IOException e) {
			throw new CaCliException(e.getMessage());
		} catch (CryptoException e) {
			throw new CaCliException(e.getMessage());
		}

	}

	/**
	 * Prints each issued certificate and then a count; the issued list is fetched twice, once for
	 * printing and once for the total.
	 */
	static void listi(BriritixCLIArgumentParser parser) throws CaCliException {
		SodiumCA ca = openCa(parser);
		System.out.println("\nThe following certificates have been issued by\n"
				+ "  CA:" + ca.getSubject());
		for (SSLCertificate cert : ca.getIssuedCertificates()) {
			printCert(cert);
		}
		System.out.println("\nTotal of " + ca.getIssuedCertificates().size()
				+ " certificates issued");
	}

	static void listr(BriritixCLIArgumentParser parser) throws CaCliException {
		SodiumCA ca = openCa(parser);
		System.out
				.println("\nThe following certificates have been revoked by\n"
						+ "  CA:" + ca.getSubject());
		for (SSLCertificate cert : ca.getRevokedCertificates()) {
			printCert(cert);
		}
		System.out.println("\nTotal of " + ca.getRevokedCertificates().size()
				+ " certificates revoked");
	}

	/**
	 * Bundles a private key with its certificate and the CA certificate into a PKCS#12 file.
	 * PASSPHRASE decrypts the key file, and ENCRYPT_PASSPHRASE is passed to the generator for the
	 * bundle. The CA certificate must sit in the same directory as the certificate file.
	 */
	static void make_p12(BriritixCLIArgumentParser parser) throws CaCliException {
		String passphrase = getPassphrase(parser
				.getValue(PARAMETER.PASSPHRASE.shortname));

		String enc_passphrase = parser
				.getValue(PARAMETER.ENCRYPT_PASSPHRASE.shortname);

		String keyfilename = parser.getValue(PARAMETER.KEY_FILENAME.shortname);
		String certfilename = parser
				.getValue(PARAMETER.CERT_FILENAME.shortname);
		File certfile = new File(certfilename).getAbsoluteFile();

		File keyfile = new File(keyfilename).getAbsoluteFile();

		SSLKey key = null;
		try {
			key = new SSLKey(keyfile.getAbsolutePath(), passphrase);
		} catch (CryptoException e) {
			throw new CaCliException("Error while reading the private key."
					+ e.getMessage());
		}

		// The bundle goes beside the key file and takes its base name, so /keys/key_123.pem
		// produces /keys/key_123.p12.
		String p12filename = keyfile.getParent() + File.separator
				+ getFileName(keyfile) + ".p12";
		String cafilename = null;

		PKCS12Generator p12generator = new PKCS12Generator(p12filename);
		try {
			File cafile = new File(certfile.getParent() + File.separator
					+ "ca_certificate.crt");

			// ca_certificate.crt is preferred, and ca_certificate.pem is tried only when the .crt
			// file is absent.
			if (!cafile.exists()) {
				cafile = new File(certfile.getParent() + File.separator
						+ "ca_certificate.pem");
			}
			if (!cafile.exists()) {
				throw new CaCliException(
						"Ca Certificate (ca_certificate.crt(.pem) not found in directory:"
								+ cafile.getAbsolutePath());
			}
			cafilename = cafile.getAbsolutePath();

			p12generator.generatePKCS12(certfilename, cafilename, key,
					enc_passphrase);
			System.out.println("The file has been created " + p12filename);
		} catch (CryptoException e) {
			throw new CaCliException("Error while generating p12 file."
					+ e.getMessage());
		}
	}

	/**
	 * Looks the certificate up by the serial string as given and revokes it. REVOKE_REASON is
	 * converted by CryptoUtils.getReasonCode, with a missing or non-numeric reason treated as 0.
	 */
	static void revoke(BriritixCLIArgumentParser parser) throws CaCliException {
		String serial = parser
				.getValue(PARAMETER.CERT_SERIAL_NUMBER.shortname);
		String revokeReason = parser
				.getValue(PARAMETER.REVOKE_REASON.shortname);
		try {
			SodiumCA ca = openCa(parser);
			SSLCertificate cert = ca.retrieveCertificate(serial);
			ca.revokeCertificate(cert,
					CryptoUtils.getReasonCode(getIntVal(revokeReason, 0)));
			System.out.println("Certificate " + cert.getSerialNumber()
					+ " revoked successfully.\n");
		} catch (CAException e) {
			throw new CaCliException(e.getMessage());
		}
	}

	/**
	 * Signs a CSR file with the CA key. The CSR's own extensions are merged with those built from
	 * the command line in non-CA mode. The signature algorithm name uses the CA certificate's key
	 * algorithm, and the result is written as DER next to the CSR file.
	 */
	static void generateCert(BriritixCLIArgumentParser parser)
			throws CaCliException {
		SodiumCA ca = openCa(parser);
		CertificateRequest csr = null;
		try {
			csr = new CertificateRequest(
					parser.getValue(PARAMETER.CSR_FILE_NAME.shortname));
		} catch (CryptoException e) {
			throw new CaCliException(e.getMessage());
		}
		int validDays = getIntVal(
				parser.getValue(PARAMETER.VALIDITY.shortname), -1);
		int validFromDays = getIntVal(
				parser.getValue(PARAMETER.VALID_FROM.shortname), 0);
		int sigAlgo = getIntVal(
				parser.getValue(PARAMETER.SIGALGO.shortname), 256);

		validFromDays = validFromDays * -1;
		Date validUpTo = (validDays == -1) ? addYearsFromNow(1)
				: getDate(validDays);
		try {

			Extensions exts = new Extensions(
					csr.getX509ExtensionsFromCsr());
			Extensions additionalexts = createExtensions(parser, false);
			exts.addX509Extensions(additionalexts.createX509ExtensionObj());
			
			SSLCertificate usercert = ca.generateCertificate(
					csr.getSubjectDN(),
					csr.getPublicKey(),
					exts.createX509ExtensionObj(),
					"SHA"+sigAlgo+"WITH" + ca.getCACertificate().getPublicKeyAlgo(),
					getDate(validFromDays), validUpTo);
			// The CSR path is resolved again to get the output directory and base name:
			// /work/csr_1.p10 gives directory /work and name csr_1.
			File csrFile = new File(
					parser.getValue(PARAMETER.CSR_FILE_NAME.shortname)).getAbsoluteFile();
			String path = CAUtils.writeCertificates(ca.getCACertificate(),
					usercert, getFileName(csrFile), csrFile.getParent(),
					FORMAT.DER);
			System.out.println("CSR for " + usercert.getSubjectDN()
					+ " signed successfully.\n"
					+ "A copy of the certificate has been written to " + path);
		} catch (CryptoException e) {
			throw new CaCliException(e.getMessage());
		} catch (IOException e) {
			throw new CaCliException(e.getMessage());
		} catch (CAException e) {
			throw new CaCliException(e.getMessage());
		}
	}

	/**
	 * Builds basic constraints, default key usage and subject alternative names. A path length of
	 * -1 means an end-entity certificate, and any other value makes a CA certificate with that
	 * limit. PATHLEN 0 therefore gives a CA that may sign only end-entity certificates.
	 */
	private static Extensions createExtensions(BriritixCLIArgumentParser parser,
			boolean createCA) {
		Extensions ext = new Extensions();
		List<String> altnamesStrList = parser
				.getMultiValues(PARAMETER.SubjectAltNames.shortname);
		String pathLenStr = parser.getValue(PARAMETER.PATHLEN.shortname);
		CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES keyType = CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(parser.getValue(PARAMETER.ALGORITHM.shortname));
		// PATHLEN "-1" or a non-numeric value counts as absent.
		int pathLen = getIntVal(pathLenStr, -1);

		// Set default max path length for CA
		if (createCA && pathLen == -1) {
			pathLen = 65535;
		}

		if (pathLen == -1) {
			ext.setBasicConstraints(new BasicConstraints(false));
			// Certificate is not for CA
			ext.setDefaultKeyUsage(false, keyType);
		} else {
			ext.setDefaultKeyUsage(true, keyType);
			ext.setBasicConstraints(new BasicConstraints(pathLen));
		}

		if (altnamesStrList != null) {
			// Add subject alternate names
			ext.addSubjectAltNames(parseNames(altnamesStrList));
		}
		return ext;
	}

	/**
	 * Derives a ten-character tag from the clock rather than from a random source. The absolute
	 * nanoTime value is padded with "0000" and cut to ten characters, so 123456 gives "1234560000"
	 * and longer values keep their first ten digits.
	 */
	private static String generateFilename() {
		BigInteger bg = BigInteger.valueOf(System.nanoTime()).abs();
		return (bg.toString() + "0000").substring(0, 10);
	}

	/**
	 * Negative counts move the date back; Calendar carries over month and year ends, so 30 January
	 * plus 5 days is 4 February.
	 */
	private static Date getDate(int validDays) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, validDays);// number of days to add
		return calendar.getTime();
	}

	/**
	 * Strips only the last extension: "csr_1.p10" gives "csr_1", "a.b.pem" gives "a.b", and ".pem"
	 * gives an empty string.
	 */
	private static String getFileName(File file) {
		int pos = file.getName().lastIndexOf('.');
		if (pos == -1)
			return file.getName();
		else
			return file.getName().substring(0, pos);
	}

	/**
	 * Returns the default for null or for text Integer.parseInt rejects, such as "12x" or
	 * "99999999999". Callers that use -1 as the "not given" marker cannot tell it apart from an
	 * explicit -1.
	 */
	private static int getIntVal(String val, int defaultval) {
		int value = defaultval;
		if (val != null) {
			try {
				value = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				value = defaultval;
			}
		}
		return value;
	}

	private static String getPassphrase(String passphrase) {
		return (passphrase == null) ? "" : passphrase;
	}

	/**
	 * Opens the existing CA database named by CADB, using PASSPHRASE or an empty string. Both open
	 * failures, including a wrong passphrase, surface as CaCliException.
	 */
	private static SodiumCA openCa(BriritixCLIArgumentParser parser)
			throws CaCliException {
		String dbName = parser.getValue(PARAMETER.CADB.shortname);
		String passphrase = getPassphrase(parser
				.getValue(PARAMETER.PASSPHRASE.shortname));
		try {
			return SodiumCA.openSodiumCa(dbName, passphrase);
		} catch (CAException e) {
			throw new CaCliException(e.getMessage());
		} catch (KeyDecryptException e) {
			throw new CaCliException(e.getMessage());
		}
	}

	/**
	 * Turns "type:name" strings into subject alternative names, keeping the input order. The type
	 * must be a number, so "2:example.com" gives type 2 and name example.com. A non-numeric type
	 * is passed on as -1, and an entry with no colon is dropped.
	 */
	private static List<SubjectAltName> parseNames(List<String> altnames) {
		List<SubjectAltName> names = new ArrayList<SubjectAltName>();
		for (String altname : altnames) {
			// Each value must be "type:name". Only the first colon separates the two, so a name
			// that itself holds colons (a URI or an IPv6 address) is kept whole.
			String[] parts = altname.split(":", 2);
			if (parts.length != 2) {
				continue;
			}
			int altNameType = getIntVal(parts[0], -1);
			try {
				names.add(new SubjectAltName(altNameType, parts[1]));
			} catch (SubjectAltNameException e) {
				// Invalid names are skipped
			}
		}
		return names;
	}

	/**
	 * Prints subject, hexadecimal serial and the validity dates as a block preceded by a blank
	 * line.
	 */
	private static void printCert(SSLCertificate cert) {
		System.out.println("\nSubject : " + cert.getSubjectDN());
		System.out.println("Serial number : "
				+ CAUtils.convertBigIntegerToHexString(cert.getSerialNumber()));
		System.out.println("Valid from : " + cert.getNotBefore().toString());
		System.out.println("      until : " + cert.getNotAfter().toString());
	}
}
