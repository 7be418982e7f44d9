// Stand-in for the maker's crypto library, written from this project's calls.
// Plain checked exception for names that cannot be parsed.
package com.briritix.crypto.x509;

public class SubjectAltNameException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public SubjectAltNameException(String message, Throwable cause) {
		super(message, cause);
	}
}
