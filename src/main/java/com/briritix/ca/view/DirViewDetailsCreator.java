/*
 * Builds the CA-administrator panels and buttons shown next to certificate and
 * cross-certificate-pair attribute values in a directory browse view. The two factory methods
 * return AdditionalDetailsCreatable objects that decide whether the group is shown, which buttons
 * it holds, what warning to display and which field checkers flag a revoked certificate. Each
 * button keeps the DER bytes it was built with and parses them only when it is asked for its state
 * or clicked. Buttons that change the directory do the change in a BackgroundTask and then redraw
 * the view in the foreground.
 */
package com.briritix.ca.view;

import com.briritix.ca.CADirOperationException;
import com.briritix.ca.browsers.AdditionalDetailsCreatable;
import com.briritix.ca.browsers.AttributeButton;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.crypto.CheckerType;
import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.FieldCheckers;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.TextFieldChecker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

public class DirViewDetailsCreator {
	/**
	 * Shared by every object this class returns; its sodiumCa, shell and display methods are read
	 * when a button is used, not when it is built.
	 */
	DirectoryBrowseView dirView;
	
	public DirViewDetailsCreator(DirectoryBrowseView browseView) {
		this.dirView = browseView;
	}

	/**
	 * The pair group is always shown and always holds Remove and Issued To, whatever state the
	 * pair is in.
	 */
	AdditionalDetailsCreatable createCPairAdditionalDetails() {
		return new AdditionalDetailsCreatable() {
			
			public String getTitle() {
				return "CA Administrator Options";
			}
			
			public boolean displayGroup(byte[] der) {
				return true;
			}
			
			
			public List<AttributeButton> createButtons(Entry entry, final AttributeType type,
					final byte[] der) {
				List<AttributeButton> buttons = new ArrayList<AttributeButton>();
				buttons.add(createCPairDeleteButton(der));
				buttons.add(createCPairIssuedToButton(der));
				return buttons;
			}
			
			// A pair that fails to parse, or whose issued-by half is null or not revoked, gives
			// null, which means no warning.
			public String warning(byte[] der) {
				try {
					CertificatePair cPair = new CertificatePair(der);
					SSLCertificate issuedByCert = cPair.getIssuedByThisCA();
					if(!isCertRevoked(issuedByCert)) return null;
					return "Certificate issued by this CA is revoked";
				} catch (CryptoException e) {
				}
				return null;
			}
			
			// On a parse failure this returns null rather than an empty list; otherwise the list
			// always holds two entries, issued-by checkers first and issued-to checkers second.
			public List<FieldCheckers> getCheckers(byte[] der, Entry entry) {
				try {
					List<FieldCheckers> checkers = new ArrayList<FieldCheckers>();
					CertificatePair cPair = new CertificatePair(der);
					FieldCheckers issuedByCheckers = FieldCheckers.createIssuedByFieldCheckers(entry);
					final SSLCertificate issueByCert = cPair.getIssuedByThisCA();
					if(isCertRevoked(issueByCert)) {
						// This checker ignores node and text and always returns the message, so
						// the subject field is flagged whatever it contains.
						final TextFieldChecker issueByCertSubjectChecker = new TextFieldChecker() {
		
							public String check(String node, String text) {
								return "\"" + issueByCert.getSubjectDN() + " \" is a revoked certificate";
							}
						};
		
						issuedByCheckers.addFieldChecker(CheckerType.SUBJECTDN, issueByCertSubjectChecker);
					}
					FieldCheckers issuedToCheckers = FieldCheckers.createIssuedToFieldCheckers(entry);
		
					checkers.add(issuedByCheckers);
					checkers.add(issuedToCheckers);
		
					return checkers;
				} catch (CryptoException e) {
				}
				return null;
			}
		};
		
	}
	
	/**
	 * The certificate group is shown only for a certificate this CA issued; DER that fails to
	 * parse hides it.
	 */
	AdditionalDetailsCreatable createCertAdditionalDetails() {
		return new AdditionalDetailsCreatable() {
			
			public String getTitle() {
				return "CA Administrator Options";
			}
			
			public boolean displayGroup(byte[] der) {
				SSLCertificate cert;
				try {
					cert = new SSLCertificate(der);
					return dirView.sodiumCa.isCertIssuedByMe(cert);
				} catch (CryptoException e) {
					
				}
				return false;
			}
			
			public List<AttributeButton> createButtons(Entry entry, final AttributeType type,
					final byte[] der) {
				List<AttributeButton> buttons = new ArrayList<AttributeButton>();
				// A non-null warning means the certificate is revoked, so it gets only Remove.
				// Otherwise it gets Revoke, Renew and Rekey, and each of these is then disabled by
				// isCertNotRevoked unless this CA issued it and it is not revoked.
				if(warning(der) == null) {
					buttons.add(createRevokeCertButton(der));
					buttons.add(createRenewCertButton(der));
					buttons.add(createRekeyCertButton(der));
				}
				else {
					buttons.add(createCertDeleteButton(entry, type, der));
				}
				return buttons;
			}
			
			public String warning(byte[] der) {
				try {
					SSLCertificate cert = new SSLCertificate(der);
					if(!isCertRevoked(cert)) return null;
					return "This is a revoked certificate";
				} catch (CryptoException e) {
				}
				return null;
			}
			
			// Unlike the pair version, a parse failure still returns the base certificate
			// checkers, just without the revoked-subject checker.
			public List<FieldCheckers> getCheckers(byte[] der, Entry entry) {
				List<FieldCheckers> checkerList = new ArrayList<FieldCheckers>();
				
				FieldCheckers checkers = FieldCheckers.createCertificateFieldCheckers(entry);
				
				try {
					final SSLCertificate cert = new SSLCertificate(der);
					if(isCertRevoked(cert)) {
						final TextFieldChecker checker = new TextFieldChecker() {
		
							public String check(String node, String text) {
								return "\"" + cert.getSubjectDN() + " \" is a revoked certificate";
							}
						};
						checkers.addFieldChecker(CheckerType.SUBJECTDN, checker);
					}
				} catch (CryptoException e) {
				}
				
				checkerList.add(checkers);
				
				return checkerList;
			}
		};
	}
	
	/**
	 * Removes this exact value from the crossCertificatePair attribute of this CA's own entry, not
	 * from whichever entry is on display.
	 */
	private AttributeButton createCPairDeleteButton(final byte[] finalDER) {

		return new AttributeButton(finalDER) {

			public void doAction() {
				boolean confirm = MessageDialog.openQuestion(dirView.getShell(), "Remove Certificate Pair",
						"Are you sure you want to remove this Certificate Pair ?");
				// Declining returns before anything is parsed or changed.
				if(confirm == false) return;
				try {
					// Parsing here only checks the bytes and names the task; the delete itself
					// matches on the raw finalDER bytes.
					final CertificatePair cPair = new CertificatePair(finalDER);
					BackgroundTask.start(new BackgroundTask("Removing Certificate Pair" + cPair) {

						public void background() throws Exception {
							ModifyEntry modEntry = new ModifyEntry(dirView.sodiumCa.getCaEntry().getDN());
							Attribute attr = new Attribute(DSAttrType.crossCertificatePair);
							attr.addValue(new AttributeValue(finalDER, DSAttrType.crossCertificatePair, true));
							modEntry.deleteAttribute(attr);
							dirView.sodiumCa.modifyCaEntry(modEntry);
						}

						public void foreground() throws Exception {
							dirView.displayThisCAsEntry();
						}

						// Returns true after showing the message only for these three exception
						// types and their subclasses; any other exception gets false and is not
						// shown here.
						public boolean exception(Exception e) {
							if(DSAPIException.class.isAssignableFrom(e.getClass())
									||
									CryptoException.class.isAssignableFrom(e.getClass())
									||
									CADirOperationException.class.isAssignableFrom(e.getClass())
							) {
								MessageDialog.openError(dirView.getShell(), "Certificate Pair Remove Error", e.getMessage());
								return true;
							}
							return false;
						}
					});
				} catch (CryptoException e) {
					MessageDialog.openError(dirView.getShell(), "Parse Error", e.getMessage());
				}
			}

			public boolean enableDisable() {
				return true;
			}
			
			public String getText() {
				return "Remove";
			}

			public String getToolTipText() {
				return "Remove this Certificate Pair";
			}

		};
	}

	/**
	 * Replaces this pair with a new one built from a certificate file the user picks and the
	 * pair's existing issued-by-this-CA half.
	 */
	private AttributeButton createCPairIssuedToButton(final byte[] finalDER) {
		return new AttributeButton(finalDER) {

			public void doAction() {
				try {
					final CertificatePair cPair = new CertificatePair(finalDER);
					FileDialog fChooser = new FileDialog(dirView.getShell(), SWT.OPEN);
					fChooser.setText("Choose a Certificate");
					// The chooser opens in the default directory used for CSRs.
					String defaultPath = SodiumCaUtil.getDefaultDirectoryForCSRs();
					fChooser.setFilterPath(defaultPath);
					fChooser.setFilterExtensions(new String[] {"*.crt", "*.pem", "*.*"});
                    String resp = fChooser.open();
                    if(resp == null) {
                    	// cancel was selected
                    	return;
                    }
					
					// The certificate is built from the chosen path; a failure to read or parse it
					// ends in the Parse Error dialog at the bottom.
					final SSLCertificate newIssuedToCert = new SSLCertificate(resp);
					final SSLCertificate thisCert = cPair.getIssuedByThisCA();
					final CertificatePair newPair = new CertificatePair(newIssuedToCert, thisCert);

					// How the message is built: names and signatures both wrong gives "subject and
					// issuer names do not match and also signatures do not match"; only names
					// wrong gives "subject and issuer names do not match."; only signatures wrong
					// gives "signatures do not match".
					if(newPair.isMatchingPair() == false) {
						String message = "";
						if(!(newPair.namesMatch())) {
							message += "subject and issuer names do not match";
						}
						if(!(newPair.namesMatch()) && !(newPair.signaturesMatch())) { 
							message += (" and also ");
						}
						else if(newPair.signaturesMatch()) {
							message += ".";
						}
						if(!(newPair.signaturesMatch())) { 
							message += "signatures do not match";
						}

						MessageDialog.openError(dirView.getShell(), "Invalid Pair", "This seems to create an Invalid Certificate pair because " + message);
						return;
					}

					BackgroundTask.start(new BackgroundTask("Updating the Certificate Pair for " + thisCert.getSubjectDN()) {

						// The old value is deleted and the new one added in a single ModifyEntry,
						// so both go to the CA entry in one modifyCaEntry call.
						public void background() throws Exception {
							ModifyEntry modEntry = new ModifyEntry(dirView.sodiumCa.getCaEntry().getDN());
							Attribute oldCPairAttr = new Attribute(DSAttrType.crossCertificatePair);
							oldCPairAttr.addValue(new AttributeValue(finalDER, DSAttrType.crossCertificatePair, true));
							modEntry.deleteAttribute(oldCPairAttr);
							Attribute newCPairAttr = new Attribute(DSAttrType.crossCertificatePair);
							newCPairAttr.addValue(new AttributeValue(newPair.getDERBytes(), DSAttrType.crossCertificatePair, true));
							modEntry.addAttribute(newCPairAttr);

							dirView.sodiumCa.modifyCaEntry(modEntry);
						}

						public void foreground() throws Exception {
							dirView.displayThisCAsEntry();
						}

						public boolean exception(Exception e) {
							if(DSAPIException.class.isAssignableFrom(e.getClass())
									||
									CryptoException.class.isAssignableFrom(e.getClass())
									||
									CADirOperationException.class.isAssignableFrom(e.getClass())
							) {
								MessageDialog.openError(dirView.getShell(), "Certificate Pair Update Error", e.getMessage());
								return true;
							} else {
								return false;
							}
						}
					});
				} catch (CryptoException e) {
					MessageDialog.openError(dirView.getShell(), "Parse Error", e.getMessage());
				}
			}

			// Enabled only when the issued-by half exists, this CA issued it, it is not revoked,
			// and the issued-to half is missing or does not form a matching pair; a parse failure
			// disables it.
			public boolean enableDisable() {
				try {
					CertificatePair cPair = new CertificatePair(finalDER);

					SSLCertificate certIssuedByThisCA = cPair.getIssuedByThisCA();
					if(certIssuedByThisCA == null) return false;

					if(!dirView.sodiumCa.isCertIssuedByMe(certIssuedByThisCA)) {
						return false;
					}

					if(dirView.sodiumCa.isRevoked(certIssuedByThisCA.getSerialNumber())) {
						return false;
					}

					SSLCertificate certIssuedToThisCA = cPair.getIssuedToThisCA();
					if(certIssuedToThisCA == null) return true;

					if(cPair.isMatchingPair()) {
						return false;
					}
					return true;
				} catch (CryptoException e) {
				}
				return false;
			}

			public String getText() {
				return "Issued To...";
			}

			public String getToolTipText() {
				return "Update the Certificate Pair with a valid \"Issued To\" Certificate";
			}

		};
	}

	/**
	 * handleRevokeCert runs the revocation dialogs itself; the view is redrawn when it returns,
	 * whatever the outcome.
	 */
	private AttributeButton createRevokeCertButton(final byte[] finalDER) {
		return new AttributeButton(finalDER) {

			public void doAction() {
				try {
					final SSLCertificate cert = new SSLCertificate(finalDER);
					SodiumCaUtil.handleRevokeCert(dirView.sodiumCa, cert, dirView.getShell());
					dirView.displayCurrentEntry();
				} catch (CryptoException e) {
					MessageDialog.openError(dirView.getShell(), "Parse Error", e.getMessage());
				}
			}

			// Same rule as Renew and Rekey: only for a certificate this CA issued that is not yet
			// revoked.
			public boolean enableDisable() {
				return isCertNotRevoked(finalDER);
			}

			public String getText() {
				return "Revoke...";
			}

			public String getToolTipText() {
				return "Revoke this certificate and remove it from the entry";
			}

		};
	}

	/**
	 * Renewal is handed to SodiumCaUtil; afterwards the current entry is redrawn, not this CA's
	 * entry.
	 */
	private AttributeButton createRenewCertButton(final byte[] finalDER) {
		return new AttributeButton(finalDER) {

			public void doAction() {
				try {
					final SSLCertificate cert = new SSLCertificate(finalDER);
					SodiumCaUtil.handleRenewCertificate(dirView.sodiumCa, cert, dirView.getShell());
					dirView.displayCurrentEntry();
				} catch (CryptoException e) {
					MessageDialog.openError(dirView.getShell(), "Parse Error", e.getMessage());
				}
			}

			public boolean enableDisable() {
				return isCertNotRevoked(finalDER);
			}

			public String getText() {
				return "Renew...";
			}

			public String getToolTipText() {
				return "Renew this certificate";
			}

		};
	}

	/**
	 * Works like Renew but calls the rekey handler.
	 */
	private AttributeButton createRekeyCertButton(final byte[] finalDER) {
		return new AttributeButton(finalDER) {

			public void doAction() {
				try {
					final SSLCertificate cert = new SSLCertificate(finalDER);
					SodiumCaUtil.handleRekeyCertificate(dirView.sodiumCa, cert, dirView.getShell());
					dirView.displayCurrentEntry();
				} catch (CryptoException e) {
					MessageDialog.openError(dirView.getShell(), "Parse Error", e.getMessage());
				}
			}

			public boolean enableDisable() {
				return isCertNotRevoked(finalDER);
			}

			public String getText() {
				return "Rekey...";
			}

			public String getToolTipText() {
				return "Re-key this certificate";
			}

		};
	}

	/**
	 * Deletes the value from the displayed entry under its own attribute type, through the
	 * directory session directly rather than modifyCaEntry.
	 */
	private AttributeButton createCertDeleteButton(final Entry entryToModify, final AttributeType type,
			final byte[] finalDER) {

		return new AttributeButton(finalDER) {

			public void doAction() {
				boolean confirm = MessageDialog.openQuestion(dirView.getShell(), "Remove Certificate",
						"Are you sure you want to remove this Certificate ?");
				if(confirm == false) return;
				try {
					final SSLCertificate cert = new SSLCertificate(finalDER);
					BackgroundTask.start(new BackgroundTask("Removing Certificate" + cert) {

						public void background() throws Exception {
							// With no directory session the task changes nothing, yet foreground
							// still redraws the entry.
							if(dirView.sodiumCa.getDirSession() == null) return;
							ModifyEntry modEntry = new ModifyEntry(entryToModify.getDN());
							Attribute attr = new Attribute(type);
							attr.addValue(new AttributeValue(finalDER, type, true));
							modEntry.deleteAttribute(attr);
							dirView.sodiumCa.getDirSession().apply(modEntry, null);
						}

						public void foreground() throws Exception {
							dirView.displayCurrentEntry();
						}

						// Unlike the pair tasks, CADirOperationException is not handled here, so
						// it gets false like any other unlisted type.
						public boolean exception(Exception e) {
							if(DSAPIException.class.isAssignableFrom(e.getClass())
									||
									CryptoException.class.isAssignableFrom(e.getClass())
							) {
								MessageDialog.openError(dirView.getShell(), "Certificate Remove Error", e.getMessage());
								return true;
							}
							return false;
						}
					});
				} catch (CryptoException e) {
					MessageDialog.openError(dirView.getShell(), "Parse Error", e.getMessage());
				}
			}

			public boolean enableDisable() {
				return true;
			}
			
			public String getText() {
				return "Remove";
			}

			public String getToolTipText() {
				return "Remove this certificate from the entry";
			}

		};
	}

	/**
	 * True only when the DER parses, this CA issued the certificate and its serial number is not
	 * revoked. It is not the negation of isCertRevoked: a certificate from another issuer gives
	 * false from both.
	 */
	private boolean isCertNotRevoked(byte[] finalDER) {
		try {
			SSLCertificate cert = new SSLCertificate(finalDER);

			if(!dirView.sodiumCa.isCertIssuedByMe(cert)) {
				return false;
			}

			if(dirView.sodiumCa.isRevoked(cert.getSerialNumber())) {
				return false;
			}
		} catch (CryptoException e) {
			return false;
		}
		return true;
	}

	/**
	 * A null certificate or one from another issuer gives false, so callers can pass a missing
	 * pair half directly.
	 */
	private boolean isCertRevoked(SSLCertificate cert) {
		if(cert == null) return false;
		if(dirView.sodiumCa.isCertIssuedByMe(cert)) {
			if(dirView.sodiumCa.isRevoked(cert.getSerialNumber())) {
				return true;
			}
		}
		return false;
	}

}
