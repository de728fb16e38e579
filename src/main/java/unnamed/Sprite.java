package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One playing animation in battle: a sequence of an Animation drawn at a point that may move by a
 * velocity from ErrorLogger.interpolate. A waiting sprite neither moves nor draws; it is released
 * by BattleScene clearing waiting, and it sets waiting again itself once its sequence has played.
 */
public class Sprite {
	Animation anim;
	int seq;
	int x;
	int y;
	int vx;
	int vy;
	boolean flip;
	/** Movement is velocity / speed per update. */
	int speed = 1;
	public boolean waiting;
	/** Ticks played so far. */
	public int elapsed;
	/** Length of the sequence in ticks. */
	public int total;
	/** The sprite built last: the last slot of an effect's layout, whose end is the effect's hit. */
	static Sprite last;

	public Sprite(Animation anim, int seq, int x, int y, int vx, int vy, boolean flip) {
		this(anim, seq, x, y, vx, vy, flip, false);
	}

	public Sprite(Animation anim, int seq, int x, int y, int vx, int vy, boolean flip, boolean waiting) {
		this.anim = anim;
		this.seq = seq;
		this.x = x;
		this.y = y;
		this.vx = vx;
		this.vy = vy;
		this.flip = flip;
		this.waiting = waiting;
		last = this;
		if (anim != null && anim.sequences != null && seq < anim.sequences.length) {
			this.total = anim.sequences[seq].duration;
		}
	}

	public void setSpeed(int speed) {
		if (speed > 0) {
			this.speed = speed;
		}
	}

	/**
	 * Velocities are subtracted, as interpolate returns from - to. Once elapsed has stepped past
	 * total the sprite marks itself waiting, which hands over to the next sprite.
	 */
	public void update() {
		elapsed++;
		x -= vx / speed;
		y -= vy / speed;
		if (elapsed > total) {
			waiting = true;
		}
	}

	/**
	 * True on the single update at which the effect's last sprite reaches its end: the one hit of
	 * a cast, however many sprites it plays.
	 */
	public boolean isReady() {
		return this == last && elapsed == total;
	}

	public void paint(Graphics g) {
		if (waiting || anim == null || elapsed > total) {
			return;
		}
		anim.draw(g, seq, elapsed, x, y, flip);
	}
}
