/*
 * Help subcommand: it prints the command list that the ExecCommand constructor built.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class HelpCommand extends ExecCommand {

	protected HelpCommand(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		System.out.println(this.helpString);
	}

}
