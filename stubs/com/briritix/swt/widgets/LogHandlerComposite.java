// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Table) and java.util.logging (Handler on the root logger).
package com.briritix.swt.widgets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.briritix.swt.MultiApplication;
import com.briritix.swt.icons.Icon;

/** A table of log records (time, level, logger, message), newest at the bottom. */
public class LogHandlerComposite extends Composite {

	public interface ILogRecordClickHandler {
		/** uid: the record's sequence number. */
		void logRecordSelected(String uid);
	}

	public interface ILogRecordHandler {
		/** Called on the UI thread for each record. */
		void displayLogRecord(LogRecord r);
	}

	private static final SimpleFormatter formatter = new SimpleFormatter();
	private final Table table;

	public LogHandlerComposite(Composite parent, int style, ILogRecordClickHandler clickHandler) {
		super(parent, style);
		TableColumnLayout layout = new TableColumnLayout();
		setLayout(layout);
		table = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] headers = { "Time", "Level", "Logger", "Message" };
		int[] weights = { 10, 12, 15, 63 };
		for (int i = 0; i < headers.length; i++) {
			TableColumn c = new TableColumn(table, SWT.NONE);
			c.setText(headers[i]);
			layout.setColumnData(c, new ColumnWeightData(weights[i]));
		}
		table.addListener(SWT.Selection, e -> clickHandler.logRecordSelected((String) e.item.getData()));
		table.addListener(SWT.DefaultSelection, e -> clickHandler.logRecordSelected((String) e.item.getData()));
	}

	/** Appends a row for r and scrolls to it. */
	public void addRecord(LogRecord r) {
		String message = formatter.formatMessage(r);
		if (r.getThrown() != null)
			message += " (" + r.getThrown() + ")";
		TableItem item = new TableItem(table, SWT.NONE);
		item.setData(String.valueOf(r.getSequenceNumber()));
		item.setText(new String[] { new SimpleDateFormat("HH:mm:ss").format(new Date(r.getMillis())),
				r.getLevel().getLocalizedName(), String.valueOf(r.getLoggerName()), message });
		if (r.getLevel().intValue() >= Level.SEVERE.intValue())
			item.setImage(1, Icon.get("common/error_triangle_16.png"));
		else if (r.getLevel().intValue() >= Level.WARNING.intValue())
			item.setImage(1, Icon.get("common/warning_triangle_16.png"));
		table.showItem(item);
	}

	/**
	 * Installs a handler at level on the root JUL logger (lowering the root level to it if
	 * needed); each record it accepts goes to h on the UI thread, until the display is gone.
	 * Called on the UI thread.
	 */
	public static void setupLoggerHandler(MultiApplication app, Level level, ILogRecordHandler h) {
		Display d = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				if (isLoggable(r) && !d.isDisposed()) {
					try {
						d.asyncExec(() -> h.displayLogRecord(r));
					} catch (SWTException gone) {
						// display disposed meanwhile
					}
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		handler.setLevel(level);
		Logger root = Logger.getLogger("");
		root.addHandler(handler);
		if (root.getLevel() == null || root.getLevel().intValue() > level.intValue())
			root.setLevel(level);
	}
}
