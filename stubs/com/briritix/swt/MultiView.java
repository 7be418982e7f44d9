// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (CTabItem).
package com.briritix.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

/**
 * A view shown as one closable tab of a MultiWindow. The subclass builds its control with the
 * window's viewTabFolder as parent and puts it on myTabItem.
 */
public class MultiView {

	/** The view's tab. */
	protected CTabItem myTabItem;

	private final MultiWindow window;
	private boolean closed;

	/** Creates the tab (not selected, no control yet) and registers the view with win. */
	protected MultiView(MultiWindow win, String title) {
		window = win;
		myTabItem = new CTabItem(win.viewTabFolder, SWT.CLOSE);
		myTabItem.setText(title);
		myTabItem.setData(this);
		win.views.add(this);
	}

	public MultiWindow getMultiWindow() {
		return window;
	}

	/** Selects this tab, focuses its control and makes it the window's current view. */
	public void setFocus() {
		if (isDisposed())
			return;
		myTabItem.getParent().setSelection(myTabItem);
		Control c = myTabItem.getControl();
		if (c != null && !c.isDisposed())
			c.setFocus();
		window.viewChanged();
	}

	public boolean isDisposed() {
		return closed || myTabItem.isDisposed();
	}

	/** Disposes the tab and its control and unregisters the view; a neighbour tab is selected. */
	public void close() {
		if (closed)
			return;
		closed = true;
		window.views.remove(this);
		if (!myTabItem.isDisposed()) {
			Control c = myTabItem.getControl();
			myTabItem.dispose();
			if (c != null && !c.isDisposed())
				c.dispose();
		}
		window.viewChanged();
	}
}
