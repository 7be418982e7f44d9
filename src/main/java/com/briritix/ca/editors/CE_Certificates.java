/*
 * Lists the certificates issued by a CA, filtered on two axes chosen in combo boxes. Status
 * (active, expired, revoked or all) picks which of the CA's collections is read, and
 * computeCertificateList then applies the type filter (CA, end-entity or all). Each combo change,
 * and each updateComponent call, runs updateView. updateView first hands the CA's revocation info
 * to the browser and then refills it. Modify events from the browser are forwarded to
 * notifyListener.
 */
package com.briritix.ca.editors;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.browsers.CACertificateListBrowser;
import com.briritix.ca.gui.CACompSelectionListener;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.widgets.VLabel;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public class CE_Certificates extends CAEditor {

	private CACertificateListBrowser certListBrowser;

	/**
	 * Stays null until updateComponent receives a non-null CA; updateView and every show method do
	 * nothing while it is null.
	 */
	private SodiumCA ca;

	/**
	 * Declaration order is load-bearing: the combo is filled in values() order and the selected
	 * index maps back through values()[index], so ordinal must equal the combo index.
	 */
	private enum CERT_TYPE {
		CA("CA Certificates", "Certificates issued to other Certificate Authorities"), 
		EE("End-Entity Certificates", "Certificates issued to End-Entities"), 
		ALL("All Certificates","All type of certificates");
		
		private String description;
		private String tooltip;
		
		CERT_TYPE(String description, String tooltip) {
			this.description = description;
			this.tooltip = tooltip;
		}

		public String getDescription() {
			return description;
		}

		public String getTooltip() {
			return tooltip;
		}
	};

	/**
	 * The same ordinal-equals-combo-index rule applies here; reordering the constants changes
	 * which filter each combo entry selects.
	 */
	private enum CERT_STATUS {
		ACTIVE("Active", "Displays certificates which have not expired or been revoked"), 
		EXPIRED("Expired", "Displays certificates which have expired"),
		REVOKED("Revoked", "Displays certificates that have been revoked"), 
		ALL("All", "Displays every certificate that has been issued");
	
		private String description;
		private String tooltip;
		
		CERT_STATUS(String description, String tooltip) {
			this.description = description;
			this.tooltip = tooltip;
		}

		public String getDescription() {
			return description;
		}

		public String getTooltip() {
			return tooltip;
		}
	}

	private CERT_TYPE currentCertType = CERT_TYPE.ALL;

	private CERT_STATUS currentCertStatusType = CERT_STATUS.ALL;

	public CE_Certificates(Composite parent, CACompSelectionListener listener) {

		super(parent, listener);
		setLayout(new GridLayout());

		Composite certlistCoposite = new Composite(this, SWT.NONE);
		certlistCoposite.setLayout(new GridLayout(4, false));
		certlistCoposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		Label lcs = new VLabel(certlistCoposite, SWT.NONE);
		lcs.setText("Certificate Status");

		final Combo certStatusCombo = new Combo(certlistCoposite, SWT.READ_ONLY);

		certStatusCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
				false));

		for (CERT_STATUS cst : CERT_STATUS.values()) {
			certStatusCombo.add(cst.getDescription());
		}

		// The default ALL is ordinal 3, so the fourth entry, "All", is preselected.
		certStatusCombo.select(currentCertStatusType.ordinal());
		certStatusCombo.setToolTipText(currentCertStatusType.getTooltip());

		certStatusCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// For example, picking "Expired" gives index 1, which maps to EXPIRED; the tooltip
				// and the list then follow that choice.
				currentCertStatusType = CERT_STATUS.values()[certStatusCombo
						.getSelectionIndex()];
				certStatusCombo.setToolTipText(currentCertStatusType.getTooltip());
				updateView();
			}
		});

		Label lct = new VLabel(certlistCoposite, SWT.NONE);
		lct.setText("Certificate Type");

		final Combo certTypeCombo = new Combo(certlistCoposite, SWT.READ_ONLY);
		certTypeCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
				false));
		// Here the tooltip is set before the items are added, unlike the status combo; the order
		// has no effect on the result.
		certTypeCombo.setToolTipText(currentCertType.getTooltip());
		for (CERT_TYPE ct : CERT_TYPE.values()) {
			certTypeCombo.add(ct.getDescription());
		}

		certTypeCombo.select(currentCertType.ordinal());
		certTypeCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				currentCertType = CERT_TYPE.values()[certTypeCombo
						.getSelectionIndex()];
				certTypeCombo.setToolTipText(currentCertType.getTooltip());
				updateView();
			}
		});

		certListBrowser = new CACertificateListBrowser(certlistCoposite,
				SWT.BORDER | SWT.READ_ONLY);
		// Spans all four grid columns, so the list sits below both label-and-combo pairs.
		certListBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 4, 1));

		ModifyListener mlst = new ModifyListener() {

			public void modifyText(ModifyEvent arg0) {
				notifyListener();
			}

		};
		certListBrowser.addModifyListener(mlst);
	}

	/**
	 * For a null CA only the list is cleared; the ca field is not reassigned.
	 */
	public void updateComponent(SodiumCA sca) {
		if (sca == null) {
			certListBrowser.clearCertificateList(true);
			return;
		}
		this.ca = sca;
		certListBrowser.clearCertificateList(true);
		updateView();
	}

	private void showRevokedCerts() {
		if (ca != null) {
			certListBrowser.clearCertificateList(false);
			List<SSLCertificate> revokedCerts = computeCertificateList(ca
					.getRevokedCertificates());
			certListBrowser.addCertificates(revokedCerts, true);
		}
	}

	private void showExpiredCerts() {
		if (ca != null) {
			certListBrowser.clearCertificateList(false);
			List<SSLCertificate> expiredCerts = computeCertificateList(getAllExpiredCerts());
			certListBrowser.addCertificates(expiredCerts, true);
		}
	}

	private List<SSLCertificate> getAllExpiredCerts() {
		// checkValidity tests against the current time; only certificates throwing
		// CertificateExpiredException are collected, so not-yet-valid ones are left out of this
		// list.
		List<SSLCertificate> expiredCerts = new ArrayList<SSLCertificate>();
		for (SSLCertificate sslc : ca.getIssuedCertificates()) {
			try {
				sslc.checkValidity();
			} catch (CertificateExpiredException e) {
				expiredCerts.add(sslc);
			} catch (CertificateNotYetValidException e) {

			}
		}
		return expiredCerts;
	}

	private void showNotRevokedCerts() {
		if (ca != null) {
			certListBrowser.clearCertificateList(false);
			List<SSLCertificate> notRevokedCerts = computeCertificateList(ca
					.getActiveCertificates());
			certListBrowser.addCertificates(notRevokedCerts, true);
		}
	}

	private List<SSLCertificate> computeCertificateList(Collection<SSLCertificate> sslCerts) {
		// Keeps the input order. For example, with type EE and three certificates of which one is
		// a CA, the two non-CA certificates are returned.
		List<SSLCertificate> filteredCerts = new ArrayList<SSLCertificate>();
		for (SSLCertificate cert : sslCerts) {
			if (currentCertType == CERT_TYPE.CA) {
				if(cert.isCA()) {
					filteredCerts.add(cert);
				}
			} else if (currentCertType == CERT_TYPE.EE) {
				if(!cert.isCA()) {
					filteredCerts.add(cert);
				}
			} else {
				filteredCerts.add(cert);
			}
		}
		return filteredCerts;
	}

	private void showAllCerts() {
		if (ca != null) {
			certListBrowser.clearCertificateList(false);
			List<SSLCertificate> sslCertLst = computeCertificateList(ca
					.getIssuedCertificates());
			certListBrowser.addCertificates(sslCertLst, true);

		}
	}

	private void updateView() {
		// nothing to show until a CA has been set
		if (ca == null) {
			return;
		}
		// The revocation info is passed in before every refill, whichever status filter is active.
		certListBrowser.updateRevokedList(ca.getRevocationInfo());
		if (currentCertStatusType == CERT_STATUS.ACTIVE) {
			showNotRevokedCerts();
		} else if (currentCertStatusType == CERT_STATUS.REVOKED) {
			showRevokedCerts();
		} else if (currentCertStatusType == CERT_STATUS.EXPIRED) {
			showExpiredCerts();
		} else {
			showAllCerts();
		}
	}

	public void viewComponent() {
		certListBrowser.showSelectedCert();
	}

	public Object getSelected() {
		return certListBrowser.getSelectedCert();
	}

	public void setMenu(Menu menu) {
		certListBrowser.setMenu(menu);
	}
}
