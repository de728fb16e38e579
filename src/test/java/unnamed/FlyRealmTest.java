package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J35 acquisition screens (st 21, st 37), J30 flying ('1'), J31 虚空境 ('*'): the hermit (hermit.s)
 * opens them; one game played in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlyRealmTest {
	static GameCanvas game;

	@Test
	public void a_flyingAndTheRealmAreClosedAtFirst() throws Exception {
		game = Play.newGame();
		Play.press('1');
		assertTrue(game.tickerLines.contains(GameCanvas.featureLockedText));
		assertFalse(game.player.flying);
		Play.press('*');
		Play.waitState(9, 2000); // 剧情未开启
		Play.press(Play.FIRE);
		Play.waitState(5, 2000);
		assertEquals("村庄", game.currentScript);
	}

	@Test
	public void b_theHermitShowsTheSpiritAndTheTreasureScreens() throws Exception {
		Play.walk(Play.UP, 116); // just under the hermit (240,96)
		Play.press(Play.FIRE);
		Play.idle(8000);
		assertEquals(21, GameCanvas.gameState); // op138: 剑灵
		Play.press(Play.RSOFT);
		Play.waitState(37, 3000); // op121: 神器 obtained
		assertEquals(1, GameCanvas.effects.size());
		assertEquals(1, game.countEquip(0));
		Play.press(Play.FIRE);
		Play.idle(8000);
		assertEquals(5, GameCanvas.gameState);
		assertEquals(1, GameCanvas.difficulty);
		assertTrue(GameCanvas.realmUnlocked);
	}

	@Test
	public void c_oneTakesOffAndLandsOnlyOnWalkableCells() throws Exception {
		// at difficulty 2 flying also needs the paid 仙丹 (hasGodWeapon): refused
		GameCanvas.difficulty = 2;
		Play.press('1');
		assertFalse(game.player.flying);
		assertTrue(game.tickerLines.contains("剑灵失去驾驭神器能力，到藏宝阁为它购买仙丹"));
		GameCanvas.difficulty = 1;
		Play.press('1');
		assertTrue(game.player.flying);
		assertEquals(1, PlayerData.getVar("fly"));
		// airborne, the hero passes the hermit and reaches the blocked border row
		Play.walk(Play.UP, 0);
		assertTrue(game.player.posY < 16);
		Play.press('1');
		assertTrue(game.player.flying);
		assertTrue(game.tickerLines.contains("此处不能降落"));
		Play.walk(Play.DOWN, 200);
		Play.press('1');
		assertFalse(game.player.flying);
		assertEquals(0, PlayerData.getVar("fly"));
	}

	@Test
	public void d_starEntersTheSideRealmAndReturns() throws Exception {
		int x = game.player.posX, y = game.player.posY;
		Play.press('*');
		Play.idle(8000);
		assertEquals("虚空境", game.currentScript);
		assertEquals(20, GameCanvas.map.columns);
		assertEquals(160, game.player.posX);
		assertEquals(240, game.player.posY);
		// the guard's choice allows R-soft: no choice (-1), so the hero stays
		Play.walk(Play.UP, 116); // just under the guard (160,96)
		Play.press(Play.FIRE);
		Play.waitState(13, 3000);
		Play.press(Play.RSOFT);
		Play.idle(3000);
		assertEquals(-1, PlayerData.getVar("lastchoice"));
		assertEquals("虚空境", game.currentScript);
		Play.press('*');
		Play.idle(8000);
		assertEquals("村庄", game.currentScript);
		assertEquals(30, GameCanvas.map.columns);
		assertEquals(x, game.player.posX);
		assertEquals(y, game.player.posY);
	}
}
