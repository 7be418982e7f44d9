// Stand-in for the maker's directory library, written from this project's calls.
// One directory connection; hands on to com.unboundid.ldap.sdk.LDAPConnection (UnboundID LDAP SDK 7.0.6).
// The address gives host and port; itot:// addresses are reached with LDAP on the same host and port.
package com.briritix.dsapi.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.DSapi;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Indication;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

public class BriritixDirectorySession {
	private final PresentationAddress address;
	private LDAPConnection connection;
	private NetworkAddress connectedTo;
	private boolean bound;

	/** Takes an address as BindProfileAddress(String) does; connects at bind. */
	public BriritixDirectorySession(String address) throws DSAPIException {
		this.address = new PresentationAddress(address);
	}

	/** Simple bind; connects first (trying each network address in turn) if needed. */
	public void bind(DN dn, String password, Object ctl) throws DSAPIException {
		bound = false;
		if (connection == null || !connection.isConnected())
			connect();
		try {
			connection.bind(dn == null ? "" : dn.toString(), password == null ? "" : password);
			bound = true;
		} catch (LDAPException e) {
			unbind();
			throw failure(e);
		}
	}

	private void connect() throws DSAPIException {
		LDAPException last = null;
		for (NetworkAddress a : address.getNetworkAddresses()) {
			LDAPConnection c = new LDAPConnection(a.getType() == NetworkAddress.Type.LDAPS ? DSapi.getSSLSocketFactory() : null);
			c.setConnectionName(DSapi.getApplicationName());
			try {
				c.connect(a.getHost(), a.getPort());
				connection = c;
				connectedTo = a;
				return;
			} catch (LDAPException e) {
				last = e;
			}
		}
		throw failure(last);
	}

	private LDAPConnection connection() throws DSAPIException {
		if (connection == null)
			throw new DSAPIException("Not connected to the directory at \"" + address + "\"");
		return connection;
	}

	private static DSAPIException failure(LDAPException e) {
		return new DSAPIException(e.getResultCode().getName() + ": " + e.getMessage(), e);
	}

	public void unbind() {
		if (connection != null)
			connection.close();
		connection = null;
		connectedTo = null;
		bound = false;
	}

	public boolean isBound() {
		return bound && connection != null && connection.isConnected();
	}

	/** Base-object read; null when there is no such entry. The root DN reads the root DSE. */
	public Entry readEntry(DN dn, Selection sel, Object ctl) throws DSAPIException {
		String[] attrs = attributes(sel);
		if (dn.isRootDN() && Arrays.asList(attrs).contains("*"))
			attrs = new String[] { "*", "+" };
		try {
			SearchResultEntry e = connection().getEntry(dn.toString(), attrs);
			return e == null ? null : new Entry(e);
		} catch (LDAPException e) {
			throw failure(e);
		}
	}

	private static String[] attributes(Selection sel) {
		return sel == null ? new String[] { "*" } : sel.getLdapAttributes();
	}

	/** Sends the changes in order as one LDAP modify; an empty change list sends nothing. */
	public void apply(ModifyEntry m, Object ctl) throws DSAPIException {
		List<Modification> mods = new ArrayList<>();
		m.getChangeIterator().forEachRemaining(mods::add);
		if (mods.isEmpty())
			return;
		try {
			connection().modify(m.getDN().toString(), mods);
		} catch (LDAPException e) {
			throw failure(e);
		}
	}

	/** LDAP add of a new entry with the given attributes. */
	public void add(DN dn, List<Attribute> attributes) throws DSAPIException {
		List<com.unboundid.ldap.sdk.Attribute> list = new ArrayList<>();
		for (Attribute a : attributes)
			list.add(a.toLdapAttribute());
		try {
			connection().add(dn.toString(), list);
		} catch (LDAPException e) {
			throw failure(e);
		}
	}

	public void delete(DN dn, Object ctl) throws DSAPIException {
		try {
			connection().delete(dn.toString());
		} catch (LDAPException e) {
			throw failure(e);
		}
	}

	/** Subtree search; from the root DN, each naming context of the server is searched. */
	public Indication searchSubTree(DN base, String ldapFilter, Selection sel) throws DSAPIException {
		return search(base, SearchScope.SUB, ldapFilter, sel);
	}

	/** The children of base; for the root DN, the naming contexts of the server. */
	public Indication searchOneLevel(DN base, String ldapFilter, Selection sel) throws DSAPIException {
		return search(base, SearchScope.ONE, ldapFilter, sel);
	}

	private Indication search(DN base, SearchScope scope, String ldapFilter, Selection sel) throws DSAPIException {
		List<Entry> entries = new ArrayList<>();
		try {
			Filter filter = Filter.create(ldapFilter == null ? "(objectClass=*)" : ldapFilter);
			List<String> bases = new ArrayList<>();
			if (base.isRootDN()) {
				RootDSE root = connection().getRootDSE();
				if (root != null && root.getNamingContextDNs() != null)
					bases.addAll(Arrays.asList(root.getNamingContextDNs()));
				if (scope == SearchScope.ONE)
					scope = SearchScope.BASE;
			} else {
				bases.add(base.toString());
			}
			for (String b : bases)
				for (SearchResultEntry e : connection().search(b, scope, filter, attributes(sel)).getSearchEntries())
					entries.add(new Entry(e));
		} catch (LDAPException e) {
			throw failure(e);
		}
		return new Indication(entries);
	}

	/** The address this session was made from, as BindProfileAddress(String) accepts it. */
	public String getPresentationAddress() {
		return address.toString();
	}

	/** The LDAP (or LDAPS) address of the connected server, or null when not connected. */
	public PresentationAddress getDsaPresentationAddress() {
		if (connectedTo == null)
			return null;
		String host = connectedTo.getHost();
		try {
			return new PresentationAddress((connectedTo.getType() == NetworkAddress.Type.LDAPS ? "ldaps://" : "ldap://")
					+ (host.contains(":") ? "[" + host + "]" : host) + ":" + connectedTo.getPort());
		} catch (DSAPIException e) {
			return null;
		}
	}

	/** LDAP servers have no entry of their own in the tree, so there is none to name. */
	public DN getDirectoryServerDN() {
		return null;
	}
}
