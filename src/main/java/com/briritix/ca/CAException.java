/*
 * Checked exception that CAUtils throws from certificate and CRL generation, carrying only a
 * message.
 */
package com.briritix.ca;

public class CAException extends Exception {
    private static final long serialVersionUID = 5315178733090457116L;

    public CAException(String reason) {
        super(reason);
    }

    @Override
    public String getMessage(){
        return super.getMessage();
    }
}
