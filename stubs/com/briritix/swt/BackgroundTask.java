// Stand-in for the maker's library, written from this project's calls; hands on to a JDK
// daemon Thread for the work and to SWT 3.132 (Display.asyncExec) / JFace 3.37 (MessageDialog)
// for the result.
package com.briritix.swt;

import java.util.logging.Level;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * Work off the UI thread: background() runs on a new daemon thread, then foreground() (or
 * exception(e) if background() threw) runs on the UI thread. Where there is no display, as in
 * the command line, all of it runs synchronously on the calling thread.
 * Subclasses are anonymous classes inside product code, so this class exposes no other fields
 * or methods whose names could shadow the enclosing ones.
 */
public abstract class BackgroundTask {

	private final String description;

	public BackgroundTask(String description) {
		this.description = description;
	}

	/** Starts the task from any thread and returns at once (unless there is no display). */
	public static void start(BackgroundTask task) {
		Display d = SWTUtil.uiDisplay();
		if (d == null) {
			task.execute(null);
			return;
		}
		Thread t = new Thread(() -> task.execute(d), task.description);
		t.setDaemon(true);
		t.start();
	}

	public abstract void background() throws Exception;

	/** On the UI thread after background() completed normally. */
	public void foreground() throws Exception {
	}

	/** On the UI thread when background() or foreground() threw; true = handled. */
	public boolean exception(Exception e) {
		return false;
	}

	private void execute(Display d) {
		Exception failure = null;
		try {
			background();
		} catch (Exception e) {
			failure = e;
		}
		final Exception f = failure;
		if (d == null) {
			complete(f, null);
		} else if (!d.isDisposed()) {
			try {
				d.asyncExec(() -> complete(f, d));
			} catch (SWTException gone) {
				// the display was disposed meanwhile: nobody is left to tell
			}
		}
	}

	private void complete(Exception failure, Display d) {
		if (failure == null) {
			try {
				foreground();
				return;
			} catch (Exception e) {
				failure = e;
			}
		}
		try {
			if (exception(failure))
				return;
		} catch (RuntimeException e) {
			failure = e;
		}
		java.util.logging.Logger.getLogger("com.briritix.swt").log(Level.WARNING, description + ": " + failure, failure);
		if (d != null && !d.isDisposed())
			MessageDialog.openError(d.getActiveShell(), description, String.valueOf(failure.getMessage()));
	}
}
