/*
 * Tests the CA profile list: the profile passphrase prompt at startup, the Profile Manager's
 * Modify, Existing Cadb, Delete and Encrypt actions, and the profile items of the SodiumCa menu.
 * Each test saves a profile list with profiles, registers handlers for the dialogs it expects,
 * then triggers them through a menu item or SodiumCaApp.handleCAProfile. inManager wraps an action
 * so the manager's rows are noted and Close is pressed after it. tearDown disposes the window,
 * resets the profiles and clears expert mode, which one test sets.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.CA_SUBJECT;
import static com.briritix.ca.TestSupport.click;
import static com.briritix.ca.TestSupport.newFolder;
import static com.briritix.ca.TestSupport.set;
import static com.briritix.ca.TestSupport.waitFor;
import static com.briritix.ca.gui.Gui6Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.view.SodiumCaDbView;
import com.briritix.dsapi.profile.EncryptionException;
import com.briritix.swt.MultiApplication;

/** The CA profile list: loading at start, the Profile Manager and the profile items of the first menu. */
class Gui6ProfileTest {
	/**
	 * The dialog title includes the quotes around Sodium CA.
	 */
	static final String PROMPT = "\"Sodium CA\" Profile Passphrase Required";
	static final String MANAGER = "Sodium CA Profile Manager";
	static final String WIZARD = "Sodium CA Profile Wizard";

	private SodiumCaWindow win;
	private final List<String> seen = new ArrayList<>();

	/**
	 * Keeps the window in win so tearDown disposes it.
	 */
	private SodiumCaWindow window() {
		win = new SodiumCaWindow();
		return win;
	}

	@AfterEach
	void tearDown() throws Exception {
		dispose(win);
		resetProfiles(true);
		// isExpert is static; resetting it keeps Existing Cadb from leaking into later tests.
		SodiumCaApp.isExpert = false;
	}

	/** The next Profile Manager: action, then its rows are noted and Close pressed (the list is saved). */
	private void inManager(java.util.function.Consumer<org.eclipse.swt.widgets.Shell> action) {
		// Registered before the manager opens; Close runs after the rows are noted.
		then(MANAGER, m -> {
			action.accept(m);
			seen.add("rows " + rows(m));
			press(m, "Close");
		});
	}

	@Test
	void startupPromptsForTheProfilePassphraseUntilItIsRightThenOpensTheManager() throws Exception {
		profiles("pp", profile("Alpha", newCadb("a"), "a"));
		// The list is saved encrypted under pp, then dropped from memory, so handleCAProfile must
		// read it back and ask for pp.
		resetProfiles(false);
		// A wrong answer brings the prompt back; the second handler is registered inside the
		// first, before its OK.
		then(PROMPT, s -> {
			seen.add("prompt");
			text(s, 0).setText("wrong");
			then(PROMPT, s2 -> {
				seen.add("prompt");
				text(s2, 0).setText("pp");
				// The group caption marks the list as encrypted.
				inManager(m -> seen.add(com.briritix.ca.TestSupport.find(m, org.eclipse.swt.widgets.Group.class).get(0).getText()));
				press(s2, "OK");
			});
			press(s, "OK");
		});
		SodiumCaApp.handleCAProfile(window());
		assertEquals(List.of("prompt", "prompt", "Configured CAs (encrypted)", "rows [Alpha]"), seen);
		// The CA key passphrase stored in the profile survives decryption.
		assertEquals("a", SodiumCAProfileList.getProfile("Alpha").getCaKeyPassphrase());
	}

	@Test
	void cancelledStartupLeavesLoadCaProfileWhichPromptsAgain() throws Exception {
		profiles("pp", profile("Alpha", newCadb("a"), null));
		resetProfiles(false);
		answer(PROMPT, "Cancel");
		SodiumCaApp.handleCAProfile(window());
		// After Cancel the list stays unloaded and Open offers only Load CA Profile.
		assertNull(SodiumCAProfileList.getCaProfileList());
		assertEquals(List.of("Load CA Profile"), menuItems(win, "SodiumCa", "Open"));

		answer(PROMPT, "OK", "pp");
		inManager(m -> { });
		menu(win, "SodiumCa", "Open", "Load CA Profile");
		assertEquals(List.of("rows [Alpha]"), seen);
		// Once loaded, Open lists the manager, a separator shown as an empty label, then each
		// profile.
		assertEquals(List.of("Profile Manager", "", "Alpha"), menuItems(win, "SodiumCa", "Open"));
	}

	@Test
	void modifyRenamesTheProfile() throws Exception {
		String cadb = newCadb("a");
		profiles(null, profile("Alpha", cadb, null), profile("Beta", newCadb("b"), null));
		inManager(m -> {
			// Alpha is selected before Modify..., and the wizard's field 1 shows its cadb.
			row(m, "Alpha", false);
			then(WIZARD, w -> {
				seen.add(text(w, 1).getText());
				text(w, 0).setText("Gamma");
				press(w, "Finish");
			});
			press(m, "Modify...");
		});
		menu(window(), "SodiumCa", "Open", "Profile Manager");
		assertEquals(List.of(cadb, "rows [Beta, Gamma]"), seen);
		String file = read(PROFILE_FILE);
		// The profile is renamed in place: the cadb line follows the new name and Alpha is gone.
		assertTrue(file.contains("<caname value=\"Gamma\"/>\n    <cadb value=\"" + cadb + "\"/>"), file);
		assertFalse(file.contains("Alpha"));
	}

	@Test
	void existingCadbAddsAProfileInExpertMode() throws Exception {
		// Existing Cadb... is used here only after expert mode is set.
		SodiumCaApp.isExpert = true;
		String cadb = newCadb("x");
		profiles(null);
		inManager(m -> {
			then(WIZARD, w -> {
				text(w, 0).setText("Imported");
				text(w, 1).setText(cadb);
				press(w, "Finish");
			});
			press(m, "Existing Cadb...");
		});
		menu(window(), "SodiumCa", "Open", "Profile Manager");
		assertEquals(List.of("rows [Imported]"), seen);
		assertTrue(read(PROFILE_FILE).contains("<cadb value=\"" + cadb + "\"/>"));
	}

	@Test
	void deleteArchivesAndRemovesTheCaButRefusesTheOpenOne() throws Exception {
		String open = newCadb("a"), gone = newCadb("b");
		File zip = new File(newFolder("zip"), "gone.zip");
		// Open has a stored key passphrase, so openCaProfile needs no prompt; Gone has none and is
		// never opened.
		profiles(null, profile("Open", open, "a"), profile("Gone", gone, null));
		window().openCaProfile(SodiumCAProfileList.getProfile("Open"));
		inManager(m -> {
			row(m, "Open", false);
			// Deleting the open CA is refused with this message before the Gone row is chosen.
			message("Delete Restriction", seen);
			press(m, "Delete...");
			row(m, "Gone", false);
			then("Delete CA", d -> {
				text(d, 0).setText(zip.getPath());
				Button archive = btn(d, "Create a zipped archive for the cadb contents");
				// Two clicks leave the box as it started; the message then reports an archive, so
				// it ends ticked.
				click(archive);
				click(archive);
				message("CADB Deleted", seen);
				press(d, "Yes");
			});
			press(m, "Delete...");
		});
		menu(win, "SodiumCa", "Open", "Profile Manager");
		assertTrue(seen.get(0).contains("The currently opened CA cannot be deleted."), seen.get(0));
		assertTrue(seen.get(1).contains("\"Gone\" pointing to \"" + gone + "\" has been deleted and the files have been archived to \""
				+ zip + "\""), seen.get(1));
		assertEquals("rows [Open]", seen.get(2));
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		assertTrue(names.containsAll(List.of("ca_pkey.pem", "ca_certificate.pem", "issued.txt")), names.toString());
		// The folder is emptied but kept.
		assertEquals(0, new File(gone).list().length);
		assertTrue(new File(open, "ca_pkey.pem").exists());
		assertFalse(read(PROFILE_FILE).contains("Gone"));
	}

	@Test
	void encryptProtectsTheProfileFile() throws Exception {
		profiles(null, profile("Alpha", newCadb("a"), null));
		inManager(m -> {
			then("Confirm Encryption", q -> {
				// Confirming with Yes leads to the passphrase prompt, answered twice with pw1, and
				// then the message.
				answer("Enter \"Sodium CA\" Profile Passphrase", "OK", "pw1", "pw1");
				message("CA profile file encrypted", seen);
				press(q, "Yes");
			});
			press(m, "Encrypt...");
			// After encryption the manager no longer shows Encrypt....
			seen.add("encrypt button " + buttonLabels(m).contains("Encrypt..."));
		});
		menu(window(), "SodiumCa", "Open", "Profile Manager");
		assertTrue(seen.get(0).contains("has been encrypted"));
		// Index 0 is the encryption message, so the button note and rows follow at 1 and 2.
		assertEquals(List.of("encrypt button false", "rows [Alpha]"), seen.subList(1, 3));
		assertTrue(read(PROFILE_FILE).contains("<encryptioninfo alg=\"aes-256-cfb\""));
		resetProfiles(false);
		// The encrypted file cannot be loaded without a passphrase.
		assertThrows(EncryptionException.class, () -> SodiumCAProfileList.loadProfile(null));
		resetProfiles(false);
		SodiumCAProfileList.loadProfile("pw1");
		assertEquals("Alpha", SodiumCAProfileList.getCaProfileList().get(0).getCaProfileName());
	}

	/**
	 * Only buttons visible in the shell are listed.
	 */
	private static List<String> buttonLabels(org.eclipse.swt.widgets.Shell s) {
		List<String> out = new ArrayList<>();
		for (Button b : visible(s, Button.class)) {
			out.add(b.getText());
		}
		return out;
	}

	@Test
	void doubleClickInTheManagerOpensTheCa() throws Exception {
		profiles(null, profile("Alpha", newCadb("a"), "a"));
		// Passing true fires DefaultSelection, the double-click event.
		then(MANAGER, m -> row(m, "Alpha", true));
		menu(window(), "SodiumCa", "Open", "Profile Manager");
		assertTrue(win.getCurrentView() instanceof SodiumCaDbView);
		assertEquals(CA_SUBJECT, currentCa(win).getSubject());
		assertEquals("Alpha", SodiumCaWindow.currentCaProfile.getCaProfileName());
	}

	@Test
	void openingACaWithoutStoredPassphrasePromptsUntilItIsRight() throws Exception {
		profiles(null, profile("Alpha", newCadb("right"), null));
		// The stored profile has no key passphrase, so Open prompts; a wrong answer prompts again.
		then("Enter CADB Passphrase", s -> {
			seen.add("prompt");
			text(s, 0).setText("wrong");
			then("Enter CADB Passphrase", s2 -> {
				seen.add("prompt");
				text(s2, 0).setText("right");
				press(s2, "OK");
			});
			press(s, "OK");
		});
		menu(window(), "SodiumCa", "Open", "Alpha");
		assertEquals(List.of("prompt", "prompt"), seen);
		assertEquals(CA_SUBJECT, currentCa(win).getSubject());
		assertTrue(currentCa(win).isPasswordProtected());
	}

	@Test
	void modifyProfilePassphraseReEncryptsTheFile() throws Exception {
		// Both passphrases are set, so the change must re-encrypt the file without losing the
		// stored key passphrase a.
		profiles("old", profile("Alpha", newCadb("a"), "a"));
		answer("Enter Passphrase", "OK", "old", "new", "new");
		message("Sodium CA profile passphrase modified", seen);
		menu(window(), "SodiumCa", "Modify Profile Passphrase");
		// Only the success message was shown.
		assertEquals(1, seen.size());
		resetProfiles(false);
		// The old passphrase no longer opens the file.
		assertThrows(EncryptionException.class, () -> SodiumCAProfileList.loadProfile("old"));
		resetProfiles(false);
		SodiumCAProfileList.loadProfile("new");
		assertEquals("a", SodiumCAProfileList.getProfile("Alpha").getCaKeyPassphrase());
	}

	@Test
	void closeClosesTheOpenCa() throws Exception {
		profiles(null, profile("Alpha", newCadb("a"), "a"));
		window().openCaProfile(SodiumCAProfileList.getProfile("Alpha"));
		SodiumCaDbView view = (SodiumCaDbView) win.getCurrentView();
		menu(win, "SodiumCa", "Close");
		assertTrue(view.isDisposed());
		assertEquals(0, win.getViewCount());
		assertNull(SodiumCaWindow.currentCaProfile);
		// The Close menu item is listed as disabled once no CA is open.
		assertTrue(menuItems(win, "SodiumCa").contains("Close (disabled)"));
	}

	@Test
	void quittingClosesTheCaViewsThenTheWindow() throws Exception {
		profiles(null, profile("Alpha", newCadb("a"), "a"));
		window().openCaProfile(SodiumCAProfileList.getProfile("Alpha"));
		SodiumCaDbView view = (SodiumCaDbView) win.getCurrentView();
		// Exit goes through the application's closing path, so the static app, the listener and
		// the closed flag are set by reflection and put back in finally.
		SodiumCaApp app = SodiumCaApp.getInstance();
		set(SodiumCaApp.class, null, "app", app);
		set(MultiApplication.class, app, "closingListener", app);
		set(MultiApplication.class, app, "closed", false);
		try {
			menu(win, "SodiumCa", "Exit");
			assertTrue(view.isDisposed());
			// The shell is disposed later than the views, so it is polled.
			waitFor(() -> win.shell.isDisposed());
			assertTrue(win.shell.isDisposed());
		} finally {
			set(SodiumCaApp.class, null, "app", null);
			set(MultiApplication.class, app, "closingListener", null);
			set(MultiApplication.class, app, "closed", false);
		}
	}
}
