/*
 * Checked exception outside the CAException hierarchy, holding only a reason string that
 * getMessage returns unchanged.
 */
package com.briritix.ca;

public class KeyDecryptException extends Exception{

    private static final long serialVersionUID = 4445178745090457116L;

    public KeyDecryptException(String reason) {
        super(reason);
    }

    @Override
    public String getMessage(){
        return super.getMessage();
    }

}
