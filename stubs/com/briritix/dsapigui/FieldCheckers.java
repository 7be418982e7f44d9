// Stand-in for the maker's dsapigui library, written from this project's calls. Plain JDK collections
// of the swt stand-in's TextFieldChecker, keyed by the crypto stand-in's CheckerType; names are
// compared as dsapi stand-in DNs.
package com.briritix.dsapigui;

import com.briritix.crypto.CheckerType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.swt.TextFieldChecker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The checks to run on the fields of a certificate shown for a directory entry. */
public class FieldCheckers {
	private final Map<CheckerType, List<TextFieldChecker>> checkers = new EnumMap<>(CheckerType.class);

	/** For a certificate held by entry: its subject must be the entry's DN. */
	public static FieldCheckers createCertificateFieldCheckers(Entry entry) {
		return nameIs(CheckerType.SUBJECTDN, entry, "subject");
	}

	/** For the half of a pair in entry that this CA issued: its issuer must be the entry's DN. */
	public static FieldCheckers createIssuedByFieldCheckers(Entry entry) {
		return nameIs(CheckerType.ISSUERDN, entry, "issuer");
	}

	/** For the half of a pair in entry that was issued to this CA: its subject must be the entry's DN. */
	public static FieldCheckers createIssuedToFieldCheckers(Entry entry) {
		return nameIs(CheckerType.SUBJECTDN, entry, "subject");
	}

	private static FieldCheckers nameIs(CheckerType type, Entry entry, String what) {
		FieldCheckers f = new FieldCheckers();
		final DN dn = entry.getDN();
		f.addFieldChecker(type, (node, text) -> {
			try {
				if (new DN(text).equals(dn))
					return null;
			} catch (DSAPIException e) {
				// not a DN: reported below
			}
			return "The " + what + " \"" + text + "\" is not the entry's name \"" + dn + "\"";
		});
		return f;
	}

	public void addFieldChecker(CheckerType type, TextFieldChecker checker) {
		checkers.computeIfAbsent(type, t -> new ArrayList<>()).add(checker);
	}

	public Map<CheckerType, List<TextFieldChecker>> getFieldCheckers() {
		return checkers;
	}
}
