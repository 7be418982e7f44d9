/*
 * Drives the New CA wizard and the profile wizard through their SWT dialogs, then checks the
 * folder, certificate, CSR and profile file they leave behind. Each test registers its dialog
 * handlers with then, answer or message before the press or menu call that opens the dialog, so
 * the nested lambdas run in the order the dialogs appear. Inside them the test notes what it saw
 * in seen and compares the list once the outer call has returned. clean runs before and after
 * every test, so each test starts with no CADB folder and an empty profile list.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.click;
import static com.briritix.ca.TestSupport.get;
import static com.briritix.ca.TestSupport.newFolder;
import static com.briritix.ca.TestSupport.set;
import static com.briritix.ca.gui.Gui6Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.view.SodiumCaDbView;
import com.briritix.util.Briritix;
import com.briritix.x509gui.widgets.KeyOptionsBrowser;

/** The New CA wizard without the directory: a self-signed CA and a CA awaiting its certificate. */
class Gui6NewCaTest {
	/**
	 * Used both as the name typed on page 1 and as the caname the profile file and the manager
	 * rows are checked for.
	 */
	static final String NAME = "Gui6 New";
	/**
	 * The folder the wizard proposes for NAME; properties asserts it is already in field 1 before
	 * Create acts on it.
	 */
	static final File CADB = new File(Briritix.getDataDir(), "cadb-Gui6New");

	private SodiumCaWindow win;
	/**
	 * Filled from inside dialog handlers and asserted only after the menu call that drove those
	 * dialogs has returned.
	 */
	private final List<String> seen = new ArrayList<>();

	@BeforeEach
	@AfterEach
	void clean() throws Exception {
		dispose(win);
		resetProfiles(true);
		// The algorithm is a static, so a choice made in one test would otherwise carry into the
		// next; RSA is what the self-signed test's 1024-bit modulus check relies on.
		KeyOptionsBrowser.algorithm = "RSA";
		// Removing the folder first lets page 1's Create make it afresh; removing it afterwards
		// drops the keys and certificates a test wrote.
		deleteFolder(CADB);
	}

	/** Page 1: the proposed folder is created, the passphrase set, the directory unticked. */
	private static void properties(Shell w) {
		text(w, 0).setText(NAME);
		assertEquals(CADB.getPath(), text(w, 1).getText());
		// The proposed folder does not exist yet, as the last test's tooltip shows, so it is
		// created here before the passphrase is entered.
		press(w, "Create");
		// Both passphrase fields get the same value, and the later passphrase prompts are answered
		// with it.
		text(w, 2).setText("capass");
		text(w, 3).setText("capass");
		// The directory option starts ticked; this click clears it so the CA is made without the
		// directory.
		click(btn(w, "Set the CA to work with the Directory"));
		press(w, "Next >");
	}

	@Test
	void managerNewMakesASelfSignedCaThatOpens() throws Exception {
		// Saves an empty profile list with no passphrase, so the manager opens with no rows.
		profiles(null);
		// The wizard handler is registered inside the manager's handler before New... is pressed,
		// and the passphrase answer before Open, so each is waiting when its dialog appears.
		then("Sodium CA Profile Manager", m -> {
			then("New CA", w -> {
				// True shows that the wizard was opened with the manager as its parent shell.
				seen.add("wizard over the manager " + (w.getParent() == m));
				properties(w);
				// Subject page: DN, 1024-bit key and one alternative name added from field 1; the
				// name comes back as [[2, root.example.com]], 2 being the dNSName tag.
				text(w, 0).setText("CN=Gui6 Root,O=Example");
				choose(w, "1024");
				text(w, 1).setText("root.example.com");
				press(w, "Add");
				press(w, "Next >");
				then("HTTP URI", d -> {
					text(d, 0).setText("crl.example.com/gui6.crl");
					press(d, "OK");
				});
				press(w, "Add HTTP URI...");
				press(w, "Next >");
				click(btn(w, "Limit the path length to"));
				// The spinner value becomes the path length constraint, checked as
				// getBasicConstraints() == 2.
				visible(w, Spinner.class).get(0).setSelection(2);
				press(w, "Next >");
				click(btn(w, "Generate a Self Signed Root Certificate"));
				choose(w, "SHA256WITHRSA");
				// The label is matched with its trailing space.
				click(btn(w, "Include a CRL Distribution Point extension in the CA certificate "));
				press(w, "Next >");
				press(w, "Finish");
			});
			press(m, "New...");
			// After Finish returns, the manager already lists the new profile.
			seen.add("rows " + rows(m));
			answer("Enter CADB Passphrase", "OK", "capass");
			press(m, "Open");
		});
		win = new SodiumCaWindow();
		// Everything above runs while this menu call has the manager open.
		menu(win, "SodiumCa", "Open", "Profile Manager");

		assertEquals(List.of("wizard over the manager true", "rows [" + NAME + "]"), seen);
		// The profile file keeps caname and cadb on adjacent lines with four-space indentation.
		assertTrue(read(PROFILE_FILE).contains("<caname value=\"" + NAME + "\"/>\n    <cadb value=\"" + CADB + "\"/>"));
		assertTrue(win.getCurrentView() instanceof SodiumCaDbView);
		SodiumCA ca = currentCa(win);
		assertEquals("CN=Gui6 Root,O=Example", ca.getSubject());
		assertEquals(NAME, SodiumCaWindow.currentCaProfile.getCaProfileName());
		X509Certificate c;
		try (FileInputStream in = new FileInputStream(new File(CADB, "ca_certificate.crt"))) {
			c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		// Verifying with its own public key shows the certificate is self-signed.
		c.verify(c.getPublicKey());
		assertEquals(1024, ((RSAPublicKey) c.getPublicKey()).getModulus().bitLength());
		assertEquals("SHA256WITHRSA", c.getSigAlgName().toUpperCase());
		assertEquals(2, c.getBasicConstraints());
		// Index 5 of the key usage bits is keyCertSign.
		assertTrue(c.getKeyUsage()[5]);
		assertEquals("[[2, root.example.com]]", c.getSubjectAlternativeNames().toString());
		// The value is DER, and ISO-8859-1 maps each byte to one char, so the ASCII URI can be
		// searched for without parsing.
		assertTrue(new String(c.getExtensionValue(Extension.cRLDistributionPoints.getId()), "ISO-8859-1")
				.contains("http://crl.example.com/gui6.crl"));
		// Whole 365-day years by integer division: a ten-year span of 3652 or 3653 days gives 10,
		// as does anything from 3650 to 4014 days.
		long years = (c.getNotAfter().getTime() - c.getNotBefore().getTime()) / (365L * 24 * 3600 * 1000);
		assertEquals(10, years);
		// The file holds the colon escaped as \:.
		assertTrue(read(new File(CADB, "crl_dps.txt")).contains("HTTP=http\\://crl.example.com/gui6.crl"));
	}

	@Test
	void createMakesACaAwaitingItsCertificateAndExportsTheCsr() throws Exception {
		profiles(null);
		File out = newFolder("csrout");
		// The export folder is a static field, read and set by reflection and pointed at a fresh
		// folder so ca_csr.p10 lands where the test reads it; finally restores it even if the
		// wizard fails.
		Object before = get(SodiumCaUtil.class, null, "defaultExportDirectory");
		set(SodiumCaUtil.class, null, "defaultExportDirectory", out.getPath() + File.separator);
		try {
			then("New CA", w -> {
				properties(w);
				text(w, 0).setText("CN=Gui6 Sub,O=Example");
				choose(w, "ECDSA");
				// The curve chosen here is checked at the end as a 384-bit field size.
				choose(w, "secp384r1");
				choose(w, "RFC822 Name (e-mail)");
				text(w, 1).setText("sub@example.com");
				press(w, "Add");
				press(w, "Next >");
				press(w, "Next >");
				press(w, "Next >");
				click(btn(w, "Generate a CSR to be signed by another CA"));
				press(w, "Next >");
				// The summary page shows the subject and a key description, asserted as "ECDSA 384
				// bits".
				seen.add(text(w, 0).getText() + " / " + text(w, 1).getText());
				choose(w, "PEM");
				// The CADB passphrase is asked for at Finish; the answer is registered before the
				// press.
				answer("Enter CADB Passphrase", "OK", "capass");
				press(w, "Finish");
			});
			win = new SodiumCaWindow();
			menu(win, "SodiumCa", "Create");
		} finally {
			set(SodiumCaUtil.class, null, "defaultExportDirectory", before);
		}
		assertEquals("CN=Gui6 Sub,O=Example / ECDSA 384 bits", seen.get(0));
		String pem = read(new File(out, "ca_csr.p10"));
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"), pem);
		// Strips the armour lines; the MIME decoder skips the line breaks of the PEM body.
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(java.util.Base64.getMimeDecoder()
				.decode(pem.replaceAll("-----[A-Z ]+-----", "")));
		assertEquals("CN=Gui6 Sub,O=Example", csr.getSubject().toString());
		// Requested extensions travel in the PKCS#9 extension request attribute; its first value
		// is the Extensions sequence.
		Extensions ext = Extensions.getInstance(csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0]
				.getAttrValues().getObjectAt(0));
		assertTrue(org.bouncycastle.asn1.x509.GeneralNames.getInstance(ext.getExtension(Extension.subjectAlternativeName)
				.getParsedValue()).toString().contains("1: sub@example.com"));
		assertTrue(ext.getExtension(Extension.basicConstraints) != null);
		assertTrue(new File(CADB, "ca_csr.pem").exists());
		// A CA awaiting its certificate keeps ca_csr.pem and has no certificate file yet.
		assertFalse(new File(CADB, "ca_certificate.pem").exists());
		assertTrue(read(PROFILE_FILE).contains("<caname value=\"" + NAME + "\"/>"));
		SodiumCA ca = currentCa(win);
		assertEquals("CN=Gui6 Sub,O=Example", ca.getSubject());
		assertNull(ca.getCACertificate());
		assertEquals(384, ((ECPublicKey) ca.getCaCsr().getPublicKey()).getParams().getCurve().getField().getFieldSize());
	}

	@Test
	void finishAfterTheSubjectIsMendedMakesTheSelfSignedCa() throws Exception {
		profiles(null);
		then("New CA", w -> {
			properties(w);
			// Org is not a DN keyword the code accepts, so creating the request fails once the
			// wizard gets that far.
			text(w, 0).setText("CN=Gui6 Fix,Org=Example");
			press(w, "Next >");
			press(w, "Next >");
			// Registered before the third Next, the step at which the error dialog is expected.
			message("X.509 Error", seen);
			press(w, "Next >");
			click(btn(w, "Generate a Self Signed Root Certificate"));
			// Three Back presses return from the certificate choice page to the subject page,
			// where the DN is mended.
			for (int i = 0; i < 3; i++) {
				press(w, "< Back");
			}
			text(w, 0).setText("CN=Gui6 Fix,O=Example");
			answer("Enter CADB Passphrase", "OK", "capass");
			press(w, "Finish");
		});
		win = new SodiumCaWindow();
		menu(win, "SodiumCa", "Create");
		assertTrue(seen.get(0).contains("Error while generating Certificate Request"), seen.get(0));
		assertEquals("CN=Gui6 Fix,O=Example", currentCa(win).getSubject());
		assertTrue(new File(CADB, "ca_certificate.crt").exists());
	}

	@Test
	void wizardsShowTheCodesMessagesForAnEmptyNameOrAFolderInUse() throws Exception {
		// u and o are valid CA databases, empty is a plain folder.
		String used = newCadb("u"), other = newCadb("o"), empty = newFolder("empty").getPath();
		profiles(null, profile("Used", used, null), profile("Other", other, null));
		then("New CA", w -> {
			// An empty name must leave Next disabled.
			text(w, 0).setText("");
			seen.add("next " + btn(w, "Next >").isEnabled());
			text(w, 0).setText(NAME);
			seen.add(text(w, 1).getToolTipText());
			// The folder field's tooltip reports why the folder cannot be used: first missing,
			// then already holding a cadb.
			text(w, 1).setText(used);
			seen.add(text(w, 1).getToolTipText());
			text(w, 2).setText("p");
			text(w, 3).setText("p");
			// Even with matching passphrases, Next stays disabled while the folder is in use.
			seen.add("next " + btn(w, "Next >").isEnabled());
			// Cancel asks whether to discard the entries; this handler says Yes so the wizard
			// closes.
			then("Discard Information", q -> press(q, "Yes"));
			press(w, "Cancel");
		});
		win = new SodiumCaWindow();
		menu(win, "SodiumCa", "Create");
		then("Sodium CA Profile Manager", m -> {
			then("Sodium CA Profile Wizard", w -> {
				// The profile wizard's tooltips name the profile already using the folder, or say
				// the folder is not a cadb.
				text(w, 1).setText(used);
				seen.add(text(w, 1).getToolTipText());
				text(w, 1).setText(empty);
				seen.add(text(w, 1).getToolTipText());
				text(w, 1).setText(other);
				seen.add("finish " + btn(w, "Finish").isEnabled());
				// A name of one space counts as empty and disables Finish.
				text(w, 0).setText(" ");
				seen.add("finish " + btn(w, "Finish").isEnabled());
				press(w, "Cancel");
			});
			press(m, "Modify...");
			press(m, "Close");
		});
		menu(win, "SodiumCa", "Open", "Profile Manager");
		// The order follows the seen.add calls: New CA wizard first, then the profile wizard.
		assertEquals(List.of("next false", "\"" + CADB + "\" Directory does not exist",
				"\"" + used + "\" already points to a valid cadb", "next false",
				"Profile \"Used\" pointing to this CA Database already exists", "This is not a valid CA database",
				"finish true", "finish false"), seen);
	}
}
