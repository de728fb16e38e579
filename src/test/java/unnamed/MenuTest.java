/*
 * Drives CommandMenu and Cursor by writing a key index straight into Dialog.pressedKey and then
 * calling update or handleInput. Each test then reads the selection and the scroll position. The
 * menu has five entries, and the assertions show three rows visible at a time. The cursor holds 12
 * items laid out five to a row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** CommandMenu and Cursor moved by keys. */
public class MenuTest {
	static void press(int keyIndex) {
		// The key goes in already as an index, skipping the key-code mapping.
		Dialog.pressedKey = keyIndex;
	}

	static CommandMenu menu(boolean loop) {
		return new CommandMenu(new String[] { "a", "b", "c", "d", "e" }, 100, 16, 3, null, loop);
	}

	@Test
	public void menuScrollsWhenTheSelectionLeavesTheVisibleRows() {
		CommandMenu m = menu(false);
		for (int i = 0; i < 4; i++) {
			press(1);
			m.update();
		}
		assertEquals(4, m.getSelectedIndex());
		// Four downs from 0 select entry 4, and with three rows visible the window starts at 2.
		assertEquals(2, m.getFirstVisible());
		press(13);
		m.update();
		press(13);
		m.update();
		press(13);
		m.update();
		// Three ups from 4 reach 1, and the window scrolls back to start there.
		assertEquals(1, m.getSelectedIndex());
		assertEquals(1, m.getFirstVisible());
	}

	@Test
	public void menuStopsAtTheEndsUnlessItLoops() {
		CommandMenu m = menu(false);
		press(0);
		m.update();
		assertEquals(0, m.getSelectedIndex());
		CommandMenu loop = menu(true);
		press(0);
		loop.update();
		// A looping menu wraps up from the first entry to the last and scrolls the window to the
		// end.
		assertEquals(4, loop.getSelectedIndex());
		assertEquals(2, loop.getFirstVisible());
	}

	@Test
	public void menuLeavesTheKeysItDoesNotUse() {
		press(4);
		menu(false).update();
		// Key 4 is not a menu key, so update leaves it pending.
		assertTrue(Dialog.consumeKey(4, true));
	}

	@Test
	public void cursorLeftAtTheFirstColumnGoesToTheEndOfThePreviousRow() {
		Cursor c = new Cursor(12, 2, 5);
		c.selection = 5;
		press(2);
		c.handleInput();
		// Index 5 is row 1, column 0, so left goes to index 4, the last column of row 0.
		assertEquals(4, c.getIndex());
		assertEquals(0, c.getRow());
		assertEquals(4, c.getColumn());
	}

	@Test
	public void cursorDownIntoAShortLastRowLandsOnTheLastItem() {
		Cursor c = new Cursor(12, 2, 5);
		c.selection = 8;
		press(19);
		c.handleInput();
		// Down from 8 would be 13, past the 12 items, so the cursor lands on 11.
		assertEquals(11, c.getIndex());
		assertEquals(2, c.getRow());
	}

	@Test
	public void cursorDoesNotMovePastTheFirstOrLastItem() {
		Cursor c = new Cursor(12, 2, 5);
		press(0);
		c.handleInput();
		assertEquals(0, c.getIndex());
		c.selection = 11;
		press(3);
		c.handleInput();
		press(1);
		c.handleInput();
		// The last item stops both right and down.
		assertEquals(11, c.getIndex());
	}
}
