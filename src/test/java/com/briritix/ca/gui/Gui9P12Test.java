/*
 * The Generate X.509 Identity wizard is driven from the directory view for the Alice Smith entry.
 * It makes an ECDSA key, writes a PKCS#12 file and PEM files to a new folder, and publishes the
 * certificate. The test first checks the buttons for a person's entry. It then answers the wizard
 * through a handler queued before the button click, and finally checks the key store, the written
 * files and the entry's userCertificate value.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.*;
import static com.briritix.ca.gui.Gui9CrossCertTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.view.DirectoryBrowseView;

/** Generate X.509 Identity (job 1.10) from the directory view, for the person in the stand-in directory. */
public class Gui9P12Test extends Gui9Fixture {
	/**
	 * The person's DN. The wizard's title quotes it exactly, and values reads the entry under it.
	 */
	static final String ALICE = "cn=Alice Smith,o=Example";

	static void choose(Shell s, String item) {
		// The first Combo whose items include item is used. If no combo has it, findFirst().get()
		// throws.
		GuiSupport.choose(find(s, Combo.class).stream().filter(x -> Arrays.asList(x.getItems()).contains(item)).findFirst().get(), item);
	}

	static Text byTip(Shell s, String tip) {
		// Fields are found by exact tooltip text, not by position.
		return find(s, Text.class).stream().filter(t -> tip.equals(t.getToolTipText())).findFirst().get();
	}

	@Test
	void generateIdentityForAPersonFromTheDirectoryView() throws Exception {
		SodiumCA ca = connectedCa(ds, CA_SUBJECT);
		DirectoryBrowseView view = new DirectoryBrowseView(new SodiumCaWindow(), ca);
		Shell shell = view.getMultiWindow().shell;
		Button generate = button(shell, "Generate X.509 Identity...");
		select(shell, "cn=Alice Smith");
		waitFor(generate::isEnabled);
		assertFalse(button(shell, "Issue Cross Certificate...").isEnabled());

		File out = newFolder("p12");
		String[] pass = new String[1];
		boolean[] finish = new boolean[1];
		onShell("Generate Identity for \"" + ALICE + "\"", s -> {
			choose(s, "ECDSA");
			validTo(s, ca.getCACertificate().getNotAfter());
			toLastPage(s);
			byTip(s, "Output directory for saving PKCS#12 or Private key files").setText(out.getPath());
			byTip(s, "Name of encrypted PKCS#12 or Private key file").setText("alice");
			// The passphrase is read from the first password-style field, as the wizard shows it.
			// Both loading the PKCS#12 file and reading its key depend on it.
			pass[0] = find(s, Text.class).stream().filter(t -> (t.getStyle() & SWT.PASSWORD) != 0).findFirst().get().getText();
			choose(s, "PKCS#12 and Private Key");
			click(button(s, "Write this Certificate to disk"));
			press("PKCS#12 Generated", "OK");
			finish[0] = button(s, "Finish").isEnabled();
			click(button(s, "Finish"));
		});
		click(generate);
		assertTrue(finish[0]);

		// The PKCS#12 opens with the passphrase shown: the new key with its certificate and the CA's.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(new File(out, "alice.p12")), pass[0].toCharArray());
		Enumeration<String> aliases = ks.aliases();
		// The file must hold exactly one alias, whose chain is the new certificate followed by the
		// CA certificate.
		String alias = aliases.nextElement();
		assertFalse(aliases.hasMoreElements());
		Certificate[] chain = ks.getCertificateChain(alias);
		assertEquals(2, chain.length);
		X509Certificate cert = (X509Certificate) chain[0];
		assertEquals("CN=Alice Smith,O=Example", cert.getSubjectX500Principal().getName());
		assertEquals("EC", cert.getPublicKey().getAlgorithm());
		assertArrayEquals(ca.getCACertificate().getDERBytes(), chain[1].getEncoded());
		cert.verify(ca.getCACertificate().getPublicKey());
		Signature sig = Signature.getInstance("SHA256withECDSA");
		sig.initSign((PrivateKey) ks.getKey(alias, pass[0].toCharArray()));
		sig.update(new byte[] { 1, 2 });
		byte[] signed = sig.sign();
		// Signing with the stored private key and verifying with the certificate proves that the
		// two keys belong together.
		sig.initVerify(cert);
		sig.update(new byte[] { 1, 2 });
		assertTrue(sig.verify(signed));
		assertTrue(cert.getSubjectAlternativeNames().toString().contains("alice@example.com"));
		assertTrue(ca.isCertIssuedByMe(new com.briritix.crypto.x509.SSLCertificate(cert.getEncoded())));

		// The encrypted key, the certificate and the CA certificate beside it; the certificate in the entry.
		assertTrue(Files.readString(new File(out, "alice.pem").toPath()).contains("ENCRYPTED"));
		assertArrayEquals(cert.getEncoded(), Files.readAllBytes(new File(out, "alice.crt").toPath()));
		assertArrayEquals(ca.getCACertificate().getDERBytes(), Files.readAllBytes(new File(out, "ca_certificate.crt").toPath()));
		// Exactly one userCertificate value is published in the entry, equal to the certificate in
		// the file. The entry also gains the pkiUser object class.
		assertEquals(1, values(ds, ALICE, "userCertificate").size());
		assertArrayEquals(cert.getEncoded(), values(ds, ALICE, "userCertificate").get(0));
		assertTrue(ds.getEntry(ALICE).hasObjectClass("pkiUser"));
		// ... and the view shows it.
		waitFor(() -> shows(shell, "CN=Alice Smith,O=Example"));
		assertTrue(shows(shell, "CN=Alice Smith,O=Example"));
		shell.dispose();
	}
}
