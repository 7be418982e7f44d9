// Stand-in for the maker's directory library, written from this project's calls.
// A plain Java exception (a DSAPIException); nothing to hand on to.
package com.briritix.dsapi;

public class NoSuchAttributeException extends DSAPIException {
	public NoSuchAttributeException(String msg) {
		super(msg);
	}

	public NoSuchAttributeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
