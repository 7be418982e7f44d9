// Stand-in for the maker's dsapigui library, written from this project's calls. Hands on to a JFace 3.37
// TreeViewer in an SWT 3.132 Composite; the nodes come from a DITContentProvider.
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapigui.widgets.DITContentProvider.NodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/** Directory tree from a base DN (null or root: the whole "World"), read lazily one level at a time. */
public class DITBrowser extends Composite {
	/** Told when the user changes the selection; isBrowse is true for a double-click or Enter. */
	public interface DNSelectionListener {
		void selectionEvent(DN[] selections, boolean isBrowse);
	}

	private final DITContentProvider provider;
	private final DN baseDN;
	private final TreeViewer viewer;
	/** Children read so far, by parent DN; a refresh drops a subtree from it. */
	private final Map<DN, NodeInfo[]> loaded = new HashMap<>();
	private NodeInfo root;
	private DNSelectionListener listener;
	/** The selection the listener last saw or that was set by the program. */
	private DN[] known = new DN[0];

	public DITBrowser(Composite parent, DITContentProvider provider, DN baseDN, boolean multiSelect) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		this.provider = provider;
		this.baseDN = baseDN == null ? new DN() : baseDN;
		root = provider.readNode(this.baseDN);
		viewer = new TreeViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
		viewer.setComparer(new IElementComparer() {
			public boolean equals(Object a, Object b) {
				return a instanceof NodeInfo && b instanceof NodeInfo ? ((NodeInfo) a).dn.equals(((NodeInfo) b).dn) : a == b;
			}

			public int hashCode(Object e) {
				return e instanceof NodeInfo ? ((NodeInfo) e).dn.hashCode() : System.identityHashCode(e);
			}
		});
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return new Object[] { root };
			}

			public Object[] getChildren(Object node) {
				return children((NodeInfo) node);
			}

			public Object getParent(Object node) {
				return null;
			}

			public boolean hasChildren(Object node) {
				NodeInfo[] c = loaded.get(((NodeInfo) node).dn);
				return c == null || c.length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object node) {
				return ((NodeInfo) node).label;
			}

			public Image getImage(Object node) {
				return DITBrowser.this.provider.getImage((NodeInfo) node);
			}
		});
		viewer.setComparator(new ViewerComparator());
		// Raw tree events are not sent for setSelection; GTK's extra ones (e.g. on focus) change nothing and are dropped.
		viewer.getTree().addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				fire(false);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				fire(true);
			}
		});
		viewer.setInput(this);
		viewer.expandToLevel(2);
	}

	private void fire(boolean isBrowse) {
		DN[] now = getSelection();
		if (!isBrowse && Arrays.equals(now, known))
			return;
		known = now;
		if (listener != null)
			listener.selectionEvent(now, isBrowse);
	}

	private NodeInfo[] children(NodeInfo node) {
		return loaded.computeIfAbsent(node.dn, dn -> provider.readChildren(node));
	}

	private static boolean isAncestorOrSelf(DN ancestor, DN dn) {
		if (ancestor.isRootDN())
			return true;
		for (DN d = dn; d != null; d = d.getParentDN())
			if (d.equals(ancestor))
				return true;
		return false;
	}

	/** The nodes from the top down to dn or its deepest ancestor in the tree; read from the directory when load is set. */
	private List<NodeInfo> pathTo(DN dn, boolean load) {
		List<NodeInfo> path = new ArrayList<>();
		if (dn == null || !isAncestorOrSelf(root.dn, dn))
			return path;
		NodeInfo node = root;
		path.add(node);
		while (!node.dn.equals(dn)) {
			NodeInfo[] kids = load ? children(node) : loaded.get(node.dn);
			NodeInfo next = null;
			for (int i = 0; kids != null && i < kids.length && next == null; i++)
				if (isAncestorOrSelf(kids[i].dn, dn))
					next = kids[i];
			if (next == null)
				break;
			path.add(node = next);
		}
		return path;
	}

	/** Selects dn, or its deepest existing ancestor, without telling the listener; null clears the selection. */
	public void setSelection(DN dn) {
		List<NodeInfo> path = pathTo(dn, true);
		viewer.setSelection(path.isEmpty() ? StructuredSelection.EMPTY : new TreeSelection(new TreePath(path.toArray())), true);
		known = getSelection();
	}

	/** As setSelection(DN); text that is not a DN is ignored. */
	public void setSelection(String dn) {
		try {
			setSelection(new DN(dn));
		} catch (DSAPIException e) {
			// not a DN: the selection stays as it is
		}
	}

	/** The selected DNs; empty, never null, when nothing is selected. */
	public DN[] getSelection() {
		List<?> sel = viewer.getStructuredSelection().toList();
		DN[] dns = new DN[sel.size()];
		for (int i = 0; i < dns.length; i++)
			dns[i] = ((NodeInfo) sel.get(i)).dn;
		return dns;
	}

	public void setDNSelectionListener(DNSelectionListener l) {
		listener = l;
	}

	/**
	 * Reads dn's node and its subtree again (for a dn not in the tree yet, its nearest ancestor's children,
	 * so that a new entry appears). The root DN refreshes the whole tree.
	 */
	public void refreshSelectedDn(DN dn) {
		List<NodeInfo> path = pathTo(dn, false);
		if (path.isEmpty())
			return;
		int last = path.size() - 1;
		NodeInfo node = path.get(path.get(last).dn.equals(dn) && last > 0 ? last - 1 : last);
		loaded.keySet().removeIf(d -> isAncestorOrSelf(node.dn, d));
		if (node == root) {
			root = provider.readNode(baseDN);
			viewer.refresh();
		} else
			viewer.refresh(node);
		known = getSelection();
	}

	/** The menu belongs on the tree, where the user right-clicks. */
	@Override
	public void setMenu(Menu menu) {
		viewer.getTree().setMenu(menu);
	}
}
