package com.briritix.ca.cadb;

import com.briritix.ca.CAException;

/**
 * Wrapper for CA data base errors. 
 */
public class CADBException extends CAException {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = -2283815431273106805L;

	/**
	 * Exception to be throw in CA database layer
	 * @param message
	 */
	public CADBException(String message) {
		super(message);
	}

	@Override
	public String getMessage() {
		return super.getMessage();
	}
}
