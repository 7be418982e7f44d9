// Stand-in for the maker's x509gui library, written from this project's calls: a read-only view of a
// cross-certificate pair, one certificate browser per half. Hands on to SWT 3.132.
package com.briritix.x509gui.widgets;

import com.briritix.crypto.CheckerType;
import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.TextFieldChecker;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class CertificatePairBrowser extends Composite {
	private static final String TO = "Issued to this CA", BY = "Issued by this CA";
	private final Group toGroup, byGroup;
	private final BriritixCertificateBrowser issuedTo, issuedBy;
	private final Label status;

	public CertificatePairBrowser(Composite parent, int style) {
		this(parent, style, null, null);
	}

	public CertificatePairBrowser(Composite parent, int style, Map<CheckerType, List<TextFieldChecker>> issuedByCheckers,
			Map<CheckerType, List<TextFieldChecker>> issuedToCheckers) {
		super(parent, style);
		setLayout(new GridLayout());
		toGroup = Fields.group(this, TO);
		issuedTo = new BriritixCertificateBrowser(toGroup, SWT.NONE, issuedToCheckers, true, true);
		issuedTo.setLayoutData(new GridData(GridData.FILL_BOTH));
		byGroup = Fields.group(this, BY);
		issuedBy = new BriritixCertificateBrowser(byGroup, SWT.NONE, issuedByCheckers, true, true);
		issuedBy.setLayoutData(new GridData(GridData.FILL_BOTH));
		status = new Label(this, SWT.WRAP);
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private static String yes(boolean b) {
		return b ? "yes" : "NO";
	}

	public void setCertificatePair(CertificatePair pair) {
		SSLCertificate to = pair == null ? null : pair.getIssuedToThisCA();
		SSLCertificate by = pair == null ? null : pair.getIssuedByThisCA();
		toGroup.setText(to == null ? TO + " (not present)" : TO);
		byGroup.setText(by == null ? BY + " (not present)" : BY);
		issuedTo.setCertificate(to);
		issuedBy.setCertificate(by);
		status.setText(to == null || by == null ? "" : "Names match: " + yes(pair.namesMatch()) + "    Issued-to signature verifies: "
				+ yes(pair.issuedToSignatureMatches()) + "    Issued-by signature verifies: " + yes(pair.issuedBySignatureMatches()));
		layout(true, true);
	}
}
