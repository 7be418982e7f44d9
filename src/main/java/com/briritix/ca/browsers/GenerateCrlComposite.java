package com.briritix.ca.browsers;

import com.briritix.ca.CAUtils;
import com.briritix.ca.CAUtils.OPT_CA_EXTENSIONS;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.swt.widgets.VLabel;
import com.briritix.swt.widgets.ValidityComposite;
import com.briritix.util.IChangeListener;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * A composite that displays the parameters to generate a Crl.
 * <br/>
 * It has the following parameters - 
 * <ul>
 *  <li>Signature Algorithm</li>
 *  <li>CRL validity</li>
 *  <li>Extensions to add!</li>
 * </ul>
 * It provides the following APIs to access the values selected by the user 
 * <ul>
 * <li><code>{@link #getValidFrom()}</code>
 * <li><code>{@link #getValidTo()}</code>
 * <li><code>{@link #getSignatureAlgorithm()}</code>
 * <li><code>{@link #isExtSelected(com.briritix.ca.CAUtils.OPT_CA_EXTENSIONS)}</code>
 * </ul>
 *
 */
public class GenerateCrlComposite extends Composite
{
   /**
    * The combo listing the signature algorithms supported for the Crl.
    */
   private Combo sigAlgoCombo;
   /**
    * The signature algorithm selected for the Crl 
    */
   private String signatureAlgo;
   /**
    * The composite for representing the validity of the crl.
    */
   private ValidityComposite validityComposite;
   /**
    * Indicates that the values in the form are valid
    */
   private boolean isValid = true;
   /**
    * The listener to get notified when the data is changed.
    */
   private IChangeListener changeListener;
   /**
    * Whether the <code>OPT_CA_EXTENSIONS</code> should be included
    */
   private Map<OPT_CA_EXTENSIONS, Boolean> extensionsToAddMap = new EnumMap<OPT_CA_EXTENSIONS, Boolean>(OPT_CA_EXTENSIONS.class);
   
   /**
    * Constructor.
    * 
    * @param parent the parent composite.
    * @param style swt style parameters.
    * @param providerName the name of the provider which is to be used
    * in creation of Crl. This is required to get the correct signature algorithms.
    * @param list the list of extensions that need to included in the 
    * form. If empty/null no extensions are offered for selection.
    */
   public GenerateCrlComposite(Composite parent, int style, String providerName, List<OPT_CA_EXTENSIONS> list)
   {
      // A two-column grid puts each label beside its control; the validity and extension blocks
      // span both columns.
      super(parent, style);
      setLayout(new GridLayout(2, false));
      
      VLabel algoLabel = new VLabel(this, SWT.NONE);
      algoLabel.setText("Signature Algorithm");
      
      this.sigAlgoCombo = new Combo(this, SWT.READ_ONLY);
      List<String> algorithms = CryptoUtils.getSupportedSignatureAlgorithms(providerName);
      for (String algorithm : algorithms)
      {
         sigAlgoCombo.add(algorithm);
      }
      sigAlgoCombo.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent event)
         {    
            // The combo is read-only and an item is selected before any user event, so the
            // selection index is never -1 here.
            signatureAlgo = sigAlgoCombo.getItem(sigAlgoCombo.getSelectionIndex());
            notifyChangeListener();
         }	 
      });
      // Select the first algorithm in the list as default algorithm to be 
      // used for signing.
      sigAlgoCombo.select(0);
      // A programmatic select() sends no selection event, so the field must be set here as well,
      // or getSignatureAlgorithm() would return null until the user picks an item.
      signatureAlgo = sigAlgoCombo.getItem(0);

      Date today = new Date();
      // Both ends of the default validity derive from one instant, so the start date and the
      // default end date agree.
      validityComposite = new ValidityComposite(this, SWT.NONE, today, CAUtils.getDefaultCrlValidity(today));
      validityComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,2,1));
      validityComposite.setChangeListener(new IChangeListener() {
         
         @Override
         public void updateOccurred()
         {
            // Only the validity part can be invalid; the algorithm and extension choices are
            // always acceptable, so form validity mirrors the validity composite.
            isValid = validityComposite.isValid();
            notifyChangeListener();
         }
      });
      
      // With a null or empty list no extension group is built and the map stays empty, so
      // isExtSelected() returns false for every extension.
      if(list != null && !list.isEmpty())
      {
         Composite extNameComposite = new Composite(this, SWT.BORDER);
         extNameComposite.setLayout(new GridLayout());
         extNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
         
         VLabel extHeading = new VLabel(extNameComposite, SWT.WRAP);
         extHeading.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         extHeading.setText("Select the extensions to be included in the CRL");
         
         // A duplicate entry yields two checkboxes sharing one map key; the last one toggled
         // decides the stored value.
         for(final OPT_CA_EXTENSIONS ext : list)
         {
            final Button extButton = new Button(extNameComposite, SWT.CHECK);
            extButton.setText(ext.friendlyName);
            extButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
            extButton.setToolTipText(ext.description);
            // Every offered extension starts selected.
            extButton.setSelection(true);
            extButton.addSelectionListener(new SelectionAdapter() {
               
               @Override
               public void widgetSelected(SelectionEvent event)
               {
                  extensionsToAddMap.put(ext, extButton.getSelection());
                  notifyChangeListener();
               }
            });
            
            // setSelection() fires no selection event, so the initial state is recorded here; it
            // must follow setSelection() so that true is stored.
            extensionsToAddMap.put(ext, extButton.getSelection());
         }
      }
   }
   
   /**
    * Retrieves the valid from date as selected by the user.
    * @return an instance of java date representing the valid from. If not set defaults 
    * to current time.
    */
   public Date getValidFrom()
   {
      return validityComposite.getValidFrom();
   }
   
   /**
    * Retrieves the valid to date as selected by the user.
    * @return an instance of java date representing the valid to. If not set defaults 
    * to the default CRL validity.
    */
   public Date getValidTo()
   {
      return validityComposite.getValidTo();
   }
   
   /**
    * 
    * @return the signature algorithm. It should be one among the values of 
    * <code>{@link CryptoUtils#getSupportedSignatureAlgorithms(String)}</code>
    */
   public String getSignatureAlgorithm()
   {
      return signatureAlgo;
   }
   
   /**
    * Returns the value of selection status for an extension
    * 
    * @param extension the extension to check.
    * @return <code>true</code> if the extension is selected for inclusion.
    */
   public boolean isExtSelected(OPT_CA_EXTENSIONS extension)
   {
      // Missing keys give null and so false. The reference comparison holds because the stored
      // values come from autoboxing a boolean, which yields the cached Boolean.TRUE.
      return extensionsToAddMap.get(extension) == Boolean.TRUE;
   }
   
   /**
    * Starts true and afterwards reflects the last notification from the validity composite.
    */
   public boolean isValid()
   {
      return isValid;
   }

   public void setChangeListener(IChangeListener changeListener)
   {
      this.changeListener = changeListener;
   }
   
   /**
    * Does nothing when no listener has been set.
    */
   private void notifyChangeListener()
   {
      if (changeListener != null)
      {
         changeListener.updateOccurred();
      }
   }
}
