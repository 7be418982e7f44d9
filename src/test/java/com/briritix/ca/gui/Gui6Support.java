package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.click;
import static com.briritix.ca.TestSupport.find;
import static com.briritix.ca.TestSupport.onShell;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.view.SodiumCaBaseView;
import com.briritix.swt.MultiView;

/** Helpers of the issue-6 GUI tests: the profile list's static state, menus and dialogs. */
final class Gui6Support {
	static final File PROFILE_FILE = new File(SodiumCAProfileList.getCaProfileFileName());

	private Gui6Support() {
	}

	/** Forgets the loaded profile list and the open profile; with deleteFile, the file too. */
	static void resetProfiles(boolean deleteFile) throws Exception {
		set(SodiumCAProfileList.class, null, "profileLoaded", false);
		set(SodiumCAProfileList.class, null, "profilePasswd", null);
		((Map<?, ?>) get(SodiumCAProfileList.class, null, "caProfileList")).clear();
		SodiumCaWindow.currentCaProfile = null;
		if (deleteFile) {
			PROFILE_FILE.delete();
		}
	}

	/** A fresh, loaded profile list with the given profiles, saved under passphrase (may be null). */
	static void profiles(String passphrase, SodiumCAProfile... list) throws Exception {
		resetProfiles(true);
		SodiumCAProfileList.loadProfile(null);
		for (SodiumCAProfile p : list) {
			SodiumCAProfileList.addProfile(p);
		}
		SodiumCAProfileList.setPassphrase(null, passphrase);
		SodiumCAProfileList.saveConfiguration();
	}

	/** A new self-signed CA (TestSupport.CA_SUBJECT) in a new folder, whose path is returned. */
	static String newCadb(String passphrase) throws Exception {
		String dir = com.briritix.ca.TestSupport.newFolder("cadb").getPath();
		SodiumCA.createSodiumCa(dir, passphrase, com.briritix.ca.TestSupport.CA_SUBJECT, null);
		return dir;
	}

	static SodiumCAProfile profile(String name, String cadb, String storedPass) {
		SodiumCAProfile p = new SodiumCAProfile(name, cadb, storedPass);
		p.setCommonArgsVal(SodiumCAProfile.CA_COMMON_ARGS.DIR_MODE, "false");
		return p;
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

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

	/** Shows each menu on the path (its listeners run) and selects the last item, which must be enabled. */
	static void menu(SodiumCaWindow w, String... path) {
		Menu m = w.shell.getMenuBar();
		for (int i = 0; i < path.length; i++) {
			MenuItem found = null;
			for (MenuItem mi : m.getItems()) {
				if (plain(mi.getText()).equals(path[i])) {
					found = mi;
				}
			}
			assertNotNull(found, "menu item " + path[i]);
			if (i < path.length - 1) {
				m = found.getMenu();
				m.notifyListeners(SWT.Show, new Event());
			} else {
				assertTrue(found.isEnabled(), path[i] + " enabled");
				found.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/** The item texts of a menu path's last menu, after it is shown. */
	static List<String> menuItems(SodiumCaWindow w, String... path) {
		Menu m = w.shell.getMenuBar();
		for (String p : path) {
			for (MenuItem mi : m.getItems()) {
				if (plain(mi.getText()).equals(p)) {
					m = mi.getMenu();
				}
			}
			m.notifyListeners(SWT.Show, new Event());
		}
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

	/** All label texts of a shell (a message dialog's message). */
	static String labels(Shell s) {
		StringBuilder sb = new StringBuilder();
		for (Label l : find(s, Label.class)) {
			sb.append(l.getText()).append('\n');
		}
		return sb.toString();
	}

	/** Selects the row labelled name in the shell's only table; with twice, double-clicks it. */
	static void row(Shell s, String name, boolean twice) {
		Table t = find(s, Table.class).get(0);
		for (TableItem ti : t.getItems()) {
			if (ti.getText().equals(name)) {
				t.setSelection(ti);
				Event e = new Event();
				e.item = ti;
				t.notifyListeners(twice ? SWT.DefaultSelection : SWT.Selection, e);
				return;
			}
		}
		throw new AssertionError("No row " + name);
	}

	static List<String> rows(Shell s) {
		List<String> out = new ArrayList<>();
		for (TableItem ti : find(s, Table.class).get(0).getItems()) {
			out.add(ti.getText());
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

	/** Records the message of the next dialog titled title, then presses its OK. */
	static void message(String title, List<String> into) {
		onShell(title, s -> {
			into.add(labels(s));
			press(s, "OK");
		});
	}

	/** Runs action on the next dialog titled title (which may register the next answer). */
	static void then(String title, Consumer<Shell> action) {
		onShell(title, action);
	}
}
