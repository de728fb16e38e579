/*
 * Runs a scripted role-playing canvas. runCommand takes an opcode and a list of string arguments,
 * converts each argument by position through the PlayerData getters and parseDirection, and passes
 * the result to one handler method. The handlers change shared static state such as the heroes and
 * effects vectors, gameState and the saved return state. Handlers that show a message call
 * pauseScript right after it. saveState and exitGame2 are a pair that store and restore the
 * player's spot and script name around a side script, and the persisted "fly" value decides the
 * sprite on return. setPageParams, setTextLayout and clearData prepare the paged text view entered
 * through state 22.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas
  implements GameListener, Runnable
{
  /**
   * These are message prefixes. In the methods here, only REMOVE_SKILL_MSG, levelUpMsg and
   * EXP_GAIN_MSG are used, and each is appended right after the hero label.
   */
  public static String GAIN_MSG = "获得：\n";
  public static String LOST_MSG = "失去：\n";
  public static String SILVER = "银两";
  public static String REMOVE_SKILL_MSG = "移除技能：\n";
  public static String levelUpMsg = "等级提升：";
  public static String EXP_GAIN_MSG = "获得经验：";
  public static String SILVER_GAIN_MSG = "获得银两：";
  public static String LEAVE_TEAM_MSG = "离开队伍";
  public static String noText = "否";
  public static String landscapeNotSupported = "本游戏不支持横屏操作";
  /**
   * setFlying indexes this array with flyIndex. It runs parallel to npcPairs and both hold five
   * entries, so flyIndex must stay within 0 to 4.
   */
  public static final String[] effectNames = new String[] { "n_fjian", "n_fshan", "n_fhua", "n_fqin", "n_fjing" };
  /**
   * Each row is the second argument to setSprite for the effectNames entry at the same index.
   */
  public static final String[][] npcPairs = { { "e_jian", "n_p1" }, { "e_shan", "n_p1" }, { "e_hehua", "n_p1" }, { "e_qin", "n_p1" }, { "e_jing", "n_p1" } };
  public boolean needsRedraw;
  /**
   * The current screen state, shared by all instances. Handlers copy it into defaultSceneId or
   * stateB before switching it to 8 or 22, so the earlier value is not lost.
   */
  public static byte gameState;
  /**
   * Holds the state that was current before setDirection or setMoveDirection switched to state 8.
   */
  public static byte defaultSceneId;
  int frameCount2;
  public byte previousState;
  /**
   * Holds the state that was current before setTextLayout switched to state 22.
   */
  public byte stateB;
  public int battleRound;
  public String setSkillName;
  public static Player gameFont;
  private byte cursorPos;
  private byte fadeTarget;
  Thread gameThread;
  static int cameraX;
  static int cameraY;
  /**
   * Opcode 117 fills this array, and it stays null when the given count is zero or negative.
   */
  int[] keyStates;
  int mapWidthTiles;
  int cursorRow;
  int cursorIndex;
  public static Item[] itemDefs;
  public static ItemTemplate[] itemInfoTable;
  public static Role[] effectTable;
  public static NpcSpec[] npcTable;
  public Hero player;
  public static Camp camp;
  /**
   * Holds EnemyUnit objects, since every read casts to that type. addTeamMember keeps at most one
   * unit per source id.
   */
  public static Vector effects = new Vector();
  public static boolean flyEnabled;
  /**
   * Holds Hero objects. setBattleMode moves every entry except index 0 onto the player's tile.
   */
  public static Vector heroes = new Vector();
  public String lastScriptName;
  public static boolean soundOn;
  public String lastMessage;
  /**
   * saveState writes this field and the four after it together, and they describe one saved
   * moment.
   */
  public int savedMapX;
  public int savedMapY;
  public byte savedDirection;
  public int savedCameraX;
  public int savedCameraY;
  /**
   * exitGame2 sets this after returning from a side script.
   */
  public boolean hasSavedPosition;
  /**
   * True only between saveState and exitGame2, and acknowledgeAuto acts only while it is set.
   */
  public boolean flyEnabled2;
  public static byte difficulty;
  public static int flyIndex;
  int fromY;
  public byte alignment;
  public int advanceTypewriter;
  public int mapIndex;
  public String[] labelArray;
  public int advanceText;
  public int lineIndex2;
  /**
   * setTextLayout allocates this array with one entry per wrapped line, the same length as
   * labelArray.
   */
  public int[] charIndexes;
  public int advanceDialog;
  public int menuTop;
  public int cursorX;
  /**
   * The line pitch used by setTextLayout, which is 15 plus the spacing argument.
   */
  public int chapter;
  public int cursorLine;
  public int textColor = 16777215;
  public int backColor = 0;
  public int scrollOffset;
  /**
   * Zero means unset. setTextLayout then uses 30, and clearData sets it back to zero.
   */
  public int lineSpacing;
  public int gridWidth;
  public boolean transitionDone;
  /**
   * When set, setTextLayout switches to state 22 and pauses the script.
   */
  public boolean returnOnFinish;
  int cursor;
  /**
   * Opcode 83 sets this from its first argument.
   */
  boolean OK;
  boolean needRefresh;
  boolean needScroll;
  boolean hasHint;
  String hintMessage;
  /**
   * Opcode 111 reports this flag into "lastvalue".
   */
  public static boolean autoBattleOn;
  /**
   * Opcode 45 sets this from its first argument.
   */
  boolean paused;
  public static CharacterPanel battleScene;

  /**
   * Looks up the hero and the buff by id. An unknown hero id ends the call with no effect, and an
   * unknown buff id skips applyBuff. With the flag set, the message is built as the hero label,
   * then REMOVE_SKILL_MSG, then the buff label, and the script pauses after it is shown.
   */
  public void equipSkill(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    Hero localHero = findActorById(paramInt1);
    if (localHero == null)
      return;
    BuffInfo localBuffInfo = findBuff(paramInt2);
    if (localBuffInfo != null)
      localHero.applyBuff(localBuffInfo);
    if (paramBoolean)
    {
      showMessageFull(new StringBuffer().append(localHero.template.label).append(REMOVE_SKILL_MSG).append(localBuffInfo.label).toString(), (byte)0, (byte)0, false);
      pauseScript();
    }
  }

  /**
   * The second flag goes to gainLevels unchanged. The first flag only decides whether a message is
   * shown, for example the hero label followed by levelUpMsg and 2, after which the script pauses.
   */
  public void addLevel(int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2)
  {
    Hero localHero = findActorById(paramInt1);
    if (localHero == null)
      return;
    localHero.gainLevels(paramInt2, paramBoolean2);
    if (paramBoolean1)
    {
      showMessageFull(new StringBuffer().append(localHero.template.label).append(levelUpMsg).append(paramInt2).toString(), (byte)0, (byte)0, false);
      pauseScript();
    }
  }

  /**
   * Adds the experience. If canLevelUp then reports true, every pending level is applied at once
   * through countLevelUps and the effects are rebuilt. The message always reports the raw amount
   * passed in, not the number of levels gained.
   */
  public void addExperience(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    Hero localHero = findActorById(paramInt1);
    if (localHero == null)
      return;
    localHero.addExp(paramInt2);
    if (localHero.canLevelUp())
    {
      // restoreAll runs last, after the effects are reloaded for the new level.
      localHero.gainLevels(localHero.countLevelUps(), false);
      localHero.refreshEffects();
      localHero.loadEffects();
      localHero.restoreAll();
    }
    if (paramBoolean)
    {
      showMessageFull(new StringBuffer().append(localHero.template.label).append(EXP_GAIN_MSG).append(paramInt2).toString(), (byte)0, (byte)0, false);
      pauseScript();
    }
  }

  /**
   * Rebuilds the hero in a fixed order: reload from the template, set the requested level, then
   * reload the effects. An unknown id does nothing.
   */
  public void resetRole(int paramInt1, int paramInt2)
  {
    Hero localHero = findActorById(paramInt1);
    if (localHero == null)
      return;
    localHero.loadFromTemplate();
    localHero.setLevel(paramInt2);
    localHero.loadEffects();
  }

  /**
   * Turning flying on swaps the player sprite to the effectNames and npcPairs entries at flyIndex,
   * marks the player inactive and flying, stores 1 under "fly" and turns battle mode off. Turning
   * it off restores the sprite of itemDefs[0], stores 0 and turns battle mode back on. Any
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
        ((Hero)this.player).active = false;
        this.player.flying = true;
        // exitGame2 reads this stored value to choose which branch to run on return.
        PlayerData.setValue("fly", 1);
        setBattleMode(false);
      }
      else
      {
        this.player.beginEdit();
        this.player.setSprite(itemDefs[0].spriteName, itemDefs[0].spriteParts);
        this.player.endEdit();
        this.player.setActive(true);
        ((Hero)this.player).active = true;
        this.player.flying = false;
        PlayerData.setValue("fly", 0);
        setBattleMode(true);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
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
        Hero localHero1 = (Hero)heroes.elementAt(i);
        localHero1.mapX = this.player.mapX;
        localHero1.mapY = this.player.mapY;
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
  public void updateAll()
  {
    for (int i = 0; i < heroes.size(); i++)
      ((Hero)heroes.elementAt(i)).restoreAll();
    for (int i = 0; i < effects.size(); i++)
      ((EnemyUnit)effects.elementAt(i)).fullHeal();
  }

  /**
   * hasHint always mirrors whether the stored message is non-null, so a null argument clears the
   * hint.
   */
  public void setHint(String message)
  {
    if (message == null)
    {
      this.hasHint = false;
    }
    else
      this.hasHint = true;
    this.hintMessage = message;
  }

  /**
   * Opens the scene list for the given value, saves the current state into defaultSceneId, then
   * switches to state 8 and pauses the script. The save must come before the assignment, or the
   * old state is lost.
   */
  public void setDirection(byte value)
  {
    battleScene.openList(value, false);
    defaultSceneId = gameState;
    gameState = 8;
    pauseScript();
  }

  /**
   * Follows the same flow as setDirection, but builds a filtered list and also flags a redraw.
   */
  public void setMoveDirection(byte dir)
  {
    this.needsRedraw = true;
    battleScene.buildFilteredList(dir);
    defaultSceneId = gameState;
    gameState = 8;
    pauseScript();
  }

  public void clearSelection()
  {
    // Resets the purchase option to 0 and pauses the script. Opcode 110 reaches this method.
    setPurchaseOption((byte)0);
    pauseScript();
  }

  public void setPlaying(boolean value)
  {
    soundOn = value;
  }

  public void setState2(byte difficulty)
  {
    GameCanvas.difficulty = difficulty;
  }

  /**
   * Records the current script name, player position, facing and camera into the saved fields. It
   * then marks a side script as active through flyEnabled2 and switches to the named script.
   * exitGame2 reads these fields later.
   */
  public void saveState(String paramString)
  {
    this.lastMessage = this.lastScriptName;
    this.savedMapX = this.player.mapX;
    this.savedMapY = this.player.mapY;
    this.savedDirection = ((Hero)this.player).direction;
    this.savedCameraX = cameraX;
    this.savedCameraY = cameraY;
    this.flyEnabled2 = true;
    setScript(paramString);
  }

  /**
   * Reverses saveState: it clears flyEnabled2, marks a saved position as available and switches
   * back to the script name held in lastMessage. The flying state is then reapplied from the
   * persisted "fly" value, where 0 means walking and any other value means flying. Called without
   * an earlier saveState, it switches to whatever lastMessage holds.
   */
  public void exitGame2()
  {
    this.flyEnabled2 = false;
    this.hasSavedPosition = true;
    setScript(this.lastMessage);
    try
    {
      if (PlayerData.getValue("fly") == 0)
        setFlying(false);
      else
        setFlying(true);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public void acknowledgeAuto()
  {
    // Sets the acknowledged flag of the static gameFont only while a side script is active and the
    // flag is not yet set. If gameFont is null, nothing happens.
    if ((gameFont != null) && (this.flyEnabled2) && (!gameFont.acknowledged))
      gameFont.acknowledged = true;
  }

  // Maps a direction token (u, d, l, r, ru, rd, ld, lu) to its index, or -1 if unknown.
  private byte parseDirection(String paramString)
  {
    if (paramString == null)
      return -1;
    // Lowercasing makes the tokens case-insensitive, so "RU" yields 4 and "Lu" yields 7.
    paramString = paramString.toLowerCase();
    if (paramString.compareTo("u") == 0)
      return 0;
    if (paramString.compareTo("d") == 0)
      return 1;
    if (paramString.compareTo("l") == 0)
      return 2;
    if (paramString.compareTo("r") == 0)
      return 3;
    if (paramString.compareTo("ru") == 0)
      return 4;
    if (paramString.compareTo("rd") == 0)
      return 5;
    if (paramString.compareTo("ld") == 0)
      return 6;
    if (paramString.compareTo("lu") == 0)
      return 7;
    return -1;
  }

  // Runs one script command selected by its opcode.
  public int runCommand(String[] paramArrayOfString, int paramInt)
  {
    // Arguments are read by position from the string array, so each case fixes its own layout.
    // Direction arguments pass through parseDirection and can arrive as -1. Every handled path
    // returns 0. An unknown opcode throws an Exception that names it in hex, for example 0x8f for
    // 143, and any Throwable is passed through rethrow.
    try {
      switch (paramInt) {
      case 32:
        setScript(PlayerData.getString(paramArrayOfString, 0));
        break;
      case 33:
        loadScene(PlayerData.getString(paramArrayOfString, 0));
        break;
      case 34:
        restoreScene();
        break;
      case 35:
        setPositionalTone(PlayerData.getString(paramArrayOfString, 0));
        break;
      case 36:
        setCamera(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), parseDirection(PlayerData.getString(paramArrayOfString, 2)));
        break;
      case 37:
        this.player.setFacingDir(parseDirection(PlayerData.getString(paramArrayOfString, 0)));
        break;
      case 38:
        triggerEvent(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), parseDirection(PlayerData.getString(paramArrayOfString, 2)), PlayerData.getInt(paramArrayOfString, 3), PlayerData.getInt(paramArrayOfString, 4), PlayerData.getString(paramArrayOfString, 5));
        break;
      case 39:
        moveTo(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3), PlayerData.getBool(paramArrayOfString, 4));
        break;
      case 40:
        moveRelative(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 41:
        focusOn(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 42:
        startBattle(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 43:
        walkTo(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getBool(paramArrayOfString, 3));
        break;
      case 44:
        startBlink(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), (byte)PlayerData.getInt(paramArrayOfString, 2));
        break;
      case 45:
        this.paused = PlayerData.getBool(paramArrayOfString, 0);
        break;
      case 46:
        showHead(PlayerData.getString(paramArrayOfString, 0), PlayerData.getString(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3));
        break;
      case 47:
        setTextAt(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getString(paramArrayOfString, 2));
        break;
      case 48:
        setRegion(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3));
        break;
      case 49:
        setActorDirection(PlayerData.getInt(paramArrayOfString, 0), parseDirection(PlayerData.getString(paramArrayOfString, 1)));
        break;
      case 50:
        startSlide(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), parseDirection(PlayerData.getString(paramArrayOfString, 3)));
        break;
      case 51:
        setActorLabel(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getString(paramArrayOfString, 1));
        break;
      case 52:
        // The flag is inverted before it is passed, so a true argument disables the actor.
        setActorEnabled(PlayerData.getInt(paramArrayOfString, 0), !PlayerData.getBool(paramArrayOfString, 1));
        break;
      case 53:
        setActorLayer(PlayerData.getInt(paramArrayOfString, 0), (byte)PlayerData.getInt(paramArrayOfString, 1), parseDirection(PlayerData.getString(paramArrayOfString, 2)), PlayerData.getInt(paramArrayOfString, 3));
        break;
      case 54:
        setPartyOffset(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2));
        break;
      case 55:
        setActorLevel(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 56:
        selectAndCenter(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getBool(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 57:
        setActorFrame(PlayerData.getInt(paramArrayOfString, 0), (byte)PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2));
        break;
      // The argument layout is text at 0, flag at 1 and the option count n at 2, followed by n
      // option strings from index 3. A count of 2 reads indexes 3 and 4.
      case 58:
      {
        String text = PlayerData.getString(paramArrayOfString, 0);
        boolean flag = PlayerData.getBool(paramArrayOfString, 1);
        String[] ops = new String[PlayerData.getInt(paramArrayOfString, 2)];
        for (int i = 0; i < ops.length; i++)
          ops[i] = PlayerData.getString(paramArrayOfString, 3 + i);
        showOptionMenu(text, ops, flag);
        break;
      }
      case 59:
        focusActor(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getBool(paramArrayOfString, 1));
        break;
      case 60:
        setTitleText(PlayerData.getString(paramArrayOfString, 0, 16), PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 61:
        setBounds(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3));
        break;
      case 62:
        setPairText(PlayerData.getString(paramArrayOfString, 0, 16), PlayerData.getString(paramArrayOfString, 1, 16), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3));
        break;
      case 63:
        startWipe(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), (byte)PlayerData.getInt(paramArrayOfString, 3), (byte)PlayerData.getInt(paramArrayOfString, 4));
        break;
      case 64:
        startFadeOut(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 65:
        showDialogue(PlayerData.getString(paramArrayOfString, 0), (byte)PlayerData.getInt(paramArrayOfString, 1), (byte)PlayerData.getInt(paramArrayOfString, 2), PlayerData.getBool(paramArrayOfString, 3), PlayerData.getBool(paramArrayOfString, 4));
        break;
      case 66:
        // Opcodes 66, 67, 89, 90, 91 and 111 are queries that write their answer into "lastvalue"
        // instead of returning it, and scripts read the result from there.
        PlayerData.setValue("lastvalue", countItem(PlayerData.getInt(paramArrayOfString, 0)));
        break;
      case 67:
        PlayerData.setValue("lastvalue", getBuffCount(PlayerData.getInt(paramArrayOfString, 0)));
        break;
      case 68:
        activateSort(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 69:
        deactivateSort(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 70:
        giveSilver(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getBool(paramArrayOfString, 1));
        break;
      case 71:
        giveSkill(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 72:
        giveItem(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 73:
        giveEquipment(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 74:
        equipSkill(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 75:
        addLevel(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2), PlayerData.getBool(paramArrayOfString, 3));
        break;
      case 76:
        addExperience(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 77:
        setFlying(PlayerData.getBool(paramArrayOfString, 0));
        break;
      case 78:
        updateAll();
        break;
      case 79:
        beginBattleWithEntries(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3), PlayerData.getString(paramArrayOfString, 4), PlayerData.getBool(paramArrayOfString, 5), PlayerData.getInt(paramArrayOfString, 6));
        break;
      case 80:
        setActorCount(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 81:
        addRewardEntry(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2));
        break;
      case 82:
        fillTextArea(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3), PlayerData.getString(paramArrayOfString, 4));
        break;
      case 83:
        this.OK = PlayerData.getBool(paramArrayOfString, 0);
        break;
      case 84:
        showActorOnStage(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getBool(paramArrayOfString, 1));
        break;
      case 85:
        updateTask(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getBool(paramArrayOfString, 1));
        break;
      case 86:
        markTaskStarted(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 87:
        completeTask(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getBool(paramArrayOfString, 1));
        break;
      case 88:
        removeTaskById(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 89:
        PlayerData.setValue("lastvalue", getTaskState(PlayerData.getInt(paramArrayOfString, 0)));
        break;
      case 90:
        PlayerData.setValue("lastvalue", camp.value);
        break;
      case 91:
        PlayerData.setValue("lastvalue", getActorXById(PlayerData.getInt(paramArrayOfString, 0)));
        break;
      case 92:
        showTip(PlayerData.getString(paramArrayOfString, 0), (byte)PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), (byte)PlayerData.getInt(paramArrayOfString, 3));
        break;
      case 93:
        setFade(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 94:
        clearTip();
        break;
      case 95:
        setNotice(PlayerData.getString(paramArrayOfString, 0));
        break;
      case 96:
        loadSlideImage(PlayerData.getString(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), parseDirection(PlayerData.getString(paramArrayOfString, 2)));
        break;
      case 97:
        setCell(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 98:
        setHint(PlayerData.getString(paramArrayOfString, 0));
        break;
      case 99:
        resetRole(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1));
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
        Effects.apply((byte)PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 103:
        setTileDirection(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), parseDirection(PlayerData.getString(paramArrayOfString, 2)));
        break;
      case 105:
        this.player.setActive(PlayerData.getBool(paramArrayOfString, 0));
        break;
      case 108:
        resetState();
        loadImages();
        break;
      case 109:
        setDirection((byte)PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 110:
        clearSelection();
        break;
      case 111:
        // Encodes autoBattleOn as 1 when it is on and 0 when it is off.
        if (autoBattleOn)
          PlayerData.setValue("lastvalue", 1);
        else
          PlayerData.setValue("lastvalue", 0);
        break;
      case 112:
        this.needRefresh = PlayerData.getBool(paramArrayOfString, 0);
        break;
      case 113:
        setTileRect(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3), PlayerData.getBool(paramArrayOfString, 4));
        break;
      case 114:
        this.needScroll = PlayerData.getBool(paramArrayOfString, 0);
        break;
      case 115:
        saveState(PlayerData.getString(paramArrayOfString, 0));
        break;
      case 116:
        exitGame2();
        break;
      case 117:
      {
        // Argument 0 is the count and the values follow from index 1. A count of 3 reads indexes 1
        // to 3 into a new array, while a count of 0 or less leaves keyStates null.
        this.keyStates = null;
        int count = PlayerData.getInt(paramArrayOfString, 0);
        if (count > 0) {
          this.keyStates = new int[count];
          for (int i = 0; i < count; i++)
            this.keyStates[i] = PlayerData.getInt(paramArrayOfString, i + 1);
        }
        break;
      }
      case 118:
        setItemCountAt(PlayerData.getString(paramArrayOfString, 0, 16), PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 119:
        playMusicTrack(PlayerData.getString(paramArrayOfString, 0));
        break;
      case 120:
        setMoveDirection((byte)PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 121:
        setCombatConfig(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2));
        break;
      case 122:
        setPairValue(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 123:
        setPlaying(PlayerData.getBool(paramArrayOfString, 0));
        break;
      case 124:
        setState2((byte)PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 125:
        setActorString(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getString(paramArrayOfString, 1));
        break;
      case 126:
        selectSlot(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 127:
        setSlotFlag(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getBool(paramArrayOfString, 2));
        break;
      case 128:
        setSlotValue(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2));
        break;
      case 129:
        setActorFlag(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getBool(paramArrayOfString, 1));
        break;
      case 130:
        setBanner(PlayerData.getString(paramArrayOfString, 0, 16), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3));
        break;
      case 131:
        resetHeroes(PlayerData.getBool(paramArrayOfString, 0));
        break;
      case 132:
        addDialogue(PlayerData.getString(paramArrayOfString, 0), PlayerData.getString(paramArrayOfString, 1));
        break;
      case 133:
        initScreen(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 134:
        setPartyPositions(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), parseDirection(PlayerData.getString(paramArrayOfString, 2)));
        break;
      case 135:
        addTeamMember(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 136:
        setTextLayout(PlayerData.getString(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getInt(paramArrayOfString, 2), PlayerData.getInt(paramArrayOfString, 3), PlayerData.getInt(paramArrayOfString, 4), PlayerData.getInt(paramArrayOfString, 5), PlayerData.getInt(paramArrayOfString, 6));
        break;
      case 137:
        setAnimPair(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1), PlayerData.getString(paramArrayOfString, 2, 16), PlayerData.getString(paramArrayOfString, 3, 16), PlayerData.getBool(paramArrayOfString, 4), PlayerData.getBool(paramArrayOfString, 5));
        break;
      case 138:
        loadStage(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 139:
        // This case reads argument index 1, not index 0, as the amount for updateTeam.
        updateTeam(PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 140:
        notifyEffects(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1));
        break;
      case 141:
        refreshHero(PlayerData.getInt(paramArrayOfString, 0));
        break;
      case 142:
        setHeroItem(PlayerData.getInt(paramArrayOfString, 0), PlayerData.getInt(paramArrayOfString, 1));
        break;
      default:
        throw new Exception(new StringBuffer().append("No Method..0x").append(Integer.toHexString(paramInt)).toString());
      }
      return 0;
    }
    catch (Throwable localThrowable)
    {
      throw rethrow(localThrowable);
    }
  }

  /**
   * Wraps the text and sizes the page according to the alignment. Alignments 0 and 1 wrap to the
   * width visible and count lines from lineH, 2 and 3 wrap to lineH and count lines from visible,
   * and other values leave labelArray as it was. The line pitch chapter is 15 plus spacing, and
   * cursorX is the number of whole pitches that fit, minus one when the extent is not an exact
   * multiple.
   */
  public void setTextLayout(String text, int align, int scrollStep, int total, int visible, int lineH, int spacing) {
    this.alignment = (byte)align;
    int i = 0;
    switch (this.alignment) {
    case 0:
    case 1:
      int j = 17;
      this.chapter = 15 + spacing;
      this.labelArray = GamePlayState.wrapText(text, visible, j);
      // For example, spacing 3 gives a pitch of 18. A lineH of 100 leaves a remainder of 10, so
      // cursorX is 100/18 - 1 = 4. A lineH of 90 divides exactly and gives 5.
      if (lineH % this.chapter != 0)
        this.cursorX = (lineH / this.chapter - 1);
      else
        this.cursorX = (lineH / this.chapter);
      break;
    case 2:
    case 3:
      int k = 17;
      this.chapter = 15 + spacing;
      this.labelArray = GamePlayState.wrapText(text, lineH, k);
      if (visible % this.chapter != 0)
        this.cursorX = (visible / this.chapter - 1);
      else
        this.cursorX = (visible / this.chapter);
      break;
    default:
      break;
    }

    this.charIndexes = new int[this.labelArray.length];

    // The page counters restart for every new layout, with advanceText starting at 1 and the rest
    // at zero.
    this.advanceText = 1;
    this.lineIndex2 = 0;
    this.scrollOffset = 0;
    this.cursorLine = 0;

    this.advanceDialog = scrollStep;
    this.menuTop = total;
    this.advanceTypewriter = visible;
    this.mapIndex = lineH;
    this.transitionDone = true;
    // A zero lineSpacing means setPageParams has not set it, or clearData has reset it since, so
    // 30 is used.
    if (this.lineSpacing == 0)
      this.lineSpacing = 30;
    if (this.returnOnFinish) {
      // This check stops a second layout call from overwriting stateB with 22 itself, which would
      // lose the state to return to.
      if (gameState != 22) {
        this.stateB = gameState;
        gameState = 22;
      }
      pauseScript();
    }
  }

  /**
   * Stores page settings that the next setTextLayout call reads. It must run before setTextLayout
   * for returnOnFinish and lineSpacing to take effect.
   */
  public void setPageParams(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean1, boolean paramBoolean2)
  {
    this.lineSpacing = paramInt1;
    this.gridWidth = paramInt2;
    this.transitionDone = paramBoolean1;
    this.returnOnFinish = paramBoolean2;
    this.backColor = paramInt3;
    this.textColor = paramInt4;
  }

  /**
   * Drops the wrapped lines and sets lineSpacing and gridWidth back to zero, so the next layout
   * starts from its defaults.
   */
  public void clearData() {
    this.labelArray = null;
    this.charIndexes = null;
    this.lineSpacing = 0;
    this.gridWidth = 0;
  }

  /**
   * Builds a new EnemyUnit from npcTable[paramInt] and appends it to effects. The first member is
   * added without any check.
   */
  public void addTeamMember(int paramInt)
  {
    if (effects.isEmpty()) {
      effects.addElement(new EnemyUnit(npcTable[paramInt]));
    } else {
      // Add only when no existing member already has this id.
      int i = 1;
      // The loop visits every member without stopping early, and the result is the same either
      // way.
      for (int j = 0; j < effects.size(); j++) {
        if (((EnemyUnit)effects.elementAt(j)).source.id == paramInt) {
          i = 0;
        }
      }
      if (i != 0)
        effects.addElement(new EnemyUnit(npcTable[paramInt]));
    }
  }

  /**
   * Adds the amount to every member's gauge. A member whose gauge becomes full gains all the
   * levels counted by countLevelUps and is fully healed. An empty team returns at once.
   */
  public void updateTeam(int paramInt)
  {
    if (effects.isEmpty())
      return;
    for (int i = 0; i < effects.size(); i++) {
      EnemyUnit localEnemyUnit = (EnemyUnit)effects.elementAt(i);
      localEnemyUnit.addGauge(paramInt);
      if (localEnemyUnit.isGaugeFull()) {
        localEnemyUnit.addLevels(localEnemyUnit.countLevelUps());
        localEnemyUnit.fullHeal();
      }
    }
  }
}
