package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the panel's numbers rest on: growth at the level cap (Hero) and the worn sets' count (CharacterPanel). */
public class HeroRulesTest {
	@BeforeClass
	public static void load() throws Exception {
		Emulator.init();
		new GameCanvas().loadConfigs();
		GameCanvas.camp = new Camp();
	}

	@Test
	public void aLevelGainedAtTheCapOf99AddsNoGrowth() {
		Hero hero = new Hero(GameCanvas.heroDefs[0]);
		hero.setLevel(99);
		int maxHp = hero.maxHp, attack = hero.attack;
		hero.gainLevels(1, false);
		assertEquals(99, hero.level);
		assertEquals(maxHp, hero.maxHp);
		assertEquals(attack, hero.attack);
	}

	/** Three single pieces of other sets come first; the two pieces of the fourth still count. */
	@Test
	public void aSetIsCountedBehindThreeOtherSets() {
		Attributes twoPieces = new Attributes();
		twoPieces.setId = 4;
		twoPieces.count = 2;
		twoPieces.hp = 50;
		GameCanvas.setBonuses = new Attributes[] { twoPieces };
		ItemTemplate[] worn = new ItemTemplate[5];
		for (int i = 0; i < worn.length; i++) {
			worn[i] = new ItemTemplate();
			worn[i].setId = (byte) (i < 3 ? i + 1 : 4);
		}
		assertEquals(50, new CharacterPanel().countSetBonuses(worn)[0]);
	}
}
