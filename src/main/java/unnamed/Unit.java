package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One combatant of a battle run by SceneManager. Kind 0 is a hero, 1 an enemy built from an
 * ItemSlot, 2 the sword spirit's card in the party and 3 the summoned 神器, which acts only by
 * casting its skill. Side 0 is the party (on the right, facing left), side 1 the enemies.
 * <p>
 * prepareTurn runs every frame: it moves the unit, plays its animation, strikes at the hit frame
 * of a plain attack and applies the damage gathered in damageTaken. A plain attack walks to the
 * target (moveTo), strikes, walks home and then reports isReady; a cast (anim state 5) reports
 * canCast once at its release frame, and the effect that follows reports isReady through
 * effectDone, which BattleScene sets when it ends.
 */
public class Unit {
	/** Status overlays (poison bubbles, little demon, sleep, stun, ...); sequence 8 is the buff icon. */
	public static Animation effectAnim;
	/** The small animal a transformed (status 1) unit is drawn as. */
	public static Animation transformAnim1;
	public static Animation transformAnim2;
	public static Animation transformAnim3;
	/** Added to status rolls against party units; the spirit's dodge makes it a resistance. */
	public static int accuracyBonus;

	/** Turns a status ailment lasts. */
	static final int STATUS_TURNS = 3;
	/** Pixels walked per frame. */
	static final int WALK_STEP = 12;

	public byte kind;
	public String name;
	public Hero hero;
	public EnemyUnit spiritUnit;
	public EquipData enemyDef;
	ItemSlot slot;
	Animation anim;

	public int x;
	public int y;
	public int homeX;
	public int homeY;
	public int targetX;
	public int targetY;
	public int offsetX;
	public int offsetY;
	public byte side;

	public int hp;
	public int maxHp;
	public int qi;
	public int maxQi;
	public int rage;
	public int maxRage;
	public int lastHp;
	public int regenPerTurn;
	int attack;
	int defense;
	int crit;
	int evade;

	public boolean dead;
	public boolean active = true;
	/** Cleared by BattleScene while a full-screen (type 0) effect plays. */
	public boolean enabled = true;
	public boolean selected;
	public boolean critical;
	public boolean hasLoot;
	/** Immune to status rolls other than the special one. */
	public boolean locked;
	/** True when the last effect healed this unit, false when it hit it. */
	public boolean healed;
	/** Set by BattleScene when the effect this unit cast has ended. */
	public boolean effectDone;

	public int turnValue;
	public int speed;
	public int barPos;
	public int iconFrame;

	/** Also the command-menu row. */
	public byte actionType;
	/** Command of each menu row (0 灭, 1 attack, 2 qi skill, 3 item, 4 shop, 5 flee, 6 rage skill). */
	public byte[] commands;
	public int maxTargets = 1;
	public Unit[] targets;
	/** The summoned 神器's skill (skillDefs index). */
	public byte skillId;
	public Sprite deathEffect;

	public int statusTurns;
	public int confusedTurns;
	public int buffTurns;
	/** Current status ailment: 1 transformed, 2 poisoned, 3 asleep, 4 stunned, 5 confused, 6 other. */
	public byte status;
	public int transformTimer;
	public int poisonTimer;
	public int sleepTimer;
	public int stunTimer;
	public int confuseTimer;
	/** Buff loot that a stealing effect can take. */
	public Vector drops = new Vector();

	public int damageTaken;
	public int fixedDamage;

	int animState;
	int animTime;
	/** 0 standing, 1 walking to the target, 2 walking home. */
	int moveGoal;
	/** Walking home after a strike; arriving finishes the attack. */
	boolean returning;
	boolean struck;
	boolean castReady;
	boolean castDone;
	boolean done;
	int flashTimer;

	/** A hero of the party. */
	public Unit(Hero h, int x, int y) {
		this.kind = 0;
		this.hero = h;
		this.name = h.heroDef.name;
		this.hp = h.curHp;
		this.maxHp = h.maxHp;
		this.qi = h.curMp;
		this.maxQi = h.maxMp;
		this.rage = h.rage;
		this.maxRage = h.rageMax;
		this.attack = h.attack;
		this.defense = h.defense;
		this.crit = h.crit;
		this.evade = h.evade;
		this.speed = speedOf(h.agility);
		this.anim = h.actionSet;
		if (this.anim == null) {
			this.anim = loadAnimation(h.heroDef.spriteName, h.heroDef.spriteParts);
		}
		this.iconFrame = GameCanvas.heroes.indexOf(h);
		if (this.iconFrame < 0 || this.iconFrame > 2) {
			this.iconFrame = 0;
		}
		this.commands = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
		place(x, y, (byte) 0);
	}

	/** An enemy of an encounter; a slot level of -1 takes the party's level. */
	public Unit(ItemSlot s, int x, int y, int partyLevel) {
		this.kind = 1;
		this.slot = s;
		this.enemyDef = GameCanvas.findEnemyDef(s.enemyId);
		this.name = enemyDef.name;
		int level = s.level < 0 ? partyLevel : s.level;
		// Stats grow by a tenth of the template value per level above the template's own level.
		int percent = 100 + (level - enemyDef.level) * 10;
		if (percent < 50) {
			percent = 50;
		}
		this.maxHp = this.hp = enemyDef.hp * percent / 100;
		this.attack = enemyDef.attack * percent / 100;
		this.defense = enemyDef.defense * percent / 100;
		this.maxRage = 300;
		this.speed = enemyDef.speed > 0 ? enemyDef.speed : speedOf(enemyDef.agility);
		this.anim = loadAnimation(enemyDef.animationName, enemyDef.imageNames);
		this.iconFrame = 5;
		this.commands = new byte[0];
		place(x, y, (byte) 1);
	}

	/** The sword spirit's card in the party. */
	public Unit(EnemyUnit e, int x, int y) {
		this.kind = 2;
		this.spiritUnit = e;
		this.name = e.spirit.name;
		this.hp = e.hp;
		this.maxHp = e.maxHp;
		this.rage = e.mana;
		this.maxRage = e.maxMana;
		this.attack = e.attack;
		this.defense = e.defense;
		this.crit = e.critRate;
		this.evade = e.dodgeRate;
		this.speed = speedOf(e.agility);
		this.anim = loadAnimation(e.spirit.animationName, e.spirit.imageNames);
		this.iconFrame = 3;
		// Row 2 shows 技能 for a spirit, which is its rage skill.
		this.commands = new byte[] { 0, 1, 6, 3, 4, 5, 6 };
		place(x, y, (byte) 0);
	}

	/** The summoned 神器: it walks in, casts skill and goes back, through SceneManager state 5. */
	public Unit(EnemyUnit e, Fighter f, int x, int y, byte skill) {
		this.kind = 3;
		this.spiritUnit = e;
		this.name = f.shenqi.name;
		this.hp = 1;
		this.maxHp = 1;
		this.maxRage = 300;
		this.attack = e.magic;
		this.crit = e.critRate;
		this.speed = speedOf(e.agility);
		this.anim = f.anim;
		this.skillId = skill;
		this.iconFrame = 4;
		this.commands = new byte[0];
		place(x, y, (byte) 0);
	}

	/**
	 * The spirit in the party lends its dodge as a resistance to status ailments.
	 */
	public static void applySpiritDodge(EnemyUnit e) {
		accuracyBonus = -e.dodgeRate;
	}

	private void place(int x, int y, byte side) {
		this.x = this.homeX = this.targetX = x;
		this.y = this.homeY = this.targetY = y;
		this.side = side;
	}

	private static int speedOf(int agility) {
		int s = 3 + agility / 20;
		return s > 12 ? 12 : s;
	}

	private static Animation loadAnimation(String a2, String[] parts) {
		if (a2 == null) {
			return null;
		}
		String key = GameCanvas.ACTION_PATH + a2 + ".a2";
		if (SceneManager.imageCache.containsKey(key)) {
			return (Animation) SceneManager.imageCache.get(key);
		}
		String[] paths = new String[parts == null ? 0 : parts.length];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = GameCanvas.ACTION_PATH + parts[i] + GameCanvas.imageExtension;
		}
		Animation a = Animation.load(key, paths);
		if (a != null) {
			SceneManager.imageCache.put(key, a);
		}
		return a;
	}

	// ======================== setup ========================

	/** Per-battle start of a party unit. */
	public void resetState() {
		clearStatus();
		clearAction();
		dead = hp <= 0;
		active = true;
		enabled = true;
		lastHp = 0;
	}

	/** Per-battle start of an enemy: its stealable loot comes from the drop table's items. */
	public void resetEnemyState() {
		clearStatus();
		clearAction();
		drops.removeAllElements();
		ChapterInfo chapter = slot.drop;
		if (chapter != null && chapter.itemDropIds != null) {
			for (int i = 0; i < chapter.itemDropIds.length; i++) {
				Buff b = GameCanvas.findItem(chapter.itemDropIds[i]);
				if (b != null) {
					drops.addElement(b);
				}
			}
		}
	}

	/** The summon comes in from the right edge to its place. */
	public void enter() {
		x = 260;
		moveGoal = 2;
		setAnimState(1);
	}

	/** Hands hp, qi and rage back to the hero (on flight and at victory). */
	public void saveToHero() {
		if (hero == null) {
			return;
		}
		hero.curHp = hp;
		hero.curMp = qi;
		hero.rage = rage;
		hero.clampStats();
	}

	/** Hands hp and rage back to the spirit. */
	public void saveToSpirit() {
		if (spiritUnit == null) {
			return;
		}
		spiritUnit.hp = hp;
		spiritUnit.mana = rage;
	}

	// ======================== turn meter ========================

	public void randomizeTurn() {
		turnValue += ErrorLogger.randomInt(0, 10);
	}

	/** Ends the current action and empties the turn meter. */
	public void clearAction() {
		turnValue = 0;
		barPos = 0;
		done = false;
		effectDone = false;
		castReady = false;
		castDone = false;
		struck = false;
		critical = false;
		moveGoal = 0;
		returning = false;
		x = homeX;
		y = homeY;
		if (!dead) {
			setAnimState(0);
		}
	}

	/** Back to the home slot after an attack. */
	public void returnHome() {
		moveGoal = 0;
		x = homeX;
		y = homeY;
		targetX = homeX;
		targetY = homeY;
	}

	// ======================== commands and targets ========================

	public void setTargets(Unit[] targets) {
		this.targets = targets;
	}

	public void markSelected() {
		selected = true;
	}

	/** Walks to a target (or to the middle of the field) before striking. */
	public void moveTo(int tx, int ty) {
		// Stop beside the target, on the side facing this unit.
		targetX = tx + (side == 0 ? 30 : -30);
		if (tx == 120 && ty == 160) {
			targetX = tx;
		}
		targetY = ty;
		moveGoal = 1;
	}

	/** A unit that has not walked strikes where it stands. */
	public boolean attacksInPlace(Unit target) {
		return moveGoal == 0;
	}

	public boolean canAct() {
		return status == 0 || status == 2 || status == 6;
	}

	public boolean isStunned() {
		return status == 4;
	}

	public boolean isSleeping() {
		return status == 3 || status == 1;
	}

	/** True once, at the release frame of a cast. */
	public boolean canCast() {
		if (castReady) {
			castReady = false;
			return true;
		}
		return false;
	}

	/**
	 * The plain attack has struck and returned, or the cast effect has ended, and every target has
	 * taken its pending damage (so the dead are found when the turn ends).
	 */
	public boolean isReady() {
		if (!done && !effectDone) {
			return false;
		}
		if (targets != null) {
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null && targets[i].damageTaken != 0) {
					return false;
				}
			}
		}
		return true;
	}

	// ======================== hp, qi and rage ========================

	public void addHp(int amount) {
		hp += amount;
		if (hp > maxHp) {
			hp = maxHp;
		}
	}

	public void addMp(int amount) {
		qi += amount;
		if (qi > maxQi) {
			qi = maxQi;
		}
	}

	public void addRage(int amount) {
		rage += amount;
		if (rage > maxRage) {
			rage = maxRage;
		}
	}

	public void spendQi(int cost) {
		qi -= cost;
		if (qi < 0) {
			qi = 0;
		}
	}

	public void spendRage(int cost) {
		rage -= cost;
		if (rage < 0) {
			rage = 0;
		}
	}

	// ======================== damage ========================

	/** Attack against half the defence, with a tenth of random spread; at least 1. */
	public int baseDamage(Unit target) {
		int d = attack - target.defense / 2;
		if (d < 1) {
			d = 1;
		}
		d = d * ErrorLogger.randomInt(90, 111) / 100;
		return d < 1 ? 1 : d;
	}

	/** Rolls a critical hit; the result also shows as 会心一击. */
	public boolean rollCritical() {
		critical = ErrorLogger.randomInt(0, 100) < crit;
		return critical;
	}

	/** 灭 (command row 0) kills every enemy outright. */
	public boolean canKill(Unit target) {
		return actionType == 0 && (kind == 0 || kind == 2) && target.side != side;
	}

	/** Restarts the hurt animation after a hit. */
	public void restartAnim() {
		animTime = 0;
	}

	private void strike() {
		if (targets == null) {
			return;
		}
		for (int i = 0; i < targets.length; i++) {
			Unit t = targets[i];
			if (t == null || t.dead) {
				continue;
			}
			if (ErrorLogger.randomInt(0, 100) < t.evade) {
				continue;
			}
			int dmg = baseDamage(t);
			if (critical) {
				dmg *= 2;
				SceneManager.addFloatingNumber((byte) 4, dmg, t);
			} else {
				SceneManager.addFloatingNumber((byte) 1, dmg, t);
			}
			t.damageTaken += dmg;
			t.addRage(5);
			t.setAnimState(3);
			addRage(10);
		}
		SceneManager.setScreenEffect((byte) 3, 0);
	}

	// ======================== actions and status ========================

	/**
	 * 0 hit, 1..5 with arg 2 apply that status, 6/7 attack variants, 8 regeneration of arg per
	 * turn, 10 heal or item flash, 11 status refresh.
	 */
	public void setAction(byte code, int arg) {
		switch (code) {
		case 0:
		case 10:
			flashTimer = 4;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			if (arg == 2) {
				status = code;
				statusTurns = STATUS_TURNS > buffTurns ? STATUS_TURNS : buffTurns;
				confusedTurns = code == 5 ? STATUS_TURNS : 0;
			}
			break;
		case 8:
			regenPerTurn = arg;
			buffTurns = STATUS_TURNS;
			if (statusTurns < buffTurns) {
				statusTurns = buffTurns;
			}
			break;
		case 11:
			if (statusTurns < STATUS_TURNS) {
				statusTurns = STATUS_TURNS;
			}
			break;
		default:
			break;
		}
	}

	/** 0 idle, 1 walk, 2 attack, 3 hurt, 5 cast, 6 and 7 attack variants. */
	public void setAnimState(int s) {
		animState = s;
		animTime = 0;
		struck = false;
		castDone = false;
	}

	/** One turn of the ailments: poison hurts (never below 1 hp), regeneration heals. */
	public void tickStatus() {
		statusTurns--;
		if (status == 2) {
			int dmg = maxHp / 10 + 1;
			if (dmg >= hp) {
				dmg = hp - 1;
			}
			if (dmg > 0) {
				hp -= dmg;
				SceneManager.addFloatingNumber((byte) 1, dmg, this);
			}
		}
		if (buffTurns > 0) {
			buffTurns--;
			addHp(regenPerTurn);
			SceneManager.addFloatingNumber((byte) 2, regenPerTurn, this);
		}
		if (confusedTurns > 0) {
			confusedTurns--;
		}
		if (statusTurns <= 0) {
			statusTurns = 0;
			status = 0;
			confusedTurns = 0;
		}
	}

	/** Shakes the unit while its ailment is shown at the start of its turn. */
	public void animateStatus() {
		if (status != 0) {
			offsetX = ErrorLogger.randomInt(-2, 3);
			offsetY = ErrorLogger.randomInt(-1, 2);
		}
	}

	public void clearStatus() {
		status = 0;
		statusTurns = 0;
		confusedTurns = 0;
		buffTurns = 0;
		transformTimer = poisonTimer = sleepTimer = stunTimer = confuseTimer = 0;
	}

	// ======================== per frame ========================

	private Animation.Seq currentSeq() {
		if (anim == null || anim.sequences == null || anim.sequences.length == 0) {
			return null;
		}
		return anim.sequences[seqIndex(animState)];
	}

	/** Sequence mode*4+dir as on the map (dir 2 left for the party, 3 right for enemies). */
	private int seqIndex(int mode) {
		int dir = side == 0 ? 2 : 3;
		int s = (mode << 2) + dir;
		if (s >= anim.sequences.length) {
			s = dir < anim.sequences.length ? dir : 0;
		}
		return s;
	}

	public void prepareTurn() {
		if (damageTaken != 0) {
			hp -= damageTaken;
			if (hp < 0) {
				hp = 0;
			}
			damageTaken = 0;
		}
		if (flashTimer > 0) {
			flashTimer--;
		}
		switch (status) {
		case 1:
			transformTimer++;
			break;
		case 2:
			poisonTimer++;
			break;
		case 3:
			sleepTimer++;
			break;
		case 4:
			stunTimer++;
			break;
		case 5:
			confuseTimer++;
			break;
		default:
			break;
		}
		if (moveGoal != 0) {
			walk();
			return;
		}
		if (animState == 0 || animState == 3) {
			// Settle back on the slot (effects shake units sideways).
			x = homeX;
			y = homeY;
		}
		animTime++;
		Animation.Seq s = currentSeq();
		int length = s == null || s.duration <= 0 ? 4 : s.duration;
		switch (animState) {
		case 1:
			// Walking with no target to reach: strike here.
			setAnimState(kind == 3 ? 5 : 2);
			break;
		case 2:
		case 6:
		case 7:
			if (!struck && animTime >= length / 2) {
				struck = true;
				strike();
			}
			if (animTime >= length) {
				if (x != homeX || y != homeY) {
					targetX = homeX;
					targetY = homeY;
					moveGoal = 2;
					returning = true;
					setAnimState(1);
				} else {
					setAnimState(0);
					done = true;
				}
			}
			break;
		case 3:
			if (animTime >= length) {
				setAnimState(0);
			}
			break;
		case 5:
			if (!castDone && animTime >= length / 2) {
				castDone = true;
				castReady = true;
			}
			break;
		default:
			break;
		}
	}

	private void walk() {
		animTime++;
		int dx = targetX - x;
		int dy = targetY - y;
		if (dx > WALK_STEP) {
			dx = WALK_STEP;
		} else if (dx < -WALK_STEP) {
			dx = -WALK_STEP;
		}
		if (dy > WALK_STEP) {
			dy = WALK_STEP;
		} else if (dy < -WALK_STEP) {
			dy = -WALK_STEP;
		}
		x += dx;
		y += dy;
		if (x != targetX || y != targetY) {
			return;
		}
		if (moveGoal == 2) {
			moveGoal = 0;
			setAnimState(0);
			if (returning) {
				returning = false;
				done = true;
			}
			return;
		}
		moveGoal = 0;
		if (kind == 3) {
			setAnimState(5);
		} else if (animState == 1) {
			setAnimState(2);
		} else {
			// An attack variant chosen before the walk plays now.
			setAnimState(animState);
		}
	}

	public void draw(Graphics g) {
		if (deathEffect != null) {
			deathEffect.update();
			deathEffect.paint(g);
			if (deathEffect.waiting) {
				deathEffect = null;
			}
		}
		if (!active || !enabled) {
			return;
		}
		int dx = x + offsetX + SceneManager.shakeX;
		int dy = y + offsetY + SceneManager.shakeY;
		if (status == 1) {
			Animation t = side == 1 ? transformAnim2 : (kind == 0 ? transformAnim1 : transformAnim3);
			if (t != null) {
				t.draw(g, 0, transformTimer, dx, dy, side == 1);
				return;
			}
		}
		if (anim == null || anim.sequences == null || anim.sequences.length == 0) {
			return;
		}
		if (dead) {
			// A fallen party unit lies still.
			anim.draw(g, seqIndex(3), dx, dy, false);
			return;
		}
		if (flashTimer % 2 == 1) {
			return;
		}
		anim.draw(g, seqIndex(moveGoal != 0 ? 1 : animState), animTime, dx, dy, false);
	}

	/** The icon of the current ailment above the unit. */
	public void drawOverlay(Graphics g) {
		if (status == 0 || effectAnim == null || !active) {
			return;
		}
		int t;
		switch (status) {
		case 1:
			t = transformTimer;
			break;
		case 2:
			t = poisonTimer;
			break;
		case 3:
			t = sleepTimer;
			break;
		case 4:
			t = stunTimer;
			break;
		case 5:
			t = confuseTimer;
			break;
		default:
			t = ErrorLogger.frameCounter;
			break;
		}
		int seq = status - 1;
		if (seq < effectAnim.sequences.length) {
			effectAnim.draw(g, seq, t, x + offsetX, y + offsetY - 50, false);
		}
	}
}
