package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J17 a roaming monster starts a battle, J18 every command acts, J19 a won battle pays: one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static SceneManager sm() {
		return Play.game.sceneManager;
	}

	/** Waits for a hero's command menu (battle state 3, row menu). */
	static Unit myTurn() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.gameState != 20 || sm().state != 3 || sm().subState != 1) {
			if (System.currentTimeMillis() > end)
				fail("battle " + sm().state + "/" + sm().subState + " result " + sm().pendingResult + " hero " + sm().playerUnits[0].hp);
			Play.sleep(30);
		}
		return sm().playerUnits[0];
	}

	/** Moves the command cursor to row (0 灭 1 攻击 2 魔法 3 物品 4 商店 5 逃跑 6 怒气) and presses OK. */
	static void command(int row) throws Exception {
		Unit hero = myTurn();
		while (hero.actionType != row)
			Play.press(Play.DOWN);
		Play.press(Play.FIRE);
	}

	/** The message box's first line. */
	static String message() throws Exception {
		Play.waitState(9, 3000);
		Field lines = TextBlock.class.getDeclaredField("lines");
		lines.setAccessible(true);
		return ((String[]) lines.get(Play.game.currentDialog))[0];
	}

	/** The message box's first line; OK closes it and the battle goes on. */
	static String box() throws Exception {
		String text = message();
		Play.press(Play.FIRE);
		Play.waitState(20, 3000);
		return text;
	}

	/** From the start, up to the monster's row and left into it. */
	static void meetTheMonster() throws Exception {
		Play.walk(Play.UP, 340);
		Play.walk(Play.LEFT, 0);
		Play.waitState(20, 5000);
	}

	/** Kinds of things in the bag: consumables and equipment. */
	static int stock() {
		int n = GameCanvas.camp.getEntries().size();
		for (int i = 0; i < GameCanvas.camp.equipmentLists.length; i++)
			n += GameCanvas.camp.equipmentLists[i].size();
		return n;
	}

	/** Brings the foes to 1 HP and attacks until the result box (state 6). */
	static void toResult() throws Exception {
		for (int i = 0; i < sm().enemyUnits.length; i++)
			sm().enemyUnits[i].hp = 1;
		while (sm().state != 6) {
			myTurn();
			command(1);
			Play.press(Play.FIRE);
			for (int i = 0; i < 300 && sm().state != 6 && (sm().state != 3 || sm().subState != 1); i++)
				Play.sleep(30);
		}
	}

	static String fieldMusic;

	@Test
	public void a_walkingIntoTheRoamingMonsterStartsABattleFromThePool() throws Exception {
		Play.newGame();
		fieldMusic = Play.game.currentMidi;
		meetTheMonster();
		myTurn();
		// one hero meets 3 enemies from 1.s's pool (op 81: 山贼 0, 妖狼 1)
		assertEquals(3, sm().enemyUnits.length);
		for (int i = 0; i < 3; i++) {
			String name = sm().enemyUnits[i].enemyDef.name;
			assertTrue(name, name.equals("山贼") || name.equals("妖狼"));
		}
		assertEquals("zhandou", Play.game.currentMidi);
		assertEquals(1, sm().playerUnits.length);
	}

	@Test
	public void b_everyCommandActsOrSaysWhyNot() throws Exception {
		Unit hero = myTurn();
		command(0);
		assertEquals("功能未开启！", box());
		command(5);
		assertEquals("请到商店购买遁地结", box());
		command(3);
		assertEquals("您没有可以使用的物品！", box());
		command(6);
		assertEquals("您还不能使用怒气技能！", box());

		// 魔法: 御剑术 (first of the qi skills), one target; qi is spent on confirm, and must be enough
		int qi = hero.qi;
		hero.qi = 0;
		command(2);
		Play.press(Play.FIRE);
		assertEquals("真气不足！", box());
		Play.press(Play.RSOFT);
		hero.qi = qi;
		command(2);
		assertEquals(3, sm().subState);
		Play.press(Play.FIRE);
		assertEquals(2, sm().subState);
		assertEquals(qi, hero.qi);
		Play.press(Play.FIRE);
		assertTrue(hero.qi < qi);

		// 攻击 hurts the target; the enemies answer between the hero's turns
		int before = hero.hp, total = 0;
		for (int i = 0; i < 3; i++)
			total += sm().enemyUnits[i].hp;
		command(1);
		Play.press(Play.FIRE);
		myTurn();
		int after = 0;
		for (int i = 0; i < 3; i++)
			after += sm().enemyUnits[i].hp;
		assertTrue(after < total);
		assertTrue("the enemies hit back", hero.hp < before);
		assertTrue("hits fill rage", hero.rage > 0);

		// 物品: a 止血草 heals the chosen hero and is used up
		Buff herb = GameCanvas.findItem(0);
		GameCanvas.camp.addItem(herb, 1);
		int hp = hero.hp;
		command(3);
		assertEquals(5, sm().subState);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE); // on the hero
		for (int i = 0; i < 100 && GameCanvas.camp.countItem(herb) > 0; i++)
			Play.sleep(30);
		assertEquals(0, GameCanvas.camp.countItem(herb));
		assertTrue(hero.hp > hp);

		// 商店 opens the panel's shop over the battle; R-soft comes back
		command(4);
		Play.waitState(8, 3000);
		Play.press(Play.RSOFT);
		Play.waitState(20, 3000);
	}

	@Test
	public void c_aWonBattleGivesExpMoneyAndDropsThenTheField() throws Exception {
		Hero player = (Hero) GameCanvas.heroes.elementAt(0);
		int exp = player.exp, level = player.level;
		int gold = GameCanvas.camp.gold, stock = stock();
		toResult();
		assertEquals(0, sm().resultStage);
		int gained = sm().gainedExp;
		assertTrue(gained > 0);
		String drops = sm().resultText;
		Play.press(Play.FIRE);
		if (drops.length() > 0) { // a second page lists the drops (获得…)
			assertEquals(1, sm().resultStage);
			Play.press(Play.FIRE);
		}
		Play.waitState(5, 5000);
		assertTrue(sm().finished);
		assertTrue(player.exp == exp + gained || player.level > level);
		assertTrue(GameCanvas.camp.gold > gold);
		assertEquals(drops.length() > 0, stock() > stock);
		assertEquals(fieldMusic, Play.game.currentMidi);
	}
}
