/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics
 * turns ARGB4444 pixels into an ARGB image and draws that, so the Graphics' translation and
 * clip apply.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset,
					int scanlength, int x, int y, int width, int height, int manipulation,
					int format) {
				if (format != TYPE_USHORT_4444_ARGB)
					throw new IllegalArgumentException("format " + format);
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++)
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int c = ((p & 0xF000) << 12) | ((p & 0xF00) << 8) | ((p & 0xF0) << 4) | (p & 0xF);
						c |= c << 4;
						argb[row * width + col] = transparency ? c : c | 0xFF000000;
					}
				g.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
