/*
 * Subclass of CAException, so handlers that catch CAException also receive it; it holds only a
 * reason string.
 */
package com.briritix.ca;

public class CsrException extends CAException {

    private static final long serialVersionUID = 6115178733090457116L;

    public CsrException(String reason) {
        super(reason);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

}
