// Stand-in for the maker's library, written from this project's calls; plain JDK interface.
package com.briritix.swt;

/** Asked by MultiApplication.close() before the application closes. */
public interface MultiApplicationClosingListener {

	/** false vetoes the close. */
	boolean canClose();

	/** The close is going ahead. */
	void isClosing();
}
