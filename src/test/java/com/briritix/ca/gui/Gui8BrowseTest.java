/*
 * Drives the directory browse view of a connected CA against the in-memory directory, recording
 * tabs, labels and dialog titles into seen and asserting on them only at the end. person writes
 * entries straight into the directory, so an open tree shows them only after a selection or a
 * Refresh Subtree. The certificate test chains the Details, Revoke and Remove buttons. Each dialog
 * handler is set up before the press that opens it. The test then checks the CA's revocation state
 * and the CRL republished to the CA entry.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.click;
import static com.briritix.ca.TestSupport.onShell;
import static com.briritix.ca.TestSupport.waitFor;
import static com.briritix.ca.gui.Gui8Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.view.DirectoryBrowseView;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.unboundid.ldap.sdk.Attribute;

/** The directory browse view: tree, PKI and raw views, Refresh Subtree, and the buttons of a certificate value. */
class Gui8BrowseTest extends Gui8Fixture {
	/**
	 * The CA opened for each test by open(); person uses it to sign user certificates.
	 */
	private SodiumCA ca;

	@BeforeEach
	void open() throws Exception {
		ca = openConnectedCa("Gui8 Browse");
	}

	/** A person (and pkiUser) entry; with a certificate issued by the CA in its userCertificate when cert is set. */
	private SSLCertificate person(String cn, boolean cert) throws Exception {
		// Stays null when cert is false, so callers that pass false get null back.
		SSLCertificate c = null;
		// Copied into an ArrayList because List.of is immutable and the certificate attribute may
		// still be appended.
		List<Attribute> attrs = new ArrayList<>(List.of(new Attribute("objectClass", "top", "person", "pkiUser"),
				new Attribute("cn", cn), new Attribute("sn", cn)));
		if (cert) {
			Date now = new Date();
			// Issues a one-day certificate (86400000 ms is 24 hours) for a fresh 1024-bit RSA
			// public key; only the certificate is kept.
			c = ca.generateCertificate("CN=" + cn + ",O=Example", CryptoUtils.generateKeys("RSA", 1024, null).getPublicKey(),
					null, "SHA256WithRSA", now, new Date(now.getTime() + 86400000L));
			attrs.add(new Attribute("userCertificate;binary", c.getDERBytes()));
		}
		// Added directly to the directory, so a tree built earlier does not list it until
		// refreshed.
		ds.add("cn=" + cn + ",o=Example", attrs);
		return c;
	}

	/**
	 * Collects the tab labels of every visible tab folder in widget order; empty when no folder is
	 * shown.
	 */
	private List<String> tabs() {
		List<String> out = new ArrayList<>();
		for (TabFolder f : visible(win.shell, TabFolder.class)) {
			for (TabItem i : f.getItems()) {
				out.add(i.getText());
			}
		}
		return out;
	}

	@Test
	void browseShowsTheTreeThePkiAndRawViewsAndRefreshesASubtree() throws Exception {
		person("alice", true);
		press(win.shell, "Browse");
		assertTrue(win.getCurrentView() instanceof DirectoryBrowseView);
		seen.add(tabs().toString());
		select(win.shell, "cn=alice");
		// The entry is read in the background, so the test waits for its certificate tab instead
		// of checking at once.
		waitFor(() -> tabs().contains("User Certificate"));
		seen.add(tabs().toString());
		// Selecting a combo item in code fires no listeners, so the Selection event is sent by
		// hand to switch views.
		Combo viewType = visible(win.shell, Combo.class).get(0);
		viewType.select(viewType.indexOf("Raw View"));
		viewType.notifyListeners(SWT.Selection, new Event());
		seen.add(labels(win.shell).replace('\n', ' '));
		// bob is added after the tree was built, so it appears only if Refresh Subtree re-reads
		// the children.
		person("bob", false);
		Tree tree = visible(win.shell, Tree.class).get(0);
		// The mnemonic ampersand is stripped before comparing the first context-menu item.
		assertEquals("Refresh Subtree", tree.getMenu().getItems()[0].getText().replace("&", ""));
		tree.getMenu().getItems()[0].notifyListeners(SWT.Selection, new Event());
		seen.add(treeItem(win.shell, "cn=bob").getText());
		menu(win, "View", "New Directory Browse View");
		// Counts browse views among all the window's views: one from Browse plus one from the menu
		// gives 2.
		int browseViews = 0;
		for (java.util.Iterator<com.briritix.swt.MultiView> it = win.getViewIterator(); it.hasNext();) {
			browseViews += it.next() instanceof DirectoryBrowseView ? 1 : 0;
		}
		seen.add(browseViews + " browse views");

		assertEquals("[CA Certificate, Certificate Revocation List]", seen.get(0));
		assertEquals("[User Certificate]", seen.get(1));
		// The raw view's labels are flattened to one line and must name these attributes in this
		// order.
		assertTrue(seen.get(2).matches(".*objectClass .*cn .*sn .*userCertificate.*"), seen.get(2));
		assertEquals(List.of("cn=bob", "2 browse views"), seen.subList(3, 5));
	}

	@Test
	void thisCasEntryMissingWhenTheCaLastReadItIsShownAsUnreadable() throws Exception {
		press(win.shell, "Browse");
		select(win.shell, "cn=Alice Smith");
		// The CA re-reads its entry while the entry is missing; the entry is then back, and the tree shows it.
		com.unboundid.ldap.sdk.Entry caEntry = entry(ds, CA_DN);
		ds.delete(CA_DN);
		// A one-element array lets the callback lambda set a flag that the test thread polls.
		boolean[] read = new boolean[1];
		ca.updateCAEntry(ok -> read[0] = true);
		waitFor(() -> read[0]);
		// The saved entry is put back unchanged, so it exists again when its tree item is
		// selected.
		ds.add(caEntry);
		// No "Reading entry for" dialog may appear; if one does, its title lands in seen and the
		// empty-list check fails.
		onShell("Reading entry for", s -> {
			seen.add(s.getText());
			s.close();
		});
		select(win.shell, "cn=Test CA");
		idle();
		assertEquals(List.of(), seen);
		assertTrue(labels(win.shell).contains("Error reading CN=Test CA,O=Example"), labels(win.shell));
	}

	@Test
	void certificateButtonsViewRevokeAndRemoveARevokedCertificate() throws Exception {
		SSLCertificate alice = person("alice", true);
		// Here the browse view comes from the View menu instead of the Browse button.
		menu(win, "View", "New Directory Browse View");
		select(win.shell, "cn=alice");
		waitFor(() -> tabs().contains("User Certificate"));
		onShell("Certificate CN=alice", s -> {
			seen.add(s.getText());
			press(s, "Close");
		});
		press(win.shell, "Details...");
		onShell("Revoke Certificate", s -> {
			// Clicking the removal option leaves the revoked certificate in the entry, which the
			// wait for the revoked label relies on.
			click(btn(s, "Remove the revoked certificate from the directory entry"));
			press(s, "OK");
		});
		message("Certificate Revoked", "OK", seen);
		press(win.shell, "Revoke...");
		waitFor(() -> labels(win.shell).contains("This is a revoked certificate"));
		// Remove asks for confirmation, so the Yes answer is queued before the press.
		answer("Remove Certificate", "Yes");
		press(win.shell, "Remove");
		waitFor(() -> labels(win.shell).contains("< No User Certificate Present >"));
		// Revocation republishes the CRL in the background; the wait holds until the CA's current
		// CRL equals the first value in the CA entry.
		waitFor(() -> java.util.Arrays.equals(ca.getCRL().getDERBytes(), values(ds, CA_DN, "certificateRevocationList")[0]));

		assertEquals("Certificate CN=alice,O=Example", seen.get(0));
		assertTrue(seen.get(1).contains("has been revoked and CRL generated successfully."), seen.get(1));
		assertEquals(0, values(ds, ALICE, "userCertificate").length);
		assertTrue(ca.isRevoked(alice.getSerialNumber()));
		// The published CRL is parsed with the standard X.509 factory so the check is that alice's
		// serial is listed, not just that bytes match.
		java.security.cert.X509CRL crl = (java.security.cert.X509CRL) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCRL(new java.io.ByteArrayInputStream(values(ds, CA_DN, "certificateRevocationList")[0]));
		assertNotNull(crl.getRevokedCertificate(alice.getSerialNumber()));
	}
}
