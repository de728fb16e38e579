/*
 * A cursor over itemCount cells laid out columns to a row. Left and right step through the cells
 * in order (crossing row ends), up and down move a whole row; moving down into a shorter last row
 * lands on the last cell. Nothing moves past the first or last cell.
 */
package unnamed;

public class Cursor {
	public int	selection;
	public int	itemCount;
	public int	row;
	public int	column;
	private int	columns;

	/** visibleRows is how many rows the callers show; they scroll by getRow themselves. */
	public Cursor(int itemCount, int visibleRows, int columns) {
		this.itemCount = itemCount;
		this.columns = columns;
	}

	public int getIndex() {
		return selection;
	}

	public void setCount(int count) {
		itemCount = count;
		if (selection >= count) {
			selection = Math.max(0, count - 1);
		}
		row = selection / columns;
		column = selection % columns;
	}

	public void handleInput() {
		if (Dialog.consumeKey(2, true) || Dialog.consumeKey(15, true)) {
			if (selection > 0) {
				selection--;
			}
		} else if (Dialog.consumeKey(3, true) || Dialog.consumeKey(17, true)) {
			if (selection < itemCount - 1) {
				selection++;
			}
		} else if (Dialog.consumeKey(0, true) || Dialog.consumeKey(13, true)) {
			if (selection >= columns) {
				selection -= columns;
			}
		} else if (Dialog.consumeKey(1, true) || Dialog.consumeKey(19, true)) {
			if (selection + columns < itemCount) {
				selection += columns;
			} else if (selection / columns < getLastRow()) {
				selection = itemCount - 1;
			}
		}
		row = selection / columns;
		column = selection % columns;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public int getLastRow() {
		return (itemCount - 1) / columns;
	}
}
