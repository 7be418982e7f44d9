// Stand-in for the maker's dsapigui library, written from this project's calls. Reads the tree
// through the dsapi stand-in's BriritixDirectorySession (which speaks LDAP with the UnboundID SDK).
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Indication;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;

import java.util.ArrayList;
import java.util.List;

/** The directory tree of one session: the children of a node come from a one-level search. */
public class DSADITContentProvider extends DITContentProvider {
	private final BriritixDirectorySession session;
	private final String filter;
	private final Selection selection;

	/** filter (default all entries) picks the children shown; selection (default objectClass) what is read per node. */
	public DSADITContentProvider(BriritixDirectorySession session, String filter, Selection selection,
			ImageProvider imageProvider) {
		super(imageProvider);
		this.session = session;
		this.filter = filter == null ? "(objectClass=*)" : filter;
		if (selection == null) {
			selection = new Selection();
			selection.selectAttributeType(DSAttrType.objectclass);
		}
		this.selection = selection;
	}

	public BriritixDirectorySession getDirectorySession() {
		return session;
	}

	@Override
	NodeInfo readNode(DN dn) {
		return new NodeInfo(dn, dn.isRootDN() ? "World" : dn.toString(), read(dn, selection));
	}

	@Override
	NodeInfo[] readChildren(NodeInfo parent) {
		List<NodeInfo> children = new ArrayList<>();
		try {
			// The session answers a one-level search of the root with its naming contexts.
			Indication found = session.searchOneLevel(parent.dn, filter, selection);
			for (int i = 0; i < found.getEntryCount(); i++) {
				Entry e = found.getEntry(i);
				if (e != null)
					children.add(new NodeInfo(e.getDN(), parent.dn.isRootDN() ? e.getDN().toString() : e.getDN().getRDN().toString(), e));
			}
		} catch (DSAPIException e) {
			// An unreadable level shows no children.
		}
		return children.toArray(new NodeInfo[0]);
	}

	private Entry read(DN dn, Selection sel) {
		try {
			return session.readEntry(dn, sel, null);
		} catch (DSAPIException e) {
			return null;
		}
	}
}
