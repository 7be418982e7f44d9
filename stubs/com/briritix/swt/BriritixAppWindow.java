// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Shell menus, CTabFolder) and JFace 3.37 (MessageDialog for About).
package com.briritix.swt;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import com.briritix.util.Logger;

/**
 * An application window: menu bar (File, View, the subclass's menus, Window, Help) above the tab
 * folder of views. The subclass calls createContents from its constructor.
 */
public abstract class BriritixAppWindow extends MultiWindow {

	protected Logger logger = Logger.getLogger();
	/** The shell's menu bar. */
	protected Menu shellMenu;
	protected Menu fileMenu;
	protected Menu viewMenu;

	private final boolean windowMenu, maximized;

	/**
	 * Creates the (not yet visible) shell and registers the window; no menus yet.
	 * windowMenu: offer a Window menu (New Window, Close Window); maximized: open maximized.
	 */
	protected BriritixAppWindow(MultiApplication app, String title, boolean windowMenu, boolean maximized) {
		super(app, title);
		this.windowMenu = windowMenu;
		this.maximized = maximized;
	}

	/** Builds menus and tab folder and opens the shell; SWT.DEFAULT sizes use the saved size. */
	protected void createContents(int width, int height, String fileMenuText) {
		shellMenu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(shellMenu);
		fileMenu = cascade(fileMenuText);
		addFileMenuOptions();
		new MenuItem(fileMenu, SWT.SEPARATOR);
		item(fileMenu, "E&xit", () -> getMultiApplication().close());
		viewMenu = cascade("&View");
		addViewMenuOptions();
		addShellMenuOptions();
		if (windowMenu) {
			Menu m = cascade("&Window");
			item(m, "&New Window", () -> getNewWindow(getMultiApplication()));
			item(m, "&Close Window", () -> shell.close());
		}
		MultiApplication app = getMultiApplication();
		item(cascade("&Help"), "&About " + app.name, () -> MessageDialog.openInformation(shell, "About " + app.name,
				(app.longName != null ? app.longName : app.name) + (app.version != null ? "\nVersion " + app.version : "")));

		shell.setLayout(new FillLayout());
		createViewFolder();
		Point saved = app.windowSize;
		Rectangle screen = shell.getDisplay().getPrimaryMonitor().getClientArea();
		int w = width != SWT.DEFAULT ? width : saved != null ? saved.x : 1000;
		int h = height != SWT.DEFAULT ? height : saved != null ? saved.y : 720;
		shell.setSize(Math.min(w, screen.width), Math.min(h, screen.height));
		shell.setMaximized(maximized);
		shell.open();
	}

	/** Hook: add items to fileMenu (before Exit). */
	protected void addFileMenuOptions() {
	}

	/** Hook: add items to viewMenu. */
	protected void addViewMenuOptions() {
	}

	/** Hook: add cascades to shellMenu (after File and View). */
	protected void addShellMenuOptions() {
	}

	private Menu cascade(String text) {
		MenuItem mi = new MenuItem(shellMenu, SWT.CASCADE);
		mi.setText(text);
		Menu m = new Menu(shell, SWT.DROP_DOWN);
		mi.setMenu(m);
		return m;
	}

	private static void item(Menu m, String text, Runnable action) {
		MenuItem mi = new MenuItem(m, SWT.PUSH);
		mi.setText(text);
		mi.addListener(SWT.Selection, e -> action.run());
	}
}
