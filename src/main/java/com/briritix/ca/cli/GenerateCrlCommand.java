/*
 * CRL-generation subcommand: after parsing, it passes the parser to SodiumCACLIUtils.generateCrl.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class GenerateCrlCommand extends ExecCommand {

	protected GenerateCrlCommand(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.generateCrl(parser);
	}
}
