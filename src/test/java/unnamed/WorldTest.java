/*
 * Checks the map world's rules on a fresh copy of map "1" for each test, installed as
 * GameCanvas.map so that the static GameCanvas checks use it. actor builds bare Players by type
 * and position: these tests use type 0 for the hero, 1 for NPCs and 3 for monsters. The tests
 * cover the loaded map's size and blocked border, movement against blocked cells, a monster's
 * chase and its return home, and which NPC the player can talk to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The map world's rules: map load, blocked cells stop the party, monsters chase and touch, talking reach. */
public class WorldTest {
	GameMap map;

	@Before
	public void setUp() throws Exception {
		Emulator.init();
		map = new GameMap(240, 320);
		map.load("1", true);
		// The static reference must point at this test's map before canMove is called.
		GameCanvas.map = map;
	}

	static Player actor(int type, int x, int y) {
		Player p = new Player();
		p.type = (byte) type;
		p.setPosition(x, y);
		return p;
	}

	@Test
	public void theShippedMapLoadsWithItsSizeTilesAndBlockedBorder() {
		// Thirty cells span 480 pixels, so each cell is 16 pixels: cells 0 and 29 are blocked, and
		// cell 30 lies outside the map and is not walkable.
		assertEquals(30, map.columns);
		assertEquals(30, map.mapRows);
		assertEquals(480, map.width);
		assertEquals(480, map.height);
		assertTrue(map.tiles != null);
		assertFalse(map.isWalkable(0, 5));
		assertFalse(map.isWalkable(29, 29));
		assertFalse(map.isWalkable(30, 5));
		assertTrue(map.isWalkable(15, 15));
	}

	@Test
	public void aWalkingHeroIsStoppedByABlockedCellAndPassesWhenItIsCleared() {
		Player hero = actor(0, 100, 100);
		hero.setFacingDir((byte) 3);
		// Facing 3 in move mode 1, one update and move carries the hero from x 100 to 104.
		hero.setMoveMode((byte) 1);
		hero.update();
		assertTrue(GameCanvas.canMove(hero));
		hero.move();
		assertEquals(104, hero.posX);

		// the box (104..120) steps onto column 7 (112..127)
		map.setCell(7, 6, true);
		hero.update();
		assertFalse(GameCanvas.canMove(hero));
		map.setCell(7, 6, false);
		assertTrue(GameCanvas.canMove(hero));

		// flying passes over blocked cells
		map.setCell(7, 6, true);
		// With flying set, the same blocked cell no longer stops the move.
		hero.flying = true;
		hero.update();
		assertTrue(GameCanvas.canMove(hero));
	}

	@Test
	public void aMonsterInRangeChasesUntilItTouchesThenWalksHomeWhenReleased() {
		Player hero = actor(0, 200, 200);
		Player monster = actor(3, 250, 200);
		Player far = actor(3, 300, 300);
		// The monster 50 pixels away is in range but not yet touching; the one at (300, 300) is
		// out of range.
		assertFalse(hero.isInRange(far));
		assertTrue(hero.isInRange(monster));
		assertFalse(hero.collides(monster));

		monster.setTarget(hero);
		// At most 30 updates are allowed for the chase; once touching, the monster's aiState is 0.
		for (int i = 0; i < 30 && !hero.collides(monster); i++) {
			monster.update();
		}
		assertTrue(hero.collides(monster));
		assertEquals(0, monster.aiState);

		// Clearing the target sets aiState 2, and the monster walks back until it reaches state 0
		// at its starting x of 250.
		monster.setTarget(null);
		assertEquals(2, monster.aiState);
		for (int i = 0; i < 40 && monster.aiState == 2; i++) {
			monster.update();
		}
		assertEquals(0, monster.aiState);
		assertEquals(250, monster.posX);
	}

	@Test
	public void onlyAnNpcInFrontOfThePlayerCanBeTalkedTo() {
		Player hero = actor(0, 200, 200);
		Player front = actor(1, 200, 220);
		Player behind = actor(1, 200, 180);
		// Facing 1 points toward larger y, so only the NPC at y 220 can be reached; hiding it
		// makes it unreachable too.
		hero.setFacingDir((byte) 1);
		assertTrue(hero.canTarget(front));
		assertFalse(hero.canTarget(behind));
		front.hidden = true;
		assertFalse(hero.canTarget(front));

		// The NPC at y 180 turns toward the hero at y 200, which is the same direction 1.
		behind.faceToward(hero);
		assertEquals(1, behind.dir);
	}
}
