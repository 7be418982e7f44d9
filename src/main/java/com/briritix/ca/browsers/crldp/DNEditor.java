/*
 * Edits a directory-name value in a text field and keeps dnValue in step with the text: each
 * modification parses the text as a DN and leaves dnValue null when the text is blank or fails to
 * parse. After each parse the field's colours and tooltip are refreshed and the inherited update
 * listener is notified. getSubjectAltName wraps the parsed DN as a directory-name subject alt
 * name. setSubjectAltName loads a value with the listener detached, so loading it raises no
 * update.
 */
package com.briritix.ca.browsers.crldp;

import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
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

/**
 * An editor for a directory name value.
 */
public class DNEditor extends BaseDistPointTypeEditor
{

   /**
    * The text field for entering the dn.
    */
   private Text dnValTxt;
   /**
    * The dn that equals to this text field value, <code>null</code> if invalid.
    */
   protected DN dnValue;

   /**
    * The Tooltip to set for the text field.
    */
   private String tooltip;

   /**
    * Delegates with readOnly false, so the field is editable.
    */
   public DNEditor(Composite parent, int style, String label, String tooltip)
   {
      this(parent, style, label, tooltip, false);
   }

   public DNEditor(Composite parent, int style, String label, String tooltip, boolean readOnly)
   {
      super(parent, style);
      SWTUtil.setGridLayout(this, 2);
      Label txtLabel = new VLabel(this, SWT.NONE);
      txtLabel.setText(label);
      GridData labelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      // The label column gets the label's length plus four characters, e.g. "CRL Issuer" (10
      // characters) gets 14. Minimum width and hint are equal so the column keeps that width.
      int labelWidth = label.length() + 4;
      labelGridData.minimumWidth = SWTUtil.convertWidthInCharsToPixels(txtLabel, labelWidth);
      labelGridData.widthHint = SWTUtil.convertWidthInCharsToPixels(txtLabel, labelWidth);
      txtLabel.setLayoutData(labelGridData);
      this.tooltip = tooltip;
      int txtStyle = SWT.BORDER;
      if (readOnly)
      {
         txtStyle |= SWT.READ_ONLY;
      }
      dnValTxt = new Text(this, txtStyle);
      dnValTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      dnValTxt.addModifyListener(new ModifyListener() {

         public void modifyText(ModifyEvent e)
         {
            // Reset first, so blank text, or text the DN constructor rejects, leaves dnValue null
            // and marks the field invalid.
            dnValue = null;
            String modValue = dnValTxt.getText();
            if (BriritixUtil.hasNonWhiteSpaceContents(modValue))
            {
               try
               {
                  dnValue = new DN(modValue);
               }
               catch (DSAPIException e1)
               {
                  dnValue = null;
               }
            }
            showErrorColors();
            notifyListener();
         }
      });
      // The field starts empty, so dnValue is null and the error colours show until a valid DN is
      // entered.
      showErrorColors();
   }

   @Override
   public SubjectAltName getSubjectAltName()
   {
      if (dnValue != null)
      {
         try
         {
            // Uses the parsed DN's string form rather than the raw text; if the alt name cannot be
            // built, the result is null, as for an invalid DN.
            return new SubjectAltName(SubjectAltNameType.DIRECTORY_NAME, dnValue.toString());
         }
         catch (SubjectAltNameException e)
         {
            return null;
         }
      }
      return null;
   }

   public void setSubjectAltName(SubjectAltName name)
   {
      // setText below fires the modify listener, so the update listener is detached here; finally
      // restores it even if a step throws.
      UpdateListener prev = setUpdateListener(null);
      try
      {
         // Clearing first means a null or unparsable name leaves an empty field with dnValue null.
         dnValTxt.setText("");
         dnValue = null;
         if (name != null)
         {
            try
            {
               dnValue = new DN(name.getStringValue());
               dnValTxt.setText(dnValue.toString());
            }
            catch (BadDNException e)
            {
               // will be handled in show error colors
            }
         }
         showErrorColors();
      }
      finally
      {
         setUpdateListener(prev);
      }
   }

   protected void showErrorColors()
   {
      SWTUtil.showErrorColors(dnValTxt, dnValue == null, false);
      if (dnValue == null)
      {
         // The tooltip quotes the rejected text so the user can see what failed to parse.
         dnValTxt.setToolTipText("Invalid directory name value " + dnValTxt.getText());
      }
      else
      {
         dnValTxt.setToolTipText(this.tooltip);
      }
   }
}
