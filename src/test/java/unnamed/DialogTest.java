/*
 * Checks Dialog's static key handling. Raw key codes become indexes held in pressedKey, and
 * consumeKey matches against that index. Game keys take the first five indexes, with soft keys,
 * digits, star and hash above them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Key codes to key indexes, and consuming a pressed key. */
public class DialogTest {
	@Test
	public void gameKeysMapToTheFirstFiveIndexesAndSignIsIgnored() {
		// -3 gives index 2, the same as 3 would, because the sign is ignored.
		Dialog.setPressedKey(-3);
		assertEquals(2, Dialog.pressedKey);
		assertEquals(-1, Dialog.keyToIndex(6));
	}

	@Test
	public void softKeysDigitsStarAndHashMapToTheirIndexes() {
		assertEquals(9, Dialog.specialKeyToIndex(6));
		assertEquals(10, Dialog.specialKeyToIndex(7));
		assertEquals(16, Dialog.specialKeyToIndex('5'));
		assertEquals(21, Dialog.specialKeyToIndex('#'));
		assertEquals(22, Dialog.specialKeyToIndex('*'));
	}

	@Test
	public void anUnknownKeyLeavesNoPressedKey() {
		Dialog.setPressedKey(99);
		assertFalse(Dialog.hasPressedKey());
	}

	@Test
	public void consumeKeyMatchesOnceWithAutoClearOnly() {
		Dialog.setPressedKey('5');
		// With auto-clear false the key stays pressed, so the next call matches again. With true
		// the key is cleared, so a third call fails.
		assertTrue(Dialog.consumeKey(16, false));
		assertTrue(Dialog.consumeKey(16, true));
		assertFalse(Dialog.consumeKey(16, true));
	}
}
