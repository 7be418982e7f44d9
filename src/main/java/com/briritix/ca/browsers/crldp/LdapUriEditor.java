/*
 * Builds an ldap URI naming where a CRL is held, from a host, a port, an entry DN and one or more
 * attribute types, each attribute suffixed with ";binary". Each input's listener updates a field
 * and notifies, and getSubjectAltName assembles the URI from those fields on each call.
 * setSubjectAltName works the other way: it resets every field, parses the URI back into the
 * controls, and keeps the update listener and the attribute buttons' selection listeners detached
 * until its finally block. allowMultipleAttrs chooses check buttons joined by commas over radio
 * buttons with a single attribute.
 */
package com.briritix.ca.browsers.crldp;

import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.bouncycastle.asn1.x509.GeneralName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Editor for specifying the information used in order 
 * to construct an LDAP URI for obtaining the CRL.
 */
public class LdapUriEditor extends BaseDistPointTypeEditor {

	/**
	 * Appended to every attribute name written into the URI query.
	 */
	private static final String BIN_ATTR_STRING_ID = ";binary";

	/**
	 * While this is null, getSubjectAltName returns null.
	 */
	protected SubjectAltName crlEntryDnName;
	
	/**
	 * A HashMap, so looping over it visits attribute types in no defined order. That order decides
	 * the order of comma-joined attributes.
	 */
	private Map<AttributeType, Button> attrTypeToBtnMap = new HashMap<AttributeType,Button>();

	/**
	 * The host is null when blank, and the port is -1 when empty or unparsable. java.net.URI
	 * treats those as no host and no port.
	 */
	protected String host;
	protected int port;
	
	/* GUI Controls */
	
	private DNEditor ldapCrlEntryComposite;

	/**
	 * This becomes the URI query. When it is null or empty, no URI is built.
	 */
	protected String crlAttrName;	
	private Text ldapHostTxt;
	private Text ldapPortTxt;

	/**
	 * Reselected whenever a null name is loaded.
	 */
	private AttributeType firstAttributeTypeInList;
	
	/**
	 * When false, only one attribute reaches the query even if several match.
	 */
	private boolean allowMultipleAttrs;
	
	public LdapUriEditor(Composite parent, int style, String distPointNameToolTip, String attributeToolTip) {
		this(parent, style, distPointNameToolTip, attributeToolTip, /*readOnly*/false); 
	}
	
	public LdapUriEditor(Composite parent, int style, String distPointNameToolTip, String attributeToolTip, boolean readOnly) {
		// Defaults to a single choice between the two standard CRL and ARL attributes.
		this(parent, style, distPointNameToolTip, attributeToolTip, readOnly, /*allowMultipleAttrs*/false, 
			DSAttrType.certificateRevocationList, DSAttrType.authorityRevocationList);
	}
	
	/**
	 * attrTypes must hold at least one type, since the first element is read unguarded below.
	 */
	public LdapUriEditor(
			Composite parent, 
			int style, 
			String distPointNameToolTip,
			String attributeToolTip,
			boolean readOnly,
			boolean allowMultipleAttrs,
			AttributeType...attrTypes ) {
		
		super(parent, style);
		
		this.allowMultipleAttrs = allowMultipleAttrs;
		
		setLayout(new GridLayout(/*columns*/2, /*equalWidth*/false));

		// Read-only makes the text fields non-editable. The attribute buttons are disabled
		// separately further down.
		int textStyles = SWT.BORDER;
		if (readOnly) {
			textStyles |= SWT.READ_ONLY;
		}
		
		/* Host */
		
		VLabel label = new VLabel(this, SWT.NONE);
		label.setText("Host");
		
		ldapHostTxt = new Text(this, textStyles);
		ldapHostTxt.setToolTipText("LDAP server host name");
		ldapHostTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ldapHostTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				
				// Whitespace-only input counts as no host.
				host = null;
				String textInput = ldapHostTxt.getText();
				if (BriritixUtil.hasNonWhiteSpaceContents(textInput)) {
					host = textInput;
				}
				
				notifyListener();
			}
		});
		
		/* Port */
		
		new VLabel(this, SWT.NONE).setText("Port");
		
		ldapPortTxt = new Text(this, textStyles);
		ldapPortTxt.setToolTipText("LDAP server port number");
		ldapPortTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ldapPortTxt.addVerifyListener(new DecimalVerifyListener(1, 0xFFFF));
		ldapPortTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				
				// Empty or non-numeric input resets the port to -1, which drops the port from the
				// URI.
				port = -1;
				String textInput = ldapPortTxt.getText();
				
				if (BriritixUtil.hasNonWhiteSpaceContents(textInput)) {
					try {
						port = Integer.parseInt(textInput);
					} catch (NumberFormatException nfe) {
						/* Ignore */
						port = -1;
					}
				
				}
				
				notifyListener();
			}
		});

		/* Align this editor with the label in the parent component. */
				
		/* Label for Entry DN */
		
		final String entryDNLabel = "Entry DN";
		
		/* DN composite */
		
		ldapCrlEntryComposite = new DNEditor(this, /*style*/SWT.NONE, entryDNLabel, distPointNameToolTip, readOnly);
		ldapCrlEntryComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		ldapCrlEntryComposite.setUpdateListener(new UpdateListener(){
			@Override
			public void updated(boolean dataIsValid) {
				
				// Changes in the DN editor are mirrored into crlEntryDnName before notifying.
				crlEntryDnName = ldapCrlEntryComposite.getSubjectAltName();
				notifyListener();
			
			}});

		GridData hostLabelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);

		/* 
		 * Set the minimum width and width hint of the host label; this column is not
		 * granted more width since it does not have horizontal grab.  
		 */
		
		int hostWidth = entryDNLabel.length()  + 4; // give it a few width chars to spare
		hostLabelGridData.minimumWidth = SWTUtil.convertWidthInCharsToPixels(label, hostWidth);
		hostLabelGridData.widthHint = SWTUtil.convertWidthInCharsToPixels(label, hostWidth);
		
		/* Align this label with the one inside the DNEditor */
		
		label.setLayoutData(hostLabelGridData);
		
		Group attrGroup = new Group(this, SWT.NONE);
		attrGroup.setLayout(new GridLayout());
		attrGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		attrGroup.setText("Attribute" + (allowMultipleAttrs ? "s" : ""));
		
		for (AttributeType attributeType : attrTypes) {
		
			// Radio buttons give single selection, and check buttons allow several attributes.
			Button button = new Button(attrGroup, allowMultipleAttrs ? SWT.CHECK : SWT.RADIO);
			button.setText(attributeType.getAttributeTypeName());
			button.setToolTipText(attributeToolTip);
			
			SelectionAdapter selectionAdapter = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					attributeTypeButtonSelected();
					notifyListener();
				}
			};
			button.addSelectionListener(selectionAdapter);
			// The adapter is kept in the button's data so setSubjectAltName can detach and
			// reattach exactly this listener.
			button.setData(selectionAdapter);

			/* Disable button if read only */
			button.setEnabled(!readOnly);
			
			attrTypeToBtnMap.put(attributeType, button);
		}

		// Preselects the first type and seeds crlAttrName with that type's name plus ";binary".
		firstAttributeTypeInList = attrTypes[0];
		/* Select first attribute button in the list */
		attrTypeToBtnMap.get(firstAttributeTypeInList).setSelection(true);
		this.crlAttrName = firstAttributeTypeInList.getAttributeTypeName() + BIN_ATTR_STRING_ID;

		showErrorColors();
		
	}
	
	@Override
	public SubjectAltName getSubjectAltName() {
		
		// Both a DN and at least one attribute are required.
		if (crlEntryDnName == null || crlAttrName == null || crlAttrName.isEmpty()) {
			return null;
		}
		
		URI newUri = null;
		try {
			newUri = new URI(
					"ldap",
					/*userInfo*/null,
					host,
					port,
					"/" + crlEntryDnName.getStringValue(),
					crlAttrName,
					/*fragment*/null);
			
		} catch (URISyntaxException use) {
			/* Ignore */
			return null;
		}
		
		GeneralName newGeneralName = new GeneralName(GeneralName.uniformResourceIdentifier, newUri.toString());
		return new SubjectAltName(newGeneralName);
	}

	@Override
	public void setSubjectAltName(SubjectAltName subjectAltName) {
		// The listener is detached so loading does not notify. The finally block restores it and
		// the buttons' selection listeners even if parsing throws.
		UpdateListener tmpUpdListener = setUpdateListener(null);
		
		try {
			
			// Every field is reset first, so a value that fails to parse leaves nothing over from
			// the previous one.
			this.host = null;
			this.port = -1;
			this.crlAttrName = "";
			this.crlEntryDnName = null;
	
			ldapCrlEntryComposite.setSubjectAltName(null);

			ldapHostTxt.setText("");
			ldapPortTxt.setText("");
			
			for (AttributeType attributeType : attrTypeToBtnMap.keySet()) {
				Button button = attrTypeToBtnMap.get(attributeType);
				button.removeSelectionListener((SelectionAdapter)button.getData());
				button.setSelection(false);
			}
			
			// A null name restores the constructor's defaults.
			if (subjectAltName == null) {
				attrTypeToBtnMap.get(firstAttributeTypeInList).setSelection(true);
				this.crlAttrName = firstAttributeTypeInList.getAttributeTypeName() + BIN_ATTR_STRING_ID;
				showErrorColors();
				return;
			}
			
			String uriStr = subjectAltName.getStringValue();
			try {
				
				URI ldapUri = new URI(uriStr);
				// A non-ldap scheme or an unparsable string leaves crlAttrName empty with no
				// attribute selected, so getSubjectAltName returns null.
				if ("ldap".equals(ldapUri.getScheme())) {
				
					host = ldapUri.getHost();
					if (BriritixUtil.hasNonWhiteSpaceContents(host)) {
						ldapHostTxt.setText(host);
					}
					
					// getPort gives -1 when the URI has no port, and the port field then stays
					// blank.
					port = ldapUri.getPort();
					if (port != -1) {
						ldapPortTxt.setText(String.valueOf(port));
					}
					
					// getPath returns the decoded path, and the leading slash is dropped, for
					// example "/CN=X" becomes "CN=X".
					String uriPath = ldapUri.getPath();
					if (BriritixUtil.hasNonWhiteSpaceContents(uriPath) && uriPath.startsWith("/")) {
						uriPath = uriPath.substring(1);
					}
					
					// getPath is null for opaque URIs. A path that is not a valid directory name
					// leaves crlEntryDnName null.
					if (uriPath != null) {
						try {
							crlEntryDnName = new SubjectAltName(SubjectAltNameType.DIRECTORY_NAME, uriPath);
							ldapCrlEntryComposite.setSubjectAltName(crlEntryDnName);
						} catch (SubjectAltNameException sane) {
							/* Ignore */
						}
					}

					if (ldapUri.getQuery() != null) {
						// A query such as "a;binary,b;binary" selects the buttons for a and b.
						selectAttrTypeButtons(ldapUri.getQuery());
					}
					
					// Rebuilds crlAttrName from whichever buttons ended up selected. It becomes
					// empty if none matched.
					attributeTypeButtonSelected();
				}
				
			} catch (URISyntaxException use) {
				/* Ignore */
			}
			
			showErrorColors();
			
		} finally {
			
			for (AttributeType attributeType : attrTypeToBtnMap.keySet()) {
				Button button = attrTypeToBtnMap.get(attributeType);
				button.addSelectionListener((SelectionAdapter)button.getData());
			}
			
			setUpdateListener(tmpUpdListener);
		}
	}
	
	/**
	 * Splits the query on commas and looks up the part of each token before ";" as an attribute
	 * type. Unknown or malformed types are skipped. In single mode it stops at the first match.
	 */
	private void selectAttrTypeButtons(String attrString) {
		
		StringTokenizer tokenizer = new StringTokenizer(attrString, ",");
		while (tokenizer.hasMoreTokens()) {

			String tknStr = tokenizer.nextToken();
			String[] tknStrSplit = tknStr.split(";");
			// A token made only of ";" splits into an empty array, which this guard skips.
			if (tknStrSplit.length <= 0) {
				continue;
			}
			
			try {
				AttributeType oid = new AttributeType(tknStrSplit[0]);
				Button currBtn = attrTypeToBtnMap.get(oid);
				if (currBtn == null) {
					continue;
				}
				currBtn.setSelection(true);
				
				if (allowMultipleAttrs == false) {
					/* Return now and ignore everything else */
					return;
				}
				
			} catch (BadAttributeTypeException bate) {
				continue;
			}
		}
		
	}
	
	/**
	 * Rebuilds crlAttrName from the selected buttons, each name followed by ";binary" and joined
	 * with commas. In single mode only the first selected button met is used. No selection leaves
	 * it empty.
	 */
	private void attributeTypeButtonSelected() {
		
		crlAttrName = "";
		for (AttributeType attributeType : attrTypeToBtnMap.keySet()) {
			Button button = attrTypeToBtnMap.get(attributeType);
			if (!button.getSelection()) {
				continue;
			}
			
			if (crlAttrName.length() > 0) {
				crlAttrName = crlAttrName + ",";
			}
			crlAttrName = crlAttrName + attributeType.getAttributeTypeName() + BIN_ATTR_STRING_ID;
			
			if (!allowMultipleAttrs) {
				/* If this editor only supports single attributes, return now */
				return;
			}
		}
	}
}
