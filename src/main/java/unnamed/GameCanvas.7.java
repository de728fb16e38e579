/*
 * Script commands call into this game screen to show dialogue boxes, portraits with typed text,
 * queued messages and item notices, to move the camera and actors, and to change map cells and
 * per-cell text. Most commands set the static gameState to a modal value and then call
 * pauseScript, which records that value in fadeTarget and pauses playerData. When the player
 * dismisses the mode, advanceDialogue or updateTyping2 copies the modal state into lastState,
 * switches state and calls resumeScript. That call resumes only when lastState equals fadeTarget
 * and cursorPos is 2. Dialogue boxes and messages wait in parallel vectors that must be pushed and
 * popped in step.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {
	/**
	 * Current screen mode. Values set here: 4 after loadScene, 5 after restoreScene or a finished
	 * portrait, 6 for moves, 7 for portrait typing, 9 for dialogue boxes, 11 for the menu and 37
	 * for the skill panel.
	 */
	public static byte			gameState;

	private Image				bgImage;

	public static GameMap		map;

	/**
	 * Camera position handed to map.setScroll in focusOn and overwritten directly by restoreScene.
	 */
	static int					cameraX;
	static int					cameraY;

	public boolean				flyEnabled2;

	/**
	 * Public static message fragments, so other classes can read them. giveSilver, giveItem and
	 * the skill messages concatenate them with names and counts.
	 */
	public static String	removeSkillPrefix	= "\u79fb\u9664\u6280\u80fd\uff1a\n";
	public static String	gainExpPrefix		= "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
	public static String	gainSilverPrefix	= "\u83b7\u5f97\u94f6\u4e24\uff1a";
	public static String	yesText				= "\u662f";
	public static String	noText				= "\u5426";
	public static String[]	taskChoiceLabels	= { "\u63a5\u53d7\u4efb\u52a1", "\u62d2\u7edd\u4efb\u52a1" };
	public static String	landscapeWarning	= "\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u64cd\u4f5c";

	public String			skillName;
	private String			scriptFile;
	private String			scriptBaseName;
	/**
	 * resumeScript only resumes the script when this equals 2.
	 */
	private byte			cursorPos;
	/**
	 * gameState captured by pauseScript; resumeScript compares it with lastState.
	 */
	private byte			fadeTarget;
	/**
	 * Set to the modal state just before leaving it, so resumeScript can tell whether the pause
	 * being ended is the one it recorded.
	 */
	private byte			lastState;
	Thread					gameThread;
	int						tickCount;
	int						repaintCount;
	int						pointerX;
	int						pointerY;
	public static ActorTemplate[]	actorTable;
	public static TaskRecord[]		taskTable;
	public static ShopRecord[]		shopTable;
	int						actionIndex;
	int						moveCount;
	public int				cursorRow;
	public int				cursorColumn;
	public int				scrollOffset;
	public int				selectedIndex;
	public int				pageIndex;
	public static final ColorStyle	dialogTextColor	= new ColorStyle(16777215, 0, (byte) 2);
	int						panelY2;
	TypedText				typewriterText;
	int						progressSum;
	/**
	 * Widths of the next two entries of typewriterText, in character widths, filled by
	 * resetTypingState; progressTotal is their sum.
	 */
	int[]					progressBars	= new int[2];
	int						progressTotal;
	boolean					typeWaitDone;
	boolean					typeSkip;
	int						randomDelay;
	int						pauseTimer;
	int						lineIndex;
	public ResourceLoader	resourceLoader;
	/**
	 * dialogPosition, dialogLeft and dialogCentered describe currentDialog and are reloaded from
	 * dialogFlags whenever a queued box becomes current.
	 */
	byte					dialogPosition;
	boolean					dialogLeft;
	boolean					dialogCentered;
	ItemPreview				currentDialog;
	/**
	 * dialogFlags holds exactly three entries per queued box (Byte layout, Boolean isLeft, Boolean
	 * isDefault), in the same order as dialogQueue, and advanceDialogue pops them in that order.
	 */
	Vector					dialogQueue		= new Vector<>();
	Vector					dialogFlags		= new Vector<>();
	byte					nextState;
	/**
	 * Parallel queues: pendingMessages[i] is spoken by pendingSenders[i], and updateTextQueue
	 * removes from both together.
	 */
	Vector					pendingMessages	= new Vector<>();
	Vector					pendingSenders	= new Vector<>();
	public int				lineCount;
	TypedText				currentText;
	int						textIndex;
	String					currentSpeaker;
	boolean					textWaitDone;
	int						textProgressSum;
	/**
	 * Same two-entry scheme as progressBars, but for currentText and divided by lineCount.
	 */
	int[]					textProgress	= new int[2];
	int						textProgressTotal;
	String[]				scriptLines;
	public static String	imageExtension	= ".png";
	public static String	ACTION_PATH		= "/action/";
	int						menuOffset;
	public int				mapWidthTiles;

	/**
	 * Builds a 220-wide text block and sizes it by layout. Layout 0 shows up to five lines; with a
	 * 14-pixel line height, 3 lines give height 42 and mode 0, while 8 lines are capped at 70 with
	 * mode 2. Layout 2 caps the height at 310 pixels, and layout 1 always uses 270. Any other
	 * layout leaves the bounds unset. The first box becomes current; later ones are queued until
	 * advanceDialogue reaches them.
	 */
	public void addDialogue(final String content, final byte color, final byte layout, final boolean isLeft, final boolean isDefault) {
		ItemPreview block = new ItemPreview(content, 220, Dialog.font12, GameCanvas.normalTextColor, color);
		if (layout == 0) {
			int max = 5;
			if (block.getLineCount() <= max) {
				int h = Dialog.font12.getLineHeight() * block.getLineCount();
				block.setBounds(h, Dialog.font12.getLineHeight(), 0);
			} else {
				int h = Dialog.font12.getLineHeight() * max;
				block.setBounds(h, Dialog.font12.getLineHeight(), 2);
			}
		} else if (layout == 2) {
			if (Dialog.font12.getLineHeight() * block.getLineCount() > 310) {
				block.setBounds(310, Dialog.font12.getLineHeight(), 2);
			} else {
				int h = Dialog.font12.getLineHeight() * block.getLineCount();
				block.setBounds(h, Dialog.font12.getLineHeight(), 0);
			}
		} else if (layout == 1) {
			block.setBounds(270, Dialog.font12.getLineHeight(), 2);
		}
		if (currentDialog == null) {
			currentDialog = block;
			dialogPosition = layout;
			dialogLeft = isLeft;
			dialogCentered = isDefault;
			if (dialogCentered) {
				currentDialog.setMode(2);
			}
		} else {
			// each queued dialog stores three entries: layout, key mode and centering
			dialogQueue.addElement(block);
			dialogFlags.addElement(new Byte(layout));
			dialogFlags.addElement(new Boolean(isLeft));
			dialogFlags.addElement(new Boolean(isDefault));
		}
		// Only a state other than 9 is saved, so stacking several boxes still returns to the state
		// that was active before the first one.
		if (gameState != 9) {
			savedState2 = gameState;
		}
		gameState = 9;
	}

	public boolean isPlayerRegion;

	/**
	 * Two-press paging. The first confirm or down press only sets typeWaitDone, and the next one
	 * moves panelX2 forward by two entries. Past the end, the method drops the portrait, sets
	 * lastState to the current state (7, the value showHead paused with), switches to 5 and
	 * resumes the script. Otherwise it recomputes the widths for the next pair.
	 */
	public void updateTyping2() {
		if (typewriterText != null && (isConfirmPressed() || isDownHeld())) {
			if (!typeWaitDone) {
				typeWaitDone = true;
			} else {
				panelX2 += 2;
				if (panelX2 >= typewriterText.getLength()) {
					portraitSprite = null;
					typewriterText.finish();
					Dialog.clearKeys();
					lastState = gameState;
					gameState = 5;
					resumeScript();
				} else {
					resetTypingState();
				}
			}
		}
	}

	/**
	 * Needs typewriterText set and charWidth nonzero; showHead sets both before its first call.
	 * Example: with panelX2 = 4 and length 5, entry 4 gets its width divided by charWidth and slot
	 * 1 gets 0.
	 */
	public void resetTypingState() {
		progressTotal = 0;
		for (int i = 0; i < 2; i++) {
			if (panelX2 + i >= typewriterText.getLength()) {
				progressBars[i] = 0;
			} else {
				progressBars[i] = typewriterText.getWidthAt(panelX2 + i) / charWidth;
			}
			progressTotal += progressBars[i];
		}
		progressSum = 0;
		typeWaitDone = false;
	}

	/**
	 * Same two-press paging as updateTyping2, applied to currentText. When a message is exhausted,
	 * the next one and its speaker are popped together and paging restarts at entry 0. When no
	 * messages remain, the current text and speaker are cleared and SceneManager.battleWon is
	 * reset.
	 */
	public void updateTextQueue() {
		if (currentText != null && (isConfirmPressed() || isDownHeld())) {
			if (!textWaitDone) {
				textWaitDone = true;
			} else {
				textIndex += 2;
				if (textIndex >= currentText.getLength()) {
					currentText.finish();
					Dialog.clearKeys();
					if (!pendingMessages.isEmpty()) {
						currentText = (TypedText) pendingMessages.firstElement();
						pendingMessages.removeElementAt(0);
						currentSpeaker = (String) pendingSenders.firstElement();
						pendingSenders.removeElementAt(0);
						textIndex = 0;
						resetTextQueueState();
					} else {
						pendingSenders = null;
						currentText = null;
						currentSpeaker = null;
						SceneManager.battleWon = false;
					}
				} else {
					resetTextQueueState();
				}
			}
		}
	}

	/**
	 * lineCount must be nonzero; it divides each of the two entry widths.
	 */
	public void resetTextQueueState() {
		textProgressTotal = 0;
		for (int i = 0; i < 2; i++) {
			if (textIndex + i >= currentText.getLength()) {
				textProgress[i] = 0;
			} else {
				textProgress[i] = currentText.getWidthAt(textIndex + i) / lineCount;
			}
			textProgressTotal += textProgress[i];
		}
		textProgressSum = 0;
		textWaitDone = false;
	}

	/**
	 * A box with dialogLeft set advances only on key 11; any other box advances on key 10 or
	 * confirm. When the queue is empty, lastState takes 9 before gameState goes back to
	 * savedState2. That lets resumeScript match the 9 that showDialogue paused with. Otherwise the
	 * next box and its three flags are popped in push order.
	 */
	public void advanceDialogue() {
		if (currentDialog != null) {
			boolean nextPage = false;
			if (dialogLeft) {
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
					gameState = savedState2;
					resumeScript();
				} else {
					currentDialog = (ItemPreview) dialogQueue.firstElement();
					dialogQueue.removeElementAt(0);
					dialogPosition = ((Byte) dialogFlags.firstElement()).byteValue();
					dialogFlags.removeElementAt(0);
					dialogLeft = ((Boolean) dialogFlags.firstElement()).booleanValue();
					dialogFlags.removeElementAt(0);
					dialogCentered = ((Boolean) dialogFlags.firstElement()).booleanValue();
					dialogFlags.removeElementAt(0);
					if (dialogCentered) {
						currentDialog.setMode(2);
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
	public void enterMenu(int intent) {
		Dialog.clearKeys();
		menuIndex2 = 0;
		menuTarget = intent;
		gameState = 11;
	}

	Hashtable	mapTextTable	= new Hashtable<>();
	boolean		canFly;

	/**
	 * number is the column and name the row. The key is row * map.columns + column; with 20
	 * columns, column 3 of row 2 is key 43. Keys stay unique only while the column is below
	 * map.columns. Null or empty text removes the entry, so stored text is never empty. Requires
	 * map to be set.
	 */
	public void setTextAt(int number, int name, String number1) {
		// cells are keyed row by row across the map's columns
		Integer key = new Integer(name * map.columns + number);
		if (number1 == null) {
			mapTextTable.remove(key);
			return;
		}
		if (number1.length() == 0) {
			mapTextTable.remove(key);
			return;
		}
		mapTextTable.put(key, number1);
	}

	/**
	 * Both ranges are inclusive; passing null or empty text clears the rectangle.
	 */
	public void fillTextArea(int minX, int minY, int maxX, int maxY, String text) {
		for (int i = minX; i <= maxX; ++i) {
			for (int j = minY; j <= maxY; ++j) {
				setTextAt(i, j, text);
			}
		}
	}

	public String getTextAt(int number, int name) {
		Integer key = new Integer(name * map.columns + number);
		return (String) mapTextTable.get(key);
	}

	/**
	 * Silently does nothing when findNpc finds no actor for the index.
	 */
	public void setActorLabel(int index, String label) {
		FontRenderer actor = findNpc(index);
		if (actor != null) {
			setLabel(actor, label);
		}
	}

	/**
	 * Normalises empty labels to null, so a label is either null or non-empty.
	 */
	public void setLabel(FontRenderer actor, String label) {
		if (label != null && label.length() == 0) {
			label = null;
		}
		actor.label = label;
	}

	public void setActorCount(int index, int count) {
		FontRenderer actor = findNpc(index);
		if (actor != null) {
			actor.count = count;
		}
	}

	/**
	 * Log of map cell changes made with record set; each entry is {col, row, 1 if blocked else 0}.
	 * loadScene empties it.
	 */
	public Vector	monsters	= new Vector<>();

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
				monsters.addElement(cell);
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
	 * Callers set gameState before calling this, so fadeTarget holds the modal state that must
	 * later be ended. Returns false without recording anything when there is no playerData.
	 */
	public boolean pauseScript() {
		if (playerData != null) {
			fadeTarget = gameState;
			playerData.pause();
			System.out.println(new StringBuffer().append("Script Pause: ").append(fadeTarget).toString());
			return true;
		}
		return false;
	}

	/**
	 * Example: showHead pauses with fadeTarget 7, and updateTyping2 sets lastState to 7 before
	 * switching to 5, so the script resumes. If a pause recorded a different state, nothing
	 * resumes.
	 */
	public boolean resumeScript() {
		System.out.println(new StringBuffer().append("Script Continue: ").append(lastState).append(" - ").append(fadeTarget).toString());
		if (playerData != null && cursorPos == 2 && lastState == fadeTarget) {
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

	private PlayerData playerData;

	/**
	 * Resets per-scene state before the scene starts: images, effects, messages, actor lists,
	 * queued actions, menus, per-cell text and the cell log. Every hero is re-added to the entity
	 * list disabled. A random line from randomTexts is wrapped to 220 pixels into scriptLines, and
	 * the screen enters state 4.
	 */
	public void loadScene(String sceneFile) {
		Dialog.imageCache.clear();
		clearEffects();
		clearMessages();
		clearTip();
		setNotice((String) null);
		setHint((String) null);
		selectedActor = null;
		EffectManager.setMode((byte) 0);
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
				teammate.setFacing(player.defaultFacing);
			}
			teammate.enabled = false;
			addEntity((Effect) teammate);
		}
		if (GameCanvas.gameFont != null) {
			GameCanvas.gameFont.enabled = false;
			addEntity((Effect) GameCanvas.gameFont);
		}
		setBattleMode(flyEnabled);
		menuQueue.removeAllElements();
		mapTextTable.clear();
		// -1 is not a valid tile, so the first tile check after loading cannot match a stale
		// position.
		lastTileX = -1;
		lastTileY = -1;
		canFly = true;
		needRefresh = true;
		needScroll = true;
		monsters.removeAllElements();
		actionIndex = 0;
		Dialog.clearKeys();
		player.resetPos();
		lastScriptName = scriptBaseName;
		String scriptMessage = randomTexts[ErrorLogger.randomInt(0, randomTexts.length)];
		scriptLines = Dialog.font12.wrap(scriptMessage, 220);
		gameState = 4;
	}

	private int lastTileX, lastTileY;
	public static Vector heroes = new Vector<>();
	public Hero player;
	public static Vector actionQueue = new Vector<>();
	public static boolean flyEnabled;
	boolean needScroll, needRefresh;

	/**
	 * Applies a pending position and then a saved position; both flags are cleared so each is used
	 * once, and when both are set the saved one wins because it is applied last. Then it centres
	 * the camera on the player, places gameFont 30 pixels up and left of the player, rebuilds the
	 * visible list and enters state 5.
	 */
	public void restoreScene() {
		Dialog.clearKeys();
		if (hasPendingPos) {
			hasPendingPos = false;
			player.setFacing(chapter2);
			player.setPosition(mapX, mapY);
			cameraY = pendingCameraY;
			cameraX = pendingCameraX;
		}
		if (hasSavedPosition) {
			hasSavedPosition = false;
			player.setFacing(savedDirection);
			player.setPosition(savedMapX, savedMapY);
			cameraY = savedCameraX;
			cameraX = savedCameraY;
			setBattleMode(flyEnabled);
		}
		player.updateAnimTarget(true);
		player.setActive(false);
		centerCamera(player, true);
		if (GameCanvas.gameFont != null) {
			GameCanvas.gameFont.posX = player.posX - 30;
			GameCanvas.gameFont.posY = player.posY - 30;
		}
		idleCounter = 0;
		refreshVisibleList();
		gameState = 5;
	}

	/**
	 * Creates a 240 by 320 map when none exists so showText always has a target, then pauses the
	 * script while the text shows.
	 */
	public void showMapMessage(String mapMessage) {
		if (map == null) {
			map = new GameMap(240, 320);
		}
		loadedScript = mapMessage;
		map.showText(loadedScript, true);
		pauseScript();
	}

	FontRenderer selectedActor;

	public void placePlayer(int x, int y, byte facingDir) {
		player.posX = x;
		player.posY = y;
		player.resetPos();
		player.setFacing(facingDir);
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
			teammate.setFacing(facingDir);
		}
	}

	/**
	 * The script pauses only when spawnNpc reports false.
	 */
	public void triggerEvent(int character, int script, byte var, int flag, int scriptName, String faceDir) {
		if (!spawnNpc(character, script, var, flag, scriptName, faceDir)) {
			pauseScript();
		}
	}

	/**
	 * moveMode 0 is a straight move between two points (moveTo, moveRelative); 1 is walkTo with a
	 * speed kept in animTimer.
	 */
	byte	moveMode;
	int		animTimer, fromX, fromY, targetX, clickX, clickY, lastY, inputTimer, prevX;

	/**
	 * Moves from (next_i, b) to (next_j, y). With moveCamera set, the current focus (clickY,
	 * lastY) is first saved into prevX and inputTimer for a later moveRelative.
	 */
	public void moveTo(int next_i, int b, int next_j, int y, boolean moveCamera) {
		moveMode = 0;
		fromX = next_i;
		fromY = b;
		targetX = next_j;
		clickX = y;
		if (moveCamera) {
			prevX = clickY;
			inputTimer = lastY;
		}
		selectedActor = null;
		gameState = 6;
		pauseScript();
	}

	public void walkTo(int x, int y, int speed, boolean camera) {
		moveMode = 1;
		targetX = x;
		clickX = y;
		animTimer = speed;
		frameCount = 0;
		if (camera) {
			prevX = clickY;
			inputTimer = lastY;
		}
		selectedActor = null;
		gameState = 6;
		pauseScript();
	}

	public void moveRelative(int x, int y, boolean camera) {
		moveMode = 0;
		// prevX and inputTimer must be read before the camera branch below overwrites them with
		// the current focus.
		fromX = prevX;
		fromY = inputTimer;
		targetX = x;
		clickX = y;
		if (camera) {
			prevX = clickY;
			inputTimer = lastY;
		}
		selectedActor = null;
		gameState = 6;
		pauseScript();
	}

	public static boolean	soundOn;
	public int				savedMapX, savedMapY;
	public byte				savedDirection;
	int						pendingCameraX, pendingCameraY;
	boolean					hasPendingPos;
	int						mapX, mapY;
	public int				savedCameraX, savedCameraY;
	public boolean			hasSavedPosition;
	byte					chapter2;

	boolean					portraitFlipped;
	Animation				portraitSprite;
	String					speakerName;
	public String			currentScript, loadedScript;
	public String			lastScriptName;
	int						idleCounter;
	int						frameCount;
	int						menuIndex2, menuTarget;
	int						cursor;
	public static Role[]	effectTable;
	public Image			hasPlayer;
	public static final ColorStyle	normalTextColor		= new ColorStyle(16777215, 0, (byte) 0);

	/**
	 * fadeMb goes to cursor. content2 selects the portrait: 0 keeps the previous portraitSprite,
	 * and any other value loads head Math.abs(content2), flipped when positive. For -3 it loads
	 * "/head_3.png", "/head_3y.png" and "/head_3.a2" unflipped. The text width 220 is rounded down
	 * to a multiple of the character width, so 12-pixel characters give 216. State 7 is set before
	 * pauseScript, so fadeTarget is 7.
	 */
	public void showHead(String characterts, String filename, int fadeMb, int content2) {
		cursor = fadeMb;
		portraitFlipped = false;
		if (content2 != 0) {
			Image[] images;
			if (content2 > 0) {
				portraitFlipped = true;
			}
			images = new Image[2];
			int headId = Math.abs(content2);
			images[0] = resourceLoader.loadImage(new StringBuffer().append("/head_").append(headId).append(GameCanvas.imageExtension).toString());
			images[1] = resourceLoader.loadImage(new StringBuffer().append("/head_").append(headId).append("y").append(GameCanvas.imageExtension).toString());
			portraitSprite = Animation.load(resourceLoader.loadData(new StringBuffer().append("/head_").append(headId).append(".a2").toString()), images);
		}
		speakerName = characterts;
		panelY2 = 220;
		if (panelY2 % Dialog.font12.getCharWidth() != 0) {
			panelY2 = panelY2 / Dialog.font12.getCharWidth() * Dialog.font12.getCharWidth();
		}
		if (typewriterText == null) {
			typewriterText = new TypedText(filename, panelY2, Dialog.font12, dialogTextColor, null);
		} else {
			typewriterText.setText(filename);
		}
		panelX2 = 0;
		typeSkip = false;
		randomDelay = ErrorLogger.randomInt(5, 15);
		pauseTimer = 0;
		lineIndex = 0;
		charWidth = Dialog.font12.getCharWidth();
		resetTypingState();
		gameState = 7;
		pauseScript();
	}

	/**
	 * Arguments pass through in order, so position becomes addDialogue's color and isAllScreen
	 * becomes isLeft.
	 */
	public void showDialogue(String text, byte position, byte LayOut, boolean isAllScreen, boolean isCenter) {
		addDialogue(text, position, LayOut, isAllScreen, isCenter);
		pauseScript();
	}

	/**
	 * With type set, the previous focus is saved into prevX and inputTimer before being replaced.
	 * Requires map to be set.
	 */
	public void focusOn(int x, int y, boolean type) {
		selectedActor = null;
		if (type) {
			prevX = clickY;
			inputTimer = lastY;
		}
		clickY = x;
		lastY = y;
		setCamera(clickY, lastY);
		map.setScroll(cameraX, cameraY);
	}

	public void focusActor(int characterScript, boolean var) {
		focusOnActor(findNpc(characterScript), var);
	}

	/**
	 * Focuses on the actor's centre: posX 100 and width 32 give x 116.
	 */
	public void focusOnActor(FontRenderer character, boolean var) {
		if (character != null) {
			focusOn(character.posX + (character.width >> 1), character.posY + (character.height >> 1), var);
		}
	}

	/**
	 * Ignored while already in state 11, so an open menu keeps its index and the script is not
	 * paused twice.
	 */
	public void startBattle(int i) {
		if (gameState != 11) {
			enterMenu(i);
			pauseScript();
		}
	}

	public void setActorDirection(int index, byte direction) {
		FontRenderer actor = findNpc(index);
		if (actor != null) {
			actor.setFacing(direction);
		}
	}

	public void setActorEnabled(int index, boolean enabled) {
		FontRenderer actor = findNpc(index);
		if (actor != null) {
			actor.enabled = enabled;
		}
	}

	/**
	 * Marks the actor defeated but enabled; reset runs unless clearHistory is set.
	 */
	public void killActor(int index, boolean clearHistory) {
		FontRenderer actor = findNpc(index);
		if (actor != null) {
			actor.isDefeated = true;
			actor.enabled = true;
			if (!clearHistory) {
				actor.reset();
			}
		}
	}

	public void setActorPosition(int index, int col, int row, byte direction) {
		FontRenderer actor = findNpc(index);
		if (actor != null) {
			actor.setPosition(col, row);
			actor.setFacing(direction);
		}
	}

	int		panelX2, charWidth;
	byte	savedState2;

	public void copyActorPosition(int index, int script, byte var) {
		FontRenderer target = findNpc(script);
		if (target != null) {
			setActorPosition(index, target.posX, target.posY, var);
		}
	}

	public static String	GAIN_MSG	= "\u83b7\u5f97\uff1a\n";
	public static String LOST_MSG     = "\u5931\u53bb\uff1a\n";
	public static String	SILVER		= "\u94F6\u4E24";
	public static String	learnSkillPrefix	= "\u4e60\u5f97\u6280\u80fd\uff1a\n";

	Vector					menuQueue	= new Vector();

	public void setActorMove(int index, byte action, byte direction, int duration) {
		FontRenderer actor = findNpc(index);
		if (actor != null) {
			actor.setFacing(direction);
			actor.setMove(action, true, duration);
		}
	}

	/**
	 * direction packs action * 4 + facing: 9 gives action 2 and facing 1.
	 */
	public void setActorCell(int index1, int direction, int index2) {
		setActorMove(index1, (byte) (direction / 4), (byte) (direction % 4), index2);
	}

	public void linkActors(int index1, int index2) {
		FontRenderer first = findNpc(index1);
		FontRenderer second = findNpc(index2);
		if (first != null && second != null) {
			first.linkTo(second);
		}
	}

	public void setActorSpeed(int index, byte direction, int speed) {
		FontRenderer actor = findNpc(index);
		if (actor != null) {
			actor.setSpeed(direction, speed);
		}
	}

	public void setActorRange(int character, int direction, int index, int range) {
		FontRenderer actor = findNpc(character);
		if (actor != null) {
			actor.setRange(direction, index, range);
		}
	}

	public void setActorOffset(int index2, int offsetX, int offsetY, int spacing) {
		FontRenderer actor = findNpc(index2);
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
	 * No message when addBuffCount returns null; the name is wrapped in the colour tag for
	 * colorIndex and closed with "</c>".
	 */
	public void giveItem(int index, int amount, boolean showMessage) {
		Buff buff = addBuffCount(index, amount);
		if (showMessage && buff != null) {
			String message;
			if (amount < 0) {
				message = new StringBuffer().append(GameCanvas.LOST_MSG).append(CharacterPanel.colorTags[buff.colorIndex])
						.append(buff.name).append(" \u00d7 ").append(-amount).append("</c>").toString();
			} else {
				message = new StringBuffer().append(GameCanvas.GAIN_MSG).append(CharacterPanel.colorTags[buff.colorIndex])
						.append(buff.name).append(" \u00d7 ").append(amount).append("</c>").toString();
			}
			showMessageFull(message, (byte) 0, (byte) 0, false);
			pauseScript();
		}
	}

	public int animTick;

	/**
	 * Loads the panel art first, adds the item, then builds a 128-wide preview with its colour
	 * tag, level and description. nextState is kept unless already in 37, so a repeat call still
	 * returns to the earlier screen.
	 */
	public void showSkillInfo(int itemId, int count, int animation) {
		loadShenqiPanel(animation);
		int w = 128;
		int x = 59;
		int y = Dialog.font12.getLineHeight() + 2;
		ItemTemplate template = addItemCount(itemId, count);
		ItemEntry2 entry = new ItemEntry2(template, 1);
		currentSkillType = template.typeIndex;
		skillName = template.name;
		String content = new StringBuffer().append(CharacterPanel.colorTags[currentSkillType]).append("\uff08").append("\u7b49\u7ea7").append(
				entry.item.level).append("\uff09</c>\n").append(entry.describe()).toString();
		dialog = new ItemPreview(content, w, Dialog.font12, GameCanvas.gainTextColor, (byte) 1);
		dialog.setBounds(x, y, 1);
		if (gameState != 37) {
			nextState = gameState;
		}
		gameState = 37;
		pauseScript();
	}

	private Animation		biaoTitleSprite;
	public static final ColorStyle	gainTextColor		= new ColorStyle(16767630, 3937536, (byte) 1);

	ItemPreview				dialog;
	int						dialogPending;
	public static FontRenderer		gameFont;

	/**
	 * battleRound must index an existing frame of the loaded animation, since battleTurn is read
	 * from it.
	 */
	public void loadShenqiPanel(int battle_roundF) {
		String[] frameNames = { "shenqi", "y" };
		battleData = loadAnimation(GameCanvas.ACTION_PATH, "shenqi", frameNames);
		bgImage = resourceLoader.loadImage(new StringBuffer().append("/biao").append(GameCanvas.imageExtension).toString());
		Image[] frameImages = { resourceLoader.loadImage(new StringBuffer().append("/biaoti").append(GameCanvas.imageExtension).toString()) };
		biaoTitleSprite = Animation.load(resourceLoader.loadData("/biaoti.a2"), frameImages);
		battleRound = battle_roundF;
		animTick = 0;
		battleTurn = GameCanvas.battleData.frames[battleRound].turn;
	}

	/**
	 * No message when addItemCount returns null; a negative count is reported with LOST_MSG and
	 * its magnitude.
	 */
	public void giveSkill(int skillId, int count, boolean showMessage) {
		ItemTemplate template = addItemCount(skillId, count);
		if (showMessage && template != null) {
			String message;
			if (count < 0) {
				message = new StringBuffer().append(GameCanvas.LOST_MSG).append(CharacterPanel.colorTags[template.typeIndex]).append(
						template.name).append("  \u00d7 ").append(-count).append("</c>").toString();
			} else {
				message = new StringBuffer().append(GameCanvas.GAIN_MSG).append(CharacterPanel.colorTags[template.typeIndex]).append(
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
	public void giveEquipment(int teammateScript, int var, boolean callBack) {
		Hero teammate = findActorById(teammateScript);
		if (teammate == null) {
			return;
		}
		BuffInfo buff = findBuff(var);
		if (buff != null) {
			teammate.applyBuff(buff);
		}
		if (callBack && buff != null) {
			showMessageFull(new StringBuffer().append(teammate.template.name).append(GameCanvas.learnSkillPrefix).append(buff.name).toString(), (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	/**
	 * With soundOn false only a message is shown. Otherwise, if flyEnabled2 is false, the "fly"
	 * flag sets flying off when 0 and on for any other value. An exception there is printed and
	 * saveState("135") still runs. With flyEnabled2 set, exitGame2 is called instead.
	 */
	public void openPlot() {
		if (soundOn) {
			if (!flyEnabled2) {
				try {
					if (PlayerData.getFlag("fly") == 0) {
						setFlying(false);
					} else {
						setFlying(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				saveState("135");
			} else {
				exitGame2();
			}
		} else {
			showMessageFull("\u5267\u60c5\u672a\u5f00\u542f", (byte) 0, (byte) 0, false);
		}
	}

	public int				battleRound, currentSkillType, battleTurn;
	public static Animation	battleData;
	public static BuffInfo[]	buffTable;

}
