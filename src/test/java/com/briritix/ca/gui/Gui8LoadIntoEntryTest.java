/*
 * Checks that the issue, renew and rekey wizards, with their load option ticked, write each new
 * certificate into the subject's directory entry. The first test chains the three wizards on one
 * subject. Each result is read back from the entry and fed to the next wizard, and each wizard
 * adds its option text and closing message to seen in order. The second test calls
 * SodiumCaUtil.updateEntryWithCert directly. It checks that a CA certificate lands in
 * cACertificate with pkiCA added, and checks the errors for a missing entry and for a disconnected
 * CA.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.newFolder;
import static com.briritix.ca.TestSupport.onShell;
import static com.briritix.ca.gui.Gui8Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.briritix.ca.CADirOperationException;
import com.briritix.ca.CAUtils;
import com.briritix.ca.IdentityToSign;
import com.briritix.ca.SodiumCA;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.unboundid.ldap.sdk.Attribute;

/** "Load this certificate into the directory entry" in the issue, renew and rekey wizards; SodiumCaUtil.updateEntryWithCert. */
class Gui8LoadIntoEntryTest extends Gui8Fixture {
	private SodiumCA ca;

	@BeforeEach
	void open() throws Exception {
		ca = openConnectedCa("Gui8 Load");
	}

	/** Goes through the wizard's pages, records the load option (which must be ticked) and the closing message, and finishes. */
	private void finishWizard(String title, String doneTitle) {
		onShell(title, w -> {
			// Pressing Next until it disables reaches the last page, where the load check box is.
			while (btn(w, "Next >").isEnabled()) {
				press(w, "Next >");
			}
			Button load = visible(w, Button.class).stream().filter(b -> b.getText().startsWith("Load this certificate"))
					.findFirst().get();
			// Records the option's label with its selection, so an unticked box shows as false and
			// fails the comparison.
			seen.add(load.getText() + " " + load.getSelection());
			// The completion message comes up on Finish, so its responder is queued before the
			// press.
			message(doneTitle, "OK", seen);
			press(w, "Finish");
		});
	}

	private SSLCertificate inEntry() throws Exception {
		// Requires exactly one value, so a certificate added beside the old one instead of
		// replacing it fails here.
		byte[][] v = values(ds, ALICE, "userCertificate");
		assertEquals(1, v.length);
		return new SSLCertificate(v[0]);
	}

	@Test
	void issueRenewAndRekeyLoadTheNewCertificateIntoTheSubjectsEntry() throws Exception {
		// alice starts as a plain person; seen[2] expects the load to have added pkiUser.
		ds.add(ALICE, new Attribute("objectClass", "top", "person"), new Attribute("cn", "alice"), new Attribute("sn", "a"));
		SSLKey key = CryptoUtils.generateKeys("RSA", 1024, null);
		CsrGenerator gen = new CsrGenerator("CN=alice,O=Example");
		gen.generateCertificateRequest(key);
		File csr = new File(newFolder("csr"), "alice.p10");
		// The CSR is written to a file for the wizard, and the test later expects that file to be
		// gone.
		CAUtils.writeToFile(csr.getPath(), gen.getCertificateRequest().getDERBytes());
		finishWizard("Issue Certificate for a CSR", "CSR Signed");
		SodiumCaUtil.handleSignCsr(ca, new IdentityToSign(csr.getPath()), win.shell);
		SSLCertificate issued = inEntry();
		seen.add(Arrays.asList(entry(ds, ALICE).getObjectClassValues()).toString());

		finishWizard("Renew Certificate", "Certificate Renewed");
		SodiumCaUtil.handleRenewCertificate(ca, issued, win.shell);
		SSLCertificate renewed = inEntry();

		// The rekey run points java.io.tmpdir at an empty folder so the one file it leaves there
		// can be counted; finally restores the property even if the wizard fails.
		String tmp = System.getProperty("java.io.tmpdir");
		File p12dir = newFolder("p12");
		System.setProperty("java.io.tmpdir", p12dir.getPath());
		try {
			finishWizard("Re-Key Certificate", "Certificate Re-Keyed");
			SodiumCaUtil.handleRekeyCertificate(ca, renewed, win.shell);
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		SSLCertificate rekeyed = inEntry();

		String load = "Load this certificate into the directory entry for CN=alice,O=Example true";
		assertEquals(load, seen.get(0));
		assertTrue(seen.get(1).contains("and the Certificate has been written to the Entry"), seen.get(1));
		assertEquals("[top, person, pkiUser]", seen.get(2));
		assertEquals(load, seen.get(3));
		assertTrue(seen.get(4).contains("The Certificate has been written to the Entry"), seen.get(4));
		assertEquals(load, seen.get(5));
		assertTrue(seen.get(6).contains("the directory Entry has been updated with the certificate"), seen.get(6));
		assertFalse(csr.exists());
		// Renewal revokes the issued certificate, and rekey revokes the renewed one.
		assertTrue(ca.isCertIssuedByMe(issued) && ca.isRevoked(issued.getSerialNumber()));
		assertNotEquals(issued.getSerialNumber(), renewed.getSerialNumber());
		// Renewal keeps the public key with a new serial, while rekey changes the key.
		assertEquals(issued.getCertificate().getPublicKey(), renewed.getCertificate().getPublicKey());
		assertTrue(ca.isRevoked(renewed.getSerialNumber()));
		assertNotEquals(renewed.getCertificate().getPublicKey(), rekeyed.getCertificate().getPublicKey());
		assertEquals(1, p12dir.list().length);
	}

	@Test
	void updateEntryWithCertPutsCaCertificatesInCaCertificateAndNeedsAConnectedCaAndAnEntry() throws Exception {
		ds.add("cn=Sub CA,o=Example", new Attribute("objectClass", "top", "applicationProcess"), new Attribute("cn", "Sub CA"));
		// basicConstraints with cA true marks sub as a CA certificate, which sends it to
		// cACertificate instead of userCertificate.
		Extensions caExt = new Extensions(new Extension[] { new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()) });
		Date now = new Date(), later = new Date(now.getTime() + 86400000L);
		SSLCertificate sub = ca.generateCertificate("CN=Sub CA,O=Example", CryptoUtils.generateKeys("RSA", 1024, null).getPublicKey(),
				caExt, "SHA256WithRSA", now, later);
		SodiumCaUtil.updateEntryWithCert(ca, sub);
		assertArrayEquals(sub.getDERBytes(), values(ds, "cn=Sub CA,o=Example", "cACertificate")[0]);
		assertTrue(Arrays.asList(entry(ds, "cn=Sub CA,o=Example").getObjectClassValues()).contains("pkiCA"));

		// nobody reuses sub's key; only its subject matters, and no entry exists for it.
		SSLCertificate nobody = ca.generateCertificate("CN=Nobody,O=Example", sub.getCertificate().getPublicKey(), null,
				"SHA256WithRSA", now, later);
		assertEquals("The Entry does not exist for CN=Nobody,O=Example",
				assertThrows(CADirOperationException.class, () -> SodiumCaUtil.updateEntryWithCert(ca, nobody)).getMessage());
		// After disconnect the same call for the existing Sub CA entry fails on the connection.
		ca.disconnect();
		assertEquals("CA is not connected to the Directory",
				assertThrows(CADirOperationException.class, () -> SodiumCaUtil.updateEntryWithCert(ca, sub)).getMessage());
	}
}
