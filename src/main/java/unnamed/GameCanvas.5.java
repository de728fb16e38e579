/*
 * Runs the main game screen on a fixed 240 by 320 canvas. Each frame the player hero moves, party
 * followers are placed from a shared trail of the leader's recent positions, and stepping onto a
 * new tile may start a script. The camera follows the focused actor and is clamped to the map
 * bounds. It either jumps straight there or eases toward it at the actor's speed. Movement checks
 * read the static map and summoned-entity list, so they need a loaded map. The rest draws framed
 * panels, a pause screen, a paging intro screen whose index wraps both ways, and an offscreen
 * snapshot of the map.
 */
package unnamed;

import com.game5a.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map, camera origin, party list, trail queue and summoned list are static, so the static movement
 * checks and every instance method see the same state.
 */
public class GameCanvas extends Canvas implements GameListener, Runnable {
    public static String MSG_GAIN_ITEM = "获得：\n";
    public static String MSG_LOST_ITEM = "失去：\n";

    public static String MSG_SILVER = "银两";

    public static String MSG_REMOVE_SKILL = "移除技能：\n";

    public static String CONFIRM_YES = "是";

    public static String[] EQUIP_CANCEL_OPTIONS = {"装备", "取消"};
    public static String[] ACCEPT_REJECT_STRINGS = {"接受任务", "拒绝任务"};
    public static String[] ITEM_USAGE_STRINGS = {"使用物品", "取消"};
    public static String LANDSCAPE_NOT_SUPPORTED = "本游戏不支持横屏操作";

    public static final String[] EFFECT_CLASS_NAMES = {"n_fjian", "n_fshan", "n_fhua", "n_fqin", "n_fjing"};
    /**
     * Screen mode shared by all code here: intro loading sets 33 or 35, leaving the level select
     * sets 2, and tile scripts run only while it is 5.
     */
    public static byte gameState;
    public Menu menu;
    public boolean paused2;
    int levelIndex;
    Image levelImage;
    Image logoImage;
    int dialogPending;

    /**
     * Logo bob offsets indexed by frameTick % 8, so only the first eight entries are ever read.
     */
    public static final byte[] bobOffsets = {0, 0, 0, 1, 1, 1, 2, 2, 2};

    public static FontRenderer roamingActor;

    /**
     * Frames since the roaming actor last picked a wander target; it resets at 30.
     */
    public int frameCounter;
    /**
     * Per-frame step from stepToward: index 0 is subtracted from x and index 1 from y.
     */
    public int[] idList;
    /**
     * Frames left in the current wander leg, drawn from 7 to 12 by randomInt.
     */
    public int moveSteps;

    private String scriptFile;
    private String scriptBaseName;

    public static GameCanvas instance;

    public static GameMap map;

    /**
     * Top-left of the 240 by 320 view in map pixels; on maps larger than the screen it stays
     * within 0..width-240 and 0..height-320.
     */
    static int cameraX;
    static int cameraY;

    int cursorIndex;

    int panelX;

    public static ChapterInfo[] actorTable;
    public static Item2[] mapObjectTable;

    public Hero player;

    /**
     * Holds int[]{x, y, direction} entries of the leader's past positions, oldest first and at
     * most 20; followers copy their position from it.
     */
    public static Vector actionQueue = new Vector();

    public boolean followEnabled = true;

    /**
     * Follower loops start at index 1, so element 0 is taken as the leader.
     */
    public static Vector heroes = new Vector();
    public static Vector summonedEntities = new Vector();

    int clickX;
    int clickY;
    int targetX;
    int lastY;
    FontRenderer selectedActor;

    private Image backgroundImage;

    int menuIndex;
    Image ballImage;

    /**
     * Rise-and-fall offsets of up to 3 pixels for the menu balls, read with frameTick % (length -
     * 1).
     */
    private int[] moveFrames = {1, 1, 1, 2, 2, 2, 3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0};

    int charWidth;
    /**
     * Last tile checked for a script, so a script fires once on entering a tile, not on every
     * frame spent standing on it.
     */
    private int lastTileX;
    private int lastTileY;

    TextBlock levelMenu;

    public static Image frameImage;

    public void updatePlayer() {
        // Nothing updates while busyState is nonzero. With moveState 1 and following enabled, the
        // hero moves if the step is clear, else slideActor is tried.
        if (this.player.busyState == 0) {
            if (this.player.moveState == 1) {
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
                ((Hero) heroes.elementAt(i)).followMove(this.player.moveState);
            }
            // Only state 5 checks tiles. The tile comes from the hero's centre pixel: x 100, width
            // 16 and tileWidth 16 give (100 + 8) / 16 = 6.
            if (gameState == 5) {
                int tileX = (this.player.x + (this.player.width >> 1)) / map.tileWidth;
                int tileY = (this.player.y + (this.player.height >> 1)) / map.tileHeight;
                if (tileX != this.lastTileX || tileY != this.lastTileY) {
                    this.lastTileX = tileX;
                    this.lastTileY = tileY;
                    String script = getTextAt(tileX, tileY);
                    if (script != null) {
                        // The hero's action is set to 0 before the tile's script is handed to
                        // setScript.
                        this.player.setAction((byte) 0, true);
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
        int[] pos = new int[]{this.player.x, this.player.y, ((Hero) this.player).direction};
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
                int[] trailPos = (int[]) actionQueue.elementAt(hero.trailIndex);
                hero.setDirection((byte) trailPos[2]);
                hero.x = trailPos[0];
                hero.y = trailPos[1];
                if (actionQueue.size() < 20) {
                    hero.trailIndex++;
                }
            }
        }
    }

    public void updateMovement() {
        // Wandering runs only while a roaming actor is set.
        if (roamingActor != null) {
            this.frameCounter++;
            if (this.frameCounter >= 30) {
                this.frameCounter = 0;

                // The target is a random point within wanderRange of the player on each axis.
                int targetX = ErrorLogger.randomInt(this.player.x - Fighter.wanderRange, this.player.x + Fighter.wanderRange);
                int targetY = ErrorLogger.randomInt(this.player.y - Fighter.wanderRange, this.player.y + Fighter.wanderRange);

                // The step is subtracted from the actor's position below, and the sign of its x
                // part picks facing 2 or 3.
                this.idList = ErrorLogger.stepToward(roamingActor.x, roamingActor.y, targetX, targetY, 10);

                this.moveSteps = ErrorLogger.randomInt(7, 12);

                if (this.idList[0] > 0) {
                    roamingActor.setDirection((byte) 2);
                } else {
                    roamingActor.setDirection((byte) 3);
                }
            }
            // The same step repeats for moveSteps frames, then the actor stands still until the
            // next 30-frame pick.
            if (this.moveSteps > 0) {
                if (this.idList != null) {
                    roamingActor.x -= this.idList[0];
                    roamingActor.y -= this.idList[1];
                }
                this.moveSteps--;
            }
        }
    }

    /**
     * Looks up the actor by index, optionally hands it to followCamera, and always records it as
     * selectedActor.
     */
    public void selectAndCenter(int index, boolean centerCamera, boolean pauseMonster) {
        FontRenderer selectedActor2 = getActor(index);
        if (centerCamera) {
            followCamera(selectedActor2, pauseMonster);
        }
        this.selectedActor = selectedActor2;
    }

    /**
     * Aims at the actor's centre minus half the screen, clamped to the map. For example, map width
     * 480 and focus x 400 give 280, clamped to 240. Eased mode moves each axis by the actor's
     * absolute speed, or 2 when that is zero, and snaps onto the target rather than overshooting.
     */
    private void centerCamera(FontRenderer selectedActor2, boolean instant) {
        if (map == null) {
            return;
        }

        int focusX = selectedActor2.x + (selectedActor2.width >> 1);
        int focusY = selectedActor2.y + (selectedActor2.height >> 1);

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
            if (selectedActor2.speedX != 0) {
                speedX = Math.abs(selectedActor2.speedX);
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
            if (selectedActor2.speedY != 0) {
                speedY = Math.abs(selectedActor2.speedY);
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

        // targetX and lastY hold the view's centre point in map pixels.
        this.targetX = cameraX + 120;
        this.lastY = cameraY + 160;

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
    public static boolean canMove(FontRenderer actor) {
        return canMoveBy(actor, actor.stepX, actor.stepY);
    }

    public static boolean canMoveBy(FontRenderer actor, int deltaX, int deltaY) {
        // A zero step counts as blocked, so canMove is false for an actor that is not stepping.
        if (deltaX == 0 && deltaY == 0) {
            return false;
        }

        if (map == null) {
            return false;
        }

        int newX = actor.x + deltaX;
        int newY = actor.y + deltaY;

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
                if (!map.isPassable(tx, ty)) {
                    return false;
                }
            }
        }

        // Only kind-0 actors are blocked by summoned entities, and only by ones that are shown,
        // active and not kind 0 themselves.
        if (actor.kind == 0) {
            for (int idx = 0; idx < summonedEntities.size(); idx++) {
                Effect effect = (Effect) summonedEntities.elementAt(idx);

                if (effect.hidden || !effect.active || effect.kind == 0) {
                    continue;
                }

                if (ErrorLogger.intersects(newX, newY, actor.width, actor.height, effect.x, effect.y, effect.width, effect.height)) {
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
    public void paintOverlay(Graphics g) {
        Dialog.applyClip(g);

        if (backgroundImage != null) {
            ErrorLogger.drawImage(g, backgroundImage, 0, 0, 0);
        }

        if (ballImage != null) {
            // The entry's text width sets the panel: a 60-pixel text gives a 70-pixel panel at x
            // (240 - 70) / 2 = 85.
            int textWidth = Dialog.bigFont.stringWidth(menuEntries[menuIndex]);
            int panelWidth = textWidth + 10;
            int panelX = (240 - panelWidth) / 2;
            int panelY = 320 - ballImage.getHeight() - 10;

            Dialog.bigFont.drawString(g, menuEntries[menuIndex], panelX + 12, panelY + 3,
                    0xFFFF3B, 6455, (byte) 1);

            // Both balls use the same bob offset so they move together. The left one sits flush
            // with the panel's left edge and the right one 10 pixels past its right edge.
            ErrorLogger.drawImage(g, ballImage, panelX - ballImage.getWidth(),
                    panelY + moveFrames[ErrorLogger.frameTick % (moveFrames.length - 1)], 0);

            ErrorLogger.drawImage(g, ballImage, panelX + panelWidth + 10,
                    panelY + moveFrames[ErrorLogger.frameTick % (moveFrames.length - 1)], 2);
        }

        Dialog.applyClip(g);
        // The logo is always drawn, so logoImage must be loaded first; it sits 2 pixels from the
        // right edge and bobs with bobOffsets.
        g.drawImage(logoImage, 240 - logoImage.getWidth() - 2,
                320 - logoImage.getHeight() - 60 + bobOffsets[ErrorLogger.frameTick % 8], 0);
    }
    /**
     * Loads page image /mg<index>.png. If loading throws, the trace is printed and the field keeps
     * its previous image.
     */
    public void loadLevel(int levelIndex) {
        this.levelIndex = levelIndex;

        try {
            this.levelImage = Image.createImage("/mg" + this.levelIndex + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Text starts above two font lines plus 40 pixels, and moves up a further image height
        // plus 10 when an image exists.
        int textY = 320 - Dialog.bigFont.lineHeight() * 2 - 40;
        if (this.levelImage != null) {
            textY -= this.levelImage.getHeight() + 10;
        }
        this.levelMenu = new TextBlock(introTexts[this.levelIndex], 240 - 20, Dialog.bigFont, null, (byte) 1);
        this.levelMenu.layout(textY, Dialog.bigFont.lineHeight(), 2);
        // loadLevelAlt repeats this work but ends in state 33 instead.
        gameState = 35;
    }

    public void loadLevelAlt(int levelIndex) {
        this.levelIndex = levelIndex;

        try {
            this.levelImage = Image.createImage("/mg" + this.levelIndex + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int textY = 320 - Dialog.bigFont.lineHeight() * 2 - 40;
        if (this.levelImage != null) {
            textY -= this.levelImage.getHeight() + 10;
        }
        this.levelMenu = new TextBlock(introTexts[this.levelIndex], 240 - 20, Dialog.bigFont, null, (byte) 1);
        this.levelMenu.layout(textY, Dialog.bigFont.lineHeight(), 2);
        gameState = 33;
    }


    /**
     * Paging wraps both ways over introTexts: up or down on the last page goes to 0, and left or
     * fire on page 0 goes to the last. Every page turn resets dialogPending.
     */
    public void updateMenuLevelSelect() {
        int oldLevel = this.levelIndex;

        if (isUpHeld() || isDownHeld()) {
            this.levelIndex++;
            if (this.levelIndex >= introTexts.length) {
                this.levelIndex = 0;
            }
            this.dialogPending = 0;
        } else if (isLeftHeld() || isFirePressed()) {
            this.levelIndex--;
            if (this.levelIndex < 0) {
                this.levelIndex = introTexts.length - 1;
            }
            this.dialogPending = 0;
        }

        // The image and layout are rebuilt only when the page changed, not every frame.
        if (oldLevel != this.levelIndex) {
            loadLevel(this.levelIndex);
        }

        // Key 9 opens the link stored under "Tj<n>Url" and exits.
        if (Dialog.consumeKey(9, true)) {
            DoMidlet.openUrl(DoMidlet.getProperty("Tj" + (this.levelIndex + 1) + "Url"));
            GameCanvas.instance.exitGame();
            exitGame();
        } else if (Dialog.consumeKey(10, true)) {
            this.dialogPending = 0;
            gameState = 2;
        }
    }


    public void updateMenuHelp() {
        int oldLevel = this.levelIndex;

        if (isUpHeld() || isDownHeld()) {
            this.levelIndex++;
            if (this.levelIndex >= introTexts.length) {
                this.levelIndex = 0;
            }
            this.dialogPending = 0;
        } else if (isLeftHeld() || isFirePressed()) {
            this.levelIndex--;
            if (this.levelIndex < 0) {
                this.levelIndex = introTexts.length - 1;
            }
            this.dialogPending = 0;
        }

        if (oldLevel != this.levelIndex) {
            loadLevelAlt(this.levelIndex);
        }

        // Key 9 opens the link stored under "Tj<n>Url" and exits; key 10 just exits.
        if (Dialog.consumeKey(9, true)) {
            DoMidlet.openUrl(DoMidlet.getProperty("Tj" + (this.levelIndex + 1) + "Url"));
            exitGame();
        } else if (Dialog.consumeKey(10, true)) {
            exitGame();
        }
    }


    /**
     * Draws the current page image, its text, two labels, a progress bar and a page counter inside
     * a full-screen panel.
     */
    public void paintHelpScreen(Graphics g) {
        drawFramedPanel(g, 0, 0, 240, 320, false);

        if (this.levelImage != null) {
            ErrorLogger.drawImage(g, this.levelImage, (240 - this.levelImage.getWidth()) >> 1, 10, 0);
        }

        if (this.levelMenu != null) {
            // The text is anchored at the bottom: its top sits its own height plus 25 above the
            // counter line.
            this.levelMenu.paint(g, 10, 320 - Dialog.bigFont.lineHeight() * 2 - this.levelMenu.textHeight() - 25);
        }

        Dialog.applyClip(g);
        Dialog.bigFont.drawString(g, "免费下载", 10, 320 - Dialog.bigFont.lineHeight() - 5, 0xFFFF00, 0, (byte) 1);
        String buttonText = "返回";
        Dialog.bigFont.drawString(g, buttonText, 240 - Dialog.bigFont.stringWidth(buttonText) - 10,
                320 - Dialog.bigFont.lineHeight() - 5, 0xFFFF00, 0, (byte) 1);

        Dialog.applyClip(g);
        g.setColor(0xFFFFFF);
        // The outline lies one pixel outside the 120 by 2 bar, so the fill sits inside it.
        g.drawRect(59, 269, 120 + 1, 2 + 1);

        g.setColor(0xFF0000);
        // Bar width is dialogPending * 120 / 50, so 50 fills the track and 25 draws 60 pixels.
        g.fillRect(60, 270, dialogPending * 120 / 50, 2);

        // The counter is one-based, for example (2/5) for index 1 of five pages.
        String pageText = "（" + (this.levelIndex + 1) + "/" + introTexts.length + "）";
        Dialog.bigFont.drawString(g, pageText,
                (240 - Dialog.bigFont.stringWidth(pageText)) >> 1,
                320 - Dialog.bigFont.lineHeight() * 2 - 5, 0xFFFFFF, 0, (byte) 1);
    }

    /**
     * Same layout as paintHelpScreen; only the right-hand label differs.
     */
    public void paintExitScreen(Graphics g) {
        drawFramedPanel(g, 0, 0, 240, 320, false);

        if (this.levelImage != null) {
            ErrorLogger.drawImage(g, this.levelImage, (240 - this.levelImage.getWidth()) >> 1, 10, 0);
        }

        if (this.levelMenu != null) {
            this.levelMenu.paint(g, 10, 320 - Dialog.bigFont.lineHeight() * 2 - this.levelMenu.textHeight() - 25);
        }

        Dialog.applyClip(g);
        Dialog.bigFont.drawString(g, "免费下载", 10, 320 - Dialog.bigFont.lineHeight() - 5, 0xFFFF00, 0, (byte) 1);
        String buttonText = "退出";
        Dialog.bigFont.drawString(g, buttonText, 240 - Dialog.bigFont.stringWidth(buttonText) - 10,
                320 - Dialog.bigFont.lineHeight() - 5, 0xFFFF00, 0, (byte) 1);

        Dialog.applyClip(g);
        g.setColor(0xFFFFFF);
        g.drawRect(59, 269, 120 + 1, 2 + 1);

        g.setColor(0xFF0000);
        g.fillRect(60, 270, dialogPending * 120 / 50, 2);

        String pageText = "（" + (this.levelIndex + 1) + "/" + introTexts.length + "）";
        Dialog.bigFont.drawString(g, pageText,
                (240 - Dialog.bigFont.stringWidth(pageText)) >> 1,
                320 - Dialog.bigFont.lineHeight() * 2 - 5, 0xFFFFFF, 0, (byte) 1);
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

        map.paintBackground(tmp, 0, 0);
        paintSpritesOfType(tmp, (byte) 2);
        map.paintForeground(tmp, 0, 0);
        if (color >= 0) {
            ErrorLogger.fillAlphaRect(tmp, (alpha << 24) | color, 0, 0, out.getWidth(), out.getHeight());
        }
    }

    /**
     * While paused2 is set only the black pause screen is drawn; the hint text and the return
     * label's corner depend on Dialog.isReady. Otherwise renderScene draws the game.
     */
    protected void paint(Graphics g) {
        Dialog.applyClip(g);
        if (this.paused2) {
            Dialog.applyClip(g);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            String pauseText = "游戏暂停";
            Dialog.smallFont.drawString(g, pauseText,
                    (240 - Dialog.smallFont.stringWidth(pauseText)) / 2,
                    160 - Dialog.smallFont.lineHeight(), 0xFFFFFF);

            if (Dialog.isReady()) {
                String hint = "按右软键返回";
                Dialog.smallFont.drawString(g, hint, (240 - Dialog.smallFont.stringWidth(hint)) / 2, 160, 0xFFFFFF);
                Dialog.smallFont.drawString(g, "返回", 240 - Dialog.smallFont.stringWidth("返回") - 5,
                        320 - Dialog.smallFont.lineHeight() - 5, 0xFFFFFF);
            } else {
                String hint = "按左软键返回";
                Dialog.smallFont.drawString(g, hint, (240 - Dialog.smallFont.stringWidth(hint)) / 2, 160, 0xFFFFFF);
                Dialog.smallFont.drawString(g, "返回", 5, 320 - Dialog.smallFont.lineHeight() - 5, 0xFFFFFF);
            }
            return;
        }
        renderScene(g);
        g.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 0, -50, 0);
    }
}
