// Stand-in for the maker's directory library, written from this project's calls.
// A plain checked Java exception, raised by CryptUtils (JDK JCE) for a wrong passphrase, bad parameters or bad text.
package com.briritix.dsapi.profile;

public class EncryptionException extends Exception {
	public EncryptionException(String msg) {
		super(msg);
	}

	public EncryptionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
