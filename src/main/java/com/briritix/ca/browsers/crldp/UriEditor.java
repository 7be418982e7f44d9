/*
 * Provides a text field for a URI of one fixed scheme. The scheme prefix is shown as a label, so
 * only the rest of the URI is typed. Each edit rebuilds dpUri from the prefix plus the text,
 * recolours the field and notifies the update listener. getSubjectAltName turns a valid dpUri into
 * a URI general name. setSubjectAltName loads an existing name back into the field with the
 * listener detached.
 */
package com.briritix.ca.browsers.crldp;

import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.bouncycastle.asn1.x509.GeneralName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UriEditor extends  BaseDistPointTypeEditor  {
	 
	private static final String SCHEME_SUFFIX = "://";
	private Text dpUriTxt;
	// Hold the valid URI 
	protected URI dpUri;
	private URI_TYPE uri_type = URI_TYPE.HTTP;
	private String tooltip;
	
	public enum URI_TYPE {HTTP, HTTPS, FTP};
	
	public UriEditor(Composite parent, int style, URI_TYPE uriType, String tip) {
		this(parent, style, uriType, tip, false);
	}
	
	public UriEditor(Composite parent, int style, URI_TYPE uriType, String tip, boolean readOnly) {
		super(parent, style);
		tooltip = tip;
		setLayout(new GridLayout(2, false));
		uri_type = uriType;

		Label dpUriLbl = new VLabel(this, SWT.NONE);
		dpUriLbl.setText(uri_type.name().toLowerCase() + SCHEME_SUFFIX);
		
		int dpUriTxtStyle = SWT.BORDER;
		if (readOnly) {
			dpUriTxtStyle |= SWT.READ_ONLY;
		}
		dpUriTxt = new Text(this, dpUriTxtStyle);
		dpUriTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dpUriTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Mark URI value as potentially invalid
				dpUri = null;
				String possURIString = dpUriTxt.getText();
				if(BriritixUtil.hasNonWhiteSpaceContents(possURIString)) {
					try {
						dpUri = new URI(uri_type.name().toLowerCase() + SCHEME_SUFFIX + possURIString);
					} catch(URISyntaxException ex) {
					}
				}
				showErrorColors();
				notifyListener();
			}
		});
		showErrorColors();
	}


	@Override
	public SubjectAltName getSubjectAltName() {
		// Null signals an empty or unparsable entry.
		if (dpUri != null) {
			// Construct internal representation of URI type
			GeneralName uriName = new GeneralName(GeneralName.uniformResourceIdentifier, dpUri.toString());
			return new SubjectAltName(uriName);
		} else {
			return null;
		}		
	}

	
	@Override
	public void setSubjectAltName(SubjectAltName altName) {
		// Detached so that loading a name does not report an update. The finally block restores
		// the listener even if a runtime error occurs.
		UpdateListener oldListener = setUpdateListener(null);
		try {
			dpUri = null;
			dpUriTxt.setText("");		
			if (altName != null) {			
				try {
					String nameVal = altName.getStringValue();
					URI parsedURI = new URI(nameVal);
					URI_TYPE scheme = null;
					try {
						// The stored scheme must match one of HTTP, HTTPS or FTP, in any letter
						// case. Any other scheme makes valueOf throw, which leaves the field empty
						// and dpUri null.
						scheme = URI_TYPE.valueOf(parsedURI.getScheme().toUpperCase());						
					} catch(IllegalArgumentException ex) {
						// If this isn't valid type then ignore it by leaving scheme null
						scheme = null;
					}
					// Only accept known types, for the time being
					if (scheme != null) {
						dpUri = parsedURI;						
						if (dpUri != null) {
							String schemeSpecificPart = dpUri.getSchemeSpecificPart();
							if (schemeSpecificPart != null && schemeSpecificPart.startsWith("//")) {
								schemeSpecificPart = schemeSpecificPart.substring(2);
							}
							dpUriTxt.setText(schemeSpecificPart + 
									(dpUri.getFragment() != null ? "#" + dpUri.getFragment() : ""));
						}
					} 
				} catch(URISyntaxException ex) {
				}
			}
			showErrorColors();
		} finally {
			setUpdateListener(oldListener);
		}
	}
	
	@Override
	protected void showErrorColors() {
		SWTUtil.showErrorColors(dpUriTxt, (dpUri == null), false);
		if (dpUri == null) {
			dpUriTxt.setToolTipText("Invalid " + uri_type.name() + " URI value " + dpUriTxt.getText());
		} else {
			// The tip is appended directly to the scheme name, so it needs a leading space.
			dpUriTxt.setToolTipText(uri_type.name() + tooltip);
		}
	}

}
