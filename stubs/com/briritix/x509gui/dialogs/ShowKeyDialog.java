// Stand-in for the maker's x509gui library, written from this project's calls: a modal view of a key
// pair's public half (algorithm, size, parameters, fingerprints, PEM); the private key is not shown.
// Hands on to JFace 3.37 / SWT 3.132 and the JDK key interfaces.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLKey;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class ShowKeyDialog extends ShowDialog {
	private final SSLKey key;

	public ShowKeyDialog(Shell parent, SSLKey key, String title) {
		super(parent, title);
		this.key = key;
	}

	@Override
	void fill(TabFolder tabs) {
		if (key == null) {
			textTab(tabs, "General", "< No key >");
			return;
		}
		PublicKey pub = key.getPublicKey();
		byte[] der = pub.getEncoded();
		StringBuilder sb = new StringBuilder();
		sb.append("Key: ").append(key).append("\nAlgorithm: ").append(key.getAlgorithm());
		sb.append("\nKey size: ").append(CryptoUtils.getPublicKeySize(pub)).append(" bits");
		if (pub instanceof RSAPublicKey)
			sb.append("\nPublic exponent: ").append(((RSAPublicKey) pub).getPublicExponent());
		if (pub instanceof DSAPublicKey)
			sb.append("\nQ size: ").append(((DSAPublicKey) pub).getParams().getQ().bitLength()).append(" bits");
		if (pub instanceof ECPublicKey && ((ECPublicKey) pub).getParams() instanceof ECNamedCurveSpec)
			sb.append("\nCurve: ").append(((ECNamedCurveSpec) ((ECPublicKey) pub).getParams()).getName());
		for (String alg : new String[] { "SHA-1", "SHA-256" }) {
			sb.append("\n").append(alg).append(" fingerprint of the public key: ");
			try {
				for (byte b : MessageDigest.getInstance(alg).digest(der))
					sb.append(String.format("%02X", b & 0xff));
			} catch (Exception e) {
				sb.append(e.getMessage());
			}
		}
		textTab(tabs, "General", sb.toString());
		textTab(tabs, "Public Key PEM", "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END PUBLIC KEY-----\n");
	}
}
