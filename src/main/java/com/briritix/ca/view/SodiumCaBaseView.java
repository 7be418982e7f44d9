package com.briritix.ca.view;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.SodiumCaApp;
import com.briritix.ca.gui.SodiumCaWindow;
import com.briritix.swt.MultiView;
import com.briritix.swt.MultiWindow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Base for views that belong to one SodiumCA instance.
 */
public abstract class SodiumCaBaseView extends MultiView {
	protected String title;
	protected SodiumCA sodiumCa;
	protected SodiumCaBaseView(MultiWindow multiWindow, String title, SodiumCA sodiumCa) {
		super(multiWindow, title);
		this.sodiumCa = sodiumCa;
		this.title = title;
	}

	/**
	 * Returns a new view of the same kind, for the same SodiumCA, in the given window.
	 */
	public abstract SodiumCaBaseView createNewView(MultiWindow win);
	/**
	 * When the {@link SodiumCA} has changed, update the view accordingly
	 */
	public abstract void caModified();
	protected Shell getShell() {
		return getMultiWindow().shell;
	}
	public SodiumCA getSodiumCa() {
		return this.sodiumCa;
	}
	
	/**
	 * By default a refresh just redoes the update made when the CA changes.
	 */
	public void refreshView() {
		caModified();
	}
	
	/**
	 * When closing a view, see if it is the last view of its SodiumCA, and if so disconnect
	 * the SodiumCA and clear the current CA profile.
	 */
	@Override
	public void close() {
		List<MultiView> views = SodiumCaApp.getAppViews();
		List<SodiumCaBaseView> caViews = new ArrayList<SodiumCaBaseView>(); 
		for (MultiView v : views) { 
			if (v instanceof SodiumCaBaseView) {
				SodiumCaBaseView ov = (SodiumCaBaseView) v;
				// Compared by identity: only views of this same instance count.
				if (ov.sodiumCa == this.sodiumCa) // views belong to the given instance
					caViews.add(ov);
				}
			}
		// The list includes this view, so a size of one means it is the last view of its CA.
		if (caViews.size() == 1) {
			this.sodiumCa.disconnect();
			SodiumCaWindow.currentCaProfile = null;		
		}
		super.close();
	}
}
