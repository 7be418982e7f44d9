/*
 * Create-CA subcommand: after ExecCommand.execute parses the arguments, it passes the filled
 * parser to SodiumCACLIUtils.createCA.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class CreateCaCommand extends ExecCommand {

	protected CreateCaCommand(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.createCA(parser);
	}
}
