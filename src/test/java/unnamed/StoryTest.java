package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J12 cutscene commands, J13 dialogues, J14 choices, J15 tasks, J16 rewards and a member joining:
 * the opening of 1.s and the elder's task (elder.s), one game played in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	static GameCanvas game;

	@Test
	public void a_theOpeningPlaysSlideTypedPagePortraitAndBox() throws Exception {
		game = Play.title();
		Play.press(Play.FIRE);
		Play.waitState(10, 15000); // op96 slide picture
		assertNotNull(game.slideImage);
		// the corner mark is drawn below the picture's clip, at the bottom right
		Image corner = game.cornerImage, mark = Image.createImage(8, 8), shot = Image.createImage(240, 320);
		Graphics g = mark.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 8, 8);
		game.cornerImage = mark;
		game.drawSlide(shot.getGraphics());
		game.cornerImage = corner;
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 240 - 5 - 4, 320 - 5 - 4, 1, 1);
		assertEquals(0xff0000, pixel[0] & 0xffffff);
		Play.press(Play.RSOFT);
		Play.waitState(22, 3000); // op136 typed page, runs by itself
		assertEquals("skip", game.noticeScript); // op95 notice: R-soft would skip the opening
		Play.waitState(7, 30000); // op46 portrait talk
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		Play.waitState(9, 3000); // op65 dialogue box
		Play.press(Play.FIRE);
		Play.waitState(5, 3000);
		assertEquals(1, PlayerData.getVar("intro"));
		assertEquals(null, game.noticeScript);
	}

	@Test
	public void b_theElderOffersATaskThroughAChoice() throws Exception {
		Play.walk(Play.LEFT, 160);
		Play.walk(Play.UP, 180); // just under the elder (160,160)
		Play.press(Play.FIRE);
		Play.idle(8000);
		assertEquals(13, GameCanvas.gameState); // 帮村长除掉山贼吗？ 愿意 / 不愿意
		Play.press(Play.FIRE);
		assertEquals(0, PlayerData.getVar("lastchoice"));
		Play.waitState(12, 3000); // 接受任务 / 拒绝任务
		Play.press(Play.FIRE);
		Play.idle(8000);
		assertEquals(5, GameCanvas.gameState);
		assertEquals(1, GameCanvas.npcList.size());
		assertEquals(1, game.getTaskState(0));

		// '7' shows the current task
		Play.press('7');
		Play.waitState(9, 2000);
		Play.press(Play.FIRE);
		Play.waitState(5, 2000);
	}

	@Test
	public void c_theTaskDoneTheElderRewardsAndAMemberJoins() throws Exception {
		PlayerData.setVar("bandit", 1); // bandit.s sets it after the won battle
		Play.press(Play.FIRE);
		Play.idle(15000);
		assertEquals(2, game.getTaskState(0));
		assertEquals(500, GameCanvas.camp.gold);
		assertEquals(3, game.getItemCount(0));
		assertEquals(2, GameCanvas.heroes.size());

		// the new member follows the leader's trail
		Hero follower = (Hero) GameCanvas.heroes.elementAt(1);
		Play.walk(Play.DOWN, 240); // not near the monster roaming at 96,320
		assertEquals(game.player.posX, follower.posX);
		assertTrue(follower.posY < game.player.posY && follower.posY > 176);
	}

	@Test
	public void d_aBoxWithTheKey0PromptIgnoresOkAndClosesOn0() throws Exception {
		game.showMessageFull("按0键继续", (byte) 0, (byte) 0, true);
		Play.waitState(9, 2000);
		Play.press(Play.FIRE);
		Play.press(Play.RSOFT);
		assertEquals(9, GameCanvas.gameState);
		Play.press('0');
		Play.waitState(5, 2000);
	}

	/** A box of layout 2 (op 127's gains) is ten characters wide, centred, with its text inside. */
	@Test
	public void e_aNarrowBoxKeepsItsTextInsideItsFrame() throws Exception {
		game.showMessageFull("剑尘\n生命上限 + 20", (byte) 0, (byte) 2, false);
		Play.waitState(9, 2000);
		Image shot = Image.createImage(240, 320);
		Graphics g = shot.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 240, 320);
		game.paintTextPanel(g);
		int left = (240 - Dialog.bigFont.charWidth() * 10) / 2 - 2;
		int[] strip = new int[left * 320];
		shot.getRGB(strip, 0, left, 0, 0, left, 320);
		for (int i = 0; i < strip.length; i++)
			assertEquals(0x123456, strip[i] & 0xffffff);
		Play.press(Play.FIRE);
		Play.waitState(5, 2000);
	}
}
