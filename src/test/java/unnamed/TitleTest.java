/*
 * Drives the title menu and its pages, in method-name order, on one GameCanvas that toTitle
 * reaches once. Each test opens a page, checks its game state and which keys it ignores, then
 * returns to the title (state 2). choose moves the cursor down from item 0, confirms, and puts the
 * cursor back at 0 so the next test starts from the top. zExitPageQuits sorts last by name,
 * because it stops the midlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.game5a.client.DoMidlet;

/** J2 and the title's pages: J4 (no save), J5, J6/J7, J8, J9. Every test starts and ends on the title (st 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	/**
	 * Shared by every test, so each test must leave the canvas on the title for the next one.
	 */
	static GameCanvas g;

	@BeforeClass
	public static void toTitle() throws Exception {
		g = Play.title();
	}

	/** Goes down the title menu to item i (from item 0) and confirms it. */
	static void choose(int i) throws Exception {
		// The assertion after this relies on the cursor starting at item 0.
		Play.press(Play.DOWN, i);
		assertEquals(i, g.menuIndex);
		Play.press(Play.FIRE);
		g.menuIndex = 0; // the cursor stays on the item; the next test starts at the top again
	}

	@Test
	public void j2MenuWraps() throws Exception {
		Play.press(Play.UP);
		// UP from the first item wraps to the last item, and RIGHT from there wraps back to 0
		// without leaving the title.
		assertEquals(GameCanvas.titleMenuItems.length - 1, g.menuIndex);
		Play.press(Play.RIGHT);
		assertEquals(0, g.menuIndex);
		assertEquals(2, GameCanvas.gameState);
	}

	@Test
	public void j4ContinueWithoutSaveDoesNothing() throws Exception {
		choose(1);
		Play.waitState(14, 2000);
		// On the no-save page (state 14) FIRE changes nothing; only R-soft goes back.
		Play.press(Play.FIRE);
		assertEquals(14, GameCanvas.gameState);
		Play.press(Play.RSOFT);
		Play.waitState(2, 2000);
	}

	@Test
	public void j5VolumeWrapsAndIsStored() throws Exception {
		choose(2);
		Play.waitState(15, 2000);
		// RIGHT gives 20 and starts the music; LEFT drops to 0 and releases the player; LEFT again
		// wraps round to 100.
		Play.press(Play.RIGHT);
		assertEquals(20, g.musicVolume);
		assertNotNull(Play.waitMusic());
		Play.press(Play.LEFT);
		assertEquals(0, g.musicVolume);
		assertNull(g.midiPlayer);
		Play.press(Play.LEFT);
		assertEquals(100, g.musicVolume);
		Play.press(Play.FIRE);
		Play.waitState(2, 2000);
		// Confirming stores the volume as the first byte of record 1 in the JianHunSet store.
		RecordStore rs = RecordStore.openRecordStore("JianHunSet", false);
		assertEquals(100, rs.getRecord(1)[0]);
		rs.closeRecordStore();
	}

	@Test
	public void j6j7HelpAndAboutCloseOnlyOnRsoft() throws Exception {
		for (int item = 3; item <= 4; item++) {
			choose(item);
			// Item 3 opens state 16 and item 4 opens state 17; FIRE and L-soft leave both pages
			// open.
			Play.waitState(13 + item, 2000);
			Play.press(Play.FIRE);
			Play.press(Play.LSOFT);
			assertEquals(13 + item, GameCanvas.gameState);
			Play.press(Play.RSOFT);
			Play.waitState(2, 2000);
		}
	}

	@Test
	public void j8MoreGamesPagesReturnToTitle() throws Exception {
		// R-soft on the title itself opens the promo pages (state 35), and DOWN turns to page 1.
		Play.press(Play.RSOFT);
		Play.waitState(35, 2000);
		Play.press(Play.DOWN);
		assertEquals(1, g.promoPage);
		Play.press(Play.RSOFT);
		Play.waitState(2, 2000);
	}

	@Test
	public void j9PauseWhenHiddenResumesOnRsoft() throws Exception {
		Display display = Display.getDisplay(DoMidlet.instance);
		// Showing another screen hides the canvas, and showing the canvas again leaves it paused:
		// DOWN is ignored and the cursor stays at 0 until R-soft resumes.
		display.setCurrent(new Form("call"));
		Play.sleep(300);
		display.setCurrent(g);
		Play.sleep(300);
		assertTrue(g.systemPaused);
		Play.press(Play.DOWN);
		assertEquals(0, g.menuIndex);
		Play.press(Play.RSOFT);
		assertFalse(g.systemPaused);
		assertEquals(2, GameCanvas.gameState);
	}

	@Test
	public void zExitPageQuits() throws Exception {
		// Item 6 opens the exit page (state 33), and R-soft there stops the midlet.
		choose(6);
		Play.waitState(33, 2000);
		Play.press(Play.RSOFT);
		assertFalse(DoMidlet.instance.running);
	}
}
