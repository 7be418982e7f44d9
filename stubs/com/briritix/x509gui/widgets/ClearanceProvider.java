// Stand-in for the maker's x509gui library, written from this project's calls; plain interface,
// implemented by the dsapigui stand-in (DsapiGuiUtils.createCustomClearanceProvider).
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.OtherName;

import org.eclipse.swt.widgets.Shell;

/** Lets CSRContentsBrowser ask the user for a clearance that is not among the candidates. */
public interface ClearanceProvider {
	/** Asks the user (modal, on the UI thread) for a custom clearance; null when cancelled. */
	OtherName getCustomClearance(Shell parent);
}
