package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J20 the character panel and its tabs, J21 equipment, J22 skills, J23 神器, J24 the bag, J25 修为:
 * one game played in name order; the hermit (hermit.s) gives the 神器 and 铁剑 and opens 修为.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelTest {
	static Hero hero;

	static CharacterPanel cp() {
		return GameCanvas.characterPanel;
	}

	static int cursor(String name) throws Exception {
		Field f = CharacterPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(cp());
	}

	/** The message box's first line; OK closes it and the panel goes on. */
	static String box() throws Exception {
		Play.waitState(9, 3000);
		Field lines = TextBlock.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String text = ((String[]) lines.get(Play.game.currentDialog))[0];
		Play.press(Play.FIRE);
		Play.waitState(8, 3000);
		return text;
	}

	/** L-soft in the field opens the panel; the tab cursor is moved to tab and OK enters it. */
	static void open(int tab) throws Exception {
		if (GameCanvas.gameState == 5) {
			Play.press(Play.LSOFT);
			Play.waitState(8, 3000);
		}
		assertEquals(0, cp().mode);
		while (cursor("mainCursor") != tab)
			Play.press(Play.DOWN);
		Play.press(Play.FIRE);
	}

	/** Back (R-soft) until the panel closes. */
	static void close() throws Exception {
		while (GameCanvas.gameState == 8)
			Play.press(Play.RSOFT);
		Play.waitState(5, 3000);
	}

	/**
	 * Talks to the hermit (from the start, or standing under him): the first visit passes his gift
	 * screens (st 21 剑灵: R-soft, st 37 神器: OK) back to the field, a later one stops at his choice.
	 */
	static void hermit() throws Exception {
		if (Play.game.player.posY > 120)
			Play.walk(Play.UP, 120); // short of him (240,96): held on, the hero slides past
		Play.press(Play.FIRE);
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.gameState != 13 && (GameCanvas.gameState != 5 || Play.game.getState() == 1 || Play.game.getState() == 2)) {
			assertTrue("gameState " + GameCanvas.gameState, System.currentTimeMillis() < end);
			if (GameCanvas.gameState == 21)
				Play.press(Play.RSOFT);
			else if (GameCanvas.gameState == 7 || GameCanvas.gameState == 9 || GameCanvas.gameState == 37)
				Play.press(Play.FIRE);
			else
				Play.sleep(50);
		}
	}

	@Test
	public void a_leftSoftOpensThePanelAndEachTabEntersItsScreen() throws Exception {
		Play.newGame();
		hero = (Hero) GameCanvas.heroes.elementAt(0);
		int[] modes = { 1, 2, -1, 4, -1, 6 };
		for (int tab = 0; tab < 6; tab++) {
			if (modes[tab] < 0)
				continue;
			open(tab);
			assertEquals(8, GameCanvas.gameState);
			assertEquals(modes[tab], cp().mode);
			Play.press(Play.RSOFT);
			assertEquals(0, cp().mode);
		}
		open(2);
		assertEquals("您还没有获得神器!", box());
		assertEquals(0, cp().mode);
		Play.press(Play.RSOFT);
		Play.waitState(5, 3000);
		assertTrue(cp().closed);
	}

	@Test
	public void b_okOnASlotWearsTheChosenItemFromStock() throws Exception {
		hermit();
		assertEquals(1, GameCanvas.effects.size());
		ItemTemplate sword = GameCanvas.findEquip(0);
		assertEquals(1, GameCanvas.camp.countEquip(sword));
		int attack = hero.attack;
		open(0);
		Play.press(Play.FIRE); // 剑尘 → slot 武
		assertEquals(7, cp().mode);
		Play.press(Play.FIRE);
		assertEquals(8, cp().mode);
		Play.press(Play.FIRE);
		assertEquals("剑尘装备了铁剑", box());
		assertSame(sword, hero.equipment[0]);
		assertEquals(0, GameCanvas.camp.countEquip(sword));
		assertEquals(attack + 10, hero.attack);
		assertEquals(7, cp().mode);
	}

	@Test
	public void c_aHigherLevelItemIsRefusedThenReplacesTheWornOneAndASetAddsItsBonus() throws Exception {
		ItemTemplate sword = GameCanvas.findEquip(0), set1 = GameCanvas.findEquip(5), set2 = GameCanvas.findEquip(6);
		Play.press(Play.RIGHT); // slot 防: nothing in stock
		Play.press(Play.FIRE);
		assertEquals("没有可以装备的物品", box());
		GameCanvas.camp.addEquip(set1, 1);
		GameCanvas.camp.addEquip(set2, 1);
		Play.press(Play.LEFT);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals("等级不足", box()); // 青云剑 wants Lv3
		assertSame(sword, hero.equipment[0]);
		hero.level = 3;
		int maxHp = hero.maxHp, attack = hero.attack;
		assertEquals(attack + 25 - 10, cp().previewStats[2]); // the preview takes the worn 铁剑 off
		Play.press(Play.FIRE);
		assertEquals("剑尘装备了青云剑", box());
		assertSame(set1, hero.equipment[0]);
		assertEquals(1, GameCanvas.camp.countEquip(sword)); // the old one is back in stock
		assertEquals(attack + 25 - 10, hero.attack);
		Play.press(Play.RIGHT);
		Play.press(Play.FIRE);
		int[] preview = cp().previewStats; // mode 8 shows the stats with the piece on
		Play.press(Play.FIRE);
		assertEquals("剑尘装备了青云袍", box());
		assertEquals(2, hero.countSetPieces(set1));
		assertEquals(maxHp + 60 + 50, hero.maxHp); // 青云袍 hp 60, two pieces of 青云 hp 50
		assertEquals(preview[0], hero.maxHp);
		assertEquals(preview[3], hero.defense);
		// back to the 铁剑: one 青云 piece is left and the set's bonus goes
		Play.press(Play.LEFT);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals("剑尘装备了铁剑", box());
		assertEquals(maxHp + 60, hero.maxHp);
		// a piece of another kind leaves the slot and the stock as they were
		hero.equip(0, set2);
		assertSame(sword, hero.equipment[0]);
		assertEquals(0, GameCanvas.camp.countEquip(sword));
		close();
	}

	@Test
	public void d_aSkillIsUpgradedForMoneyAndUsedOnAHurtHero() throws Exception {
		open(1);
		assertEquals(2, cp().mode);
		Play.press(Play.FIRE);
		assertEquals(9, cp().mode);
		BuffInfo first = (BuffInfo) hero.skills.elementAt(0);
		Play.press(Play.FIRE);
		assertEquals(10, cp().mode);
		Play.press(Play.RIGHT); // 升级
		Play.press(Play.FIRE);
		assertEquals(11, cp().mode);
		Play.press(Play.FIRE);
		assertEquals("金钱不足", box());
		GameCanvas.camp.gold = 600;
		Play.press(Play.FIRE);
		assertEquals("升级成功", box());
		assertSame(GameCanvas.skillDefs[first.id + 1], hero.skills.elementAt(0));
		assertEquals(600 - first.upgradeCost, GameCanvas.camp.gold);
		assertEquals(9, cp().mode);
		// the heal: 回春术, on the hero himself
		Play.press(Play.DOWN);
		BuffInfo heal = (BuffInfo) hero.skills.elementAt(1);
		assertEquals("回春术", heal.name);
		hero.curHp = 100;
		int mp = hero.curMp;
		Play.press(Play.FIRE);
		Play.press(Play.FIRE); // 使用
		assertEquals(12, cp().mode);
		Play.press(Play.FIRE);
		assertEquals("剑尘使用了回春术", box());
		assertTrue(hero.curHp > 100);
		assertEquals(mp - heal.qiCost, hero.curMp);
	}

	@Test
	public void e_aSkillNeedsQiAndSomeoneHurt() throws Exception {
		hero.curHp = hero.maxHp;
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals("无法使用!", box()); // nobody is hurt
		hero.curHp = 1;
		hero.curMp = 0;
		Play.press(Play.FIRE);
		assertEquals("真气不足!", box());
		assertEquals(1, hero.curHp);
		close();
	}

	@Test
	public void f_theArtifactIsMadeActiveAndRaisedATierForMoney() throws Exception {
		EnemyUnit unit = (EnemyUnit) GameCanvas.effects.elementAt(0);
		assertEquals(1, unit.tier);
		open(2);
		assertEquals(3, cp().mode);
		Play.press(Play.FIRE);
		assertEquals(13, cp().mode);
		Play.press(Play.FIRE); // 0: make it active
		assertSame(unit, Hero.selected);
		Play.press(Play.RIGHT); // 1: raise the tier
		Play.press(Play.FIRE);
		assertEquals(14, cp().mode);
		Play.press(Play.FIRE);
		assertEquals(16, cp().mode);
		GameCanvas.camp.gold = 2999;
		Play.press(Play.FIRE);
		assertEquals("金钱不足", box());
		GameCanvas.camp.gold = 8000;
		Play.press(Play.FIRE);
		assertEquals("升级成功", box());
		assertEquals(2, unit.tier);
		assertEquals(5000, GameCanvas.camp.gold);
		assertEquals(13, cp().mode);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals("升级成功", box());
		assertEquals(3, unit.tier);
		assertEquals(0, GameCanvas.camp.gold);
		Play.press(Play.FIRE);
		assertEquals("等级已满", box());
		Play.press(Play.RIGHT); // 2: the skill detail
		Play.press(Play.FIRE);
		assertEquals(15, cp().mode);
		close();
	}

	@Test
	public void g_aBagItemIsUsedOnAHeroAndTakenFromStock() throws Exception {
		open(3);
		assertEquals(4, cp().mode);
		Play.press(Play.FIRE);
		assertEquals("物品栏为空", box());
		Buff herb = GameCanvas.findItem(0);
		GameCanvas.camp.addItem(herb, 2);
		hero.curHp = 50;
		Play.press(Play.FIRE);
		assertEquals(20, cp().mode);
		Play.press(Play.FIRE);
		assertEquals(21, cp().mode);
		Play.press(Play.FIRE); // 使用
		assertEquals(22, cp().mode);
		Play.press(Play.FIRE);
		assertEquals("剑尘使用了止血草", box());
		assertEquals(150, hero.curHp);
		assertEquals(1, GameCanvas.camp.countItem(herb));
		hero.curHp = hero.maxHp;
		Play.press(Play.FIRE);
		assertEquals("不需要使用这件物品", box());
		assertEquals(1, GameCanvas.camp.countItem(herb));
		close();
	}

	@Test
	public void h_statItemsCostPotentialAndSuitOnlySomeTargets() throws Exception {
		Play.game.addHeroToParty(1); // 灵儿 joins (elder.s op68)
		Hero girl = (Hero) GameCanvas.heroes.elementAt(1);
		Buff fruit = GameCanvas.findItem(6); // 体魄果: max HP +50 for 潜能 5
		GameCanvas.camp.addItem(fruit, 2);
		GameCanvas.camp.addItem(GameCanvas.findItem(20), 1); // 山贼令牌, a task item
		open(3);
		Play.press(Play.DOWN); // 特殊
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE); // targets: 剑尘, 灵儿, the active 神器
		Play.press(Play.FIRE);
		assertEquals("此物品不适合男性角色", box());
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		assertEquals("潜能不足!", box());
		GameCanvas.camp.potential = 5;
		int maxHp = girl.maxHp;
		Play.press(Play.FIRE);
		assertEquals("灵儿使用了体魄果", box());
		assertEquals(maxHp + 50, girl.maxHp);
		assertEquals(0, GameCanvas.camp.potential);
		assertEquals(1, GameCanvas.camp.countItem(fruit));
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		assertEquals("神器无法使用此药品", box());
		Play.press(Play.RSOFT);
		Play.press(Play.RSOFT);
		Play.press(Play.DOWN); // 任务
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals("无法使用!", box());
		close();
	}

	/** The target cursor left on the 神器 by h_ starts again on the first hero once it is put away. */
	@Test
	public void hb_aBagItemGoesToTheFirstHeroAfterTheArtifactIsPutAway() throws Exception {
		open(2);
		Play.press(Play.FIRE);
		while (cursor("shenqiActionCursor") != 0)
			Play.press(Play.LEFT);
		Play.press(Play.FIRE); // 0: no longer active
		assertEquals(null, Hero.selected);
		close();
		open(3);
		while (cursor("categoryCursor") != 0)
			Play.press(Play.UP);
		hero.curHp = 50;
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE); // 使用
		Play.press(Play.FIRE); // the last 止血草: no box, back to the list
		assertEquals(150, hero.curHp);
		assertEquals(0, GameCanvas.camp.countItem(GameCanvas.findItem(0)));
		close();
	}

	@Test
	public void i_theHermitTrainsCultivationForPotential() throws Exception {
		hermit();
		Play.press(Play.FIRE); // 修炼修为: op120 opens the panel at 27
		Play.waitState(8, 3000);
		assertEquals(27, cp().mode);
		assertEquals(-1, hero.xiuweiIndex);
		int maxHp = hero.maxHp;
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		assertEquals("请先修行炼气", box());
		Play.press(Play.UP);
		Play.press(Play.FIRE);
		assertEquals(28, cp().mode);
		Play.press(Play.FIRE);
		assertEquals("修炼成功!", box());
		assertEquals(0, hero.xiuweiIndex);
		assertEquals(maxHp + 20, hero.maxHp);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals("修炼成功!", box());
		assertEquals(1, hero.xiuweiIndex);
		Play.press(Play.FIRE); // 结丹 wants 20
		assertEquals("潜能不足!", box());
		GameCanvas.camp.potential = 25;
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals("修炼成功!", box());
		assertEquals(2, hero.xiuweiIndex);
		assertEquals(5, GameCanvas.camp.potential);
		GameCanvas.camp.potential = 1000;
		for (int i = 0; i < 7 && cp().mode == 27; i++) {
			Play.press(Play.FIRE);
			Play.press(Play.FIRE);
			if (GameCanvas.gameState == 9)
				box();
		}
		assertEquals(9, hero.xiuweiIndex); // 飞升, the top: the tip replaces the list and any key closes
		assertEquals(29, cp().mode);
		Play.press(Play.FIRE);
		Play.idle(5000);
		assertEquals(5, GameCanvas.gameState);
	}
}
