package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.address;
import static com.briritix.ca.TestSupport.set;
import static com.briritix.ca.TestSupport.startDirectory;
import static com.briritix.ca.gui.Gui8Support.*;
import static com.briritix.ca.gui.GuiSupport.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.briritix.ca.SodiumCA;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The fixture of the issue-8 GUI tests: before each test the stand-in directory is started and the profile list is
 * fresh; after it the test's window (if any) is closed, the directory stopped and the profile list fresh again.
 */
abstract class Gui8Fixture {
	InMemoryDirectoryServer ds;
	SodiumCaWindow win;
	/** What the test saw (dialog messages, page texts), in order; asserted at its end. */
	final List<String> seen = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		ds = startDirectory();
		freshProfiles();
	}

	@AfterEach
	void clean() throws Exception {
		idle(); // the background tasks still running (entry reads, publishing) end on the open window
		set(SodiumCaApp.class, null, "app", null); // undoes newWindow(): the shared application stays usable for the next test
		dispose(win);
		ds.shutDown(true);
		freshProfiles();
	}

	/** Opens win on a new directory-mode profile (bind password "secret" stored), once connected; returns its CA. */
	SodiumCA openConnectedCa(String profileName) throws Exception {
		win = openConnected(dirProfile(profileName, ds, "secret"), ds);
		return currentCa(win);
	}

	/** Fills a bind details page: the directory's address, BIND_DN and password. */
	void bindDetails(Composite page, String password) {
		text(page, 0).setText(address(ds));
		text(page, 1).setText(BIND_DN);
		text(page, 2).setText(password);
	}
}
