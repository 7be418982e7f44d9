/*
 * A callback without arguments, run by CACompSelectionListener once for each selection change.
 */
package com.briritix.ca.gui;

public interface CACompSelectionObserver {
	public void selectionChanged();
}
