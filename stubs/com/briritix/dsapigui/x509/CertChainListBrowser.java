// Stand-in for the maker's dsapigui library, written from this project's calls. Hands on to a JFace 3.37
// TableViewer in SWT 3.132, the UnboundID LDAP SDK 7.0.6 for the directory look-up, the crypto stand-in
// (SSLCertificate, CertificatePair) and JDK X500Principal for name matching.
package com.briritix.dsapigui.x509;

import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.util.IChangeListener;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * The CA certificates above a user certificate, in order from its issuer up to a self-signed root,
 * completed from the directory at host:port (cACertificate and crossCertificatePair of each issuer's entry)
 * or from files.
 */
public class CertChainListBrowser extends Composite {
	private static final int MAX_DEPTH = 16;
	private final String host;
	private final int port;
	private final List<SSLCertificate> chain = new ArrayList<>();
	private SSLCertificate userCert;
	private IChangeListener listener;
	private final TableViewer viewer;
	private final Label status;
	/** Why the last directory look-up failed, or "". */
	private String lookupError = "";

	public CertChainListBrowser(Composite parent, int style, String dsaHostName, int dsaPort) {
		super(parent, style);
		host = dsaHostName;
		port = dsaPort;
		setLayout(new GridLayout(2, false));
		viewer = new TableViewer(this, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setHeaderVisible(true);
		for (String title : new String[] { "Subject", "Issuer", "Valid until" }) {
			TableColumn c = new TableColumn(table, SWT.LEFT);
			c.setText(title);
			c.setWidth(title.startsWith("Valid") ? 120 : 220);
		}
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new Labels());
		viewer.setInput(chain);
		viewer.addDoubleClickListener(e -> view());

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		button(buttons, "Add from File...", "Add the certificate that issued the last one, read from a file").addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						addFromFile();
					}
				});
		Button fetch = button(buttons, "Fetch from Directory", "Look up the missing issuers in the directory");
		fetch.setEnabled(host != null);
		fetch.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fetchFromDirectory();
				changed();
			}
		});
		button(buttons, "Remove", "Remove the selected certificate and those above it").addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int i = viewer.getTable().getSelectionIndex();
				if (i >= 0) {
					chain.subList(i, chain.size()).clear();
					changed();
				}
			}
		});
		button(buttons, "View...", "Show the selected certificate").addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				view();
			}
		});
		status = new Label(this, SWT.WRAP);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		changed();
	}

	private static Button button(Composite parent, String text, String tip) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(text);
		b.setToolTipText(tip);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return b;
	}

	private class Labels extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int column) {
			return null;
		}

		public String getColumnText(Object element, int column) {
			SSLCertificate c = (SSLCertificate) element;
			return column == 0 ? c.getSubjectDN() : column == 1 ? c.getIssuerDN()
					: DateFormat.getDateTimeInstance().format(c.getNotAfter());
		}
	}

	public void setChangeListener(IChangeListener l) {
		listener = l;
	}

	/** Starts the chain of userCert (may be null) with caCert and completes it from the directory. */
	public void setUserCertificate(SSLCertificate userCert, SSLCertificate caCert) {
		this.userCert = userCert;
		chain.clear();
		if (caCert != null)
			chain.add(caCert);
		fetchFromDirectory();
		changed();
	}

	public boolean isChainComplete() {
		return !chain.isEmpty() && isConsistent() && isSelfSigned(last());
	}

	public boolean isPartialChain() {
		return !chain.isEmpty() && isConsistent() && !isSelfSigned(last());
	}

	/** The CA certificates, issuer of the user certificate first, without the user certificate. */
	public List<SSLCertificate> getCACertChain() {
		return new ArrayList<>(chain);
	}

	private SSLCertificate last() {
		return chain.isEmpty() ? userCert : chain.get(chain.size() - 1);
	}

	/** True when issuer's name and key issued cert. */
	private static boolean issued(SSLCertificate issuer, SSLCertificate cert) {
		X509Certificate i = issuer.getCertificate();
		return cert.getCertificate().getIssuerX500Principal().equals(i.getSubjectX500Principal())
				&& cert.verifyCert(i.getPublicKey());
	}

	private static boolean isSelfSigned(SSLCertificate c) {
		return issued(c, c);
	}

	private boolean isConsistent() {
		for (int i = 0; i < chain.size(); i++) {
			SSLCertificate below = i == 0 ? userCert : chain.get(i - 1);
			if (below != null && !issued(chain.get(i), below))
				return false;
		}
		return true;
	}

	private void changed() {
		viewer.refresh();
		status.setText((chain.isEmpty() ? "No CA certificates" : !isConsistent() ? "Broken chain: a certificate was not issued by the one above it"
				: isSelfSigned(last()) ? "Complete chain up to a self-signed root" : "Partial chain: the last certificate is not self-signed")
				+ lookupError);
		layout();
		if (listener != null)
			listener.updateOccurred();
	}

	private void view() {
		Object sel = viewer.getStructuredSelection().getFirstElement();
		if (sel != null)
			new ShowCertificateDialog(getShell(), (SSLCertificate) sel, "Certificate " + ((SSLCertificate) sel).getSubjectDN()).open();
	}

	private void addFromFile() {
		FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		fd.setFilterExtensions(new String[] { "*.pem;*.crt;*.cer;*.der", "*" });
		String path = fd.open();
		if (path == null)
			return;
		try {
			SSLCertificate c = new SSLCertificate(path);
			SSLCertificate below = last();
			if (below != null && !issued(c, below)) {
				MessageDialog.openError(getShell(), "Not the Issuer", "\"" + c.getSubjectDN()
						+ "\" did not issue \"" + below.getSubjectDN() + "\", the last certificate of the chain.");
				return;
			}
			chain.add(c);
			changed();
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Certificate Error", "Cannot read a certificate from " + path + ":\n" + e.getMessage());
		}
	}

	/** Appends issuers read from the directory until the chain reaches a self-signed certificate. */
	private void fetchFromDirectory() {
		lookupError = "";
		if (host == null || last() == null || !isConsistent())
			return;
		LDAPConnectionOptions options = new LDAPConnectionOptions();
		options.setConnectTimeoutMillis(5000);
		options.setResponseTimeoutMillis(10000);
		try (LDAPConnection ldap = port == 636 ? new LDAPConnection(new SSLUtil().createSSLSocketFactory(), options, host, port)
				: new LDAPConnection(options, host, port)) {
			while (!isSelfSigned(last()) && chain.size() < MAX_DEPTH) {
				SSLCertificate next = issuerFromDirectory(ldap, last());
				if (next == null)
					break;
				chain.add(next);
			}
		} catch (LDAPException | GeneralSecurityException e) {
			lookupError = "\nDirectory look-up at " + host + ":" + port + " failed: " + e.getMessage();
		}
	}

	/** A certificate of cert's issuer from its entry, a self-signed one first; null when there is none. */
	private SSLCertificate issuerFromDirectory(LDAPConnection ldap, SSLCertificate cert) throws LDAPException {
		String issuerDn = cert.getCertificate().getIssuerX500Principal().getName(X500Principal.RFC2253);
		Entry entry = ldap.getEntry(issuerDn, "cACertificate", "crossCertificatePair");
		if (entry == null)
			return null;
		SSLCertificate found = null;
		for (Attribute a : entry.getAttributes()) {
			boolean pair = a.getBaseName().equalsIgnoreCase("crossCertificatePair");
			if (!pair && !a.getBaseName().equalsIgnoreCase("cACertificate"))
				continue;
			for (byte[] value : a.getValueByteArrays()) {
				try {
					SSLCertificate c = pair ? new CertificatePair(value).getIssuedToThisCA() : new SSLCertificate(value);
					if (c == null || chain.contains(c) || !issued(c, cert))
						continue;
					if (isSelfSigned(c))
						return c;
					if (found == null)
						found = c;
				} catch (CryptoException e) {
					// not a certificate: skipped
				}
			}
		}
		return found;
	}
}
