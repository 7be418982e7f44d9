/*
 * Cross-certification between two CAs is driven through SodiumCaUtil.issueCrossCert and the
 * directory browse view, against an in-memory directory that Gui9Fixture starts before each test.
 * Helpers create connected CAs and pkiCA entries, read attribute values straight from the
 * directory, and decode crossCertificatePair values so that signatures and keys can be checked.
 * Each dialog handler is queued with onShell before the action that opens its dialog. The static
 * lastPage carries the wizard's final page title from throughWizard back to issue.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CertificatePair;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.view.DirectoryBrowseView;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;

/** Cross-certification from the directory view (jobs 1.9) against the in-memory directory. */
public class Gui9CrossCertTest extends Gui9Fixture {
	/**
	 * The subject of the second CA; addCaEntry(ds, "Other CA") must run before connectedCa(ds,
	 * OTHER), because values reads that entry and a missing entry ends in an AssertionError.
	 */
	static final String OTHER = "CN=Other CA,O=Example";

	/** A new CA with the given subject, connected to its entry in the directory (published). */
	static SodiumCA connectedCa(InMemoryDirectoryServer ds, String subject) throws Exception {
		SodiumCA ca = SodiumCA.createSodiumCa(newFolder("cadb").getPath(), "pw", subject, null);
		ca.setDirectoryDetails(new BindProfileAddress(address(ds)), new DN("cn=admin,o=Example"));
		// Connecting publishes the CA certificate in the background, so the wait on cACertificate
		// comes before the state check.
		ca.connect("secret");
		waitFor(() -> !values(ds, subject, "cACertificate").isEmpty());
		assertEquals(SodiumCA.CA_STATE.CONNECTED, ca.getCa_state());
		return ca;
	}

	static void addCaEntry(InMemoryDirectoryServer ds, String cn) throws Exception {
		// Only objectClass and cn are set; the cACertificate and crossCertificatePair values are
		// added later, by connecting and by issuing.
		ds.add("dn: cn=" + cn + ",o=Example", "objectClass: top", "objectClass: applicationProcess",
				"objectClass: pkiCA", "cn: " + cn);
	}

	/** The values of an attribute (any options, e.g. ;binary) as the directory holds them. */
	static List<byte[]> values(InMemoryDirectoryServer ds, String dn, String name) {
		// Base names are compared without case and options are ignored, so "cACertificate;binary"
		// counts under "cACertificate". An entry that does not exist makes getEntry return null,
		// and the resulting exception becomes an AssertionError.
		List<byte[]> out = new ArrayList<>();
		try {
			for (Attribute a : ds.getEntry(dn).getAttributes()) {
				if (a.getBaseName().equalsIgnoreCase(name)) {
					for (byte[] v : a.getValueByteArrays()) {
						out.add(v);
					}
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return out;
	}

	static Entry read(SodiumCA ca, String dn) throws Exception {
		// Reads the entry through the CA's own directory session with all user attributes; the
		// result is the remote entry that issueCrossCert receives.
		return ca.getDirSession().readEntry(new DN(dn), new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null);
	}

	static X509Certificate x509(ASN1Primitive o) throws Exception {
		// Null maps to null, so an absent half of a pair shows up as a null array element rather
		// than as an exception.
		return o == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(o.getEncoded()));
	}

	/** [issued to this CA, issued by this CA] of each crossCertificatePair value of dn. */
	static List<X509Certificate[]> pairs(InMemoryDirectoryServer ds, String dn) throws Exception {
		List<X509Certificate[]> out = new ArrayList<>();
		for (byte[] v : values(ds, dn, "crossCertificatePair")) {
			// Both halves of a pair are optional. Index 0 holds getForward and index 1 holds
			// getReverse.
			CertificatePair p = CertificatePair.getInstance(ASN1Primitive.fromByteArray(v));
			out.add(new X509Certificate[] { x509(p.getForward() == null ? null : p.getForward().toASN1Primitive()),
					x509(p.getReverse() == null ? null : p.getReverse().toASN1Primitive()) });
		}
		return out;
	}

	static boolean verifies(X509Certificate c, PublicKey key) {
		// Any failure of verify, such as a wrong key or a bad signature, becomes false, so the
		// callers' assertTrue reports it as a mismatch.
		try {
			c.verify(key);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Set by throughWizard and cleared by issue before each run, so the assertion in issue only
	 * sees the current wizard's title.
	 */
	static String lastPage;

	/** Presses Next while it can, as a user going to the last page. */
	static void toLastPage(Shell s) {
		Button next = button(s, "Next >");
		// Only ends when Next becomes disabled. A wizard whose Next never turns off would loop
		// forever.
		while (next.isEnabled()) {
			click(next);
		}
	}

	/** Presses Next while it can, then Finish, as a user going through every page. */
	static void throughWizard(Shell s) {
		toLastPage(s);
		// The title is read before Finish because Finish closes the dialog.
		lastPage = ((org.eclipse.jface.wizard.WizardDialog) s.getData()).getCurrentPage().getTitle();
		click(button(s, "Finish"));
	}

	/** Sets the wizard's "Valid To" date a day before end, as a user picks it. */
	static void validTo(Shell s, java.util.Date end) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(end);
		c.add(java.util.Calendar.DAY_OF_MONTH, -1);
		// The third DateTime found in the shell is taken as the Valid To picker. Going one day
		// back from the CA's notAfter keeps the new certificate inside the CA's own validity.
		GuiSupport.setDate(find(s, org.eclipse.swt.widgets.DateTime.class).get(2), c.getTime());
	}

	static void press(String title, String buttonText) {
		// Only queues the answer to a later dialog. It must be called before the action that opens
		// the dialog titled title.
		onShell(title, s -> click(button(s, buttonText)));
	}

	/** Selects the entry under o=Example in the view's tree as a user's click does. */
	static void select(Shell shell, String label) {
		org.eclipse.swt.widgets.Tree tree = find(shell, org.eclipse.swt.widgets.Tree.class).get(0);
		// Only the children of the first child of the tree's first item are searched, and nodes
		// are not expanded. Every item with a matching label is selected, so the last match wins.
		for (org.eclipse.swt.widgets.TreeItem i : tree.getItem(0).getItem(0).getItems()) {
			if (i.getText().equals(label)) {
				tree.setSelection(i);
				org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
				e.item = i;
				tree.notifyListeners(org.eclipse.swt.SWT.Selection, e);
			}
		}
	}

	static boolean shows(Shell shell, String text) {
		// An exact match on any Text widget. The tests use it to see whether an entry's details,
		// such as its subject DN, are on show.
		return find(shell, Text.class).stream().anyMatch(t -> t.getText().equals(text));
	}

	static boolean issue(SodiumCA ca, Entry remote) {
		// The queued handlers run in this order: first the wizard, which gets its date and is
		// stepped to Finish, then the confirmation message.
		onShell("Issue Certificate", s -> {
			validTo(s, ca.getCACertificate().getNotAfter());
			throughWizard(s);
		});
		press("Cross Certificate Generated", "OK");
		lastPage = null;
		// Runs the whole dialog flow and returns whether a certificate was issued. The assertion
		// that follows requires that the wizard finished on its "Generated Certificate" page.
		boolean issued = SodiumCaUtil.issueCrossCert(ca, remote, new Shell(display()));
		assertEquals("Generated Certificate", lastPage);
		return issued;
	}

	@Test
	void issueCrossCertificateThenTheReverseHalfIsCompleted() throws Exception {
		addCaEntry(ds, "Other CA");
		SodiumCA ca = connectedCa(ds, CA_SUBJECT);
		SodiumCA other = connectedCa(ds, OTHER);
		PublicKey caKey = ca.getCACertificate().getPublicKey(), otherKey = other.getCACertificate().getPublicKey();

		// This CA certifies the other CA's key: a half pair in this CA's entry.
		assertTrue(issue(ca, read(ca, "cn=Other CA,o=Example")));
		// Element [0] is null and [1] is set: only one half of the pair exists, holding the
		// certificate this CA signed over the other CA's key.
		List<X509Certificate[]> mine = pairs(ds, CA_SUBJECT);
		assertEquals(1, mine.size());
		assertNull(mine.get(0)[0]);
		X509Certificate forward = mine.get(0)[1];
		assertEquals(otherKey, forward.getPublicKey());
		assertTrue(verifies(forward, caKey));
		assertTrue(ca.isCertIssuedByMe(new com.briritix.crypto.x509.SSLCertificate(forward.getEncoded())));

		// The other CA certifies this CA back; its pair takes this CA's certificate as the reverse half.
		assertTrue(issue(other, read(other, "cn=Test CA,o=Example")));
		List<X509Certificate[]> theirs = pairs(ds, OTHER);
		assertEquals(1, theirs.size());
		// The other CA's pair reuses, as its [0] element, the very certificate this CA issued to
		// it, byte for byte.
		assertArrayEquals(forward.getEncoded(), theirs.get(0)[0].getEncoded());
		X509Certificate reverse = theirs.get(0)[1];
		assertTrue(verifies(reverse, otherKey));
		assertEquals(caKey, reverse.getPublicKey());

		// Updating this CA's entry completes its pair from the other CA's entry.
		boolean[] done = new boolean[1];
		ca.updateCAEntry(ok -> done[0] = true);
		waitFor(() -> done[0]);
		mine = pairs(ds, CA_SUBJECT);
		assertEquals(1, mine.size());
		// After the update, this CA's single pair holds both halves: the reverse half taken from
		// the other CA's entry and its own forward half.
		assertArrayEquals(reverse.getEncoded(), mine.get(0)[0].getEncoded());
		assertArrayEquals(forward.getEncoded(), mine.get(0)[1].getEncoded());
	}

	@Test
	void pairDetailsIssuedToAndRemoveInTheDirectoryView() throws Exception {
		addCaEntry(ds, "Other CA");
		SodiumCA ca = connectedCa(ds, CA_SUBJECT);
		connectedCa(ds, OTHER);
		assertTrue(issue(ca, read(ca, "cn=Other CA,o=Example")));

		DirectoryBrowseView view = new DirectoryBrowseView(new SodiumCaWindow(), ca);
		Shell shell = view.getMultiWindow().shell;
		// A half pair of this CA can be completed ("Issued To..."); the pair's details open.
		assertTrue(button(shell, "Issued To...").isEnabled());
		assertTrue(button(shell, "Remove").isEnabled());
		// The pair table is found as the table with exactly one row whose second column names
		// Other CA.
		Table pairTable = find(shell, Table.class).stream().filter(t -> t.getItemCount() == 1
				&& t.getItem(0).getText(1).contains("Other CA")).findFirst().get();
		pairTable.select(0);
		pairTable.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		String[] shown = new String[1];
		// The handler joins every Text value of the details dialog with "|" and closes the dialog,
		// so that the click below returns.
		onShell("Cross Certificate Pair", s -> {
			shown[0] = String.join("|", find(s, Text.class).stream().map(Text::getText).toList());
			s.close();
		});
		click(button(pairTable.getParent(), "Details..."));
		assertTrue(shown[0].contains("CN=Other CA,O=Example") && shown[0].contains("CN=Test CA,O=Example"), shown[0]);

		// The other CA holds a certificate of this CA's: no second cross certificate.
		Button issueButton = button(shell, "Issue Cross Certificate...");
		select(shell, "cn=Other CA");
		waitFor(() -> shows(shell, "CN=Other CA,O=Example"));
		assertFalse(issueButton.isEnabled());
		select(shell, "cn=Test CA");
		// Waiting until the other CA's subject is no longer shown ensures the view has switched
		// back to this CA's entry before Remove is pressed.
		waitFor(() -> !shows(shell, "CN=Other CA,O=Example"));

		// Remove asks first, then drops the value from this CA's entry.
		press("Remove Certificate Pair", "Yes");
		click(button(shell, "Remove"));
		// The Remove button is disposed once the pair is gone, so its absence signals that the
		// removal has finished.
		waitFor(() -> find(shell, Button.class).stream().noneMatch(b -> b.getText().equals("Remove")));
		assertTrue(values(ds, CA_SUBJECT, "crossCertificatePair").isEmpty());
		select(shell, "cn=Other CA");
		// With the pair removed, the other CA's entry again enables issuing.
		waitFor(issueButton::isEnabled);
		view.getMultiWindow().shell.dispose();
	}

	@Test
	void theIssuingButtonsAreOffWhileThisCasOwnEntryIsShown() throws Exception {
		addCaEntry(ds, "Other CA");
		SodiumCA ca = connectedCa(ds, CA_SUBJECT);
		connectedCa(ds, OTHER);
		Shell shell = new DirectoryBrowseView(new SodiumCaWindow(), ca).getMultiWindow().shell;
		Button identity = button(shell, "Generate X.509 Identity..."), cross = button(shell, "Issue Cross Certificate...");

		// Refresh Subtree from a person's entry puts this CA's own entry on show.
		select(shell, "cn=Alice Smith");
		waitFor(identity::isEnabled);
		// The first item of the tree's context menu is fired as a click would fire it. idle then
		// waits until the background refresh and its foreground parts are done.
		find(shell, org.eclipse.swt.widgets.Tree.class).get(0).getMenu().getItems()[0]
				.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		Gui8Support.idle();
		// Both states are joined into one string, so a failure reports both buttons at once.
		assertEquals("false false", identity.isEnabled() + " " + cross.isEnabled());

		// So does a cross certificate issued from the other CA's entry.
		select(shell, "cn=Other CA");
		waitFor(cross::isEnabled);
		onShell("Issue Certificate", s -> {
			validTo(s, ca.getCACertificate().getNotAfter());
			throughWizard(s);
		});
		press("Cross Certificate Generated", "OK");
		// Clicking cross opens the wizard handled above. When it returns, this CA's entry is on
		// show, so both buttons are off and one pair has been written.
		click(cross);
		assertEquals("false false", identity.isEnabled() + " " + cross.isEnabled());
		assertEquals(1, pairs(ds, CA_SUBJECT).size());

		select(shell, "cn=Alice Smith");
		// A person's entry turns identity generation back on, while cross-certification stays off.
		waitFor(identity::isEnabled);
		assertFalse(cross.isEnabled());
		shell.dispose();
	}

	@Test
	void viewNeedsAChosenCertificateAndTheCertificateIsMadeOnTheValidityPage() throws Exception {
		addCaEntry(ds, "Other CA");
		SodiumCA ca = connectedCa(ds, CA_SUBJECT);
		connectedCa(ds, OTHER);
		SodiumCA third = SodiumCA.createSodiumCa(newFolder("cadb").getPath(), "pw", "CN=Third CA,O=Example", null);
		// The other CA's entry now holds two certificates, its own and the third CA's, so the
		// wizard lists more than one and one of them must be chosen.
		ds.modify("dn: cn=Other CA,o=Example", "changetype: modify", "add: cACertificate;binary",
				"cACertificate;binary:: " + java.util.Base64.getEncoder().encodeToString(third.getCACertificate().getDERBytes()));
		List<Boolean> seen = new ArrayList<>();
		onShell("Issue Certificate", s -> {
			Button view = button(s, "View Certificate"), made = button(s, "Display Detailed Information");
			seen.add(view.isEnabled());
			Gui7Ui.select(find(s, Table.class).get(0), 0);
			seen.add(view.isEnabled());
			validTo(s, ca.getCACertificate().getNotAfter());
			// Preview visibility is recorded before each of the four Next presses and once after
			// them. The expected list shows it appearing only on the fifth page, the one after the
			// validity page.
			for (int i = 0; i < 4; i++) {
				seen.add(made.getVisible());
				click(button(s, "Next >"));
			}
			seen.add(made.getVisible());
			// Cancel asks to discard the entered data. Answering Yes closes the wizard, so
			// issueCrossCert returns false.
			press("Discard Information", "Yes");
			click(button(s, "Cancel"));
		});
		assertFalse(SodiumCaUtil.issueCrossCert(ca, read(ca, "cn=Other CA,o=Example"), new Shell(display())));
		// View: off, then on for the chosen certificate; the preview: only after the validity page's Next.
		assertEquals(List.of(false, true, false, false, false, false, true), seen);
	}

	@Test
	void aCertificateOfThisCaIsNotCrossCertified() throws Exception {
		SodiumCA ca = connectedCa(ds, CA_SUBJECT);
		// A subordinate CA: its certificate was issued by this CA.
		addCaEntry(ds, "Sub CA");
		SodiumCA sub = SodiumCA.createSodiumCa(newFolder("cadb").getPath(), "pw", "CN=Sub CA,O=Example", null);
		// This CA signs the sub CA's key with basicConstraints CA=true, so the sub CA's
		// certificate counts as issued by this CA.
		com.briritix.crypto.x509.SSLCertificate subCert = ca.generateCertificate("CN=Sub CA,O=Example",
				sub.getCACertificate().getPublicKey(), new org.bouncycastle.asn1.x509.Extensions(new org.bouncycastle.asn1.x509.Extension[] { new org.bouncycastle.asn1.x509.Extension(
				org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(true).getEncoded()) }), "SHA256WithRSA", new java.util.Date(),
				ca.getCACertificate().getNotAfter());
		ds.modify("dn: cn=Sub CA,o=Example", "changetype: modify", "add: cACertificate;binary",
				"cACertificate;binary:: " + java.util.Base64.getEncoder().encodeToString(subCert.getDERBytes()));

		String[] description = new String[1];
		boolean[] finish = new boolean[1];
		onShell("Issue Certificate", s -> {
			description[0] = ((org.eclipse.jface.wizard.WizardDialog) s.getData()).getCurrentPage().getDescription();
			// Passes if either Finish or Next is enabled. The assertion further down requires both
			// to be off on the first page.
			finish[0] = button(s, "Finish").isEnabled() || button(s, "Next >").isEnabled();
			press("Discard Information", "Yes");
			click(button(s, "Cancel"));
		});
		assertFalse(SodiumCaUtil.issueCrossCert(ca, read(ca, "cn=Sub CA,o=Example"), new Shell(display())));
		assertTrue(description[0].contains("represents a subordinate CA certificate"), description[0]);
		assertFalse(finish[0]);
		// Nothing is written: this CA's entry gets no crossCertificatePair value.
		assertTrue(values(ds, CA_SUBJECT, "crossCertificatePair").isEmpty());
	}
}
