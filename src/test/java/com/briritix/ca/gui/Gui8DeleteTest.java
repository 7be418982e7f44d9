/*
 * Tests SodiumCaUtil.handleDeleteCA for directory-mode profiles. Without a stored bind password it
 * must prompt until a bind succeeds, then remove the CA's cadb files, its directory entry and its
 * saved profile. For the CA open in the window it must refuse and leave all three in place. All
 * dialog responses are queued before handleDeleteCA runs.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.click;
import static com.briritix.ca.TestSupport.onShell;
import static com.briritix.ca.gui.Gui8Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;

/** Profile Manager → Delete… of a CA in directory mode: its cadb, its entry and its profile go. */
class Gui8DeleteTest extends Gui8Fixture {
	@Test
	void deleteAsksForTheBindPasswordUntilItBindsThenRemovesTheEntryTooAndTheProfile() throws Exception {
		// A null bind password makes the delete prompt for one.
		SodiumCAProfile p = dirProfile("Gui8 Del", ds, null);
		win = newWindow();
		onShell("Delete CA", d -> {
			// The archive option is clicked, while the entry-deletion box is only read and must
			// already be ticked.
			click(btn(d, "Create a zipped archive for the cadb contents"));
			seen.add("delete entry " + btn(d, "Delete the CA Entry").getSelection());
			press(d, "Yes");
		});
		// The first password fails; the Bind Error handler queues the right one before dismissing,
		// so the retry prompt finds its answer.
		answer("Enter Bind Password", "OK", "wrong");
		onShell("Bind Error", s -> {
			seen.add(labels(s));
			answer("Enter Bind Password", "OK", "secret");
			press(s, "OK");
		});
		message("CADB Deleted", "OK", seen);
		SodiumCaUtil.handleDeleteCA(win, p);

		assertEquals("delete entry true", seen.get(0));
		assertTrue(seen.get(1).contains("Unable to bind to the DSA using the given password. invalid credentials"), seen.get(1));
		assertEquals("CADB Deleted: The CA Profile \"Gui8 Del\" pointing to \"" + p.getCaDB() + "\" has been deleted .\n"
				+ "The corresponding CA's entry has also been removed.\n", seen.get(2));
		assertNull(entry(ds, CA_DN));
		assertFalse(new File(p.getCaDB(), "ca_pkey.pem").exists());
		assertNull(SodiumCAProfileList.getProfile("Gui8 Del"));
		assertFalse(read(PROFILE_FILE).contains("Gui8 Del"));
	}

	@Test
	void theOpenCaIsNotDeleted() throws Exception {
		SodiumCAProfile p = dirProfile("Gui8 Open", ds, "secret");
		// Opening the profile in win makes it the current CA, which delete must refuse.
		win = openConnected(p, ds);
		message("Delete Restriction", "OK", seen);
		SodiumCaUtil.handleDeleteCA(win, p);
		assertEquals(List.of("Delete Restriction: The currently opened CA cannot be deleted.\n"), seen);
		assertNotNull(entry(ds, CA_DN));
		assertTrue(new File(p.getCaDB(), "ca_pkey.pem").exists());
		assertNotNull(SodiumCAProfileList.getProfile("Gui8 Open"));
	}
}
