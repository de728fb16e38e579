/*
 * Text wrapped into rows for the portrait dialogue, which reveals each row character by character
 * by clipping drawRow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TypedText {
	private String[]	rows;
	private int			width;
	private StringUtil	font;
	private ColorStyle	style;

	/** The last argument is null at every call site and unused. */
	public TypedText(String text, int width, StringUtil font, ColorStyle style, Object unused) {
		this.width = width;
		this.font = font;
		this.style = style;
		setText(text);
	}

	public void setText(String text) {
		rows = font.wrap(text, width);
	}

	public int getLength() {
		return rows.length;
	}

	/** Pixel width of a row, tags left out. */
	public int getWidthAt(int row) {
		return font.stringWidth(rows[row]);
	}

	public void drawRow(Graphics g, int row, int x, int y) {
		font.drawString(g, rows[row], x, y, style.fg, style.bg, style.mode);
	}

	/** Drops the rows once all are shown; setText fills them again. */
	public void finish() {
		rows = new String[0];
	}
}
