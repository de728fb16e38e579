/*
 * A block of text wrapped at a width (and at '\n'), drawn with its colour tags inside a view of a
 * set height. layout's mode picks the scrolling: 0 none, 1 automatic (down to the end, a pause,
 * then back to the top), 2 by the up and down keys, one line per press. setAlign(2) centres the
 * lines; other values keep them left-aligned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextBlock {
	private String[]	lines;
	private int			width;
	private StringUtil	font;
	private ColorStyle	style;
	private int			align;
	private int			viewHeight;
	private int			lineHeight;
	private int			scrollMode;
	private int			scroll;
	private int			pause;

	public TextBlock(String text, int width, StringUtil font, ColorStyle style, byte align) {
		this.width = width;
		this.font = font;
		this.style = style == null ? new ColorStyle(0xFFFFFF, 0, (byte) 0) : style;
		this.align = align;
		lines = font.wrap(text, width);
		lineHeight = font.getHeight();
		viewHeight = lines.length * lineHeight;
	}

	public int getLineCount() {
		return lines.length;
	}

	public void layout(int viewHeight, int lineHeight, int mode) {
		this.viewHeight = viewHeight;
		this.lineHeight = lineHeight;
		scrollMode = mode;
		scroll = 0;
		pause = 0;
	}

	public void update() {
		int max = lines.length * lineHeight - viewHeight;
		if (scrollMode == 1 && max > 0) {
			if (scroll < max) {
				scroll++;
			} else if (++pause > 30) {
				scroll = 0;
				pause = 0;
			}
		} else if (scrollMode == 2) {
			if (Dialog.consumeKey(0, true) || Dialog.consumeKey(13, true)) {
				scroll = Math.max(0, scroll - lineHeight);
			} else if (Dialog.consumeKey(1, true) || Dialog.consumeKey(19, true)) {
				scroll = Math.max(0, Math.min(max, scroll + lineHeight));
			}
		}
	}

	/** Draws the visible part with its top-left at x, y; the clip is left set to the view. */
	public void draw(Graphics g, int x, int y) {
		g.setClip(x - 2, y, width + 4, viewHeight);
		for (int i = scroll / lineHeight; i < lines.length; i++) {
			int ly = y + i * lineHeight - scroll;
			if (ly >= y + viewHeight) {
				break;
			}
			int lx = align == 2 ? x + (width - font.stringWidth(lines[i])) / 2 : x;
			font.drawString(g, lines[i], lx, ly, style.fg, style.bg, style.mode);
		}
	}

	public int getHeight() {
		return viewHeight;
	}

	public int getWidth() {
		return width;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	public void setMaxLines(int maxLines) {
		viewHeight = Math.min(viewHeight, maxLines * lineHeight);
	}
}
