/*
 * Issued-listing subcommand: after parsing, it passes the parser to SodiumCACLIUtils.listi.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class ListIssuedCommand extends ExecCommand {

	protected ListIssuedCommand(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.listi(parser);
	}
}
