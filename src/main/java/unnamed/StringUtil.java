/*
 * The game's text renderer (Dialog.smallFont and Dialog.bigFont) and a plain tokenizer for table
 * data. It draws through a system javax.microedition.lcdui.Font, so Chinese text shows wherever
 * the phone (or emulator) has the glyphs. A font file such as /12.fn holds four bytes: the MIDP
 * face, style and size constants of that system font, then the line height in pixels.
 * Text may carry colour tags <c=RRGGBB,RRGGBB,M>...</c> (fg, bg, mode as in drawString); they
 * take no width and override the colours given to drawString until </c>.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StringUtil {
	private Font	font;
	private int		lineHeight;

	public StringUtil(Font font) {
		this.font = font;
		lineHeight = font.getHeight();
	}

	public StringUtil(String path) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			int face = in.readByte();
			int style = in.readByte();
			int size = in.readByte();
			lineHeight = in.readByte();
			in.close();
			font = Font.getFont(face, style, size);
		} catch (Exception e) {
			ErrorLogger.log(e);
			font = Font.getDefaultFont();
			lineHeight = font.getHeight();
		}
	}

	/** Line height in pixels. */
	public int getHeight() {
		return lineHeight;
	}

	/** Advance of one full-width (Chinese) character. */
	public int charWidth() {
		return font.charWidth('\u4e00');
	}

	/** Width of the text without its colour tags. */
	public int stringWidth(String s) {
		return font.stringWidth(stripTags(s));
	}

	public void drawString(Graphics g, String s, int x, int y, int color) {
		drawString(g, s, x, y, color, 0, (byte) 0);
	}

	/**
	 * mode 0 draws fg only; 1 draws a 1-pixel outline in bg first; 2 a drop shadow in bg. Tagged
	 * parts use the colours of their tag.
	 */
	public void drawString(Graphics g, String s, int x, int y, int fg, int bg, byte mode) {
		int cfg = fg, cbg = bg, cmode = mode;
		int i = 0, n = s.length();
		while (i < n) {
			int tagEnd = s.charAt(i) == '<' ? s.indexOf('>', i) : -1;
			if (tagEnd > 0 && s.startsWith("<c=", i)) {
				String[] f = split(s.substring(i + 3, tagEnd), ',');
				cfg = Integer.parseInt(f[0], 16);
				cbg = Integer.parseInt(f[1], 16);
				cmode = Integer.parseInt(f[2]);
				i = tagEnd + 1;
			} else if (s.startsWith("</c>", i)) {
				cfg = fg;
				cbg = bg;
				cmode = mode;
				i += 4;
			} else {
				int end = s.indexOf('<', i + 1);
				if (end < 0) {
					end = n;
				}
				String part = s.substring(i, end);
				drawPlain(g, part, x, y, cfg, cbg, cmode);
				x += font.stringWidth(part);
				i = end;
			}
		}
	}

	/**
	 * Vertical gradient: pixel row r of the line takes rowColors[r] (the last entry below the
	 * table). A non-zero mode first draws the outline or shadow in black.
	 */
	public void drawString(Graphics g, String s, int x, int y, int[] rowColors, byte mode) {
		s = stripTags(s);
		if (mode != 0) {
			drawPlain(g, s, x, y, 0, 0, mode);
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int w = font.stringWidth(s);
		for (int r = 0; r < lineHeight; r++) {
			g.setClip(cx, cy, cw, ch);
			g.clipRect(x, y + r, w, 1);
			drawPlain(g, s, x, y, rowColors[Math.min(r, rowColors.length - 1)], 0, (byte) 0);
		}
		g.setClip(cx, cy, cw, ch);
	}

	private void drawPlain(Graphics g, String s, int x, int y, int fg, int bg, int mode) {
		g.setFont(font);
		if (mode == 1 || mode == 2) {
			g.setColor(bg & 0xFFFFFF);
			if (mode == 1) {
				g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
			}
			// below for the outline, below right for the shadow
			g.drawString(s, x + mode - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(fg & 0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Breaks the text into lines no wider than width, at '\n' and between characters. A colour tag
	 * that is open at a break is closed at the line end and reopened on the next line, so every
	 * line draws on its own.
	 */
	public String[] wrap(String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		String openTag = null;
		int w = 0;
		int i = 0, n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			int tagEnd = c == '<' ? text.indexOf('>', i) : -1;
			if (tagEnd > 0 && (text.startsWith("<c=", i) || text.startsWith("</c>", i))) {
				String tag = text.substring(i, tagEnd + 1);
				openTag = tag.charAt(1) == '/' ? null : tag;
				line.append(tag);
				i = tagEnd + 1;
				continue;
			}
			int cw = c == '\n' ? 0 : font.charWidth(c);
			if (c == '\n' || (w + cw > width && w > 0)) {
				if (openTag != null) {
					line.append("</c>");
				}
				lines.addElement(line.toString());
				line.setLength(0);
				if (openTag != null) {
					line.append(openTag);
				}
				w = 0;
				if (c == '\n') {
					i++;
					continue;
				}
			}
			line.append(c);
			w += cw;
			i++;
		}
		if (stripTags(line.toString()).length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static String stripTags(String s) {
		if (s.indexOf('<') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0, n = s.length();
		while (i < n) {
			int tagEnd = s.charAt(i) == '<' ? s.indexOf('>', i) : -1;
			if (tagEnd > 0 && (s.startsWith("<c=", i) || s.startsWith("</c>", i))) {
				i = tagEnd + 1;
			} else {
				sb.append(s.charAt(i++));
			}
		}
		return sb.toString();
	}

	/** Splits at sep; "" gives no tokens and a trailing separator gives no empty last token. */
	public static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf(sep, start);
			if (end < 0) {
				end = s.length();
			}
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
