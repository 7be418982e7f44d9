package com.briritix.ca.browsers.crldp;

import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapigui.widgets.UpdateListener;

import org.eclipse.swt.widgets.Composite;

/**
 * Subclasses call notifyListener() after user edits and can suppress callbacks during programmatic
 * updates by temporarily setting a null listener.
 */
public abstract class BaseDistPointTypeEditor extends Composite
{
   /**
    * The listener notified when the value has been edited/updated.
    */
   private UpdateListener listener;

   protected BaseDistPointTypeEditor(Composite parent, int style)
   {
      super(parent, style);
   }

   /**
    * Returns the subject alt name that has been configured in the form.
    * 
    * @return the subject alt name that has been configured in the form.
    * <code>null</code> if no valid value has been configured.
    */
   public abstract SubjectAltName getSubjectAltName();

   public abstract void setSubjectAltName(SubjectAltName name);

   /**
    * Add a callback which will be indicated when the dp value has been edited/updated.
    * 
    * @param listener the listener to set, set <code>null</code> to disable the callbacks.
    * @return the previous value of the listener.
    */
   public UpdateListener setUpdateListener(UpdateListener listener)
   {
      // Returning the previous listener lets callers restore it in a finally block.
      UpdateListener prev = this.listener;
      this.listener = listener;
      return prev;
   }

   /**
    * Inform the listener that an update has occurred.
    */
   protected void notifyListener()
   {
      if (listener != null) {
         // The argument is always true, whatever the editor holds; a listener that needs validity
         // must ask the editor itself.
         listener.updated(true);
      }
   }
   
   /**
    * A no-op by default; subclasses override it to mark invalid input.
    */
   protected void showErrorColors()
   {
      // do nothing
   }
}
