package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J1, J2: the start shows the splash, the music prompt, then the title menu. */
public class StartTest {

	@Test
	public void launchReachesTitleMenu() throws Exception {
		Play.start();
		assertEquals(1, GameCanvas.gameState);
		Play.press(Play.RSOFT);
		Play.waitState(2, 10000);
	}
}
