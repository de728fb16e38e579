/*
 * A title-screen spark: it floats upward, drifting by its type (0..3), and is done after its life
 * runs out. Drawn with GameCanvas.dotImage (a small dot if that is missing).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Spark {
	static final int[] DRIFT = {-1, 0, 1, 0};

	public int type, x, y, life;
	public boolean done;

	public Spark(int type, int x, int y) {
		this.type = type & 3;
		this.x = x;
		this.y = y;
		life = 10 + ErrorLogger.randomInt(0, 10);
	}

	public void advance() {
		x += DRIFT[type];
		y -= 1 + (type >> 1);
		if (--life <= 0) {
			done = true;
		}
	}

	public void draw(Graphics g, int camX, int camY, int ox, int oy) {
		if (done) {
			return;
		}
		int px = x - camX + ox, py = y - camY + oy;
		if (GameCanvas.dotImage != null) {
			g.drawImage(GameCanvas.dotImage, px, py, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(0xFFFFC0);
			g.fillRect(px - 1, py - 1, 2, 2);
		}
	}
}
