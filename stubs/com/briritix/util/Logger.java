// Stand-in for the maker's library, written from this project's calls. Hands on to
// java.util.logging: one shared JUL logger named "com.briritix", so its records reach the root
// handlers (console, the GUI log view) and the levels set in sodiumcalogging.xml.
package com.briritix.util;

import java.util.logging.Level;
import java.util.logging.LogManager;

public class Logger extends java.util.logging.Logger {

	private static final Logger LOGGER = new Logger();

	private Logger() {
		super("com.briritix", null);
		LogManager.getLogManager().addLogger(this);
	}

	public static Logger getLogger() {
		return LOGGER;
	}

	/** Logs msg at SEVERE and returns an exception for the caller to throw. */
	public RuntimeException fatal(String msg) {
		return logSevere(msg, null);
	}

	public RuntimeException fatal(String msg, Throwable cause) {
		return logSevere(msg, cause);
	}

	public RuntimeException unexpected(Throwable t) {
		return logSevere("unexpected exception: " + t, t);
	}

	/** Logs with the caller (the first frame outside this class) as the source. */
	private RuntimeException logSevere(String msg, Throwable cause) {
		StackWalker.StackFrame caller = StackWalker.getInstance()
				.walk(s -> s.dropWhile(f -> f.getClassName().equals(Logger.class.getName())).findFirst()).get();
		logp(Level.SEVERE, caller.getClassName(), caller.getMethodName(), msg, cause);
		return new IllegalStateException(msg, cause);
	}
}
