/*
 * Tests the Session menu on a directory-mode CA. It configures a CA that had no directory details,
 * reconfigures a connected one, connects with a prompted bind password, reconnects and
 * disconnects. It also tests SodiumCaUtil.entryContainsExistingData on its own. put overwrites the
 * CA entry's attributes to plant another CA's data. connected() is the wait condition and needs
 * the CA state, the published certificate and the header text together. Wizards and prompts get
 * responders set up before the menu command that opens them, so their texts reach seen in order.
 */
package com.briritix.ca.gui;

import static com.briritix.ca.TestSupport.address;
import static com.briritix.ca.TestSupport.click;
import static com.briritix.ca.TestSupport.newFolder;
import static com.briritix.ca.TestSupport.onShell;
import static com.briritix.ca.TestSupport.waitFor;
import static com.briritix.ca.gui.Gui8Support.*;
import static com.briritix.ca.gui.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCA.CA_STATE;
import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.TestSupport;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/** Session → Configure (with the removal confirmation), Connect / Reconnect and Disconnect; the view's header. */
class Gui8SessionTest extends Gui8Fixture {
	private void put(String attr, byte[] value) throws Exception {
		// REPLACE puts the one given value in place of any existing values of the binary
		// attribute.
		ds.modify(CA_DN, new Modification(ModificationType.REPLACE, attr + ";binary", value));
	}

	private static SodiumCA otherCa() throws Exception {
		// A separate CA with another subject and empty passphrase; its certificate and CRL count
		// as another CA's data.
		return SodiumCA.createSodiumCa(newFolder("other").getPath(), "", "CN=Other CA,O=Example", null);
	}

	/** Connected, published, and the view's header says so. */
	private boolean connected() {
		// The state can turn CONNECTED before publishing or the header update, so all three are
		// required.
		return currentCa(win) != null && currentCa(win).getCa_state() == CA_STATE.CONNECTED
				&& values(ds, CA_DN, "cACertificate").length == 1 && labels(win.shell).contains("Connected to \"" + address(ds));
	}

	@Test
	void configureConfirmsRemovingAnotherCasCrlThenPublishesAndConnects() throws Exception {
		String cadb = newCadb("pw");
		// A profile with a cadb but no directory details, saved so the configuration writes onto
		// it.
		SodiumCAProfile p = profile("Gui8 Conf", cadb, "pw");
		SodiumCAProfileList.addProfile(p);
		SodiumCAProfileList.saveConfiguration();
		// The entry holds another CA's CRL before configuring, which must bring up the removal
		// confirmation.
		put("certificateRevocationList", otherCa().getCRL().getDERBytes());
		win = newWindow();
		win.openCaProfile(p);
		seen.add(labels(win.shell));
		onShell("Configure Directory Details", w -> {
			bindDetails(w, "secret");
			press(w, "Next >");
			seen.add(labels(w));
			press(w, "Next >");
			seen.add(labels(w));
			seen.add("finish " + btn(w, "Finish").isEnabled());
			// Finish was recorded as disabled; ticking the confirmation is what lets it finish.
			click(btn(w, "Confirm removal of existing data"));
			press(w, "Finish");
		});
		menu(win, "Session", "Configure");
		waitFor(this::connected);
		SodiumCA ca = currentCa(win);
		waitFor(() -> java.util.Arrays.equals(ca.getCRL().getDERBytes(), values(ds, CA_DN, "certificateRevocationList")[0]));

		assertTrue(seen.get(0).contains("< Not Configured to work with the Directory >"), seen.get(0));
		assertTrue(seen.get(1).contains("The following entry matches the CA's Subject DN CN=Test CA,O=Example"), seen.get(1));
		assertTrue(seen.get(2).contains("The entry in the directory already contains [CRLs] (belonging to other CA) Updating"), seen.get(2));
		assertEquals("finish false", seen.get(3));
		assertArrayEquals(ca.getCACertificate().getDERBytes(), values(ds, CA_DN, "cACertificate")[0]);
		assertEquals(1, values(ds, CA_DN, "certificateRevocationList").length);
		// The expected fragment fixes the element order and the "dirMode=true " value with its
		// trailing space.
		assertTrue(read(PROFILE_FILE).contains("<caname value=\"Gui8 Conf\"/>\n    <cadb value=\"" + cadb + "\"/>\n    <bindprofileaddress value=\""
				+ address(ds) + "\"/>\n    <binddn value=\"" + BIND_DN + "\"/>\n    <commonargs value=\"dirMode=true \"/>"), read(PROFILE_FILE));
		assertTrue(labels(win.shell).contains("Connected to \"" + address(ds) + "\" as \"" + BIND_DN + "\""));
	}

	@Test
	void reconfigureOfAPublishedCaFinishesUnlessAnotherCasCertificateIsThere() throws Exception {
		openConnectedCa("Gui8 Reconf");
		// Same host and port with the ldap scheme, so the new address can be told apart in the
		// header and the profile.
		String ldap = address(ds).replace("itot://", "ldap://");
		onShell("Configure Directory Details", w -> {
			bindDetails(w, "secret");
			text(w, 0).setText(ldap);
			press(w, "Next >");
			seen.add(labels(w));
			press(w, "Next >");
			press(w, "Finish");
		});
		menu(win, "Session", "Reconfigure");
		waitFor(() -> labels(win.shell).contains("Connected to \"" + ldap));
		seen.add(currentCa(win).getCa_state() + " " + read(PROFILE_FILE).contains("<bindprofileaddress value=\"" + ldap + "\"/>"));

		// Another CA's certificate in the entry stops the wizard at the Matching CA page.
		put("cACertificate", otherCa().getCACertificate().getDERBytes());
		onShell("Configure Directory Details", w -> {
			bindDetails(w, "secret");
			press(w, "Next >");
			// At the Matching CA page both Next and Finish must be disabled; Cancel then asks to
			// discard.
			seen.add("next " + btn(w, "Next >").isEnabled() + " finish " + btn(w, "Finish").isEnabled());
			answer("Discard Information", "Yes");
			press(w, "Cancel");
		});
		menu(win, "Session", "Reconfigure");

		assertTrue(seen.get(0).contains("This entry already contains CA certificate so there is a potential risk"), seen.get(0));
		assertEquals(List.of("CONNECTED true", "next false finish false"), seen.subList(1, 3));
	}

	@Test
	void connectPromptsForTheBindPasswordReconnectsAndDisconnects() throws Exception {
		// No stored bind password, so opening prompts; the wrong one yields the connect error and
		// leaves the CA CONFIGURED.
		SodiumCAProfile p = dirProfile("Gui8 Conn", ds, null);
		answer("Enter Bind Password", "OK", "wrong");
		message("CA Connect Error", "OK", seen);
		win = newWindow();
		win.openCaProfile(p);
		// Opening connects in the background, so the test waits for the error message before
		// reading the state.
		waitFor(() -> seen.size() == 1);
		seen.add(currentCa(win).getCa_state() + " " + labels(win.shell).contains("< Not Connected to the Directory >"));
		answer("Enter Bind Password", "OK", "secret");
		menu(win, "Session", "Connect");
		waitFor(this::connected);
		seen.add("entry " + values(ds, CA_DN, "cACertificate").length + " " + labels(win.shell).contains("Connected to \"" + address(ds)));
		// Reconnect's prompt is expected prefilled with the password used for Connect; OK keeps
		// it.
		onShell("Enter Bind Password", s -> {
			seen.add("prefilled " + text(s, 0).getText());
			press(s, "OK");
		});
		menu(win, "Session", "Reconnect");
		// idle drains pending work so that connected() can be checked once instead of waited on.
		idle();
		assertTrue(connected());
		menu(win, "Session", "Disconnect");
		seen.add(currentCa(win).getCa_state() + " " + labels(win.shell).contains("< Not Connected to the Directory >")
				+ " browse " + btn(win.shell, "Browse").isEnabled());

		assertTrue(seen.get(0).contains("Error while connecting the CA as \"" + BIND_DN + "\" to the dsa running on \""
				+ address(ds) + "\"\ninvalid credentials"), seen.get(0));
		assertEquals(List.of("CONFIGURED true", "entry 1 true", "prefilled secret", "CONFIGURED true browse false"),
				seen.subList(1, 5));
	}

	@Test
	void existingDataIsNamedUnlessItIsTheCasOwn() throws Exception {
		// The steps: an empty entry gives null, and another CA's CRL is named. The CA's own
		// certificate adds nothing, and its own CRL clears the message. Another CA's certificate
		// is named, then both are named together. A null session gives null.
		SodiumCA ca = TestSupport.newCa(""), other = otherCa();
		BriritixDirectorySession s = new BriritixDirectorySession(address(ds));
		s.bind(new DN(BIND_DN), "secret", null);
		String prefix = "The entry in the directory already contains ";
		assertNull(SodiumCaUtil.entryContainsExistingData(ca, s));
		put("certificateRevocationList", other.getCRL().getDERBytes());
		assertEquals(prefix + "[CRLs] (belonging to other CA)", SodiumCaUtil.entryContainsExistingData(ca, s));
		put("cACertificate", ca.getCACertificate().getDERBytes());
		assertEquals(prefix + "[CRLs] (belonging to other CA)", SodiumCaUtil.entryContainsExistingData(ca, s));
		put("certificateRevocationList", ca.getCRL().getDERBytes());
		assertNull(SodiumCaUtil.entryContainsExistingData(ca, s));
		put("cACertificate", other.getCACertificate().getDERBytes());
		assertEquals(prefix + "[Certificates] (belonging to other CA)", SodiumCaUtil.entryContainsExistingData(ca, s));
		put("certificateRevocationList", other.getCRL().getDERBytes());
		assertEquals(prefix + " [Certificates and CRLs] (belonging to other CA)", SodiumCaUtil.entryContainsExistingData(ca, s));
		assertNull(SodiumCaUtil.entryContainsExistingData(ca, null));
		s.unbind();
	}
}
