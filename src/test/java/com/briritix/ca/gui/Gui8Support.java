package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.onShell;
import static com.briritix.ca.TestSupport.set;
import static com.briritix.ca.gui.GuiSupport.press;
import static com.briritix.ca.gui.GuiSupport.visible;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.TestSupport;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.swt.BackgroundTask;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

/** Helpers of the issue-8 GUI tests (besides GuiSupport's): directory-mode profiles, windows, dialogs, the directory tree and entries. */
final class Gui8Support {
	static final String BIND_DN = "cn=admin,o=Example";
	static final String CA_DN = "cn=Test CA,o=Example";
	/** The person entry the tests add to the directory. */
	static final String ALICE = "cn=alice,o=Example";

	private Gui8Support() {
	}

	/**
	 * A saved directory-mode profile for a new CA_SUBJECT cadb with passphrase "pw", valid for two years (so that
	 * the one year a certificate is issued for by default fits in); bindPw may be null.
	 */
	static SodiumCAProfile dirProfile(String name, InMemoryDirectoryServer ds, String bindPw) throws Exception {
		String cadb = TestSupport.newFolder("cadb").getPath();
		com.briritix.crypto.x509.Extensions ext = new com.briritix.crypto.x509.Extensions();
		ext.setBasicConstraints(new org.bouncycastle.asn1.x509.BasicConstraints(true));
		ext.setDefaultKeyUsage(true, com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.RSA);
		java.util.Date now = new java.util.Date();
		SodiumCA.createSodiumCa(cadb, "pw", TestSupport.CA_SUBJECT, "SHA256WithRSA", "RSA", 2048, null,
				ext.createX509ExtensionObj(), null, now, new java.util.Date(now.getTime() + 2 * 365 * 86400000L));
		SodiumCAProfile p = new SodiumCAProfile(name, cadb, "pw", new BindProfileAddress(TestSupport.address(ds)),
				new DN(BIND_DN), bindPw);
		p.setCommonArgsVal(SodiumCAProfile.CA_COMMON_ARGS.DIR_MODE, "true");
		SodiumCAProfileList.addProfile(p);
		SodiumCAProfileList.saveConfiguration();
		return p;
	}

	/** A new window with the profile opened, once connected, published and shown in the view's header. */
	static SodiumCaWindow openConnected(SodiumCAProfile p, InMemoryDirectoryServer ds) throws Exception {
		SodiumCaWindow w = newWindow();
		w.openCaProfile(p);
		TestSupport.waitFor(() -> values(ds, CA_DN, "certificateRevocationList").length == 1
				&& labels(w.shell).contains("Connected to \"" + TestSupport.address(ds)));
		idle();
		return w;
	}

	/** Runs the event loop until no background task is running and their foreground parts have run. */
	static void idle() {
		java.util.function.BooleanSupplier none = () -> Thread.getAllStackTraces().values().stream().noneMatch(
				st -> Arrays.stream(st).anyMatch(f -> f.getClassName().equals(BackgroundTask.class.getName())));
		do { // a task's foreground part may start another task, and a thread just started shows no frames yet
			TestSupport.waitFor(none);
			long end = System.currentTimeMillis() + 200;
			TestSupport.waitFor(() -> System.currentTimeMillis() > end);
		} while (!none.getAsBoolean());
	}

	/** A main window of the application as main() makes it, so that CA changes reach its views. */
	static SodiumCaWindow newWindow() throws Exception {
		set(SodiumCaApp.class, null, "app", SodiumCaApp.getInstance());
		return new SodiumCaWindow();
	}

	/** The entry as the directory holds it, or null. */
	static Entry entry(InMemoryDirectoryServer ds, String dn) {
		try {
			return ds.getEntry(dn);
		} catch (com.unboundid.ldap.sdk.LDAPException e) {
			throw new AssertionError(e);
		}
	}

	/** The DER values of a PKI attribute (stored as name;binary). */
	static byte[][] values(InMemoryDirectoryServer ds, String dn, String attr) {
		Entry e = entry(ds, dn);
		byte[][] v = e == null ? null : e.getAttributeValueByteArrays(attr + ";binary");
		return v == null ? new byte[0][] : v;
	}

	// ---- dialogs and the directory tree ----

	/** The texts of the visible labels (a page's or a message dialog's messages). */
	static String labels(Composite root) {
		StringBuilder sb = new StringBuilder();
		for (Label l : visible(root, Label.class)) {
			if (!l.getText().isEmpty()) {
				sb.append(l.getText()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Records the message of the next dialog titled title, then presses button. */
	static void message(String title, String button, List<String> into) {
		onShell(title, s -> {
			into.add(title + ": " + labels(s));
			press(s, button);
		});
	}

	/** The tree item labelled label under root's (first visible) tree, expanding nodes as a user does. */
	static TreeItem treeItem(Composite root, String label) {
		Tree t = visible(root, Tree.class).get(0);
		TreeItem found = search(t, t.getItems(), label);
		assertNotNull(found, "tree item " + label);
		return found;
	}

	private static TreeItem search(Tree t, TreeItem[] items, String label) {
		for (TreeItem i : items) {
			if (i.getText().equals(label)) {
				return i;
			}
			Event e = new Event();
			e.item = i;
			t.notifyListeners(SWT.Expand, e);
			i.setExpanded(true);
			TreeItem r = search(t, i.getItems(), label);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** Selects the tree item labelled label as a click does. */
	static void select(Composite root, String label) {
		TreeItem i = treeItem(root, label);
		i.getParent().setSelection(i);
		Event e = new Event();
		e.item = i;
		i.getParent().notifyListeners(SWT.Selection, e);
	}
}
