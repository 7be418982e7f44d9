// Stand-in for the maker's x509gui library, written from this project's calls: choice of key algorithm,
// key size and EC curve for a new key. Hands on to SWT 3.132; the names suit the crypto stand-in's
// CryptoUtils.generateKeys (BouncyCastle 1.47 key generation).
package com.briritix.x509gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class KeyOptionsBrowser extends Composite {
	private static final String[] ALGORITHMS = { "RSA", "DSA", "ECDSA" };
	private static final String[][] SIZES = { { "1024", "2048", "3072", "4096" }, { "1024" }, {} };
	private static final String[] CURVES = { "secp256r1", "secp384r1", "secp521r1", "secp256k1" };

	/** The most recently chosen algorithm ("RSA", "DSA" or "ECDSA"); new browsers start with it. */
	public static String algorithm = "RSA";

	private final Combo algo, size, curve;

	public KeyOptionsBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		algo = combo("Key Algorithm");
		algo.setItems(ALGORITHMS);
		size = combo("Key Size (bits)");
		curve = combo("EC Curve");
		curve.setItems(CURVES);
		curve.select(0);
		int i = java.util.Arrays.asList(ALGORITHMS).indexOf(algorithm);
		algo.select(i < 0 ? 0 : i);
		algorithmChanged();
		algo.addListener(SWT.Selection, e -> {
			algorithm = getAlgorithm();
			algorithmChanged();
		});
	}

	private Combo combo(String label) {
		new Label(this, SWT.NONE).setText(label + ":");
		Combo c = new Combo(this, SWT.READ_ONLY);
		c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return c;
	}

	private void algorithmChanged() {
		String[] sizes = SIZES[algo.getSelectionIndex()];
		size.setItems(sizes);
		size.select(sizes.length > 1 ? 1 : 0);
		size.setEnabled(sizes.length > 0);
		curve.setEnabled(sizes.length == 0);
	}

	public String getAlgorithm() {
		return ALGORITHMS[algo.getSelectionIndex()];
	}

	/** The chosen size; for EC the field size of the chosen curve. */
	public int getKeySize() {
		String s = getEcCurve() != null ? getEcCurve().replaceAll("\\D*(\\d+).*", "$1") : size.getText();
		return Integer.parseInt(s);
	}

	/** The chosen curve when the algorithm is EC, else null. */
	public String getEcCurve() {
		return algo.getSelectionIndex() == 2 ? curve.getText() : null;
	}
}
