// Stand-in for the maker's x509gui library, written from this project's calls: the cA flag and path
// length of a BasicConstraints extension. Hands on to SWT 3.132 and returns a BouncyCastle 1.47
// BasicConstraints.
package com.briritix.x509gui.widgets;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;

public class BasicConstraintsComposite extends Composite {
	private final Button ca, limit;
	private final Spinner pathLen;

	/** initial may be null: cA set, no path length. */
	public BasicConstraintsComposite(Composite parent, int style, BasicConstraints initial) {
		super(parent, style);
		setLayout(new FillLayout());
		Group g = new Group(this, SWT.NONE);
		g.setText("Basic Constraints");
		g.setLayout(new GridLayout(2, false));
		ca = new Button(g, SWT.CHECK);
		ca.setText("Certificate Authority (cA)");
		ca.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		limit = new Button(g, SWT.CHECK);
		limit.setText("Limit the path length to");
		pathLen = new Spinner(g, SWT.BORDER);
		pathLen.setValues(0, 0, 99, 0, 1, 5);
		ca.setSelection(initial == null || initial.isCA());
		if (initial != null && initial.getPathLenConstraint() != null) {
			limit.setSelection(true);
			pathLen.setSelection(initial.getPathLenConstraint().intValue());
		}
		ca.addListener(SWT.Selection, e -> enable());
		limit.addListener(SWT.Selection, e -> enable());
		enable();
	}

	private void enable() {
		limit.setEnabled(ca.getSelection());
		pathLen.setEnabled(ca.getSelection() && limit.getSelection());
	}

	public BasicConstraints getBasicConstraints() {
		if (ca.getSelection() && limit.getSelection())
			return new BasicConstraints(pathLen.getSelection());
		return new BasicConstraints(ca.getSelection());
	}
}
