// Stand-in for the maker's directory library, written from this project's calls.
// Checked base of the directory errors; failures of the UnboundID LDAP SDK 7.0.6 arrive wrapped in it.
package com.briritix.dsapi;

public class DSAPIException extends Exception {
	public DSAPIException(String msg) {
		super(msg);
	}

	public DSAPIException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
