package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J1, J2, J29: the start shows the splash, the music prompt, then the title menu with its music. */
public class StartTest {

	@Test
	public void launchReachesTitleMenu() throws Exception {
		GameCanvas g = Play.start();
		assertEquals(1, GameCanvas.gameState);
		Play.press(Play.FIRE); // only the soft keys answer the prompt
		assertEquals(1, GameCanvas.gameState);
		Play.press(Play.LSOFT);
		Play.waitState(2, 10000);
		assertEquals(60, g.musicVolume);
		RecordStore rs = RecordStore.openRecordStore("JianHunSet", false);
		assertEquals(60, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		assertEquals("/mid/fengmian.mid", Play.waitMusic().path);
	}
}
