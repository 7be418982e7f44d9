// Stand-in for the maker's dsapigui library, written from this project's calls (plain Java callback).
package com.briritix.dsapigui.widgets;

/** Told by a widget that its value changed; the flag's meaning is up to the caller (valid or changed). */
public interface UpdateListener {
	void updated(boolean flag);
}
