// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Display.asyncExec).
package com.briritix.swt;

import org.eclipse.swt.widgets.Display;

public class SWTTask {

	/**
	 * Runs r later on the UI thread, after the events already queued. Callable from any thread.
	 * Without a display (command line) r runs at once; after the display is gone it is dropped.
	 */
	public static void idleExec(Runnable r) {
		Display d = SWTUtil.uiDisplay();
		if (d == null)
			r.run();
		else if (!d.isDisposed())
			d.asyncExec(r);
	}
}
