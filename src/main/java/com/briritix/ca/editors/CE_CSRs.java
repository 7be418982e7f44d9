/*
 * Shows the certificate signing requests found in a chosen directory. The directory is a static
 * field read from user preferences, falling back to SodiumCaUtil's default, and written back
 * whenever the path widget changes. updateCSRList rescans that directory, parses each matching
 * file into an IdentityToSign, selects the first entry and notifies the listener. A double-click
 * opens the selected request in a viewer.
 */
package com.briritix.ca.editors;

import com.briritix.ca.CsrException;
import com.briritix.ca.IdentityToSign;
import com.briritix.ca.SodiumCA;
import com.briritix.ca.gui.CACompSelectionListener;
import com.briritix.ca.gui.CAImages;
import com.briritix.ca.gui.SodiumCaUtil;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.ShowPathWidget;
import com.briritix.x509gui.dialogs.ShowCertRequestDialog;

import java.beans.Beans;
import java.io.File;
import java.io.FileFilter;
import java.util.prefs.Preferences;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

public class CE_CSRs extends CAEditor {

	private ShowPathWidget pathWidget;

	private ListBrowser<IdentityToSign> csrListBrowser;

	/**
	 * Static, so all CE_CSRs instances share one current directory and see each other's changes.
	 */
	protected static String defaultCSRDir;
	protected SodiumCA sodiumca;

	private static final Preferences prefs = Preferences
			.userNodeForPackage(CE_CSRs.class);
	static {
		defaultCSRDir = prefs.get("SodiumCa.CSRDir",
				SodiumCaUtil.getDefaultDirectoryForCSRs());
	}

	public CE_CSRs(Composite parent, CACompSelectionListener compSelectionLis) {
		super(parent, compSelectionLis);
		setLayout(new GridLayout());
		// Create a composite for handler part.
		Composite handlerPart = new Composite(this, SWT.NONE);
		handlerPart.setLayout(new GridLayout());
		handlerPart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// When running inside a GUI designer, the path widget is built with the plain constructor,
		// so no label or preference-backed path is set.
		if (Beans.isDesignTime()) {
			pathWidget = new ShowPathWidget(handlerPart, SWT.NONE);
			pathWidget.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
					false));
		} else {
			pathWidget = new ShowPathWidget(handlerPart, SWT.NONE,
					"Directory to search for CSR", defaultCSRDir, false, true);
		}
		pathWidget.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		csrListBrowser = new ListBrowser(handlerPart, SWT.BORDER | SWT.READ_ONLY);

		ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				notifyListener();
			}
		};
		csrListBrowser.addSelectionChangedListener(selectionChangedListener);
		csrListBrowser.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				viewComponent();
			}
		});

		csrListBrowser
				.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<IdentityToSign>() {
					public Image getImage(IdentityToSign linput, int index) {
						return CAImages.csrIcon;
					}

					public String getText(IdentityToSign linput, int index) {
						return linput == null ? null : linput.toString();
					}

				});
		csrListBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		// Each path change stores the new directory in the preferences and rescans, so the choice
		// survives restarts.
		pathWidget.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				defaultCSRDir = pathWidget.getCurrentPath();
				prefs.put("SodiumCa.CSRDir", defaultCSRDir);
				updateCSRList();
			}
		});

		updateCSRList();
	}

	private void updateCSRList() {
		csrListBrowser.clearAll();
		// Files are matched by case-sensitive extension: "a.csr" is listed, "a.CSR" is not.
		// listFiles returns null when the path is not a readable directory.
		File[] fileArray = new File(defaultCSRDir).listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".p10")
						|| pathname.getName().endsWith(".pem")
						|| pathname.getName().endsWith(".csr")
						|| pathname.getName().endsWith(".req");
			}
		});
		if (fileArray == null) {
			// For a missing or unreadable directory the list is left cleared and the listener is
			// not notified.
			return;
		}
		for (int i = 0; i < fileArray.length; i++) {
			try {
				// A matching file that fails to parse throws CsrException and is skipped silently,
				// so a .pem holding a certificate simply does not appear.
				IdentityToSign idts = new IdentityToSign(fileArray[i]
						.getAbsolutePath());
				csrListBrowser.addItem(idts);
			} catch (CsrException e) {
			}
		}
		// When at least one request loaded, the first one the browser iterates is selected, and
		// the listener is notified so dependent controls follow the new selection.
		if (csrListBrowser.getTable().getItemCount() > 0) {
			csrListBrowser.setSelected(csrListBrowser.iterator().next());
			notifyListener();
		}
	}

	public void viewComponent() {
		IdentityToSign csr = csrListBrowser.getSelected();
		if (csr != null) {
			new ShowCertRequestDialog(getShell(), csr.toString(), csr
					.getCertificateRequest()).open();
		}
	}

	public Object getSelected() {
		return csrListBrowser.getSelected();
	}

	/**
	 * The CA is stored, but the list itself depends only on the directory.
	 */
	public void updateComponent(SodiumCA ca) {
		this.sodiumca = ca;
		updateCSRList();
	}

	/**
	 * The trailing separator lets callers append a file name directly, for example "<dir>/" +
	 * "new.csr".
	 */
	public String getCurrentPath() {
		return defaultCSRDir + File.separator;
	}

	public void setMenu(Menu menu) {
		csrListBrowser.setMenu(menu);
	}
}
