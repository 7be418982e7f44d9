package com.briritix.ca.gui;

import static com.briritix.ca.gui.Gui7Ui.shell;

import org.junit.jupiter.api.AfterEach;

import com.briritix.ca.view.SodiumCaDbView;

/** The fixture of the issue-7 GUI tests: the CAdb view a test opens is closed with its window after the test. */
abstract class Gui7Fixture {
	SodiumCaDbView view;

	@AfterEach
	void close() {
		if (view != null)
			shell(view).close();
	}
}
