package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.startDirectory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** The fixture of the issue-9 GUI tests: the stand-in directory, started before each test and stopped after it. */
abstract class Gui9Fixture {
	InMemoryDirectoryServer ds;

	@BeforeEach
	void start() throws Exception {
		ds = startDirectory();
	}

	@AfterEach
	void stop() {
		ds.shutDown(true);
	}
}
