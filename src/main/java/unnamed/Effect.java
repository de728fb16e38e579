/*
 * Base of everything the canvas keeps in its entity lists (party heroes, NPCs, monsters, trigger
 * areas, the pet). The box (posX, posY, width, height) is in map pixels, top-left; the tile of an
 * entity is that of its box centre and the depth sort uses posY + height. type tells the kinds
 * apart: 0 party hero, 1 NPC that can be talked to, 3 roaming monster, 4 trigger area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Effect {
	/** script id of an NPC; 0 for the player, -20 for temporary entities (the pet) */
	public int id;
	public byte type;
	public int posX, posY;
	public int width = 16, height = 16;
	/** not drawn, not talked to, not touched */
	public boolean hidden;
	/** blocks the party while set; a trigger fires only while set */
	public boolean active = true;
	/** skipped by update and by the visible list */
	public boolean disabled;
	/** removed from the entity list on the next refresh */
	public boolean dead;

	/** Called once a frame while the entity is enabled. */
	public abstract void update();

	/** Draws at posX - camX + ox, posY - camY + oy. */
	public abstract void draw(Graphics g, int camX, int camY, int ox, int oy);

	/** True when the box, widened by a margin for the sprite drawn around it, meets the view. */
	public boolean isVisible(int camX, int camY, int w, int h) {
		return posX + width + 32 > camX && posX - 32 < camX + w && posY + height > camY && posY - 48 < camY + h;
	}
}
