/*
 * Drives the CA database view through its SWT widgets: each test opens a view over a fresh CA with
 * `open`, switches tabs with `tab`, selects rows with `select` and checks which buttons and menu
 * items are enabled. Every dialog a click will open gets its handler (`onShell`, `answer` or
 * `fileDialog`) before that click, because the modal dialog keeps the click from returning until
 * it is closed. `viewerTitle` and `names` reduce a viewer or a table to a string the assertions
 * can compare. The inherited `view` field is what the fixture closes after each test.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.*;
import static com.briritix.ca.gui.Gui7Ui.*;
import static com.briritix.ca.gui.GuiSupport.choose;
import static com.briritix.ca.gui.GuiSupport.item;
import static com.briritix.ca.gui.GuiSupport.menu;
import static com.briritix.ca.gui.GuiSupport.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.GeneralName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.view.SodiumCaDbView;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.MultiView;

/** Job 1.4: the CAdb view, its three tabs and its View menu. */
class Gui7DbViewTest extends Gui7Fixture {
	@Test
	void caComponentsAreListedViewedExportedAndUpdated() throws Exception {
		SodiumCA ca = newCa("pw");
		// The CRL distribution point and the OCSP access description are set before the view
		// opens, so the components tab has rows for both.
		ca.updateCrlDp(Gui7CaOpsTest.DP);
		ca.setAccessDescriptionList(List.of(new AccessDescription(AccessDescription.id_ad_ocsp,
				new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.example.com"))));
		view = open(ca);
		Shell shell = shell(view);
		assertTrue(find(shell, Label.class).stream().anyMatch(l -> "< Not Configured to work with the Directory >".equals(l.getText())));
		assertTrue(find(shell, Label.class).stream().anyMatch(l -> l.getImage() == CAImages.caIcon));
		assertFalse(button(shell, "Browse").isEnabled());
		Table comps = tab(view, 0);
		List<String> rows = rows(comps);
		// Five rows, in this order: private key, CA certificate, CRL, distribution point and
		// access description list.
		assertEquals(5, rows.size(), rows.toString());
		assertEquals("RSA 2048-bit private key", rows.get(0));
		assertTrue(rows.get(1).startsWith("CN=Test CA,O=Example (serial "));
		assertTrue(rows.get(2).startsWith("CRL of CN=Test CA,O=Example (0 revoked"));
		assertEquals(List.of("CRL Distribution point", "Access Description List"), rows.subList(3, 5));

		// View opens each component's viewer; Update works on the CRL, the DP and the AIA only.
		String[] viewers = { "CA Private Key", "CA Certificate", "CRL", "CRL Distribution Point",
				"Authority Information Access Description List" };
		boolean[] update = { false, false, true, true, true };
		// Row i must open the viewer titled `viewers[i]`, and enable Update as `update[i]` says.
		// Export is enabled only for rows 1 and 2, the certificate and the CRL.
		for (int i = 0; i < 5; i++) {
			select(comps, i);
			String title = viewers[i];
			assertEquals(title, viewerTitle(shell, title));
			assertEquals(update[i], button(shell, "Update...").isEnabled(), title);
			// The key cannot be exported.
			assertEquals(i == 1 || i == 2, button(shell, "Export PEM...").isEnabled(), title);
			assertEquals(i == 1 || i == 2, button(shell, "Export DER...").isEnabled(), title);
		}
		select(comps, 2);
		// Update on the CRL row opens "Generate CRL", which is cancelled here; the test checks
		// only that the dialog appears and can be dismissed.
		onShell("Generate CRL", s -> click(button(s, "Cancel")));
		click(button(shell, "Update..."));

		File dir = newFolder("export");
		File crlFile = new File(dir, "ca.crl"), certFile = new File(dir, "ca.pem");
		select(comps, 2);
		// The export's confirmation is caught by this handler. The file is then compared with the
		// CA's CRL after both are parsed, not byte for byte.
		StringBuilder exported = answer("CRL issued by", "OK");
		fileDialog(crlFile.getPath(), true, () -> click(button(shell, "Export DER...")));
		assertTrue(exported.toString().contains("has been exported to " + crlFile.getPath()), exported.toString());
		assertEquals(crl(ca.getCRL().getDERBytes()), crl(Files.readAllBytes(crlFile.toPath())));
		select(comps, 1);
		answer("Certificate for", "OK");
		fileDialog(certFile.getPath(), true, () -> click(button(shell, "Export PEM...")));
		assertTrue(Files.readString(certFile.toPath()).startsWith("-----BEGIN CERTIFICATE-----"));
		assertEquals(ca.getCACertificate().getCertificate(), x509(certFile));
	}

	@Test
	void certificatesAreFilteredSortedViewedAndOfferedOperations() throws Exception {
		SodiumCA ca = newCa("pw");
		// Three certificates: bob is a CA, and alice is revoked with reason keyCompromise before
		// the view opens.
		SSLCertificate ee = issue(ca, "alice", false);
		issue(ca, "bob", true);
		issue(ca, "carol", false);
		ca.revokeCertificate(ee, com.briritix.crypto.x509.CryptoUtils.REVOKE_REASON.keyCompromise);
		view = open(ca);
		Shell shell = shell(view);
		Table certs = tab(view, 1);
		assertEquals(3, certs.getItemCount());
		List<Combo> combos = find(view.getCurrentEditor(), Combo.class);
		Combo status = combos.get(0), type = combos.get(1);
		// Each triple is a status filter, a type filter and the expected names, sorted by the
		// `TreeSet` so table order does not matter. For Expired the table is empty: `names` gives
		// "", split yields [""], and the join gives "" again.
		String[][] expected = { { "Active", "All Certificates", "bob,carol" }, { "Revoked", "All Certificates", "alice" },
				{ "Expired", "All Certificates", "" }, { "All", "CA Certificates", "bob" },
				{ "All", "End-Entity Certificates", "alice,carol" } };
		for (String[] e : expected) {
			choose(status, e[0]);
			choose(type, e[1]);
			assertEquals(e[2], String.join(",", new TreeSet<>(List.of(names(certs).split(",")))), e[0] + "/" + e[1]);
		}
		choose(type, "All Certificates");
		org.eclipse.swt.widgets.TableColumn subject = certs.getColumn(0);
		// The first header click sorts ascending (alice, bob, carol) and the second descending.
		// Row 2 is then alice, whose status is in column 3 and revocation reason in column 5.
		subject.notifyListeners(SWT.Selection, new Event());
		assertEquals("alice,bob,carol", names(certs));
		subject.notifyListeners(SWT.Selection, new Event());
		assertEquals("carol,bob,alice", names(certs));
		assertEquals("REVOKED", certs.getItem(2).getText(3));
		assertEquals("keyCompromise", certs.getItem(2).getText(5));

		// View; the buttons and the popup follow the selection (nothing for a revoked one).
		select(certs, 0);
		assertEquals("Certificate CN=carol,O=Example", viewerTitle(shell, "Certificate CN=carol"));
		// Row 0 is carol (active) and row 2 is alice (revoked). The three buttons, the popup items
		// and the Operations > Certificate items are enabled only for row 0.
		for (int row : new int[] { 0, 2 }) {
			select(certs, row);
			for (String b : new String[] { "Revoke...", "Renew...", "Rekey..." })
				assertEquals(row == 0, button(shell, b).isEnabled(), b);
			for (String m : new String[] { "Revoke Certificate", "Renew Certificate", "Rekey Certificate" }) {
				assertEquals(row == 0, item(certs.getMenu(), m).isEnabled(), m);
				assertEquals(row == 0, item(shell.getMenuBar(), "Operations", "Certificate", m).isEnabled(), m);
			}
		}
	}

	/** Presses View and returns the title of the viewer it opens (the next shell whose title starts with title), closing it. */
	private static String viewerTitle(Shell shell, String title) {
		// Stays empty if no shell with a matching title opens, so the caller's assertion fails
		// instead of the test hanging on an unexpected dialog.
		StringBuilder seen = new StringBuilder();
		onShell(title, s -> {
			seen.append(s.getText());
			s.close();
		});
		click(button(shell, "View"));
		return seen.toString();
	}

	private static String names(Table t) {
		// Strips each row from index 3 up to the first comma, so "CN=alice,O=Example" becomes
		// "alice"; rows are assumed to start with "CN=".
		return String.join(",", rows(t).stream().map(r -> r.substring(3, r.indexOf(','))).toList());
	}

	@Test
	void certificateRequestsFromTheChosenFolderAreViewedAndDeleted() throws Exception {
		SodiumCA ca = newCa("pw");
		File dir = newFolder("requests");
		// Four files: alice.p10 and bob.req are listed, while carol.txt (though a valid CSR) and
		// junk.pem are expected not to be.
		File alice = csr(dir, "alice.p10", "alice");
		csr(dir, "bob.req", "bob");
		csr(dir, "carol.txt", "carol");
		Files.writeString(new File(dir, "junk.pem").toPath(), "not a request");
		view = open(ca);
		Shell shell = shell(view);
		Table csrs = tab(view, 2);
		// Opening answer (`save` false) picks the folder through Browse..., which fills the
		// requests table.
		fileDialog(dir.getPath(), false, () -> click(button(shell, "Browse...")));
		List<String> rows = rows(csrs);
		assertEquals(2, rows.size(), rows.toString());
		assertTrue(rows.get(0).startsWith("CSR for CN=alice,O=Example (alice.p10 created on "));
		assertTrue(rows.get(1).startsWith("CSR for CN=bob,O=Example (bob.req created on "));

		select(csrs, 0);
		assertEquals(rows.get(0), viewerTitle(shell, "CSR for CN=alice"));
		assertTrue(button(shell, "Issue Certificate...").isEnabled());
		// The request exports as DER.
		File exported = new File(newFolder("export"), "alice.p10");
		answer("CSR for", "OK");
		fileDialog(exported.getPath(), true, () -> GuiSupport.press(shell, "Export DER..."));
		assertArrayEquals(Files.readAllBytes(alice.toPath()), Files.readAllBytes(exported.toPath()));

		// Answering No leaves the file in place. Answering Yes deletes it from disk and drops its
		// row, leaving bob's.
		answer("Delete CSR", "No");
		click(button(shell, "Delete..."));
		assertTrue(alice.exists());
		StringBuilder asked = answer("Delete CSR", "Yes");
		click(button(shell, "Delete..."));
		assertTrue(asked.toString().contains("Are you sure you want to delete \"CSR for CN=alice,O=Example"));
		assertFalse(alice.exists());
		assertEquals(1, rows(csrs).size());
		assertTrue(rows(csrs).get(0).startsWith("CSR for CN=bob"));
	}

	@Test
	void newCadbViewAndRefreshView() throws Exception {
		SodiumCA ca = newCa("pw");
		view = open(ca);
		Shell shell = shell(view);
		// The new view becomes current and shares the same `SodiumCA`, but its certificate table
		// starts empty.
		menu(shell, "View", "New CADB View");
		assertEquals(2, view.getMultiWindow().getViewCount());
		MultiView second = view.getMultiWindow().getCurrentView();
		assertNotSame(view, second);
		assertSame(ca, ((SodiumCaDbView) second).getSodiumCa());
		Table certs = tab((SodiumCaDbView) second, 1);
		assertEquals(0, certs.getItemCount());
		issue(ca, "dave", false);
		// Refresh View, chosen from the shared window's menu, reloads the second view, which then
		// shows the certificate issued after it opened.
		menu(shell, "View", "Refresh View");
		assertEquals(1, certs.getItemCount());
		assertTrue(certs.getItem(0).getText().startsWith("CN=dave"));
	}
}
