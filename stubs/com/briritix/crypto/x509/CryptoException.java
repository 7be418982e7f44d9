// Stand-in for the maker's crypto library, written from this project's calls.
// Plain checked exception; wraps BouncyCastle 1.47 and JDK failures.
package com.briritix.crypto.x509;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
