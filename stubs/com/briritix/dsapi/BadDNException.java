// Stand-in for the maker's directory library, written from this project's calls.
// A plain Java exception (a DSAPIException); nothing to hand on to.
package com.briritix.dsapi;

public class BadDNException extends DSAPIException {
	public BadDNException(String msg) {
		super(msg);
	}

	public BadDNException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
