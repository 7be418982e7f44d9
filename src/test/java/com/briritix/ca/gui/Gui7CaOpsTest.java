/*
 * Runs the CA operations of a CA view: exporting the CSR of a CA awaiting its certificate and
 * importing its certificate, generating a CRL, and editing the CRL distribution point and the
 * authority information access list. Each test builds its CA directly through the library and
 * opens it with open. It then registers handlers with onShell or answer before the menu item or
 * button that opens each dialog. Finally it checks the CA object, its files and the view's
 * component rows.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.*;
import static com.briritix.ca.gui.Gui7Ui.*;
import static com.briritix.ca.gui.GuiSupport.menu;
import static com.briritix.ca.gui.GuiSupport.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.briritix.ca.CAUtils;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.browsers.crldp.DistributionPointViewer;
import com.briritix.ca.browsers.crldp.LdapUriEditor;
import com.briritix.ca.browsers.crldp.UriEditor;
import com.briritix.ca.dialogs.AccessLocationDialog;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.SSLCertificate;

/** Jobs 1.6 and 1.7: the CA's own CSR and certificate, CRLs, the CRL DP and the AIA. */
class Gui7CaOpsTest extends Gui7Fixture {
	/**
	 * One full-name HTTP URI, with no reasons and no CRL issuer.
	 */
	static final DistributionPoint DP = new DistributionPoint(new DistributionPointName(
			new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl.example.com/ca.crl"))), null, null);

	@Test
	void caAwaitingItsCertificateExportsItsCsrAndImportsOnlyAMatchingCertificate() throws Exception {
		// A 1024-bit RSA request made in memory; creating the CA from its key and request, with no
		// certificate, leaves it AWAITING_CERT.
		CsrGenerator g = new CsrGenerator("CN=Sub CA,O=Example", null, "RSA", 1024, null);
		g.generateCertificateRequest();
		File cadb = newFolder("sub");
		SodiumCA ca = SodiumCA.createSodiumCa(cadb.getPath(), "pw", g.getKey(), g.getCertificateRequest(), DP, null, null);
		assertEquals(SodiumCA.CA_STATE.AWAITING_CERT, ca.getCa_state());
		view = open(ca);
		Shell shell = shell(view);
		// Without a certificate the component tab lists only the key, the CSR and the distribution
		// point.
		assertEquals(List.of("RSA 1024-bit private key", "CSR for CN=Sub CA,O=Example", "CRL Distribution point"), rows(tab(view, 0)));
		assertTrue(button(shell, "Import CA Certificate...").isVisible());

		// Generate CSR: the CA's own request, with a subject alternative name, exported (DER).
		File out = new File(newFolder("export"), "subca.p10");
		// The returned builder gets the dialog's text once the dialog appears, so a non-empty
		// builder shows it was shown.
		StringBuilder created = answer("Certificate Signing Request Created", "OK");
		onShell("Generate CA CSR", s -> {
			text(s, "value of the new name").setText("subca.example.com");
			click(button(s, "Add"));
			click(button(s, "Next >"));
			click(button(s, "Next >"));
			// The Browse... file dialog is answered with out.
			fileDialog(out.getPath(), true, () -> click(button(s, "Browse...")));
			click(button(s, "Finish"));
		});
		menu(shell, "Operations", "CA", "Generate CSR");
		assertTrue(created.length() > 0);
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Files.readAllBytes(out.toPath()));
		assertEquals("CN=Sub CA,O=Example", req.getSubject().toString());
		// The export is the stored CSR's DER encoding, byte for byte.
		assertArrayEquals(ca.getCaCsr().getDERBytes(), req.getEncoded());
		assertTrue(ca.getCaCsr().getSubjectAltNames().toString().contains("subca.example.com"));

		// A certificate for another key is refused with the code's message.
		SodiumCA root = newCa("rootpw");
		File other = new File(out.getParentFile(), "other.crt");
		CAUtils.writeToFile(other.getPath(), root.getCACertificate().getDERBytes());
		StringBuilder refused = answer("CA Certificate Import Error", "OK");
		fileDialog(other.getPath(), false, () -> click(button(shell, "Import CA Certificate...")));
		assertTrue(refused.toString().contains("Public Key of the Certificate does not match with the CA key."), refused.toString());
		// The refusal leaves the CA still waiting.
		assertEquals(SodiumCA.CA_STATE.AWAITING_CERT, ca.getCa_state());

		// The certificate issued for the CSR makes the CA active and gives it its first CRL.
		SSLCertificate issued = root.signCSR(ca.getCaCsr(), new Date(), monthBefore(root.getCACertificate().getNotAfter()));
		File mine = new File(out.getParentFile(), "mine.crt");
		CAUtils.writeToFile(mine.getPath(), issued.getDERBytes());
		StringBuilder imported = answer("CA Certificate Imported", "OK");
		// The same import through the menu item instead of the button.
		fileDialog(mine.getPath(), false, () -> menu(shell, "Operations", "CA", "Import CA Certificate"));
		assertTrue(imported.length() > 0);
		assertEquals(SodiumCA.CA_STATE.ACTIVE, ca.getCa_state());
		assertEquals(issued, ca.getCACertificate());
		// Once active, the CA drops its CSR, in memory and on disk.
		assertNull(ca.getCaCsr());
		assertFalse(new File(cadb, "ca_csr.pem").exists());
		X509CRL crl = crl(ca.getCRL().getDERBytes());
		// The first CRL is signed with the key of the imported certificate.
		crl.verify(issued.getPublicKey());
		assertTrue(new File(cadb, "ca_crl.pem").exists());
		menu(shell, "View", "Refresh View");
		List<String> comps = rows(tab(view, 0));
		// A CRL row is now listed third, with no revocations yet.
		assertEquals(4, comps.size());
		assertTrue(comps.get(2).startsWith("CRL of CN=Sub CA,O=Example (0 revoked"), comps.toString());
		assertFalse(button(shell, "Import CA Certificate...").isVisible());
	}

	@Test
	void generateCrlWithAlgorithmValidityIdpAndAia() throws Exception {
		SodiumCA ca = newCa("pw");
		// A distribution point, an AIA entry and one revoked certificate give the CRL content for
		// each check.
		ca.updateCrlDp(DP);
		ca.setAccessDescriptionList(List.of(new AccessDescription(AccessDescription.id_ad_caIssuers,
				new GeneralName(GeneralName.uniformResourceIdentifier, "http://ca.example.com/ca.crt"))));
		SSLCertificate revoked = issue(ca, "eve", false);
		ca.revokeCertificate(revoked, com.briritix.crypto.x509.CryptoUtils.REVOKE_REASON.superseded);
		view = open(ca);
		Date to = monthBefore(ca.getCACertificate().getNotAfter());

		StringBuilder done = answer("CRL Generated", "OK");
		onShell("Generate CRL", s -> {
			Combo algo = find(s, Combo.class).get(0);
			algo.select(algo.indexOf("SHA256WITHRSA"));
			// Select does not send a Selection event in SWT, so one is sent by hand for the dialog
			// to see the choice.
			algo.notifyListeners(SWT.Selection, new Event());
			validTo(s, to);
			// Both extension boxes are ticked without any click.
			assertTrue(button(s, "Issuing Distribution Point").getSelection());
			assertTrue(button(s, "Authority Information Access").getSelection());
			click(button(s, "OK"));
		});
		menu(shell(view), "Operations", "CA", "Generate CRL");

		assertTrue(done.length() > 0);
		X509CRL crl = crl(ca.getCRL().getDERBytes());
		assertEquals("SHA256WITHRSA", crl.getSigAlgName().toUpperCase());
		// Compared by day number, 86400000 ms each, so a different time of day still matches.
		assertEquals(to.getTime() / 86400000, crl.getNextUpdate().getTime() / 86400000);
		assertNotNull(crl.getRevokedCertificate(revoked.getSerialNumber()));
		assertTrue(idp(crl).contains("http://crl.example.com/ca.crl"));
		// getExtensionValue returns the value wrapped in an OCTET STRING, which is unwrapped
		// before parsing.
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
				org.bouncycastle.asn1.ASN1OctetString.getInstance(crl.getExtensionValue(Extension.authorityInfoAccess.getId())).getOctets());
		assertEquals("http://ca.example.com/ca.crt", aia.getAccessDescriptions()[0].getAccessLocation().getName().toString());
	}

	private static String idp(X509CRL crl) {
		byte[] v = crl.getExtensionValue(Extension.issuingDistributionPoint.getId());
		return IssuingDistributionPoint.getInstance(org.bouncycastle.asn1.ASN1OctetString.getInstance(v).getOctets()).toString();
	}

	@Test
	void updateCrlDistributionPointThenTheOfferedNewCrl() throws Exception {
		SodiumCA ca = newCa("pw");
		view = open(ca);
		// Yes to the question leads to the Generate CRL dialog, which is confirmed with OK and
		// ends in CRL Generated.
		StringBuilder question = answer("CRL DP Updated", "Yes");
		StringBuilder done = answer("CRL Generated", "OK");
		onShell("Generate CRL", s -> click(button(s, "OK")));
		onShell("Set CRL Distribution Point", s -> {
			Button ok = button(s, "OK");
			// OK stays disabled until the point changes.
			assertFalse(ok.isEnabled(), "nothing changed yet");
			onShell("HTTP URI", u -> {
				find(u, Text.class).get(0).setText("crl.example.org/sodium.crl");
				click(button(u, "OK"));
			});
			click(button(s, "Add HTTP URI..."));
			assertTrue(ok.isEnabled());
			// Enter (the default button) confirms a name dialog as its OK does.
			onShell("LDAP URI", u -> {
				// Field 2 of the LDAP dialog takes the DN.
				find(u, Text.class).get(2).setText("cn=CRL,o=Example");
				click(u.getDefaultButton());
			});
			click(button(s, "Add LDAP URI..."));
			click(ok);
		});
		menu(shell(view), "Operations", "CA", "Update CRL Distribution Point");

		assertTrue(question.toString().contains("CRL Distribution Point has been updated. Do you want to generate a new CRL ?"));
		assertTrue(done.length() > 0);
		assertTrue(ca.getCrlDp().toString().contains("http://crl.example.org/sodium.crl"));
		// The LDAP name has upper-case attribute keywords, one slash after ldap: and the ;binary
		// attribute.
		assertTrue(ca.getCrlDp().toString().contains("ldap:/CN=CRL,O=Example?certificateRevocationList;binary"), ca.getCrlDp().toString());
		// A viewer given another point shows that point's names alone.
		DistributionPointViewer viewer = new DistributionPointViewer(shell(view), SWT.NONE);
		// Setting a second point replaces the first, so only its two names are listed.
		viewer.setDistributionPoint(DP);
		viewer.setDistributionPoint(ca.getCrlDp());
		assertEquals(2, find(viewer, Table.class).get(0).getItemCount());
		viewer.dispose();
		// The CRL made after the update carries the new URI in its issuing distribution point.
		assertTrue(idp(crl(ca.getCRL().getDERBytes())).contains("http://crl.example.org/sodium.crl"));
		menu(shell(view), "View", "Refresh View");
		assertTrue(rows(tab(view, 0)).contains("CRL Distribution point"));
	}

	@Test
	void updateAccessDescriptionListWithOcspAndCaIssuers() throws Exception {
		SodiumCA ca = newCa("pw");
		view = open(ca);
		StringBuilder done = answer("Access Description List updated", "OK");
		// An array, so the lambda can store the LDAP string.
		String[] ldap = new String[1];
		StringBuilder okEnabled = new StringBuilder();
		onShell("Authority Information Access Description List", s -> {
			// "Add OCSP..." works on an empty list, as "Add CA Issuers..." does.
			Button ocsp = button(s, "Add OCSP...");
			assertTrue(ocsp.isEnabled());
			// OCSP first, then CA Issuers, each with its own handler registered before its button
			// is clicked.
			for (Object[] add : new Object[][] { { ocsp, "ocsp.example.com" }, { button(s, "Add CA Issuers..."), "ca.example.com/ca.crt" } }) {
				onShell("Create Access Location", a -> {
					okEnabled.append(button(a, "OK").isEnabled()).append(' '); // nothing entered yet
					find(find(a, UriEditor.class).get(0), Text.class).get(0).setText((String) add[1]);
					click(button(a, "OK"));
				});
				click((Button) add[0]);
			}
			// An LDAP location names its attribute with ;binary; with no attribute ticked there is none.
			onShell("Create Access Location", a -> {
				click(button(a, "LDAP URI"));
				find(find(a, LdapUriEditor.class).get(0), Text.class).get(2).setText("cn=Test CA,o=Example");
				// Read while cACertificate is still ticked; the dialog object is the shell's data.
				ldap[0] = ((AccessLocationDialog) a.getData()).getAccessLocation().getStringValue();
				// Unticking the only attribute leaves none, and OK is disabled.
				click(button(a, "cACertificate"));
				okEnabled.append(button(a, "OK").isEnabled()); // no attribute
				click(button(a, "Cancel"));
			});
			click(button(s, "Add CA Issuers..."));
			click(button(s, "OK"));
		});
		menu(shell(view), "Operations", "CA", "Update Access Description List");

		assertTrue(done.length() > 0);
		List<AccessDescription> list = ca.getAccessDescriptionList();
		assertEquals(2, list.size());
		assertEquals(AccessDescription.id_ad_ocsp, list.get(0).getAccessMethod());
		assertEquals("http://ocsp.example.com", list.get(0).getAccessLocation().getName().toString());
		assertEquals(AccessDescription.id_ad_caIssuers, list.get(1).getAccessMethod());
		assertEquals("http://ca.example.com/ca.crt", list.get(1).getAccessLocation().getName().toString());
		// The space in the DN is written as %20.
		assertEquals("ldap:/CN=Test%20CA,O=Example?cACertificate;binary", ldap[0]);
		// Two empty location dialogs and the one without an attribute each had OK disabled.
		assertEquals("false false false", okEnabled.toString());
		menu(shell(view), "View", "Refresh View");
		assertTrue(rows(tab(view, 0)).contains("Access Description List"));
	}
}
