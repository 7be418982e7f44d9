/*
 * Shows a set of certificates, keyed by serial number, as a sortable SWT table through a JFace
 * TableViewer and tracks which one is selected. The certs map is the single source of rows: the
 * content provider hands the viewer its serial keys, and the label provider looks each serial up
 * again to build every cell, reading revokedSerials and the current time to derive a status.
 * Selection, double-click and refreshTable all set selectedCert and, except double-click, tell
 * registered ModifyListeners. Certificates come in through addCertificate or addCertificates and
 * leave only through clearCertificateList.
 */
package com.briritix.ca.browsers;

import com.briritix.ca.CAUtils;
import com.briritix.ca.RevocationInfo;
import com.briritix.ca.gui.CAImages;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

import java.math.BigInteger;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

//TODO: Use proper sort, filter. 
public class CACertificateListBrowser extends Composite {
	
	/**
	 * Used both to print dates in the cells and, in the column sorter, to parse those same strings
	 * back into dates, so changing the pattern changes how date columns sort.
	 */
	private DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
	
	private static BigInteger getSerial(SSLCertificate certificate) {
		return certificate.getSerialNumber();
	}

	/**
	 * The declaration order is the table's column order: the constructor creates one column per
	 * value in values() order, so each value's ordinal is its column index in the label provider
	 * and sorter.
	 */
	private static enum CERTIFICATE_COLUMN {
		SUBJECT("Subject"),
		VALID_FROM("Valid From"),
		VALID_TO("Valid To"),
		STATUS_COLUMN("Status"),
		REVOKE_DATE("Revocation Date"),
		REASON_COLUMN("Reason"),
		SERIAL_COLUMN("Serial Number");
		
		private String columnName;
		CERTIFICATE_COLUMN(String columnName) {
			this.columnName = columnName;
		}
	}

	private static enum STATUS {
		ACTIVE,
		REVOKED,
		NOT_YET_VALID,
		EXPIRED;
	}


	/**
	 * Stores ModifyListeners as class/listener pairs in one flat array, which
	 * notifyRegisteredListeners walks two slots at a time.
	 */
	private EventListenerList modifyListeners = new EventListenerList();
	/**
	 * Keyed by serial number, so two certificates with the same serial can never both be rows; a
	 * later one replaces the earlier one.
	 */
	private Map<BigInteger, SSLCertificate> certs = new HashMap<BigInteger, SSLCertificate>();
	private Map<BigInteger, RevocationInfo> revokedSerials = new HashMap<BigInteger, RevocationInfo>();
	
	private TableViewer tableViewer; 
	private SSLCertificate selectedCert = null;
	 
	private class MyLabelProvider implements ITableLabelProvider {
		
		/**
		 * Revocation is checked before dates, so a revoked certificate that has also expired shows
		 * as REVOKED; the date check is made against the current time on every call, so a row's
		 * status can change between refreshes.
		 */
		private STATUS updateStatus(SSLCertificate certificate) {
			boolean revoked = revokedSerials.keySet().contains(certificate.getSerialNumber());
			if (revoked) return STATUS.REVOKED;
			
			try {
				certificate.checkValidity();
				return STATUS.ACTIVE;
			} catch (CertificateExpiredException e) {
				return STATUS.EXPIRED;
			} catch (CertificateNotYetValidException e) {
				return STATUS.NOT_YET_VALID;
			}	
		}
		
		/**
		 * Only the Subject column gets an icon; its colour comes from the status and the plus
		 * variant marks a CA certificate, e.g. an expired CA gets yellowPlusIcon.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (!(element instanceof BigInteger)) return null;
			if (columnIndex == CERTIFICATE_COLUMN.SUBJECT.ordinal()) {
				BigInteger integer = (BigInteger)element;
				SSLCertificate certificate = certs.get(integer);
				STATUS status = updateStatus(certificate);
				boolean ca = certificate.isCA();
				if (status == STATUS.ACTIVE) {
					return (ca)?CAImages.greenPlusIcon:CAImages.greenIcon;
				} else if (status == STATUS.EXPIRED) {
					return (ca)?CAImages.yellowPlusIcon:CAImages.yellowIcon; 
				} else if (status == STATUS.NOT_YET_VALID){
					return (ca)?CAImages.bluePlusIcon:CAImages.blueIcon;
				} else if (status == STATUS.REVOKED){
					return (ca)?CAImages.orangePlusIcon:CAImages.orangeIcon;
				}
				
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Every column text is derived afresh from certs and revokedSerials on each call, and
			// the sorter calls this too, so sort order always follows what is displayed.
			if (!(element instanceof BigInteger)) return "";

			BigInteger integer = (BigInteger)element;
			SSLCertificate certificate = certs.get(integer);
			if (certificate == null) return ""; //No certificate, no further action.
			
			if (columnIndex == CERTIFICATE_COLUMN.SUBJECT.ordinal()) return certificate.getSubjectDN().toString();
			if (columnIndex == CERTIFICATE_COLUMN.VALID_FROM.ordinal()) return formatter.format(certificate.getNotBefore());
			if(columnIndex == CERTIFICATE_COLUMN.VALID_TO.ordinal()) return formatter.format(certificate.getNotAfter());
			if (columnIndex == CERTIFICATE_COLUMN.SERIAL_COLUMN.ordinal()) return CAUtils.convertBigIntegerToHexString(certificate.getSerialNumber());
			if (columnIndex == CERTIFICATE_COLUMN.STATUS_COLUMN.ordinal())  {
				return updateStatus(certs.get(integer)).name();
			}
			if (columnIndex == CERTIFICATE_COLUMN.REASON_COLUMN.ordinal()) {
				//Do we really need to check again? We should, if certificate is now active, no revocation reason.
				if (updateStatus(certs.get(integer)) != STATUS.REVOKED) return ""; 
				// Reached only after updateStatus returned REVOKED, which guarantees
				// revokedSerials holds an entry for this serial.
				return revokedSerials.get(integer).getReason().name();
			} 
			if (columnIndex == CERTIFICATE_COLUMN.REVOKE_DATE.ordinal()) {
				//Do we really need to check again? We should, if certificate is now active, no revocation reason.
				if (updateStatus(certs.get(integer)) != STATUS.REVOKED) return ""; 
				Date date = revokedSerials.get(integer).getRevokeDate();
				return (date!=null)?formatter.format(date):"<unspecified>";
			}
			return "";
		}

		@Override
		public void addListener(ILabelProviderListener listener) {}

		@Override
		public void dispose() {}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {}

	}
	
	//TODO: Ideally refresh on timer.
	private class ContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			// The input object is ignored; rows are always exactly the serials currently in certs.
			return certs.keySet().toArray();
		}
		@Override
		public void dispose() {}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {}
	}
	/**
	 * Each column gets its own instance, which keeps that column's direction; the viewer holds at
	 * most one of them as its comparator at a time.
	 */
	private static abstract class ColumnSorter extends ViewerComparator {
		public static final int UP = 1, 
								NONE = 0,
								DOWN = -1; 
		
		private int direction = NONE;
		private TableColumn column;
		private TableViewer viewer;
		public ColumnSorter(TableViewer viewer, final TableColumn column) {
			this.column = column;
			this.viewer = viewer;
			// Clicking the header cycles through UP, DOWN and unsorted.
			this.column.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Clicking a column other than the current sort column always starts it at UP,
					// replacing the other column's sorter.
					if (ColumnSorter.this.viewer.getComparator() == null) {
						setSorter(ColumnSorter.this, UP);
					}
					else {
						if (ColumnSorter.this.viewer.getComparator() == ColumnSorter.this) {
							int dir = direction;
							if (dir == UP) {
								setSorter(ColumnSorter.this, DOWN);
							}
							else if (dir == DOWN) {
								setSorter(ColumnSorter.this, NONE);
							}
						}
						else {
							setSorter(ColumnSorter.this, UP);
						}
					}
				}
			});
		}
		/**
		 * NONE removes the comparator altogether rather than storing a zero direction, so compare
		 * never multiplies by zero while installed.
		 */
		public void setSorter(ColumnSorter sorter, int direction) {
			if (direction == NONE) {
				column.getParent().setSortColumn(null);
				column.getParent().setSortDirection(SWT.NONE);
				viewer.setComparator(null);
			}
			else {
				column.getParent().setSortColumn(column);
				sorter.direction = direction;
				if (direction == UP)
					column.getParent().setSortDirection(SWT.DOWN);
				else 
					column.getParent().setSortDirection(SWT.UP);
				// When this sorter is already installed only its direction changed, so a refresh
				// is needed to re-sort the rows.
				if (viewer.getComparator() == sorter) {
					viewer.refresh();
				}
				else {
					viewer.setComparator(sorter);
				}
			}
		}
		public int compare(Viewer viewer, Object e1, Object e2) {
			// DOWN flips the sign of doCompare, e.g. a result of 1 becomes -1, reversing the
			// order.
			return direction * doCompare(viewer, e1, e2);
		}
		protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
	}
	
	private void notifyRegisteredListeners() {
		Object[] listeners = modifyListeners.getListenerList();

		Event event = new Event();
		event.widget = this.getShell(); 

		ModifyEvent eventObject = new ModifyEvent(event);
		// Steps backwards over the class/listener pairs, so the listener added last is called
		// first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ModifyListener.class) {
				((ModifyListener)listeners[i + 1]).modifyText(eventObject);
			}
		}
	}
	
	public CACertificateListBrowser(Composite parent, int style) {
		super(parent, style);
		
		this.setLayout(new FillLayout());
		
		tableViewer = new TableViewer(this, SWT.NONE);
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object element = ((StructuredSelection)event.getSelection()).getFirstElement();

				if (!(element instanceof BigInteger)) return;
				BigInteger integer = (BigInteger)element;
				
				selectedCert = certs.get(integer);
				notifyRegisteredListeners();
			}
		});
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				Object element = ((StructuredSelection)event.getSelection()).getFirstElement();

				if (!(element instanceof BigInteger)) return;
				BigInteger integer = (BigInteger)element;
				selectedCert = certs.get(integer);
				showSelectedCert();
			}
		});
		
		tableViewer.setLabelProvider(new MyLabelProvider());
		tableViewer.setContentProvider(new ContentProvider());
		// Any non-null input works, since the content provider reads certs directly; it only has
		// to be set for the viewer to ask for elements.
		tableViewer.setInput(new Object());

		
		int columnId = 0;
		
		for (CERTIFICATE_COLUMN s : CERTIFICATE_COLUMN.values()) {
			final int columnIndex = columnId;
			TableColumn tableColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
			tableColumn.setText(s.columnName);
			tableColumn.setMoveable(true);
			// doCompare compares the displayed cell texts; for date columns it parses them back
			// with formatter, and if either text does not parse, such as an empty cell or
			// "<unspecified>", it falls back to plain string order.
			ColumnSorter sorter = new ColumnSorter(tableViewer, tableColumn) {	
				@Override
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					ITableLabelProvider lProvider = 
							(ITableLabelProvider) tableViewer.getLabelProvider();
					String text1 = lProvider.getColumnText(e1, columnIndex);
					String text2 = lProvider.getColumnText(e2, columnIndex);
					
					if (columnIndex == CERTIFICATE_COLUMN.VALID_FROM.ordinal()|| 
							columnIndex == CERTIFICATE_COLUMN.VALID_TO.ordinal()||
							columnIndex == CERTIFICATE_COLUMN.REVOKE_DATE.ordinal()) {
						//Date sort.
						try {
							Date d1 = formatter.parse(text1), d2 = formatter.parse(text2);
							return d1.compareTo(d2);
						} catch (ParseException e) {}
					} 

					return text1.compareTo(text2);
				};
			};
			// Every column starts out unsorted.
			sorter.setSorter(sorter, ColumnSorter.NONE);
				
			
			++columnId;
		}
		
		tableViewer.getTable().setHeaderVisible(true);
		final Table table = tableViewer.getTable();
		// On resize the client width is split equally, e.g. 700 pixels over seven columns gives
		// 100 each; any remainder of the integer division is left unused.
		table.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = getClientArea();
				table.setSize (area.width, area.height);
				
				// Set column width.
				int width = table.getClientArea().width;
				TableColumn[] columns = table.getColumns();
				for (int i = 0; i < columns.length; i++) {
					columns[i].setWidth(width / CERTIFICATE_COLUMN.values().length);
				}
			}
		});
		
		// The tooltip is set for the whole table and changes to the certificate under the pointer;
		// moving over empty space leaves the last text in place.
		table.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				TableItem item = table.getItem(new Point(e.x, e.y));
				if (item == null) return;
				
				Object element = item.getData();
				if (element == null || !(element instanceof BigInteger)) return ;
				
				SSLCertificate certificate = certs.get(element);
				if (certificate == null) return;
				
				String tt = (certificate.isCA()?"CA Certificate":"End Entity Certificate") + " issued to " +
						certificate.getSubjectDN();
						
				table.setToolTipText(tt);
			}
		});
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
	
	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(ModifyListener.class, listener);
	}

	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(ModifyListener.class, listener);
	}

	
	@Override
	protected void checkSubclass() {}
	
	//FIXME: Have refresh can lead to mass inefficient insertion in table.
	public void addCertificate(SSLCertificate certificate) {
		// Map.put returns null only for a new serial, so a repeated serial replaces the stored
		// certificate without adding a second row.
		if (certs.put(getSerial(certificate), certificate) == null) 
			tableViewer.add(certificate);

		refreshTable();
	}

	/**
	 * Always moves the selection to the first row and sets selectedCert directly, because
	 * selecting from code does not send the selection events that update it otherwise; with no
	 * rows it clears selectedCert, and listeners are told either way.
	 */
	private void refreshTable() {
		tableViewer.refresh();
		if (tableViewer.getTable().getItemCount() >0 ) {
			tableViewer.getTable().setSelection(0);
			if(tableViewer.getElementAt(0) instanceof BigInteger) {
				BigInteger sn = (BigInteger)tableViewer.getElementAt(0);
				selectedCert = certs.get(sn);
			}
		} else selectedCert = null;
		notifyRegisteredListeners();
	}
	

	//Bulk adding, allows defering table refresh. 
	public void addCertificates(List<SSLCertificate> certificates, boolean refresh) {
		for (SSLCertificate cert : certificates) {
			if (certs.put(cert.getSerialNumber(), cert) == null) {
				tableViewer.add(cert.getSerialNumber());
			}
		}
		if (refresh) refreshTable();
	}

	
	/**
	 * Rows stay in the viewer until refreshTable runs, because only the refresh re-reads the now
	 * empty map.
	 */
	public void clearCertificateList(boolean refresh) {
		certs.clear();
		if (refresh) refreshTable();
	}
	
	public SSLCertificate getSelectedCert() {
		return selectedCert;
	}

	/**
	 * Does nothing while no certificate is selected.
	 */
	public void showSelectedCert() {
		if(selectedCert == null) return;
		new ShowCertificateDialog(this.getShell(), selectedCert, "Certificate " + selectedCert.getSubjectDN().toString()).open();
	}
	
	/**
	 * Keeps the given map itself as the source of revocation data; the new statuses show only when
	 * the viewer next refreshes its labels.
	 */
	public void updateRevokedList(Map<BigInteger, RevocationInfo> revokedList) {
		this.revokedSerials = revokedList;
	}
	
	/**
	 * Attaches the context menu to the inner table, as right-clicks land on the table rather than
	 * on this composite.
	 */
	public void setMenu(Menu menu) {
		tableViewer.getTable().setMenu(menu);
	}

}
