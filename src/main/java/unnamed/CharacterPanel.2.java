package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterPanel {
    public boolean isOff = !true;
    private String learnedText;
    public int cursorIndex;
    /**
     * Evaluated once when this class is initialised, so Background.font must already be set by
     * then.
     */
    public static final int result = Background.font.charWidth();
    public String extraText;
    private Menu rowMenu;
    public int pageIndex;
    private Vector candidates = new Vector();
    /**
     * Filled in the order maxHp, maxMp, attack, defense, dodge, crit by loadRoleStats.
     */
    public int[] limits = new int[6];
    private int itemIndex;
    public InfoPanel infoPanel;
    GearEntry selectedGear;
    ItemEntry2 selectedItem;
    /**
     * Filled in the order level, hp, attack, defense, dodge, crit, matching the six entries of
     * statLabels.
     */
    public int[] skillStats = new int[6];
    private String[] detailValues = new String[4];
    public static int screenWidth, screenHeight, width, height;
    TextBlock previewPanel;
    private Image[] icons;
    private Image backgroundImage;
    public static final String[] mainMenuLabels = new String[]{"保存游戏", "读取进度", "游戏设置", "游戏帮助", "回主菜单"};
    public static final String[] attributeLabels = new String[]{"生命", "真气", "攻击力", "防御力", "闪避", "暴击", "敏捷"};
    public static final String[] equipSlotLabels = new String[]{"武", "防", "饰", "帽", "鞋"};
    public static final String[] swordSpiritSkillLabels = new String[]{"剑灵技能：", "初阶:", "中阶:", "高阶:"};
    public static final String[] tierLabels = new String[]{"（初阶）", "（中阶）", "（高阶）"};
    /**
     * 16777215 is 0xFFFFFF, which is white.
     */
    public static final Color whiteColor = new Color(16777215, 0, (byte) 0);
    Cursor equipListCursor;
    private String[] divineSkillNames = new String[4];
    private CommandMenu gearMenu;
    public static final String[] statLabels = new String[]{"等级", "血", "攻", "防", "闪", "暴"};
    CommandMenu battleMenu;
    public static final String[] levelInfoLabels = new String[]{"你正处于：", "下一级别：", "升级需潜能："};
    Stage selectedSkill;
    public static final String[] useCancelLabels = new String[]{"使用", "取消"};
    Cursor listCursor;
    public static final String[] divineSkillLabels = new String[]{"神器技能：", "初阶:", "中阶:", "高阶:"};
    private int mainCursor, heroIndex, equipCursor, buttonX, animFrame, animFrameLimit;
    public byte infoType;
    public static final String[] TRADE_LABELS = new String[]{"购买", "出售"};
    public int hoverRow;
    private int categoryCursor;
    Cursor gearCursor;
    private CommandMenu confirmMenu;
    public static final String[] upgradeOptions = new String[]{"升级", "取消"};
    public static final String[] equipActionLabels = new String[]{"使用", "升级", "取消"};
    public static final String[] setBonusLabels = new String[]{"二件:", "三件:", "四件:"};
    /**
     * Indexed by item quality, so quality must be 0 to 3. Each tag opens a colour run that the
     * text closes with "</c>".
     */
    public static final String[] colorTags = new String[]{"<c=ffffff,000000,1>", "<c=05e200,000000,1>",
            "<c=8000af,000000,1>", "<c=ff6600,000000,1>"};

    public void loadRoleStats() {
        Hero hero = (Hero) GameData.heroes.elementAt(heroIndex);
        limits[0] = hero.maxHp;
        limits[1] = hero.maxMp;
        limits[2] = hero.attack;
        limits[3] = hero.defense;
        limits[4] = hero.dodge;
        limits[5] = hero.crit;
    }

    public void loadSkillStats() {
        EnemyUnit unit = (EnemyUnit) GameData.effects.elementAt(itemIndex);
        skillStats[0] = unit.level;
        skillStats[1] = unit.hp;
        skillStats[2] = unit.attack;
        skillStats[3] = unit.defense;
        skillStats[4] = unit.dodge;
        skillStats[5] = unit.crit;
    }

    public void showItemTip(ItemEntry2 item, int idx) {
        if (item == null) return;
        // This indexes colorTags, so the quality must be 0 to 3.
        byte nameTier = item.template.quality;

        // Text wraps 50 pixels narrower than the panel.
        int textWidth = width - 50;
        // Two pixels of spacing are added between wrapped lines.
        int lineHeight = Background.font.getHeight() + 2;

        // The name line is coloured by quality and followed by the level. The description and any
        // set text come after the closing tag.
        previewPanel = new TextBlock(
                new StringBuffer()
                        .append(colorTags[nameTier])
                        .append(item.template.name)
                        .append("（").append("等级")
                        .append(item.template.level).append("）")
                        .append("</c>\n")
                        .append(item.getDescription())
                        .append(extraText)
                        .toString(),
                textWidth,
                Background.font,
                whiteColor,
                (byte) 1
        );

        // The panel height is sized to the wrapped text. For example, 4 lines at font height 12
        // give 4 * 14 = 56.
        cursorIndex = previewPanel.getLineCount() * lineHeight;
        previewPanel.layout(cursorIndex, lineHeight, idx);
    }

    public void showEquipTip() {
        Hero hero = (Hero) GameData.heroes.elementAt(heroIndex);

        ItemTemplate data = hero.equipment[equipCursor];
        if (data != null) {
            selectedItem = new ItemEntry2(data, 1);
            // Cleared for every item so one item's set text never carries into the next tip.
            // showItemTip appends extraText unconditionally, so it must be set before that call.
            extraText = "";
            if (data.setId != -1) {
                extraText = new StringBuffer().append(extraText).append("\n").append(colorTags[data.quality]).append("套装属性(额外增加)").append("</c>\n").toString();
                for (int pieces = 0; pieces < setBonusLabels.length; pieces++) {
                    // Only the tier whose piece count exactly equals the equipped count is shown
                    // in green; every other tier is grey. For example, with three pieces worn,
                    // only "三件" is green, and "二件" and "四件" stay grey.
                    if (hero.countSetPieces(data) == pieces + 2) {
                        extraText = new StringBuffer().append(extraText).append(setBonusLabels[pieces]).append("<c=05e300,000000,1>").append(describeAttributes(GameData.setBonus(selectedItem, pieces + 2))).append("</c>\n").toString();
                    } else {
                        extraText = new StringBuffer().append(extraText).append(setBonusLabels[pieces]).append("<c=7c7c7c,000000,1>").append(describeAttributes(GameData.setBonus(selectedItem, pieces + 2))).append("</c>\n").toString();
                    }
                }
                // Drops the final "\n" after the last "</c>" so the tip does not end in a blank
                // line. The string is never empty here because the header was just appended.
                extraText = extraText.substring(0, extraText.length() - 1);
            }
            showItemTip(selectedItem, 1);
            return;
        }
        // Nothing is equipped in this slot, so no tip is shown. Painting code must allow
        // previewPanel to be null.
        previewPanel = null;
    }

    public void showItemListTip() {
        Hero hero = (Hero) GameData.heroes.elementAt(heroIndex);
        Vector items = GameData.camp.itemsOfType(hero.slotTypes[equipCursor]);
        // The cursor is given the current list size before its index is read below.
        equipListCursor.setCount(items.size());
        if (!items.isEmpty()) {
            selectedItem = (ItemEntry2) items.elementAt(equipListCursor.getIndex());
            extraText = "";
            if (selectedItem.template.setId != -1) {
                extraText = new StringBuffer().append(extraText).append("\n").append(colorTags[selectedItem.template.quality]).append("套装属性(额外增加)").append("</c>\n").toString();
                for (int pieces = 0; pieces < setBonusLabels.length; pieces++) {
                    // An item in the list is not worn, so every set tier is drawn grey with no
                    // piece count check.
                    extraText = new StringBuffer().append(extraText).append(setBonusLabels[pieces]).append("<c=7c7c7c,000000,1>").append(describeAttributes(GameData.setBonus(selectedItem, pieces + 2))).append("</c>\n").toString();
                }
                extraText = extraText.substring(0, extraText.length() - 1);
            }
            showItemTip(selectedItem, 1);
            return;
        }
        previewPanel = null;
    }

    public void showGearTip() {
        // categoryCursor picks which gear list is shown.
        Vector dataList = GameData.camp.gearLists[categoryCursor];
        gearCursor.setCount(dataList.size());
        if (!dataList.isEmpty()) {
            selectedGear = (GearEntry) dataList.elementAt(gearCursor.getIndex());
            showGearDetail(selectedGear, 1);
            return;
        }
        previewPanel = null;
    }

    public void showGearDetail(GearEntry item, int idx) {
        if (item == null) return;
        StringBuffer descBuf = new StringBuffer();
        byte tier = item.template.quality;
        descBuf
                .append(colorTags[tier])
                .append(item.template.name)
                .append("</c>")
                .append(item.getDescription());

        int textWidth = width - 50;
        int lineHeight = Background.font.getHeight() + 2;

        previewPanel = new TextBlock(
                descBuf.toString(),
                textWidth,
                Background.font,
                whiteColor,
                (byte) 1
        );

        cursorIndex = previewPanel.getLineCount() * lineHeight;
        previewPanel.layout(cursorIndex, lineHeight, idx);
    }

    public void showTextTip(String text, int idx) {
        int textWidth = width - 10;
        int lineHeight = Background.font.getHeight() + 2;

        previewPanel = new TextBlock(
                text,
                textWidth,
                Background.font,
                whiteColor,
                (byte) 1
        );

        // The height is fixed at 20 pixels less than the panel rather than being derived from the
        // line count.
        previewPanel.layout(height - 20, lineHeight, idx);
    }

    public void showSkillTip() {
        Hero hero = (Hero) GameData.heroes.elementAt(heroIndex);
        // battleMenu stays null until buildSkillMenu has run for a hero with at least one skill.
        if (battleMenu == null) {
            return;
        }
        // Menu rows were built in hero.skills order, so the selected row maps directly to the
        // skill.
        selectedSkill = (Stage) hero.skills.elementAt(battleMenu.getSelectedIndex());
        showSkillDetail(selectedSkill, 1);
    }

    public void showSkillDetail(Stage skill, int idx) {
        int textWidth = 150;
        int lineHeight = Background.font.getHeight() + 2;

        previewPanel = new TextBlock(
                skill.describe(true),
                textWidth,
                Background.font,
                whiteColor,
                (byte) 1
        );

        // A fixed height is used here instead of one sized to the line count.
        cursorIndex = 54;
        previewPanel.layout(cursorIndex, lineHeight, idx);
    }

    public void showPlayerTip() {
        // hoverRow must be a valid index into npcList.
        if (GameData.npcList.isEmpty()) return;
        showPlayerDetail((ItemEntry) GameData.npcList.elementAt(hoverRow), 1);
    }

    public void showPlayerDetail(ItemEntry item, int idx) {
        int textWidth = 150;
        int lineHeight = Background.font.getHeight() + 2;
        previewPanel = new TextBlock(item.data.description, textWidth, Background.font, whiteColor, (byte) 1);
        cursorIndex = 70;
        previewPanel.layout(cursorIndex, lineHeight, idx);
    }

    public void refreshAttrTip() {
        if (candidates.isEmpty()) {
            return;
        }
        Object selected = getSelectedEntry();
        if (selected instanceof GearEntry) {
            // If the entry is neither type, buttonX keeps the value from the previous selection.
            buttonX = ((GearEntry) selected).template.price;
        } else if (selected instanceof ItemEntry2) {
            buttonX = ((ItemEntry2) selected).template.price;
        }

        // For info types 37 and 39 the shown price is a tenth, with integer division. For example,
        // 125 becomes 12 and a price of 9 becomes 0.
        if (infoType == 37 || infoType == 39) {
            buttonX = buttonX / 10;
        }
        showEntryDetail(selected, 1);
    }

    public Object getSelectedEntry() {
        // listCursor's index must lie within candidates.
        return candidates.elementAt(listCursor.getIndex());
    }

    public void showEntryDetail(Object entry, int idx) {
        String desc = "";
        int quality = 0;
        String name = "";

        if (entry instanceof GearEntry) {
            desc = ((GearEntry) entry).getDescription();
            byte tier = ((GearEntry) entry).template.quality;
            name = ((GearEntry) entry).template.name;
            int textWidth = 170;
            int lineHeight = Background.font.getHeight() + 2;
            previewPanel = new TextBlock(new StringBuffer().append(colorTags[tier]).append(name).append("</c>").append(desc).toString(), textWidth, Background.font, whiteColor, (byte) 1);
            cursorIndex = 70;
            previewPanel.layout(cursorIndex, lineHeight, idx);
        } else if (entry instanceof ItemEntry2) {
            quality = ((ItemEntry2) entry).template.quality;
            desc = new StringBuffer().append(colorTags[quality]).append(((ItemEntry2) entry).template.name).append("（").append("等级").append(((ItemEntry2) entry).template.level).append("）").append("</c>\n").append(((ItemEntry2) entry).getDescription()).toString();
            int textWidth = 170;
            int lineHeight = Background.font.getHeight() + 2;
            previewPanel = new TextBlock(desc, textWidth, Background.font, whiteColor, (byte) 1);
            cursorIndex = 70;
            previewPanel.layout(cursorIndex, lineHeight, idx);
        }
    }

    private void buildGearMenu(Vector items) {
        if (items.isEmpty()) return;
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((ItemEntry) items.elementAt(i)).toString();
        }
        int size = items.size();
        int visibleRows = 6;
        int menuWidth = 150;
        int rowHeight = 17;
        // Visible rows are capped at the item count. For example, 4 items give a 4-row menu
        // instead of 6.
        if (size < visibleRows) {
            visibleRows = size;
        }
        gearMenu = new CommandMenu(labels, menuWidth, rowHeight, visibleRows, Background.font);
        // Keeps hoverRow in step with the new menu's starting selection.
        hoverRow = gearMenu.getSelectedIndex();
    }

    public boolean canUseSkill() {
        // A skill is usable when it either deals damage or heals.
        if (selectedSkill.power <= 0 && selectedSkill.healPower <= 0) {
            return false;
        }
        return true;
    }

    public boolean canTrainSkill() {
        // Training is allowed only below maxLevel.
        if (selectedSkill.level < selectedSkill.maxLevel) {
            return true;
        }
        return false;
    }

    public boolean anyRoleHurt() {
        for (int i = 0; i < GameData.heroes.size(); i++) {
            Hero hero = (Hero) GameData.heroes.elementAt(i);
            // Returns on the first hero below full health.
            if (hero.hp < hero.maxHp) {
                return true;
            }
        }
        return false;
    }

    public void buildSkillMenu() {
        Hero hero = (Hero) GameData.heroes.elementAt(heroIndex);

        if (hero.skills.isEmpty()) {
            return;
        }

        String[] labels = new String[hero.skills.size()];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((Stage) hero.skills.elementAt(i)).toString();
        }

        int visibleRows = 3;

        if (visibleRows > labels.length) {
            visibleRows = labels.length;
        }

        battleMenu = new CommandMenu(labels, 134, 16, visibleRows, Background.font);
    }

    /**
     * Returns true only when the item was equipped. A level too low shows a message and returns
     * false.
     */
    public boolean equipSelectedItem() {
        Hero hero = (Hero) GameData.heroes.elementAt(heroIndex);

        if (hero.level < selectedItem.template.level) {
            GameData.instance.showMessage("等级不足", (byte) 0, (byte) 0, false);
        } else if (selectedItem != null) {
            hero.equip(equipCursor, selectedItem.template);
            GameData.instance.showMessage(new StringBuffer().append(hero.profile.name).append("装备了").append(selectedItem.template.name).toString(), (byte) 0, (byte) 0, false);
            return true;
        }
        return false;
    }

    public void buildTalentMenu() {
        Hero hero = (Hero) GameData.heroes.elementAt(0);
        // One label per role slot after the current talent level. For example, 5 slots and
        // talentLevel 1 give 3 labels, taken from slots 2 to 4. talentLevel + 1 must not exceed
        // roleSlots.length, or the array size is negative and construction throws.
        String[] labels = new String[GameData.roleSlots.length - (hero.talentLevel + 1)];
        if (labels.length == 0) {
            // confirmMenu is left null when no slots remain, so whatever reads it must check for
            // null.
            confirmMenu = null;
            return;
        }
        System.err.println(new StringBuffer().append("role.talentLv:").append(hero.talentLevel).toString());
        for (int i = 0; i < labels.length; i++) {
            labels[i] = GameData.roleSlots[(i + (hero.talentLevel + 1))].name;
        }
        int visibleRows = 3;
        if (visibleRows > labels.length) {
            visibleRows = labels.length;
        }
        confirmMenu = new CommandMenu(labels, 120, 25, visibleRows, Background.font);
    }

    public void resetAnimation() {
        animFrame = 0;
        // Must be called whenever mainCursor changes, so that paintSlotGrid replays the newly
        // selected tab's animation from frame 0.
        animFrameLimit = rowMenu.actions[mainCursor].frameCount;
    }

    public void loadSkillDetail() {
        EnemyUnit unit = (EnemyUnit) GameData.effects.elementAt(itemIndex);

        // buffBase is the first of three consecutive buff ids. The three tiers read buffs quality,
        // quality + 1 and quality + 2.
        byte quality = GameData.fighters[unit.fighterIndex].buffBase;

        divineSkillNames[0] = upgradeEffectNames[unit.skill.type];
        // Only skill types 0 to 4 are handled. Any other type leaves divineSkillNames[1..3],
        // detailValues and learnedText holding the previous unit's values.
        switch (unit.skill.type) {
            case 0: {
                divineSkillNames[1] = new StringBuffer().append(unit.countAt(1)).append("个").toString();
                divineSkillNames[2] = new StringBuffer().append(unit.countAt(2)).append("个").toString();
                divineSkillNames[3] = new StringBuffer().append(unit.countAt(3)).append("个").toString();
                detailValues[0] = enemyEffectNames[unit.skill.type];
                detailValues[1] = new StringBuffer().append(GameData.findBuff(quality).chance).append("%").append("几率").toString();
                detailValues[2] = new StringBuffer().append(GameData.findBuff(quality + 1).chance).append("%").append("几率").toString();
                detailValues[3] = new StringBuffer().append(GameData.findBuff(quality + 2).chance).append("%").append("几率").toString();
                // The learned buff line is always prefixed with the highest tier label,
                // tierLabels[2].
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameData.findBuff(unit.learnedBuffId).name).toString();
                break;
            }
            case 1: {
                divineSkillNames[1] = new StringBuffer().append(unit.chanceAt(1)).append("%").append("几率").toString();
                divineSkillNames[2] = new StringBuffer().append(unit.chanceAt(2)).append("%").append("几率").toString();
                divineSkillNames[3] = new StringBuffer().append(unit.chanceAt(3)).append("%").append("几率").toString();
                detailValues[0] = enemyEffectNames[unit.skill.type];
                detailValues[1] = new StringBuffer().append(GameData.findBuff(quality).chance).append("%").append("几率").toString();
                detailValues[2] = new StringBuffer().append(GameData.findBuff(quality + 1).chance).append("%").append("几率").toString();
                detailValues[3] = new StringBuffer().append(GameData.findBuff(quality + 2).chance).append("%").append("几率").toString();
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameData.findBuff(unit.learnedBuffId).name).toString();
                break;
            }
            case 2: {
                divineSkillNames[1] = new StringBuffer().append("").append(unit.valueAt(1)).toString();
                divineSkillNames[2] = new StringBuffer().append("").append(unit.valueAt(2)).toString();
                divineSkillNames[3] = new StringBuffer().append("").append(unit.valueAt(3)).toString();
                detailValues[0] = enemyEffectNames[unit.skill.type];
                detailValues[1] = new StringBuffer().append(GameData.findBuff(quality).percent).append("%").toString();
                detailValues[2] = new StringBuffer().append(GameData.findBuff(quality + 1).percent).append("%").toString();
                detailValues[3] = new StringBuffer().append(GameData.findBuff(quality + 2).percent).append("%").toString();
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameData.findBuff(unit.learnedBuffId).name).toString();
                break;
            }
            case 3: {
                divineSkillNames[1] = new StringBuffer().append("").append(unit.amountAt(1)).toString();
                divineSkillNames[2] = new StringBuffer().append("").append(unit.amountAt(2)).toString();
                divineSkillNames[3] = new StringBuffer().append("").append(unit.amountAt(3)).toString();
                detailValues[0] = enemyEffectNames[unit.skill.type];
                detailValues[1] = new StringBuffer().append(GameData.findBuff(quality).chance).append("%").append("几率").toString();
                detailValues[2] = new StringBuffer().append(GameData.findBuff(quality + 1).chance).append("%").append("几率").toString();
                detailValues[3] = new StringBuffer().append(GameData.findBuff(quality + 2).chance).append("%").append("几率").toString();
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameData.findBuff(unit.learnedBuffId).name).toString();
                break;
            }
            case 4: {
                divineSkillNames[1] = new StringBuffer().append("").append(unit.damageAt(1)).toString();
                divineSkillNames[2] = new StringBuffer().append("").append(unit.damageAt(2)).toString();
                divineSkillNames[3] = new StringBuffer().append("").append(unit.damageAt(3)).toString();
                detailValues[0] = enemyEffectNames[unit.skill.type];
                detailValues[1] = new StringBuffer().append(GameData.findBuff(quality).damagePercent).append("%").append("伤害").toString();
                detailValues[2] = new StringBuffer().append(GameData.findBuff(quality + 1).damagePercent).append("%").append("伤害").toString();
                detailValues[3] = new StringBuffer().append(GameData.findBuff(quality + 2).damagePercent).append("%").append("伤害").toString();
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameData.findBuff(unit.learnedBuffId).name).toString();
                break;
            }
        }
    }

    public String describeAttributes(Attributes attr) {
        String buffer = "";
        if (attr.hp > 0) {
            buffer = new StringBuffer().append(buffer).append(attributeLabels[0]).append(attr.hp).append("，").toString();
        }
        if (attr.mp > 0) {
            buffer = new StringBuffer().append(buffer).append(attributeLabels[1]).append(attr.mp).append("，").toString();
        }
        if (attr.attack > 0) {
            buffer = new StringBuffer().append(buffer).append(attributeLabels[2]).append(attr.attack).append("，").toString();
        }
        if (attr.defense > 0) {
            buffer = new StringBuffer().append(buffer).append(attributeLabels[3]).append(attr.defense).append("，").toString();
        }
        if (attr.dodge > 0) {
            buffer = new StringBuffer().append(buffer).append(attributeLabels[4]).append(attr.dodge).append("，").toString();
        }
        if (attr.crit > 0) {
            buffer = new StringBuffer().append(buffer).append(attributeLabels[5]).append(attr.crit).append("，").toString();
        }
        if (attr.agility > 0) {
            buffer = new StringBuffer().append(buffer).append(attributeLabels[6]).append(attr.agility).append("，").toString();
        }
        // The trailing "，" left by the last appended attribute is cut here. At least one attribute
        // must be positive: with all seven at zero or below, the buffer is empty and substring(0,
        // -1) throws StringIndexOutOfBoundsException.
        return buffer.substring(0, buffer.length() - 1);
    }

    public void paintPanel(Graphics graphics) {
        int gridWidth = 240;
        // These offsets centre the panel. For example, a 240-wide screen with a 200-wide panel
        // gives left = 20.
        int left = (CharacterPanel.screenWidth - CharacterPanel.width) / 2;
        int top = (CharacterPanel.screenHeight - CharacterPanel.height) / 2;

        // The tab strip is drawn only for info types below 35, so shop states 35 and above have
        // none.
        if (infoType < 35) {
            // The strip is centred using a fixed width of 240 and placed 32 pixels above the
            // bottom.
            paintSlotGrid(graphics, (screenWidth - gridWidth) / 2, screenHeight - 32);
        }

        switch (infoType) {
            case 7:
            case 8:
            case 1: {
                paintRolePage(graphics, left, top);
                return;
            }
            case 2:
            case 9:
            case 10:
            case 12: {
                paintEquipPage(graphics, left, top);
                return;
            }
            case 13:
            case 14:
            case 3: {
                paintSkillPage(graphics, left, top);
                return;
            }
            case 4:
            case 20:
            case 21:
            case 22: {
                paintItemPage(graphics, left, top);
                return;
            }
            case 5:
            case 23: {
                paintSpiritPage(graphics, left, top);
                return;
            }
            case 6: {
                paintSystemMenu(graphics, left, top);
                return;
            }
            case 11: {
                paintEquipList(graphics, left, top);
                return;
            }
            case 15: {
                paintSkillUpgrade(graphics, left, top);
                return;
            }
            case 16: {
                paintSkillPage(graphics, left, top);
                paintSkillInfo(graphics, left, top + 60);
                return;
            }
            case 27: {
                paintTalentPage(graphics, left, top);
                return;
            }
            case 29:
            case 28: {
                paintSpiritDetail(graphics, left, top);
                return;
            }
            case 30:
            case 31: {
                paintSystemMenu(graphics, left, top);
                paintConfirm(graphics);
                return;
            }
            case 32: {
                paintSystemMenu(graphics, left, top);
                // Centres the message box vertically in a fixed 320-pixel height. For example,
                // font height 16 gives (320 - 36) >> 1 = 142.
                int messageY = (320 - (Background.font.getHeight() + 20) >> 1);
                GameData.instance.paintMessage(graphics, 1, messageY);
                return;
            }
            case 33: {
                paintSettings(graphics, left, top);
                return;
            }
            case 34: {
                paintHelp(graphics, left, top);
                return;
            }
            case 35: {
                paintShopFrame(graphics, left, top);
                paintShopList(graphics, left, top);
                return;
            }
            case 36:
            case 37: {
                paintShopFrame(graphics, left, top);
                paintShopList(graphics, left, top);
                return;
            }
            case 38:
            case 39: {
                paintShopFrame(graphics, left, top);
                paintShopList(graphics, left, top);
                paintTradeDialog(graphics, left, top);
                return;
            }
            default:
        }
    }

    public void paintSlotGrid(Graphics graphics, int x, int y) {
        int imageWidth = backgroundImage.getWidth();
        int imageHeight = backgroundImage.getHeight();
        Gfx.drawImage(graphics, backgroundImage, x, y, 0);
        // right half is the same image drawn transformed
        Gfx.drawRegion(graphics, backgroundImage, 0, 0, imageWidth, imageHeight, 2, x + imageWidth, y);
        int spacing = 30;
        int indent = 36;
        // Six tabs sit 30 pixels apart, starting 36 pixels in, so tab 5 is at x + 186. The
        // highlighted icon uses action slot + 6, so rowMenu needs at least 12 actions.
        for (int slot = 0; slot < 6; slot++) {
            if (slot == mainCursor) {
                // the selected tab animates until animFrame reaches its frame count, then shows its highlighted icon
                if (animFrame < animFrameLimit) {
                    rowMenu.drawFrame(graphics, slot, animFrame, x + indent + slot * spacing, y + 20, false);
                } else {
                    rowMenu.drawAction(graphics, slot + 6, x + indent + slot * spacing, y + 20, false);
                }
            } else {
                rowMenu.drawAction(graphics, slot, x + indent + slot * spacing, y + 20, false);
            }
        }
    }
}
