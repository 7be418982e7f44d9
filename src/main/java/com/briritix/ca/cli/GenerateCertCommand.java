/*
 * Certificate-generation subcommand: after parsing, it passes the parser to
 * SodiumCACLIUtils.generateCert.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class GenerateCertCommand extends ExecCommand {

	protected GenerateCertCommand(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.generateCert(parser);
	}
}
