/*
 * Keeps all CA profiles in one static name-keyed map and saves them to an XML file, encrypting
 * bind passwords and key passphrases with a user-supplied passphrase. loadProfile must run first:
 * it reads the file, or creates one, checks the passphrase against an encrypted marker and sets
 * the loaded flag that getCaProfileList and saveConfiguration both require. After that, callers
 * add, rename and remove profiles in memory, and only saveConfiguration writes them back. It
 * writes to a temporary file and then copies it over the real one, backing up the original first
 * when it used the pre-1.5 address element.
 */
package com.briritix.ca;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.NativeLibraryException;
import com.briritix.dsapi.profile.CryptUtils;
import com.briritix.dsapi.profile.EncryptionException;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.swt.SWTUtil;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;
import com.briritix.util.XMLInput;
import com.briritix.util.XMLOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.SAXException;

/**
 * Process-wide registry of CA profiles keyed by name, saved to ca-profile.xml in the Briritix
 * directory. Insertion order is kept, so profiles are written out in the order they were loaded or
 * added.
 */
public class SodiumCAProfileList {
	private static Logger logger =  Logger.getLogger();
	/**
	 * A put with an existing name replaces that profile, which is why addProfile renames first.
	 */
	private static Map<String /* ca name */, SodiumCAProfile> caProfileList = new LinkedHashMap<String, SodiumCAProfile>();
	private static final String caProfileFileName = Briritix.getBriritixDirectory() + "ca-profile.xml";
	/**
	 * Set only after a successful load or after creating a missing file; getCaProfileList and
	 * saveConfiguration both refuse to work until it is set.
	 */
	private static boolean profileLoaded = false;
	private static String profilePasswd = null;
	/**
	 * Set on load when a profile has only the pre-1.5 address element; the next save then backs up
	 * the original file before overwriting it.
	 */
	private static boolean profileNeedsConversion = false;

	/**
	 * With no passphrase this returns null, and writeCADetails then omits the field, so secrets
	 * are never written unencrypted.
	 */
	private static String encryptPassword(String passwd) throws NativeLibraryException {
		if (profilePasswd != null && passwd != null) {
			try {
				passwd = CryptUtils.encrypt(passwd, profilePasswd, "aes-256-cfb", "sha1", 8);
			} catch (EncryptionException e) {
				throw new NativeLibraryException(e.getMessage());
			}	
		} else {
			passwd = null;
		}
		return passwd;
	}
	
	/**
	 * The passed profile object itself is renamed: adding a second "CA" stores it as "CA2".
	 */
	public static void addProfile(SodiumCAProfile sodiumCAProfile)
	{
  		makeNameUnique(sodiumCAProfile);
		caProfileList.put(sodiumCAProfile.getCaProfileName(), sodiumCAProfile);
	}
	
	/**
	 * Returns null rather than an empty list before loading, so callers can tell "not loaded" from
	 * "no profiles"; the list is new each call but the profiles in it are the live ones.
	 */
	public static List<SodiumCAProfile> getCaProfileList() {
		if (!profileLoaded) {
			return null;
		}
		List<SodiumCAProfile> returnList = new ArrayList<SodiumCAProfile>();
		for (String caProfileName : caProfileList.keySet()) {
			returnList.add(caProfileList.get(caProfileName));
		}
		return returnList;
	}
	
	public static String getCaProfileFileName() {
		return caProfileFileName;
	}
	
	public static SodiumCAProfile getProfile(String caProfileName)
	{
		return caProfileList.get(caProfileName);
	}

	public static boolean hasPassphrase() {
		return profilePasswd != null;
	}
	
	/**
	 * Saved files carry a secret made of this prefix plus a random number; on load, a decrypted
	 * secret without the prefix means the passphrase is wrong.
	 */
	private static final String secretPrefix = "ca-profile-list:";
	
	/**
	 * Reads sodiumca and encryptioninfo elements until no tag remains, skipping unknown ones.
	 * Passwords are decrypted only after the whole file is read, because the writer puts
	 * encryptioninfo after all profiles.
	 */
	private static void loadCaProfile(XMLInput input) throws EncryptionException {
		String alg = null;
		String mdalg = null;
		String secret = null;

		while (true) {
			String caProfileName = null;
			String caDB = null;
			String bindProfileAddrStr = null;
			String bindDNStr = null;
			String caKeyPassphrase = null;
			String bindPassword = null;
			String pres15PresentationAddressStr = null;
			String commonArgs = null;
			boolean prof15FormatFlag = false;
			if (input.getTag("sodiumca")) {
				while (true) {
					if (input.getTag("caname")) {
						caProfileName = input.getParam("value");
						input.getEnd();
					} else if (input.getTag(SodiumCAProfile.attrPre15PresentationAddress)) {
						pres15PresentationAddressStr = input.getParam("value");
						// The old address is converted to the form the newer element uses; if both
						// elements appear, the later one sets bindProfileAddrStr.
						bindProfileAddrStr = NetworkAddress.convertInternetToItot(pres15PresentationAddressStr);
						input.getEnd();
					} else if (input.getTag(SodiumCAProfile.attrBindProfileAddress)) {
						bindProfileAddrStr = input.getParam("value");
						prof15FormatFlag = true;
						input.getEnd();
					} else if (input.getTag("cadb")) {
						caDB = input.getParam("value");
						input.getEnd();
					} else if (input.getTag("binddn")) {
						bindDNStr = input.getParam("value");
						input.getEnd();
					} else if (input.getTag("bindpassword")) {
						bindPassword = input.getParam("value");
						input.getEnd();
					} else if (input.getTag("cakeypassphrase")) {
						caKeyPassphrase = input.getParam("value");
						input.getEnd();
					} else if (input.getTag("commonargs")) {
						commonArgs = input.getParam("value");
						input.getEnd();
					} else {
						// An unknown child element is consumed and ignored; a null peek means the
						// closing sodiumca tag was reached.
						String tag = input.peekTag();
						if (tag == null) {
							// end tag
							input.getEnd();
							break;
						} else {
							input.getTag(tag);
							input.getEnd();
						}
					}
				} 
				DN bindDN = null; 
				if (bindDNStr != null) {
					try {
						bindDN = new DN(bindDNStr);
					} catch (BadDNException e) {
					}
				}
				// The string-address constructor is used, so an address that does not parse yields
				// a profile with no bind address rather than a load error.
				SodiumCAProfile profile = new SodiumCAProfile(caProfileName, caDB, caKeyPassphrase, bindProfileAddrStr, bindDN, bindPassword);			
				if (pres15PresentationAddressStr != null) {
					profile.setPre15BindProfileAddress(pres15PresentationAddressStr);
				}
				// Conversion is needed only when the old element is present and the new one is
				// not; a file that has both was already upgraded.
				if (pres15PresentationAddressStr != null && !prof15FormatFlag) {
					profileNeedsConversion = true;
				}
				profile.parseCommonArgs(commonArgs);
				// A profile without a name is dropped, and a repeated name replaces the earlier
				// profile.
				if (caProfileName != null) {
					caProfileList.put(caProfileName, profile);
				}
			}
			else if (input.getTag("encryptioninfo")) {
				alg = input.getParam("alg");
				mdalg = input.getParam("mdalg");
				secret = input.getParam("secret");
				// An encrypted file cannot be loaded without a passphrase; this throws before any
				// decryption is tried.
				if (profilePasswd == null) {
					throw new EncryptionException("Passphrase required to load file");
				}
				String decryptedSecret = CryptUtils.decrypt(secret, profilePasswd, alg, mdalg);
				if (!decryptedSecret.startsWith(secretPrefix)) {
					throw new EncryptionException("Incorrect passphrase");
				}
				input.getEnd();
				// Skips the peekTag check below, so reading goes on after encryptioninfo.
				continue;
			}
			else if (input.skipTag() == null) {
				break;
			}
			if (input.peekTag() == null) {
				break;
			}
		}
		
		/* Decrypt passwords */
		for (SodiumCAProfile caProfile : caProfileList.values()) {
			if (caProfile.getBindPassword() != null) {
				caProfile.setBindPassword(CryptUtils.decrypt(caProfile.getBindPassword(), profilePasswd, alg, mdalg));
			}
			if (caProfile.getCaKeyPassphrase() != null) {
				caProfile.setCaKeyPassphrase(CryptUtils.decrypt(caProfile.getCaKeyPassphrase(), profilePasswd, alg, mdalg));
			}
		}
	}

	/**
	 * Only the first successful call does any work; later calls return at once and keep the
	 * passphrase already set.
	 */
	public static void loadProfile(String passwd) throws SAXException, IOException, EncryptionException {
		if (profileLoaded) {
			return;
		}

		// Stored before reading so loadCaProfile can check it; it stays set even if the load then
		// throws.
		profilePasswd = passwd;
		
		caProfileList.clear();
		
		File profileFile = new File(caProfileFileName);
		File parentDir = new File(profileFile.getParent());
		if (parentDir.exists() && !parentDir.isDirectory()) {
			throw new IOException(parentDir + " is not a directory");
		}
		if (!parentDir.exists()) {
			logger.warning("Attempting to create directory " + parentDir);
			if (!parentDir.mkdirs()) {
				throw new IOException("Unable to create " + parentDir);
			}
		}
		// The loaded flag must be set before saveConfiguration, which refuses otherwise; this
		// writes an empty caprofile document, with encryptioninfo if a passphrase was given.
		if (!profileFile.exists()) {
			profileLoaded = true;
			profileFile.createNewFile();
			saveConfiguration();
			return;
		}
		InputStream ins = new FileInputStream(caProfileFileName);
		XMLInput input = new XMLInput(ins, caProfileFileName);
		try {
			if (input.getTag("caprofile")) {
				loadCaProfile(input);
				profileLoaded = true;
				return;
			}
			throw new SAXException("No caprofile tag found in " + caProfileFileName);
		}
		finally {
			// A throw from here replaces the try block's return or exception, and leaves the list
			// unloaded, so the load can be repeated and nothing partial is saved.
			String error = "";
			if (input.hasErrors()) {
				while (input.hasErrors()) {
					error += "\n" + input.getError();
				}
			}
			input.close();
			try {
				ins.close();
			}
			catch (IOException e) {
			}
			if (error.length() != 0) {
				profileLoaded = false;
				throw new SAXException("Error parsing \"" + caProfileFileName + "\"" + error);
			}
		}				
	}
	
	private static void makeNameUnique(SodiumCAProfile sodiumCAProfile)
	{
		sodiumCAProfile.setCaProfileName(getUniqueName(sodiumCAProfile.getCaProfileName()));	
	}

	/**
	 * Example: with "CA" and "CA2" taken, "CA2" is tried and then "CA3", which is returned; an
	 * unused name comes back unchanged.
	 */
	public static String getUniqueName(String name) {
		// Insert a number at the end of the name to make the name unique
		String caProfileName;
		int index = 2;
		if(null != getProfile(name))
		{
			caProfileName = name;
			while(null != getProfile(caProfileName)) {
				caProfileName = name + index;
				index++; 
			}
			return caProfileName;
		}
		else 
			return name;
	}

	/**
	 * Removal happens only in memory; saveConfiguration makes it lasting.
	 */
	public static void removeCAProfile(String caProfileToRemove) {
		caProfileList.remove(caProfileToRemove);
	}
	public static void saveConfiguration() throws IOException {
		if (!profileLoaded) {
			throw new IOException("Profile is not loaded yet. Configuration can only " +
					"be saved after it has been loaded successfully.");
		}

		// Writing goes to "-tmp" first, so an exception while writing leaves the real file
		// untouched.
		String tmpFileName = getCaProfileFileName()+"-tmp";
		FileOutputStream outs = null; 
		XMLOutput output = null;
		try {
			outs = new FileOutputStream(tmpFileName);
			output = new XMLOutput(outs, 2);
			output.tag("caprofile");
			for (String caProfileName : caProfileList.keySet()) {
				writeCADetails(caProfileList.get(caProfileName), output);
			}
			if (SodiumCAProfileList.profilePasswd != null) {
				writeEncryptionDetails(output);
			}
			output.end();
			output.close();
			// Nulling each stream marks it closed, so the finally block does not close it again.
			output = null;
			outs.close();
			outs = null;
			// The backup copies the real file before the copy below overwrites it, using the first
			// free name among ".bak", ".bak1", ".bak2" and so on.
			if (profileNeedsConversion) {
				String backupFileName = getCaProfileFileName() + ".bak";
				int i = 1;
				while (new File (backupFileName).exists()) {
					backupFileName = getCaProfileFileName() + ".bak" + i;
					i++;
				}
				BriritixUtil.copyFile(getCaProfileFileName(), backupFileName, false);
				logger.info("SodiumCA Profile file " + getCaProfileFileName() + 
						"has been upgraded to the latest format." +
						"\nA copy of the original file has been saved in\n\t" + backupFileName);
				// The dialog appears only when a display exists; otherwise the log entry is the
				// only notice.
				if (SWTUtil.hasDisplay) {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), 
							"SodiumCA Profile File Upgraded", 
							"SodiumCA Profile file\n\t" + getCaProfileFileName() + 
							"\nhas been upgraded to the latest format." +
							"\n\nA copy of your original file has been saved in\n\t" + backupFileName);
				}
				profileNeedsConversion = false;
			}
			BriritixUtil.copyFile(tmpFileName, getCaProfileFileName(), true);
		} finally {
			if (output != null) {
				output.close();
			}
			if (outs != null) {
				outs.close();
			}
		}
	}
	
	/**
	 * The first passphrase can be set without the old one; after that the old one must match. The
	 * new passphrase takes effect at the next save, since passwords are encrypted only when
	 * written.
	 */
	public static boolean setPassphrase(String oldPassphrase, String newPassphrase) {
		if (profilePasswd == null) {
			profilePasswd = newPassphrase;
		} else if (profilePasswd.equals(oldPassphrase)) {
			profilePasswd = newPassphrase;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The pre-1.5 address is written beside the new one, so a rewritten file has both and no
	 * longer triggers conversion on the next load. Options are written as "name=value " with a
	 * trailing space, which parseCommonArgs reads back correctly.
	 */
	private static void writeCADetails(SodiumCAProfile caProfile, XMLOutput output) throws IOException {
		
		output.tag("sodiumca");
		if (caProfile.getCaProfileName() != null) {
			writeField(output, "caname", caProfile.getCaProfileName());
		}
		if (caProfile.getCaDB() != null) {
			writeField(output, "cadb", caProfile.getCaDB());
		}
		if (caProfile.getBindProfileAddress() != null) {
			writeField(output, SodiumCAProfile.attrBindProfileAddress, caProfile.getBindProfileAddress().getStringRepresentation());
		}
		if (caProfile.getPre15BindProfileAddress() != null) {
			writeField(output, SodiumCAProfile.attrPre15PresentationAddress, caProfile.getPre15BindProfileAddress());
		}
		if (caProfile.getBindDN() != null) {
			writeField(output, "binddn", caProfile.getBindDN().toString());
		}
		if (caProfile.getBindPassword() != null) {
			String passwd = encryptPassword(caProfile.getBindPassword());
			if (passwd != null) {
				writeField(output, "bindpassword", passwd);
			}
		}
		if (caProfile.getCaKeyPassphrase() != null) {
			String passwd = encryptPassword(caProfile.getCaKeyPassphrase());
			if (passwd != null) {
				writeField(output, "cakeypassphrase", passwd);
			}
		}
		StringBuffer commonArgs = new StringBuffer();
		for (SodiumCAProfile.CA_COMMON_ARGS commonArgsEnum : SodiumCAProfile.CA_COMMON_ARGS.values()) {
			if (caProfile.getCommonArgsVal(commonArgsEnum) != null) {
				commonArgs.append(commonArgsEnum.getAttrName() + "=" + caProfile.getCommonArgsVal(commonArgsEnum) + " ");
			}
		}
		if (commonArgs.toString().length() > 0) {
			writeField(output, "commonargs", commonArgs.toString());
		}
		output.end();

	}
	
	/**
	 * A fresh random suffix on each save changes the encrypted marker each time; load checks only
	 * its prefix. An encryption failure is rethrown as an unchecked RuntimeException.
	 */
	private static void writeEncryptionDetails(XMLOutput output) throws IOException {
		String alg = "aes-256-cfb";
		String mdalg = "sha1";
		String secret = secretPrefix + new Random().nextLong();
		
		try {
			secret = CryptUtils.encrypt(secret, profilePasswd, alg, mdalg, 8);
			output.tag("encryptioninfo");
			output.param("alg", alg);
			output.param("mdalg", mdalg);
			output.param("secret", secret);
			output.end();
		}
		catch (EncryptionException e2) {
			throw new RuntimeException(e2.getMessage());
		}
	}
	
	private static void writeField(XMLOutput output, String type, String value) throws IOException {
		output.tag(type);
		output.param("value", value);
		output.end();
	}
}
