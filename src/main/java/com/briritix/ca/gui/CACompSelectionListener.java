/*
 * Fans one selection-changed signal out to registered observers, calling each one's
 * selectionChanged in the order they were added.
 */
package com.briritix.ca.gui;

import java.util.ArrayList;
import java.util.List;

public class CACompSelectionListener {
	private List<CACompSelectionObserver> observers = new ArrayList<CACompSelectionObserver>();
	
	public void selectionChanged() {
		for (CACompSelectionObserver observer : observers) {
			observer.selectionChanged();
		}
	}
	
	public void addObserver(CACompSelectionObserver observer) {
		// Duplicates are not checked, so an observer added twice is notified twice per change.
		this.observers.add(observer);
	}
	
	public void removeObserver(CACompSelectionObserver observer) {
		this.observers.remove(observer);
	}
}
