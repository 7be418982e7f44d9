// Stand-in for the maker's x509gui library, written from this project's calls: a table of
// cross-certificate pairs with a Details button. Hands on to JFace 3.37 (TableViewer) and SWT 3.132.
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.SSLCertificate;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CertificatePairListBrowser extends Composite {
	private final SSLCertificate caCert;
	private final java.util.List<CertificatePair> pairs = new java.util.ArrayList<CertificatePair>();
	private final TableViewer viewer;
	private final Button details;
	private SelectionListener detailsListener;

	/** caCert (may be null) is the entry's own CA certificate; the pairs' issued-by halves are verified against it. */
	public CertificatePairListBrowser(Composite parent, int style, SSLCertificate caCert) {
		super(parent, style);
		this.caCert = caCert;
		setLayout(new GridLayout(2, false));
		if (caCert != null) {
			Label l = new Label(this, SWT.WRAP);
			l.setText("This CA: " + caCert.getSubjectDN());
			l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = table.getItemHeight() * 5;
		table.setLayoutData(gd);
		String[] heads = { "Issued to this CA by", "Issued by this CA to", "Valid To", "Names Match", "Signed by this CA" };
		for (int i = 0; i < (caCert == null ? 4 : 5); i++) {
			TableColumn c = new TableColumn(table, SWT.LEFT);
			c.setText(heads[i]);
			c.setWidth(i < 2 ? 220 : 110);
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new Labels());
		viewer.setInput(pairs);
		details = new Button(this, SWT.PUSH);
		details.setText("Details...");
		details.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		details.setEnabled(false);
		details.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (detailsListener != null)
					detailsListener.widgetSelected(e);
			}
		});
		viewer.addSelectionChangedListener(e -> details.setEnabled(getSelected() != null));
	}

	private class Labels extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int col) {
			return null;
		}

		public String getColumnText(Object element, int col) {
			CertificatePair p = (CertificatePair) element;
			SSLCertificate to = p.getIssuedToThisCA(), by = p.getIssuedByThisCA();
			switch (col) {
			case 0:
				return to == null ? "-" : to.getIssuerDN();
			case 1:
				return by == null ? "-" : by.getSubjectDN();
			case 2:
				return Fields.date(to != null ? to.getNotAfter() : by != null ? by.getNotAfter() : null);
			case 3:
				return to == null || by == null ? "-" : p.namesMatch() ? "yes" : "NO";
			default:
				return by == null ? "-" : by.verifyCert(caCert.getCertificate().getPublicKey()) ? "yes" : "NO";
			}
		}
	}

	public void addCertificatePair(CertificatePair pair) {
		pairs.add(pair);
		viewer.refresh();
	}

	public CertificatePair getSelected() {
		return (CertificatePair) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	public void addSelectionChangedListener(ISelectionChangedListener l) {
		viewer.addSelectionChangedListener(l);
	}

	public void addDoubleClickListener(IDoubleClickListener l) {
		viewer.addDoubleClickListener(l);
	}

	public void setDetailsButtonListener(SelectionListener l) {
		detailsListener = l;
	}
}
