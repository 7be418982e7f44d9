// Stand-in for the maker's directory library, written from this project's calls.
// A plain Java exception (a DSAPIException); nothing to hand on to.
package com.briritix.dsapi;

public class BadAttributeTypeException extends DSAPIException {
	public BadAttributeTypeException(String msg) {
		super(msg);
	}

	public BadAttributeTypeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
