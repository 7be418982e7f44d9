/*
 * Walks the New CA wizard in directory mode and checks what it leaves: the new CA entry with its
 * certificate and CRL, a profile saved with the bind address and dirMode, and a window connected
 * to the directory. The wizard is driven from an onShell handler registered before the Create menu
 * command that opens it. Every step inside that handler runs while the wizard is up and only
 * records into seen. The other tests cover the Create a New Entry toggle, and check that closing
 * the Pick CA Entry dialog undoes its Promote.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.address;
import static com.briritix.ca.TestSupport.click;
import static com.briritix.ca.TestSupport.display;
import static com.briritix.ca.TestSupport.find;
import static com.briritix.ca.TestSupport.onShell;
import static com.briritix.ca.TestSupport.waitFor;
import static com.briritix.ca.gui.Gui8Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.dialogs.PickCaEntryBrowserDialog;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.util.Briritix;

/** File → Create with "work with the Directory": bind details, the pkiCA entries, Promote/Add and their Undo, publishing. */
class Gui8NewCaDirTest extends Gui8Fixture {
	/**
	 * Fixed cadb folder named after the wizard's CA name; clean deletes it after each test so the
	 * next run starts without it.
	 */
	static final File CADB = new File(Briritix.getDataDir(), "cadb-Gui8Dir");
	static final String NEW_DN = "cn=Gui8 CA,o=Example";

	/** The fixture's, then the new CA's folder is deleted. */
	@Override
	@AfterEach
	void clean() throws Exception {
		super.clean();
		deleteFolder(CADB);
	}

	private List<String> objectClasses(String dn) {
		return Arrays.asList(entry(ds, dn).getObjectClassValues());
	}

	/** The New CA wizard's first page: name, cadb folder and passphrase. */
	private static void properties(Shell w) {
		// Field indexes follow the page: 0 the name, 2 and 3 the passphrase and its confirmation;
		// Create fills the cadb folder.
		text(w, 0).setText("Gui8 Dir");
		press(w, "Create");
		text(w, 2).setText("pw");
		text(w, 3).setText("pw");
	}

	@Test
	void newCaWizardMakesItsEntryAndPublishesTheCertificate() throws Exception {
		onShell("New CA", w -> {
			properties(w);
			assertTrue(btn(w, "Set the CA to work with the Directory").getSelection());
			press(w, "Next >");
			seen.add(text(w, 0).getText().replaceAll("//.*:", "//host:"));
			// A wrong password first captures the connect-failure page; Back and the right
			// password then continue.
			bindDetails(w, "wrong");
			press(w, "Next >");
			seen.add(labels(w));
			press(w, "< Back");
			text(w, 2).setText("secret");
			press(w, "Next >");
			// Lists the entries the directory offers as matching; only CA_DN is expected.
			for (TableItem i : visible(w, Table.class).get(0).getItems()) {
				seen.add(i.getText());
			}
			press(w, "Next >");
			select(w, "o=Example");
			// Promote adds pkiCA to o=Example and Undo Promote takes it off again, both read back
			// from the directory.
			press(w, "Promote");
			seen.add("promoted " + objectClasses("o=Example"));
			press(w, "Undo Promote");
			seen.add("undone " + objectClasses("o=Example"));
			// The RDN prompt opens on Add, so its answer is queued before the press.
			answer("Enter RDN for the new CA entry", "OK", "Gui8 CA");
			press(w, "Add..");
			seen.add("added " + objectClasses(NEW_DN));
			press(w, "Undo Add");
			// After Undo Add the entry lookup returns null, recorded as "undone null".
			seen.add("undone " + entry(ds, NEW_DN));
			answer("Enter RDN for the new CA entry", "OK", "Gui8 CA");
			press(w, "Add...");
			press(w, "Next >");
			seen.add(text(w, 0).getText());
			press(w, "Next >");
			press(w, "Next >");
			press(w, "Next >");
			// Chooses the self-signed root instead of the default certificate source.
			click(btn(w, "Generate a Self Signed Root Certificate"));
			press(w, "Next >");
			press(w, "Next >");
			seen.add(labels(w).trim());
			// Finish prompts for the passphrase and the bind password; both answers are queued
			// first.
			answer("Enter CADB Passphrase", "OK", "pw");
			answer("Enter Bind Password", "OK", "secret");
			press(w, "Finish");
		});
		win = newWindow();
		menu(win, "SodiumCa", "Create");
		// The CA connects in the background after the wizard, so the test waits for CONNECTED and
		// then for the CRL to be published.
		waitFor(() -> currentCa(win) != null && currentCa(win).getCa_state() == SodiumCA.CA_STATE.CONNECTED);
		SodiumCA ca = currentCa(win);
		waitFor(() -> values(ds, NEW_DN, "certificateRevocationList").length == 1);

		assertEquals("itot://host:19999", seen.get(0));
		assertTrue(seen.get(1).contains("The wizard could not connect to the DSA for the given Bind Details."), seen.get(1));
		assertEquals(List.of(CA_DN, "promoted [top, organization, pkiCA]",
				"undone [top, organization]", "added [applicationProcess, top, pkiCA]", "undone null", NEW_DN),
				seen.subList(2, 8));
		assertTrue(seen.get(8).contains("the directory entry \"" + NEW_DN + "\" will  be added"), seen.get(8));
		assertArrayEquals(ca.getCACertificate().getDERBytes(), values(ds, NEW_DN, "cACertificate")[0]);
		assertArrayEquals(ca.getCRL().getDERBytes(), values(ds, NEW_DN, "certificateRevocationList")[0]);
		assertEquals("CN=Gui8 CA,O=Example", ca.getSubject());
		String profiles = read(PROFILE_FILE);
		assertTrue(profiles.contains("<bindprofileaddress value=\"" + address(ds) + "\"/>"), profiles);
		assertTrue(profiles.contains("dirMode=true"), profiles);
		assertTrue(labels(win.shell).contains("Connected to \"" + address(ds) + "\" as \"" + BIND_DN + "\""));
		assertEquals(1, find(win.shell, org.eclipse.swt.widgets.Button.class).stream()
				.filter(b -> b.getText().equals("Browse") && b.isEnabled()).count());
	}

	@Test
	void uncheckingCreateANewEntryReselectsTheEntryChosenBefore() throws Exception {
		onShell("New CA", w -> {
			properties(w);
			press(w, "Next >");
			bindDetails(w, "secret");
			press(w, "Next >");
			Table entries = visible(w, Table.class).get(0);
			// Selects the first entry before toggling Create a New Entry on and off; the check
			// expects that selection restored and Next enabled.
			Gui7Ui.select(entries, 0);
			click(btn(w, "Create a New Entry"));
			click(btn(w, "Create a New Entry"));
			seen.add(entries.getSelectionCount() + " selected, next " + btn(w, "Next >").isEnabled());
			// Cancel asks whether to discard, answered Yes so the wizard closes.
			answer("Discard Information", "Yes");
			press(w, "Cancel");
		});
		win = newWindow();
		menu(win, "SodiumCa", "Create");
		assertEquals(List.of("1 selected, next true"), seen);
	}

	@Test
	void closingThePickCaEntryDialogUndoesItsPromote() throws Exception {
		// The dialog gets its own bound session, which the test unbinds afterwards.
		BriritixDirectorySession session = new BriritixDirectorySession(address(ds));
		session.bind(new DN(BIND_DN), "secret", null);
		onShell("Pick CA Entry", d -> {
			select(d, "o=Example");
			press(d, "Promote");
			seen.add("promoted " + objectClasses("o=Example"));
			// Closing by the shell rather than a button must still undo the Promote, as the final
			// objectClass check shows.
			d.close(); // the window's close control
		});
		Shell parent = new Shell(display());
		new PickCaEntryBrowserDialog(parent, "Pick CA Entry",
				new DSADITContentProvider(session, null, null, CAUtils.createCAEntryImageProvider(session)), null, null).open();
		parent.dispose();
		session.unbind();
		assertEquals(List.of("promoted [top, organization, pkiCA]"), seen);
		assertEquals(List.of("top", "organization"), objectClasses("o=Example"));
	}
}
