// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Label).
package com.briritix.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.briritix.swt.SWTUtil;

/**
 * A Label whose SWT.WRAP form prefers at most about 60 characters' width, so that long texts
 * wrap instead of widening pages and dialogs. Otherwise a plain Label.
 */
public class VLabel extends Label {

	private static final int MAX_CHARS = 60;

	public VLabel(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		if ((getStyle() & SWT.WRAP) != 0 && wHint == SWT.DEFAULT) {
			int max = SWTUtil.convertWidthInCharsToPixels(this, MAX_CHARS);
			if (size.x > max)
				size = super.computeSize(max, hHint, changed);
		}
		return size;
	}

	@Override
	protected void checkSubclass() {
	}
}
