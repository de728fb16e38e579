package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the character, skill and upgrade panels. The static width and height set the size of every
 * panel.
 */
public class CharacterPanel {
	public boolean visible;
	public static int screenWidth;
	public static int screenHeight;
	public static int width;
	public static int height;
	public InfoPanel infoPanel;
	public static final short[] upgradeCosts = { 3000, 5000 };
	public static final String[] mainMenuLabels = { "保存游戏", "读取进度", "游戏设置", "游戏帮助",
			"回主菜单" };
	public static final String[] statLabels = { "等级", "血", "攻", "防", "闪", "暴" };
	public static final String[] upgradeOptions = { "升级", "取消" };
	public static final String[] equipActionLabels = { "使用", "升级", "取消" };
	public static final String[] useCancelLabels = { "使用", "取消" };
	public static final String[] divineSkillLabels = { "神器技能：", "初阶:", "中阶:",
			"高阶:" };
	public static final String[] swordSkillLabels = { "剑灵技能：", "初阶:", "中阶:",
			"高阶:" };
	public static final String[] tierLabels = { "（初阶）", "（中阶）", "（高阶）" };
	private String[] divineSkillNames = new String[4];
	private String[] detailValues = new String[4];

	private String learnedText;
	BuffInfo selectedSkill;
	public int[] skillStats = new int[6];
	ItemPreview portrait;

	public Animation[] attackAnimations;
	public Animation[] itemButtons;

	private int itemIndex;
	private int selectedSkillIndex;
	private int rageValue;
	private int categoryCursor;
	
	public static final int[] BOB_OFFSETS = { 0, 0, 1, 1, 2, 2, 1, 1 };
	public byte mode;
	public static final int[] cellColors = { 616016, 1872759 };
	public static final int[] SCROLL_THUMB_COLORS = { 12563239, 14932035 };
	public static final int[] panelColors = { 11351, 933745 };
	public static final int[] highlightColors = { 64767, 933745 };

	public int[] barWidths = { 18, 61, 61, 33 };

	private Image titleImage;
	private Image selectedMarkImage;
	private Animation titleText;
	private Image arrowImage;
	private Image digitImages;
	private Image equalMark;
	private Image[] badgeImages;
	private Image buttonImage;
	private Image slotImage;
	private Image[] rareFrames;
	private Image slotHighlightImage;
	private Image[] levelImages;

	public void drawUpgradeInfo(Graphics g, int x, int y) {
		Dialog.prepare(g);
		g.setColor(11351);
		g.fillRect(x, y, width, height);
		// The frame starts 16 px down, leaving a strip at the top for the title text drawn at y +
		// 5.
		drawPanelFrame(g, x + 1, y + 16, width - 2, height - 16);
		drawTwoToneRect(g, x + 3, y + 16 + 2, width - 6, height - 16 - 6,
				panelColors);
		ErrorLogger.drawTextBox(g, buttonImage, "升级价格",
				"等级血蓝攻击防御度闪避暴击潜能武器具饰品帽子鞋保存读取游戏设置帮助退出物特殊任务升级取消使价格确定返回进用经验金钱",
				x + 9, y + 16 + 2 + 120, 0, 0);
		drawNumber(g, equalMark, selectedSkill.level, x + 69, y + 16 + 6 + 120);
		ErrorLogger.drawTextBox(g, buttonImage, "金钱",
				"等级血蓝攻击防御度闪避暴击潜能武器具饰品帽子鞋保存读取游戏设置帮助退出物特殊任务升级取消使价格确定返回进用经验金钱",
				x + 9, y + 16 + 17 + 120, 0, 0);
		drawNumber(g, equalMark, GameCanvas.camp.gold, x + 69, y + 16 + 21
				+ 120);
		portrait.draw(g, x + 5, y + 16 + 2);
		paintConfirmButtons(g, x, y);
		titleText.draw(g, 13, x + width / 2, y + 5, false);
	}

	public void drawActionButtons(Graphics g, int x, int y, int selected) {
		Dialog.prepare(g);
		// Three buttons are shown when both use and train apply, two when only one applies, and
		// nothing is drawn when neither applies.
		if (canUseSkill()) {
			if (canTrainSkill()) {
				drawOptionList(g, x, y, equipActionLabels, selected);
			} else {
				drawOptionList(g, x, y, useCancelLabels, selected);
			}
		} else if (canTrainSkill()) {
			drawOptionList(g, x, y, upgradeOptions, selected);
		}
	}

	public void drawUseCancelButtons(Graphics g, int x, int y, int selected) {
		Dialog.prepare(g);
		drawOptionList(g, x, y, useCancelLabels, selected);
	}

	public void drawUpgradeCancelButtons(Graphics g, int x, int y, int selected) {
		Dialog.prepare(g);
		drawOptionList(g, x, y, upgradeOptions, selected);
	}

	public void drawOptionList(Graphics g, int x, int y, String[] options,
			int selected) {
		// The box is four characters wide plus 10 px padding. Each label is centred in that width,
		// and the selected row is drawn in a different colour.
		int w = Dialog.font.charWidth() * 4 + 10;
		int h = Dialog.font.lineHeight() + 1;
		drawTwoToneRect(g, x, y, w, h * options.length + 9, highlightColors);
		for (int i = 0; i < options.length; i++) {
			if (i == selected) {
				Dialog.font.drawText(g, options[i], x + (w - Dialog.font.stringWidth(options[i])) / 2,
                        y + i * h + 5, 16711680, 0, (byte) 1);
			} else {
				Dialog.font.drawText(g, options[i], x + (w - Dialog.font.stringWidth(options[i])) / 2,
                        y + i * h + 5, 16777019, 0, (byte) 1);
			}
		}
	}

	public void drawHeroDetail(Graphics g, int x, int y) {
		// itemIndex must be a valid index into GameCanvas.effects, and that element must be an
		// EnemyUnit. itemButtons and attackAnimations are read with the same index, so they must
		// stay parallel to that vector.
		EnemyUnit hero = (EnemyUnit) GameCanvas.effects
				.elementAt(itemIndex);
		Dialog.prepare(g);
		g.setColor(11351);
		g.fillRect(x, y, width, height);
		drawPanelFrame(g, x + 1, y + 16, width - 2, 191);
		int w1 = 107;
		int h1 = 176;
		drawInsetFrame(g, x + 3, y + 16 + 2, w1,
                h1);
		drawTwoToneRect(g, x + 4, y + 16
				+ 3, w1 - 2, h1 - 2, cellColors);
		itemButtons[itemIndex].draw(g, 0, ErrorLogger.tick, x + 25, y
				+ 16 + 80, false);
		attackAnimations[itemIndex].draw(g, 0, ErrorLogger.tick, x
				+ 30, y + 16 + 120, false);
		Dialog.prepare(g);

		for (int i = 0; i < 3; i++) {
			ErrorLogger.drawImage(g, levelImages[0], x + 6
					+ i * (levelImages[0].getWidth() + 2), y + 16 + 5, 0);
			// The first tier slots get the filled image drawn over the empty one. For example,
			// tier 2 fills slots 0 and 1 and leaves slot 2 empty.
			if (i <= hero.tier - 1) {
				ErrorLogger.drawImage(g, levelImages[1], x
						+ 6 + i * (levelImages[1].getWidth() + 2), y + 16
						+ 5, 0);
			}
		}

		if (Hero.selected == hero) {
			ErrorLogger.drawImage(g, selectedMarkImage, x + 65, y + 16
					+ 5, 0);
		}

		int h2 = 17;
		drawTwoToneRect(g, x + 5, y + 16 + 176 - h2 * 2,
                w1 - 4, h2, SCROLL_THUMB_COLORS);
		drawLabelButton(g, "经验", x + 5, y + 16 + 176 - h2, w1 - 4,
                h2);
		Dialog.prepare(g);
		// This shows the experience still needed, not the amount already earned.
		drawNumber(g, digitImages, hero.expMax - hero.expCur,
                x + 40, y + 16 + 181 - h2);
		Dialog.prepare(g);
		int nameWidth = Dialog.font.stringWidth(hero.role.name);
		Dialog.font.drawText(g, hero.role.name, x + 5 + (w1 - 4 - nameWidth)
                / 2, y + 16 + 176 - h2 * 2 + 1, 15728636, 11351, (byte) 1);
		// Both arrows take the same offset from BOB_OFFSETS, added on the left and subtracted on
		// the right. The pair moves 0 to 2 px toward the name and back over an 8-tick cycle.
		ErrorLogger.drawImage(g, arrowImage, x + 1 + (w1 - 4 - nameWidth)
                / 2 - arrowImage.getWidth()
				+ BOB_OFFSETS[ErrorLogger.tick % BOB_OFFSETS.length], y + 16 + 176
				- h2 * 2 + 3, 0);
		ErrorLogger.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(),
				arrowImage.getHeight(), 2, x + 8 + (w1 - 4 - nameWidth) / 2
				+ nameWidth
				- BOB_OFFSETS[ErrorLogger.tick % BOB_OFFSETS.length],
				y + 16 + 176 - h2 * 2 + 3);
		Dialog.prepare(g);
		int rowHeight = slotImage.getHeight();

		for (int i = 0; i < rareFrames.length; i++) {
			ErrorLogger.drawImage(g, slotImage, x + w1 + 3, y + 16
					+ 110 + i * (rowHeight + 1), 0);
			// The slot highlight is shown only in mode 13. Mode 14 instead opens the
			// upgrade/cancel list, with rageValue as its selected row.
			if (mode == 13 && selectedSkillIndex == i) {
				ErrorLogger.drawImage(g, slotHighlightImage, x + w1 + 3, y + 16
						+ 110 + i * (rowHeight + 1), 0);
			}
			ErrorLogger
					.drawImage(g, rareFrames[i], x + w1 + 23, y + 16
							+ 114 + i * (rowHeight + 1), 0);
		}
		for (int i = 0; i < statLabels.length; i++) {
			drawLabelButton(g, statLabels[i], x + w1 + 4, y + 16 + 2
					+ i * (h2 + 1), width - w1 - 7, h2);
		}
		Dialog.prepare(g);

		// skillStats has one entry per statLabels row (6). Row 0, the level, is drawn 13 px
		// further right and 1 px higher than the other stats.
		for (int i = 0; i < skillStats.length; i++) {
			if (i > 0) {
				drawNumber(g, equalMark, skillStats[i], x + width
                        - w1 + 67, y + i * (h2 + 1) + 16 + 7);
			} else {
				drawNumber(g, equalMark, skillStats[i], x + width
                        - w1 + 80, y + i * (h2 + 1) + 16 + 6);
			}
		}

		if (mode == 14) {
			drawUpgradeCancelButtons(g, x + 59, y + 105,
                    rageValue);
		}
		paintConfirmButtons(g, x, y);
		Dialog.prepare(g);
		ErrorLogger.drawImage(g, titleImage, x + (width - titleImage.getWidth())
				/ 2, y - 8, 0);
		titleText.draw(g, 14, x + width / 2, y + 5, false);
	}

	public void drawSkillPanel(Graphics g, int x, int y) {
		EnemyUnit hero = (EnemyUnit) GameCanvas.effects
				.elementAt(itemIndex);
		Dialog.prepare(g);
		g.setColor(11351);
		g.fillRect(x, y, width, height);
		drawPanelFrame(g, x + 1, y + 16, width - 2, 191);
		int w = 170;
		// The four bars are stacked with a 1 px gap between them. With the default barWidths they
		// start at offsets 2, 21, 83 and 145 below y + 16, and the last one ends at 178.
		drawTwoToneRect(g, x + 3, y + 16 + 2, w,
                barWidths[0], panelColors);
		drawTwoToneRect(g, x + 3, y + 16 + 3 + barWidths[0], w,
				barWidths[1], panelColors);
		drawTwoToneRect(g, x + 3, y + 16 + 4 + barWidths[0] + barWidths[1], w,
				barWidths[2], panelColors);
		drawTwoToneRect(g, x + 3, y + 16 + 5 + barWidths[0] + barWidths[1]
				+ barWidths[2], w, barWidths[3], panelColors);
		// Tier is used as a 1-based index into tierLabels, so it must be 1 to 3. The same applies
		// to the upgrade cost lookup in drawCostInfo.
		int nameWidth = Dialog.font.stringWidth(hero.role.name + tierLabels[hero.tier - 1]);
		Dialog.font.drawText(g, hero.role.name + tierLabels[hero.tier - 1], x + (width - nameWidth) / 2,
                y + 16 + 3, 16777215, -1, (byte) 0);

		// The four label arrays all have length 4 and are indexed together. Resizing any of them
		// means resizing the others.
		for (int i = 0; i < divineSkillLabels.length; i++) {
			Dialog.font.drawText(g, divineSkillLabels[i], x + 5, y + 16 + 3 + barWidths[0] + i
					* Dialog.font.lineHeight(), 16777215, -1, (byte) 0);
			Dialog.font.drawText(g, swordSkillLabels[i], x + 5, y + 16 + 4 + barWidths[0]
					+ barWidths[1] + i * Dialog.font.lineHeight(), 16777215, -1,
                    (byte) 0);
			int divineLabelW = Dialog.font.stringWidth(divineSkillLabels[i]);
			int swordLabelW = Dialog.font.stringWidth(swordSkillLabels[i]);
			Dialog.font.drawText(g, divineSkillNames[i], x + 5 + divineLabelW, y + 16 + 3
					+ barWidths[0] + i * Dialog.font.lineHeight(), 16777215, -1,
                    (byte) 0);
			Dialog.font.drawText(g, detailValues[i], x + 5 + swordLabelW, y + 16
					+ 4 + barWidths[0] + barWidths[1] + i * Dialog.font.lineHeight(),
                    16777215, -1, (byte) 0);
		}
		Dialog.font.drawText(g, "怒气技能", x + 5, y + 16 + 5 + barWidths[0] + barWidths[1] + barWidths[2],
                16777215, -1, (byte) 0);
		Dialog.font.drawText(g, learnedText, x + 5, y + 16 + 5 + barWidths[0] + barWidths[1] + barWidths[2] + Dialog.font.lineHeight(),
				16777215, -1, (byte) 0);
		paintUpgradeButtons(g, x, y);
		Dialog.prepare(g);
		ErrorLogger.drawImage(g, titleImage, x + (width - titleImage.getWidth()) / 2,
				y - 8, 0);
		titleText.draw(g, 14, x + width / 2, y + 5, false);
	}

	public void drawCostInfo(Graphics g, int x, int y) {
		EnemyUnit hero = (EnemyUnit) GameCanvas.effects
				.elementAt(itemIndex);
		Dialog.prepare(g);
		drawTwoToneRect(g, x, y, width, height / 3, panelColors);
		// Cost is looked up by tier - 1, so only tiers 1 and 2 have an upgrade price: tier 1 needs
		// 3000 and tier 2 needs 5000. Any other tier is out of range for this array.
		short cost = upgradeCosts[hero.tier - 1];
		Dialog.font.drawText(g, new StringBuffer().append("需要金钱:").append(cost).toString(), x
				+ (width - Dialog.font.stringWidth(new StringBuffer().append("需要金钱:").append(cost).toString())) / 2,
				y + 10, 16777019, 6455, (byte) 1);
		Dialog.font.drawText(g, new StringBuffer().append("持有金钱:").append(GameCanvas.camp.gold).toString(), x
				+ (width - Dialog.font.stringWidth(new StringBuffer().append("需要金钱:").append(GameCanvas.camp.gold).toString()))
				/ 2, y + 35, 16777019, 6455, (byte) 1);
		paintUpgradeButtons(g, x, y - height + height / 3);
	}

}
