// Stand-in for the maker's library, written from this project's calls; hands on to JFace 3.37
// (TableViewer, ColumnViewerToolTipSupport, TableColumnLayout) and SWT 3.132 (Table).
package com.briritix.swt.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;

/**
 * A single-selection list (or, with headers, a table) of items, each shown with the provider's
 * text and image (String.valueOf(item) and no image without a provider) and the provider's
 * tooltip. addItem keeps the rows sorted: by the comparator if set, else by label, ignoring case.
 */
public class ListBrowser<T> extends Composite implements Iterable<T> {

	public interface TextAndImageProvider<T> {
		Image getImage(T element, int columnIndex);

		String getText(T element, int columnIndex);
	}

	public interface ToolTipProvider<T> {
		String getToolTip(T element);
	}

	private final List<T> items = new ArrayList<T>();
	private final TableViewer viewer;
	private TextAndImageProvider<T> labels;
	private ToolTipProvider<T> toolTips;
	private Comparator<T> comparator;

	/** Styles: SWT.BORDER gives a bordered list. */
	public ListBrowser(Composite parent, int style) {
		this(parent, style, new int[] { 100 }, null);
	}

	/** A table with one column per weight, and a header row if headers are given. */
	ListBrowser(Composite parent, int style, int[] columnWeights, String[] columnHeaders) {
		super(parent, SWT.NONE);
		TableColumnLayout layout = new TableColumnLayout();
		setLayout(layout);
		viewer = new TableViewer(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | (style & SWT.BORDER));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		for (int i = 0; i < columnWeights.length; i++) {
			int column = i;
			TableViewerColumn c = new TableViewerColumn(viewer, SWT.NONE);
			if (columnHeaders != null)
				c.getColumn().setText(columnHeaders[i]);
			layout.setColumnData(c.getColumn(), new ColumnWeightData(columnWeights[i]));
			c.setLabelProvider(new ColumnLabelProvider() {
				@SuppressWarnings("unchecked")
				@Override
				public String getText(Object element) {
					return labels != null ? labels.getText((T) element, column) : String.valueOf(element);
				}

				@SuppressWarnings("unchecked")
				@Override
				public Image getImage(Object element) {
					return labels != null ? labels.getImage((T) element, column) : null;
				}

				@SuppressWarnings("unchecked")
				@Override
				public String getToolTipText(Object element) {
					return toolTips != null ? toolTips.getToolTip((T) element) : null;
				}
			});
		}
		Table table = viewer.getTable();
		table.setHeaderVisible(columnHeaders != null);
		table.setLinesVisible(columnHeaders != null);
		ColumnViewerToolTipSupport.enableFor(viewer);
		viewer.setInput(items);
	}

	public void setTextAndImageProvider(TextAndImageProvider<T> p) {
		labels = p;
		viewer.refresh();
	}

	public void setToolTipProvider(ToolTipProvider<T> p) {
		toolTips = p;
	}

	/** The order for addItem; the current rows are re-sorted. */
	public void setComparator(Comparator<T> c) {
		comparator = c;
		items.sort(order());
		viewer.refresh();
	}

	/** Inserts item at its sorted position, without selecting it. */
	public void addItem(T item) {
		int i = 0;
		while (i < items.size() && order().compare(items.get(i), item) <= 0)
			i++;
		items.add(i, item);
		viewer.refresh();
	}

	private Comparator<T> order() {
		if (comparator != null)
			return comparator;
		return (a, b) -> label(a).compareToIgnoreCase(label(b));
	}

	private String label(T item) {
		String s = labels != null ? labels.getText(item, 0) : String.valueOf(item);
		return s != null ? s : "";
	}

	public void addItemWithoutSorting(T item) {
		items.add(item);
		viewer.refresh();
	}

	public void addItems(Collection<? extends T> newItems) {
		for (T item : newItems)
			addItem(item);
	}

	public void removeItem(T item) {
		if (items.remove(item))
			viewer.refresh();
	}

	public void replaceItem(T oldItem, T newItem) {
		items.remove(oldItem);
		addItem(newItem);
	}

	public void clearAll() {
		items.clear();
		viewer.refresh();
	}

	/** The selected item, or null. */
	@SuppressWarnings("unchecked")
	public T getSelected() {
		return (T) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	/** Selects and reveals item (null clears the selection); the selection listeners are told. */
	public void setSelected(T item) {
		viewer.setSelection(item == null ? StructuredSelection.EMPTY : new StructuredSelection(item), true);
	}

	public int getItemCount() {
		return items.size();
	}

	/** The item at a display index. */
	public T getItem(int index) {
		return items.get(index);
	}

	/** The items in display order (a snapshot). */
	@Override
	public Iterator<T> iterator() {
		return new ArrayList<T>(items).iterator();
	}

	public Table getTable() {
		return viewer.getTable();
	}

	public void addSelectionChangedListener(ISelectionChangedListener l) {
		viewer.addSelectionChangedListener(l);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener l) {
		viewer.removeSelectionChangedListener(l);
	}

	public void addDoubleClickListener(IDoubleClickListener l) {
		viewer.addDoubleClickListener(l);
	}

	/** Also on the table, so right-clicking a row shows m. */
	@Override
	public void setMenu(Menu m) {
		super.setMenu(m);
		viewer.getTable().setMenu(m);
	}
}
