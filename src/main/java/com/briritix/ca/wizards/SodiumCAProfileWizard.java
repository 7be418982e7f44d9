/*
 * Collects CA profile settings over two pages, one for properties and one for bind details, both
 * seeded from the given profile. On Finish it builds a fresh profile from their values, which
 * getCaProfile then returns; it returns null before Finish.
 */
package com.briritix.ca.wizards;

import com.briritix.ca.SodiumCAProfile;
import com.briritix.ca.SodiumCAProfileList;

import org.eclipse.jface.wizard.Wizard;

public class SodiumCAProfileWizard extends Wizard {

	/*
	 * The CA Profile created as a result of the wizard
	 */
	private SodiumCAProfile editedProfile;
	private CAProfilePropsWizPage propsWizPage;
	private CAProfileBindWizPage bindWizaPage;

	public SodiumCAProfileWizard(SodiumCAProfile caProfile) {
		super();
		setWindowTitle("Sodium CA Profile Wizard");
		propsWizPage = new CAProfilePropsWizPage(caProfile);
		addPage(propsWizPage);
		bindWizaPage = new CAProfileBindWizPage(caProfile);
		addPage(bindWizaPage);
	}

	@Override
	public boolean performFinish() {
		String bindPasswrd = bindWizaPage.getBindPassword();
		// The bind password is kept only when SodiumCAProfileList reports a passphrase; otherwise
		// the profile gets null.
		if (!SodiumCAProfileList.hasPassphrase()) {
			bindPasswrd = null;
		}
		editedProfile = new SodiumCAProfile(propsWizPage.getCAName(),
				propsWizPage.getCadbPath(), propsWizPage.getKeyPassphrase(),
				bindWizaPage.getBindProfileAddress(), bindWizaPage.getBindDn(),
				bindPasswrd);
		editedProfile.setCommonArgsVal(SodiumCAProfile.CA_COMMON_ARGS.DIR_MODE,
				propsWizPage.isDirectoryMode() ? "true" : "false");
		return true;
	}

	@Override
	public boolean canFinish() {
		boolean bRet = propsWizPage.isPageComplete();
		// The bind page has to be complete only in directory mode.
		if (propsWizPage.isDirectoryMode()) {
			bRet &= bindWizaPage.isPageComplete();
		}
		return bRet;
	}

	/**
	 * @return the {@linkplain SodiumCAProfile} created
	 */
	public SodiumCAProfile getCaProfile() {
		return editedProfile;
	}

}
