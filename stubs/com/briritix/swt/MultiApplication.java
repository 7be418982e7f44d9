// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Display event loop) and java.util.prefs (the saved window size).
package com.briritix.swt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * An application owning MultiWindows. SWTUtil.initialiseApp gives it its display, names, icon,
 * version and closing listener; run() runs the event loop until close() succeeds.
 */
public class MultiApplication {

	Display display;
	String name = "application", longName, version;
	Image icon;
	MultiApplicationClosingListener closingListener;
	/** Size for new windows, restored by load and saved when a window closes; null = default. */
	Point windowSize;

	private final List<MultiWindow> windows = new ArrayList<MultiWindow>();
	private MultiWindow currentWindow;
	private boolean closed;

	protected MultiApplication() {
	}

	/** Loads the saved application state (window size), unless useDefaults. Opens no window. */
	public void load(boolean useDefaults) {
		Preferences p = prefs();
		int w = p.getInt("width", 0), h = p.getInt("height", 0);
		windowSize = useDefaults || w <= 0 || h <= 0 ? null : new Point(w, h);
	}

	/** Runs the event loop until the application is closed, then disposes the display. */
	public void run() {
		Display d = display != null ? display : Display.getDefault();
		while (!closed && !d.isDisposed()) {
			if (!d.readAndDispatch())
				d.sleep();
		}
		if (!d.isDisposed())
			d.dispose();
		SWTUtil.hasDisplay = false;
	}

	/**
	 * Closes the application if the closing listener agrees: every window closes (its views
	 * first) and run() returns. Safe to call again, e.g. from an idle runnable.
	 */
	public void close() {
		if (closed || closingListener != null && !closingListener.canClose())
			return;
		if (closingListener != null)
			closingListener.isClosing();
		for (MultiWindow w : new ArrayList<MultiWindow>(windows))
			w.closeWindow();
		closed = true;
		if (display != null && !display.isDisposed())
			display.wake();
	}

	/** The last active (or last created) window, or null. */
	public MultiWindow getCurrentWindow() {
		if (currentWindow == null && !windows.isEmpty())
			currentWindow = windows.get(windows.size() - 1);
		return currentWindow;
	}

	/** A snapshot of the open windows, in creation order. */
	public Iterator<MultiWindow> windowIterator() {
		return new ArrayList<MultiWindow>(windows).iterator();
	}

	void register(MultiWindow w) {
		windows.add(w);
		currentWindow = w;
	}

	void activated(MultiWindow w) {
		currentWindow = w;
	}

	int windowCount() {
		return windows.size();
	}

	void unregister(MultiWindow w, Point size) {
		windows.remove(w);
		if (currentWindow == w)
			currentWindow = null;
		windowSize = size;
		prefs().putInt("width", size.x);
		prefs().putInt("height", size.y);
		if (windows.isEmpty()) {
			closed = true;
			if (display != null && !display.isDisposed())
				display.wake();
		}
	}

	private Preferences prefs() {
		return Preferences.userNodeForPackage(MultiApplication.class).node(name.replace('/', '_'));
	}
}
