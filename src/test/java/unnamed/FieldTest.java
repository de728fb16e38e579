package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J3 new game, J10 field walking, J11 NPC talk and tile scripts: one game, played in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

	@Test
	public void a_newGameRunsTheStartScriptIntoTheVillage() throws Exception {
		GameCanvas game = Play.title();
		Play.press(Play.FIRE);
		Play.waitState(10, 15000); // the opening's slide
		Play.press(Play.RSOFT);
		Play.waitState(22, 3000);
		Play.press(Play.RSOFT); // the notice (op95): skips the rest of the opening
		Play.waitState(5, 15000);
		Play.idle(5000);
		assertEquals(5, GameCanvas.gameState);
		assertEquals("村庄", game.currentScript);
		assertEquals(1, GameCanvas.heroes.size());
		assertEquals(0, GameCanvas.npcList.size());
		assertEquals(240, game.player.posX);
		assertEquals(400, game.player.posY);
		assertEquals(1, PlayerData.getVar("intro"));
	}

	@Test
	public void b_arrowsWalkTheHeroTheCameraFollowsAndTheBorderBlocks() throws Exception {
		GameCanvas game = Play.game;
		int camY = GameCanvas.cameraY;
		Play.walk(Play.UP, 200);
		assertEquals(240, game.player.posX);
		assertTrue(game.player.posY <= 200);
		assertEquals(0, game.player.dir);
		assertTrue("camera follows", GameCanvas.cameraY < camY);
		// released: the hero stands still
		int y = game.player.posY;
		Play.sleep(300);
		assertEquals(y, game.player.posY);
		// the map's border column 0 is blocked: the hero stops at x 16 (the monster roams far below)
		Play.walk(Play.LEFT, 0);
		assertEquals(16, game.player.posX);
		assertEquals(2, game.player.dir);
	}

	@Test
	public void c_okInFrontOfAnNpcRunsItsTalkScript() throws Exception {
		GameCanvas game = Play.game;
		Play.walk(Play.RIGHT, 160);
		Play.walk(Play.UP, 180); // just under the elder (160,160)
		assertTrue(game.player.posY <= 180);
		Play.press(Play.FIRE);
		Play.waitState(7, 3000); // elder.s: the portrait talk
		Play.idle(5000);
		assertEquals(13, GameCanvas.gameState); // its choice: 不愿意
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.idle(10000);
		assertEquals(1, PlayerData.getVar("lastchoice"));
		// facing away nothing is in reach: OK does nothing
		Play.press(Play.DOWN);
		Play.press(Play.FIRE);
		Play.sleep(300);
		assertEquals(5, GameCanvas.gameState);
	}

	@Test
	public void d_steppingOntoAScriptedCellRunsItsScript() throws Exception {
		GameCanvas game = Play.game;
		int col = (game.player.posX + 8) / 16, row = (game.player.posY + 8) / 16 + 2;
		game.setCellScript(col, row, "t_box");
		Play.walk(Play.DOWN, row * 16);
		Play.waitState(9, 3000); // t_box.s: a dialogue box
		Play.idle(5000);
		assertEquals(row, (game.player.posY + 8) / 16);
	}
}
