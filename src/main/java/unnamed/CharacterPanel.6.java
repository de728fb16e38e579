package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game panel screens: menus, item lists and dialogs.
 */
public class CharacterPanel {
    public boolean visible;

    private Image titleImage;
    private Image equipIconImage;
    private Image arrowImage;
    private Image buttonImage;
    private Image cursorImage;
    private Image barImage;
    private Image checkIconImage;
    private Image tabRightImage;

    public static final int fontHeight;
    public static int screenHeight;
    public static int width;
    public static int height;
    public static final String[] mainMenuLabels;
    public static final String[] upgradeOptions;
    public static final String[] useCancelLabels;
    public static final String[] tierLabels;
    public static final String[] TRADE_LABELS;
    public static final int[] panelColors;
    public static final int[] SCROLL_THUMB_COLORS;
    public static final int[] FRAME_COLORS;
    public static final int[] BOB_OFFSETS;

    private int cursorOffset;
    public byte mode;
    private int lineIndex;
    private int cursorX;
    private int buttonY;
    TextBlock previewPanel;
    private String[] infoLines = new String[3];
    private CommandMenu gearMenu;
    private int categoryCursor;
    private Menu titleText;
    private String[] detailValues = new String[4];
    private String[] divineSkillNames = new String[4];

    static {
        // This runs at class initialization, so Background.font must already be set when
        // CharacterPanel is first used. A null font here fails class initialization, not a later
        // paint.
        fontHeight = Background.font.getLineHeight();
        mainMenuLabels = new String[]{
            "\u4fdd\u5b58\u6e38\u620f",  // 保存游戏
            "\u8bfb\u53d6\u8fdb\u5ea6",  // 读取进度
            "\u6e38\u620f\u8bbe\u7f6e",  // 游戏设置
            "\u6e38\u620f\u5e2e\u52a9",  // 游戏帮助
            "\u56de\u4e3b\u83dc\u5355"   // 回主菜单
        };
        upgradeOptions = new String[]{
            "\u5347\u7ea7",  // 升级
            "\u53d6\u6d88"   // 取消
        };
        useCancelLabels = new String[]{
            "\u4f7f\u7528",  // 使用
            "\u53d6\u6d88"   // 取消
        };
        tierLabels = new String[]{
            "\uff08\u521d\u9636\uff09",  // （初阶）
            "\uff08\u4e2d\u9636\uff09",  // （中阶）
            "\uff08\u9ad8\u9636\uff09"   // （高阶）
        };
        TRADE_LABELS = new String[]{
            "\u8d2d\u4e70",  // 购买
            "\u51fa\u552e"   // 出售
        };
        panelColors = new int[]{11351, 933745};
        SCROLL_THUMB_COLORS = new int[]{12563239, 14932035};
        FRAME_COLORS = new int[]{16777215, 385536, 8388783, 16737792};
        // Eight-step cycle indexed by Gfx.frameCounter modulo its length, so the selection arrows
        // move 0, 0, 1, 1, 2, 2, 1, 1 px. The counter must stay non-negative, because Java's %
        // keeps the sign and a negative index throws.
        BOB_OFFSETS = new int[]{0, 0, 1, 1, 2, 2, 1, 1};
    }

    public void paintItemPanel(final Graphics graphics, final int x, final int y) {
        Background.resetClip(graphics);
        graphics.setColor(panelColors[0]);
        graphics.fillRect(x, y, width, height);
        int headerHeight = 16;
        final int topHeight = 116;
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight, width - 2, topHeight);
        // The lower frame takes what the 16 px header and the 116 px top frame leave: height -
        // 132.
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight + topHeight, width - 2, height - topHeight - headerHeight);
        if (this.mode == 23 && this.previewPanel != null) {
            this.previewPanel.paint(graphics, x + 15, y + headerHeight + topHeight + 2);
        }
        // The clip is reset again after the preview so the row bars are not limited by any clip it
        // left.
        Background.resetClip(graphics);
        int rows = 6;
        final int rowWidth = 150;
        final int rowHeight = 17;
        for (int i = 0; i < rows; ++i) {
            final int rowInset = 4;
            drawProgressBar(graphics, x + 6, y + headerHeight + rowInset + i * (rowHeight + 1), rowWidth, rowHeight);
        }
        if (this.gearMenu != null) {
            for (int j = 0; j < this.gearMenu.visibleCount(); ++j) {
                // Entries come from GameMain.npcList at the menu's scroll offset, so that vector
                // must hold an ItemEntry for every visible menu row, in menu order. Any other
                // element type throws ClassCastException.
                final ItemEntry itemEntry = (ItemEntry)GameMain.npcList.elementAt(j + this.gearMenu.firstVisible());
                Background.resetClip(graphics);
                if (itemEntry.item.active) {
                    // Check icons use the same 18 px pitch as the row bars (17 px bar plus 1 px
                    // gap). Frame 0 of the 12 px strip marks an active item and frame 1 an
                    // inactive one.
                    Gfx.drawFrame(graphics, this.checkIconImage, 0, 12, 12, 0, x + 8, y + headerHeight + 7 + j * 18);
                }
                else {
                    Gfx.drawFrame(graphics, this.checkIconImage, 1, 12, 12, 0, x + 8, y + headerHeight + 7 + j * 18);
                }
            }
            final int[] normalColors = {16711500, 0, 1};
            final int[] selectedColors = {16711500, 0, 1};
            // normalColors and selectedColors are equal except in mode 23.
            if (this.mode == 23) {
                selectedColors[0] = 16711680;
            }
            this.gearMenu.paint(graphics, x + 26, y + headerHeight + 5, normalColors, selectedColors, (byte)1);
            final int trackHeight = 107;
            final int offset = 0;
            int steps;
            // A one-item list gives 0 steps, raised to 1 because drawScrollThumb divides by steps.
            if ((steps = this.gearMenu.itemCount() - 1) == 0) {
                steps = 1;
            }
            this.drawScrollThumb(graphics, x + 162, y + headerHeight + 4, trackHeight, steps, this.gearMenu.selectedIndex());
        }
        Gfx.drawImage(graphics, this.titleImage, x + (width - this.titleImage.getWidth()) / 2, y - 8, 0);
        this.titleText.drawTitle(graphics, 16, x + width / 2, y + 5, false);
        this.paintConfirmButtons(graphics, x, y);
    }

    public void paintMenuList(final Graphics graphics, final int x, final int y) {
        Background.resetClip(graphics);
        graphics.setColor(panelColors[0]);
        graphics.fillRect(x, y, width, height);
        final int headerHeight = 16;
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight, width - 2, 191);
        CharacterPanel.drawInsetFrame(graphics, x + 3, y + headerHeight + 2, width - 6, 186);
        final int spacing = 8;
        final int buttonWidth = 95;
        final int buttonHeight = 15;
        for (int i = 0; i < CharacterPanel.mainMenuLabels.length; ++i) {
            Background.resetClip(graphics);
            final int buttonX = x + (width - buttonWidth) / 2;
            // Centers the button block in the area under the header. Five labels at a 23 px pitch
            // take 115 px, and half of the remaining height goes above them.
            final int listTop = y + headerHeight + (height - headerHeight - (buttonHeight + spacing) * CharacterPanel.mainMenuLabels.length) / 2;
            this.drawTwoToneRect(graphics, buttonX, listTop + i * (buttonHeight + spacing), buttonWidth, buttonHeight, CharacterPanel.panelColors);
            final int freeSpace = buttonWidth - Background.font.stringWidth(CharacterPanel.mainMenuLabels[i]);
            Background.font.drawString(graphics, CharacterPanel.mainMenuLabels[i], buttonX + freeSpace / 2, listTop + i * (buttonHeight + spacing), 16777019, 6198, (byte)1);
            if (this.lineIndex == i) {
                final int arrowGap = 4;
                // arrows on both sides of the selected entry, bobbing with the frame counter
                Gfx.drawImage(graphics, this.arrowImage, buttonX + freeSpace / 2 - this.arrowImage.getWidth() - arrowGap + CharacterPanel.BOB_OFFSETS[Gfx.frameCounter % CharacterPanel.BOB_OFFSETS.length], listTop + i * (buttonHeight + spacing) + 2, 0);
                // Mirrored right-hand arrow. Subtracting the offset makes both arrows move toward
                // the label together.
                Gfx.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, buttonX + freeSpace / 2 + Background.font.stringWidth(CharacterPanel.mainMenuLabels[i]) + arrowGap - CharacterPanel.BOB_OFFSETS[Gfx.frameCounter % CharacterPanel.BOB_OFFSETS.length], listTop + i * (buttonHeight + spacing) + 2);
            }
        }
        Background.resetClip(graphics);
        Gfx.drawImage(graphics, this.titleImage, x + (width - this.titleImage.getWidth()) / 2, y - 8, 0);
        this.titleText.drawTitle(graphics, 17, x + width / 2, y + 5, false);
    }

    public void paintPopup(final Graphics graphics) {
        if (GameMain.instance.skillMenu != null) {
            Background.resetClip(graphics);
            final int popupWidth = GameMain.instance.skillMenu.getWidth();
            final int popupHeight = GameMain.instance.skillMenu.getHeight();
            // Centers on a fixed 240x320 area, not on width and height. The shift binds after the
            // subtraction, so a 100 px menu gives (140 >> 1) - 20 = 50, and the 140 px frame with
            // 20 px padding puts the menu at 70.
            final int frameX = (240 - popupWidth >> 1) - 20;
            final int frameY = (320 - popupHeight >> 1) - 10;
            GameMain.drawFramedPanel(graphics, frameX, frameY, popupWidth + 40, popupHeight + 20, false);
            Background.resetClip(graphics);
            GameMain.instance.drawProgressBar(graphics, GameMain.instance.skillMenu, frameX + 20, frameY + 10, (byte)0);
        }
    }

    public void paintReturnDialog(final Graphics graphics, final int x, final int y) {
        Background.resetClip(graphics);
        graphics.setColor(CharacterPanel.panelColors[0]);
        graphics.fillRect(x, y, CharacterPanel.width, CharacterPanel.height);
        final int headerHeight = 16;
        final int frameHeight = 191;
        final int insetHeight = 186;
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight, CharacterPanel.width - 2, frameHeight);
        CharacterPanel.drawInsetFrame(graphics, x + 3, y + headerHeight + 2, CharacterPanel.width - 6, insetHeight);
        if (GameMain.instance.levelMenu != null) {
            GameMain.instance.levelMenu.draw(graphics, x + 5, y + headerHeight + 4);
        }
        Background.resetClip(graphics);
        this.drawTwoToneRect(graphics, x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        Gfx.drawText(graphics, this.buttonImage, "\u8fd4\u56de",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 0, 0);
        Background.resetClip(graphics);
        Gfx.drawImage(graphics, this.titleImage, x + (CharacterPanel.width - this.titleImage.getWidth()) / 2, y - 8, 0);
        this.titleText.drawTitle(graphics, 17, x + CharacterPanel.width / 2, y + 5, false);
    }

    public void paintConfirmDialog(final Graphics graphics, final int x, final int y) {
        Background.resetClip(graphics);
        graphics.setColor(CharacterPanel.panelColors[0]);
        graphics.fillRect(x, y, CharacterPanel.width, CharacterPanel.height);
        final int headerHeight = 16;
        final int frameHeight = 191;
        final int insetHeight = 186;
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight, CharacterPanel.width - 2, frameHeight);
        CharacterPanel.drawInsetFrame(graphics, x + 3, y + headerHeight + 2, CharacterPanel.width - 6, insetHeight);
        // The x offset of 3 matches the inset frame. Vertical centering uses the whole panel
        // height, header included.
        Background.font.drawString(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", x + 3 + (CharacterPanel.width - Background.font.stringWidth("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?")) / 2, y + (CharacterPanel.height - Background.font.getHeight()) / 2, 16777019, 6455, (byte)1);
        this.paintConfirmButtons(graphics, x, y);
        Background.resetClip(graphics);
        Gfx.drawImage(graphics, this.titleImage, x + (CharacterPanel.width - this.titleImage.getWidth()) / 2, y - 8, 0);
        this.titleText.drawTitle(graphics, 17, x + CharacterPanel.width / 2, y + 5, false);
    }

    public static void drawPanelFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(4838386);
        // Total height is h. The fill covers h - 2 rows and the two 1 px lines fill the last two.
        graphics.fillRect(x, y, w, h - 2);
        graphics.setColor(1746887);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 4);
        graphics.setColor(801128);
        graphics.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
        graphics.setColor(1265807);
        graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    public static void drawInsetFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(801128);
        // The fill takes h - 1 rows and the closing line takes the last one.
        graphics.fillRect(x, y, w, h - 1);
        graphics.setColor(1746887);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 3);
        graphics.setColor(1331343);
        graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    public void drawLabelButton(final Graphics graphics, final String text, final int x, final int y, final int w, final int h) {
        Background.resetClip(graphics);
        graphics.setColor(CharacterPanel.panelColors[0]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(CharacterPanel.panelColors[1]);
        // The inner fill starts 5 px after the text width, which leaves the text on the outer
        // color. w must exceed the text width plus 6 for the fill to appear.
        graphics.fillRect(x + Background.font.stringWidth(text) + 5, y + 1, w - Background.font.stringWidth(text) - 6, h - 2);
        Gfx.drawText(graphics, this.buttonImage, text,
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + 1, y + 1, 0, 0);
    }

    public static void drawProgressBar(final Graphics graphics, final int x, final int y, final int w, final int h) {
        final int labelWidth = 15;
        graphics.setColor(CharacterPanel.panelColors[0]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(CharacterPanel.panelColors[1]);
        // The first 15 px keep the outer color. The inner fill covers the rest, inset by 1 px
        // except on the left.
        graphics.fillRect(x + labelWidth, y + 1, w - labelWidth - 1, h - 2);
    }

    public void drawTwoToneRect(final Graphics graphics, final int x, final int y, final int w, final int h, final int[] colors) {
        graphics.setColor(colors[0]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(colors[1]);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    public void drawTextButton(final Graphics graphics, final String text, final int x, final int y, final int[] colors) {
        Background.resetClip(graphics);
        final int buttonWidth = 43;
        final int buttonHeight = 17;
        graphics.setColor(colors[0]);
        graphics.fillRect(x, y, buttonWidth, buttonHeight);
        graphics.setColor(colors[1]);
        // The inner fill is buttonHeight - 1 tall, so no bottom border line remains.
        graphics.fillRect(x + 1, y + 1, buttonWidth - 2, buttonHeight - 1);
        final int textWidth = Background.font.stringWidth(text);
        Gfx.drawText(graphics, this.buttonImage, text,
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + 1 + (buttonWidth - textWidth) / 2, y + 2, 0, 0);
    }

    public void drawFocusFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(16745472);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        // The cursor image sits 6 px in from the bottom-right corner, over the two 1 px outlines.
        Gfx.drawImage(graphics, this.cursorImage, x + w - 6, y + h - 6, 0);
    }

    public void drawScrollTrack(final Graphics graphics, final int x, final int y, final int trackHeight) {
        Background.resetClip(graphics);
        final int capWidth = this.barImage.getWidth();
        final int capHeight = this.barImage.getHeight();
        graphics.setColor(6455);
        graphics.fillRect(x, y, capWidth, trackHeight);
        graphics.setColor(866922);
        // The inner fill leaves room for a cap image at each end. A trackHeight below 2 *
        // capHeight + 2 gives a non-positive height, and fillRect draws nothing.
        graphics.fillRect(x + 1, y + capHeight + 1, capWidth - 2, trackHeight - 2 - capHeight * 2);
        Gfx.drawImage(graphics, this.barImage, x, y, 0);
        Gfx.drawImage(graphics, this.barImage, x, y + trackHeight - capHeight, 1);
    }

    /** Draws the scroll track and a thumb placed at {@code position} out of {@code steps}. */
    private void drawScrollThumb(final Graphics graphics, final int x, final int y, final int trackHeight, final int steps, final int position) {
        this.drawScrollTrack(graphics, x, y, trackHeight);
        final int topMargin = 7;
        final int bottomMargin = 7;
        // Each step moves the thumb by (trackHeight - 14) / steps pixels, rounded down. With
        // trackHeight 107 and 4 steps that is 93 / 4 = 23, so position 2 lands at y + 53. Once
        // steps exceeds 93 the stride is 0 and the thumb stays at the top.
        int thumbY = y + topMargin + position * ((trackHeight - (topMargin + bottomMargin)) / steps);
        // The thumb never goes below y + trackHeight - 14. With the numbers above, position 4
        // computes y + 99 and is held at y + 93.
        if (thumbY > y + trackHeight - (topMargin + bottomMargin)) {
            thumbY = y + trackHeight - (topMargin + bottomMargin);
        }
        Background.resetClip(graphics);
        this.drawTwoToneRect(graphics, x + 1, thumbY, 4, 6, CharacterPanel.SCROLL_THUMB_COLORS);
    }

    public void drawLeftTab(final Graphics graphics, final int x, final int y, final int frame, final int colorIndex) {
        final int frameCount = 27;
        // equipIconImage is a horizontal strip of 27 frames, and each tab is the image width
        // divided by 27, rounded down.
        final int tabWidth = this.equipIconImage.getWidth() / frameCount;
        final int tabHeight = this.equipIconImage.getHeight();
        // The clip stays set to this tab's rectangle on return, so later drawing is clipped until
        // resetClip is called.
        graphics.setClip(x, y, tabWidth, tabHeight);
        Gfx.drawFrame(graphics, this.equipIconImage, frame, tabWidth, tabHeight, 0, x, y);
        // colorIndex must be 0 to 3, the size of FRAME_COLORS.
        graphics.setColor(CharacterPanel.FRAME_COLORS[colorIndex]);
        graphics.drawRoundRect(x, y, tabWidth - 1, tabHeight - 1, 2, 2);
    }

    public void drawRightTab(final Graphics graphics, final int x, final int y, final int frame, final int colorIndex) {
        final int frameCount = 7;
        // Same layout as drawLeftTab, but with a 7-frame strip.
        final int tabWidth = this.tabRightImage.getWidth() / frameCount;
        final int tabHeight = this.tabRightImage.getHeight();
        graphics.setClip(x, y, tabWidth, tabHeight);
        Gfx.drawFrame(graphics, this.tabRightImage, frame, tabWidth, tabHeight, 0, x, y);
        graphics.setColor(CharacterPanel.FRAME_COLORS[colorIndex]);
        graphics.drawRoundRect(x, y, tabWidth - 1, tabHeight - 1, 2, 2);
    }

    public static void drawRedSeparator(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(16065356);
        // Three 1 px rows make the separator 3 px tall. The blue and gold versions differ only in
        // color.
        graphics.fillRect(x, y, length, 1);
        graphics.setColor(9634597);
        graphics.fillRect(x, y + 1, length, 1);
        graphics.setColor(6428952);
        graphics.fillRect(x, y + 2, length, 1);
    }

    public static void drawBlueSeparator(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(700153);
        graphics.fillRect(x, y, length, 1);
        graphics.setColor(99013);
        graphics.fillRect(x, y + 1, length, 1);
        graphics.setColor(85920);
        graphics.fillRect(x, y + 2, length, 1);
    }

    public static void drawGoldSeparator(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(15793920);
        graphics.fillRect(x, y, length, 1);
        graphics.setColor(16232448);
        graphics.fillRect(x, y + 1, length, 1);
        graphics.setColor(16543488);
        graphics.fillRect(x, y + 2, length, 1);
    }

    public void paintConfirmButtons(final Graphics graphics, final int x, final int y) {
        Background.resetClip(graphics);
        // Two 26x13 buttons sit in the bottom corners. paintUpgradeButtons and the return button
        // in paintReturnDialog use the same layout.
        this.drawTwoToneRect(graphics, x, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        this.drawTwoToneRect(graphics, x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        Gfx.drawText(graphics, this.buttonImage, "\u786e\u5b9a",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x, y + CharacterPanel.height - 13, 0, 0);
        Gfx.drawText(graphics, this.buttonImage, "\u8fd4\u56de",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 0, 0);
    }

    public void paintUpgradeButtons(final Graphics graphics, final int x, final int y) {
        Background.resetClip(graphics);
        this.drawTwoToneRect(graphics, x, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        this.drawTwoToneRect(graphics, x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        Gfx.drawText(graphics, this.buttonImage, "\u5347\u7ea7",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x, y + CharacterPanel.height - 13, 0, 0);
        Gfx.drawText(graphics, this.buttonImage, "\u8fd4\u56de",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 0, 0);
    }

    public static void drawNumber(final Graphics graphics, final Image image, final int value, final int x, final int y) {
        // image holds ten equal-width digit glyphs side by side, and the value is passed as its
        // decimal string.
        final int digitWidth = image.getWidth() / 10;
        Gfx.drawDigits(graphics, image, "" + value, x, y, digitWidth, -1);
    }

    public void updateState() {
        // mode picks the handler run on each update. paintItemPanel also reads it and draws the
        // preview and the changed selected color only in mode 23.
        switch (this.mode) {
            case 0:
                this.updateMainMenu();
                break;
            case 1:
                this.updateItemMenu();
                break;
            case 2:
                this.updateUnequipMenu();
                break;
            case 3:
                this.updateSkillPage();
                break;
            case 4:
                this.updateCategoryMenu();
                break;
            case 5:
                this.handleTradeMenu();
                break;
            case 6:
                this.handleMainMenu();
                break;
            case 7:
                this.updateEquipMenu();
                break;
            case 8:
                this.updateEquipConfirm();
                break;
            case 9:
                this.updateSkillMenu();
                break;
            case 10:
                this.updateSkillSelection();
                break;
            case 11:
                this.updateUpgradeItem();
                break;
            case 12:
                this.updateTargetList();
                break;
            case 13:
                this.updateSkillDetail();
                break;
            case 14:
                this.updateSkillLevel();
                break;
            case 15:
                this.upgradeSkill();
                break;
            case 16:
                this.upgradeSkillConfirm();
                break;
            case 20:
                this.updateCategoryConfirm();
                break;
            case 21:
                this.updateStatusMenu();
                break;
            case 22:
                this.useItemMenu();
                break;
            case 23:
                this.openInventory();
                break;
            case 27:
                this.trainSkill();
                break;
            case 28:
                this.advanceTraining();
                break;
            case 29:
                this.quitOnCancel();
                break;
            case 30:
                this.saveGame();
                break;
            case 31:
                this.loadGame();
                break;
            case 32:
                this.adjustVolume();
                break;
            case 33: {
                // Key 10 leads back to mode 6, and any other input keeps mode 33.
                if (Background.isKeyPressed(10, true)) {
                    this.mode = 6;
                    break;
                }
                break;
            }
            case 34: {
                // With a player present or key 9 pressed, this panel drops its images before
                // GameMain reloads its own and releases its resources, and mode is left unchanged.
                // Otherwise key 10 returns to mode 6.
                if (!GameMain.hasPlayer() && !Background.isKeyPressed(9, true)) {
                    if (Background.isKeyPressed(10, true)) {
                        this.mode = 6;
                        break;
                    }
                    break;
                }
                else {
                    this.releaseImages();
                    GameMain.instance.loadImages();
                    GameMain.instance.releaseResources();
                    break;
                }
            }
            case 35:
                this.handleSellMenu();
                break;
            case 36:
                this.openPurchase();
                break;
            case 37:
                this.openEquipMenu();
                break;
            case 38:
                this.confirmPurchase();
                break;
            case 39:
                this.confirmSale();
                break;
            // Modes without a case (17 to 19 and 24 to 26) do nothing on update.
            default:
                break;
        }
    }

}
