// Stand-in for the maker's x509gui library, written from this project's calls: shared helpers of the
// read-only browsers. Hands on to SWT 3.132 for the fields and to BouncyCastle 1.47 / the JDK for the
// text of X.509 values.
package com.briritix.x509gui.widgets;

import com.briritix.crypto.CheckerType;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.TextFieldChecker;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

final class Fields {
	static final String[] KU_NAMES = { "Digital Signature", "Non Repudiation", "Key Encipherment", "Data Encipherment",
			"Key Agreement", "Key Cert Sign", "CRL Sign", "Encipher Only", "Decipher Only" };
	static final int[] KU_BITS = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation, KeyUsage.keyEncipherment,
			KeyUsage.dataEncipherment, KeyUsage.keyAgreement, KeyUsage.keyCertSign, KeyUsage.cRLSign, KeyUsage.encipherOnly,
			KeyUsage.decipherOnly };

	private Fields() {
	}

	/** A label and a read-only text in the next row of a 2-column grid. */
	static Text field(Composite parent, String label, boolean multi) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(label + ":");
		l.setLayoutData(new GridData(SWT.LEFT, multi ? SWT.TOP : SWT.CENTER, false, false));
		Text t = new Text(parent, SWT.BORDER | SWT.READ_ONLY | (multi ? SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL : SWT.SINGLE));
		GridData gd = new GridData(SWT.FILL, multi ? SWT.FILL : SWT.CENTER, true, multi);
		gd.widthHint = 60 * 8;
		if (multi)
			gd.heightHint = t.getLineHeight() * 4;
		t.setLayoutData(gd);
		return t;
	}

	/** A titled group filling its parent's grid cell. */
	static Group group(Composite parent, String text) {
		Group g = new Group(parent, SWT.NONE);
		g.setText(text);
		g.setLayout(new GridLayout());
		g.setLayoutData(new GridData(GridData.FILL_BOTH));
		return g;
	}

	static void set(Text t, String value) {
		t.setText(value == null ? "" : value);
		t.setToolTipText(value);
	}

	/** Runs the checkers on their fields; a failing field gets error colours and the messages as tooltip. */
	static void check(Map<CheckerType, List<TextFieldChecker>> checkers, Map<CheckerType, Text> fields) {
		if (checkers == null)
			return;
		for (Map.Entry<CheckerType, Text> f : fields.entrySet()) {
			Text t = f.getValue();
			List<TextFieldChecker> list = checkers.get(f.getKey());
			String msg = null;
			if (list != null && t.getText().length() > 0) {
				for (TextFieldChecker c : list) {
					String m = c.check(f.getKey().name(), t.getText());
					if (m != null)
						msg = msg == null ? m : msg + "\n" + m;
				}
			}
			SWTUtil.showErrorColors(t, msg != null, false);
			t.setToolTipText(msg != null ? msg : t.getText());
		}
	}

	static String date(Date d) {
		return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(d);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	static String fingerprints(byte[] der) {
		try {
			return "SHA-1: " + hex(MessageDigest.getInstance("SHA-1").digest(der)) + "\nSHA-256: "
					+ hex(MessageDigest.getInstance("SHA-256").digest(der));
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** The signature algorithm name registered for an OID by the installed providers, e.g. SHA256WITHRSA. */
	static String sigAlg(ASN1ObjectIdentifier oid) {
		for (Provider p : Security.getProviders()) {
			String n = p.getProperty("Alg.Alias.Signature." + oid.getId());
			if (n != null)
				return n.toUpperCase();
		}
		return oid.getId();
	}

	static String names(List<SubjectAltName> names) {
		StringBuilder sb = new StringBuilder();
		if (names != null)
			for (SubjectAltName n : names)
				sb.append(sb.length() == 0 ? "" : "\n").append(n);
		return sb.toString();
	}

	/** One line per extension: name, criticality and value. */
	static String extensions(Extensions exts) {
		StringBuilder sb = new StringBuilder();
		if (exts != null) {
			for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
				Extension e = exts.getExtension(oid);
				sb.append(sb.length() == 0 ? "" : "\n").append(name(oid)).append(e.isCritical() ? " (critical): " : ": ");
				try {
					sb.append(value(oid, e.getParsedValue()));
				} catch (RuntimeException ex) {
					sb.append("undecodable value ").append(hex(e.getExtnValue().getOctets()));
				}
			}
		}
		return sb.toString();
	}

	static String name(ASN1ObjectIdentifier oid) {
		for (X509CryptoExtensions.EXTENSION_OID o : X509CryptoExtensions.EXTENSION_OID.values())
			if (o.getOid().equals(oid))
				return o.getTypeString();
		if (oid.equals(Extension.subjectAlternativeName))
			return "Subject Alternative Name";
		if (oid.equals(Extension.cRLNumber))
			return "CRL Number";
		return oid.getId();
	}

	static String value(ASN1ObjectIdentifier oid, ASN1Encodable v) {
		if (oid.equals(Extension.keyUsage))
			return keyUsage(new KeyUsage(DERBitString.getInstance(v)).intValue());
		if (oid.equals(Extension.basicConstraints)) {
			BasicConstraints bc = BasicConstraints.getInstance(v);
			return "cA=" + bc.isCA() + (bc.getPathLenConstraint() != null ? ", path length " + bc.getPathLenConstraint() : "");
		}
		if (oid.equals(Extension.extendedKeyUsage)) {
			List<String> l = new ArrayList<String>();
			for (Object o : ExtendedKeyUsage.getInstance(v).getUsages()) {
				String id = ((ASN1ObjectIdentifier) o).getId();
				X509CryptoExtensions.EXTENDED_KEYUSAGE k = X509CryptoExtensions.EXTENDED_KEYUSAGE.mapOidToExtKeyUsage(id);
				l.add(k != null ? k.description : id);
			}
			return String.join(", ", l);
		}
		if (oid.equals(Extension.subjectKeyIdentifier))
			return hex(SubjectKeyIdentifier.getInstance(v).getKeyIdentifier());
		if (oid.equals(Extension.authorityKeyIdentifier)) {
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(v);
			return aki.getKeyIdentifier() != null ? "key id " + hex(aki.getKeyIdentifier()) : aki.toString();
		}
		if (oid.equals(Extension.subjectAlternativeName) || oid.equals(Extension.issuerAlternativeName)) {
			List<String> l = new ArrayList<String>();
			for (GeneralName g : GeneralNames.getInstance(v).getNames())
				l.add(new SubjectAltName(g).toString());
			return String.join(", ", l);
		}
		if (oid.equals(Extension.cRLNumber))
			return ASN1Integer.getInstance(v).getValue().toString();
		return ASN1Dump.dumpAsString(v).trim().replaceAll("\\s*\\n\\s*", " ");
	}

	static String keyUsage(int bits) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < KU_BITS.length; i++)
			if ((bits & KU_BITS[i]) != 0)
				l.add(KU_NAMES[i]);
		return String.join(", ", l);
	}
}
