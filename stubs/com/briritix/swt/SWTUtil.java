// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Display, Shell, GC, Cursor, ScrolledComposite, GridLayout, MessageBox).
package com.briritix.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class SWTUtil {

	/** True once the GUI is up (initialiseApp); false in command line runs. */
	public static boolean hasDisplay = false;

	/** The UI display, once known. */
	private static volatile Display display;

	/** The UI display if there is one (possibly disposed), never creating one; null in the CLI. */
	static Display uiDisplay() {
		if (display == null || display.isDisposed()) {
			Display current = Display.getCurrent();
			if (current != null)
				display = current;
		}
		return display;
	}

	/**
	 * Checks that SWT can open a display (creating it on this thread, which becomes the UI
	 * thread). On failure reports on stderr if report, and exits if exitOnFailure.
	 */
	public static boolean checkGUIConfig(String appName, boolean exitOnFailure, boolean report) {
		try {
			Display.setAppName(appName);
			display = Display.getDefault();
			return true;
		} catch (SWTError | UnsatisfiedLinkError | NoClassDefFoundError e) {
			if (report)
				System.err.println(appName + " cannot start its graphical interface: " + e.getMessage()
						+ "\n(Is a display available? Check the DISPLAY environment variable.)");
			if (exitOnFailure)
				System.exit(1);
			return false;
		}
	}

	public static void initialiseApp(MultiApplication app, String shortName, String longName, Image icon,
			String version, MultiApplicationClosingListener l) {
		Display.setAppName(shortName);
		Display.setAppVersion(version);
		display = Display.getDefault();
		app.display = display;
		app.name = shortName;
		app.longName = longName;
		app.icon = icon;
		app.version = version;
		app.closingListener = l;
		hasDisplay = true;
	}

	/** A blocking error box, creating the display if needed; stderr when no GUI is possible. */
	public static void emergencyStartupDialog(String message) {
		try {
			Shell s = new Shell(Display.getDefault());
			MessageBox box = new MessageBox(s, SWT.ICON_ERROR | SWT.OK);
			box.setText(Display.getAppName() == null ? "Error" : Display.getAppName());
			box.setMessage(message);
			box.open();
			s.dispose();
		} catch (Throwable t) {
			System.err.println(message);
		}
	}

	/** c's shell if c is alive, else the active shell, else the first open shell, else a new one. */
	public static Shell getShell(Control c) {
		if (isWidgetThere(c))
			return c.getShell();
		Display d = Display.getDefault();
		if (d.getActiveShell() != null)
			return d.getActiveShell();
		Shell[] shells = d.getShells();
		return shells.length > 0 ? shells[0] : new Shell(d);
	}

	/** Sets (busy) or clears the wait cursor on s; returns the cursor it had. */
	public static Cursor setBusyCursor(Shell s, boolean busy) {
		Cursor previous = s.getCursor();
		s.setCursor(busy ? s.getDisplay().getSystemCursor(SWT.CURSOR_WAIT) : null);
		return previous;
	}

	public static void setCursor(Shell s, Cursor c) {
		if (isWidgetThere(s))
			s.setCursor(c);
	}

	public static int convertWidthInCharsToPixels(Control c, int chars) {
		return (int) Math.round(fontMetrics(c).getAverageCharacterWidth() * chars);
	}

	public static int convertHeightInCharsToPixels(Control c, int chars) {
		return fontMetrics(c).getHeight() * chars;
	}

	private static FontMetrics fontMetrics(Control c) {
		GC gc = new GC(c);
		try {
			gc.setFont(c.getFont());
			return gc.getFontMetrics();
		} finally {
			gc.dispose();
		}
	}

	public static boolean isWidgetThere(Widget w) {
		return w != null && !w.isDisposed();
	}

	/** Error (or, with warning, warning) colours on t; default colours when isError is false. */
	public static void showErrorColors(Text t, boolean isError, boolean warning) {
		t.setBackground(isError ? (warning ? new Color(255, 245, 200) : new Color(255, 215, 215)) : null);
		t.setForeground(isError ? new Color(120, 0, 0) : null);
	}

	public static GridLayout setGridLayout(Composite c, int numColumns) {
		GridLayout layout = new GridLayout(numColumns, false);
		c.setLayout(layout);
		return layout;
	}

	/**
	 * Creates a ScrolledComposite in parent and returns the composite inside it (GridLayout with
	 * numColumns), whose getParent() is the ScrolledComposite. The scrolled size follows the
	 * content, which callers add later, on every resize and on every layout() of the inner one.
	 */
	public static Composite createCompositeWithScrollBars(Composite parent, int numColumns) {
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		Composite inner = new Composite(sc, SWT.NONE) {
			@Override
			public void layout(boolean changed, boolean all) {
				super.layout(changed, all);
				fitScrolled(sc, this);
			}
		};
		setGridLayout(inner, numColumns);
		sc.setContent(inner);
		sc.addListener(SWT.Resize, e -> fitScrolled(sc, inner));
		return inner;
	}

	/** Minimum size of the scrolled content: its preferred size, wrapped to the visible width. */
	private static void fitScrolled(ScrolledComposite sc, Composite inner) {
		Point p = inner.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int width = sc.getClientArea().width;
		if (width > p.x)
			p.y = inner.computeSize(width, SWT.DEFAULT).y;
		sc.setMinSize(p);
	}

	public static void removeAllChildren(Composite c) {
		for (Control child : c.getChildren())
			child.dispose();
	}
}
