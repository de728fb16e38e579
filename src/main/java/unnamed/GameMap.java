/*
 * Tile map: a back layer drawn under the entities, a front layer drawn over them, and a grid of
 * blocked cells. Loaded from /map/<name>.map (big-endian, DataOutputStream):
 *   short columns, short rows, short tileWidth, short tileHeight, UTF tile set name,
 *   then columns * rows bytes each of the back layer, the front layer and the blocked grid.
 * Cells are stored row by row (index row * columns + col). A layer byte n > 0 draws tile n - 1 of
 * /map/<tile set>.png (tiles left to right, then top to bottom); 0 draws nothing. A blocked byte
 * other than 0 makes the cell unwalkable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap {
	public String name;
	/** size in pixels */
	public int width, height;
	public int tileWidth = 16, tileHeight = 16;
	public int columns, mapRows;
	public byte[] back, front, blocked;
	public Image tiles;
	int viewW, viewH, viewX, viewY;

	public GameMap(int viewW, int viewH) {
		this.viewW = viewW;
		this.viewH = viewH;
	}

	/** Reads /map/name.map; unless reload is set, a map that is already loaded is kept. */
	public void load(String mapName, boolean reload) {
		if (!reload && mapName.equals(name)) {
			return;
		}
		try {
			InputStream in = GameMap.class.getResourceAsStream("/map/" + mapName + ".map");
			if (in == null) {
				throw new Exception("No Such Map: " + mapName);
			}
			DataInputStream dis = new DataInputStream(in);
			columns = dis.readShort();
			mapRows = dis.readShort();
			tileWidth = dis.readShort();
			tileHeight = dis.readShort();
			String tileSet = dis.readUTF();
			back = new byte[columns * mapRows];
			front = new byte[back.length];
			blocked = new byte[back.length];
			dis.readFully(back);
			dis.readFully(front);
			dis.readFully(blocked);
			dis.close();
			width = columns * tileWidth;
			height = mapRows * tileHeight;
			name = mapName;
			tiles = Image.createImage(GameMap.class.getResourceAsStream("/map/" + tileSet + ".png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setView(int camX, int camY) {
		viewX = camX;
		viewY = camY;
	}

	public boolean isWalkable(int col, int row) {
		return col >= 0 && row >= 0 && col < columns && row < mapRows && blocked[row * columns + col] == 0;
	}

	public void setCell(int col, int row, boolean block) {
		if (col >= 0 && row >= 0 && col < columns && row < mapRows) {
			blocked[row * columns + col] = (byte) (block ? 1 : 0);
		}
	}

	/** Clears the view to black, then draws the ground tiles. */
	public void drawBackLayer(Graphics g, int ox, int oy) {
		g.setColor(0);
		g.fillRect(ox, oy, viewW, viewH);
		drawLayer(g, back, ox, oy);
	}

	public void drawFrontLayer(Graphics g, int ox, int oy) {
		drawLayer(g, front, ox, oy);
	}

	void drawLayer(Graphics g, byte[] layer, int ox, int oy) {
		if (layer == null || tiles == null) {
			return;
		}
		int perRow = tiles.getWidth() / tileWidth;
		int c0 = Math.max(0, viewX / tileWidth), r0 = Math.max(0, viewY / tileHeight);
		int c1 = Math.min(columns - 1, (viewX + viewW) / tileWidth);
		int r1 = Math.min(mapRows - 1, (viewY + viewH) / tileHeight);
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int t = (layer[r * columns + c] & 0xFF) - 1;
				if (t >= 0) {
					g.drawRegion(tiles, t % perRow * tileWidth, t / perRow * tileHeight, tileWidth, tileHeight, 0,
							ox + c * tileWidth - viewX, oy + r * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
