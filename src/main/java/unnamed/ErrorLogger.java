/*
 * Static helpers shared by every screen: image loading, error logging, the frame counter, random
 * numbers, a little geometry, and image drawing (transforms, strips of frames, image fonts, digit
 * strips, translucency). All drawing uses the TOP|LEFT anchor.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ErrorLogger {
	/** Frames since start; tick() adds one per main-loop pass. */
	public static int		frameCounter;
	/** Text colour of the exit screen. */
	public static int		labelColor	= 0xFFFFFF;
	private static Random	random		= new Random();

	public static void init() {
		random = new Random(System.currentTimeMillis());
		frameCounter = 0;
	}

	public static void tick() {
		frameCounter++;
	}

	public static void log(Throwable e) {
		e.printStackTrace();
	}

	/** Loads an image from the jar; null (and a log line) when it cannot be read. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("image " + path);
			log(e);
			return null;
		}
	}

	/** A number in [min, max); min when max is not above min. */
	public static int randomInt(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + random.nextInt(max - min);
	}

	/** A percentage roll, 0..99. */
	public static int nextRoll() {
		return random.nextInt(100);
	}

	/** Picks index i with a chance of weights[i] out of their sum (flag: always true). */
	public static int randomIndex(byte[] weights, boolean flag) {
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
		}
		int roll = randomInt(0, sum);
		for (int i = 0; i < weights.length; i++) {
			roll -= weights[i];
			if (roll < 0) {
				return i;
			}
		}
		return 0;
	}

	/** The step of length speed along (x1,y1)-(x2,y2); callers subtract it from their position. */
	public static int[] interpolate(int x1, int y1, int x2, int y2, int speed) {
		int dx = x1 - x2, dy = y1 - y2;
		int dist = (int) Math.sqrt(dx * dx + dy * dy);
		if (dist == 0) {
			return new int[2];
		}
		return new int[] { dx * speed / dist, dy * speed / dist };
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** Draws the whole image with a Sprite transform (0 = none, 2 = mirror, ...). */
	public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
		if (transform == 0) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y) {
		g.drawRegion(img, sx, sy, sw, sh, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Cell frame of an image cut into fw x fh cells, counted row by row. */
	public static void drawFrame(Graphics g, Image img, int frame, int fw, int fh, int transform, int x, int y) {
		int cols = img.getWidth() / fw;
		drawRegion(g, img, frame % cols * fw, frame / cols * fh, fw, fh, transform, x, y);
	}

	/**
	 * Image font: glyph i of the strip (horizontal or vertical, one cell per charset character)
	 * draws charset.charAt(i); characters outside charset are skipped. spacing is added after each
	 * glyph; the last argument is 0 at every call site and unused.
	 */
	public static void drawText(Graphics g, Image glyphs, String text, String charset, int x, int y, int spacing, int unused) {
		boolean across = glyphs.getWidth() >= glyphs.getHeight();
		int cw = across ? glyphs.getWidth() / charset.length() : glyphs.getWidth();
		int ch = across ? glyphs.getHeight() : glyphs.getHeight() / charset.length();
		for (int i = 0; i < text.length(); i++) {
			int k = charset.indexOf(text.charAt(i));
			if (k >= 0) {
				drawRegion(g, glyphs, across ? k * cw : 0, across ? 0 : k * ch, cw, ch, 0, x, y);
			}
			x += cw + spacing;
		}
	}

	/** Digits from a strip of the ten glyphs '0'..'9'; each advances glyphW + spacing. */
	public static void drawDigits(Graphics g, Image img, String digits, int x, int y, int glyphW, int spacing) {
		drawDigitsAlpha(g, img, digits, x, y, glyphW, spacing, 255);
	}

	public static void drawDigitsAlpha(Graphics g, Image img, String digits, int x, int y, int glyphW, int spacing, int alpha) {
		int cw = img.getWidth() / 10;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(i) - '0';
			if (d >= 0 && d <= 9) {
				if (alpha >= 255) {
					drawRegion(g, img, d * cw, 0, cw, img.getHeight(), 0, x, y);
				} else {
					drawRegionAlpha(g, img, d * cw, 0, cw, img.getHeight(), x, y, alpha);
				}
			}
			x += glyphW + spacing;
		}
	}

	public static void drawImageAlpha(Graphics g, Image img, int x, int y, int transform, int alpha) {
		if (transform != 0) {
			img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform);
		}
		drawRegionAlpha(g, img, 0, 0, img.getWidth(), img.getHeight(), x, y, alpha);
	}

	private static void drawRegionAlpha(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y, int alpha) {
		int[] px = new int[sw * sh];
		img.getRGB(px, 0, sw, sx, sy, sw, sh);
		for (int i = 0; i < px.length; i++) {
			px[i] = ((px[i] >>> 24) * alpha / 255) << 24 | (px[i] & 0xFFFFFF);
		}
		// drawn as an image, which blends and clips: MicroEmulator's drawRGB does neither
		g.drawImage(Image.createRGBImage(px, sw, sh, true), x, y, 0);
	}

	/** Translucent fill; argb carries the alpha (0x88000000 is half-dark). */
	public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++) {
			g.drawImage(line, x, y + j, 0);
		}
	}

	/** A box filled with fill (when filled) and framed with border (-1 = no frame). */
	public static void fillBox(Graphics g, int x, int y, int w, int h, int fill, int border, boolean filled) {
		if (filled) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		if (border != -1) {
			g.setColor(border);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}
}
