package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.*;
import static com.briritix.ca.gui.GuiSupport.allLabels;
import static com.briritix.ca.gui.GuiSupport.setDate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;

import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.view.SodiumCaDbView;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.widgets.ValidityComposite;

/** Issue 7's helpers (besides GuiSupport's): a Sodium CA window with a CAdb view, tabs, tables, dialogs, files. */
final class Gui7Ui {
	private Gui7Ui() {
	}

	/** A main window showing a new CAdb view of ca. */
	static SodiumCaDbView open(SodiumCA ca) {
		return new SodiumCaDbView(new SodiumCaWindow(), ca);
	}

	static Shell shell(SodiumCaDbView v) {
		return v.getMultiWindow().shell;
	}

	/** Selects tab i of the view's tab folder, as a click does; returns that tab's table. */
	static Table tab(SodiumCaDbView v, int i) {
		TabFolder tf = (TabFolder) v.getCurrentEditor().getParent();
		tf.setSelection(i);
		tf.notifyListeners(SWT.Selection, new Event());
		return find(v.getCurrentEditor(), Table.class).get(0);
	}

	static void select(Table t, int row) {
		t.setSelection(row);
		Event e = new Event();
		e.item = t.getItem(row);
		t.notifyListeners(SWT.Selection, e);
	}

	/** When a shell titled title opens: records its labels' text, then presses button. */
	static StringBuilder answer(String title, String button) {
		StringBuilder text = new StringBuilder();
		onShell(title, s -> {
			text.append(allLabels(s));
			click(button(s, button));
		});
		return text;
	}

	/** The text field showing the hint message. */
	static Text text(Composite root, String message) {
		for (Text t : find(root, Text.class))
			if (message.equals(t.getMessage()))
				return t;
		throw new AssertionError("no text " + message);
	}

	/**
	 * Runs opener, which opens a native (GTK) file dialog, and answers that dialog with path as a
	 * user choosing that file and pressing Open/Save does (GTK's own chooser calls, so no window
	 * manager or keyboard focus is needed). A dialog that does not take the answer is cancelled,
	 * so the test fails instead of hanging.
	 */
	static void fileDialog(String path, boolean save, Runnable opener) {
		Display d = display();
		boolean[] done = { false };
		d.timerExec(1000, () -> {
			long dialog = nativeDialog(d);
			if (!done[0] && dialog != 0) {
				byte[] name = (path + "\0").getBytes();
				long p = OS.g_malloc(name.length);
				C.memmove(p, name, name.length);
				GTK3.gtk_file_chooser_set_filename(dialog, p);
				OS.g_free(p);
				if (save)
					GTK.gtk_file_chooser_set_current_name(dialog, (new File(path).getName() + "\0").getBytes());
			}
		});
		for (int delay : new int[] { 2000, 3500, 7000 }) {
			d.timerExec(delay, () -> {
				long dialog = nativeDialog(d);
				if (!done[0] && dialog != 0)
					OS.g_signal_emit_by_name(dialog, "response\0".getBytes(),
							delay < 7000 ? GTK.GTK_RESPONSE_ACCEPT : GTK.GTK_RESPONSE_CANCEL);
			});
		}
		opener.run();
		done[0] = true;
	}

	/** The visible modal GTK window that is no SWT shell: the native dialog (or 0). */
	private static long nativeDialog(Display d) {
		Set<Long> swt = new HashSet<>();
		for (Shell s : d.getShells())
			swt.add(GTK3.gtk_widget_get_toplevel(s.handle));
		long list = GTK.gtk_window_list_toplevels(), found = 0;
		for (int i = 0; i < OS.g_list_length(list); i++) {
			long w = OS.g_list_nth_data(list, i);
			if (!swt.contains(w) && GTK.gtk_widget_get_visible(w) && GTK.gtk_window_get_modal(w))
				found = w;
		}
		OS.g_list_free(list);
		return found;
	}

	/** Sets the "Valid To" pickers of the first validity composite under root to date. */
	static void validTo(Composite root, Date date) {
		setDate(find(find(root, ValidityComposite.class).get(0), DateTime.class).get(2), date);
	}

	static Date monthBefore(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.MONTH, -1);
		return c.getTime();
	}

	/** A CSR (DER) for cn written to dir/name. */
	static File csr(File dir, String name, String cn) throws Exception {
		CsrGenerator g = new CsrGenerator("CN=" + cn + ",O=Example", null, "RSA", 1024, null);
		g.generateCertificateRequest();
		File f = new File(dir, name);
		CAUtils.writeToFile(f.getPath(), g.getCertificateRequest().getDERBytes());
		return f;
	}

	/** A certificate for cn (a new key) issued by ca, valid for a month. */
	static SSLCertificate issue(SodiumCA ca, String cn, boolean isCA) throws Exception {
		Extensions ext = new Extensions(new Extension[] { new Extension(Extension.basicConstraints, true,
				new DEROctetString(new BasicConstraints(isCA))) });
		return ca.generateCertificate("CN=" + cn + ",O=Example",
				CryptoUtils.generateKeys("RSA", 1024, null).getPublicKey(), ext, "SHA256WITHRSA", new Date(),
				monthBefore(ca.getCACertificate().getNotAfter()));
	}

	static X509Certificate x509(File f) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
	}

	static X509CRL crl(byte[] der) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
	}
}
