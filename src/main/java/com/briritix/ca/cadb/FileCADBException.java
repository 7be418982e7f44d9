package com.briritix.ca.cadb;

public class FileCADBException extends CADBException {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 6028439889994041115L;

	/**
	 * Exception to be throw in CA database layer
	 * @param msg
	 */
	public FileCADBException(String msg) {
		super(msg);

	}
	
	@Override
	public String getMessage() {
		return super.getMessage();
	}

}
