/*
 * Opens /res.pak with ResourceLoader and checks that each image name the game asks for resolves,
 * that strip images split into whole cells, and that lookups which miss (by path, prefix,
 * extension or pak) give null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Entry lookup in /res.pak, and the pak images the game loads, sized for their strips. */
public class ResourceLoaderTest {
	@BeforeClass
	public static void setUp() throws Exception {
		// Runs once before any test, so the emulator is set up before the pak decodes images.
		Emulator.init();
	}

	@Test
	public void pakHoldsEveryImageTheGameLoadsWithWholeStripCells() {
		ResourceLoader pak = new ResourceLoader("/res.pak");
		String[] names = { "fanhui", "biao", "biaoti", "yizhuangbei", "bar", "d", "itemback", "systemicon", "shopse", "qiandai", "xiegang_w", "xiegang_r", "xiegang_y", "xiegang_g", "xiaojian", "jingluo", "rolehead_0", "rolehead_1", "rolehead_2", "rolehead_3", "x0", "x1", "e_q", "y", "wq", "a_1", "a_2", "rarefn0", "rarefn1", "rarefn2", "dengji0", "dengji1", "z_0", "z_1", "z_2", "z_3", "head_1", "head_1y", "head_2", "head_2y", "head_3", "head_3y" };
		for (int i = 0; i < names.length; i++) {
			assertNotNull(names[i], pak.loadImage("/" + names[i] + ".png"));
		}
		// strips of w/N cells, and strips of fixed 12x12 cells (zz: 2 marks, jineng: the 6 skill icons)
		String[] strips = { "equipicon", "yao", "wenzi", "num_white", "num_red", "num_yellow", "num_green", "fighticon" };
		// Each count must divide its strip's width: a 270-pixel equipicon with 27 cells gives
		// 10-pixel cells, while a width of 271 would fail.
		int[] cells = { 27, 7, 57, 10, 10, 10, 10, 6 };
		for (int i = 0; i < strips.length; i++) {
			Image img = pak.loadImage("/" + strips[i] + ".png");
			assertEquals(strips[i], 0, img.getWidth() % cells[i]);
		}
		Image zz = pak.loadImage("/zz.png");
		// Whole 12-pixel cells across times whole cells down, so a 24x12 image holds exactly the
		// two marks.
		assertTrue(zz.getWidth() / 12 * (zz.getHeight() / 12) >= 2);
		Image jineng = pak.loadImage("/jineng.png");
		assertTrue(jineng.getWidth() / 12 * (jineng.getHeight() / 12) >= 6);
	}

	@Test
	public void lookupIsByTheExactEntryNameAndAMissingEntryIsNull() {
		ResourceLoader pak = new ResourceLoader("/res.pak");
		assertNotNull(pak.loadData("/y.png"));
		// Names match exactly, leading slash included: a folder prefix or a missing slash finds
		// nothing.
		assertNull(pak.loadData("/action/y.png"));
		assertNull(pak.loadData("y.png"));
		assertNull(pak.loadImage("/nothing.png"));
		assertNull(pak.loadImage("/biaoti.a2"));
	}

	@Test
	public void aMissingPakHoldsNoEntries() {
		assertNull(new ResourceLoader("/nothing.pak").loadData("/y.png"));
	}
}
