/*
 * Export subcommand: it passes the already-parsed arguments to SodiumCACLIUtils.export.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class ExportCommand extends ExecCommand {

	protected ExportCommand(BriritixCLIArgumentParser parser) {
		super(parser);	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.export(parser);
	}
}
