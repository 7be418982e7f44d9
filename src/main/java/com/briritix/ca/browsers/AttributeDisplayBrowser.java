/*
 * Renders directory attribute values as SWT widgets inside a vertically scrolling grid with two
 * columns. Each public display call appends widgets to one shared content composite. Plain values
 * become rows through Enum_COMPONENT.populateBrowser. Certificate and CRL values become tabs in a
 * tab folder kept per attribute name. Cross-certificate pairs go into one shared pair list, and
 * selecting a pair switches a stacked panel of action buttons. No method here removes widgets, so
 * repeated calls keep adding below earlier output.
 */
package com.briritix.ca.browsers;

import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.FieldCheckers;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.dialogs.ShowCertPairDialog;
import com.briritix.x509gui.widgets.CertificatePairListBrowser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class AttributeDisplayBrowser extends org.eclipse.swt.widgets.Composite {


	/**
	 * Scrolled content that every display method adds to; it is laid out in gridCols columns.
	 */
	private Composite attrDisplayComp;
	
	private static Image warnIcon = Icon.get("common/warning_triangle_16.png");

	/**
	 * Widgets that must take a full row span this many columns.
	 */
	private int gridCols = 2;
	
	/**
	 * One tab folder per attribute name, so several values of the same certificate or CRL
	 * attribute become tabs of a single folder.
	 */
	private Map<String, TabFolder> tabMap = new LinkedHashMap<String, TabFolder>();
	/**
	 * Details composite for each successfully decoded pair; doSelectionChangedCertPair looks it up
	 * by the pair returned from cpairBrowser.getSelected().
	 */
	private Map<CertificatePair, Composite> crossCertCompMap = new LinkedHashMap<CertificatePair, Composite>();
	
	/**
	 * Created on the first cross-certificate value and created again if it has been disposed;
	 * later pairs are added to the same browser.
	 */
	private CertificatePairListBrowser cpairBrowser;
	private Composite cpairButtonStackComposite;
	/**
	 * Shows only topControl, so exactly one pair's details composite is visible at a time.
	 */
	private StackLayout cPairStackLayout = new StackLayout();

	public AttributeDisplayBrowser(Composite parent, int style) {
		super(parent, style);
		
		setLayout(new GridLayout());
		final ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrolledComposite.setLayout(new GridLayout());
		// With both expand flags set, the content fills the viewport whenever the viewport is
		// larger than the minimum size.
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		attrDisplayComp = new Composite(scrolledComposite, SWT.NONE);
		attrDisplayComp.setLayout(new GridLayout(gridCols, false));
		attrDisplayComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		scrolledComposite.setContent(attrDisplayComp);
		// On resize, the content is laid out at the client width minus the scrollbar width, and
		// the minimum size is recomputed at that width so the height includes wrapped text; for
		// example, a client width of 500 and a scrollbar of 17 give a layout width of 483.
		scrolledComposite.addControlListener(new ControlAdapter() {
		    public void controlResized(ControlEvent e) {
		      Rectangle r = scrolledComposite.getClientArea();
		      int scrollWidth = scrolledComposite.getVerticalBar().getSize().x;
		      GridData attrDisplayCompGridData = (GridData) attrDisplayComp.getLayoutData();
		      attrDisplayCompGridData.widthHint = r.width- scrollWidth;
		      attrDisplayComp.layout();
		         scrolledComposite.setMinSize(attrDisplayComp.computeSize(r.width - scrollWidth, SWT.DEFAULT));
		    }
		  });
		
	}
	
	/**
	 * Shows each value as a row without lookup by name: PRINTABLE if the attribute type is
	 * printable, otherwise BERBINARY. Only the first row carries the attribute name, and later
	 * rows get an empty label so they line up beneath it.
	 */
	public void displayRawAttribute(Attribute attr) {
		
		Enum_COMPONENT component = Enum_COMPONENT.BERBINARY;
		
		if(attr.getAttributeType().isPrintable()) {
			component = Enum_COMPONENT.PRINTABLE;
		}
		
		String attributeName = attr.getAttributeName();
		
		boolean addLabel = true;
		for(Iterator itr = attr.iterator(); itr.hasNext();) {
			AttributeValue val = (AttributeValue) itr.next();
			
			String labelName = "";
			if(addLabel) {
				labelName = attributeName;
				addLabel = false;
			}
			byte[] data = getBytesBasedOnComponent(val, component);
			component.populateBrowser(attrDisplayComp, data, labelName, null);
			
		}
	
		attrDisplayComp.layout();
	}
	
	/**
	 * Routes each value by the component derived from the attribute name: CERTIFICATE and CRL go
	 * to tabs, CROSS_CERT goes to the shared pair list, and anything else becomes a row. labelName
	 * is used only for plain rows, so only the first of those rows is labelled.
	 */
	public void displayAttribute(PkiDirEntryDisplayArea.PKI_ATTRS pki_attr,  Attribute attr, AdditionalDetailsCreatable details, Entry entry, boolean addTrustedCACertPair) {
		
		String attributeName  = attr.getAttributeName();
		
		Enum_COMPONENT component = Enum_COMPONENT.createComponent(attributeName);
		
		boolean addLabel = true;
		for(Iterator itr = attr.iterator(); itr.hasNext();) {
			AttributeValue val = (AttributeValue) itr.next();
			
			String labelName = "";
			if(addLabel) {
				labelName = attributeName;
				addLabel = false;
			}
			if(component == Enum_COMPONENT.CERTIFICATE || component == Enum_COMPONENT.CRL ) {
				displayAttributeOnTab(pki_attr, attributeName,val, details, entry);
			} else if(component == Enum_COMPONENT.CROSS_CERT) {
				displayCertificatePair(val, details, entry, addTrustedCACertPair);
			}
			else {
				displayAttribute(attributeName, val, labelName);
			}
		}
	}
	
	/**
	 * Adds a bordered box spanning all columns with centred, wrapping text.
	 */
	public void displayInfoLabel(String text) {
		final Composite infoComp = new Composite(attrDisplayComp, SWT.BORDER);
		infoComp.setLayout(new GridLayout());
		infoComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, gridCols, 1));
		

		Label infoLabel = new VLabel(infoComp, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		infoLabel.setText(text);
		infoComp.layout();
	}
	
	/**
	 * Derives the component again from the name and adds one row to the shared grid.
	 */
	private void displayAttribute(String attributeName, AttributeValue val, String labelName) {
		Enum_COMPONENT component = Enum_COMPONENT.createComponent(attributeName);
		byte[] data = getBytesBasedOnComponent(val, component);
		component.populateBrowser(attrDisplayComp, data, labelName, null);
	}
	

	/**
	 * Finds or creates the tab folder for this attribute name, adds a tab for the value and
	 * renames every tab.
	 */
	private void displayAttributeOnTab(PkiDirEntryDisplayArea.PKI_ATTRS pki_attr, String attributeName,AttributeValue val, AdditionalDetailsCreatable details, Entry entry) {
		TabFolder tabFolder;
		if(tabMap.get(attributeName) == null) {
			tabFolder = new TabFolder(attrDisplayComp, SWT.NONE);
			tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, gridCols, 1));
			tabMap.put(attributeName, tabFolder);
		} else {
			tabFolder = tabMap.get(attributeName);
		}
		
		TabItem newTabItem = new TabItem(tabFolder, SWT.NONE);
		int counter = 1;
		// With one tab, it gets the bare description; once a second tab exists, every tab is
		// numbered from 1. For example, with description "Certificate" the tabs become
		// "Certificate1" and "Certificate2".
		for(TabItem tabItem: tabFolder.getItems()) {
			String tabItemTxt = pki_attr.getDescription();
			if(tabFolder.getItemCount() == 1) {
				newTabItem.setText(tabItemTxt);
			} else {
				tabItem.setText(tabItemTxt + counter);
			}
			counter++;
		}
		
		// The page's parent is the tab folder itself, which TabItem.setControl requires.
		Composite comp = new Composite(newTabItem.getParent(), SWT.NONE);
		comp.setLayout(new GridLayout());
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Enum_COMPONENT component = Enum_COMPONENT.createComponent(attributeName);
		
		byte[] data = getBytesBasedOnComponent(val, component);
		
		// Field checkers are supplied only when details exist; they are computed from the raw
		// bytes and the entry.
		component.populateBrowser(comp, data, attributeName, details != null ? details.getCheckers(data, entry) : null);
		
		if(details != null) {
			createAdditionalDetailsOnComp(val.getAttributeType(), details, entry, comp, data);
		}
				
		comp.layout();
		newTabItem.setControl(comp);		
	}

	/**
	 * Always returns a composite, which is empty when displayGroup is false. The cross-certificate
	 * path stacks the returned composite, so each pair still gets its own page. The warning row
	 * appears only inside a displayed group.
	 */
	private Composite createAdditionalDetailsOnComp(AttributeType attrType, AdditionalDetailsCreatable details,Entry entry,Composite parent, byte[] data) {
		
		Composite detailsComp = new Composite(parent, SWT.NONE);
		detailsComp.setLayout(new GridLayout());
		detailsComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		
		String warning = details.warning(data);
		if(details.displayGroup(data)) {
			if(warning != null) {
				Composite warningComp = new Composite(detailsComp, SWT.NONE);
				warningComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				GridLayout warningLayout = new GridLayout(2, false);
				warningComp.setLayout(warningLayout);
				
				Label iconLabel = new VLabel(warningComp, SWT.NONE);
				iconLabel.setImage(warnIcon);
				
				Label attrTypeTabForWarningLabel = new VLabel(warningComp,SWT.WRAP);
				attrTypeTabForWarningLabel.setText(warning);
				attrTypeTabForWarningLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
			Group detailsGroup = new Group(detailsComp, SWT.NONE);
			detailsGroup.setText(details.getTitle());
			List<AttributeButton> listOfAttributeButton = details.createButtons(entry, attrType, data);
			// One column per button keeps all buttons on a single row.
			detailsGroup.setLayout(new GridLayout(listOfAttributeButton.size(), false));
			detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			
			for(AttributeButton attrButton : listOfAttributeButton) {
				
				Button actionButton = new Button(detailsGroup, SWT.PUSH);
				actionButton.setText(attrButton.getText());
				actionButton.setToolTipText(attrButton.getToolTipText());
				actionButton.setEnabled(attrButton.enableDisable());
						
				// Each listener captures its own loop element, so every button runs the action it
				// was created for.
				actionButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						attrButton.doAction();		         
					}
				});
				GridData actionButtonData = new GridData(SWT.FILL, SWT.TOP, false, false);
				actionButtonData.horizontalIndent = 10;
				actionButton.setLayoutData(actionButtonData);
				
				
			}
		}
		
		return detailsComp;
	}
	
	
	/**
	 * Adds one cross-certificate value to the shared pair list, creating the group, browser and
	 * button stack the first time.
	 */
	private void displayCertificatePair(AttributeValue val, AdditionalDetailsCreatable details, Entry entry, boolean addTrustedCACertPair) {
		boolean browserCreated = false;
		if(cpairBrowser == null || cpairBrowser.isDisposed()) {
			
			SSLCertificate caCert = null; 
			
			// The trusted CA certificate is the first caCertificate value of the entry. If the
			// attribute is missing or cannot be decoded, caCert stays null and the browser is
			// built without it.
			if(addTrustedCACertPair) {
				try {
					Attribute caAttr = entry.getAttribute(DSAttrType.caCertificate);
					if(caAttr.getValueCount() > 0) {
						
						AttributeValue attrVal = caAttr.getValue(0);
						caCert = new SSLCertificate(attrVal.getBer());
					}
				} catch (NoSuchAttributeException e1) {
					// nothing to do no caCertificate attribute found
				} catch (CryptoException e) {
					// nothing to do
				}
			}
			
			Group cpairGroup = new Group(attrDisplayComp, SWT.NONE);
			cpairGroup.setText("Cross Certificate Pairs");
			cpairGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, gridCols, 1));
			cpairGroup.setLayout(new GridLayout());
			
			cpairBrowser = new CertificatePairListBrowser(cpairGroup, SWT.NONE, caCert);
			cpairBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, gridCols, 1));
			
			cpairButtonStackComposite = new Composite(cpairGroup, SWT.NONE);
			cpairButtonStackComposite.setLayout(cPairStackLayout);
			cpairButtonStackComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			browserCreated = true;
		}


		byte[] data =  getBytesBasedOnComponent(val, Enum_COMPONENT.CROSS_CERT);
		
        CertificatePair cpair = null;
		try {
			// If decoding fails, the pair is neither listed nor given a details composite.
			cpair = new CertificatePair(data);
			cpairBrowser.addCertificatePair(cpair);
			if(details != null) {
				// The details are placed in the stack rather than the grid; they appear only when
				// this pair is selected.
				Composite comp = createAdditionalDetailsOnComp(val.getAttributeType(), details, entry, cpairButtonStackComposite, data);
				crossCertCompMap.put(cpair, comp);
			}
			
		} catch (CryptoException e) {
			// undecodable pair is skipped
		}
		
		// listeners are registered once per browser, not once per pair
		if(browserCreated) {
			cpairBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					doSelectionChangedCertPair();
				}
			});
			
			cpairBrowser.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent event) {

					// The entry used for the field checkers is the one captured from the call that
					// created the browser.
					CertificatePair cpair = cpairBrowser.getSelected();
			        if  (cpair == null)
			              return;
					FieldCheckers issuedByFieldCheckers = FieldCheckers.createIssuedByFieldCheckers(entry);
					FieldCheckers issuedToFieldCheckers = FieldCheckers.createIssuedToFieldCheckers(entry);
					new ShowCertPairDialog(getShell(), cpair, issuedByFieldCheckers.getFieldCheckers(), issuedToFieldCheckers.getFieldCheckers()).open();
				}
			});
			
			
			cpairBrowser.setDetailsButtonListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					CertificatePair cpair = cpairBrowser.getSelected();
			        if  (cpair == null)
			              return;
					FieldCheckers issuedByFieldCheckers = FieldCheckers.createIssuedByFieldCheckers(entry);
					FieldCheckers issuedToFieldCheckers = FieldCheckers.createIssuedToFieldCheckers(entry);
					new ShowCertPairDialog(getShell(), cpair, issuedByFieldCheckers.getFieldCheckers(), issuedToFieldCheckers.getFieldCheckers()).open();
				}
			});
		}
		
		
		// Lays out the stack again so newly added details composites get their size.
		cpairButtonStackComposite.layout();
	}
	
	/**
	 * Printable values use the string's bytes in the platform default charset. Other values prefer
	 * the binary form and fall back to BER when no binary form exists.
	 */
	private byte[] getBytesBasedOnComponent(AttributeValue val, Enum_COMPONENT component) {
		byte[] data = null;
		if(component == Enum_COMPONENT.PRINTABLE) {
			data = val.getString().getBytes();
		} else if(val.getBinary() == null) {
			data = val.getBer();
		} else {
			data = val.getBinary();
		}
		return data;
	}
	
	/**
	 * An empty override lets this class extend Composite, since SWT's default check rejects
	 * subclasses outside its own packages.
	 */
	protected void checkSubclass() {

	}
	
	/**
	 * Brings the selected pair's details to the top of the stack. A pair without details, or an
	 * empty selection, leaves the current page showing.
	 */
	private void doSelectionChangedCertPair() {
		if (cpairBrowser.getSelected() == null)
	           return;

		Composite sel = crossCertCompMap.get(cpairBrowser.getSelected());
		if (sel != null) {
			cPairStackLayout.topControl = sel;
			sel.getParent().layout();
		}
	}

}
