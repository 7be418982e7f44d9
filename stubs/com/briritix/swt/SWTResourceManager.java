// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Image, Font).
package com.briritix.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/** Cached images and fonts, kept for the life of the display. */
public class SWTResourceManager {

	private static final Map<String, Image> images = new HashMap<String, Image>();
	private static final Map<Font, Font> boldFonts = new HashMap<Font, Font>();

	/** The class-path resource path relative to clazz; a blank 16x16 image if absent or unreadable. */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + "|" + path;
		Image img = images.get(key);
		if (img == null || img.isDisposed()) {
			img = load(clazz, path);
			images.put(key, img);
		}
		return img;
	}

	private static Image load(Class<?> clazz, String path) {
		Display d = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		try (InputStream in = clazz.getResourceAsStream(path)) {
			if (in != null)
				return new Image(d, in);
		} catch (Exception e) {
			// unreadable: blank image below
		}
		ImageData blank = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		blank.alphaData = new byte[16 * 16];
		return new Image(d, blank);
	}

	public static Font getBoldFont(Font base) {
		Font bold = boldFonts.get(base);
		if (bold == null || bold.isDisposed()) {
			FontData[] data = base.getFontData();
			for (FontData fd : data)
				fd.setStyle(fd.getStyle() | SWT.BOLD);
			bold = new Font(base.getDevice(), data);
			boldFonts.put(base, bold);
		}
		return bold;
	}
}
