/*
 * A character on the map: NPC, roaming monster, trigger area, the pet, and the superclass of Hero.
 * It plays its Animation (sequence animMode * 4 + dir; mode 0 idle and 1 walk loop, other modes
 * play once and fall back to idle), walks by a step per frame, and carries what the canvas needs
 * for talking (canTarget, talkTo, faceToward, scriptName), touching (collides, isInRange,
 * setTarget: a monster chases its target and walks home when it loses it), trigger areas
 * (isTriggeredBy) and scripted moves (setMove, setSpeed, setRange, setOffset, linkTo).
 * The party hero (type 0) only turns its walk mode into a step; the canvas moves it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Player extends Effect {
	/** x and y steps of directions u d l r ru rd ld lu */
	static final int[] DX = {0, 0, -1, 1, 1, 1, -1, -1};
	static final int[] DY = {-1, 1, 0, 0, -1, 1, 1, -1};
	/** how far (centre to centre, per axis) a monster notices the player */
	static final int CHASE_RANGE = 64;
	/** how far an NPC may stray from the player before it is sent home */
	static final int NEAR_RANGE = 160;
	/** how far in front of the player an NPC can be talked to */
	static final int REACH = 12;

	// ---- animation ----
	public Animation actionSet;
	public Animation.Seq anim;
	public Animation.Frame frame;
	public byte animMode;
	public byte dir = 1;
	public boolean canChangeMode = true;
	public int frameIndex, frameDuration, frameOffset, frameTime;
	/** 0 loops for ever, n > 0 plays n times then advanceAnim, < 0 loops modes 0/1 only */
	public int loopCount = -1;
	public int loopsDone;
	public boolean flipped;
	public int spriteId, iconId;
	/** false while the sprite is being swapped */
	public boolean ready;

	// ---- movement ----
	public int stepX, stepY, speedX, speedY;
	/** pixels a frame when walking */
	public int speed = 4;
	/** false: only the map bounds stop it */
	public boolean solid = true;
	public boolean flying;
	public boolean walking;
	public boolean skipTrail;
	/** a follower's read slot in the canvas trail */
	public int index;
	public int homeX, homeY;

	// ---- behaviour ----
	/** 0 free (idle or chasing), 2 walking home or following a leader */
	public int aiState;
	/** 0 free, 1 running a scripted action, 2 roaming (patrol or link) */
	public int waitState;
	public boolean busy;
	public Player target;
	/** the NPC the player talks to */
	public Player partner;
	public Player leader;
	public int offsetX, offsetY, spacing;
	public int rangeDir = -1, rangeSpeed, range;
	public int moveTimer;
	public String scriptName;
	public int count;
	public boolean deleted;
	public boolean acknowledged;

	public Player() {
		init();
	}

	/** An NPC of the given kind (npc.tbd row): npcKind gives its type, animationName and imageNames its sprite. */
	public Player(int npcId, ItemData npcKind, int x, int y, byte dir) {
		init();
		id = npcId;
		type = npcKind.kind;
		setSprite(npcKind.animationName, npcKind.imageNames);
		setPosition(x, y);
		setFacingDir(dir);
		ready = true;
	}

	public void init() {
		animMode = 0;
		canChangeMode = true;
		frameIndex = 0;
		frameTime = 0;
		loopCount = -1;
		loopsDone = 0;
		aiState = 0;
		waitState = 0;
		index = 0;
	}

	// ======================== animation ========================

	/** Loads /action/a2Name.a2 with the images /action/imageName.png; an empty name means no sprite. */
	public void setSprite(String a2Name, String[] imageNames) {
		actionSet = null;
		anim = null;
		frame = null;
		if (a2Name != null && a2Name.length() > 0) {
			String[] paths = new String[imageNames == null ? 0 : imageNames.length];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = "/action/" + imageNames[i] + ".png";
			}
			actionSet = Animation.load("/action/" + a2Name + ".a2", paths);
		}
		frameIndex = 0;
		frameTime = 0;
		loadFrame();
	}

	public void beginEdit() {
		ready = false;
	}

	public void endEdit() {
		ready = true;
	}

	/** Starts the given mode, played loops times (see loopCount); advanceAnim loads its first frame. */
	public void setStartState(int mode, int loops) {
		animMode = (byte) mode;
		loopCount = loops;
		canChangeMode = mode == 0 || mode == 1;
		frameIndex = 0;
	}

	/** After a one-shot sequence has ended the actor returns to idle; the first frame is loaded. */
	public void advanceAnim() {
		if (anim != null && frameIndex >= anim.count) {
			animMode = 0;
			canChangeMode = true;
			loopCount = -1;
		}
		frameIndex = 0;
		frameTime = 0;
		loopsDone = 0;
		loadFrame();
	}

	public boolean setMoveMode(byte mode) {
		if (animMode == mode || !canChangeMode) {
			return false;
		}
		animMode = mode;
		frameIndex = 0;
		frameTime = 0;
		canChangeMode = mode == 0 || mode == 1;
		loopCount = -1;
		loadFrame();
		return true;
	}

	/** Negative directions are ignored. */
	public void setFacingDir(byte direction) {
		if (direction < 0) {
			return;
		}
		dir = direction;
		loadFrame();
	}

	public void loadFrame() {
		if (actionSet == null) {
			return;
		}
		// diagonals show the side view of their horizontal part
		int d = dir < 4 ? dir : (dir == 4 || dir == 5 ? 3 : 2);
		int seq = (animMode << 2) + d;
		if (seq >= actionSet.sequences.length) {
			seq = d;
		}
		anim = actionSet.sequences[seq];
		if (frameIndex >= anim.count) {
			return;
		}
		frame = actionSet.sprites[anim.frameIds[frameIndex]];
		frameDuration = anim.durations[frameIndex];
		frameOffset = flipped ? -anim.offsets[frameIndex] : anim.offsets[frameIndex];
	}

	/**
	 * 推进下一帧。到达末帧后：
	 * <ul>
	 *   <li>{@code loopCount == 0}: 无限循环 —— 回到首帧</li>
	 *   <li>{@code loopCount > 0}: 循环指定次数后推进动画</li>
	 *   <li>{@code loopCount < 0}: 模式 0/1 回到首帧</li>
	 * </ul>
	 */
	public void advanceFrame() {
		// Only moves frameIndex and loop counters; stepAnimation loads the frame.
		frameIndex++;
		if (frameIndex >= anim.count) {
			if (loopCount == 0) {
				// 无限循环
				frameIndex = 0;
			} else if (loopCount > 0) {
				// 指定次数循环
				loopsDone++;
				if (loopsDone < loopCount) {
					frameIndex = 0;
				} else {
					// With loopCount 2 the frames play twice; the second time loopsDone reaches 2
					// and advanceAnim takes over.
					advanceAnim();
				}
			} else if (animMode == 0x00 || animMode == 0x01) {
				// For other modes with a negative loopCount frameIndex stays at anim.count, which
				// stepAnimation treats as finished and hands to advanceAnim.
				frameIndex = 0;
			}
		}
	}

	/**
	 * 帧序号越界时推进动画，否则加载当前帧。
	 */
	public void stepAnimation() {
		if (frameIndex >= anim.count) {
			advanceAnim();
		} else {
			loadFrame();
		}
	}

	// ======================== per frame ========================

	public void update() {
		if (anim != null && ++frameTime >= frameDuration) {
			frameTime = 0;
			advanceFrame();
			stepAnimation();
		}
		if (type == 0) {
			// the party hero: the canvas applies the step after its own checks
			solid = !flying;
			if (animMode == 1) {
				stepX = DX[dir] * speed;
				stepY = DY[dir] * speed;
			} else {
				stepX = 0;
				stepY = 0;
			}
			speedX = stepX;
			speedY = stepY;
			walking = stepX != 0 || stepY != 0;
			return;
		}
		act();
	}

	/** NPC behaviour: a timed scripted action, then chasing, going home, following or patrolling. */
	void act() {
		if (moveTimer > 0 && --moveTimer == 0) {
			canChangeMode = true;
			setMoveMode((byte) 0);
			waitState = 0;
			busy = false;
		}
		boolean moved;
		if (target != null) {
			moved = walkToward(target.posX, target.posY, 2);
		} else if (aiState == 2 && leader == null) {
			moved = walkToward(homeX, homeY, 2);
			if (!moved) {
				aiState = 0;
			}
		} else if (leader != null) {
			moved = walkToward(leader.posX + offsetX, leader.posY + offsetY, spacing > 0 ? spacing : leader.speed);
		} else if (rangeDir >= 0) {
			// patrol: walk along rangeDir, turn round at range pixels from home
			int dx = posX - homeX, dy = posY - homeY;
			if (dx * DX[rangeDir] + dy * DY[rangeDir] >= range) {
				rangeDir = opposite(rangeDir);
			}
			moved = walkToward(posX + DX[rangeDir] * rangeSpeed, posY + DY[rangeDir] * rangeSpeed, rangeSpeed);
			if (!moved) {
				rangeDir = opposite(rangeDir);
			}
		} else if (animMode == 1 && moveTimer > 0) {
			moved = step(DX[dir] * speed, DY[dir] * speed);
		} else {
			moved = false;
		}
		if (moveTimer == 0 && (target != null || aiState == 2 || leader != null || rangeDir >= 0)) {
			canChangeMode = true;
			setMoveMode(moved ? (byte) 1 : (byte) 0);
		}
		speedX = moved ? stepX : 0;
		speedY = moved ? stepY : 0;
		walking = moved;
	}

	static byte opposite(int d) {
		return (byte) (d < 4 ? d ^ 1 : (d + 2) % 4 + 4);
	}

	/** One step of at most sp pixels per axis toward (x, y); faces the larger axis. False when there. */
	boolean walkToward(int x, int y, int sp) {
		int dx = clamp(x - posX, sp);
		int dy = clamp(y - posY, sp);
		if (dx == 0 && dy == 0) {
			return false;
		}
		if (Math.abs(x - posX) >= Math.abs(y - posY)) {
			setFacingDir(dx < 0 ? (byte) 2 : (byte) 3);
		} else {
			setFacingDir(dy < 0 ? (byte) 0 : (byte) 1);
		}
		// each axis on its own, so a wall in one direction still lets it slide along the other
		boolean moved = step(dx, 0);
		return step(0, dy) || moved;
	}

	static int clamp(int v, int max) {
		return v > max ? max : (v < -max ? -max : v);
	}

	/** Moves by (dx, dy) if the canvas allows it. */
	boolean step(int dx, int dy) {
		if ((dx != 0 || dy != 0) && GameCanvas.canMoveBy(this, dx, dy)) {
			stepX = dx;
			stepY = dy;
			move();
			return true;
		}
		return false;
	}

	public void draw(Graphics g, int camX, int camY, int ox, int oy) {
		if (hidden || frame == null) {
			return;
		}
		// frames are anchored at the centre of the box's bottom edge
		frame.draw(g, posX - camX + ox + (width >> 1) + frameOffset, posY - camY + oy + height, flipped);
	}

	// ======================== movement ========================

	/** Places the actor and makes the place its home. */
	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
		resetPos();
	}

	/** Makes the current place home and stops any pending step and trail. */
	public void resetPos() {
		homeX = posX;
		homeY = posY;
		stepX = stepY = speedX = speedY = 0;
		index = 0;
	}

	/** Back home: the chase or follow ends. */
	public void resetPosition() {
		posX = homeX;
		posY = homeY;
		target = null;
		aiState = 0;
		stopMoving();
	}

	public void moveBy(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	public void move() {
		posX += stepX;
		posY += stepY;
	}

	public void stopMoving() {
		canChangeMode = true;
		setMoveMode((byte) 0);
		stepX = stepY = speedX = speedY = 0;
		walking = false;
	}

	/** Starts animation mode action; with force a one-shot in progress is cut off. duration > 0 frames ends it. */
	public void setMove(byte action, boolean force, int duration) {
		if (force) {
			canChangeMode = true;
		}
		setMoveMode(action);
		moveTimer = duration;
		waitState = duration > 0 ? 1 : 0;
		busy = duration > 0;
	}

	/** Walking direction and speed for scripted walks. */
	public void setSpeed(byte direction, int sp) {
		setFacingDir(direction);
		speed = sp;
	}

	/** Patrols along direction at sp pixels a frame, up to r pixels from home; a negative direction stops it. */
	public void setRange(int direction, int sp, int r) {
		rangeDir = direction;
		rangeSpeed = sp;
		range = r;
		homeX = posX;
		homeY = posY;
		waitState = direction >= 0 ? 2 : 0;
		if (direction < 0) {
			stopMoving();
		}
	}

	/** Where a linked actor keeps itself from its leader, and how fast it catches up (0: the leader's speed). */
	public void setOffset(int dx, int dy, int sp) {
		offsetX = dx;
		offsetY = dy;
		spacing = sp;
	}

	/** Follows the leader (null ends it). */
	public void linkTo(Player other) {
		leader = other;
		aiState = other != null ? 2 : 0;
		waitState = other != null ? 2 : 0;
		if (other == null) {
			stopMoving();
		}
	}

	/** Back to a still, free actor: scripted moves, chase and follow end. */
	public void reset() {
		target = null;
		leader = null;
		rangeDir = -1;
		moveTimer = 0;
		aiState = 0;
		waitState = 0;
		busy = false;
		stopMoving();
	}

	// ======================== chasing, touching, talking ========================

	/** Chase t; null ends a chase and sends the actor home. */
	public void setTarget(Player t) {
		if (t == null && target != null) {
			aiState = 2;
		}
		target = t;
	}

	/** Centres no farther apart than CHASE_RANGE on either axis. */
	public boolean isInRange(Player t) {
		return within(t, CHASE_RANGE);
	}

	public boolean isNear(Player t) {
		return within(t, NEAR_RANGE);
	}

	boolean within(Player t, int r) {
		return Math.abs(posX + (width >> 1) - t.posX - (t.width >> 1)) <= r
				&& Math.abs(posY + (height >> 1) - t.posY - (t.height >> 1)) <= r;
	}

	/** The boxes touch (a gap of up to 2 pixels counts, since the party cannot walk into a solid actor). */
	public boolean collides(Player t) {
		return overlaps(t, posX - 2, posY - 2, width + 4, height + 4);
	}

	/** A trigger area fires while active when t's box meets it. */
	public boolean isTriggeredBy(Player t) {
		return active && !hidden && overlaps(t, posX, posY, width, height);
	}

	/** t is shown and its box meets the strip REACH pixels deep in front of this actor. */
	public boolean canTarget(Player t) {
		if (t.hidden) {
			return false;
		}
		int x = posX, y = posY, w = width, h = height;
		switch (dir) {
		case 0:
			y -= REACH;
			h = REACH;
			break;
		case 1:
			y += h;
			h = REACH;
			break;
		case 2:
			x -= REACH;
			w = REACH;
			break;
		default:
			x += w;
			w = REACH;
		}
		return overlaps(t, x, y, w, h);
	}

	static boolean overlaps(Player t, int x, int y, int w, int h) {
		return t.posX < x + w && x < t.posX + t.width && t.posY < y + h && y < t.posY + t.height;
	}

	/** The player stops to talk to t. */
	public void talkTo(Player t) {
		partner = t;
		stopMoving();
	}

	/** Turns to face p (the player talking to it). */
	public void faceToward(Player p) {
		int dx = p.posX - posX, dy = p.posY - posY;
		if (Math.abs(dx) >= Math.abs(dy)) {
			setFacingDir(dx < 0 ? (byte) 2 : (byte) 3);
		} else {
			setFacingDir(dy < 0 ? (byte) 0 : (byte) 1);
		}
	}
}
