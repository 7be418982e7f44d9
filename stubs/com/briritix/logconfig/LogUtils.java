// Stand-in for the maker's library, written from this project's calls. Plain Java; hands on to
// nothing.
package com.briritix.logconfig;

public class LogUtils {

	/** A three-way setting: not set, switched on, switched off. */
	public enum ACTION {
		UNSET, ON, OFF
	}
}
