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
		assertEquals(2, GameCanvas.itemDefs.length);
		assertEquals("剑尘", GameCanvas.findSort2(0).name);
		assertEquals(15, GameCanvas.itemDefs[0].agility);
		assertEquals(10, GameCanvas.itemDefs[0].magic);
		assertEquals(4, GameCanvas.itemDefs[0].attackGrowth);
		assertEquals(1, GameCanvas.findSort2(1).gender);
		assertEquals(2, GameCanvas.itemDefs[0].skillTable[0][2]);

		assertEquals(27, GameCanvas.buffTable.length);
		for (int i = 0; i < GameCanvas.buffTable.length; i++) {
			assertEquals(i, GameCanvas.buffTable[i].id);
		}
		assertEquals("灭", GameCanvas.buffTable[25].name);
		assertEquals(2, GameCanvas.buffTable[1].level);
		assertEquals(50, GameCanvas.buffTable[6].moneyCost);

		assertTrue(GameCanvas.findMap(16).endsBattle);
		assertTrue(GameCanvas.findMap(16).keepsItem);
		assertEquals("灵石", GameCanvas.findMap(101).name);
		assertEquals("恢复100点生命", GameCanvas.findMap(0).text);

		assertEquals(4, GameCanvas.findItemInfo(8).slot);
		assertEquals(0, GameCanvas.findItemInfo(8).setId);
		assertEquals("青云套装之一", GameCanvas.findItemInfo(8).text);
		assertEquals(3, GameCanvas.triggerTable.length);
		assertEquals(5, GameCanvas.triggerTable[2].crit);

		assertEquals(3, GameCanvas.findItemKind(5).kind);
		assertEquals(16, GameCanvas.findGroup(3).agility);
		assertEquals(10, GameCanvas.findGroup(3).magic);
		assertEquals(8, GameCanvas.findGroup(3).skillIds[0][0]);
		assertEquals(50, GameCanvas.findGroup(3).hpThresholds[1]);
		assertEquals(20, GameCanvas.findChapter(4).itemDropIds[0]);
		assertEquals(30, GameCanvas.findChapter(4).equipDropChance[1]);
		assertTrue(GameCanvas.findTaskDef(0).isMaster);
		assertEquals("按*键进出虚空境。", GameCanvas.findTaskDef(2).text);

		assertEquals(5, GameCanvas.equipments.length);
		assertEquals(22, GameCanvas.equipments[4].firstSkillId);
		assertEquals(5, GameCanvas.npcTable.length);
		assertEquals(24, GameCanvas.npcTable[4].learnedSkillId);
		assertEquals(10, GameCanvas.effectTable.length);
		assertEquals("飞升期", GameCanvas.effectTable[9].description);
	}

	@Test
	public void campStacksCountRemoveAndSavePairs() {
		Camp camp = new Camp();
		Buff herb = GameCanvas.findMap(0);
		ItemTemplate sword = GameCanvas.findItemInfo(5);
		assertNull(camp.getItemPairs());
		assertEquals(3, camp.addItem(herb, 3));
		assertEquals(1, camp.addEquip(sword, 1));
		assertEquals(1, camp.getEquipsOfKind(sword.kind).size());
		assertEquals(1, camp.getEntries().size());
		int[] pairs = camp.getItemPairs();
		assertEquals(0, pairs[0]);
		assertEquals(3, pairs[1]);
		assertEquals(5, camp.getEquipPairs()[0]);
		// using the last one removes the stack
		assertEquals(0, camp.addEquip(sword, -1));
		assertEquals(0, camp.countEquip(sword));
		assertNull(camp.getEquipPairs());
		assertNotNull(camp.consumableLists[herb.kind].elementAt(0));
		camp.removeSilver(5);
		assertEquals(0, camp.gold);
	}
}
