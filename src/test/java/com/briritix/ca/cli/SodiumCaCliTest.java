/*
 * Drives each SodiumCaCli command through main with arguments as typed on a command line, captures
 * what it prints, and checks both the messages and the files it writes by reading them back with
 * the JDK's certificate, CRL and KeyStore classes. The helper newCa makes a fresh CA folder with
 * createca and passphrase secret. issue runs gen_csr and then gen_cert for a fixed subject,
 * finding the request file from the printed message. Most tests run in-process. One test starts
 * separate Java processes so bare file names resolve against a chosen working directory.
 */
package com.briritix.ca.cli;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.briritix.ca.TestSupport;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.SSLKey;

/** Each command through SodiumCaCli.main, as typed on the command line. */
class SodiumCaCliTest {

	/** Runs the command line and returns what it printed on both streams. */
	static String run(String... args) {
		// The original streams are saved so finally can put them back even when main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so each println reaches the buffer at once.
		PrintStream capture = new PrintStream(buf, true);
		System.setOut(capture);
		// Both streams go to one buffer, so messages and errors come back interleaved in the order
		// printed.
		System.setErr(capture);
		try {
			SodiumCaCli.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	static File newCa() throws Exception {
		File db = TestSupport.newFolder("clica");
		// The CA passphrase secret is the one every later command on this folder passes with -p.
		assertTrue(run("createca", "-c", db.getPath(), "-s", TestSupport.CA_SUBJECT, "-p", "secret").contains("created new database"));
		return db;
	}

	/** gen_csr then gen_cert: returns the certificate file beside the CSR. */
	static File issue(File db, File dir) throws Exception {
		String out = run("gen_csr", "-csd", dir.getPath(), "-kd", dir.getPath(), "-s", "CN=alice,O=Example", "-p", "kp");
		// The request's path is read from the output: the first run of non-space characters ending
		// in .p10 after "written to".
		Matcher m = Pattern.compile("written to (\\S+\\.p10)").matcher(out);
		assertTrue(m.find(), out);
		// gen_cert writes the certificate beside the request, so a path such as dir/csr_7.p10
		// becomes dir/csr_7.crt.
		run("gen_cert", "-c", db.getPath(), "-p", "secret", "-cfn", m.group(1));
		return new File(m.group(1).replace(".p10", ".crt"));
	}

	static X509Certificate cert(File f) throws Exception {
		try (FileInputStream in = new FileInputStream(f)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * Upper-case hex is the form listi prints and -sn accepts.
	 */
	static String hex(X509Certificate c) {
		return c.getSerialNumber().toString(16).toUpperCase();
	}

	@Test
	void createca() throws Exception {
		File db = TestSupport.newFolder("clica");
		// Asks for an ECDSA key on secp256r1 with SHA-256 signatures, a CRL distribution point,
		// three subject alternative names given as type:value, 30 days of validity and a path
		// length of 2.
		String out = run("createca", "-c", db.getPath(), "-s", TestSupport.CA_SUBJECT, "-p", "secret", "-a", "ECDSA", "-ec",
				"secp256r1", "-sa", "256", "-dp", "http://crl.example/ca.crl", "-sn", "2:ca.example", "6:http://ca.example/x", "7:::1", "-vt", "30", "-l", "2");
		assertTrue(out.contains("Sodium CA created new database for  " + TestSupport.CA_SUBJECT), out);
		X509Certificate ca = cert(new File(db, "ca_certificate.crt"));
		ca.verify(ca.getPublicKey());
		assertEquals("SHA256withECDSA", ca.getSigAlgName());
		assertEquals(2, ca.getBasicConstraints());
		// a URI or an IPv6 address holds colons of its own
		assertEquals("[[2, ca.example], [6, http://ca.example/x], [7, 0:0:0:0:0:0:0:1]]", ca.getSubjectAlternativeNames().toString());
		// A 30-day term starting now must end less than 31 days away.
		assertTrue(ca.getNotAfter().getTime() - System.currentTimeMillis() < 31L * 24 * 3600 * 1000);
		assertTrue(new String(Files.readAllBytes(new File(db, "crl_dps.txt").toPath())).contains("crl.example"));
	}

	@Test
	void genCsr() throws Exception {
		File dir = TestSupport.newFolder("csr");
		// With -a DSA, gen_csr writes exactly one key_*.pem and one csr_*.p10 into the folders
		// given by -kd and -csd.
		String out = run("gen_csr", "-csd", dir.getPath(), "-kd", dir.getPath(), "-s", "CN=bob,O=Example", "-p", "kp", "-a", "DSA");
		File[] keys = dir.listFiles((d, n) -> n.startsWith("key_") && n.endsWith(".pem"));
		File[] csrs = dir.listFiles((d, n) -> n.startsWith("csr_") && n.endsWith(".p10"));
		assertEquals(1, keys.length, out);
		assertEquals(1, csrs.length, out);
		CertificateRequest csr = new CertificateRequest(csrs[0].getPath());
		assertEquals("CN=bob,O=Example", csr.getSubjectDN());
		// The key file, decrypted with the -p passphrase, holds the same public key as the
		// request.
		assertEquals(csr.getPublicKey(), new SSLKey(keys[0].getPath(), "kp").getPublicKey());
		// With no key size given, the DSA prime p is 2048 bits.
		assertEquals(2048, ((java.security.interfaces.DSAPublicKey) csr.getPublicKey()).getParams().getP().bitLength());
	}

	@Test
	void genCert() throws Exception {
		File db = newCa(), dir = TestSupport.newFolder("csr");
		X509Certificate c = cert(issue(db, dir));
		// gen_cert also puts the CA certificate beside the request, and it must be the issuer.
		X509Certificate ca = cert(new File(dir, "ca_certificate.crt"));
		c.verify(ca.getPublicKey());
		// without -sa and -k: SHA-256 signatures and a 2048-bit CA key
		assertEquals("SHA256withRSA", c.getSigAlgName());
		assertEquals("SHA256withRSA", ca.getSigAlgName());
		assertEquals(2048, ((java.security.interfaces.RSAPublicKey) ca.getPublicKey()).getModulus().bitLength());
		assertEquals("CN=alice,O=Example", new com.briritix.crypto.x509.SSLCertificate(c.getEncoded()).getSubjectDN());
	}

	@Test
	void listi() throws Exception {
		File db = newCa();
		X509Certificate c = cert(issue(db, TestSupport.newFolder("csr")));
		// listi prints each issued serial and a total line.
		String out = run("listi", "-c", db.getPath(), "-p", "secret");
		assertTrue(out.contains("Serial number : " + hex(c)), out);
		assertTrue(out.contains("Total of 1 certificates issued"), out);
	}

	@Test
	void revokeAndListr() throws Exception {
		File db = newCa();
		X509Certificate c = cert(issue(db, TestSupport.newFolder("csr")));
		// Reason code 1 is read back from the CRL below as KEY_COMPROMISE.
		String out = run("revoke", "-c", db.getPath(), "-p", "secret", "-sn", hex(c), "-r", "1");
		// The success message prints the serial in decimal, although -sn took it in hex.
		assertTrue(out.contains("Certificate " + c.getSerialNumber() + " revoked successfully."), out);
		out = run("listr", "-c", db.getPath(), "-p", "secret");
		assertTrue(out.contains("Serial number : " + hex(c)) && out.contains("Total of 1 certificates revoked"), out);
	}

	@Test
	void genCrl() throws Exception {
		File db = newCa();
		X509Certificate c = cert(issue(db, TestSupport.newFolder("csr")));
		run("revoke", "-c", db.getPath(), "-p", "secret", "-sn", hex(c), "-r", "1");
		String out = run("gen_crl", "-c", db.getPath(), "-p", "secret");
		assertTrue(out.contains("CRL for CA \"" + TestSupport.CA_SUBJECT + "\" generated successfully."), out);
		File exported = new File(db, "crl.der");
		// -cm r exports the CRL and -f DER chooses binary encoding.
		run("export", "-c", db.getPath(), "-p", "secret", "-cm", "r", "-e", exported.getPath(), "-f", "DER");
		X509CRL crl;
		try (FileInputStream in = new FileInputStream(exported)) {
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		}
		assertEquals(CRLReason.KEY_COMPROMISE, crl.getRevokedCertificate(c.getSerialNumber()).getRevocationReason());
		assertEquals("SHA256withRSA", crl.getSigAlgName());
	}

	@Test
	void export() throws Exception {
		File db = newCa(), out = TestSupport.newFolder("export");
		File c = new File(out, "ca.pem"), s = new File(out, "ca.p10");
		// -cm c exports the CA certificate, and PEM is used when -f is left out.
		assertTrue(run("export", "-c", db.getPath(), "-p", "secret", "-cm", "c", "-e", c.getPath())
				.contains("CA Certificate exported to " + c.getPath() + " in PEM format."));
		assertArrayEquals(cert(new File(db, "ca_certificate.crt")).getEncoded(), cert(c).getEncoded());
		// -cm s exports the CA's request; the lower-case format name der is accepted too.
		assertTrue(run("export", "-c", db.getPath(), "-p", "secret", "-cm", "s", "-e", s.getPath(), "-f", "der").contains("CSR"));
		assertEquals(TestSupport.CA_SUBJECT, new CertificateRequest(s.getPath()).getSubjectDN());
	}

	@Test
	void makeP12() throws Exception {
		File db = newCa(), dir = TestSupport.newFolder("csr");
		File crt = issue(db, dir);
		File key = dir.listFiles((d, n) -> n.startsWith("key_"))[0];
		// -p decrypts the key and -ep protects the PKCS#12 file, which is written beside the key
		// with .pem replaced by .p12.
		String out = run("make_p12", "-kfn", key.getPath(), "-cfn", crt.getPath(), "-p", "kp", "-ep", "p12pass");
		File p12 = new File(key.getPath().replace(".pem", ".p12"));
		assertTrue(out.contains("The file has been created " + p12.getPath()), out);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, "p12pass".toCharArray());
		}
		String alias = ks.aliases().nextElement();
		assertNotNull(ks.getKey(alias, "p12pass".toCharArray()));
		// The chain holds the issued certificate and the CA certificate.
		assertEquals(2, ks.getCertificateChain(alias).length);
	}

	/** Bare file names, as typed in the folder that holds the files. */
	@Test
	void genCertAndMakeP12TakeBareFileNames() throws Exception {
		File db = newCa(), dir = TestSupport.newFolder("csr");
		String out = run("gen_csr", "-csd", dir.getPath(), "-kd", dir.getPath(), "-s", "CN=alice,O=Example", "-p", "kp");
		// The digits in the key file name name the key, the request, the certificate and the
		// PKCS#12 file alike.
		Matcher m = Pattern.compile("key_(\\d+)\\.pem").matcher(out);
		assertTrue(m.find(), out);
		String java = System.getProperty("java.home") + "/bin/java", cp = System.getProperty("java.class.path");
		for (String[] args : new String[][] { { "gen_cert", "-c", db.getPath(), "-p", "secret", "-cfn", "csr_" + m.group(1) + ".p10" },
				{ "make_p12", "-kfn", "key_" + m.group(1) + ".pem", "-cfn", "csr_" + m.group(1) + ".crt", "-p", "kp", "-ep", "x" } }) {
			// A child JVM with the same java binary, classpath and briritix.dir, so it reads the
			// same profile folder.
			List<String> cmd = new ArrayList<>(List.of(java, "-Dbriritix.dir=" + System.getProperty("briritix.dir"), "-cp", cp, SodiumCaCli.class.getName()));
			cmd.addAll(List.of(args));
			// directory(dir) makes the bare names resolve inside dir; every command must exit with
			// 0.
			assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
		}
		assertTrue(new File(dir, "ca_certificate.crt").exists());
		assertTrue(new File(dir, "key_" + m.group(1) + ".p12").exists());
	}

	@Test
	void helpAndScriptMode() throws Exception {
		String out = run("help");
		assertTrue(out.contains("Standard Commands:") && out.contains("make_p12 <Make PKCS#12>"), out);
		// With -h, gen_crl prints its options and generates nothing.
		out = run("gen_crl", "-h");
		assertTrue(out.contains("--cadb") && !out.contains("generated"), out);

		// -scr puts the key identifier of gen_csr on standard output and the messages on standard error
		File dir = TestSupport.newFolder("csr");
		PrintStream out0 = System.out, err0 = System.err;
		ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(stdout, true));
		System.setErr(new PrintStream(stderr, true));
		try {
			SodiumCaCli.main(new String[] { "gen_csr", "-scr", "-csd", dir.getPath(), "-kd", dir.getPath(), "-s", "CN=x", "-p", "kp" });
		} finally {
			System.setOut(out0);
			System.setErr(err0);
		}
		// In script mode the only thing on standard output is the 10-digit key identifier.
		assertTrue(stdout.toString().trim().matches("\\d{10}"), stdout.toString());
		assertTrue(stderr.toString().contains("created successfully"), stderr.toString());
	}

	@Test
	void mistakesGiveTheCodesMessages() throws Exception {
		File db = newCa();
		assertTrue(run("nosuch").startsWith("Error: nosuch is an invalid command."));
		String out = run("listi", "-p", "secret");
		// A missing -c is reported as a CliException that names the option.
		assertTrue(out.startsWith("CA CliException:") && out.contains("-c"), out);
		assertEquals("CA CliException:Error in reading/decrypting the CA Private Key.", run("listi", "-c", db.getPath(), "-p", "bad").trim());
		assertTrue(run("createca", "-c", db.getPath(), "-s", "CN=Other", "-p", "x").contains("already points to a valid cadb"));
		assertEquals("CA CliException:Certificate already Revoked", run("revoke", "-c", db.getPath(), "-p", "secret", "-sn", "ABCDEF").trim());
		// A missing key file is reported while the private key is read.
		assertTrue(run("make_p12", "-kfn", "/nonexistent.pem", "-cfn", "/nonexistent.crt", "-ep", "x")
				.startsWith("CA CliException:Error while reading the private key."));
	}
}
