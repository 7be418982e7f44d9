package com.briritix.ca.wizards;

import com.briritix.ca.CAUtils;
import com.briritix.ca.gui.CAImages;
import com.briritix.dsapi.Entry;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The wizard page which shows list of Available CA Entries.
 */
public class AvailableCAsWizPage extends SodiumCAWizPage {
	static String pageName = AvailableCAsWizPage.class.getSimpleName();
	// list of available CA Entries.
	private ListBrowser<Entry> availableCAsBrowser;
	// information about the CA Entries.
	private VLabel infoLabel;
	// button to select No Matching Entry.
	private Button noMatchingEntryButton;
	//associated NewCAWizard.
	private NewCAWizard newCaWiz;
	// the Available CAs Composite.
	private Composite availCAsComposite;
	// the main Wizard Page Composite.
	private Composite container;
	// last Selected Entry.
	private Entry lastSelected;
	// text to show for No Matching Entry button.
	private String noMatchingEntryText = "Create a New Entry";
	// the icon for Entry.
	private VLabel iconLabel;
	// information about the Entry.
	private VLabel currentInfoLabel;
	
	// listener for No Matching Entry button.
	private SelectionAdapter noMatchingEntrySelListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// keep availCAsSelListener from reacting to the selection changes made here
			availableCAsBrowser.removeSelectionChangedListener(availCAsSelListener);
			
			// Capture the entry when the box is checked, before the remove and re-add below, so it
			// can be reselected when the box is unchecked.
			if (noMatchingEntryButton.getSelection()) {
				lastSelected = availableCAsBrowser.getSelected();
			}
			if (noMatchingEntryButton.getSelection() && lastSelected != null) {
				// force to lose the selection on CA entries
				availableCAsBrowser.removeItem(lastSelected);
				// Re-adding keeps the entry in the list; only its selection is lost.
				availableCAsBrowser.addItem(lastSelected);
			} else  {
				// Reached when the box was unchecked or nothing was selected; the previous entry
				// is selected again, and kept only if the list still holds it.
				availableCAsBrowser.setSelected(lastSelected);
				lastSelected = availableCAsBrowser.getSelected();
			}
			
			// The selection listener is detached here, so a reselected entry completes the page as
			// that listener would: only an empty PkiCA entry can be chosen.
			setPageComplete(noMatchingEntryButton.getSelection() || (lastSelected != null && CAUtils.isPkiCAAndEmpty(lastSelected)));
			
			// Reattach only after all the list changes, so later user selections update the page
			// again.
			availableCAsBrowser.addSelectionChangedListener(availCAsSelListener);
		}	
	};
	
	// listener for availableCAsBrowser Selection.
	private ISelectionChangedListener availCAsSelListener = new ISelectionChangedListener() {
		// Selecting an entry unchecks the new-entry box, and clearing the selection checks it
		// again, so exactly one of the two choices is active.
		public void selectionChanged(SelectionChangedEvent event) {
			// keep noMatchingEntrySelListener from reacting to the button changes made here
			noMatchingEntryButton.removeSelectionListener(noMatchingEntrySelListener);
			
			lastSelected = availableCAsBrowser.getSelected();
			if (lastSelected != null) {
				// when a Selection is made, disable the Finish button
				setPageComplete(false);
				noMatchingEntryButton.setSelection(false);
				
				// An entry that is not an empty PkiCA only shows the warning; the page stays
				// incomplete, so it cannot be chosen.
				if (!CAUtils.isPkiCAAndEmpty(lastSelected)) {
					// switch to a warn mode for the Entry which is not an empty PkiCA
					iconLabel.setImage(CAImages.warnIcon);
					currentInfoLabel.setText("This entry already contains CA certificate so there is a potential risk of overwriting it");
				} else {
					iconLabel.setImage(CAImages.caIcon);
					currentInfoLabel.setText("Select " + lastSelected.getDN());
					setPageComplete(true);
				}
				// need to relayout the Information Composite in case the label would shrink
				currentInfoLabel.getParent().layout();
			} else {
				// With nothing selected, fall back to creating a new entry so the page always
				// holds a valid choice.
				noMatchingEntryButton.setSelection(true);
				setPageComplete(true);
			}
			
			container.layout();
			
			noMatchingEntryButton.addSelectionListener(noMatchingEntrySelListener);
		}
	};

	/**
	 * Constructor for the Available CA Wizard Page.
	 */
	protected AvailableCAsWizPage() {
		super(pageName);
		setTitle("Select an Entry for the CA");
		setDescription("Use this page to select an Entry for the Certificate Authority");
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);

		// newCaWiz stays null when the parent is another wizard type.
		if (getParentWizard() instanceof NewCAWizard) {
			newCaWiz = (NewCAWizard)getParentWizard();
		}

		infoLabel = new VLabel(container, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		availCAsComposite = new Composite(container, SWT.NONE);
		availCAsComposite.setLayout(new GridLayout());
		availCAsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		availableCAsBrowser = new ListBrowser<Entry>(availCAsComposite, SWT.NONE);
		availableCAsBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
		availableCAsBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<Entry>() {
			public Image getImage(Entry element, int columnIndex) {
				Image result = null;
				if (element != null) {
					result = CAImages.caIcon;
				}
				return result;
			}

			public String getText(Entry element, int columnIndex) {
				String result = null;
				if (element != null) {
					result = element.getDN().toString();
				}
				return result;
			}	
		});		
		availableCAsBrowser.addSelectionChangedListener(availCAsSelListener);

		Composite infoComposite = new Composite(container, SWT.NONE);
		infoComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		infoComposite.setLayout(new GridLayout(2, false));
		iconLabel = new VLabel(infoComposite, SWT.NONE);
		iconLabel.setImage(CAImages.caIcon);
		currentInfoLabel = new VLabel(infoComposite, SWT.WRAP);
		currentInfoLabel.setText("Select an entry that will represent this CA");
		currentInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

		noMatchingEntryButton = new Button(availCAsComposite, SWT.CHECK);
		noMatchingEntryButton.setText(noMatchingEntryText);
		noMatchingEntryButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		noMatchingEntryButton.addSelectionListener(noMatchingEntrySelListener);
		// Start with the new-entry option checked; SWT fires no selection event for a programmatic
		// setSelection, so the listener does not run.
		noMatchingEntryButton.setSelection(true);

		setPageComplete(noMatchingEntryButton.getSelection());
	}

	@Override
	protected void nextButtonPressed() {
		// Only the page being shown passes its choice on.
		if (!isCurrentPage()) return;
		// An existing entry is passed on only when the new-entry box is unchecked; otherwise
		// nothing is sent.
		if (!noMatchingEntryButton.getSelection() && (lastSelected != null)) {
			newCaWiz.caEntrySelected(lastSelected.getDN().toString(), false);
		}
	}
	
	/**
	 * Updates the List of available CAs.
	 * @param availableCas list of available CAs.
	 * @param connectionMade if connection to a Directory Server could be made.
	 */
	void updateCaEntries(List<Entry> availableCas, boolean connectionMade) {
		// Clear any warning icon and text left over from an earlier selection.
		iconLabel.setImage(CAImages.caIcon);
		currentInfoLabel.setText("Select an entry that will represent this CA");
		
		// Without a connection the box is disabled, so the new-entry option cannot be unchecked.
		noMatchingEntryButton.setEnabled(connectionMade);
		availableCAsBrowser.clearAll();

		// A null list and an empty list are handled the same way.
		if ((availableCas == null) || (availableCas.size() == 0)) {
			if (!connectionMade) {
				infoLabel.setText("There are no available Entries for the CA as the connection to the Directory Server could not be made");
			} else {
				infoLabel.setText("There are no available CA Entries in the Directory");	
			}
			// With nothing to pick, creating a new entry is the only choice.
			noMatchingEntryButton.setSelection(true);
			// relayout in case we'd have to shrink the label
			infoLabel.getParent().layout();
		} else {
			infoLabel.setText("The list below shows all the entries in the directory which represent CAs. "
					+ "If an entry exists corresponding to the CA that you are creating, then select that entry, "
					+ "and press \"Next\". If no matching entry exists, click the \""
					+ noMatchingEntryText
					+ "\"  button and press \"Next\"");
			for (Entry entry : availableCas) {
				availableCAsBrowser.addItem(entry);
			}
		}
		//The List of CAs has changed, need to force the relayout of availCAsComposite
		//And shrink back the info label as its size may have changed, if available CAs appeared for instance
		availCAsComposite.getParent().layout();
		container.layout();
	}
	
	@Override
	public IWizardPage getNextPage() {
		// A new entry goes to the default next page; an existing entry skips straight to the CA
		// options page.
		if (noMatchingEntryButton.getSelection()) {
			return super.getNextPage();
		}
		return getParentWizard().getPage(NewCAOptionsWizPage.pageName);
	}
}
