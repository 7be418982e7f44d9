package com.briritix.ca.browsers;

import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.ObjectClasses;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * <p>
 * The widget which is used to display the directory entry attributes
 * in a PKI and RAw Directory View The PKI View avaialable are as follows:
 * 
 * @see {@link PKI_ATTRS}
 * <ul>
 * <li>User Certificate</li>
 * <li>User Smime Certificate</li>
 * <li>CA Certificate</li>
 * <li>Certificate Revocation List</li>
 * <li>Authority Revocation List</li>
 * <li>Cross Certificate Pair</li>
 * </ul>
 * 
 * </p>
 * <p>
 * The raw view displays all the attributes of a directory entry.
 * </p>
 * 
 */
public class PkiDirEntryDisplayArea extends Composite
{
	public static final String caCertificateAttrName = "cACertificate";
	public static final String crlAttrName = "certificateRevocationList";
	public static final String arlAttrName = "authorityRevocationList";
	public static final String certPairAttrName = "crossCertificatePair";
	public static final String userSmimeCertAttrName = "userSMIMECertificate";
	public static final String userCertAttrName = "userCertificate";

	/**
	 * Resolved once at class load; displayEntry() compares objectClass values to it
	 * case-insensitively.
	 */
	public static String pkiCaOC = ObjectClasses.getAlias("2.5.6.22");;
	public static String pkiUserOc = ObjectClasses.getAlias("2.5.6.21");;

	/**
	 * <p>
	 * The types of view supported by this viewer which are as follows:
	 * <ul>
	 * <li>PKI Viewer</li>
	 * <li>Raw viewer</li>
	 * </ul>
	 * 
	 */
	public enum VIEW_TYPE
	{
		PKI_VIEW("PKI View"),
		RAW_VIEW("Raw View");

		VIEW_TYPE(String description)
		{
			this.description = description;
		}

		String description;

		public String getDescription()
		{
			return description;
		}
	}

	/**
	 * <p>
	 * The list of pki specific attribute which is present in a Certificate
	 * authority or a User entry. Any other attributes which are needed to be
	 * added should have a corresponding entry.
	 * 
	 */
	public static enum PKI_ATTRS
	{
		/**
		 * <li>Present in a User entry.</li>
		 */
		CERT(userCertAttrName, "User Certificate", false),
		/**
		 * <li>Optional attribute</li> <li>Present in a
		 * User entry.</li>
		 */
		SMIME(userSmimeCertAttrName,"S/MIME Certificate", false),
		/**
		 * <li>Mandatory attribute</li>
		 * <li>Present in a CA entry</li>
		 */
		CA_CERT(caCertificateAttrName,"CA Certificate", true),
		/**
		 * <li>Mandatory Attribute</li>
		 * <li>Present in a CA entry.</li>
		 */
		CRL(crlAttrName, "Certificate Revocation List", true),
		/**
		 * <li>Optional attribute</li>
		 * <li>Present in a CA entry</li>
		 */
		ARL(arlAttrName, "Authority Revocation List", true),
		/**
		 * <li>Optional attribute.</li>
		 * <li>Present in a CA entry.</li>
		 */
		CROSS_CERT(certPairAttrName, "Cross Certificate Pair", true);
		/**
		 * Ldap Attribute Type string matching the ones in
		 * <code>{@link DSAttrType}</code>
		 */
		private String attrType;

		/**
		 * Description for this attribute type
		 */
		private String description;

		/**
		 * <ul>
		 * <li>Ture   - Represents a Attribute which exists only in CA entry</li>
		 * <li>False  - Represents a attribute which should exist in User Entry </li> 
		 * </ul>
		 */
		private boolean isPkiCaOnlyAttr;

		/**
		 * isPkiCaOnlyAttr decides for which entries a missing attribute is reported with a "No ...
		 * Present" label.
		 */
		PKI_ATTRS(String attrType, String description, boolean isPkiCaOnlyAttr)
		{
			this.attrType = attrType;
			this.description = description;
			this.isPkiCaOnlyAttr = isPkiCaOnlyAttr;
		}

		public String getAttrType()
		{
			return attrType;
		}

		public String getDescription()
		{
			return description;
		}
	}

	private StackLayout stackLayout;
	private Composite pkiComposite;
	private Composite allAttrComposite;
	private Composite infoComposite;

	/**
	 * Indicates that we are currently displaying an info label, like "< No XXX
	 * present >".
	 */
	private boolean currentlyDisplayingInfo = false;

	/**
	 * Default viewer type is set to PKI View
	 * 
	 */
	private VIEW_TYPE currentViewType = VIEW_TYPE.PKI_VIEW;

	/**
	 * Indicates whether the viewer is created to display a CA certificate or
	 * User certificate.
	 */
	private boolean isForCA = false;
	/**
	 * The composite for holding all the different types of views which are
	 * stacked on top of one each other and only one view is visible at a given
	 * point in time <code>{@link VIEW_TYPE}</code>
	 */
	private Composite entryAttrComposite;

	/**
	 * The stack layout must exist before the composites are created, and the view is selected only
	 * once they exist.
	 */
	public PkiDirEntryDisplayArea(Composite parent, int style, boolean isForCA)
	{
		super(parent, style);
		setLayout(new GridLayout());
		this.isForCA = isForCA;
		stackLayout = new StackLayout();
		createCompositesOnStack();
		selectViewType(currentViewType);
	}

	/**
	 * Creates the following composite for the stack layout.
	 * 
	 * <p>
	 * <strong>If the <code>entryAttrComposite</code>is disposed and created
	 * again, all the child composites will be disposed and recreated again</strong>
	 * </p>
	 */
	private void createCompositesOnStack()
	{
		// Skipped on the first call, when nothing has been created yet, and when the composite is
		// already disposed.
		if (entryAttrComposite != null && !(entryAttrComposite.isDisposed())) {
			// Remove all children, because there are some listeners on the
			// tree and table viewers that should be disassociated before we
			// dispose the SWT widgets.
			SWTUtil.removeAllChildren(entryAttrComposite);
			entryAttrComposite.dispose();
		}

		// Each call replaces the three stacked composites, so any reference to the old children is
		// stale afterwards.
		entryAttrComposite = new Composite(this, SWT.NONE);
		entryAttrComposite.setLayout(stackLayout);
		entryAttrComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		pkiComposite = new Composite(entryAttrComposite, SWT.NONE);
		pkiComposite.setLayout(new GridLayout(1, false));
		pkiComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		allAttrComposite = new Composite(entryAttrComposite, SWT.NONE);
		allAttrComposite.setLayout(new GridLayout(1, false));
		allAttrComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		infoComposite = new Composite(entryAttrComposite, SWT.NONE);
		infoComposite.setLayout(new GridLayout(1, false));
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Rebuilds both the PKI and the raw view for the entry, then shows the view type currently
	 * chosen.
	 */
	public void displayEntry(Entry dirEntry, Map<AttributeType, AdditionalDetailsCreatable> additionalDetailsMap)
	{
		// Must be cleared before the closing selectViewType() call, or the info composite would
		// stay on top.
		currentlyDisplayingInfo = false;

		// It is safer to just re-create all viewers from scratch
		createCompositesOnStack();

		// Defaults to a user entry when objectClass is absent.
		boolean isPkiCa = false;
		try
		{
			Attribute objectClasses = dirEntry.getAttribute(DSAttrType.objectclass);
			Iterator<AttributeValue> iter = objectClasses.iterator();
			while (iter.hasNext())
			{
				AttributeValue oc = iter.next();
				if (oc.toString().equalsIgnoreCase(PkiDirEntryDisplayArea.pkiCaOC))
				{
					isPkiCa = true;
				}
			}
		}
		catch (NoSuchAttributeException ex)
		{
			// We just assume this is not CA then.
		}

		// First display the PKI attributes.
		AttributeDisplayBrowser pkiAttrBrowser = new AttributeDisplayBrowser(pkiComposite, SWT.BORDER);
		pkiAttrBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Attributes appear in enum declaration order: user certificate, S/MIME, CA certificate,
		// CRL, ARL, cross pair.
		for (PKI_ATTRS pkiAttr : PKI_ATTRS.values())
		{
			try
			{
				AttributeType type = new AttributeType(pkiAttr.getAttrType());
				Attribute attr = dirEntry.getAttribute(type);

				// Check if we have any additional details for this attribute
				// type.
				if (additionalDetailsMap != null && additionalDetailsMap.containsKey(type))
				{
					// The additional details come from the map only when it is non-null and holds
					// this exact attribute type; otherwise null is passed.
					pkiAttrBrowser.displayAttribute(pkiAttr, attr, additionalDetailsMap.get(type), dirEntry, isForCA);
				}
				else
				{
					pkiAttrBrowser.displayAttribute(pkiAttr, attr, null, dirEntry, isForCA);
				}
			}
			catch (BadAttributeTypeException ex)
			{
				// Should not happen.
			}
			catch (NoSuchAttributeException ex)
			{
				// Only show "no xxx present" for the attributes which apply to
				// the current entry. We
				// should hide the CA attributes for the User and vice versa.
				if ((!pkiAttr.isPkiCaOnlyAttr && !isPkiCa) || (pkiAttr.isPkiCaOnlyAttr && isPkiCa))
				{
					pkiAttrBrowser.displayInfoLabel("< No " + pkiAttr.getDescription() + " Present >");
				}
			}
		}

		// Now display all the attributes
		AttributeDisplayBrowser allAttrBrowser = new AttributeDisplayBrowser(allAttrComposite, SWT.BORDER);
		allAttrBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The raw view lists every attribute, PKI ones included, in the entry's own order.
		Iterator<Attribute> i = dirEntry.iterator();
		while (i.hasNext())
		{
			Attribute next = i.next();
			allAttrBrowser.displayRawAttribute(next);
		}

		// make sure we show the right composite
		selectViewType(this.currentViewType);
		this.layout();
	}

	/**
	 * Selected the view type for display
	 * 
	 * @see {@link VIEW_TYPE}
	 * @param type
	 *            the view type based on which the viewer would be displayed
	 */
	public void selectViewType(VIEW_TYPE type)
	{
		// Stored even when no composites exist, so a later rebuild applies it.
		this.currentViewType = type;
		 
		if(entryAttrComposite !=null && !(entryAttrComposite.isDisposed()) ) 
		{
			// While an info label is shown it wins over the requested view type, until
			// displayEntry() clears the flag.
			if (currentlyDisplayingInfo) 
			{
				//  Always display the Info label:
				stackLayout.topControl = infoComposite;
				infoComposite.layout();
			} 
			else if(currentViewType == VIEW_TYPE.RAW_VIEW) 
			{
				stackLayout.topControl = allAttrComposite;
				allAttrComposite.layout();
			}
			else
			{
				stackLayout.topControl =  pkiComposite;
				pkiComposite.layout();
			}
			// The parent must be laid out for the StackLayout to bring the new top control
			// forward.
			entryAttrComposite.layout();
		}
	}

	/**
	 * Display a label in the browser, informing the user about something
	 * relevant.
	 */
	public void displayInfoLabel(String text)
	{
		// It is safer to just re-create all viewers from scratch
		createCompositesOnStack();

		// Set after the rebuild and before selectViewType(), so the info composite becomes the top
		// control.
		this.currentlyDisplayingInfo = true;
		VLabel infoLabel = new VLabel(infoComposite, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		infoLabel.setText(text);

		// make sure we show the right composite
		selectViewType(this.currentViewType);
		this.layout();
	}
}
