/*
 * A full-screen MIDP canvas that is also the game's Runnable and its listener, holding nearly all
 * game state as fields: state bytes, menu and message strings, data tables, party and entity
 * lists, dialog, shop and message fields, and the three save-slot headers. The constructor stores
 * the object in the static instance, sets up text layout and fonts, loads records and settings,
 * builds the scene manager and character panel, then starts in state 0. startThread runs this
 * object on its own thread, once. findSort writes one slot's header to the "JianHunDB" record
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

public class GameCanvas extends Canvas implements GameListener, Runnable {
	public boolean needsRedraw;
	/**
	 * Static, so every object reading it shares the one current state; the constructor resets it
	 * to 0.
	 */
	public static byte gameState;
	public static byte gameSubState;
	int frameCount2;
	public int selectedIndex;
	public Animation menu;
	public Image hasPlayer;
	public byte previousState;
	public byte stateB;
	public static Animation battleData;
	public int battleRound;
	public int currentSkillType;
	public int battleTurn;
	public int animTick;
	ItemPreview dialog;
	public String pendingName;
	private Image bgImage;
	private Animation biaoTitleSprite;
	public boolean paused2;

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
	public void findSort(int i) {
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
			int j = calendar.get(2) + 1;
			int k = calendar.get(5);
			int l = calendar.get(11);
			int i1 = calendar.get(12);
			dataoutputstream.writeInt(j);
			dataoutputstream.writeInt(k);
			dataoutputstream.writeInt(l);
			dataoutputstream.writeInt(i1);
			// Day comes before month, and nothing is zero-padded: 5 March at 14:07 gives "5/3
			// 14:7".
			recordTimes[i] = k + "/" + j + " " + l + ":" + i1;
			dataoutputstream.flush();
			bytearrayoutputstream.flush();
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			// Opening with true creates the store if it is missing, but an empty store has no
			// records yet.
			RecordStore recordstore = RecordStore.openRecordStore("JianHunDB", true);
			// Record ids start at 1 in RMS, so slot 0 is record 1 and slot 2 is record 3.
			// setRecord only replaces an existing record; if that id was never added, the library
			// throws InvalidRecordIDException, which the catch below prints.
			recordstore.setRecord(i + 1, abyte0, 0, abyte0.length);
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
	public static String[] equipCancelButtons = { "装备", "取消" };
	public static String[][] menuItems = { { "更换装备", "卸下", "取消" }, { "卸下", "取消" } };
	public static String[] isFlagSet = { "接受任务", "拒绝任务" };
	public static String[] itemOptions = { "使用物品", "取消" };
	public static String landscapeNotSupported = "本游戏不支持横屏操作";
	/**
	 * Shared, final style objects; the last argument differs between them (1, 0 and 2 here and
	 * below), so pick the matching one when adding text.
	 */
	public static final ColorStyle gainTextColor = new ColorStyle(0xFFDA8E, 0x3C1500, (byte) 1);
	/**
	 * effectNames and npcPairs both have five entries and line up by index; add or remove entries
	 * in both together.
	 */
	public static final String[] effectNames = { "n_fjian", "n_fshan", "n_fhua", "n_fqin", "n_fjing" };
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
	public SceneManager sceneManager;
	public static CharacterPanel characterPanel;
	public boolean autoBattle;
	public int gold;
	public static int bannerHeight = 100;
	public static int bannerPadding = 10;
	public static final ColorStyle defaultStyle = new ColorStyle(0xffffff, 0, (byte) 0);
	ItemPreview bannerText;
	boolean bagOpen;
	int bannerColor;
	int bannerAlpha;
	public static int bannerMarginX = 10;
	public static int bannerMarginY = 10;
	Image slideImage;
	int pictureTimer;
	int scrollSpeed;
	byte colorTone;
	String pendingMessage;
	private boolean needRefresh2;
	private int fpsCounter;
	private int fpsTimer;
	private int fpsLimit;
	private byte fadeLevel;
	private int bgmVolume;
	private int sfxVolume;
	int zoomLevel;
	int dialogIndex;
	public Vector activeQuests;
	public Vector completedQuests;
	public int scrollPosition;
	public int flags;
	Image background;
	int backgroundColor = 0xFFFFFF;
	CommandMenu mainMenu;
	public static String menuItems2[] = { "超值兑换银两", "获取潜能", "进入随身商店", "购买仙丹（驾驭神器）" };
	public static String vipHintText = "获取无限使用吸星大法的功能，请到“锦囊”中购买。";
	public static String skillBookName = "吸星大法";
	public static String featureLockedText = "该功能尚未开启。";
	public static String featureBoughtText = "该功能已购买，请返回。";
	public Image buttonImage;
	public Image buttonPressedImage;
	public Image cornerImage;
	public Image topImage;
	public Image bottomImage;
	public Image bottomRightImage;
	public Image iconLuck;
	public Image iconMagic;
	/**
	 * Fifteen colour steps whose first three and last three entries are equal, so the gradient
	 * holds flat at both ends.
	 */
	public static final int[] gradientColors = { -1049089, -1049089, -1049089, -1573633, -2622209, -3998721, -5441281,
			-6950145, -8394758, -10364945, -12532512, -14438449, -15622725, -15622725, -15622725 };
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
		TextBox.setRect(0, 0, 240, 320);
		TextBox.initFonts();
		ErrorLogger.init();
		loadRecords();
		sceneManager = new SceneManager();
		characterPanel = new CharacterPanel();
		loadSettings();
		zhudaImage = ErrorLogger.loadImage((new StringBuffer()).append("/zhuda").append(imageExtension).toString());
		background = ErrorLogger.loadImage("/sp.png");
		gameState = 0;
	}

	public int frameCounter;
	public int[] idList;
	public int moveSteps;
	private PlayerData playerData;
	private String scriptFile;
	private String scriptBaseName;
	private byte cursorPos;
	private byte fadeTarget;
	private byte lastState;
	/**
	 * Set by the constructor, so it holds the most recently created canvas.
	 */
	public static GameCanvas instance;
	Thread gameThread;
	public static GameMap map;
	public Vector monsters = new Vector();
	static int cameraX;
	static int cameraY;
	private int touchStartX;
	private int touchStartY;
	boolean needsRedraw2;
	int lastKey;
	int lastKeyRepeat;
	int[] keyStates;
	boolean fullRedraw;
	int dragOffset;
	int dragStartX;
	int mapWidthTiles;
	int cursorRow;
	int pressedKey;
	int releasedKey;
	boolean menuOpen;
	int menuIndex3;
	int offsetY;
	int cursorCol;
	int cursorIndex;
	int topRow;
	boolean gridVisible;
	int tileY;
	int gridCols;
	int panelX;
	int panelY;
	byte fadeStep;
	byte fadeTarget2;
	boolean fading;
	int panelWidth;
	int panelHeight;
	public static Item[] itemDefs;
	public static ItemData[] itemTable;
	public static EquipData[] equipTable;
	public static BuffInfo[] buffTable;
	public static Item2[] buffs;
	public static ItemTemplate[] itemInfoTable;
	public static ChapterInfo[] actorTable;
	public static MapObject[] mapObjectTable;
	public static Role[] effectTable;
	public static NpcSpec[] npcTable;
	public static Equipment[] equipments;
	public static Attributes[] triggerTable;
	public Hero player;
	public static Camp camp;
	/**
	 * Fixed-size arrays: ten role slots and five fighter slots; empty slots stay null.
	 */
	public static Role roleSlots[] = new Role[10];
	public static Fighter[] fighters = new Fighter[5];
	public static Vector effects = new Vector();
	public static Vector actionQueue = new Vector();
	/**
	 * Starts equal to the length of fighters, but it is a non-final static and can be changed
	 * apart from that array.
	 */
	static int maxSlots = 5;
	public static boolean flyEnabled;
	public boolean followEnabled = true;
	public static Vector heroes = new Vector();
	public static Vector inactiveSorts = new Vector();
	public static Vector entities = new Vector();
	public static Vector entities2 = new Vector();
	public String loadedScript;
	public String currentScript;
	public String lastScriptName;
	public static boolean soundOn;
	public String lastMessage;
	public int savedMapX;
	public int savedMapY;
	public byte savedDirection;
	public int savedCameraX;
	public int savedCameraY;
	public boolean hasSavedPosition;
	public boolean flyEnabled2;
	public static byte difficulty;
	public static int flyIndex;
	/**
	 * Three entries, each split by newlines into a title line, a second line and a description.
	 */
	public static final String[] introTexts = {

			"画壁-倩影幽魂\n示例软件出品\n寻梦入画壁，天地一念间；千年古刹，惊艳壁画，妖娆没人起舞弄姿。文弱书生误闯仙林，巧生艳遇，上演刻骨铭心的人妖之恋！画壁电影同步发行，感受全新的聊斋奇缘！",

			"雷电2012\n示例软件出品\n未来空间战争，你将成为银河系联合舰队中的一员！重现经=典雷电战机，驾驭超级机器人，感受真实的爆炸效果，灵巧的操控感觉，超爽的空中格斗。",

			"仙缘-梦幻诛仙\n示例软件出品\n是孤独一生，飞升成仙？还是爱恨缠绵，留恋人间？脱却六欲红尘，难离俗世之梦！骑神马，闯地府，尽斩三界厉鬼，领略人仙的穿越之恋！扛鼎必玩大作，带你畅游梦幻仙境。",
	};

				int introPage;
				Image introImage;
				Image zhudaImage;
				int introScroll;
				/**
				 * Nine entries that hold each of frames 0, 1 and 2 for three steps in a row.
				 */
				public static final byte[] frameSequence = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };
				public static Actor activeActor;
				private Image overlayImage;
				int overlayTimer;
				Image cursorImage;
				/**
				 * Eighteen offsets that rise from 1 to 3 and fall back to 0, each value held for
				 * three entries.
				 */
				private int[] bounceOffsets = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0 };
				public static Image panelImage;
				Vector pendingItems;
				int typeInterval;
				int textColor;
				int backColor;
				int textDelay;
				public byte chapter;
				public int mapIndex;
				public int fY;
				public String[] labelArray;
				public int pageIndex;
				public int lineIndex2;
				public int[] charIndexes;
				public int pageTurnDelay;
				public int sce;
				public int currentS;
				public int selectCursor;
				public int cursorX;
				public int fontColor = 16777215;
				public int cursorLine = 0;
				public int lineSpacing;
				public int gridWidth;
				public int scrollOffset;
				public boolean transitionDone;
				public boolean returnOnFinish;
				public static final ColorStyle defaultTextStyle = new ColorStyle(0xffffff, 0, (byte) 2);
				int panelX2;
				DialogLine currentLine;
				int panelY2;
				String speakerName;
				int selectIndex;
				boolean portraitFlipped;
				Animation portraitSprite;
				int charWidth;
				int charHeight;
				int[] progressBars = new int[2];
				int barTimer;
				boolean barVisible;
				boolean barFilled;
				int infoOffset;
				int infoX;
				int infoY;
				public Overlay overlay;
				public static final ColorStyle whiteTextStyle = new ColorStyle(0xffffff, 0, (byte) 0);
				byte status;
				boolean animVisible;
				boolean singleSelect;
				ItemPreview infoPreview;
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
				DialogLine promptLine;
				int promptTimer;
				String promptText;
				boolean promptVisible;
				int shakeTime;
				int[] textProgress = new int[2];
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
				MapObject currentMapObject;
				ItemPreview itemPreview;
				CommandMenu itemMenu;
				ItemPreview equipPreview;
				CommandMenu equipMenu;
				boolean equipChanged;
				ShopPanel shopPanel;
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
		ItemPreview tipPreview;
		boolean tipShowing;
		/**
		 * The four single bits of a 4-bit value, from the highest (8) to the lowest (1).
		 */
		private static final int[] bitMasks = { 8, 4, 2, 1 };
		/**
		 * Four rows of eight. X rows 0–1 equal Y rows 2–3, and X rows 2–3 equal Y rows 0–1, so
		 * each row index pairs a large swing on one axis with a small swing on the other.
		 */
		public static final int[][] shakeOffsetsX = { { -1, -1, -2, -2, 1, 1, 2, 2 }, { -1, -1, -2, -2, 1, 1, 2, 2 },
				{ 0, -1, 0, -1, 0, -1, 0, -1 }, { 0, 1, 0, 1, 0, 1, 0, 1 } };
		public static final int[][] shakeOffsetsY = { { 0, -1, 0, -1, 0, -1, 0, -1 }, { 0, 1, 0, 1, 0, 1, 0, 1 },
				{ -1, -1, -2, -2, 1, 1, 2, 2 }, { -1, -1, -2, -2, 1, 1, 2, 2 } };
		/**
		 * Slot headers filled by findSort; each array has three entries, one per save slot, and
		 * entry i matches record i + 1.
		 */
		public boolean[] hasRecord = new boolean[3];
		public String recordNames[] = new String[3];
		public String recordTimes[] = new String[3];
				public static int silverCap = 100;

				boolean inBattle;
				byte battleMode;

				int mapX;
				int mapY;
				int pendingCameraX;
				int pendingCameraY;
				int pendingStep;

				int actionIndex;
				byte moveMode;
				int targetX;
				int clickX;
				int clickY;
				int lastY;
				int fromX;
				int fromY;
				int pendingX;
				int inputTimer;
				int frameCount;
				int animTimer;
				Actor selectedActor;

}
