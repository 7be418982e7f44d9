/*
 * Lists the CA's own parts in one list: the private key, CA certificate, CRL, CSR, CRL
 * distribution point and authority information access. It opens a matching viewer dialog for the
 * selected part. updateComponent rebuilds the list from a SodiumCA, and the text-and-image
 * provider picks the icon and label by runtime type. A double-click calls viewComponent, and
 * selection changes are forwarded through notifyListener.
 */
package com.briritix.ca.editors;

import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.browsers.crldp.DistributionPointViewerDialog;
import com.briritix.ca.dialogs.AccessDescriptionDialog;
import com.briritix.ca.gui.CACompSelectionListener;
import com.briritix.ca.gui.CAImages;
import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.x509gui.dialogs.ShowCRLDialog;
import com.briritix.x509gui.dialogs.ShowCertRequestDialog;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;
import com.briritix.x509gui.dialogs.ShowKeyDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CE_CAComponents extends CAEditor {

	/**
	 * Holds raw objects of mixed types; both the provider and viewComponent dispatch on
	 * instanceof, so a new part type needs a branch in each.
	 */
	private ListBrowser caComponentsBrowser;

	public CE_CAComponents(Composite parent, CACompSelectionListener comListener) {
		super(parent, comListener);
		setLayout(new GridLayout());
		Composite handlerPart = new Composite(this, SWT.NONE);
		handlerPart.setLayout(new GridLayout());
		handlerPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		caComponentsBrowser = new ListBrowser(handlerPart, SWT.BORDER);

		caComponentsBrowser
				.setTextAndImageProvider(new ListBrowser.TextAndImageProvider() {

					// Types without a branch get a null image; the authority information access
					// entry reuses the distribution point icon.
					public Image getImage(Object linput, int index) {
						if (linput instanceof SSLCertificate) {
							return CAImages.certIcon;
						}

						if (linput instanceof SSLKey) {
							return CAImages.keyIcon;
						}

						if (linput instanceof CertificateRevocationList) {
							return CAImages.crlIcon;
						}

						if (linput instanceof CertificateRequest) {
							return CAImages.csrIcon;
						}
						if (linput instanceof DistributionPoint) {
							return CAImages.crldpIcon;
						}
						if (linput instanceof AuthorityInformationAccess) {
							return CAImages.crldpIcon;
						}

						return null;
					}

					public String getText(Object linput, int index) {
						if (linput == null) {
							return null;
						}

						// Bouncy Castle ASN.1 objects get a fixed label here instead of their
						// toString form.
						if (linput instanceof DistributionPoint) {
							return "CRL Distribution point";
						}
						if (linput instanceof AuthorityInformationAccess) {
							return "Access Description List";
						}
						// Certificates, keys, CRLs, CSRs and any other type show their own toString.
						return linput.toString();
					}

				});
		caComponentsBrowser.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				viewComponent();
			}
		});

		ISelectionChangedListener selListener = new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				notifyListener();
			}

		};
		caComponentsBrowser.addSelectionChangedListener(selListener);
		caComponentsBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
	}

	/**
	 * The list is cleared and refilled in a fixed order: key, certificate, CRL, CSR, distribution
	 * point, then AIA. Absent parts are skipped, so a CA with only a key and a certificate shows
	 * two rows. sodiumca is dereferenced directly and must not be null.
	 */
	public void updateComponent(SodiumCA sodiumca) {
		caComponentsBrowser.clearAll();
		if (sodiumca.getCAPrivateKey() != null) {
			caComponentsBrowser.addItemWithoutSorting(sodiumca
					.getCAPrivateKey());
		}
		if (sodiumca.getCACertificate() != null) {
			caComponentsBrowser.addItemWithoutSorting(sodiumca
					.getCACertificate());
		}
		if (sodiumca.getCRL() != null) {
			caComponentsBrowser.addItemWithoutSorting(sodiumca.getCRL());
		}
		if (sodiumca.getCSR() != null) {
			caComponentsBrowser.addItemWithoutSorting(sodiumca.getCSR());
		}
		if (sodiumca.getCrlDp() != null) {
			caComponentsBrowser.addItemWithoutSorting(sodiumca.getCrlDp());
		}
		// An AIA is built from the CA's access description list; when CAUtils returns null, no row
		// is added.
		AuthorityInformationAccess aia = CAUtils
				.createAiaFromAccessDescList(sodiumca.getAccessDescriptionList());
		if (aia != null) {
			caComponentsBrowser.addItemWithoutSorting(aia);
		}
	}

	public void viewComponent() {
		// With no selection this is null, which fails every instanceof test, so nothing opens.
		Object selected = caComponentsBrowser.getSelected();

		if (selected instanceof SSLCertificate) {
			new ShowCertificateDialog(getShell(), (SSLCertificate) selected,
					"CA Certificate").open();
		}
		if (selected instanceof SSLKey) {
			new ShowKeyDialog(getShell(), (SSLKey) selected, "CA Private Key")
					.open();
		}
		if (selected instanceof CertificateRevocationList) {
			new ShowCRLDialog(getShell(),
					(CertificateRevocationList) selected, "CRL").open();
		}

		if (selected instanceof CertificateRequest) {
			new ShowCertRequestDialog(getShell(), "CSR for the CA",
					(CertificateRequest) selected).open();
		}
		if (selected instanceof DistributionPoint) {
			new DistributionPointViewerDialog(getShell(), (DistributionPoint) selected).open();
		}
		if (selected instanceof AuthorityInformationAccess) {
			AuthorityInformationAccess aia = (AuthorityInformationAccess) selected;
			// An AIA with a null or empty description array opens no dialog. Otherwise the array
			// is copied into a fresh ArrayList before it is handed to the dialog.
			if (aia.getAccessDescriptions() != null
					&& aia.getAccessDescriptions().length != 0) {
				List<AccessDescription> accessDescList = new ArrayList<AccessDescription>();
				accessDescList.addAll(Arrays.asList(aia
						.getAccessDescriptions()));
				new AccessDescriptionDialog(getShell(), accessDescList, true)
						.open();
			}
		}
	}

	public Object getSelected() {
		return caComponentsBrowser.getSelected();
	}

}
