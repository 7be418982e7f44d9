/*
 * Wraps a GenerateCrlComposite in a modal dialog that collects CRL validity dates, a signature
 * algorithm and a subset of the offered optional extensions. The composite's change listener keeps
 * the OK button's enabled state and an extension-to-flag map in step with the user's edits. On OK,
 * buttonPressed copies the dates and the algorithm out before the widgets are disposed, so those
 * getters return null after a cancel.
 */
package com.briritix.ca.dialogs;

import com.briritix.ca.CAUtils;
import com.briritix.ca.CAUtils.OPT_CA_EXTENSIONS;
import com.briritix.ca.browsers.GenerateCrlComposite;
import com.briritix.util.IChangeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class GenerateCRLDialog extends Dialog  {
	/**
	 * All three modality bits are requested; SWT treats them as hints, and the platform may apply
	 * a weaker modality.
	 */
	private static int modal=SWT.PRIMARY_MODAL|SWT.APPLICATION_MODAL|SWT.SYSTEM_MODAL;	
	private String title;
	private Date validFrom;
	private Date validTo;
	private String keyAlgorithm="RSA";
	private String signatureAlgo;
	private GenerateCrlComposite crlComposite;
	/**
	 * Keys are exactly the extensions passed to the constructor, each starting true, so an
	 * extension counts as chosen until a change event records otherwise. EnumMap keeps the keys in
	 * enum declaration order.
	 */
	private Map<OPT_CA_EXTENSIONS, Boolean> extensionsToAddMap=new EnumMap<OPT_CA_EXTENSIONS, Boolean>(OPT_CA_EXTENSIONS.class); 
	
	public GenerateCRLDialog(Shell parentShell,String title,String keyAlgorithm, List<OPT_CA_EXTENSIONS> optExtensionListOffered) {
		super(parentShell);
		setShellStyle(getShellStyle()|modal);
		this.title=title;
		this.keyAlgorithm=keyAlgorithm;
		for(OPT_CA_EXTENSIONS type : optExtensionListOffered){
			extensionsToAddMap.put(type, true);
		}
		
	}
	

	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			validFrom=crlComposite.getValidFrom();
			validTo=crlComposite.getValidTo();
			signatureAlgo=crlComposite.getSignatureAlgorithm();
			
		}
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		crlComposite = new GenerateCrlComposite(composite,SWT.NONE, keyAlgorithm,new ArrayList<OPT_CA_EXTENSIONS> (extensionsToAddMap.keySet()));
		crlComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		crlComposite.setChangeListener(new IChangeListener() {
			
			public void updateOccurred() {
				// getButton returns null while the dialog area is being built, because JFace
				// creates the button bar after createDialogArea; the null check covers change
				// events fired that early.
				Button btn=getButton(IDialogConstants.OK_ID);
				if(btn!=null)
					btn.setEnabled(crlComposite.isValid());
				for(OPT_CA_EXTENSIONS type :	extensionsToAddMap.keySet())
					{
						// Every offered extension is refreshed on each change, so the map always
						// mirrors the composite's latest state rather than only the control that
						// changed.
						extensionsToAddMap.put(type, crlComposite.isExtSelected(type));
					}
			}
		});
		return composite;
	}
	public Date getValidFrom() {
		return validFrom;
	}
	public Date getValidTo() {
		return validTo;
	}
	public String getSignatureAlgorithm()
	{
		return signatureAlgo;
	}


	/**
	 * Returns the offered extensions whose last recorded flag is true, in enum declaration order;
	 * a new list is built on every call.
	 */
	public List<OPT_CA_EXTENSIONS> getListOfExtensionsToAdd() {
		List<OPT_CA_EXTENSIONS> extensionsList= new ArrayList<CAUtils.OPT_CA_EXTENSIONS>();
		for(OPT_CA_EXTENSIONS type : extensionsToAddMap.keySet()){
			if(extensionsToAddMap.get(type)==Boolean.TRUE)
				extensionsList.add(type);
		}
		return extensionsList;
	}

	
}
