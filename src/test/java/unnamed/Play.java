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
		if (GameCanvas.gameState != 2) // already there after a lost battle
			press(RSOFT);
		waitState(2, 10000);
		return game;
	}

	/**
	 * Title → 开始游戏, then passes the opening (slide: R-soft, portrait and dialogue boxes: OK,
	 * typed pages run by themselves) until the party stands in the field (state 5) and no script
	 * runs or waits (script state 0 or 3).
	 */
	public static GameCanvas newGame() throws Exception {
		title();
		press(FIRE);
		long end = System.currentTimeMillis() + 40000;
		while (GameCanvas.gameState != 5 || (game.getState() != 0 && game.getState() != 3)) {
			assertTrue("new game stuck in gameState " + GameCanvas.gameState, System.currentTimeMillis() < end);
			if (GameCanvas.gameState == 10)
				press(RSOFT);
			else if (GameCanvas.gameState == 7 || GameCanvas.gameState == 9)
				press(FIRE);
			else
				sleep(100);
		}
		return game;
	}

	/**
	 * Answers portrait talk (7) and boxes (9) with OK until the field (5) with no script running,
	 * or until a screen that wants other keys (choice 13, task 12, 8, 10, 20, 21, 37 ...); a
	 * purchase (31) answers by itself.
	 */
	public static void idle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String passing = "4 5 6 7 9 11 22 31 ";
		while (GameCanvas.gameState == 5 ? game.getState() == 1 || game.getState() == 2
				: passing.indexOf(GameCanvas.gameState + " ") >= 0) {
			assertTrue("gameState " + GameCanvas.gameState + ", script " + game.getState(), System.currentTimeMillis() < end);
			if (GameCanvas.gameState == 7 || GameCanvas.gameState == 9)
				press(FIRE);
			else
				Thread.sleep(50);
		}
	}

	/**
	 * Holds an arrow key until the player's x (LEFT/RIGHT) or y (UP/DOWN) passes to, or it has not
	 * moved for six frames (counted by the game's frame counter, so a slow machine does not stop it early).
	 */
	public static void walk(int key, int to) throws Exception {
		Player p = game.player;
		boolean across = key == LEFT || key == RIGHT, back = key == LEFT || key == UP;
		game.keyPressed(key);
		int last = -1, moved = ErrorLogger.frameCounter;
		for (int i = 0; i < 1000 && ErrorLogger.frameCounter - moved < 6; i++) {
			int v = across ? p.posX : p.posY;
			if (back ? v <= to : v >= to)
				break;
			if (v != last)
				moved = ErrorLogger.frameCounter;
			last = v;
			Thread.sleep(30);
		}
		game.keyReleased(key);
		Thread.sleep(150);
	}

	/** A short press: down, two frames, up, two frames. */
	public static void press(int key) throws Exception {
		game.keyPressed(key);
		frames(2, 150);
		game.keyReleased(key);
		frames(2, 100);
	}

	/** Sleeps ms, then until the game has run n more frames since the call (two seconds at most). */
	static void frames(int n, long ms) throws Exception {
		int end = ErrorLogger.frameCounter + n;
		Thread.sleep(ms);
		for (int i = 0; i < 100 && ErrorLogger.frameCounter - end < 0; i++)
			Thread.sleep(20);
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

	/**
	 * Waits until the game has made its music player. The device takes a while to open its
	 * synthesizer, and the frame thread waits for it; keys pressed meanwhile would overwrite each other.
	 */
	public static MusicPlayer waitMusic() throws Exception {
		for (int i = 0; i < 150 && game.midiPlayer == null; i++)
			Thread.sleep(20);
		Thread.sleep(100);
		return game.midiPlayer;
	}

	public static void sleep(long ms) throws Exception {
		Thread.sleep(ms);
	}
}
