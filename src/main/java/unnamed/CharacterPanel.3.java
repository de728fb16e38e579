package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the hero status and equipment screen and the hero detail and skill screen. Layout uses
 * fixed pixel offsets from the static width and height, and mode selects which highlights are
 * drawn.
 */
public class CharacterPanel {

  public static final int fontHeight = (Dialog.font).getHeight();
  public boolean visible; 
  public static int screenHeight; 
  public static int width;
  public static int height;
  /**
   * Eight-frame cycle of 0 to 2 pixel offsets, indexed by ErrorLogger.frame modulo its length.
   */
  public static final int[] BOB_OFFSETS = {0, 0, 1, 1, 2, 2, 1, 1};
  public byte mode;
  public int cursorIndex; 
  public static final String[] statNames = { "等级", "血", "蓝", "攻击", "防御", "闪避", "暴击", "潜能"};
  public static final String[] equipSlotLabels = {"武", "防", "饰", "帽", "鞋"};
  public static final String[] equipTypeNames = {"器", "具", "品", "子", "子"};
  public static final String[] useCancelLabels = {"使用", "取消"};
  TextBox previewPanel;
  private String[] captions = new String[4];
  BuffInfo selectedSkill;
  private int itemCursor; 
  private int equipCursor; 
  ListCursor listCursor;

  /**
   * Holds six values, one per numeric row drawn by drawStatusPanel. The clamping there writes back
   * into this array.
   */
  public int[] limits = new int[6]; 
  public int[] equipIndices;
  ScrollMenu battleMenu;
  public int actionCursor;
  
  public int pageIndex;
  
  public static final int[] cellColors = {616016, 1872759};
  public static final int[] SCROLL_THUMB_COLORS = {12563239, 14932035};
  public static final int[] barColors = {2569663, 11351};
  private Image titleImage;
  private Animation titleText;

  private Image cellImage;
  private Image arrowImage;
  private Image digitImages; 
  private Image lowerMark; 
  private Image equalMark; 
  private Image greenNumberImage; 
  private Image separatorImage; 
  private Image[] statusIcons; 
  private Image[] levelPips;
  private Image buttonImage; 
  private Image cursorImage; 
  private Image rankIcon; 
  private Animation equipAnimation; 

  /**
   * Draws the status page for the hero at itemCursor. In mode 8 each value in equipIndices is
   * compared against limits. Both arrays are capped in place, so the caps persist after drawing.
   */
  public void drawStatusPanel(Graphics g, int panelX, int panelY)
  {
    Hero hero = (Hero) Game.heroes.elementAt(itemCursor);

    Dialog.reset(g);

    g.setColor(11351);
    g.fillRect(panelX, panelY, width, height);

    // The lower frame takes what remains: height - 134 - 16.
    int topPanelHeight = 134;
    int innerWidth = width - 2;
    drawPanelFrame(g, panelX + 1, panelY + 16, innerWidth, topPanelHeight);
    drawPanelFrame(g, panelX + 1, panelY + 16 + topPanelHeight, innerWidth,
        height - topPanelHeight - 16);

    int statColWidth2 = 75;
    int statRowHeight = 15;
    for (int i = 0; i < statNames.length; i++)
    {
      int boxY = panelY + 16 + 3 + i * (statRowHeight + 1);
      drawLabelButton(g, statNames[i],
          panelX + width - statColWidth2 - 4, boxY, statColWidth2,
          statRowHeight);
    }

    Dialog.reset(g);

    drawNumber(g, equalMark, hero.level, panelX + width - statColWidth2
        + 33, panelY + 16 + 7);
    
    // Gold sits on the eighth stat row: 15 * 8 - 1 = 119 below the frame top.
    drawNumber(g, equalMark, Game.camp.gold, panelX + width - statColWidth2
        + 33, panelY + 16 + statRowHeight * 8 - 1);

    Dialog.reset(g);

    ErrorLogger.drawImage(g, separatorImage, panelX + width - statColWidth2 + 40,
        panelY + 16 + statRowHeight + 8, 0);
    ErrorLogger.drawImage(g, separatorImage, panelX + width - statColWidth2 + 40,
        panelY + 16 + statRowHeight + 24, 0);

    String hpText = hero.hp + "";
    // Right-aligns the number against the separator at +40, assuming 5 px per digit. For hp 250
    // that is 3 digits, 15 px, so drawing starts at +39 - 15 - 1 = +23.
    int hpTextLen = 5 * hpText.length();
    // Only hp strictly below limits[0] uses the digitImages style; reaching the limit switches to
    // equalMark.
    if (hero.hp < limits[0])
    {
      drawNumber(g, digitImages, hero.hp, (panelX + width) - statColWidth2
          + 39 - hpTextLen - 1, panelY + 16 + statRowHeight + 8);
    } else
    {
      drawNumber(g, equalMark, hero.hp, (panelX + width) - statColWidth2 + 39
          - hpTextLen - 1, panelY + 16 + statRowHeight + 8);
    }

    String mpText = hero.mp + "";
    int mpTextLen = 5 * mpText.length();
    if (hero.mp < limits[1])
    {
      drawNumber(g, digitImages, hero.mp, (panelX + width) - statColWidth2
          + 39 - mpTextLen - 1, panelY + 16 + statRowHeight + 24);
    } else
    {
      drawNumber(g, equalMark, hero.mp, (panelX + width) - statColWidth2 + 39
          - mpTextLen - 1, panelY + 16 + statRowHeight + 24);
    }

    // equipIndices must hold at least limits.length entries here. Caps are 99999 for entries 0 and
    // 1, 9999 for 2 and 3, and 100 for the rest.
    if (mode == 8)
    {
      for (int i = 0; i < limits.length; i++)
      {
        if (i == 0 || i == 1)
        {
          if (equipIndices[i] > 99999)
          {
            equipIndices[i] = 99999;
          }
        } else if (i == 2 || i == 3)
        {
          if (equipIndices[i] > 9999)
          {
            equipIndices[i] = 9999;
          }
        } else
        {
          if (equipIndices[i] > 100)
          {
            equipIndices[i] = 100;
          }
        }
        // Entries 0 and 1 use a column 13 px further right than the others.
        if (i > 1)
        {
          if (limits[i] == equipIndices[i])
          {
            // Equal values use equalMark, lower ones lowerMark, and higher ones greenNumberImage.
            // Exactly one branch matches after the cap.
            drawNumber(g, equalMark, limits[i], (panelX + width) - statColWidth2 + 33, panelY + 16
                + 23 + i * (statRowHeight + 1));
          } else if (equipIndices[i] < limits[i])
          {
            drawNumber(g, lowerMark, equipIndices[i], (panelX + width) - statColWidth2 + 33, panelY
                + 16 + 23 + i * (statRowHeight + 1));
          } else if (equipIndices[i] > limits[i])
          {
            drawNumber(g, greenNumberImage, equipIndices[i], (panelX + width) - statColWidth2 + 33,
                panelY + 16 + 23 + i * (statRowHeight + 1));
          }
        } else
        {
          if (limits[i] == equipIndices[i])
          {
            drawNumber(g, equalMark, limits[i], (panelX + width) - statColWidth2 + 46, panelY + 16
                + 23 + i * (statRowHeight + 1));
          } else if (equipIndices[i] < limits[i])
          {
            drawNumber(g, lowerMark, equipIndices[i], (panelX + width) - statColWidth2 + 46, panelY
                + 16 + 23 + i * (statRowHeight + 1));
          } else if (equipIndices[i] > limits[i])
          {
            drawNumber(g, greenNumberImage, equipIndices[i], (panelX + width) - statColWidth2 + 46,
                panelY + 16 + 23 + i * (statRowHeight + 1));
          }
        }
      }
    } else
    {
      // Outside mode 8 only limits is capped and shown, all in the equal style.
      for (int i = 0; i < limits.length; i++)
      {
        if (i == 0 || i == 1)
        {
          if (limits[i] > 99999)
          {
            limits[i] = 99999;
          }
        } else if (i == 2 || i == 3)
        {
          if (limits[i] > 9999)
          {
            limits[i] = 9999;
          }
        } else
        {
          if (limits[i] > 100)
          {
            limits[i] = 100;
          }
        }
        if (i > 1)
        {
          drawNumber(g, equalMark, limits[i], (panelX + width) - statColWidth2 + 33, panelY + 16
              + 23 + i * (statRowHeight + 1));
        } else
        {
          drawNumber(g, equalMark, limits[i], (panelX + width) - statColWidth2 + 46, panelY + 16
              + 23 + i * (statRowHeight + 1));
        }
      }
    }

    paintConfirmButtons(g, panelX, panelY);

    // Title is drawn after the body so it overlaps the top edge at panelY - 8.
    ErrorLogger.drawImage(g, titleImage, panelX + (width - titleImage.getWidth()) / 2, panelY - 8,
        0);
    titleText.render(g, 12, panelX + width / 2, panelY + 5, false);

    // The equipment panel is drawn last, on top of the upper frame.
    drawEquipPanel(g, panelX + 3, panelY + 16 + 3);
  }

  public void drawEquipPanel(Graphics g, int x, int y)
  {
    Dialog.reset(g);
    int leftWidth = 91;
    int panelHeight = 127;
    g.setColor(801128);
    g.drawRect(x, y, leftWidth - 1, panelHeight - 2);
    g.setColor(1331343);
    g.drawLine(x, y + panelHeight - 1, x + leftWidth - 1, y + panelHeight - 1);
    drawTwoToneRect(g, x + 2, y + 2, leftWidth - 4, panelHeight - 5, cellColors);
    g.setColor(616016);
    int expBarHeight = 32;
    g.fillRect(x + 2, y + panelHeight - expBarHeight - 4, leftWidth - 4, expBarHeight);

    Hero hero = (Hero) Game.heroes.elementAt(itemCursor);
    equipAnimation.render(g, hero.gear.icon, ErrorLogger.frame, x + 12 + 3, y + panelHeight / 2 + 4, false);

    Dialog.reset(g);

    drawTwoToneRect(g, x + 3, y + (panelHeight - expBarHeight) - 3, leftWidth - 6,
        expBarHeight / 2 - 1, SCROLL_THUMB_COLORS);

    String nameText = hero.gear.id;
    int nameWidth = Dialog.font.getWidth(nameText);
    (Dialog.font).drawText(g, nameText, x + 3 + 1 + (leftWidth - 6 - nameWidth) / 2, y
        + (panelHeight - expBarHeight) - 3, 15728636, 11351, (byte) 1);

    // the arrows beside the name bob sideways while mode 1 is active
    if (mode == 1)
    {
      ErrorLogger.drawImage(g, arrowImage,
          x + 1 + (leftWidth - 6 - nameWidth) / 2 - arrowImage.getWidth()
              + BOB_OFFSETS[ErrorLogger.frame % BOB_OFFSETS.length],
          y + (panelHeight - expBarHeight) - 1, 0);

      // The mirrored arrow subtracts the same offset, so both arrows move toward the name in step.
      ErrorLogger.drawImage(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
          javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
          x + 2 + 4 + (leftWidth - 6 - nameWidth) / 2 + nameWidth
              - BOB_OFFSETS[ErrorLogger.frame % BOB_OFFSETS.length],
          y + (panelHeight - expBarHeight) - 1);
    } else
    {
      ErrorLogger.drawImage(g, arrowImage,
          x + 1 + (leftWidth - 6 - nameWidth) / 2 - arrowImage.getWidth(),
          y + (panelHeight - expBarHeight) - 1, 0);

      ErrorLogger.drawImage(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
          javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
          x + 2 + 4 + (leftWidth - 6 - nameWidth) / 2 + nameWidth,
          y + (panelHeight - expBarHeight) - 1);
    }

    Dialog.reset(g);
    drawLabelButton(g, "经验", x + 3, y + (panelHeight - expBarHeight)
        + expBarHeight / 2 - 3, leftWidth - 6, expBarHeight / 2 - 1);
    drawNumber(g, digitImages, hero.exp - hero.expBase, x + 24 + 18 + 1, y
        + (panelHeight - expBarHeight) + expBarHeight / 2 + 1);

    int slotCellSize = 28;
    for (int i = 0; i < 5; i++)
    {
      Dialog.reset(g);
      // Slots 0 to 2 fill the first column and 3 to 4 the second, with a 57 px column pitch. The
      // mode 7 focus frame uses the same split.
      int cellX = i / 3;
      int cellY = i % 3;
      ItemTemplate item = hero.slots[i];

      ErrorLogger.drawImage(g, cellImage, x + 2 + 3 + cellX * (slotCellSize + 29), y + 4 + 2
          + cellY * slotCellSize, 0);
      if (item != null)
      {
        drawLeftTab(g, x + 3 + 3 + cellX * (slotCellSize + 29), y + 4 + 3 + cellY * slotCellSize,
            item.iconId, item.level);
      }
    }

    Dialog.reset(g);

    int bagCellSize = 25;
    // Empty 5 x 2 bag grid; entries are drawn over it below.
    for (int cellY = 0; cellY < 2; cellY++)
    {
      for (int cellX = 0; cellX < 5; cellX++)
      {
        ErrorLogger.drawImage(g, cellImage, x + cellX * bagCellSize + 23, y
            + 129 + 3 + 1 + cellY * bagCellSize, 0);
      }
    }

    // equipCursor must be a valid index into both hero.skillIds and equipSlotLabels, which has 5
    // entries.
    int equipSkillId = hero.skillIds[equipCursor];
    java.util.Vector entries = Game.camp.getEntries(equipSkillId);

    for (int i = 0; i < entries.size(); i++)
    {
      ItemEntry2 entry = (ItemEntry2) entries.elementAt(i);
      int cellX = i % 5;
      int cellY = i / 5;

      int count = entry.count;
      String countDigits = entry.count + "";
      // Digits are 6 px wide and overlap by 1. For count 12 the width is 12 - 1 = 11 px, ending at
      // cell x + 22.
      int countWidth = 6 * countDigits.length() - (countDigits.length() - 1);

      // with more than one row of entries, only the two rows around the cursor row are shown
      if (listCursor.count > 1)
      {
        // Shows rows count - 1 and count, shifted up by (count - 1) * 25 so the first shown row
        // lands at y + 134. For count 3 that is rows 2 and 3.
        if (cellY >= (listCursor.count - 1) && cellY <= listCursor.count)
        {
          drawLeftTab(g, x + 24 + cellX * bagCellSize, y
              - (listCursor.count - 1) * bagCellSize + 134 + cellY * bagCellSize,
              entry.template.iconId, entry.template.level);
          drawNumber(g, digitImages, count, x + 24 + cellX * bagCellSize + 22
              - countWidth, y - (listCursor.count - 1) * bagCellSize + 134 + cellY
              * bagCellSize + 15);
        }
      } else
      {
        // Without scrolling only rows 0 and 1 are drawn; later entries are skipped.
        if (cellY < 2)
        {
          drawLeftTab(g, x + 24 + cellX * bagCellSize, y + 134 + cellY
              * bagCellSize, entry.template.iconId, entry.template.level);
          drawNumber(g, digitImages, count, x + 24 + cellX * bagCellSize + 22
              - countWidth, y + 134 + cellY * bagCellSize + 15);
        }
      }
    }

    ErrorLogger.drawImage(g, buttonImage, equipSlotLabels[equipCursor],
        "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
        x + 5, y + 138, 0, 0);
    ErrorLogger.drawImage(g, buttonImage, equipTypeNames[equipCursor],
        "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
        x + 5, y + 153, 0, 0);

    int bagPanelWidth = 42;
    // Counts the rows after the first. Java truncates toward zero, so 0 entries gives (-1) / 5 =
    // 0, which becomes 1. Twelve entries give 11 / 5 = 2.
    int totalEntries = (entries.size() - 1) / 5;
    if (totalEntries == 0)
      totalEntries = 1;
    drawScrollThumb(g, x + 30 + 5 * bagCellSize, y + 133, bagPanelWidth, totalEntries,
        listCursor.getScrollValue());

    Dialog.reset(g);

    if (mode == 7)
    {
      int slotSize = 28;
      int cx = equipCursor / 3;
      int cy = equipCursor % 3;

      Dialog.reset(g);
      drawFocusFrame(g, x + 3 + cx * 57, y + 4 + cy * slotSize, slotSize,
          slotSize);
      if (Game.gameState == 8)
      {
        int previewY = y + 35 + cy * slotSize;
        int offsetY = 0;

        // keep the preview box inside the screen
        if (previewY + cursorIndex + 20 > screenHeight)
        {
          // The box is cursorIndex + 20 tall. For previewY 300, cursorIndex 40 and screenHeight
          // 320 it shifts up 40.
          offsetY = previewY + cursorIndex + 20 - screenHeight;
        }

        drawPreviewBox(g, x + 9 + 3, previewY - offsetY);
      }
    }
    else if (mode == 8)
    {
      // While scrolled, the focus stays on the second visible bag row, since the grid itself
      // moves.
      if (listCursor.count > 1)
      {
        drawFocusFrame(g, x + 21 + listCursor.index * bagCellSize, y
            + 131 + 1 * bagCellSize, 28, 28);
        if (Game.gameState == 8)
        {
          // Box bottom is y + 140 - cursorIndex - 5 + cursorIndex + 20 = y + 155, one pixel above
          // the focus frame at y + 156.
          drawPreviewBox(g, x + 9 + 3, y + 115 + 1 * bagCellSize - cursorIndex - 5);
        }
      }
      else
      {
        drawFocusFrame(g, x + 21 + listCursor.index * bagCellSize, y
            + 131 + listCursor.count * bagCellSize, 28, 28);
        if (Game.gameState == 8)
        {
          drawPreviewBox(g, x + 9 + 3, y + 115 + listCursor.count * bagCellSize
              - cursorIndex - 5);
        }
      }
    }
  }

  /**
   * Draws nothing while previewPanel is null. The height follows cursorIndex, so callers must keep
   * it equal to the text height.
   */
  public void drawPreviewBox(Graphics g, int x, int y)
  {
    if (previewPanel != null)
    {
      Game.drawFrame(g, x, y, width - 30, cursorIndex + 20, true);
      Dialog.reset(g);
      previewPanel.render(g, x + 10, y + 10);
    }
  }

  /**
   * Draws the party list with hp and mp bars plus the skill list of the hero at itemCursor. Mode
   * chooses the focus or cursor marks.
   */
  public void drawDetailPanel(Graphics g, int panelX, int panelY)
  {
    Dialog.reset(g);
    Hero hero = (Hero) Game.heroes.elementAt(itemCursor);

    g.setColor(11351);
    g.fillRect(panelX, panelY, width, height);

    int skillInfoHeight = 122;
    int innerWidth = width - 2;
    drawPanelFrame(g, panelX + 1, panelY + 16, innerWidth, skillInfoHeight);
    drawPanelFrame(g, panelX + 1, panelY + 16 + skillInfoHeight, innerWidth,
        height - skillInfoHeight - 16);

    if (previewPanel != null)
    {
      previewPanel.render(g, panelX + 15, panelY + 16 + skillInfoHeight + 2);
    }

    Dialog.reset(g);
    int charInfoHeight = 54;
    drawInsetFrame(g, panelX + 3, panelY + 16 + 3, width - 6, charInfoHeight);
    drawInsetFrame(g, panelX + 3, panelY + 16 + 5 + charInfoHeight, width - 6, 59);

    int barLabelWidth = 50;
    int barLabelHeadHeight = 25;
    // Backgrounds exist for two rows only, while the hero loop below draws one row per hero at a
    // 24 px pitch.
    for (int row = 0; row < 2; row++)
    {
      drawTwoToneRect(g, panelX + 5, panelY + 16 + 5 + row * (barLabelHeadHeight - 1),
          barLabelWidth, barLabelHeadHeight, cellColors);
      drawTwoToneRect(g, panelX + 5 - 1 + barLabelWidth, panelY + 16 + 5 + row
          * (barLabelHeadHeight - 1), width - barLabelWidth - 7 - 2, barLabelHeadHeight,
          cellColors);

      drawTwoToneRect(g, panelX + 5 + 1 + barLabelWidth, panelY + 16 + 5 + 2 + row * (barLabelHeadHeight - 1),
          width - barLabelWidth - 7 - 6, barLabelHeadHeight - 4, barColors);
    }

    int roleNameWidth = 91;
    int hpBarWidth = 89;
    int mpBarWidth = 89;
    for (int i = 0; i < Game.heroes.size(); i++)
    {
      Dialog.reset(g);
      Hero h = (Hero) Game.heroes.elementAt(i);
      // statusIcons needs at least as many entries as Game.heroes.
      ErrorLogger.drawImage(g, statusIcons[i], panelX + 2 + 3 + 2, panelY + 16 + 7
          + i * (barLabelHeadHeight - 1), 0);

      Dialog.reset(g);
      g.setColor(398111);

      int barHeight = 5;
      int barX = panelX + 63 + 2 + 1;
      int hpBarY = panelY + 16 + 13 + i * (barLabelHeadHeight - 1);
      for (int j = 0; j < 2; j++)
      {
        g.fillRect(barX, hpBarY + j * 8, roleNameWidth, barHeight);
      }

      // Bar length is hp * 89 / maxHp with integer division: hp 50 of 200 gives 22 px. maxHp and
      // maxMp must be nonzero.
      drawBlueSeparator(g, panelX + 63 + 2 + 1 + 1, panelY + 16 + 14 + i
          * (barLabelHeadHeight - 1), h.hp * hpBarWidth / h.maxHp);
      drawGreenSeparator(g, panelX + 63 + 2 + 1 + 1, panelY + 16 + 22 + i
          * (barLabelHeadHeight - 1), h.mp * mpBarWidth / h.maxMp);

      String curHpText = h.hp + "";
      int curHpWidth = 5 * curHpText.length();
      // Current value ends just left of the separator at the bar middle; the maximum starts just
      // right of it.
      drawNumber(g, digitImages, h.hp, (panelX + 63 + 2 + 1) + hpBarWidth / 2 + 0 - curHpWidth
          - 1, panelY + 16 + 9 + i * (barLabelHeadHeight - 1));
      ErrorLogger.drawImage(g, separatorImage, panelX + 63 + 2 + 1 + hpBarWidth / 2 + 1, panelY + 16
          + 9 + i * (barLabelHeadHeight - 1), 0);
      drawNumber(g, digitImages, h.maxHp, (panelX + 63 + 2 + 1) + hpBarWidth / 2 + 1 + 1
          + separatorImage.getWidth(), panelY + 16 + 9 + i
          * (barLabelHeadHeight - 1));

      String curMpText = h.mp + "";
      int curMpWidth = 5 * curMpText.length();
      drawNumber(g, digitImages, h.mp, (panelX + 63 + 2 + 1) + mpBarWidth / 2 + 0 - curMpWidth
          - 1, panelY + 16 + 17 + i * (barLabelHeadHeight - 1));
      ErrorLogger.drawImage(g, separatorImage, panelX + 63 + 2 + 1 + mpBarWidth / 2 + 1, panelY + 16
          + 17 + i * (barLabelHeadHeight - 1), 0);
      drawNumber(g, digitImages, h.maxMp, (panelX + 63 + 2 + 1) + mpBarWidth / 2 + 1 + 1
          + separatorImage.getWidth(), panelY + 16 + 17 + i
          * (barLabelHeadHeight - 1));
    }

    Dialog.reset(g);
    int listWidth = 168;
    int rowStride = 26;
    if (mode == 2)
    {
      drawFocusFrame(g, panelX + 3 + 2, panelY + 21 + itemCursor
          * (rowStride - 2), 50, 25);
    }

    int menuRowWidth = 150;
    int menuRowHeight = 15;
    int menuVisibleCount = 3;
    Dialog.reset(g);
    for (int i = 0; i < menuVisibleCount; i++)
    {
      drawProgressBar(g, panelX + 1 + 3 + 2, panelY + 16 + 65 + i
          * (menuRowHeight + 1), menuRowWidth, menuRowHeight);
    }

    if (battleMenu != null)
    {
      for (int i = 0; i < battleMenu.getVisibleCount(); i++)
      {
        // hero.skills must hold at least scroll index plus visible count entries.
        int index = i + battleMenu.getScrollIndex();
        BuffInfo skill = (BuffInfo) hero.skills.elementAt(index);
        Dialog.reset(g);
        // one pip per possible level, filled up to the current level
        for (int j = 0; j < skill.maxLevel; j++)
        {
          // The empty pip is always drawn, and the filled pip covers it for levels reached.
          ErrorLogger.drawImage(g, levelPips[1], panelX + 105 + j * 8, panelY + 16 + 69
              + i * menuRowHeight, 0);
          if (j < skill.level)
          {
            ErrorLogger.drawImage(g, levelPips[0], panelX + 105 + j * 8, panelY + 16 + 69
                + i * menuRowHeight, 0);
          }
        }

        ErrorLogger.drawImage(g, rankIcon, skill.iconIndex, 12, 12, 0,
            panelX + 3 + 2 + 3, panelY + 16 + 67 + i
                * (menuRowHeight + 1));
      }
      // Both colour sets match except in modes 9 and 10, where the first disabled colour becomes
      // red.
      int[] enableColors = {16711500, 0, 1};
      int[] disableColors = {16711500, 0, 1};
      if (mode == 9 || mode == 10)
      {
        disableColors[0] = 0x00_FF0000;
      }

      battleMenu.render(g, panelX + 3 + 2 + 30, panelY + 16 + 65, enableColors, disableColors,
          (byte) 1);

      int scrollBarHeight = 47;
      int scrollBarY = 0;
      // Only a result of exactly 0 is raised to 1, so a single item still yields a usable range.
      int total = battleMenu.getItemCount() - 1;
      if (total == 0)
        total = 1;
      drawScrollThumb(g, panelX + 160, panelY + 16 + 65, scrollBarHeight, total,
          battleMenu.getScrollRange());
    }

    if (mode == 10)
    {
      drawLabelButton(g, panelX + 59, panelY + 75, actionCursor);
    }
    else if (mode == 12)
    {
      Dialog.reset(g);
      // A skill with count above 1 marks every hero row; otherwise only the row at pageIndex, on
      // the same 24 px pitch as the hero rows.
      if (selectedSkill.count > 1)
      {
        for (int i = 0; i < Game.heroes.size(); i++)
        {
          ErrorLogger.drawImage(g, cursorImage, panelX + 45, panelY + 37 + i * 24, 0);
        }
      }
      else
      {
        ErrorLogger.drawImage(g, cursorImage, panelX + 45, panelY + 37 + pageIndex * 24, 0);
      }
    }

    // Buttons are drawn before the title so the title stays on top.
    paintConfirmButtons(g, panelX, panelY);

    Dialog.reset(g);
    ErrorLogger.drawImage(g, titleImage, panelX + (width - titleImage.getWidth()) / 2, panelY - 8,
        0);
    titleText.render(g, 13, panelX + width / 2, panelY + 5, false);
  }
}
