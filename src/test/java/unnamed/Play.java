/*
 * Test helper: starts the real game (DoMidlet, GameCanvas and its frame thread) in MicroEmulator
 * without a window, at 240x320 with an in-memory record store, and plays it by phone keys.
 * Each test class runs in its own JVM (surefire reuseForks=false), so each starts a new game.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

public class Play {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
	public static final int STAR = '*', HASH = '#';

	public static GameCanvas game;

	/** Starts the MIDlet and waits for the music prompt (state 1). */
	public static GameCanvas start() throws Exception {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
							"--appclassloader", "system", "com.game5a.client.DoMidlet" });
				}
			}).start();
			for (int i = 0; i < 300 && GameCanvas.instance == null; i++)
				Thread.sleep(50);
			game = GameCanvas.instance;
			waitState(1, 15000);
		}
		return game;
	}

	/** Starts the game and answers the music prompt with "off", to the title menu (state 2). */
	public static GameCanvas title() throws Exception {
		start();
		press(RSOFT);
		waitState(2, 10000);
		return game;
	}

	/** A short press: down, two frames, up. */
	public static void press(int key) throws Exception {
		game.keyPressed(key);
		Thread.sleep(150);
		game.keyReleased(key);
		Thread.sleep(100);
	}

	/** Presses key n times. */
	public static void press(int key, int n) throws Exception {
		for (int i = 0; i < n; i++)
			press(key);
	}

	/** Holds key for ms milliseconds. */
	public static void hold(int key, long ms) throws Exception {
		game.keyPressed(key);
		Thread.sleep(ms);
		game.keyReleased(key);
		Thread.sleep(100);
	}

	/** Waits until gameState is state; fails after ms milliseconds. */
	public static void waitState(int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (GameCanvas.gameState != state) {
			assertTrue("gameState " + GameCanvas.gameState + ", waited for " + state, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static void sleep(long ms) throws Exception {
		Thread.sleep(ms);
	}
}
