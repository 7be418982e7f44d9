// Stand-in for the maker's library, written from this project's calls; plain JDK.
package com.briritix.swt;

public class Escaping {

	/** True if s fits a single-line text field: no control characters (new line, tab, NUL...). */
	public static boolean isPrintableString(String s) {
		return s.chars().noneMatch(Character::isISOControl);
	}
}
