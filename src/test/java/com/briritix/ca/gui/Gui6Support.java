package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.find;
import static com.briritix.ca.TestSupport.onShell;
import static com.briritix.ca.gui.GuiSupport.allLabels;
import static com.briritix.ca.gui.GuiSupport.freshProfiles;
import static com.briritix.ca.gui.GuiSupport.press;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;

/** Helpers of the issue-6 GUI tests (besides GuiSupport's): saved profile lists, the manager's table and dialogs. */
final class Gui6Support {
	private Gui6Support() {
	}

	/** A fresh, loaded profile list with the given profiles, saved under passphrase (may be null). */
	static void profiles(String passphrase, SodiumCAProfile... list) throws Exception {
		freshProfiles();
		for (SodiumCAProfile p : list) {
			SodiumCAProfileList.addProfile(p);
		}
		SodiumCAProfileList.setPassphrase(null, passphrase);
		SodiumCAProfileList.saveConfiguration();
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

	/** The rows of the shell's only table. */
	static List<String> rows(Shell s) {
		return GuiSupport.rows(find(s, Table.class).get(0));
	}

	/** Records the message of the next dialog titled title, then presses its OK. */
	static void message(String title, List<String> into) {
		onShell(title, s -> {
			into.add(allLabels(s));
			press(s, "OK");
		});
	}

	/** Runs action on the next dialog titled title (which may register the next answer). */
	static void then(String title, Consumer<Shell> action) {
		onShell(title, action);
	}
}
