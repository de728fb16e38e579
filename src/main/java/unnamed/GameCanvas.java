/*
 * A full-screen MIDP canvas that is also the game's Runnable and its listener, holding nearly all
 * game state as fields: state bytes, menu and message strings, data tables, party and entity
 * lists, dialog, shop and message fields, and the three save-slot headers. The constructor stores
 * the object in the static instance, sets up text layout and fonts, loads records and settings,
 * builds the scene manager and character panel, then starts in state 0. startThread runs this
 * object on its own thread, once. writeSlotHeader writes one slot's header to the "JianHunDB" record
 * store and mirrors it in hasRecord, recordNames and recordTimes, so those arrays and the stored
 * records describe the same slots.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import com.game5a.client.DoMidlet;
import javax.microedition.lcdui.Graphics;
import java.io.InputStream;

public class GameCanvas extends Canvas implements GameListener, Runnable {

	public boolean panelOpenedByScript;
    /**
     * Shared screen state that selects what is painted: the HUD appears only in states 5 and 30,
     * state 25 adds a background fill under the alternating overlay, and state 31 prevents pausing
     * in hideNotify.
     */
	public static byte gameState;
	public static byte gameSubState;
	/**
	 * Counts every call of updateSceneLogic; state 0 reads it to time its image loads at frames 20
	 * and 40.
	 */
	int logicFrames;
	public int encounterCountdown;
	public byte stateBeforeSpirit;
  /**
   * Holds the state that was current before setTextLayout switched to state 22.
   */
	public byte stateBeforeTyping;
	public static Animation shenqiAnimation;
	public int shenqiSequence;
	public int gainedQuality;
	public int sequenceLength;
	public int sequenceTick;
	/**
	 * Read by drawGainPanel: gainedText fills the lower frame, gainedName is the centred heading,
	 * and shenqiSequence and sequenceTick are passed to shenqiAnimation.draw.
	 */
	TextBlock gainedText;
	public String pendingName;
	private Animation biaoTitleSprite;
	public boolean systemPaused;

	/**
	 * Nothing shown sets gameThread back to null, so only the first call starts a thread and later
	 * calls do nothing.
	 */
	public void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}

	}

	// Writes slot i's header (used flag, script name, save time) to record i + 1.
	public void writeSlotHeader(int i) {
		// The bound matches the three-entry hasRecord, recordNames and recordTimes arrays, so slot
		// numbers 3 and above are ignored.
		if (i >= 3) {
			return;
		}
		ByteArrayOutputStream bytearrayoutputstream = null;
		DataOutputStream dataoutputstream = null;
		try {
			bytearrayoutputstream = new ByteArrayOutputStream();
			dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// The in-memory arrays are updated before the record store is opened, so if the write
			// later throws they still show the new header.
			hasRecord[i] = true;
			dataoutputstream.writeBoolean(hasRecord[i]);
			recordNames[i] = currentScript;
			// A null script name is written as an empty UTF string, so the byte layout (boolean,
			// string, four ints) is the same for every slot; recordNames[i] still holds the null.
			if (currentScript != null) {
				dataoutputstream.writeUTF(currentScript);
			} else {
				dataoutputstream.writeUTF("");
			}
			// Calendar field 2 is MONTH, which counts from 0, hence the +1; fields 5, 11 and 12
			// are DAY_OF_MONTH, HOUR_OF_DAY and MINUTE.
			Calendar calendar = Calendar.getInstance();
			int month = calendar.get(2) + 1;
			int day = calendar.get(5);
			int hour = calendar.get(11);
			int minute = calendar.get(12);
			dataoutputstream.writeInt(month);
			dataoutputstream.writeInt(day);
			dataoutputstream.writeInt(hour);
			dataoutputstream.writeInt(minute);
			// Day comes before month, and nothing is zero-padded: 5 March at 14:07 gives "5/3
			// 14:7".
			recordTimes[i] = day + "/" + month + " " + hour + ":" + minute;
			dataoutputstream.flush();
			bytearrayoutputstream.flush();
			byte data[] = bytearrayoutputstream.toByteArray();
			// Opening with true creates the store if it is missing, but an empty store has no
			// records yet.
			RecordStore recordstore = RecordStore.openRecordStore("JianHunDB", true);
			// Record ids start at 1 in RMS, so slot 0 is record 1 and slot 2 is record 3.
			// setRecord only replaces an existing record; if that id was never added, the library
			// throws InvalidRecordIDException, which the catch below prints.
			recordstore.setRecord(i + 1, data, 0, data.length);
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			// Both streams are closed even after an exception; closing a ByteArrayOutputStream has
			// no effect, so only the data stream close matters here.
			try {
				if (dataoutputstream != null) {
					dataoutputstream.close();
				}
				if (bytearrayoutputstream != null) {
					bytearrayoutputstream.close();
				}
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
	}

  /**
   * These are message prefixes. In the methods here, only REMOVE_SKILL_MSG, levelUpMsg and
   * EXP_GAIN_MSG are used, and each is appended right after the hero label.
   */
	public static String GAIN_MSG = "获得：\n";
	public static String LOST_MSG = "失去：\n";
	public static String SILVER = "银两";
	public static String learnSkillPrefix = "习得技能：\n";
	public static String REMOVE_SKILL_MSG = "移除技能：\n";
	public static String levelUpMsg = "等级提升：";
	public static String EXP_GAIN_MSG = "获得经验：";
	public static String SILVER_GAIN_MSG = "获得银两：";
	public static String joinTeamText = "加入队伍";
	public static String LEAVE_TEAM_MSG = "离开队伍";
	public static String musicLabel = "音乐";
	public static String yesText = "是";
	public static String noText = "否";
	public static String emptyText = "空";
	public static String[] mainMenuItems = { "记录", "读取", "设定", "回主菜单", "退出游戏" };
   public static String[] equipCancelButtons = new String[]{"装备", "取消"};
    /**
     * Each row is one menu's list of choices, and the rows differ in length, so a caller must use
     * the row's own length.
     */
	public static String[][] menuItems = { { "更换装备", "卸下", "取消" }, { "卸下", "取消" } };
   public static String[] taskChoiceLabels = new String[]{"接受任务", "拒绝任务"};
   public static String[] itemOptions = new String[]{"使用物品", "取消"};
	public static String landscapeNotSupported = "本游戏不支持横屏操作";
	/**
	 * Shared, final style objects; the last argument differs between them (1, 0 and 2 here and
	 * below), so pick the matching one when adding text.
	 */
	public static final ColorStyle gainTextColor = new ColorStyle(0xFFDA8E, 0x3C1500, (byte) 1);
  /**
   * setFlying indexes this array with flyIndex. It runs parallel to npcPairs and both hold five
   * entries, so flyIndex must stay within 0 to 4.
   */
  public static final String[] effectNames = new String[] { "n_fjian", "n_fshan", "n_fhua", "n_fqin", "n_fjing" };
    /**
     * Each row pairs two resource-name strings; the order of rows and columns is fixed by whatever
     * code indexes into them.
     */
	public static final String[][] npcPairs = { { "e_jian", "n_p1" }, { "e_shan", "n_p1" }, { "e_hehua", "n_p1" },
			{ "e_qin", "n_p1" }, { "e_jing", "n_p1" } };
	public static String[] titleMenuItems = { "开始游戏", "继续游戏", "游戏设置", "游戏帮助", "游戏关于", "更多精彩", "退出游戏" };
	public static String imageExtension = ".png";
	public static String imageDir = "/pic/";
	public static String ACTION_PATH = "/action/";
	public static String pakPath = "/pak/";
	public static Animation sideMenu;
	public static Image frameImage;
	public static Image keyImage;
	public static Image arrowImage;
	public static Image arrowDownImage;
	public boolean autoBattle;
	public int gold;
	/**
	 * The banner band covers bannerHeight plus twice the padding at the screen bottom; with 100
	 * and 10 that is 120 pixels, from y 200, and its text starts at y 210.
	 */
	public static int bannerHeight = 100;
	public static int bannerPadding = 10;
	public static final ColorStyle defaultStyle = new ColorStyle(0xffffff, 0, (byte) 0);
	TextBlock bannerText;
	boolean tipFillOn;
	int bannerColor;
	int bannerAlpha;
	public static int bannerMarginX = 10;
	public static int bannerMarginY = 10;
	Image slideImage;
	/**
	 * Ticks since the slide appeared; it drives both the fade-in and the scroll distance.
	 */
	int pictureTimer;
	int scrollSpeed;
	byte slideDirection;
	String noticeScript;
	private boolean shakeOn;
	private int shakeFrames;
	private int shakeFrame;
	private int shakeAmplitude;
	private byte shakeAxis;
	private int shakeDx;
	private int shakeDy;
	int filterColor;
	int filterAlpha;
	/**
	 * stackedMessages holds message texts and messageAges holds their ages in ticks at the same
	 * index; the two must stay the same length.
	 */
	public Vector stackedMessages;
	public Vector messageAges;
	public int shownMessages;
	public int messageTick;
	Image splashImage;
	int splashColor = 0xFFFFFF;
	CommandMenu mainMenu;
   public static String[] menuItems2 = new String[]{"超值兑换银两", "获取潜能", "进入随身商店", "购买仙丹（驾驭神器）"};
	public static String vipHintText = "获取无限使用吸星大法的功能，请到“锦囊”中购买。";
	public static String skillBookName = "吸星大法";
	public static String featureLockedText = "该功能尚未开启。";
	public static String featureBoughtText = "该功能已购买，请返回。";
	public Image buttonImage;
	public Image jinnangImage;
	public Image cornerImage;
	public Image topImage;
	public Image bottomImage;
	public Image bottomRightImage;
	public Image loadingFrameImage;
	public Image loadingFillImage;
	/**
	 * Fifteen colour steps whose first three and last three entries are equal, so the gradient
	 * holds flat at both ends.
	 */
   public static final int[] gradientColors = new int[]{-1049089, -1049089, -1049089, -1573633, -2622209, -3998721, -5441281, -6950145, -8394758, -10364945, -12532512, -14438449, -15622725, -15622725, -15622725};
	int lightPanelColor = 15852189;
	int darkPanelColor = 14306579;
	byte difficultyLevel;
	private String payChannelCode = "131";
	private String payAppCode = "14";
	private String productCode;
	private int productPrice;
	boolean purchasing;
	byte selectedProduct;
	String productDescription;
	byte stateBeforePurchase;
	int menuSelection;
	/**
	 * Setup order: full-screen mode, text rectangle and fonts, logger, stored records, scene
	 * manager and character panel, settings, then images. The final gameState = 0 also resets any
	 * state a previous instance left in the static field.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		// The text area is a fixed 240 by 320 rectangle, set without reading the canvas's getWidth
		// or getHeight.
		Dialog.setRect(0, 0, 240, 320);
		Dialog.initFonts();
		ErrorLogger.init();
		loadSlotHeaders();
		sceneManager = new SceneManager();
		characterPanel = new CharacterPanel();
		loadSettings();
		logoImage = ErrorLogger.loadImage((new StringBuffer()).append("/zhuda").append(imageExtension).toString());
		splashImage = ErrorLogger.loadImage("/sp.png");
		gameState = 0;
	}

    /**
     * Frames since the roaming actor last picked a wander target; it resets at 30.
     */
	public int petWanderTimer;
    /**
     * Per-frame step from stepToward: index 0 is subtracted from x and index 1 from y.
     */
	public int[] petStep;
    /**
     * Frames left in the current wander leg, drawn from 7 to 12 by randomInt.
     */
	public int petSteps;
	private PlayerData playerData;
	/**
	 * Name of a script waiting to be loaded; run copies it into scriptBaseName, clears it and
	 * loads it from the /script/ folder.
	 */
	private String scriptFile;
	private String scriptBaseName;
	/**
	 * Read and written only through getState and setState; run loads a pending script only while
	 * this is 0 or 3, and otherwise steps the loaded script while gameState is 5.
	 */
	private byte scriptState;
	/**
	 * gameState captured by pauseScript; resumeScript compares it with lastState.
	 */
	private byte pausedState;
	/**
	 * Set to the modal state just before leaving it, so resumeScript can tell whether the pause
	 * being ended is the one it recorded.
	 */
	private byte lastState;
    /**
     * Static tables are shared by every instance and stay null until their loader runs; a find
     * method called before that throws on the null array.
     */
	public static GameCanvas instance;
	Thread gameThread;
	public static GameMap map;

	/**
	 * Log of map cell changes made with record set; each entry is {col, row, 1 if blocked else 0}.
	 * loadScene empties it.
	 */
	public Vector cellChanges = new Vector();
    /**
     * Camera offset shared with the map scroll; updateShake adds the shake offset to it, and
     * paintScene saves and restores it around the scene so the shake lasts for that frame only.
     */
	static int cameraX;
	static int cameraY;
	private int unshakenCameraX;
	private int unshakenCameraY;
	/**
	 * Together with tintAlpha of at least 255, switches refreshVisibleList from on-screen
	 * culling to keeping only the entities whose ids are in idsAboveTint.
	 */
	boolean tintOn;
	int tintColor;
	int tintAlpha;
    /**
     * When non-null while a fully opaque tint is active, the sprites are drawn again above the
     * tint; clearEffects resets it to null.
     */
	int[] idsAboveTint;
	boolean flashOn;
	int flashArgb;
	int flashStartAlpha;
	public int				flashEndAlpha;
	public int				flashFrames;
	int flashFrame;
	int flashAlpha;
	boolean colorFlashOn;
	int menuIndex3;
	int colorFlashFrame;
	int colorFlashFirst;
	int colorFlashSecond;
	int colorFlashAlpha;
	boolean barsOn;
	int barFrames;
	int barFrame;
	int barSizeA;
	int barSizeB;
	int barAxis;
	byte barMode;
	boolean barsShrinking;
	int shrinkFrames;
	int shrinkFrame;
    //data tables
	public static Item[] heroDefs;
   /**
    * Each table stays null until its loader runs. npcKinds, enemyDefs, skillDefs, items,
    * equipDefs, dropTables and taskDefs are filled by loadNpcKindTable, loadEnemyTable,
    * loadSkillTable, loadItemTable, loadEquipTable, loadDropTable and loadTaskTable respectively. If
    * reading stops part way, the table keeps its full length and the unread entries are null.
    */
	public static ItemData[] npcKinds;
	public static EquipData[] enemyDefs;
	public static BuffInfo[] skillDefs;
   public static Buff[] items;
	public static ItemTemplate[] equipDefs;
	public static ChapterInfo[] dropTables;
    public static Item2[] taskDefs;
	public static Role[] xiuweiDefs;
	public static NpcSpec[] spiritDefs;
	public static Equipment[] shenqiDefs;
	public static Attributes[] setBonuses;
	public Hero player;
	public static Camp camp;
    /**
     * loadGame fills these ten slots from the first ten entries of xiuweiDefs, so that table
     * needs at least ten roles.
     */
	public static Role roleSlots[] = new Role[10];
    /**
     * loadGame rebuilds these from the first five entries of shenqiDefs, with one new Fighter
     * each, not from save data.
     */
	public static Fighter[] fighters = new Fighter[5];
  /**
   * Holds EnemyUnit objects, since every read casts to that type. addTeamMember keeps at most one
   * unit per spirit id.
   */
	public static Vector effects = new Vector();

    /**
     * Holds int[]{x, y, direction} entries of the leader's past positions, oldest first and at
     * most 20; followers copy their position from it.
     */
	public static Vector actionQueue = new Vector();
	/**
	 * Starts equal to the length of fighters, but it is a non-final static and can be changed
	 * apart from that array.
	 */
	static int maxSlots = 5;
	public static boolean flyEnabled;
	public boolean followEnabled = true;
    /**
     * The active party. saveGame writes it before the standby list, and loadGame takes its first
     * element as the player.
     */
	public static Vector heroes = new Vector();
    /**
     * Standby heroes, saved and loaded with the same per-hero layout as the active party.
     */
	public static Vector standbyHeroes = new Vector();
	public static Vector entities = new Vector();
    /**
     * Effect objects that paintSpritesOfType sorts in place by their bottom edge on every draw, so
     * their order in the vector changes as a side effect of painting.
     */
	public static Vector visibleEntities = new Vector();
	public String mapName;
	public String currentScript;
	public String lastScriptName;
	public static boolean realmUnlocked;
	public String sideScriptReturn;
  /**
   * enterSideScript writes this field and the four after it together, and they describe one saved
   * moment.
   */
	public int savedMapX;
	public int savedMapY;
	public byte savedDirection;
	public int savedCameraX;
	public int savedCameraY;
  /**
   * leaveSideScript sets this after returning from a side script.
   */
	public boolean hasSavedPosition;
  /**
   * True only between enterSideScript and leaveSideScript, and acknowledgeAuto acts only while it is set.
   */
	public boolean inSideScript;
	public static byte difficulty;
	public static int flyIndex;
	/**
	 * Three entries, each split by newlines into a title line, a second line and a description.
	 */
	public static final String[] promoTexts = {

			"画壁-倩影幽魂\n示例软件出品\n寻梦入画壁，天地一念间；千年古刹，惊艳壁画，妖娆没人起舞弄姿。文弱书生误闯仙林，巧生艳遇，上演刻骨铭心的人妖之恋！画壁电影同步发行，感受全新的聊斋奇缘！",

			"雷电2012\n示例软件出品\n未来空间战争，你将成为银河系联合舰队中的一员！重现经=典雷电战机，驾驭超级机器人，感受真实的爆炸效果，灵巧的操控感觉，超爽的空中格斗。",

			"仙缘-梦幻诛仙\n示例软件出品\n是孤独一生，飞升成仙？还是爱恨缠绵，留恋人间？脱却六欲红尘，难离俗世之梦！骑神马，闯地府，尽斩三界厉鬼，领略人仙的穿越之恋！扛鼎必玩大作，带你畅游梦幻仙境。",
	};

				int introPage;
				Image introImage;
				Image logoImage;
				int introScroll;
				public static Player activeActor;
				private Image overlayImage;
				int overlayTimer;
				Image cursorImage;
				public static Image panelImage;
				Vector pendingItems;
				int typeInterval;
  public int textColor = 16777215;
	public int backColor = 0x00000000;
				int textDelay;
  /**
   * The line pitch used by setTextLayout, which is 15 plus the spacing argument.
   */
				public int fY;
				public String[] typedLines;
				public int pageIndex;
	/**
	 * Last line of typedLines that has started to appear; lines after it are not drawn.
	 */
				public int typingLine;
	/**
	 * Per line of typedLines, the index of the character now fading in; characters before it are
	 * drawn opaque and characters after it are hidden.
	 */
				public int[] charIndexes;
				public int pageTurnDelay;
				public int sce;
				public int currentS;
				public int selectCursor;
				public int visibleLines;
				public int fontColor = 16777215;
				public int scrollTarget = 0;
  /**
   * Zero means unset. setTextLayout then uses 30, and clearTypedText sets it back to zero.
   */
				public int charFadeStep;
	/**
	 * Ticks left, once the last line is reached and closeWhenDone is set, before the typed text
	 * is cleared.
	 */
				public int holdFrames;
				public boolean closeWhenDone;
  /**
   * When set, setTextLayout switches to state 22 and pauses the script.
   */
				public boolean returnOnFinish;
				int portraitRow;
				TypedText currentLine;
				int portraitTextWidth;
				String speakerName;
				int selectIndex;
				boolean portraitFlipped;
				Animation portraitSprite;
				int charWidth;
				int charHeight;
    /**
     * Character count of each of the two visible typewriter rows, used by paintPortraitDialogue to find
     * where each row starts in the reveal sequence.
     */
				int[] portraitRowChars = new int[2];
				int barTimer;
				boolean barVisible;
				boolean barFilled;
				int infoOffset;
				int infoX;
				int infoY;
				public ResourceLoader overlay;
				byte status;
				boolean animVisible;
				boolean singleSelect;
				TextBlock infoPreview;
				Vector leftItems = new Vector();
				Vector rightItems = new Vector();
				byte leftIndex;
				byte rightIndex;
				CommandMenu commandMenu;
				Vector sellList = new Vector();
				Vector buyList = new Vector();
				public int listScroll;
				Vector taskList = new Vector();
				Vector doneTaskList = new Vector();
				public int taskScroll;
				TypedText promptLine;
				int promptTimer;
    public String promptText;
				boolean promptVisible;
				int shakeTime;
    /**
     * Per-row character counts for paintSpeech, with the same role that portraitRowChars has for
     * paintPortraitDialogue.
     */
				int[] speechRowChars = new int[2];
				int delay;
				public boolean showBackNormal;
				public int currentY;
				public int posX;
				public int depth;
				Image markerImage;
				Hashtable imageCache = new Hashtable();
				boolean showHint;
				boolean showTip;
				boolean showArrow;
				boolean showMark;
				String hintText;
				private int hintX;
				private int hintY;
				public static int loadProgress = 0;
				public static boolean initDone;
				public static boolean resourcesLoaded;
				public static boolean mapLoaded;
				public static boolean scriptLoaded;
				Vector messageQueue = new Vector();
				public boolean messageShowing;
				int messageTimer;
				public static Vector globalMessages = new Vector();
				Item2 currentMapObject;
				TextBlock itemPreview;
				CommandMenu itemMenu;
				TextBlock equipPreview;
				CommandMenu equipMenu;
				boolean equipChanged;
				String shopTitle;
				String shopMessage;
				int shopCursor;
				boolean shopOpen;

		/**
		 * attackStats and defenseStats both have seventeen entries and are meant to be read with
		 * the same index.
		 */
		public static final int[] attackStats = { 114, 98, 132, 100, 70, 40, 159, 95, 70, 41, 178, 169, 202, 107, 72, 131, 101 };
		public static final int[] defenseStats = { 68, 61, 70, 77, 58, 76, 74, 92, 108, 97, 64, 32, 62, 44, 31, 117, 124 };
		int tipWidth = 232;
		public static final String[] tipTexts = { "与NPC对话会有意外的收获哦", "完成任务后请及时存档", "为保证财产安全请及时存档",
				"及时更新装备可以降低战斗难度", "战斗商店可购买高效药品", "虚空境中有很多给力的装备出售", "修炼的提高会给战斗带来很多帮助",
				"完成支线任务可以得到很多好东西", "剧情和对话也是很有趣的", "不知道该干什么了就查看任务提示吧", "有些武器上自带了异常效果" };
		String[] tipLines;
		TextBlock tipPreview;
		boolean tipShowing;
   /**
    * One entry per save slot (three slots): whether a record exists, plus its name and time text,
    * used to label the load list in state 14.
    */
		public boolean[] hasRecord = new boolean[3];
    /**
     * loadSlotHeaders fills recordNames and recordTimes only for slots whose hasRecord flag is true.
     * Other entries keep their previous value, which starts as null.
     */
		public String recordNames[] = new String[3];
		public String recordTimes[] = new String[3];

    /**
     * Written as the first int of every save. loadGame restores a save only when that int is 100,
     * which is this field's initial value, so any other value here makes loadGame skip the save.
     */
				public static int saveVersion = 100;

				boolean inBattle;
				byte battleMode;

				int pendingPosX;
				int pendingPosY;
    /**
     * Camera position read from a save and held here, not copied into cameraX and cameraY by
     * loadGame.
     */
				int pendingCameraX;
				int pendingCameraY;
				int pendingStep;

				int loadingProgress;
	/**
	 * Picks how updateCameraPan pans the camera: 0 eases towards panTargetX and panTargetY, 1 adds fixed
	 * steps for a set number of frames.
	 */
				byte panMode;
	/**
	 * Horizontal step of the camera pan in updateCameraPan; panStepY is the vertical step, while
	 * focusX and focusY hold the current camera position.
	 */
				int panStepX;
				int panStepY;
				int focusX;
				int focusY;
				int panTargetX;
				int panTargetY;
				int pendingX;
				int savedFocusY;
				int panFrame;
				int panFrames;
	Player cameraTarget;

/*
 * Keeps the game's canvas state and moves it between memory and the device record store.
 * loadSlotHeaders builds three save-slot summaries from one shared store. saveGame writes the party,
 * standby heroes, battle units, camp, task counts and options into a byte array, which saveRecord
 * puts in a per-slot store. loadGame reads that array back through readRecord and rebuilds the
 * shared state from it. The write order in saveGame and the read order in loadGame form one binary
 * format, so adding or moving a field means changing both. It also loads the start and title
 * images and the config tables, and runs a timed burst of sparks over a fixed screen rectangle.
 */
/**
 * Most state is static, so every instance shares the map, tables, party vectors and images, and
 * loadGame rebuilds these shared vectors in place.
 */

    int stepIndex;
    private Image coverImage;
    Image ballImage;
    public static Image dotImage;
    Vector particles;
	/**
	 * Frame limit for updateStageParticleTimer; a new particle burst spawns once particleTimer goes past it.
	 */
    int particleInterval;
    int particleTimer;
    int cursor;
    /**
     * Holds task entries (ItemEntry), not NPCs: master tasks sit at the front and the rest follow
     * in insertion order.
     */
	public static Vector npcList = new Vector();


    /**
     * pendingFacing, pendingPosX and pendingPosY receive the saved player moveMode and position. They are passed to
     * setPartyPositions once the active party is rebuilt.
     */
    byte pendingFacing;
    public static Animation faceFrames;

    // 读取保存的记录信息
    public void loadSlotHeaders() {
        ByteArrayOutputStream bao = null;
        DataOutputStream dos = null;
        ByteArrayInputStream bai = null;
        DataInputStream dis = null;

        try {
            // The summary store has no slot suffix, unlike the per-slot stores opened by
            // saveRecord and readRecord. Its records 1 to 3 describe slots 0 to 2.
            RecordStore rsDB = RecordStore.openRecordStore("JianHunDB", true);

            // On first run, three records are written, each holding only false, so later runs can
            // always read records 1 to 3.
            if (rsDB.getNumRecords() == 0) {

                for (int i = 0; i < 3; i++) {

                    bao = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bao);
                    hasRecord[i] = false;
                    dos.writeBoolean(hasRecord[i]);
                    dos.flush();
                    bao.flush();

                    byte[] buffer = bao.toByteArray();
                    rsDB.addRecord(buffer, 0, buffer.length);

                }
            }
            else {
                for (int i = 0; i < 3; i++) {

                    // Record ids start at 1, so slot i is stored in record i + 1.
                    byte[] buffer = rsDB.getRecord(i + 1);
                    bai = new ByteArrayInputStream(buffer);
                    dis = new DataInputStream(bai);

                    hasRecord[i] = dis.readBoolean();
                    System.out.println("bDbHasRecords[i] = " + hasRecord[i]);

                    // A used slot's record continues with a UTF name and then month, day, hour and
                    // minute ints, in that order, as writeSlotHeader writes them.
                    if (hasRecord[i]) {
                        recordNames[i] = dis.readUTF();

                        int month = dis.readInt();
                        int day = dis.readInt();
                        int hour = dis.readInt();
                        int minute = dis.readInt();

                        // Formatted day first with no zero padding: day 7, month 3, hour 9,
                        // minute 5 gives 7/3 9:5.
                        recordTimes[i] = day + "/" + month + " " + hour + ":" + minute;
                        System.out.println("recordTimes[i] = " + recordTimes[i]);

                    }
                }

            }

            rsDB.closeRecordStore();
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            // Streams still null are skipped. In the read branch, only the streams of the last
            // record read are still held here.
            try {
                if (dos != null) {
                    dos.close();
                }
                if (bao != null) {
                    bao.close();
                }
                if (dis != null) {
                    dis.close();
                }
                if (bai != null) {
                    bai.close();
                }
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // 保存记录信息
    public void saveRecord(int index, byte[] data) {
        try {
            // Each slot has its own store, named JianHunDB followed by the index, and the whole
            // save sits in its record 1.
            RecordStore rsDB = RecordStore.openRecordStore("JianHunDB" + index, true);

            // A new store gets the data as its first record, which is record 1. An existing store
            // has record 1 overwritten, so a slot keeps only its latest save.
            if (rsDB.getNumRecords() == 0) {
                rsDB.addRecord(data, 0, data.length);
            }
            else {
                rsDB.setRecord(1, data, 0, data.length);
            }
            rsDB.closeRecordStore();

            // Reached only when the write succeeded; an exception in the store calls skips this
            // call.
            writeSlotHeader(index);
           
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取
    public byte[] readRecord(int index) {
        // Returns null for an empty store or any failure, and loadGame treats null as nothing to
        // load.
        try {
            RecordStore rsDB = RecordStore.openRecordStore("JianHunDB" + index, true);

            // Opening with create set to true makes an empty store for a slot that was never
            // saved, which leads to this branch.
            if (rsDB.getNumRecords() == 0) {

                rsDB.closeRecordStore();
                return null;
            }

            byte[] readBuffer = rsDB.getRecord(1); // 记录编号总是1
            rsDB.closeRecordStore();
            return readBuffer;
        }

        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the whole save in memory and passes it to saveRecord only if every write succeeded.
     * An exception prints a trace and stores nothing.
     */
    public void saveGame(int index) {

        ByteArrayOutputStream bao = null;
        DataOutputStream dos = null;

        try {
            bao = new ByteArrayOutputStream();
            dos = new DataOutputStream(bao);

            int len, len2;



            // 储存主要文件信息
            dos.writeInt(saveVersion);

            // The entries are read as alternating key and value: 6 elements give 3 pairs, each
            // written as a UTF key then an int value. An odd last element is dropped by the
            // halving.
            Object[] fileData = PlayerData.entries();
            len = fileData.length / 2;
            dos.writeInt(len);
            for (int i = 0; i < len; ++i) {
                dos.writeUTF((String)fileData[i*2]);
                dos.writeInt(((Integer)fileData[i*2+1]).intValue());
            }

            // 保存当前脚本
            dos.writeUTF(lastScriptName);

            // loadGame reads moveMode and the position back into pendingFacing, pendingPosX and pendingPosY.
            dos.writeByte(player.moveMode);
            dos.writeInt(player.posX);
            dos.writeInt(player.posY);
            // loadGame reads these into pendingCameraX and pendingCameraY.
            dos.writeInt(cameraX);
            dos.writeInt(cameraY);

            // write formation
            len = heroes.size();
            // A count comes first, then one fixed-layout record per hero.
            dos.writeInt(len);

            for (int i = 0; i < len; ++i) {

                Hero t = (Hero) heroes.elementAt(i);

                dos.writeShort(t.spriteId); // 角色ID

                // One short per equipment slot, with -1 for an empty slot. loadGame reads as many
                // shorts as a new Hero's equipment array holds, so the slot count must be the same
                // at both ends.
                for (int j = 0; j < t.equipment.length; ++j) {
                    if (t.equipment[j] == null) {
                        dos.writeShort(-1);
                    }
                    else {
                        dos.writeShort(t.equipment[j].id);
                    }
                }

                dos.writeShort(t.level); // 等级
                // Only effect ids are kept; loadGame looks each one up again with findSkill.
                len2 = t.skills.size();
                dos.writeInt(len2);

                for (int j = 0; j < len2; ++j) {
                    dos.writeInt(((BuffInfo) t.skills.elementAt(j)).id);
                }

                // From here on, every value is an int in a fixed order that loadGame mirrors field
                // by field.
                dos.writeInt(t.curHp); // 血量
                dos.writeInt(t.curMp); // 魔量
                dos.writeInt(t.rage); // 怒气值

                dos.writeInt(t.exp);

                dos.writeInt(t.itemHp);
                dos.writeInt(t.itemMp);
                dos.writeInt(t.itemAttack);
                dos.writeInt(t.itemDefense);
                dos.writeInt(t.itemEvade);
                dos.writeInt(t.itemCrit);

                dos.writeInt(t.xiuweiIndex);

                dos.writeInt(t.xiuweiHp);
                dos.writeInt(t.xiuweiMp);
                dos.writeInt(t.xiuweiAttack);
                dos.writeInt(t.xiuweiDefense);
                dos.writeInt(t.xiuweiCrit);
                dos.writeInt(t.xiuweiEvade);
            }

            // write standby formation
            len = standbyHeroes.size();
            // Standby heroes use exactly the same record layout as the active party.
            dos.writeInt(len);

            for (int i = 0; i < len; ++i) {

                Hero t = (Hero) standbyHeroes.elementAt(i);

                dos.writeShort(t.spriteId);// 角色ID

                for (int j = 0; j < t.equipment.length; ++j) {
                    if (t.equipment[j] == null) {
                        dos.writeShort(-1);
                    }
                    else {
                        dos.writeShort(t.equipment[j].id);
                    }
                }

                dos.writeShort(t.level); // 等级

                len2 = t.skills.size();
                dos.writeInt(len2);

                for (int j = 0; j < len2; ++j) {
                    dos.writeInt(((BuffInfo) t.skills.elementAt(j)).id);
                }

                dos.writeInt(t.curHp); // 血量
                dos.writeInt(t.curMp); // 魔量
                dos.writeInt(t.rage); // 怒气值

                dos.writeInt(t.exp);
                dos.writeInt(t.itemHp);
                dos.writeInt(t.itemMp);
                dos.writeInt(t.itemAttack);
                dos.writeInt(t.itemDefense);
                dos.writeInt(t.itemEvade);
                dos.writeInt(t.itemCrit);
                dos.writeInt(t.xiuweiIndex);

                dos.writeInt(t.xiuweiHp);
                dos.writeInt(t.xiuweiMp);
                dos.writeInt(t.xiuweiAttack);
                dos.writeInt(t.xiuweiDefense);
                dos.writeInt(t.xiuweiCrit);
                dos.writeInt(t.xiuweiEvade);
            }

            // 保存战斗数据
            len = effects.size();
            // Each unit is stored as its spirit id, level and tier. loadGame uses the id directly
            // as an index into spiritDefs.
            dos.writeInt(len);

            for (int i = 0; i < len; ++i) {
                EnemyUnit t = (EnemyUnit) effects.elementAt(i);
                dos.writeInt(t.spirit.id);
                dos.writeInt(t.level);
                dos.writeInt(t.tier);
            }

            // write selected hero
            if (Hero.selected == null) {
                // -1 marks that no hero is selected. Otherwise the role code is written, and on
                // load it is passed to Hero.select.
                dos.writeInt(-1);
            }
            else {
                dos.writeInt(Hero.selected.spirit.id);
            }

            // 保存飞行功能
            dos.writeBoolean(flyEnabled);

            // 保存营地数据
            dos.writeInt(camp.gold);
            dos.writeInt(camp.potential);

            // Each cell array is written as a pair count followed by every element: 4 ints give
            // count 2, then 4 shorts. The count is halved but every element is written, so the
            // format needs an even length. loadGame reads each pair as an id and an amount.
            int[] blocked = camp.getItemPairs();

            // A null array is written as a count of 0 with no elements.
            if (blocked == null) {
                dos.writeShort(0);
            }
            else {

                dos.writeShort(blocked.length / 2);

                for (int i = 0; i < blocked.length; ++i) {
                    dos.writeShort(blocked[i]);
                }
            }

            int[] openCells = camp.getEquipPairs();

            if (openCells == null) {
                dos.writeShort(0);
            }
            else {

                dos.writeShort(openCells.length / 2);

                for (int i = 0; i < openCells.length; ++i) {
                    dos.writeShort(openCells[i]);
                }
            }

            // Each entry is an id short and a count byte, written from last to first. loadGame
            // looks each id up with findTaskEntry and sets its count.
            len = npcList.size();
            dos.writeShort(len);

            if (len > 0) {

                for (int i = len - 1; i >= 0; --i) {

                    ItemEntry t = (ItemEntry) npcList.elementAt(i);
                    dos.writeShort(t.task.id);
                    dos.writeByte(t.state);
                }
            }

            dos.writeBoolean(autoBattle);
            dos.writeInt(gold);
            dos.writeBoolean(realmUnlocked);
            dos.writeByte(difficulty);

            // One label per item definition. loadGame reads as many labels as its own heroDefs
            // holds, so the table size must match at both ends.
            for (int i = 0; i < heroDefs.length; ++i) {
                dos.writeUTF(heroDefs[i].name);
            }

            dos.flush();
            bao.flush();

            byte[] writeBuffer = bao.toByteArray();
            saveRecord(index, writeBuffer);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {

            try {
                if (dos != null) {
                    dos.close();
                }

                if (bao != null) {
                    bao.close();
                }
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void loadGame(int index) {

        // Any running script is stopped before anything is read, even when the slot turns out to
        // be empty.
        stopScript();

        byte[] buffer = readRecord(index);
        if (buffer == null) {
            return;
        }
        ByteArrayInputStream bai = null;
        DataInputStream dis = null;

        try {
            bai = new ByteArrayInputStream(buffer);
            dis = new DataInputStream(bai);

            // This is the int saveGame wrote from saveVersion. Any value other than 100 skips the
            // restore, leaving all state as it was.
            int ver = dis.readInt();

            int len, len2;
            int id;

            if (ver == 100) {

                //读数据
                len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    // Keys and values are restored through putEntry in their saved order.
                    PlayerData.setVar(dis.readUTF(), dis.readInt());
                }

                // 读上次触发的脚本
                lastScriptName = dis.readUTF();

                pendingFacing = dis.readByte();
                pendingPosX = dis.readInt();
                pendingPosY = dis.readInt();

                // 摄像机位置
                pendingCameraX = dis.readInt();
                pendingCameraY = dis.readInt();

                // Clearing first stops a load from adding to the previous party.
                heroes.removeAllElements();
                len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    id = dis.readShort(); // 获取玩家数据
                    // The saved id is resolved with findHeroDef to build a fresh Hero, and the
                    // equipment, skills and stats are then applied on top of it.
                    Hero t = new Hero(findHeroDef(id));

                    for (int j = 0; j < t.equipment.length; ++j) {
                        id = dis.readShort();
                        if (id >= 0) {
                            t.equipment[j] = findEquip(id);
                        }
                        else {
                            t.equipment[j] = null;
                        }
                    }

                    t.setLevel(dis.readShort());
                    len2 = dis.readInt();

                    for (int j = 0; j < len2; ++j) {
                        t.insertSkillSorted(findSkill(dis.readInt()));
                    }

                    t.curHp = dis.readInt(); // 血量
                    // Mp is saved as an int but narrowed to short here, so values outside -32768
                    // to 32767 wrap around.
                    t.curMp = (short) dis.readInt(); // 魔量
                    t.rage = dis.readInt(); // 怒气值

                    t.exp = dis.readInt();

                    t.itemHp = dis.readInt();
                    t.itemMp = dis.readInt();
                    t.itemAttack = dis.readInt();
                    t.itemDefense = dis.readInt();
                    t.itemEvade = dis.readInt();
                    t.itemCrit = dis.readInt();
                    t.xiuweiIndex = dis.readInt();

                    t.xiuweiHp = dis.readInt();
                    t.xiuweiMp = dis.readInt();
                    t.xiuweiAttack = dis.readInt();
                    t.xiuweiDefense = dis.readInt();
                    t.xiuweiCrit = dis.readInt();
                    t.xiuweiEvade = dis.readInt();

                    t.recalcStats();

                    // player is set here to the hero with party index 0, and set again below to
                    // the first active hero.
                    if (t.spriteId == 0) {
                        player = t;
                    }
                    t.loadSprite();
                    addPartyHero(t);
                    addEntity(t);
                }

                // Party positions are placed only after every active hero exists, using the saved
                // moveMode and position.
                setPartyPositions(pendingPosX, pendingPosY, pendingFacing);

                standbyHeroes.removeAllElements();
                len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    id = dis.readShort();
                    Hero t = new Hero(findHeroDef(id));

                    for (int j = 0; j < t.equipment.length; ++j) {
                        id = dis.readShort();
                        if (id >= 0) {
                            t.equipment[j] = findEquip(id);
                        }
                        else {
                            t.equipment[j] = null;
                        }
                    }

                    t.setLevel(dis.readShort());
                    len2 = dis.readInt();

                    for (int j = 0; j < len2; ++j) {
                        t.insertSkillSorted(findSkill(dis.readInt()));
                    }

                    t.curHp = dis.readInt();
                    t.curMp = (short) dis.readInt();
                    t.rage = dis.readInt();
                    t.exp = dis.readInt();

                    t.itemHp = dis.readInt();
                    t.itemMp = dis.readInt();
                    t.itemAttack = dis.readInt();
                    t.itemDefense = dis.readInt();
                    t.itemEvade = dis.readInt();
                    t.itemCrit = dis.readInt();
                    t.xiuweiIndex = dis.readInt();
                    t.xiuweiHp = dis.readInt();
                    t.xiuweiMp = dis.readInt();
                    t.xiuweiAttack = dis.readInt();
                    t.xiuweiDefense = dis.readInt();
                    t.xiuweiCrit = dis.readInt();
                    t.xiuweiEvade = dis.readInt();

                    t.recalcStats();
                    standbyHeroes.addElement(t);
                }

                // These slots and fighters come from static tables, not from the save, so each
                // load resets them to the table values.
                for (int i = 0; i < roleSlots.length; ++i) {
                    roleSlots[i] = xiuweiDefs[i];
                }

                for (int i = 0; i < fighters.length; ++i) {
                    fighters[i] = new Fighter(shenqiDefs[i]);
                }

                effects.removeAllElements();
                len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    // The saved id indexes spiritDefs directly, so a table reordered between save
                    // and load would restore different units.
                    EnemyUnit t = new EnemyUnit(spiritDefs[dis.readInt()]);
                    t.setLevel(dis.readInt());
                    t.setTier(dis.readInt());
                    effects.addElement(t);
                }

                Hero.select(dis.readInt());

                flyEnabled = dis.readBoolean();
                // Replaces the player chosen above with the first active hero. An empty party
                // makes firstElement throw, and the catch then skips everything after this point.
                player = (Hero) heroes.firstElement();

                // Flying follows the fly flag from the restored PlayerData entries, not the
                // flyEnabled value just read.
                if (PlayerData.getVar("fly") == 0) {
                    setFlying(false);
                }
                else {
                    setFlying(true);
                }

                addEntity(player);

                // A fresh Camp replaces the old one. Each saved pair is restored through addEntry:
                // the first list is looked up with findItem and the second with findEquip.
                camp = new Camp();
                camp.gold = dis.readInt();
                camp.potential = dis.readInt();

                short count = dis.readShort();
                if (count > 0) {

                    for (int i = 0; i < count; ++i) {
                        Buff b = findItem(dis.readShort());
                        short amount = dis.readShort();
                        camp.addItem(b, amount);
                    }
                }

                count = dis.readShort();

                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        ItemTemplate t = findEquip(dis.readShort());
                        short amount = dis.readShort();
                        camp.addEquip(t, amount);
                    }
                }

                // npcList is cleared first. Each saved id is then looked up with findTaskEntry,
                // and its count is set from the saved byte.
                npcList.removeAllElements();
                count = dis.readShort();

                if (count > 0) {

                    for (int i = 0; i < count; ++i) {

                        findTaskEntry(dis.readShort()).state = dis.readByte();
                    }
                }

                autoBattle = dis.readBoolean();
                gold = dis.readInt();
                realmUnlocked = dis.readBoolean();
                difficulty = dis.readByte();

                for (int i = 0; i < heroDefs.length; ++i) {
                    heroDefs[i].name = dis.readUTF();
                }
            }
        }

        catch (Exception e) {
            // A read or lookup failure stops the load where it happened and leaves state partly
            // restored.
            e.printStackTrace();
        }

        finally {

            try {
                if (dis != null) {
                    dis.close();
                }
                if (bai != null) {
                    bai.close();
                }
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads only the cover and frame images needed for the first screen, clears splashImage and
     * sets gameState to 1.
     */
    public void loadStartImages() {
        splashImage = null;
        coverImage = ErrorLogger.loadImage("/pic/fengmian" + imageExtension);
        frameImage = ErrorLogger.loadImage("/pic/d_zs" + imageExtension);
        gameState = 1;
    }

    /**
     * Clears the Dialog image cache and loads shared images only while they are still null, so
     * repeat calls reuse them. ballImage is reloaded every time, and gameState ends at 2.
     */
    public void loadImages() {
        Dialog.imageCache.clear();

        if (coverImage == null) {
            coverImage = ErrorLogger.loadImage("/pic/fengmian" + imageExtension);
        }

        ballImage = ErrorLogger.loadImage("/pic/qiu" + imageExtension);
        if (dotImage == null) {
            dotImage = ErrorLogger.loadImage("/pic/dian_f" + imageExtension);
        }

        // A new list drops any sparks left over from an earlier call.
        particles = new Vector<>();

        if (arrowImage == null) {
            arrowImage = ErrorLogger.loadImage("/pic/d_jt" + imageExtension);
        }

        if (keyImage == null) {
            keyImage = ErrorLogger.loadImage("/pic/key0" + imageExtension);
        }
        
        if (arrowDownImage == null) {
            // Uses the same file as arrowImage.
            arrowDownImage = ErrorLogger.loadImage("/pic/d_jt" + imageExtension);
        }

        if (faceFrames == null) {
            String[] buf = { "biaoqing" };
            faceFrames = loadAnimation(ACTION_PATH, "face", buf);
        }
        
        playMusicTrack("fengmian");

        Dialog.clearKeys();
        
        gameState = 2;

    }

    public void loadConfigs() {
        // The tables load in this order inside one try block, so an exception in any loader is
        // logged and every loader after it is skipped.
        try {

            loadRoleTable("/role.tbd"); //角色表
            loadShenqiTable("/shenqi.tbd");
            loadSpiritTable("/jianling.tbd");
            loadSetBonusTable("/taozhuang.tbd"); //套装表
            loadNpcKindTable("/npc.tbd"); //npc表
            loadEnemyTable("/enemy.tbd"); // 敌人表

            loadSkillTable("/skill.tbd"); //技能表
            loadItemTable("/item.tbd");

            loadEquipTable("/equip.tbd");
            loadDropTable("/drop.tbd");
            loadTaskTable("/task.tbd");
            loadXiuweiTable("/xiuwei.tbd");

            
        }

        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void releaseImages() {
        // Drops only these two images; loadImages reloads both of them.
        ballImage = null;
        coverImage = null;
    }

    public void resetParticleTimer() {
        // Sets the gap between spark bursts, counted in update calls: a random value of 1 gives
        // 50, and 4 gives 200.
        particleInterval = ErrorLogger.randomInt(1, 4) * 50;
        particleTimer = 0;
    }

    public void updateParticleTimer() {

        particleTimer++;
        // The test is strictly greater, so with particleInterval 100 the sparks spawn on the 101st call.
        if (particleTimer > particleInterval) {
            // A fixed rectangle with x from 120 to 215 and y from 275 to 310, that is 95 by 35.
            spawnParticles(120, 275, 95, 35);
            resetParticleTimer();
        }
    }

    public void spawnParticles(int x, int y, int w, int h) {

        // The burst size and each spark's type, x and y all come from randomInt over the given
        // bounds.
        int count = ErrorLogger.randomInt(5, 10);

        for (int i = 0; i < count; i++) {

            int type = ErrorLogger.randomInt(0, 3);

            int px = ErrorLogger.randomInt(x, x + w);
            int py = ErrorLogger.randomInt(y, y + h);

            Spark spark = new Spark(type, px, py);
            particles.addElement(spark);
        }
    }

    public void updateParticles() {

        Spark p;

        for (int i = 0; i < particles.size(); i++) {

            p = (Spark) particles.elementAt(i);

            if (p.done) {
                // Stepping i back after a removal stops the element that shifted into slot i from
                // being skipped. A spark found done is removed without advancing.
                particles.removeElementAt(i);
                i--;
            }
            else {
                p.advance();
            }
        }

        // The burst timer advances once per call, after every spark has moved.
        updateParticleTimer();
    }

/*
 * Runs the game's main loop and keeps the shared game data that the rest of the program reads
 * through static fields and the single instance. The thread in run either loads a pending script
 * through PlayerData or advances one frame. A frame calls the update steps and then
 * updateSceneLogic, which branches on gameState to drive the world, camera moves, battles, menus,
 * dialogs and level previews, then runs the per-frame effects, flash counter and message ticker.
 * Most temporary states end by setting lastState, returning gameState to 5 and calling
 * resumeScript, so a paused script continues. Battle setup, the particle spawner, the message
 * queue and resource loading and release share this object's fields.
 */
/**
 * The single canvas serves as the game's screen, its frame thread and a GameListener; many fields
 * below pair up as counter and limit for the state branches in updateSceneLogic.
 */
   /**
    * Set to the calling state just before switching to state 8, so the sub screen knows where it
    * was opened from.
    */
	public static byte stateBeforePanel;
	int promoPage;
	/**
	 * Frame counter for states 33 and 35; when it passes 50 it resets and the next entry of
	 * promoTexts is shown.
	 */
	int promoTimer;
	public static Player pet;
	int rectX;
	int rectY;
	int rectWidth;
	int flashMode;
	int flashColor;
	int flashStep;
	int flashLength;
	int fadeFrom;
	int fadeTo;
	int fadeTime;
	int moveDelay;
	int menuIndex;
	int menuIndex2;
	int waitFrames;
	public ResourceLoader	resourceLoader;
	TextBlock currentDialog;
	/**
	 * Screen shown under the text panel in state 9; renderScene repaints state 5, 8 or 20 behind
	 * the panel from this value.
	 */
	byte dialogReturnState;
	CommandMenu slotMenu;
	/**
	 * Pool of ItemSlot entries filled by addEncounterEntry and drawn from by pickWeightedEntry when
	 * startBattle builds a random encounter.
	 */
	Vector encounterPool = new Vector();
	public int speechCharWidth;
	public boolean shineOn;
	/**
	 * Counter that tickShine raises by one per frame while shineOn holds; it resets to 0 once
	 * it reaches shineFrames.
	 */
	public int shineTimer;
	public int shineFrames;
	boolean needScroll;
	boolean triggerArmed;
	String triggerScript;
	/**
	 * Queue of ticker messages; only the first is shown, and updateTicker removes it once it
	 * has scrolled off.
	 */
	Vector tickerLines = new Vector();
	public boolean tickerShowing;
	/**
	 * Frames the current ticker message has been scrolling; its horizontal offset grows by 4
	 * pixels per frame.
	 */
	int tickerFrame;
	Item2 offeredTask;
	TextBlock taskOfferText;
	CommandMenu taskOfferMenu;
	TextBlock choicePrompt;
	CommandMenu choiceMenu;
	boolean choiceCancelable;
	String currentMidi;
	String musicBeforeBattle;
	/**
	 * Level from 0 to 100 moved in steps of 20 by adjustMusicVolume; 0 stops the music, any other
	 * value resumes it.
	 */
	int musicVolume;
	boolean pageLoaded;
	boolean hasPendingPos;
    TextBlock textPage;
	public SceneManager sceneManager;
   public static CharacterPanel characterPanel;
	public Image iconAttack;

            
    /**
     * Draws every live particle shifted by the camera position, so particles stay fixed to the map
     * as it scrolls.
     */
    public void renderParticles(Graphics g) {
        for (int i = 0; i < particles.size(); i++) {
            Spark p = (Spark) particles.elementAt(i);
            p.draw(g, cameraX, cameraY, 0, 0);
        }
    }
    
    
    /**
     * Finished particles are removed in place; stepping i back keeps the element that slides into
     * the freed index from being skipped.
     */
    public void updateStageParticles() {
        for (int i = 0; i < particles.size(); i++) {
            Spark p = (Spark) particles.elementAt(i);
            if (p.done) { 
                particles.removeElementAt(i);
                i--;
            } else { 
                p.advance();
            }
        }
        updateStageParticleTimer();
    }
    
    
    /**
     * Same drawing as renderParticles, but with a caller-given offset in place of the camera.
     */
    public void renderParticlesAt(Graphics g, int x, int y) {
        for (int i = 0; i < particles.size(); i++) {
            Spark p = (Spark) particles.elementAt(i);
            p.draw(g, x, y, 0, 0);
        }
    }

    
    /**
     * Called once per updateStageParticles; when the counter passes particleInterval a new burst is spawned in a
     * fixed band of the screen and the timer is reset.
     */
    public void updateStageParticleTimer() {
        particleTimer++;
        if (particleTimer > particleInterval) { 
            spawnParticles(0, 275, 240, 35);
            resetParticleTimer();
        }
    }
    
    /**
     * Opens the resource pack for the corner image and loads the other images from imageDir, e.g.
     * "/pic/" + "caidan" + ".png" gives "/pic/caidan.png". It also creates the 240 by 320 image in
     * SceneManager.bgImage that beginBattle passes to renderToImage, and clears the message stack,
     * its shown count and its tick.
     */
    public void loadResources() {
        resourceLoader = new ResourceLoader("/res.pak");
        cornerImage = resourceLoader.loadImage(new StringBuffer().append("/fanhui").append(imageExtension).toString());
        iconAttack = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("zhou_1").append(imageExtension).toString());
        buttonImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("caidan").append(imageExtension).toString());
        jinnangImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("jinnang").append(imageExtension).toString());
        bottomImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("num1").append(imageExtension).toString());
        bottomRightImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("num7").append(imageExtension).toString());
        loadingFrameImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("load0").append(imageExtension).toString());
        loadingFillImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("load1").append(imageExtension).toString());
        SceneManager.bgImage = Image.createImage(240, 320);
        stackedMessages = new Vector();
        messageAges = new Vector();
        shownMessages = 0;
        messageTick = 0;
    }
    
    
    /**
     * Drops the map, the player, the hero list, the entity lists and the image cache so they can
     * be collected before System.gc is requested.
     */
    public void releaseResources() {
        Effects.setMode((byte) 0);
        map = null;
        player = null;
        heroes.removeAllElements();
        clearLists();
        Dialog.imageCache.clear();
        System.gc();
    }
    
    /**
     * Rebuilds images, resources, configs, lists and script variables before either branch, so a
     * loaded save and a new game both start from the same reset state.
     */
    public void enterStage(int stageId) {
        releaseImages();
        loadResources();
        loadConfigs();
        clearLists();
        PlayerData.resetVars();
        // a negative id starts a new game, otherwise the given save is loaded
        if (stageId < 0) {
            hasPendingPos = false;
            resetGame();
            setScript("start.s");
        } else {
            hasPendingPos = true;
            loadGame(stageId);
            setScript(lastScriptName);
        }
    }
            
    /**
     * Sets up a new game: the player hero comes from heroDefs[0] and is listed as both an active
     * sort and an entity. roleSlots takes the first ten entries of xiuweiDefs, and each of the
     * five fighters is built from the matching entry of shenqiDefs, so both tables must be at
     * least that long.
     */
    public void resetGame() {
        npcList.removeAllElements();
        autoBattle = false;
        gold = 0;
        standbyHeroes.removeAllElements();
        heroes.removeAllElements();
        player = new Hero(heroDefs[0]);
        player.loadSprite();
        addPartyHero(player);
        addEntity(player);
        flyEnabled = true;
        for (int i = 0; i < roleSlots.length; i++) {
            roleSlots[i] = xiuweiDefs[i];
        }
        for (int i = 0; i < fighters.length; i++) {
            fighters[i] = new Fighter(shenqiDefs[i]);
        }
        effects.removeAllElements();
        Hero.selected = null;
        pet = null;
        camp = new Camp();
        realmUnlocked = false;
        difficulty = 0;
    }
    
    /**
     * Queues one candidate for random encounters; the fields of the new ItemSlot come straight
     * from the three arguments.
     */
    public void addEncounterEntry(int enemyId, int level, int weight) {
        ItemSlot slot = new ItemSlot(enemyId, level, weight);
        encounterPool.addElement(slot);
    }
    
    // weighted random pick; falls back to a uniform pick if the roll exceeds all weights
    public ItemSlot pickWeightedEntry() {
        // With an empty pool there is nothing to pick, and startBattle checks this before asking
        // for entries.
        if (encounterPool.isEmpty()) {
            return null;
        }
        // Each weight is subtracted in turn until the roll falls inside one; with weights 30 and
        // 50 a roll of 60 skips the first (60 is not below 30), leaves 30, and returns the second
        // because 30 is below 50.
        int roll = ErrorLogger.nextRoll();
        for (int i = 0; i < encounterPool.size(); i++) {
            ItemSlot slot = (ItemSlot) encounterPool.elementAt(i);
            if (roll < slot.weight) {
                return slot;
            }
            roll -= slot.weight;
        }
        int pick = ErrorLogger.randomInt(0, encounterPool.size());
        return (ItemSlot) encounterPool.elementAt(pick);
    }
    
    /**
     * Used when the state 25 countdown ends; one hero always meets 3 entries, a larger party gets
     * ErrorLogger.randomInt(3, 4) of them, each drawn with replacement from the pool.
     */
    public void startBattle() {
        if (encounterPool.isEmpty()) {
            return;
        }
        int count = 0;
        if (heroes.size() == 1) {
            count = ErrorLogger.randomInt(3, 3);
        } else {
            count = ErrorLogger.randomInt(3, 4);
        }
        ItemSlot[] slots = new ItemSlot[count];
        for (int i = 0; i < count; i++) {
            slots[i] = pickWeightedEntry(); 
        }
        beginBattle(true, slots, null, false, 0);
    }
    
    /**
     * Stops the player, hands a copy of the hero list and the slots to sceneManager, and switches to
     * state 20, where updateBattle runs the battle each frame.
     */
    public void beginBattle(boolean forced, ItemSlot[] slots, String nextScript, boolean escapeBlocked, int delay) {
        player.stopMoving();
        Hero[] heroArray = new Hero[heroes.size()];
        heroes.copyInto(heroArray);
        renderToImage(SceneManager.bgImage, filterColor, filterAlpha);
        sceneManager.setup(heroArray, slots);
        // op 79 passes "" for no follow-up script
        sceneManager.nextScript = "".equals(nextScript) ? null : nextScript;
        sceneManager.escapeBlocked = escapeBlocked;
        // Keeps the current track so updateBattle can restore it when the battle is left.
        musicBeforeBattle = currentMidi;
        playMusicTrack("zhandou");
        gameState = 20;
    }
    
    /**
     * Builds a scripted battle from up to three ids, skipping any that are negative; if all three
     * are negative no battle starts and the script keeps running.
     */
    public void beginBattleWithEntries(int id1, int id2, int id3, int level, String nextScript, boolean escapeBlocked, int delay) {
        Vector entries = new Vector();
        if (id1 >= 0) {
            entries.addElement(new ItemSlot(id1, -1, 0));
        }
        if (id2 >= 0) {
            entries.addElement(new ItemSlot(id2, -1, 0));
        }
        if (id3 >= 0) {
            entries.addElement(new ItemSlot(id3, -1, 0));
        }
        if (entries.size() == 0) {
            return;
        }
        ItemSlot[] slots = new ItemSlot[entries.size()];
        entries.copyInto(slots);
        // A level of 0 or more overrides every slot's level; a negative level leaves each slot
        // unchanged.
        if (level >= 0) {
            for (int i = 0; i < slots.length; i++) {
                slots[i].setLevel(level);
            }
        }
        beginBattle(true, slots, nextScript, escapeBlocked, delay);
        // Marks the battle as scripted and pauses the script, so it waits until updateBattle
        // resumes it after the battle.
        sceneManager.scripted = true;
        pauseScript();
    }
    
    
    /**
     * Loops until DoMidlet.instance.running is cleared (exitGame does this) and then exits the
     * MIDlet. While the canvas is hidden it only sleeps 60 ms per pass.
     */
    public void run() {
        long st = 0;
        while (DoMidlet.instance.running) {
            if (!isShown()) {
                try {
                    Thread.sleep(60L);
                } catch (Exception e) {
                    
                }
            } else if (systemPaused) {
                // While paused, only key 10 resumes the music and the game; the screen keeps
                // repainting so the paused view stays drawn.
                if (Dialog.consumeKey(10, true)) {
                    resumeMusic();
                    systemPaused = false;
                }
                repaint();
                serviceRepaints();
                if (!isShown()) {
                    try {
                        Thread.sleep(60L);
                    } catch (Exception e) {
                        
                    }
                }
            } else {
                if (scriptState != 0 && scriptState != 3) {
                    if (gameState == 5) {
                        playerData.step();
                    }
                } else if (scriptFile != null) {
                    System.out.println(new StringBuffer().append("Run Script: ").append(scriptFile).toString());
                    if (playerData == null) {
                        // The script runner is created on first use and then reused for every
                        // later script.
                        playerData = new PlayerData(GameCanvas.instance);
                    }
                    scriptBaseName = scriptFile;
                    scriptFile = null;
                    playerData.load(new StringBuffer().append("/script/").append(scriptBaseName).toString());
                    // Loading takes a whole pass; the frame update is skipped and the loop starts
                    // over.
                    continue;
                }
                st = System.currentTimeMillis();
                try {
                    updateState();
                    handleKeyRelease();
                    ErrorLogger.tick();
                    updateSceneLogic();
                    repaint();
                    serviceRepaints();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    // aim for about 60 ms per frame, sleeping at least 5 ms
                    st = System.currentTimeMillis() - st;
                    st = 60L - st;
                    // For example, a 20 ms frame sleeps 40 ms, while a 58 ms frame would give 2 ms
                    // and is raised to 5 ms.
                    if (st < 5L) {
                        st = 5L;
                    }
                    try {
                        // While pageLoaded is set, the loop sleeps only 1 ms and runs as fast as
                        // it can.
                        if (pageLoaded) {
                            Thread.sleep(1L);
                        } else {
                            Thread.sleep(st);
                        }
                    } catch (InterruptedException ie) {
                        
                    }
                }
            }
        }
        DoMidlet.instance.exit();
    }
    
    /**
     * Returns the mode that run uses to decide between loading a script and stepping it.
     */
    public byte getState() {
        return scriptState;
    }
    
    
    public void setState(byte newState) {
        scriptState = newState;
    }
    
    /**
     * Runs the logic of the current gameState, then always the shared steps after the switch, so
     * flashes, messages, ticker and effects advance in every state.
     */
    public void updateSceneLogic() {
        logicFrames++;
        switch (gameState) {
            case 0:
                // Splash timing: the picture is loaded on frame 20, with splashColor set
                // back to its initial value, and from frame 41 on loadStartImages is called.
                if (logicFrames == 20) {
                    splashImage = ErrorLogger.loadImage("/cp.png");
                    splashColor = 16777215;
                } else if (logicFrames > 40) {
                    loadStartImages();
                }
                break;

            case 2:
                updateParticles();
                break;

            case 4:
                // State 4 lasts a single frame: it counts the action and hands control straight
                // back to the script.
                loadingProgress++;
                lastState = gameState;
                resumeScript();
                break;

            case 5:
                updateRunning();
                break;

            case 6:
                updateCameraPan();
                break;

            case 7:
                updateAndRefresh();
                updatePortraitTalk();
                break;

            case 8:
                characterPanel.updateScreen();
                // When the scene ends, the "fly" script variable restores flying, the game returns
                // to stateBeforePanel and the waiting script resumes.
                if (characterPanel.closed) {
                    if (PlayerData.getVar("fly") != 0) {
                        setFlying(true);
                    }
                    lastState = gameState;
                    gameState = stateBeforePanel;
                    panelOpenedByScript = false;
                    resumeScript();
                }
                break;

            case 9:
                if (currentDialog != null) {
                    // When the dialog was opened from state 5, the world keeps updating behind it.
                    if (dialogReturnState == 5) {
                        updateAndRefresh();
                    }
                    currentDialog.update();
                }
                break;

            case 10:
                advanceSlide();
                break;

            case 11:
                updateWait();
                break;

            case 12:
                if (taskOfferText != null) {
                    taskOfferText.update();
                }
                if (taskOfferMenu != null) {
                    taskOfferMenu.update();
                }
                break;

            case 13:
            case 32:
                if (choicePrompt != null) {
                    choicePrompt.update();
                }
                if (choiceMenu != null) {
                    choiceMenu.update();
                }
                break;

            case 14:

                if (slotMenu != null) {
                    slotMenu.update();
                }
                break;

            case 16:
            case 17:
                if (textPage != null) {
                    textPage.update();
                }
                break;

            case 20:
                updateBattle();
                break;

            case 21:
                updateStageParticles();
                break;

            case 22:
                updateAndRefresh();
                break;

            case 25:
                // Countdown set to 4 by checkCaptures: 4, 3, 2, 1, 0 and then -1, so the battle
                // starts on the fifth frame of this state.
                encounterCountdown--;
                if (encounterCountdown < 0) {
                    startBattle();
                }
                break;

            case 30:
                if (mainMenu != null) {
                    mainMenu.update();
                }
                break;

            case 31:
                confirmPurchase();
                break;

            case 33:
                if (promoTimer > 50) {
                    promoTimer = 0;
                    promoPage++;
                    if (promoPage >= promoTexts.length) {
                        promoPage = 0;
                    }
                    showExitPromoPage(promoPage);
                }
                promoTimer++;
                if (textPage != null) {
                    textPage.update();
                }
                break;

            case 35:
                if (promoTimer > 50) {
                    promoTimer = 0;
                    promoPage++;
                    if (promoPage >= promoTexts.length) {
                        promoPage = 0;
                    }
                    showPromoPage(promoPage);
                }
                promoTimer++;
                if (textPage != null) {
                    textPage.update();
                }
                break;

            case 37:
                // Cycles sequenceTick from 0 up to sequenceLength and back to 0.
                if (sequenceTick < sequenceLength) {
                    sequenceTick++;
                } else {
                    sequenceTick = 0;
                }
                if (gainedText != null) {
                    gainedText.update();
                }
                break;
        }
        
        acknowledgeAuto();
        tickShine();
        updateTip();
        updateTicker();
        updateMessages();
        updateTyping();
        Effects.update();
    }
    
    
    /**
     * For example, with shineFrames 10 the counter climbs from 0 to 10 over ten frames and on the
     * eleventh returns to 0 and clears shineOn.
     */
    public void tickShine() {
        if (shineOn) {
            if (shineTimer < shineFrames) {
                shineTimer++;
            } else {
                shineTimer = 0;
                shineOn = false;
            }
        }
    }

    
    /**
     * A null or empty message shows only the options, without a text box. lastchoice is set to -1
     * so the script can tell that nothing has been picked yet.
     */
    public void showChoiceMenu(String message, String[] options, boolean cancelable) {
        if (message == null) {
            choicePrompt = null;
        } else if (message.length() == 0) {
            choicePrompt = null;
        } else {
            choicePrompt = new TextBlock(message, 190, Dialog.bigFont, defaultStyle, (byte) 1);
            choicePrompt.layout(80, Dialog.bigFont.getHeight(), 2);
        }
        int top = Dialog.bigFont.getHeight() + 5;
        choiceMenu = new CommandMenu(options, 100, top, 3, Dialog.bigFont, true);
        choiceCancelable = cancelable;
        PlayerData.setVar("lastchoice", -1);
        gameState = 13;
    }

    /**
     * An unknown task id only prints a note and leaves the state unchanged. With singleOption only
     * the first entry of taskChoiceLabels is offered; the task is kept in offeredTask for the handling
     * of the answer.
     */
    public void showTaskDialog(int taskId, boolean singleOption) {
        Item2 task = findTaskDef(taskId);
        if (task == null) {
            System.out.println(new StringBuffer().append("No Such Task: ").append(taskId).toString());
            return;
        }
        taskOfferText = new TextBlock(new StringBuffer().append(task.name).append("\n").append(task.description).toString(), 190, Dialog.bigFont, defaultStyle, (byte) 1);
        taskOfferText.layout(100, Dialog.bigFont.getHeight(), 2);
        int top = Dialog.bigFont.getHeight() + 5;
        String[] options = taskChoiceLabels;
        if (singleOption) {
            options = new String[1];
            options[0] = taskChoiceLabels[0];
        }
        taskOfferMenu = new CommandMenu(options, 120, top, options.length, Dialog.bigFont);
        offeredTask = task;
        gameState = 12;
    }

    /**
     * Messages are shown one at a time in the order they were added.
     */
    public void addMessage(String message) {
        tickerLines.addElement(message);
    }

    /**
     * Ends the current ticker message at once and drops all queued ones.
     */
    public void clearMessages() {
        tickerShowing = false;
        tickerFrame = 0;
        tickerLines.removeAllElements();
    }

    // scrolls the first queued message across the screen, then drops it
    public void updateTicker() {
        if (tickerShowing) {
            tickerFrame++;
            String line = (String) tickerLines.firstElement();
            if (4 * tickerFrame > 240 + Dialog.bigFont.stringWidth(line)) {
                tickerShowing = false;
                tickerLines.removeElementAt(0);
            }
        } else if (!tickerLines.isEmpty()) {
            tickerShowing = true;
            tickerFrame = 0;
        }
    }

    /**
     * Lets the world run for a set number of frames, then returns to state 5 and resumes the
     * script; with menuIndex2 at 0 and waitFrames at 10 that takes 11 frames.
     */
    public void updateWait() {
        menuIndex2++;
        updateAndRefresh();
        if (menuIndex2 > waitFrames) {
            Dialog.clearKeys();
            lastState = gameState;
            gameState = 5;
            resumeScript();
        }
    }

    /**
     * Checks enabled type 3 entities that are visible and in AI state 0. Touching one disables it,
     * starts a shake and enters state 25, whose countdown leads to startBattle; being in range
     * makes it chase the player, and otherwise its target is cleared.
     */
    public void checkCaptures() {
        if (player.busy) {
            return;
        }
        for (int i = 0; i < visibleEntities.size(); i++) {
            Effect effect = (Effect) visibleEntities.elementAt(i);
            if (!effect.disabled && effect.type == 3) {
                Player target = (Player) effect;
                if (!target.hidden && target.aiState == 0) {
                    if (player.collides(target)) {
                        target.disabled = true;
                        encounterCountdown = 4;
                        startColorFlash(0, 16777215, 0, encounterCountdown);
                        gameState = 25;
                    } else if (player.isInRange(target)) {
                        target.setTarget(player);
                    } else {
                        target.setTarget(null);
                    }
                }
            }
        }
    }
    
    /**
     * While a hint is armed and the player is free, the first enabled type 4 entity triggered by
     * the player disarms the hint and runs the script named in triggerScript. Only one trigger fires
     * per arming.
     */
    public void checkTriggers() {
        if (!triggerArmed) {
            return;
        }
        if (player.busy) {
            return;
        }
        for (int i = 0; i < visibleEntities.size(); i++) {
            Effect effect = (Effect) visibleEntities.elementAt(i);
            if (!effect.disabled && effect.type == 4) {
                Player target = (Player) effect;
                if (target.isTriggeredBy(player)) {
                    triggerArmed = false;
                    target.active = false;
                    setScript(triggerScript);
                    return;
                }
            }
        }
    }
    
    /**
     * Runs the battle panel each frame. When it is finished with a defeat, the script is stopped
     * and resources are released. When it was escaped or gave no result, the saved music returns,
     * the game goes back to state 5 and the script resumes, unless the panel names a next script
     * to run. Other results are not acted on here.
     */
    public void updateBattle() {
        sceneManager.updateScene();
        if (sceneManager.finished) {
            boolean transition = true;
            if (!sceneManager.escaped && sceneManager.pendingResult != SceneManager.RESULT_NONE) {
                if (sceneManager.pendingResult == SceneManager.RESULT_DEFEAT) {
                    stopScript();
                    loadImages();
                    releaseResources();
                }
            } else {
                playMusicTrack(musicBeforeBattle);
                lastState = gameState;
                gameState = 5;
                transition = resumeScript();
                if (sceneManager.nextScript != null) {
                    transition = false;
                    setScript(sceneManager.nextScript);
                }
            }
        }
    }
    
    
    /**
     * The order matters: lists and the camera are refreshed first, so captures and triggers test
     * the entities that are currently visible before the player moves and the camera follows.
     */
    public void updateRunning() {
        updateAndRefresh();
        checkCaptures();
        checkTriggers();
        updatePlayer();
        updatePetWander();
        centerCamera(player, false);
    }
    
    public void updateCameraPan() {
        boolean finished = false;
        // mode 0 moves towards the target position, mode 1 moves a fixed number of steps
        if (panMode == 0) {
            // Each axis moves by its step and is clamped at the target; with the camera at 100,
            // target 130 and step 20 it goes to 120, then 140, which is clamped to 130.
            if (focusX < panTargetX) {
                focusX += panStepX;
                if (focusX > panTargetX) {
                    focusX = panTargetX;
                }
            } else if (focusX > panTargetX) {
                focusX -= panStepX;
                if (focusX < panTargetX) {
                    focusX = panTargetX;
                }
            }
            if (focusY < panTargetY) {
                focusY += panStepY;
                if (focusY > panTargetY) {
                    focusY = panTargetY;
                }
            } else if (focusY > panTargetY) {
                focusY -= panStepY;
                if (focusY < panTargetY) {
                    focusY = panTargetY;
                }
            }
            if (focusX == panTargetX && focusY == panTargetY) {
                finished = true;
            }
        } else if (panMode == 1) {
            if (panFrame < panFrames) {
                panFrame++;
                focusX += panStepX;
                focusY += panStepY;
            } else {
                finished = true;
            }
        }
        // The map view is set from the camera values, as setCamera leaves them, every frame of the
        // pan.
        setCamera(focusX, focusY);
        map.setView(cameraX, cameraY);
        updateAndRefresh();
        // Input is reset before the script resumes, so keys held during the pan are not applied
        // afterwards.
        if (finished) {
            Dialog.clearKeys();
            lastState = gameState;
            gameState = 5;
            resumeScript();
        }
    }
    
    
    /**
     * Rebuilds visibleEntities, the list that checkCaptures, checkTriggers and drawing work from. Dead
     * entities are removed from the master list; type 3 entities update only while needScroll is
     * set. A type 1 entity in AI state 2 that is no longer near the player is reset to its
     * position.
     */
    public void refreshVisibleList() {
        visibleEntities.removeAllElements();
        for (int i = 0; i < entities.size(); i++) {
            Effect effect = (Effect) entities.elementAt(i);
            if (effect != null) {
                if (effect.dead) {
                    entities.removeElementAt(i);
                    i--;
                } else if (!effect.disabled && (effect.type != 3 || needScroll)) {
                    effect.update();
                    if (effect.type == 1) {
                        Player target = (Player) effect;
                        if (target.aiState == 2 && !player.isNear(target)) {
                            target.resetPosition();
                        }
                    }
                    // when filtering is on, only the listed ids are kept; otherwise those on screen
                    if (tintOn && tintAlpha >= 255) {
                        if (idsAboveTint != null) {
                            for (int k = 0; k < idsAboveTint.length; k++) {
                                if (effect.id == idsAboveTint[k]) {
                                    visibleEntities.addElement(effect);
                                    break;
                                }
                            }
                        }
                    } else if (effect.isVisible(cameraX, cameraY, 240, 320)) {
                        visibleEntities.addElement(effect);
                    }
                }
            }
        }
    }
    
    /**
     * After the refresh the camera is centered on cameraTarget when one is set, which lets a
     * script point the camera at an actor other than the player.
     */
    public void updateAndRefresh() {
        refreshVisibleList();
        if (cameraTarget != null) {
            centerCamera(cameraTarget, false);
        }
    }
    
    /**
     * Clearing the running flag ends the loop in run, which then exits the MIDlet.
     */
    public void exitGame() {
        stopMusic();
        DoMidlet.instance.running = false;
    }
    
    
    /**
     * Left lowers the level by 20, and at 0 it wraps to 100; fire raises it by 20, and at 100 it
     * wraps to 0. For example, 40 with left gives 20. The music is only switched when the value
     * changes.
     */
    public void adjustMusicVolume() {
        int previousTimer = musicVolume;
        if (isLeftHeld()) {
            if (musicVolume == 0) { 
                musicVolume = 100;
            } else { 
                musicVolume -= 20;
                if (musicVolume < 0) {
                    musicVolume = 0;
                }
            }
        } else if (isRightHeld()) {
            if (musicVolume == 100) { 
                musicVolume = 0;
            } else { 
                musicVolume += 20;
                if (musicVolume > 100) {
                    musicVolume = 100;
                }
            }
        }
        if (previousTimer != musicVolume) {
            if (musicVolume == 0) {
                stopMusic();
            } else {
                resumeMusic();
            }
        }
    }
    
    
    /**
     * Draws nothing for an empty menu. Otherwise it draws a highlight behind the selected row,
     * then the menu with the two color sets, then its frame.
     */
    public void drawCommandMenu(Graphics g, CommandMenu barData, int x, int y, byte style) {
        if (barData.getItemCount() <= 0) {
            return;
        } else {
            Dialog.applyClip(g);
            int[] notCompletedColors = {16777215, 0, 2};
            int[] completedColors = {16777019, 0, 2};
            int width = barData.getWidth();
            int height = barData.getHeight();
            int px = x;
            int py = y;
            g.setColor(1746887);
            int cellHeight = barData.getItemHeight();
            // highlight the selected row
            int top = py + barData.getSelectedIndex() * cellHeight;
            g.drawRect(px - 5, top, width + 9, cellHeight - 1);
            g.fillRect(px - 3, top + 2, width + 6, cellHeight - 4);
            barData.draw(g, px, py, notCompletedColors, completedColors, style);
            drawMenuScrollBar(g, barData, px, py, width, height);
        }
    }

/*
 * Drives a 240 by 320 game screen. updateState takes at most one pressed key per call and
 * dispatches on the static gameState byte, which selects the title list, save slots, settings,
 * text pages, the field, the battle screen, dialogs and purchase menus. Handlers that finish a
 * dialog usually record lastState, set gameState back (often to 5, where updateActions moves the
 * hero) and call resumeScript so a waiting script can go on. In the field, updateActions turns
 * keys into facing, movement, monster interaction and flying. The static tables dirDx, dirDy and
 * dirBits feed findSlideDirection, which slideActor uses to nudge an actor past a blocked tile.
 */
/**
 * Canvas that is also a Scene and a Runnable; much of its state is held in static fields such as
 * gameState, map, heroes and visibleEntities, which any class can read.
 */


   // Scroll bar drawn to the right of a menu, with a thumb sized by the item count
   private void drawMenuScrollBar(Graphics g, CommandMenu menu, int x, int y, int width, int height) {
      Dialog.applyClip(g);
      int barX = x + width + 7;
      int barY = y;
      int barW = 6;
      int barH = height;
      ErrorLogger.fillBox(g, barX, barY, barW, barH, 1746887, -1, true);
      int thumbW = 4;
      int trackH = barH - 2;
      // Thumb height is the track split evenly among the items, with a floor of 3; the menu must
      // hold at least one item because its count is a divisor.
      int thumbH = trackH / menu.getItemCount();
      if(thumbH < 3) {
         thumbH = 3;
      }
      int thumbInset = 1;
      // Thumb top is proportional to the selected index, then clamped so the thumb ends at the
      // track bottom. Example: barH 52 gives trackH 50; with 30 items thumbH 1 is raised to 3, and
      // item 29 gives 29*50/30 = 48, which overruns 50 and is pulled back to 47.
      int thumbY = menu.getSelectedIndex() * trackH / menu.getItemCount();
      if(thumbY + thumbH > trackH) {
         thumbY = trackH - thumbH;
      }

      // The extra 1 skips the track's top edge, so the 4-wide thumb sits inside the 6-wide bar,
      // inset by 1 on the left.
      ErrorLogger.fillBox(g, barX + thumbInset, barY + thumbY + 1, thumbW, thumbH, 16777019, -1, true);
   }
   byte stateAfterGain;
   boolean canFly;
  /**
   * Opcode 111 reports this flag into "lastvalue".
   */
   public static boolean autoBattleOn;
   public static boolean hasGodWeapon;
  /**
   * Opcode 45 sets this from its first argument.
   */
   boolean paused;
   /**
    * Weights for the four probes in each half of a slide scan; a fully walkable half sums to 15.
    */
   private static final int[] dirBits = new int[]{8, 4, 2, 1};
   /**
    * Tile offsets per facing direction (rows 0 to 3), eight probes each. For rows 0 and 1 the
    * first four probes lie at x-1 or x-2 and the last four at x+1 or x+2. For rows 2 and 3 the
    * same pattern runs along y.
    */
   public static final int[][] dirDx = new int[][]{{-1, -1, -2, -2, 1, 1, 2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2}, {0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}};
   public static final int[][] dirDy = new int[][]{{0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}, {-1, -1, -2, -2, 1, 1, 2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2}};

   public void drawVolumeDialog(Graphics g, int x, int y) {
      Dialog.applyClip(g);
      // The dialog keeps the same x margin on both sides of the 240-wide screen (x 20 gives 200).
      // Its height is one big-font line plus 20.
      int dialogWidth = 240 - (x << 1);
      int dialogHeight = Dialog.bigFont.getHeight() + 20;
      drawFramedPanel(g, x, y, dialogWidth, dialogHeight, true);
      Dialog.applyClip(g);
      // Measuring "100" reserves a three-digit slot, so the value stays centred in a fixed width
      // as musicVolume moves between 0 and 60.
      int imageWidth = Dialog.bigFont.stringWidth("100");
      // Centres the whole row: the label, the number slot and 60 pixels shared by the gap and the
      // arrows.
      int labelX = x + (dialogWidth - (Dialog.bigFont.stringWidth(musicLabel) + imageWidth + 60)) / 2;
      int countY = y + (dialogHeight - Dialog.bigFont.getHeight()) / 2;
      Dialog.bigFont.drawString(g, musicLabel, labelX, countY, 16777215, 0, (byte)2);
      // The label is drawn first in plain white, then again with the gradient on top.
      Dialog.bigFont.drawString(g, musicLabel, labelX, countY, gradientColors, (byte)0);
      int countX = labelX + Dialog.bigFont.stringWidth(musicLabel) + 50;
      Dialog.bigFont.drawString(g, String.valueOf(musicVolume), countX + (imageWidth - Dialog.bigFont.stringWidth(String.valueOf(musicVolume))) / 2, countY, 16777215, 0, (byte)2);
      int midBoost = (Dialog.bigFont.getHeight() - 12) / 2;
      // The arrows sit 11 pixels left of the number slot and 2 pixels right of it; midBoost
      // centres a 12-pixel-tall item on the font line.
      ErrorLogger.drawImage(g, arrowImage, countX - 11, countY + midBoost + 2, 5);
      ErrorLogger.drawImage(g, arrowImage, countX + 2 + imageWidth, countY + midBoost + 2, 6);
   }

   /**
    * Linear scan of heroes; returns the first hero with a matching id, or null when none matches.
    */
   public Hero findPartyHero(int id) {
      for(int i = 0; i < heroes.size(); ++i) {
         Hero a = (Hero)heroes.elementAt(i);
         if(a.id == id) {
            return a;
         }
      }

      return null;
   }

   /**
    * Same scan as findPartyHero, but returns that hero's level field, with -1 meaning no hero has
    * the id.
    */
   public int getHeroLevel(int id) {
      for(int i = 0; i < heroes.size(); ++i) {
         Hero a = (Hero)heroes.elementAt(i);
         if(a.id == id) {
            return a.level;
         }
      }

      return -1;
   }

   public void handleKeyRelease() {
      // While paused, any held key is discarded.
      if(this.paused) {
         Dialog.clearHeldKey();
      } else {
         if(Dialog.hasHeldKey()) {
            // Only the field state reacts here. If the hero is in action state 1, every hero is
            // switched to move mode 0, and in state 5 the keys are cleared whatever the action
            // state.
            if(gameState == 5) {
               if(this.player.animMode == 1) {
                     for (int j = 0; j < heroes.size(); ++j) {
                        ((Hero) heroes.elementAt(j)).setMoveMode((byte) 0);
                     }

               }

               Dialog.clearKeys();
            }

         }
      }
   }

   public void showMainMenu() {
      int itemCount = menuItems2.length;
      String[] items;
      if(difficulty == 2) {
         items = menuItems2;
      } else {
         // the last entry is only offered on difficulty 2
         itemCount = menuItems2.length - 1;
         items = new String[menuItems2.length - 1];

         for(int i = 0; i < items.length; ++i) {
            items[i] = menuItems2[i];
         }
      }

      // The menu is 130 wide with rows two pixels taller than the big font; state 30 routes later
      // input to the purchase branch of updateState.
      this.mainMenu = new CommandMenu(items, 130, Dialog.bigFont.getHeight() + 2, itemCount, Dialog.bigFont);
      gameState = 30;
   }

   public void drawMainMenu(Graphics g) {
      // The field is painted first, so the menu appears as an overlay on it.
      this.paintScene(g);
      Dialog.applyClip(g);
      int menuW = this.mainMenu.getWidth();
      int menuH = this.mainMenu.getHeight();
      // Centres the menu on the 240 by 320 screen. The frame extends 20 pixels past the menu on
      // each side and 10 above and below; adjustY is always 0 here.
      int menuX = 240 - menuW >> 1;
      int menuY = 320 - menuH >> 1;
      byte adjustY = 0;
      drawFramedPanel(g, menuX - 20, menuY - 10 - adjustY, menuW + 40, menuH + 20, true);
      this.drawCommandMenu(g, this.mainMenu, (240 - this.mainMenu.getWidth()) / 2, (320 - this.mainMenu.getHeight()) / 2 - adjustY, (byte)0);
   }

   public void updateState() {
      if(this.paused) {
         Dialog.clearPressedKey();
      } else {
         // Runs only when a key was pressed, and confirmNotice is called before any state handles
         // that key.
         if(!Dialog.hasPressedKey()) {
            return;
         }

         confirmNotice();
         switch(gameState) {
         // Key 9 turns the value on (0 becomes 60, and a nonzero value is kept), key 10 sets it to
         // 0; any change is saved and the images are reloaded.
         case 1: {
            boolean changed = false;
            if (Dialog.consumeKey(9, true)) {
               changed = true;
               if (this.musicVolume == 0) {
                  this.musicVolume = 60;
               }
            } else if (Dialog.consumeKey(10, true)) {
               changed = true;
               this.musicVolume = 0;
            }

            if(changed) {
               saveSettings();
               loadImages();
            }

            return;
         }
         case 2:
            // The cursor wraps at both ends; for example, stepping down from the last of
            // titleMenuItems lands on 0.
            if(isUpHeld() || isLeftHeld()) {
               --this.menuIndex;
               if(this.menuIndex < 0) {
                  this.menuIndex = titleMenuItems.length - 1;
               }
            } else if(isDownHeld() || isRightHeld()) {
               ++this.menuIndex;
               if(this.menuIndex >= titleMenuItems.length) {
                  this.menuIndex = 0;
               }
            }

            // Confirm or key 9 acts on the cursor: 0 starts a new stage with -1, 1 builds the
            // three-slot load list, 2 opens settings, 3 and 4 open scrolling text pages, 5 opens
            // the link read from a property and exits, 6 calls showExitPromoPage(0).
            if(isConfirmPressed() || Dialog.consumeKey(9, true)) {
               switch(this.menuIndex) {
               case 0:
                  enterStage(-1);
                  break;
               case 1:
                  String[] slots = new String[3];

                  // Empty slots show emptyText; filled slots show the name with the time in
                  // parentheses.
                  for(int i = 0; i < 3; ++i) {
                     if(this.hasRecord[i]) {
                        slots[i] = this.recordNames[i] + " (" + this.recordTimes[i] + ")";
                     } else {
                        slots[i] = emptyText;
                     }
                  }

                  this.slotMenu = new CommandMenu(slots, 190, Dialog.bigFont.getHeight() + 5, 3, Dialog.bigFont);
                  gameState = 14;
                  break;
               case 2:
                  gameState = 15;
                  break;

               case 3:
                  this.textPage = new TextBlock("《游戏介绍》\n箫云枫为偿父愿，深山练剑十年，终练成绝技“天外飞仙”，出山后打败无数高手，却因儿女私情，遭到陷害，掉落山崖，被心地善良的女孩楚楚所救，楚楚帮助箫云枫，闯过重重难关，最终大仇得报，不想楚楚却失踪了，一个更大的阴谋即将揭开，更多精彩故事，尽在其中。\n《游戏说明》\n本游戏采用传统RPG战斗形式，通过主角一步步的探索，最终与心爱的人结合，消灭邪恶，拯救中原。\n《游戏帮助》\n移动：方向键及2,4,6,8键\nNPC对话：确认键及5键\n菜单，确认：左软键\n返回，进入商场：右软键\n飞行：1键\n查看任务：7键\n*键：进出虚空境", 220, Dialog.bigFont, null, (byte)1);
                  this.textPage.layout(280, Dialog.bigFont.getHeight(), 2);
                  gameState = 16;
                  break;
               case 4:
                  this.textPage = new TextBlock("《游戏关于》\n\n游戏名称：江湖杀-美人心计\n游戏版本：V1.0.0\n\n内容提供商：\nExample Games\n示例开发组\n\n客服电话：000-00000000\n客服邮箱：service@mail.example", 220, Dialog.bigFont, null, (byte)1);
                  this.textPage.layout(280, Dialog.bigFont.getHeight(), 2);
                  gameState = 17;
                  break;
               case 5:
                  DoMidlet.openUrl(DoMidlet.getProperty("Tj4Url"));
                  exitGame();
                  break;
               case 6:
                  showExitPromoPage(0);
               }
            } else if(Dialog.consumeKey(10, true)) {
               showPromoPage(this.promoPage);
            }
            break;
         // These states fall through to default and ignore the pressed key here.
         case 3:
         case 4:
         case 6:
         case 11:
         case 18:
         case 22:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 31:
         case 34:
         case 36:
         default:

            return;
         case 5:
            // Key 9 resets characterPanel's screen and moves to state 8, which forwards keys to it,
            // with the field kept as stateBeforePanel. Key 10 opens the purchase menu only when
            // autoBattleOn is set. Movement is still processed in the same call.
            if(Dialog.consumeKey(9, true)) {
               characterPanel.resetScreen();
               stateBeforePanel = gameState;
               gameState = 8;
            } else if(Dialog.consumeKey(10, true) && autoBattleOn) {
               showMainMenu();
            }

            this.updateActions();
            return;
         case 7:
            this.advancePortraitText();
            return;
         case 8:
            characterPanel.updateState();
            return;
         case 9:
            this.advanceDialogue();
            return;
         case 10:
            this.closeSlide();
            return;
         case 12:
            this.updateTaskOffer();
            return;
         case 13:
            this.updateChoiceMenu();
            return;
         case 14:
            // Back drops the slot menu and returns to the title list; the null check below then
            // skips the update in the same call.
            if (Dialog.consumeKey(10, true)) {
               this.slotMenu = null;
               gameState = 2;
            }

            if (this.slotMenu != null) {
               this.slotMenu.update();
               // Only a slot with a saved record can be loaded, so confirming an empty slot does
               // nothing.
               if ((isConfirmPressed() || Dialog.consumeKey(9, true)) && this.hasRecord[this.slotMenu.getSelectedIndex()]) {
                  this.enterStage(this.slotMenu.getSelectedIndex());
               }
            }
            return;
         case 15:
            // Back or confirm saves settings before returning to the title; other keys go to
            // adjustMusicVolume.
            if (Dialog.consumeKey(10, true) || isConfirmPressed()) {
               saveSettings();
               gameState = 2;
               return;
            }

            this.adjustMusicVolume();
            return;
         case 16:
         case 17:
            // The text pages close only on key 10; other keys are ignored.
            if(Dialog.consumeKey(10, true)) {
               this.textPage = null;
               gameState = 2;
               return;
            }

            return;
         case 19:
            // Exit prompt: key 10 quits, key 9 returns to the title.
            if(Dialog.consumeKey(10, true)) {
               exitGame();
            } else if(Dialog.consumeKey(9, true)) {
               gameState = 2;
            }

            return;
         case 20:
            this.sceneManager.handleInput();
            return;
         case 21:
            // Key 10 clears data, restores stateBeforeSpirit and resumes the script. lastState is set
            // before gameState is overwritten, so it holds this state.
            if(Dialog.consumeKey(10, true)) {
               clearTypedText();
               this.lastState = gameState;
               gameState = this.stateBeforeSpirit;
               resumeScript();
            }
            return;
         case 30:
            // Key 10 sets state 5, and the menu update and confirm check below still run in this
            // same call.
            if(Dialog.consumeKey(10, true)) {
               gameState = 5;
            }

            if(this.mainMenu != null) {
               this.mainMenu.update();
            }

            if(isConfirmPressed() || Dialog.consumeKey(9, true)) {
               // Entries 0 and 1 start purchase options 1 and 2. Entry 2 opens sub screen 11 in
               // state 8, with the purchase menu stored as the calling state. Entry 3 starts
               // option 5 only on difficulty 2 without the god weapon; otherwise it shows a
               // message.
               switch(this.mainMenu.getSelectedIndex()) {
               case 0:
                  this.setPurchaseOption((byte)1);
                  break;
               case 1:
                  this.setPurchaseOption((byte)2);
                  break;
               case 2:
                  characterPanel.openShop(11, false);
                  stateBeforePanel = gameState;
                  gameState = 8;
                  break;
               case 3:
                  if(difficulty == 2) {
                     if(hasGodWeapon) {
                        showMessage(featureBoughtText, (byte)0);
                     } else {
                        this.setPurchaseOption((byte)5);
                     }
                  } else {
                     showMessage(featureLockedText, (byte)0);
                  }
               }
            }
            break;
         case 32: {
            // Purchase prompt: both the dialog and the menu are dropped first, then selection 0
            // starts option 0 and any other selection closes the purchase dialog.
            if(this.choiceMenu != null) {
               this.choiceMenu.update();
            }

            if(!isConfirmPressed() && !Dialog.consumeKey(9, true)) {
               return;
            }

            int choice = this.choiceMenu.getSelectedIndex();
            this.choicePrompt = null;
            this.choiceMenu = null;
            if(choice == 0) {
               this.setPurchaseOption((byte)0);
               return;
            }

            this.returnToMenu(false);
            return;
         }
         case 33:
            this.updateExitPromoPage();
            return;
         case 35:
            this.updatePromoPage();
            break;

         case 37:
            // Gain panel: confirm clears shenqiAnimation and the sequence, length and tick counters, then
            // switches to stateAfterGain and resumes the script.
            if (isConfirmPressed() || Dialog.consumeKey(9, true)) {
               shenqiAnimation = null;
               this.shenqiSequence = 0;
               this.sequenceLength = 0;
               this.sequenceTick = 0;
               this.gainedText = null;
               this.lastState = gameState;
               gameState = this.stateAfterGain;
               resumeScript();
               return;
            }
         }

      }
   }

   public void updateChoiceMenu() {
      boolean chosen = false;
      if(this.choiceMenu != null) {
         this.choiceMenu.update();
      }

      // Confirm stores the selected index under lastchoice. Back is accepted only when
      // choiceCancelable is set, and it stores -1, so a cancel reads differently from any index.
      if(isConfirmPressed() || Dialog.consumeKey(9, true)) {
         PlayerData.setVar("lastchoice", this.choiceMenu.getSelectedIndex());
         chosen = true;
      } else if(this.choiceCancelable && Dialog.consumeKey(10, true)) {
         PlayerData.setVar("lastchoice", -1);
         chosen = true;
      }

      // Either way, the dialog and the menu are dropped, the state returns to 5 and the waiting
      // script resumes.
      if(chosen) {
         this.choicePrompt = null;
         this.choiceMenu = null;
         this.lastState = gameState;
         gameState = 5;
         resumeScript();
      }
   }

   public void updateTaskOffer() {
      if(this.taskOfferMenu != null) {
         this.taskOfferMenu.update();
      }

      if(isConfirmPressed() || Dialog.consumeKey(9, true)) {
         // Index 0 accepts and passes offeredTask to getOrCreateTask, while any other index just
         // closes. offeredTask is cleared in both cases, so each prompt handles one item.
         if(this.taskOfferMenu.getSelectedIndex() == 0) {
            getOrCreateTask(this.offeredTask);
         }

         this.taskOfferText = null;
         this.taskOfferMenu = null;
         this.offeredTask = null;
         this.lastState = gameState;
         gameState = 5;
         resumeScript();
      }
   }

   /**
    * Returns the first entry of visibleEntities with kind 1 that is not hidden and that the player can
    * target, so list order decides priority; null when none qualifies. Kind 1 entries must be
    * Player instances for the cast.
    */
   public Player findTalkTarget() {
      for(int i = 0; i < visibleEntities.size(); ++i) {
         Effect ent = (Effect)visibleEntities.elementAt(i);
         if(ent.type == 1) {
            Player mon = (Player)ent;
            if(!mon.hidden && this.player.canTarget(mon)) {
               return mon;
            }
         }
      }

      return null;
   }

   public void updateActions() {
      // All field input is ignored while the player's waitState is nonzero.
      if(this.player.waitState == 0) {
         boolean moved = false;
         // Keys are checked in the fixed order up, down, left, fire, so only the first one held
         // sets the facing (0 to 3) for this frame.
         if(isUpHeld()) {
            this.player.setFacingDir((byte)0);
            moved = true;
         } else if(isDownHeld()) {
            this.player.setFacingDir((byte)1);
            moved = true;
         } else if(isLeftHeld()) {
            this.player.setFacingDir((byte)2);
            moved = true;
         } else if(isRightHeld()) {
            moved = true;
            this.player.setFacingDir((byte)3);
         }

         if(moved) {
            this.player.setMoveMode((byte)1);
            // Movement also activates a player who is neither airborne nor already active.
            if(!this.player.flying && !this.player.active) {
               this.player.setActive(true);
            }
         }

         if(isConfirmPressed()) {
            // Interaction starts only from action state 0 and only with a monster whose waitState
            // is 0 or 2. A monster with a scriptName is attached to the player and its script is
            // run.
            if(this.player.animMode == 0) {
               Player mon = this.findTalkTarget();
               if(mon != null && (mon.waitState == 0 || mon.waitState == 2)) {
                  this.player.talkTo(mon);
                  if(mon.scriptName != null) {
                     mon.faceToward(this.player);
                     setScript(mon.scriptName);
                  }
               }
            }
         } else if(Dialog.consumeKey(12, true)) {
            // Landing is allowed only if every tile the player's box touches is walkable, edges
            // included. Example: posX 50, boxW 20 and tileWidth 16 give columns 3 to 4. The break
            // leaves only the inner loop, but canLand stays false.
            if(this.player.flying) {
               boolean canLand = true;
               int cellX = this.player.posX;
               int cellY = this.player.posY;
               int topCol = cellX / map.tileWidth;
               int topRow = cellY / map.tileHeight;
               int bottomCol = (cellX + this.player.width) / map.tileWidth;
               int bottomRow = (cellY + this.player.height) / map.tileHeight;

               for(int c = topCol; c <= bottomCol; ++c) {
                  for(int r = topRow; r <= bottomRow; ++r) {
                     if(!map.isWalkable(c, r)) {
                        canLand = false;
                        break;
                     }
                  }
               }

               if(canLand) {
                  setFlying(false);
               } else {
                  addMessage("此处不能降落");
               }
            } else if(difficulty == 0) {
               addMessage(featureLockedText);
            } else if(difficulty != 1) {
               if(difficulty == 2) {
                  if(this.canFly) {
                     if(hasGodWeapon) {
                        setFlying(true);
                     } else {
                        addMessage("剑灵失去驾驭神器能力，到藏宝阁为它购买仙丹");
                     }
                  } else {
                     addMessage("当前场景不可以飞行");
                  }
               }
            } else if(this.canFly) {
               setFlying(true);
            } else {
               addMessage("当前场景不可以飞行");
            }
         } else if(Dialog.consumeKey(22, true)) {
            toggleRealm();
         } else if(Dialog.consumeKey(18, true)) {

            showMessage(((ItemEntry)npcList.elementAt(0)).task.text, (byte)0);

         }
      }

   }

   public static byte findSlideDirection(Player a) {
      // Tile under the centre of the actor's box.
      int cx = (a.posX + a.width / 2) / map.tileWidth;
      int cy = (a.posY + a.height / 2) / map.tileHeight;
      int horizBlock = 0;
      int vertBlock = 0;

      int result;
      // Probes eight tiles around that tile using the actor's direction row, so direction must be
      // 0 to 3. Each in-bounds, walkable probe adds its dirBits weight to the first-half or
      // second-half sum, and the loop variable is reused for the result afterwards.
      for(result = 0; result < 8; ++result) {
         int tx = cx + dirDx[a.dir][result];
         int ty = cy + dirDy[a.dir][result];
         if(tx >= 0 && ty >= 0 && tx < map.columns && ty < map.mapRows && map.isWalkable(tx, ty)) {
            if(result < 4) {
               horizBlock += dirBits[result];
            } else {
               vertBlock += dirBits[result - 4];
            }
         }
      }

      result = -1;
      // A half scores 11 or more only when its first probe (weight 8) is walkable, together with
      // either the second probe or both the third and fourth. If neither half reaches 11, there is
      // no slide (-1).
      if(horizBlock < 11 && vertBlock < 11) {
         result = -1;
      } else if(a.dir != 0 && a.dir != 1) {
         if(a.dir == 2 || a.dir == 3) {
            if(horizBlock >= vertBlock) {
               result = 0;
            } else {
               result = 1;
            }
         }
      } else if(horizBlock >= vertBlock) {
         result = 2;
      } else {
         result = 3;
      }

      return (byte)result;
   }

   public static void slideActor(Player a, int speed) {
      // Moves the actor by speed along the chosen axis, but only if canMoveBy allows that step; a
      // result of -1 leaves the actor in place.
      byte dir = findSlideDirection(a);
      if(dir >= 0) {
         int dx = 0;
         int dy = 0;
         switch(dir) {
         case 0:
            dy = -speed;
            break;
         case 1:
            dy = speed;
            break;
         case 2:
            dx = -speed;
            break;
         case 3:
            dx = speed;
         }

         if(canMoveBy(a, dx, dy)) {
            a.moveBy(dx, dy);
         }
      }

   }

/*
 * Runs the main game screen on a fixed 240 by 320 canvas. Each frame the player hero moves, party
 * followers are placed from a shared trail of the leader's recent positions, and stepping onto a
 * new tile may start a script. The camera follows the focused actor and is clamped to the map
 * bounds. It either jumps straight there or eases toward it at the actor's speed. Movement checks
 * read the static map and summoned-entity list, so they need a loaded map. The rest draws framed
 * panels, a pause screen, a paging intro screen whose index wraps both ways, and an offscreen
 * snapshot of the map.
 */
/**
 * Map, camera origin, party list, trail queue and summoned list are static, so the static movement
 * checks and every instance method see the same state.
 */

    Image promoImage;

    /**
     * Logo bob offsets indexed by frameTick % 8, so only the first eight entries are ever read.
     */
    public static final byte[] bobOffsets = {0, 0, 0, 1, 1, 1, 2, 2, 2};


    /**
     * Rise-and-fall offsets of up to 3 pixels for the menu balls, read with frameTick % (length -
     * 1).
     */
    private int[] moveFrames = {1, 1, 1, 2, 2, 2, 3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0};
    /**
     * Last tile checked for a script, so a script fires once on entering a tile, not on every
     * frame spent standing on it.
     */
    private int lastTileX;
    private int lastTileY;

    public void updatePlayer() {
        // Nothing updates while busyState is nonzero. With moveState 1 and following enabled, the
        // hero moves if the step is clear, else slideActor is tried.
        if (this.player.waitState == 0) {
            if (this.player.animMode == 1) {
                if (this.followEnabled) {
                    if (canMove(this.player)) {
                        this.player.move();
                    } else {
                        slideActor(this.player, 4);
                    }
                }
                if (!this.player.skipTrail) {
                    recordTrail();
                }
            }
            // Followers get the leader's moveState every frame, even when the leader did not move.
            for (int i = 1; i < heroes.size(); i++) {
                ((Hero) heroes.elementAt(i)).setMoveMode(this.player.animMode);
            }
            // Only state 5 checks tiles. The tile comes from the hero's centre pixel: x 100, width
            // 16 and tileWidth 16 give (100 + 8) / 16 = 6.
            if (gameState == 5) {
                int tileX = (this.player.posX + (this.player.width >> 1)) / map.tileWidth;
                int tileY = (this.player.posY + (this.player.height >> 1)) / map.tileHeight;
                if (tileX != this.lastTileX || tileY != this.lastTileY) {
                    this.lastTileX = tileX;
                    this.lastTileY = tileY;
                    String script = getCellScript(tileX, tileY);
                    if (script != null) {
                        // The hero's action is set to 0 before the tile's script is handed to
                        // setScript.
                        this.player.setMove((byte) 0, true, 0);
                        setScript(script);
                    }
                }
            }
        }
    }

    // Followers replay the leader's recent positions from the trail queue.
    public void recordTrail() {
        // With no followers nothing would read the trail, so none is kept.
        if (heroes.size() == 1) {
            return;
        }
        int[] pos = new int[]{this.player.posX, this.player.posY, this.player.dir};
        if (!actionQueue.isEmpty()) {
            int[] last = (int[]) actionQueue.lastElement();
            // A repeated position is dropped, so the queue only advances when the leader really
            // moves and standing still does not pull followers in.
            if (pos[0] == last[0] && pos[1] == last[1]) {
                return;
            }
        }
        // Once 20 entries exist, the oldest is removed before the new one is added, which shifts
        // every index down by one.
        if (actionQueue.size() < 20) {
            actionQueue.addElement(pos);
        } else {
            actionQueue.removeElementAt(0);
            actionQueue.addElement(pos);
        }
        for (int i = 1; i < heroes.size(); i++) {
            Hero hero = (Hero) heroes.elementAt(i);
            // Follower i only starts once more than 5 * i entries exist: follower 1 waits for 6,
            // follower 2 for 11 and follower 3 for 16.
            if (actionQueue.size() > i * 5) {
                // trailIndex is this follower's read slot. While the queue fills it advances with
                // each entry; once full, the shift from removal keeps the same distance from the
                // newest entry.
                int[] trailPos = (int[]) actionQueue.elementAt(hero.index);
                hero.setFacingDir((byte) trailPos[2]);
                hero.posX = trailPos[0];
                hero.posY = trailPos[1];
                if (actionQueue.size() < 20) {
                    hero.index++;
                }
            }
        }
    }

    public void updatePetWander() {
        // Wandering runs only while a roaming actor is set.
        if (pet != null) {
            this.petWanderTimer++;
            if (this.petWanderTimer >= 30) {
                this.petWanderTimer = 0;

                // The target is a random point within wanderRange of the player on each axis.
                int targetX = ErrorLogger.randomInt(this.player.posX - Fighter.wanderRange, this.player.posX + Fighter.wanderRange);
                int targetY = ErrorLogger.randomInt(this.player.posY - Fighter.wanderRange, this.player.posY + Fighter.wanderRange);

                // The step is subtracted from the actor's position below, and the sign of its x
                // part picks facing 2 or 3.
                this.petStep = ErrorLogger.interpolate(pet.posX, pet.posY, targetX, targetY, 10);

                this.petSteps = ErrorLogger.randomInt(7, 12);

                if (this.petStep[0] > 0) {
                    pet.setFacingDir((byte) 2);
                } else {
                    pet.setFacingDir((byte) 3);
                }
            }
            // The same step repeats for petSteps frames, then the actor stands still until the
            // next 30-frame pick.
            if (this.petSteps > 0) {
                if (this.petStep != null) {
                    pet.posX -= this.petStep[0];
                    pet.posY -= this.petStep[1];
                }
                this.petSteps--;
            }
        }
    }

    /**
     * Looks up the actor by index, optionally hands it to followCamera, and always records it as
     * cameraTarget.
     */
    public void selectAndCenter(int index, boolean centerCamera, boolean pauseMonster) {
        Player actor = findNpc(index);
        if (centerCamera) {
            centerCamera(actor, pauseMonster);
        }
        this.cameraTarget = actor;
    }

    /**
     * Aims at the actor's centre minus half the screen, clamped to the map. For example, map width
     * 480 and focus x 400 give 280, clamped to 240. Eased mode moves each axis by the actor's
     * absolute speed, or 2 when that is zero, and snaps onto the target rather than overshooting.
     */
    private void centerCamera(Player actor, boolean instant) {
        if (map == null) {
            return;
        }

        int focusX = actor.posX + (actor.width >> 1);
        int focusY = actor.posY + (actor.height >> 1);

        int targetX = 0;
        // A map no wider than the screen keeps the view at x 0.
        if (map.width <= 240) {
        } else {
            targetX = focusX - 120;
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > map.width - 240) {
                targetX = map.width - 240;
            }
        }

        int targetY = 0;
        if (map.height <= 320) {
        } else {
            targetY = focusY - 160;
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > map.height - 320) {
                targetY = map.height - 320;
            }
        }

        if (instant) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // Stepping at the actor's own speed lets the camera keep pace with a moving actor.
            int speedX = 2;
            if (actor.speedX != 0) {
                speedX = Math.abs(actor.speedX);
            }

            if (cameraX < targetX) {
                cameraX += speedX;
                // Clamping the overshoot lands the camera exactly on the target.
                if (cameraX > targetX) {
                    cameraX = targetX;
                }
            } else if (cameraX > targetX) {
                cameraX -= speedX;
                if (cameraX < targetX) {
                    cameraX = targetX;
                }
            }

            int speedY = 2;
            if (actor.speedY != 0) {
                speedY = Math.abs(actor.speedY);
            }

            if (cameraY < targetY) {
                cameraY += speedY;
                if (cameraY > targetY) {
                    cameraY = targetY;
                }
            } else if (cameraY > targetY) {
                cameraY -= speedY;
                if (cameraY < targetY) {
                    cameraY = targetY;
                }
            }
        }

        // panStepX and focusY hold the view's centre point in map pixels.
        this.panStepX = cameraX + 120;
        this.focusY = cameraY + 160;

        // The map receives the final origin used for drawing.
        map.setView(cameraX, cameraY);
    }


    /**
     * Same clamping as centerCamera but always instant. It does not call map.setView, and map must
     * be non-null here.
     */
    public void setCamera(int focusX, int focusY) {
        if (map.width <= 240) {
            cameraX = 0;
        } else {
            cameraX = focusX - 120;
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > map.width - 240) {
                cameraX = map.width - 240;
            }
        }

        if (map.height <= 320) {
            cameraY = 0;
        } else {
            cameraY = focusY - 160;
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > map.height - 320) {
                cameraY = map.height - 320;
            }
        }
    }

    /**
     * Tests the actor's own pending step.
     */
    public static boolean canMove(Player actor) {
        return canMoveBy(actor, actor.stepX, actor.stepY);
    }

    public static boolean canMoveBy(Player actor, int deltaX, int deltaY) {
        // A zero step counts as blocked, so canMove is false for an actor that is not stepping.
        if (deltaX == 0 && deltaY == 0) {
            return false;
        }

        if (map == null) {
            return false;
        }

        int newX = actor.posX + deltaX;
        int newY = actor.posY + deltaY;

        // Bounds are strict: newX 0 is refused, as is a box reaching the far edge, so the actor
        // stays at least one pixel inside the map.
        if (newX <= 0 || newY <= 0 || newX + actor.width >= map.width || newY + actor.height >= map.height) {
            return false;
        }

        // Non-solid actors only need to stay inside the map; tiles and entities are ignored.
        if (!actor.solid) {
            return true;
        }

        int tileSizeX = map.tileWidth;
        int tileSizeY = map.tileHeight;

        // Every tile under the box is tested. The end uses x + width, so x 32 and width 16 with
        // 16-pixel tiles test tiles 2 to 3.
        int startX = newX / tileSizeX;
        int startY = newY / tileSizeY;
        int endX = (newX + actor.width) / tileSizeX;
        int endY = (newY + actor.height) / tileSizeY;

        for (int tx = startX; tx <= endX; tx++) {
            for (int ty = startY; ty <= endY; ty++) {
                if (!map.isWalkable(tx, ty)) {
                    return false;
                }
            }
        }

        // Only kind-0 actors are blocked by summoned entities, and only by ones that are shown,
        // active and not kind 0 themselves.
        if (actor.type == 0) {
            for (int idx = 0; idx < visibleEntities.size(); idx++) {
                Effect effect = (Effect) visibleEntities.elementAt(idx);

                if (effect.hidden || !effect.active || effect.type == 0) {
                    continue;
                }

                if (ErrorLogger.intersects(newX, newY, actor.width, actor.height, effect.posX, effect.posY, effect.width, effect.height)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Draws the background, then the current menu entry centred between two bobbing ball images,
     * then the logo.
     */
    public void paintTitle(Graphics g) {
        Dialog.applyClip(g);

        if (coverImage != null) {
            ErrorLogger.drawImage(g, coverImage, 0, 0, 0);
        }

        if (ballImage != null) {
            // The entry's text width sets the panel: a 60-pixel text gives a 70-pixel panel at x
            // (240 - 70) / 2 = 85.
            int textWidth = Dialog.bigFont.stringWidth(titleMenuItems[menuIndex]);
            int panelWidth = textWidth + 10;
            int panelX = (240 - panelWidth) / 2;
            int panelY = 320 - ballImage.getHeight() - 10;

            Dialog.bigFont.drawString(g, titleMenuItems[menuIndex], panelX + 12, panelY + 3,
                    0xFFFF3B, 6455, (byte) 1);

            // Both balls use the same bob offset so they move together. The left one sits flush
            // with the panel's left edge and the right one 10 pixels past its right edge.
            ErrorLogger.drawImage(g, ballImage, panelX - ballImage.getWidth(),
                    panelY + moveFrames[ErrorLogger.frameCounter % (moveFrames.length - 1)], 0);

            ErrorLogger.drawImage(g, ballImage, panelX + panelWidth + 10,
                    panelY + moveFrames[ErrorLogger.frameCounter % (moveFrames.length - 1)], 2);
        }

        Dialog.applyClip(g);
        // The logo is always drawn, so logoImage must be loaded first; it sits 2 pixels from the
        // right edge and bobs with bobOffsets.
        g.drawImage(logoImage, 240 - logoImage.getWidth() - 2,
                320 - logoImage.getHeight() - 60 + bobOffsets[ErrorLogger.frameCounter % 8], 0);
    }
    /**
     * Loads page image /mg<index>.png. If loading throws, the trace is printed and the field keeps
     * its previous image.
     */
    public void showPromoPage(int page) {
        this.promoPage = page;

        try {
            this.promoImage = Image.createImage("/mg" + this.promoPage + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Text starts above two font lines plus 40 pixels, and moves up a further image height
        // plus 10 when an image exists.
        int textY = 320 - Dialog.bigFont.getHeight() * 2 - 40;
        if (this.promoImage != null) {
            textY -= this.promoImage.getHeight() + 10;
        }
        this.textPage = new TextBlock(promoTexts[this.promoPage], 240 - 20, Dialog.bigFont, null, (byte) 1);
        this.textPage.layout(textY, Dialog.bigFont.getHeight(), 2);
        // showExitPromoPage repeats this work but ends in state 33 instead.
        gameState = 35;
    }

    public void showExitPromoPage(int page) {
        this.promoPage = page;

        try {
            this.promoImage = Image.createImage("/mg" + this.promoPage + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int textY = 320 - Dialog.bigFont.getHeight() * 2 - 40;
        if (this.promoImage != null) {
            textY -= this.promoImage.getHeight() + 10;
        }
        this.textPage = new TextBlock(promoTexts[this.promoPage], 240 - 20, Dialog.bigFont, null, (byte) 1);
        this.textPage.layout(textY, Dialog.bigFont.getHeight(), 2);
        gameState = 33;
    }


    /**
     * Paging wraps both ways over promoTexts: up or down on the last page goes to 0, and left or
     * fire on page 0 goes to the last. Every page turn resets promoTimer.
     */
    public void updatePromoPage() {
        int oldPage = this.promoPage;

        if (isUpHeld() || isDownHeld()) {
            this.promoPage++;
            if (this.promoPage >= promoTexts.length) {
                this.promoPage = 0;
            }
            this.promoTimer = 0;
        } else if (isLeftHeld() || isRightHeld()) {
            this.promoPage--;
            if (this.promoPage < 0) {
                this.promoPage = promoTexts.length - 1;
            }
            this.promoTimer = 0;
        }

        // The image and layout are rebuilt only when the page changed, not every frame.
        if (oldPage != this.promoPage) {
            showPromoPage(this.promoPage);
        }

        // Key 9 opens the link stored under "Tj<n>Url" and exits.
        if (Dialog.consumeKey(9, true)) {
            DoMidlet.openUrl(DoMidlet.getProperty("Tj" + (this.promoPage + 1) + "Url"));
            GameCanvas.instance.exitGame();
            exitGame();
        } else if (Dialog.consumeKey(10, true)) {
            this.promoTimer = 0;
            gameState = 2;
        }
    }


    public void updateExitPromoPage() {
        int oldPage = this.promoPage;

        if (isUpHeld() || isDownHeld()) {
            this.promoPage++;
            if (this.promoPage >= promoTexts.length) {
                this.promoPage = 0;
            }
            this.promoTimer = 0;
        } else if (isLeftHeld() || isRightHeld()) {
            this.promoPage--;
            if (this.promoPage < 0) {
                this.promoPage = promoTexts.length - 1;
            }
            this.promoTimer = 0;
        }

        if (oldPage != this.promoPage) {
            showExitPromoPage(this.promoPage);
        }

        // Key 9 opens the link stored under "Tj<n>Url" and exits; key 10 just exits.
        if (Dialog.consumeKey(9, true)) {
            DoMidlet.openUrl(DoMidlet.getProperty("Tj" + (this.promoPage + 1) + "Url"));
            exitGame();
        } else if (Dialog.consumeKey(10, true)) {
            exitGame();
        }
    }


    /**
     * Draws the current page image, its text, two labels, a progress bar and a page counter inside
     * a full-screen panel.
     */
    public void paintPromoPage(Graphics g) {
        drawFramedPanel(g, 0, 0, 240, 320, false);

        if (this.promoImage != null) {
            ErrorLogger.drawImage(g, this.promoImage, (240 - this.promoImage.getWidth()) >> 1, 10, 0);
        }

        if (this.textPage != null) {
            // The text is anchored at the bottom: its top sits its own height plus 25 above the
            // counter line.
            this.textPage.draw(g, 10, 320 - Dialog.bigFont.getHeight() * 2 - this.textPage.getHeight() - 25);
        }

        Dialog.applyClip(g);
        Dialog.bigFont.drawString(g, "免费下载", 10, 320 - Dialog.bigFont.getHeight() - 5, 0xFFFF00, 0, (byte) 1);
        String buttonText = "返回";
        Dialog.bigFont.drawString(g, buttonText, 240 - Dialog.bigFont.stringWidth(buttonText) - 10,
                320 - Dialog.bigFont.getHeight() - 5, 0xFFFF00, 0, (byte) 1);

        Dialog.applyClip(g);
        g.setColor(0xFFFFFF);
        // The outline lies one pixel outside the 120 by 2 bar, so the fill sits inside it.
        g.drawRect(59, 269, 120 + 1, 2 + 1);

        g.setColor(0xFF0000);
        // Bar width is promoTimer * 120 / 50, so 50 fills the track and 25 draws 60 pixels.
        g.fillRect(60, 270, promoTimer * 120 / 50, 2);

        // The counter is one-based, for example (2/5) for index 1 of five pages.
        String pageText = "（" + (this.promoPage + 1) + "/" + promoTexts.length + "）";
        Dialog.bigFont.drawString(g, pageText,
                (240 - Dialog.bigFont.stringWidth(pageText)) >> 1,
                320 - Dialog.bigFont.getHeight() * 2 - 5, 0xFFFFFF, 0, (byte) 1);
    }

    /**
     * Same layout as paintPromoPage; only the right-hand label differs.
     */
    public void paintExitPromoPage(Graphics g) {
        drawFramedPanel(g, 0, 0, 240, 320, false);

        if (this.promoImage != null) {
            ErrorLogger.drawImage(g, this.promoImage, (240 - this.promoImage.getWidth()) >> 1, 10, 0);
        }

        if (this.textPage != null) {
            this.textPage.draw(g, 10, 320 - Dialog.bigFont.getHeight() * 2 - this.textPage.getHeight() - 25);
        }

        Dialog.applyClip(g);
        Dialog.bigFont.drawString(g, "免费下载", 10, 320 - Dialog.bigFont.getHeight() - 5, 0xFFFF00, 0, (byte) 1);
        String buttonText = "退出";
        Dialog.bigFont.drawString(g, buttonText, 240 - Dialog.bigFont.stringWidth(buttonText) - 10,
                320 - Dialog.bigFont.getHeight() - 5, 0xFFFF00, 0, (byte) 1);

        Dialog.applyClip(g);
        g.setColor(0xFFFFFF);
        g.drawRect(59, 269, 120 + 1, 2 + 1);

        g.setColor(0xFF0000);
        g.fillRect(60, 270, promoTimer * 120 / 50, 2);

        String pageText = "（" + (this.promoPage + 1) + "/" + promoTexts.length + "）";
        Dialog.bigFont.drawString(g, pageText,
                (240 - Dialog.bigFont.stringWidth(pageText)) >> 1,
                320 - Dialog.bigFont.getHeight() * 2 - 5, 0xFFFFFF, 0, (byte) 1);
    }


    /**
     * Three one-pixel bands per side form the border, and the interior is 6 pixels smaller each
     * way: a 100 by 50 frame fills 94 by 44 from x + 3, y + 3. drawBackground picks a translucent
     * fill over a solid one.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, boolean drawBackground) {
        Dialog.applyClip(g);
        int baseColor = 0x2C57;
        int accentColor = 0xFF8400;
        int subAccentColor = 0x2C57;

        g.setColor(baseColor);
        g.fillRect(x, y, width, 1);
        g.fillRect(x, y + height - 1, width, 1);

        g.setColor(accentColor);
        g.fillRect(x, y + 1, width, 1);
        g.fillRect(x, y + height - 2, width, 1);

        g.setColor(subAccentColor);
        g.fillRect(x, y + 2, width, 1);
        g.fillRect(x, y + height - 3, width, 1);

        g.setColor(baseColor);
        g.fillRect(x, y, 1, height);
        g.fillRect(x + width - 1, y, 1, height);

        g.setColor(accentColor);
        g.fillRect(x + 1, y + 1, 1, height - 2);
        g.fillRect(x + width - 2, y + 1, 1, height - 2);

        g.setColor(subAccentColor);
        g.fillRect(x + 2, y + 2, 1, height - 4);
        g.fillRect(x + width - 3, y + 2, 1, height - 4);

        if (drawBackground) {
            ErrorLogger.fillAlphaRect(g, -1308622848, x + 3, y + 3, width - 6, height - 6);
        } else {
            g.setColor(0x220B07);
            g.fillRect(x + 3, y + 3, width - 6, height - 6);
        }
    }

    /**
     * Four bands per side, with the side bands starting below the corner image height so the
     * corner images cover the top. frameImage must be loaded, and the interior is 8 pixels smaller
     * each way.
     */
    public static void drawFramedPanel(Graphics g, int x, int y, int width, int height, boolean drawBackground) {
        Dialog.applyClip(g);
        frameImage.getWidth();
        int cornerHeight = frameImage.getHeight();

        int baseColor = 0x3162;
        int accentColor = 0x10DBDC;
        int centerColor = 0x79BB;
        int highlightColor = 0x0D3F76;

        g.setColor(baseColor);
        g.fillRect(x, y, width, 1);
        g.fillRect(x, y + height - 1, width, 1);

        g.setColor(accentColor);
        g.fillRect(x, y + 1, width, 1);
        g.fillRect(x, y + height - 2, width, 1);

        g.setColor(centerColor);
        g.fillRect(x, y + 2, width, 1);
        g.fillRect(x, y + height - 3, width, 1);

        g.setColor(highlightColor);
        g.fillRect(x, y + 3, width, 1);
        g.fillRect(x + 3, y + height - 4, width - 6, 1);

        g.setColor(baseColor);
        g.fillRect(x, y + cornerHeight, 1, height - cornerHeight);
        g.fillRect(x + width - 1, y + cornerHeight, 1, height - cornerHeight);

        g.setColor(accentColor);
        g.fillRect(x + 1, y + cornerHeight, 1, height - cornerHeight - 2);
        g.fillRect(x + width - 2, y + cornerHeight, 1, height - cornerHeight - 2);

        g.setColor(centerColor);
        g.fillRect(x + 2, y + cornerHeight, 1, height - cornerHeight - 3);
        g.fillRect(x + width - 3, y + cornerHeight, 1, height - cornerHeight - 3);

        g.setColor(highlightColor);
        g.fillRect(x + 3, y + cornerHeight, 1, height - cornerHeight - 4);
        g.fillRect(x + width - 4, y + cornerHeight, 1, height - cornerHeight - 4);

        if (drawBackground) {
            ErrorLogger.fillAlphaRect(g, -1308622848, x + 4, y + 4, width - 8, height - 8);
        } else {
            g.setColor(0x2C57);
            g.fillRect(x + 4, y + 4, width - 8, height - 8);
        }

        // The corners are drawn last so they sit over the bands; the right one is placed by the
        // image width and passed 2, as the right menu ball is.
        ErrorLogger.drawImage(g, frameImage, x, y, 0);  // top-left corner
        ErrorLogger.drawImage(g, frameImage, x + width - frameImage.getWidth(), y, 2);  // top-right corner
    }



    /**
     * Paints the map background, sprites of type 2 and the foreground at origin 0,0 into out. A
     * negative color skips the tint. Alpha 128 with color 0 gives the ARGB value (128 << 24) | 0.
     */
    public void renderToImage(Image out, int color, int alpha) {
        if (map == null) {
            return;
        }
        Graphics tmp = out.getGraphics();

        map.drawBackLayer(tmp, 0, 0);
        paintSpritesOfType(tmp, (byte) 2);
        map.drawFrontLayer(tmp, 0, 0);
        if (color >= 0) {
            ErrorLogger.fillAlphaRect(tmp, (alpha << 24) | color, 0, 0, out.getWidth(), out.getHeight());
        }
    }

    /**
     * While systemPaused is set only the black pause screen is drawn; the hint text and the return
     * label's corner depend on Dialog.isReady. Otherwise renderScene draws the game.
     */
    protected void paint(Graphics g) {
        Dialog.applyClip(g);
        if (this.systemPaused) {
            Dialog.applyClip(g);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            String pauseText = "游戏暂停";
            Dialog.smallFont.drawString(g, pauseText,
                    (240 - Dialog.smallFont.stringWidth(pauseText)) / 2,
                    160 - Dialog.smallFont.getHeight(), 0xFFFFFF);

            if (Dialog.isReady()) {
                String hint = "按右软键返回";
                Dialog.smallFont.drawString(g, hint, (240 - Dialog.smallFont.stringWidth(hint)) / 2, 160, 0xFFFFFF);
                Dialog.smallFont.drawString(g, "返回", 240 - Dialog.smallFont.stringWidth("返回") - 5,
                        320 - Dialog.smallFont.getHeight() - 5, 0xFFFFFF);
            } else {
                String hint = "按左软键返回";
                Dialog.smallFont.drawString(g, hint, (240 - Dialog.smallFont.stringWidth(hint)) / 2, 160, 0xFFFFFF);
                Dialog.smallFont.drawString(g, "返回", 5, 320 - Dialog.smallFont.getHeight() - 5, 0xFFFFFF);
            }
            return;
        }
        renderScene(g);
        g.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 0, -50, 0);
    }

/*
 * Draws a fixed 240 by 320 game screen and runs timed full-screen overlays on top of it, and also
 * loads item records from a binary resource and parses comma and semicolon separated number
 * strings. The start and set methods only store parameters and turn flags on. paintScene then
 * moves each active overlay one step per call, so every duration is a count of painted frames. The
 * map, camera position, entity vector and gameState are static, so they are shared with the rest
 * of the program and with every instance. paintPortraitDialogue and paintSpeech each reveal two text
 * rows character by character, and their progress counters also advance once per paint.
 */
    public Image bufferImage;
    private Image cachedImage;
    public static Player currentActor;
    private byte walk;
    private byte transition;
    int stepCounter;
    int waitCounter;
	TypedText				portraitText;
    int portraitRevealTick;
    int portraitRevealTotal;
    boolean portraitRevealed;
    boolean portraitTalking;
    int talkWait;
    int talkLength;
    int talkTimer;
	/**
	 * dialogLayout, dialogKeyPrompt and dialogCentered describe currentDialog and are reloaded from
	 * dialogFlags whenever a queued box becomes current.
	 */
    byte dialogLayout;
    boolean dialogKeyPrompt;
    public int speechTextWidth;
    String speechSpeaker;
    boolean speechRevealed;
    int speechRevealTick;
    int idleCounter;

    /**
     * Draws a translucent bar along the bottom of the screen with the first queued line scrolling
     * left by 4 pixels per tickerFrame step. tickerLines must not be empty, because firstElement
     * throws NoSuchElementException on an empty Vector.
     */
    public void paintTicker(Graphics g) {
        if (this.tickerShowing) {
            Dialog.applyClip(g);
            int barY = 320 - Dialog.bigFont.getHeight() - 10;
            ErrorLogger.fillAlphaRect(g, -2013265920, 0, barY - 2, 240, Dialog.bigFont.getHeight() + 4);
            String line = (String) this.tickerLines.firstElement();
            Dialog.bigFont.drawString(g, line, 240 - 4 * this.tickerFrame, barY, 16777215, 0, (byte) 0);
        }
    }


    /**
     * Chooses one of three layouts by dialogLayout: 1 fills the whole screen, 0 is a full-width
     * box centered vertically, and 2 is a box ten big-font characters wide centered on the screen.
     * For example, a 100 pixel high dialog gives textY = (320-100)/2-10 = 100, so the frame spans
     * y 90 to 210.
     */
    public void paintTextPanel(Graphics g) {
        if (this.currentDialog != null) {
            int textX = 0;
            int textY = 0;
            Dialog.applyClip(g);
            int boxW;
            int boxH;
            if (this.dialogLayout == 1) {
                byte pad = 10;
                textY = 25;
                drawFramedPanel(g, 0, 0, 240, 320, true);
                this.currentDialog.draw(g, pad, textY);
            } else if (this.dialogLayout == 0) {
                byte pad = 10;
                boxW = 240;
                textY = (320 - this.currentDialog.getHeight()) / 2 - 10;
                boxH = this.currentDialog.getHeight() + 20;
                // Adds room under the text for the key prompt image, which is drawn below the text
                // further down.
                if (this.dialogKeyPrompt) {
                    boxH += keyImage.getHeight();
                }

                drawFramedPanel(g, 0, textY - 10, boxW, boxH, true);
                this.currentDialog.draw(g, pad, textY);
            } else if (this.dialogLayout == 2) {
                byte pad = 10;
                boxW = (Dialog.bigFont.charWidth() * 10);
                textX = (240 - boxW) / 2;
                textY = (320 - this.currentDialog.getHeight()) / 2 - 10;
                boxH = this.currentDialog.getHeight() + 20;
                if (this.dialogKeyPrompt) {
                    boxH += keyImage.getHeight();
                }

                drawFramedPanel(g, textX, textY - 10, boxW, boxH, true);
                this.currentDialog.draw(g, textX + pad, textY);
            }

            if (this.dialogKeyPrompt) {
                // The shift binds more loosely than the minus, so this centers the image at (240 -
                // width) / 2.
                ErrorLogger.drawImage(g, keyImage, 240 - keyImage.getWidth() >> 1, textY + this.currentDialog.getHeight() + 5, 0);
            }

        }
    }

    /**
     * Times the portrait animation. After a random wait of roughly 20 to 40 frames, portraitTalking is
     * set for one or two durations of the sprite's first frame, and then it clears and a new wait
     * begins. talkWait 0 means a new wait must be drawn, so the frame that draws it is not
     * counted.
     */
    public void updatePortraitTalk() {
        if (this.portraitSprite == null) {
            return;
        }
        if (!this.portraitTalking) {
            if (this.talkWait == 0) {
                this.talkWait = ErrorLogger.randomInt(20, 40);
            } else {
                ++this.talkTimer;
                if (this.talkTimer >= this.talkWait) {
                    if (ErrorLogger.nextRoll() < 80) {
                        // Uses the single frame duration when randomValue is below 80 and double
                        // the duration otherwise.
                        this.talkLength = this.portraitSprite.sequences[0].duration;
                    } else {
                        this.talkLength = this.portraitSprite.sequences[0].duration * 2;
                    }

                    this.talkWait = 0;
                    this.talkTimer = 0;
                    this.portraitTalking = true;
                }
            }
        } else {
            ++this.talkTimer;
            if (this.talkTimer >= this.talkLength) {
                this.talkTimer = 0;
                this.portraitTalking = false;
            }
        }

    }

    /**
     * Draws the scene, a three-line box at the bottom with an optional portrait, the speaker name,
     * and two text rows revealed over time. portraitRevealTick rises by one per call until it passes
     * portraitRevealTotal, after which every row is drawn in full. The reveal speed therefore depends on
     * the paint rate.
     */
    public void paintPortraitDialogue(Graphics g) {
        this.paintScene(g);
        Dialog.applyClip(g);
        int lineH = Dialog.bigFont.getHeight() + 5;
        int boxH = lineH * 3 + 10;
        // The shift applies after the subtraction, so a text block portraitTextWidth pixels wide is centered
        // horizontally.
        int textX = 240 - this.portraitTextWidth >> 1;
        int textY = 320 - boxH;
        drawFramedPanel(g, 0, textY, 240, boxH, true);
        if (this.portraitSprite != null) {
            // While the flicker phase is active, talkTimer is passed as the animation time so the
            // sprite plays through its frames; at other times the shorter draw call is used.
            if (this.portraitTalking) {
                if (this.portraitFlipped) {
                    this.portraitSprite.draw(g, 0, this.talkTimer, 0, textY, true);
                } else {
                    this.portraitSprite.draw(g, 0, this.talkTimer, 240, textY, false);
                }
            } else if (this.portraitFlipped) {
                this.portraitSprite.draw(g, 0, 0, textY, true);
            } else {
                this.portraitSprite.draw(g, 0, 240, textY, false);
            }
        }

        Dialog.applyClip(g);
        textY += 5;
        int headerY = textY + (lineH - Dialog.bigFont.getHeight() >> 1);
        Dialog.bigFont.drawString(g, this.speakerName, textX, headerY, 16777215, 255, (byte) 1);
        if (!this.portraitRevealed) {
            ++this.portraitRevealTick;
            if (this.portraitRevealTick > this.portraitRevealTotal) {
                this.portraitRevealed = true;
            }
        }

        headerY += lineH;
        if (this.portraitText != null) {
            int charIndex = 0;

            // reveal the two visible rows progressively by clipping
            for (int row = 0; row < 2 && this.portraitRow + row < this.portraitText.getLength(); ++row) {
                boolean drawRow = false;
                if (this.portraitRevealed) {
                    drawRow = true;
                } else if (this.portraitRevealTick > charIndex) {
                    drawRow = true;
                    if (this.portraitRevealTick < charIndex + this.portraitRowChars[row]) {
                        // This clip is left in place, which does no harm because a partly shown
                        // row is always the last row drawn in the loop.
                        g.setClip(textX, headerY + lineH * row, this.charWidth * (this.portraitRevealTick - charIndex), lineH);
                    }
                }

                if (drawRow) {
                    this.portraitText.drawRow(g, this.portraitRow + row, textX, headerY + lineH * row);
                }

                charIndex += this.portraitRowChars[row];
            }
        }

    }

    /**
     * Does the same two-row reveal as paintPortraitDialogue, using its own text, counters and width, but
     * paints no scene or portrait and skips the speaker line when speechSpeaker is null.
     */
    public void paintSpeech(Graphics g) {
        Dialog.applyClip(g);
        int lineH = Dialog.bigFont.getHeight() + 5;
        int boxH = lineH * 3 + 10;
        int textX = 240 - this.speechTextWidth >> 1;
        int textY = 320 - boxH;
        drawFramedPanel(g, 0, textY, 240, boxH, true);
        Dialog.applyClip(g);
        textY += 5;
        int headerY = textY + (lineH - Dialog.bigFont.getHeight() >> 1);
        if (this.speechSpeaker != null) {
            Dialog.bigFont.drawString(g, this.speechSpeaker, textX, headerY, 16777215, 255, (byte) 1);
        }

        if (!this.speechRevealed) {
            ++this.speechRevealTick;
            if (this.speechRevealTick > this.speechRevealTotal) {
                this.speechRevealed = true;
            }
        }

        headerY += lineH;
        if (this.speechText != null) {
            int charIndex = 0;

            for (int row = 0; row < 2 && this.speechRow + row < this.speechText.getLength(); ++row) {
                boolean drawRow = false;
                if (this.speechRevealed) {
                    drawRow = true;
                } else if (this.speechRevealTick > charIndex) {
                    drawRow = true;
                    if (this.speechRevealTick < charIndex + this.speechRowChars[row]) {
                        g.setClip(textX, headerY + lineH * row, this.speechCharWidth * (this.speechRevealTick - charIndex), lineH);
                    }
                }

                if (drawRow) {
                    this.speechText.drawRow(g, this.speechRow + row, textX, headerY + lineH * row);
                }

                charIndex += this.speechRowChars[row];
            }
        }

    }

    /**
     * A negative colour turns the tint off. Otherwise the percent becomes an alpha from 0 to 255,
     * for example 50 gives 127, and any value outside 1 to 99 gives 255. At alpha 255 paintScene
     * skips drawing the map, because the tint covers it completely.
     */
    public void setTint(int argb, int percent) {
        if (argb < 0) {
            this.tintOn = false;
        } else {
            this.tintOn = true;
            int keyRepeat;
            if (percent > 0 && percent < 100) {
                keyRepeat = percent * 255 / 100;
            } else {
                keyRepeat = 255;
            }

            this.tintColor = argb;
            this.tintAlpha = keyRepeat;
        }
    }

    /**
     * Sets up a fade whose alpha moves in a straight line from startPercent to endPercent over
     * duration frames. Only the lower start and the upper end are clamped. A negative colour or a
     * duration of zero or less turns the fade off.
     */
    public void startFlash(int argb, int startPercent, int endPercent, int duration) {
        if (argb >= 0 && duration > 0) {
            this.flashOn = true;
            this.flashArgb = argb;
            if (startPercent < 0) {
                startPercent = 0;
            }

            this.flashStartAlpha = startPercent * 255 / 100;
            if (endPercent > 100) {
                endPercent = 100;
            }

            this.flashEndAlpha = endPercent * 255 / 100;
            this.flashFrames = duration;
            this.flashFrame = 0;
        } else {
            this.flashOn = false;
        }
    }

    /**
     * Sets up an overlay that alternates between two colours on alternate frames at one alpha. A
     * negative second colour makes the first colour flash every other frame. A duration of 0 runs
     * until the effect is cleared.
     */
    public void startColorFlash(int argb1, int argb2, int opacity, int duration) {
        if (argb1 >= 0 && duration >= 0) {
            this.colorFlashFirst = argb1;
            this.colorFlashSecond = argb2;
            int keyRepeat;
            if (opacity > 0 && opacity < 100) {
                keyRepeat = opacity * 255 / 100;
            } else {
                keyRepeat = 255;
            }

            this.colorFlashAlpha = keyRepeat;
            this.menuIndex2 = duration;
            this.colorFlashFrame = 0;
            this.colorFlashOn = true;
        } else {
            this.colorFlashOn = false;
        }
    }

    /**
     * Sets up black bars: barAxis 0 draws them top and bottom and 1 draws them left and right,
     * reaching sizes centerX and centerY. With end 0 they grow from nothing, and otherwise they
     * close in from a fully covered screen. A flags value of zero or less shows them at once at
     * full size.
     */
    public void startWipe(int centerX, int centerY, int flags, byte start, byte end) {
        if (centerX < 0) {
            this.barsOn = false;
        } else {
            this.barSizeA = centerX;
            this.barSizeB = centerY;
            this.barAxis = start;
            this.barMode = end;
            this.barFrames = flags;
            this.barFrame = 0;
            this.barsOn = true;
        }

    }

    /**
     * Hides the wipe bars and instead shrinks them from the last startWipe sizes to zero over
     * start frames, using the last barAxis. Zero or less turns the shrink off.
     */
    public void startFadeOut(int start) {
        this.barsOn = false;
        if (start <= 0) {
            this.barsShrinking = false;
        } else {
            this.shrinkFrames = start;
            this.shrinkFrame = 0;
            this.barsShrinking = true;
        }
    }

    public void clearEffects() {
        this.tintOn = false;
        this.colorFlashOn = false;
        this.barsOn = false;
        this.barsShrinking = false;
        this.idsAboveTint = null;
    }

    /**
     * Converts the transparency percent to alpha the same way setTint does, and stores it with the
     * colour.
     */
    public void setFilter(int color, int transparency) {
        this.filterColor = color;
        int keyRepeat;
        if (transparency > 0 && transparency < 100) {
            keyRepeat = transparency * 255 / 100;
        } else {
            keyRepeat = 255;
        }

        this.filterAlpha = keyRepeat;
    }

    /**
     * Starts a screen shake of amplitude pixels: axis 0 shakes horizontally, 1 vertically, and any
     * other value both. A duration of 0 runs until stopped, and a negative duration stops the
     * shake.
     */
    public void startShake(int duration, int amplitude, byte axis) {
        if (duration < 0) {
            this.shakeOn = false;
        } else {
            this.shakeFrames = duration;
            this.shakeAmplitude = amplitude;
            this.shakeAxis = axis;
            this.shakeFrame = 0;
            this.shakeOn = true;
        }

    }


    /**
     * Must be called while the camera is saved, as paintScene does, because the offset is added to
     * the static camera. For example, with duration 3 the shake runs for three frames; the check
     * comes before the increment, so it ends on the call where shakeFrame reaches 3.
     */
    public void updateShake() {
        if (this.shakeOn) {
            if (this.shakeFrames > 0 && this.shakeFrame >= this.shakeFrames) {
                this.shakeOn = false;
            }

            ++this.shakeFrame;
        }

        // offset alternates sign every frame
        if (this.shakeOn) {
            if (this.shakeAxis == 0) {
                // (shakeFrame & 1) * 2 - 1 is -1 or +1, so with amplitude 3 the offset goes +3, -3,
                // +3 on successive frames.
                this.shakeDx = (-1 + (this.shakeFrame & 1) * 2) * this.shakeAmplitude;
                this.shakeDy = 0;
            } else if (this.shakeAxis == 1) {
                this.shakeDx = 0;
                this.shakeDy = (-1 + (this.shakeFrame & 1) * 2) * this.shakeAmplitude;
            } else {
                this.shakeDx = (-1 + (this.shakeFrame & 1) * 2) * this.shakeAmplitude;
                this.shakeDy = (-1 + (this.shakeFrame & 1) * 2) * this.shakeAmplitude;
            }
        } else {
            this.shakeDx = 0;
            this.shakeDy = 0;
        }

        cameraX += this.shakeDx;
        cameraY += this.shakeDy;
        map.setView(cameraX, cameraY);
    }

    /**
     * Paints in a fixed order: the scene, Effects, messages, HUD, sliding title, then the tint,
     * fade, alternating, bar and shrink overlays, and finally the blink frame. Each active overlay
     * moves its counter exactly once per call.
     */
    public void paintScene(Graphics g) {
        // The map is skipped only when an opaque tint would hide it completely.
        if (!this.tintOn || this.tintAlpha < 255) {
            if (map == null) {
                return;
            }
            //scroll map
            this.unshakenCameraX = cameraX;
            this.unshakenCameraY = cameraY;
            this.updateShake();

            //draw everything from map
            map.drawBackLayer(g, 0, 0);
            this.paintSprites(g);
            map.drawFrontLayer(g, 0, 0);
            if (this.player.flying) {
                this.player.draw(g, cameraX, cameraY, 0, 0);
            }

            cameraX = this.unshakenCameraX;
            cameraY = this.unshakenCameraY;
        }

        Effects.paint(g);
        this.paintMessages(g);
        if (gameState == 5 || gameState == 30) {
            this.paintHud(g);
        }
        Dialog.applyClip(g);
        int speed = 2;
        ++this.idleCounter;
        // The title starts one line height above the screen and slides down 2 pixels per frame,
        // stopping at y 5. With a 16 pixel line height it reaches -16+22 = 6 on frame 11, which is
        // clamped to 5.
        int titleY = -Dialog.bigFont.getHeight() + speed * this.idleCounter;

        if (titleY > 5) {
            titleY = 5;
        }

        Dialog.bigFont.drawString(g, currentScript, 5, titleY, -1, 0, (byte) 1);
        // The title is drawn twice, first with plain colours and then with the gradientColors
        // table.
        Dialog.bigFont.drawString(g, currentScript, 5, titleY, gradientColors, (byte) 0);

        if (this.tintOn) {
            ErrorLogger.fillAlphaRect(g, this.tintAlpha << 24 | this.tintColor, 0, 0, 240, 320);
            if (this.tintAlpha >= 255 && this.idsAboveTint != null) {
                this.paintSprites(g);
            }
        }

        if (this.flashOn) {
            if (this.flashFrame > this.flashFrames) {
                this.flashOn = false;
            } else {
                // Linear blend of the start and end alphas. For example, start 0, end 255,
                // duration 10 and frame 5 give (5*255 + 5*0)/10 = 127. The effect covers frames 0
                // to duration inclusive, so it ends after duration plus one frames.
                this.flashAlpha = (this.flashFrame * this.flashEndAlpha + (this.flashFrames - this.flashFrame) * this.flashStartAlpha) / this.flashFrames;
                ErrorLogger.fillAlphaRect(g, this.flashAlpha << 24 | this.flashArgb, 0, 0, 240, 320);
            }

            ++this.flashFrame;
        }

        if (gameState == 25 && this.colorFlashOn) {
            Dialog.fillBackground(g, 0);
        }

        if (this.colorFlashOn) {
            // A duration of 0 never ends here; only startColorFlash with a negative colour or
            // clearEffects stops it.
            if (this.menuIndex2 > 0 && this.colorFlashFrame >= this.menuIndex2) {
                this.colorFlashOn = false;
            }

            ++this.colorFlashFrame;
        }

        if (this.colorFlashOn) {
            if (this.colorFlashSecond < 0) {
                if ((this.colorFlashFrame & 1) == 0) {
                    ErrorLogger.fillAlphaRect(g, this.colorFlashAlpha << 24 | this.colorFlashFirst, 0, 0, 240, 320);
                }
            } else if ((this.colorFlashFrame & 1) == 0) {
                ErrorLogger.fillAlphaRect(g, this.colorFlashAlpha << 24 | this.colorFlashFirst, 0, 0, 240, 320);
            } else if ((this.colorFlashFrame & 1) == 1) {
                ErrorLogger.fillAlphaRect(g, this.colorFlashAlpha << 24 | this.colorFlashSecond, 0, 0, 240, 320);
            }
        }

        if (this.barsOn) {
            int firstBar = this.barSizeA;
            int secondBar = this.barSizeB;
            if (this.barFrames > 0) {
                if (this.barFrame < this.barFrames) {
                    if (this.barMode == 0) {
                        firstBar = this.barSizeA * this.barFrame / this.barFrames;
                        secondBar = this.barSizeB * this.barFrame / this.barFrames;
                    } else {
                        int gap = 0;
                        if (this.barAxis == 0) {
                            // Gap is the uncovered space left on each side once the bars reach
                            // their targets. For example, targets 40 and 40 on the vertical axis
                            // give (320-80)/2 = 120. Halfway through 10 frames, closed is 60, so
                            // each bar is 40+60 = 100.
                            gap = 320 - this.barSizeA - this.barSizeB >> 1;
                        } else if (this.barAxis == 1) {
                            gap = 240 - this.barSizeA - this.barSizeB >> 1;
                        }

                        int closed = gap * this.barFrame / this.barFrames;
                        firstBar = this.barSizeA + (gap - closed);
                        secondBar = this.barSizeB + (gap - closed);
                    }
                }

                ++this.barFrame;
            }

            g.setColor(0);
            if (this.barAxis == 0) {
                g.fillRect(0, 0, 240, firstBar);
                g.fillRect(0, 320 - secondBar, 240, secondBar);
            } else if (this.barAxis == 1) {
                g.fillRect(0, 0, firstBar, 320);
                g.fillRect(240 - secondBar, 0, secondBar, 320);
            }
        }

        if (this.barsShrinking && this.shrinkFrames > 0) {
            if (this.shrinkFrame < this.shrinkFrames) {
                // Shrinks each bar in proportion to elapsed frames. For example, barSizeA 40 with 4
                // frames gives 40 - 40*2/4 = 20 at frame 2.
                int firstBar = this.barSizeA - this.barSizeA * this.shrinkFrame / this.shrinkFrames;
                int secondBar = this.barSizeB - this.barSizeB * this.shrinkFrame / this.shrinkFrames;
                g.setColor(0);
                if (this.barAxis == 0) {
                    g.fillRect(0, 0, 240, firstBar);
                    g.fillRect(0, 320 - secondBar, 240, secondBar);
                } else if (this.barAxis == 1) {
                    g.fillRect(0, 0, firstBar, 320);
                    g.fillRect(240 - secondBar, 0, secondBar, 320);
                }
            } else {
                this.barsShrinking = false;
            }
            ++this.shrinkFrame;
        }

        if (gameState == 13) {
        }

        this.drawShine(g);
    }

    /**
     * Passing -1 draws every entity, except those on layer 0 while the player is drawn separately.
     */
    public void paintSprites(Graphics g) {
        this.paintSpritesOfType(g, (byte) -1);
    }

    /**
     * Sorts the entities by bottom edge (posY + height) with an in-place selection sort, drawing
     * each one as soon as its position is final, so lower sprites are painted over higher ones. A
     * non-negative type draws only entities whose id matches it. Ties do not swap, because only a
     * strictly smaller bottom moves an entry.
     */
    public void paintSpritesOfType(Graphics g, byte type) {
        if (visibleEntities.isEmpty()) {
            return;
        }
        int size = visibleEntities.size();

        // selection sort by bottom edge so lower sprites are drawn later
        for (int index = 0; index < size; index++) {
            Effect e = (Effect) visibleEntities.elementAt(index);
            if (e == null) {
                continue;
            }
            int minBottom = e.posY + e.height;
            int minIndex = index;

            if (index < size - 1) {
                Object obj = null;

                for (int j = index + 1; j < size; ++j) {
                    Effect other = (Effect) visibleEntities.elementAt(j);
                    if (other == null) {
                        continue;
                    }
                    int pos = other.posY + other.height;
                    if (pos < minBottom) {
                        minBottom = pos;
                        minIndex = j;
                    }
                }

                if (minIndex != index) {
                    Object temp = visibleEntities.elementAt(minIndex);
                    visibleEntities.setElementAt(temp, index);
                    visibleEntities.setElementAt(e, minIndex);
                }
            }

            Effect current = (Effect) visibleEntities.elementAt(index);
            if (type < 0) {
                if (!this.player.flying || current.type != 0) {
                    current.draw(g, cameraX, cameraY, 0, 0);
                }
            } else if (current.id == type) {
                current.draw(g, cameraX, cameraY, 0, 0);
            }
        }

    }


    /**
     * Draws the attack icon at the top right in every state except 20, then the bottom images. The
     * second bottom image appears only at a nonzero difficulty, and the pressed button only while
     * auto battle is on.
     */
    public void paintHud(Graphics g) {
        Dialog.applyClip(g);
        if (gameState != 20) {
            ErrorLogger.drawImage(g, this.iconAttack, 240 - this.iconAttack.getWidth(), 0, 0);
        }

        int y = 320 - this.buttonImage.getHeight() - 2;
        if (difficulty != 0) {
            ErrorLogger.drawImage(g, this.bottomImage, 50 + this.buttonImage.getWidth(), 318 - this.bottomImage.getHeight(), 0);
        }

        ErrorLogger.drawImage(g, this.bottomRightImage, 240 - this.jinnangImage.getWidth() - 50 - this.bottomRightImage.getWidth(), 318 - this.bottomImage.getHeight(), 0);
        ErrorLogger.drawImage(g, this.buttonImage, 2, y, 0);
        if (autoBattleOn) {
            ErrorLogger.drawImage(g, this.jinnangImage, 240 - this.jinnangImage.getWidth() - 2, y, 0);
        }


    }

    /**
     * Key events are only forwarded to Dialog, and the static polling methods below read them from
     * there.
     */
    protected void keyPressed(int keyCode) {
        Dialog.setPressedKey(keyCode);
        Dialog.clearHeldKey();
    }

    protected void keyReleased(int keyCode) {
        Dialog.setHeldKey(keyCode);
    }

    /**
     * Each poller accepts either of two key indices; the second is queried only when the first
     * call returns false.
     */
    public static boolean isConfirmPressed() {
        if (!Dialog.consumeKey(4, true) && !Dialog.consumeKey(16, true)) {
            return false;
        } else {
            return true;
        }
    }


    public static boolean isUpHeld() {
        if (!Dialog.consumeKey(0, true) && !Dialog.consumeKey(13, true)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isDownHeld() {
        if (!Dialog.consumeKey(1, true) && !Dialog.consumeKey(19, true)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isLeftHeld() {
        if (!Dialog.consumeKey(2, true) && !Dialog.consumeKey(15, true)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isRightHeld() {
        if (!Dialog.consumeKey(3, true) && !Dialog.consumeKey(17, true)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The system calls this when the canvas is hidden; it stops music and sets the pause flag in
     * every state except 31.
     */
    public void hideNotify() {
        this.stopMusic();
        if (gameState != 31) {
            this.systemPaused = true;
        }
    }

    /**
     * The grid is column-major and sized from the first row. For example, "1,2,3;4,5,6" gives
     * grid[3][2] with grid[2][1] = 6. A later row longer than the first throws
     * ArrayIndexOutOfBoundsException, a shorter one leaves zeros, and a non-numeric or
     * out-of-range cell throws NumberFormatException.
     */
    public short[][] parseShortGrid(String text) {
        String[] rows = StringUtil.split(text, ';');
        short[][] grid = new short[StringUtil.split(rows[0], ',').length][rows.length];

        for (int row = 0; row < rows.length; ++row) {
            String[] cells = StringUtil.split(rows[row], ',');

            for (int col = 0; col < cells.length; ++col) {
                grid[col][row] = Short.parseShort(cells[col]);
            }
        }

        return grid;
    }

    public short[] parseShortArray(String text) {
        String[] parts = StringUtil.split(text, ',');
        short[] values = new short[parts.length];

        for (int i = 0; i < parts.length; ++i) {
            values[i] = Short.parseShort(parts[i]);
        }

        return values;
    }

    /**
     * Each value must be within -128 to 127, or Byte.parseByte throws NumberFormatException.
     */
    public byte[] parseByteArray(String text) {
        String[] parts = StringUtil.split(text, ',');
        byte[] values = new byte[parts.length];

        for (int i = 0; i < parts.length; ++i) {
            values[i] = Byte.parseByte(parts[i]);
        }

        return values;
    }

    /**
     * Reads an int count and then that many fixed-order records, so the reads must match the
     * resource layout field for field. Any failure is only logged: a missing resource fails at
     * readInt before heroDefs is replaced, while a failure partway through leaves the new array
     * with null entries for the records not yet read.
     */
    public void loadRoleTable(String filename) {
        String[] skillRows;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = this.getClass().getResourceAsStream(filename);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            heroDefs = new Item[count];

            for (int i = 0; i < count; ++i) {
                heroDefs[i] = new Item();
                heroDefs[i].id = dis.readShort();
                heroDefs[i].name = dis.readUTF();
                heroDefs[i].spriteName = dis.readUTF();
                heroDefs[i].spriteParts = StringUtil.split(dis.readUTF(), ';');
                heroDefs[i].description = dis.readUTF();
                heroDefs[i].components = StringUtil.split(dis.readUTF(), ';');
                heroDefs[i].weaponType = dis.readByte();
                heroDefs[i].hp = dis.readShort();
                heroDefs[i].mp = dis.readShort();
                heroDefs[i].attack = dis.readShort();
                heroDefs[i].defense = dis.readShort();
                heroDefs[i].agility = dis.readShort();
                heroDefs[i].magic = dis.readShort();
                heroDefs[i].crit = dis.readByte();
                heroDefs[i].hpGrowth = dis.readShort();
                heroDefs[i].armorType = dis.readByte();
                heroDefs[i].magicRes = dis.readByte();
                heroDefs[i].startState = dis.readByte();
                heroDefs[i].startLoops = dis.readByte();
                heroDefs[i].mpGrowth = dis.readByte();
                heroDefs[i].attackGrowth = dis.readByte();
                heroDefs[i].agilityGrowth = dis.readByte();
                heroDefs[i].gender = dis.readByte();
                heroDefs[i].quality = dis.readByte();
                heroDefs[i].limit = dis.readByte();
                // The effects string holds semicolon-separated groups of comma-separated shorts,
                // and each group becomes one row of effects.
                skillRows = StringUtil.split(dis.readUTF(), ';');
                heroDefs[i].skillTable = new short[skillRows.length][];

                for (int j = 0; j < skillRows.length; ++j) {
                    heroDefs[i].skillTable[j] = this.parseShortArray(skillRows[j]);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                    dis = null;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // Closes the raw stream as well, in case the DataInputStream close failed or was never
            // reached.
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

    }

/*
 * Script commands call into this game screen to show dialogue boxes, portraits with typed text,
 * queued messages and item notices, to move the camera and actors, and to change map cells and
 * per-cell text. Most commands set the static gameState to a modal value and then call
 * pauseScript, which records that value in pausedState and pauses playerData. When the player
 * dismisses the mode, advanceDialogue or advancePortraitText copies the modal state into lastState,
 * switches state and calls resumeScript. That call resumes only when lastState equals pausedState
 * and scriptState is 2. Dialogue boxes and messages wait in parallel vectors that must be pushed and
 * popped in step.
 */

	public String			gainedName;
	int						tickCount;
	int						repaintCount;
	int						pointerX;
	int						pointerY;
	public int				cursorColumn;
	public static final ColorStyle	shadowTextStyle	= new ColorStyle(16777215, 0, (byte) 2);
	boolean					dialogCentered;
	/**
	 * dialogFlags holds exactly three entries per queued box (Byte layout, Boolean keyPrompt, Boolean
	 * centered), in the same order as dialogQueue, and advanceDialogue pops them in that order.
	 */
	Vector					dialogQueue		= new Vector<>();
	Vector					dialogFlags		= new Vector<>();
	/**
	 * Parallel queues: pendingSpeech[i] is spoken by pendingSpeakers[i], and advanceSpeech
	 * removes from both together.
	 */
	Vector					pendingSpeech	= new Vector<>();
	Vector					pendingSpeakers	= new Vector<>();
	TypedText				speechText;
	int						speechRow;
	int						speechRevealTotal;
	String[]				loadingTipLines;
	int						menuOffset;

	/**
	 * Builds a 220-wide text block and sizes it by layout. Layout 0 shows up to five lines; with a
	 * 14-pixel line height, 3 lines give height 42 and mode 0, while 8 lines are capped at 70 with
	 * mode 2. Layout 2 caps the height at 310 pixels, and layout 1 always uses 270. Any other
	 * layout leaves the bounds unset. The first box becomes current; later ones are queued until
	 * advanceDialogue reaches them.
	 */
	public void addDialogue(final String content, final byte color, final byte layout, final boolean keyPrompt, final boolean centered) {
		TextBlock block = new TextBlock(content, 220, Dialog.bigFont, GameCanvas.defaultStyle, color);
		if (layout == 0) {
			int max = 5;
			if (block.getLineCount() <= max) {
				int h = Dialog.bigFont.getHeight() * block.getLineCount();
				block.layout(h, Dialog.bigFont.getHeight(), 0);
			} else {
				int h = Dialog.bigFont.getHeight() * max;
				block.layout(h, Dialog.bigFont.getHeight(), 2);
			}
		} else if (layout == 2) {
			if (Dialog.bigFont.getHeight() * block.getLineCount() > 310) {
				block.layout(310, Dialog.bigFont.getHeight(), 2);
			} else {
				int h = Dialog.bigFont.getHeight() * block.getLineCount();
				block.layout(h, Dialog.bigFont.getHeight(), 0);
			}
		} else if (layout == 1) {
			block.layout(270, Dialog.bigFont.getHeight(), 2);
		}
		if (currentDialog == null) {
			currentDialog = block;
			dialogLayout = layout;
			dialogKeyPrompt = keyPrompt;
			dialogCentered = centered;
			if (dialogCentered) {
				currentDialog.setAlign(2);
			}
		} else {
			// each queued dialog stores three entries: layout, key mode and centering
			dialogQueue.addElement(block);
			dialogFlags.addElement(new Byte(layout));
			dialogFlags.addElement(new Boolean(keyPrompt));
			dialogFlags.addElement(new Boolean(centered));
		}
		// Only a state other than 9 is saved, so stacking several boxes still returns to the state
		// that was active before the first one.
		if (gameState != 9) {
			dialogReturnState = gameState;
		}
		gameState = 9;
	}

	public boolean isPlayerRegion;

	/**
	 * Two-press paging. The first confirm or down press only sets portraitRevealed, and the next one
	 * moves portraitRow forward by two entries. Past the end, the method drops the portrait, sets
	 * lastState to the current state (7, the value showHead paused with), switches to 5 and
	 * resumes the script. Otherwise it recomputes the widths for the next pair.
	 */
	public void advancePortraitText() {
		if (portraitText != null && (isConfirmPressed() || isDownHeld())) {
			if (!portraitRevealed) {
				portraitRevealed = true;
			} else {
				portraitRow += 2;
				if (portraitRow >= portraitText.getLength()) {
					portraitSprite = null;
					portraitText.finish();
					Dialog.clearKeys();
					lastState = gameState;
					gameState = 5;
					resumeScript();
				} else {
					resetPortraitReveal();
				}
			}
		}
	}

	/**
	 * Needs portraitText set and charWidth nonzero; showHead sets both before its first call.
	 * Example: with portraitRow = 4 and length 5, entry 4 gets its width divided by charWidth and slot
	 * 1 gets 0.
	 */
	public void resetPortraitReveal() {
		portraitRevealTotal = 0;
		for (int i = 0; i < 2; i++) {
			if (portraitRow + i >= portraitText.getLength()) {
				portraitRowChars[i] = 0;
			} else {
				portraitRowChars[i] = portraitText.getWidthAt(portraitRow + i) / charWidth;
			}
			portraitRevealTotal += portraitRowChars[i];
		}
		portraitRevealTick = 0;
		portraitRevealed = false;
	}

	/**
	 * Same two-press paging as advancePortraitText, applied to speechText. When a message is exhausted,
	 * the next one and its speaker are popped together and paging restarts at entry 0. When no
	 * messages remain, the current text and speaker are cleared and SceneManager.dialoguePending is
	 * reset.
	 */
	public void advanceSpeech() {
		if (speechText != null && (isConfirmPressed() || isDownHeld())) {
			if (!speechRevealed) {
				speechRevealed = true;
			} else {
				speechRow += 2;
				if (speechRow >= speechText.getLength()) {
					speechText.finish();
					Dialog.clearKeys();
					if (!pendingSpeech.isEmpty()) {
						speechText = (TypedText) pendingSpeech.firstElement();
						pendingSpeech.removeElementAt(0);
						speechSpeaker = (String) pendingSpeakers.firstElement();
						pendingSpeakers.removeElementAt(0);
						speechRow = 0;
						resetSpeechReveal();
					} else {
						pendingSpeakers.removeAllElements();
						speechText = null;
						speechSpeaker = null;
						SceneManager.dialoguePending = false;
					}
				} else {
					resetSpeechReveal();
				}
			}
		}
	}

	/**
	 * speechCharWidth must be nonzero; it divides each of the two entry widths.
	 */
	public void resetSpeechReveal() {
		speechRevealTotal = 0;
		for (int i = 0; i < 2; i++) {
			if (speechRow + i >= speechText.getLength()) {
				speechRowChars[i] = 0;
			} else {
				speechRowChars[i] = speechText.getWidthAt(speechRow + i) / speechCharWidth;
			}
			speechRevealTotal += speechRowChars[i];
		}
		speechRevealTick = 0;
		speechRevealed = false;
	}

	/**
	 * A box with dialogKeyPrompt set advances only on key 11; any other box advances on key 10 or
	 * confirm. When the queue is empty, lastState takes 9 before gameState goes back to
	 * dialogReturnState. That lets resumeScript match the 9 that showDialogue paused with. Otherwise the
	 * next box and its three flags are popped in push order.
	 */
	public void advanceDialogue() {
		if (currentDialog != null) {
			boolean nextPage = false;
			if (dialogKeyPrompt) {
				if (Dialog.consumeKey(11, true)) {
					nextPage = true;
				}
			} else {
				if (Dialog.consumeKey(10, true) || isConfirmPressed()) {
					nextPage = true;
				}
			}
			if (nextPage) {
				currentDialog = null;
				if (dialogQueue.isEmpty()) {
					lastState = gameState;
					gameState = dialogReturnState;
					resumeScript();
				} else {
					currentDialog = (TextBlock) dialogQueue.firstElement();
					dialogQueue.removeElementAt(0);
					dialogLayout = ((Byte) dialogFlags.firstElement()).byteValue();
					dialogFlags.removeElementAt(0);
					dialogKeyPrompt = ((Boolean) dialogFlags.firstElement()).booleanValue();
					dialogFlags.removeElementAt(0);
					dialogCentered = ((Boolean) dialogFlags.firstElement()).booleanValue();
					dialogFlags.removeElementAt(0);
					if (dialogCentered) {
						currentDialog.setAlign(2);
					}
				}
			}
		}
	}

	/**
	 * Builds one data path and one image path per suffix. With "/action/", "shenqi" and {"shenqi",
	 * "y"}, it loads "/action/shenqi.a2" with frames "/action/shenqi.png" and "/action/y.png".
	 */
	public Animation loadAnimation(String baseDir, String name, String[] suffixes) {
		String dataFile = new StringBuffer().append(baseDir).append(name).append(".a2").toString();
		String[] frames = new String[suffixes.length];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new StringBuffer().append(baseDir).append(suffixes[i]).append(GameCanvas.imageExtension).toString();
		}
		return Animation.load(dataFile, frames);
	}

	/**
	 * Clears held keys so the press that opened the menu does not act inside it, and restarts the
	 * menu at index 0.
	 */
	public void enterWait(int intent) {
		Dialog.clearKeys();
		menuIndex2 = 0;
		waitFrames = intent;
		gameState = 11;
	}

	Hashtable	cellScripts	= new Hashtable<>();

	/**
	 * col is the column and row the row. The key is row * map.columns + column; with 20
	 * columns, column 3 of row 2 is key 43. Keys stay unique only while the column is below
	 * map.columns. Null or empty script removes the entry, so a stored script is never empty. Requires
	 * map to be set.
	 */
	public void setCellScript(int col, int row, String script) {
		// cells are keyed row by row across the map's columns
		Integer key = new Integer(row * map.columns + col);
		if (script == null) {
			cellScripts.remove(key);
			return;
		}
		if (script.length() == 0) {
			cellScripts.remove(key);
			return;
		}
		cellScripts.put(key, script);
	}

	/**
	 * Both ranges are inclusive; passing null or empty text clears the rectangle.
	 */
	public void fillCellScripts(int minX, int minY, int maxX, int maxY, String text) {
		for (int i = minX; i <= maxX; ++i) {
			for (int j = minY; j <= maxY; ++j) {
				setCellScript(i, j, text);
			}
		}
	}

	public String getCellScript(int col, int row) {
		Integer key = new Integer(row * map.columns + col);
		return (String) cellScripts.get(key);
	}

	/**
	 * Silently does nothing when findNpc finds no actor for the index.
	 */
	public void setActorLabel(int index, String label) {
		Player actor = findNpc(index);
		if (actor != null) {
			setLabel(actor, label);
		}
	}

	/**
	 * Normalises empty labels to null, so a label is either null or non-empty.
	 */
	public void setLabel(Player actor, String label) {
		if (label != null && label.length() == 0) {
			label = null;
		}
		actor.scriptName = label;
	}

	public void setActorCount(int index, int count) {
		Player actor = findNpc(index);
		if (actor != null) {
			actor.count = count;
		}
	}

	/**
	 * With no map loaded, nothing changes and nothing is recorded.
	 */
	public void setCellBlocked(int col, int row, boolean blocked, boolean record) {
		if (map != null) {
			map.setCell(col, row, blocked);
			if (record) {
				int[] cell = new int[3];
				cell[0] = col;
				cell[1] = row;
				cell[2] = blocked ? 1 : 0;
				cellChanges.addElement(cell);
			}
		}
	}

	public void setCell(int col, int row, boolean blocked) {
		setCellBlocked(col, row, blocked, true);
	}

	/**
	 * Inclusive on both axes, and every cell is logged through setCell.
	 */
	public void fillCells(int startCol, int startRow, int endCol, int endRow, boolean blocked) {
		for (int c = startCol; c <= endCol; ++c) {
			for (int r = startRow; r <= endRow; ++r) {
				setCell(c, r, blocked);
			}
		}
	}

	/**
	 * Adds ".s" unless the name already contains ".s" anywhere: "intro" becomes "intro.s", but
	 * "a.sx" is left alone.
	 */
	public void setScript(String fname) {
		scriptFile = fname;
		if (scriptFile != null && scriptFile.indexOf(".s") < 0) {
			scriptFile = new StringBuffer().append(scriptFile).append(".s").toString();
		}
	}

	/**
	 * Callers set gameState before calling this, so pausedState holds the modal state that must
	 * later be ended. Returns false without recording anything when there is no playerData.
	 */
	public boolean pauseScript() {
		if (playerData != null) {
			pausedState = gameState;
			playerData.pause();
			System.out.println(new StringBuffer().append("Script Pause: ").append(pausedState).toString());
			return true;
		}
		return false;
	}

	/**
	 * Example: showHead pauses with pausedState 7, and advancePortraitText sets lastState to 7 before
	 * switching to 5, so the script resumes. If a pause recorded a different state, nothing
	 * resumes.
	 */
	public boolean resumeScript() {
		System.out.println(new StringBuffer().append("Script Continue: ").append(lastState).append(" - ").append(pausedState).toString());
		if (playerData != null && scriptState == 2 && lastState == pausedState) {
			playerData.resume();
			return true;
		}
		return false;
	}

	public boolean stopScript() {
		if (playerData != null) {
			playerData.stop();
			return true;
		}
		return false;
	}

	/**
	 * Resets per-scene state before the scene starts: images, effects, messages, actor lists,
	 * queued actions, menus, per-cell text and the cell log. Every hero is re-added to the entity
	 * list disabled. A random line from tipTexts is wrapped to 220 pixels into loadingTipLines, and
	 * the screen enters state 4.
	 */
	public void loadScene(String sceneFile) {
		Dialog.imageCache.clear();
		clearEffects();
		clearMessages();
		clearTip();
		setNotice(null);
		setTriggerScript(null);
		cameraTarget = null;
		Effects.setMode((byte) 0);
		setFilter(0, 65);
		currentScript = sceneFile;
		clearLists();
		actionQueue.removeAllElements();
		Hero teammate;
		for (int i = 0; i < heroes.size(); i++) {
			teammate = ((Hero) heroes.elementAt(i));
			// Every hero except the first loses its pending bonus and faces the player's default
			// facing.
			if (i > 0) {
				teammate.pendingBonus = 0;
				teammate.setFacingDir(player.facing);
			}
			teammate.hidden = false;
			addEntity(teammate);
		}
		if (GameCanvas.pet != null) {
			GameCanvas.pet.hidden = false;
			addEntity(GameCanvas.pet);
		}
		setBattleMode(flyEnabled);
		encounterPool.removeAllElements();
		cellScripts.clear();
		// -1 is not a valid tile, so the first tile check after loading cannot match a stale
		// position.
		lastTileX = -1;
		lastTileY = -1;
		canFly = true;
		needRefresh = true;
		needScroll = true;
		cellChanges.removeAllElements();
		loadingProgress = 0;
		Dialog.clearKeys();
		player.resetPos();
		lastScriptName = scriptBaseName;
		String scriptMessage = tipTexts[ErrorLogger.randomInt(0, tipTexts.length)];
		loadingTipLines = Dialog.bigFont.wrap(scriptMessage, 220);
		gameState = 4;
	}

	/**
	 * Applies a pending position and then a saved position; both flags are cleared so each is used
	 * once, and when both are set the saved one wins because it is applied last. Then it centres
	 * the camera on the player, places pet 30 pixels up and left of the player, rebuilds the
	 * visible list and enters state 5.
	 */
	public void restoreScene() {
		Dialog.clearKeys();
		if (hasPendingPos) {
			hasPendingPos = false;
			player.setFacingDir(pendingFacing);
			player.setPosition(pendingPosX, pendingPosY);
			cameraY = pendingCameraY;
			cameraX = pendingCameraX;
		}
		if (hasSavedPosition) {
			hasSavedPosition = false;
			player.setFacingDir(savedDirection);
			player.setPosition(savedMapX, savedMapY);
			cameraY = savedCameraY;
			cameraX = savedCameraX;
			setBattleMode(flyEnabled);
		}
		player.updateAnimTarget(true);
		player.setActive(false);
		centerCamera(player, true);
		if (GameCanvas.pet != null) {
			GameCanvas.pet.posX = player.posX - 30;
			GameCanvas.pet.posY = player.posY - 30;
		}
		idleCounter = 0;
		refreshVisibleList();
		gameState = 5;
	}

	/**
	 * Creates a 240 by 320 map when none exists so showText always has a target, then pauses the
	 * script while the text shows.
	 */
	public void loadMap(String mapMessage) {
		if (map == null) {
			map = new GameMap(240, 320);
		}
		mapName = mapMessage;
		map.load(mapName, true);
		pauseScript();
	}

	public void placePlayer(int x, int y, byte facingDir) {
		player.posX = x;
		player.posY = y;
		player.resetPos();
		player.setFacingDir(facingDir);
	}

	/**
	 * Stacks the party vertically: hero i is placed at y - i, so three heroes sit at y, y-1 and
	 * y-2.
	 */
	public void setPartyPositions(int x, int y, byte facingDir) {
		for (int i = 0; i < heroes.size(); ++i) {
			Hero teammate = (Hero) heroes.elementAt(i);
			teammate.posX = x;
			teammate.posY = y - i;
			teammate.resetPos();
			teammate.setFacingDir(facingDir);
		}
	}

	/**
	 * The script pauses only when spawnNpc reports false.
	 */
	public void triggerEvent(int npcId, int kind, byte dir, int x, int y, String label) {
		if (!spawnNpc(npcId, kind, dir, x, y, label)) {
			pauseScript();
		}
	}
	int savedFocusX;

	/**
	 * Pans towards (targetX, targetY) by (stepX, stepY). With saveFocus set, the current focus (focusX,
	 * focusY) is first saved into savedFocusX and savedFocusY for a later moveRelative.
	 */
	public void moveTo(int targetX, int targetY, int stepX, int stepY, boolean saveFocus) {
		panMode = 0;
		panTargetX = targetX;
		panTargetY = targetY;
		panStepX = stepX;
		panStepY = stepY;
		if (saveFocus) {
			savedFocusX = focusX;
			savedFocusY = focusY;
		}
		cameraTarget = null;
		gameState = 6;
		pauseScript();
	}

	public void walkTo(int x, int y, int speed, boolean camera) {
		panMode = 1;
		panStepX = x;
		panStepY = y;
		panFrames = speed;
		panFrame = 0;
		if (camera) {
			savedFocusX = focusX;
			savedFocusY = focusY;
		}
		cameraTarget = null;
		gameState = 6;
		pauseScript();
	}

	public void moveRelative(int x, int y, boolean camera) {
		panMode = 0;
		// savedFocusX and savedFocusY must be read before the camera branch below overwrites them with
		// the current focus.
		panTargetX = savedFocusX;
		panTargetY = savedFocusY;
		panStepX = x;
		panStepY = y;
		if (camera) {
			savedFocusX = focusX;
			savedFocusY = focusY;
		}
		cameraTarget = null;
		gameState = 6;
		pauseScript();
	}

	/**
	 * fadeMb goes to cursor. head selects the portrait: 0 keeps the previous portraitSprite,
	 * and any other value loads head Math.abs(head), flipped when positive. For -3 it loads
	 * "/head_3.png", "/head_3y.png" and "/head_3.a2" unflipped. The text width 220 is rounded down
	 * to a multiple of the character width, so 12-pixel characters give 216. State 7 is set before
	 * pauseScript, so pausedState is 7.
	 */
	public void showHead(String speaker, String text, int fadeMb, int head) {
		cursor = fadeMb;
		portraitFlipped = false;
		if (head != 0) {
			Image[] images;
			if (head > 0) {
				portraitFlipped = true;
			}
			images = new Image[2];
			int headId = Math.abs(head);
			images[0] = resourceLoader.loadImage(new StringBuffer().append("/head_").append(headId).append(GameCanvas.imageExtension).toString());
			images[1] = resourceLoader.loadImage(new StringBuffer().append("/head_").append(headId).append("y").append(GameCanvas.imageExtension).toString());
			portraitSprite = Animation.load(resourceLoader.loadData(new StringBuffer().append("/head_").append(headId).append(".a2").toString()), images);
		}
		speakerName = speaker;
		portraitTextWidth = 220;
		if (portraitTextWidth % Dialog.bigFont.charWidth() != 0) {
			portraitTextWidth = portraitTextWidth / Dialog.bigFont.charWidth() * Dialog.bigFont.charWidth();
		}
		if (portraitText == null) {
			portraitText = new TypedText(text, portraitTextWidth, Dialog.bigFont, shadowTextStyle, null);
		} else {
			portraitText.setText(text);
		}
		portraitRow = 0;
		portraitTalking = false;
		talkWait = ErrorLogger.randomInt(5, 15);
		talkLength = 0;
		talkTimer = 0;
		charWidth = Dialog.bigFont.charWidth();
		resetPortraitReveal();
		gameState = 7;
		pauseScript();
	}

	/**
	 * Arguments pass through to addDialogue in the same order, then the script pauses until the
	 * box is closed.
	 */
	public void showDialogue(String text, byte color, byte layout, boolean keyPrompt, boolean centered) {
		addDialogue(text, color, layout, keyPrompt, centered);
		pauseScript();
	}

	/**
	 * With saveFocus set, the previous focus is saved into savedFocusX and savedFocusY before being replaced.
	 * Requires map to be set.
	 */
	public void focusOn(int x, int y, boolean saveFocus) {
		cameraTarget = null;
		if (saveFocus) {
			savedFocusX = focusX;
			savedFocusY = focusY;
		}
		focusX = x;
		focusY = y;
		setCamera(focusX, focusY);
		map.setView(cameraX, cameraY);
	}

	public void focusActor(int npcId, boolean saveFocus) {
		focusOnActor(findNpc(npcId), saveFocus);
	}

	/**
	 * Focuses on the actor's centre: posX 100 and width 32 give x 116.
	 */
	public void focusOnActor(Player actor, boolean saveFocus) {
		if (actor != null) {
			focusOn(actor.posX + (actor.width >> 1), actor.posY + (actor.height >> 1), saveFocus);
		}
	}

	/**
	 * Ignored while already in state 11, so an open menu keeps its index and the script is not
	 * paused twice.
	 */
	public void startWait(int i) {
		if (gameState != 11) {
			enterWait(i);
			pauseScript();
		}
	}

	public void setActorDirection(int index, byte direction) {
		Player actor = findNpc(index);
		if (actor != null) {
			actor.setFacingDir(direction);
		}
	}

	public void setActorEnabled(int index, boolean enabled) {
		Player actor = findNpc(index);
		if (actor != null) {
			actor.hidden = enabled;
		}
	}

	/**
	 * Marks the actor defeated but enabled; reset runs unless clearHistory is set.
	 */
	public void killActor(int index, boolean clearHistory) {
		Player actor = findNpc(index);
		if (actor != null) {
			actor.deleted = true;
			actor.hidden = true;
			if (!clearHistory) {
				actor.reset();
			}
		}
	}

	public void setActorPosition(int index, int col, int row, byte direction) {
		Player actor = findNpc(index);
		if (actor != null) {
			actor.setPosition(col, row);
			actor.setFacingDir(direction);
		}
	}

	public void copyActorPosition(int index, int sourceIndex, byte dir) {
		Player target = findNpc(sourceIndex);
		if (target != null) {
			setActorPosition(index, target.posX, target.posY, dir);
		}
	}

	public void setActorMove(int index, byte action, byte direction, int duration) {
		Player actor = findNpc(index);
		if (actor != null) {
			actor.setFacingDir(direction);
			actor.setMove(action, true, duration);
		}
	}

	/**
	 * cell packs action * 4 + facing: 9 gives action 2 and facing 1.
	 */
	public void setActorCell(int index, int cell, int duration) {
		setActorMove(index, (byte) (cell / 4), (byte) (cell % 4), duration);
	}

	public void linkActors(int index1, int index2) {
		Player first = findNpc(index1);
		Player second = findNpc(index2);
		if (first != null && second != null) {
			first.linkTo(second);
		}
	}

	public void setActorSpeed(int index, byte direction, int speed) {
		Player actor = findNpc(index);
		if (actor != null) {
			actor.setSpeed(direction, speed);
		}
	}

	public void setActorRange(int actorIndex, int direction, int index, int range) {
		Player actor = findNpc(actorIndex);
		if (actor != null) {
			actor.setRange(direction, index, range);
		}
	}

	public void setActorOffset(int index, int offsetX, int offsetY, int spacing) {
		Player actor = findNpc(index);
		if (actor != null) {
			actor.setOffset(offsetX, offsetY, spacing);
		}
	}

	public void openTaskDialog(int index, boolean immediate) {
		showTaskDialog(index, immediate);
		pauseScript();
	}

	public void askChoice(String prompt, String[] options, boolean callback) {
		showChoiceMenu(prompt, options, callback);
		pauseScript();
	}

	/**
	 * Zero does nothing at all. Negative amounts are reported with LOST_MSG and their absolute
	 * value, and the script pauses only when a message is shown.
	 */
	public void giveSilver(int amount, boolean showMessage) {
		if (amount == 0) {
			return;
		}
		addCurrency(amount);
		if (showMessage) {
			String message;
			if (amount < 0) {
				message = GameCanvas.LOST_MSG + Math.abs(amount) + GameCanvas.SILVER;
			} else {
				message = GameCanvas.GAIN_MSG + amount + GameCanvas.SILVER;
			}
			showMessageFull(message, (byte) 0, (byte) 0, false);
			pauseScript();
		}
	}

	/**
	 * No message when addItemCount returns null; the name is wrapped in the colour tag for
	 * colorIndex and closed with "</c>".
	 */
	public void giveItem(int index, int amount, boolean showMessage) {
		Buff buff = addItemCount(index, amount);
		if (showMessage && buff != null) {
			String message;
			if (amount < 0) {
				message = new StringBuffer().append(GameCanvas.LOST_MSG).append(CharacterPanel.colorTags[buff.quality])
						.append(buff.name).append(" \u00d7 ").append(-amount).append("</c>").toString();
			} else {
				message = new StringBuffer().append(GameCanvas.GAIN_MSG).append(CharacterPanel.colorTags[buff.quality])
						.append(buff.name).append(" \u00d7 ").append(amount).append("</c>").toString();
			}
			showMessageFull(message, (byte) 0, (byte) 0, false);
			pauseScript();
		}
	}

	/**
	 * Loads the panel art first, adds the item, then builds a 128-wide preview with its colour
	 * tag, level and description. stateAfterGain is kept unless already in 37, so a repeat call still
	 * returns to the earlier screen.
	 */
	public void showEquipGain(int itemId, int count, int animation) {
		loadShenqiPanel(animation);
		int w = 128;
		int x = 59;
		int y = Dialog.bigFont.getHeight() + 2;
		ItemTemplate template = addEquipCount(itemId, count);
		ItemEntry2 entry = new ItemEntry2(template, 1);
		gainedQuality = template.quality;
		gainedName = template.name;
		String content = new StringBuffer().append(CharacterPanel.colorTags[gainedQuality]).append("\uff08").append("\u7b49\u7ea7").append(
				entry.equip.level).append("\uff09</c>\n").append(entry.getDescription()).toString();
		gainedText = new TextBlock(content, w, Dialog.bigFont, GameCanvas.gainTextColor, (byte) 1);
		gainedText.layout(x, y, 1);
		if (gameState != 37) {
			stateAfterGain = gameState;
		}
		gameState = 37;
		pauseScript();
	}

	/**
	 * shenqiSequence must index an existing frame of the loaded animation, since sequenceLength is read
	 * from it.
	 */
	public void loadShenqiPanel(int sequence) {
		String[] frameNames = { "shenqi", "y" };
		shenqiAnimation = loadAnimation(GameCanvas.ACTION_PATH, "shenqi", frameNames);
		panelTitleImage = resourceLoader.loadImage(new StringBuffer().append("/biao").append(GameCanvas.imageExtension).toString());
		Image[] frameImages = { resourceLoader.loadImage(new StringBuffer().append("/biaoti").append(GameCanvas.imageExtension).toString()) };
		biaoTitleSprite = Animation.load(resourceLoader.loadData("/biaoti.a2"), frameImages);
		shenqiSequence = sequence;
		sequenceTick = 0;
		sequenceLength = GameCanvas.shenqiAnimation.sequences[shenqiSequence].duration;
	}

	/**
	 * No message when addEquipCount returns null; a negative count is reported with LOST_MSG and
	 * its magnitude.
	 */
	public void giveEquip(int skillId, int count, boolean showMessage) {
		ItemTemplate template = addEquipCount(skillId, count);
		if (showMessage && template != null) {
			String message;
			if (count < 0) {
				message = new StringBuffer().append(GameCanvas.LOST_MSG).append(CharacterPanel.colorTags[template.quality]).append(
						template.name).append("  \u00d7 ").append(-count).append("</c>").toString();
			} else {
				message = new StringBuffer().append(GameCanvas.GAIN_MSG).append(CharacterPanel.colorTags[template.quality]).append(
						template.name).append("  \u00d7 ").append(count).append("</c>").toString();
			}
			showMessageFull(message, (byte) 0, (byte) 0, false);
			pauseScript();
		}
	}

	/**
	 * Nothing happens when no hero matches; the buff is applied when found, and the message
	 * combines the hero's name, learnSkillPrefix and the buff name.
	 */
	public void giveSkill(int heroId, int skillId, boolean showMessage) {
		Hero teammate = findPartyHero(heroId);
		if (teammate == null) {
			return;
		}
		BuffInfo buff = findSkill(skillId);
		if (buff != null) {
			teammate.insertSkillSorted(buff);
		}
		if (showMessage && buff != null) {
			showMessageFull(new StringBuffer().append(teammate.heroDef.name).append(GameCanvas.learnSkillPrefix).append(buff.name).toString(), (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	/**
	 * With realmUnlocked false only a message is shown. Otherwise, if inSideScript is false, the "fly"
	 * flag sets flying off when 0 and on for any other value. An exception there is printed and
	 * enterSideScript("135") still runs. With inSideScript set, leaveSideScript is called instead.
	 */
	public void toggleRealm() {
		if (realmUnlocked) {
			if (!inSideScript) {
				try {
					if (PlayerData.getVar("fly") == 0) {
						setFlying(false);
					} else {
						setFlying(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				enterSideScript("135");
			} else {
				leaveSideScript();
			}
		} else {
			showMessageFull("\u5267\u60c5\u672a\u5f00\u542f", (byte) 0, (byte) 0, false);
		}
	}

/*
 * Runs a scripted role-playing canvas. runCommand takes an opcode and a list of string arguments,
 * converts each argument by position through the PlayerData getters and parseDirection, and passes
 * the result to one handler method. The handlers change shared static state such as the heroes and
 * effects vectors, gameState and the saved return state. Handlers that show a message call
 * pauseScript right after it. enterSideScript and leaveSideScript are a pair that store and restore the
 * player's spot and script name around a side script, and the persisted "fly" value decides the
 * sprite on return. setPageParams, setTextLayout and clearTypedText prepare the paged text view entered
 * through state 22.
 */
	/**
	 * Typed-text layout: 0 rows left to right, 1 rows mirrored from the right edge, 2 columns
	 * going right from the left edge, 3 columns going left from the right edge.
	 */
  public byte alignment;
  public int boxY;
  /**
   * Opcode 83 sets this from its first argument.
   */
  boolean OK;
  boolean needRefresh;

  /**
   * Looks up the hero and the buff by id. An unknown hero id ends the call with no effect, and an
   * unknown buff id skips applyBuff and the message. With the flag set, the message is built as
   * the hero label, then REMOVE_SKILL_MSG, then the buff label, and the script pauses after it is
   * shown.
   */
  public void equipSkill(int heroId, int skillId, boolean showMessage)
  {
    Hero hero = findPartyHero(heroId);
    if (hero == null)
      return;
    BuffInfo skill = findSkill(skillId);
    if (skill != null)
      hero.insertSkillSorted(skill);
    if (showMessage && skill != null)
    {
      showMessageFull(new StringBuffer().append(hero.heroDef.name).append(REMOVE_SKILL_MSG).append(skill.name).toString(), (byte)0, (byte)0, false);
      pauseScript();
    }
  }

  /**
   * The second flag goes to gainLevels unchanged. The first flag only decides whether a message is
   * shown, for example the hero label followed by levelUpMsg and 2, after which the script pauses.
   */
  public void addLevel(int heroId, int levels, boolean showMessage, boolean reload)
  {
    Hero hero = findPartyHero(heroId);
    if (hero == null)
      return;
    hero.gainLevels(levels, reload);
    if (showMessage)
    {
      showMessageFull(new StringBuffer().append(hero.heroDef.name).append(levelUpMsg).append(levels).toString(), (byte)0, (byte)0, false);
      pauseScript();
    }
  }

  /**
   * Adds the experience. If canLevelUp then reports true, every pending level is applied at once
   * through countLevelUps and the skills are rebuilt. The message always reports the raw amount
   * passed in, not the number of levels gained.
   */
  public void addExperience(int heroId, int exp, boolean showMessage)
  {
    Hero hero = findPartyHero(heroId);
    if (hero == null)
      return;
    hero.addExp(exp);
    if (hero.canLevelUp())
    {
      // restoreAll runs last, after the skills are reloaded for the new level.
      hero.gainLevels(hero.countLevelUps(), false);
      hero.collectNewSkills();
      hero.loadSkills();
      hero.restoreAll();
    }
    if (showMessage)
    {
      showMessageFull(new StringBuffer().append(hero.heroDef.name).append(EXP_GAIN_MSG).append(exp).toString(), (byte)0, (byte)0, false);
      pauseScript();
    }
  }

  /**
   * Rebuilds the hero in a fixed order: reload from the template, set the requested level, then
   * reload the skills. An unknown id does nothing.
   */
  public void resetRole(int heroId, int level)
  {
    Hero hero = findPartyHero(heroId);
    if (hero == null)
      return;
    hero.loadFromHeroDef();
    hero.setLevel(level);
    hero.loadSkills();
  }

  /**
   * Turning flying on swaps the player sprite to the effectNames and npcPairs entries at flyIndex,
   * marks the player inactive and flying, stores 1 under "fly" and turns battle mode off. Turning
   * it off restores the sprite of heroDefs[0], stores 0 and turns battle mode back on. Any
   * exception is printed and swallowed, so the switch can be left half done.
   */
  public void setFlying(boolean on)
  {
    try
    {
      if (on)
      {
        // setSprite is always wrapped between beginEdit and endEdit, and both branches keep that
        // pairing.
        this.player.beginEdit();
        this.player.setSprite(effectNames[flyIndex], npcPairs[flyIndex]);
        this.player.endEdit();
        this.player.setActive(false);
        this.player.active = false;
        this.player.flying = true;
        // leaveSideScript reads this stored value to choose which branch to run on return.
        PlayerData.setVar("fly", 1);
        setBattleMode(false);
      }
      else
      {
        this.player.beginEdit();
        this.player.setSprite(heroDefs[0].spriteName, heroDefs[0].spriteParts);
        this.player.endEdit();
        this.player.setActive(true);
        this.player.active = true;
        this.player.flying = false;
        PlayerData.setVar("fly", 0);
        setBattleMode(true);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Stores the switch in the static flyEnabled. When it is on, every hero from index 1 onward is
   * first moved onto the player's map tile, and then resetHeroes(true) runs. The hero at index 0
   * is never moved.
   */
  public void setBattleMode(boolean on) {
    flyEnabled = on;
    if (on) {
      for (int i = 1; i < heroes.size(); i++) {
        Hero hero = (Hero)heroes.elementAt(i);
        hero.posX = this.player.posX;
        hero.posY = this.player.posY;
      }
      resetHeroes(true);
    }
    else {
      resetHeroes(false);
    }
  }

  /**
   * Restores every Hero and fully heals every EnemyUnit in effects. Opcode 78 reaches this method.
   */
  public void healAll()
  {
    for (int i = 0; i < heroes.size(); i++)
      ((Hero)heroes.elementAt(i)).restoreAll();
    for (int i = 0; i < effects.size(); i++)
      ((EnemyUnit)effects.elementAt(i)).fullHeal();
  }

  /**
   * triggerArmed always mirrors whether the stored message is non-null, so a null argument clears the
   * hint.
   */
  public void setTriggerScript(String script)
  {
    if (script == null)
    {
      this.triggerArmed = false;
    }
    else
      this.triggerArmed = true;
    this.triggerScript = script;
  }

  /**
   * Opens the shop for the given category, saves the current state into stateBeforePanel, then
   * switches to state 8 and pauses the script. The save must come before the assignment, or the
   * old state is lost.
   */
  public void openShop(byte category)
  {
    characterPanel.openShop(category, false);
    stateBeforePanel = gameState;
    gameState = 8;
    pauseScript();
  }

  /**
   * Follows the same flow as openShop, but opens the panel in the given mode and sets panelOpenedByScript.
   */
  public void openPanelMode(byte mode)
  {
    this.panelOpenedByScript = true;
    characterPanel.openAtMode(mode);
    stateBeforePanel = gameState;
    gameState = 8;
    pauseScript();
  }

  public void clearSelection()
  {
    // Resets the purchase option to 0 and pauses the script. Opcode 110 reaches this method.
    setPurchaseOption((byte)0);
    pauseScript();
  }

  public void setRealmUnlocked(boolean value)
  {
    realmUnlocked = value;
  }

  public void setDifficulty(byte difficulty)
  {
    GameCanvas.difficulty = difficulty;
  }

  /**
   * Records the current script name, player position, facing and camera into the saved fields. It
   * then marks a side script as active through inSideScript and switches to the named script.
   * leaveSideScript reads these fields later.
   */
  public void enterSideScript(String script)
  {
    this.sideScriptReturn = this.lastScriptName;
    this.savedMapX = this.player.posX;
    this.savedMapY = this.player.posY;
    this.savedDirection = this.player.dir;
    this.savedCameraX = cameraX;
    this.savedCameraY = cameraY;
    this.inSideScript = true;
    setScript(script);
  }

  /**
   * Reverses enterSideScript: it clears inSideScript, marks a saved position as available and switches
   * back to the script name held in sideScriptReturn. The flying state is then reapplied from the
   * persisted "fly" value, where 0 means walking and any other value means flying. Called without
   * an earlier enterSideScript, it switches to whatever sideScriptReturn holds.
   */
  public void leaveSideScript()
  {
    this.inSideScript = false;
    this.hasSavedPosition = true;
    setScript(this.sideScriptReturn);
    try
    {
      if (PlayerData.getVar("fly") == 0)
        setFlying(false);
      else
        setFlying(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void acknowledgeAuto()
  {
    // Sets the acknowledged flag of the static pet only while a side script is active and the
    // flag is not yet set. If pet is null, nothing happens.
    if ((pet != null) && (this.inSideScript) && (!pet.acknowledged))
      pet.acknowledged = true;
  }

  // Maps a direction token (u, d, l, r, ru, rd, ld, lu) to its index, or -1 if unknown.
  private byte parseDirection(String token)
  {
    if (token == null)
      return -1;
    // Lowercasing makes the tokens case-insensitive, so "RU" yields 4 and "Lu" yields 7.
    token = token.toLowerCase();
    if (token.compareTo("u") == 0)
      return 0;
    if (token.compareTo("d") == 0)
      return 1;
    if (token.compareTo("l") == 0)
      return 2;
    if (token.compareTo("r") == 0)
      return 3;
    if (token.compareTo("ru") == 0)
      return 4;
    if (token.compareTo("rd") == 0)
      return 5;
    if (token.compareTo("ld") == 0)
      return 6;
    if (token.compareTo("lu") == 0)
      return 7;
    return -1;
  }

  // Runs one script command selected by its opcode.
  public int runCommand(String[] args, int opcode)
  {
    // Arguments are read by position from the string array, so each case fixes its own layout.
    // Direction arguments pass through parseDirection and can arrive as -1. Every handled path
    // returns 0. An unknown opcode throws an Exception that names it in hex, for example 0x8f for
    // 143, and any Throwable is passed through rethrow.
    try {
      switch (opcode) {
      case 32:
        setScript(PlayerData.getString(args, 0));
        break;
      case 33:
        loadScene(PlayerData.getString(args, 0));
        break;
      case 34:
        restoreScene();
        break;
      case 35:
        loadMap(PlayerData.getString(args, 0));
        break;
      case 36:
        placePlayer(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), parseDirection(PlayerData.getString(args, 2)));
        break;
      case 37:
        this.player.setFacingDir(parseDirection(PlayerData.getString(args, 0)));
        break;
      case 38:
        triggerEvent(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), parseDirection(PlayerData.getString(args, 2)), PlayerData.getInt(args, 3), PlayerData.getInt(args, 4), PlayerData.getString(args, 5));
        break;
      case 39:
        moveTo(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3), PlayerData.getBool(args, 4));
        break;
      case 40:
        moveRelative(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 41:
        focusOn(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 42:
        startWait(PlayerData.getInt(args, 0));
        break;
      case 43:
        walkTo(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getBool(args, 3));
        break;
      case 44:
        startShake(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), (byte)PlayerData.getInt(args, 2));
        break;
      case 45:
        this.paused = PlayerData.getBool(args, 0);
        break;
      case 46:
        showHead(PlayerData.getString(args, 0), PlayerData.getString(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3));
        break;
      case 47:
        setCellScript(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getString(args, 2));
        break;
      case 48:
        setActorRange(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3));
        break;
      case 49:
        setActorDirection(PlayerData.getInt(args, 0), parseDirection(PlayerData.getString(args, 1)));
        break;
      case 50:
        setActorPosition(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), parseDirection(PlayerData.getString(args, 3)));
        break;
      case 51:
        setActorLabel(PlayerData.getInt(args, 0), PlayerData.getString(args, 1));
        break;
      case 52:
        // The flag is inverted before it is passed, so a true argument disables the actor.
        setActorEnabled(PlayerData.getInt(args, 0), !PlayerData.getBool(args, 1));
        break;
      case 53:
        setActorMove(PlayerData.getInt(args, 0), (byte)PlayerData.getInt(args, 1), parseDirection(PlayerData.getString(args, 2)), PlayerData.getInt(args, 3));
        break;
      case 54:
        setActorCell(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2));
        break;
      case 55:
        linkActors(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1));
        break;
      case 56:
        selectAndCenter(PlayerData.getInt(args, 0), PlayerData.getBool(args, 1), PlayerData.getBool(args, 2));
        break;
      case 57:
        setActorSpeed(PlayerData.getInt(args, 0), (byte)PlayerData.getInt(args, 1), PlayerData.getInt(args, 2));
        break;
      // The argument layout is text at 0, flag at 1 and the option count n at 2, followed by n
      // option strings from index 3. A count of 2 reads indexes 3 and 4.
      case 58:
      {
        String text = PlayerData.getString(args, 0);
        boolean flag = PlayerData.getBool(args, 1);
        String[] ops = new String[PlayerData.getInt(args, 2)];
        for (int i = 0; i < ops.length; i++)
          ops[i] = PlayerData.getString(args, 3 + i);
        askChoice(text, ops, flag);
        break;
      }
      case 59:
        focusActor(PlayerData.getInt(args, 0), PlayerData.getBool(args, 1));
        break;
      case 60:
        setTint(PlayerData.getIntInRadix(args, 0, 16), PlayerData.getInt(args, 1));
        break;
      case 61:
        setActorOffset(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3));
        break;
      case 62:
        startColorFlash(PlayerData.getIntInRadix(args, 0, 16), PlayerData.getIntInRadix(args, 1, 16), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3));
        break;
      case 63:
        startWipe(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), (byte)PlayerData.getInt(args, 3), (byte)PlayerData.getInt(args, 4));
        break;
      case 64:
        startFadeOut(PlayerData.getInt(args, 0));
        break;
      case 65:
        showDialogue(PlayerData.getString(args, 0), (byte)PlayerData.getInt(args, 1), (byte)PlayerData.getInt(args, 2), PlayerData.getBool(args, 3), PlayerData.getBool(args, 4));
        break;
      case 66:
        // Opcodes 66, 67, 89, 90, 91 and 111 are queries that write their answer into "lastvalue"
        // instead of returning it, and scripts read the result from there.
        PlayerData.setVar("lastvalue", countEquip(PlayerData.getInt(args, 0)));
        break;
      case 67:
        PlayerData.setVar("lastvalue", getItemCount(PlayerData.getInt(args, 0)));
        break;
      case 68:
        addHeroToParty(PlayerData.getInt(args, 0));
        break;
      case 69:
        removeHeroFromParty(PlayerData.getInt(args, 0));
        break;
      case 70:
        giveSilver(PlayerData.getInt(args, 0), PlayerData.getBool(args, 1));
        break;
      case 71:
        giveEquip(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 72:
        giveItem(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 73:
        giveSkill(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 74:
        equipSkill(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 75:
        addLevel(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2), PlayerData.getBool(args, 3));
        break;
      case 76:
        addExperience(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 77:
        setFlying(PlayerData.getBool(args, 0));
        break;
      case 78:
        healAll();
        break;
      case 79:
        beginBattleWithEntries(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3), PlayerData.getString(args, 4), PlayerData.getBool(args, 5), PlayerData.getInt(args, 6));
        break;
      case 80:
        setActorCount(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1));
        break;
      case 81:
        addEncounterEntry(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2));
        break;
      case 82:
        fillCellScripts(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3), PlayerData.getString(args, 4));
        break;
      case 83:
        this.OK = PlayerData.getBool(args, 0);
        break;
      case 84:
        openTaskDialog(PlayerData.getInt(args, 0), PlayerData.getBool(args, 1));
        break;
      case 85:
        updateTask(PlayerData.getInt(args, 0), PlayerData.getBool(args, 1));
        break;
      case 86:
        markTaskStarted(PlayerData.getInt(args, 0));
        break;
      case 87:
        completeTask(PlayerData.getInt(args, 0), PlayerData.getBool(args, 1));
        break;
      case 88:
        removeTaskById(PlayerData.getInt(args, 0));
        break;
      case 89:
        PlayerData.setVar("lastvalue", getTaskState(PlayerData.getInt(args, 0)));
        break;
      case 90:
        PlayerData.setVar("lastvalue", camp.gold);
        break;
      case 91:
        PlayerData.setVar("lastvalue", getHeroLevel(PlayerData.getInt(args, 0)));
        break;
      case 92:
        showTip(PlayerData.getString(args, 0), (byte)PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), (byte)PlayerData.getInt(args, 3));
        break;
      case 93:
        setTipFill(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1));
        break;
      case 94:
        clearTip();
        break;
      case 95:
        setNotice(PlayerData.getString(args, 0));
        break;
      case 96:
        loadSlideImage(PlayerData.getString(args, 0), PlayerData.getInt(args, 1), parseDirection(PlayerData.getString(args, 2)));
        break;
      case 97:
        setCell(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 98:
        setTriggerScript(PlayerData.getString(args, 0));
        break;
      case 99:
        resetRole(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1));
        break;
      // Opcodes 100, 102, 104, 106 and 107 are accepted and do nothing, so they never reach the
      // default throw.
      case 100:
      case 102:
      case 104:
      case 106:
      case 107:
        break;
      case 101:
        Effects.setMode((byte)PlayerData.getInt(args, 0));
        break;
      case 103:
        copyActorPosition(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), parseDirection(PlayerData.getString(args, 2)));
        break;
      case 105:
        this.player.setActive(PlayerData.getBool(args, 0));
        break;
      case 108:
        stopScript();
        releaseResources();
        loadImages();
        break;
      case 109:
        openShop((byte)PlayerData.getInt(args, 0));
        break;
      case 110:
        clearSelection();
        break;
      case 111:
        // Encodes autoBattleOn as 1 when it is on and 0 when it is off.
        if (autoBattleOn)
          PlayerData.setVar("lastvalue", 1);
        else
          PlayerData.setVar("lastvalue", 0);
        break;
      case 112:
        this.needRefresh = PlayerData.getBool(args, 0);
        break;
      case 113:
        fillCells(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3), PlayerData.getBool(args, 4));
        break;
      case 114:
        this.needScroll = PlayerData.getBool(args, 0);
        break;
      case 115:
        enterSideScript(PlayerData.getString(args, 0));
        break;
      case 116:
        leaveSideScript();
        break;
      case 117:
      {
        // Argument 0 is the count and the values follow from index 1. A count of 3 reads indexes 1
        // to 3 into a new array, while a count of 0 or less leaves idsAboveTint null.
        this.idsAboveTint = null;
        int count = PlayerData.getInt(args, 0);
        if (count > 0) {
          this.idsAboveTint = new int[count];
          for (int i = 0; i < count; i++)
            this.idsAboveTint[i] = PlayerData.getInt(args, i + 1);
        }
        break;
      }
      case 118:
        setFilter(PlayerData.getIntInRadix(args, 0, 16), PlayerData.getInt(args, 1));
        break;
      case 119:
        playMusicTrack(PlayerData.getString(args, 0));
        break;
      case 120:
        openPanelMode((byte)PlayerData.getInt(args, 0));
        break;
      case 121:
        showEquipGain(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2));
        break;
      case 122:
        setSlotMainItem(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1));
        break;
      case 123:
        setRealmUnlocked(PlayerData.getBool(args, 0));
        break;
      case 124:
        setDifficulty((byte)PlayerData.getInt(args, 0));
        break;
      case 125:
        setHeroName(PlayerData.getInt(args, 0), PlayerData.getString(args, 1));
        break;
      case 126:
        addGold(PlayerData.getInt(args, 0));
        break;
      case 127:
        applyStatBonus(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getBool(args, 2));
        break;
      case 128:
        setSlotItem(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2));
        break;
      case 129:
        killActor(PlayerData.getInt(args, 0), PlayerData.getBool(args, 1));
        break;
      case 130:
        startFlash(PlayerData.getIntInRadix(args, 0, 16), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3));
        break;
      case 131:
        resetHeroes(PlayerData.getBool(args, 0));
        break;
      case 132:
        addDialogue(PlayerData.getString(args, 0), PlayerData.getString(args, 1));
        break;
      case 133:
        startShine(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1));
        break;
      case 134:
        setPartyPositions(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), parseDirection(PlayerData.getString(args, 2)));
        break;
      case 135:
        addTeamMember(PlayerData.getInt(args, 0));
        break;
      case 136:
        setTextLayout(PlayerData.getString(args, 0), PlayerData.getInt(args, 1), PlayerData.getInt(args, 2), PlayerData.getInt(args, 3), PlayerData.getInt(args, 4), PlayerData.getInt(args, 5), PlayerData.getInt(args, 6));
        break;
      case 137:
        setPageParams(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1), PlayerData.getIntInRadix(args, 2, 16), PlayerData.getIntInRadix(args, 3, 16), PlayerData.getBool(args, 4), PlayerData.getBool(args, 5));
        break;
      case 138:
        loadStage(PlayerData.getInt(args, 0));
        break;
      case 139:
        // This case reads argument index 1, not index 0, as the amount for updateTeam.
        updateTeam(PlayerData.getInt(args, 1));
        break;
      case 140:
        notifyEffects(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1));
        break;
      case 141:
        refreshHero(PlayerData.getInt(args, 0));
        break;
      case 142:
        setHeroItem(PlayerData.getInt(args, 0), PlayerData.getInt(args, 1));
        break;
      default:
        throw new Exception(new StringBuffer().append("No Method..0x").append(Integer.toHexString(opcode)).toString());
      }
      return 0;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  // Hands a caught Throwable on unchecked: errors are thrown as they are, checked exceptions are
  // wrapped (CLDC has no cause constructor, so only the text is kept).
  static RuntimeException rethrow(Throwable t)
  {
    if (t instanceof Error)
      throw (Error)t;
    if (t instanceof RuntimeException)
      return (RuntimeException)t;
    return new RuntimeException(t.toString());
  }

  // Breaks text into lines of width / charW characters each; '\n' also ends a line.
  static String[] wrapText(String text, int width, int charW)
  {
    int perLine = Math.max(1, width / charW);
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c != '\n')
        line.append(c);
      if (c == '\n' || line.length() >= perLine) {
        lines.addElement(line.toString());
        line.setLength(0);
      }
    }
    if (line.length() > 0)
      lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Wraps the text and sizes the page according to the alignment. Alignments 0 and 1 wrap to the
   * width and count lines from height, 2 and 3 wrap to height and count lines from width,
   * and other values leave typedLines as it was. The line pitch rowHeight is 15 plus spacing, and
   * visibleLines is the number of whole pitches that fit, minus one when the extent is not an exact
   * multiple.
   */
  public void setTextLayout(String text, int align, int x, int y, int width, int height, int spacing) {
    this.alignment = (byte)align;
    int i = 0;
    switch (this.alignment) {
    case 0:
    case 1:
      int j = 17;
      this.rowHeight = 15 + spacing;
      this.typedLines = wrapText(text, width, j);
      // For example, spacing 3 gives a pitch of 18. A height of 100 leaves a remainder of 10, so
      // visibleLines is 100/18 - 1 = 4. A height of 90 divides exactly and gives 5.
      if (height % this.rowHeight != 0)
        this.visibleLines = (height / this.rowHeight - 1);
      else
        this.visibleLines = (height / this.rowHeight);
      break;
    case 2:
    case 3:
      int k = 17;
      this.rowHeight = 15 + spacing;
      this.typedLines = wrapText(text, height, k);
      if (width % this.rowHeight != 0)
        this.visibleLines = (width / this.rowHeight - 1);
      else
        this.visibleLines = (width / this.rowHeight);
      break;
    default:
      break;
    }

    this.charIndexes = new int[this.typedLines.length];

    // The page counters restart for every new layout, with charAlpha starting at 1 and the rest
    // at zero.
    this.charAlpha = 1;
    this.typingLine = 0;
    this.scrollOffset = 0;
    this.scrollTarget = 0;

    this.boxX = x;
    this.boxY = y;
    this.boxWidth = width;
    this.boxHeight = height;
    this.closeWhenDone = true;
    // A zero charFadeStep means setPageParams has not set it, or clearTypedText has reset it since, so
    // 30 is used.
    if (this.charFadeStep == 0)
      this.charFadeStep = 30;
    if (this.returnOnFinish) {
      // This check stops a second layout call from overwriting stateBeforeTyping with 22 itself, which would
      // lose the state to return to.
      if (gameState != 22) {
        this.stateBeforeTyping = gameState;
        gameState = 22;
      }
      pauseScript();
    }
  }

  /**
   * Stores page settings that the next setTextLayout call reads. It must run before setTextLayout
   * for returnOnFinish and charFadeStep to take effect.
   */
  public void setPageParams(int fadeStep, int holdFrames, int backColor, int textColor, boolean closeWhenDone, boolean returnOnFinish)
  {
    this.charFadeStep = fadeStep;
    this.holdFrames = holdFrames;
    this.closeWhenDone = closeWhenDone;
    this.returnOnFinish = returnOnFinish;
    this.backColor = backColor;
    this.textColor = textColor;
  }

  /**
   * Drops the wrapped lines and sets charFadeStep and holdFrames back to zero, so the next layout
   * starts from its defaults.
   */
  public void clearTypedText() {
    this.typedLines = null;
    this.charIndexes = null;
    this.charFadeStep = 0;
    this.holdFrames = 0;
  }

  /**
   * Builds a new EnemyUnit from spiritDefs[paramInt] and appends it to effects. The first member is
   * added without any check.
   */
  public void addTeamMember(int spiritId)
  {
    if (effects.isEmpty()) {
      effects.addElement(new EnemyUnit(spiritDefs[spiritId]));
    } else {
      // Add only when no existing member already has this id.
      int i = 1;
      // The loop visits every member without stopping early, and the result is the same either
      // way.
      for (int j = 0; j < effects.size(); j++) {
        if (((EnemyUnit)effects.elementAt(j)).spirit.id == spiritId) {
          i = 0;
        }
      }
      if (i != 0)
        effects.addElement(new EnemyUnit(spiritDefs[spiritId]));
    }
  }

  /**
   * Adds the amount to every member's exp. A member whose exp reaches expNeeded gains all the
   * levels counted by countLevelUps and is fully healed. An empty team returns at once.
   */
  public void updateTeam(int amount)
  {
    if (effects.isEmpty())
      return;
    for (int i = 0; i < effects.size(); i++) {
      EnemyUnit unit = (EnemyUnit)effects.elementAt(i);
      unit.addExp(amount);
      if (unit.canLevelUp()) {
        unit.addLevels(unit.countLevelUps());
        unit.fullHeal();
      }
    }
  }

/*
 * Canvas for a fixed 240x320 screen that paints whichever screen the shared gameState selects, and
 * keeps the per-tick logic for the overlays drawn on top of every screen. renderScene picks the
 * state-specific painter, then draws the tip banner, corner marker, dialog and typed text over it.
 * Each overlay pairs setters, an update method and a draw method that share fields. showTip and
 * setTipFill fill the banner fields for drawTip. typedLines, charIndexes and charAlpha drive the
 * typing effect: updateTyping advances it and drawTypedText draws it. setSlideImage,
 * advanceSlide, drawSlide and closeSlide run a picture screen that ends in state 5 with the script
 * resumed.
 */
	public int boxHeight;
	public int boxWidth;
	public int boxX;
	int lastX;
	int pressX;
	int pressY;
	int offsetX;
	int originX;
	int originY;
	int targetY;
	int stepCount;
	private Image panelTitleImage;
	/**
	 * Alpha from 1 to 255 of the fading character; updateTyping raises it by charFadeStep per call
	 * and resets it to 1 when it moves on to the next character.
	 */
	public int charAlpha;
	/**
	 * Scroll offset along the line axis; it eases one pixel per call toward scrollTarget so that
	 * older lines slide out of the box.
	 */
	public int scrollOffset;
	public int rowHeight;
	public int shineInterval;
	/**
	 * drawSlide uses slideTopMargin as the top margin of the picture area and slideScrollDelay as the
	 * number of ticks before scrolling starts.
	 */
	public static int slideTopMargin = 10;
	public static int slideScrollDelay = 10;
	/**
	 * After the state-specific painting, every state gets the same overlays in a fixed order, so
	 * the typed text always lands on top.
	 */
	public void renderScene(Graphics gl) {
		switch (gameState) {
		case 0:
			if (splashImage != null) {
				gl.setColor(splashColor);
				// The splash image is centred on the fixed screen; for example a 200x280 image is
				// drawn at (20, 20).
				gl.fillRect(0, 0, 240, 320);
				ErrorLogger.drawImage(gl, splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getHeight()) / 2, 0);
			}
			break;
		case 1:
			paintMusicPrompt(gl);
			break;
		case 2:
			paintTitle(gl);
			break;
		case 4:
			Dialog.fillBackground(gl, 0x00000000);
			Dialog.fillBackground(gl, 0x00000000);
			int tw = loadingFrameImage.getWidth();
			int th = loadingFrameImage.getHeight();
			int topX = 240 - tw;
			int topY = 320 - th;
			gl.drawImage(loadingFrameImage, topX, topY, 0);
			// reveal the overlay image in tenths according to loadingProgress
			gl.setClip(topX, topY, tw, th * this.loadingProgress / 10);
			gl.drawImage(loadingFillImage, topX, topY, 0);
			Dialog.applyClip(gl);
			// The script lines sit just above loadingFrameImage; with lineHeight 16 and two lines, ryy
			// ends at topY - 96, so the lines are drawn at topY - 96 and topY - 80.
			int ryy = topY + Dialog.bigFont.getHeight() - 70;
			gl.setColor(0xFFFFFF);
			ryy = ryy - 10 - Dialog.bigFont.getHeight() * this.loadingTipLines.length;
			for (int i = 0; i < loadingTipLines.length; i++) {
				Dialog.bigFont.drawString(gl, loadingTipLines[i], (240 - Dialog.bigFont.stringWidth(loadingTipLines[i])) >> 1, ryy + Dialog.bigFont.getHeight() * i,
						0xffffff, 0x0 , (byte)0);
			}
			break;
		case 5:
		case 25:
			paintScene(gl);
			break;
		case 6:
			paintScene(gl);
		break;
		case 7:
			paintPortraitDialogue(gl);
			break;
		case 8:
			// fromBattle decides whether the battle scene or the game scene lies behind the
			// character panel.
			if (characterPanel.fromBattle) {
				sceneManager.paint(gl);
			} else {
				paintScene(gl);
			}
			characterPanel.paintPanel(gl);
			break;
		case 9:
			// The text panel overlays whichever screen dialogReturnState records; any other value shows
			// the text panel alone.
			if (dialogReturnState == 5) {
				paintScene(gl);
			} else if (dialogReturnState == 8) {
				if (characterPanel.fromBattle) {
					sceneManager.paint(gl);
				} else {
					paintScene(gl);
				}
				characterPanel.paintPanel(gl);
			}else if (dialogReturnState == 20) {
				sceneManager.paint(gl);
			}
			paintTextPanel(gl);
			break;
		case 10:
			drawSlide(gl);
			break;
		case 11:
			paintScene(gl);
			break;
		case 12:
			drawTaskOffer(gl);
			break;
		case 13:
			paintScene(gl);
			drawChoiceMenu(gl);
			break;
		case 14:
			if (coverImage != null) {
				ErrorLogger.drawImage(gl, this.coverImage, 0, 0, 0);
				ErrorLogger.fillAlphaRect(gl, 0x88000000, 0, 0, 240, 320);
			}
			if (slotMenu != null) {
				Dialog.applyClip(gl);
				int sactionWidth = slotMenu.getWidth();
				int sactionHeight = slotMenu.getHeight();
				int cbX = (240 - sactionWidth) >> 1;
				int cbY = (320 - sactionHeight) >> 1;
				// The menu is centred, and its frame extends 20 pixels beyond it at each side and
				// 10 above and below.
				drawFramedPanel(gl, cbX - 20, cbY - 10, sactionWidth + 40, sactionHeight + 20, true);
				Dialog.applyClip(gl);
				drawCommandMenu(gl, slotMenu, cbX, cbY, (byte) 0);
			}
			break;
		case 15:
			if (coverImage != null) {
				ErrorLogger.drawImage(gl, this.coverImage, 0, 0, 0);
				ErrorLogger.fillAlphaRect(gl, 0x88000000, 0, 0, 240, 320);
			}
			// The count dialog is centred vertically for one line of bigFont plus 20 pixels of
			// padding.
			drawVolumeDialog(gl, 1, (320 - (Dialog.bigFont.getHeight() + 20)) >> 1);
		break;
		case 16:
		case 17:
			if (coverImage != null) {
				ErrorLogger.drawImage(gl, this.coverImage, 0, 0, 0);
				ErrorLogger.fillAlphaRect(gl, 0x88000000, 0, 0, 240, 320);
			}
			drawFramedPanel(gl, 0, 0, 240, 320, true);
			if (textPage != null) {
				textPage.draw(gl, 10, 10);
			}
			Dialog.applyClip(gl);
			String ss = "返回";
			Dialog.bigFont.drawString(gl, ss, 230 - Dialog.bigFont.stringWidth(ss), 310 - Dialog.bigFont.getHeight(), 0xFFFFFF, -1, (byte)0);
			break;
		case 19:
			Dialog.applyClip(gl);
			Dialog.fillBackground(gl, 0x000000);
			gl.setColor(0xffffff);
			String exit[] = {
					"是否退出？"
			};
			float cbTemp = 320 - Dialog.bigFont.getHeight() * exit.length;
			cbTemp /= 2;
			int mY = (int) cbTemp;
			for (int j = 0; j < exit.length; j++) {
				Dialog.smallFont.drawString(gl, exit[j], 240 - Dialog.smallFont.stringWidth(exit[j]) >> 1, mY + Dialog.smallFont.getHeight() * j, ErrorLogger.labelColor);
			}
			// Dialog.isReady() swaps the two labels between the bottom-left and bottom-right
			// corners.
			if (Dialog.isReady()) {
				Dialog.smallFont.drawString(gl, "否", 5, 320 - Dialog.smallFont.getHeight() - 5, ErrorLogger.labelColor);
				String nn = "是";
				Dialog.smallFont.drawString(gl, nn, 240 - Dialog.smallFont.stringWidth(nn) - 5, 320 - Dialog.smallFont.getHeight() - 5, ErrorLogger.labelColor);
			} else {
				Dialog.smallFont.drawString(gl, "是", 5, 320 - Dialog.smallFont.getHeight() - 5, ErrorLogger.labelColor);
				String nn = "否";
				Dialog.smallFont.drawString(gl, nn, 240 - Dialog.smallFont.stringWidth(nn) - 5, 320 - Dialog.smallFont.getHeight() - 5, ErrorLogger.labelColor);
			}
			break;
		case 20:
	   		 sceneManager.paint(gl);
				break;
		case 21:
			drawTitleScreen(gl);
		break;
		case 22:
			paintScene(gl);
			break;
		case 30:
			drawMainMenu(gl);
			break;
		case 32:
			paintScene(gl);
			drawChoiceMenu(gl);
			break;
		case 33:
			paintExitPromoPage(gl);
			break;
		case 35:
			paintPromoPage(gl);
			break;
		case 37:
			drawGainPanel(gl);
		break;
		default:
			break;
		}
		drawTip(gl);
		drawCornerImage(gl);
		paintTicker(gl);
		drawTypedText(gl);
	}

	// Draws typedLines character by character; the character currently appearing fades in with charAlpha.
	public void drawTypedText(Graphics gl) {
		Dialog.applyClip(gl);
		if (typedLines == null) {
			return;
		}
		gl.setClip(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4);
		int padding = 19;
		// The fading character puts charAlpha in the alpha byte of both colours; for example
		// charAlpha 128 with textColor 0xffffff gives 0x80ffffff.
		int bg = (charAlpha << 24) | backColor;
		int fg = (charAlpha << 24) | textColor;
		for (int i = 0; i < typedLines.length; i++) {
			for (int j = 0; j < typedLines[i].length(); j++) {
				// Characters advance a fixed 15 pixels along the line axis, and lines are
				// rowHeight apart plus the scroll offset.
				if (typingLine >= i) {
					if (charIndexes[i] == j) {
						switch (alignment) {
						case 0:
							Dialog.bigFont.drawString(gl, "" + typedLines[i].charAt(j), boxX + j * 15 , boxY + i * rowHeight + scrollOffset, bg,
									fg, (byte) 1);
							break;
						case 1:
							Dialog.bigFont.drawString(gl, "" + typedLines[i].charAt(j), boxX - j * 15 + (boxWidth + 4) - padding, boxY + i * rowHeight + scrollOffset, bg, fg, (byte)1);
							break;
						case 2:
							Dialog.bigFont.drawString(gl, "" + typedLines[i].charAt(j), boxX + i * rowHeight + scrollOffset, boxY + j * 15, bg, fg, (byte)1);
							break;
						case 3:
							Dialog.bigFont.drawString(gl, "" + typedLines[i].charAt(j), boxX + (boxWidth + 4) - padding - i * rowHeight + scrollOffset, boxY + j * 15 , bg, fg, (byte)1);
							break;
						}
					} else if (charIndexes[i] > j) {
						switch (alignment) {
						case 0:
							Dialog.bigFont.drawString(gl, "" + typedLines[i].charAt(j), boxX + j * 15 , boxY + i * rowHeight + scrollOffset, backColor,
									textColor, (byte) 1);
							break;
						case 1:
							Dialog.bigFont.drawString(gl, "" + typedLines[i].charAt(j), boxX - j * 15 + (boxWidth + 4) - padding, boxY + i * rowHeight + scrollOffset, backColor, textColor, (byte)1);
							break;
						case 2:
							Dialog.bigFont.drawString(gl, "" + typedLines[i].charAt(j), boxX + i * rowHeight + scrollOffset, boxY + j * 15, backColor, textColor, (byte)1);
							break;
						case 3:
							Dialog.bigFont.drawString(gl, "" + typedLines[i].charAt(j), boxX + (boxWidth + 4) - padding - i * rowHeight + scrollOffset, boxY + j * 15, backColor, textColor, (byte)1);
							break;
						}
					}
				}
			}
		}
	}

	Image shineImage;

	public void drawShine(Graphics gl) {
		Dialog.applyClip(gl);
		// Draws only on ticks where shineTimer is a multiple of shineInterval, which makes the
		// frame blink; shineInterval must be non-zero or the modulo throws ArithmeticException.
		if (shineOn && (this.shineTimer % shineInterval == 0)) {
			int bw = shineImage.getWidth();
			int bh = shineImage.getHeight();
			// one corner image, transformed for each of the four screen corners
			ErrorLogger.drawRegion(gl, shineImage, 0, 0, bw, bh, 0, 0, 0);
			ErrorLogger.drawRegion(gl, shineImage, 0, 0, bw, bh, 2, 240 - bw, 0);
			ErrorLogger.drawRegion(gl, shineImage, 0, 0, bw, bh, 3, 240 - bw, 320 - bh);
			ErrorLogger.drawRegion(gl, shineImage, 0, 0, bw, bh, 1, 0, 320 - bh);
		}
	}

	private void drawGainPanel(Graphics gl) {
		// The panel is 176x208 and centred, so it sits at (32, 56); the upper frame is 116 pixels
		// tall from Y+16 and the lower frame takes the remaining 76.
		final int W = (176);
		final int H = (176+16+16);
		final int X = (240 - W) >> 1;
		final int Y = (320 - H) >> 1;
		Dialog.applyClip(gl);
		gl.setColor(0x2c57);
		gl.fillRect(X, Y, W, H);
		int w = 116;
		CharacterPanel.drawPanelFrame(gl, X + 1, Y + 16, W - 2, w);
		int by = Y + 16 + w;
		CharacterPanel.drawPanelFrame(gl, X + 1, by, W - 2, H - w-16 );
		int bw = (129);
		int bh = (227-132);
		// Three overlapping fills in the border colour followed by two slightly smaller fills in
		// the panel colour leave a box with clipped corners and a one-pixel outline.
		gl.setColor(0x14508F);
		gl.fillRect(X + 2 + (W - bw) / 2, Y + 16 + 10, bw - 4, bh );
		gl.fillRect(X + 1 + (W - bw) / 2, Y + 16 + 11, bw - 2, bh - 2);
		gl.fillRect(X + (W - bw) / 2, Y + 16 + 12, bw , bh - 4);

		gl.setColor(0x2c57);
		gl.fillRect(X + 2 + (W - bw) / 2, Y + 16 + 11, bw - 4, bh - 2);
		gl.fillRect(X + 1 +  (W - bw) / 2, Y + 16 + 12, bw - 2,bh - 4);
		if (shenqiAnimation != null) {
			shenqiAnimation.draw(gl, this.shenqiSequence, this.sequenceTick, X + W / 2 - 6, Y + 16 + (227-137) , false);
		}
		if (gainedText != null) {
			gainedText.draw(gl, X + 5,Y + 16 + w + 5 );
		}
		Dialog.applyClip(gl);
		// gainedQuality indexes CharacterPanel.FRAME_COLORS, so it must be a valid index into
		// that array.
		Dialog.bigFont.drawString(gl, gainedName, X + (W - Dialog.bigFont.stringWidth(gainedName)) / 2, Y + 16 +  15, CharacterPanel.FRAME_COLORS[gainedQuality], 0, (byte)1);
		ErrorLogger.drawImage(gl, this.panelTitleImage, X + (W - this.panelTitleImage.getWidth()) / 2, Y - 8, 0);
		biaoTitleSprite.draw(gl, 14, X + W / 2, Y + 5, false);
	}

	private void drawTitleScreen(Graphics gl) {
		Dialog.applyClip(gl);
		Dialog.fillBackground(gl, 0x0);
		int buY = 140;
		actionAnimation.draw(gl, 0, ErrorLogger.frameCounter, (240 - actionAnimation.width) / 2, buY, false);
		this.renderParticles(gl);
		renderParticlesAt(gl, 0, buY);
		Dialog.applyClip(gl);
		// actionImage is placed 15 pixels below the menu's top edge, and the corner image sits 5
		// pixels in from the bottom-right corner.
		ErrorLogger.drawImage(gl, actionImage, (240 - actionImage.getWidth()) / 2, buY + 15, 0);
		ErrorLogger.drawImage(gl, cornerImage, 240 - cornerImage.getWidth() - 5, 320 - cornerImage.getHeight() - 5, 0);
	}
	/**
	 * Called once per tick: every fifth tick one more queued message becomes visible, and each
	 * visible message ages by one. The head is removed, at most once per tick, when its age
	 * reaches 25. An empty queue resets both counters so the next batch starts fresh.
	 */
	public void updateMessages() {
		if (stackedMessages == null) {
			return;
		}
		if (stackedMessages.isEmpty()) {
			shownMessages = 0;
			messageTick = 0;
			return;
		}
		if (messageTick % 5 == 0) {
			if (shownMessages < stackedMessages.size()) {
				shownMessages++;
			}
		}
		if (shownMessages > 0) {
			// Only the head is checked; the ages are Integer objects, so they are replaced with
			// new ones instead of changed in place.
			if (((Integer) messageAges.elementAt(0)).intValue() >= 25) {
				stackedMessages.removeElementAt(0);
				messageAges.removeElementAt(0);
				shownMessages--;
			}
			for (int i = 0; i < shownMessages; i++) {
				int t = ((Integer) messageAges.elementAt(i)).intValue();
				messageAges.setElementAt(new Integer(t + 1), i);
			}
		}
		messageTick++;
	}

	// Advances the character-by-character text reveal and scrolls the text as lines fill up.
	public void updateTyping() {
		if (typedLines == null) {
			return;
		}
		// A line is left only once its character index reaches its length; the last line never
		// advances, and there the holdFrames countdown runs as soon as closeWhenDone is set.
		if (typingLine < typedLines.length - 1) {
			if (charIndexes[typingLine] >= typedLines[typingLine].length()) {
				typingLine++;
			}
		} else if (closeWhenDone) {
			if (--holdFrames <= 0) {
				clearTypedText();
				// With returnOnFinish the state saved in stateBeforeTyping is restored and the script
				// resumes; otherwise gameState stays as it is.
				if (returnOnFinish) {
					lastState = gameState;
					gameState = stateBeforeTyping;
					resumeScript();
				}
				return;
			}
		}
		// For example, charFadeStep 64 takes alpha from 1 to 65, 129, 193 and then 255 (clamped),
		// and the fifth call moves to the next character, so each character takes five calls.
		if (charAlpha < 255) {
			charAlpha += charFadeStep;
			if (charAlpha > 255) {
				charAlpha = 255;
			}
		} else {
			charIndexes[typingLine]++;
			charAlpha = 1;
		}
		switch (alignment) {
		case 0:
		case 1:
			if (typingLine >= visibleLines) {
				scrollTarget = (typingLine - visibleLines) * rowHeight;
			}
			if (scrollOffset > -scrollTarget) {
				scrollOffset -= 1;
			}
			break;
		case 2:
			if (typingLine >= visibleLines) {
				scrollTarget = (typingLine - visibleLines) * rowHeight;
			}
			if (scrollOffset > -scrollTarget) {
				scrollOffset -= 1;
			}
			break;
		case 3:
			if (typingLine >= visibleLines) {
				scrollTarget = (typingLine - visibleLines) * rowHeight;
			}
			if (scrollOffset < scrollTarget) {
				scrollOffset += 1;
			}
			break;
		default:
			break;
		}
	}

	public void paintMessages(Graphics gl) {
		if (stackedMessages == null) {
			return;
		}
		if (stackedMessages.isEmpty()) {
			return;
		}
		Dialog.applyClip(gl);
		int X = 3;
		// Visible messages are stacked upward so that the newest ends just above y 270; with
		// lineHeight 16 and three visible, they are drawn at 222, 238 and 254.
		int Y = 270 - Dialog.bigFont.getHeight() * shownMessages;
		for (int i = 0; i < shownMessages; i++) {
			Dialog.bigFont.drawString(gl, (String) stackedMessages.elementAt(i), X, Y + Dialog.bigFont.getHeight() * i, 0xffff00, 0, (byte)1);
		}
	}

	public void showTip(String text, byte align, int maxLines, byte tipKey) {
		// A maxLines of 0 falls back to two lines; the text wraps at 220 pixels to fit between the
		// 10-pixel margins drawTip uses.
		if (maxLines == 0) {
			maxLines = 2;
		}
		bannerText = new TextBlock(text, 220, Dialog.bigFont, defaultStyle, align);
		bannerText.layout(bannerHeight, Dialog.bigFont.getHeight(), maxLines);
		bannerText.setAlign(tipKey);
		bannerText.setMaxLines(maxLines);
	}

	// alpha is a percentage; anything outside 1..99 means fully opaque
	public void setTipFill(int color, int alpha) {
		if (color < 0) {
			tipFillOn = false;
			return;
		}
		tipFillOn = true;
		// For example, alpha 50 becomes 50 * 255 / 100 = 127; a negative colour only turns the
		// backing fill off and leaves the stored colour unchanged.
		if (alpha > 0 && alpha < 100) {
			alpha = alpha * 255 / 100;
		} else {
			alpha = 255;
		}
		bannerColor = color;
		bannerAlpha = alpha;
	}

	public void clearTip() {
		bannerText = null;
		tipFillOn = false;
	}

	public void updateTip() {
		if (bannerText != null) {
			bannerText.update();
		}
	}

	public void drawTip(Graphics gl) {
		if (bannerText != null) {
			Dialog.applyClip(gl);
			// The backing band appears only after setTipFill has enabled it; the banner text is drawn
			// either way.
			if (tipFillOn) {
				ErrorLogger.fillAlphaRect(gl, (bannerAlpha << 24) | bannerColor, 0, 320 - bannerHeight - bannerPadding * 2, 240, bannerHeight + bannerPadding * 2);
			}
			bannerText.draw(gl, 10, 320 - bannerHeight - bannerPadding);
		}
	}

	public void setNotice(String text) {
		noticeScript = text;
	}

	public void drawCornerImage(Graphics gl) {
		if (noticeScript != null) {
			ErrorLogger.drawImage(gl, cornerImage, 240 - cornerImage.getWidth() - 5, 320 - cornerImage.getHeight() - 5, 0);
		}
	}

	/**
	 * The corner image is the only sign of a pending notice; on key 10 the running script is
	 * replaced by the notice text, and then the tip and the notice are cleared.
	 */
	public void confirmNotice() {
		if (noticeScript != null && Dialog.consumeKey(10, true)) {
			stopScript();
			setScript(noticeScript);
			clearTip();
			setNotice(null);
		}
	}

	public void setSlideImage(Image image, int range, byte direction) {
		slideImage = image;
		scrollSpeed = range;
		slideDirection = direction;
		this.pictureTimer = 0;
		// Switching to state 10 here is what makes renderScene call drawSlide; the timer restarts
		// so each picture fades in again from zero.
		gameState = 10;
	}

	public void loadSlideImage(String name, int range, byte direction) {
		setSlideImage(ErrorLogger.loadImage(imageDir + name + imageExtension), range, direction);
		// The script stays paused while the picture shows; closeSlide resumes it and returns to
		// state 5.
		pauseScript();
	}

	public void advanceSlide() {
		if (slideImage != null) {
			pictureTimer++;
		}
	}

	public void closeSlide() {
		if (Dialog.consumeKey(10, true)) {
			slideImage = null;
			clearTip();
			lastState = gameState;
			gameState = 5;
			resumeScript();
		}
	}

	// slideDirection selects the scroll direction: 0/1 vertical, 2/3 horizontal.
	public void drawSlide(Graphics gl) {
		if (slideImage == null) {
			return;
		}
		Dialog.applyClip(gl);
		Dialog.fillBackground(gl, 0);
		int totalHeight = bannerHeight + bannerPadding * 2;
		int dist = 0;
		// Scrolling starts slideScrollDelay ticks after display at scrollSpeed pixels per tick; for
		// example slideScrollDelay 10, scrollSpeed 2 and pictureTimer 25 give a dist of 30.
		if (pictureTimer > slideScrollDelay) {
			dist = (pictureTimer - slideScrollDelay) * scrollSpeed;
		}
		int dx = 0;
		int dy = 0;
		if (slideDirection == 0 || slideDirection == 1) {
			dx = (240 - slideImage.getWidth()) >> 1;
			// A picture that fits between the top margin and the banner is centred there. A taller
			// one scrolls: direction 0 starts at the margin and rises until its bottom meets the
			// banner, and direction 1 starts bottom-aligned and moves down until its top reaches
			// the margin.
			if (slideImage.getHeight() <= 320 - totalHeight - slideTopMargin) {
				dy = slideTopMargin + ((320 - totalHeight - slideTopMargin - slideImage.getHeight()) >> 1);
			} else if (slideDirection == 0) {
				dy = slideTopMargin - dist;
				if (dy < (320 - totalHeight - slideImage.getHeight())) {
					dy = 320 - totalHeight - slideImage.getHeight();
				}
			} else if (slideDirection == 1) {
				dy = 320 - totalHeight - slideImage.getHeight() + dist;
				if (dy > slideTopMargin) {
					dy = slideTopMargin;
				}
			}
		} else if (slideDirection == 2 || slideDirection == 3) {
			dy = (320 - totalHeight - slideImage.getHeight()) >> 1;
			// Wide pictures pan the same way: direction 2 starts at x 0 and moves left until its
			// right edge meets the screen edge, and direction 3 starts right-aligned and moves
			// right to x 0.
			if (slideImage.getWidth() <= 240) {
				dx = (240 - slideImage.getWidth()) >> 1;
			} else if (slideDirection == 2) {
				dx = (-dist);
				if (dx < (240 - slideImage.getWidth())) {
					dx = 240 - slideImage.getWidth();
				}
			} else if (slideDirection == 3) {
				dx = (240 - slideImage.getWidth()) + dist;
				if (dx > 0) {
					dx = 0;
				}
			}
		}
		// Clips the picture to the area between the top margin and the banner; with the defaults
		// that is y 10 to 200.
		gl.setClip(0, slideTopMargin, 240, 320 - slideTopMargin - totalHeight);
		// Fades in at two alpha steps per tick, so the picture is drawn opaque from tick 128 on.
		int alpha = pictureTimer * 2;
		if (alpha < 255) {
			ErrorLogger.drawImageAlpha(gl, slideImage, dx, dy, 0, alpha);
		} else {
			ErrorLogger.drawImage(gl, slideImage, dx, dy, 0);
		}
		Dialog.applyClip(gl);
		ErrorLogger.drawImage(gl, cornerImage, 240 - cornerImage.getWidth() - 5, 320 - cornerImage.getHeight() - 5, 0);
	}

	public void drawTaskOffer(Graphics gl) {
		paintScene(gl);
		if (taskOfferText != null) {
			int panelWidth = taskOfferText.getWidth();
			int panelHeight = taskOfferText.getHeight();
			int dx = (240 - panelWidth) >> 1;
			// taskOfferMenu is read here before its null check, so it must be set whenever
			// taskOfferText is; the panel and the menu are centred together vertically.
			int dy = (320 - panelHeight - taskOfferMenu.getHeight()) / 2;
			drawFramedPanel(gl, dx - 10, dy - 10, panelWidth + 20, panelHeight + 20, true);
			Dialog.applyClip(gl);
			taskOfferText.draw(gl, dx, dy);
			if (taskOfferMenu != null) {
				Dialog.applyClip(gl);
				int cbWidth = taskOfferMenu.getWidth();
				int cbHeight = taskOfferMenu.getHeight();
				int cbX = (240 - cbWidth) >> 1;
				// The menu sits 25 pixels below the bottom of the info panel.
				int cbY = dy + panelHeight + 25;
				drawFramedPanel(gl, cbX - 20, cbY - 10, cbWidth + 40, cbHeight + 20, true);
				drawCommandMenu(gl, taskOfferMenu, cbX, cbY, (byte) 0);
			}
		}
	}

	public void drawChoiceMenu(Graphics gl) {
		// Without choicePrompt the choice menu falls back to y 80; with it, choiceMenu must be set,
		// because its height is read to centre the pair.
		int cbY = 80;
		if (choicePrompt != null) {
			Dialog.applyClip(gl);
			int panelWidth = choicePrompt.getWidth();
			int panelHeight = choicePrompt.getHeight();
			int dx = (240 - panelWidth) >> 1;
			int dy = (320 - panelHeight - choiceMenu.getHeight()) / 2;
			cbY = dy + panelHeight + 25;
			drawFramedPanel(gl, dx - 10, dy - 10, panelWidth + 20, panelHeight + 20, true);
			Dialog.applyClip(gl);
			choicePrompt.draw(gl, dx, dy);
		}
		if (choiceMenu != null) {
			Dialog.applyClip(gl);
			int cbWidth = choiceMenu.getWidth();
			int cbHeight = choiceMenu.getHeight();
			int cbX = (240 - cbWidth) >> 1;
			drawFramedPanel(gl, cbX - 20, cbY - 10, cbWidth + 40, cbHeight + 20, true);
			drawCommandMenu(gl, choiceMenu, cbX, cbY, (byte) 0);
		}
		if (choiceCancelable) {

		}
	}

/*
 * Loads the game's data tables from bundled binary resources into static arrays that every
 * instance shares. Each loader opens a class-path resource and reads a leading int record count.
 * It allocates the matching table, then reads each record field by field in a fixed order that
 * must mirror the resource layout byte for byte. Packed text fields are split on ';' and some are
 * decoded further through parseByteArray or parseShortGrid. Every exception goes to ErrorLogger
 * and the void loader returns normally, so a failed load shows only in the state of its table.
 */
/**
 * The tables are static, so loading a table again replaces the array for every reader and drops
 * the records read earlier from any path.
 */

   /**
    * Each item record is a short id, two UTF strings, a tag string and two single bytes.
    * DataInputStream reads big-endian values and readUTF expects a two-byte length prefix, so the
    * resource must be written with the matching DataOutputStream calls in this exact order.
    */
   public void loadNpcKindTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         // A zero count yields an empty table. A negative count makes the allocation throw before
         // the assignment, so the old table survives.
         int count = s.readInt();
         npcKinds = new ItemData[count];

         for(int e = 0; e < count; ++e) {
            npcKinds[e] = new ItemData();
            npcKinds[e].id = s.readShort();
            npcKinds[e].name = s.readUTF();
            npcKinds[e].animationName = s.readUTF();
            // Tags are one string split on ';', so "a;b" gives two tags.
            npcKinds[e].imageNames = StringUtil.split(s.readUTF(), ';');
            npcKinds[e].kind = s.readByte();
            npcKinds[e].slot = s.readByte();
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         // The two closes sit in separate try blocks, so a failure closing one does not stop the
         // other. Closing the DataInputStream already closes its wrapped stream, so the second
         // close is a repeat.
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * Each equipment record holds a short id, name, description and tags. Then come an int price,
    * shorts and bytes for the combat fields and eight bonus bytes. After those are an element
    * string, a tier byte and a sellable byte. One field read out of order shifts every later field
    * and record.
    */
   public void loadEnemyTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         enemyDefs = new EquipData[count];

         for(int i = 0; i < count; ++i) {
            enemyDefs[i] = new EquipData();
            enemyDefs[i].id = s.readShort();
            enemyDefs[i].name = s.readUTF();
            enemyDefs[i].animationName = s.readUTF();
            enemyDefs[i].imageNames = StringUtil.split(s.readUTF(), ';');
            enemyDefs[i].hp = s.readInt();
            enemyDefs[i].attack = s.readShort();
            enemyDefs[i].defense = s.readShort();
            enemyDefs[i].agility = s.readShort();
            enemyDefs[i].level = s.readByte();
            enemyDefs[i].magic = s.readShort();
            enemyDefs[i].speed = s.readByte();
            enemyDefs[i].element = s.readByte();
            enemyDefs[i].bonusA = s.readByte();
            enemyDefs[i].bonusB = s.readByte();
            enemyDefs[i].bonusC = s.readByte();
            enemyDefs[i].bonusD = s.readByte();
            enemyDefs[i].bonusE = s.readByte();
            enemyDefs[i].bonusF = s.readByte();
            enemyDefs[i].bonusG = s.readByte();
            enemyDefs[i].bonusH = s.readByte();
            // Element entries are separated by ';' and each entry is "header|payload".
            // parseByteArray of the header gives the id at index 0 and the value at index 1. The
            // payload becomes one row of interleaved stat bytes.
            String aiText = s.readUTF();
            String[] rules = StringUtil.split(aiText, ';');
            enemyDefs[i].hpThresholds = new byte[rules.length];
            enemyDefs[i].chances = new byte[rules.length];
            byte[][] payloads = new byte[rules.length][];

            int k;
            for(k = 0; k < rules.length; ++k) {
               // Every entry must contain '|', because by[1] is read unconditionally. An entry
               // without it throws and ends the whole load.
               String[] parts = StringUtil.split(rules[k], '|');
               enemyDefs[i].hpThresholds[k] = this.parseByteArray(parts[0])[0];
               enemyDefs[i].chances[k] = this.parseByteArray(parts[0])[1];
               payloads[k] = this.parseByteArray(parts[1]);
            }

            // The row width comes from the first entry only. Every row of stats1 and stats2 gets
            // half of as1[0]'s length, so all payloads are read as if they had that length. With a
            // 5-byte payload, half is 2 and the fifth byte is never copied.
            int half = payloads[0].length / 2;
            enemyDefs[i].skillIds = new byte[rules.length][half];
            enemyDefs[i].skillWeights = new byte[rules.length][half];

            // interleaved pairs: even bytes go to stats1, odd bytes to stats2
            for(k = 0; k < enemyDefs[i].skillIds.length; ++k) {
               // For a payload {10,20,30,40}, stats1[k] becomes {10,30} and stats2[k] becomes
               // {20,40}.
               for(int o = 0; o < enemyDefs[i].skillIds[k].length; ++o) {
                  enemyDefs[i].skillIds[k][o] = payloads[k][o * 2];
                  enemyDefs[i].skillWeights[k][o] = payloads[k][o * 2 + 1];
               }
            }

            enemyDefs[i].tier = s.readByte();
            // Any nonzero byte counts as true, not just 1.
            if (s.readByte() == 0) {
               enemyDefs[i].sellable = false;
            } else {
               enemyDefs[i].sellable = true;
            }
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills skillDefs. Each record holds a short id,
    * name, description and tags. Then come bytes and shorts in a fixed order: an int gold, four
    * more flag bytes and two boolean bytes. Last are two bytes, a short maxLevel, two bytes and
    * one unused string.
    */
   public void loadSkillTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         skillDefs = new BuffInfo[count];

         for(int i = 0; i < count; ++i) {
            skillDefs[i] = new BuffInfo();
            skillDefs[i].id = s.readShort();
            skillDefs[i].name = s.readUTF();
            skillDefs[i].animationName = s.readUTF();
            skillDefs[i].imageNames = StringUtil.split(s.readUTF(), ';');
            skillDefs[i].type = s.readByte();
            skillDefs[i].targetType = s.readByte();
            skillDefs[i].targetCount = s.readByte();
            skillDefs[i].baseGain = s.readShort();
            skillDefs[i].healBonus = s.readShort();
            skillDefs[i].qiCost = s.readShort();
            skillDefs[i].power = s.readShort();
            skillDefs[i].healPower = s.readByte();
            skillDefs[i].rageCost = s.readByte();
            skillDefs[i].chance = s.readByte();
            skillDefs[i].gainPercent = s.readByte();
            skillDefs[i].iconIndex = s.readByte();
            skillDefs[i].baseFrame = s.readByte();
            skillDefs[i].inflictsPoison = s.readByte();
            skillDefs[i].inflictsSleep = s.readByte();
            skillDefs[i].inflictsConfusion = s.readByte();
            skillDefs[i].upgradeCost = s.readInt();
            skillDefs[i].inflictsStun = s.readByte();
            skillDefs[i].inflictsTransform = s.readByte();
            skillDefs[i].flashType = s.readByte();
            skillDefs[i].mode = s.readByte();
            // For both boolean bytes, zero is false and any other value is true.
            if (s.readByte() == 0) {
               skillDefs[i].showIntro = false;
            } else {
               skillDefs[i].showIntro = true;
            }

            if (s.readByte() == 0) {
               skillDefs[i].usable = false;
            } else {
               skillDefs[i].usable = true;
            }

            skillDefs[i].steals = s.readByte();
            skillDefs[i].group = s.readByte();
            skillDefs[i].maxLevel = s.readShort();
            skillDefs[i].level = s.readByte();
            skillDefs[i].moneyCost = s.readByte();
            // The trailing string is read and thrown away. Skipping the read would start the next
            // record inside this string and misread everything after it.
            s.readUTF();
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills items with Buff records. After the id, name, kind and amount comes a
    * ';'-separated byte list. Then come paired short/byte amounts, more shorts and flag bytes, and
    * four boolean bytes, the last of them inverted. Each record ends with a text string.
    */
   public void loadItemTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         items = new Buff[count];

         for(int e = 0; e < count; ++e) {
            items[e] = new Buff();
            items[e].id = s.readShort();
            items[e].name = s.readUTF();
            items[e].kind = s.readByte();
            items[e].price = s.readShort();
            String categoryText = s.readUTF();
            // Each token goes through Byte.parseByte, so it must be a decimal in -128..127.
            // "1;2;3" gives {1,2,3}. A token such as "200" throws NumberFormatException, which is
            // logged and leaves the rest of the table null.
            String[] tokens = StringUtil.split(categoryText, ';');
            items[e].categories = new byte[tokens.length];

            for(int i = 0; i < tokens.length; ++i) {
               items[e].categories[i] = Byte.parseByte(tokens[i]);
            }

            items[e].hpRestore = s.readShort();
            items[e].hpRestorePercent = s.readByte();
            items[e].manaRestore = s.readShort();
            items[e].manaRestorePercent = s.readByte();
            items[e].rage = s.readShort();
            items[e].maxHpBonus = s.readShort();
            items[e].maxManaBonus = s.readShort();
            items[e].attackBonus = s.readByte();
            items[e].defenseBonus = s.readByte();
            items[e].dodgeBonus = s.readByte();
            items[e].critBonus = s.readByte();
            // For enabledA to enabledC, zero means false and any other value means true. This is
            // the opposite of enabledD below.
            if (s.readByte() == 0) {
               items[e].revives = false;
            } else {
               items[e].revives = true;
            }

            if (s.readByte() == 0) {
               items[e].battleOnly = false;
            } else {
               items[e].battleOnly = true;
            }

            if (s.readByte() == 0) {
               items[e].endsBattle = false;
            } else {
               items[e].endsBattle = true;
            }

            items[e].potentialCost = s.readShort();
            // stored inverted: a zero byte means true
            if (s.readByte() == 0) {
               items[e].keepsItem = true;
            } else {
               items[e].keepsItem = false;
            }

            items[e].quality = s.readByte();
            items[e].iconIndex = s.readByte();
            items[e].text = s.readUTF();
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills equipDefs with ItemTemplate records. Each record holds an id, name, two
    * kind bytes and an int price. Then come a ';'-separated byte list, one boolean byte, a short
    * and a byte, five shorts, ten flag bytes and a text string.
    */
   public void loadEquipTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         equipDefs = new ItemTemplate[count];

         for(int e = 0; e < count; ++e) {
            equipDefs[e] = new ItemTemplate();
            equipDefs[e].id = s.readShort();
            equipDefs[e].name = s.readUTF();
            equipDefs[e].kind = s.readByte();
            equipDefs[e].slot = s.readByte();
            equipDefs[e].price = s.readInt();
            String categoryText = s.readUTF();
            // The tokens follow the same Byte.parseByte rule as in loadItemTable, so one bad token
            // ends the load.
            String[] tokens = StringUtil.split(categoryText, ';');
            equipDefs[e].categories = new byte[tokens.length];

            for(int i = 0; i < tokens.length; ++i) {
               equipDefs[e].categories[i] = Byte.parseByte(tokens[i]);
            }

            // Any nonzero byte sets enabled.
            if (s.readByte() == 0) {
               equipDefs[e].enabled = false;
            } else {
               equipDefs[e].enabled = true;
            }

            equipDefs[e].level = s.readShort();
            equipDefs[e].quality = s.readByte();
            equipDefs[e].hpBonus = s.readShort();
            equipDefs[e].manaBonus = s.readShort();
            equipDefs[e].attackBonus = s.readShort();
            equipDefs[e].defenseBonus = s.readShort();
            equipDefs[e].magicBonus = s.readShort();
            equipDefs[e].agilityBonus = s.readByte();
            equipDefs[e].critBonus = s.readByte();
            equipDefs[e].dodgeBonus = s.readByte();
            equipDefs[e].resistBonus = s.readByte();
            equipDefs[e].luckBonus = s.readByte();
            equipDefs[e].magicResBonus = s.readByte();
            equipDefs[e].setId = s.readByte();
            equipDefs[e].iconId = s.readByte();
            equipDefs[e].flagI = s.readByte();
            equipDefs[e].flagJ = s.readByte();
            equipDefs[e].text = s.readUTF();
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills dropTables with ChapterInfo records. Each record is a short id, an int
    * value, a byte kind, a short amount and a byte, followed by two grid strings.
    */
   public void loadDropTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         dropTables = new ChapterInfo[count];

         for(int i = 0; i < count; ++i) {
            dropTables[i] = new ChapterInfo();
            dropTables[i].id = s.readShort();
            dropTables[i].minGold = s.readInt();
            dropTables[i].goldRange = s.readByte();
            dropTables[i].minExp = s.readShort();
            dropTables[i].expRange = s.readByte();
            // parseShortGrid returns a pair of short arrays. Index 0 and index 1 are stored as
            // separate fields, so each grid string supplies two arrays: gridA and gridB here,
            // gridC and gridD from the next string.
            short[][] gridPair = this.parseShortGrid(s.readUTF());
            dropTables[i].itemDropIds = gridPair[0];
            dropTables[i].itemDropChance = gridPair[1];
            short[][] gridPair2 = this.parseShortGrid(s.readUTF());
            dropTables[i].equipDropIds = gridPair2[0];
            dropTables[i].equipDropChance = gridPair2[1];
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills taskDefs. Each record is an id, name and description, then an enabled
    * byte (nonzero is true) and a kind byte. Next come a grid string, two shorts and two more grid
    * strings, each grid split into two short arrays as in loadDropTable. A text string ends the
    * record.
    */
   public void loadTaskTable(String path) {
      try {
         InputStream e = this.getClass().getResourceAsStream(path);
         DataInputStream s = new DataInputStream(e);
         int count = s.readInt();
         taskDefs = new Item2[count];

         for(int i = 0; i < count; ++i) {
            taskDefs[i] = new Item2();
            taskDefs[i].id = s.readShort();
            taskDefs[i].name = s.readUTF();
            taskDefs[i].description = s.readUTF();
            if (s.readByte() == 0) {
               taskDefs[i].isMaster = false;
            } else {
               taskDefs[i].isMaster = true;
            }

            taskDefs[i].kind = s.readByte();
            short[][] gridPair = this.parseShortGrid(s.readUTF());
            taskDefs[i].gridA = gridPair[0];
            taskDefs[i].gridB = gridPair[1];
            taskDefs[i].amountA = s.readShort();
            taskDefs[i].amountB = s.readShort();
            short[][] gridPair2 = this.parseShortGrid(s.readUTF());
            taskDefs[i].gridC = gridPair2[0];
            taskDefs[i].gridD = gridPair2[1];
            short[][] gridPair3 = this.parseShortGrid(s.readUTF());
            taskDefs[i].gridE = gridPair3[0];
            taskDefs[i].gridF = gridPair3[1];
            taskDefs[i].text = s.readUTF();
         }

         // Closing s already closes e, so closing e again repeats it.
         s.close();
         e.close();
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      }

   }

/*
 * Holds the game's shared lookup tables, party, entity and task lists on one canvas, plus the
 * methods that load, query and change them. Loaders read binary resources into static arrays, and
 * the find methods then search those arrays linearly by id, so a table must be loaded before
 * anything looks it up. Party changes move Hero objects between heroes, standbyHeroes and the
 * drawn entities list. Task entries live in npcList, kept ordered with master tasks first, and
 * their state goes from absent (-1) to 1 and then 2. Messages go out through addDialogue, whose
 * code is not part of this class.
 */

/**
 * Reads an int count and then, per record, the fields in exactly this order and width; the
 * resource layout must match byte for byte or every later field is misread. If any read fails, the
 * error is logged and the array keeps its allocated size, so entries after the failure stay null.
 */
public void loadXiuweiTable(final String res) {
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = this.getClass().getResourceAsStream(res);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			xiuweiDefs = new Role[size];

			for (int i = 0; i < size; i++) {
				xiuweiDefs[i] = new Role();

				xiuweiDefs[i].id = dis.readShort();
				xiuweiDefs[i].name = dis.readUTF();
				xiuweiDefs[i].hpBonus = dis.readShort();
				xiuweiDefs[i].manaBonus = dis.readShort();
				xiuweiDefs[i].attackBonus = dis.readShort();
				xiuweiDefs[i].defenseBonus = dis.readShort();
				xiuweiDefs[i].critBonus = dis.readByte();
				xiuweiDefs[i].dodgeBonus = dis.readByte();
				xiuweiDefs[i].potentialCost = dis.readShort();
				xiuweiDefs[i].description = dis.readUTF();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			// Closes the data stream first and then the raw stream, each in its own try block, so
			// a failure on one close does not skip the other.
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Same count-then-records layout as the other loaders. The tags string is split on ';' into an
	 * array, and the flag bytes follow in fixed A to O order.
	 */
	public void loadSpiritTable(final String res) {
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = this.getClass().getResourceAsStream(res);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			spiritDefs = new NpcSpec[size];
			for (int i = 0; i < size; i++) {
				spiritDefs[i] = new NpcSpec();
				spiritDefs[i].id = dis.readShort();
				spiritDefs[i].name = dis.readUTF();
				spiritDefs[i].animationName = dis.readUTF();
				spiritDefs[i].imageNames = StringUtil.split(dis.readUTF(), ';');
				spiritDefs[i].kind = dis.readByte();
				spiritDefs[i].type = dis.readByte();
				spiritDefs[i].hp = dis.readShort();
				spiritDefs[i].attack = dis.readShort();
				spiritDefs[i].defense = dis.readShort();
				spiritDefs[i].agility = dis.readShort();
				spiritDefs[i].element = dis.readByte();
				spiritDefs[i].magic = dis.readShort();
				spiritDefs[i].shenqiIndex = dis.readByte();
				spiritDefs[i].icon = dis.readByte();
				spiritDefs[i].critRate = dis.readByte();
				spiritDefs[i].dodgeRate = dis.readByte();
				spiritDefs[i].vitality = dis.readByte();
				spiritDefs[i].expBonus = dis.readByte();
				spiritDefs[i].baseAttack = dis.readByte();
				spiritDefs[i].baseDefense = dis.readByte();
				spiritDefs[i].baseAgility = dis.readByte();
				spiritDefs[i].hpGrowth = dis.readByte();
				spiritDefs[i].attackGrowth = dis.readByte();
				spiritDefs[i].agilityGrowth = dis.readByte();
				spiritDefs[i].vitalityGrowth = dis.readByte();
				spiritDefs[i].magicGrowth = dis.readByte();
				spiritDefs[i].baseAttackGrowth = dis.readByte();
				spiritDefs[i].baseDefenseGrowth = dis.readByte();
				spiritDefs[i].baseAgilityGrowth = dis.readByte();
				spiritDefs[i].learnedSkillId = dis.readByte();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

    /**
     * Fills shenqiDefs with a short id, two UTF strings, ';'-split tags, three bytes and a short
     * price per record; a read failure leaves trailing entries null.
     */
    public void loadShenqiTable(final String res) {
		InputStream is = null;
		DataInputStream dis = null;

		try {
			is = this.getClass().getResourceAsStream(res);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			shenqiDefs = new Equipment[size];
			for (int i = 0; i < size; i++) {
				shenqiDefs[i] = new Equipment();

				shenqiDefs[i].id = dis.readShort();
				shenqiDefs[i].name = dis.readUTF();
				shenqiDefs[i].animationName = dis.readUTF();
				shenqiDefs[i].imageNames = StringUtil.split(dis.readUTF(), ';');
				shenqiDefs[i].firstSkillId = dis.readByte();
				shenqiDefs[i].rank = dis.readByte();
				shenqiDefs[i].level = dis.readByte();
				shenqiDefs[i].price = dis.readShort();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}


    /**
     * Trigger records have no strings: a short id, two bytes for type and group, five shorts and
     * three bytes. findSetBonus later matches on the group and type bytes.
     */
    public void loadSetBonusTable(final String res) {
		InputStream is = null;
		DataInputStream dis = null;

		try {
			is = this.getClass().getResourceAsStream(res);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			setBonuses = new Attributes[size];
			for (int i = 0; i < size; i++) {
				setBonuses[i] = new Attributes();
				setBonuses[i].id = dis.readShort();
				setBonuses[i].count = dis.readByte();
				setBonuses[i].setId = dis.readByte();
				setBonuses[i].hp = dis.readShort();
				setBonuses[i].mp = dis.readShort();
				setBonuses[i].attack = dis.readShort();
				setBonuses[i].defense = dis.readShort();
				setBonuses[i].agility = dis.readShort();
				setBonuses[i].crit = dis.readByte();
				setBonuses[i].dodge = dis.readByte();
				setBonuses[i].magicRes = dis.readByte();

			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

    /**
     * Linear search that returns the first entry with a matching id, or null when none matches;
     * duplicate ids resolve to the earliest record. The other find methods below work the same way
     * over their own tables.
     */
    public static Item findHeroDef(int id) {
		for (int i = 0; i < heroDefs.length; i++)
			if (heroDefs[i].id == id)
				return heroDefs[i];
		return null;
	}

	public static ItemData findNpcKind(int kind) {
		for (int i = 0; i < npcKinds.length; i++)
			if (npcKinds[i].id == kind)
				return npcKinds[i];
		return null;
	}

	public static EquipData findEnemyDef(int id) {
		for (int i = 0; i < enemyDefs.length; i++)
			if (enemyDefs[i].id == id)
				return enemyDefs[i];
		return null;
	}

    public static BuffInfo findSkill(int id) {
		for (int i = 0; i < skillDefs.length; i++)
			if (skillDefs[i].id == id)
				return skillDefs[i];
		return null;
	}

	public static Buff findItem(int id) {
		for (int i = 0; i < items.length; i++)
			if (items[i].id == id)
				return items[i];
		return null;
	}

	public static ItemTemplate findEquip(int id) {
		for (int i = 0; i < equipDefs.length; i++)
			if (equipDefs[i].id == id)
				return equipDefs[i];
		return null;
	}

    public static ChapterInfo findDropTable(int id) {
		for (int i = 0; i < dropTables.length; i++)
			if (dropTables[i].id == id)
				return dropTables[i];
		return null;
	}

	public static Item2 findTaskDef(int id) {
		for (int i = 0; i < taskDefs.length; i++)
			if (taskDefs[i].id == id)
				return taskDefs[i];
		return null;
	}

	/**
	 * Only slot indexes 0 to 4 are accepted; anything else, or an unknown hero, returns without a
	 * change. An unknown itemId passes null to setEquipment.
	 */
	public void setSlotItem(int heroId, int slotIndex, int itemId) {
		if (slotIndex < 0 || slotIndex >= 5)
			return;
		Hero r = findPartyHero(heroId);
		if (r == null)
			return;
		r.equip(slotIndex, findEquip(itemId));
	}

	public void setSlotMainItem(int heroId, int itemId) {
		Hero r = findPartyHero(heroId);
		if (r == null)
			return;
		r.setEquipSlot(findEquip(itemId));
	}

    public void setHeroName(int heroId, String name) {
		Item r = findHeroDef(heroId);
		if (r != null) {
			r.name = name;
		}
	}

	/**
	 * A kind of -1 means the entry has no trigger group, so null is returned without searching.
	 * Otherwise it returns the first trigger whose group equals the entry's kind and whose type
	 * equals the requested type.
	 */
	public static Attributes findSetBonus(ItemEntry2 tr, int type) {
		if (tr.equip.setId != -1) {
			for (int i = 0; i < setBonuses.length; i++) {
				if (tr.equip.setId == setBonuses[i].setId
						&& type == setBonuses[i].count) {
					return setBonuses[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the template even when count is zero, and returns null without touching the camp
	 * when the id is unknown.
	 */
	public ItemTemplate addEquipCount(int id, int count) {
		ItemTemplate i = findEquip(id);
		if (i != null)
			camp.addEquip(i, count);

		return i;
	}

	/**
	 * Totals the camp's stock plus every party hero's equipped copies. For example, 3 in the camp
	 * and one equipped on each of two heroes gives 5.
	 */
	public int countEquip(int id) {
		ItemTemplate i = findEquip(id);
		if (i == null)
			return 0;
		int count = 0;

		count += camp.countEquip(i);
		for (int j = 0; j < heroes.size(); j++) {
			Hero r = (Hero) heroes.elementAt(j);

			count += r.countSetPieces(i);
		}
		return count;
	}

	public Buff addItemCount(int id, int count) {
		Buff b = findItem(id);
		if (b != null)
			camp.addItem(b, count);

		return b;
	}

	public int getItemCount(int id) {
		Buff b = findItem(id);
		if (b == null)
			return 0;
		return camp.countItem(b);
	}

	public void addCurrency(int count) {
		camp.addSilver(count);
	}

	public void removeCurrency(int count) {
		camp.removeSilver(count);
	}

	public ItemEntry findTaskEntry(int taskId) {
		Item2 task = findTaskDef(taskId);
		if (task == null)
			return null;

		return getOrCreateTask(task);
	}

    /**
     * Returns the existing entry when the task id is already listed, so repeated calls never
     * duplicate a task. A new master task goes to index 0. Any other task goes just after the last
     * master: with masters at 0 and 1, taskSign becomes 2 and the new entry is inserted there.
     */
    public ItemEntry getOrCreateTask(Item2 task) {
		ItemEntry t = null;

		for (int i = 0; i < npcList.size(); i++) {
			t = (ItemEntry) npcList.elementAt(i);
			if (t.task.id == task.id)
				return t;
		}

		t = new ItemEntry(task);

		int taskSign = 0;
		for (int i = 0; i < npcList.size(); i++) {
			if (((ItemEntry) npcList.elementAt(i)).task.isMaster) {
				taskSign = i + 1;
			}
		}
		System.err.println("bMaster:" + t.task.isMaster);
		System.err.println("taskSign:" + taskSign);
		if (t.task.isMaster) {
			npcList.insertElementAt(t, 0);
		} else {
			npcList.insertElementAt(t, taskSign);
		}
		return t;
	}

	/**
	 * Goes through findTaskEntry, so updating a task that is not yet listed also adds it. The
	 * message is shown only when an entry exists and showInfo is true.
	 */
	public void updateTask(int taskId, boolean showInfo) {
		ItemEntry t = findTaskEntry(taskId);
		if (showInfo && t != null) {
			showMessageFull("更新任务：" + t.task.name, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	public ItemEntry removeTaskById(int taskId) {
		Item2 task = findTaskDef(taskId);
		if (task == null)
			return null;
		return removeTask(task);
	}

	public ItemEntry removeTask(Item2 task) {
		for (int i = 0; i < npcList.size(); i++) {
			ItemEntry t = (ItemEntry) npcList.elementAt(i);
			if (t.task.id == task.id) {
				npcList.removeElementAt(i);
				return t;
			}
		}
		return null;
	}

	/**
	 * Uses findTaskEntryById, which never creates an entry, so starting a task that was never
	 * added returns null and changes nothing.
	 */
	public ItemEntry markTaskStarted(int taskId) {
		ItemEntry t = findTaskEntryById(taskId);
		if (t != null) {
			t.state = 1;
		}
		return t;
	}

	public ItemEntry markTaskDone(int taskId) {
		ItemEntry t = findTaskEntryById(taskId);
		if (t != null) {
			t.state = 2;
		}
		return t;
	}

	/**
	 * Marks the task state 2 before showing the message, so the state changes even when showInfo
	 * is false.
	 */
	public void completeTask(int taskId, boolean showInfo) {
		ItemEntry t = markTaskDone(taskId);
		if (showInfo && t != null) {
			showMessageFull("完成任务：" + t.task.name, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	public ItemEntry findTaskEntryById(int taskId) {
		ItemEntry t = null;

		for (int i = 0; i < npcList.size(); i++) {
			t = (ItemEntry) npcList.elementAt(i);
			if (t.task.id == taskId)
				return t;
		}
		return null;
	}

	/**
	 * Returns -1 for a task that is not listed; otherwise returns the stored state, which the
	 * methods above set to 1 (started) or 2 (done).
	 */
	public byte getTaskState(int taskId) {
		ItemEntry t = findTaskEntryById(taskId);
		if (t == null)
			return -1;
		return t.state;
	}

	public void clearLists() {
		visibleEntities.removeAllElements();
		entities.removeAllElements();
	}

    public void addEntity(Effect entity) {
		entities.addElement(entity);
	}

	/**
	 * Does nothing if the sort is already in the party. Otherwise it reuses a Hero parked in
	 * standbyHeroes, which keeps that hero's state, and creates a new one only when none is found.
	 * Any failure, including an unknown sort id, is passed back through rethrow.
	 */
	public void addHeroToParty(int heroId) {
		try {
			Hero r = null;
			boolean found = false;

			for (int i = 0; i < heroes.size(); i++) {
				r = (Hero) heroes.elementAt(i);
				if (r.spriteId == heroId) {
					found = true;
					break;
				}
			}

			if (!found) {
				Item def = findHeroDef(heroId);
				if (def == null)
					throw new Exception("No Such SortID: " + heroId);

				found = false;
				r = null;

				if (!standbyHeroes.isEmpty()) {
					Hero t = null;

					for (int i = 0; i < standbyHeroes.size(); i++) {
						t = (Hero) standbyHeroes.elementAt(i);
						if (t.spriteId == heroId) {
							r = t;
							standbyHeroes.removeElementAt(i);
							found = true;
							break;
						}
					}
				}

				if (!found) {
					r = new Hero(def);
				}

				// Sort 0 skips placement. For other sorts the hero is put at the player's x and
				// offset upward by its sort id: sort 2 with the player at y 40 lands at y 38.
				if (heroId > 0) {
					r.loadSprite();
					r.setPosition(player.posX, player.posY - heroId);
					r.walking = false;
					r.setFacingDir((byte) 1);
				}
				// Adding the hero to heroes and to entities keeps both lists in step;
				// removeHeroFromParty later removes it from both.
				heroes.addElement(r);
				addEntity(r);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Adds to the party list only and does not add to entities, so the hero is not put on the
	 * drawn list here.
	 */
	public void addPartyHero(Hero r) {
		boolean found = false;

		for (int i = 0; i < heroes.size(); i++) {
			if (((Hero) heroes.elementAt(i)).spriteId == r.spriteId) {
				found = true;
				break;
			}
		}

		if (!found)
			heroes.addElement(r);
	}

	/**
	 * When the sort is found, index is left at its position by the break and is used again for
	 * removal after the equipment loop. The Hero is parked in standbyHeroes so a later
	 * addHeroToParty can restore it.
	 */
	public void removeHeroFromParty(int heroId) {
		Hero r = null;
		boolean found = false;
		int index = 0;

		for (index = 0; index < heroes.size(); index++) {
			if (((Hero) heroes.elementAt(index)).spriteId == heroId) {
				found = true;
				break;
			}
		}

		if (found) {
			r = (Hero) heroes.elementAt(index);

			for (int i = 0; i < player.equipment.length; i++) {
				if (r.equipment[i] != null) {
					r.equip(i, null);
					camp.addEquip(r.equipment[i], 1);
				}
			}

			standbyHeroes.addElement(r);
			removeHeroEntities(r.spriteId);
			heroes.removeElementAt(index);
		}
	}

	/**
	 * Id 0 always means the player and negative ids return null. The scan runs from the newest
	 * entity backward, so when two NPCs share an id the later one wins; a match flagged deleted
	 * returns null rather than continuing the search.
	 */
	public Player findNpc(int id) {
		if (id < 0) {
			return null;
		}

		if (id == 0) {
			return this.player;
		}
		Player n = null;
		Effect e = null;
		for (int i = entities.size() - 1; i >= 0; i--) {
			e = (Effect) entities.elementAt(i);
			if (e != null) {
				if (e instanceof Player) {
					n = (Player) e;
					if (n.id == id) {
						if (n.deleted) {
							System.out.println("Npc Is Deleted: " + id);
							return null;
						}
						return n;
					}
				}
			}
		}
		System.out.println("No Such Npc: " + id);
		return null;
	}

	/**
	 * Iterates backward so that removing an element does not shift later indexes past the loop and
	 * skip any.
	 */
	public void removeHeroEntities(int heroId) {
		Effect e = null;
		Hero r = null;
		for (int i = entities.size() - 1; i >= 0; i--) {
			e = (Effect) entities.elementAt(i);
			if (e instanceof Hero) {
				r = (Hero) e;
				if (heroId == r.spriteId)
					entities.removeElementAt(i);
			}
		}
	}

	/**
	 * Hero.select hands over the index in effects of the chosen spirit: its pet then
	 * walks near the player on the map. Id -20 marks it temporary, so removeTemporaryEntities
	 * drops it again when the selection is cleared.
	 */
	public static void onSelect(int index) {
		NpcSpec spec = ((EnemyUnit) effects.elementAt(index)).spirit;
		instance.removeTemporaryEntities();
		pet = new Player();
		pet.id = -20;
		pet.type = 2;
		pet.solid = false;
		pet.setSprite(spec.animationName, spec.imageNames);
		if (instance.player != null) {
			pet.setPosition(instance.player.posX - 30, instance.player.posY - 30);
			instance.addEntity(pet);
		}
	}

	/**
	 * Entities with npcId -20 are treated as temporary and are dropped in one backward pass.
	 */
	public void removeTemporaryEntities() {
		Effect e = null;
		for (int i = entities.size() - 1; i >= 0; i--) {
			e = (Effect) entities.elementAt(i);

			if (e.id == -20)
				entities.removeElementAt(i);
		}
	}

	/**
	 * Looks up the kind record first; an unknown kind fails and the error is passed back through
	 * rethrow.
	 */
	public boolean spawnNpc(int npcId, int kind, byte dir, int x,
			int y, String label) {
		try {
			ItemData npcKind = findNpcKind(kind);
			if (npcKind == null) {
				throw new Exception("No Such SortID: " + kind);
			}
			return spawnNpcFromType(npcId, npcKind, dir, x, y, label);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The new NPC is labelled and added to entities at once, and the method returns the NPC's
	 * finished flag.
	 */
	public boolean spawnNpcFromType(int npcId, ItemData npcKind,
			byte dir, int x, int y, String label) {
		Player n = new Player(npcId, npcKind, x, y, dir);

		setLabel(n, label);

		addEntity(n);

		return n.ready;
	}

	/**
	 * Forwards with colour 1 and the key prompt off; the second argument is passed on as the
	 * layout.
	 */
	public void showMessage(String text, byte layout) {
		showMessageFull(text, (byte) 1, layout, false);
	}

	/**
	 * Always passes false as the last argument to addDialogue.
	 */
	public void showMessageFull(String text, byte color,
			byte layout, boolean keyPrompt) {
		addDialogue(text, color, layout, keyPrompt, false);
	}
	public Animation actionAnimation;
	public Image actionImage;
	int stateTimer;
	int viewOffsetX;
	int viewOffsetY;
	int timer;
	public int optionIndex;
	public int pageStart;
	public int pageCount;
	public boolean actionDone;
	public static int purchaseCount = 0;
	public static boolean hideEffects;
	public static boolean battleWon;
	MusicPlayer midiPlayer;

	public void loadStage(int stageId) {
		NpcSpec npc = spiritDefs[stageId];
		actionAnimation = loadAnimation(ACTION_PATH, npc.animationName, npc.imageNames);//准备动作动画
		actionImage = ErrorLogger.loadImage(ACTION_PATH + "s" + (stageId + 1) + imageExtension);
		
		if (gameState != 21)
			stateBeforeSpirit = gameState;
		actionDone = false;
		gameState = 21;
		pauseScript();
	}
	
	public void notifyEffects(int type, int strength) {
		if (effects.isEmpty())
			return;

		for (int i = 0; i < effects.size(); i++) {
			EnemyUnit unit = (EnemyUnit)effects.elementAt(i);
			if (unit.spirit.type == type) {
				unit.setLevel(strength);
				unit.fullHeal();
			}
		}
	}

	public void setHeroItem(int heroIndex, int itemId) {
		Hero hero = (Hero)heroes.elementAt(heroIndex);
		hero.heroDef = heroDefs[itemId];
		hero.equipSlots[0] = hero.heroDef.weaponType;
		hero.equipSlots[1] = hero.heroDef.armorType;
		hero.equipSlots[2] = 7;
		hero.equipSlots[3] = 5;
		hero.equipSlots[4] = 6;
		hero.spriteId = hero.heroDef.id;
		hero.loadSprite();
	}

	public void refreshHero(int heroIndex) {
		Hero.select(heroIndex);
	}
	
	public void startShine(int frames, int interval) {
		shineOn = true;
		shineTimer = 0;
		this.shineFrames = frames;
		this.shineInterval = interval;
		shineImage = ErrorLogger.loadImage(imageDir + "screenshine" + imageExtension);
	}
	
	public void addDialogue(String speakerName, String text) {
		// round the text width down to a whole number of characters
		if ((this.speechTextWidth = 220) % Dialog.bigFont.charWidth() != 0)
			this.speechTextWidth = this.speechTextWidth / Dialog.bigFont.charWidth() * Dialog.bigFont.charWidth();
		
		if (speechText == null) {
			speechText = new TypedText(text, speechTextWidth, Dialog.bigFont, shadowTextStyle, null);
			speechSpeaker = speakerName;
		} else {
			TypedText pending = new TypedText(text, speechTextWidth, Dialog.bigFont, shadowTextStyle, null);
			pendingSpeech.addElement(pending);
			pendingSpeakers.addElement(speakerName);
		}
		
		this.speechCharWidth = Dialog.bigFont.charWidth();
		resetSpeechReveal();
		SceneManager.dialoguePending = true;
	}
	
	public void resetHeroes(boolean enable) {
		for (int i = 1; i < heroes.size(); ++i) {
			Hero hero = (Hero)heroes.elementAt(i);
			hero.hidden = !enable;
			hero.index = 0;
			hero.setMoveMode((byte)0);
			actionQueue.removeAllElements();
			hero.posX = player.posX;
			hero.posY = player.posY - i;
		}
		if (pet != null)
			pet.hidden = !enable;
	}
	
	
	public void addGold(int amount) {
		camp.gold += amount;
	}
	
	public void applyStatBonus(int heroIndex, int index, boolean showMessage) {
		Hero hero = (Hero)heroes.elementAt(heroIndex);
		hero.addXiuwei(index);
		hero.recalcStats();
		if (showMessage) {
			showMessageFull(hero.heroDef.name + "\n" + describeStatBonus(index), (byte)0, (byte)2, false);
			pauseScript();
		}
	}

	public String describeStatBonus(int index) {
		String text = "";
		Role bonus = xiuweiDefs[index];
		if (bonus.hpBonus > 0)
			text = text + "生命上限<c=06c81d,3c1500,1> + " + bonus.hpBonus + "</c>\n";
		else if (bonus.hpBonus < 0)
			text = text + "生命上限<c=06c81d,3c1500,1> - " + (-bonus.hpBonus) + "</c>\n";
		if (bonus.manaBonus > 0)
			text = text + "真气上限<c=06c81d,3c1500,1> + " + bonus.manaBonus + "</c>\n";
		else if (bonus.manaBonus < 0)
			text = text + "真气上限<c=06c81d,3c1500,1> - " + (-bonus.manaBonus) + "</c>\n";
		if (bonus.attackBonus > 0)
			text = text + "攻击上限<c=06c81d,3c1500,1> + " + bonus.attackBonus + "</c>\n";
		else if (bonus.attackBonus < 0)
			text = text + "攻击上限<c=06c81d,3c1500,1> - " + (-bonus.attackBonus) + "</c>\n";
		if (bonus.defenseBonus > 0)
			text = text + "防御上限<c=06c81d,3c1500,1> + " + bonus.defenseBonus + "</c>\n";
		else if (bonus.defenseBonus < 0)
			text = text + "防御上限<c=06c81d,3c1500,1> - " + (-bonus.defenseBonus) + "</c>\n";
		if (bonus.critBonus > 0)
			text = text + "暴击上限<c=06c81d,3c1500,1> + " + bonus.critBonus + "</c>\n";
		else if (bonus.critBonus < 0)
			text = text + "暴击上限<c=06c81d,3c1500,1> - " + (-bonus.critBonus) + "</c>\n";
		if (bonus.dodgeBonus > 0)
			text = text + "闪避上限<c=06c81d,3c1500,1> + " + bonus.dodgeBonus + "</c>\n";
		else if (bonus.dodgeBonus < 0)
			text = text + "闪避上限<c=06c81d,3c1500,1> - " + (-bonus.dodgeBonus) + "</c>\n";
		// drop the trailing line break
		return text.substring(0, text.length() - 1);
	}

	public void playMusicTrack(String musicName) {
		playMidi(musicName, true);
	}

	public void playMidi(String musicName, boolean reverb) {
		currentMidi = musicName;
		if (musicVolume > 0) {
			String file = "/mid/" + musicName + ".mid";
			if (midiPlayer == null) {
				midiPlayer = new MusicPlayer(file, "audio/midi", reverb);
			} else if (midiPlayer.path.compareTo(file) != 0) {
				midiPlayer.load(file, "audio/midi", reverb);
			}
			midiPlayer.setVolume(musicVolume);
			midiPlayer.play();
		}
	}

	public void resumeMusic() {
		if (currentMidi != null)
			playMusicTrack(currentMidi);
	}

	public void stopMusic() {
		if (midiPlayer != null) {
			midiPlayer.close();
			midiPlayer = null;
		}
	}

	public void loadSettings() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("JianHunSet", true);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				musicVolume = dis.readByte();
				purchaseCount = dis.readInt();
				autoBattleOn = dis.readBoolean();
				hideEffects = dis.readBoolean();
				hasGodWeapon = dis.readBoolean();
				difficultyLevel = dis.readByte();
				dis.close();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dis != null)
					dis.close();
				if (bais != null)
					bais.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void saveSettings() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("JianHunSet", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(musicVolume);
			dos.writeInt(purchaseCount);
			dos.writeBoolean(autoBattleOn);
			dos.writeBoolean(hideEffects);
			dos.writeBoolean(hasGodWeapon);
			dos.writeByte(difficultyLevel);
			dos.flush();
			baos.flush();
			byte[] data = baos.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dos != null)
					dos.close();
				if (baos != null)
					baos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void paintMusicPrompt(Graphics g) {
		if (coverImage != null) {
			ErrorLogger.drawImage(g, coverImage, 0, 0, 0);
			ErrorLogger.fillAlphaRect(g, -2013265920, 0, 0, 240, 320);
		}
		
		drawFrame(g, 0, 0, 240, 320, true);
		Dialog.applyClip(g);
		
		String prompt = "是否开启音乐？";
		Dialog.bigFont.drawString(g, prompt, 240 - Dialog.bigFont.stringWidth(prompt) >> 1, 128, gradientColors, (byte)0);
		Dialog.bigFont.drawString(g, "开启", 10, 320 - Dialog.bigFont.getHeight() - 5, -1, -16776961, (byte)2);
		
		String cancel = "关闭";
		Dialog.bigFont.drawString(g, cancel, 240 - Dialog.bigFont.stringWidth(cancel) - 10, 320 - Dialog.bigFont.getHeight() - 5, -1, -16776961, (byte)2);
	}
    
	public void setPurchaseOption(byte productType) {
		selectedProduct = productType;
		menuSelection = 0;
		
		switch (selectedProduct) {
		case 0: { // 开启全部剧情:
			productCode = "01";
			productPrice = 40; 
			productDescription = "●开启全部剧情！\n●不要被人看扁，拔起宝剑，得无上神器，学绝世武功，与美人双宿双飞，再回中原一雪前耻，扬名立万。\n成功开启后，重新开始游戏此功能不再要求付费。仅需" + productPrice / 10 + "元。";
			break;
		}
		case 1: {//银两:
			productCode = "02";
			productPrice = 20; 
			int totalCoins = 10000 + 2000 * (purchaseCount + 1);	
			productDescription = "●获取10000两银两，并附赠“当前购买次数×2000”数额银两。\n●本次可获得"
								 + totalCoins + "两。赠送10个潜能！赠送灵石3个!\n重新开始游戏，将累计购买次数。仅需" + productPrice / 10 + "元。";
			break;
		}
		case 2: {//礼包:
			productCode = "03";
			productPrice = 20;
			productDescription = "●打开潜能礼包，立即获得50潜能！3000两银两。赠送灵石3个!仅需" + productPrice / 10 + "元。";
			break;
		}
		
		case 5: {// 无限飞行:
			productCode = "04"; 
			productPrice = 20; 
			productDescription = "●开启无限飞行！\n●并附赠5000两银两！赠送灵石3个!\n●骑神器、闯武林、五种神器任你驾驭、更有可爱剑灵相伴左右。\n成功开启后，重新开始游戏此功能不再要求付费。仅需" + productPrice / 10 + "元。";
			break;
		}
		case 3: {// 复活:
			productCode = "05";
			productPrice = 20; 
			productDescription = "●全员阵亡！\n●赠送所有角色连升两级！\n●再附赠3000两银两，10潜能！赠送灵石3个!\n英雄死于小人之手，万分惋惜！不过为时未晚，全员立刻原地复活！仅需" + productPrice / 10 + "元。";
			break;
		}
		case 4: {// 敌方全灭:
			productCode = "06"; 
			productPrice = 20; 
			productDescription = "●敌方全灭！！\n●赠送所有角色连升两级！\n●再附赠3000两银两，10潜能！赠送灵石3个!仅需" + productPrice / 10 + "元。";
			break;
		}
		}
		
		purchasing = false;
		stateBeforePurchase = gameState;
		gameState = 31;
	}

	public void confirmPurchase() {
		if (!purchasing) {
			purchasing = true;
			if (!PaymentManager.pay(DoMidlet.instance, GameCanvas.this,
					productDescription, payChannelCode, payAppCode, productCode, "01", productPrice)) {
				gameState = stateBeforePurchase;
				if (selectedProduct == 3) {
					if (stateBeforePurchase == 20) {
						sceneManager.loseBattle();
						stopScript();
						releaseResources();
						loadImages();
					}
				} else if (selectedProduct == 0)
					returnToMenu(false);
				resumeMusic();
			}else{
				gameState = stateBeforePurchase;
				grantPurchaseReward();
				resumeMusic();
			} 
		}
	}

	public void grantPurchaseReward() {
		switch (selectedProduct) {
		case 0: // 开启全部剧情
			returnToMenu(true);
			break;
		case 1: {// 买银两
			purchaseCount++;
			addCurrency((10000 + 2000 * purchaseCount));
			removeCurrency(10);
			addItemCount(101,3);
			saveSettings();
			PaymentManager.report(productCode, 0);
			break; 
		}
		case 2: {// 礼包:
			removeCurrency(50);
			addItemCount(101,3);
			addCurrency(3000);
			PaymentManager.report(productCode, 0);
			break; 
		}
		case 3: {// 原地复活:
			battleWon = true;
			addItemCount(101,3);
			addCurrency(3000);
			removeCurrency(10);
			saveSettings();
			sceneManager.reviveParty();
			PaymentManager.report(productCode, 0);
			break;
		}
		case 4: {// 敌方全灭
			addItemCount(101,3);
			sceneManager.castOnAllEnemies();
			addCurrency(3000);
			removeCurrency(10);
			sceneManager.escaped = true;
			for(int i =0 ;i<heroes.size();i++){
				Hero p = (Hero) heroes.elementAt(i);
				p.setLevel(p.level+2);
				p.recalcStats();
			}
			if(Hero.selected!=null){
				int level=Hero.selected.level+2;
				Hero.selected.setLevel(level);
			}
		    PaymentManager.report(productCode, 0);				
			break;
		}
		case 5: {// 无限飞行
			hasGodWeapon = true;
			addCurrency(5000);
			addItemCount(101,3);
			saveSettings();
			break; 
		}
		}
	}

	public void returnToMenu(boolean enableAI) {
		autoBattleOn = enableAI;
		saveSettings();
		lastState = 31;
		gameState = 5;
		resumeScript();
	}
}
