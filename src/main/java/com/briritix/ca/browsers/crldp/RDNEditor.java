/*
 * Provides a labelled text field for typing a relative distinguished name and keeps a parsed RDN
 * in step with the text. Every edit reparses the field, recolours it and its tooltip, and then
 * calls the single registered UpdateListener. getRDN returns the last parse, which is null when
 * the text is invalid. setRdnStrVal loads a value with the listener detached.
 */
package com.briritix.ca.browsers.crldp;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.RDN;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RDNEditor extends Composite{

	private Text rdnValTxt;
	// Store a parsed representation of the RDN that is typed (null if parsing failed)
	private RDN rdnValue;
	// Tool tip to apply to the rdnValTxt widget
	private String tooltip;
	// Widget listening for RDN changes
	private UpdateListener listener;
	
	public RDNEditor(Composite parent, int style, String labelText, String tooltip) {
		this(parent, style, labelText, tooltip, false);
	}
	
	public RDNEditor(Composite parent, int style, String labelText, String tooltip, boolean isReadOnly) {
		super(parent, style);
	    SWTUtil.setGridLayout(this, 2);
		
		Label dpRDNLbl = new VLabel(this, SWT.NONE);
		dpRDNLbl.setText(labelText);
		GridData rdnLabelGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// Ensure RDN field labels are correctly aligned
		int labelWidth = labelText.length() + 4;
		// Pads the label by four characters, so "CN" gives a six-character width. That width is
		// used as both the minimum and the hint so that stacked editors line up.
		rdnLabelGD.minimumWidth = SWTUtil.convertWidthInCharsToPixels(dpRDNLbl, labelWidth);
		rdnLabelGD.widthHint = SWTUtil.convertWidthInCharsToPixels(dpRDNLbl, labelWidth);
		dpRDNLbl.setLayoutData(rdnLabelGD);
		
		this.tooltip = tooltip;
		int rdnValTxtStyle = SWT.BORDER;
	    if (isReadOnly) {
	      rdnValTxtStyle |= SWT.READ_ONLY;
	    }
		rdnValTxt = new Text(this, rdnValTxtStyle);
		rdnValTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Runs on every change, including setText calls. Blank or whitespace-only text leaves
		// rdnValue null, and so does text the RDN constructor rejects.
		rdnValTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Mark RDN value as potentially invalid
				rdnValue = null;
				String possRDNString = rdnValTxt.getText();
				if(BriritixUtil.hasNonWhiteSpaceContents(possRDNString)) {
					try {
						rdnValue = new RDN(possRDNString);
					} catch(DSAPIException ex) {
						rdnValue = null;
					}
				}
				showErrorColors();
				notifyListener();
			}
		});
		// Runs while rdnValue is still null, so a new, empty editor starts out flagged as invalid.
		showErrorColors();
	}

	/**
	 * Returns the previous listener so a caller can detach it and restore it later. Passing null
	 * removes it.
	 */
	public UpdateListener setUpdateListener(UpdateListener listener) {
		UpdateListener oldListener = this.listener;
		this.listener = listener;
		return oldListener;
	}

	protected void notifyListener() {
		if (listener != null) {
		  listener.updated(true);
		}
	}
	
	public RDN getRDN() {
		return rdnValue;
	}

	public void setRdnStrVal(String rdnString) {
		// The setText calls below still fire the modify listener, which updates rdnValue, but the
		// listener is not called because it is detached. The finally block restores it.
		UpdateListener oldListener = setUpdateListener(null);
		rdnValTxt.setText("");
		try {
			rdnValTxt.setText("");
			rdnValue = null;
			if (rdnString != null) {
				try {
					RDN rdnRes = new RDN(rdnString);
					rdnValue = rdnRes;
					// Shows the parsed RDN's string form rather than the raw input. A rejected
					// string leaves the field empty and rdnValue null.
					rdnValTxt.setText(rdnRes.toString());
				} catch(BadDNException ex) {
					rdnValue = null;
				}
			}
			showErrorColors();
		} finally {
			setUpdateListener(oldListener);
		}
	}
	
	private void showErrorColors() {
		SWTUtil.showErrorColors(rdnValTxt, (rdnValue == null), false);
		if (rdnValue == null) {
			rdnValTxt.setToolTipText("Invalid relative directory name value " + rdnValTxt.getText());
		} else {
			rdnValTxt.setToolTipText(tooltip);
		}
	}

}
