package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.click;
import static com.briritix.ca.TestSupport.find;
import static com.briritix.ca.TestSupport.forgetProfiles;
import static com.briritix.ca.TestSupport.get;
import static com.briritix.ca.TestSupport.newCa;
import static com.briritix.ca.TestSupport.newFolder;
import static com.briritix.ca.TestSupport.onShell;
import static com.briritix.ca.TestSupport.set;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.view.SodiumCaBaseView;
import com.briritix.swt.MultiView;

/** Helpers shared by the GUI tests: the profile list's static state, CAs and profiles, windows, menus, widgets and dialogs. */
final class GuiSupport {
	static final File PROFILE_FILE = new File(SodiumCAProfileList.getCaProfileFileName());

	private GuiSupport() {
	}

	// ---- profiles and CAs ----

	/** Forgets the loaded profile list and the open profile; with deleteFile, the file too. */
	static void resetProfiles(boolean deleteFile) throws Exception {
		forgetProfiles();
		((Map<?, ?>) get(SodiumCAProfileList.class, null, "caProfileList")).clear();
		SodiumCaWindow.currentCaProfile = null;
		if (deleteFile) {
			PROFILE_FILE.delete();
		}
	}

	/** A fresh, loaded profile list (the profile file deleted), as at a first start. */
	static void freshProfiles() throws Exception {
		resetProfiles(true);
		SodiumCAProfileList.loadProfile(null);
	}

	/** A new self-signed CA (TestSupport.CA_SUBJECT) in a new folder, whose path is returned. */
	static String newCadb(String passphrase) throws Exception {
		String dir = newFolder("cadb").getPath();
		newCa(dir, passphrase);
		return dir;
	}

	/** A profile of the cadb that does not work with the directory; storedPass may be null. */
	static SodiumCAProfile profile(String name, String cadb, String storedPass) {
		SodiumCAProfile p = new SodiumCAProfile(name, cadb, storedPass);
		p.setCommonArgsVal(SodiumCAProfile.CA_COMMON_ARGS.DIR_MODE, "false");
		return p;
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Deletes the folder with its files, if it exists. */
	static void deleteFolder(File dir) {
		if (dir.exists()) {
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	// ---- windows ----

	/** Closes the window with its views, as Window → Close Window does while other windows stay. */
	static void dispose(SodiumCaWindow w) throws Exception {
		if (w != null && !w.shell.isDisposed()) {
			java.lang.reflect.Method close = com.briritix.swt.MultiWindow.class.getDeclaredMethod("closeWindow");
			close.setAccessible(true);
			close.invoke(w);
			// the last window's close marks the shared application closed: undo that for later tests
			set(com.briritix.swt.MultiApplication.class, w.getMultiApplication(), "closed", false);
		}
	}

	/** The CA of the window's current view, or null. */
	static SodiumCA currentCa(SodiumCaWindow w) {
		MultiView v = w.getCurrentView();
		return v instanceof SodiumCaBaseView ? ((SodiumCaBaseView) v).getSodiumCa() : null;
	}

	// ---- menus and widgets ----

	private static String plain(String s) {
		return s.replace("&", "");
	}

	/** The item at the end of a menu path from m; each menu on the way is shown first (its listeners set the items). */
	static MenuItem item(Menu m, String... path) {
		MenuItem found = null;
		for (String p : path) {
			m.notifyListeners(SWT.Show, new Event());
			found = null;
			for (MenuItem i : m.getItems()) {
				if (plain(i.getText()).equals(p)) {
					found = i;
				}
			}
			assertNotNull(found, "no menu item " + p);
			m = found.getMenu();
		}
		return found;
	}

	/** Shows each menu on the path from the shell's menu bar and selects the last item, which must be enabled. */
	static void menu(Shell shell, String... path) {
		MenuItem item = item(shell.getMenuBar(), path);
		assertTrue(item.isEnabled(), String.join("/", path) + " is disabled");
		item.notifyListeners(SWT.Selection, new Event());
	}

	/** Shows each menu on the path from the window's menu bar and selects the last item, which must be enabled. */
	static void menu(SodiumCaWindow w, String... path) {
		menu(w.shell, path);
	}

	/** The item texts of a menu path's last menu, after it is shown. */
	static List<String> menuItems(SodiumCaWindow w, String... path) {
		Menu m = item(w.shell.getMenuBar(), path).getMenu();
		m.notifyListeners(SWT.Show, new Event());
		List<String> out = new ArrayList<>();
		for (MenuItem mi : m.getItems()) {
			out.add(plain(mi.getText()) + (mi.isEnabled() ? "" : " (disabled)"));
		}
		return out;
	}

	/** The visible controls of a type, in widget order (the current wizard page only). */
	static <T extends Control> List<T> visible(Composite root, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (T c : find(root, type)) {
			if (c.isVisible()) {
				out.add(c);
			}
		}
		return out;
	}

	static Text text(Composite root, int i) {
		return visible(root, Text.class).get(i);
	}

	static Button btn(Composite root, String label) {
		for (Button b : visible(root, Button.class)) {
			if (plain(b.getText()).equals(label)) {
				return b;
			}
		}
		throw new AssertionError("No visible button " + label);
	}

	static void press(Composite root, String label) {
		Button b = btn(root, label);
		assertTrue(b.isEnabled(), label + " enabled");
		click(b);
	}

	/** Sets the combo to item as a user's choice does. */
	static void choose(Combo c, String item) {
		c.select(c.indexOf(item));
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** The visible combo whose items include item, set to it. */
	static void choose(Composite root, String item) {
		for (Combo c : visible(root, Combo.class)) {
			if (c.indexOf(item) >= 0) {
				choose(c, item);
				return;
			}
		}
		throw new AssertionError("No combo with " + item);
	}

	/** Sets the date picker to date as a user's pick does. */
	static void setDate(DateTime picker, Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.notifyListeners(SWT.Selection, new Event());
	}

	/** The texts of all labels under root, empty and hidden ones too, one a line (a message dialog's message). */
	static String allLabels(Composite root) {
		StringBuilder sb = new StringBuilder();
		for (Label l : find(root, Label.class)) {
			sb.append(l.getText()).append('\n');
		}
		return sb.toString();
	}

	/** The texts of the table's rows. */
	static List<String> rows(Table t) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < t.getItemCount(); i++) {
			out.add(t.getItem(i).getText());
		}
		return out;
	}

	/** Answers the next dialog titled title: fills its fields in order, then presses button. */
	static void answer(String title, String button, String... fields) {
		onShell(title, s -> {
			for (int i = 0; i < fields.length; i++) {
				text(s, i).setText(fields[i]);
			}
			press(s, button);
		});
	}
}
