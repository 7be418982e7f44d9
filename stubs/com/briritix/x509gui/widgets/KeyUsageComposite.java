// Stand-in for the maker's x509gui library, written from this project's calls: check boxes for the
// KeyUsage bits. Hands on to SWT 3.132 and returns a BouncyCastle 1.47 KeyUsage.
package com.briritix.x509gui.widgets;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;

public class KeyUsageComposite extends Composite {
	private final Button[] boxes = new Button[Fields.KU_BITS.length];

	public KeyUsageComposite(Composite parent, int style, String keyAlgorithm, boolean isCA) {
		this(parent, style, keyAlgorithm, isCA, null);
	}

	/** initial (may be null: defaults for the algorithm and type) gives the bits ticked at first. */
	public KeyUsageComposite(Composite parent, int style, String keyAlgorithm, boolean isCA, KeyUsage initial) {
		super(parent, style);
		setLayout(new FillLayout());
		Group g = new Group(this, SWT.NONE);
		g.setText("Key Usage");
		g.setLayout(new GridLayout(3, true));
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = new Button(g, SWT.CHECK);
			boxes[i].setText(Fields.KU_NAMES[i]);
			boxes[i].addListener(SWT.Selection, e -> notifyListeners(SWT.Modify, new Event()));
		}
		if (initial == null)
			algorithmAndTypeChange(keyAlgorithm, isCA, true);
		else {
			setBits(initial.intValue());
			algorithmAndTypeChange(keyAlgorithm, isCA, false);
		}
	}

	public void addModifyListener(ModifyListener l) {
		addListener(SWT.Modify, e -> l.modifyText(new ModifyEvent(e)));
	}

	/** The ticked bits, or null when none is ticked. */
	public KeyUsage getKeyUsage() {
		int bits = 0;
		for (int i = 0; i < boxes.length; i++)
			if (boxes[i].getSelection())
				bits |= Fields.KU_BITS[i];
		return bits == 0 ? null : new KeyUsage(bits);
	}

	/**
	 * Enables the bits the key algorithm allows (all for null or an unknown one) and unticks the others;
	 * resetDefaults ticks the defaults for the algorithm and CA / end-entity type instead.
	 */
	public void algorithmAndTypeChange(String keyAlgorithm, boolean isCA, boolean resetDefaults) {
		String a = keyAlgorithm == null ? "" : keyAlgorithm.toUpperCase();
		boolean ec = a.startsWith("EC"), rsa = a.equals("RSA"), dsa = a.equals("DSA");
		int allowed = ~0;
		if (rsa)
			allowed = ~(KeyUsage.keyAgreement | KeyUsage.encipherOnly | KeyUsage.decipherOnly);
		else if (dsa)
			allowed = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyCertSign | KeyUsage.cRLSign;
		else if (ec)
			allowed = ~(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
		if (resetDefaults) {
			if (isCA)
				setBits(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature);
			else
				setBits(KeyUsage.digitalSignature | (rsa ? KeyUsage.keyEncipherment : ec ? KeyUsage.keyAgreement : 0));
		}
		for (int i = 0; i < boxes.length; i++) {
			boolean ok = (allowed & Fields.KU_BITS[i]) != 0;
			boxes[i].setEnabled(ok);
			if (!ok)
				boxes[i].setSelection(false);
		}
		notifyListeners(SWT.Modify, new Event());
	}

	private void setBits(int bits) {
		for (int i = 0; i < boxes.length; i++)
			boxes[i].setSelection((bits & Fields.KU_BITS[i]) != 0);
	}
}
