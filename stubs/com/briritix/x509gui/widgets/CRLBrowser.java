// Stand-in for the maker's x509gui library, written from this project's calls: a read-only view of a
// CRL with its revoked entries. Hands on to SWT 3.132 and to the JDK X509CRL parser.
package com.briritix.x509gui.widgets;

import com.briritix.crypto.CheckerType;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.swt.TextFieldChecker;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CRLBrowser extends Composite {
	private final Map<CheckerType, List<TextFieldChecker>> checkers;
	private final Text issuer, thisUpdate, nextUpdate, crlNumber, count, sigAlg, extensions;
	private Table revoked;

	/** fieldCheckers (may be null) are applied to the issuer field; showRevoked adds the table of revoked entries. */
	public CRLBrowser(Composite parent, int style, Map<CheckerType, List<TextFieldChecker>> fieldCheckers, boolean showRevoked) {
		super(parent, style);
		checkers = fieldCheckers;
		setLayout(new GridLayout(2, false));
		issuer = Fields.field(this, "Issuer", false);
		thisUpdate = Fields.field(this, "This Update", false);
		nextUpdate = Fields.field(this, "Next Update", false);
		crlNumber = Fields.field(this, "CRL Number", false);
		count = Fields.field(this, "Revoked Entries", false);
		sigAlg = Fields.field(this, "Signature Algorithm", false);
		extensions = Fields.field(this, "Extensions", true);
		if (showRevoked) {
			new Label(this, SWT.NONE).setText("Revoked Certificates:");
			revoked = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
			revoked.setHeaderVisible(true);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			gd.heightHint = revoked.getItemHeight() * 8;
			revoked.setLayoutData(gd);
			for (String h : new String[] { "Serial Number", "Revocation Date", "Reason" })
				new TableColumn(revoked, SWT.LEFT).setText(h);
		}
	}

	public void setCertificateRevocationList(CertificateRevocationList crl) {
		X509CRL x = null;
		String error = null;
		try {
			if (crl != null)
				x = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl.getDERBytes()));
		} catch (Exception e) {
			error = e.getMessage();
		}
		Fields.set(issuer, crl == null ? null : crl.getIssuer());
		Fields.set(thisUpdate, x == null ? error : Fields.date(x.getThisUpdate()));
		Fields.set(nextUpdate, x == null ? null : x.getNextUpdate() == null ? "none" : Fields.date(x.getNextUpdate()));
		Set<? extends X509CRLEntry> entries = x == null || x.getRevokedCertificates() == null ? Collections.<X509CRLEntry> emptySet()
				: x.getRevokedCertificates();
		Fields.set(count, x == null ? null : String.valueOf(entries.size()));
		Extensions exts = crl == null ? null : crl.getX509Extensions();
		Extension n = exts == null ? null : exts.getExtension(Extension.cRLNumber);
		Fields.set(crlNumber, n == null ? null : Fields.value(Extension.cRLNumber, n.getParsedValue()));
		Fields.set(sigAlg, x == null ? null : x.getSigAlgName().toUpperCase());
		Fields.set(extensions, Fields.extensions(exts));
		if (revoked != null) {
			revoked.removeAll();
			for (X509CRLEntry e : entries) {
				TableItem it = new TableItem(revoked, SWT.NONE);
				it.setText(new String[] { e.getSerialNumber().toString(16).toUpperCase(), Fields.date(e.getRevocationDate()),
						e.getRevocationReason() == null ? "" : CryptoUtils.getReasonCode(e.getRevocationReason().ordinal()).name() });
			}
			for (TableColumn c : revoked.getColumns())
				c.pack();
		}
		Fields.check(checkers, Collections.singletonMap(CheckerType.ISSUERDN, issuer));
		layout(true, true);
	}
}
