/*
 * Drives a 240 by 320 game screen. updateState takes at most one pressed key per call and
 * dispatches on the static gameState byte, which selects the title list, save slots, settings,
 * text pages, the field, the battle screen, dialogs and purchase menus. Handlers that finish a
 * dialog usually record lastState, set gameState back (often to 5, where updateActions moves the
 * hero) and call resumeScript so a waiting script can go on. In the field, updateActions turns
 * keys into facing, movement, monster interaction and flying. The static tables dirDx, dirDy and
 * dirBits feed findSlideDirection, which slideActor uses to nudge an actor past a blocked tile.
 */
package unnamed;

import com.game5a.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also a Scene and a Runnable; much of its state is held in static fields such as
 * gameState, map, heroes and entities2, which any class can read.
 */
public class GameCanvas extends Canvas implements Scene, Runnable {

   // Scroll bar drawn to the right of a menu, with a thumb sized by the item count
   private void drawProgressBar(Graphics g, CommandMenu menu, int x, int y, int width, int height) {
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
      int thumbH = trackH / menu.getCount();
      if(thumbH < 3) {
         thumbH = 3;
      }
      int thumbInset = 1;
      // Thumb top is proportional to the selected index, then clamped so the thumb ends at the
      // track bottom. Example: barH 52 gives trackH 50; with 30 items thumbH 1 is raised to 3, and
      // item 29 gives 29*50/30 = 48, which overruns 50 and is pulled back to 47.
      int thumbY = menu.getSelected() * trackH / menu.getCount();
      if(thumbY + thumbH > trackH) {
         thumbY = trackH - thumbH;
      }

      // The extra 1 skips the track's top edge, so the 4-wide thumb sits inside the 6-wide bar,
      // inset by 1 on the left.
      ErrorLogger.fillBox(g, barX + thumbInset, barY + thumbY + 1, thumbW, thumbH, 16777019, -1, true);
   }

   public static String GAIN_MSG = "获得：\n";
   public static String LOST_MSG = "失去：\n";
   public static String REMOVE_SKILL_MSG = "移除技能：\n";
   public static String musicLabel = "音乐";
   public static String yesText = "是";
   public static String emptyText = "空";
   public static String[] equipCancelButtons = new String[]{"装备", "取消"};
   public static String[] isFlagSet = new String[]{"接受任务", "拒绝任务"};
   public static String[] itemOptions = new String[]{"使用物品", "取消"};
   public static String landscapeNotSupported = "本游戏不支持横屏操作";
   public static final String[] nameImageKeys = new String[]{"n_fjian", "n_fshan", "n_fhua", "n_fqin", "n_fjing"};
   public boolean needsRedraw;
   /**
    * Current screen state; updateState and updateScene switch on it, and each handler leaves by
    * assigning the next value.
    */
   public static byte gameState;
   /**
    * Set to the calling state just before switching to state 8, so the sub screen knows where it
    * was opened from.
    */
   public static byte defaultSceneId;
   int frameCount2;
   public Image hasPlayer;
   public byte previousState;
   public static Animation battleData;
   public int battleRound;
   public int battleTurn;
   public int animTick;
   ItemPreview dialog;
   int levelIndex;
   private byte cursorPos;
   private byte lastState;
   public static GameMap map;
   int cursorIndex;
   int panelX;
   int panelY;
   int panelWidth;
   int panelHeight;
   public Hero player;
   public static Vector heroes = new Vector();
   public static Vector entities2 = new Vector();
   public int savedMapX;
   public int savedMapY;
   public int savedCameraX;
   public int savedCameraY;
   public static byte difficulty;
   int clickX;
   int clickY;
   int inputTimer;
   int animTimer;
   int menuIndex;
   public int advanceTypewriter;
   public int advanceText;
   public int advanceDialog;
   public int cursorX;
   int panelY2;
   int charWidth;
   byte nextState;
   CommandMenu skillMenu;
   boolean canFly;
   public static boolean autoBattleOn;
   public static boolean hasGodWeapon;
   public static Vector npcList = new Vector();
   Item2 pendingItem;
   ItemPreview infoDialog;
   CommandMenu confirmMenu;
   ItemPreview helpDialog;
   CommandMenu choiceMenu;
   boolean hasLastChoice;
   int gameTimer;
   /**
    * One entry per save slot (three slots): whether a record exists, plus its name and time text,
    * used to label the load list in state 14.
    */
   public boolean[] hasRecord = new boolean[3];
   public String[] recordNames = new String[3];
   public String[] recordTimes = new String[3];
   ItemPreview levelMenu;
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
   public static Image arrowImage;
   public SceneManager menuPanel;
   public static CharacterPanel battleScene;
   CommandMenu mainMenu;
   public static String[] menuItems2 = new String[]{"超值兑换银两", "获取潜能", "进入随身商店", "购买仙丹（驾驭神器）"};
   public static String featureLockedText = "该功能尚未开启。";
   public static String featureBoughtText = "该功能已购买，请返回。";
   /**
    * Colour ramp handed to drawStringGradient when the music label is painted over its white base
    * copy.
    */
   public static final int[] gradientColors = new int[]{-1049089, -1049089, -1049089, -1573633, -2622209, -3998721, -5441281, -6950145, -8394758, -10364945, -12532512, -14438449, -15622725, -15622725, -15622725};

   public void drawCountDialog(Graphics g, int x, int y) {
      Dialog.applyClip(g);
      // The dialog keeps the same x margin on both sides of the 240-wide screen (x 20 gives 200).
      // Its height is one big-font line plus 20.
      int dialogWidth = 240 - (x << 1);
      int dialogHeight = Dialog.bigFont.getHeight() + 20;
      drawFramedPanel(g, x, y, dialogWidth, dialogHeight, true);
      Dialog.applyClip(g);
      // Measuring "100" reserves a three-digit slot, so the value stays centred in a fixed width
      // as gameTimer moves between 0 and 60.
      int imageWidth = Dialog.bigFont.getWidth("100");
      // Centres the whole row: the label, the number slot and 60 pixels shared by the gap and the
      // arrows.
      int labelX = x + (dialogWidth - (Dialog.bigFont.getWidth(musicLabel) + imageWidth + 60)) / 2;
      int countY = y + (dialogHeight - Dialog.bigFont.getHeight()) / 2;
      Dialog.bigFont.drawString(g, musicLabel, labelX, countY, 16777215, 0, (byte)2);
      // The label is drawn first in plain white, then again with the gradient on top.
      Dialog.bigFont.drawStringGradient(g, musicLabel, labelX, countY, gradientColors, (byte)0);
      int countX = labelX + Dialog.bigFont.getWidth(musicLabel) + 50;
      Dialog.bigFont.drawString(g, String.valueOf(gameTimer), countX + (imageWidth - Dialog.bigFont.getWidth(String.valueOf(gameTimer))) / 2, countY, 16777215, 0, (byte)2);
      int midBoost = (Dialog.bigFont.getHeight() - 12) / 2;
      // The arrows sit 11 pixels left of the number slot and 2 pixels right of it; midBoost
      // centres a 12-pixel-tall item on the font line.
      ErrorLogger.drawImage(g, arrowImage, countX - 11, countY + midBoost + 2, 5);
      ErrorLogger.drawImage(g, arrowImage, countX + 2 + imageWidth, countY + midBoost + 2, 6);
   }

   /**
    * Linear scan of heroes; returns the first hero with a matching id, or null when none matches.
    */
   public Hero findActorById(int id) {
      for(int i = 0; i < heroes.size(); ++i) {
         Hero a = (Hero)heroes.elementAt(i);
         if(a.id == id) {
            return a;
         }
      }

      return null;
   }

   /**
    * Same scan as findActorById, but returns that hero's level field, with -1 meaning no hero has
    * the id.
    */
   public int getActorXById(int id) {
      for(int i = 0; i < heroes.size(); ++i) {
         Hero a = (Hero)heroes.elementAt(i);
         if(a.id == id) {
            return a.level;
         }
      }

      return -1;
   }

   public void updateScene() {
      // While paused, any held key is discarded.
      if(this.paused) {
         Dialog.clearHeldKey();
      } else {
         if(Dialog.hasHeldKey()) {
            // Only the field state reacts here. If the hero is in action state 1, every hero is
            // switched to move mode 0, and in state 5 the keys are cleared whatever the action
            // state.
            if(gameState == 5) {
               if(this.player.actionState == 1) {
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
               if (this.gameTimer == 0) {
                  this.gameTimer = 60;
               }
            } else if (Dialog.consumeKey(10, true)) {
               changed = true;
               this.gameTimer = 0;
            }

            if(changed) {
               saveSettings();
               loadImages();
            }

            return;
         }
         case 2:
            // The cursor wraps at both ends; for example, stepping down from the last of
            // menuEntries lands on 0.
            if(isUpHeld() || isLeftHeld()) {
               --this.menuIndex;
               if(this.menuIndex < 0) {
                  this.menuIndex = menuEntries.length - 1;
               }
            } else if(isDownHeld() || isFirePressed()) {
               ++this.menuIndex;
               if(this.menuIndex >= menuEntries.length) {
                  this.menuIndex = 0;
               }
            }

            // Confirm or key 9 acts on the cursor: 0 starts a new stage with -1, 1 builds the
            // three-slot load list, 2 opens settings, 3 and 4 open scrolling text pages, 5 opens
            // the link read from a property and exits, 6 calls loadLevelAlt(0).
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

                  this.skillMenu = new CommandMenu(slots, 190, Dialog.bigFont.getHeight() + 5, 3, Dialog.bigFont);
                  gameState = 14;
                  break;
               case 2:
                  gameState = 15;
                  break;

               case 3:
                  this.levelMenu = new ItemPreview("《游戏介绍》\n箫云枫为偿父愿，深山练剑十年，终练成绝技“天外飞仙”，出山后打败无数高手，却因儿女私情，遭到陷害，掉落山崖，被心地善良的女孩楚楚所救，楚楚帮助箫云枫，闯过重重难关，最终大仇得报，不想楚楚却失踪了，一个更大的阴谋即将揭开，更多精彩故事，尽在其中。\n《游戏说明》\n本游戏采用传统RPG战斗形式，通过主角一步步的探索，最终与心爱的人结合，消灭邪恶，拯救中原。\n《游戏帮助》\n移动：方向键及2,4,6,8键\nNPC对话：确认键及5键\n菜单，确认：左软键\n返回，进入商场：右软键\n飞行：1键\n查看任务：7键\n*键：进出虚空境", 220, Dialog.bigFont, (Object)null, (byte)1);
                  this.levelMenu.setPosition(280, Dialog.bigFont.getHeight(), 2);
                  gameState = 16;
                  break;
               case 4:
                  this.levelMenu = new ItemPreview("《游戏关于》\n\n游戏名称：江湖杀-美人心计\n游戏版本：V1.0.0\n\n内容提供商：\nExample Games\n示例开发组\n\n客服电话：000-00000000\n客服邮箱：service@mail.example", 220, Dialog.bigFont, (Object)null, (byte)1);
                  this.levelMenu.setPosition(280, Dialog.bigFont.getHeight(), 2);
                  gameState = 17;
                  break;
               case 5:
                  DoMidlet.openLink(DoMidlet.getProperty("Tj4Url"));
                  exitGame();
                  break;
               case 6:
                  loadLevelAlt(0);
               }
            } else if(Dialog.consumeKey(10, true)) {
               handleMenuBack(this.levelIndex);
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
            // Key 9 resets battleScene's screen and moves to state 8, which forwards keys to it,
            // with the field kept as defaultSceneId. Key 10 opens the purchase menu only when
            // autoBattleOn is set. Movement is still processed in the same call.
            if(Dialog.consumeKey(9, true)) {
               battleScene.resetScreen();
               defaultSceneId = gameState;
               gameState = 8;
            } else if(Dialog.consumeKey(10, true) && autoBattleOn) {
               showMainMenu();
            }

            this.updateActions();
            return;
         case 7:
            this.updateTyping2();
            return;
         case 8:
            battleScene.updateScreen2();
            return;
         case 9:
            this.advanceDialogue();
            return;
         case 10:
            this.closeSlide();
            return;
         case 12:
            this.updateConfirmMenu();
            return;
         case 13:
            this.updateChoiceMenu();
            return;
         case 14:
            // Back drops the slot menu and returns to the title list; the null check below then
            // skips the update in the same call.
            if (Dialog.consumeKey(10, true)) {
               this.skillMenu = null;
               gameState = 2;
            }

            if (this.skillMenu != null) {
               this.skillMenu.update();
               // Only a slot with a saved record can be loaded, so confirming an empty slot does
               // nothing.
               if ((isConfirmPressed() || Dialog.consumeKey(9, true)) && this.hasRecord[this.skillMenu.getSelected()]) {
                  this.enterStage(this.skillMenu.getSelected());
               }
            }
            return;
         case 15:
            // Back or confirm saves settings before returning to the title; other keys go to
            // adjustScrollBar.
            if (Dialog.consumeKey(10, true) || isConfirmPressed()) {
               saveSettings();
               gameState = 2;
               return;
            }

            this.adjustScrollBar();
            return;
         case 16:
         case 17:
            // The text pages close only on key 10; other keys are ignored.
            if(Dialog.consumeKey(10, true)) {
               this.levelMenu = null;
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
            this.menuPanel.updateItemSelect();
            return;
         case 21:
            // Key 10 clears data, restores previousState and resumes the script. lastState is set
            // before gameState is overwritten, so it holds this state.
            if(Dialog.consumeKey(10, true)) {
               clearData();
               this.lastState = gameState;
               gameState = this.previousState;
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
               switch(this.mainMenu.getSelected()) {
               case 0:
                  this.setPurchaseOption((byte)1);
                  break;
               case 1:
                  this.setPurchaseOption((byte)2);
                  break;
               case 2:
                  battleScene.openSubScreen(11, false);
                  defaultSceneId = gameState;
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

            int choice = this.choiceMenu.getSelected();
            this.helpDialog = null;
            this.choiceMenu = null;
            if(choice == 0) {
               this.setPurchaseOption((byte)0);
               return;
            }

            this.closePurchaseDialog(false);
            return;
         }
         case 33:
            this.updateMenuHelp();
            return;
         case 35:
            this.updateMenuLevelSelect();
            break;

         case 37:
            // Battle result: confirm clears battleData and the round, turn and tick counters, then
            // switches to nextState and resumes the script.
            if (isConfirmPressed() || Dialog.consumeKey(9, true)) {
               battleData = null;
               this.battleRound = 0;
               this.battleTurn = 0;
               this.animTick = 0;
               this.dialog = null;
               this.lastState = gameState;
               gameState = this.nextState;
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
      // hasLastChoice is set, and it stores -1, so a cancel reads differently from any index.
      if(isConfirmPressed() || Dialog.consumeKey(9, true)) {
         PlayerData.setValue("lastchoice", this.choiceMenu.getSelected());
         chosen = true;
      } else if(this.hasLastChoice && Dialog.consumeKey(10, true)) {
         PlayerData.setValue("lastchoice", -1);
         chosen = true;
      }

      // Either way, the dialog and the menu are dropped, the state returns to 5 and the waiting
      // script resumes.
      if(chosen) {
         this.helpDialog = null;
         this.choiceMenu = null;
         this.lastState = gameState;
         gameState = 5;
         resumeScript();
      }
   }

   public void updateConfirmMenu() {
      if(this.confirmMenu != null) {
         this.confirmMenu.update();
      }

      if(isConfirmPressed() || Dialog.consumeKey(9, true)) {
         // Index 0 accepts and passes pendingItem to getOrCreateTask, while any other index just
         // closes. pendingItem is cleared in both cases, so each prompt handles one item.
         if(this.confirmMenu.getSelected() == 0) {
            getOrCreateTask(this.pendingItem);
         }

         this.infoDialog = null;
         this.confirmMenu = null;
         this.pendingItem = null;
         this.lastState = gameState;
         gameState = 5;
         resumeScript();
      }
   }

   /**
    * Returns the first entry of entities2 with kind 1 that is not hidden and that the player can
    * target, so list order decides priority; null when none qualifies. Kind 1 entries must be
    * FontRenderer instances for the cast.
    */
   public FontRenderer findIdleMonster() {
      for(int i = 0; i < entities2.size(); ++i) {
         Effect ent = (Effect)entities2.elementAt(i);
         if(ent.kind == 1) {
            FontRenderer mon = (FontRenderer)ent;
            if(!mon.isHidden && this.player.canTarget(mon)) {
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
         } else if(isFirePressed()) {
            moved = true;
            this.player.setFacingDir((byte)3);
         }

         if(moved) {
            this.player.setMoveMode((byte)1);
            // Movement also activates a player who is neither airborne nor already active.
            if(!this.player.airborne && !this.player.active) {
               this.player.setActive(true);
            }
         }

         if(isConfirmPressed()) {
            // Interaction starts only from action state 0 and only with a monster whose waitState
            // is 0 or 2. A monster with a scriptName is attached to the player and its script is
            // run.
            if(this.player.actionState == 0) {
               FontRenderer mon = this.findIdleMonster();
               if(mon != null && (mon.waitState == 0 || mon.waitState == 2)) {
                  this.player.assignTarget(mon);
                  if(mon.scriptName != null) {
                     mon.attachTo(this.player);
                     setScript(mon.scriptName);
                  }
               }
            }
         } else if(Dialog.consumeKey(12, true)) {
            // Landing is allowed only if every tile the player's box touches is walkable, edges
            // included. Example: posX 50, boxW 20 and tileWidth 16 give columns 3 to 4. The break
            // leaves only the inner loop, but canLand stays false.
            if(this.player.airborne) {
               boolean canLand = true;
               int cellX = this.player.posX;
               int cellY = this.player.posY;
               int topCol = cellX / map.tileWidth;
               int topRow = cellY / map.tileHeight;
               int bottomCol = (cellX + this.player.boxW) / map.tileWidth;
               int bottomRow = (cellY + this.player.boxH) / map.tileHeight;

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
            openPlot();
         } else if(Dialog.consumeKey(18, true)) {

            showMessage(((ItemEntry)npcList.elementAt(0)).content.text, (byte)0);

         }
      }

   }

   public static byte findSlideDirection(FontRenderer a) {
      // Tile under the centre of the actor's box.
      int cx = (a.posX + a.boxW / 2) / map.tileWidth;
      int cy = (a.posY + a.boxW / 2) / map.tileHeight;
      int horizBlock = 0;
      int vertBlock = 0;

      int result;
      // Probes eight tiles around that tile using the actor's direction row, so direction must be
      // 0 to 3. Each in-bounds, walkable probe adds its dirBits weight to the first-half or
      // second-half sum, and the loop variable is reused for the result afterwards.
      for(result = 0; result < 8; ++result) {
         int tx = cx + dirDx[a.direction][result];
         int ty = cy + dirDy[a.direction][result];
         if(tx >= 0 && ty >= 0 && tx < map.mapCols && ty < map.mapRows && map.isWalkable(tx, ty)) {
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
      } else if(a.direction != 0 && a.direction != 1) {
         if(a.direction == 2 || a.direction == 3) {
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

   public static void slideActor(FontRenderer a, int speed) {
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
}
