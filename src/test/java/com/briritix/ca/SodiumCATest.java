/*
 * Tests the CA core through SodiumCA: creating and reopening a CA folder, signing, revoking and
 * listing in a CRL, building a subordinate CA from its own key and request, changing the key
 * passphrase, saving the profile list, and publishing to a directory. Most tests make their own CA
 * in a new temporary folder through TestSupport, so they share no CA state. The profile test does
 * share the static SodiumCAProfileList state, and resets it with TestSupport.forgetProfiles before
 * each reload. After a change, a fresh openSodiumCa on the same folder checks that the change
 * reached disk and not just the object in memory.
 */
package com.briritix.ca;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCA.CA_STATE;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

/** The CA core jobs through SodiumCA, as the program joins them. */
class SodiumCATest {
	/**
	 * One day in milliseconds (86,400,000), added to System.currentTimeMillis to give a validity
	 * window ending one day from now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Generating the request also makes the key pair, so callers can read both getKey and
	 * getCertificateRequest afterwards.
	 */
	private static CsrGenerator newRequest(String subject) throws Exception {
		CsrGenerator gen = new CsrGenerator(subject);
		gen.generateCertificateRequest();
		return gen;
	}

	@Test
	void createsAndReopensCaOnlyWithItsPassphrase() throws Exception {
		String path = TestSupport.newFolder("cadb").getPath();
		SodiumCA ca = TestSupport.newCa(path, "secret");
		assertEquals(CA_STATE.ACTIVE, ca.getCa_state());
		assertTrue(ca.getCACertificate().verifyCert(ca.getCACertificate().getPublicKey()));
		// The CA's private key is kept in the folder as ca_pkey.pem.
		assertTrue(new File(path, "ca_pkey.pem").isFile());

		SodiumCA reopened = SodiumCA.openSodiumCa(path, "secret");
		assertEquals(ca.getCACertificate(), reopened.getCACertificate());
		// A wrong passphrase fails while the private key is decrypted, not with a general
		// CAException.
		assertThrows(KeyDecryptException.class, () -> SodiumCA.openSodiumCa(path, "wrong"));
		// a folder that already holds a cadb is refused
		CAException e = assertThrows(CAException.class, () -> SodiumCA.createSodiumCa(path, "x", "CN=Other", null));
		assertTrue(e.getMessage().contains("already"), e.getMessage());
	}

	@Test
	void signsRevokesAndListsInCrl() throws Exception {
		String path = TestSupport.newFolder("cadb").getPath();
		SodiumCA ca = TestSupport.newCa(path, "secret");
		CsrGenerator req = newRequest("CN=alice,O=Example");
		SSLCertificate cert = ca.signCSR(req.getCertificateRequest(), new Date(), new Date(System.currentTimeMillis() + DAY));
		assertTrue(cert.verifyCert(ca.getCACertificate().getPublicKey()));
		assertEquals(ca.getCACertificate().getSubjectDN(), cert.getIssuerDN());

		// The certificate is looked up in a freshly opened CA, so the issued list must have been
		// persisted; retrieveCertificate takes the serial as lower-case hex.
		SodiumCA reopened = SodiumCA.openSodiumCa(path, "secret");
		assertTrue(reopened.getIssuedCertificates().contains(cert));
		assertEquals(cert, reopened.retrieveCertificate(cert.getSerialNumber().toString(16)));

		reopened.revokeCertificate(cert, CryptoUtils.REVOKE_REASON.keyCompromise);
		// A second revocation of the same certificate is refused, even with a different reason.
		assertThrows(CAException.class, () -> reopened.revokeCertificate(cert, CryptoUtils.REVOKE_REASON.superseded));
		CertificateRevocationList crl = reopened.generateCRL("SHA256WITHRSA", new Date(), new Date(System.currentTimeMillis() + DAY), null);
		// The CRL bytes are parsed with the JDK's CertificateFactory, so the reason is read
		// independently of the project's CRL class.
		java.security.cert.X509CRLEntry entry = ((java.security.cert.X509CRL) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCRL(new java.io.ByteArrayInputStream(crl.getDERBytes()))).getRevokedCertificate(cert.getSerialNumber());
		assertNotNull(entry);
		assertEquals(java.security.cert.CRLReason.KEY_COMPROMISE, entry.getRevocationReason());
		assertTrue(crl.verifyCRL(ca.getCACertificate().getPublicKey()));
		assertTrue(SodiumCA.openSodiumCa(path, "secret").isRevoked(cert.getSerialNumber()));
	}

	@Test
	void caFromCsrTakesOnlyACertificateForItsKey() throws Exception {
		CsrGenerator own = newRequest("CN=Sub CA,O=Example");
		String path = TestSupport.newFolder("subca").getPath();
		// Created from an existing key and request, the CA stays in AWAITING_CERT until a
		// certificate for that key is imported.
		SodiumCA sub = SodiumCA.createSodiumCa(path, "pw", own.getKey(), own.getCertificateRequest(), null, new Date(),
				new Date(System.currentTimeMillis() + DAY));
		assertEquals(CA_STATE.AWAITING_CERT, sub.getCa_state());
		assertNotNull(sub.getCSR());

		SodiumCA root = TestSupport.newCa("secret");
		Date to = new Date(System.currentTimeMillis() + DAY);
		// Same subject but a new key pair, so the import must fail and leave the state unchanged.
		SSLCertificate other = root.signCSR(newRequest("CN=Sub CA,O=Example").getCertificateRequest(), new Date(), to);
		assertThrows(CAException.class, () -> sub.importCACertificate(other));
		assertEquals(CA_STATE.AWAITING_CERT, sub.getCa_state());

		// The root signs the sub CA's own request; the import activates the CA, drops its CSR and
		// creates its first CRL, as the reopened CA shows.
		sub.importCACertificate(root.signCSR(own.getCertificateRequest(), new Date(), to));
		SodiumCA reopened = SodiumCA.openSodiumCa(path, "pw");
		assertEquals(CA_STATE.ACTIVE, reopened.getCa_state());
		assertNull(reopened.getCSR());
		assertNotNull(reopened.getCRL(), "importing gives the CA its first CRL");
	}

	@Test
	void changedPassphraseOpensTheCa() throws Exception {
		String path = TestSupport.newFolder("cadb").getPath();
		SodiumCA ca = TestSupport.newCa(path, "old");
		// The old passphrase is checked before anything is changed.
		assertThrows(KeyDecryptException.class, () -> ca.setPassPhrase("wrong", "new"));
		ca.setPassPhrase("old", "new");
		assertNotNull(SodiumCA.openSodiumCa(path, "new").getCACertificate());
		assertThrows(KeyDecryptException.class, () -> SodiumCA.openSodiumCa(path, "old"));
	}

	@Test
	void profileListIsSavedAndReloaded() throws Exception {
		// Forgetting and then loading acts like a program restart; the loop then removes every
		// profile so the test starts from an empty list.
		TestSupport.forgetProfiles();
		SodiumCAProfileList.loadProfile(null);
		for (SodiumCAProfile p : SodiumCAProfileList.getCaProfileList()) {
			SodiumCAProfileList.removeCAProfile(p.getCaProfileName());
		}
		SodiumCAProfileList.addProfile(new SodiumCAProfile("plain", "/tmp/cadb-plain", "kp"));
		SodiumCAProfileList.saveConfiguration();
		TestSupport.forgetProfiles();
		SodiumCAProfileList.loadProfile(null);
		List<SodiumCAProfile> loaded = SodiumCAProfileList.getCaProfileList();
		assertEquals(1, loaded.size());
		assertEquals("/tmp/cadb-plain", loaded.get(0).getCaDB());
		assertNull(loaded.get(0).getCaKeyPassphrase(), "without a profile passphrase no secret is written");

		// protected by a passphrase: the key passphrase is kept, and only the right passphrase loads it
		assertTrue(SodiumCAProfileList.setPassphrase(null, "profilepw"));
		SodiumCAProfileList.getProfile("plain").setCaKeyPassphrase("kp");
		SodiumCAProfileList.saveConfiguration();
		TestSupport.forgetProfiles();
		// With a profile passphrase set, loading with the wrong one fails with
		// EncryptionException.
		assertThrows(com.briritix.dsapi.profile.EncryptionException.class, () -> SodiumCAProfileList.loadProfile("bad"));
		TestSupport.forgetProfiles();
		SodiumCAProfileList.loadProfile("profilepw");
		assertEquals("kp", SodiumCAProfileList.getProfile("plain").getCaKeyPassphrase());
		assertTrue(SodiumCAProfileList.hasPassphrase());

		// Removes the profile and clears the profile passphrase so later runs begin without
		// either.
		SodiumCAProfileList.removeCAProfile("plain");
		SodiumCAProfileList.setPassphrase("profilepw", null);
		SodiumCAProfileList.saveConfiguration();
		TestSupport.forgetProfiles();
	}

	@Test
	void connectPublishesCertificateAndCrl() throws Exception {
		// An in-memory LDAP server on a free loopback port, loaded with o=Example and the CA's
		// entry.
		InMemoryDirectoryServer server = TestSupport.startDirectory();
		try {
			SodiumCA ca = TestSupport.newCa("secret");
			// A CRL is generated before connecting, so there is one to publish.
			ca.generateCRL("SHA256WITHRSA", new Date(), new Date(System.currentTimeMillis() + DAY), null);
			ca.setDirectoryDetails(new BindProfileAddress(TestSupport.address(server)), new DN("cn=admin,o=Example"));
			ca.connect("secret");
			assertEquals(CA_STATE.CONNECTED, ca.getCa_state());
			// The event loop is run until the CRL attribute appears on the CA's entry, for at most
			// 30 seconds.
			TestSupport.waitFor(() -> hasValue(server, "certificateRevocationList;binary"));
			Entry entry = server.getEntry(TestSupport.CA_SUBJECT);
			assertArrayEquals(ca.getCACertificate().getDERBytes(), entry.getAttributeValueBytes("cACertificate;binary"));
			assertArrayEquals(ca.getCRL().getDERBytes(), entry.getAttributeValueBytes("certificateRevocationList;binary"));

			ca.setDirectoryDetails(new BindProfileAddress(TestSupport.address(server)), new DN("cn=admin,o=Example"));
			// A wrong passphrase makes connect fail with CADirOperationException.
			assertThrows(CADirOperationException.class, () -> ca.connect("wrong"));
		} finally {
			// In finally, so the listener is shut down even when an assertion fails.
			server.shutDown(true);
		}
	}

	/**
	 * Polled by waitFor; any exception while reading the entry counts as the attribute not being
	 * there yet.
	 */
	private static boolean hasValue(InMemoryDirectoryServer server, String attr) {
		try {
			Entry e = server.getEntry(TestSupport.CA_SUBJECT);
			return e != null && e.hasAttribute(attr);
		} catch (Exception e) {
			return false;
		}
	}
}
