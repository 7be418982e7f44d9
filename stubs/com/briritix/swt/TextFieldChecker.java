// Stand-in for the maker's library, written from this project's calls; plain JDK interface.
package com.briritix.swt;

/** Validates the text of a field. */
public interface TextFieldChecker {

	/** Returns an error message, or null if text is acceptable for the field node. */
	String check(String node, String text);
}
