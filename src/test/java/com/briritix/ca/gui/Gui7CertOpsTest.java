package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.*;
import static com.briritix.ca.gui.Gui7Ui.*;
import static com.briritix.ca.gui.GuiSupport.item;
import static com.briritix.ca.gui.GuiSupport.menu;
import static com.briritix.ca.gui.GuiSupport.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.briritix.ca.CAUtils;
import com.briritix.ca.IdentityToSign;
import com.briritix.ca.SodiumCA;
import com.briritix.crypto.x509.CryptoUtils.REVOKE_REASON;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.swt.widgets.ShowPathWidget;
import com.briritix.swt.widgets.WarnOrErrorComposite;

/** Jobs 1.5: issue a certificate for a CSR, revoke, renew and rekey, from the CAdb view. */
class Gui7CertOpsTest extends Gui7Fixture {
	@Test
	void issueCertificateForCsrThroughTheSignCsrWizard() throws Exception {
		SodiumCA ca = newCa("pw");
		File dir = newFolder("csrs");
		File csr = csr(dir, "alice.p10", "alice");
		view = open(ca);
		Shell shell = shell(view);
		Table csrs = tab(view, 2);
		find(shell, ShowPathWidget.class).get(0).setCurrentPath(dir.getPath());
		assertEquals(1, rows(csrs).size());
		assertTrue(rows(csrs).get(0).startsWith("CSR for CN=alice,O=Example (alice.p10"));

		// The tab button and the popup open the same wizard.
		for (Runnable start : new Runnable[] { () -> click(button(shell, "Issue Certificate...")),
				() -> item(csrs.getMenu(), "Issue Certificate").notifyListeners(SWT.Selection, new Event()) }) {
			StringBuilder discard = answer("Discard Information", "Yes");
			onShell("Issue Certificate for a CSR", s -> click(button(s, "Cancel")));
			start.run();
			assertTrue(discard.length() > 0);
		}

		StringBuilder signed = answer("CSR Signed", "OK");
		String[] warning = new String[1];
		onShell("Issue Certificate for a CSR", s -> {
			Button next = button(s, "Next >");
			click(next);
			text(s, "value of the new name").setText("alice.example.com");
			click(button(s, "Add"));
			click(next);
			onShell("Extended Key Usage", e -> {
				click(button(e, "TLS Web Server Authentication (1.3.6.1.5.5.7.3.1)"));
				click(button(e, "OK"));
			});
			click(button(s, "Edit..."));
			click(next);
			// A validity ending after the CA's is refused with the page's message.
			assertFalse(next.isEnabled());
			warning[0] = String.join("|", labels(find(s, WarnOrErrorComposite.class).get(0)));
			validTo(s, monthBefore(ca.getCACertificate().getNotAfter()));
			assertTrue(next.isEnabled());
			Combo algo = find(s, Combo.class).stream().filter(c -> c.indexOf("SHA256WITHRSA") >= 0).findFirst().get();
			algo.select(algo.indexOf("SHA256WITHRSA"));
			click(next);
			click(button(s, "Finish"));
		});
		menu(shell, "Operations", "Certificate Request", "Issue Certificate");

		assertTrue(warning[0].contains("Validity is after tha validity of the CA certificate"), warning[0]);
		File crt = new File(dir, "alice.crt");
		assertTrue(signed.toString().contains(crt.getPath()), signed.toString());
		X509Certificate cert = x509(crt);
		assertEquals("CN=alice,O=Example", cert.getSubjectX500Principal().getName());
		assertEquals("SHA256WITHRSA", cert.getSigAlgName().toUpperCase());
		assertEquals("[[2, alice.example.com]]", String.valueOf(cert.getSubjectAlternativeNames()));
		assertEquals(List.of("1.3.6.1.5.5.7.3.1"), cert.getExtendedKeyUsage());
		assertEquals(-1, cert.getBasicConstraints());
		assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[2] && !cert.getKeyUsage()[5]);
		assertTrue(cert.getNotAfter().before(ca.getCACertificate().getNotAfter()));
		cert.verify(ca.getCACertificate().getPublicKey());
		assertEquals(ca.getCACertificate().getCertificate(), x509(new File(dir, "ca_certificate.crt")));
		assertFalse(csr.exists(), "the CSR is deleted");
		assertEquals(List.of(), rows(tab(view, 2)));

		menu(shell, "View", "Refresh View");
		Table certs = tab(view, 1);
		assertEquals(List.of("CN=alice,O=Example"), rows(certs));
		assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), certs.getItem(0).getText(6));
	}

	@Test
	void signCsrLeavesOutTheCsrsExtendedKeyUsageOnceTheEditorClearsIt() throws Exception {
		SodiumCA ca = newCa("pw");
		File dir = newFolder("csrs");
		Extension eku = new Extension(Extension.extendedKeyUsage, false,
				new DEROctetString(new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth)));
		CsrGenerator g = new CsrGenerator("CN=erin,O=Example",
				new com.briritix.crypto.x509.Extensions(new Extensions(new Extension[] { eku })), "RSA", 1024, null);
		g.generateCertificateRequest();
		File csr = new File(dir, "erin.p10");
		CAUtils.writeToFile(csr.getPath(), g.getCertificateRequest().getDERBytes());
		answer("CSR Signed", "OK");
		onShell("Issue Certificate for a CSR", s -> {
			Button next = button(s, "Next >");
			click(next);
			click(next);
			onShell("Extended Key Usage", e -> {
				click(button(e, "TLS Web Server Authentication (1.3.6.1.5.5.7.3.1)"));
				click(button(e, "OK"));
			});
			click(button(s, "Edit..."));
			validTo(s, monthBefore(ca.getCACertificate().getNotAfter()));
			click(next);
			click(next);
			click(button(s, "Finish"));
		});
		SodiumCaUtil.handleSignCsr(ca, new IdentityToSign(csr.getPath()), new Shell(display()));
		assertNull(x509(new File(dir, "erin.crt")).getExtendedKeyUsage());
	}

	@Test
	void aCsrWithANulInAnyDirectoryNameIsRefused() throws Exception {
		com.briritix.crypto.x509.Extensions ext = new com.briritix.crypto.x509.Extensions();
		ext.addSubjectAltNames(List.of(new SubjectAltName(SubjectAltNameType.DIRECTORY_NAME, "CN=eve\u0000x,O=Example"),
				new SubjectAltName(SubjectAltNameType.DIRECTORY_NAME, "CN=eve,O=Example")));
		CsrGenerator g = new CsrGenerator("CN=eve,O=Example", ext, "RSA", 1024, null);
		g.generateCertificateRequest();
		File dir = newFolder("csrs");
		CAUtils.writeToFile(new File(dir, "eve.p10").getPath(), g.getCertificateRequest().getDERBytes());
		view = open(newCa("pw"));
		Table csrs = tab(view, 2);
		find(shell(view), ShowPathWidget.class).get(0).setCurrentPath(dir.getPath());
		select(csrs, 0);
		StringBuilder refused = answer("CSR contains null string", "OK");
		// Were the wizard to open, it is closed, so the test fails instead of hanging.
		Runnable close = () -> java.util.Arrays.stream(display().getShells())
				.filter(s -> s.getText().startsWith("Issue Certificate for a CSR")).forEach(s -> {
					answer("Discard Information", "Yes");
					((Window) s.getData()).close();
				});
		display().timerExec(5000, close);
		click(button(shell(view), "Issue Certificate..."));
		display().timerExec(-1, close);
		assertTrue(refused.toString().contains("contains a null string in the directory name"), refused.toString());
	}

	private static List<String> labels(Composite c) {
		return find(c, Label.class).stream().map(l -> l.getText()).toList();
	}

	@Test
	void revokeWithReasonAndCrlThenTheCodeRefusesTheRevokedCertificate() throws Exception {
		SodiumCA ca = newCa("pw");
		SSLCertificate cert = issue(ca, "bob", false);
		view = open(ca);
		Shell shell = shell(view);
		Table certs = tab(view, 1);
		select(certs, 0);

		StringBuilder done = answer("Certificate Revoked", "OK");
		onShell("Revoke Certificate", s -> {
			Combo reason = find(s, Combo.class).get(0);
			assertEquals("keyCompromise", reason.getItem(1));
			reason.select(1);
			assertTrue(button(s, "Generate a CRL").getSelection());
			click(button(s, "OK"));
		});
		click(button(shell, "Revoke..."));

		assertTrue(done.toString().contains("has been revoked and CRL generated successfully"), done.toString());
		assertTrue(ca.isRevoked(cert.getSerialNumber()));
		assertEquals(REVOKE_REASON.keyCompromise, ca.getRevocationInfo().get(cert.getSerialNumber()).getReason());
		X509CRL crl = crl(ca.getCRL().getDERBytes());
		assertNotNull(crl.getRevokedCertificate(cert.getSerialNumber()));
		assertEquals("KEY_COMPROMISE", String.valueOf(crl.getRevokedCertificate(cert.getSerialNumber()).getRevocationReason()));

		// The buttons and the popup are now disabled, and the handlers give the code's messages.
		menu(shell, "View", "Refresh View");
		certs = tab(view, 1);
		select(certs, 0);
		assertTrue(rows(certs).size() == 1 && certs.getItem(0).getText(3).equals("REVOKED"));
		assertFalse(button(shell, "Revoke...").isEnabled());
		assertFalse(item(certs.getMenu(), "Revoke Certificate").isEnabled());
		StringBuilder[] errors = { answer("Revoke Error", "OK") };
		SodiumCaUtil.handleRevokeCert(ca, cert, shell);
		assertTrue(errors[0].toString().contains("This Certificate is already Revoked"), errors[0].toString());
		errors[0] = answer("Revoke Error", "OK");
		SodiumCaUtil.handleRenewCertificate(ca, cert, shell);
		assertTrue(errors[0].toString().contains("A Revoked Certificate cannot be Renewed"));
		errors[0] = answer("Revoke Error", "OK");
		SodiumCaUtil.handleRekeyCertificate(ca, cert, shell);
		assertTrue(errors[0].toString().contains("A Revoked Certificate cannot be Re-Keyed"));
	}

	@Test
	void renewKeepsTheKeyAndRevokesTheOldCertificate() throws Exception {
		SodiumCA ca = newCa("pw");
		SSLCertificate old = issue(ca, "carol", false);
		view = open(ca);
		Table certs = tab(view, 1);
		select(certs, 0);

		StringBuilder done = answer("Certificate Renewed", "OK");
		onShell("Renew Certificate", s -> {
			Button next = button(s, "Next >");
			click(next);
			click(next);
			click(next);
			assertTrue(button(s, "Revoke Existing Certificate").getSelection());
			validTo(s, monthBefore(ca.getCACertificate().getNotAfter()));
			click(next);
			click(next);
			click(button(s, "Write this Certificate to disk"));
			click(button(s, "Finish"));
		});
		item(certs.getMenu(), "Renew Certificate").notifyListeners(SWT.Selection, new Event());

		assertTrue(done.toString().contains("existing revoked with reason \"superseded\""), done.toString());
		assertEquals(2, ca.getIssuedCertificates().size());
		SSLCertificate renewed = ca.getIssuedCertificates().stream().filter(c -> !c.equals(old)).findFirst().get();
		assertEquals(old.getPublicKey(), renewed.getPublicKey());
		assertEquals(old.getSubjectDN(), renewed.getSubjectDN());
		assertFalse(ca.isRevoked(renewed.getSerialNumber()));
		assertEquals(REVOKE_REASON.superseded, ca.getRevocationInfo().get(old.getSerialNumber()).getReason());
		assertNotNull(crl(ca.getCRL().getDERBytes()).getRevokedCertificate(old.getSerialNumber()));
	}

	@Test
	void rekeyDeliversANewKeyAsPkcs12WithItsPassphrase() throws Exception {
		SodiumCA ca = newCa("pw");
		SSLCertificate old = issue(ca, "dave", false);
		File p12 = new File(newFolder("p12"), "dave.p12");
		view = open(ca);
		tab(view, 1);
		select(find(view.getCurrentEditor(), Table.class).get(0), 0);

		String[] pass = new String[1];
		StringBuilder done = answer("Certificate Re-Keyed", "OK");
		onShell("Re-Key Certificate", s -> {
			Button next = button(s, "Next >");
			Button finish = button(s, "Finish");
			click(next);
			click(next);
			validTo(s, monthBefore(ca.getCACertificate().getNotAfter()));
			click(button(s, "Revoke Existing Certificate"));
			click(next);
			click(next);
			Text passphrase = find(s, Text.class).stream().filter(t -> (t.getStyle() & SWT.PASSWORD) != 0).findFirst().get();
			pass[0] = passphrase.getText();
			// An empty passphrase is refused: Finish stays disabled.
			passphrase.setText("");
			assertFalse(finish.isEnabled());
			passphrase.setText(pass[0]);
			assertTrue(finish.isEnabled());
			Text location = find(s, Text.class).stream().filter(t -> t.getText().endsWith(".p12")).findFirst().get();
			location.setText(p12.getPath());
			click(finish);
		});
		menu(shell(view), "Operations", "Certificate", "Rekey Certificate");

		assertTrue(done.toString().contains(p12.getPath()), done.toString());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, pass[0].toCharArray());
		}
		String alias = ks.aliases().nextElement();
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		assertEquals("CN=dave,O=Example", cert.getSubjectX500Principal().getName());
		assertNotEquals(old.getPublicKey(), cert.getPublicKey());
		assertEquals(2, ks.getCertificateChain(alias).length);
		assertNotNull(ks.getKey(alias, pass[0].toCharArray()));
		assertFalse(ca.isRevoked(old.getSerialNumber()), "revoking was not asked for");
		assertTrue(ca.getIssuedCertificates().stream().anyMatch(c -> c.getSerialNumber().equals(cert.getSerialNumber())));
	}
}
