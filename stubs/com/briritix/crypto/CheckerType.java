// Stand-in for the maker's crypto library, written from this project's calls.
// Plain enum: the certificate fields that a directory view may flag.
package com.briritix.crypto;

public enum CheckerType {
	SUBJECTDN, ISSUERDN
}
