/*
 * Plays one game in name order through the panel's system menu: a save with set gold, items, task
 * state, exp and position, then a load after those are wiped, a second save over the same slot, an
 * empty-slot load, the volume, a refused save in the side realm, a return to the title and a
 * continue. Static fields carry the game and the saved position from test to test, so each test
 * relies on the ones before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J27 the in-game system menu, J28 the save/load round trip, J4 continue from the title.
 * The tests run in name order on one game: save in the field, load it back, go to the title, continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	/**
	 * Set by the first test's new game and used by every later one; savedX and savedY hold the
	 * position that the load and the continue must restore.
	 */
	static GameCanvas g;
	static int savedX, savedY;

	@BeforeClass
	public static void toField() throws Exception {
		g = Play.newGame();
	}

	/** From the field: L-soft opens the panel, the last tab (系统) opens the system menu, item n is confirmed. */
	static void systemMenu(int item) throws Exception {
		Play.press(Play.LSOFT);
		Play.waitState(8, 2000);
		// Assumes mainCursor is at most 5, and reads it because the panel keeps its cursors from
		// the last visit.
		Play.press(Play.DOWN, 5 - cursor("mainCursor")); // the panel keeps its cursors; tab 5 is 系统
		Play.press(Play.FIRE);
		assertEquals(6, GameCanvas.characterPanel.mode);
		// Wraps over the five items: with the cursor on 3 and item 1, (1 - 3 + 5) % 5 gives 3
		// presses, 3 to 4 to 0 to 1.
		Play.press(Play.DOWN, (item - cursor("systemMenuCursor") + 5) % 5);
		Play.press(Play.FIRE);
	}

	static int cursor(String name) throws Exception {
		java.lang.reflect.Field f = CharacterPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(GameCanvas.characterPanel);
	}

	/** Closes the panel back to the field (R-soft; a message box on the way closes with OK). */
	static void closePanel() throws Exception {
		// Six presses at most, so a screen that never closes ends in waitState's failure instead
		// of a hang.
		for (int i = 0; i < 6 && GameCanvas.gameState != 5; i++)
			Play.press(GameCanvas.gameState == 9 ? Play.FIRE : Play.RSOFT);
		Play.waitState(5, 2000);
	}

	@Test
	public void a_j27SaveToSlot() throws Exception {
		Play.hold(Play.LEFT, 600);
		savedX = g.player.posX;
		savedY = g.player.posY;
		assertTrue(savedX < 240);
		GameCanvas.camp.gold = 1234;
		GameCanvas.camp.addItem(GameCanvas.findItem(0), 3); // 止血草
		GameCanvas.camp.addEquip(GameCanvas.findEquip(5), 1); // 青云剑
		g.findTaskEntry(1).state = 1;
		g.player.exp = 77;
		systemMenu(0);
		assertEquals(30, GameCanvas.characterPanel.mode);
		Play.press(Play.FIRE);
		Play.waitState(9, 2000); // 保存成功！
		assertTrue(g.hasRecord[0]);
		Play.press(Play.FIRE);
		Play.waitState(8, 2000);
		assertEquals(6, GameCanvas.characterPanel.mode);
		closePanel();
	}

	@Test
	public void b_j28LoadRestoresSavedGame() throws Exception {
		// Wipes gold, items, NPCs and exp and walks away, so each value checked afterwards can
		// only come from the save.
		GameCanvas.camp = new Camp();
		GameCanvas.npcList.removeAllElements();
		g.player.exp = 0;
		Play.hold(Play.RIGHT, 600);
		systemMenu(1);
		assertEquals(31, GameCanvas.characterPanel.mode);
		Play.press(Play.FIRE);
		Play.waitState(5, 10000);
		Play.sleep(500);
		assertEquals(1234, GameCanvas.camp.gold);
		assertEquals(3, GameCanvas.camp.countItem(GameCanvas.findItem(0)));
		assertEquals(1, GameCanvas.camp.countEquip(GameCanvas.findEquip(5)));
		assertEquals(1, g.findTaskEntry(1).state);
		assertEquals(77, g.player.exp);
		assertEquals(1, PlayerData.getVar("intro"));
		assertEquals(savedX, g.player.posX);
		assertEquals(savedY, g.player.posY);
	}

	@Test
	public void bb_saveAgainReplacesSlot() throws Exception {
		GameCanvas.camp.gold = 555;
		systemMenu(0);
		Play.press(Play.FIRE);
		Play.waitState(9, 2000);
		Play.press(Play.FIRE);
		closePanel();
		RecordStore rs = RecordStore.openRecordStore("JianHunDB0", false);
		// A single record after two saves shows the slot was overwritten, not appended to.
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void c_loadEmptySlotSaysNoRecord() throws Exception {
		systemMenu(1);
		// Moves to the second slot, which no test saves to, so the load finds nothing and the menu
		// stays at mode 6.
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.waitState(9, 2000); // 无记录！
		assertEquals(6, GameCanvas.characterPanel.mode);
		Play.press(Play.FIRE);
		Play.waitState(8, 2000);
		closePanel();
	}

	@Test
	public void d_volumeInGameTurnsMusicOn() throws Exception {
		systemMenu(2);
		assertEquals(32, GameCanvas.characterPanel.mode);
		Play.press(Play.RIGHT);
		assertEquals(20, g.musicVolume);
		assertNotNull(Play.waitMusic());
		Play.press(Play.RSOFT);
		assertEquals(6, GameCanvas.characterPanel.mode);
		closePanel();
	}

	@Test
	public void e_noSaveInSideRealm() throws Exception {
		GameCanvas.realmUnlocked = true; // 虚空境 unlocked (hermit.s does this in play)
		Play.press(Play.STAR);
		// Polls up to 100 times at 50 ms, five seconds in all, for the side script to start.
		for (int i = 0; i < 100 && !g.inSideScript; i++)
			Play.sleep(50);
		assertTrue(g.inSideScript);
		Play.waitState(5, 10000);
		systemMenu(0);
		Play.waitState(9, 2000); // 在虚空境中无法使用此功能
		assertEquals(6, GameCanvas.characterPanel.mode);
		Play.press(Play.FIRE);
		Play.waitState(8, 2000);
		closePanel();
	}

	@Test
	public void f_j27BackToTitle() throws Exception {
		systemMenu(4);
		assertEquals(34, GameCanvas.characterPanel.mode);
		Play.press(Play.FIRE);
		Play.waitState(2, 2000);
		assertEquals(0, GameCanvas.heroes.size());
	}

	@Test
	public void g_j4ContinueFromTitle() throws Exception {
		// Zeroed so that 555 can only come from the second save.
		GameCanvas.camp.gold = 0;
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.waitState(14, 2000);
		Play.press(Play.FIRE);
		Play.waitState(5, 10000);
		Play.sleep(500);
		assertEquals(555, GameCanvas.camp.gold);
		assertEquals(savedX, g.player.posX);
		assertFalse(GameCanvas.heroes.isEmpty());
	}
}
