// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (DateTime) and java.util.Calendar.
package com.briritix.swt.widgets;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;

import com.briritix.util.IChangeListener;

/**
 * "Valid From" and "Valid To" date and time pickers. A date keeps its exact value until the user
 * changes one of its pickers.
 */
public class ValidityComposite extends Composite {

	private Date validFrom, validTo;
	private final DateTime[] fromPickers, toPickers;
	private IChangeListener listener;

	/** validFrom null means now. */
	public ValidityComposite(Composite parent, int style, Date validFrom, Date validTo) {
		super(parent, style);
		setLayout(new GridLayout(3, false));
		this.validFrom = validFrom != null ? validFrom : new Date();
		this.validTo = validTo;
		fromPickers = row("Valid From", this.validFrom, true);
		toPickers = row("Valid To", validTo, false);
	}

	private DateTime[] row(String label, Date value, boolean from) {
		new Label(this, SWT.NONE).setText(label);
		DateTime[] p = { new DateTime(this, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER),
				new DateTime(this, SWT.TIME | SWT.MEDIUM | SWT.BORDER) };
		if (value != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(value);
			p[0].setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			p[1].setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		}
		for (DateTime t : p)
			t.addListener(SWT.Selection, e -> userChanged(from));
		return p;
	}

	private void userChanged(boolean from) {
		DateTime[] p = from ? fromPickers : toPickers;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(p[0].getYear(), p[0].getMonth(), p[0].getDay(), p[1].getHours(), p[1].getMinutes(), p[1].getSeconds());
		if (from)
			validFrom = c.getTime();
		else
			validTo = c.getTime();
		if (listener != null)
			listener.updateOccurred();
	}

	/** The single listener, told of every user change. */
	public void setChangeListener(IChangeListener l) {
		listener = l;
	}

	/** True when both dates are set and from is before to. */
	public boolean isValid() {
		return validFrom != null && validTo != null && validFrom.before(validTo);
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}
}
