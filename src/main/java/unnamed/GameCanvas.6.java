/*
 * Draws a fixed 240 by 320 game screen and runs timed full-screen overlays on top of it, and also
 * loads item records from a binary resource and parses comma and semicolon separated number
 * strings. The start and set methods only store parameters and turn flags on. paintScene then
 * moves each active overlay one step per call, so every duration is a count of painted frames. The
 * map, camera position, entity vector and gameState are static, so they are shared with the rest
 * of the program and with every instance. paintItemMenu and paintSkillMenu each reveal two text
 * rows character by character, and their progress counters also advance once per paint.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {
    public static String GAIN_MSG = "获得：\n";
    public static String LOST_MSG = "失去：\n";
    public static String SILVER = "银两";
    public static String REMOVE_SKILL_MSG = "移除技能：\n";
    public static String EXP_GAIN_MSG = "获得经验：";
    public static String SILVER_GAIN_MSG = "获得银两：";
    public static String[] equipCancelButtons = {"装备", "取消"};
    public static String[] questButtons = {"接受任务", "拒绝任务"};
    public static String[] useItemButtons = {"使用物品", "取消"};
    public static String landscapeNotSupported = "本游戏不支持横屏操作";
    public static final String[] effectNames = {"n_fjian", "n_fshan", "n_fhua", "n_fqin", "n_fjing"};
    /**
     * Shared screen state that selects what is painted: the HUD appears only in states 5 and 30,
     * state 25 adds a background fill under the alternating overlay, and state 31 prevents pausing
     * in hideNotify.
     */
    public static byte gameState;
    public Image bufferImage;
    ItemPreview itemPreview;
    public String promptText;
    private Image cachedImage;
    public boolean paused2;
    public static final byte[] aDirections = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    public static Actor currentActor;
    private byte walk;
    private byte transition;
    public static GameMap map;
    /**
     * Camera offset shared with the map scroll; updateShake adds the shake offset to it, and
     * paintScene saves and restores it around the scene so the shake lasts for that frame only.
     */
    static int cameraX;
    static int cameraY;
    private int touchStartX;
    private int touchStartY;
    boolean needsRedraw2;
    int lastKey;
    int lastKeyRepeat;
    /**
     * When non-null while a fully opaque tint is active, the sprites are drawn again above the
     * tint; clearEffects resets it to null.
     */
    int[] keyStates;
    boolean fullRedraw;
    int dragOffset;
    int dragStartX;
    int mapWidthTiles;
    int cursorRow;
    int pressedKey;
    int releasedKey;
    boolean menuOpen;
    int menuIndex2;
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
    //item records
    public static Item[] itemDefs;
    public Hero player;
    /**
     * Effect objects that paintSpritesOfType sorts in place by their bottom edge on every draw, so
     * their order in the vector changes as a side effect of painting.
     */
    public static Vector entities2 = new Vector<>();
    public String currentScript;
    public static byte difficulty;
    int frameCounter;
    int stepCounter;
    int waitCounter;
    public int selectedIndex;
    int panelX2;
    ListView typewriterText;
    int panelY2;
    String speakerName;
    boolean portraitFlipped;
    Animation portraitSprite;
    int charWidth;
    int progressSum;
    /**
     * Character count of each of the two visible typewriter rows, used by paintItemMenu to find
     * where each row starts in the reveal sequence.
     */
    int[] progressBars = new int[2];
    int progressTotal;
    boolean typeWaitDone;
    boolean typeSkip;
    int randomDelay;
    int pauseTimer;
    int lineIndex;
    byte dialogPosition;
    boolean dialogLeft;
    ItemPreview currentDialog;
    public int textWidth;
    public int textCharWidth;
    ListView currentText2;
    int lineScroll;
    String currentSpeaker;
    boolean textWaitDone;
    int textPause;
    /**
     * Per-row character counts for paintSkillMenu, with the same role that progressBars has for
     * paintItemMenu.
     */
    int[] textProgress = new int[2];
    int textProgressSum;
    public static boolean autoBattleOn;
    Vector dialogLines = new Vector<>();
    public boolean blockInput;
    int flashTimer;
    int idleCounter;
    public static Image keyImage;
    private boolean needRefresh2;
    private int fpsCounter;
    private int fpsTimer;
    private int fpsLimit;
    private byte fadeLevel;
    private int bgmVolume;
    private int sfxVolume;
    int zoomLevel;
    int dialogIndex;
    public Image buttonImage;
    public Image buttonPressedImage;
    public Image iconAttack;
    public Image bottomImage;
    public Image bottomRightImage;
    public static final int[] gradientColors = {-1049089, -1049089, -1049089, -1573633, -2622209, -3998721, -5441281, -6950145,
            -8394758, -10364945, -12532512, -14438449, -15622725, -15622725, -15622725};

    /**
     * Draws a translucent bar along the bottom of the screen with the first queued line scrolling
     * left by 4 pixels per flashTimer step. dialogLines must not be empty, because firstElement
     * throws NoSuchElementException on an empty Vector.
     */
    public void paintDialog(Graphics g) {
        if (this.blockInput) {
            Dialog.applyClip(g);
            int barY = 320 - Dialog.bigFont.getLineHeight() - 10;
            ErrorLogger.fillRectColor(g, -2013265920, 0, barY - 2, 240, Dialog.bigFont.getLineHeight() + 4);
            String line = (String) this.dialogLines.firstElement();
            Dialog.bigFont.drawText(g, line, 240 - 4 * this.flashTimer, barY, 16777215, 0, (byte) 0);
        }
    }


    /**
     * Chooses one of three layouts by dialogPosition: 1 fills the whole screen, 0 is a full-width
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
            if (this.dialogPosition == 1) {
                byte pad = 10;
                textY = 25;
                drawFramedPanel(g, 0, 0, 240, 320, true);
                this.currentDialog.draw(g, pad, textY);
            } else if (this.dialogPosition == 0) {
                byte pad = 10;
                boxW = 240;
                textY = (320 - this.currentDialog.getHeight()) / 2 - 10;
                boxH = this.currentDialog.getHeight() + 20;
                // Adds room under the text for the key prompt image, which is drawn below the text
                // further down.
                if (this.dialogLeft) {
                    boxH += keyImage.getHeight();
                }

                drawFramedPanel(g, 0, textY - 10, boxW, boxH, true);
                this.currentDialog.draw(g, pad, textY);
            } else if (this.dialogPosition == 2) {
                byte pad = 10;
                boxW = (Dialog.bigFont.getCharWidth() * 10);
                textX = (240 - boxW) / 2;
                textY = (320 - this.currentDialog.getHeight()) / 2 - 10;
                boxH = this.currentDialog.getHeight() + 20;
                if (this.dialogLeft) {
                    boxH += keyImage.getHeight();
                }

                drawFramedPanel(g, textX, textY - 10, boxW, boxH, true);
                this.currentDialog.draw(g, pad, textY);
            }

            if (this.dialogLeft) {
                // The shift binds more loosely than the minus, so this centers the image at (240 -
                // width) / 2.
                ErrorLogger.drawImage(g, keyImage, 240 - keyImage.getWidth() >> 1, textY + this.currentDialog.getHeight() + 5, 0);
            }

        }
    }

    /**
     * Times the portrait animation. After a random wait of roughly 20 to 40 frames, typeSkip is
     * set for one or two durations of the sprite's first frame, and then it clears and a new wait
     * begins. randomDelay 0 means a new wait must be drawn, so the frame that draws it is not
     * counted.
     */
    public void updateFlicker() {
        if (this.portraitSprite == null) {
            return;
        }
        if (!this.typeSkip) {
            if (this.randomDelay == 0) {
                this.randomDelay = ErrorLogger.randomInt(20, 40);
            } else {
                ++this.lineIndex;
                if (this.lineIndex >= this.randomDelay) {
                    if (ErrorLogger.randomValue() < 80) {
                        // Uses the single frame duration when randomValue is below 80 and double
                        // the duration otherwise.
                        this.pauseTimer = this.portraitSprite.frames[0].duration;
                    } else {
                        this.pauseTimer = this.portraitSprite.frames[0].duration * 2;
                    }

                    this.randomDelay = 0;
                    this.lineIndex = 0;
                    this.typeSkip = true;
                }
            }
        } else {
            ++this.lineIndex;
            if (this.lineIndex >= this.pauseTimer) {
                this.lineIndex = 0;
                this.typeSkip = false;
            }
        }

    }

    /**
     * Draws the scene, a three-line box at the bottom with an optional portrait, the speaker name,
     * and two text rows revealed over time. progressSum rises by one per call until it passes
     * progressTotal, after which every row is drawn in full. The reveal speed therefore depends on
     * the paint rate.
     */
    public void paintItemMenu(Graphics g) {
        this.paintScene(g);
        Dialog.applyClip(g);
        int lineH = Dialog.bigFont.getLineHeight() + 5;
        int boxH = lineH * 3 + 10;
        // The shift applies after the subtraction, so a text block panelY2 pixels wide is centered
        // horizontally.
        int textX = 240 - this.panelY2 >> 1;
        int textY = 320 - boxH;
        drawFramedPanel(g, 0, textY, 240, boxH, true);
        if (this.portraitSprite != null) {
            // While the flicker phase is active, lineIndex is passed as the animation time so the
            // sprite plays through its frames; at other times the shorter draw call is used.
            if (this.typeSkip) {
                if (this.portraitFlipped) {
                    this.portraitSprite.draw(g, 0, this.lineIndex, 0, textY, true);
                } else {
                    this.portraitSprite.draw(g, 0, this.lineIndex, 240, textY, false);
                }
            } else if (this.portraitFlipped) {
                this.portraitSprite.draw(g, 0, 0, textY, true);
            } else {
                this.portraitSprite.draw(g, 0, 240, textY, false);
            }
        }

        Dialog.applyClip(g);
        textY += 5;
        int headerY = textY + (lineH - Dialog.bigFont.getLineHeight() >> 1);
        Dialog.bigFont.drawText(g, this.speakerName, textX, headerY, 16777215, 255, (byte) 1);
        if (!this.typeWaitDone) {
            ++this.progressSum;
            if (this.progressSum > this.progressTotal) {
                this.typeWaitDone = true;
            }
        }

        headerY += lineH;
        if (this.typewriterText != null) {
            int charIndex = 0;

            // reveal the two visible rows progressively by clipping
            for (int row = 0; row < 2 && this.panelX2 + row < this.typewriterText.getCount(); ++row) {
                boolean drawRow = false;
                if (this.typeWaitDone) {
                    drawRow = true;
                } else if (this.progressSum > charIndex) {
                    drawRow = true;
                    if (this.progressSum < charIndex + this.progressBars[row]) {
                        // This clip is left in place, which does no harm because a partly shown
                        // row is always the last row drawn in the loop.
                        g.setClip(textX, headerY + lineH * row, this.charWidth * (this.progressSum - charIndex), lineH);
                    }
                }

                if (drawRow) {
                    this.typewriterText.drawRow(g, this.panelX2 + row, textX, headerY + lineH * row);
                }

                charIndex += this.progressBars[row];
            }
        }

    }

    /**
     * Does the same two-row reveal as paintItemMenu, using its own text, counters and width, but
     * paints no scene or portrait and skips the speaker line when currentSpeaker is null.
     */
    public void paintSkillMenu(Graphics g) {
        Dialog.applyClip(g);
        int lineH = Dialog.bigFont.getLineHeight() + 5;
        int boxH = lineH * 3 + 10;
        int textX = 240 - this.textWidth >> 1;
        int textY = 320 - boxH;
        drawFramedPanel(g, 0, textY, 240, boxH, true);
        Dialog.applyClip(g);
        textY += 5;
        int headerY = textY + (lineH - Dialog.bigFont.getLineHeight() >> 1);
        if (this.currentSpeaker != null) {
            Dialog.bigFont.drawText(g, this.currentSpeaker, textX, headerY, 16777215, 255, (byte) 1);
        }

        if (!this.textWaitDone) {
            ++this.textPause;
            if (this.textPause > this.textProgressSum) {
                this.textWaitDone = true;
            }
        }

        headerY += lineH;
        if (this.currentText2 != null) {
            int charIndex = 0;

            for (int row = 0; row < 2 && this.lineScroll + row < this.currentText2.getCount(); ++row) {
                boolean drawRow = false;
                if (this.textWaitDone) {
                    drawRow = true;
                } else if (this.textPause > charIndex) {
                    drawRow = true;
                    if (this.textPause < charIndex + this.textProgress[row]) {
                        g.setClip(textX, headerY + lineH * row, this.textCharWidth * (this.textPause - charIndex), lineH);
                    }
                }

                if (drawRow) {
                    this.currentText2.drawRow(g, this.lineScroll + row, textX, headerY + lineH * row);
                }

                charIndex += this.textProgress[row];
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
            this.needsRedraw2 = false;
        } else {
            this.needsRedraw2 = true;
            int keyRepeat;
            if (percent > 0 && percent < 100) {
                keyRepeat = percent * 255 / 100;
            } else {
                keyRepeat = 255;
            }

            this.lastKey = argb;
            this.lastKeyRepeat = keyRepeat;
        }
    }

    /**
     * Sets up a fade whose alpha moves in a straight line from startPercent to endPercent over
     * duration frames. Only the lower start and the upper end are clamped. A negative colour or a
     * duration of zero or less turns the fade off.
     */
    public void startFlash(int argb, int startPercent, int endPercent, int duration) {
        if (argb >= 0 && duration > 0) {
            this.fullRedraw = true;
            this.dragOffset = argb;
            if (startPercent < 0) {
                startPercent = 0;
            }

            this.dragStartX = startPercent * 255 / 100;
            if (endPercent > 100) {
                endPercent = 100;
            }

            this.mapWidthTiles = endPercent * 255 / 100;
            this.cursorRow = duration;
            this.pressedKey = 0;
        } else {
            this.fullRedraw = false;
        }
    }

    /**
     * Sets up an overlay that alternates between two colours on alternate frames at one alpha. A
     * negative second colour makes the first colour flash every other frame. A duration of 0 runs
     * until the effect is cleared.
     */
    public void startShake(int argb1, int argb2, int opacity, int duration) {
        if (argb1 >= 0 && duration >= 0) {
            this.cursorCol = argb1;
            this.cursorIndex = argb2;
            int keyRepeat;
            if (opacity > 0 && opacity < 100) {
                keyRepeat = opacity * 255 / 100;
            } else {
                keyRepeat = 255;
            }

            this.topRow = keyRepeat;
            this.menuIndex2 = duration;
            this.offsetY = 0;
            this.menuOpen = true;
        } else {
            this.menuOpen = false;
        }
    }

    /**
     * Sets up black bars: fadeStep 0 draws them top and bottom and 1 draws them left and right,
     * reaching sizes centerX and centerY. With end 0 they grow from nothing, and otherwise they
     * close in from a fully covered screen. A flags value of zero or less shows them at once at
     * full size.
     */
    public void startWipe(int centerX, int centerY, int flags, byte start, byte end) {
        if (centerX < 0) {
            this.gridVisible = false;
        } else {
            this.panelX = centerX;
            this.panelY = centerY;
            this.fadeStep = start;
            this.fadeTarget2 = end;
            this.tileY = flags;
            this.gridCols = 0;
            this.gridVisible = true;
        }

    }

    /**
     * Hides the wipe bars and instead shrinks them from the last startWipe sizes to zero over
     * start frames, using the last fadeStep. Zero or less turns the shrink off.
     */
    public void startFadeOut(int start) {
        this.gridVisible = false;
        if (start <= 0) {
            this.fading = false;
        } else {
            this.panelWidth = start;
            this.panelHeight = 0;
            this.fading = true;
        }
    }

    public void clearEffects() {
        this.needsRedraw2 = false;
        this.menuOpen = false;
        this.gridVisible = false;
        this.fading = false;
        this.keyStates = null;
    }

    /**
     * Converts the transparency percent to alpha the same way setTint does, and stores it with the
     * colour.
     */
    public void setFilter(int color, int transparency) {
        this.zoomLevel = color;
        int keyRepeat;
        if (transparency > 0 && transparency < 100) {
            keyRepeat = transparency * 255 / 100;
        } else {
            keyRepeat = 255;
        }

        this.dialogIndex = keyRepeat;
    }

    /**
     * Starts a screen shake of amplitude pixels: axis 0 shakes horizontally, 1 vertically, and any
     * other value both. A duration of 0 runs until stopped, and a negative duration stops the
     * shake.
     */
    public void startBlink(int duration, int amplitude, byte axis) {
        if (duration < 0) {
            this.needRefresh2 = false;
        } else {
            this.fpsCounter = duration;
            this.fpsLimit = amplitude;
            this.fadeLevel = axis;
            this.fpsTimer = 0;
            this.needRefresh2 = true;
        }

    }


    /**
     * Must be called while the camera is saved, as paintScene does, because the offset is added to
     * the static camera. For example, with duration 3 the shake runs for three frames; the check
     * comes before the increment, so it ends on the call where fpsTimer reaches 3.
     */
    public void updateShake() {
        if (this.needRefresh2) {
            if (this.fpsCounter > 0 && this.fpsTimer >= this.fpsCounter) {
                this.needRefresh2 = false;
            }

            ++this.fpsTimer;
        }

        // offset alternates sign every frame
        if (this.needRefresh2) {
            if (this.fadeLevel == 0) {
                // (fpsTimer & 1) * 2 - 1 is -1 or +1, so with amplitude 3 the offset goes +3, -3,
                // +3 on successive frames.
                this.bgmVolume = (-1 + (this.fpsTimer & 1) * 2) * this.fpsLimit;
                this.sfxVolume = 0;
            } else if (this.fadeLevel == 1) {
                this.bgmVolume = 0;
                this.sfxVolume = (-1 + (this.fpsTimer & 1) * 2) * this.fpsLimit;
            } else {
                this.bgmVolume = (-1 + (this.fpsTimer & 1) * 2) * this.fpsLimit;
                this.sfxVolume = (-1 + (this.fpsTimer & 1) * 2) * this.fpsLimit;
            }
        } else {
            this.bgmVolume = 0;
            this.sfxVolume = 0;
        }

        cameraX += this.bgmVolume;
        cameraY += this.sfxVolume;
        map.setScroll(cameraX, cameraY);
    }

    /**
     * Paints in a fixed order: the scene, Effects, messages, HUD, sliding title, then the tint,
     * fade, alternating, bar and shrink overlays, and finally the blink frame. Each active overlay
     * moves its counter exactly once per call.
     */
    public void paintScene(Graphics g) {
        // The map is skipped only when an opaque tint would hide it completely.
        if (!this.needsRedraw2 || this.lastKeyRepeat < 255) {
            if (map == null) {
                return;
            }
            //scroll map
            this.touchStartX = cameraX;
            this.touchStartY = cameraY;
            this.updateShake();

            //draw everything from map
            map.drawBackLayer(g, 0, 0);
            this.paintSprites(g);
            map.drawFrontLayer(g, 0, 0);
            if (this.player.drawEnabled) {
                this.player.paintAt(g, cameraX, cameraY, 0, 0);
            }

            cameraX = this.touchStartX;
            cameraY = this.touchStartY;
        }

        Effects.apply(g);
        this.drawMessages(g);
        if (gameState == 5 || gameState == 30) {
            this.paintHud(g);
        }
        Dialog.applyClip(g);
        int speed = 2;
        ++this.idleCounter;
        // The title starts one line height above the screen and slides down 2 pixels per frame,
        // stopping at y 5. With a 16 pixel line height it reaches -16+22 = 6 on frame 11, which is
        // clamped to 5.
        int titleY = -Dialog.bigFont.getLineHeight() + speed * this.idleCounter;

        if (titleY > 5) {
            titleY = 5;
        }

        Dialog.bigFont.drawText(g, currentScript, 5, titleY, -1, 0, (byte) 1);
        // The title is drawn twice, first with plain colours and then with the gradientColors
        // table.
        Dialog.bigFont.drawText(g, currentScript, 5, titleY, gradientColors, (byte) 0);

        if (this.needsRedraw2) {
            ErrorLogger.fillRectColor(g, this.lastKeyRepeat << 24 | this.lastKey, 0, 0, 240, 320);
            if (this.lastKeyRepeat >= 255 && this.keyStates != null) {
                this.paintSprites(g);
            }
        }

        if (this.fullRedraw) {
            if (this.pressedKey > this.cursorRow) {
                this.fullRedraw = false;
            } else {
                // Linear blend of the start and end alphas. For example, start 0, end 255,
                // duration 10 and frame 5 give (5*255 + 5*0)/10 = 127. The effect covers frames 0
                // to duration inclusive, so it ends after duration plus one frames.
                this.releasedKey = (this.pressedKey * this.mapWidthTiles + (this.cursorRow - this.pressedKey) * this.dragStartX) / this.cursorRow;
                ErrorLogger.fillRectColor(g, this.releasedKey << 24 | this.dragOffset, 0, 0, 240, 320);
            }

            ++this.pressedKey;
        }

        if (gameState == 25 && this.menuOpen) {
            Dialog.fillBackground(g, 0);
        }

        if (this.menuOpen) {
            // A duration of 0 never ends here; only startShake with a negative colour or
            // clearEffects stops it.
            if (this.menuIndex2 > 0 && this.offsetY >= this.menuIndex2) {
                this.menuOpen = false;
            }

            ++this.offsetY;
        }

        if (this.menuOpen) {
            if (this.cursorIndex < 0) {
                if ((this.offsetY & 1) == 0) {
                    ErrorLogger.fillRectColor(g, this.topRow << 24 | this.cursorCol, 0, 0, 240, 320);
                }
            } else if ((this.offsetY & 1) == 0) {
                ErrorLogger.fillRectColor(g, this.topRow << 24 | this.cursorCol, 0, 0, 240, 320);
            } else if ((this.offsetY & 1) == 1) {
                ErrorLogger.fillRectColor(g, this.topRow << 24 | this.cursorIndex, 0, 0, 240, 320);
            }
        }

        if (this.gridVisible) {
            int firstBar = this.panelX;
            int secondBar = this.panelY;
            if (this.tileY > 0) {
                if (this.gridCols < this.tileY) {
                    if (this.fadeTarget2 == 0) {
                        firstBar = this.panelX * this.gridCols / this.tileY;
                        secondBar = this.panelY * this.gridCols / this.tileY;
                    } else {
                        int gap = 0;
                        if (this.fadeStep == 0) {
                            // Gap is the uncovered space left on each side once the bars reach
                            // their targets. For example, targets 40 and 40 on the vertical axis
                            // give (320-80)/2 = 120. Halfway through 10 frames, closed is 60, so
                            // each bar is 40+60 = 100.
                            gap = 320 - this.panelX - this.panelY >> 1;
                        } else if (this.fadeStep == 1) {
                            gap = 240 - this.panelX - this.panelY >> 1;
                        }

                        int closed = gap * this.gridCols / this.tileY;
                        firstBar = this.panelX + (gap - closed);
                        secondBar = this.panelY + (gap - closed);
                    }
                }

                ++this.gridCols;
            }

            g.setColor(0);
            if (this.fadeStep == 0) {
                g.fillRect(0, 0, 240, firstBar);
                g.fillRect(0, 320 - secondBar, 240, secondBar);
            } else if (this.fadeStep == 1) {
                g.fillRect(0, 0, firstBar, 320);
                g.fillRect(240 - secondBar, 0, secondBar, 320);
            }
        }

        if (this.fading && this.panelWidth > 0) {
            if (this.panelHeight < this.panelWidth) {
                // Shrinks each bar in proportion to elapsed frames. For example, panelX 40 with 4
                // frames gives 40 - 40*2/4 = 20 at frame 2.
                int firstBar = this.panelX - this.panelX * this.panelHeight / this.panelWidth;
                int secondBar = this.panelY - this.panelY * this.panelHeight / this.panelWidth;
                g.setColor(0);
                if (this.fadeStep == 0) {
                    g.fillRect(0, 0, 240, firstBar);
                    g.fillRect(0, 320 - secondBar, 240, secondBar);
                } else if (this.fadeStep == 1) {
                    g.fillRect(0, 0, firstBar, 320);
                    g.fillRect(240 - secondBar, 0, secondBar, 320);
                }
            } else {
                this.fading = false;
            }
            ++this.panelHeight;
        }

        if (gameState == 13) {
        }

        this.drawBlinkFrame(g);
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
        if (entities2.isEmpty()) {
            return;
        }
        int size = entities2.size();

        // selection sort by bottom edge so lower sprites are drawn later
        for (int index = 0; index < size; index++) {
            Effect e = (Effect) entities2.elementAt(index);
            if (e == null) {
                continue;
            }
            int minBottom = e.posY + e.height;
            int minIndex = index;

            if (index < size - 1) {
                Object obj = null;

                for (int j = index + 1; j < size; ++j) {
                    Effect other = (Effect) entities2.elementAt(j);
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
                    Object temp = entities2.elementAt(minIndex);
                    entities2.setElementAt(temp, index);
                    entities2.setElementAt(e, minIndex);
                }
            }

            Effect current = (Effect) entities2.elementAt(index);
            if (type < 0) {
                if (!this.player.drawEnabled || current.layer != 0) {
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

        ErrorLogger.drawImage(g, this.bottomRightImage, 240 - this.buttonPressedImage.getWidth() - 50 - this.bottomRightImage.getWidth(), 318 - this.bottomImage.getHeight(), 0);
        ErrorLogger.drawImage(g, this.buttonImage, 2, y, 0);
        if (autoBattleOn) {
            ErrorLogger.drawImage(g, this.buttonPressedImage, 240 - this.buttonPressedImage.getWidth() - 2, y, 0);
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

    public static boolean isFirePressed() {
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
            this.paused2 = true;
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
     * readInt before itemDefs is replaced, while a failure partway through leaves the new array
     * with null entries for the records not yet read.
     */
    public void loadRecords(String filename) {
        String[] effectParts;
        InputStream is2 = null;
        DataInputStream dis2 = null;
        try {
            is2 = this.getClass().getResourceAsStream(filename);
            dis2 = new DataInputStream(is2);
            int count = dis2.readInt();
            itemDefs = new Item[count];

            for (int i = 0; i < count; ++i) {
                itemDefs[i] = new Item();
                itemDefs[i].id = dis2.readShort();
                itemDefs[i].name = dis2.readUTF();
                itemDefs[i].icon = dis2.readUTF();
                itemDefs[i].tags = StringUtil.split(dis2.readUTF(), ';');
                itemDefs[i].description = dis2.readUTF();
                itemDefs[i].components = StringUtil.split(dis2.readUTF(), ';');
                itemDefs[i].kind = dis2.readByte();
                itemDefs[i].price = dis2.readShort();
                itemDefs[i].weight = dis2.readShort();
                itemDefs[i].power = dis2.readShort();
                itemDefs[i].defense = dis2.readShort();
                itemDefs[i].magic = dis2.readShort();
                itemDefs[i].speed = dis2.readShort();
                itemDefs[i].level = dis2.readByte();
                itemDefs[i].cost = dis2.readShort();
                itemDefs[i].slot = dis2.readByte();
                itemDefs[i].tier = dis2.readByte();
                itemDefs[i].element = dis2.readByte();
                itemDefs[i].buff = dis2.readByte();
                itemDefs[i].target = dis2.readByte();
                itemDefs[i].range = dis2.readByte();
                itemDefs[i].flags = dis2.readByte();
                itemDefs[i].category = dis2.readByte();
                itemDefs[i].quality = dis2.readByte();
                itemDefs[i].limit = dis2.readByte();
                // The effects string holds semicolon-separated groups of comma-separated shorts,
                // and each group becomes one row of effects.
                effectParts = StringUtil.split(dis2.readUTF(), ';');
                itemDefs[i].effects = new short[effectParts.length][];

                for (int j = 0; j < effectParts.length; ++j) {
                    itemDefs[i].effects[j] = this.parseShortArray(effectParts[j]);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            try {
                if (dis2 != null) {
                    dis2.close();
                    dis2 = null;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // Closes the raw stream as well, in case the DataInputStream close failed or was never
            // reached.
            try {
                if (is2 != null) {
                    is2.close();
                    is2 = null;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        }

    }
}
