/*
 * Base class for each CA subcommand. The constructor keeps the parser and builds a command list.
 * execute then prints that list, prints the parser's help, or parses the arguments and runs the
 * subclass's executeCommand.
 */
package com.briritix.ca.cli;

import com.briritix.ca.cli.SodiumCaCli.COMMANDS;
import com.briritix.ca.cli.SodiumCaCli.PARAMETER;
import com.briritix.util.BriritixCLIArgumentParser;

import java.io.PrintStream;

public abstract class ExecCommand {

	protected BriritixCLIArgumentParser parser;
	protected String helpString;
	
	protected ExecCommand(BriritixCLIArgumentParser parser) {
		this.parser = parser;
		this.helpString = getHelpString();
	}
	
	
	protected final void execute(String[] args) throws CaCliException {
		try {
			// With no arguments at all, only the command list is shown.
			if (args.length == 0) {
				System.out.println(this.helpString);
				return;
			}
			else if (this.parser == null) {
				if (!args[0].equals("--help") && !args[0].equals("-h")) {
					System.out.println("Error: " + args[0] + " is an invalid command.\n");
				}
				System.out.println(this.helpString);
				return;
			}
			else {
				this.parser.parse(args);
				if (parser.isPresent(PARAMETER.HELP.shortname) || parser.isPresent(PARAMETER.HELP.longName)) {
					System.out.println(parser.getHelpString());
					return;
				}
				// In script mode, swap standard output and standard error
				if (parser.isPresent(PARAMETER.SCRIPT.shortname) || parser.isPresent(PARAMETER.SCRIPT.longName)) {
					// The swap is not undone here, so later writes to System.out go to standard
					// error.
					PrintStream err = System.err;
					System.setErr(System.out);
					System.setOut(err);
				}
				executeCommand();
			}

		} catch(IllegalArgumentException e) {
			// If a help flag is present, show the help instead of raising the error.
			if (parser.isPresent(PARAMETER.HELP.shortname) || parser.isPresent(PARAMETER.HELP.longName)){
				System.out.println("\n" + parser.getHelpString());
				return;
			}
			throw new CaCliException("\n" + e.getMessage() + "\n\n" + parser.getHelpString());
		}		
	}
	
	protected abstract void executeCommand() throws CaCliException;	
	
	private String getHelpString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Standard Commands:\n");
		// Every COMMANDS value except unknown goes on its own line.
		for (SodiumCaCli.COMMANDS command : COMMANDS.values()) {
			if (command != COMMANDS.unknown) {
				stringBuilder.append(command.toString());
				stringBuilder.append("\n");
			}
		}
		stringBuilder.append("\n");
		return stringBuilder.toString();
	}
}
