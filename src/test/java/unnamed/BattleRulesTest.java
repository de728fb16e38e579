/*
 * Unit tests that call BattleScene's effect steps and Unit's status ticks directly, without
 * running a battle. Each test fills the shared BuffInfo skill with only the fields it checks, then
 * calls the step. The class setup loads the data tables once and gives GameCanvas a new Camp that
 * all tests share. JUnit makes a new instance for each test, so scene and info start fresh every
 * time. Before each test, chance is set to 100 so every roll lands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The effect rules a skill rests on (BattleScene): damage, heal, status rolls, steal; and the ailments' turns (Unit). */
public class BattleRulesTest {
	BattleScene scene = new BattleScene();
	BuffInfo info = new BuffInfo();

	@BeforeClass
	public static void load() throws Exception {
		Emulator.init();
		new GameCanvas().loadConfigs();
		// The steal test counts its loot in this static Camp, so the Camp must exist before
		// collectLoot runs.
		GameCanvas.camp = new Camp();
	}

	/** A level-1 山贼 (enemy 0) on the enemy side. */
	static Unit foe() {
		return new Unit(new ItemSlot(0, 1, 0), 0, 0, 1);
	}

	@Before
	public void setUp() {
		scene.skill = info;
		info.chance = 100;
	}

	@Test
	public void skillDamageIsTheAttackScaledByPowerAndFixedDamageOverridesIt() {
		Unit caster = foe(), target = foe();
		// Zero crit keeps the hit within the plain 90 to 110 percent spread that the assertion
		// allows.
		caster.crit = 0;
		scene.caster = caster;
		info.power = 200;
		// Base damage is attack minus half the defense, and power 200 doubles it: a base of 10
		// gives 18 to 22.
		int base = caster.attack - target.defense / 2;
		scene.attackUnit(target);
		assertTrue(target.damageTaken >= base * 90 / 100 * 2 && target.damageTaken <= base * 110 / 100 * 2);
		target.damageTaken = 0;
		target.fixedDamage = 7;
		scene.attackUnit(target);
		assertEquals(7, target.damageTaken);
		// Damage reaches hp only through prepareTurn, so hp is checked after it.
		target.prepareTurn();
		assertEquals(target.maxHp - 7, target.hp);
	}

	/** 妖爪 plays three sprites in turn (caster, flight, hit); its damage lands once. */
	@Test
	public void aThreeSpriteSkillHitsOnce() {
		Unit caster = foe(), target = foe();
		caster.crit = 0;
		caster.setTargets(new Unit[] { target });
		GameCanvas.instance.sceneManager.playerUnits = new Unit[0];
		BuffInfo claw = GameCanvas.skillDefs[8]; // 妖爪: caster, flight and hit sprites
		scene.enterStage(claw, caster);
		// The scene runs until its sprite list clears, for at most 500 frames. Each frame,
		// prepareTurn folds pending damage into hp, so a second landing would show as a larger
		// loss.
		for (int i = 0; i < 500 && scene.sprites != null; i++) {
			target.prepareTurn();
			scene.update();
			scene.resolveHits();
		}
		target.prepareTurn();
		int base = caster.attack - target.defense / 2;
		// The loss may not exceed one hit's maximum. With a base of 10 and power 150 that is
		// 10*110/100*150/100 = 16, so two landings would fail here.
		assertTrue(target.maxHp - target.hp <= base * 110 / 100 * claw.power / 100);
		assertTrue(target.hp < target.maxHp);
	}

	/** Enemies take their turns at the heroes' pace: over three turns of the new game's hero, a 妖狼 gets no more. */
	@Test
	public void enemiesFillTheTurnMeterNoFasterThanTheHero() throws Exception {
		// advanceTurnMeter is private and is reached by reflection. A TRUE result counts as a
		// turn, and clearAction is called before the meter ticks on.
		Method tick = SceneManager.class.getDeclaredMethod("advanceTurnMeter", Unit.class);
		tick.setAccessible(true);
		Unit hero = new Unit(new Hero(GameCanvas.heroDefs[0]), 0, 0), wolf = new Unit(new ItemSlot(1, -1, 0), 0, 0, 1);
		int heroTurns = 0, wolfTurns = 0;
		while (heroTurns < 3) {
			if (tick.invoke(GameCanvas.instance.sceneManager, hero) == Boolean.TRUE) {
				heroTurns++;
				hero.clearAction();
			}
			if (tick.invoke(GameCanvas.instance.sceneManager, wolf) == Boolean.TRUE) {
				wolfTurns++;
				wolf.clearAction();
			}
		}
		assertTrue(wolfTurns <= heroTurns);
	}

	@Test
	public void healAddsTheGainAndPercentUpToMaxHpAndSkipsTheDead() {
		Unit ally = foe(), dead = foe();
		info.baseGain = 5;
		info.gainPercent = 10;
		ally.hp = 10;
		scene.applyHeal(ally);
		// A unit with maxHp 200 and hp 10 goes to 10 + 5 + 20 = 35.
		assertEquals(10 + 5 + ally.maxHp / 10, ally.hp);
		ally.hp = ally.maxHp - 1;
		scene.applyHeal(ally);
		assertEquals(ally.maxHp, ally.hp);
		// A unit marked dead gets nothing from applyHeal and stays at 0.
		dead.hp = 0;
		dead.dead = true;
		scene.applyHeal(dead);
		assertEquals(0, dead.hp);
	}

	@Test
	public void aStatusRollLandsUnlessTheUnitIsLockedAndAStunnedUnitCannotAct() {
		Unit open = foe(), locked = foe();
		locked.locked = true;
		info.inflictsStun = 1;
		scene.targets = new Unit[] { open, locked };
		scene.rollStatuses();
		assertTrue(open.isStunned());
		assertFalse(open.canAct());
		// The locked unit is untouched by the roll: its status stays 0 and it can still act.
		assertEquals(0, locked.status);
		assertTrue(locked.canAct());
	}

	@Test
	public void poisonHurtsEachTurnButNeverKillsAndWearsOff() {
		Unit unit = foe();
		unit.setAction((byte) 2, 2);
		unit.hp = 5;
		int turns = unit.statusTurns;
		for (int i = 0; i < turns; i++)
			unit.tickStatus();
		// Over all its turns the poison takes 5 hp down to 1, never to 0, and the status clears
		// when the turns run out.
		assertEquals(1, unit.hp);
		assertEquals(0, unit.status);
	}

	@Test
	public void stealingTakesTheFoesFirstDropOrSaysNothingWasStolen() {
		Unit robbed = foe(), poor = foe();
		Buff herb = GameCanvas.findItem(0);
		robbed.drops.addElement(herb);
		info.steals = 1;
		scene.targets = new Unit[] { robbed };
		scene.collectLoot();
		assertEquals(1, GameCanvas.camp.countItem(herb));
		assertTrue(SceneManager.overlayText.startsWith("获得止血草"));
		// A foe with an empty drops list gives the nothing-stolen message instead.
		scene.targets = new Unit[] { poor };
		scene.collectLoot();
		assertEquals("什么都没有偷到", SceneManager.overlayText);
	}
}
