/*
 * Revoked-listing subcommand: after parsing, it passes the parser to SodiumCACLIUtils.listr.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class ListRevokedCommand extends ExecCommand {

	protected ListRevokedCommand(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.listr(parser);
	}
}
