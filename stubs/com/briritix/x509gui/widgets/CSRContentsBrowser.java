// Stand-in for the maker's x509gui library, written from this project's calls: choice of the
// subjectAltNames and clearances to put into a certificate, from candidates plus the user's own.
// Hands on to SWT 3.132 and to the crypto stand-in's SubjectAltName / OtherName.
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.SubjectAltName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class CSRContentsBrowser extends Composite {
	private final Map<Button, SubjectAltName> altNameBoxes = new LinkedHashMap<Button, SubjectAltName>();
	private final Map<Button, OtherName> clearanceBoxes = new LinkedHashMap<Button, OtherName>();
	private final SubjectAltNamesComposite moreNames;
	private final Composite clearanceArea;

	/** Every argument after style may be null; the candidates start ticked. */
	public CSRContentsBrowser(Composite parent, int style, List<SubjectAltName> candidateAltNames, List<OtherName> candidateClearances,
			final ClearanceProvider provider) {
		super(parent, style);
		setLayout(new GridLayout());
		Group names = Fields.group(this, "Subject Alternative Names");
		if (candidateAltNames != null)
			for (SubjectAltName n : candidateAltNames)
				altNameBoxes.put(box(names, n.toString()), n);
		new Label(names, SWT.NONE).setText("Add further names:");
		moreNames = new SubjectAltNamesComposite(names, SWT.NONE);
		moreNames.setLayoutData(new GridData(GridData.FILL_BOTH));
		moreNames.addListener(SWT.Modify, e -> changed());
		Group clearances = Fields.group(this, "Clearance");
		clearanceArea = new Composite(clearances, SWT.NONE);
		clearanceArea.setLayout(new GridLayout());
		if (candidateClearances != null)
			for (OtherName c : candidateClearances)
				clearanceBoxes.put(box(clearanceArea, c.toString()), c);
		if (clearanceBoxes.isEmpty() && provider == null)
			new Label(clearanceArea, SWT.NONE).setText("< No clearance available >");
		if (provider != null) {
			Button custom = new Button(clearances, SWT.PUSH);
			custom.setText("Custom Clearance...");
			custom.addListener(SWT.Selection, e -> {
				OtherName c = provider.getCustomClearance(getShell());
				if (c != null) {
					clearanceBoxes.put(box(clearanceArea, c.toString()), c);
					layout(true, true);
					getParent().layout(true, true);
					changed();
				}
			});
		}
	}

	private Button box(Composite parent, String text) {
		Button b = new Button(parent, SWT.CHECK);
		b.setText(text);
		b.setSelection(true);
		b.addListener(SWT.Selection, e -> changed());
		return b;
	}

	private void changed() {
		notifyListeners(SWT.Modify, new Event());
	}

	public void addModifyListener(ModifyListener l) {
		addListener(SWT.Modify, e -> l.modifyText(new ModifyEvent(e)));
	}

	/** False only while a further name is typed but not yet added. */
	public boolean isUserSelectionComplete() {
		return !moreNames.isInputPending();
	}

	/** The ticked candidates followed by the names the user added; never null. */
	public List<SubjectAltName> getSelectedSubjectAltNames() {
		List<SubjectAltName> l = new ArrayList<SubjectAltName>();
		for (Map.Entry<Button, SubjectAltName> e : altNameBoxes.entrySet())
			if (e.getKey().getSelection())
				l.add(e.getValue());
		for (SubjectAltName n : moreNames.getSubjectAltNames())
			if (!l.contains(n))
				l.add(n);
		return l;
	}

	/** The ticked clearances; never null. */
	public List<OtherName> getSelectedExtensions() {
		List<OtherName> l = new ArrayList<OtherName>();
		for (Map.Entry<Button, OtherName> e : clearanceBoxes.entrySet())
			if (e.getKey().getSelection())
				l.add(e.getValue());
		return l;
	}
}
