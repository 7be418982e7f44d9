// Stand-in for the maker's library, written from this project's calls; hands on to SWT 3.132
// (Image, GC). The maker's icon files are not available, so icons are drawn.
package com.briritix.swt.icons;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Library icons by relative path (e.g. "sodiumca/green.png"), cached for the life of the
 * display. A file next to this class is used if present; otherwise a 16x16 icon is drawn from
 * the name: a coloured disc for green/orange/yellow/blue (with a "+" for *_plus), a triangle for
 * warning/error, else a rounded square with the name's initial.
 */
public class Icon {

	private static final Map<String, Image> cache = new HashMap<String, Image>();
	private static final RGB BACKGROUND = new RGB(255, 0, 255);

	public static Image get(String path) {
		Image img = cache.get(path);
		if (img == null || img.isDisposed()) {
			Display d = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
			img = load(d, path);
			cache.put(path, img);
		}
		return img;
	}

	private static Image load(Display d, String path) {
		try (InputStream in = Icon.class.getResourceAsStream(path)) {
			if (in != null)
				return new Image(d, in);
		} catch (Exception e) {
			// unreadable: drawn below
		}
		String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
		Image img = new Image(d, 16, 16);
		GC gc = new GC(img);
		gc.setAntialias(SWT.OFF);
		gc.setTextAntialias(SWT.OFF);
		gc.setBackground(new Color(BACKGROUND));
		gc.fillRectangle(0, 0, 16, 16);
		gc.setBackground(new Color(colour(name)));
		gc.setForeground(new Color(255, 255, 255));
		if (name.contains("triangle")) {
			gc.fillPolygon(new int[] { 7, 0, 8, 0, 15, 14, 0, 14 });
			gc.setBackground(new Color(0, 0, 0));
			gc.fillRectangle(7, 4, 2, 6);
			gc.fillRectangle(7, 11, 2, 2);
		} else if (name.matches("(green|orange|yellow|blue)(_plus)?")) {
			gc.fillOval(1, 1, 14, 14);
			if (name.endsWith("_plus")) {
				gc.setBackground(gc.getForeground());
				gc.fillRectangle(4, 7, 8, 2);
				gc.fillRectangle(7, 4, 2, 8);
			}
		} else {
			gc.fillRoundRectangle(0, 0, 16, 16, 5, 5);
			String initial = name.substring(0, 1).toUpperCase();
			Point ext = gc.textExtent(initial);
			gc.drawText(initial, (16 - ext.x) / 2, (16 - ext.y) / 2, true);
		}
		gc.dispose();
		ImageData data = img.getImageData();
		img.dispose();
		int bg = data.palette.getPixel(BACKGROUND);
		data.alphaData = new byte[16 * 16];
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				data.setAlpha(x, y, data.getPixel(x, y) == bg ? 0 : 255);
		return new Image(d, data);
	}

	private static RGB colour(String name) {
		if (name.startsWith("green"))
			return new RGB(40, 160, 60);
		if (name.startsWith("orange"))
			return new RGB(240, 140, 30);
		if (name.startsWith("yellow") || name.startsWith("warning"))
			return new RGB(235, 200, 20);
		if (name.startsWith("blue"))
			return new RGB(40, 100, 210);
		if (name.startsWith("error"))
			return new RGB(210, 40, 40);
		float hue = Math.floorMod(name.hashCode(), 360);
		return new RGB(hue, 0.6f, 0.65f);
	}
}
