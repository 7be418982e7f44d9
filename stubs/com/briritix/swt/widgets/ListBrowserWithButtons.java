// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Composite, Button) around a ListBrowser (JFace TableViewer).
package com.briritix.swt.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** A multi-column ListBrowser with a header row, and a column of buttons on its right. */
public class ListBrowserWithButtons<T> extends Composite {

	private final ListBrowser<T> browser;
	private final Composite buttonPanel;
	private final List<Button> selectionButtons = new ArrayList<Button>();

	/** columnWeights are the columns' relative widths (percent). */
	public ListBrowserWithButtons(Composite parent, int style, int[] columnWeights, String[] columnHeaders) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = layout.marginHeight = 0;
		setLayout(layout);
		browser = new ListBrowser<T>(this, SWT.BORDER, columnWeights, columnHeaders);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = browser.getTable().getItemHeight() * 6;
		browser.setLayoutData(gd);
		buttonPanel = new Composite(this, SWT.NONE);
		GridLayout buttons = new GridLayout(1, true);
		buttons.marginWidth = buttons.marginHeight = 0;
		buttonPanel.setLayout(buttons);
		buttonPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		browser.addSelectionChangedListener(e -> enableDisableButtons());
	}

	public ListBrowser<T> getListBrowser() {
		return browser;
	}

	/** Adds a push button (with GridData); needsSelection: enabled only while a row is selected. */
	public Button createButton(String text, String toolTip, boolean needsSelection) {
		Button b = new Button(buttonPanel, SWT.PUSH);
		b.setText(text);
		b.setToolTipText(toolTip);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (needsSelection)
			selectionButtons.add(b);
		enableDisableButtons();
		return b;
	}

	/** Enables the selection-dependent buttons iff a row is selected. */
	public void enableDisableButtons() {
		boolean selected = browser.getSelected() != null;
		for (Button b : selectionButtons)
			if (!b.isDisposed())
				b.setEnabled(selected);
	}
}
