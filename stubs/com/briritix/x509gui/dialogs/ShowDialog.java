// Stand-in for the maker's x509gui library, written from this project's calls: common frame of the
// read-only Show*Dialogs (title, tabs, Close button). Hands on to JFace 3.37 (Dialog) and SWT 3.132.
package com.briritix.x509gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

abstract class ShowDialog extends Dialog {
	private final String title;

	ShowDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/** Adds the tabs that show the object. */
	abstract void fill(TabFolder tabs);

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title == null ? "" : title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		TabFolder tabs = new TabFolder(area, SWT.NONE);
		tabs.setLayoutData(new GridData(GridData.FILL_BOTH));
		fill(tabs);
		for (TabItem item : tabs.getItems()) {
			ScrolledComposite sc = (ScrolledComposite) item.getControl();
			sc.setMinSize(sc.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		return area;
	}

	@Override
	protected Point getInitialSize() {
		Point p = super.getInitialSize();
		Rectangle screen = getShell().getDisplay().getClientArea();
		return new Point(Math.min(p.x, screen.width * 9 / 10), Math.min(p.y, screen.height * 9 / 10));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	/** A new scrolling tab holding a one-column composite. */
	static Composite tab(TabFolder tabs, String name) {
		ScrolledComposite sc = new ScrolledComposite(tabs, SWT.V_SCROLL | SWT.H_SCROLL);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		Composite c = new Composite(sc, SWT.NONE);
		c.setLayout(new GridLayout());
		sc.setContent(c);
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(name);
		item.setControl(sc);
		return c;
	}

	/** A new tab showing text in a read-only, fixed-width field (e.g. PEM). */
	static void textTab(TabFolder tabs, String name, String text) {
		Text t = new Text(tab(tabs, name), SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		t.setFont(JFaceResources.getTextFont());
		t.setText(text);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = t.getLineHeight() * 16;
		t.setLayoutData(gd);
	}
}
