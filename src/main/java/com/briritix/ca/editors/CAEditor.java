/*
 * Serves as the base for CA editor panels: each subclass shows one kind of CA content, refreshes
 * from a SodiumCA, opens a viewer for its selection, and calls notifyListener so a shared listener
 * hears of changes.
 */
package com.briritix.ca.editors;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.CACompSelectionListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class CAEditor extends Composite {

	private CACompSelectionListener caCompListener;

	public CAEditor(Composite parent, CACompSelectionListener compListener) {
		super(parent, SWT.NONE);
		this.caCompListener = compListener;
	}
	public abstract void viewComponent();

	public abstract Object getSelected();
	
	public abstract void updateComponent(SodiumCA ca);
	
	public void notifyListener() {
		// A null listener is allowed; notifications are then dropped.
		if(caCompListener!=null) {
			caCompListener.selectionChanged();
		}
	}

}
