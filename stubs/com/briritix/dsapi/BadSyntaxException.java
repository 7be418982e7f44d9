// Stand-in for the maker's directory library, written from this project's calls.
// A plain Java exception (a DSAPIException); nothing to hand on to.
package com.briritix.dsapi;

public class BadSyntaxException extends DSAPIException {
	public BadSyntaxException(String msg) {
		super(msg);
	}

	public BadSyntaxException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
