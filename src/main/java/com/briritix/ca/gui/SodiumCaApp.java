package com.briritix.ca.gui;

import com.briritix.ca.SodiumCA;
import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;
import com.briritix.ca.dialogs.CAProfileManagerDialog;
import com.briritix.ca.view.SodiumCALogView;
import com.briritix.ca.view.SodiumCaBaseView;
import com.briritix.crypto.swig.CryptoInitializer;
import com.briritix.dsapi.DSapi;
import com.briritix.dsapi.profile.EncryptionException;
import com.briritix.logging.MessageFacility;
import com.briritix.swt.MultiApplication;
import com.briritix.swt.MultiApplicationClosingListener;
import com.briritix.swt.MultiView;
import com.briritix.swt.MultiWindow;
import com.briritix.swt.SWTTask;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.GetPassphraseDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.xml.sax.SAXException;

public class SodiumCaApp extends MultiApplication implements MultiApplicationClosingListener {

	/**
	 * Set only by main; getAppViews returns an empty list until then, even if getInstance has
	 * already created the instance.
	 */
	private static SodiumCaApp app = null;
	
	private static SodiumCaApp instance = null;
	
	public static boolean isExpert = false;
	
	private SodiumCaApp() {}
	
	static SodiumCaApp getInstance() {
		if (instance == null) {
			instance = new SodiumCaApp();
		}
		return instance;
	}
	
	
	public static void main(String[] args) {
		SWTUtil.checkGUIConfig("Sodium CA", true, true);
		
		// Expert mode needs exactly one argument equal to "-expert"; with any other argument count
		// it stays off.
		if(args != null && args.length == 1) {
			if (args[0].equals("-expert")) {
				isExpert = true;
			}
		}
			
		
		try {
			app = SodiumCaApp.getInstance();
			
			//Briritix Crypto initialisation
			new CryptoInitializer();
			// initialise GUI
			SWTUtil.initialiseApp(SodiumCaApp.app, "Sodium CA", "Sodium Certificate Authority", CAImages.applicationIcon, DSapi.getBuildVersion(true), SodiumCaApp.app);
			
			//Logging Initialisation
			MessageFacility.initializeLogging("sodiumca", "sodiumcalogging.xml");
			MessageFacility.audit("sodiumca", new String[] { "all" }, new String[] { "initialiasing Sodium CA" });
			
			SodiumCaApp.app.load(false);
			
			//Setup a logging a handler to log all Sodium CA entries to the log view.
			SodiumCALogView.setupLoggerHandler(SodiumCaApp.app);
			
			// The current window may be absent or of another MultiWindow type; then a new
			// SodiumCaWindow is created.
			MultiWindow window = SodiumCaApp.app.getCurrentWindow();
			SodiumCaWindow sodiumCaWindow;
			
			if (window != null && window instanceof SodiumCaWindow) {
				sodiumCaWindow = (SodiumCaWindow) window;
			}
			else {
				sodiumCaWindow = new SodiumCaWindow();
			}
			
			// Set default icon for dialogs
			Window.setDefaultImage(CAImages.applicationIcon);
			/* At this point we are ready to load the CA profiles
			 * and open the profile manager from the main window.
			 */
			
			handleCAProfile(sodiumCaWindow);
			
			// Profile loading and the profile manager dialog both happen before run starts.
			SodiumCaApp.app.run();
			
		}catch (Exception e) {
			e.printStackTrace();
	        SWTUtil.emergencyStartupDialog("Exception:" + e.getMessage());
		}
	}
	
	/**
	 * Loads the CA profiles, prompting the user for the passphrase
	 * while the profiles cannot be loaded. If the user cancels the
	 * passphrase dialog or the profiles are loaded, the CA profile
	 * manager is opened.
	 */
	 public static void handleCAProfile(SodiumCaWindow sodiumCaWindow) {
		// True means stop prompting: either the profiles loaded or the
		// passphrase dialog was cancelled.
		boolean stopPrompting = false;
		try {
			// The first attempt uses no passphrase; any of the three failures falls through to the
			// prompt loop.
			SodiumCAProfileList.loadProfile(null);
			stopPrompting = true;

		} catch(EncryptionException e) {
			// CA profile list encrypted
	
		} catch(SAXException e) {
			// failed to parse the CA profile list; the passphrase prompt follows
	
		} catch(IOException e) {
			// failed to read the CA profile list; the passphrase prompt follows

		}
		
		// Repeats until a load succeeds or the user cancels; a parse or read error shows a message
		// and ends it, as the session then goes on without profiles.
		while (!stopPrompting) { // failed
	
			// prompt for password
			GetPassphraseDialog dlg = new GetPassphraseDialog(sodiumCaWindow.shell , "\"Sodium CA\" Profile Passphrase Required",
					"The \"Sodium CA\" Profile is protected by passphrase.\n\n" +
					"The passphrase is required to load the CA profiles and without loading them \"Sodium CA\" cannot be used.",
					false, false);
			// Cancel still leads to openProfileManager, which returns at once when no profile list
			// is present.
			if(dlg.open() == Window.CANCEL) {
				stopPrompting = true;
				break;

			}
	
			try { // try again with password
				SodiumCAProfileList.loadProfile(dlg.getPassphrase());
				stopPrompting = true;

			} catch(EncryptionException e) {
				// password failed (invalid),
				// keep prompting user for correct password

			} catch(SAXException e) {
				MessageDialog.openError(sodiumCaWindow.shell, "Error Parsing CA Profiles", "Failed to parse CA profile information:\n"
						+ e.getMessage() + "\n\n"
						+ "No \"Sodium CA\" profile information will be loaded "
						+ " or saved during this session.");
				break;

			} catch(IOException e) {
				MessageDialog.openError(sodiumCaWindow.shell, "Error Loading CA Profiles", 
						"Failed to read CA profile information:\n"
						+ e.getMessage() + "\n"
						+ "\n\n"
						+ "No \"Sodium CA\" profile information will be loaded "
						+ " or saved during this session.");
				break;
			}
		}
		// ...here, either the user left the password dialog by
		// pressing CANCEL, or we successfully loaded the CA profiles,
		// or a parse or read error ended the loop (stopPrompting stays false)
		
		if (stopPrompting) {
			openProfileManager(sodiumCaWindow);
	
		}
	}

	 /**
	 * Opens the CA profile manager so the user can manage
	 * the list of CA profiles and select one.
	 * 
	 * Unless the dialog is cancelled, the list is saved
	 * and, on OK, the selected profile is opened.
	 */
	 public static void openProfileManager(SodiumCaWindow sodiumCaWindow) {
		// A null list means nothing was loaded, so there is nothing to manage.
		if (SodiumCAProfileList.getCaProfileList() == null) {
			// no CA profiles loaded
			return;

		}
	
		// ...here we have a list of CA profiles
		// open dialog to manage list and/or select profile to use
		CAProfileManagerDialog dialog = new CAProfileManagerDialog(sodiumCaWindow);
		
		int result = dialog.open();
		if (result == Window.CANCEL) {
			return;
		}

		// save changes to the CA profile list
		SodiumCaUtil.saveCAProfileConfiguration(sodiumCaWindow);

		if (result == Window.OK) {
			// show the selected profile (if any)
			SodiumCAProfile sodiumCaProfile = dialog.getSelectedProfile();
			
			if(sodiumCaProfile != null) {
				sodiumCaWindow.openCaProfile(sodiumCaProfile);
			}
		}
	}
	 
	/**
	 * Return the list of views from the available Sodium CA windows.
	 * @return List<MultiView>
	 */
	public static List<MultiView> getAppViews() {
		// Never returns null, so callers can iterate without checking.
		List<MultiView> appViews = new ArrayList<MultiView>();
		if (SodiumCaApp.app == null) {
			return appViews;
		}
		
		Iterator<MultiWindow> windows = SodiumCaApp.app.windowIterator();
		
		while (windows.hasNext()) {
			MultiWindow window = windows.next();
			Iterator<MultiView> views = window.getViewIterator();
			while (views.hasNext()) {
				appViews.add(views.next());
				
			}
			
		}
		
		return appViews;
	}
	
	
	/**
	 * Returns true only when no views remain. Otherwise it closes every view, vetoes this close
	 * and retries close once the event loop is idle.
	 */
	public boolean canClose() {
		List<MultiView> views = SodiumCaApp.getAppViews();
		if (views == null || views.size() == 0) {
			return true;			
		}
		
		for (MultiView view : views) {
			view.close();
		}
		
		SWTTask.idleExec(new Runnable() {
			public void run() {
				SodiumCaApp.this.close();
			}
		});
		
		return false;
	}

	public void isClosing() {
	}
	
	public static void cadbUpdated(SodiumCA sodiumCA) {	
		List<MultiView> views = SodiumCaApp.getAppViews();
		
		for (MultiView view : views) {
			if (view instanceof SodiumCaBaseView) {
				SodiumCaBaseView sodiumView = (SodiumCaBaseView) view;
				// Compares identity, so a view holding a different but equal SodiumCA is not
				// notified.
				if (sodiumView.getSodiumCa() == sodiumCA) {
					sodiumView.caModified();
				}
			}
		}
	}
	
	

}
