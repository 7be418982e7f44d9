// Stand-in for the maker's directory library, written from this project's calls.
// A plain unchecked Java exception, so that profile saving (which declares only IOException) can raise it.
package com.briritix.dsapi;

public class NativeLibraryException extends RuntimeException {
	public NativeLibraryException(String msg) {
		super(msg);
	}

	public NativeLibraryException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
