/*
 * The static full-screen effect layer drawn over the scene: mode 0 is off, mode 1 rain, mode 2
 * snow. update moves the drops each frame, paint draws them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Effects {
	static final int COUNT = 40;

	public static byte mode;
	static int[] dropX = new int[COUNT], dropY = new int[COUNT];

	public static void setMode(byte m) {
		mode = m;
		for (int i = 0; i < COUNT; i++) {
			dropX[i] = ErrorLogger.randomInt(0, 240);
			dropY[i] = ErrorLogger.randomInt(0, 320);
		}
	}

	public static void update() {
		if (mode == 0) {
			return;
		}
		for (int i = 0; i < COUNT; i++) {
			dropY[i] += mode == 1 ? 12 : 2;
			dropX[i] += mode == 1 ? -2 : ErrorLogger.randomInt(-1, 2);
			if (dropY[i] > 320) {
				dropY[i] -= 320;
				dropX[i] = ErrorLogger.randomInt(0, 240);
			}
		}
	}

	public static void paint(Graphics g) {
		if (mode == 0) {
			return;
		}
		g.setColor(mode == 1 ? 0xA0B0D0 : 0xFFFFFF);
		for (int i = 0; i < COUNT; i++) {
			if (mode == 1) {
				g.drawLine(dropX[i], dropY[i], dropX[i] - 2, dropY[i] + 8);
			} else {
				g.fillRect(dropX[i], dropY[i], 2, 2);
			}
		}
	}
}
