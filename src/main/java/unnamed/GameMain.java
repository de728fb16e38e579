/*
 * Canvas for a fixed 240x320 screen that paints whichever screen the shared gameState selects, and
 * keeps the per-tick logic for the overlays drawn on top of every screen. renderScene picks the
 * state-specific painter, then draws the tip banner, corner marker, dialog and typed text over it.
 * Each overlay pairs setters, an update method and a draw method that share fields. showTip and
 * setFade fill the banner fields for drawTip. labelArray, charIndexes and charAlpha drive the
 * typing effect: updateTyping advances it and drawCharEffect draws it. setSlideImage,
 * advanceSlide, drawSlide and closeSlide run a picture screen that ends in state 5 with the script
 * resumed.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMain extends Canvas implements GameListener, Runnable {

	Image background;
	int backgroundColor = 0xffffff;
	/**
	 * Shared text constants; the prefix messages end in a newline so the items listed after them
	 * start on their own line.
	 */
	public static String GAIN_MSG = "获得：\n";

	public static String LOST_MSG = "失去：\n";
	public static String SILVER = "银两";
	public static String REMOVE_SKILL_MSG = "移除技能：\n";
	public static String EXP_GAIN_MSG = "获得经验：";

	public static String SILVER_GAIN_MSG = "获得银两：";
	public static String LEAVE_TEAM_MSG = "离开队伍";
	public static String yesText = "是";
	public static String noText = "否";

	public static String[] mainMenuItems = {
			"记录",
			"读取",
			"设定",
			"回主菜单",
			"退出游戏"
	};
	public static String[] equipCancelButtons = {
			"装备",
			"取消"
	};
	public static String landscapeNotSupported = "本游戏不支持横屏操作";

	/**
	 * Selects the screen renderScene paints; being static it is shared across instances and other
	 * classes can switch it directly.
	 */
	public static byte gameState;
	private byte cursorPos;
	private byte lastState;
	public byte stateB;
	/**
	 * Screen shown under the text panel in state 9; renderScene repaints state 5, 8 or 20 behind
	 * the panel from this value.
	 */
	byte savedState2;
	int keyStates[];
	public int menuTop;
	int lastY;
	int actionIndex;
	public int boxHeight;
	public boolean screenReady;
	public boolean transitionDone;
	public boolean returnOnFinish;
	public int boxWidth;
	public int boxX;
	int frameCount;
	int lastX;
	int pressX;
	int pressY;
	int offsetX;
	int offsetY;
	int originX;
	int originY;
	int targetX;
	int targetY;
	int stepCount;
	private Animation biaoTitleSprite;
	private Image panelTitleImage;
	public Animation menu;
	public Image hasPlayer;
	public SceneManager menuPanel;
	public static CharacterPanel battleScene;
	private Image bgImage;
	public static Animation battleData;
	public String[] labelArray;
	/**
	 * Last line of labelArray that has started to appear; lines after it are not drawn.
	 */
	public int lineIndex2;
	/**
	 * Per line of labelArray, the index of the character now fading in; characters before it are
	 * drawn opaque and characters after it are hidden.
	 */
	public int[] charIndexes;
	/**
	 * Alpha from 1 to 255 of the fading character; updateTyping raises it by lineSpacing per call
	 * and resets it to 1 when it moves on to the next character.
	 */
	public int charAlpha;
	public int textColor = 0xffffff;
	public int backColor = 0x00000000;
	/**
	 * Typed-text layout: 0 rows left to right, 1 rows mirrored from the right edge, 2 columns
	 * going right from the left edge, 3 columns going left from the right edge.
	 */
	public byte alignment;
	/**
	 * Scroll offset along the line axis; it eases one pixel per call toward cursorLine so that
	 * older lines slide out of the box.
	 */
	public int lineSpacingOffset;
	public int lineSpacing;
	public int rowHeight;
	public int cursorLine;
	public int cursorX;
	/**
	 * Ticks left, once the last line is reached and transitionDone is set, before the typed text
	 * is cleared.
	 */
	public int gridWidth;
	public int fadeAlpha;
	public int blinkInterval;
	MenuBox skillMenu;
	ItemPreview infoDialog;
	MenuBox confirmMenu;
	ItemPreview helpDialog;
	MenuBox choiceMenu;
	boolean hasLastChoice;
	String[] scriptLines;
	ItemPreview levelMenu;
	/**
	 * The banner band covers bannerHeight plus twice the padding at the screen bottom; with 100
	 * and 10 that is 120 pixels, from y 200, and its text starts at y 210.
	 */
	public static int bannerHeight = 100;
	public static int bannerPadding = 10;
	public static final ColorStyle defaultStyle = new ColorStyle(0xffffff, 0, (byte) 0);
	ItemPreview bannerText;
	boolean bagOpen;
	int bannerColor;
	int bannerAlpha;
	public Image cornerImage;
	public Image walkImage;
	public Image asButton;
	/**
	 * drawSlide uses itemsPerRow as the top margin of the picture area and itemsPerCol as the
	 * number of ticks before scrolling starts.
	 */
	public static int itemsPerRow = 10;
	public static int itemsPerCol = 10;
	Image slideImage;
	/**
	 * Ticks since the slide appeared; it drives both the fade-in and the scroll distance.
	 */
	int pictureTimer;
	int scrollSpeed;
	byte colorTone;
	String pendingMessage;
	/**
	 * activeQuests holds message texts and completedQuests holds their ages in ticks at the same
	 * index; the two must stay the same length.
	 */
	public Vector activeQuests;
	public Vector completedQuests;
	public int scrollPosition;
	public int flags;
	public static String imageExtension = ".png";
	public static String imageDir = "/pic/";
	/**
	 * After the state-specific painting, every state gets the same overlays in a fixed order, so
	 * the typed text always lands on top.
	 */
	public void renderScene(Graphics gl) {
		switch (gameState) {
		case 0:
			if (background != null) {
				gl.setColor(backgroundColor);
				// The background is centred on the fixed screen; for example a 200x280 image is
				// drawn at (20, 20).
				gl.fillRect(0, 0, 240, 320);
				ErrorLogger.drawImage(gl, background, (240 - background.getWidth()) / 2, (320 - background.getHeight()) / 2, 0);
			}
			break;
		case 1:
			paintMusicPrompt(gl);
			break;
		case 2:
			paintOverlay(gl);
			break;
		case 4:
			Dialog.fillBackground(gl, 0x00000000);
			Dialog.fillBackground(gl, 0x00000000);
			int tw = walkImage.getWidth();
			int th = walkImage.getHeight();
			int topX = 240 - tw;
			int topY = 320 - th;
			gl.drawImage(walkImage, topX, topY, 0);
			// reveal the overlay image in tenths according to actionIndex
			gl.setClip(topX, topY, tw, th * this.actionIndex / 10);
			gl.drawImage(asButton, topX, topY, 0);
			Dialog.applyClip(gl);
			// The script lines sit just above walkImage; with lineHeight 16 and two lines, ryy
			// ends at topY - 96, so the lines are drawn at topY - 96 and topY - 80.
			int ryy = topY + Dialog.bigFont.lineHeight() - 70;
			gl.setColor(0xFFFFFF);
			ryy = ryy - 10 - Dialog.bigFont.lineHeight() * this.scriptLines.length;
			for (int i = 0; i < scriptLines.length; i++) {
				Dialog.bigFont.drawString(gl, scriptLines[i], (240 - Dialog.bigFont.stringWidth(scriptLines[i])) >> 1, ryy + Dialog.bigFont.lineHeight() * i,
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
			paintItemMenu(gl);
			break;
		case 8:
			// fromMainMenu decides whether the menu panel or the game scene lies behind the
			// character panel.
			if (battleScene.fromMainMenu) {
				menuPanel.paint(gl);
			} else {
				paintScene(gl);
			}
			battleScene.paintPanel(gl);
			break;
		case 9:
			// The text panel overlays whichever screen savedState2 records; any other value shows
			// the text panel alone.
			if (savedState2 == 5) {
				paintScene(gl);
			} else if (savedState2 == 8) {
				if (battleScene.fromMainMenu) {
					menuPanel.paint(gl);
				} else {
					paintScene(gl);
				}
				battleScene.paintPanel(gl);
			}else if (savedState2 == 20) {
				menuPanel.paint(gl);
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
			drawTopPopup(gl);
			break;
		case 13:
			paintScene(gl);
			drawBottomPopup(gl);
			break;
		case 14:
			if (bgImage != null) {
				ErrorLogger.drawImage(gl, this.bgImage, 0, 0, 0);
				ErrorLogger.fillRect(gl, 0x88000000, 0, 0, 240, 320);
			}
			if (skillMenu != null) {
				Dialog.applyClip(gl);
				int sactionWidth = skillMenu.getWidth();
				int sactionHeight = skillMenu.getHeight();
				int cbX = (240 - sactionWidth) >> 1;
				int cbY = (320 - sactionHeight) >> 1;
				// The menu is centred, and its frame extends 20 pixels beyond it at each side and
				// 10 above and below.
				drawFramedPanel(gl, cbX - 20, cbY - 10, sactionWidth + 40, sactionHeight + 20, true);
				Dialog.applyClip(gl);
				drawProgressBar(gl, skillMenu, cbX, cbY, (byte) 0);
			}
			break;
		case 15:
			if (bgImage != null) {
				ErrorLogger.drawImage(gl, this.bgImage, 0, 0, 0);
				ErrorLogger.fillRect(gl, 0x88000000, 0, 0, 240, 320);
			}
			// The count dialog is centred vertically for one line of bigFont plus 20 pixels of
			// padding.
			drawCountDialog(gl, 1, (320 - (Dialog.bigFont.lineHeight() + 20)) >> 1);
		break;
		case 16:
		case 17:
			if (bgImage != null) {
				ErrorLogger.drawImage(gl, this.bgImage, 0, 0, 0);
				ErrorLogger.fillRect(gl, 0x88000000, 0, 0, 240, 320);
			}
			drawFramedPanel(gl, 0, 0, 240, 320, true);
			if (levelMenu != null) {
				levelMenu.draw(gl, 10, 10);
			}
			Dialog.applyClip(gl);
			String ss = "返回";
			Dialog.bigFont.drawString(gl, ss, 230 - Dialog.bigFont.stringWidth(ss), 310 - Dialog.bigFont.lineHeight(), 0xFFFFFF, -1, (byte)0);
			break;
		case 19:
			Dialog.applyClip(gl);
			Dialog.fillBackground(gl, 0x000000);
			gl.setColor(0xffffff);
			String exit[] = {
					"是否退出？"
			};
			float cbTemp = 320 - Dialog.bigFont.lineHeight() * exit.length;
			cbTemp /= 2;
			int mY = (int) cbTemp;
			for (int j = 0; j < exit.length; j++) {
				Dialog.smallFont.drawString(gl, exit[j], 240 - Dialog.smallFont.stringWidth(exit[j]) >> 1, mY + Dialog.smallFont.lineHeight() * j, ErrorLogger.labelColor);
			}
			// Dialog.isReady() swaps the two labels between the bottom-left and bottom-right
			// corners.
			if (Dialog.isReady()) {
				Dialog.smallFont.drawString(gl, "否", 5, 320 - Dialog.smallFont.lineHeight() - 5, ErrorLogger.labelColor);
				String nn = "是";
				Dialog.smallFont.drawString(gl, nn, 240 - Dialog.smallFont.stringWidth(nn) - 5, 320 - Dialog.smallFont.lineHeight() - 5, ErrorLogger.labelColor);
			} else {
				Dialog.smallFont.drawString(gl, "是", 5, 320 - Dialog.smallFont.lineHeight() - 5, ErrorLogger.labelColor);
				String nn = "否";
				Dialog.smallFont.drawString(gl, nn, 240 - Dialog.smallFont.stringWidth(nn) - 5, 320 - Dialog.smallFont.lineHeight() - 5, ErrorLogger.labelColor);
			}
			break;
		case 20:
	   		 menuPanel.paint(gl);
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
			drawBottomPopup(gl);
			break;
		case 33:
			paintExitScreen(gl);
			break;
		case 35:
			paintHelpScreen(gl);
			break;
		case 37:
			drawDialogPanel(gl);
		break;
		default:
			break;
		}
		drawTip(gl);
		drawCornerImage(gl);
		paintDialog(gl);
		drawCharEffect(gl);
	}

	// Draws labelArray character by character; the character currently appearing fades in with charAlpha.
	public void drawCharEffect(Graphics gl) {
		Dialog.applyClip(gl);
		if (labelArray == null) {
			return;
		}
		gl.setClip(boxX - 2, menuTop - 2, boxWidth + 4, boxHeight + 4);
		int padding = 19;
		// The fading character puts charAlpha in the alpha byte of both colours; for example
		// charAlpha 128 with textColor 0xffffff gives 0x80ffffff.
		int bg = (charAlpha << 24) | backColor;
		int fg = (charAlpha << 24) | textColor;
		for (int i = 0; i < labelArray.length; i++) {
			for (int j = 0; j < labelArray[i].length(); j++) {
				// Characters advance a fixed 15 pixels along the line axis, and lines are
				// rowHeight apart plus the scroll offset.
				if (lineIndex2 >= i) {
					if (charIndexes[i] == j) {
						switch (alignment) {
						case 0:
							Dialog.bigFont.drawString(gl, "" + labelArray[i].charAt(j), boxX + j * 15 , menuTop + i * rowHeight + lineSpacingOffset, bg,
									fg, (byte) 1);
							break;
						case 1:
							Dialog.bigFont.drawString(gl, "" + labelArray[i].charAt(j), boxX - j * 15 + (boxWidth + 4) - padding, menuTop + i * rowHeight + lineSpacingOffset, bg, fg, (byte)1);
							break;
						case 2:
							Dialog.bigFont.drawString(gl, "" + labelArray[i].charAt(j), boxX + i * rowHeight + lineSpacingOffset, menuTop + j * 15, bg, fg, (byte)1);
							break;
						case 3:
							Dialog.bigFont.drawString(gl, "" + labelArray[i].charAt(j), boxX + (boxWidth + 4) - padding - i * rowHeight + lineSpacingOffset, menuTop + j * 15 , bg, fg, (byte)1);
							break;
						}
					} else if (charIndexes[i] > j) {
						switch (alignment) {
						case 0:
							Dialog.bigFont.drawString(gl, "" + labelArray[i].charAt(j), boxX + j * 15 , menuTop + i * rowHeight + lineSpacingOffset, backColor,
									textColor, (byte) 1);
							break;
						case 1:
							Dialog.bigFont.drawString(gl, "" + labelArray[i].charAt(j), boxX - j * 15 + (boxWidth + 4) - padding, menuTop + i * rowHeight + lineSpacingOffset, backColor, textColor, (byte)1);
							break;
						case 2:
							Dialog.bigFont.drawString(gl, "" + labelArray[i].charAt(j), boxX + i * rowHeight + lineSpacingOffset, menuTop + j * 15, backColor, textColor, (byte)1);
							break;
						case 3:
							Dialog.bigFont.drawString(gl, "" + labelArray[i].charAt(j), boxX + (boxWidth + 4) - padding - i * rowHeight + lineSpacingOffset, menuTop + j * 15, backColor, textColor, (byte)1);
							break;
						}
					}
				}
			}
		}
	}

	Image shineImage;

	public void drawBlinkFrame(Graphics gl) {
		Dialog.applyClip(gl);
		// Draws only on ticks where fadeAlpha is a multiple of blinkInterval, which makes the
		// frame blink; blinkInterval must be non-zero or the modulo throws ArithmeticException.
		if (screenReady && (this.fadeAlpha % blinkInterval == 0)) {
			int bw = shineImage.getWidth();
			int bh = shineImage.getHeight();
			// one corner image, transformed for each of the four screen corners
			ErrorLogger.drawImageRegion(gl, shineImage, 0, 0, bw, bh, 0, 0, 0);
			ErrorLogger.drawImageRegion(gl, shineImage, 0, 0, bw, bh, 2, 240 - bw, 0);
			ErrorLogger.drawImageRegion(gl, shineImage, 0, 0, bw, bh, 3, 240 - bw, 320 - bh);
			ErrorLogger.drawImageRegion(gl, shineImage, 0, 0, bw, bh, 1, 0, 320 - bh);
		}
	}

	private void drawDialogPanel(Graphics gl) {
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
		if (battleData != null) {
			battleData.draw(gl, this.battleRound, this.animTick, X + W / 2 - 6, Y + 16 + (227-137) , false);
		}
		if (dialog != null) {
			dialog.draw(gl, X + 5,Y + 16 + w + 5 );
		}
		Dialog.applyClip(gl);
		// currentSkillType indexes CharacterPanel.FRAME_COLORS, so it must be a valid index into
		// that array.
		Dialog.bigFont.drawString(gl, setSkillName, X + (W - Dialog.bigFont.stringWidth(setSkillName)) / 2, Y + 16 +  15, CharacterPanel.FRAME_COLORS[currentSkillType], 0, (byte)1);
		ErrorLogger.drawImage(gl, this.panelTitleImage, X + (W - this.panelTitleImage.getWidth()) / 2, Y - 8, 0);
		biaoTitleSprite.draw(gl, 14, X + W / 2, Y + 5, false);
	}

	private void drawTitleScreen(Graphics gl) {
		Dialog.applyClip(gl);
		Dialog.fillBackground(gl, 0x0);
		int buY = 140;
		menu.draw(gl, 0, ErrorLogger.defaultTextColor, (240 - menu.width) / 2, buY, false);
		this.renderSprites(gl);
		renderSpritesAt(gl, 0, buY);
		Dialog.applyClip(gl);
		// hasPlayer is placed 15 pixels below the menu's top edge, and the corner image sits 5
		// pixels in from the bottom-right corner.
		ErrorLogger.drawImage(gl, hasPlayer, (240 - hasPlayer.getWidth()) / 2, buY + 15, 0);
		ErrorLogger.drawImage(gl, cornerImage, 240 - cornerImage.getWidth() - 5, 320 - cornerImage.getHeight() - 5, 0);
	}
	/**
	 * Called once per tick: every fifth tick one more queued message becomes visible, and each
	 * visible message ages by one. The head is removed, at most once per tick, when its age
	 * reaches 25. An empty queue resets both counters so the next batch starts fresh.
	 */
	public void updateMessages() {
		if (activeQuests == null) {
			return;
		}
		if (activeQuests.isEmpty()) {
			scrollPosition = 0;
			flags = 0;
			return;
		}
		if (flags % 5 == 0) {
			if (scrollPosition < activeQuests.size()) {
				scrollPosition++;
			}
		}
		if (scrollPosition > 0) {
			// Only the head is checked; the ages are Integer objects, so they are replaced with
			// new ones instead of changed in place.
			if (((Integer) completedQuests.elementAt(0)).intValue() >= 25) {
				activeQuests.removeElementAt(0);
				completedQuests.removeElementAt(0);
				scrollPosition--;
			}
			for (int i = 0; i < scrollPosition; i++) {
				int t = ((Integer) completedQuests.elementAt(i)).intValue();
				completedQuests.setElementAt(new Integer(t + 1), i);
			}
		}
		flags++;
	}

	// Advances the character-by-character text reveal and scrolls the text as lines fill up.
	public void updateTyping() {
		if (labelArray == null) {
			return;
		}
		// A line is left only once its character index reaches its length; the last line never
		// advances, and there the gridWidth countdown runs as soon as transitionDone is set.
		if (lineIndex2 < labelArray.length - 1) {
			if (charIndexes[lineIndex2] >= labelArray[lineIndex2].length()) {
				lineIndex2++;
			}
		} else if (transitionDone) {
			if (--gridWidth <= 0) {
				clearData();
				// With returnOnFinish the state saved in stateB is restored and the script
				// resumes; otherwise gameState stays as it is.
				if (returnOnFinish) {
					lastState = gameState;
					gameState = stateB;
					resumeScript();
				}
				return;
			}
		}
		// For example, lineSpacing 64 takes alpha from 1 to 65, 129, 193 and then 255 (clamped),
		// and the fifth call moves to the next character, so each character takes five calls.
		if (charAlpha < 255) {
			charAlpha += lineSpacing;
			if (charAlpha > 255) {
				charAlpha = 255;
			}
		} else {
			charIndexes[lineIndex2]++;
			charAlpha = 1;
		}
		switch (alignment) {
		case 0:
		case 1:
			if (lineIndex2 >= cursorX) {
				cursorLine = (lineIndex2 - cursorX) * rowHeight;
			}
			if (lineSpacingOffset > -cursorLine) {
				lineSpacingOffset -= 1;
			}
			break;
		case 2:
			if (lineIndex2 >= cursorX) {
				cursorLine = (lineIndex2 - cursorX) * rowHeight;
			}
			if (lineSpacingOffset > -cursorLine) {
				lineSpacingOffset -= 1;
			}
			break;
		case 3:
			if (lineIndex2 >= cursorX) {
				cursorLine = (lineIndex2 - cursorX) * rowHeight;
			}
			if (lineSpacingOffset < cursorLine) {
				lineSpacingOffset += 1;
			}
			break;
		default:
			break;
		}
	}

	public void paintMessages(Graphics gl) {
		if (activeQuests == null) {
			return;
		}
		if (activeQuests.isEmpty()) {
			return;
		}
		Dialog.applyClip(gl);
		int X = 3;
		// Visible messages are stacked upward so that the newest ends just above y 270; with
		// lineHeight 16 and three visible, they are drawn at 222, 238 and 254.
		int Y = 270 - Dialog.bigFont.lineHeight() * scrollPosition;
		for (int i = 0; i < scrollPosition; i++) {
			Dialog.bigFont.drawString(gl, (String) activeQuests.elementAt(i), X, Y + Dialog.bigFont.lineHeight() * i, 0xffff00, 0, (byte)1);
		}
	}

	public void showTip(String text, byte align, int maxLines, byte tipKey) {
		// A maxLines of 0 falls back to two lines; the text wraps at 220 pixels to fit between the
		// 10-pixel margins drawTip uses.
		if (maxLines == 0) {
			maxLines = 2;
		}
		bannerText = new ItemPreview(text, 220, Dialog.bigFont, defaultStyle, align);
		bannerText.setLayout(bannerHeight, Dialog.bigFont.lineHeight(), maxLines);
		bannerText.setAlignment(tipKey);
		bannerText.setMaxLines(maxLines);
	}

	// alpha is a percentage; anything outside 1..99 means fully opaque
	public void setFade(int color, int alpha) {
		if (color < 0) {
			bagOpen = false;
			return;
		}
		bagOpen = true;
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
		bagOpen = false;
	}

	public void updateTip() {
		if (bannerText != null) {
			bannerText.update();
		}
	}

	public void drawTip(Graphics gl) {
		if (bannerText != null) {
			Dialog.applyClip(gl);
			// The backing band appears only after setFade has enabled it; the banner text is drawn
			// either way.
			if (bagOpen) {
				ErrorLogger.fillRect(gl, (bannerAlpha << 24) | bannerColor, 0, 320 - bannerHeight - bannerPadding * 2, 240, bannerHeight + bannerPadding * 2);
			}
			bannerText.draw(gl, 10, 320 - bannerHeight - bannerPadding);
		}
	}

	public void setNotice(String text) {
		pendingMessage = text;
	}

	public void drawCornerImage(Graphics gl) {
		if (pendingMessage != null) {
			ErrorLogger.drawImage(gl, cornerImage, 240 - cornerImage.getWidth() - 5, 320 - cornerImage.getHeight() - 5, 0);
		}
	}

	/**
	 * The corner image is the only sign of a pending notice; on key 10 the running script is
	 * replaced by the notice text, and then the tip and the notice are cleared.
	 */
	public void confirmNotice() {
		if (pendingMessage != null && Dialog.consumeKey(10, true)) {
			stopScript();
			setScript(pendingMessage);
			clearTip();
			setNotice(null);
		}
	}

	public void setSlideImage(Image image, int range, byte direction) {
		slideImage = image;
		scrollSpeed = range;
		colorTone = direction;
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

	// colorTone selects the scroll direction: 0/1 vertical, 2/3 horizontal.
	public void drawSlide(Graphics gl) {
		if (slideImage == null) {
			return;
		}
		Dialog.applyClip(gl);
		Dialog.fillBackground(gl, 0);
		int totalHeight = bannerHeight + bannerPadding * 2;
		int dist = 0;
		// Scrolling starts itemsPerCol ticks after display at scrollSpeed pixels per tick; for
		// example itemsPerCol 10, scrollSpeed 2 and pictureTimer 25 give a dist of 30.
		if (pictureTimer > itemsPerCol) {
			dist = (pictureTimer - itemsPerCol) * scrollSpeed;
		}
		int dx = 0;
		int dy = 0;
		if (colorTone == 0 || colorTone == 1) {
			dx = (240 - slideImage.getWidth()) >> 1;
			// A picture that fits between the top margin and the banner is centred there. A taller
			// one scrolls: direction 0 starts at the margin and rises until its bottom meets the
			// banner, and direction 1 starts bottom-aligned and moves down until its top reaches
			// the margin.
			if (slideImage.getHeight() <= 320 - totalHeight - itemsPerRow) {
				dy = itemsPerRow + ((320 - totalHeight - itemsPerRow - slideImage.getHeight()) >> 1);
			} else if (colorTone == 0) {
				dy = itemsPerRow - dist;
				if (dy < (320 - totalHeight - slideImage.getHeight())) {
					dy = 320 - totalHeight - slideImage.getHeight();
				}
			} else if (colorTone == 1) {
				dy = 320 - totalHeight - slideImage.getHeight() + dist;
				if (dy > itemsPerRow) {
					dy = itemsPerRow;
				}
			}
		} else if (colorTone == 2 || colorTone == 3) {
			dy = (320 - totalHeight - slideImage.getHeight()) >> 1;
			// Wide pictures pan the same way: direction 2 starts at x 0 and moves left until its
			// right edge meets the screen edge, and direction 3 starts right-aligned and moves
			// right to x 0.
			if (slideImage.getWidth() <= 240) {
				dx = (240 - slideImage.getWidth()) >> 1;
			} else if (colorTone == 2) {
				dx = (-dist);
				if (dx < (240 - slideImage.getWidth())) {
					dx = 240 - slideImage.getWidth();
				}
			} else if (colorTone == 3) {
				dx = (240 - slideImage.getWidth()) + dist;
				if (dx > 0) {
					dx = 0;
				}
			}
		}
		// Clips the picture to the area between the top margin and the banner; with the defaults
		// that is y 10 to 200.
		gl.setClip(0, itemsPerRow, 240, 320 - itemsPerRow - totalHeight);
		// Fades in at two alpha steps per tick, so the picture is drawn opaque from tick 128 on.
		int alpha = pictureTimer * 2;
		if (alpha < 255) {
			ErrorLogger.drawImageAlpha(gl, slideImage, dx, dy, 0, alpha);
		} else {
			ErrorLogger.drawImage(gl, slideImage, dx, dy, 0);
		}
		ErrorLogger.drawImage(gl, cornerImage, 240 - cornerImage.getWidth() - 5, 320 - cornerImage.getHeight() - 5, 0);
	}

	public void drawTopPopup(Graphics gl) {
		paintScene(gl);
		if (infoDialog != null) {
			int panelWidth = infoDialog.getWidth();
			int panelHeight = infoDialog.getHeight();
			int dx = (240 - panelWidth) >> 1;
			// confirmMenu is read here before its null check, so it must be set whenever
			// infoDialog is; the panel and the menu are centred together vertically.
			int dy = (320 - panelHeight - confirmMenu.getHeight()) / 2;
			drawFramedPanel(gl, dx - 10, dy - 10, panelWidth + 20, panelHeight + 20, true);
			Dialog.applyClip(gl);
			infoDialog.draw(gl, dx, dy);
			if (confirmMenu != null) {
				Dialog.applyClip(gl);
				int cbWidth = confirmMenu.getWidth();
				int cbHeight = confirmMenu.getHeight();
				int cbX = (240 - cbWidth) >> 1;
				// The menu sits 25 pixels below the bottom of the info panel.
				int cbY = dy + panelHeight + 25;
				drawFramedPanel(gl, cbX - 20, cbY - 10, cbWidth + 40, cbHeight + 20, true);
				drawProgressBar(gl, confirmMenu, cbX, cbY, (byte) 0);
			}
		}
	}

	public void drawBottomPopup(Graphics gl) {
		// Without helpDialog the choice menu falls back to y 80; with it, choiceMenu must be set,
		// because its height is read to centre the pair.
		int cbY = 80;
		if (helpDialog != null) {
			Dialog.applyClip(gl);
			int panelWidth = helpDialog.getWidth();
			int panelHeight = helpDialog.getHeight();
			int dx = (240 - panelWidth) >> 1;
			int dy = (320 - panelHeight - choiceMenu.getHeight()) / 2;
			cbY = dy + panelHeight + 25;
			drawFramedPanel(gl, dx - 10, dy - 10, panelWidth + 20, panelHeight + 20, true);
			Dialog.applyClip(gl);
			helpDialog.draw(gl, dx, dy);
		}
		if (choiceMenu != null) {
			Dialog.applyClip(gl);
			int cbWidth = choiceMenu.getWidth();
			int cbHeight = choiceMenu.getHeight();
			int cbX = (240 - cbWidth) >> 1;
			drawFramedPanel(gl, cbX - 20, cbY - 10, cbWidth + 40, cbHeight + 20, true);
			drawProgressBar(gl, choiceMenu, cbX, cbY, (byte) 0);
		}
		if (hasLastChoice) {

		}
	}
	/**
	 * Read by drawDialogPanel: dialog fills the lower frame, setSkillName is the centred heading,
	 * and battleRound and animTick are passed to battleData.draw.
	 */
	ItemPreview dialog;
	public String setSkillName;
	public int battleRound;
	public int currentSkillType;
	public int animTick;
}
