package com.briritix.ca.wizards;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import java.util.Iterator;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * This page displays the CA Certificates present in the
 * DirectoryEntry of the Target , so that user can select one for which
 * cross certificate will be generated.
 * Upon selection here, this Page will check further whether we issued
 * this certificate ourselves or not. If another CA's cert is selected,
 * then this page is declared completed.
 *
 */
public class SelectCertFromEntryWizPage extends SodiumCAWizPage {

	/**
	 * Reference to name of the page
	 */
	public static final String pageName=SelectCertFromEntryWizPage.class.getSimpleName();
	
	/**
	 * Reference to target Entry
	 */
	private Entry caEntry;
	/**
	 * Reference to selected certificate
	 */
	private SSLCertificate selectedCert=null;
	/**
	 * 
	 * @param caEntry the target Entry
	 */
	protected SelectCertFromEntryWizPage(Entry caEntry) {
		super(pageName);
		setTitle("Certificate for getting Public Key");
		setDescription("Select the certificate to get public key for generating Cross Certificate");
		this.caEntry=caEntry;
	}

	/**
	 * A StackLayout shows exactly one view. This is a single certificate when the entry holds one
	 * parseable certificate, otherwise a list, or an empty composite when the entry has no
	 * caCertificate attribute.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite c=new Composite(parent, SWT.NONE);
		StackLayout topLayout=new StackLayout();
		c.setLayout(topLayout);
		setControl(c);
		final BriritixCertificateBrowser singleCertBrowser=new BriritixCertificateBrowser(c, SWT.NONE, true, true);
		singleCertBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite listMainC=new Composite(c, SWT.NONE);
		listMainC.setLayout(new GridLayout(2, false));
		listMainC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		final ListBrowser certListBrowser=new ListBrowser(listMainC, SWT.NONE);
		certListBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		final Button viewButton=new Button(listMainC, SWT.PUSH);
		viewButton.setText("View Certificate");
		viewButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		viewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedCert=(SSLCertificate) certListBrowser.getSelected();
				// display certificate in detail
				new ShowCertificateDialog(getShell(), selectedCert).open();
			}
		});
		// Off until a certificate is selected in the list (see the selection listener below).
		viewButton.setEnabled(false);
		// With a null entry no top control is set, and the page stays incomplete because nothing
		// is selected.
		if (caEntry!=null) {
			try {
				Attribute caCertAttr=caEntry.getAttribute(DSAttrType.caCertificate);
				// A single value is preselected, so the page can be complete at once without the
				// user picking anything.
				if (caCertAttr.getValueCount()==1) {
					// if only one cert is present ,then display in the SingCertBrowser
					try {
						SSLCertificate sslC=new SSLCertificate(caCertAttr.getValue(0).getBer());
						singleCertBrowser.setCertificate(sslC);
						selectedCert=sslC;
						topLayout.topControl=singleCertBrowser;
						c.layout();
						setPageComplete(isPageComplete());
						// Returning here means the list listeners are never attached, since the
						// list is not shown.
						return;
					} catch (CryptoException e) {
						// ok ... this is not a valid certificate. display ListBrowser only
						singleCertBrowser.setCertificate(null);
					}
					
				}
				// else display in List Browser
				for (Iterator it=caCertAttr.iterator(); it.hasNext();) {
					// Values that do not parse as certificates are left out, so the list may be
					// empty. A single unparseable value ends up here too and yields an empty list.
					AttributeValue val=(AttributeValue) it.next();
					try {
						certListBrowser.addItem(new SSLCertificate(val.getBer()));
					} catch (CryptoException e) {
						// ignore
						
					}
				}
				topLayout.topControl=listMainC;
				c.layout();
				certListBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						selectedCert=(SSLCertificate)certListBrowser.getSelected();
						// View is disabled while nothing is selected, because the dialog needs a
						// certificate to show.
						viewButton.setEnabled(selectedCert!=null);
						setPageComplete(isPageComplete());
					}
				});
				certListBrowser.addDoubleClickListener(new IDoubleClickListener() {
					@Override
					public void doubleClick(DoubleClickEvent event) {
						selectedCert=(SSLCertificate)certListBrowser.getSelected();
						// display certificate in detail
						new ShowCertificateDialog(getShell(), selectedCert).open();
					}
				});
			} catch (NoSuchAttributeException e1) {
				// No caCertificate attribute means selectedCert stays null, so the page cannot
				// complete.
				Composite noCertC=new Composite(c, SWT.NONE);
				noCertC.setLayout(new GridLayout());
				noCertC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				VLabel noCertLabel=new VLabel(noCertC, SWT.WRAP);
				noCertLabel.setText("< No Certificates Present>");
				setPageComplete(isPageComplete());
				setDescription("No CA Certificates found in the Entry");
				topLayout.topControl=noCertC;
				c.layout();
			}
		}
	}
	
	public SSLCertificate getSelectedCert() {
		return selectedCert;
	}
	
	@Override
	public boolean isPageComplete() {
		boolean completed=false;
		if (selectedCert!=null) {
			// check whether this certificate is issued by us or not ? if issued by us then there is no use of
			// creating cross certificate
			completed=!getParentWizard().sodiumCa.isCertIssuedByMe(selectedCert);
			if (!completed) {
				// we have issued this certificate ... So cannot be used for getting public key
				setDescription("This certificate cannot be used for issuing cross certificate as this represents a subordinate CA certificate");
			} else {
				setDescription("Generate a cross certificate for \""+selectedCert.getSubjectDN()+"\"");
			}
		}
		return completed;
		
	}

	

}
