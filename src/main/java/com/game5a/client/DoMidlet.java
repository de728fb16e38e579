package com.game5a.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: the game's start. startApp makes the canvas (its constructor sets
 * GameCanvas.instance), shows it and starts its frame thread, which runs while running is set.
 */
public class DoMidlet extends MIDlet {
	public static DoMidlet instance;
	public boolean running;

	public DoMidlet() {
		instance = this;
	}

	protected void startApp() {
		if (GameCanvas.instance == null) {
			Display.getDisplay(this).setCurrent(new GameCanvas());
			running = true;
			GameCanvas.instance.startThread();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/** An application property of the jad or manifest ("Tj1Url" ... "Tj4Url"). */
	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}

	/** Asks the phone to open a link (platformRequest). */
	public static void openUrl(String url) {
		try {
			instance.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
