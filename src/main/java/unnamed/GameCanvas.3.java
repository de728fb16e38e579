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
package unnamed;

import com.game5a.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The single canvas serves as the game's screen, its frame thread and a GameListener; many fields
 * below pair up as counter and limit for the state branches in updateSceneLogic.
 */
public class GameCanvas extends Canvas implements GameListener, Runnable {

	public static String GAIN_MSG;
	public static String LOST_MSG;
	public static String SILVER , REMOVE_SKILL_MSG, EXP_GAIN_MSG;
	public static String LEAVE_TEAM_MSG, yesText, noText;
	public static String[] mainMenuItems;
	public static String[] equipOptions;
	public static String[] taskOptions;
	public static String[] useItemOptions;
	public static String landscapeNotSupported;
	public static final ColorStyle gainTextColor;
	public static final String[] effectNames;

	public boolean needsRedraw;
	/**
	 * Chooses the branch taken each frame in updateSceneLogic; 5 is the state most sub-states
	 * return to, and 20 runs a battle through menuPanel.
	 */
	public static byte gameState;
	public static byte defaultSceneId;
	/**
	 * Counts every call of updateSceneLogic; state 0 reads it to time its image loads at frames 20
	 * and 40.
	 */
	int frameCount2;
	public int selectedIndex;
	public int battleTurn;
	public int animTick;
	ItemPreview dialog;
	public String setSkillName;
	private Image bgImage;
	public boolean paused2;
	int levelIndex;
	/**
	 * Frame counter for states 33 and 35; when it passes 50 it resets and the next entry of
	 * levelNames is shown.
	 */
	int dialogPending;
	public static Player gameFont;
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
	private byte cursorPos;
	private byte fadeTarget;
	private byte lastState;
	public static GameCanvas instance;
	public static GameMap map;
	static int cameraX, cameraY;
	/**
	 * Together with lastKeyRepeat of at least 255, switches refreshVisibleList from on-screen
	 * culling to keeping only the entities whose ids are in keyStates.
	 */
	boolean needsRedraw2;
	int lastKeyRepeat;
	int[] keyStates;
	int rectX;
	int rectY;
	int rectWidth;
	int flashMode;
	int flashColor;
	int flashStep;
	int flashLength;
	int fadeFrom;
	int fadeTo;
	int fadeStep;
	int fadeTime;
	public static Item[] itemDefs;
	public static ItemData[] itemTable;
	public static Role[] effectTable;
	public static Equipment[] equipments;
	public Hero player;
	public static Camp camp;
	public static Role[] roleSlots = new Role[10];
	public static Fighter[] fighters = new Fighter[5];
	public static Vector effects = new Vector();
	public static boolean flyEnabled;
	public static Vector heroes = new Vector();
	public static Vector inactiveSorts = new Vector();
	public static Vector entities = new Vector();
	public static Vector entities2 = new Vector();
	public String lastScriptName;
	public static boolean soundOn;
	public int savedMapX;
	public static byte difficulty;
	int actionIndex;
	/**
	 * Picks how updateMovement2 pans the camera: 0 eases towards fromX and fromY, 1 adds fixed
	 * steps for a set number of frames.
	 */
	byte moveMode;
	/**
	 * Horizontal step of the camera pan in updateMovement2; clickX is the vertical step, while
	 * clickY and lastY hold the current camera position.
	 */
	int targetX;
	int clickX;
	int clickY;
	int lastY;
	int fromX;
	int fromY;
	int moveDelay;
	int frameCount;
	int animTimer;
	Player selectedActor;
	int menuIndex;
	Vector particles;
	/**
	 * Frame limit for advanceCounter; a new particle burst spawns once particleCount goes past it.
	 */
	int moveCount;
	int particleCount;
	int menuIndex2;
	int menuTarget;
	public int advanceDialog;
	public int backColor = 0;
	public int lineSpacing;
	public int gridWidth;
	int cursor;
	int charWidth;
	public InfoPanel resourceLoader;
	ItemPreview currentDialog;
	byte savedState2;
	CommandMenu skillMenu;
	/**
	 * Pool of ItemSlot entries filled by addRewardEntry and drawn from by pickWeightedEntry when
	 * startBattle builds a random encounter.
	 */
	Vector menuQueue = new Vector();
	public int lineCount;
	public boolean screenReady;
	/**
	 * Counter that tickFlash raises by one per frame while screenReady holds; it resets to 0 once
	 * it reaches screenWidth.
	 */
	public int fadeAlpha;
	public int screenWidth;
	boolean needScroll;
	boolean hasHint;
	String hintMessage;
	/**
	 * Queue of ticker messages; only the first is shown, and updateMessages2 removes it once it
	 * has scrolled off.
	 */
	Vector dialogLines = new Vector();
	public boolean blockInput;
	/**
	 * Frames the current ticker message has been scrolling; its horizontal offset grows by 4
	 * pixels per frame.
	 */
	int flashTimer;
	public static Vector npcList = new Vector();
	Item2 pendingItem;
	ItemPreview infoDialog;
	CommandMenu confirmMenu;
	ItemPreview helpDialog;
	CommandMenu choiceMenu;
	boolean hasLastChoice;
	String currentMidi;
	String menuSubtitle;
	/**
	 * Level from 0 to 100 moved in steps of 20 by adjustScrollBar; 0 stops the music, any other
	 * value resumes it.
	 */
	int gameTimer;
	boolean pageLoaded;
	boolean hasPendingPos;
	ItemPreview levelMenu;
	public static String imageExtension;
	public static String imageDir;
	public SceneManager menuPanel;
	public static BattleScene battleScene;
	public boolean autoBattle;
	public int gold;
	public static final ColorStyle defaultStyle;
	int zoomLevel;
	int dialogIndex;
	public Vector activeQuests;
	public Vector completedQuests;
	public int scrollPosition;
	public int flags;
	Image background;
	int backgroundColor = 0xffffff;
	CommandMenu mainMenu;
	public Image buttonImage;
	public Image buttonPressedImage;
	public Image cornerImage;
	public Image iconAttack;
	public Image bottomImage;
	public Image bottomRightImage;
	public Image iconLuck;
	public Image iconMagic;

            
    /**
     * Draws every live particle shifted by the camera position, so particles stay fixed to the map
     * as it scrolls.
     */
    public void renderSprites(Graphics g) {
        for (int i = 0; i < particles.size(); i++) {
            Spark p = (Spark) particles.elementAt(i);
            p.draw(g, cameraX, cameraY, 0, 0);
        }
    }
    
    
    /**
     * Finished particles are removed in place; stepping i back keeps the element that slides into
     * the freed index from being skipped.
     */
    public void updateSprites() {
        for (int i = 0; i < particles.size(); i++) {
            Spark p = (Spark) particles.elementAt(i);
            if (p.finished) { 
                particles.removeElementAt(i);
                i--;
            } else { 
                p.update();
            }
        }
        advanceCounter();
    }
    
    
    /**
     * Same drawing as renderSprites, but with a caller-given offset in place of the camera.
     */
    public void renderSpritesAt(Graphics g, int x, int y) {
        for (int i = 0; i < particles.size(); i++) {
            Spark p = (Spark) particles.elementAt(i);
            p.draw(g, x, y, 0, 0);
        }
    }

    
    /**
     * Called once per updateSprites; when the counter passes moveCount a new burst is spawned in a
     * fixed band of the screen and the timer is reset.
     */
    public void advanceCounter() {
        particleCount++;
        if (particleCount > moveCount) { 
            spawnParticles(0, 275, 240, 35);
            resetParticleTimer();
        }
    }
    
    /**
     * Opens the resource pack for the corner image and loads the other images from imageDir, e.g.
     * "/pic/" + "caidan" + ".png" gives "/pic/caidan.png". It also creates the 240 by 320 image in
     * SceneManager.bgImage that beginBattle passes to renderToImage, and clears quest lists,
     * scroll position and flags.
     */
    public void loadResources() {
        resourceLoader = new InfoPanel("/res.pak");
        cornerImage = resourceLoader.loadImage(new StringBuffer().append("/fanhui").append(imageExtension).toString());
        iconAttack = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("zhou_1").append(imageExtension).toString());
        buttonImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("caidan").append(imageExtension).toString());
        buttonPressedImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("jinnang").append(imageExtension).toString());
        bottomImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("num1").append(imageExtension).toString());
        bottomRightImage = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("num7").append(imageExtension).toString());
        iconLuck = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("load0").append(imageExtension).toString());
        iconMagic = ErrorLogger.loadImage(new StringBuffer().append(imageDir).append("load1").append(imageExtension).toString());
        SceneManager.bgImage = Image.createImage(240, 320);
        activeQuests = new Vector();
        completedQuests = new Vector();
        scrollPosition = 0;
        flags = 0;
    }
    
    
    /**
     * Drops the map, the player, the hero list, the entity lists and the image cache so they can
     * be collected before System.gc is requested.
     */
    public void releaseResources() {
        Effects.reset((byte) 0);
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
            resetBattle();
            setScript("start.s");
        } else {
            hasPendingPos = true;
            loadGame(stageId);
            setScript(lastScriptName);
        }
    }
            
    /**
     * Sets up a new game: the player hero comes from itemDefs[0] and is listed as both an active
     * sort and an entity. roleSlots takes the first ten entries of effectTable, and each of the
     * five fighters is built from the matching entry of equipments, so both tables must be at
     * least that long.
     */
    public void resetBattle() {
        npcList.removeAllElements();
        autoBattle = false;
        gold = 0;
        inactiveSorts.removeAllElements();
        heroes.removeAllElements();
        player = new Hero(itemDefs[0]);
        player.rebuildEquipment();
        addActiveSort(player);
        addEntity((Effect) player);
        flyEnabled = true;
        for (int i = 0; i < roleSlots.length; i++) {
            roleSlots[i] = effectTable[i];
        }
        for (int i = 0; i < fighters.length; i++) {
            fighters[i] = new Fighter(equipments[i]);
        }
        effects.removeAllElements();
        Hero.selected = null;
        gameFont = null;
        camp = new Camp();
        soundOn = false;
        difficulty = 0;
    }
    
    /**
     * Queues one candidate for random encounters; the fields of the new ItemSlot come straight
     * from the three arguments.
     */
    public void addRewardEntry(int first, int second, int third) {
        ItemSlot slot = new ItemSlot(first, second, third);
        menuQueue.addElement(slot);
    }
    
    // weighted random pick; falls back to a uniform pick if the roll exceeds all weights
    public ItemSlot pickWeightedEntry() {
        // With an empty pool there is nothing to pick, and startBattle checks this before asking
        // for entries.
        if (menuQueue.isEmpty()) {
            return null;
        }
        // Each weight is subtracted in turn until the roll falls inside one; with weights 30 and
        // 50 a roll of 60 skips the first (60 is not below 30), leaves 30, and returns the second
        // because 30 is below 50.
        int roll = ErrorLogger.nextRoll();
        for (int i = 0; i < menuQueue.size(); i++) {
            ItemSlot slot = (ItemSlot) menuQueue.elementAt(i);
            if (roll < slot.weight) {
                return slot;
            }
            roll -= slot.weight;
        }
        int pick = ErrorLogger.random(0, menuQueue.size());
        return (ItemSlot) menuQueue.elementAt(pick);
    }
    
    /**
     * Used when the state 25 countdown ends; one hero always meets 3 entries, a larger party gets
     * ErrorLogger.random(3, 4) of them, each drawn with replacement from the pool.
     */
    public void startBattle() {
        if (menuQueue.isEmpty()) {
            return;
        }
        int count = 0;
        if (heroes.size() == 1) {
            count = ErrorLogger.random(3, 3);
        } else {
            count = ErrorLogger.random(3, 4);
        }
        ItemSlot[] slots = new ItemSlot[count];
        for (int i = 0; i < count; i++) {
            slots[i] = pickWeightedEntry(); 
        }
        beginBattle(true, slots, null, false, 0);
    }
    
    /**
     * Stops the player, hands a copy of the hero list and the slots to menuPanel, and switches to
     * state 20, where updateDialog runs the battle each frame.
     */
    public void beginBattle(boolean forced, ItemSlot[] slots, String message, boolean flag, int delay) {
        player.stopMoving();
        Hero[] heroArray = new Hero[heroes.size()];
        heroes.copyInto(heroArray);
        renderToImage(SceneManager.bgImage, zoomLevel, dialogIndex);
        menuPanel.start(heroArray, slots);
        // Keeps the current track so updateDialog can restore it when the battle is left.
        menuSubtitle = currentMidi;
        playMusicTrack("zhandou");
        gameState = 20;
    }
    
    /**
     * Builds a scripted battle from up to three ids, skipping any that are negative; if all three
     * are negative no battle starts and the script keeps running.
     */
    public void beginBattleWithEntries(int id1, int id2, int id3, int level, String message, boolean flag, int delay) {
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
        beginBattle(true, slots, message, flag, delay);
        // Marks the battle as scripted and pauses the script, so it waits until updateDialog
        // resumes it after the battle.
        menuPanel.scripted = true;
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
            } else if (paused2) {
                // While paused, only key 10 resumes the music and the game; the screen keeps
                // repainting so the paused view stays drawn.
                if (Dialog.isKeyPressed(10, true)) {
                    resumeMusic();
                    paused2 = false;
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
                if (cursorPos != 0 && cursorPos != 3) {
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
                    updateScene();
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
        return cursorPos;
    }
    
    
    public void setState(byte newState) {
        cursorPos = newState;
    }
    
    /**
     * Runs the logic of the current gameState, then always the shared steps after the switch, so
     * flashes, messages, ticker and effects advance in every state.
     */
    public void updateSceneLogic() {
        frameCount2++;
        switch (gameState) {
            case 0:
                // Splash timing: the picture is loaded on frame 20, with the background color set
                // back to its initial value, and from frame 41 on loadStartImages is called.
                if (frameCount2 == 20) {
                    background = ErrorLogger.loadImage("/cp.png");
                    backgroundColor = 16777215;
                } else if (frameCount2 > 40) {
                    loadStartImages();
                }
                break;

            case 2:
                updateParticles();
                break;

            case 4:
                // State 4 lasts a single frame: it counts the action and hands control straight
                // back to the script.
                actionIndex++;
                lastState = gameState;
                resumeScript();
                break;

            case 5:
                updateRunning();
                break;

            case 6:
                updateMovement2();
                break;

            case 7:
                updateAndRefresh();
                updateFlicker();
                break;

            case 8:
                battleScene.update();
                // When the scene ends, the "fly" script variable restores flying, the game returns
                // to defaultSceneId and the waiting script resumes.
                if (battleScene.done) {
                    if (PlayerData.getVar("fly") != 0) {
                        setFlying(true);
                    }
                    lastState = gameState;
                    gameState = defaultSceneId;
                    needsRedraw = false;
                    resumeScript();
                }
                break;

            case 9:
                if (currentDialog != null) {
                    // When the dialog was opened from state 5, the world keeps updating behind it.
                    if (savedState2 == 5) {
                        updateAndRefresh();
                    }
                    currentDialog.update();
                }
                break;

            case 10:
                advanceSlide();
                break;

            case 11:
                updateTransition();
                break;

            case 12:
                if (infoDialog != null) {
                    infoDialog.update();
                }
                if (confirmMenu != null) {
                    confirmMenu.update();
                }
                break;

            case 13:
            case 32:
                if (helpDialog != null) {
                    helpDialog.update();
                }
                if (choiceMenu != null) {
                    choiceMenu.update();
                }
                break;

            case 14:

                if (skillMenu != null) {
                    skillMenu.update();
                }
                break;

            case 16:
            case 17:
                if (levelMenu != null) {
                    levelMenu.update();
                }
                break;

            case 20:
                updateDialog();
                break;

            case 21:
                updateSprites();
                break;

            case 22:
                updateAndRefresh();
                break;

            case 25:
                // Countdown set to 4 by checkCaptures: 4, 3, 2, 1, 0 and then -1, so the battle
                // starts on the fifth frame of this state.
                selectedIndex--;
                if (selectedIndex < 0) {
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
                if (dialogPending > 50) {
                    dialogPending = 0;
                    levelIndex++;
                    if (levelIndex >= levelNames.length) {
                        levelIndex = 0;
                    }
                    loadLevelAlt(levelIndex);
                }
                dialogPending++;
                if (levelMenu != null) {
                    levelMenu.update();
                }
                break;

            case 35:
                if (dialogPending > 50) {
                    dialogPending = 0;
                    levelIndex++;
                    if (levelIndex >= levelNames.length) {
                        levelIndex = 0;
                    }
                    loadLevel(levelIndex);
                }
                dialogPending++;
                if (levelMenu != null) {
                    levelMenu.update();
                }
                break;

            case 37:
                // Cycles animTick from 0 up to battleTurn and back to 0.
                if (animTick < battleTurn) {
                    animTick++;
                } else {
                    animTick = 0;
                }
                if (dialog != null) {
                    dialog.update();
                }
                break;
        }
        
        acknowledgeAuto();
        tickFlash();
        updateHud();
        updateMessages2();
        updateMessages();
        updateTyping();
        Effects.update();
    }
    
    
    /**
     * For example, with screenWidth 10 the counter climbs from 0 to 10 over ten frames and on the
     * eleventh returns to 0 and clears screenReady.
     */
    public void tickFlash() {
        if (screenReady) {
            if (fadeAlpha < screenWidth) {
                fadeAlpha++;
            } else {
                fadeAlpha = 0;
                screenReady = false;
            }
        }
    }

    
    /**
     * A null or empty message shows only the options, without a text box. lastchoice is set to -1
     * so the script can tell that nothing has been picked yet.
     */
    public void showChoiceMenu(String message, String[] options, boolean flag) {
        if (message == null) {
            helpDialog = null;
        } else if (message.length() == 0) {
            helpDialog = null;
        } else {
            helpDialog = new ItemPreview(message, 190, Dialog.bigFont, defaultStyle, (byte) 1);
            helpDialog.layout(80, Dialog.bigFont.getHeight(), 2);
        }
        int top = Dialog.bigFont.getHeight() + 5;
        choiceMenu = new CommandMenu(options, 100, top, 3, Dialog.bigFont, true);
        hasLastChoice = flag;
        PlayerData.setVar("lastchoice", -1);
        gameState = 13;
    }

    /**
     * An unknown task id only prints a note and leaves the state unchanged. With singleOption only
     * the first entry of taskOptions is offered; the task is kept in pendingItem for the handling
     * of the answer.
     */
    public void showTaskDialog(int taskId, boolean singleOption) {
        Item2 task = findTaskDef(taskId);
        if (task == null) {
            System.out.println(new StringBuffer().append("No Such Task: ").append(taskId).toString());
            return;
        }
        infoDialog = new ItemPreview(new StringBuffer().append(task.title).append("\n").append(task.description).toString(), 190, Dialog.bigFont, defaultStyle, (byte) 1);
        infoDialog.layout(100, Dialog.bigFont.getHeight(), 2);
        int top = Dialog.bigFont.getHeight() + 5;
        String[] options = taskOptions;
        if (singleOption) {
            options = new String[1];
            options[0] = taskOptions[0];
        }
        confirmMenu = new CommandMenu(options, 120, top, options.length, Dialog.bigFont);
        pendingItem = task;
        gameState = 12;
    }

    /**
     * Messages are shown one at a time in the order they were added.
     */
    public void addMessage(String message) {
        dialogLines.addElement(message);
    }

    /**
     * Ends the current ticker message at once and drops all queued ones.
     */
    public void clearMessages() {
        blockInput = false;
        flashTimer = 0;
        dialogLines.removeAllElements();
    }

    // scrolls the first queued message across the screen, then drops it
    public void updateMessages2() {
        if (blockInput) {
            flashTimer++;
            String line = (String) dialogLines.firstElement();
            if (4 * flashTimer > 240 + Dialog.bigFont.stringWidth(line)) {
                blockInput = false;
                dialogLines.removeElementAt(0);
            }
        } else if (!dialogLines.isEmpty()) {
            blockInput = true;
            flashTimer = 0;
        }
    }

    /**
     * Lets the world run for a set number of frames, then returns to state 5 and resumes the
     * script; with menuIndex2 at 0 and menuTarget at 10 that takes 11 frames.
     */
    public void updateTransition() {
        menuIndex2++;
        updateAndRefresh();
        if (menuIndex2 > menuTarget) {
            Dialog.resetInput();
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
        for (int i = 0; i < entities2.size(); i++) {
            Effect effect = (Effect) entities2.elementAt(i);
            if (!effect.disabled && effect.type == 3) {
                Player target = (Player) effect;
                if (!target.hidden && target.aiState == 0) {
                    if (player.collides(target)) {
                        target.disabled = true;
                        selectedIndex = 4;
                        startShake(0, 16777215, 0, selectedIndex);
                        gameState = 25;
                    } else if (player.isInRange(target)) {
                        target.setTarget(player);
                    } else {
                        target.setTarget((Player) null);
                    }
                }
            }
        }
    }
    
    /**
     * While a hint is armed and the player is free, the first enabled type 4 entity triggered by
     * the player disarms the hint and runs the script named in hintMessage. Only one trigger fires
     * per arming.
     */
    public void checkTriggers() {
        if (!hasHint) {
            return;
        }
        if (player.busy) {
            return;
        }
        for (int i = 0; i < entities2.size(); i++) {
            Effect effect = (Effect) entities2.elementAt(i);
            if (!effect.disabled && effect.type == 4) {
                Player target = (Player) effect;
                if (target.isTriggeredBy(player)) {
                    hasHint = false;
                    target.active = false;
                    setScript(hintMessage);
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
    public void updateDialog() {
        menuPanel.update();
        if (menuPanel.finished) {
            boolean transition = true;
            if (!menuPanel.escaped && menuPanel.result != SceneManager.RESULT_NONE) {
                if (menuPanel.result == SceneManager.RESULT_DEFEAT) {
                    stopScript();
                    loadImages();
                    releaseResources();
                }
            } else {
                playMusicTrack(menuSubtitle);
                lastState = gameState;
                gameState = 5;
                transition = resumeScript();
                if (menuPanel.nextScript != null) {
                    transition = false;
                    setScript(menuPanel.nextScript);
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
        updateMovement();
        centerCamera(player, false);
    }
    
    public void updateMovement2() {
        boolean finished = false;
        // mode 0 moves towards the target position, mode 1 moves a fixed number of steps
        if (moveMode == 0) {
            // Each axis moves by its step and is clamped at the target; with the camera at 100,
            // target 130 and step 20 it goes to 120, then 140, which is clamped to 130.
            if (clickY < fromX) {
                clickY += targetX;
                if (clickY > fromX) {
                    clickY = fromX;
                }
            } else if (clickY > fromX) {
                clickY -= targetX;
                if (clickY < fromX) {
                    clickY = fromX;
                }
            }
            if (lastY < fromY) {
                lastY += clickX;
                if (lastY > fromY) {
                    lastY = fromY;
                }
            } else if (lastY > fromY) {
                lastY -= clickX;
                if (lastY < fromY) {
                    lastY = fromY;
                }
            }
            if (clickY == fromX && lastY == fromY) {
                finished = true;
            }
        } else if (moveMode == 1) {
            if (frameCount < animTimer) {
                frameCount++;
                clickY += targetX;
                lastY += clickX;
            } else {
                finished = true;
            }
        }
        // The map view is set from the camera values, as setCamera leaves them, every frame of the
        // pan.
        setCamera(clickY, lastY);
        map.setView(cameraX, cameraY);
        updateAndRefresh();
        // Input is reset before the script resumes, so keys held during the pan are not applied
        // afterwards.
        if (finished) {
            Dialog.resetInput();
            lastState = gameState;
            gameState = 5;
            resumeScript();
        }
    }
    
    
    /**
     * Rebuilds entities2, the list that checkCaptures, checkTriggers and drawing work from. Dead
     * entities are removed from the master list; type 3 entities update only while needScroll is
     * set. A type 1 entity in AI state 2 that is no longer near the player is reset to its
     * position.
     */
    public void refreshVisibleList() {
        entities2.removeAllElements();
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
                    if (needsRedraw2 && lastKeyRepeat >= 255) {
                        if (keyStates != null) {
                            for (int k = 0; k < keyStates.length; k++) {
                                if (effect.id == keyStates[k]) {
                                    entities2.addElement(effect);
                                    break;
                                }
                            }
                        }
                    } else if (effect.isVisible(cameraX, cameraY, 240, 320)) {
                        entities2.addElement(effect);
                    }
                }
            }
        }
    }
    
    /**
     * After the refresh the camera is centered on selectedActor when one is set, which lets a
     * script point the camera at an actor other than the player.
     */
    public void updateAndRefresh() {
        refreshVisibleList();
        if (selectedActor != null) {
            centerCamera(selectedActor, false);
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
    public void adjustScrollBar() {
        int previousTimer = gameTimer;
        if (isLeftHeld()) {
            if (gameTimer == 0) { 
                gameTimer = 100;
            } else { 
                gameTimer -= 20;
                if (gameTimer < 0) {
                    gameTimer = 0;
                }
            }
        } else if (isFirePressed()) {
            if (gameTimer == 100) { 
                gameTimer = 0;
            } else { 
                gameTimer += 20;
                if (gameTimer > 100) {
                    gameTimer = 100;
                }
            }
        }
        if (previousTimer != gameTimer) {
            if (gameTimer == 0) {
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
    public void drawProgressBar(Graphics g, CommandMenu barData, int x, int y, byte style) {
        if (barData.getCount() <= 0) {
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
            int top = py + barData.getSelected() * cellHeight;
            g.drawRect(px - 5, top, width + 9, cellHeight - 1);
            g.fillRect(px - 3, top + 2, width + 6, cellHeight - 4);
            barData.draw(g, px, py, notCompletedColors, completedColors, style);
            drawMenuFrame(g, barData, px, py, width, height);
        }
    }
    
    
   static {
       // Sets the fixed interface text, the two ColorStyle constants and the image path pieces
       // when the class is loaded, before loadResources builds its paths from imageDir and
       // imageExtension.
       GAIN_MSG = "获得：\n";
       LOST_MSG = "失去：\n";
       SILVER = "银两";
       REMOVE_SKILL_MSG = "移除技能：\n";
       EXP_GAIN_MSG = "获得经验：";
       LEAVE_TEAM_MSG = "离开队伍";
       yesText = "是";
       noText = "否";
       mainMenuItems = new String[] {
           "记录", "读取", "设定", "回主菜单", "退出游戏"
       };
       equipOptions = new String[] {
           "装备", "取消"
       };
       taskOptions = new String[] {
           "接受任务", "拒绝任务"
       };
       useItemOptions = new String[] {
           "使用物品", "取消"
       };
       landscapeNotSupported = "本游戏不支持横屏操作";
       gainTextColor = new ColorStyle(16767630, 3937536, (byte) 1);
       effectNames = new String[] {
           "n_fjian", "n_fshan", "n_fhua", "n_fqin", "n_fjing"
       };
       imageExtension = ".png";
       imageDir = "/pic/";
       defaultStyle = new ColorStyle(16777215, 0, (byte) 0);
    }
}
