/*
 * Loads every data table once through loadConfigs on the emulated device and checks fields from
 * each table. It then runs a new Camp through one ordered sequence of adds, counts, pair arrays
 * and removals. Each Camp step relies on the stock that the step before it left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game's twelve tables, read by the canvas loaders (loadConfigs), and the Camp stock rules. */
public class DataTablesTest {

	@BeforeClass
	public static void load() throws Exception {
		Emulator.init();
		new GameCanvas().loadConfigs();
	}

	@Test
	public void loadConfigsFillsEveryTableWithAlignedRows() {
		// each check reads a field near the end of a row, so a layout slip shows up
		assertEquals(2, GameCanvas.heroDefs.length);
		assertEquals("剑尘", GameCanvas.findHeroDef(0).name);
		assertEquals(15, GameCanvas.heroDefs[0].agility);
		assertEquals(10, GameCanvas.heroDefs[0].magic);
		assertEquals(4, GameCanvas.heroDefs[0].attackGrowth);
		assertEquals(1, GameCanvas.findHeroDef(1).gender);
		assertEquals(2, GameCanvas.heroDefs[0].skillTable[0][2]);

		assertEquals(27, GameCanvas.skillDefs.length);
		for (int i = 0; i < GameCanvas.skillDefs.length; i++) {
			// Skill ids equal their array positions, which is what lets other tests index
			// skillDefs[8] directly.
			assertEquals(i, GameCanvas.skillDefs[i].id);
		}
		assertEquals("灭", GameCanvas.skillDefs[25].name);
		assertEquals(2, GameCanvas.skillDefs[1].level);
		assertEquals(50, GameCanvas.skillDefs[6].moneyCost);

		assertTrue(GameCanvas.findItem(16).endsBattle);
		assertTrue(GameCanvas.findItem(16).keepsItem);
		assertEquals("灵石", GameCanvas.findItem(101).name);
		assertEquals("恢复100点生命", GameCanvas.findItem(0).text);

		assertEquals(4, GameCanvas.findEquip(8).slot);
		assertEquals(0, GameCanvas.findEquip(8).setId);
		assertEquals("青云套装之一", GameCanvas.findEquip(8).text);
		assertEquals(3, GameCanvas.setBonuses.length);
		assertEquals(5, GameCanvas.setBonuses[2].crit);

		assertEquals(3, GameCanvas.findNpcKind(5).kind);
		assertEquals(16, GameCanvas.findEnemyDef(3).agility);
		assertEquals(10, GameCanvas.findEnemyDef(3).magic);
		assertEquals(8, GameCanvas.findEnemyDef(3).skillIds[0][0]);
		assertEquals(50, GameCanvas.findEnemyDef(3).hpThresholds[1]);
		assertEquals(20, GameCanvas.findDropTable(4).itemDropIds[0]);
		assertEquals(30, GameCanvas.findDropTable(4).equipDropChance[1]);
		assertTrue(GameCanvas.findTaskDef(0).isMaster);
		assertEquals("按*键进出虚空境。", GameCanvas.findTaskDef(2).text);

		assertEquals(5, GameCanvas.shenqiDefs.length);
		assertEquals(22, GameCanvas.shenqiDefs[4].firstSkillId);
		assertEquals(5, GameCanvas.spiritDefs.length);
		assertEquals(24, GameCanvas.spiritDefs[4].learnedSkillId);
		assertEquals(10, GameCanvas.xiuweiDefs.length);
		assertEquals("飞升期", GameCanvas.xiuweiDefs[9].description);
	}

	@Test
	public void campStacksCountRemoveAndSavePairs() {
		Camp camp = new Camp();
		Buff herb = GameCanvas.findItem(0);
		ItemTemplate sword = GameCanvas.findEquip(5);
		// An empty Camp reports null pairs, not an empty array.
		assertNull(camp.getItemPairs());
		// addItem returns the count now held, 3 here.
		assertEquals(3, camp.addItem(herb, 3));
		assertEquals(1, camp.addEquip(sword, 1));
		assertEquals(1, camp.getEquipsOfKind(sword.kind).size());
		assertEquals(1, camp.getEntries().size());
		// Pairs run as id then count: the herb gives [0, 3].
		int[] pairs = camp.getItemPairs();
		assertEquals(0, pairs[0]);
		assertEquals(3, pairs[1]);
		assertEquals(5, camp.getEquipPairs()[0]);
		// using the last one removes the stack
		assertEquals(0, camp.addEquip(sword, -1));
		assertEquals(0, camp.countEquip(sword));
		assertNull(camp.getEquipPairs());
		// The herb's stack stays in its list after the equipment stack is removed.
		assertNotNull(camp.consumableLists[herb.kind].elementAt(0));
		// Taking 5 silver from an empty purse leaves gold at 0.
		camp.removeSilver(5);
		assertEquals(0, camp.gold);
	}
}
