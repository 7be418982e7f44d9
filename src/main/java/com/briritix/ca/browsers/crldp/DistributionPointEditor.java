package com.briritix.ca.browsers.crldp;

import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * An editor which is used to edit distribution points.
 * <ul>
 * <li>CRL issuer</li>
 * <li>name</li>
 * </ul>
 * 
 * <p>
 * The edited values are used to build a bouncy castle distribution point.
 * </p>
 * 
 */
public class DistributionPointEditor extends Composite
{

   private static final boolean DEBUG = false;

   /**
    * Button for removing the distribution point.
    */
   private Button removeButton;

   /**
    * The distribution point that is to be used in the issued CRLs.
    */
   private DistributionPoint distributionPoint;

   /**
    * The CRL issuer from the underlying distribution point, if it exists.
    */
   protected SubjectAltName crlIssuerDn;

   /**
    * The editor for the distribution point name.
    */
   private DistributionPointNameEditor dpNameBrowser;

   /**
    * Value indicating that no distribution point has been configured, if true, neither a
    * name nor a crl issuer is set.
    */
   private boolean noDp = true;

   /**
    * The composite to enter the crl issuer.
    */
   private DNEditor crlIssuerComposite;

   private UpdateListener updateListener;
   
    
   /**
    * Constructor.
    * 
    * @param parent the parent.
    * @param style swt style.
    * @param showCRLIssuer whether the crl issuer should be shown or not.
    */
   public DistributionPointEditor(Composite parent, int style, boolean showCRLIssuer)
   {
      super(parent, style);
      setLayout(new GridLayout());
      
      if(showCRLIssuer)
      {
         // Built only when requested; otherwise the field stays null, and later uses are guarded
         // by isWidgetThere().
         crlIssuerComposite = new DNEditor(this,SWT.NONE, "CRL Issuer", "The cRLIssuer identifies the entity that signs and issues the CRL. "
                     + "If present, the cRLIssuer MUST only contain the directory name (DN) from the issuer field of the CRL " + "to which the DistributionPoint is pointing.");
         crlIssuerComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
         crlIssuerComposite.setUpdateListener(new UpdateListener() {
            @Override
            public void updated(boolean valid)
            {
               // This is null when the DN is blank or invalid, so computeDp() then leaves out the
               // issuer.
               crlIssuerDn = crlIssuerComposite.getSubjectAltName();
               computeDp();
            }
         });
      }
      dpNameBrowser = new DistributionPointNameEditor(this, SWT.NONE);
      dpNameBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      dpNameBrowser.setUpdateListener(new UpdateListener() {
         @Override
         public void updated(boolean valid)
         {
            computeDp();
         }
      });
      removeButton = new Button(this, SWT.PUSH);
      removeButton.setText("Remove");
      removeButton.setToolTipText("Remove the distribution Point");
      GridData removeGridData = new GridData(SWT.LEFT, SWT.BOTTOM, false, false);
      removeGridData.minimumWidth = SWTUtil.convertWidthInCharsToPixels(removeButton, 12);
      removeGridData.widthHint = SWTUtil.convertWidthInCharsToPixels(removeButton, 12);
      removeButton.setLayoutData(removeGridData);
      removeButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // setDistributionPoint() runs with callbacks suppressed and does not notify, so the
            // listener is called explicitly afterwards.
            setDistributionPoint(null);
            removeButton.setEnabled(false);
            notifyListener();
         }
      });
      // The editor starts empty, so Remove starts disabled.
      removeButton.setEnabled(!noDp);
   }

   /**
    * @return the isnstance of distribution point if set, <code>null</code> if not set.
    */
   public DistributionPoint getDistributionPoint()
   {
      return this.distributionPoint;
   }

   public boolean isValid()
   {

      // An editor with nothing configured counts as valid; otherwise a built point is required.
      if (noDp && distributionPoint == null)
      {
         return true;
      }
      return distributionPoint != null;
   }

   /**
    * Set the distribution point that are to be current editable object.
    * 
    * @param distPoint the distribution point to set set <code>null</code> to clear the editor.
    */
   public void setDistributionPoint(DistributionPoint distPoint)
   {
      // Child editors may still call computeDp() during this update, but nothing reaches the outer
      // listener until it is restored.
      UpdateListener prev = setUpdateListener(null);
      try
      {
         if (distPoint != null)
         {
            this.distributionPoint = DistributionPoint.getInstance(distPoint);
         }
         else
         {
            this.distributionPoint = null;
         }
         if (distPoint == null)
         {
            if (SWTUtil.isWidgetThere(crlIssuerComposite))
            {
               crlIssuerComposite.setSubjectAltName(null);
            }
            this.crlIssuerDn = null;
            dpNameBrowser.setDistributionPointName(null);
            noDp = true;
            removeButton.setEnabled(!noDp);
         }
         else
         {
            // Cleared before reading, so a point without an issuer leaves no value from an earlier
            // point.
            this.crlIssuerDn = null;
            GeneralNames crlIssuer = distPoint.getCRLIssuer();
            // Only the first issuer name is kept; any others are dropped.
            if (crlIssuer != null && crlIssuer.getNames().length > 0)
            {
               // Only pick the first issuer.
               this.crlIssuerDn = new SubjectAltName(crlIssuer.getNames()[0]);
               if (SWTUtil.isWidgetThere(crlIssuerComposite))
               {
                  crlIssuerComposite.setSubjectAltName(crlIssuerDn);
               }
            }
            DistributionPointName dpName = distPoint.getDistributionPoint();
            dpNameBrowser.setDistributionPointName(dpName);
            // The point counts as empty only when it has neither an issuer nor a name.
            noDp = (crlIssuerDn == null && dpName == null);
            removeButton.setEnabled(!noDp);
         }
      }
      finally
      {
         setUpdateListener(prev);
      }

   }

   /**
    * Add a callback which will be indicated when the dp value has been edited/updated.
    * 
    * @param listener the listener to set, set <code>null</code> to disable the callbacks.
    * @return the previous value of the listener.
    */
   public UpdateListener setUpdateListener(UpdateListener listener)
   {
      UpdateListener prev = this.updateListener;
      this.updateListener = listener;
      return prev;
   }

   private void computeDp()
   {
      distributionPoint = null;
      DistributionPointName dpn = this.dpNameBrowser.getDistributionPointName();
      GeneralNames crlIssuer = null;
      // Reason flags are not edited here, so every point built carries none.
      ReasonFlags reasons = null;
      if (crlIssuerDn != null)
      {
         // The issuer is always rebuilt as a directory name from the stored name's string value.
         crlIssuer = new GeneralNames(new GeneralName(GeneralName.directoryName, crlIssuerDn.getStringValue()));
      }
      // A point is built only when a name or an issuer is present; otherwise it stays null.
      if (dpn != null || crlIssuer != null)
      {
         distributionPoint = new DistributionPoint(dpn, reasons, crlIssuer);
      }
      noDp = dpn == null && reasons == null && crlIssuer == null;
      removeButton.setEnabled(!noDp);
      notifyListener();
   }

   private void notifyListener()
   {
      if (updateListener != null)
      {
         // Unlike the base editor, this reports the current isValid() result.
         updateListener.updated(isValid());
      }
   }
}
