package com.briritix.ca.browsers.crldp;

import com.briritix.crypto.x509.SubjectAltName;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A base dialog for editing the sub alt name types
 * 
 */
public class BaseNameTypeDialog extends Dialog
{
   /**
    * Holds the initial value; the OK button is enabled only when it is non-null.
    */
   protected SubjectAltName subjectAltName;
   /**
    * Ok button.
    */
   protected Button okButton;
   protected boolean readOnly;

   /**
    * Constructor
    * 
    * @param parentShell the shell to be used as parent.
    * @param defaultValue the initial subject alt name, may be <code>null</code>.
    * @param readOnly whether the dialog only displays the value.
    */
   protected BaseNameTypeDialog(Shell parentShell, SubjectAltName defaultValue, boolean readOnly)
   {
      super(parentShell);
      this.readOnly = readOnly;
      this.subjectAltName = defaultValue;
   }

   public SubjectAltName getSubjectAltName()
   {
      return subjectAltName;
   }

   protected void createButtonsForButtonBar(Composite parent)
   {
      // Create OK and Cancel buttons
      okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      // A read-only dialog offers OK only.
      if (!readOnly)
      {
         createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
      }
      // With no initial value OK starts disabled, and a subclass must enable it once a value is
      // entered.
      okButton.setEnabled(subjectAltName != null);
   }

   protected Point getInitialSize()
   {
      // The width is fixed at 70 average characters and the shell computes the height to match.
      int width = convertWidthInCharsToPixels(70);
      return getShell().computeSize(width, SWT.DEFAULT);
   }
}
