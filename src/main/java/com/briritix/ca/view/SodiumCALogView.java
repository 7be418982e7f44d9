/*
 * Shows log records in a tab, and installs a handler at CONFIG level that creates this view on
 * demand. The handler keeps one view and makes a new one when there is none or it has been
 * disposed, placing it in the application's current window or else the first non-null window. If
 * no window exists or its tab folder is disposed, the record is dropped.
 */
package com.briritix.ca.view;

import com.briritix.swt.MultiApplication;
import com.briritix.swt.MultiView;
import com.briritix.swt.MultiWindow;
import com.briritix.swt.widgets.LogHandlerComposite;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class SodiumCALogView extends MultiView {
	private LogHandlerComposite logComp;

	public SodiumCALogView(MultiWindow win) {
		super(win, "Sodium CA Logs");
		createContents(win.viewTabFolder);
	}
	
	protected void createContents(Composite parent) {
		// Clicking a log record does nothing.
		logComp = new LogHandlerComposite(parent, SWT.NONE, new LogHandlerComposite.ILogRecordClickHandler() {
			@Override
			public void logRecordSelected(String uid) {
			}
		});
		logComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		myTabItem.setControl(logComp);
	}

	public static void setupLoggerHandler(final MultiApplication app) {
		LogHandlerComposite.setupLoggerHandler(app, Level.CONFIG, new LogHandlerComposite.ILogRecordHandler() {
			// One view per handler, kept across records so they all go to the same tab.
			SodiumCALogView view = null;
			@Override
			public void displayLogRecord(LogRecord r) {
				if (view == null || view.isDisposed()) {
					MultiWindow win = app.getCurrentWindow();
					if (win == null) {
						Iterator<MultiWindow> wi = app.windowIterator();
						while (wi.hasNext()) {
							MultiWindow w = wi.next();
							if (w != null) {
								win = w;  
								break;
							}
						}
					}
					if (win == null || win.viewTabFolder.isDisposed())
						return;
					view = new SodiumCALogView(win);
					// If it is the only view then be focused
					if (win.getViewCount() == 1)
						view.setFocus();
				}
				view.logComp.addRecord(r);
			}
		});
	}
}
