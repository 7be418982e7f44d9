// Stand-in for the maker's directory library, written from this project's calls.
// Suggests certificate names from an entry's attributes as the crypto stand-in's SubjectAltName/OtherName
// (BouncyCastle 1.47 underneath); the entry is re-read in full through the session when one is bound.
package com.briritix.dsapi.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Primitive;

import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;

public class EntryCandidateNames {
	/** Attribute (OID, or lower-case name when it has none) giving each kind of alternative name. */
	private static final Map<String, SubjectAltNameType> SAN_SOURCES = Map.of(
			"0.9.2342.19200300.100.1.3", SubjectAltNameType.RFC822_NAME, // mail
			"1.2.840.113549.1.9.1", SubjectAltNameType.RFC822_NAME, // emailAddress
			"0.9.2342.19200300.100.1.37", SubjectAltNameType.DNS_NAME, // associatedDomain
			"dnsname", SubjectAltNameType.DNS_NAME,
			"1.3.6.1.4.1.250.1.57", SubjectAltNameType.URI); // labeledURI: the URI before any label
	private static final String CLEARANCE_OID = "2.5.4.55";

	private final List<SubjectAltName> altNames = new ArrayList<>();
	private final List<OtherName> clearances = new ArrayList<>();

	public EntryCandidateNames(BriritixDirectorySession ds, Entry entry) {
		Entry e = entry;
		if (ds != null && ds.isBound()) {
			try {
				Entry full = ds.readEntry(entry.getDN(), new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null);
				if (full != null)
					e = full;
			} catch (DSAPIException ex) {
				// the entry as given is used
			}
		}
		addName(SubjectAltNameType.DIRECTORY_NAME, e.getDN().toString());
		for (Attribute a : e) {
			String oid = AttributeType.getOID(a.getAttributeName());
			String key = oid != null ? oid : a.getAttributeName().toLowerCase(Locale.ROOT);
			for (AttributeValue v : a) {
				if (key.equals(CLEARANCE_OID))
					addClearance(v);
				else if (SAN_SOURCES.containsKey(key))
					addName(SAN_SOURCES.get(key), v.getString().trim().split("\\s+")[0]);
			}
		}
	}

	private void addName(SubjectAltNameType type, String value) {
		try {
			SubjectAltName name = new SubjectAltName(type, value);
			if (!altNames.contains(name))
				altNames.add(name);
		} catch (SubjectAltNameException ex) {
			// not usable as a certificate name
		}
	}

	private void addClearance(AttributeValue v) {
		try {
			clearances.add(new OtherName(OtherName.OTHER_NAME_TYPE.CLEARANCE, ASN1Primitive.fromByteArray(v.getBer())));
		} catch (IOException | RuntimeException ex) {
			// not a BER clearance
		}
	}

	public List<SubjectAltName> getCandidatesForSubjectAltNames() {
		return altNames;
	}

	public List<OtherName> getCandidatesForExtensions(OtherName.OTHER_NAME_TYPE type) {
		return type == OtherName.OTHER_NAME_TYPE.CLEARANCE ? clearances : new ArrayList<>();
	}
}
