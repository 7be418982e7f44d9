/*
 * Holds one CA's settings: a name, a database path, a key passphrase, a bind address, DN and
 * password, and a few named options. The constructors set the fixed fields, and the copy
 * constructor also carries over any options already set on the source. Options live in an
 * enum-keyed map: parseCommonArgs rebuilds it from a space-separated "name=value" string, and
 * setCommonArgsVal changes one entry. getCaDB returns the stored path made absolute each time it
 * is read.
 */
package com.briritix.ca;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.syntax.BindProfileAddress;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class SodiumCAProfile {

	/**
	 * Each constant pairs the option name used in the "name=value" text with a default string;
	 * getCommonArgsVal returns null, not this default, for an option that was never parsed or set.
	 */
	public enum CA_COMMON_ARGS {
		CERT_SIG_ALGO("certSigAlgo", "1"), 
		CRL_SIG_ALGO("crlSigAlgo", "1"),
		DIR_MODE("dirMode", "false"); // values are "true" or "false"
		private String attrName;
		private String defaultValue;

		CA_COMMON_ARGS(String attrName, String defaultValue) {
			this.attrName = attrName;
			this.defaultValue = defaultValue;
		}

		public String getAttrName() {
			return attrName;
		}

		public String getDefaultValue() {
			return defaultValue;
		}
	}
	
	public static final String attrBindDn = "binddn";
	public static final String attrCaname = "caname";
	public static final String attrCadb = "cadb";
	public static final String attrBindProfileAddress = "bindprofileaddress";
	/** Pre 1.5 address used as presentation address*/
	public static final String attrPre15PresentationAddress = "presentationaddress";
	public static final String attrBindPassword = "bindpassword";
	public static final String attrCaKeyPassphrase = "cakeypassphrase";
	public static final String attrCommonArgs = "commonargs";
	
	public String pre15BindProfileAddressStr;
	public BindProfileAddress bindProfileAddress;
	public DN bindDN;
	public String bindPassword;
	
	/**
	 * EnumMap iterates in enum declaration order; an option has no entry until it is parsed or
	 * set.
	 */
	private Map<CA_COMMON_ARGS, String> commonArgsMap = new EnumMap<CA_COMMON_ARGS, String>(CA_COMMON_ARGS.class);
	
	private String caDB;
	private String caProfileName;

	private String caKeyPassphrase;
	
	public SodiumCAProfile(SodiumCAProfile proto)
	{
		// The bind address and DN are passed by reference, so the copy shares those objects with
		// proto, and the copy's database path is the already absolute path from getCaDB.
		this(proto.getCaProfileName(), proto.getCaDB(), proto.getCaKeyPassphrase(), 
				proto.getBindProfileAddress(), proto.getBindDN(), proto.getBindPassword());

		// Only options that have a value are copied, so unset options stay absent in the copy.
		for (CA_COMMON_ARGS commonArg: CA_COMMON_ARGS.values()) {
			if (proto.getCommonArgsVal(commonArg) != null ) {
				setCommonArgsVal(commonArg, proto.getCommonArgsVal(commonArg));
			}
		}
	}
	
	public SodiumCAProfile(String caProfileName, String caDB, String caKeyPassphrase) {
		this.caProfileName = caProfileName;
		this.caDB = caDB;
		this.caKeyPassphrase = caKeyPassphrase;
	}

	public SodiumCAProfile(String caProfileName, String caDB, String caKeyPassphrase,
			BindProfileAddress bindProfileAddress, DN bindDN, String bindPassword) {
		this.caProfileName = caProfileName;
		this.caDB = caDB;
		this.caKeyPassphrase = caKeyPassphrase;
		this.bindProfileAddress = bindProfileAddress;
		this.bindDN = bindDN;
		this.bindPassword = bindPassword;
	}

	public SodiumCAProfile(String caProfileName, String caDB,
			String caKeyPassphrase, String presentationAddress, DN dn,
			String password) {
		this.caProfileName = caProfileName;
		this.caDB = caDB;
		this.caKeyPassphrase = caKeyPassphrase;
		// If the address string does not parse, the exception is dropped and bindProfileAddress
		// stays null; the DN and password are still set.
		try {
			this.bindProfileAddress = new BindProfileAddress(presentationAddress);
		} catch (DSAPIException e) {
		}
		this.bindDN = dn;
		this.bindPassword = password;
	}

	/**
	 * Matching ignores case, so "DIRMODE" finds DIR_MODE; an unknown name returns null, which
	 * parseCommonArgs treats as "skip this pair".
	 */
	private CA_COMMON_ARGS getArg(String argName) {
		for (CA_COMMON_ARGS commonArgsEnum : CA_COMMON_ARGS.values()) {
			if (commonArgsEnum.getAttrName().equalsIgnoreCase(argName)) {
				return commonArgsEnum;
			}
		}
		return null;
	}

	public DN getBindDN() {
		return bindDN;
	}

	public String getBindPassword() {
		return bindPassword;
	}

	/**
	 * A relative path such as "ca/db" is resolved against the working directory at the moment of
	 * the call, so the result can change if that directory changes.
	 */
	public String getCaDB() {
		if (caDB == null) {
			return null;
		}
		return new File(caDB).getAbsolutePath();
	}

	public String getCaKeyPassphrase() {
		return caKeyPassphrase;
	}

	public String getCaProfileName() {
		return caProfileName;
	}

	public String getCommonArgsVal(CA_COMMON_ARGS caCommonArgsEnum) {
		return commonArgsMap.get(caCommonArgsEnum);
	}

	public void setBindProfileAddress(BindProfileAddress bindProfileAddress) {
		this.bindProfileAddress = bindProfileAddress;
	}

	public void setBindDN(DN bindDN) {
		this.bindDN = bindDN;
	}

	public BindProfileAddress getBindProfileAddress() {
		return bindProfileAddress;
	}

	public String getPre15BindProfileAddress() {
		return pre15BindProfileAddressStr;
	}
	
	void setPre15BindProfileAddress(String pre15BindProfileAddressStr) {
		this.pre15BindProfileAddressStr = pre15BindProfileAddressStr;
	}

	/**
	 * Boolean.parseBoolean accepts only "true" in any case, so a value such as "yes" or "1" reads
	 * as false, as does an unset option.
	 */
	public boolean isDirMode() {
		String commonArgsVal = getCommonArgsVal(CA_COMMON_ARGS.DIR_MODE);
		if (commonArgsVal != null) {
			return Boolean.parseBoolean(commonArgsVal);
		} else {
			return false;
		}
	}

	public void setBindPassword(String bindPassword) {
		this.bindPassword = bindPassword;
	}

	public void setCaKeyPassphrase(String caKeyPassphrase) {
		this.caKeyPassphrase = caKeyPassphrase;
	}

	public void setCaProfileName(String caProfileName) {
		this.caProfileName = caProfileName;
	}

	/**
	 * Example: "certSigAlgo=2 dirMode=true foo a=b=c" stores certSigAlgo=2 and dirMode=true; "foo"
	 * and "a=b=c" do not split into exactly two parts, and "dirMode=" loses its empty trailing
	 * part, so each is skipped.
	 */
	public void parseCommonArgs(String commonArgsStr) {
		// Clearing first means a null string leaves no options, and each parse fully replaces any
		// earlier values rather than merging with them.
		commonArgsMap.clear();
		if (commonArgsStr == null) {
			return;
		}
		String[] attrValPair = commonArgsStr.split("\\s");
		for (String av : attrValPair) {
			String[] avArray = av.split("=");
			if (avArray != null && avArray.length == 2) {
				CA_COMMON_ARGS commonArgsEnum = this.getArg(avArray[0]);
				if (commonArgsEnum != null) {
					commonArgsMap.put(commonArgsEnum, avArray[1].trim());
				}
			}
		}
	}

	public void setCommonArgsVal(CA_COMMON_ARGS caCommonArgEnum, String caCommonArgVal) {
		commonArgsMap.put(caCommonArgEnum, caCommonArgVal);
		
	}

}
