/*
 * Tests the CA key passphrase change, the messages shown for wrong or mismatched passphrases, and
 * the log view fed by the logging handler. openCa saves a profile list holding one profile, Alpha,
 * with storedPass as its CA key passphrase, under profilePass, then opens it in a new window.
 * Dialog handlers are registered before the menu call that opens the dialog and note the dialog
 * text in seen. tearDown disposes the window and resets the profiles after each test.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.find;
import static com.briritix.ca.TestSupport.get;
import static com.briritix.ca.TestSupport.waitFor;
import static com.briritix.ca.gui.Gui6Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.briritix.ca.KeyDecryptException;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.view.SodiumCALogView;
import com.briritix.swt.MultiView;

/** The CA key passphrase, the passphrase checks of the code, and the log view. */
class Gui6PassphraseTest {
	private SodiumCaWindow win;
	private final List<String> seen = new ArrayList<>();

	@AfterEach
	void tearDown() throws Exception {
		dispose(win);
		resetProfiles(true);
	}

	/**
	 * storedPass and profilePass may each be null, as the log view test passes null for the
	 * profile passphrase.
	 */
	private SodiumCaWindow openCa(String cadb, String storedPass, String profilePass) throws Exception {
		profiles(profilePass, profile("Alpha", cadb, storedPass));
		win = new SodiumCaWindow();
		win.openCaProfile(SodiumCAProfileList.getProfile("Alpha"));
		return win;
	}

	@Test
	void setCaPassphraseReEncryptsTheKeyAndTheStoredProfilePassphrase() throws Exception {
		String cadb = newCadb("old");
		openCa(cadb, "old", "pp");
		// The three answers fill, in order, the existing, new and confirming passphrase fields.
		answer("Enter Passphrase", "OK", "old", "new", "new");
		message("Passphrase modified", seen);
		menu(win, "Operations", "CA", "Set CA Passphrase");
		assertTrue(seen.get(0).contains("Passphrase modified successfully."));
		// After the change, the key opens only with the new passphrase.
		assertThrows(KeyDecryptException.class, () -> SodiumCA.openSodiumCa(cadb, "old"));
		assertEquals(com.briritix.ca.TestSupport.CA_SUBJECT, SodiumCA.openSodiumCa(cadb, "new").getSubject());
		// Reloading the list from disk under pp shows the profile's stored key passphrase was
		// rewritten to new as well.
		resetProfiles(false);
		SodiumCAProfileList.loadProfile("pp");
		assertEquals("new", SodiumCAProfileList.getProfile("Alpha").getCaKeyPassphrase());
	}

	@Test
	void mismatchedPassphrasesShowTheCodesMessages() throws Exception {
		String cadb = newCadb("right");
		openCa(cadb, "right", "pp");
		// With a mismatched confirmation OK is disabled; once it matches, OK with a wrong existing
		// passphrase brings up Passphrase Error.
		then("Enter Passphrase", s -> {
			text(s, 0).setText("wrong");
			text(s, 1).setText("new");
			text(s, 2).setText("other");
			seen.add("ok " + btn(s, "OK").isEnabled());
			text(s, 2).setText("new");
			message("Passphrase Error", seen);
			press(s, "OK");
		});
		menu(win, "Operations", "CA", "Set CA Passphrase");
		// The existing passphrase wrong does not match the profile passphrase pp, so nothing is
		// changed.
		answer("Enter Passphrase", "OK", "wrong", "pp2", "pp2");
		message("Incorrect passphrase", seen);
		menu(win, "SodiumCa", "Modify Profile Passphrase");
		// A stale stored key passphrase makes opening Alpha fail while decrypting the key.
		SodiumCAProfileList.getProfile("Alpha").setCaKeyPassphrase("stale");
		message("Incorrect Passphrase", seen);
		menu(win, "SodiumCa", "Open", "Alpha");
		assertEquals("ok false", seen.get(0));
		assertTrue(seen.get(1).contains("The existing passphrase is not correct"), seen.get(1));
		assertTrue(seen.get(2).contains("does not match existing Sodium CA's profile passphrase"), seen.get(2));
		assertTrue(seen.get(3).contains("Error while decrypting CA Private Key."), seen.get(3));
		// None of the failures changed anything: the key still opens with right and the profile
		// passphrase is still pp.
		assertNotNull(SodiumCA.openSodiumCa(cadb, "right"));
		assertTrue(SodiumCAProfileList.setPassphrase("pp", "pp"));
		assertEquals(0, win.getViewCount());
	}

	@Test
	void logViewOpensWithTheFirstRecordAndAgainAfterItIsClosed() throws Exception {
		// The root logger's handlers and level are saved so finally can restore them.
		Logger root = Logger.getLogger("");
		List<Handler> before = Arrays.asList(root.getHandlers());
		Level level = root.getLevel();
		String cadb = newCadb("a");
		profiles(null, profile("Alpha", cadb, "a"));
		win = new SodiumCaWindow();
		try {
			SodiumCALogView.setupLoggerHandler(SodiumCaApp.getInstance());
			win.openCaProfile(SodiumCAProfileList.getProfile("Alpha"));
			// Records reach the table later, so the test polls for the first row.
			waitFor(() -> logRows().size() > 0);
			// The record has no space between the subject and "opened".
			assertTrue(logRows().get(0).endsWith("ca for " + com.briritix.ca.TestSupport.CA_SUBJECT + "opened as ACTIVE"),
					logRows().toString());
			// Closing the view before the next record checks that a new record reopens it.
			logView().close();
			com.briritix.util.Logger.getLogger().config("gui6 configuration message");
			waitFor(() -> logRows().size() > 0);
			// Only the new record is listed, so the reopened view starts empty.
			assertEquals(List.of("CONFIG gui6 configuration message"), logRows());
		} finally {
			for (Handler h : root.getHandlers()) {
				// Only handlers added during the test are removed; those present before stay.
				if (!before.contains(h)) {
					root.removeHandler(h);
				}
			}
			root.setLevel(level);
		}
	}

	/**
	 * Returns the first log view that is not disposed, or null when there is none.
	 */
	private SodiumCALogView logView() {
		for (Iterator<MultiView> it = win.getViewIterator(); it.hasNext();) {
			MultiView v = it.next();
			if (v instanceof SodiumCALogView && !v.isDisposed()) {
				return (SodiumCALogView) v;
			}
		}
		return null;
	}

	/** "LEVEL message" of each row of the log view; empty while there is none. */
	private List<String> logRows() {
		List<String> rows = new ArrayList<>();
		try {
			if (logView() != null) {
				// The table lives in a private composite, reached by reflection.
				Composite c = (Composite) get(SodiumCALogView.class, logView(), "logComp");
				for (TableItem ti : find(c, Table.class).get(0).getItems()) {
					// Columns 1 and 3 hold the level and the message.
					rows.add(ti.getText(1) + " " + ti.getText(3));
				}
			}
		} catch (Exception e) {
			// Wrapped so the lambdas given to waitFor can call logRows without declaring checked
			// exceptions.
			throw new AssertionError(e);
		}
		return rows;
	}
}
