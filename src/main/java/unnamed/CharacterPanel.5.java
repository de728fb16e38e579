package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the framed panels for party stats and bag, level info, a text preview, the shop, the item
 * grid and a number puzzle. All share the static width and height and the same title image
 * placement.
 */
public class CharacterPanel {

    public boolean visible;

    public static final int[] cellColors = {0x96650, 0x1C9377};

    public static final int[] panelColors = {0x2C57, 0xE3F71};

    public static final String[] bagTabNames = {"\u7269\u54C1", "\u7279\u6B8A", "\u4EFB\u52A1"};

    public static final int[] highlightColors2 = {0x2348, 0xE3F71};

    public static final int[] tabColors = {0x96550, 0x1C9377};

    public static int screenHeight;

    public static int width;

    public static int height;

    private CommandMenu confirmMenu;

    public static final String[] upgradeOptions = {"\u5347\u7EA7", "\u53D6\u6D88"};

    public static final String[] useCancelLabels = {"\u4F7F\u7528", "\u53D6\u6D88"};

    private String[] infoLines = new String[3];

    public static final String[] levelInfoLabels = {"\u4F60\u6B63\u5904\u4E8E\uFF1A", "\u4E0B\u4E00\u7EA7\u522B\uFF1A", "\u5347\u7EA7\u9700\u6F5C\u80FD\uFF1A"};

    private int hoverIndex;

    public static final String[] attributeLabels = {"\u751F\u547D", "\u771F\u6C14", "\u653B\u51FB\u529B", "\u9632\u5FA1\u529B", "\u95EA\u907F", "\u66B4\u51FB", "\u654F\u6377"};

    public static final String[] divineSkillLabels = {"\u795E\u5668\u6280\u80FD\uFF1A", "\u521D\u9636:", "\u4E2D\u9636:", "\u9AD8\u9636:"};

    public static final String[] swordSkillLabels = {"\u5251\u7075\u6280\u80FD\uFF1A", "\u521D\u9636:", "\u4E2D\u9636:", "\u9AD8\u9636:"};

    public static final String[] TRADE_LABELS = {"\u8D2D\u4E70", "\u51FA\u552E"};

    private int itemTargetCursor;

    TextBlock textBlock;

    public int cursorIndex;

    private String[] optionText = new String[4];

    public String extraText;

    public byte mode;

    public int pageIndex;

    private int categoryCursor;

    Cursor gearCursor;

    private int buttonY;

    private int buttonX;

    private int cursorX;

    private int cursorOffset;

    /**
     * May hold ItemEntry2 and GearEntry objects. Entries of any other type are skipped by
     * drawItemGrid but still take up a grid position.
     */
    private Vector candidates = new Vector();

    Cursor listCursor;

    private Image titleImage;

    private Menu titleText;

    private Image cellImage;

    private Image arrowImage2;

    private Image digitImages;

    private Image separatorImage;

    private Image[] icons;

    private Image cursorImage;

    private Image footerImage;

    private Image roleHeadImage;

    private Image goldImage;

    /**
     * Read once when the class loads, so Screen.font must already be set before CharacterPanel is
     * first touched.
     */
    public static final int fontHeight = Screen.font.getHeight();

    public void drawStats(Graphics g, int x, int y) {
        Screen.resetClip(g);
        g.setColor(0x2C57);
        g.fillRect(x, y, width, height);
        int i = 73;
        drawPanelFrame(g, x + 1, y + 16, width - 2, i);
        drawPanelFrame(g, x + 1, y + 16 + i, width - 2, height - i - 16);
        drawInsetFrame(g, x + 3, (y + 16 + i) + 3, width - 6, 113);
        int val = 66;
        drawInsetFrame(g, x + 3, y + 16 + 3, width - 6, val);
        // Three columns that overlap by one pixel, since each step is val2 - 1. With width 176,
        // val2 is 57 and the columns start 56 pixels apart.
        int val2 = (width - 5) / 3;
        int val4 = 31;
        int val5 = 34;
        for (int i2 = 0; i2 < 3; i2++) {
            drawTwoToneRect(g, x + 4 + i2 * (val2 - 1), y + 16 + 4, val2, val4, cellColors);
            drawTwoToneRect(g, x + 4 + i2 * (val2 - 1), (y + 16 + 3) + val4, val2, val5, cellColors);
            g.setColor(0x2C57);
            g.fillRect(x + 5 + i2 * (val2 - 1), (y + 16 + 4) + val4, val2 - 2, val5 - 2);
        }
        int val7 = 47;
        int val6 = 45;
        int val8 = 45;
        int val9 = 45;
        // one column per party member: portrait, three bars and their "current/max" numbers
        for (int i3 = 0; i3 < Game.heroes.size(); i3++) {
            Screen.resetClip(g);
            // icons needs one image per hero, indexed by party position.
            Gfx.drawImage(g, icons[i3], x + 11 + i3 * (val2 - 1), y + 16 + 8, 0);
            Hero unit = (Hero) Game.heroes.elementAt(i3);
            Screen.resetClip(g);
            g.setColor(0x6131F);
            for (int i4 = 0; i4 < 3; i4++) {
                g.fillRect(x + 10 + i3 * (val2 - 1), (y + 16 + 40) + i4 * 8, val7, 5);
            }
            // Bar length is current * 45 / max. For example, hp 30 of maxHp 60 gives 22 pixels. A
            // max of zero throws ArithmeticException, so the max values must be positive.
            drawBlueSeparator(g, x + 11 + i3 * (val2 - 1), (y + 16 + 41), unit.hp * val6 / unit.maxHp);
            drawGreenSeparator(g, x + 11 + i3 * (val2 - 1), (y + 16 + 41) + 8, unit.mp * val8 / unit.maxMp);
            drawGoldSeparator(g, x + 11 + i3 * (val2 - 1), (y + 16 + 41) + 16, unit.sp * val8 / unit.maxSp);
            // Each digit is counted as 5 pixels, so the current value ends just left of the
            // separator at the column's centre. For example, hp 123 is 15 pixels wide and starts
            // at x + 15 in the first column.
            int val15 = new StringBuffer().append("").append(unit.hp).toString().length() * 5;
            drawNumber(g, digitImages, unit.hp, (x + 9) + val6 / 2 - val15 - 1 + i3 * (val2 - 1), (y + 16 + 41) - 5);
            Gfx.drawImage(g, separatorImage, ((x + 9) + val6 / 2 + i3 * (val2 - 1)) - 1, (y + 16 + 41) - 5, 0);
            drawNumber(g, digitImages, unit.maxHp, (((x + 9) + val6 / 2) + separatorImage.getWidth()) - 2 + i3 * (val2 - 1), (y + 16 + 41) - 5);
            int val16 = new StringBuffer().append("").append(unit.mp).toString().length() * 5;
            drawNumber(g, digitImages, unit.mp, (x + 9) + val8 / 2 - val16 - 1 + i3 * (val2 - 1), ((y + 16 + 41) + 8) - 5);
            Gfx.drawImage(g, separatorImage, ((x + 9) + val8 / 2 + i3 * (val2 - 1)) - 1, ((y + 16 + 41) + 8) - 5, 0);
            drawNumber(g, digitImages, unit.maxMp, (((x + 9) + val8 / 2) + separatorImage.getWidth()) - 2 + i3 * (val2 - 1), ((y + 16 + 41) + 8) - 5);
            int val17 = new StringBuffer().append("").append(unit.sp).toString().length() * 5;
            drawNumber(g, digitImages, unit.sp, (x + 9) + val9 / 2 - val17 - 1 + i3 * (val2 - 1), ((y + 16 + 41) + 16) - 5);
            Gfx.drawImage(g, separatorImage, ((x + 9) + val9 / 2 + i3 * (val2 - 1)) - 1, ((y + 16 + 41) + 16) - 5, 0);
            drawNumber(g, digitImages, unit.maxSp, (((x + 9) + val9 / 2) + separatorImage.getWidth()) - 2 + i3 * (val2 - 1), ((y + 16 + 41) + 16) - 5);
        }
        // The selected enemy takes the column after the last hero. Its middle bar is left empty
        // and reads 0/0, and its mp fills the third bar.
        if (Hero.isSelected()) {
            Screen.resetClip(g);
            EnemyUnit unit2 = Hero.selectedUnit;
            Gfx.drawImage(g, roleHeadImage, x + 11 + Game.heroes.size() * (val2 - 1), y + 16 + 8, 0);
            Screen.resetClip(g);
            g.setColor(0x6131F);
            for (int i5 = 0; i5 < 3; i5++) {
                g.fillRect(x + 10 + Game.heroes.size() * (val2 - 1), (y + 16 + 40) + i5 * 8, val7, 5);
            }
            drawBlueSeparator(g, x + 11 + Game.heroes.size() * (val2 - 1), (y + 16 + 41), unit2.hp * val6 / unit2.maxHp);
            drawGreenSeparator(g, x + 11 + Game.heroes.size() * (val2 - 1), (y + 16 + 41) + 8, 0);
            drawGoldSeparator(g, x + 11 + Game.heroes.size() * (val2 - 1), (y + 16 + 41) + 16, unit2.mp * val8 / unit2.maxMp);
            int val18 = new StringBuffer().append("").append(unit2.hp).toString().length() * 5;
            drawNumber(g, digitImages, unit2.hp, (x + 9) + val6 / 2 - val18 - 1 + Game.heroes.size() * (val2 - 1), (y + 16 + 41) - 5);
            Gfx.drawImage(g, separatorImage, ((x + 9) + val6 / 2 + Game.heroes.size() * (val2 - 1)) - 1, (y + 16 + 41) - 5, 0);
            drawNumber(g, digitImages, unit2.maxHp, (((x + 9) + val6 / 2) + separatorImage.getWidth()) - 2 + Game.heroes.size() * (val2 - 1), (y + 16 + 41) - 5);
            int val19 = "0".length() * 5;
            drawNumber(g, digitImages, 0, (x + 9) + val8 / 2 - val19 - 1 + Game.heroes.size() * (val2 - 1), ((y + 16 + 41) + 8) - 5);
            Gfx.drawImage(g, separatorImage, ((x + 9) + val8 / 2 + Game.heroes.size() * (val2 - 1)) - 1, ((y + 16 + 41) + 8) - 5, 0);
            drawNumber(g, digitImages, 0, (((x + 9) + val8 / 2) + separatorImage.getWidth()) - 2 + Game.heroes.size() * (val2 - 1), ((y + 16 + 41) + 8) - 5);
            int val20 = new StringBuffer().append("").append(unit2.mp).toString().length() * 5;
            drawNumber(g, digitImages, unit2.mp, (x + 9) + val9 / 2 - val20 - 1 + Game.heroes.size() * (val2 - 1), ((y + 16 + 41) + 16) - 5);
            Gfx.drawImage(g, separatorImage, ((x + 9) + val9 / 2 + Game.heroes.size() * (val2 - 1)) - 1, ((y + 16 + 41) + 16) - 5, 0);
            drawNumber(g, digitImages, unit2.maxMp, (((x + 9) + val9 / 2) + separatorImage.getWidth()) - 2 + Game.heroes.size() * (val2 - 1), ((y + 16 + 41) + 16) - 5);
        }
        int val10 = 92;
        for (int i6 = 0; i6 < bagTabNames.length; i6++) {
            drawTextButton(g, bagTabNames[i6], x + 7 + i6 * 43, y + 16 + 12 + val, tabColors);
        }
        Screen.resetClip(g);
        drawTwoToneRect(g, x + 7, y + 16 + 28 + val, width - 14, val10, panelColors);
        // The selected tab is drawn a second time in highlight colours after the content box, so
        // it lies over the plain version.
        for (int i7 = 0; i7 < bagTabNames.length; i7++) {
            if (categoryCursor == i7) {
                drawTextButton(g, bagTabNames[i7], x + 7 + i7 * 43, y + 16 + 12 + val, highlightColors2);
            }
            if (mode == 4 && categoryCursor == i7) {
                Screen.resetClip(g);
                Gfx.drawImage(g, cursorImage, x + 43 + i7 * 43, y + 16 + 22 + val, 0);
            }
        }
        Screen.resetClip(g);
        int val11 = 26;
        for (int i8 = 0; i8 < 3; i8++) {
            for (int i9 = 0; i9 < 5; i9++) {
                Gfx.drawImage(g, cellImage, x + 12 + i9 * val11, (y + 16 + 100) + i8 * val11, 0);
            }
        }
        // categoryCursor picks both the bag list and the highlighted tab, so it has to stay within
        // the bagTabNames range for the two to agree.
        Vector slots = Game.camp.bagSlots[categoryCursor];
        int val12 = cellImage.getWidth() + 2;
        // only three rows are visible; past the second row the grid scrolls with the cursor
        for (int i10 = 0; i10 < slots.size(); i10++) {
            GearEntry gear = (GearEntry) slots.elementAt(i10);
            int val13 = i10 % 5;
            int val14 = i10 / 5;
            int val21 = gear.amount;
            // Width of the amount is 6 * digits - (digits - 1), with adjacent digits sharing one
            // pixel. Amount 12 is 11 pixels wide and ends 22 pixels into its cell.
            int val22 = new StringBuffer().append("").append(gear.amount).toString().length() * 6 - (new StringBuffer().append("").append(gear.amount).toString().length() - 1);
            // With the cursor on row 4, rows 2 to 4 are drawn and shifted up by two cell heights,
            // so the cursor row sits in the third visible row.
            if (gearCursor.row > 2) {
                if (val14 >= gearCursor.row - 2 && val14 <= gearCursor.row) {
                    drawRightTab(g, x + 13 + val13 * val12, (y - (gearCursor.row - 2) * val12) + 117 + val14 * val12, gear.info.colorFront, gear.info.colorBack);
                    drawNumber(g, digitImages, val21, ((x + 13 + val13 * val12) + 22) - val22, ((y - (gearCursor.row - 2) * val12) + 117 + val14 * val12) + 15);
                }
            } else if (val14 < 3) {
                drawRightTab(g, x + 13 + val13 * val12, y + 117 + val14 * val12, gear.info.colorFront, gear.info.colorBack);
                drawNumber(g, digitImages, val21, ((x + 13 + val13 * val12) + 22) - val22, ((y + 117 + val14 * val12) + 15));
            }
        }
        int val15 = 75;
        // Thumb count is (size - 1) / 5, never below 1. Twelve slots give 2. An empty bag gives -1
        // / 5, which is 0 in Java integer division, and so 1.
        int val16 = (slots.size() - 1) / 5;
        if (val16 == 0) {
            val16 = 1;
        }
        drawScrollThumb(g, (x + 20) + 5 * val12, y + 117, val15, val16, gearCursor.getPageHeight());
        Screen.resetClip(g);
        // In mode 21 the use and cancel buttons are shown. In mode 22 the hero column at
        // hoverIndex is framed.
        if (mode == 21) {
            drawUseCancelButtons(g, x + 59, y + 105, itemTargetCursor);
        } else if (mode == 22) {
            drawFocusFrame(g, x + 6 + hoverIndex * (val2 - 1), y + 16 + 5, 55, 60);
        }
        Screen.resetClip(g);
        if (mode == 20) {
            // While scrolled, the cursor is pinned to the third visible row, matching the shift
            // applied to the cells above.
            if (gearCursor.row > 2) {
                Gfx.drawImage(g, cursorImage, x + 28 + gearCursor.column * val12, y + 132 + 2 * val12, 0);
                if (Game.gameState == 8) {
                    // In game state 8 the track is raised by pageIndex relative to the cursor row.
                    drawScrollTrack(g, x + 12, ((y + 97) + 2 * val12) - pageIndex - 2);
                }
            } else {
                Gfx.drawImage(g, cursorImage, x + 28 + gearCursor.column * val12, y + 132 + gearCursor.row * val12, 0);
                if (Game.gameState == 8) {
                    drawScrollTrack(g, x + 12, ((y + 97) + gearCursor.row * val12) - pageIndex - 2);
                }
            }
        }
        Screen.resetClip(g);
        Gfx.drawImage(g, goldImage, x + 60, (y + height) - 16, 0);
        drawNumber(g, digitImages, Game.camp.gold, (x + 65) + goldImage.getWidth(), (y + height) - 15);
        paintConfirmButtons(g, x, y);
        Screen.resetClip(g);
        Gfx.drawImage(g, titleImage, x + (width - titleImage.getWidth()) / 2, y - 8, 0);
        titleText.draw(g, 15, x + width / 2, y + 5, false);
    }

    public void drawAttributes(Graphics g, int x, int y) {
        Screen.resetClip(g);
        g.setColor(0x2C57);
        g.fillRect(x, y, width, height);
        int val = 70;
        drawPanelFrame(g, x + 1, y + 16, width - 2, val);
        drawPanelFrame(g, x + 1, y + 16 + val, width - 2, height - val - 16);
        int val6 = Screen.font.getLineHeight() + 4;
        // infoLines[i] is paired with levelInfoLabels[i], and both hold three entries. Each value
        // starts 4 pixels past the end of its label.
        for (int i = 0; i < levelInfoLabels.length; i++) {
            int val3 = Screen.font.getWidth(levelInfoLabels[i]);
            Screen.font.drawText(g, levelInfoLabels[i], x + 16, (y + 16) + i * val6 + 7, 0xFFFFFF, 0, (byte) 1);
            Screen.font.drawText(g, infoLines[i], (x + 20) + val3, (y + 16) + i * val6 + 7, 0xFFF600, 0x2C57, (byte) 1);
        }
        g.setColor(0x2C57);
        int val4 = 85;
        drawInsetFrame(g, x + 13, y + 16 + 77, width - 26, val4);
        drawTwoToneRect(g, x + 15, y + 16 + 79, width - 30, val4 - 5, panelColors);
        for (int i2 = 0; i2 < 3; i2++) {
            drawTwoToneRect(g, x + 15 + (width - 114) / 2, y + 16 + 84 + i2 * 25, 87, 17, cellColors);
        }
        // confirmMenu may be null. In that case only the empty button boxes are drawn.
        if (confirmMenu != null) {
            int[] colors = {0xFEFF4C, 0, 1};
            int[] colors2 = {0xFF0000, 0, 1};
            confirmMenu.draw(g, x + 17 + (width - 72) / 2, y + 16 + 85, colors, colors2, (byte) 1);
        }
        paintConfirmButtons(g, x, y);
        Screen.resetClip(g);
        Gfx.drawImage(g, titleImage, x + (width - titleImage.getWidth()) / 2, y - 8, 0);
        Gfx.drawImage(g, footerImage, x + (width - footerImage.getWidth()) / 2, (y - 5) + 2, 0);
    }

    public void drawPreview(Graphics g, int x, int y) {
        Screen.resetClip(g);
        g.setColor(0x2C57);
        g.fillRect(x, y, width, height);
        drawPanelFrame(g, x + 1, y + 16, width - 2, height - 16);
        drawTwoToneRect(g, x + 3, y + 16 + 2, width - 6, (height - 16) - 6, panelColors);
        textBlock.draw(g, x + 5, y + 16 + 3);
        paintConfirmButtons(g, x, y);
        Screen.resetClip(g);
        Gfx.drawImage(g, titleImage, x + (width - titleImage.getWidth()) / 2, y - 8, 0);
        Gfx.drawImage(g, footerImage, x + (width - footerImage.getWidth()) / 2, (y - 5) + 2, 0);
    }

    public void drawShop(Graphics g, int x, int y) {
        Screen.resetClip(g);
        g.setColor(0x2C57);
        g.fillRect(x, y, width, height);
        int i = 116;
        drawPanelFrame(g, x + 1, y + 16, width - 2, i);
        drawPanelFrame(g, x + 1, y + 16 + i, width - 2, height - i - 16);
        Gfx.drawImage(g, goldImage, x + 90, y + 16 + 12, 0);
        drawNumber(g, digitImages, Game.camp.gold, (x + 95) + goldImage.getWidth(), y + 16 + 14);
        Screen.resetClip(g);
        for (int i2 = 0; i2 < TRADE_LABELS.length; i2++) {
            // Each label is offset by i times its own width plus 10, not by the widths of the
            // labels before it.
            Screen.font.drawText(g, TRADE_LABELS[i2], x + 20 + i2 * (10 + Screen.font.getWidth(TRADE_LABELS[i2])), y + 16 + 8, 0xFFFFFF, 0, (byte) 1);
        }
        if (mode == 35) {
            // The cursor sits 10 pixels right of the start of the label at buttonY, using the same
            // spacing rule as the labels.
            Gfx.drawImage(g, cursorImage, (x + 30) + buttonY * (10 + Screen.font.getWidth(TRADE_LABELS[buttonY])), y + 16 + 18, 0);
        }
        int val = 26;
        for (int i3 = 0; i3 < 3; i3++) {
            for (int i4 = 0; i4 < 6; i4++) {
                Gfx.drawImage(g, cellImage, x + 6 + i4 * val, (y + 16 + 28) + 2 + i3 * val, 0);
            }
        }
    }

    public void drawItemGrid(Graphics g, int x, int y) {
        int val = 116;
        // In mode 35 the cursor is on the trade labels, so neither the text block nor the focus
        // frame is drawn.
        if (mode != 35) {
            int val2 = val;
            if (textBlock != null) {
                textBlock.draw(g, x + 3, y + 16 + val2 + 2);
            }
        }
        int val3 = 26;
        // the list mixes plain items and gear; amounts are shown only in the selling views
        for (int i = 0; i < candidates.size(); i++) {
            Object obj = candidates.elementAt(i);
            // Six columns here, against five in the bag grid of drawStats.
            int val4 = i % 6;
            int val5 = i / 6;
            if (obj instanceof ItemEntry2) {
                ItemEntry2 item = (ItemEntry2) obj;
                byte val6 = item.info.iconBack;
                byte val7 = item.info.iconFront;
                int val8 = item.amount;
                int val9 = new StringBuffer().append("").append(item.amount).toString().length() * 6 - (new StringBuffer().append("").append(item.amount).toString().length() - 1);
                if (listCursor.row > 2) {
                    if (val5 >= listCursor.row - 2 && val5 <= listCursor.row) {
                        drawItemIcon(g, x + 7 + val4 * val3, (y + 16 + 28) + 3 - (listCursor.row - 2) * val3 + val5 * val3, val7, val6);
                        if (mode == 37 || mode == 39 || buttonY == 1) {
                            drawNumber(g, digitImages, val8, ((x + 7 + val4 * val3) + 22) - val9, ((y + 16 + 28) + 3 - (listCursor.row - 2) * val3 + val5 * val3) + 15);
                        }
                    }
                } else if (val5 < 3) {
                    drawItemIcon(g, x + 7 + val4 * val3, (y + 16 + 28) + 3 + val5 * val3, val7, val6);
                    if (mode == 37 || mode == 39 || buttonY == 1) {
                        drawNumber(g, digitImages, val8, ((x + 7 + val4 * val3) + 22) - val9, (((y + 16 + 28) + 3 + val5 * val3) + 15));
                    }
                }
            } else if (obj instanceof GearEntry) {
                GearEntry gear = (GearEntry) obj;
                byte val10 = gear.info.colorBack;
                byte val11 = gear.info.colorFront;
                int val12 = gear.amount;
                int val13 = new StringBuffer().append("").append(gear.amount).toString().length() * 6 - (new StringBuffer().append("").append(gear.amount).toString().length() - 1);
                if (listCursor.row > 2) {
                    if (val5 >= listCursor.row - 2 && val5 <= listCursor.row) {
                        drawRightTab(g, x + 7 + val4 * val3, (y + 16 + 28) + 3 - (listCursor.row - 2) * val3 + val5 * val3, val11, val10);
                        if (mode == 37 || mode == 39 || buttonY == 1) {
                            drawNumber(g, digitImages, val12, ((x + 7 + val4 * val3) + 22) - val13, ((y + 16 + 28) + 3 - (listCursor.row - 2) * val3 + val5 * val3) + 15);
                        }
                    }
                } else if (val5 < 3) {
                    drawRightTab(g, x + 7 + val4 * val3, (y + 16 + 28) + 3 + val5 * val3, val11, val10);
                    if (mode == 37 || mode == 39 || buttonY == 1) {
                        drawNumber(g, digitImages, val12, ((x + 7 + val4 * val3) + 22) - val13, (((y + 16 + 28) + 3 + val5 * val3) + 15));
                    }
                }
            }
        }
        if (mode != 35) {
            Screen.resetClip(g);
            if (listCursor.row > 2) {
                // Like the bag cursor, the frame is pinned to the third visible row while the list
                // is scrolled. y + 44 is the grid top, y + 16 + 28.
                drawFocusFrame(g, (x + 4) + listCursor.column * val3, (y + 44) + 2 * val3, 28, 28);
            } else {
                drawFocusFrame(g, (x + 4) + listCursor.column * val3, (y + 44) + listCursor.row * val3, 28, 28);
            }
        }
    }

    public void drawMathProblem(Graphics g, int x, int y) {
        Screen.resetClip(g);
        drawPanelFrame(g, x, y + 16 + 70, width, 25);
        Screen.resetClip(g);
        String digits = null;
        // Values 0 to 9 get one leading zero, so the second factor has two digits for the
        // cursorOffset steps. For example, buttonX 7 and cursorX 5 give "7 * 05 = 35".
        if (cursorX < 10) {
            digits = new StringBuffer().append("0").append(cursorX).toString();
        } else {
            digits = new StringBuffer().append("").append(cursorX).toString();
        }
        String text = new StringBuffer().append(buttonX).append(" * ").append(digits).append(" = ").append(buttonX * cursorX).toString();
        Screen.font.drawText(g, text, x + (width - Screen.font.getWidth(text)) / 2, y + 16 + 72 + 2, 0xFFFFFF, 0, (byte) 1);
        // arrows above and below the digit being edited
        int arrowX = (x + (width - Screen.font.getWidth(text)) / 2 + Screen.font.getWidth(new StringBuffer().append(buttonX).append(" * ").toString()) - 1) + cursorOffset * 6;
        Gfx.drawImage(g, arrowImage2, arrowX, y + 16 + 88, 0);
        Gfx.drawImage(g, arrowImage2, arrowX, y + 16 + 68, 3);
    }
}
