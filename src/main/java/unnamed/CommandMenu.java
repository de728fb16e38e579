/*
 * A vertical list of labels with one selected row and a window of visible rows that scrolls with
 * the selection. update() moves the selection with up/down (keys 0/13 and 1/19), consuming only
 * those keys; with loop set, moving past either end wraps around.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CommandMenu {
	private String[]	labels;
	private int			width;
	private int			rowHeight;
	private int			visibleRows;
	private StringUtil	font;
	private boolean		loop;
	private int			selected;
	private int			first;

	public CommandMenu(String[] labels, int width, int rowHeight, int visibleRows, StringUtil font) {
		this(labels, width, rowHeight, visibleRows, font, false);
	}

	public CommandMenu(String[] labels, int width, int rowHeight, int visibleRows, StringUtil font, boolean loop) {
		this.labels = labels;
		this.width = width;
		this.rowHeight = rowHeight;
		this.visibleRows = visibleRows;
		this.font = font;
		this.loop = loop;
	}

	public void update() {
		int n = labels.length;
		if (Dialog.consumeKey(0, true) || Dialog.consumeKey(13, true)) {
			if (selected > 0) {
				selected--;
			} else if (loop) {
				selected = n - 1;
			}
		} else if (Dialog.consumeKey(1, true) || Dialog.consumeKey(19, true)) {
			if (selected < n - 1) {
				selected++;
			} else if (loop) {
				selected = 0;
			}
		}
		if (selected < first) {
			first = selected;
		} else if (selected >= first + getVisibleCount()) {
			first = selected - getVisibleCount() + 1;
		}
	}

	public int getSelectedIndex() {
		return selected;
	}

	public int getItemCount() {
		return labels.length;
	}

	public int getVisibleCount() {
		return Math.min(visibleRows, labels.length);
	}

	public int getFirstVisible() {
		return first;
	}

	/**
	 * Draws the visible rows from x, y, each centred in its row height; normal and selected are
	 * {fg, bg, mode}. align 0 centres the labels in the width, 1 puts them at x.
	 */
	public void draw(Graphics g, int x, int y, int[] normal, int[] selected, byte align) {
		for (int i = first; i < first + getVisibleCount(); i++) {
			int[] c = i == this.selected ? selected : normal;
			int lx = align == 0 ? x + (width - font.stringWidth(labels[i])) / 2 : x;
			int ly = y + (i - first) * rowHeight + (rowHeight - font.getHeight()) / 2;
			font.drawString(g, labels[i], lx, ly, c[0], c[1], (byte) c[2]);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return visibleRows * rowHeight;
	}

	public int getItemHeight() {
		return rowHeight;
	}

	public String getLabel(int i) {
		return labels[i];
	}
}
