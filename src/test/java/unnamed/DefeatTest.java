package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J19 a wipe loses the game; paid (billing stand-in set to paid here only): revive on a wipe, and 灭. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest {
	static SceneManager sm() {
		return Play.game.sceneManager;
	}

	/** The hero, left at 1 HP, waits out the enemies' turns. */
	static void fallInBattle() throws Exception {
		BattleTest.meetTheMonster();
		BattleTest.myTurn().hp = 1;
		BattleTest.command(1);
		Play.press(Play.FIRE);
		for (int i = 0; i < 300 && !sm().playerUnits[0].dead; i++)
			Play.sleep(30);
	}

	@Test
	public void a_aWipeWithoutTheLicenceEndsAtTheTitle() throws Exception {
		Play.newGame();
		fallInBattle();
		assertEquals("队伍全灭!", BattleTest.message());
		Play.press(Play.FIRE);
		Play.waitState(2, 5000);
		assertTrue(sm().finished);
		assertEquals(SceneManager.RESULT_DEFEAT, sm().pendingResult);
	}

	@Test
	public void b_paidReviveOnAWipeThenPaidMieEndsTheBattle() throws Exception {
		Play.newGame();
		Field paid = PaymentManager.class.getDeclaredField("paid");
		paid.setAccessible(true);
		paid.setBoolean(null, true);
		Play.game.setPurchaseOption((byte) 0); // the licence
		Play.waitState(5, 3000);
		assertTrue(GameCanvas.autoBattleOn);

		int gold = GameCanvas.camp.gold;
		fallInBattle();
		BattleTest.myTurn();
		Unit hero = sm().playerUnits[0];
		assertFalse(hero.dead);
		assertTrue(hero.hp > hero.maxHp / 2); // revived at full HP
		assertTrue(GameCanvas.camp.gold > gold);

		Hero player = (Hero) GameCanvas.heroes.elementAt(0);
		int level = player.level;
		BattleTest.command(0);
		for (int i = 0; i < 300 && sm().state != 6; i++)
			Play.sleep(30);
		assertEquals(6, sm().state);
		assertEquals(0, sm().countAliveEnemies());
		assertTrue(player.level >= level + 2); // two levels bought, more from the won exp
	}
}
