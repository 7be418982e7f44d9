/*
 * PKCS#12 subcommand: after parsing, it passes the parser to SodiumCACLIUtils.make_p12.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class MakeP12Command extends ExecCommand {

	protected MakeP12Command(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.make_p12(parser);
	}
}
