// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (VerifyListener).
package com.briritix.swt.events;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/** Vetoes any edit of a Text leaving anything but empty text or a decimal number in [min, max]. */
public class DecimalVerifyListener implements VerifyListener {

	private final int min, max;

	public DecimalVerifyListener(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public void verifyText(VerifyEvent e) {
		String old = ((Text) e.widget).getText();
		String s = old.substring(0, e.start) + e.text + old.substring(e.end);
		if (s.isEmpty())
			return;
		if (s.length() > 10 || !s.chars().allMatch(c -> c >= '0' && c <= '9')) {
			e.doit = false;
			return;
		}
		long v = Long.parseLong(s);
		e.doit = v >= min && v <= max;
	}
}
