// Stand-in for the maker's dsapigui library, written from this project's calls. Supplies the nodes
// of a directory tree to DITBrowser (JFace 3.37 TreeViewer); the images come from SWT 3.132.
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.GenericEntry;

import org.eclipse.swt.graphics.Image;

/** Reads the nodes of a directory tree: one node for a DN, and the children of a node. */
public abstract class DITContentProvider {
	/** Gives the icon of a tree node; DITBrowser never disposes the images. */
	public interface ImageProvider {
		Image getImage(NodeInfo node);
	}

	/** One tree node: its DN, its label and the entry read for it (null when it could not be read). */
	public static class NodeInfo {
		final DN dn;
		final String label;
		private final GenericEntry entry;

		NodeInfo(DN dn, String label, GenericEntry entry) {
			this.dn = dn;
			this.label = label;
			this.entry = entry;
		}

		public GenericEntry getGenericEntry() {
			return entry;
		}
	}

	private final ImageProvider imageProvider;

	DITContentProvider(ImageProvider imageProvider) {
		this.imageProvider = imageProvider;
	}

	Image getImage(NodeInfo node) {
		return imageProvider == null ? null : imageProvider.getImage(node);
	}

	/** The node for dn, labelled with its whole DN ("World" for the root). */
	abstract NodeInfo readNode(DN dn);

	/** The children of parent, read from the directory now. */
	abstract NodeInfo[] readChildren(NodeInfo parent);
}
