/*
 * CSR-generation subcommand: after parsing, it passes the filled parser to
 * SodiumCACLIUtils.gen_csr.
 */
package com.briritix.ca.cli;

import com.briritix.util.BriritixCLIArgumentParser;

class GenerateCsrCommand extends ExecCommand {

	protected GenerateCsrCommand(BriritixCLIArgumentParser parser) {
		super(parser);
	}

	@Override
	protected void executeCommand() throws CaCliException {
		SodiumCACLIUtils.gen_csr(parser);
	}
}
