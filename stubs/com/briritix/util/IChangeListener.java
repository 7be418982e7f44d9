// Stand-in for the maker's library, written from this project's calls. Plain Java callback
// interface; hands on to nothing.
package com.briritix.util;

/** Told that a watched control's state or validity changed. */
public interface IChangeListener {
	void updateOccurred();
}
