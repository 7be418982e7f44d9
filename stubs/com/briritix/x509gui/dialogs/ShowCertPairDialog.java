// Stand-in for the maker's x509gui library, written from this project's calls: a modal view of both
// halves of a cross-certificate pair, with field checkers. Hands on to JFace 3.37 / SWT 3.132.
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.CheckerType;
import com.briritix.crypto.x509.CertificatePair;
import com.briritix.swt.TextFieldChecker;
import com.briritix.x509gui.widgets.CertificatePairBrowser;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

public class ShowCertPairDialog extends ShowDialog {
	private final CertificatePair pair;
	private final Map<CheckerType, List<TextFieldChecker>> byCheckers, toCheckers;

	public ShowCertPairDialog(Shell parent, CertificatePair pair, Map<CheckerType, List<TextFieldChecker>> issuedByCheckers,
			Map<CheckerType, List<TextFieldChecker>> issuedToCheckers) {
		super(parent, "Cross Certificate Pair");
		this.pair = pair;
		byCheckers = issuedByCheckers;
		toCheckers = issuedToCheckers;
	}

	@Override
	void fill(TabFolder tabs) {
		CertificatePairBrowser b = new CertificatePairBrowser(tab(tabs, "Certificate Pair"), SWT.NONE, byCheckers, toCheckers);
		b.setLayoutData(new GridData(GridData.FILL_BOTH));
		b.setCertificatePair(pair);
	}
}
