/*
 * Runs the Sodium CA from the command line, or hands off to the GUI application when no arguments
 * are given or the only argument is "-expert". The PARAMETER enum describes every option once.
 * Each COMMANDS constant picks a subset of those options, builds an argument parser from them and
 * wraps it in its command object. main initialises the platform, logging and crypto in a fixed
 * order, resolves the first argument to a COMMANDS constant, then passes the full argument array
 * to that command's execute.
 */
package com.briritix.ca.cli;

import com.briritix.ca.gui.SodiumCaApp;
import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.DSapi;
import com.briritix.logging.MessageFacility;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixCLIArgumentParser;

public class SodiumCaCli {

	
	/**
	 * Each constant holds the short name, long name, help text, default value and mandatory,
	 * boolean and multi-value flags for one option; COMMANDS.addCommands reads these flags to
	 * decide how the option is registered.
	 */
	enum PARAMETER {
		PASSPHRASE("p", "passphrase", "passphrase", "", false, false),
		CADB("c", "cadb", "path to cadb", null, true, false),
		CSR_FILE_NAME("cfn", "csr", "CSR File", null, true, false),
		CSR_DIR("csd", "csrdir", "CSR Directory", null, true, false),
		CRLDP("dp", "crldp", "CRL Distribution Point", null, false, false), 
		KEY_DIR("kd", "keydir", "Key Directory", Briritix.getX509Directory(), false, false),
		EXPORT_PATH("e", "export", "Absolute of the file to export to ", null, true, false), 
		KEY_FILENAME("kfn", "keyfile", "Absolute path of key file", null, true, false), 
		CERT_FILENAME("cfn", "certfile", "Absolute path of certificate file", null, true, false),
		KEYSIZE("k", "keysize", "Key Size", "2048", false, false),
		ECCURVE("ec", "eccurve", "ECCurve", "secp256k1", false, false),
		SIGALGO("sa", "sigalgo", "Signature Algorithm - Possible Values\n\t1,224,256,384,512 (DSA does not support 384 and 512)", "256", false, false), 
		ALGORITHM("a", "algorithm", "Algorithm", "RSA", false, false),
		SUBJECT("s", "subject", "Subject DN", null, true, false),
		FORMAT("f", "format", "Format (PEM or DER)", "PEM", false, false),
		COMPONENT("cm", "comp", "Component<c for cert, r for crl, s for csr>", "cert", false, false), 
		VALID_FROM("vf", "from", "days from which validity starts", "0", false, false),
		VALIDITY("vt", "to", "validity in days", null, false, false),
		CERT_SERIAL_NUMBER("sn", "serial", "Certificate Serial Number", null, true, false),
		REVOKE_REASON("r", "reason", "Revocation Reason Code \n\t0 for unspecified\n\t1 for keyCompromise\n\t2 for cACompromise\n\t3 for affiliationChanged\n\t4 for superseded\n\t5 for cessationOfOperation\n\t6 for certificateHold\n\t7 for unknown\n\t9 for privilegeWithdrawn\n\t10 for aACompromise", "0", false, false),
		HELP("h", "help", "Help on commands", null, false, true),
		SCRIPT("scr", "script", "Use output more suitable for scripting", null, false, true),
		PATHLEN("l", "pathlen", "Basic Constraints Path len", null, false, false),
		ENCRYPT_PASSPHRASE("ep", "encrypt", "Encrypt Passphrase", null, true, false),
		/**
		 * This is the only constant built with the seven-argument constructor, so it is the only
		 * one registered as multi-value; its help text is assembled from the SubjectAltNameType
		 * constants' integer codes and type strings.
		 */
		SubjectAltNames("sn", "snames", 
				"colon separated SubjectAltNames of the form \"type:value\" where type is "
                + "\n\t" +SubjectAltNameType.DIRECTORY_NAME.getIntValue() +" for " + SubjectAltNameType.DIRECTORY_NAME.getTypeString() 
                + "\n\t" + SubjectAltNameType.DNS_NAME.getIntValue() +" for " + SubjectAltNameType.DNS_NAME.getTypeString()
                + "\n\t" + SubjectAltNameType.IP_ADDRESS.getIntValue() +" for " + SubjectAltNameType.IP_ADDRESS.getTypeString()
                + "\n\t" + SubjectAltNameType.REGISTERED_ID.getIntValue() +" for " + SubjectAltNameType.REGISTERED_ID.getTypeString()
                + "\n\t" + SubjectAltNameType.RFC822_NAME.getIntValue() +" for " + SubjectAltNameType.RFC822_NAME.getTypeString()
                + "\n\t" + SubjectAltNameType.URI.getIntValue() +" for " + SubjectAltNameType.URI.getTypeString()
                + "\n\t" + SubjectAltNameType.X400_ADDRESS.getIntValue() +" for " + SubjectAltNameType.X400_ADDRESS.getTypeString()
                , null, false, false, true)
;
		String shortname;
		String longName;
		String description;
		String defautVal;
		boolean isMandatory;
		boolean isBoolean;
		boolean isMultiValue;
		/**
		 * Shorter form used by most constants; it delegates with isMultiVal set to false.
		 */
		PARAMETER(String sName, String lName, String description, String defaultVal, boolean mandatory, boolean isBool) {
			this(sName, lName, description,defaultVal,mandatory,isBool,false);
		}
		PARAMETER(String sName, String lName, String description, String defaultVal, boolean mandatory, boolean isBool, boolean isMultiVal){
			this.shortname = sName;
			this.longName = lName;
			this.description = description;
			this.defautVal = defaultVal;
			this.isMandatory = mandatory;
			this.isBoolean = isBool;
			this.isMultiValue = isMultiVal;
				
		}
		
		
	}
	
	/**
	 * Each constant overrides createCommand to build a fresh parser from its own PARAMETER list
	 * and return the matching ExecCommand; the constant's name doubles as the command word typed
	 * on the command line.
	 */
	enum COMMANDS {
		createca("Create Sodium CA") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.CADB, PARAMETER.PATHLEN,
						PARAMETER.SIGALGO, PARAMETER.SUBJECT, PARAMETER.KEYSIZE, PARAMETER.ALGORITHM, PARAMETER.CRLDP,
						PARAMETER.ECCURVE, PARAMETER.VALIDITY, PARAMETER.SubjectAltNames);
				return new CreateCaCommand(parser);
			}
		},
		gen_crl("Generate a CRL") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.CADB, PARAMETER.VALID_FROM,
						PARAMETER.VALIDITY);
				return new GenerateCrlCommand(parser);
			}
		},
		export("Export a CA Component") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.CADB, PARAMETER.SIGALGO,
						PARAMETER.COMPONENT, PARAMETER.EXPORT_PATH, PARAMETER.FORMAT);
				return new ExportCommand(parser);
			}
		},
		gen_cert("Generate a Certificate for a CSR") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.CADB, PARAMETER.SIGALGO,
						PARAMETER.CSR_FILE_NAME, PARAMETER.VALID_FROM, PARAMETER.VALIDITY, PARAMETER.PATHLEN,
						PARAMETER.SubjectAltNames);
				return new GenerateCertCommand(parser);
			}
		},
		gen_csr("Generate a CSR") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.CSR_DIR, PARAMETER.KEY_DIR,
						PARAMETER.KEYSIZE, PARAMETER.SUBJECT, PARAMETER.ECCURVE, PARAMETER.ALGORITHM, PARAMETER.PATHLEN,
						PARAMETER.SubjectAltNames);
				return new GenerateCsrCommand(parser);
			}
		},
		help("Help on Commands") {
			@Override
			protected ExecCommand createCommand() {
				// No option arguments are passed, so this parser holds only the script and help
				// flags that createParser always adds.
				final BriritixCLIArgumentParser parser = createParser();
				return new HelpCommand(parser);
			}
		},
		listi("List Issued Certificates") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.CADB);
				return new ListIssuedCommand(parser);
			}
		},
		listr("List Revoked Certificates") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.CADB);
				return new ListRevokedCommand(parser);
			}
		},
		make_p12("Make PKCS#12") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.ENCRYPT_PASSPHRASE,
						PARAMETER.KEY_FILENAME, PARAMETER.CERT_FILENAME);
				return new MakeP12Command(parser);
			}
		},
		revoke("Revoke a Certificate") {
			@Override
			protected ExecCommand createCommand() {
				final BriritixCLIArgumentParser parser = createParser(PARAMETER.PASSPHRASE, PARAMETER.CADB,
						PARAMETER.CERT_SERIAL_NUMBER, PARAMETER.REVOKE_REASON);
				return new RevokeCommand(parser);
			}
		},
		/**
		 * commandFactory falls back to this constant when no name matches; its description is
		 * empty.
		 */
		unknown("") {
			@Override
			protected ExecCommand createCommand() {
				// Unrecognised commands do nothing
				return new ExecCommand(null) {
					@Override
					protected void executeCommand() throws CaCliException {
					}
				};
			}
		};
		
		private String commandDesc;
		COMMANDS(String desc) {
			this.commandDesc = desc;
		}
		protected abstract ExecCommand createCommand();
		
		/**
		 * Exactly one registration branch runs, and isBoolean is tested first, so a parameter
		 * marked both boolean and multi-value would be added as a boolean. A boolean default is
		 * parsed with Boolean.parseBoolean, so any text other than "true" (case-insensitive) gives
		 * false, and a null default also gives false. Multi-value options are always registered
		 * with a null default.
		 */
		protected void addCommands(final BriritixCLIArgumentParser parser, final PARAMETER parameter) {
			if(parameter.isBoolean) {
				boolean defaultBoolean = false;
				if(parameter.defautVal != null) {
					defaultBoolean = Boolean.parseBoolean(parameter.defautVal);
				}
				parser.addBoolean(parameter.shortname, parameter.longName, parameter.description, defaultBoolean, parameter.isMandatory);
			} 
			else if(parameter.isMultiValue) {
				parser.addMultiVal(parameter.shortname, parameter.longName, parameter.description, null, parameter.isMandatory);
			} else {
				parser.addSingleValue(parameter.shortname, parameter.longName, parameter.description, parameter.defautVal, parameter.isMandatory);
			}
		}
		
		/**
		 * Every command's parser gets the script and help flags, both optional and defaulting to
		 * false, before the requested parameters are added in the order given.
		 */
		protected BriritixCLIArgumentParser createParser(final PARAMETER ... parameters) {
			final BriritixCLIArgumentParser parser = new BriritixCLIArgumentParser(name(), commandDesc);
			parser.addBoolean(PARAMETER.SCRIPT.shortname, PARAMETER.SCRIPT.longName, PARAMETER.SCRIPT.description, false, false);
			parser.addBoolean(PARAMETER.HELP.shortname, PARAMETER.HELP.longName, PARAMETER.HELP.description, false, false);
			for(PARAMETER parameter : parameters) {
				addCommands(parser, parameter);
			}
			return parser;
		}
		
		@Override
		public String toString() {
			return name()+ " <" + commandDesc + ">";
		}
	};
	public static void main(String [] args) {
		// Either zero arguments or exactly one argument equal to "-expert" starts the GUI, and the
		// original array is passed straight through to it.
		if(args == null || args.length == 0 || (args.length == 1 && args[0].equals("-expert"))) {
			SodiumCaApp.main(args);
		} else {
			// The DSapi, security, logging and audit calls, followed by the CryptoInitializer
			// construction, all run before any command is resolved, so a command can rely on them
			// being ready.
			DSapi.initialize("SodiumCaCli");
			DSapi.initializeSecurity(null);
			MessageFacility.initializeLogging("sodiumca", "sodiumcalogging.xml");
			MessageFacility.audit("sodiumca", new String[] {"all"}, new String[] {"initialiasing Sodium CA CLI"});
			new CryptoInitializer();
			// Inside this branch args has at least one element, so the command word is always
			// args[0].
			final String command = (args.length > 0) ? args[0] : null;
			final ExecCommand comm = commandFactory(command).createCommand();
			try {
				// The whole array is passed on, including the command word at index zero.
				comm.execute(args);
			}
			catch(Exception e) {
				// Any failure is reduced to its message on standard output; the stack trace is not
				// printed and the process does not get a failing exit status.
				System.out.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Matching uses equalsIgnoreCase, so "LISTI" and "listi" both resolve to listi. A null or
	 * unmatched word returns unknown rather than throwing an exception.
	 */
	private static COMMANDS commandFactory(final String command) {
		for(COMMANDS comm : COMMANDS.values()) {
			if(comm.name().equalsIgnoreCase(command)) {
				return comm;
			}
		}
		return COMMANDS.unknown;
		
	}
	
	
	
}
