/*
 * Checks that a connected CA keeps its directory entry current. A CRL generated from the
 * Operations menu must replace the published one. A CA created from a CSR and connected while
 * awaiting its certificate must publish the certificate and a CRL once a matching certificate is
 * imported. An import with the wrong key must fail first and leave the CA waiting.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.address;
import static com.briritix.ca.TestSupport.newFolder;
import static com.briritix.ca.TestSupport.waitFor;
import static com.briritix.ca.gui.Gui8Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.briritix.ca.CAException;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCA.CA_STATE;
import com.briritix.ca.TestSupport;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;

/** Publishing after connect: Generate CRL from the menu, and importing the certificate of a CA that awaits it. */
class Gui8PublishTest extends Gui8Fixture {
	private byte[] crlInEntry() {
		// Returns the single published CRL, or null when there are none or several, so a duplicate
		// value fails the comparisons.
		byte[][] v = values(ds, CA_DN, "certificateRevocationList");
		return v.length == 1 ? v[0] : null;
	}

	@Test
	void generateCrlFromTheMenuPublishesTheNewCrl() throws Exception {
		SodiumCA ca = openConnectedCa("Gui8 Pub");
		byte[] first = ca.getCRL().getDERBytes();
		assertArrayEquals(first, crlInEntry());
		// The confirmation and the result message are queued before the menu command opens them.
		answer("Generate CRL", "OK");
		message("CRL Generated", "OK", seen);
		menu(win, "Operations", "CA", "Generate CRL");
		// Publishing is asynchronous, so the wait holds until the entry's CRL differs from the
		// first one.
		waitFor(() -> !Arrays.equals(first, crlInEntry()));

		assertEquals(List.of("CRL Generated: CRL generated successfully.\n"), seen);
		assertFalse(Arrays.equals(first, ca.getCRL().getDERBytes()));
		assertArrayEquals(ca.getCRL().getDERBytes(), crlInEntry());
		assertEquals(1, values(ds, CA_DN, "certificateRevocationList").length);
	}

	@Test
	void importingTheCertificateOfACaAwaitingItConnectsAndPublishes() throws Exception {
		SSLKey key = CryptoUtils.generateKeys("RSA", 1024, null);
		CsrGenerator gen = new CsrGenerator(TestSupport.CA_SUBJECT);
		gen.generateCertificateRequest(key);
		// Created from a CSR without a certificate, the CA stays in AWAITING_CERT, so connecting
		// publishes nothing yet.
		SodiumCA ca = SodiumCA.createSodiumCa(newFolder("cadb").getPath(), "pw", key, gen.getCertificateRequest(), null,
				null, null);
		ca.setDirectoryDetails(new BindProfileAddress(address(ds)), new DN(BIND_DN));
		ca.connect("secret");
		assertEquals(CA_STATE.AWAITING_CERT, ca.getCa_state());
		assertEquals(0, values(ds, CA_DN, "cACertificate").length);

		// A separate root with an empty passphrase signs both candidate certificates.
		SodiumCA root = SodiumCA.createSodiumCa(newFolder("root").getPath(), "", "CN=Gui8 Root,O=Example", null);
		Date now = new Date();
		// other has the right subject but a fresh key, so the import must be refused on the key
		// check.
		SSLCertificate other = root.generateCertificate(TestSupport.CA_SUBJECT, CryptoUtils.generateKeys("RSA", 1024, null)
				.getPublicKey(), null, "SHA256WithRSA", now, new Date(now.getTime() + 86400000L));
		CAException e = assertThrows(CAException.class, () -> ca.importCACertificate(other));
		assertEquals("Public Key of the Certificate does not match with the CA key.\n", e.getMessage());
		SSLCertificate cert = root.generateCertificate(TestSupport.CA_SUBJECT, key.getPublicKey(), null, "SHA256WithRSA",
				now, new Date(now.getTime() + 86400000L));
		ca.importCACertificate(cert);
		// Import publishes in the background; getCRL may be null until then, hence the null check
		// before comparing bytes.
		waitFor(() -> values(ds, CA_DN, "cACertificate").length == 1 && ca.getCRL() != null
				&& Arrays.equals(ca.getCRL().getDERBytes(), crlInEntry()));

		assertEquals(CA_STATE.CONNECTED, ca.getCa_state());
		assertArrayEquals(cert.getDERBytes(), values(ds, CA_DN, "cACertificate")[0]);
		// The CSR is dropped once the certificate is imported.
		assertNull(ca.getCSR());
	}
}
