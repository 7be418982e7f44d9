/*
 * Loads Sodium CA GUI icons into public static Image fields, so each is created once, when the
 * class is first initialised, and is then shared by all callers.
 */
package com.briritix.ca.gui;

import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.icons.Icon;

import org.eclipse.swt.graphics.Image;

/**
 * CA Images
 */
public class CAImages {

	/**
	 * Each of the four colours has a plain icon and a plus variant declared further down, with the
	 * plus file name ending in _plus.
	 */
	public static Image greenIcon = Icon.get("sodiumca/green.png");

	public static Image orangeIcon = Icon.get("sodiumca/orange.png");

	public static Image yellowIcon = Icon.get("sodiumca/yellow.png");

	public static Image blueIcon = Icon.get("sodiumca/blue.png");

	public static Image greenPlusIcon = Icon.get("sodiumca/green_plus.png");

	public static Image orangePlusIcon = Icon.get("sodiumca/orange_plus.png");

	public static Image yellowPlusIcon = Icon.get("sodiumca/yellow_plus.png");

	public static Image bluePlusIcon = Icon.get("sodiumca/blue_plus.png");

	/**
	 * Unlike the other icons, this one is loaded relative to this class through
	 * SWTResourceManager. SodiumCaApp passes it to SWTUtil.initialiseApp and sets it as the
	 * default image for windows and dialogs.
	 */
	public static Image applicationIcon = SWTResourceManager.getImage(CAImages.class, "icons/SodiumCA.ico");

	public static Image keyIcon = Icon.get("sodiumca/key.png");

	public static Image certIcon = Icon.get("sodiumca/cert.png");

	public static Image csrIcon = Icon.get("sodiumca/csr.png");

	public static Image crlIcon = Icon.get("sodiumca/crl.png");

	public static Image crldpIcon = Icon.get("sodiumca/crldp.png");

	public static Image addCaEntryIcon = Icon.get("sodiumca/add_ca_entry.png");

	public static Image promoteCaEntryIcon = Icon.get("sodiumca/promote_ca_entry.png");

	/**
	 * From this field on, icons come from the dit-icons and common folders, not from sodiumca.
	 */
	public static Image caIcon = Icon.get("dit-icons/cert_auth.png");

	public static Image connectIcon = Icon.get("common/bound_simple.png");

	public static Image errorIcon = Icon.get("common/error_triangle_16.png");

	public static Image warnIcon = Icon.get("common/warning_triangle_16.png");

	public static Image worldIcon = Icon.get("dit-icons/browse_world.png");

	public static Image browseRootIcon = Icon.get("dit-icons/browse_root_entry.png");

	public static Image briritixServerIcon = Icon.get("dit-icons/briritix_server.png");
}
