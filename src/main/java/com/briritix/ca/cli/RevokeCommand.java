/*
 * Revocation subcommand: after parsing, it passes the parser to SodiumCACLIUtils.revoke.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class RevokeCommand extends ExecCommand {

	protected RevokeCommand(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.revoke(parser);
	}
}
