/*
 * Checked exception that holds only a reason string; getMessage returns that string unchanged.
 */
package com.briritix.ca;

public class CADirOperationException extends Exception {
    private static final long serialVersionUID = 5325178745090457116L;

    public CADirOperationException(String reason) {
        super(reason);
    }

    @Override
    public String getMessage(){
        return super.getMessage();
    }
}
