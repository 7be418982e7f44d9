/*
 * Command-line error of the CA tool; getMessage puts "CA CliException:" in front of the stored
 * message.
 */
package com.briritix.ca.cli;

import com.briritix.ca.CAException;

public class CaCliException extends CAException {

	private static final long serialVersionUID = 4215178733090457116L;
	
	public CaCliException(String theMessage) {
		super(theMessage);
	}
	
	public String getMessage() {
		return "CA CliException:"+super.getMessage();
	}
}
