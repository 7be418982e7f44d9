package com.briritix.ca;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.briritix.crypto.swig.CryptoInitializer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Shared by the tests: CAs in temporary folders, the stand-in directory on a free loopback port,
 * and driving SWT dialogs on the test thread's Display (run the tests under Xvfb).
 * Surefire points briritix.dir (the profile file's folder) and the user preferences into target/.
 */
public final class TestSupport {
	public static final String CA_SUBJECT = "CN=Test CA,O=Example";

	static {
		new CryptoInitializer();
	}

	private TestSupport() {
	}

	public static File newFolder(String prefix) throws Exception {
		return Files.createTempDirectory(prefix).toFile();
	}

	/** A self-signed RSA CA with subject CA_SUBJECT in a new folder. */
	public static SodiumCA newCa(String passphrase) throws Exception {
		return newCa(newFolder("cadb").getPath(), passphrase);
	}

	public static SodiumCA newCa(String path, String passphrase) throws Exception {
		return SodiumCA.createSodiumCa(path, passphrase, CA_SUBJECT, null);
	}

	/** The stand-in directory (stubs/ldap/example.ldif: o=Example and the CA's entry), started. */
	public static InMemoryDirectoryServer startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Example");
		config.addAdditionalBindCredentials("cn=admin,o=Example", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new File("stubs/ldap/example.ldif"));
		server.startListening();
		return server;
	}

	/** Forgets the loaded profile list, as a new start of the program does. */
	public static void forgetProfiles() throws Exception {
		set(SodiumCAProfileList.class, null, "profileLoaded", false);
		set(SodiumCAProfileList.class, null, "profilePasswd", null);
	}

	/** Sets the (private) field name of class c in o, or the static field with o null. */
	public static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The value of the (private) field name of class c in o, or of the static field with o null. */
	public static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static String address(InMemoryDirectoryServer server) {
		return "itot://localhost:" + server.getListenPort();
	}

	// ---- SWT ----

	public static Display display() {
		return Display.getDefault();
	}

	/**
	 * Runs action on the next shell whose title starts with title, once it is open (call before
	 * the blocking open()). The action runs inside that shell's event loop.
	 */
	public static void onShell(String title, Consumer<Shell> action) {
		Display d = display();
		long end = System.currentTimeMillis() + 30000;
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell s : d.getShells()) {
				if (!s.isDisposed() && s.isVisible() && s.getText().startsWith(title)) {
					action.accept(s);
					return;
				}
			}
			if (System.currentTimeMillis() < end) {
				d.timerExec(100, poll[0]);
			}
		};
		d.timerExec(100, poll[0]);
	}

	/** Runs the event loop until done says so (at most 30 s). */
	public static void waitFor(java.util.function.BooleanSupplier done) {
		Display d = display();
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!d.readAndDispatch()) {
				d.timerExec(50, () -> { });
				d.sleep();
			}
		}
	}

	public static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type));
			}
		}
		return found;
	}

	/** The enabled-or-not button whose label, without mnemonics, is text. */
	public static Button button(Composite root, String text) {
		for (Button b : find(root, Button.class)) {
			if (b.getText().replace("&", "").equals(text)) {
				return b;
			}
		}
		throw new AssertionError("No button " + text + " in " + root);
	}

	/** Presses a push button, or toggles a check or radio button, as a user's click does. */
	public static void click(Button b) {
		if ((b.getStyle() & (SWT.CHECK | SWT.TOGGLE)) != 0) {
			b.setSelection(!b.getSelection());
		} else if ((b.getStyle() & SWT.RADIO) != 0) {
			b.setSelection(true);
		}
		b.notifyListeners(SWT.Selection, new Event());
	}
}
