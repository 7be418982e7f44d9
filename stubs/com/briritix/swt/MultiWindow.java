// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Shell, CTabFolder).
package com.briritix.swt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A window of a MultiApplication: a shell whose tab folder holds MultiViews. Closing the shell
 * closes the window's views, or the whole application when it is the last window.
 */
public abstract class MultiWindow {

	public Shell shell;
	/** Views create their top control with this as parent. */
	public CTabFolder viewTabFolder;

	private final MultiApplication app;
	final List<MultiView> views = new ArrayList<MultiView>();

	protected MultiWindow(MultiApplication app, String title) {
		this.app = app;
		shell = new Shell(app.display != null ? app.display : Display.getDefault(), SWT.SHELL_TRIM);
		shell.setText(title);
		if (app.icon != null)
			shell.setImage(app.icon);
		shell.addListener(SWT.Activate, e -> app.activated(this));
		shell.addListener(SWT.Close, e -> {
			e.doit = false;
			if (app.windowCount() > 1)
				closeWindow();
			else
				app.close();
		});
		app.register(this);
	}

	/** Creates viewTabFolder, whose tabs close and select through the views. */
	void createViewFolder() {
		viewTabFolder = new CTabFolder(shell, SWT.BORDER | SWT.FLAT);
		viewTabFolder.setSimple(false);
		viewTabFolder.addCTabFolder2Listener(CTabFolder2Listener.closeAdapter(e -> {
			e.doit = false;
			((MultiView) e.item.getData()).close();
		}));
		viewTabFolder.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> viewChanged()));
	}

	/** This window's views, in tab order (a snapshot). */
	public Iterator<MultiView> getViewIterator() {
		return new ArrayList<MultiView>(views).iterator();
	}

	public int getViewCount() {
		return views.size();
	}

	/** The view of the selected tab, or null. */
	public MultiView getCurrentView() {
		if (viewTabFolder == null || viewTabFolder.isDisposed())
			return null;
		CTabItem item = viewTabFolder.getSelection();
		return item == null ? null : (MultiView) item.getData();
	}

	public MultiApplication getMultiApplication() {
		return app;
	}

	/** Hook called on the UI thread after the current view changed. */
	public void onCurrentViewChange() {
	}

	/** A new, empty window of the same kind (the Window menu's "New Window"). */
	public abstract MultiWindow getNewWindow(MultiApplication app);

	void viewChanged() {
		if (!shell.isDisposed())
			onCurrentViewChange();
	}

	/** Closes the views, then the window itself. */
	void closeWindow() {
		if (shell.isDisposed())
			return;
		for (MultiView v : new ArrayList<MultiView>(views))
			v.close();
		app.unregister(this, shell.getSize());
		shell.dispose();
	}
}
