/*
 * Runs one turn-based battle at a time: setup stores the party and the encounter, then updateScene
 * advances a state machine once per frame, handleInput reads keys for the current state, and paint
 * draws the matching screen. Loading (state 0) builds units and images one step per frame. Turn
 * meters (state 2) then hand control to a player, enemy or summon phase (states 3 to 5), and state
 * 6 shows the result. Every phase returns to state 2 when its action finishes. Floating numbers,
 * screen shake, flashes, imageCache and effectLayer are static, so they are shared and outlive
 * each battle. resetBattle is the single exit: it releases units and images, then sets idle and
 * finished.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneManager {
	public static final String[] commandNames = new String[] { "攻击", "魔法", "物品", "商店", "逃跑", "灭" };
	public static final String[] itemCommandNames = new String[] { "攻击", "物品", "商店", "逃跑", "灭" };
	TextBlock messageBox;
	/**
	 * Outer colour first and inner colour second, as drawBox expects; the scroll knob in
	 * drawScrollBar uses these.
	 */
	public static final int[] borderColors = { 0xbfb327, 0xe3d843 };
	/**
	 * Background box colours for the item grid in drawItemPanel, in the same outer-then-inner
	 * order as borderColors.
	 */
	public static final int[] gridColors = { 0x2c57, 0xe3f71 };
	/**
	 * Text style of the result box built by collectRewards.
	 */
	public static final ColorStyle highlightStyle = new ColorStyle(0xffffff, 0, (byte) 1);
	/**
	 * The four colours are the four one-pixel rows drawBar paints from top to bottom, so every bar
	 * colour table needs exactly four entries.
	 */
	public static final int[] hpBarColors = { 0xff3700, 0xf18a65, 0xfb0003, 0x720001 };
	public static final int[] mpBarColors = { 0xa741, 0xff63, 0xa741, 0x681b };
	public static final int[] spBarColors = { 0xffcc00, 0xf6ff00, 0xffcc00, 0xf4952c };
	/**
	 * Indexed by an item's quality byte for the icon outline in drawItemIcon. colorTags uses the
	 * same index in showItemMessage, so quality must stay within 0 to 3 for both arrays.
	 */
	public static final int[] qualityColors = { 0xffffff, 0x5e200, 0x8000af, 0xff6600 };
	/** 颜色控制符 */
	public static final String[] colorTags = { "<c=ffffff,000000,1>", "<c=05e200,000000,1>", "<c=8000af,000000,1>", "<c=ff6600,000000,1>" };
	/**
	 * Style of the skill and item description boxes.
	 */
	public static final ColorStyle normalStyle = new ColorStyle(0xffffff, 0, (byte) 0);

	/**
	 * When true, collectRewards treats each living hero below level 99, and each spirit unit, as
	 * levelling up without checking canLevelUp; setup clears it.
	 */
	public boolean escaped;
	/** No battle is set up; updateBattlefield does nothing. */
	public boolean idle;
	public boolean fleeing;
	/**
	 * RESULT_NONE or RESULT_DEFEAT. In state 6, a defeat makes the next updateScene call
	 * resetBattle, while handleResultInput and the result box only act on RESULT_NONE.
	 */
	public byte pendingResult;

	/**
	 * Compared by value against pendingResult, so these two must stay different.
	 */
	public static byte RESULT_NONE = 0;
	public static byte RESULT_DEFEAT = 1;
	/**
	 * Blocks both ways out, command 5 and an inventory item with endsBattle; resetBattle clears
	 * it, setup does not.
	 */
	public boolean escapeBlocked;
	/** Set by resetBattle, through which every end of a battle passes; cleared by setup. */
	public boolean finished;
	/** Script the canvas runs after the battle, or null. */
	public String nextScript;
	/** A battle started by a script (op 79). */
	public boolean scripted;
	public String lastMessage;
	/**
	 * While non-null, drawSubtitle shows this in place of subtitleText. updateSubtitle lowers
	 * overlayTimer every frame and drops the text once the timer is zero or below, so a caller
	 * sets the timer when it sets the text.
	 */
	public static String overlayText;
	public static int overlayTimer;
	/**
	 * Read at the end of loading to choose state 1 (speech) over state 2; state 1 keeps running
	 * the speech until this turns false.
	 */
	public static boolean dialoguePending;

	/**
	 * 0 loading, 1 speech before the fight, 2 turn meters filling, 3 player-side turn, 4 enemy
	 * turn, 5 summon turn, 6 result or defeat. updateScene, handleInput and paint all switch on
	 * it.
	 */
	byte state;// 状态
	/**
	 * Within state 3: 0 status tick, 1 command menu, 2 choosing targets, 3 skill list without rage
	 * cost, 4 rage skill list, 5 inventory, 6 action playing. State 4 uses 0, 1 and 6; state 5
	 * uses 1, 2 and 6.
	 */
	byte subState;// 子状态

	/**
	 * Set to 240 by 320 and a 176 by 208 panel in loading steps 0 and 1; the layout code centres
	 * everything from these.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int panelWidth;
	public static int panelHeight;
	/**
	 * Flat (x, y) pairs filled by initPlayerSlots and initEnemySlots.
	 */
	private int[] playerSlots;
	private int[] enemySlots;
	/**
	 * depthKeys and drawOrder give the y order used for drawing; barKeys and iconOrder give the
	 * barPos order used for icons. All four are sized to unitList in loading step 6.
	 */
	private int[] depthKeys;
	private int[] drawOrder;
	private int[] barKeys;
	private int[] iconOrder;
	/**
	 * Party heroes in party order. When Hero.hasSelected is true, the last slot holds a unit built
	 * from Hero.selected; it stays null from step 2 until step 6 fills it.
	 */
	public Unit[] playerUnits;
	Unit[] enemyUnits;
	/**
	 * Last target list built by prepareTargets, selectRandomTargets or a confused attack;
	 * drawTargetMarkers reads it.
	 */
	Unit[] targets;
	/**
	 * Every unit in the battle in the order added: party, enemies, then the selected-hero unit and
	 * summonUnit. drawOrder and iconOrder hold indexes into this vector.
	 */
	Vector unitList = new Vector();
	private Hero[] party;
	private ItemSlot[] encounter;
	/**
	 * activeUnit is the player-side unit (kind 0 or 2) whose turn is running, and activeEnemy the
	 * enemy (kind 1); both are set by processTurns and cleared by resetBattle.
	 */
	private static Unit activeUnit;
	private static Unit activeEnemy;
	/**
	 * party.length plus one when a selected hero exists. It sizes playerUnits, the slot layout and
	 * unitBackImages.
	 */
	private int unitCount;
	Unit summonUnit;
	int[] summonStart;
	/**
	 * Index into enemyUnits or playerUnits for single-target selection and item targets. Several
	 * paths reset it to 0 before the next selection starts.
	 */
	int cursorIndex;
	/**
	 * Unit indexes chosen for a multi-target action. The selection helpers keep every entry in
	 * range, alive and distinct, and pickTargets copies them into the target list.
	 */
	int[] selectionOrder;
	/**
	 * processTurns clears statusTicked when a new turn starts, so the status tick in subState 0
	 * runs once per turn.
	 */
	public boolean statusTicked;
	public int statusHold;

	/**
	 * Emptied when loading starts and again in resetBattle.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Plays skill effects: enterStage starts one for a caster, updateBattlefield updates it and
	 * resolves hits, and paint draws it over the units.
	 */
	public static BattleScene effectLayer = new BattleScene();

	/**
	 * The skill being chosen or cast. Its targetType picks the side (0 and 2 enemies, 1 own side
	 * for a player caster), and its targetCount caps how many units it hits.
	 */
	BuffInfo selectedSkill;

	/**
	 * Skill list built by hasQiSkillMenu or hasRageSkillMenu. Its row order must match the Vector
	 * that drawSkillPanel reads for icons.
	 */
	private CommandMenu selectionMenu;
	private int menuCursor;
	/**
	 * Re-read from camp by hasInventory. inventoryPager is built with the entry count, 4 and 5,
	 * which matches the 4-row, 5-column grid in drawItemPanel.
	 */
	private Vector inventoryEntries;
	private GearEntry currentEntry;
	Cursor inventoryPager;
	/**
	 * Frames to wait after an item takes effect; applyItemUse sets 12 and the escape item 10.
	 * updateUnitTurn counts it down under actionType 3.
	 */
	private int delayTimer;
	/**
	 * Set to 10 by the escape command; updateUnitTurn counts it down under actionType 5 and then
	 * ends the battle.
	 */
	private int escapeTimer;
	public String subtitleText;

	/**
	 * 0 no flash, 1 colour fill behind the units, 2 colour fill in front of them. setScreenEffect
	 * sets both this and flashColor.
	 */
	public static byte flashType;
	public static int flashColor;
	/**
	 * Added to the background position only. updateShake moves shakeY, and shakeX is only ever
	 * reset to 0.
	 */
	public static int shakeX;
	public static int shakeY;
	/**
	 * updateShake picks an entry with frameCounter % 3.
	 */
	public static int[] shakeOffsets = { 2, -2, 2, -2 };
	public static byte shakeTimer;
	/**
	 * Type 4 enables the corner shine. screenEffectTimer counts down from 4 in updateShake, and
	 * drawFrontFlash draws the shine only when the timer modulo 4 is 2.
	 */
	public static byte screenEffect;
	public static byte screenEffectTimer;

	/**
	 * gainedMoney and gainedExp are the totals rolled by rollDrops for the whole encounter; every
	 * hero and spirit receives the full gainedExp.
	 */
	private int gainedMoney;
	public int gainedExp;
	/**
	 * dropItems holds GearEntry values and dropEquips holds ItemEntry2 values, merged by id in
	 * addDropItem and addDropEquip.
	 */
	private Vector dropItems = new Vector();
	private Vector dropEquips = new Vector();
	/**
	 * 0 while the experience text is shown; 1 after the first confirm, when the drop text is
	 * shown.
	 */
	byte resultStage;
	/**
	 * One line per drop entry, each starting with a newline; collectRewards puts its prefix in
	 * front.
	 */
	public String resultText = "";
	TextBlock resultBox;
	/**
	 * Line count times 16 plus 20, worked out whenever resultBox is built; paint centres the box
	 * with it.
	 */
	private int resultBoxHeight;
	Image fightIconImage;
	/**
	 * Not loaded here. drawBattlefield reads its width and height directly, so it must be set
	 * before any battle state is painted.
	 */
	public static Image bgImage;
	/**
	 * Digit strips ten glyphs wide, so each glyph is the image width divided by 10.
	 */
	public static Image numberImageHuang;
	public static Image numberImageLv;
	public static Image numberImageLan;
	public static Image critNumberImage;
	public static Image critIconImage;
	Image screenShineImage;
	public static Image[] particleImages;
	Image commandMenuImage;
	Image turnTrackImage;
	Image menuArrowImage;
	Image targetIconImage;
	private Image barImage;
	private Image skillIconImage;
	private Image titleImage;
	private Animation titleAnimation;
	private Image numberWhiteImage;
	private Image slashImage;
	private Image[] unitBackImages;
	/**
	 * Death smoke for enemies; markDeadEnemies builds a Sprite from it.
	 */
	public static Animation deathAnimation;
	private Image itemBackImage;
	private Image yaoImage;
	private Image xiaojianImage;
	private Image skillImage;
	private Image mieImage;
	private Image fightKeyBackImage;
	/**
	 * Index of the next loading step, 0 to 20. The loading bar in paint shows loadStep * height /
	 * 20 of the fill image.
	 */
	int loadStep;

	// 飘字数据
	public static int[] floatTypes = new int[20];
	/**
	 * Twenty slots held in parallel arrays, all indexed the same way; floatCount is the next slot
	 * addFloatingNumber writes.
	 */
	public static int[] floatLife = new int[20];
	public static int[] floatX = new int[20];
	public static int[] floatY = new int[20];
	public static int[] floatDrift = new int[20];
	public static int[] floatVelocity = new int[20];
	public static int[] floatAccel = new int[20];
	public static int[] floatAlpha = new int[20];
	public static int[] floatValues = new int[20];
	/**
	 * One value shared by all floats. addFloatingNumber copies the side of the newest float's
	 * unit, so every live float drifts the way the newest one does.
	 */
	public static byte floatDirection = 0;
	public static byte floatCount = 0;

	public SceneManager() {
		// A new manager is idle until setup, so updateBattlefield does nothing before the first
		// battle.
		this.idle = true;
	}

	/**
	 * unitCount counts one extra slot when a summon exists. idle is cleared here, but the turn
	 * arrays only appear in loading step 6; state 0 never sorts, so the gap is not reached.
	 */
	public void setup(Hero[] party, ItemSlot[] enemies) {
		this.party = party;
		this.encounter = enemies;
		this.resultStage = 0;
		this.escaped = false;
		this.finished = false;
		this.nextScript = null;
		this.scripted = false;
		this.pendingResult = RESULT_NONE;
		// applySpiritDodge runs for the selected hero only when one exists; otherwise
		// Unit.accuracyBonus is zeroed, because it is static and would keep a value from an
		// earlier battle.
		if (Hero.hasSelected()) {
			this.unitCount = this.party.length + 1;
			Unit.applySpiritDodge(Hero.selected);
		} else {
			this.unitCount = this.party.length;
			Unit.accuracyBonus = 0;
		}
		this.cursorIndex = 0;
		this.idle = false;
		this.loadStep = 0;
		// Float arrays are static and may hold numbers from the last battle.
		clearFloats();
		// State 0 makes updateScene call advanceLoadStep once per frame.
		setState((byte) 0);
	}

	/**
	 * Runs one step per frame while state is 0. The order matters: step 2 needs unitCount from
	 * setup; step 3 reads the first hero's level, so the party must not be empty; step 5 rolls
	 * drops before encounter is dropped; step 6 fills the summon slot and sizes the turn
	 * arrays only after every unit is in unitList; step 7 needs every playerUnits slot filled.
	 * Steps 15 to 19 only advance the loading bar, and step 20 leaves loading.
	 */
	private void advanceLoadStep() {
		switch (loadStep) {
		// Steps 0 and 1 run the same reset, so loading spends two frames here; the work is only
		// assignments, so repeating it changes nothing.
		case 0:
		case 1:
			imageCache.clear();
			screenWidth = 240;
			screenHeight = 320;
			panelWidth = 176;
			panelHeight = 208;
			shakeX = 0;
			shakeY = 0;
			break;
		case 2:
			// 初始化我方
			this.playerUnits = new Unit[this.unitCount];
			initPlayerSlots();
			for (int i = 0; i < this.party.length; i++) {
				// Unit i takes the pair at i * 2 and i * 2 + 1; with two units on a 240-wide
				// screen these are (180, 125) and (180, 225).
				this.playerUnits[i] = new Unit(this.party[i], this.playerSlots[i * 2], this.playerSlots[i * 2 + 1]);
				unitList.addElement(this.playerUnits[i]);
			}
			break;
		case 3:
			// 初始化敌方
			this.enemyUnits = new Unit[this.encounter.length];
			initEnemySlots();
			for (int i = 0; i < this.enemyUnits.length; i++) {
				this.enemyUnits[i] = new Unit(this.encounter[i], this.enemySlots[i * 2], this.enemySlots[i * 2 + 1],
						this.party[0].level);
				unitList.addElement(this.enemyUnits[i]);
			}
			break;
		case 4:
			// The null check skips the slot step 6 has not filled yet.
			for (int i = 0; i < this.playerUnits.length; i++) {
				if (playerUnits[i] != null) {
					playerUnits[i].resetState();
				}
			}
			break;
		case 5:
			for (int i = 0; i < this.enemyUnits.length; i++) {
				this.enemyUnits[i].resetEnemyState();
			}
			rollDrops();
			// encounter is no longer needed once rollDrops has read each enemy's drop table.
			this.encounter = null;
			break;

		case 6:
			if (Hero.hasSelected()) {
				this.playerUnits[unitCount - 1] = new Unit(Hero.selected, playerSlots[(unitCount - 1) * 2],
						playerSlots[(unitCount - 1) * 2 + 1]);
				byte fighterId = Hero.selected.spirit.shenqiIndex;
				// The summon unit appears at summonStart, which initPlayerSlots sets. Its skill is
				// the 神器's skill of the spirit's tier: firstSkillId, firstSkillId + 1, firstSkillId + 2.
				Fighter fighter = GameCanvas.fighters[fighterId];
				summonUnit = new Unit(Hero.selected, fighter, this.summonStart[0],
						this.summonStart[1], (byte) (fighter.firstSkillId + Hero.selected.tier - 1));
				summonUnit.enter();
				// Added after the enemies, so these two units come last in unitList and their
				// icons follow the enemies' in sort ties.
				unitList.addElement(this.playerUnits[unitCount - 1]);
				unitList.addElement(this.summonUnit);
			}
			// Turn timers need both unit arrays filled, which is only true from this step.
			initTurnTimers();
			// Sized from unitList after its last addition; updateBattlefield writes one entry per
			// unit into each array.
			this.depthKeys = new int[unitList.size()];
			this.drawOrder = new int[unitList.size()];
			this.barKeys = new int[unitList.size()];
			this.iconOrder = new int[unitList.size()];
			break;
		case 7: {
			this.fightIconImage = GameCanvas.instance.resourceLoader.loadImage("/fighticon" + GameCanvas.imageExtension);
			// 技能按钮
			this.skillIconImage = GameCanvas.instance.resourceLoader.loadImage("/jineng" + GameCanvas.imageExtension);
			this.barImage = GameCanvas.instance.resourceLoader.loadImage("/bar" + GameCanvas.imageExtension);
			this.titleImage = GameCanvas.instance.resourceLoader.loadImage("/biao" + GameCanvas.imageExtension);
			// 标题
			Image[] images = new Image[1];
			images[0] = GameCanvas.instance.resourceLoader.loadImage("/biaoti" + GameCanvas.imageExtension);
			this.titleAnimation = Animation.load(GameCanvas.instance.resourceLoader.loadData("/biaoti.a2"), images);

			this.numberWhiteImage = GameCanvas.instance.resourceLoader.loadImage("/num_white" + GameCanvas.imageExtension);
			this.slashImage = GameCanvas.instance.resourceLoader.loadImage("/xiegang_w" + GameCanvas.imageExtension);
			// One portrait per player slot: a hero uses z_ followed by its heroDef id, and any
			// other kind uses z_3.
			this.unitBackImages = new Image[unitCount];
			for (int i = 0; i < unitBackImages.length; i++) {
				int portraitId = 0;
				if (playerUnits[i].kind == 0) {
					portraitId = playerUnits[i].hero.heroDef.id;
				} else {
					portraitId = 3;
				}
				this.unitBackImages[i] = GameCanvas.instance.resourceLoader.loadImage("/z_" + portraitId + GameCanvas.imageExtension);
			}
			this.itemBackImage = GameCanvas.instance.resourceLoader.loadImage("/itemback" + GameCanvas.imageExtension);
			this.yaoImage = GameCanvas.instance.resourceLoader.loadImage("/yao" + GameCanvas.imageExtension);
			this.xiaojianImage = GameCanvas.instance.resourceLoader.loadImage("/xiaojian" + GameCanvas.imageExtension);
			break;
		}
		case 8: {
			// These animations go into static Unit fields shared by every unit. The three
			// transform animations load the same two images under different .a2 files.
			String str = GameCanvas.ACTION_PATH + "eff_qun" + ".a2";
			Image[] images = new Image[8];
			images[0] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "zhongdupaopao" + GameCanvas.imageExtension);
			images[1] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "xiaoemo" + GameCanvas.imageExtension);
			images[2] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "hunshui" + GameCanvas.imageExtension);
			images[3] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "xuanyun2" + GameCanvas.imageExtension);
			images[4] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "jishi1" + GameCanvas.imageExtension);
			images[5] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "zi" + GameCanvas.imageExtension);
			images[6] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "eff_qun" + GameCanvas.imageExtension);
			images[7] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "eff19" + GameCanvas.imageExtension);
			Unit.effectAnim = Animation.load(str, images);
			str = GameCanvas.ACTION_PATH + "bianhua1" + ".a2";
			images = new Image[2];
			images[0] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "xiaodongwu" + GameCanvas.imageExtension);
			images[1] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "yun" + GameCanvas.imageExtension);
			Unit.transformAnim1 = Animation.load(str, images);
			str = GameCanvas.ACTION_PATH + "bianhua2" + ".a2";
			images[0] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "xiaodongwu" + GameCanvas.imageExtension);
			images[1] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "yun" + GameCanvas.imageExtension);
			Unit.transformAnim2 = Animation.load(str, images);
			str = GameCanvas.ACTION_PATH + "bianhua3" + ".a2";
			images[0] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "xiaodongwu" + GameCanvas.imageExtension);
			images[1] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "yun" + GameCanvas.imageExtension);
			Unit.transformAnim3 = Animation.load(str, images);
			break;
		}
		case 9: {
			// BattleScene.particleImageCount sets how many numbered h_ images are read, starting
			// at h_1.
			particleImages = new Image[BattleScene.particleImageCount];
			for (int i = 0; i < particleImages.length; i++) {
				particleImages[i] = ErrorLogger.loadImage(GameCanvas.imageDir + "h_" + (i + 1) + GameCanvas.imageExtension);
			}
			critNumberImage = ErrorLogger.loadImage(GameCanvas.imageDir + "bao_s" + GameCanvas.imageExtension);
			critIconImage = ErrorLogger.loadImage(GameCanvas.imageDir + "bao" + GameCanvas.imageExtension);
			break;
		}
		case 10:
			menuArrowImage = ErrorLogger.loadImage(GameCanvas.imageDir + "z_l" + GameCanvas.imageExtension);
			targetIconImage = ErrorLogger.loadImage(GameCanvas.imageDir + "targeticon" + GameCanvas.imageExtension);
			break;
		case 11:
			numberImageHuang = ErrorLogger.loadImage(GameCanvas.imageDir + "huang" + GameCanvas.imageExtension);
			numberImageLv = ErrorLogger.loadImage(GameCanvas.imageDir + "lv" + GameCanvas.imageExtension);
			numberImageLan = ErrorLogger.loadImage(GameCanvas.imageDir + "lan" + GameCanvas.imageExtension);
			break;
		case 12:
			screenShineImage = ErrorLogger.loadImage(GameCanvas.imageDir + "screenshine" + GameCanvas.imageExtension);
			commandMenuImage = ErrorLogger.loadImage(GameCanvas.imageDir + "z_h" + GameCanvas.imageExtension);
			turnTrackImage = ErrorLogger.loadImage(GameCanvas.imageDir + "minjiebeijing" + GameCanvas.imageExtension);
			break;
		case 13: {
			String str = GameCanvas.ACTION_PATH + "si" + ".a2";
			Image[] images = new Image[1];
			images[0] = ErrorLogger.loadImage(GameCanvas.ACTION_PATH + "yan" + GameCanvas.imageExtension);
			deathAnimation = Animation.load(str, images);
			break;
		}
		case 14:
			skillImage = ErrorLogger.loadImage(GameCanvas.imageDir + "jineng" + GameCanvas.imageExtension);
			mieImage = ErrorLogger.loadImage(GameCanvas.imageDir + "mie" + GameCanvas.imageExtension);
			fightKeyBackImage = ErrorLogger.loadImage(GameCanvas.imageDir + "fightkeyback" + GameCanvas.imageExtension);
			break;
		// Only this step leaves state 0, and it goes to speech or straight to the turn meters
		// depending on dialoguePending.
		case 20:
			if (dialoguePending) {
				this.setState((byte) 1);
			} else {
				this.setState((byte) 2);
			}
			break;
		default:
			break;
		}
		// Runs after every step, including steps 15 to 19, which do nothing, so the bar keeps
		// filling at one step per frame.
		loadStep++;
	}

	/**
	 * Clears the image and animation references that loading filled, the static ones included
	 * (number strips, crit images, particles, deathAnimation), so nothing may draw them again
	 * until loading runs.
	 */
	private void releaseImages() {
		this.fightIconImage = null;
		numberImageHuang = null;
		this.screenShineImage = null;
		particleImages = null;
		this.commandMenuImage = null;
		this.turnTrackImage = null;
		this.menuArrowImage = null;
		this.targetIconImage = null;
		this.barImage = null;
		this.skillIconImage = null;
		this.titleImage = null;
		this.titleAnimation = null;
		this.numberWhiteImage = null;
		this.slashImage = null;
		numberImageLv = null;
		numberImageLan = null;
		critNumberImage = null;
		critIconImage = null;
		particleImages = null;
		this.numberWhiteImage = null;
		this.unitBackImages = null;
		deathAnimation = null;
		this.itemBackImage = null;
		this.yaoImage = null;
		this.xiaojianImage = null;
		this.skillImage = null;
		this.mieImage = null;
	}

	/**
	 * Each slot is an (x, y) pair stored at playerSlots[i * 2] and playerSlots[i * 2 + 1]. Player slots are
	 * measured from the right edge, and enemy slots mirror them from the left. Layouts exist only
	 * for 1 to 3 units, and unitCount includes the summon's extra slot.
	 */
	private void initPlayerSlots() {
		switch (this.unitCount) {
		case 1:
			// 一个玩家时候的位置
			this.playerSlots = new int[2];
			this.playerSlots[0] = screenWidth - 45;
			this.playerSlots[1] = 175;
			break;
		case 2:
			// 2个玩家时候的位置
			this.playerSlots = new int[4];
			this.playerSlots[0] = screenWidth - 60;
			this.playerSlots[1] = 125;
			this.playerSlots[2] = screenWidth - 60;
			this.playerSlots[3] = 225;
			break;
		case 3:
			// 3个玩家时候的位置
			this.playerSlots = new int[6];
			this.playerSlots[0] = screenWidth - 60;
			this.playerSlots[1] = 125;
			this.playerSlots[2] = screenWidth - 45;
			this.playerSlots[3] = 170;
			this.playerSlots[4] = screenWidth - 60;
			this.playerSlots[5] = 225;
			break;
		default:
			break;
		}
		// Set for every unit count: the summon starts 30 px from the right edge at y 100, above
		// the party slots.
		this.summonStart = new int[2];
		this.summonStart[0] = screenWidth - 30;
		this.summonStart[1] = 100;
	}

	private void initEnemySlots() {
		// Mirrors initPlayerSlots with x measured from the left edge; only counts 1 to 3 have a
		// layout, so an encounter needs one to three enemies.
		switch (this.enemyUnits.length) {
		case 1:
			// 一个敌人时候的位置
			this.enemySlots = new int[2];
			this.enemySlots[0] = 45;
			this.enemySlots[1] = 175;
			break;
		case 2:
			// 2个敌人时候的位置
			this.enemySlots = new int[4];
			this.enemySlots[0] = 60;
			this.enemySlots[1] = 125;
			this.enemySlots[2] = 60;
			this.enemySlots[3] = 225;
			break;
		case 3:
			// 3个敌人时候的位置
			this.enemySlots = new int[6];
			this.enemySlots[0] = 60;
			this.enemySlots[1] = 125;
			this.enemySlots[2] = 45;
			this.enemySlots[3] = 170;
			this.enemySlots[4] = 60;
			this.enemySlots[5] = 225;
			break;
		default:
			break;
		}
	}

	// 选中集合
	public void initSelectionOrder(int count) {
		// Starts as 0, 1, ..., count - 1; the move helpers then shift entries off dead units.
		// Example: count 3 gives {0, 1, 2}.
		this.selectionOrder = new int[count];
		for (int i = 0; i < this.selectionOrder.length; i++) {
			this.selectionOrder[i] = i;
		}
	}

	/**
	 * Rebuilds both lists from the hero's skills on every call, so repeated menus do not duplicate
	 * entries. Skills with a rage cost go to rageSkills, and the rest to qiSkills.
	 */
	public void buildSkillList(Unit unit) {
		Vector allSkills = unit.hero.skills;
		unit.hero.rageSkills.removeAllElements();
		unit.hero.qiSkills.removeAllElements();
		if (!allSkills.isEmpty()) {
			for (int i = 0; i < allSkills.size(); i++) {
				BuffInfo skill = (BuffInfo) allSkills.elementAt(i);
				if (skill.rageCost > 0) {
					unit.hero.rageSkills.addElement(skill);
				} else {
					unit.hero.qiSkills.addElement(skill);
				}
			}
		}
	}

	/**
	 * Rebuilds the lists first, so a skill learned since the last menu appears. Returns false
	 * without touching the menu when the hero has no skill without a rage cost.
	 */
	public boolean hasQiSkillMenu(Unit unit) {
		buildSkillList(unit);
		Vector qiSkills = unit.hero.qiSkills;
		if (!qiSkills.isEmpty()) {
			String[] labels = new String[qiSkills.size()];
			for (int i = 0; i < qiSkills.size(); i++) {
				labels[i] = ((BuffInfo) qiSkills.elementAt(i)).toString();
			}
			// Shows at most five rows at once; seven skills give a 5-row menu that scrolls.
			this.selectionMenu = new CommandMenu(labels, 176, 16, labels.length > 5 ? 5 : labels.length,
					Dialog.bigFont);
			this.menuCursor = 0;
			// Row 0 is selected and described at once, so the panel never opens with an empty
			// description.
			selectQiSkill(this.menuCursor);
			showSkillMessage(this.selectedSkill);

			return true;
		}
		return false;
	}

	/**
	 * Only kinds 0 and 2 build a list; any other kind would leave rageSkills null.
	 */
	public boolean hasRageSkillMenu(Unit unit) {
		Vector rageSkills = null;
		if (unit.kind == 0) {
			buildSkillList(unit);
			rageSkills = unit.hero.rageSkills;
		} else if (unit.kind == 2) {
			// A kind 2 unit's list is the single skill its spirit has learned, built fresh on each
			// call.
			rageSkills = new Vector();
			short skillIndex = unit.spiritUnit.spirit.learnedSkillId;
			rageSkills.addElement(GameCanvas.skillDefs[skillIndex]);
		}
		if (!rageSkills.isEmpty()) {
			String[] labels = new String[rageSkills.size()];
			for (int i = 0; i < rageSkills.size(); i++) {
				labels[i] = ((BuffInfo) rageSkills.elementAt(i)).toString();
			}
			this.selectionMenu = new CommandMenu(labels, 176, 16, labels.length > 5 ? 5 : labels.length,
					Dialog.bigFont);
			this.menuCursor = 0;
			selectRageSkill(this.menuCursor);
			showSkillMessage(this.selectedSkill);
			return true;
		}
		return false;
	}

	// 包裹中是否有物品
	public boolean hasInventory() {
		// Taken from the camp on every call, so items used or bought since the last menu show up.
		this.inventoryEntries = GameCanvas.camp.getEntries();
		if (this.inventoryEntries.isEmpty()) {
			return false;
		}
		this.inventoryPager = new Cursor(this.inventoryEntries.size(), 4, 5);
		refreshInventory();
		return true;
	}

	public void showItemMessage(GearEntry entry) {
		// The quality byte picks both the name's colour tag and, in drawItemIcon, the outline
		// colour.
		byte color = entry.item.quality;
		int w = 170;
		int lineHeight = 17;
		// The item name sits inside its colour tag, and the suffix comes after the closing tag in
		// the default style.
		this.messageBox = new TextBlock(
				new StringBuffer().append(colorTags[color]).append(entry.item.name).append("</c>")
						.append(entry.getSuffix()).toString(),
				w, Dialog.bigFont, normalStyle, (byte) 1);
		this.messageBox.layout(51, lineHeight, 1);
	}

	public void refreshInventory() {
		Vector items = this.inventoryEntries;
		// The count is reset before indexing, because the camp list can shrink after an item is
		// used.
		this.inventoryPager.setCount(items.size());
		if (!items.isEmpty()) {
			this.currentEntry = (GearEntry) items.elementAt(this.inventoryPager.getIndex());
			showItemMessage(this.currentEntry);
		} else {
			this.messageBox = null;
		}
	}

	/**
	 * Called from updateUnitTurn while canCast holds. It applies the current entry to
	 * playerUnits[cursorIndex] and removes one of that item from the camp.
	 */
	public void applyItemUse() {
		this.delayTimer = 12;
		Unit target = this.playerUnits[this.cursorIndex];
		// Flat amount plus a percentage of the maximum. Example: hpRestore 50, hpRestorePercent 10
		// and maxHp 300 give 50 + 30 = 80.
		int hpGain = this.currentEntry.item.hpRestore + this.currentEntry.item.hpRestorePercent * target.maxHp / 100;
		int mpGain = this.currentEntry.item.manaRestore + this.currentEntry.item.manaRestorePercent * target.maxQi / 100;
		short rageGain = this.currentEntry.item.rage;
		// Revival happens before the gains, so a revive item that also heals restores hp to the
		// unit it has just revived; other items skip dead targets.
		if (this.currentEntry.item.revives && target.dead) {
			target.dead = false;
			target.clearStatus();
			target.clearAction();
			target.setAnimState(0);
		}
		if (hpGain > 0) {
			if (!target.dead) {
				target.addHp(hpGain);
				addFloatingNumber((byte) 2, hpGain, target);
			}
		}
		if (mpGain > 0) {
			if (!target.dead) {
				target.addMp(mpGain);
				addFloatingNumber((byte) 3, mpGain, target);
			}
		}
		if (rageGain > 0) {
			if (!target.dead) {
				target.addRage(rageGain);
				// Rage uses float type 3, the same display as mana.
				addFloatingNumber((byte) 3, rageGain, target);
			}
		}
		if (currentEntry.item.revives) {
			target.clearStatus();
			target.clearAction();
		}
		target.setAction((byte) 10, 0);
		// 从营地中移除项目
		GameCanvas.camp.addItem(this.currentEntry.item, -1);
	}

	public void showSkillMessage(BuffInfo skill) {
		int w = 170;
		int lineHeight = 17;
		this.messageBox = new TextBlock(skill.describe(false), w, Dialog.bigFont, normalStyle, (byte) 1);
		this.messageBox.layout(62, lineHeight, 1);
	}

	/**
	 * Called once per frame. States 1 to 6 update the battlefield before their own phase, so
	 * animations, floats and effects keep moving during menus and result screens.
	 */
	public void updateScene() {
		switch (state) {
		case 0:
			advanceLoadStep();
			break;
		case 1:
		case 2:
			updateBattlefield();
			// State 1 holds until dialoguePending is false, and then turns begin.
			if (state == 1) {
				if (!dialoguePending) {
					setState((byte) 2);
				}
				break;
			}
			if (state == 2) {
				processTurns();
			}
			break;
		case 3:
			updateBattlefield();
			updatePlayerPhase();
			break;
		case 4:
			updateBattlefield();
			updateEnemyPhase();
			break;
		case 5:
			updateBattlefield();
			updateSummonPhase();
			break;
		case 6:
			updateBattlefield();
			if (pendingResult == RESULT_DEFEAT) {
				resetBattle();
			}
			break;
		default:
			break;
		}
		// Shake and subtitle update in every state, loading included.
		updateShake();
		updateSubtitle();
	}

	/**
	 * Each frame every unit's meter advances in unitList order. The loop does not stop on the
	 * first ready unit, so when several are ready in one frame, the last one in list order sets
	 * the state.
	 */
	private void processTurns() {
		for (int i = 0; i < this.unitList.size(); i++) {
			Unit unit = (Unit) this.unitList.elementAt(i);
			if (advanceTurnMeter(unit)) {
				// Kinds 0 and 2 start a player-side turn at the status tick. Kind 1 starts an
				// enemy turn the same way. Kind 3 goes to the summon phase at subState 1, which
				// has no status tick.
				switch (unit.kind) {
				case 0:
				case 2:
					statusTicked = false;
					activeUnit = unit;
					setState((byte) 3);
					setSubState((byte) 0);
					break;
				case 1:
					statusTicked = false;
					activeEnemy = unit;
					setState((byte) 4);
					setSubState((byte) 0);
					break;
				case 3:
					setState((byte) 5);
					setSubState((byte) 1);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Adds speed while turnValue is below 100 and reports false. Once turnValue is at least 100 it
	 * returns true and changes nothing, so the unit stays ready until its action lowers turnValue.
	 */
	private boolean advanceTurnMeter(Unit unit) {
		if (unit.turnValue < 100) {
			unit.turnValue += unit.speed;
			if (unit.dead) {
				unit.turnValue = 0;
				return false;
			}
			// Maps 0 to 100 onto 144 track pixels. Example: turnValue 105 gives 151, which
			// drawTurnBar clamps to 144.
			unit.barPos = unit.turnValue * 144 / 100;
			return false;
		}
		return true;
	}

	/**
	 * Returns early while idle, because the turn arrays exist only from loading step 6
	 * until resetBattle. Floats and the effect layer advance from here, so they freeze whenever
	 * this returns early.
	 */
	private void updateBattlefield() {
		if (this.idle) {
			return;
		}
		for (int i = 0; i < this.unitList.size(); i++) {
			Unit unit = (Unit) this.unitList.elementAt(i);
			// Keys are rebuilt every frame because the sorts below permute them in place.
			this.depthKeys[i] = unit.y;
			this.drawOrder[i] = i;
			this.barKeys[i] = unit.barPos;
			this.iconOrder[i] = i;
			unit.prepareTurn();
		}
		// 按纵坐标排绘制顺序，按行动条排图标顺序
		sortDrawOrder(depthKeys, drawOrder);
		sortIconOrder(barKeys, iconOrder);
		updateFloats();
		effectLayer.update();
		effectLayer.resolveHits();
	}

	/**
	 * Picks the AI pattern from current HP. Each pattern matches when HP is below its percentage
	 * of maxHp, and the highest matching index wins; index 0 is used when none match. Example:
	 * maxHp 200 with hpThresholds {100, 50}: hp 150 picks 0 (150 < 200), and hp 80 picks 1 (80 < 100).
	 */
	private void performEnemyAttack(Unit unit) {
		// A dead enemy gives up its turn and the meters resume.
		if (unit.dead) {
			this.cursorIndex = 0;
			this.setState((byte) 2);
			return;
		}
		EquipData enemyDef = unit.enemyDef;
		int len = enemyDef.hpThresholds.length;
		int pick = 0;
		for (int i = 0; i < len; i++) {
			byte threshold = enemyDef.hpThresholds[i];
			if (unit.hp < unit.maxHp * threshold / 100) {
				pick = i;
			}
		}
		// chances[pick] is the percentage chance of casting a skill; otherwise the enemy makes a
		// plain attack on a random living player.
		if (ErrorLogger.randomInt(0, 100) < enemyDef.chances[pick]) {
			// The slot comes from randomIndex over the pattern's skillWeights and indexes skillIds
			// of the same pattern, so both rows must have the same length.
			int slot = ErrorLogger.randomIndex(enemyDef.skillWeights[pick], true);
			byte skillId = enemyDef.skillIds[pick][slot];
			BuffInfo skill = GameCanvas.skillDefs[skillId];
			byte scope = skill.targetCount;
			Unit[] chosen = null;
			// Seen from the enemy's side, types 0 and 2 hit the party and type 1 hits its own
			// side. A single target is redrawn until it is alive, so at least one living unit on
			// that side is needed. Several targets take the whole array, dead units included.
			switch (skill.targetType) {
			case 0:
			case 2:
				if (scope == 1) {
					do {
						int pickIndex = ErrorLogger.randomInt(0, this.playerUnits.length);
						chosen = new Unit[1];
						chosen[0] = this.playerUnits[pickIndex];
					} while (chosen[0].dead);
				} else {
					chosen = this.playerUnits;
				}
				break;
			case 1:
				if (scope == 1) {
					do {
						int pickIndex = ErrorLogger.randomInt(0, this.enemyUnits.length);
						chosen = new Unit[1];
						chosen[0] = this.enemyUnits[pickIndex];
					} while (chosen[0].dead);
				} else {
					chosen = this.enemyUnits;
				}
				break;
			default:
				break;
			}
			unit.setTargets(chosen);
			effectLayer.enterStage(skill, unit);
			// actionType 2 tells updateEnemyTurn a skill is running; the plain-attack branch sets
			// 1 through selectRandomTargets.
			activeEnemy.actionType = 2;
			this.setSubState((byte) 6);
		} else {
			this.selectRandomTargets((byte) 1);
			unit.setAnimState(2);
		}
		this.setSubState((byte) 6);
	}

	// 召唤兽回合
	private void castSummonSkill() {
		// Called every frame in subState 2 until canCast holds; the summon then casts the skill
		// chosen when it was built in loading step 6.
		if (this.summonUnit.canCast()) {
			byte skillId = this.summonUnit.skillId;
			BuffInfo skill = GameCanvas.skillDefs[skillId];
			byte scope = skill.targetCount;
			Unit[] chosen = null;
			// The sides are mirrored from performEnemyAttack: types 0 and 2 hit the enemies and
			// type 1 the party. Multi-target arrays hold living units only; alive, dead, alive
			// gives a two-unit array of the first and third.
			switch (skill.targetType) {
			case 0:
			case 2:
				if (scope == 1) {
					do {
						int pick = ErrorLogger.randomInt(0, this.enemyUnits.length);
						chosen = new Unit[1];
						chosen[0] = this.enemyUnits[pick];
					} while (chosen[0].dead);
				} else {
					// The array is sized by a first count of living units, then each living unit
					// fills the first empty slot, which keeps the original order.
					int count = 0;
					for (int j = 0; j < this.enemyUnits.length; j++) {
						if (!this.enemyUnits[j].dead)
							count++;
					}
					chosen = new Unit[count];
					for (int j = 0; j < this.enemyUnits.length; j++) {
						if (!this.enemyUnits[j].dead) {
							for (int k = 0; k < chosen.length; k++) {
								if (chosen[k] == null) {
									chosen[k] = this.enemyUnits[j];
									break;
								}
							}
						}
					}
				}
				break;
			case 1:
				if (scope == 1) {
					do {
						int pick = ErrorLogger.randomInt(0, this.playerUnits.length);
						chosen = new Unit[1];
						chosen[0] = this.playerUnits[pick];
					} while (chosen[0].dead);
				} else {
					int count = 0;
					for (int j = 0; j < this.playerUnits.length; j++) {
						if (!this.playerUnits[j].dead)
							count++;
					}
					chosen = new Unit[count];
					for (int j = 0; j < this.playerUnits.length; j++) {
						if (!this.playerUnits[j].dead) {
							for (int k = 0; k < chosen.length; k++) {
								if (chosen[k] == null) {
									chosen[k] = this.playerUnits[j];
									break;
								}
							}
						}
					}
				}
				break;
			default:
				break;
			}
			this.summonUnit.setTargets(chosen);
			effectLayer.enterStage(skill, summonUnit);
			this.setSubState((byte) 6);
		}
	}

	/**
	 * command is a value from activeUnit.commands, not the menu row. 0 needs auto battle enabled.
	 * 1 starts targeting an attack. 2 opens the skills without a rage cost. 3 opens the inventory.
	 * 4 opens menu 11 as screen 8 and remembers the screen to return to. 5 escapes by spending one
	 * camp item found by findItem(16). 6 opens the rage-cost skills. Every refusal shows a message
	 * and leaves subState unchanged.
	 */
	private void executeCommand(byte command) {
		switch (command) {
		case 0:
			if (!GameCanvas.autoBattleOn) {
				GameCanvas.instance.showMessageFull("功能未开启！", (byte) 0, (byte) 0, false);
				break;
			}
			GameCanvas.instance.setPurchaseOption((byte) 4);
			break;
		case 1:
			// The selection size is the smaller of the living enemies and maxTargets. Example:
			// maxTargets 2 with 3 alive selects 2, and with 1 alive selects 1.
			if (countAliveEnemies() > activeUnit.maxTargets) {
				initSelectionOrder(activeUnit.maxTargets);
			} else {
				initSelectionOrder(countAliveEnemies());
			}
			// Multi-target selection moves the whole set; a single target uses cursorIndex, which
			// skips dead enemies.
			if (activeUnit.maxTargets != 1 && countAliveEnemies() != 1) {
				moveEnemySelection(false);
			} else {
				moveEnemyCursor(false);
			}
			prepareTargets(command);
			setSubState((byte) 2);
			break;
		case 2:
			if (activeUnit.kind == 2) {
				GameCanvas.instance.showMessageFull("神器没有技能可以使用！", (byte) 0, (byte) 0, false);
				break;
			}
			if (hasQiSkillMenu(activeUnit)) {
				setSubState((byte) 3);
				break;
			}
			GameCanvas.instance.showMessageFull("您还没有学会技能！", (byte) 0, (byte) 0, false);
			break;
		case 3:
			if (hasInventory()) {
				setSubState((byte) 5);
				break;
			}
			GameCanvas.instance.showMessageFull("您没有可以使用的物品！", (byte) 0, (byte) 0, false);
			break;
		case 4:
			// Opens a canvas screen and leaves the battle waiting at subState 1; gameState returns
			// to stateBeforePanel when that screen closes.
			GameCanvas.characterPanel.openShop(11, true);
			GameCanvas.stateBeforePanel = GameCanvas.gameState;
			GameCanvas.gameState = 8;
			break;
		case 5:
			if (GameCanvas.camp.countItem(GameCanvas.findItem(16)) > 0) {
				if (!escapeBlocked) {
					GameCanvas.instance.showMessageFull("使用了遁地结逃跑成功！", (byte) 0, (byte) 0, false);
					// Stats are written back to each non-kind-2 unit's hero before the battle
					// ends, so damage taken carries over after escaping.
					for (int i = 0; i < playerUnits.length; i++) {
						if (playerUnits[i].kind != 2) {
							playerUnits[i].saveToHero();
						}
					}
					this.escapeTimer = 10;
					GameCanvas.camp.addItem(GameCanvas.findItem(16), -1);
					setSubState((byte) 6);
					break;
				}
				GameCanvas.instance.showMessageFull("本次战斗无法逃跑！", (byte) 0, (byte) 0, false);
				break;
			}
			GameCanvas.instance.showMessageFull("请到商店购买遁地结", (byte) 0, (byte) 0, false);
			break;
		case 6:
			if (hasRageSkillMenu(activeUnit)) {
				setSubState((byte) 4);
				break;
			}
			GameCanvas.instance.showMessageFull("您还不能使用怒气技能！", (byte) 0, (byte) 0, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Each enemy's HP is saved in lastHp before the skill from skillDefs[25] hits all of them.
	 */
	public void castOnAllEnemies() {
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].lastHp = enemyUnits[i].hp;
		}
		activeUnit.setTargets(enemyUnits);
		effectLayer.enterStage(GameCanvas.skillDefs[25], activeUnit);
		setSubState((byte) 6);
	}

	/**
	 * mode is the command row held in actionType: 1 attack, 2 and 6 skills, 3 item. Up and down
	 * move the selection, confirm or key 9 starts the action, and key 10 goes back to the command
	 * menu.
	 */
	private void handleTargetInput(byte mode) {
		if (activeUnit == null) {
			return;
		}
		switch (mode) {
		case 1:
			if (activeUnit.maxTargets != 1 && countAliveEnemies() != 1) {
				if (GameCanvas.isUpHeld()) {
					// Every selected index moves by one and moveEnemySelection then pushes entries
					// off dead units and apart from each other; the targets are rebuilt after each
					// move.
					shiftSelection(-1);
					moveEnemySelection(true);
					prepareTargets(mode);
					break;
				}
				if (GameCanvas.isDownHeld()) {
					shiftSelection(1);
					moveEnemySelection(false);
					prepareTargets(mode);
					break;
				}
				if (!GameCanvas.isConfirmPressed() && !Dialog.consumeKey(9, true)) {
					if (Dialog.consumeKey(10, true)) {
						cursorIndex = 0;
						setSubState((byte) 1);
					}
					break;
				}
				startAction(mode);
				setSubState((byte) 6);
				break;
			}
			if (GameCanvas.isUpHeld()) {
				cursorIndex--;
				moveEnemyCursor(true);
				prepareTargets(mode);
				break;
			}
			if (GameCanvas.isDownHeld()) {
				cursorIndex++;
				moveEnemyCursor(false);
				prepareTargets(mode);
				break;
			}
			if (!GameCanvas.isConfirmPressed() && !Dialog.consumeKey(9, true)) {
				if (Dialog.consumeKey(10, true)) {
					cursorIndex = 0;
					setSubState((byte) 1);
				}
				break;
			}
			startAction(mode);
			setSubState((byte) 6);
			break;
		case 2:
		case 6: {
			// A skill of type 1 selects among the party, any other type among the enemies, so the
			// alive count must come from the same side.
			int alive = selectedSkill.targetType == 1 ? countAlivePlayers() : countAliveEnemies();
			if (selectedSkill.targetCount != 1 && alive != 1) {
				if (GameCanvas.isUpHeld()) {
					shiftSelection(-1);
					if (selectedSkill.targetType == 1) {
						movePlayerSelection(true);
					} else {
						moveEnemySelection(true);
					}
					prepareTargets(mode);
					break;
				}
				if (GameCanvas.isDownHeld()) {
					shiftSelection(1);
					if (selectedSkill.targetType == 1) {
						movePlayerSelection(false);
					} else {
						moveEnemySelection(false);
					}
					prepareTargets(mode);
					break;
				}
				if (!GameCanvas.isConfirmPressed() && !Dialog.consumeKey(9, true)) {
					if (Dialog.consumeKey(10, true)) {
						cursorIndex = 0;
						setSubState((byte) 1);
					}
					break;
				}
				// Qi, rage and silver are only paid on confirm, so backing out of targeting costs
				// nothing.
				activeUnit.spendQi(selectedSkill.qiCost);
				activeUnit.spendRage(selectedSkill.rageCost);
				GameCanvas.camp.addSilver(-selectedSkill.moneyCost);
				startAction(mode);
				setSubState((byte) 6);
				break;
			}
			if (GameCanvas.isUpHeld()) {
				cursorIndex--;
				if (selectedSkill.targetType == 1) {
					movePlayerCursor(true);
				} else {
					moveEnemyCursor(true);
				}
				prepareTargets(mode);
				break;
			}
			if (GameCanvas.isDownHeld()) {
				cursorIndex++;
				if (selectedSkill.targetType == 1) {
					movePlayerCursor(false);
				} else {
					moveEnemyCursor(false);
				}
				prepareTargets(mode);
				break;
			}
			if (!GameCanvas.isConfirmPressed() && !Dialog.consumeKey(9, true)) {
				if (Dialog.consumeKey(10, true)) {
					cursorIndex = 0;
					setSubState((byte) 1);
				}
				break;
			}
			activeUnit.spendQi(selectedSkill.qiCost);
			activeUnit.spendRage(selectedSkill.rageCost);
			GameCanvas.camp.addSilver(-selectedSkill.moneyCost);
			startAction(mode);
			setSubState((byte) 6);
			break;
		}
		case 3:
			if (GameCanvas.isUpHeld()) {
				// Item targets cycle over every player slot, dead ones included, which a revive
				// item needs. Example: index 0, three units, up gives 2.
				cursorIndex = cycleIndex((byte) cursorIndex, playerUnits.length - 1, -1);
				prepareTargets(mode);
				break;
			}
			if (GameCanvas.isDownHeld()) {
				cursorIndex = cycleIndex((byte) cursorIndex, playerUnits.length - 1, 1);
				prepareTargets(mode);
				break;
			}
			if (!GameCanvas.isConfirmPressed() && !Dialog.consumeKey(9, true)) {
				if (Dialog.consumeKey(10, true)) {
					setSubState((byte) 1);
				}
				break;
			}
			startAction(mode);
			setSubState((byte) 6);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs in subState 6 and follows the running action by its type until it finishes. It then
	 * marks deaths and either collects the rewards (state 6) or returns to the meters (state 2).
	 */
	private void updateUnitTurn() {
		if (activeUnit == null) {
			return;
		}
		switch (activeUnit.actionType) {
		case 0:
		case 2:
		case 6:
			// While canCast holds, the selected skill is handed to effectLayer; the turn only ends
			// once isReady reports that the animation is done.
			if (activeUnit.canCast()) {
				effectLayer.enterStage(selectedSkill, activeUnit);
			} else if (activeUnit.isReady()) {
				activeUnit.clearAction();
				markDeadPlayers();
				markDeadEnemies();
				if (allEnemiesDown()) {
					collectRewards();
					setState((byte) 6);
				} else {
					cursorIndex = 0;
					setState((byte) 2);
				}
			}
			break;
		case 1:
			if (activeUnit.isReady()) {
				// A plain attack returns the unit to its home position before the turn ends.
				activeUnit.returnHome();
				activeUnit.clearAction();
				markDeadPlayers();
				markDeadEnemies();
				if (allEnemiesDown()) {
					collectRewards();
					setState((byte) 6);
				} else {
					cursorIndex = 0;
					setState((byte) 2);
				}
			}
			break;
		// item
		case 3:
			if (activeUnit.canCast()) {
				applyItemUse();
			} else {
				// After the item takes effect the timer runs down. Then an endsBattle item ends
				// the battle, an item with keepsItem false sends the same unit back to its command
				// menu, and one with keepsItem true ends the turn.
				if (this.delayTimer > 0) {
					this.delayTimer--;
					if (this.delayTimer <= 0) {
						if (this.currentEntry.item.endsBattle) {
							pendingResult = RESULT_NONE;
							resetBattle();
						} else {
							if (!this.currentEntry.item.keepsItem) {
								setState((byte) 3);
								setSubState((byte) 1);
							} else {
								cursorIndex = 0;
								activeUnit.clearAction();
								setState((byte) 2);
							}
						}
					}
				}
			}
			break;
		case 5:
			if (this.escapeTimer > 0) {
				this.escapeTimer--;
				if (this.escapeTimer <= 0) {
					this.pendingResult = RESULT_NONE;
					resetBattle();
				}
			}
			break;
		default:
			break;
		}
		// Runs on every frame of the action, so a party wiped out during any action is caught.
		this.checkAllDefeated();
	}

	private void updateEnemyTurn() {
		if (activeEnemy == null) {
			return;
		}
		// Attacks (1) and skills (2) both wait for isReady, then the enemy returns home and the
		// turn ends like a player's.
		switch (activeEnemy.actionType) {
		case 1:
		case 2:
			if (activeEnemy.isReady()) {
				activeEnemy.returnHome();
				activeEnemy.clearAction();
				markDeadEnemies();
				markDeadPlayers();
				if (allEnemiesDown()) {
					this.collectRewards();
					this.setState((byte) 6);
				} else {
					this.setState((byte) 2);
				}
			}
			break;
		default:
			break;
		}
		this.checkAllDefeated();
	}

	/**
	 * Recomputes the subtitle each frame from the state, the acting unit's actionType and the
	 * subState; overlayTimer goes down on every call, even with no overlay showing.
	 */
	public void updateSubtitle() {
		overlayTimer--;
		switch (state) {
		case 2:
			// An empty string still makes drawSubtitle paint its dark band, with no text.
			subtitleText = "";
			break;
		case 3:
			if (activeUnit == null) {
				return;
			}
			switch (activeUnit.actionType) {
			case 1:
				switch (subState) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					subtitleText = activeUnit.name;
					break;
				case 6:
					// A critical attack shows the critical-hit text rather than the attacker's
					// name.
					if (activeUnit.critical) {
						subtitleText = "会心一击";
					} else {
						subtitleText = new StringBuffer().append(activeUnit.name).append("攻击").toString();
					}
					break;
				default:
					break;
				}
				break;
			case 2:
				switch (subState) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					subtitleText = activeUnit.name;
					break;
				case 6:
					subtitleText = new StringBuffer().append(activeUnit.name).append("使用了")
							.append(selectedSkill.name).toString();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 4:
			if (activeEnemy == null) {
				return;
			}
			switch (activeEnemy.actionType) {
			case 1:
				switch (subState) {
				case 0:
				case 1:
				case 2:
					subtitleText = activeEnemy.enemyDef.name;
					break;
				case 6:
					if (activeEnemy.critical) {
						subtitleText = "会心一击";
					} else {
						subtitleText = new StringBuffer().append(activeEnemy.enemyDef.name).append("攻击").toString();
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		if (overlayText != null && overlayTimer <= 0) {
			overlayText = null;
		}
	}

	/**
	 * Builds the target list for mode and gives it to the active unit. The count is the smaller of
	 * the living units on the chosen side and the action's limit; a skill with targetCount 3 and 2
	 * living enemies yields 2.
	 */
	public void prepareTargets(byte mode) {
		switch (mode) {
		case 1: {
			int count = 0;
			if (this.countAliveEnemies() > activeUnit.maxTargets) {
				count = activeUnit.maxTargets;
			} else {
				count = this.countAliveEnemies();
			}
			this.targets = pickTargets(mode, count);
			activeUnit.setTargets(this.targets);
			break;
		}
		case 2:
		case 6: {
			int count = 0;
			if (this.selectedSkill.targetType == 0 || selectedSkill.targetType == 2) {
				if (this.countAliveEnemies() > this.selectedSkill.targetCount) {
					count = this.selectedSkill.targetCount;
				} else {
					count = this.countAliveEnemies();
				}
			} else if (this.selectedSkill.targetType == 1) {
				if (countAlivePlayers() > this.selectedSkill.targetCount) {
					count = this.selectedSkill.targetCount;
				} else {
					count = countAlivePlayers();
				}
			}
			this.targets = pickTargets(mode, count);
			activeUnit.setTargets(this.targets);
			break;
		}
		case 3:
			this.targets = pickTargets(mode, 1);
			activeUnit.setTargets(this.targets);
			break;
		default:
			break;
		}
	}

	/**
	 * The mode is also stored as the enemy's actionType, so updateEnemyTurn treats it as an
	 * attack.
	 */
	public void selectRandomTargets(byte mode) {
		this.targets = pickRandomTargets(mode);
		activeEnemy.actionType = mode;
		activeEnemy.setTargets(this.targets);
	}

	/**
	 * A unit with hp at zero or below is marked dead. Its death sprite is built only on the frame
	 * it changes from alive to dead, with 1 as the second argument when it carries loot and 0
	 * otherwise.
	 */
	public void markDeadEnemies() {
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].hp <= 0) {
				if (!enemyUnits[i].dead) {
					if (enemyUnits[i].hasLoot) {
						enemyUnits[i].deathEffect = new Sprite(deathAnimation, 1, enemyUnits[i].x,
								enemyUnits[i].y, 0, 0, false);
					} else {
						enemyUnits[i].deathEffect = new Sprite(deathAnimation, 0, enemyUnits[i].x,
								enemyUnits[i].y, 0, 0, false);
					}
				}
				enemyUnits[i].dead = true;
				enemyUnits[i].active = false;
				enemyUnits[i].turnValue = 0;
				enemyUnits[i].clearStatus();
			}
		}
	}

	/**
	 * Player deaths make no death sprite; the meter and statuses are cleared so a later revive
	 * starts clean.
	 */
	public void markDeadPlayers() {
		for (int i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i].hp <= 0) {
				playerUnits[i].dead = true;
				playerUnits[i].turnValue = 0;
				playerUnits[i].clearStatus();
			}
		}
	}

	public void startAction(byte mode) {
		if (activeUnit == null) {
			return;
		}
		Unit unit = activeUnit;
		Unit[] candidates = unit.targets;
		switch (mode) {
		case 1:
			if (candidates == null) {
				return;
			}
			// Only kind 0 units walk: to the screen point (120, 160) when there are several
			// targets, otherwise onto the single target. attacksInPlace then selects the normal
			// attack, a rollCritical hit the critical one, and animation 1 is used otherwise.
			if (unit.kind == 0) {
				if (candidates.length > 1) {
					unit.moveTo(120, 160);
				} else {
					unit.moveTo(candidates[0].x, candidates[0].y);
				}
			}
			if (unit.attacksInPlace(candidates[0])) {
				unit.setAction((byte) 6, 0);
				unit.setAnimState(7);
			} else if (unit.rollCritical()) {
				unit.setAction((byte) 7, 0);
				unit.setAnimState(6);
			} else {
				unit.setAnimState(1);
			}
			break;
		// Skills and items share animation state 5; the effect itself starts later in
		// updateUnitTurn.
		case 2:
		case 3:
		case 6:
			unit.setAnimState(5);
			break;
		default:
			break;
		}
	}

	public int countAliveEnemies() {
		int dead = 0;
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].dead) {
				dead++;
			}
		}
		// Counts the dead and subtracts, so an empty array gives 0.
		return enemyUnits.length - dead;
	}

	public int countAlivePlayers() {
		if (playerUnits == null) {
			// 99 outside a battle, so checkAllDefeated never sees a wiped-out party when there are
			// no units.
			return 99;
		}
		int dead = 0;
		for (int i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i].dead) {
				dead++;
			}
		}
		return playerUnits.length - dead;
	}

	/**
	 * Besides answering, a true result clears the subtitle and sets pendingResult to RESULT_NONE,
	 * which the result screen needs.
	 */
	public boolean allEnemiesDown() {
		int dead = 0;
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].dead) {
				dead++;
			}
		}
		if (dead >= enemyUnits.length) {
			this.subtitleText = null;
			this.pendingResult = RESULT_NONE;
			return true;
		}
		return false;
	}

	/**
	 * Stage 0 builds the experience text, saves each unit's battle stats back, grants the
	 * experience and adds a line per level-up and learned skill. Stage 1 shows the drops; when
	 * there are none it grants the rewards and ends the battle at once.
	 */
	public void collectRewards() {
		if (this.resultStage == 0) {
			String text = new StringBuffer().append("获得经验\n").append(gainedExp).append("\n").append("获得金钱").append("\n")
					.append(gainedMoney).toString();
			boolean empty = true;
			if (empty) {
				// A trailing newline is added up front and cut off again at the end when no
				// level-up line was appended.
				text = new StringBuffer().append(text).append("\n").toString();
			}
			for (int i = 0; i < playerUnits.length; i++) {
				if (playerUnits[i].kind == 0) {
					Hero hero = playerUnits[i].hero;
					boolean levelUp = false;
					playerUnits[i].saveToHero();
					hero.newSkills.removeAllElements();
					// Dead heroes and heroes at level 99 gain nothing, though their stats are
					// still saved above.
					if (!playerUnits[i].dead && hero.level < 99) {
						hero.addExp(gainedExp);
						if (hero.canLevelUp()) {
							levelUp = true;
						}
						if (escaped) {
							levelUp = true;
						}
						if (levelUp) {
							empty = false;
							// countLevelUps gives how many levels the new experience covers, so
							// several levels can be gained at once, followed by a stat recalc and
							// a full restore.
							hero.gainLevels(hero.countLevelUps(), false);
							hero.recalcStats();
							hero.restoreAll();
							hero.collectNewSkills();
							hero.loadSkills();
							text = new StringBuffer().append(text).append("\n").append(hero.heroDef.name).append("提升至")
									.append(hero.level).append("级").toString();
							// 习得技能
							if (!hero.newSkills.isEmpty()) {
								for (int j = 0; j < hero.newSkills.size(); j++) {
									BuffInfo skill = (BuffInfo) hero.newSkills.elementAt(j);
									text = new StringBuffer().append(text).append("\n")
											.append("<c=7cfa00,000000,1>").append(hero.heroDef.name).append("</c>")
											.append("习得").append(skill.toString()).append("\n").toString();
								}
							}
						}
					}
				} else {
					playerUnits[i].saveToSpirit();
					boolean spiritLevelUp = false;
					EnemyUnit spirit = playerUnits[i].spiritUnit;
					// A spirit at level 99 gets no experience, but the level-up check below still
					// runs.
					if (spirit.level < 99) {
						spirit.addExp(this.gainedExp);
					}
					if (spirit.canLevelUp()) {
						spiritLevelUp = true;
					}
					if (escaped) {
						spiritLevelUp = true;
					}
					if (spiritLevelUp) {
						empty = false;
						spirit.addLevels(spirit.countLevelUps());
						spirit.fullHeal();
						text = new StringBuffer().append(text).append("\n").append(spirit.spirit.name).append("提升至")
								.append(spirit.level).append("级").toString();
					}
				}
			}
			if (empty) {
				text = text.substring(0, text.length() - 1);
			}
			int lineHeight = 16;
			this.resultBox = new TextBlock(text, panelWidth - 20, Dialog.bigFont, highlightStyle, (byte) 0);
			// Example: five text lines give 5 * 16 + 20 = 100 pixels.
			this.resultBoxHeight = resultBox.getLineCount() * lineHeight + 20;
			resultBox.layout(resultBoxHeight, lineHeight, 0);
		} else {
			String dropText = "";
			if (this.resultText.length() > 0) {
				dropText = new StringBuffer().append("获得").append(this.resultText).toString();
			}
			if (dropText.length() <= 0) {
				grantRewards();
				resetBattle();
				return;
			}
			int lineHeight = 16;
			resultBox = new TextBlock(dropText, panelWidth - 20, Dialog.bigFont, highlightStyle, (byte) 0);
			resultBoxHeight = resultBox.getLineCount() * lineHeight + 20;
			resultBox.layout(resultBoxHeight, lineHeight, 0);
		}
	}

	/**
	 * Must run after the enemy units exist, because it writes hasLoot on them, and before loading
	 * step 5 clears encounter. Totals restart at zero, so a repeat call rerolls everything.
	 */
	public void rollDrops() {
		// Totals restart at zero so a repeat call rerolls everything.
		this.gainedMoney = 0;
		this.gainedExp = 0;
		this.dropItems.removeAllElements();
		this.dropEquips.removeAllElements();
		this.resultText = "";
		for (int i = 0; i < this.encounter.length; i++) {
			ChapterInfo drop = this.encounter[i].drop;
			int money = drop.minGold;
			// Gold is exactly minGold when goldRange is 0; otherwise it comes from randomInt
			// between minGold and minGold + goldRange.
			if (drop.goldRange > 0) {
				money = ErrorLogger.randomInt(money, drop.minGold + drop.goldRange);
			}
			this.gainedMoney += money;
			int exp = ErrorLogger.randomInt(drop.minExp, drop.minExp + drop.expRange);
			this.gainedExp += exp;
			boolean dropped = false;
			for (int j = 0; j < drop.itemDropChance.length; j++) {
				// Each entry is rolled on its own against a percentage, so one enemy can drop
				// several items.
				if (ErrorLogger.randomInt(0, 100) < drop.itemDropChance[j]) {
					dropped = true;
					this.addDropItem(GameCanvas.findItem(drop.itemDropIds[j]), 1);
				}
			}
			for (int j = 0; j < drop.equipDropChance.length; j++) {
				if (ErrorLogger.randomInt(0, 100) < drop.equipDropChance[j]) {
					dropped = true;
					this.addDropEquip(GameCanvas.findEquip(drop.equipDropIds[j]), 1);
				}
			}
			// hasLoot decides which death sprite markDeadEnemies builds for this enemy.
			this.enemyUnits[i].hasLoot = dropped;
		}
		for (int i = 0; i < this.dropItems.size(); i++) {
			GearEntry entry = (GearEntry) this.dropItems.elementAt(i);
			this.resultText = new StringBuffer().append(this.resultText).append("\n").append(entry.toString()).toString();
		}
		for (int i = 0; i < this.dropEquips.size(); i++) {
			ItemEntry2 entry = (ItemEntry2) this.dropEquips.elementAt(i);
			this.resultText = new StringBuffer().append(this.resultText).append("\n").append(entry.toString()).toString();
		}
	}

	/**
	 * Merges by id. A count is added to an existing entry, and the entry is removed once it
	 * reaches zero or less. A new id is added only for a positive count. Returns the resulting
	 * count, or 0. A null item or a zero count does nothing.
	 */
	public int addDropItem(Buff item, int count) {
		if (item == null) {
			return 0;
		}
		if (count == 0) {
			return 0;
		}
		boolean found = false;
		for (int i = 0; i < this.dropItems.size(); i++) {
			GearEntry entry = (GearEntry) this.dropItems.elementAt(i);
			if (entry.item.id == item.id) {
				found = true;
				// Example: an entry holding 2 that gets count -2 is removed and 0 is returned; one
				// that gets +3 returns 5.
				entry.count += count;
				if (entry.count <= 0) {
					this.dropItems.removeElementAt(i);
					return 0;
				}
				return entry.count;
			}
		}
		if (count > 0 && !found) {
			this.dropItems.addElement(new GearEntry(item, count));
			return count;
		}
		return 0;
	}

	/**
	 * Same merging rules as addDropItem, for equipment templates.
	 */
	public int addDropEquip(ItemTemplate equip, int count) {
		if (equip == null) {
			return 0;
		}
		if (count == 0) {
			return 0;
		}
		boolean found = false;
		for (int i = 0; i < this.dropEquips.size(); i++) {
			ItemEntry2 entry = (ItemEntry2) this.dropEquips.elementAt(i);
			if (entry.equip.id == equip.id) {
				found = true;
				entry.count += count;
				if (entry.count <= 0) {
					this.dropEquips.removeElementAt(i);
					return 0;
				}
				return entry.count;
			}
		}
		if (count > 0 && !found) {
			this.dropEquips.addElement(new ItemEntry2(equip, count));
			return count;
		}
		return 0;
	}

	/**
	 * Called once the result screen closes. Gold goes straight to the camp and every drop entry is
	 * added with its merged count.
	 */
	private void grantRewards() {
		GameCanvas.camp.gold += gainedMoney;
		System.err.println("drop");
		for (int i = 0; i < this.dropItems.size(); i++) {
			GearEntry entry = (GearEntry) this.dropItems.elementAt(i);
			GameCanvas.camp.addItem(entry.item, entry.count);
		}
		for (int i = 0; i < this.dropEquips.size(); i++) {
			ItemEntry2 entry = (ItemEntry2) this.dropEquips.elementAt(i);
			GameCanvas.camp.addEquip(entry.equip, entry.count);
		}
	}

	/**
	 * With auto battle on, a wiped-out party calls setPurchaseOption(3) rather than ending the
	 * battle; otherwise the defeat result is set and shown.
	 */
	private void checkAllDefeated() {
		if (countAlivePlayers() == 0) {
			if (GameCanvas.autoBattleOn) {
				GameCanvas.instance.setPurchaseOption((byte) 3);
			} else {
				pendingResult = RESULT_DEFEAT;
				setState((byte) 6);
				GameCanvas.instance.showMessageFull("队伍全灭!", (byte) 0, (byte) 0, false);
			}
		}
	}

	/**
	 * Gives the party distinct starting meters from {50, 60, 70, 80, 90} in shuffled order, then
	 * lets randomizeTurn adjust each unit. There are only five values, so at most five player
	 * units fit; the enemies keep their meters.
	 */
	public void shuffleTimers() {
		int[] pool = new int[5];
		for (int i = 0; i < pool.length; i++) {
			pool[i] = i * 10 + 50;
		}
		int n = 0;
		for (int i = 0; i < pool.length; i++) {
			int r = ErrorLogger.randomInt(0, pool.length - 1 - n);
			int tmp = pool[r];
			pool[r] = pool[i];
			pool[i] = tmp;
			n++;
		}
		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i].turnValue = pool[i];
		}
		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i].randomizeTurn();
		}
	}

	/**
	 * Input handler, called once per frame. clearKeys runs whatever the state.
	 */
	public void handleInput() {
		switch (state) {
		case 1:
			GameCanvas.instance.advanceSpeech();
			break;
		case 3:
			handlePlayerInput();
			break;
		case 6:
			handleResultInput();
			break;
		default:
			break;
		}
		Dialog.clearKeys();
	}

	/**
	 * actionType serves as the menu row here, and that same value later selects the targeting mode
	 * and the updateUnitTurn branch, so command rows and action types line up.
	 */
	private void handlePlayerInput() {
		if (activeUnit == null) {
			return;
		}
		int length = activeUnit.commands.length;
		byte current = activeUnit.actionType;
		switch (subState) {
		case 1:
			if (GameCanvas.isUpHeld()) {
				// The row wraps at both ends of commands; confirm runs the command mapped to the
				// row, not the row number itself.
				activeUnit.actionType = cycleIndex(current, length - 1, -1);
			} else if (GameCanvas.isDownHeld()) {
				activeUnit.actionType = cycleIndex(current, length - 1, 1);
			} else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
				executeCommand(activeUnit.commands[current]);
			}
			break;
		case 2:
			handleTargetInput(current);
			break;
		case 3:
			// The menu is read every frame, so the selected skill and its description follow the
			// cursor.
			this.selectionMenu.update();
			this.menuCursor = this.selectionMenu.getSelectedIndex();
			selectQiSkill(this.menuCursor);
			showSkillMessage(this.selectedSkill);
			if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
				boolean ok = false;
				int qi = activeUnit.qi;
				int money = GameCanvas.camp.gold;
				// A skill with a qi cost is checked against qi only; any other is checked against
				// camp gold. Example: moneyCost 100 with 80 gold is refused.
				if (this.selectedSkill.qiCost > 0) {
					if (qi >= this.selectedSkill.qiCost) {
						ok = true;
					} else {
						GameCanvas.instance.showMessageFull("真气不足！", (byte) 0, (byte) 0, false);
					}
				} else {
					if (money >= this.selectedSkill.moneyCost) {
						ok = true;
					} else {
						GameCanvas.instance.showMessageFull("金钱不足！", (byte) 0, (byte) 0, false);
					}
				}
				if (ok) {
					this.messageBox = null;
					this.cursorIndex = 0;
					// Targeting is set up as in executeCommand: the selection holds the smaller of
					// the limit and the living units, and multi-target or single-cursor movement
					// is chosen the same way.
					if (this.selectedSkill.targetType == 0 || this.selectedSkill.targetType == 2) {
						if (this.countAliveEnemies() > this.selectedSkill.targetCount) {
							initSelectionOrder(this.selectedSkill.targetCount);
						} else {
							initSelectionOrder(this.countAliveEnemies());
						}
						if (this.selectedSkill.targetCount != 1 && this.countAliveEnemies() != 1) {
							moveEnemySelection(false);
						} else {
							moveEnemyCursor(false);
						}
					} else if (this.selectedSkill.targetType == 1) {
						if (countAlivePlayers() > this.selectedSkill.targetCount) {
							initSelectionOrder(this.selectedSkill.targetCount);
						} else {
							initSelectionOrder(countAlivePlayers());
						}
						if (this.selectedSkill.targetCount != 1 && countAlivePlayers() != 1) {
							movePlayerSelection(false);
						} else {
							movePlayerCursor(false);
						}
					}
					prepareTargets(current);
					setSubState((byte) 2);
				}
			} else if (Dialog.consumeKey(10, true)) {
				this.messageBox = null;
				setSubState((byte) 1);
			}
			break;
		case 4:
			this.selectionMenu.update();
			this.menuCursor = this.selectionMenu.getSelectedIndex();
			selectRageSkill(this.menuCursor);
			showSkillMessage(this.selectedSkill);
			if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
				boolean ok = false;
				int rage = activeUnit.rage;
				// A skill is only accepted when rageCost is above 0 and rage covers it.
				if (this.selectedSkill.rageCost > 0) {
					if (rage >= this.selectedSkill.rageCost) {
						ok = true;
					} else {
						GameCanvas.instance.showMessageFull("怒气不足！", (byte) 0, (byte) 0, false);
					}
				}
				if (ok) {
					this.messageBox = null;
					this.cursorIndex = 0;
					if (this.selectedSkill.targetType == 0 || this.selectedSkill.targetType == 2) {
						if (this.countAliveEnemies() > this.selectedSkill.targetCount) {
							initSelectionOrder(this.selectedSkill.targetCount);
						} else {
							initSelectionOrder(this.countAliveEnemies());
						}
						if (this.selectedSkill.targetCount != 1 && this.countAliveEnemies() != 1) {
							moveEnemySelection(false);
						} else {
							moveEnemyCursor(false);
						}
					} else if (this.selectedSkill.targetType == 1) {
						if (countAlivePlayers() > this.selectedSkill.targetCount) {
							initSelectionOrder(this.selectedSkill.targetCount);
						} else {
							initSelectionOrder(countAlivePlayers());
						}
						if (this.selectedSkill.targetCount != 1 && countAlivePlayers() != 1) {
							movePlayerSelection(false);
						} else {
							movePlayerCursor(false);
						}
					}
					prepareTargets(current);
					setSubState((byte) 2);
				}
			} else if (Dialog.consumeKey(10, true)) {
				this.messageBox = null;
				setSubState((byte) 1);
			}
			break;
		case 5:
			this.inventoryPager.handleInput();
			refreshInventory();
			if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
				// An item with endsBattle acts as an escape: units are saved, one item is spent
				// and delayTimer runs down in subState 6. Any other item goes to choosing a party
				// target.
				if (currentEntry.item.endsBattle) {
					if (!this.escapeBlocked) {
						GameCanvas.instance.showMessageFull("使用了遁地结逃跑成功！", (byte) 0, (byte) 0, false);
						for (int i = 0; i < playerUnits.length; i++) {
							if (playerUnits[i].kind != 2) {
								playerUnits[i].saveToHero();
							}
						}
						this.delayTimer = 10;
						GameCanvas.camp.addItem(currentEntry.item, -1);
						setSubState((byte) 6);
					} else {
						GameCanvas.instance.showMessageFull("本次战斗无法逃跑！", (byte) 0, (byte) 0, false);
					}
				} else {
					prepareTargets(current);
					setSubState((byte) 2);
				}
			} else if (Dialog.consumeKey(10, true)) {
				setSubState((byte) 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Keys are ignored after a defeat. The first confirm moves to the drop text; the second grants
	 * the rewards and ends the battle.
	 */
	private void handleResultInput() {
		if (pendingResult == RESULT_NONE && (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))) {
			if (resultStage == 0) {
				resultStage = 1;
				collectRewards();
			} else {
				grantRewards();
				resetBattle();
			}
		}
	}

	/**
	 * Draws one frame for the current state; the subtitle band is drawn last, over everything.
	 */
	public void paint(Graphics graphics) {
		switch (state) {
		case 0: {
			Dialog.fillBackground(graphics, 0);
			int width = GameCanvas.instance.loadingFrameImage.getWidth();
			int height = GameCanvas.instance.loadingFrameImage.getHeight();
			int x = 240 - width;
			int y = 320 - height;
			graphics.drawImage(GameCanvas.instance.loadingFrameImage, x, y, 0);
			// 按加载进度裁剪
			graphics.setClip(x, y, width, loadStep * height / 20);
			graphics.drawImage(GameCanvas.instance.loadingFillImage, x, y, 0);
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			drawBattlefield(graphics);
			effectLayer.paint(graphics);
			drawPartyStatus(graphics);
			if (state == 3) {
				drawSubStateUi(graphics);
				break;
			}
			if (state == 1) {
				GameCanvas.instance.paintSpeech(graphics);
				break;
			}
			if (state == 6 && pendingResult == RESULT_NONE) {
				// The result box is centred from panelWidth and the height stored when it was
				// built.
				drawResultBox(graphics, (screenWidth - panelWidth) / 2, (screenHeight - resultBoxHeight) / 2);
			}
			break;
		default:
			break;
		}
		drawSubtitle(graphics);
	}

	/**
	 * Draws nothing while subtitleText is null. Text is centred on a dark band 15 px high at y 34,
	 * and an overlay takes the place of the subtitle.
	 */
	private void drawSubtitle(Graphics graphics) {
		if (subtitleText == null) {
			return;
		}
		Dialog.applyClip(graphics);
		ErrorLogger.fillAlphaRect(graphics, -2013265920, 0, 34, screenWidth, 15);
		if (overlayText != null) {
			Dialog.bigFont.drawString(graphics, overlayText, (screenWidth - Dialog.bigFont.stringWidth(overlayText)) / 2, 35,
					-1, 0, (byte) 1);
		} else {
			Dialog.bigFont.drawString(graphics, subtitleText, (screenWidth - Dialog.bigFont.stringWidth(subtitleText)) / 2,
					35, -1, 0, (byte) 1);
		}
	}

	/**
	 * Units are drawn in drawOrder, which is sorted by y, so lower units cover higher ones. Next
	 * come the front flash, overlays and floats, with the turn bar on top.
	 */
	private void drawBattlefield(Graphics graphics) {
		Dialog.applyClip(graphics);
		Dialog.fillBackground(graphics, 0);
		// The background is centred on the screen and moved by the shake offsets.
		ErrorLogger.drawImage(graphics, bgImage, shakeX + (screenWidth - bgImage.getWidth()) / 2,
				shakeY + (screenHeight - bgImage.getHeight()) / 2, 0);
		drawBackFlash(graphics);
		for (int i = 0; i < unitList.size(); i++) {
			((Unit) unitList.elementAt(drawOrder[i])).draw(graphics);
		}
		drawFrontFlash(graphics);
		drawUnitOverlays(graphics);
		drawFloats(graphics);
		// The 180-px turn bar is centred horizontally near the top.
		drawTurnBar(graphics, (screenWidth - 180) / 2, 17);
	}

	private void drawSubStateUi(Graphics graphics) {
		// Panels are centred on the screen from panelWidth and panelHeight.
		int x = (screenWidth - panelWidth) / 2;
		int y = (screenHeight - panelHeight) / 2;
		switch (subState) {
		case 1:
			drawCommandMenu(graphics, (screenWidth - 102) / 2, (screenHeight - 174) / 2 - 20);
			break;
		case 2:
			drawTargetMarkers(graphics);
			break;
		case 3:
		case 4:
			drawSkillPanel(graphics, x, y);
			break;
		case 5:
			drawItemPanel(graphics, x, y);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws one card per player slot. With a 240-px screen, gap is (240 - 234) / 4 = 1, card i
	 * starts at x 1 + i * 79 and the cards start at y 224. Each bar length is value * 57 /
	 * maximum; hp 150 of 300 draws 28 px.
	 */
	private void drawPartyStatus(Graphics graphics) {
		Dialog.applyClip(graphics);
		int cardWidth = 78;
		int cardHeight = 96;
		int gap = (screenWidth - 3 * cardWidth) / 4;
		int barWidth = 57;
		int barLeft = (screenWidth - 3 * cardWidth) / 4 + 11;
		int top = screenHeight - cardHeight;
		for (int i = 0; i < playerUnits.length; i++) {
			Dialog.applyClip(graphics);
			ErrorLogger.drawImage(graphics, unitBackImages[i], gap + i * (gap + cardWidth), top, 0);
			int hp = playerUnits[i].hp;
			int maxHp = playerUnits[i].maxHp;
			int qi = playerUnits[i].qi;
			int maxQi = playerUnits[i].maxQi;
			int rage = playerUnits[i].rage;
			int maxRage = playerUnits[i].maxRage;
			if (playerUnits[i].kind == 0) {
				drawBar(graphics, barLeft + i * (gap + cardWidth) + 4, top + 67, hp * barWidth / maxHp, hpBarColors);
				drawBar(graphics, barLeft + i * (gap + cardWidth) + 4, top + 76, qi * barWidth / maxQi, mpBarColors);
				drawBar(graphics, barLeft + i * (gap + cardWidth) + 4, top + 85, rage * barWidth / maxRage, spBarColors);
				ErrorLogger.drawImage(graphics, slashImage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2, top + 62, 0);
				ErrorLogger.drawImage(graphics, slashImage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2, top + 71, 0);
				ErrorLogger.drawImage(graphics, slashImage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2, top + 80, 0);
				// A number of n digits takes 6n - (n - 1) pixels, so it can be right-aligned
				// against the slash; "150" is 16 px wide.
				int hpWidth = ("" + hp).length() * 6 - (("" + hp).length() - 1);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, hp, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2 - hpWidth, top + 62);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, maxHp, barLeft + i * (gap + cardWidth) + barWidth / 2 + 7, top + 62);
				int qiWidth = ("" + qi).length() * 6 - (("" + qi).length() - 1);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, qi, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2 - qiWidth, top + 71);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, maxQi, barLeft + i * (gap + cardWidth) + barWidth / 2 + 7, top + 71);
				int rageWidth = ("" + rage).length() * 6 - (("" + rage).length() - 1);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, rage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2 - rageWidth, top + 80);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, maxRage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 7, top + 80);
			} else if (playerUnits[i].kind == 2) {
				// A kind 2 card draws no qi bar but still prints the qi numbers.
				drawBar(graphics, barLeft + i * (gap + cardWidth) + 4, top + 67, hp * barWidth / maxHp, hpBarColors);
				drawBar(graphics, barLeft + i * (gap + cardWidth) + 4, top + 85, rage * barWidth / maxRage, spBarColors);
				ErrorLogger.drawImage(graphics, slashImage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2, top + 62, 0);
				ErrorLogger.drawImage(graphics, slashImage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2, top + 71, 0);
				ErrorLogger.drawImage(graphics, slashImage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2, top + 80, 0);
				int hpWidth = ("" + hp).length() * 6 - (("" + hp).length() - 1);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, hp, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2 - hpWidth, top + 62);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, maxHp, barLeft + i * (gap + cardWidth) + barWidth / 2 + 7, top + 62);
				int qiWidth = ("" + qi).length() * 6 - (("" + qi).length() - 1);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, qi, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2 - qiWidth, top + 71);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, maxQi, barLeft + i * (gap + cardWidth) + barWidth / 2 + 7, top + 71);
				int rageWidth = ("" + rage).length() * 6 - (("" + rage).length() - 1);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, rage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 2 - rageWidth, top + 80);
				CharacterPanel.drawNumber(graphics, numberWhiteImage, maxRage, barLeft + i * (gap + cardWidth) + barWidth / 2 + 7, top + 80);
			}
			// Frame 8 of the shared effect animation marks a unit with buffTurns left.
			if (playerUnits[i].buffTurns > 0) {
				Unit.effectAnim.draw(graphics, 8, ErrorLogger.frameCounter, gap + i * (gap + cardWidth) - 10, top + 57, false);
			}
		}
	}

	/**
	 * The top and bottom rows are inset by one pixel at each end, which rounds the bar's corners.
	 */
	public void drawBar(Graphics graphics, int x, int y, int width, int[] colors) {
		graphics.setColor(colors[0]);
		graphics.fillRect(x + 1, y, width - 2, 1);
		graphics.setColor(colors[1]);
		graphics.fillRect(x, y + 1, width, 1);
		graphics.setColor(colors[2]);
		graphics.fillRect(x, y + 2, width, 1);
		graphics.setColor(colors[3]);
		graphics.fillRect(x + 1, y + 3, width - 2, 1);
	}

	/**
	 * Only units flagged by markSelected get a marker, drawn 70 px above the unit with a frame
	 * cycling through 0 to 2.
	 */
	private void drawTargetMarkers(Graphics graphics) {
		if (targets == null) {
			return;
		}
		Dialog.applyClip(graphics);
		int w = 11;
		int h = 21;
		for (int i = 0; i < targets.length; i++) {
			if (targets[i].selected) {
				ErrorLogger.drawFrame(graphics, targetIconImage, ErrorLogger.frameCounter % 3, w, h, 0, targets[i].x - 5, targets[i].y - 70);
			}
		}
	}

	private void drawSkillPanel(Graphics graphics, int x, int y) {
		Dialog.applyClip(graphics);
		graphics.setColor(11351);
		graphics.fillRect(x, y, panelWidth, panelHeight);
		int listHeight = 122;
		CharacterPanel.drawPanelFrame(graphics, x + 1, y + 16, panelWidth - 2, listHeight);
		CharacterPanel.drawPanelFrame(graphics, x + 1, y + 16 + listHeight, panelWidth - 2, panelHeight - listHeight - 16);
		CharacterPanel.drawInsetFrame(graphics, x + 3, y + 16 + 2, panelWidth - 6, 116);
		messageBox.draw(graphics, x + 3, y + 16 + listHeight + 3);
		int barBgWidth = 91;
		int barWidth = 89;
		Dialog.applyClip(graphics);
		graphics.setColor(398111);
		graphics.fillRect(x + 43, y + 16 + 13, barBgWidth, 5);
		// The bar at the top shows qi for the qi list (subState 3) and rage for the rage list. The
		// current value is right-aligned left of the slash at 5 px per digit.
		if (subState == 3) {
			CharacterPanel.drawBlueBar(graphics, x + 44, y + 16 + 14, activeUnit.qi * barWidth / activeUnit.maxQi);
			int textWidth = ("" + activeUnit.qi).length() * 5;
			CharacterPanel.drawNumber(graphics, numberWhiteImage, activeUnit.qi, x + 43 + barWidth / 2 - textWidth - 1, y + 16 + 9);
			ErrorLogger.drawImage(graphics, slashImage, x + 43 + barWidth / 2 + 1, y + 16 + 9, 0);
			CharacterPanel.drawNumber(graphics, numberWhiteImage, activeUnit.maxQi, x + 43 + barWidth / 2 + 2 + slashImage.getWidth(), y + 16 + 9);
		} else {
			CharacterPanel.drawGoldBar(graphics, x + 44, y + 16 + 14, activeUnit.rage * barWidth / activeUnit.maxRage);
			int textWidth = ("" + activeUnit.rage).length() * 5;
			CharacterPanel.drawNumber(graphics, numberWhiteImage, activeUnit.rage, x + 43 + barWidth / 2 - textWidth - 1, y + 16 + 9);
			ErrorLogger.drawImage(graphics, slashImage, x + 43 + barWidth / 2 + 1, y + 16 + 9, 0);
			CharacterPanel.drawNumber(graphics, numberWhiteImage, activeUnit.maxRage, x + 43 + barWidth / 2 + 2 + slashImage.getWidth(), y + 16 + 9);
		}
		Dialog.applyClip(graphics);
		int rowWidth = 150;
		int rowHeight = 15;
		// Five row backgrounds are always drawn, matching the menu's maximum of five visible rows.
		for (int r = 0; r < 5; r++) {
			CharacterPanel.drawListRow(graphics, x + 6, y + 16 + 27 + r * (rowHeight + 1), rowWidth, rowHeight);
		}
		if (selectionMenu != null) {
			Vector vector = null;
			if (subState == 3) {
				vector = activeUnit.hero.qiSkills;
			} else if (subState == 4) {
				if (activeUnit.kind == 0) {
					vector = activeUnit.hero.rageSkills;
				} else if (activeUnit.kind == 2) {
					vector = new Vector();
					short skillIndex = activeUnit.spiritUnit.spirit.learnedSkillId;
					vector.addElement(GameCanvas.skillDefs[skillIndex]);
				}
			}
			// vector must match the menu contents. For kind 2 units it is rebuilt on every frame
			// from the spirit's learnedBuffId.
			for (int r = 0; r < selectionMenu.getVisibleCount(); r++) {
				// Icons are taken from the same list offset by the first visible row, so scrolled
				// rows stay paired with their skills.
				BuffInfo skill = (BuffInfo) vector.elementAt(r + selectionMenu.getFirstVisible());
				ErrorLogger.drawFrame(graphics, skillIconImage, skill.iconIndex, 12, 12, 0, x + 8, y + 16 + 29 + r * (rowHeight + 1));
			}
			int[] normalColors = { 16711500, 0, 1 };
			int[] selectedColors = { 16711680, 0, 1 };
			selectionMenu.draw(graphics, x + 35, y + 16 + 27, normalColors, selectedColors, (byte) 1);
			int trackHeight = 79;
			// With one skill, steps would be 0; it is raised to 1 because drawScrollBar divides by
			// it.
			int steps = selectionMenu.getItemCount() - 1;
			if (steps == 0) {
				steps = 1;
			}
			drawScrollBar(graphics, x + 160, y + 16 + 27, trackHeight, steps, selectionMenu.getSelectedIndex());
		}
		Dialog.applyClip(graphics);
		ErrorLogger.drawImage(graphics, titleImage, x + (panelWidth - titleImage.getWidth()) / 2, y - 8, 0);
		titleAnimation.draw(graphics, 13, x + panelWidth / 2, y + 5, false);
	}

	public void drawItemPanel(Graphics graphics, int x, int y) {
		Dialog.applyClip(graphics);
		graphics.setColor(11351);
		graphics.fillRect(x, y, panelWidth, panelHeight);
		int listHeight = 135;
		CharacterPanel.drawPanelFrame(graphics, x + 1, y + 16, panelWidth - 2, listHeight);
		CharacterPanel.drawPanelFrame(graphics, x + 1, y + 16 + listHeight, panelWidth - 2, panelHeight - listHeight - 16);
		int insetHeight = 127;
		CharacterPanel.drawInsetFrame(graphics, x + 3, y + 16 + 3, panelWidth - 6, insetHeight);
		drawBox(graphics, x + 5, y + 16 + 5, panelWidth - 10, insetHeight - 5, gridColors);
		int cellSize = 26;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 5; col++) {
				ErrorLogger.drawImage(graphics, itemBackImage, x + 17 + col * cellSize, y + 16 + 15 + row * cellSize, 0);
			}
		}
		int step = itemBackImage.getWidth() + 2;
		// Each entry sits at column i % 5 and row i / 5. Once the pager row passes 3 the grid
		// scrolls to show rows row - 3 to row, moved up by (row - 3) * step. Example: row 5 shows
		// rows 2 to 5.
		for (int i = 0; i < inventoryEntries.size(); i++) {
			GearEntry entry = (GearEntry) inventoryEntries.elementAt(i);
			int col = i % 5;
			int row = i / 5;
			int count = entry.count;
			int textWidth = ("" + entry.count).length() * 6 - (("" + entry.count).length() - 1);
			// 超过4行时只绘制可见的4行
			if (inventoryPager.getRow() > 3) {
				if (row >= inventoryPager.getRow() - 3 && row <= inventoryPager.getRow()) {
					drawItemIcon(graphics, x + 18 + col * step, y - (inventoryPager.getRow() - 3) * step + 32 + row * step,
							entry.item.iconIndex, entry.item.quality);
					drawNumber(graphics, numberWhiteImage, count, x + 18 + col * step + 22 - textWidth,
							y - (inventoryPager.getRow() - 3) * step + 32 + row * step + 15);
				}
			} else if (row < 4) {
				drawItemIcon(graphics, x + 18 + col * step, y + 32 + row * step, entry.item.iconIndex, entry.item.quality);
				drawNumber(graphics, numberWhiteImage, count, x + 18 + col * step + 22 - textWidth, y + 32 + row * step + 15);
			}
		}
		int trackHeight = 102;
		int steps = inventoryPager.getLastRow() + 1;
		if (steps == 0) {
			steps = 1;
		}
		drawScrollBar(graphics, x + 153, y + 16 + 15, trackHeight, steps, inventoryPager.getRow());
		Dialog.applyClip(graphics);
		if (inventoryPager.getRow() > 3) {
			// While scrolled, the selection frame stays on the bottom visible row.
			drawSelectionFrame(graphics, x + 15 + inventoryPager.getColumn() * step, y + 29 + 3 * step, 28, 28);
		} else {
			drawSelectionFrame(graphics, x + 15 + inventoryPager.getColumn() * step, y + 29 + inventoryPager.getRow() * step, 28, 28);
		}
		this.messageBox.draw(graphics, x + 5, y + 16 + 136);
		Dialog.applyClip(graphics);
		ErrorLogger.drawImage(graphics, titleImage, x + (panelWidth - titleImage.getWidth()) / 2, y - 8, 0);
		titleAnimation.draw(graphics, 15, x + panelWidth / 2, y + 5, false);
	}

	/**
	 * Icons are drawn in barPos order from updateBattlefield, and barPos is clamped to 144 in place.
	 * fightIconImage holds six frames side by side.
	 */
	private void drawTurnBar(Graphics graphics, int x, int y) {
		Dialog.applyClip(graphics);
		drawTurnTrack(graphics, x, y, 180);
		// Each icon is one sixth of the image's width.
		int iconWidth = fightIconImage.getWidth() / 6;
		int height = fightIconImage.getHeight();
		for (int i = 0; i < unitList.size(); i++) {
			Unit unit = (Unit) unitList.elementAt(iconOrder[i]);
			if (!unit.dead) {
				if (unit.barPos > 144) {
					unit.barPos = 144;
				}
				ErrorLogger.drawFrame(graphics, fightIconImage, unit.iconFrame, iconWidth, height, 0,
						x + unit.barPos - iconWidth / 2 + 14, y - height + 18);
			}
		}
	}

	/**
	 * Two arrows frame the row at actionType * 18 + 30, nudged by per-row offsets; the tables have
	 * seven entries, so actionType must stay within 0 to 6. The right arrow is 70 px to the right
	 * with transform 2.
	 */
	private void drawCommandMenu(Graphics graphics, int x, int y) {
		Dialog.applyClip(graphics);
		ErrorLogger.drawImage(graphics, commandMenuImage, x, y, 0);
		int w = 21;
		int h = 11;
		int[] offsetX = { 0, 0, 0, 0, 6, 6, 10 };
		int[] offsetY = { -5, 0, 0, 0, 3, 3, 8 };
		ErrorLogger.drawFrame(graphics, menuArrowImage, ErrorLogger.frameCounter % 3, w, h, 0, x + offsetX[activeUnit.actionType],
				y + 30 + activeUnit.actionType * 18 + offsetY[activeUnit.actionType]);
		ErrorLogger.drawFrame(graphics, menuArrowImage, ErrorLogger.frameCounter % 3, w, h, 2, x + 70 + offsetX[activeUnit.actionType],
				y + 30 + activeUnit.actionType * 18 + offsetY[activeUnit.actionType]);
		// A kind 2 unit gets skillImage drawn over its menu; mieImage is drawn only while auto
		// battle is off.
		if (activeUnit.kind == 2) {
			Dialog.applyClip(graphics);
			ErrorLogger.drawImage(graphics, skillImage, x + 28, y + 65, 0);
		}
		if (!GameCanvas.autoBattleOn) {
			ErrorLogger.drawImage(graphics, mieImage, x + 33, y + 18, 0);
		}
	}

	/**
	 * Horizontal lines of three colours form the track between two end caps, and the right cap is
	 * drawn with transform 2.
	 */
	private void drawTurnTrack(Graphics graphics, int x, int y, int width) {
		graphics.setColor(143976);
		graphics.fillRect(x + 22, y + 5, width - 44, 1);
		graphics.fillRect(x + 22, y + 12, width - 44, 1);
		graphics.setColor(1039838);
		graphics.fillRect(x + 22, y + 6, width - 44, 1);
		graphics.fillRect(x + 22, y + 11, width - 44, 1);
		graphics.setColor(96956);
		graphics.fillRect(x + 22, y + 7, width - 44, 1);
		graphics.fillRect(x + 22, y + 10, width - 44, 1);
		graphics.setColor(143976);
		graphics.fillRect(x + 22, y + 8, width - 44, 2);
		ErrorLogger.drawImage(graphics, turnTrackImage, x, y, 0);
		ErrorLogger.drawImage(graphics, turnTrackImage, x + width - 22, y, 2);
	}

	public void drawResultBox(Graphics graphics, int x, int y) {
		Dialog.applyClip(graphics);
		GameCanvas.drawFramedPanel(graphics, x, y, panelWidth, resultBoxHeight, true);
		resultBox.draw(graphics, x + 10, y + 10);
	}

	/**
	 * Overlays are drawn in unitList order, not depth order, and only for living units.
	 */
	private void drawUnitOverlays(Graphics graphics) {
		for (int i = 0; i < unitList.size(); i++) {
			Unit unit = (Unit) unitList.elementAt(i);
			if (!unit.dead) {
				unit.drawOverlay(graphics);
			}
		}
	}

	/**
	 * yaoImage holds seven icons side by side. The clip is left set to the cell, so later drawing
	 * must reset it, as the callers do with Dialog.applyClip.
	 */
	public void drawItemIcon(Graphics graphics, int x, int y, int frame, int quality) {
		int w = yaoImage.getWidth() / 7;
		int height = yaoImage.getHeight();
		graphics.setClip(x, y, w, height);
		ErrorLogger.drawFrame(graphics, yaoImage, frame, w, height, 0, x, y);
		graphics.setColor(qualityColors[quality]);
		graphics.drawRoundRect(x, y, w - 1, height - 1, 2, 2);
	}

	/**
	 * Two nested one-pixel rectangles with a small image in the lower right corner.
	 */
	public void drawSelectionFrame(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(16745472);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		ErrorLogger.drawImage(graphics, xiaojianImage, x + w - 6, y + h - 6, 0);
	}

	/**
	 * Every state change is logged to standard output.
	 */
	private void setState(byte state) {
		this.state = state;
		System.out.println(new StringBuffer().append("\u3013\u3013 State= ").append(this.state).append(" \u3013\u3013")
				.toString());
	}

	private void setSubState(byte subState) {
		this.subState = subState;
		System.out.println(new StringBuffer().append("\u3013\u3013 SubState= ").append(this.subState)
				.append(" \u3013\u3013").toString());
	}

	private void updatePlayerPhase() {
		switch (subState) {
		case 0:
			// On the first frame statusTicked is false and statusHold becomes 10. The increment
			// below lifts it to 11, so the turn goes on at once. If the unit still has status
			// turns, one is ticked and statusHold restarts at 0, which holds the turn for 11
			// frames while animateStatus plays. Setting statusTicked keeps that from repeating.
			if (!statusTicked) {
				statusHold = 10;
				if (activeUnit.statusTurns > 0) {
					activeUnit.tickStatus();
					statusHold = 0;
					statusTicked = true;
				}
			}
			statusHold++;
			activeUnit.animateStatus();
			if (statusHold > 10) {
				// Offsets that animateStatus may have moved are reset before the unit acts.
				activeUnit.offsetX = 0;
				activeUnit.offsetY = 0;
				if (activeUnit.canAct()) {
					setSubState((byte) 1);
					break;
				}
				// A unit that cannot act but is not stunned or asleep attacks a random ally when
				// confused and otherwise still gets its menu. A stunned or sleeping unit loses the
				// turn.
				if (!activeUnit.isStunned() && !activeUnit.isSleeping()) {
					if (activeUnit.confusedTurns > 0) {
						attackRandomAlly();
						break;
					}
					setSubState((byte) 1);
					break;
				}
				activeUnit.clearAction();
				setState((byte) 2);
			}
			break;
		case 3:
		case 4:
			// The description boxes are updated every frame while a list is open.
			messageBox.update();
			break;
		case 5:
			inventoryPager.handleInput();
			messageBox.update();
			break;
		case 6:
			updateUnitTurn();
			break;
		default:
			break;
		}
	}

	private void updateSummonPhase() {
		switch (subState) {
		case 1:
			// The summon starts its animation and walks to (120, 160), then waits in subState 2
			// until it can cast.
			summonUnit.setAnimState(1);
			summonUnit.moveTo(120, 160);
			setSubState((byte) 2);
			break;
		case 2:
			castSummonSkill();
			break;
		case 6:
			if (summonUnit.isReady()) {
				summonUnit.clearAction();
				markDeadPlayers();
				markDeadEnemies();
				if (allEnemiesDown()) {
					collectRewards();
					setState((byte) 6);
					break;
				}
				setState((byte) 2);
			}
			break;
		default:
			break;
		}
	}

	// 混乱时随机攻击一名队友
	private void attackRandomAlly() {
		// Finds the acting unit's own slot so it never picks itself.
		int self = 0;
		for (int i = 0; i < playerUnits.length; i++) {
			if (activeUnit == playerUnits[i]) {
				self = i;
				break;
			}
		}
		// With at least two living units a living non-self pick exists, so the retry loop ends;
		// otherwise the turn simply passes.
		if (playerUnits.length != 1 && countAlivePlayers() != 1) {
			targets = new Unit[1];
			while (true) {
				int pick = ErrorLogger.randomInt(0, playerUnits.length);
				if (self != pick) {
					targets[0] = playerUnits[pick];
					if (!targets[0].dead) {
						activeUnit.setTargets(targets);
						activeUnit.setAnimState(2);
						setSubState((byte) 6);
						return;
					}
				}
			}
		}
		activeUnit.clearAction();
		setState((byte) 2);
	}

	private void updateEnemyPhase() {
		switch (subState) {
		case 0:
			if (!statusTicked) {
				statusHold = 10;
				if (activeEnemy.statusTurns > 0) {
					activeEnemy.tickStatus();
					statusHold = 0;
					statusTicked = true;
				}
			}
			statusHold++;
			if (statusHold > 10) {
				if (activeEnemy.canAct()) {
					setSubState((byte) 1);
					break;
				}
				if (!activeEnemy.isStunned() && !activeEnemy.isSleeping()) {
					if (activeEnemy.confusedTurns > 0) {
						enemyAttackRandomAlly();
						break;
					}
					setSubState((byte) 1);
					break;
				}
				activeEnemy.clearAction();
				setState((byte) 2);
			}
			break;
		case 1:
			performEnemyAttack(activeEnemy);
			break;
		case 6:
			updateEnemyTurn();
			break;
		default:
			break;
		}
	}

	private void enemyAttackRandomAlly() {
		int self = 0;
		for (int i = 0; i < enemyUnits.length; i++) {
			if (activeEnemy == enemyUnits[i]) {
				self = i;
				break;
			}
		}
		// Same as attackRandomAlly for the enemy side, and it sets actionType 1 so updateEnemyTurn
		// treats the hit as an attack.
		if (enemyUnits.length != 1 && !activeEnemy.dead && countAliveEnemies() > 1) {
			targets = new Unit[1];
			while (true) {
				int pick = ErrorLogger.randomInt(0, enemyUnits.length);
				if (self != pick) {
					targets[0] = enemyUnits[pick];
					if (!targets[0].dead) {
						activeEnemy.actionType = 1;
						activeEnemy.setTargets(targets);
						activeEnemy.setAnimState(2);
						setSubState((byte) 6);
						return;
					}
				}
			}
		}
		activeEnemy.clearAction();
		setState((byte) 2);
	}

	/**
	 * count is raised to at least 1. When it covers the whole side, the full array is returned,
	 * dead units included. A count of 1 uses cursorIndex, and anything else uses selectionOrder,
	 * whose length must equal count. Every chosen unit is marked selected for drawTargetMarkers.
	 */
	private Unit[] pickTargets(int mode, int count) {
		if (count < 1) {
			count = 1;
		}
		System.err.println(new StringBuffer().append("num:").append(count).toString());
		switch (mode) {
		case 1: {
			if (count >= enemyUnits.length) {
				for (int i = 0; i < enemyUnits.length; i++) {
					enemyUnits[i].markSelected();
				}
				return enemyUnits;
			}
			Unit[] chosen;
			if (count == 1) {
				enemyUnits[cursorIndex].markSelected();
				chosen = new Unit[count];
				chosen[0] = enemyUnits[cursorIndex];
			} else {
				chosen = new Unit[count];
				for (int i = 0; i < selectionOrder.length; i++) {
					enemyUnits[selectionOrder[i]].markSelected();
					chosen[i] = enemyUnits[selectionOrder[i]];
				}
			}
			return chosen;
		}
		case 2:
		case 6: {
			// Any type other than 0 and 2 targets the party.
			if (selectedSkill.targetType != 0 && selectedSkill.targetType != 2) {
				if (count >= playerUnits.length) {
					for (int i = 0; i < playerUnits.length; i++) {
						playerUnits[i].markSelected();
					}
					return playerUnits;
				}
				Unit[] chosen;
				if (count == 1) {
					playerUnits[cursorIndex].markSelected();
					chosen = new Unit[count];
					chosen[0] = playerUnits[cursorIndex];
				} else {
					chosen = new Unit[count];
					for (int i = 0; i < selectionOrder.length; i++) {
						playerUnits[selectionOrder[i]].markSelected();
						chosen[i] = playerUnits[selectionOrder[i]];
					}
				}
				return chosen;
			}
			if (count >= enemyUnits.length) {
				for (int i = 0; i < enemyUnits.length; i++) {
					enemyUnits[i].markSelected();
				}
				return enemyUnits;
			}
			Unit[] chosen;
			if (count == 1) {
				enemyUnits[cursorIndex].markSelected();
				chosen = new Unit[count];
				chosen[0] = enemyUnits[cursorIndex];
			} else {
				chosen = new Unit[count];
				for (int i = 0; i < selectionOrder.length; i++) {
					enemyUnits[selectionOrder[i]].markSelected();
					chosen[i] = enemyUnits[selectionOrder[i]];
				}
			}
			return chosen;
		}
		case 3: {
			playerUnits[cursorIndex].markSelected();
			// Item use always targets a single party slot.
			Unit[] chosen = new Unit[count];
			chosen[0] = playerUnits[cursorIndex];
			return chosen;
		}
		default:
			return null;
		}
	}

	/**
	 * Only mode 1 is handled: one random living player, redrawn until alive, so at least one must
	 * live.
	 */
	private Unit[] pickRandomTargets(int mode) {
		switch (mode) {
		case 1: {
			Unit[] chosen = new Unit[1];
			do {
				int pick = ErrorLogger.randomInt(0, playerUnits.length);
				chosen[0] = playerUnits[pick];
			} while (chosen[0].dead);
			return chosen;
		}
		default:
			return null;
		}
	}

	/**
	 * Wraps cursorIndex at both ends and steps past dead enemies in the direction of travel, so at
	 * least one living enemy is needed for the loop to stop.
	 */
	private void moveEnemyCursor(boolean up) {
		if (activeUnit == null) {
			return;
		}
		if (up) {
			while (true) {
				if (cursorIndex < 0) {
					cursorIndex = enemyUnits.length - 1;
				}
				if (!enemyUnits[cursorIndex].dead) {
					return;
				}
				cursorIndex--;
			}
		}
		while (true) {
			if (cursorIndex >= enemyUnits.length) {
				cursorIndex = 0;
			}
			if (!enemyUnits[cursorIndex].dead) {
				break;
			}
			cursorIndex++;
		}
	}

	private void movePlayerCursor(boolean up) {
		if (activeUnit == null) {
			return;
		}
		if (up) {
			while (true) {
				if (cursorIndex < 0) {
					cursorIndex = playerUnits.length - 1;
				}
				if (!playerUnits[cursorIndex].dead) {
					return;
				}
				cursorIndex--;
			}
		}
		while (true) {
			if (cursorIndex >= playerUnits.length) {
				cursorIndex = 0;
			}
			if (!playerUnits[cursorIndex].dead) {
				break;
			}
			cursorIndex++;
		}
	}

	/**
	 * Repeats until every entry is in range, alive and distinct. A dead entry steps in the move
	 * direction, a duplicate is pushed apart (the earlier one down when moving up, the later one
	 * up when moving down), and entries wrap at the ends. Example: 3 enemies, {0, 1} with enemy 1
	 * dead, moving down gives {0, 2}.
	 */
	private void moveEnemySelection(boolean up) {
		if (up) {
			int valid;
			do {
				valid = 0;
				for (int i = 0; i < selectionOrder.length; i++) {
					if (selectionOrder[i] < 0) {
						selectionOrder[i] = enemyUnits.length - 1;
					}
					if (enemyUnits[selectionOrder[i]].dead) {
						selectionOrder[i]--;
					}
					for (int j = 0; j < selectionOrder.length - 1; j++) {
						if (selectionOrder[j + 1] == selectionOrder[j]) {
							selectionOrder[j]--;
						}
					}
				}
				for (int i = 0; i < selectionOrder.length; i++) {
					if (selectionOrder[i] >= 0 && !enemyUnits[selectionOrder[i]].dead) {
						valid++;
					}
				}
			} while (valid < selectionOrder.length);
			return;
		}
		int valid;
		do {
			valid = 0;
			for (int i = 0; i < selectionOrder.length; i++) {
				if (selectionOrder[i] >= enemyUnits.length) {
					selectionOrder[i] = 0;
				}
				if (enemyUnits[selectionOrder[i]].dead) {
					selectionOrder[i]++;
				}
				for (int j = 0; j < selectionOrder.length - 1; j++) {
					if (selectionOrder[j + 1] == selectionOrder[j]) {
						selectionOrder[j + 1]++;
					}
				}
			}
			for (int i = 0; i < selectionOrder.length; i++) {
				if (selectionOrder[i] < enemyUnits.length && !enemyUnits[selectionOrder[i]].dead) {
					valid++;
				}
			}
		} while (valid < selectionOrder.length);
	}

	/**
	 * Same rules as moveEnemySelection, applied to playerUnits.
	 */
	private void movePlayerSelection(boolean up) {
		if (up) {
			int valid;
			do {
				valid = 0;
				for (int i = 0; i < selectionOrder.length; i++) {
					if (selectionOrder[i] < 0) {
						selectionOrder[i] = playerUnits.length - 1;
					}
					if (playerUnits[selectionOrder[i]].dead) {
						selectionOrder[i]--;
					}
					for (int j = 0; j < selectionOrder.length - 1; j++) {
						if (selectionOrder[j + 1] == selectionOrder[j]) {
							selectionOrder[j]--;
						}
					}
				}
				for (int i = 0; i < selectionOrder.length; i++) {
					if (selectionOrder[i] >= 0 && !playerUnits[selectionOrder[i]].dead) {
						valid++;
					}
				}
			} while (valid < selectionOrder.length);
			return;
		}
		int valid;
		do {
			valid = 0;
			for (int i = 0; i < selectionOrder.length; i++) {
				if (selectionOrder[i] >= playerUnits.length) {
					selectionOrder[i] = 0;
				}
				if (playerUnits[selectionOrder[i]].dead) {
					selectionOrder[i]++;
				}
				for (int j = 0; j < selectionOrder.length - 1; j++) {
					if (selectionOrder[j + 1] == selectionOrder[j]) {
						selectionOrder[j + 1]++;
					}
				}
			}
			for (int i = 0; i < selectionOrder.length; i++) {
				if (selectionOrder[i] < playerUnits.length && !playerUnits[selectionOrder[i]].dead) {
					valid++;
				}
			}
		} while (valid < selectionOrder.length);
	}

	// 随机分配双方初始行动值
	private void initTurnTimers() {
		// Enemies draw distinct values from {0, 10, 20, 30, 40} and players from {50, 60, 70, 80,
		// 90}, each pool shuffled, so the party always starts further along the meter. Each pool
		// has five values, so each side can have at most five units.
		int[] enemyPool = new int[5];
		int[] playerPool = new int[5];
		for (int i = 0; i < enemyPool.length; i++) {
			enemyPool[i] = i * 10;
			playerPool[i] = i * 10 + 50;
		}
		int n = 0;
		for (int i = 0; i < enemyPool.length; i++) {
			int r = ErrorLogger.randomInt(0, enemyPool.length - 1 - n);
			int tmp = enemyPool[r];
			enemyPool[r] = enemyPool[i];
			enemyPool[i] = tmp;
			n++;
		}
		int m = 0;
		for (int i = 0; i < playerPool.length; i++) {
			int r = ErrorLogger.randomInt(0, playerPool.length - 1 - m);
			int tmp = playerPool[r];
			playerPool[r] = playerPool[i];
			playerPool[i] = tmp;
			m++;
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].turnValue = enemyPool[i];
		}
		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i].turnValue = playerPool[i];
		}
	}

	/**
	 * Moves every selected index by delta; the move helpers then bring the entries back into
	 * range.
	 */
	private void shiftSelection(int delta) {
		for (int i = 0; i < selectionOrder.length; i++) {
			selectionOrder[i] += delta;
		}
	}

	/**
	 * index is the menu row and must be below the qi list size.
	 */
	private void selectQiSkill(int index) {
		selectedSkill = (BuffInfo) activeUnit.hero.qiSkills.elementAt(index);
	}

	private void selectRageSkill(int index) {
		if (activeUnit.kind == 0) {
			selectedSkill = (BuffInfo) activeUnit.hero.rageSkills.elementAt(index);
		} else if (activeUnit.kind == 2) {
			// A kind 2 unit has only its spirit's learned skill, so any index selects it.
			short skillIndex = activeUnit.spiritUnit.spirit.learnedSkillId;
			selectedSkill = GameCanvas.skillDefs[skillIndex];
		}
	}

	/**
	 * Returns the manager to its state before setup. idle is set so updateBattlefield stops
	 * touching the cleared turn arrays, battle units and images are released, and the shared
	 * caches are emptied. Kind 2 units are skipped when the skill lists are cleared.
	 */
	public void resetBattle() {
		escapeBlocked = false;
		escapeTimer = 0;
		delayTimer = 0;
		subtitleText = null;
		idle = true;
		selectedSkill = null;
		selectionMenu = null;
		shakeX = 0;
		shakeY = 0;
		for (int i = 0; i < playerUnits.length; i++) {
			Unit unit = playerUnits[i];
			if (unit.kind != 2) {
				unit.hero.rageSkills.removeAllElements();
				unit.hero.qiSkills.removeAllElements();
			}
		}
		fightKeyBackImage = null;
		playerUnits = null;
		enemyUnits = null;
		targets = null;
		party = null;
		encounter = null;
		activeUnit = null;
		activeEnemy = null;
		summonUnit = null;
		summonStart = null;
		playerSlots = null;
		enemySlots = null;
		depthKeys = null;
		drawOrder = null;
		barKeys = null;
		iconOrder = null;
		unitList.removeAllElements();
		dropItems.removeAllElements();
		dropEquips.removeAllElements();
		resultBox = null;
		clearFloats();
		imageCache.clear();
		releaseImages();
		setScreenEffect((byte) 0, 0);
		// Set last, after everything is released, so anything checking finished sees a fully
		// cleared manager.
		finished = true;
	}

	/** The revive was not bought: the battle ends in defeat. */
	public void loseBattle() {
		pendingResult = RESULT_DEFEAT;
		if (playerUnits != null) {
			resetBattle();
		}
	}

	/** The revive was bought: fallen party units stand up at full hp and the meters restart. */
	public void reviveParty() {
		for (int i = 0; i < playerUnits.length; i++) {
			Unit unit = playerUnits[i];
			if (unit.dead) {
				unit.dead = false;
				unit.hp = unit.maxHp;
				unit.clearStatus();
				unit.clearAction();
				unit.setAnimState(0);
			}
		}
		// Meters restart from shuffled values, so the revived party acts before the enemies, whose
		// meters are unchanged.
		shuffleTimers();
		cursorIndex = 0;
		setState((byte) 2);
	}

	/**
	 * Writes a float into slot floatCount. Type 1 drifts sideways by randomInt(-4, 4) per frame
	 * and rises at 12 slowing by 1. Types 2 to 4 rise at 20 slowing by 3, and types 3 and 4 start
	 * 15 px higher. Type 4 does not set alpha, since it is drawn without it.
	 */
	public static void addFloatingNumber(byte type, int value, Unit unit) {
		floatTypes[floatCount] = type;
		floatValues[floatCount] = value;
		switch (floatTypes[floatCount]) {
		case 1:
			floatLife[floatCount] = 17;
			floatDrift[floatCount] = ErrorLogger.randomInt(-4, 4);
			floatVelocity[floatCount] = 12;
			floatAccel[floatCount] = 1;
			floatX[floatCount] = unit.x;
			floatY[floatCount] = unit.y;
			floatAlpha[floatCount] = 255;
			break;
		case 2:
			floatLife[floatCount] = 10;
			floatDrift[floatCount] = 0;
			floatVelocity[floatCount] = 20;
			floatAccel[floatCount] = 3;
			floatX[floatCount] = unit.x;
			floatY[floatCount] = unit.y;
			floatAlpha[floatCount] = 255;
			break;
		case 3:
			floatLife[floatCount] = 10;
			floatDrift[floatCount] = 0;
			floatVelocity[floatCount] = 20;
			floatAccel[floatCount] = 3;
			floatX[floatCount] = unit.x;
			floatY[floatCount] = unit.y - 15;
			floatAlpha[floatCount] = 255;
			break;
		case 4:
			floatLife[floatCount] = 10;
			floatDrift[floatCount] = 0;
			floatVelocity[floatCount] = 20;
			floatAccel[floatCount] = 3;
			floatX[floatCount] = unit.x;
			floatY[floatCount] = unit.y - 15;
			break;
		default:
			break;
		}
		floatDirection = unit.side;
		// floatCount stops at the last slot, so with all slots in use the newest float keeps
		// overwriting slot 19.
		if (floatCount < floatTypes.length - 1) {
			floatCount++;
		}
	}

	/**
	 * Each live float loses one frame of life, drifts, rises by its slowing velocity and fades by
	 * 10 alpha. Example for type 2: rises 17, 14, 11, 8, 5, 2, then falls back, ending 35 px above
	 * the start after 10 frames.
	 */
	public static void updateFloats() {
		for (int i = 0; i < floatLife.length; i++) {
			if (floatLife[i] > 0) {
				floatLife[i]--;
				if (floatDirection == 1) {
					floatX[i] += floatDrift[i];
				} else {
					floatX[i] -= floatDrift[i];
				}
				floatVelocity[i] -= floatAccel[i];
				floatY[i] -= floatVelocity[i];
				if (floatAlpha[i] > 0) {
					floatAlpha[i] -= 10;
				} else {
					floatAlpha[i] = 0;
				}
			} else {
				floatLife[i] = 0;
				floatTypes[i] = 0;
			}
		}
		// Once the newest float has expired, writing starts again from slot 0.
		if (floatCount > 0 && floatLife[floatCount - 1] <= 0) {
			floatCount = 0;
		}
	}

	/**
	 * Resets every slot and the shared counters; setup and resetBattle both call it.
	 */
	public static void clearFloats() {
		for (int i = 0; i < floatTypes.length; i++) {
			floatTypes[i] = 0;
			floatLife[i] = 0;
			floatX[i] = 0;
			floatY[i] = 0;
			floatDrift[i] = 0;
			floatVelocity[i] = 0;
			floatAccel[i] = 0;
			floatAlpha[i] = 0;
			floatValues[i] = 0;
			floatDirection = 0;
			floatCount = 0;
		}
	}

	public static void drawFloats(Graphics graphics) {
		for (int i = 0; i < floatLife.length; i++) {
			if (floatLife[i] > 0) {
				switch (floatTypes[i]) {
				case 1:
					// Glyph width always comes from numberImageHuang, so the three digit strips
					// must share its width.
					ErrorLogger.drawDigitsAlpha(graphics, numberImageHuang, "" + floatValues[i], floatX[i], floatY[i],
							numberImageHuang.getWidth() / 10, 0, floatAlpha[i]);
					break;
				case 2:
					ErrorLogger.drawDigitsAlpha(graphics, numberImageLv, "" + floatValues[i], floatX[i], floatY[i],
							numberImageHuang.getWidth() / 10, 0, floatAlpha[i]);
					break;
				case 3:
					ErrorLogger.drawDigitsAlpha(graphics, numberImageLan, "" + floatValues[i], floatX[i], floatY[i],
							numberImageHuang.getWidth() / 10, 0, floatAlpha[i]);
					break;
				// A critical hit draws the icon, then the value 5 px to its right at full opacity.
				case 4:
					Dialog.applyClip(graphics);
					ErrorLogger.drawImage(graphics, critIconImage, floatX[i], floatY[i], 0);
					ErrorLogger.drawDigits(graphics, critNumberImage, "" + floatValues[i],
							floatX[i] + critIconImage.getWidth() + 5, floatY[i], critNumberImage.getWidth() / 10, 0);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * barImage caps both ends, the bottom one flipped with transform 1, with a plain fill between
	 * them.
	 */
	public void drawScrollTrack(Graphics graphics, int x, int y, int h) {
		Dialog.applyClip(graphics);
		int width = barImage.getWidth();
		int height = barImage.getHeight();
		graphics.setColor(6455);
		graphics.fillRect(x, y, width, h);
		graphics.setColor(866922);
		graphics.fillRect(x + 1, y + height + 1, width - 2, h - 2 - height * 2);
		ErrorLogger.drawImage(graphics, barImage, x, y, 0);
		ErrorLogger.drawImage(graphics, barImage, x, y + h - height, 1);
	}

	private void drawScrollBar(Graphics graphics, int x, int y, int h, int steps, int position) {
		drawScrollTrack(graphics, x, y, h);
		// Example: h 79, steps 4 and position 2 give y + 7 + 2 * 15 = y + 37. The knob is clamped
		// to y + h - 13 so it never leaves the track.
		int knobY = y + 7 + position * ((h - 16) / steps);
		if (knobY > y + h - 13) {
			knobY = y + h - 13;
		}
		Dialog.applyClip(graphics);
		drawBox(graphics, x + 1, knobY, 4, 6, borderColors);
	}

	/**
	 * The outer colour fills the box, and the inner colour fills it again inset by one pixel,
	 * leaving a border.
	 */
	public void drawBox(Graphics graphics, int x, int y, int w, int h, int[] colors) {
		graphics.setColor(colors[0]);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(colors[1]);
		graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * Type 0 clears only the colour flash; shake and shine run out through their timers. Types 1
	 * and 2 set the flash layer and colour, type 3 starts a four-frame shake and type 4 the shine.
	 */
	public static void setScreenEffect(byte type, int color) {
		switch (type) {
		case 0:
			flashType = 0;
			break;
		case 1:
		case 2:
			flashType = type;
			flashColor = color;
			break;
		case 3:
			shakeX = 0;
			shakeY = 0;
			shakeTimer = 4;
			break;
		case 4:
			screenEffect = type;
			screenEffectTimer = 4;
			break;
		default:
			break;
		}
	}

	/**
	 * While shakeTimer runs, shakeY accumulates offsets picked by frameCounter % 3, then it snaps
	 * back to 0.
	 */
	public static void updateShake() {
		if (shakeTimer > 0) {
			shakeY += shakeOffsets[ErrorLogger.frameCounter % 3];
			shakeTimer--;
		} else {
			shakeY = 0;
		}
		if (screenEffectTimer > 0) {
			screenEffectTimer--;
		}
	}

	/**
	 * Fills the whole screen behind the units while flashType is 1.
	 */
	public void drawBackFlash(Graphics graphics) {
		if (flashType == 1) {
			Dialog.applyClip(graphics);
			graphics.setColor(flashColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	public void drawFrontFlash(Graphics graphics) {
		if (flashType == 2) {
			Dialog.applyClip(graphics);
			graphics.setColor(flashColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		// The shine image is drawn into all four corners, mirrored with transforms 2, 3 and 1.
		if (screenEffect == 4) {
			int width = screenShineImage.getWidth();
			int height = screenShineImage.getHeight();
			if (screenEffectTimer % 4 == 2) {
				ErrorLogger.drawRegion(graphics, screenShineImage, 0, 0, width, height, 0, 0, 0);
				ErrorLogger.drawRegion(graphics, screenShineImage, 0, 0, width, height, 2, screenWidth - width, 0);
				ErrorLogger.drawRegion(graphics, screenShineImage, 0, 0, width, height, 3, screenWidth - width, screenHeight - height);
				ErrorLogger.drawRegion(graphics, screenShineImage, 0, 0, width, height, 1, 0, screenHeight - height);
			}
		}
	}

	/**
	 * Glyphs are a tenth of the image width and drawn with -1 spacing.
	 */
	public static void drawNumber(Graphics graphics, Image image, int value, int x, int y) {
		int w = image.getWidth() / 10;
		ErrorLogger.drawDigits(graphics, image, "" + value, x, y, w, -1);
	}

	/**
	 * Steps by delta and wraps within 0 to max. Example: current 0, delta -1 and max 4 give 4;
	 * current 4 and delta 1 give 0.
	 */
	private byte cycleIndex(byte current, int max, int delta) {
		byte next = (byte) (current + delta);
		if (delta < 0) {
			if (next < 0) {
				next = (byte) max;
			}
		} else if (next > max) {
			next = 0;
		}
		return next;
	}

	/**
	 * Bubble sort by ascending key that swaps both arrays through sums and differences. Equal keys
	 * are never swapped, so units at the same y keep their unitList order.
	 */
	private void sortDrawOrder(int[] keys, int[] order) {
		for (int i = 0; i < keys.length; i++) {
			for (int j = 0; j < keys.length - 1; j++) {
				if (keys[j] > keys[j + 1]) {
					keys[j] += keys[j + 1];
					keys[j + 1] = keys[j] - keys[j + 1];
					keys[j] -= keys[j + 1];
					order[j] += order[j + 1];
					order[j + 1] = order[j] - order[j + 1];
					order[j] -= order[j + 1];
				}
			}
		}
		this.drawOrder = order;
	}

	/**
	 * Same sort as sortDrawOrder. Here barPos is the key, so turn icons are drawn from the back of
	 * the track to the front.
	 */
	private void sortIconOrder(int[] keys, int[] index) {
		for (int i = 0; i < keys.length; i++) {
			for (int j = 0; j < keys.length - 1; j++) {
				if (keys[j] > keys[j + 1]) {
					keys[j] += keys[j + 1];
					keys[j + 1] = keys[j] - keys[j + 1];
					keys[j] -= keys[j + 1];
					index[j] += index[j + 1];
					index[j + 1] = index[j] - index[j + 1];
					index[j] -= index[j + 1];
				}
			}
		}
		this.iconOrder = index;
	}
}
