package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J18 fleeing; J17 the bandit's scripted battle (op 79): escape is blocked, a rage skill, and the won battle resumes its script. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedBattleTest {
	static SceneManager sm() {
		return Play.game.sceneManager;
	}

	@Test
	public void a_aKnotFleesTheRoamingMonstersBattle() throws Exception {
		Play.newGame();
		Buff knot = GameCanvas.findItem(16);
		GameCanvas.camp.addItem(knot, 1);
		BattleTest.meetTheMonster();
		BattleTest.command(5);
		assertEquals("使用了遁地结逃跑成功！", BattleTest.message());
		Play.press(Play.FIRE);
		Play.waitState(5, 5000);
		assertTrue(sm().finished);
		assertEquals(0, GameCanvas.camp.countItem(knot));
		// a knot used from the bag flees the same way and is used up too
		GameCanvas.camp.addItem(knot, 1);
		for (int i = 0; i < GameCanvas.visibleEntities.size(); i++)
			if (((Effect) GameCanvas.visibleEntities.elementAt(i)).type == 3)
				((Effect) GameCanvas.visibleEntities.elementAt(i)).disabled = false; // the monster roams again
		BattleTest.meetTheMonster();
		BattleTest.command(3);
		Play.press(Play.FIRE);
		assertEquals("使用了遁地结逃跑成功！", BattleTest.message());
		Play.press(Play.FIRE);
		Play.waitState(5, 5000);
		assertEquals(0, GameCanvas.camp.countItem(knot));
	}

	@Test
	public void b_theBanditFightsOnceTheTaskIsTaken() throws Exception {
		Play.walk(Play.UP, 200);
		Play.walk(Play.RIGHT, 160);
		Play.walk(Play.UP, 180); // just under the elder (160,160)
		Play.press(Play.FIRE); // the elder offers the task: 愿意, 接受任务
		Play.waitState(7, 3000);
		while (GameCanvas.gameState == 7 || GameCanvas.gameState == 9)
			Play.press(Play.FIRE);
		Play.waitState(13, 5000);
		Play.press(Play.FIRE);
		Play.waitState(12, 5000);
		Play.press(Play.FIRE);
		Play.idle(10000);
		Play.walk(Play.RIGHT, 300);
		Play.walk(Play.DOWN, 320);
		Play.walk(Play.RIGHT, 380); // just left of the bandit (400,320)
		Play.press(Play.FIRE);
		Play.waitState(7, 3000); // 此路是我开！
		while (GameCanvas.gameState == 7)
			Play.press(Play.FIRE);
		Play.waitState(20, 3000);
		BattleTest.myTurn();
		assertTrue(sm().scripted);
		assertEquals(2, sm().enemyUnits.length);
		assertEquals("山贼", sm().enemyUnits[1].enemyDef.name);
		assertEquals(2, Play.game.getState()); // the script waits for the battle
	}

	@Test
	public void c_noEscapeFromTheBanditByCommandOrItem() throws Exception {
		Buff knot = GameCanvas.findItem(16);
		GameCanvas.camp.addItem(knot, 1);
		BattleTest.command(5);
		assertEquals("本次战斗无法逃跑！", BattleTest.box());
		BattleTest.command(3);
		Play.press(Play.FIRE);
		assertEquals("本次战斗无法逃跑！", BattleTest.box());
		assertEquals(1, GameCanvas.camp.countItem(knot));
	}

	@Test
	public void d_aRageSkillHitsEveryBanditAndTheWonBattleResumesTheScript() throws Exception {
		Play.press(Play.RSOFT); // back from the item grid
		// 怒气: 万剑诀 (rage 100, all foes) once learned; rage is checked, then spent on confirm
		Hero player = (Hero) GameCanvas.heroes.elementAt(0);
		player.insertSkillSorted(GameCanvas.skillDefs[4]);
		Unit hero = BattleTest.myTurn();
		hero.rage = 50;
		BattleTest.command(6);
		assertEquals(4, sm().subState);
		Play.press(Play.FIRE);
		assertEquals("怒气不足！", BattleTest.box());
		hero.rage = 100;
		for (int i = 0; i < 2; i++)
			sm().enemyUnits[i].hp = 10000; // a strong roll must not end the battle here
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		int hp0 = sm().enemyUnits[0].hp, hp1 = sm().enemyUnits[1].hp;
		BattleTest.myTurn();
		assertTrue(hero.rage < 100);
		assertTrue(sm().enemyUnits[0].hp < hp0 && sm().enemyUnits[1].hp < hp1);

		BattleTest.toResult();
		while (GameCanvas.gameState == 20)
			Play.press(Play.FIRE); // exp, then drops
		Play.idle(10000);
		// the rest of bandit.s ran, and no follow-up script (op 79's "")
		assertEquals(1, PlayerData.getVar("bandit"));
		Field last = GameCanvas.class.getDeclaredField("scriptBaseName");
		last.setAccessible(true);
		assertEquals("bandit.s", last.get(Play.game));
	}
}
