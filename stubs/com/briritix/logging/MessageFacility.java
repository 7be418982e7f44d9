// Stand-in for the maker's library, written from this project's calls. Hands on to
// java.util.logging (LogManager for the settings, a JUL logger per audit type).
package com.briritix.logging;

import com.briritix.util.Briritix;
import com.briritix.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.LogManager;

public class MessageFacility {

	/**
	 * Loads the java.util.logging settings in configFileName, written as JDK XML properties
	 * (Properties.loadFromXML) with the usual JUL keys. A copy in the Briritix directory wins over
	 * the one on the classpath; with neither, the JUL defaults stay.
	 */
	public static void initializeLogging(String facility, String configFileName) {
		Path userFile = Paths.get(Briritix.getBriritixDirectory(), configFileName);
		boolean fromUser = Files.isReadable(userFile);
		String source = fromUser ? userFile.toString() : "classpath:" + configFileName;
		String outcome = "read from " + source;
		String problem = null;
		try (InputStream in = fromUser ? Files.newInputStream(userFile) : MessageFacility.class.getResourceAsStream("/" + configFileName)) {
			if (in == null) {
				outcome = "not found, JUL defaults kept";
			} else {
				Properties settings = new Properties();
				settings.loadFromXML(in);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				settings.store(text, null);
				LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(text.toByteArray()));
			}
		} catch (IOException e) {
			problem = "Logging settings for " + facility + " not read from " + source + ": " + e;
		}
		// Make the console handlers now, while System.err is still the real one: the CLI's script
		// mode swaps System.out and System.err later.
		java.util.logging.Logger.getLogger("").getHandlers();
		if (problem != null) {
			Logger.getLogger().warning(problem);
		} else {
			Logger.getLogger().config("Logging settings for " + facility + " " + outcome);
		}
	}

	/** One audit event, logged at INFO to the JUL logger "com.briritix.audit.<auditType>". */
	public static void audit(String auditType, String[] categories, String[] messages) {
		java.util.logging.Logger.getLogger("com.briritix.audit." + auditType)
				.info("[" + String.join(",", categories) + "] " + String.join(" ", messages));
	}
}
