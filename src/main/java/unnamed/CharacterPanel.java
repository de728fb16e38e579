/*
 * Runs the in-game character menu as a small state machine keyed by the mode byte. updateState
 * sends each input tick to one handler per screen, updateScreen advances that screen's cursor or
 * menu widget, and paintPanel draws the matching page, with a tab strip under the non-shop pages.
 * resetScreen, openAtMode and openShop prepare cursors, images and lists before the first tick,
 * and a handler ends the session by setting closed. The handlers share the cursor fields, the
 * selected equipment, skill and item entries, and previewPanel, which the show...Tip methods
 * rebuild for whichever page draws it. All game data is read by index from static GameCanvas
 * vectors and arrays: heroes, effects, the camp's item lists and the definition tables.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game panel screens: menus, item lists and dialogs.
 * <p>
 * Draws the hero status and equipment screen and the hero detail and skill screen. Layout uses
 * fixed pixel offsets from the static width and height, and mode selects which highlights are
 * drawn. The character, skill and upgrade panels, the framed panels for party stats and bag,
 * level info, a text preview, the shop, the item grid and the quantity line all share the static
 * width and height and the same title image placement.
 * <p>
 * Each handler below runs once per input tick: isConfirmPressed() or key 9 confirms, key 10 backs
 * out, and only the first matching branch acts in a given tick. The mode byte picks the next
 * handler, and setting closed to true is how the panel closes.
 */
public class CharacterPanel {

    /**
     * The constructor sets this true. resetScreen, openAtMode and openShop clear it, and the back
     * or quit paths of the main menu, the xiuwei screens, quitOnCancel and the shop choice set it
     * again. Nothing in this class reads it, so it is a flag for the code that drives the panel.
     */
    public boolean closed;

    /**
     * The constructor sets these to 240 by 320. paintPanel centres the 176 by 208 panel in them,
     * which gives a left offset of (240 - 176) / 2 = 32 and a top offset of (320 - 208) / 2 = 56.
     * They are static, so a second panel construction writes the same values again.
     */
    public static int screenWidth, screenHeight;

    /** 角色信息框的尺寸 */
    public static int width, height;

    /**
     * loadImages assigns this at its start and then uses it for most image and animation loads.
     * Images under /action/ are loaded through ErrorLogger.loadImage instead.
     */
    public ResourceLoader resources;

    /**
     * Price to raise a unit from tier 1 and from tier 2, read as upgradeCosts[tier - 1]. Values
     * must stay within short range.
     */
    public static final short[] upgradeCosts = new short[] { 3000, 5000 };

    /**
     * drawEquipPage draws these eight labels as a column of label buttons, one row every 16
     * pixels, down the right side of the upper frame. The numbers beside them are placed by
     * separate offsets in that method, not by this array.
     */
    public static final String[] statNames = {
        "\u7b49\u7ea7", "\u8840", "\u84dd", "\u653b\u51fb",
        "\u9632\u5fa1", "\u95ea\u907f", "\u66b4\u51fb", "\u6f5c\u80fd"
    };

    //主菜单文字
    public static final String[] systemMenuLabels = {
        "保存游戏", "读取进度", "游戏设置", "游戏帮助", "回主菜单"
    };

    /**
     * drawShenqiPage draws these six labels as its right-hand column, one per shenqiStats entry
     * and in the same order, so the two must keep the same length.
     */
    public static final String[] statLabels = {
        "\u7b49\u7ea7", "\u8840", "\u653b", "\u9632", "\u95ea", "\u66b4"
    };

    /**
     * Paired by index with equipSlotSuffixes. Both have five entries, as many as the equipment
     * slots copied in calculateStats.
     */
    public static final String[] equipSlotLabels = { "\u6b66", "\u9632", "\u9970", "\u5e3d", "\u978b" };

    /**
     * drawEquipPanel draws this entry 15 pixels below equipSlotLabels[equipCursor]. Both come from
     * the glyph sheet, so each entry has to be a character contained in the key string passed to
     * ErrorLogger.drawText.
     */
    public static final String[] equipSlotSuffixes = { "\u5668", "\u5177", "\u54c1", "\u5b50", "\u5b50" };

    /**
     * categoryCursor cycles over these three indices and also picks
     * GameCanvas.camp.consumableLists[categoryCursor], so the camp needs at least three consumable
     * lists. updateBagGrid refuses to use anything from tab 2.
     */
    public static final String[] bagTabNames = { "\u7269\u54c1", "\u7279\u6b8a", "\u4efb\u52a1" };

    /**
     * Two entries. drawUpgradeCancelButtons uses them on the shenqi tier screen, and
     * drawActionButtons uses them when a skill can be trained but not used. In both cases index 0
     * upgrades and index 1 cancels.
     */
    public static final String[] upgradeOptions = { "\u5347\u7ea7", "\u53d6\u6d88" };

    /**
     * Shown when a skill can be both used and trained. In updateSkillActions actionCursor 0 goes
     * to target selection, 1 to the upgrade screen and 2 back to mode 9.
     */
    public static final String[] skillActionLabels = { "\u4f7f\u7528", "\u5347\u7ea7", "\u53d6\u6d88" };

    //使用取消
    public static final String[] useCancelLabels = { "\u4f7f\u7528", "\u53d6\u6d88" };

    /**
     * drawXiuweiPage pairs these three labels by index with infoLines. The width of each label
     * decides where its value starts, at x + 20 + labelWidth.
     */
    public static final String[] levelInfoLabels = {
        "\u4f60\u6b63\u5904\u4e8e\uff1a", "\u4e0b\u4e00\u7ea7\u522b\uff1a",
        "\u5347\u7ea7\u9700\u6f5c\u80fd\uff1a"
    };

    /**
     * Row i describes the bonus for i + 2 pieces of a set, so the rows cover two, three and four
     * pieces. showEquipTip and showEquipListTip walk them in that order.
     */
    public static final String[] setBonusLabels = { "\u4e8c\u4ef6:", "\u4e09\u4ef6:", "\u56db\u4ef6:" };

    //生命，真气，攻击力，防御力，闪避，暴击，敏捷
    public static final String[] attributeLabels = {
        "\u751f\u547d", "\u771f\u6c14", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b",
        "\u95ea\u907f", "\u66b4\u51fb", "\u654f\u6377"
    };

    //神器技能
    public static final String[] divineSkillLabels = {
        "\u795e\u5668\u6280\u80fd\uff1a", "\u521d\u9636:", "\u4e2d\u9636:", "\u9ad8\u9636:"
    };

    //剑灵技能
    public static final String[] swordSkillLabels = {
        "\u5251\u7075\u6280\u80fd\uff1a", "\u521d\u9636:", "\u4e2d\u9636:", "\u9ad8\u9636:"
    };

    /**
     * loadSkillDetail indexes this with unit.spirit.type before its switch runs. The type must
     * therefore be 0 to 4 even for the part that handles nothing else.
     */
    public static final String[] ARTIFACT_SKILL_DESCRIPTIONS = {
        "\u653b\u51fb\u591a\u4e2a\u76ee\u6807", "\u5077\u7a83\u76ee\u6807\u7269\u54c1",
        "\u63d0\u5347\u5f02\u5e38\u6297\u6027", "\u63d0\u5347\u6280\u80fd\u653b\u51fb", "\u63d0\u5347\u901f\u5ea6"
    };

    /**
     * Indexed by unit.spirit.type inside each case of loadSkillDetail. The result becomes
     * spiritSkillValues[0], drawn after the first sword-spirit label.
     */
    public static final String[] SWORD_SPIRIT_SKILL_DESCRIPTIONS = {
        "\u4f7f\u654c\u4eba\u53d8\u6210\u52a8\u7269", "\u4f7f\u654c\u4eba\u7729\u6655",
        "\u6062\u590d\u6211\u65b9\u751f\u547d", "\u4f7f\u654c\u4eba\u6df7\u4e71",
        "\u653b\u51fb\u5168\u90e8\u654c\u4eba"
    };

    /**
     * drawShenqiSkills reads this with unit.tier - 1, so tiers 1 to 3 map to entries 0 to 2. Every
     * case of loadSkillDetail puts entry 2 in front of learnedText.
     */
    public static final String[] tierLabels = {
        "\uff08\u521d\u9636\uff09", "\uff08\u4e2d\u9636\uff09", "\uff08\u9ad8\u9636\uff09"
    };

    /**
     * drawShop lays these two labels out left to right. tradeTab indexes them, with 0 the buy side
     * (mode 36) and 1 the sell side (mode 37).
     */
    public static final String[] TRADE_LABELS = { "\u8d2d\u4e70", "\u51fa\u552e" };

    /**
     * This one text box serves many pages. showEquipDetail, showItemDetail, showTextTip,
     * showSkillDetail, showTaskDetail and showEntryDetail replace it, and several back paths set
     * it to null so pages that check it draw no tip. drawXiuweiTip draws it with no null check, so
     * modes 28 and 29 are entered only after showTextTip has run.
     */
    TextBlock previewPanel;

    /**
     * Pixel height of the tip text. It sets the size of the box drawPreviewBox draws and the
     * upward shift needed to keep that box on screen. The equipment and item tips use lineCount *
     * lineHeight, skills use 54, and tasks and shop entries use 70. showTextTip leaves it
     * unchanged.
     */
    public int previewHeight;

    /**
     * Four strings drawn after divineSkillLabels[i] by drawShenqiSkills. Entry 0 holds the effect
     * description and entries 1 to 3 hold the values for the three tiers. Every entry is null
     * until loadSkillDetail has run once.
     */
    private String[] shenqiSkillValues = new String[ 4 ];

    /**
     * Laid out like shenqiSkillValues but paired with swordSkillLabels. loadSkillDetail fills
     * entries 1 to 3 from the three consecutive skills that start at the fighter's firstSkillId.
     */
    private String[] spiritSkillValues = new String[ 4 ];

    /**
     * The line under the rage caption in drawShenqiSkills. Each handled type in loadSkillDetail
     * builds it as tier label 2 followed by the name of the skill at spirit.learnedSkillId.
     */
    private String learnedText;

    /** 被选中的装备 */
    ItemEntry2 selectedEquipStack;

    /** 被选中的技能 */
    BuffInfo selectedSkill;

    /** 被选中的物品 */
    GearEntry selectedItemStack;

    /**
     * Frame shown for the selected main tab. resetTabAnimation sets it to 0, and updateScreen in
     * mode 0 raises it by one per call until it reaches animFrameLimit.
     */
    private int animFrame;

    /**
     * Frame count of the selected tab's sequence in titleAnimation, taken from
     * sequences[mainCursor].duration. Once animFrame reaches it, paintTabStrip switches to the
     * static highlighted icon.
     */
    private int animFrameLimit;

    /**
     * Selected main tab, 0 to 5. cycleIndex is called with a maximum of 5, so up from 0 wraps to
     * 5. On confirm it chooses the page to open and, through resetTabAnimation, the animation
     * sequence.
     */
    private int mainCursor;

    /**
     * Index into GameCanvas.heroes for the equipment and skill pages and for the hero using a
     * skill. updateMainMenu resets it to 0 on every confirm, and the hero menus wrap it over 0 to
     * heroes.size() - 1.
     */
    private int heroCursor;

    /**
     * Worn slot 0 to 4 on the equipment page. drawEquipPanel places slot i in column i / 3 and row
     * i % 3, so slots 0 to 2 stack on the left and slots 3 and 4 sit in a second column.
     */
    private int equipCursor;

    /**
     * resetScreen and openAtMode create this from the size of equipmentLists[0]. showEquipListTip
     * then sets its count to the owned list for the current slot's kind. drawEquipPanel reads its
     * row and column to place the focus frame and to scroll the grid.
     */
    Cursor equipListCursor;

    /**
     * Filled in the order maxHp, maxMp, attack, defense, dodge, crit by loadHeroStats. Holds six
     * values, one per numeric row drawn by drawEquipPage. The clamping there writes back into
     * this array.
     */
    public int[] heroStats = new int[ 6 ];

    /**
     * calculateStats result for the highlighted candidate. updateEquipMenu sets it on entering
     * mode 8 and updateEquipList sets it on every tick there. drawEquipPage compares it with
     * heroStats and caps it in place.
     */
    public int[] previewStats;

    /**
     * loadShenqiStats fills this in the order level, hp, attack, defense, dodge rate, crit rate.
     * drawShenqiPage shows one value per statLabels row.
     */
    public int[] shenqiStats = new int[ 6 ];

    /**
     * Text added after the equipment description by showEquipDetail. showEquipTip and
     * showEquipListTip reset it to an empty string and then append the set rows only when the item
     * has a setId other than -1.
     */
    public String setBonusText;

    /**
     * The skill list of the hero at heroCursor, built by buildSkillMenu. That method returns
     * before assigning anything when the hero has no skills, so in that case this keeps whatever
     * menu it held before.
     */
    CommandMenu skillListMenu;

    /**
     * Selected row in the skill action list of mode 10. Its upper bound is one less than the
     * length of whichever label set applies to the selected skill, as chosen by canUseSkill and
     * canTrainSkill.
     */
    public int actionCursor;

    /**
     * Built by buildSkillUpgradeInfo just before mode 11 and drawn by drawSkillUpgrade. It holds
     * the next level's description, not the current one.
     */
    TextBlock skillInfoBox;

    /**
     * Target hero in mode 12, wrapped over 0 to heroes.size() - 1. drawSkillPage places the cursor
     * image at panelY + 37 + skillTargetCursor * 24. useSkill and the back path reset it to 0.
     */
    public int skillTargetCursor;

    /**
     * Built by loadImages with one entry per element of GameCanvas.effects. drawShenqiPage reads
     * it at shenqiCursor, and releaseImages sets it to null.
     */
    public Animation[] spiritAnimations;

    /**
     * Parallel to spiritAnimations and built in the same loop of loadImages from the shenqiDefs
     * entry that each unit's shenqiIndex points to.
     */
    public Animation[] shenqiAnimations;

    /**
     * Index into GameCanvas.effects. The stats, both animation arrays, the skill detail and the
     * tier upgrade handlers all read the unit at this index, so it must stay below effects.size().
     */
    private int shenqiCursor;

    /**
     * Action chosen in mode 13, from 0 to 2. drawShenqiPage highlights the slot row with the same
     * index while mode is 13.
     */
    private int shenqiActionCursor;

    /**
     * Choice on the tier screen of mode 14: 0 continues to the cost screen and 1 returns to the
     * shenqi list. drawUpgradeCancelButtons draws it as the selected row.
     */
    private int tierUpgradeCursor;

    /**
     * Bag tab 0 to 2, used to pick consumableLists[categoryCursor]. The open methods do not reset
     * it, so the bag reopens on the tab that was last shown.
     */
    private int categoryCursor;

    /**
     * Grid cursor for the bag, created from the size of consumableLists[0]. showBagTip sets its
     * count to the current tab's list before its index is read. drawBagPage uses its row to scroll
     * and its column to place the cursor image.
     */
    Cursor bagCursor;

    /**
     * Mode 21 choice: 0 moves to target selection with itemTargetCursor reset, and 1 returns to
     * the grid. It is cycled over the two indices of useCancelLabels.
     */
    private int itemActionCursor;

    /**
     * Target in mode 22. Values below heroes.size() pick a hero. When Hero.hasSelected() is true,
     * the value heroes.size() is also allowed and picks Hero.selected.
     */
    private int itemTargetCursor;

    /**
     * Built by buildTaskMenu from GameCanvas.npcList. It stays null until a non-empty list has
     * been passed, and updateMainMenu checks for null before entering mode 5.
     */
    private CommandMenu taskMenu;

    /**
     * Index into GameCanvas.npcList of the task whose description showTaskTip builds.
     * updateTaskList copies the menu selection into it every tick.
     */
    public int taskRow;

    /**
     * Lists the role slot names after the hero's current xiuweiIndex. It is null when no slot is
     * left after the current one, so drawXiuweiPage checks it before drawing.
     */
    private CommandMenu xiuweiMenu;

    /**
     * Three value strings drawn after levelInfoLabels in drawXiuweiPage. updateInfoLines fills
     * them from the hero at index 0 and the roleSlots table.
     */
    private String[] infoLines = new String[ 3 ];

    // Eight-step cycle indexed by ErrorLogger.frameCounter modulo its length, so the selection arrows
    // move 0, 0, 1, 1, 2, 2, 1, 1 px. The counter must stay non-negative, because Java's %
    // keeps the sign and a negative index throws.
    public final static int[] BOB_OFFSETS = { 0, 0, 1, 1, 2, 2, 1, 1 };

    /**
     * Row 0 to 4 of the system menu. On confirm, 0 opens the save slots (mode 30), 1 the load
     * slots (31), 2 the volume dialog (32), 3 the help page (33) and 4 the return prompt (34).
     */
    private int systemMenuCursor;

    /**
     * Screen state read by updateState, updateScreen and paintPanel, and by several draw methods
     * to choose highlights. Groups: 0 is the main tabs, 1, 7 and 8 equipment, 2 and 9 to 12
     * skills, 3 and 13 to 16 shenqi, 4 and 20 to 22 the bag, 5 and 23 tasks, 6 and 30 to 34
     * system, 27 to 29 xiuwei, and 35 to 39 the shop.
     */
    public byte mode;

    /**
     * Like the other two-entry arrays below, this is meant for drawTwoToneRect. Entry 0 fills the
     * whole rectangle and entry 1 fills the area one pixel inside it, which leaves a one-pixel
     * border.
     */
    public final static int[] cellColors = { 616016, 1872759 };

    /**
     * The same two-tone pair is used for the scroll thumb and for the name strips on the equipment
     * and shenqi pages.
     */
    public final static int[] SCROLL_THUMB_COLORS = { 12563239, 14932035 };

    /**
     * Entry 0 is also the plain background that each page fills over the whole panel before
     * drawing frames.
     */
    public final static int[] panelColors = { 11351, 933745 };

    /**
     * drawOptionList uses this for the background of the small use, upgrade and cancel lists.
     */
    public final static int[] highlightColors = { 64767, 933745 };

    /**
     * drawSkillPage uses this for the inner strips behind the hp and mp bars.
     */
    public final static int[] barColors = { 2569663, 11351 };

    /**
     * Outline color of equipment and item icons, chosen by quality in drawEquipIcon and
     * drawItemIcon. Quality must be 0 to 3, or the lookup throws.
     */
    public final static int[] FRAME_COLORS = { 16777215, 385536, 8388783, 16737792 };

    /**
     * Each tag carries the same color as FRAME_COLORS at that index: 16777215 is ffffff, 385536 is
     * 05e200, 8388783 is 8000af and 16737792 is ff6600. Change both arrays together.
     * Indexed by item quality, so quality must be 0 to 3. Each tag opens a colour run that the
     * text closes with "</c>".
     */
    public final static String[] colorTags = { "<c=ffffff,000000,1>", "<c=05e200,000000,1>", "<c=8000af,000000,1>", "<c=ff6600,000000,1>" };

    /**
     * Passed as the text style to every TextBlock this class creates, both the tips and the help
     * page.
     */
    public final static ColorStyle whiteColor = new ColorStyle(16777215, 0, (byte) 0);

    /**
     * drawBagPage redraws the tab at categoryCursor with this pair on top of its normal tabColors
     * look.
     */
    public static final int[] selectedTabColors = { 9032, 933745 };

    /**
     * Normal look of the three bag tabs drawn by drawTextButton.
     */
    public final static int[] tabColors = { 615760, 1872759 };

    /**
     * Heights of the four bands in drawShenqiSkills: title, shenqi skill rows, sword-spirit rows
     * and rage skill. It is an instance field that can be changed, and the text positions move
     * with it.
     */
    public int[] sectionHeights = { 18, 61, 61, 33 };

    /**
     * Category used for the buy list. It is cast to byte before matching ItemTemplate and Buff
     * categories, so only values from -128 to 127 can match.
     */
    public int shopCategory;

    /**
     * Set by openShop and cleared when the shop closes through key 10. No other code in this class
     * reads it.
     */
    public boolean fromBattle;

    /**
     * Shop list that mixes ItemEntry2 equipment with GearEntry consumables. buildFilteredList
     * fills it with new count-1 entries for buying. buildAllItemList fills it with the camp's own
     * entries for selling, so their counts change as items are sold.
     */
    private Vector candidates = new Vector();

    /**
     * Replaced only when a build method finds at least one candidate. drawItemGrid reads its row
     * and column, and getSelectedEntry reads its index.
     */
    Cursor listCursor;

    /**
     * Buy or sell tab on the shop's first screen, toggled between 0 and 1. drawItemGrid also shows
     * stack counts whenever it is 1.
     */
    private int tradeTab;

    /**
     * Per-unit price set by refreshPriceTip from the selected entry. In the sell modes it is a
     * tenth of the listed price. drawQuantityLine multiplies it by quantity, and the buy and sale
     * handlers reset it to 0 after a trade.
     */
    private int unitPrice;

    /**
     * Number of units to trade. It starts at 1 on entering the quantity screens and is moved in
     * tens or ones depending on quantityDigit.
     */
    private int quantity;

    /**
     * Which digit the quantity arrows edit: 0 for tens and 1 for ones. openShop sets 1, and
     * drawQuantityLine moves the arrows 6 pixels per step.
     */
    private int quantityDigit;

    /**
     * This and the image fields below are filled by loadImages. releaseImages sets most of them to
     * null, so loadImages has to run again before a page is painted after a release.
     */
    private Image titleImage;

    private Image selectedMarkImage;

    private Image backgroundImage;

    private Animation titleAnimation;

    private Image cellImage;

    private Image equipIconImage;

    private Image arrowImage;

    private Image quantityArrowImage;

    /**
     * A strip of ten digit frames. drawNumber takes one tenth of the image width as the width of a
     * digit. The red, yellow and green strips follow the same layout.
     */
    private Image digitImages;

    private Image redNumberImage;

    private Image yellowNumberImage;

    private Image greenNumberImage;

    private Image separatorImage;

    private Image xiegangRedImage;

    private Image xiegangYellowImage;

    private Image xiegangGreenImage;

    /**
     * One portrait per hero, in the same order as GameCanvas.heroes, loaded from rolehead_ plus
     * the hero definition id.
     */
    private Image[] icons;

    /**
     * Level pips in the skill list: entry 1 is drawn for every possible level and entry 0 is drawn
     * over it up to the current level.
     */
    private Image[] badgeImages;

    /**
     * Glyph sheet for the fixed labels. ErrorLogger.drawText receives it together with the same
     * long key string literal at each call.
     */
    private Image glyphImage;

    private Image slotImage;

    /**
     * Three row images drawn beside the slot backgrounds on the shenqi page, one per slot row.
     */
    private Image[] rareFrames;

    private Image slotHighlightImage;

    private Image cursorImage;

    /**
     * Tier marks: entry 0 is the empty mark, and entry 1 is drawn over it for each tier the unit
     * has reached.
     */
    private Image[] levelImages;

    private Image barImage;

    private Image skillIconImage;

    private Image itemIconImage;

    private Image xiuweiCaptionImage;

    private Image activeUnitHeadImage;

    private Image goldImage;

    /**
     * Task list mark. Frame 0 is shown for tasks whose isMaster flag is set and frame 1 for the
     * rest.
     */
    private Image checkIconImage;

    /**
     * Hero figure on the equipment page. It is drawn with hero.iconId as the sequence and
     * ErrorLogger.frameCounter as the frame.
     */
    private Animation equipAnimation;

    /**
     * Sets only the fixed sizes and closed. No image or list is prepared here, so one of the open
     * methods must run before anything is painted or updated.
     */
    public CharacterPanel(){
        screenWidth = 240;
        screenHeight = 320;
        width = 176;
        height = 208;
        closed = true;
    }

    /**
     * Opens the panel on the main tabs. The order of the steps matters: heroCursor is zeroed
     * before loadHeroStats reads it, and loadImages must come before resetTabAnimation, which
     * reads titleAnimation. mainCursor, categoryCursor and systemMenuCursor keep their earlier
     * values.
     */
    public void resetScreen(){
        closed = false;
        heroCursor = 0;
        equipCursor = 0;
        // The list cursor is sized from equipmentLists[0] whatever the slot kind is.
        // showEquipListTip sets the real count before the list is used.
        equipListCursor = new Cursor(GameCanvas.camp.equipmentLists[ equipCursor ].size(), 2, 5);
        bagCursor = new Cursor(GameCanvas.camp.consumableLists[ 0 ].size(), 3, 5);
        shenqiCursor = 0;
        previewPanel = null;
        // Relies on heroCursor having just been set to 0, so heroStats describes the first hero.
        loadHeroStats();
        // When npcList is empty this leaves taskMenu unchanged, so a menu from an earlier opening
        // can survive.
        buildTaskMenu(GameCanvas.npcList);
        loadImages();
        // The tab animation restarts for whatever mainCursor still holds from the last opening.
        resetTabAnimation();
        mode = 0;
    }

    /**
     * Repeats the reset done by resetScreen, then enters the screen named by startMode, which itself
     * becomes mode, so it must fit in a byte.
     */
    public void openAtMode(int startMode) {
        closed = false;
        heroCursor = 0;
        equipCursor = 0;
        equipListCursor = new Cursor(GameCanvas.camp.equipmentLists[ equipCursor ].size(), 2, 5);
        bagCursor = new Cursor(GameCanvas.camp.consumableLists[ 0 ].size(), 3, 5);
        previewPanel = null;
        shenqiCursor = 0;
        loadHeroStats();
        buildTaskMenu(GameCanvas.npcList);
        loadImages();
        resetTabAnimation();
        // 神器 stats are loaded after loadImages, and only when effects has entries.
        if (!GameCanvas.effects.isEmpty()) {
            loadShenqiStats();
        }
        // Mode 27 needs both xiuweiMenu and infoLines before its first paint and update, so they
        // are built here. When no role slot is left after the hero's current one, the fixed text
        // is put in previewPanel and mode 29 is entered instead.
        if ( startMode == 27 ) {
            // 修为尚未达到最高级时才可继续升级
            if(  ((Hero) GameCanvas.heroes.elementAt( 0 )).xiuweiIndex < ( GameCanvas.roleSlots.length - 1 ) ) {
                buildXiuweiMenu();
                updateInfoLines();
                 mode = (byte) startMode;
            } else {
                showTextTip("恭喜您，修为已经修炼至最高，您已经成为一代高手!", 1);
                 mode = 29;
            }
        } else {
            // Any other start mode is stored unchanged. Only mode 2 gets extra setup, because
            // drawSkillPage and showSkillTip depend on skillListMenu. Every other mode relies on
            // the fields the resets above leave behind.
            mode = (byte) startMode;
            switch (mode) {
                case 2:
                    buildSkillMenu();
                    showSkillTip();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the filtered list (mode 35) for the category in shopCategory, which is cast to byte
     * before matching.
     */
    public void openShop(int category, boolean fromBattle) {
        // Prepares only what the shop screens need. Hero data, the tab animation and the other
        // cursors are left alone, and mode 35 skips the tab strip in paintPanel.
        closed = false;
        this.shopCategory = category;
        this.fromBattle = fromBattle;
        quantityDigit = 1;
        loadImages();
        buildFilteredList( (byte) this.shopCategory );
        mode = 35;
    }

    /** 收集属于指定类别的所有物品 */
    private boolean buildFilteredList( byte type ) {
        // Equipment templates are added before consumables, so grid positions follow that order. A
        // template that lists the same category twice is added twice, because each matching
        // category entry adds one element. Returns true when anything matched.
        candidates.removeAllElements();
        for ( int i = 0; i < GameCanvas.equipDefs.length; i++ ) {
            ItemTemplate template = GameCanvas.equipDefs[ i ];
            for ( int j = 0; j < template.categories.length; j++ ) {
                if ( template.categories[ j ] == type ) {
                    // A count-1 entry used only for display and price. The purchase later adds the
                    // chosen quantity of the underlying template.
                    candidates.addElement( new ItemEntry2(template, 1) );
                }
            }
        }
        for ( int i = 0; i < GameCanvas.items.length; i++ ) {
            Buff buff = GameCanvas.items[i];
            for ( int j = 0; j < buff.categories.length; j++ ) {
                if ( buff.categories[ j ] == type ) {
                    candidates.addElement( new GearEntry(buff, 1) );
                }
            }
        }
        // listCursor is replaced only when the list is non-empty. With no match it keeps any
        // earlier object.
        if ( !candidates.isEmpty()) {
            listCursor = new Cursor( candidates.size(), 3, 6 );
            return true;
        }
        return false;
    }

    /**
     * Collects what the camp owns for selling: every equipment list in order, then consumable list
     * 0 only, so the other consumable lists are not offered. The camp's own entry objects are
     * added, which is why confirmSale sees their count drop after a sale.
     */
    private boolean buildAllItemList() {
        candidates.removeAllElements();
        for ( int i = 0; i < GameCanvas.camp.equipmentLists.length; i++ ) {
            for ( int j = 0; j < GameCanvas.camp.equipmentLists[ i ].size(); j++ ) {
                ItemEntry2 entry = (ItemEntry2) GameCanvas.camp.equipmentLists[ i ].elementAt( j );
                candidates.addElement( entry );
            }
        }
        for ( int i = 0; i < GameCanvas.camp.consumableLists[ 0 ].size(); i++ ) {
            GearEntry gear = (GearEntry) GameCanvas.camp.consumableLists[ 0 ].elementAt( i );
            candidates.addElement( gear );
        }
        if ( !candidates.isEmpty() ) {
            listCursor = new Cursor( candidates.size(), 3, 6 );
            return true;
        }
        return false;
    }

    /**
     * icons line up by index with GameCanvas.heroes, and spiritAnimations and shenqiAnimations with
     * GameCanvas.effects. Reload after either vector changes size.
     */
    public void loadImages() {
        this.resources = GameCanvas.instance.resourceLoader;
        // Every path is a name plus GameCanvas.imageExtension. Each open loads the images again
        // and replaces the earlier references.
        titleImage = resources.loadImage( "/biao" + GameCanvas.imageExtension);
        selectedMarkImage = resources.loadImage( "/yizhuangbei" + GameCanvas.imageExtension);
        barImage = resources.loadImage( "/bar" + GameCanvas.imageExtension);
        backgroundImage = resources.loadImage( "/d" + GameCanvas.imageExtension);
        cellImage = resources.loadImage("/itemback" + GameCanvas.imageExtension);
        arrowImage = resources.loadImage( "/systemicon" + GameCanvas.imageExtension);
        quantityArrowImage = resources.loadImage("/shopse" + GameCanvas.imageExtension);
        equipIconImage = resources.loadImage( "/equipicon" + GameCanvas.imageExtension);
        itemIconImage = GameCanvas.instance.resourceLoader.loadImage("/yao" + GameCanvas.imageExtension);
        skillIconImage = resources.loadImage("/jineng" + GameCanvas.imageExtension);
        goldImage = resources.loadImage("/qiandai" + GameCanvas.imageExtension);
        checkIconImage = resources.loadImage("/zz" + GameCanvas.imageExtension);
        digitImages = resources.loadImage("/num_white" + GameCanvas.imageExtension);
        redNumberImage = resources.loadImage("/num_red" + GameCanvas.imageExtension);
        yellowNumberImage = resources.loadImage("/num_yellow" + GameCanvas.imageExtension);
        greenNumberImage = resources.loadImage("/num_green" + GameCanvas.imageExtension);
        separatorImage = resources.loadImage("/xiegang_w" + GameCanvas.imageExtension);
        xiegangRedImage = resources.loadImage("/xiegang_r" + GameCanvas.imageExtension);
        xiegangYellowImage = resources.loadImage("/xiegang_y" + GameCanvas.imageExtension);
        xiegangGreenImage = resources.loadImage("/xiegang_g" + GameCanvas.imageExtension);
        glyphImage = resources.loadImage("/wenzi" + GameCanvas.imageExtension);
        cursorImage = resources.loadImage("/xiaojian" + GameCanvas.imageExtension);
        xiuweiCaptionImage = resources.loadImage("/jingluo" + GameCanvas.imageExtension);
        // The array is sized to the current party, and drawSkillPage and drawBagPage index it by
        // hero, so a party change needs a reload.
        icons = new Image[ GameCanvas.heroes.size() ];
        for ( int i = 0; i < icons.length; i++ ) {
            Hero hero = (Hero) GameCanvas.heroes.elementAt( i );
            icons[ i ] = resources.loadImage("/rolehead_" + hero.heroDef.id + GameCanvas.imageExtension);
        }
        // The active unit's portrait in drawBagPage is loaded from one fixed rolehead image
        // instead of from the unit's data.
        activeUnitHeadImage = resources.loadImage("/rolehead_3" + GameCanvas.imageExtension);
        badgeImages = new Image[2];
        for ( int i = 0; i < badgeImages.length; i++ ) {
            badgeImages[ i ] = resources.loadImage("/x" + i + GameCanvas.imageExtension);
        }
        // Sequences 0 to 5 are the tab icons, 6 to 11 their highlighted versions, and 12 to 17 the
        // page captions that the draw methods request.
        Image[] titleImages = new Image[]{ resources.loadImage("/biaoti" + GameCanvas.imageExtension) };
        titleAnimation = Animation.load( resources.loadData( "/biaoti.a2" ), titleImages );
        // Three images back the figure animation. drawEquipPanel picks the sequence with
        // hero.iconId.
        Image[] equipImages = new Image[]{ resources.loadImage("/e_q" + GameCanvas.imageExtension), resources.loadImage("/y" + GameCanvas.imageExtension) , resources.loadImage("/wq" + GameCanvas.imageExtension) };
        equipAnimation = Animation.load( resources.loadData( "/e_q.a2" ), equipImages );
        spiritAnimations = new Animation[ GameCanvas.effects.size() ];
        shenqiAnimations = new Animation[ GameCanvas.effects.size() ];
        for ( int i = 0; i < GameCanvas.effects.size(); i++ ) {
        // Every element of effects is cast to EnemyUnit. spiritAnimations[i] uses the unit's own
        // image names, and shenqiAnimations[i] uses the shenqiDefs entry at its shenqiIndex.
        EnemyUnit unit = (EnemyUnit) GameCanvas.effects.elementAt( i );
        String[] imageNames = unit.spirit.imageNames ;
            Image[] images = new Image[ imageNames.length ];
            for ( int j = 0; j < imageNames.length; j++ ) {
                images[ j ] = ErrorLogger.loadImage(  "/action/" + imageNames[ j ] + GameCanvas.imageExtension);
            }
            String name = unit.spirit.animationName ;
            name = "/action/" + name + ".a2";
            spiritAnimations[ i ] = Animation.load(name, images );
            imageNames = GameCanvas.shenqiDefs[ unit.spirit.shenqiIndex].imageNames;
            images = new Image[ imageNames.length ];
            for ( int j = 0; j < imageNames.length; j++ ) {
            images[ j ] = ErrorLogger.loadImage( "/action/" + imageNames[ j ] + GameCanvas.imageExtension);
            }
            name = GameCanvas.shenqiDefs[ unit.spirit.shenqiIndex].animationName;
            name = "/action/" + name + ".a2";
            shenqiAnimations[ i ] = Animation.load(name, images );
        }
        // Slot row background and its highlight for the shenqi page. rareFrames and levelImages
        // below are also only used by drawShenqiPage.
        slotImage = resources.loadImage("/a_1" + GameCanvas.imageExtension);
        slotHighlightImage = resources.loadImage("/a_2" + GameCanvas.imageExtension);
        rareFrames = new Image[3];
        for ( int i = 0; i < rareFrames.length; i++ ) {
        rareFrames[ i ] = resources.loadImage("/rarefn" + i + GameCanvas.imageExtension);
        }
        levelImages = new Image[2];
        for ( int i = 0; i < levelImages.length; i++ ) {
        levelImages[ i ] = resources.loadImage("/dengji" + i + GameCanvas.imageExtension);
        }
    }

    /**
     * Called when the panel closes from the main tabs or the xiuwei menu, and before the return to
     * the main menu. After it, drawShenqiPage and the page titles cannot draw until loadImages has
     * run again.
     */
    public void releaseImages() {
    titleImage = null;
    barImage = null;
    backgroundImage = null;
    cellImage = null;
    arrowImage = null;
    equipIconImage = null;
    skillIconImage = null;
    digitImages = null;
    redNumberImage = null;
    yellowNumberImage = null;
    greenNumberImage = null;
    separatorImage = null;
    xiegangRedImage = null;
    xiegangYellowImage = null;
    xiegangGreenImage = null;
    glyphImage = null;
    cursorImage = null;
    xiuweiCaptionImage = null;
    icons = null;
    badgeImages = null;
    titleAnimation = null;
    equipAnimation = null;
    slotImage = null;
    slotHighlightImage = null;
    rareFrames = null;
    levelImages = null;
    spiritAnimations = null;
    shenqiAnimations = null;
    }

    /**
     * Advances only the widget of the current mode. Modes 23, 33 and 36 to 39 call update without
     * a null check, so taskMenu, textPage and listCursor must exist before entering them.
     */
    public void updateScreen() {
        switch ( mode ) {
            case 0:
                // Mode 0 counts animFrame up to animFrameLimit and then holds.
                if ( animFrame < animFrameLimit )
                    animFrame++;
                break;
            case 2 :
            case 9 :
                if ( skillListMenu != null )
                    skillListMenu.update();
                if (previewPanel != null) {
                    previewPanel.update();
                }
                break;
            case 4 :
            case 20 :
                if ( bagCursor != null )
                    bagCursor.handleInput();
                break;
            case 7 :
            case 8 :
                if ( equipListCursor != null )
                    equipListCursor.handleInput();
                break;
            case 23 :
                taskMenu.update();
                break;
            // slotMenu belongs to GameCanvas.instance. updateSystemMenu creates it right before
            // entering modes 30 and 31.
            case 30 :
            case 31 :
                if ( GameCanvas.instance.slotMenu != null )
                    GameCanvas.instance.slotMenu.update();
                break;
            case 33 :
                // textPage is built by updateSystemMenu case 3 immediately before it sets mode 33.
                GameCanvas.instance.textPage.update();
                break;
            case 35 :
                if (previewPanel != null) {
                    previewPanel.update();
                }
                break;
            case 36 :
            case 37 :
            case 38 :
            case 39 :
                listCursor.handleInput();
                if (previewPanel != null) {
                    previewPanel.update();
                }
                break;
            default:
                break;
        }
    }

    /** 当前修为、下一级修为和升级所需潜能 */
    private void updateInfoLines() {
    // An xiuweiIndex of -1 means no level yet, so slot 0 is shown as the next one. From 9 on,
    // slot 9 is shown as current with no next level, so roleSlots needs at least ten entries.
    // Example: level 3 shows slot 3, then slot 4 with slot 4's potentialCost.
    Hero hero = (Hero) GameCanvas.heroes.elementAt( 0 );
        if ( hero.xiuweiIndex == -1 ) {
            infoLines[ 0 ] = "无";
            infoLines[ 1 ] = GameCanvas.roleSlots[
                hero.xiuweiIndex + 1 ].name;
            infoLines[ 2 ] = "" + GameCanvas.roleSlots[
                hero.xiuweiIndex + 1 ].potentialCost ;

        } else {
            if ( hero.xiuweiIndex < 9 ) {
                infoLines[ 0 ] = GameCanvas.roleSlots[
                    hero.xiuweiIndex ].name;
                infoLines[ 1 ] = GameCanvas.roleSlots [
                    hero.xiuweiIndex + 1 ].name;
                infoLines[ 2 ] = "" + GameCanvas.roleSlots[
                    hero.xiuweiIndex + 1 ].potentialCost ;
            } else {
                infoLines[ 0 ] = GameCanvas.roleSlots[
                    9 ].name;
                infoLines[ 1 ] = "\u65E0";
                infoLines[ 2 ] = "";
            }
        }
    }

    /**
     * user is the hero at heroCursor. With targetCount above 1, the skill goes to every hero and
     * mana is charged once. Otherwise it goes to the hero at skillTargetCursor, and mana is charged only
     * if that hero's hp is below maxHp. Every path resets skillTargetCursor to 0 and sets mode 9.
     */
    public void useSkill() {
        Hero user = (Hero)GameCanvas.heroes.elementAt(heroCursor);
        // Several targets: every hero gets applySkillHeal, even those at full hp, and mana is
        // taken once after the message.
        if ( selectedSkill.targetCount > 1) {
            for (int i = 0; i < GameCanvas.heroes.size(); i++ ) {
            ((Hero)GameCanvas.heroes.elementAt(i)).applySkillHeal ( selectedSkill );
            }
            GameCanvas.instance.showMessageFull(user.heroDef.name + "使用了" + selectedSkill.name ,
             (byte)0, (byte)0, false);
            // No floor is applied here. updateSkillActions only enters mode 12 when curMp is at
            // least qiCost.
            user.curMp -= selectedSkill.qiCost ;
            skillTargetCursor = 0;
            mode   = 9;
        } else {
            Hero target = (Hero)GameCanvas.heroes.elementAt(skillTargetCursor);
            if (target.curHp < target.maxHp) {
                target.applySkillHeal (selectedSkill);
                user.curMp -= selectedSkill.qiCost ;
                GameCanvas.instance.showMessageFull(user.heroDef.name + "使用了" + selectedSkill.name ,
                (byte)0, (byte)0, false);
                skillTargetCursor = 0;
                mode   = 9;
            } else {
                GameCanvas.instance.showMessageFull("不需要使用这个技能" , (byte)0, (byte)0, false);
                        skillTargetCursor = 0;
                        mode   = 9;
            }
        }
    }

    /**
     * True when any of the six permanent bonuses is positive. useItemMenu tests this before any
     * restore check, so an item that both adds a bonus and restores takes the potential-cost path.
     */
    public boolean hasStatBonus(GearEntry gear) {
        if( gear.item.maxHpBonus  <= 0
             && gear.item.maxManaBonus <= 0
             && gear.item.attackBonus <= 0
             && gear.item.defenseBonus <= 0
             && gear.item.dodgeBonus <= 0
             && gear.item.critBonus <= 0 ) {
            return false;
        }
        return true;
    }

    /**
     * The restore fields come from gear, but the battleOnly flag comes from selectedItemStack.
     * selectedItemStack must therefore be set before this and the two checks below are called.
     */
    public boolean canRestoreHp(GearEntry gear) {
        if(( gear.item.hpRestore <= 0
             &&  gear.item.hpRestorePercent <= 0 )
             || selectedItemStack.item.battleOnly
        ) {
            return false;
        }
        return true;
    }

    /**
     * The same rule as canRestoreHp, applied to the mana fields. battleOnly is again read from
     * selectedItemStack.
     */
    public boolean canRestoreMp(GearEntry gear) {
        if(( gear.item.manaRestore <= 0
            && gear.item.manaRestorePercent <= 0 )
            || selectedItemStack.item.battleOnly
       ) {
        return false;
       }
        return true;
    }

    /**
     * Only the flat rage field counts here; there is no percentage form. For the active unit,
     * useItemMenu uses this check before refilling mana.
     */
    public boolean canRestoreRage(GearEntry gear) {
        if( gear.item.rage > 0
             && !selectedItemStack.item.battleOnly
        ) return true;
        return false;
    }

    /** 显示技能下一级的说明 */
    public void buildSkillUpgradeInfo() {
        // The text describes the next level, taken as skillDefs[id + 1], so that entry must exist.
        // The wrap width is 176 - 10 = 166 pixels.
        int wrapWidth = width - 10;
        // Line height is font height plus 2, the spacing every tip in this class uses.
        int lineHeight = Dialog.bigFont.getHeight() + 2;
        skillInfoBox = new TextBlock(nextSkillLevel( selectedSkill ).describe( true ), wrapWidth,
                Dialog.bigFont, whiteColor,
                (byte) 1 );
        // The box is 120 pixels tall; drawSkillUpgrade puts the price rows just below it.
        skillInfoBox.layout(120, lineHeight, 2 );
    }

    /**
     * Treats the next definition id as the next level of the same skill. updateSkillUpgrade
     * inserts the result in place of the current skill, and buildSkillUpgradeInfo describes it.
     */
    private BuffInfo nextSkillLevel( BuffInfo skill ) {
       return GameCanvas.skillDefs[skill.id + 1];
    }

    /** 计算换上该装备后角色的属性 */
    public int[] calculateStats(ItemTemplate item) {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);
        ItemTemplate[] gears = new ItemTemplate[5];
        // Copies the five worn slots, then the candidate takes its own slot, so the set count sees
        // the outfit with item in place; a null item leaves the worn outfit.
        for (int i = 0; i < gears.length; i++) {
            gears[i] = hero.equipment[i];
        }
        if (item != null) gears[item.slot] = item;
        int[] setBonus = countSetBonuses(gears);
        // With a null item the result stays at six zeros, because only the item branch fills
        // stats.
        int[] stats = new int[6];
        if (item != null) {
            int[] oldStats = new int[6];
            // The piece worn in the item's slot is taken off. If that slot is empty, oldStats
            // stays zero and the new bonuses are simply added.
            int i = item.slot;
            if (hero.equipment[i] != null) {
                oldStats[0] = hero.equipment[i].hpBonus;
                oldStats[1] = hero.equipment[i].manaBonus;
                oldStats[2] = hero.equipment[i].attackBonus;
                oldStats[3] = hero.equipment[i].defenseBonus;
                oldStats[4] = hero.equipment[i].dodgeBonus;
                oldStats[5] = hero.equipment[i].critBonus;
            }
            stats[0] = hero.maxHp - oldStats[0] + item.hpBonus + setBonus[0];
            stats[1] = hero.maxMp - oldStats[1] + item.manaBonus + setBonus[1];
            // Stats 2 to 5 take their set bonuses from setBonus[3] to setBonus[6]. setBonus[2] is read
            // by none of the six values.
            stats[2] = hero.attack - oldStats[2] + item.attackBonus + setBonus[3];
            stats[3] = hero.defense - oldStats[3] + item.defenseBonus + setBonus[4];
            stats[4] = hero.evade - oldStats[4] + item.dodgeBonus + setBonus[5];
            stats[5] = hero.crit - oldStats[5] + item.critBonus + setBonus[6];
            // A positive xiuwei bonus is taken out again. Example: maxHp 500, worn hp 40, item hp
            // 60, set bonus 0 and xiuweiHp 30 give 500 - 40 + 60 + 0 - 30 = 490.
            if (hero.xiuweiHp > 0) {
            stats[0] = hero.maxHp - oldStats[0] + item.hpBonus + setBonus[0] - hero.xiuweiHp;
            }
            if (hero.xiuweiMp > 0) {
            stats[1] = hero.maxMp - oldStats[1] + item.manaBonus + setBonus[1] - hero.xiuweiMp;
            }
            if (hero.xiuweiAttack > 0) {
            stats[2] = hero.attack - oldStats[2] + item.attackBonus + setBonus[3] - hero.xiuweiAttack;
            }
            if (hero.xiuweiDefense > 0) {
            stats[3] = hero.defense - oldStats[3] + item.defenseBonus + setBonus[4] - hero.xiuweiDefense;
            }
            if (hero.xiuweiEvade > 0) {
            stats[4] = hero.evade - oldStats[4] + item.dodgeBonus + setBonus[5] - hero.xiuweiEvade;
            }
            if (hero.xiuweiCrit > 0) {
            stats[5] = hero.crit - oldStats[5] + item.critBonus + setBonus[6] - hero.xiuweiCrit;
            }

            // These are the same caps drawEquipPage applies: 99999 for hp and mp, 9999 for attack
            // and defense, and 100 for dodge and crit.
            if ( stats[0] > 99999 ) stats[0] = 99999;
            if ( stats[1] > 99999 ) stats[1] = 99999;
            if ( stats[2] > 9999 ) stats[2] = 9999;
            if ( stats[3] > 9999 ) stats[3] = 9999;
            if ( stats[4]  > 100 ) stats[4] = 100 ;
            if ( stats[5]  > 100 ) stats[5] = 100 ;
    }
        return stats;
    }

    /**
     * Copies the current totals of the hero at heroCursor. Callers run it after heroCursor changes
     * and after equipping, because drawEquipPage shows heroStats and caps it in place.
     */
    public void loadHeroStats() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);
        heroStats[0] = hero.maxHp;
        heroStats[1] = hero.maxMp;
        heroStats[2] = hero.attack;
        heroStats[3] = hero.defense;
        heroStats[4] = hero.evade;
        heroStats[5] = hero.crit;
    }

    /**
     * A snapshot of the unit at shenqiCursor. It is refreshed after cursor moves and tier
     * upgrades, not on every frame.
     */
    public void loadShenqiStats() {
        EnemyUnit unit = (EnemyUnit) GameCanvas.effects.elementAt(shenqiCursor);
        shenqiStats[0] = unit.level;
        shenqiStats[1] = unit.hp;
        shenqiStats[2] = unit.attack;
        shenqiStats[3] = unit.defense;
        shenqiStats[4] = unit.dodgeRate;
        shenqiStats[5] = unit.critRate;
    }

    /**
     * The tip starts with a colored name line that includes the level, followed by the description
     * and setBonusText. quality must be 0 to 3 to index colorTags.
     */
    public void showEquipDetail(ItemEntry2 stack, int scrollMode) {
        if (stack == null) return;
        byte quality = stack.equip.quality;

        // The wrap width is 176 - 50 = 126 pixels.
        int textWidth = width - 50;
        int lineHeight = Dialog.bigFont.getHeight() + 2;

        previewPanel = new TextBlock(
                new StringBuffer()
                        .append(colorTags[quality])
                        .append(stack.equip.name)
                        .append("（").append("等级")
                        .append(stack.equip.level).append("）")
                        .append("</c>\n")
                        .append(stack.getDescription())
                        .append(setBonusText)
                        .toString(),
                textWidth,
                Dialog.bigFont,
                whiteColor,
                (byte) 1
        );

        // The view is made as tall as the whole text, so drawPreviewBox fits its frame to it. With
        // a 12-pixel font, 5 lines give 5 * 14 = 70.
        previewHeight = previewPanel.getLineCount() * lineHeight;
        previewPanel.layout(previewHeight, lineHeight, scrollMode);
    }

    /**
     * Builds the tip for the piece worn in equipCursor's slot. An empty slot clears the tip.
     */
    public void showEquipTip() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);

        ItemTemplate worn = hero.equipment[equipCursor];
        if (worn != null) {
            selectedEquipStack = new ItemEntry2(worn, 1);
            // Cleared for every item so one item's set text never carries into the next tip.
            // showEquipDetail appends setBonusText unconditionally, so it must be set before that call.
            setBonusText = "";
            if (worn.setId != -1) {
                setBonusText = new StringBuffer().append(setBonusText).append("\n").append(colorTags[worn.quality]).append("套装属性(额外增加)").append("</c>\n").toString();
                // Row pieces describes pieces + 2 items. Only the row whose count equals
                // hero.countSetPieces(worn) gets the bright tag. With three pieces worn, row 1 is
                // bright and rows 0 and 2 are grey.
                for (int pieces = 0; pieces < setBonusLabels.length; pieces++) {
                    if (hero.countSetPieces(worn) == pieces + 2) {
                        setBonusText = new StringBuffer().append(setBonusText).append(setBonusLabels[pieces]).append("<c=05e300,000000,1>").append(describeSetBonus(GameCanvas.findSetBonus(selectedEquipStack, pieces + 2))).append("</c>\n").toString();
                    } else {
                        setBonusText = new StringBuffer().append(setBonusText).append(setBonusLabels[pieces]).append("<c=7c7c7c,000000,1>").append(describeSetBonus(GameCanvas.findSetBonus(selectedEquipStack, pieces + 2))).append("</c>\n").toString();
                    }
                }
                // Removes the newline left by the last row, so the tip does not end with a blank
                // line.
                setBonusText = setBonusText.substring(0, setBonusText.length() - 1);
            }
            showEquipDetail(selectedEquipStack, 1);
            return;
        }
        // An empty slot leaves no tip text from a previous slot behind.
        previewPanel = null;
    }

    /**
     * Builds the tip for the owned item under equipListCursor among items of kind
     * hero.equipSlots[equipCursor]. The count is reset first so that getIndex stays inside the new
     * list. Every set row is grey here, because the candidate is not worn yet.
     */
    public void showEquipListTip() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);
        Vector items = GameCanvas.camp.getEquipsOfKind(hero.equipSlots[equipCursor]);
        equipListCursor.setCount(items.size());
        if (!items.isEmpty()) {
            selectedEquipStack = (ItemEntry2) items.elementAt(equipListCursor.getIndex());
            setBonusText = "";
            if (selectedEquipStack.equip.setId != -1) {
                setBonusText = new StringBuffer().append(setBonusText).append("\n").append(colorTags[selectedEquipStack.equip.quality]).append("套装属性(额外增加)").append("</c>\n").toString();
                for (int pieces = 0; pieces < setBonusLabels.length; pieces++) {
                    setBonusText = new StringBuffer().append(setBonusText).append(setBonusLabels[pieces]).append("<c=7c7c7c,000000,1>").append(describeSetBonus(GameCanvas.findSetBonus(selectedEquipStack, pieces + 2))).append("</c>\n").toString();
                }
                setBonusText = setBonusText.substring(0, setBonusText.length() - 1);
            }
            showEquipDetail(selectedEquipStack, 1);
            return;
        }
        previewPanel = null;
    }

    /**
     * Makes the stack under bagCursor in the current tab the selected item and shows its tip. An
     * empty tab clears the tip instead.
     */
    public void showBagTip() {
        Vector stacks = GameCanvas.camp.consumableLists[categoryCursor];
        bagCursor.setCount(stacks.size());
        if (!stacks.isEmpty()) {
            selectedItemStack = (GearEntry) stacks.elementAt(bagCursor.getIndex());
            showItemDetail(selectedItemStack, 1);
            return;
        }
        previewPanel = null;
    }

    /**
     * Like showEquipDetail but with no level and no set text. The description follows the closing
     * tag directly, with no line break in between.
     */
    public void showItemDetail(GearEntry stack, int scrollMode) {
        if (stack == null) return;
        StringBuffer descBuf = new StringBuffer();
        byte quality = stack.item.quality;
        descBuf
                .append(colorTags[quality])
                .append(stack.item.name)
                .append("</c>")
                .append(stack.getDescription());

        int textWidth = width - 50;
        int lineHeight = Dialog.bigFont.getHeight() + 2;

        previewPanel = new TextBlock(
                descBuf.toString(),
                textWidth,
                Dialog.bigFont,
                whiteColor,
                (byte) 1
        );

        previewHeight = previewPanel.getLineCount() * lineHeight;
        previewPanel.layout(previewHeight, lineHeight, scrollMode);
    }

    /**
     * Plain text in a view 208 - 20 = 188 pixels tall, wrapped at 176 - 10 = 166. Used for the
     * xiuwei preview and for the text shown when no level is left. previewHeight is not touched.
     */
    public void showTextTip(String text, int scrollMode) {
        int textWidth = width - 10;
        int lineHeight = Dialog.bigFont.getHeight() + 2;

        previewPanel = new TextBlock(
                text,
                textWidth,
                Dialog.bigFont,
                whiteColor,
                (byte) 1
        );

        previewPanel.layout(height - 20, lineHeight, scrollMode);
    }

    public void showSkillTip() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);
        // skillListMenu stays null until buildSkillMenu has run for a hero with at least one skill.
        if (skillListMenu == null) {
            return;
        }
        // getSelectedIndex indexes hero.skills directly, so the menu must have been built for the
        // current heroCursor.
        selectedSkill = (BuffInfo) hero.skills.elementAt(skillListMenu.getSelectedIndex());
        showSkillDetail(selectedSkill, 1);
    }

    /**
     * Fixed sizes: 150 pixels wide with a 54-pixel view. drawSkillPage draws it in the lower frame
     * under the skill list.
     */
    public void showSkillDetail(BuffInfo skill, int scrollMode) {
        int textWidth = 150;
        int lineHeight = Dialog.bigFont.getHeight() + 2;

        previewPanel = new TextBlock(
                skill.describe(true),
                textWidth,
                Dialog.bigFont,
                whiteColor,
                (byte) 1
        );

        previewHeight = 54;
        previewPanel.layout(previewHeight, lineHeight, scrollMode);
    }

    public void showTaskTip() {
        // taskRow must be a valid index into npcList.
        if (GameCanvas.npcList.isEmpty()) return;
        showTaskDetail((ItemEntry) GameCanvas.npcList.elementAt(taskRow), 1);
    }

    /**
     * The task description goes in a 150 by 70 view. paintTaskPage draws it under the list only
     * while mode is 23.
     */
    public void showTaskDetail(ItemEntry taskEntry, int scrollMode) {
        int textWidth = 150;
        int lineHeight = Dialog.bigFont.getHeight() + 2;
        previewPanel = new TextBlock(taskEntry.task.description, textWidth, Dialog.bigFont, whiteColor, (byte) 1);
        previewHeight = 70;
        previewPanel.layout(previewHeight, lineHeight, scrollMode);
    }

    /**
     * Returns early with no candidates so the list is never indexed while empty. Otherwise it
     * takes the price of the selected entry and rebuilds the tip.
     */
    public void refreshPriceTip() {
        if (candidates.isEmpty()) {
            return;
        }
        // An entry that is neither type leaves unitPrice at the value from the previous selection.
        Object selected = getSelectedEntry();
        if (selected instanceof GearEntry) {
            // If the entry is neither type, unitPrice keeps the value from the previous selection.
            unitPrice = ((GearEntry) selected).item.price;
        } else if (selected instanceof ItemEntry2) {
            unitPrice = ((ItemEntry2) selected).equip.price;
        }

        // In the sell modes integer division by ten applies, so a price of 125 sells for 12.
        if (mode == 37 || mode == 39) {
            unitPrice = unitPrice / 10;
        }
        showEntryDetail(selected, 1);
    }

    /**
     * listCursor's index has to stay below candidates.size(). confirmSale recounts the cursor
     * after removing an entry.
     */
    public Object getSelectedEntry() {
        return candidates.elementAt(listCursor.getIndex());
    }

    /**
     * Builds the shop tip for either entry kind. Any other object leaves previewPanel unchanged.
     * idx is the scroll mode passed on to layout.
     */
    public void showEntryDetail(Object entry, int idx) {
        String desc = "";
        int quality = 0;
        String name = "";

        if (entry instanceof GearEntry) {
            desc = ((GearEntry) entry).getDescription();
            byte tier = ((GearEntry) entry).item.quality;
            name = ((GearEntry) entry).item.name;
            // The text is 170 wide in a 70-pixel view, which fits the 208 - 116 - 16 = 76-pixel
            // lower frame that drawShop draws.
            int textWidth = 170;
            int lineHeight = Dialog.bigFont.getHeight() + 2;
            previewPanel = new TextBlock(new StringBuffer().append(colorTags[tier]).append(name).append("</c>").append(desc).toString(), textWidth, Dialog.bigFont, whiteColor, (byte) 1);
            previewHeight = 70;
            previewPanel.layout(previewHeight, lineHeight, idx);
        } else if (entry instanceof ItemEntry2) {
            quality = ((ItemEntry2) entry).equip.quality;
            desc = new StringBuffer().append(colorTags[quality]).append(((ItemEntry2) entry).equip.name).append("（").append("等级").append(((ItemEntry2) entry).equip.level).append("）").append("</c>\n").append(((ItemEntry2) entry).getDescription()).toString();
            int textWidth = 170;
            int lineHeight = Dialog.bigFont.getHeight() + 2;
            previewPanel = new TextBlock(desc, textWidth, Dialog.bigFont, whiteColor, (byte) 1);
            previewHeight = 70;
            previewPanel.layout(previewHeight, lineHeight, idx);
        }
    }

    private void buildTaskMenu(Vector tasks) {
        // An empty vector leaves taskMenu as it was: null on first use, which updateMainMenu tests
        // before entering mode 5.
        if (tasks.isEmpty()) return;
        String[] labels = new String[tasks.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((ItemEntry) tasks.elementAt(i)).toString();
        }
        int size = tasks.size();
        int visibleRows = 6;
        int menuWidth = 150;
        int rowHeight = 17;
        // Visible rows are capped at the task count. For example, 4 tasks give a 4-row menu
        // instead of 6.
        if (size < visibleRows) {
            visibleRows = size;
        }
        taskMenu = new CommandMenu(labels, menuWidth, rowHeight, visibleRows, Dialog.bigFont);
        // Keeps taskRow in step with the new menu's starting selection.
        taskRow = taskMenu.getSelectedIndex();
    }

    /**
     * A skill with neither damage nor heal power counts as not usable here. Its action list then
     * offers upgrade and cancel only.
     */
    public boolean canUseSkill() {
        if (selectedSkill.power <= 0 && selectedSkill.healPower <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Upgrading stops at maxLevel. This also guards the next-level lookup of nextSkillLevel.
     */
    public boolean canTrainSkill() {
        if (selectedSkill.level < selectedSkill.maxLevel) {
            return true;
        }
        return false;
    }

    /**
     * Entry test for target selection. It checks the whole party, so useSkill still checks the
     * chosen single target on its own.
     */
    public boolean anyHeroHurt() {
        for (int i = 0; i < GameCanvas.heroes.size(); i++) {
            Hero hero = (Hero) GameCanvas.heroes.elementAt(i);
            if (hero.curHp < hero.maxHp) {
                return true;
            }
        }
        return false;
    }

    /**
     * The menu is 134 pixels wide with 16-pixel rows and shows three of them, fewer when the hero
     * has fewer skills. drawSkillPage draws pips and icons for the same rows using
     * getFirstVisible.
     */
    public void buildSkillMenu() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);

        if (hero.skills.isEmpty()) {
            return;
        }

        String[] labels = new String[hero.skills.size()];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((BuffInfo) hero.skills.elementAt(i)).toString();
        }

        int visibleRows = 3;

        if (visibleRows > labels.length) {
            visibleRows = labels.length;
        }

        skillListMenu = new CommandMenu(labels, 134, 16, visibleRows, Dialog.bigFont);
    }

    public boolean equipSelectedItem() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);

        // The level check comes first. A hero below the item level gets a message and false, so
        // updateEquipList stays in mode 8. On success hero.equip fills equipCursor's slot and true
        // sends the page back to mode 7.
        if (hero.level < selectedEquipStack.equip.level) {
            GameCanvas.instance.showMessageFull("等级不足", (byte) 0, (byte) 0, false);
        } else if (selectedEquipStack != null) {
            hero.equip(equipCursor, selectedEquipStack.equip);
            GameCanvas.instance.showMessageFull(new StringBuffer().append(hero.heroDef.name).append("装备了").append(selectedEquipStack.equip.name).toString(), (byte) 0, (byte) 0, false);
            return true;
        }
        return false;
    }

    public void buildXiuweiMenu() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(0);
        // One label per role slot after the current talent level. For example, 5 slots and
        // xiuweiIndex 1 give 3 labels, taken from slots 2 to 4. xiuweiIndex + 1 must not exceed
        // roleSlots.length, or the array size is negative and construction throws.
        String[] labels = new String[GameCanvas.roleSlots.length - (hero.xiuweiIndex + 1)];
        if (labels.length == 0) {
            // xiuweiMenu is left null when no slots remain, so whatever reads it must check for
            // null.
            xiuweiMenu = null;
            return;
        }
        // Prints the current level to the error stream before the labels are built.
        System.err.println(new StringBuffer().append("role.talentLv:").append(hero.xiuweiIndex).toString());
        for (int i = 0; i < labels.length; i++) {
            labels[i] = GameCanvas.roleSlots[(i + (hero.xiuweiIndex + 1))].name;
        }
        // Three visible rows 25 pixels apart and 120 wide. drawXiuweiPage puts three 17-pixel
        // boxes at the same 25-pixel pitch behind them.
        int visibleRows = 3;
        if (visibleRows > labels.length) {
            visibleRows = labels.length;
        }
        xiuweiMenu = new CommandMenu(labels, 120, 25, visibleRows, Dialog.bigFont);
    }

    public void resetTabAnimation() {
        animFrame = 0;
        // Must be called whenever mainCursor changes, so that paintTabStrip replays the newly
        // selected tab's animation from frame 0.
        animFrameLimit = titleAnimation.sequences[mainCursor].duration;
    }

    public void loadSkillDetail() {
        // shenqiCursor must point at an EnemyUnit whose spirit type and shenqiIndex are valid for
        // the tables used below.
        EnemyUnit unit = (EnemyUnit) GameCanvas.effects.elementAt(shenqiCursor);

        // firstSkillId is the first of three consecutive skill ids. The three tiers read buffs buffBase,
        // buffBase + 1 and buffBase + 2.
        byte buffBase = GameCanvas.fighters[unit.spirit.shenqiIndex].firstSkillId;

        shenqiSkillValues[0] = ARTIFACT_SKILL_DESCRIPTIONS[unit.spirit.type];
        // Only skill types 0 to 4 are handled. Any other type leaves shenqiSkillValues[1..3],
        // spiritSkillValues and learnedText holding the previous unit's values.
        switch (unit.spirit.type) {
            case 0: {
                // Type 0 takes vitalityAtTier for tiers 1 to 3, followed by a count suffix. Each
                // tier's string lands on the row of the matching tier label.
                shenqiSkillValues[1] = new StringBuffer().append(unit.vitalityAtTier(1)).append("个").toString();
                shenqiSkillValues[2] = new StringBuffer().append(unit.vitalityAtTier(2)).append("个").toString();
                shenqiSkillValues[3] = new StringBuffer().append(unit.vitalityAtTier(3)).append("个").toString();
                spiritSkillValues[0] = SWORD_SPIRIT_SKILL_DESCRIPTIONS[unit.spirit.type];
                // The sword-spirit rows read findSkill at buffBase, buffBase + 1 and buffBase + 2.
                // They show chance for types 0, 1 and 3, gainPercent for type 2 and power for type
                // 4.
                spiritSkillValues[1] = new StringBuffer().append(GameCanvas.findSkill(buffBase).chance).append("%").append("几率").toString();
                spiritSkillValues[2] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 1).chance).append("%").append("几率").toString();
                spiritSkillValues[3] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 2).chance).append("%").append("几率").toString();
                // Every handled type names the skill at learnedSkillId after tier label 2.
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameCanvas.findSkill(unit.spirit.learnedSkillId).name).toString();
                break;
            }
            case 1: {
                shenqiSkillValues[1] = new StringBuffer().append(unit.magicAtTier(1)).append("%").append("几率").toString();
                shenqiSkillValues[2] = new StringBuffer().append(unit.magicAtTier(2)).append("%").append("几率").toString();
                shenqiSkillValues[3] = new StringBuffer().append(unit.magicAtTier(3)).append("%").append("几率").toString();
                spiritSkillValues[0] = SWORD_SPIRIT_SKILL_DESCRIPTIONS[unit.spirit.type];
                spiritSkillValues[1] = new StringBuffer().append(GameCanvas.findSkill(buffBase).chance).append("%").append("几率").toString();
                spiritSkillValues[2] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 1).chance).append("%").append("几率").toString();
                spiritSkillValues[3] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 2).chance).append("%").append("几率").toString();
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameCanvas.findSkill(unit.spirit.learnedSkillId).name).toString();
                break;
            }
            case 2: {
                shenqiSkillValues[1] = new StringBuffer().append("").append(unit.baseAttackAtTier(1)).toString();
                shenqiSkillValues[2] = new StringBuffer().append("").append(unit.baseAttackAtTier(2)).toString();
                shenqiSkillValues[3] = new StringBuffer().append("").append(unit.baseAttackAtTier(3)).toString();
                spiritSkillValues[0] = SWORD_SPIRIT_SKILL_DESCRIPTIONS[unit.spirit.type];
                spiritSkillValues[1] = new StringBuffer().append(GameCanvas.findSkill(buffBase).gainPercent).append("%").toString();
                spiritSkillValues[2] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 1).gainPercent).append("%").toString();
                spiritSkillValues[3] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 2).gainPercent).append("%").toString();
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameCanvas.findSkill(unit.spirit.learnedSkillId).name).toString();
                break;
            }
            case 3: {
                shenqiSkillValues[1] = new StringBuffer().append("").append(unit.baseDefenseAtTier(1)).toString();
                shenqiSkillValues[2] = new StringBuffer().append("").append(unit.baseDefenseAtTier(2)).toString();
                shenqiSkillValues[3] = new StringBuffer().append("").append(unit.baseDefenseAtTier(3)).toString();
                spiritSkillValues[0] = SWORD_SPIRIT_SKILL_DESCRIPTIONS[unit.spirit.type];
                spiritSkillValues[1] = new StringBuffer().append(GameCanvas.findSkill(buffBase).chance).append("%").append("几率").toString();
                spiritSkillValues[2] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 1).chance).append("%").append("几率").toString();
                spiritSkillValues[3] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 2).chance).append("%").append("几率").toString();
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameCanvas.findSkill(unit.spirit.learnedSkillId).name).toString();
                break;
            }
            case 4: {
                shenqiSkillValues[1] = new StringBuffer().append("").append(unit.baseAgilityAtTier(1)).toString();
                shenqiSkillValues[2] = new StringBuffer().append("").append(unit.baseAgilityAtTier(2)).toString();
                shenqiSkillValues[3] = new StringBuffer().append("").append(unit.baseAgilityAtTier(3)).toString();
                spiritSkillValues[0] = SWORD_SPIRIT_SKILL_DESCRIPTIONS[unit.spirit.type];
                spiritSkillValues[1] = new StringBuffer().append(GameCanvas.findSkill(buffBase).power).append("%").append("伤害").toString();
                spiritSkillValues[2] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 1).power).append("%").append("伤害").toString();
                spiritSkillValues[3] = new StringBuffer().append(GameCanvas.findSkill(buffBase + 2).power).append("%").append("伤害").toString();
                learnedText = new StringBuffer().append(tierLabels[2]).append("习得").append(GameCanvas.findSkill(unit.spirit.learnedSkillId).name).toString();
                break;
            }
        }
    }

    /**
     * Joins each positive attribute as label plus value plus separator, in attributeLabels order.
     * Example: hp 50 and attack 10 give label 0 with 50, then label 2 with 10, and the final
     * separator is cut off.
     */
    public String describeSetBonus(Attributes attr) {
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
        // At least one field must be positive. Otherwise the buffer is empty and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        return buffer.substring(0, buffer.length() - 1);
    }

    /**
     * Paints the current mode's page. A mode that is not listed, such as mode 0, draws only the
     * tab strip.
     */
    public void paintPanel(Graphics graphics) {
        int gridWidth = 240;
        // The panel is centred, which puts it at x 32 and y 56 with the constructor's sizes.
        int left = (CharacterPanel.screenWidth - CharacterPanel.width) / 2;
        int top = (CharacterPanel.screenHeight - CharacterPanel.height) / 2;

        // Modes below 35 draw the tab strip across the full 240-pixel width, 32 pixels above the
        // screen bottom. The shop modes 35 to 39 skip it.
        if (mode < 35) {
            paintTabStrip(graphics, (screenWidth - gridWidth) / 2, screenHeight - 32);
        }

        switch (mode) {
            case 7:
            case 8:
            case 1: {
                drawEquipPage(graphics, left, top);
                return;
            }
            case 2:
            case 9:
            case 10:
            case 12: {
                drawSkillPage(graphics, left, top);
                return;
            }
            case 13:
            case 14:
            case 3: {
                drawShenqiPage(graphics, left, top);
                return;
            }
            case 4:
            case 20:
            case 21:
            case 22: {
                drawBagPage(graphics, left, top);
                return;
            }
            case 5:
            case 23: {
                paintTaskPage(graphics, left, top);
                return;
            }
            case 6: {
                paintSystemMenu(graphics, left, top);
                return;
            }
            case 11: {
                drawSkillUpgrade(graphics, left, top);
                return;
            }
            case 15: {
                drawShenqiSkills(graphics, left, top);
                return;
            }
            case 16: {
                drawShenqiPage(graphics, left, top);
                drawTierCost(graphics, left, top + 60);
                return;
            }
            case 27: {
                drawXiuweiPage(graphics, left, top);
                return;
            }
            case 29:
            case 28: {
                drawXiuweiTip(graphics, left, top);
                return;
            }
            case 30:
            case 31: {
                paintSystemMenu(graphics, left, top);
                paintSaveSlots(graphics);
                return;
            }
            case 32: {
                paintSystemMenu(graphics, left, top);
                // Centres a one-line dialog vertically: (320 - (fontHeight + 20)) >> 1. A 12-pixel
                // font gives 144. Subtraction binds before the shift.
                int messageY = (320 - (Dialog.bigFont.getHeight() + 20) >> 1);
                GameCanvas.instance.drawVolumeDialog(graphics, 1, messageY);
                return;
            }
            case 33: {
                paintHelp(graphics, left, top);
                return;
            }
            case 34: {
                paintReturnConfirm(graphics, left, top);
                return;
            }
            case 35: {
                drawShop(graphics, left, top);
                drawItemGrid(graphics, left, top);
                return;
            }
            case 36:
            case 37: {
                drawShop(graphics, left, top);
                drawItemGrid(graphics, left, top);
                return;
            }
            case 38:
            case 39: {
                drawShop(graphics, left, top);
                drawItemGrid(graphics, left, top);
                drawQuantityLine(graphics, left, top);
                return;
            }
            default:
        }
    }

    /**
     * Draws the background image and its mirrored copy side by side to form one bar, then the six
     * tab icons on top.
     */
    public void paintTabStrip(Graphics graphics, int x, int y) {
        int imageWidth = backgroundImage.getWidth();
        int imageHeight = backgroundImage.getHeight();
        ErrorLogger.drawImage(graphics, backgroundImage, x, y, 0);
        // right half is the same image drawn mirrored
        ErrorLogger.drawRegion(graphics, backgroundImage, 0, 0, imageWidth, imageHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + imageWidth, y);
        int spacing = 30;
        int indent = 36;
        // Six tabs sit 30 pixels apart, starting 36 pixels in, so tab 5 is at x + 186. The
        // highlighted icon uses action slot + 6, so titleAnimation needs at least 12 actions.
        for (int slot = 0; slot < 6; slot++) {
            if (slot == mainCursor) {
                // the selected tab animates until animFrame reaches its frame count, then shows its highlighted icon
                if (animFrame < animFrameLimit) {
                    titleAnimation.draw(graphics, slot, animFrame, x + indent + slot * spacing, y + 20, false);
                } else {
                    titleAnimation.draw(graphics, slot + 6, x + indent + slot * spacing, y + 20, false);
                }
            } else {
                titleAnimation.draw(graphics, slot, x + indent + slot * spacing, y + 20, false);
            }
        }
    }

  /**
   * Draws the status page for the hero at heroCursor. In mode 8 each value in previewStats is
   * compared against heroStats. Both arrays are capped in place, so the caps persist after drawing.
   */
  public void drawEquipPage(Graphics g, int panelX, int panelY)
  {
    Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);

    Dialog.applyClip(g);

    g.setColor(panelColors[0]);
    g.fillRect(panelX, panelY, width, height);

    // The upper frame is 134 tall and holds the hero block and the stat column. The lower frame
    // fills the rest, 208 - 134 - 16 = 58.
    int topPanelHeight = 134;
    int innerWidth = width - 2;
    drawPanelFrame(g, panelX + 1, panelY + 16, innerWidth, topPanelHeight);
    drawPanelFrame(g, panelX + 1, panelY + 16 + topPanelHeight, innerWidth,
        height - topPanelHeight - 16);

    int statColWidth = 75;
    int statRowHeight = 15;
    for (int i = 0; i < statNames.length; i++)
    {
      // Label rows start 3 pixels into the upper frame and repeat every 16 pixels (15 tall plus a
      // 1-pixel gap). The column is 75 wide and ends 4 pixels before the panel edge.
      int boxY = panelY + 16 + 3 + i * (statRowHeight + 1);
      drawLabelButton(g, statNames[i],
          panelX + width - statColWidth - 4, boxY, statColWidth,
          statRowHeight);
    }

    Dialog.applyClip(g);

    drawNumber(g, yellowNumberImage, hero.level, panelX + width - statColWidth
        + 33, panelY + 16 + 7);
    
    drawNumber(g, yellowNumberImage, GameCanvas.camp.gold, panelX + width - statColWidth
        + 33, panelY + 16 + statRowHeight * 8 - 1);

    Dialog.applyClip(g);

    ErrorLogger.drawImage(g, separatorImage, panelX + width - statColWidth + 40,
        panelY + 16 + statRowHeight + 8, 0);
    ErrorLogger.drawImage(g, separatorImage, panelX + width - statColWidth + 40,
        panelY + 16 + statRowHeight + 24, 0);

    String hpText = hero.curHp + "";
    // Digits are right-aligned at a fixed point, counting 5 pixels per digit. "350" therefore
    // starts 16 pixels to the left of that point.
    int hpTextLen = 5 * hpText.length();
    // Only hp strictly below heroStats[0] uses the digitImages style; reaching the limit switches to
    // yellowNumberImage.
    if (hero.curHp < heroStats[0])
    {
      drawNumber(g, digitImages, hero.curHp, (panelX + width) - statColWidth
          + 39 - hpTextLen - 1, panelY + 16 + statRowHeight + 8);
    } else
    {
      drawNumber(g, yellowNumberImage, hero.curHp, (panelX + width) - statColWidth + 39
          - hpTextLen - 1, panelY + 16 + statRowHeight + 8);
    }

    String mpText = hero.curMp + "";
    int mpTextLen = 5 * mpText.length();
    if (hero.curMp < heroStats[1])
    {
      drawNumber(g, digitImages, hero.curMp, (panelX + width) - statColWidth
          + 39 - mpTextLen - 1, panelY + 16 + statRowHeight + 24);
    } else
    {
      drawNumber(g, yellowNumberImage, hero.curMp, (panelX + width) - statColWidth + 39
          - mpTextLen - 1, panelY + 16 + statRowHeight + 24);
    }

    // previewStats must hold at least heroStats.length entries here. Caps are 99999 for entries 0 and
    // 1, 9999 for 2 and 3, and 100 for the rest.
    if (mode == 8)
    {
      for (int i = 0; i < heroStats.length; i++)
      {
        if (i == 0 || i == 1)
        {
          if (previewStats[i] > 99999)
          {
            previewStats[i] = 99999;
          }
        } else if (i == 2 || i == 3)
        {
          if (previewStats[i] > 9999)
          {
            previewStats[i] = 9999;
          }
        } else
        {
          if (previewStats[i] > 100)
          {
            previewStats[i] = 100;
          }
        }
        // Rows 2 to 5 are drawn at column offset 33. Rows 0 and 1 are drawn 13 pixels further
        // right, at offset 46.
        if (i > 1)
        {
          if (heroStats[i] == previewStats[i])
          {
            // Equal values use yellowNumberImage, lower ones redNumberImage, and higher ones greenNumberImage.
            // Exactly one branch matches after the cap.
            drawNumber(g, yellowNumberImage, heroStats[i], (panelX + width) - statColWidth + 33, panelY + 16
                + 23 + i * (statRowHeight + 1));
          } else if (previewStats[i] < heroStats[i])
          {
            drawNumber(g, redNumberImage, previewStats[i], (panelX + width) - statColWidth + 33, panelY
                + 16 + 23 + i * (statRowHeight + 1));
          } else if (previewStats[i] > heroStats[i])
          {
            drawNumber(g, greenNumberImage, previewStats[i], (panelX + width) - statColWidth + 33,
                panelY + 16 + 23 + i * (statRowHeight + 1));
          }
        } else
        {
          if (heroStats[i] == previewStats[i])
          {
            drawNumber(g, yellowNumberImage, heroStats[i], (panelX + width) - statColWidth + 46, panelY + 16
                + 23 + i * (statRowHeight + 1));
          } else if (previewStats[i] < heroStats[i])
          {
            drawNumber(g, redNumberImage, previewStats[i], (panelX + width) - statColWidth + 46, panelY
                + 16 + 23 + i * (statRowHeight + 1));
          } else if (previewStats[i] > heroStats[i])
          {
            drawNumber(g, greenNumberImage, previewStats[i], (panelX + width) - statColWidth + 46,
                panelY + 16 + 23 + i * (statRowHeight + 1));
          }
        }
      }
    } else
    {
      // Outside mode 8 only heroStats is capped and shown, all in the equal style.
      for (int i = 0; i < heroStats.length; i++)
      {
        if (i == 0 || i == 1)
        {
          if (heroStats[i] > 99999)
          {
            heroStats[i] = 99999;
          }
        } else if (i == 2 || i == 3)
        {
          if (heroStats[i] > 9999)
          {
            heroStats[i] = 9999;
          }
        } else
        {
          if (heroStats[i] > 100)
          {
            heroStats[i] = 100;
          }
        }
        if (i > 1)
        {
          drawNumber(g, yellowNumberImage, heroStats[i], (panelX + width) - statColWidth + 33, panelY + 16
              + 23 + i * (statRowHeight + 1));
        } else
        {
          drawNumber(g, yellowNumberImage, heroStats[i], (panelX + width) - statColWidth + 46, panelY + 16
              + 23 + i * (statRowHeight + 1));
        }
      }
    }

    paintConfirmButtons(g, panelX, panelY);

    // The title plate and caption sequence 12 are drawn after the frames so they cover the frame
    // top.
    ErrorLogger.drawImage(g, titleImage, panelX + (width - titleImage.getWidth()) / 2, panelY - 8,
        0);
    titleAnimation.draw(g, 12, panelX + width / 2, panelY + 5, false);

    // The hero block is drawn last, 3 pixels inside the upper frame.
    drawEquipPanel(g, panelX + 3, panelY + 16 + 3);
  }

  public void drawEquipPanel(Graphics g, int x, int y)
  {
    Dialog.applyClip(g);
    // The left block is 91 by 127 and holds the figure, the name strip, the exp row and the five
    // worn slots. The owned-item grid, two rows of five 25-pixel cells, starts below it at y +
    // 133.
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

    Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);
    equipAnimation.draw(g, hero.iconId, ErrorLogger.frameCounter, x + 12 + 3, y + panelHeight / 2 + 4, false);

    Dialog.applyClip(g);

    drawTwoToneRect(g, x + 3, y + (panelHeight - expBarHeight) - 3, leftWidth - 6,
        expBarHeight / 2 - 1, SCROLL_THUMB_COLORS);

    String nameText = hero.heroDef.name;
    int nameWidth = Dialog.bigFont.stringWidth(nameText);
    Dialog.bigFont.drawString(g, nameText, x + 3 + 1 + (leftWidth - 6 - nameWidth) / 2, y
        + (panelHeight - expBarHeight) - 3, 15728636, 11351, (byte) 1);

    // the arrows beside the name bob sideways while mode 1 is active
    if (mode == 1)
    {
      ErrorLogger.drawImage(g, arrowImage,
          x + 1 + (leftWidth - 6 - nameWidth) / 2 - arrowImage.getWidth()
              + BOB_OFFSETS[ErrorLogger.frameCounter % BOB_OFFSETS.length],
          y + (panelHeight - expBarHeight) - 1, 0);

      ErrorLogger.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
          javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
          x + 2 + 4 + (leftWidth - 6 - nameWidth) / 2 + nameWidth
              - BOB_OFFSETS[ErrorLogger.frameCounter % BOB_OFFSETS.length],
          y + (panelHeight - expBarHeight) - 1);
    } else
    {
      ErrorLogger.drawImage(g, arrowImage,
          x + 1 + (leftWidth - 6 - nameWidth) / 2 - arrowImage.getWidth(),
          y + (panelHeight - expBarHeight) - 1, 0);

      ErrorLogger.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
          javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
          x + 2 + 4 + (leftWidth - 6 - nameWidth) / 2 + nameWidth,
          y + (panelHeight - expBarHeight) - 1);
    }

    Dialog.applyClip(g);
    drawLabelButton(g, "经验", x + 3, y + (panelHeight - expBarHeight)
        + expBarHeight / 2 - 3, leftWidth - 6, expBarHeight / 2 - 1);
    // Shows the experience still needed, expNeeded - exp.
    drawNumber(g, digitImages, hero.expNeeded - hero.exp, x + 24 + 18 + 1, y
        + (panelHeight - expBarHeight) + expBarHeight / 2 + 1);

    int slotCellSize = 28;
    for (int i = 0; i < 5; i++)
    {
      Dialog.applyClip(g);
      // Slot i goes to column i / 3 and row i % 3. Columns are 28 + 29 = 57 pixels apart and rows
      // 28.
      int cellX = i / 3;
      int cellY = i % 3;
      ItemTemplate item = hero.equipment[i];

      ErrorLogger.drawImage(g, cellImage, x + 2 + 3 + cellX * (slotCellSize + 29), y + 4 + 2
          + cellY * slotCellSize, 0);
      if (item != null)
      {
        drawEquipIcon(g, x + 3 + 3 + cellX * (slotCellSize + 29), y + 4 + 3 + cellY * slotCellSize,
            item.iconId, item.quality);
      }
    }

    Dialog.applyClip(g);

    // Two rows of empty cells. The owned items are drawn over them below, scrolled by
    // equipListCursor.
    int bagCellSize = 25;
    for (int cellY = 0; cellY < 2; cellY++)
    {
      for (int cellX = 0; cellX < 5; cellX++)
      {
        ErrorLogger.drawImage(g, cellImage, x + cellX * bagCellSize + 23, y
            + 129 + 3 + 1 + cellY * bagCellSize, 0);
      }
    }

    // equipCursor must be a valid index into both hero.equipSlots and equipSlotLabels, which has 5
    // entries.
    int equipType = hero.equipSlots[equipCursor];
    java.util.Vector entries = GameCanvas.camp.getEquipsOfKind(equipType);

    for (int i = 0; i < entries.size(); i++)
    {
      ItemEntry2 entry = (ItemEntry2) entries.elementAt(i);
      int cellX = i % 5;
      int cellY = i / 5;

      int count = entry.count;
      String countDigits = entry.count + "";
      // Count width uses 6 pixels per digit minus 1 per gap, so "12" is 11 pixels. It is
      // right-aligned 22 pixels into the cell.
      int countWidth = 6 * countDigits.length() - (countDigits.length() - 1);

      // with more than one row of entries, only the two rows around the cursor row are shown
      if (equipListCursor.row > 1)
      {
        // Shows rows row - 1 and row, shifted up by (row - 1) * 25 so the first shown row
        // lands at y + 134. For row 3 that is rows 2 and 3.
        if (cellY >= (equipListCursor.row - 1) && cellY <= equipListCursor.row)
        {
          drawEquipIcon(g, x + 24 + cellX * bagCellSize, y
              - (equipListCursor.row - 1) * bagCellSize + 134 + cellY * bagCellSize,
              entry.equip.iconId, entry.equip.quality);
          drawNumber(g, digitImages, count, x + 24 + cellX * bagCellSize + 22
              - countWidth, y - (equipListCursor.row - 1) * bagCellSize + 134 + cellY
              * bagCellSize + 15);
        }
      } else
      {
        if (cellY < 2)
        {
          drawEquipIcon(g, x + 24 + cellX * bagCellSize, y + 134 + cellY
              * bagCellSize, entry.equip.iconId, entry.equip.quality);
          drawNumber(g, digitImages, count, x + 24 + cellX * bagCellSize + 22
              - countWidth, y + 134 + cellY * bagCellSize + 15);
        }
      }
    }

    ErrorLogger.drawText(g, glyphImage, equipSlotLabels[equipCursor],
        "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
        x + 5, y + 138, 0, 0);
    ErrorLogger.drawText(g, glyphImage, equipSlotSuffixes[equipCursor],
        "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
        x + 5, y + 153, 0, 0);

    int trackHeight = 42;
    // Thumb steps equal the number of rows beyond the first, with a minimum of 1. Twelve entries
    // give (12 - 1) / 5 = 2.
    int scrollSteps = (entries.size() - 1) / 5;
    if (scrollSteps == 0)
      scrollSteps = 1;
    drawScrollThumb(g, x + 30 + 5 * bagCellSize, y + 133, trackHeight, scrollSteps,
        equipListCursor.getRow());

    Dialog.applyClip(g);

    if (mode == 7)
    {
      int slotSize = 28;
      int cx = equipCursor / 3;
      int cy = equipCursor % 3;

      Dialog.applyClip(g);
      drawFocusFrame(g, x + 3 + cx * 57, y + 4 + cy * slotSize, slotSize,
          slotSize);
      // The tip box appears only while GameCanvas.gameState is 8.
      if (GameCanvas.gameState == 8)
      {
        int previewY = y + 35 + cy * slotSize;
        int offsetY = 0;

        // keep the preview box inside the screen
        if (previewY + previewHeight + 20 > screenHeight)
        {
          // The box is previewHeight + 20 tall. For previewY 300, previewHeight 40 and screenHeight
          // 320 it shifts up 40.
          offsetY = previewY + previewHeight + 20 - screenHeight;
        }

        drawPreviewBox(g, x + 9 + 3, previewY - offsetY);
      }
    }
    else if (mode == 8)
    {
      // Once the row passes 1 the grid has scrolled. The focus frame then stays on the second
      // visible row (offset 1 * 25) and the tip box goes above it.
      if (equipListCursor.row > 1)
      {
        drawFocusFrame(g, x + 21 + equipListCursor.column * bagCellSize, y
            + 131 + 1 * bagCellSize, 28, 28);
        if (GameCanvas.gameState == 8)
        {
          // Box bottom is y + 140 - previewHeight - 5 + previewHeight + 20 = y + 155, one pixel above
          // the focus frame at y + 156.
          drawPreviewBox(g, x + 9 + 3, y + 115 + 1 * bagCellSize - previewHeight - 5);
        }
      }
      else
      {
        drawFocusFrame(g, x + 21 + equipListCursor.column * bagCellSize, y
            + 131 + equipListCursor.row * bagCellSize, 28, 28);
        if (GameCanvas.gameState == 8)
        {
          drawPreviewBox(g, x + 9 + 3, y + 115 + equipListCursor.row * bagCellSize
              - previewHeight - 5);
        }
      }
    }
  }

  /**
   * Draws nothing while previewPanel is null. The height follows previewHeight, so callers must keep
   * it equal to the text height.
   */
  public void drawPreviewBox(Graphics g, int x, int y)
  {
    if (previewPanel != null)
    {
      // The frame is 146 wide and 20 pixels taller than the text, and the text is drawn 10 pixels
      // in from each side.
      GameCanvas.drawFrame(g, x, y, width - 30, previewHeight + 20, true);
      Dialog.applyClip(g);
      previewPanel.draw(g, x + 10, y + 10);
    }
  }

  /**
   * Draws the party list with hp and mp bars plus the skill list of the hero at heroCursor. Mode
   * chooses the focus or cursor marks.
   */
  public void drawSkillPage(Graphics g, int panelX, int panelY)
  {
    Dialog.applyClip(g);
    Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);

    g.setColor(panelColors[0]);
    g.fillRect(panelX, panelY, width, height);

    // The upper frame is 122 tall and holds party bars and the skill list. The lower frame, 208 -
    // 122 - 16 = 70 tall, shows the skill tip.
    int skillInfoHeight = 122;
    int innerWidth = width - 2;
    drawPanelFrame(g, panelX + 1, panelY + 16, innerWidth, skillInfoHeight);
    drawPanelFrame(g, panelX + 1, panelY + 16 + skillInfoHeight, innerWidth,
        height - skillInfoHeight - 16);

    if (previewPanel != null)
    {
      previewPanel.draw(g, panelX + 15, panelY + 16 + skillInfoHeight + 2);
    }

    Dialog.applyClip(g);
    int charInfoHeight = 54;
    drawInsetFrame(g, panelX + 3, panelY + 16 + 3, width - 6, charInfoHeight);
    drawInsetFrame(g, panelX + 3, panelY + 16 + 5 + charInfoHeight, width - 6, 59);

    int barLabelWidth = 50;
    int barLabelHeadHeight = 25;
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

    int barBackWidth = 91;
    int hpBarWidth = 89;
    int mpBarWidth = 89;
    for (int i = 0; i < GameCanvas.heroes.size(); i++)
    {
      Dialog.applyClip(g);
      Hero h = (Hero) GameCanvas.heroes.elementAt(i);
      // icons needs at least as many entries as GameCanvas.heroes.
      ErrorLogger.drawImage(g, icons[i], panelX + 2 + 3 + 2, panelY + 16 + 7
          + i * (barLabelHeadHeight - 1), 0);

      Dialog.applyClip(g);
      g.setColor(398111);

      int barHeight = 5;
      int barX = panelX + 63 + 2 + 1;
      int hpBarY = panelY + 16 + 13 + i * (barLabelHeadHeight - 1);
      for (int j = 0; j < 2; j++)
      {
        g.fillRect(barX, hpBarY + j * 8, barBackWidth, barHeight);
      }

      // Bar length is cur * 89 / max with integer division, so 30 of 120 hp gives 22 pixels. maxHp
      // and maxMp must not be zero.
      drawRedBar(g, panelX + 63 + 2 + 1 + 1, panelY + 16 + 14 + i
          * (barLabelHeadHeight - 1), h.curHp * hpBarWidth / h.maxHp);
      drawBlueBar(g, panelX + 63 + 2 + 1 + 1, panelY + 16 + 22 + i
          * (barLabelHeadHeight - 1), h.curMp * mpBarWidth / h.maxMp);

      String curHpText = h.curHp + "";
      int curHpWidth = 5 * curHpText.length();
      drawNumber(g, digitImages, h.curHp, (panelX + 63 + 2 + 1) + hpBarWidth / 2 + 0 - curHpWidth
          - 1, panelY + 16 + 9 + i * (barLabelHeadHeight - 1));
      ErrorLogger.drawImage(g, separatorImage, panelX + 63 + 2 + 1 + hpBarWidth / 2 + 1, panelY + 16
          + 9 + i * (barLabelHeadHeight - 1), 0);
      drawNumber(g, digitImages, h.maxHp, (panelX + 63 + 2 + 1) + hpBarWidth / 2 + 1 + 1
          + separatorImage.getWidth(), panelY + 16 + 9 + i
          * (barLabelHeadHeight - 1));

      String curMpText = h.curMp + "";
      int curMpWidth = 5 * curMpText.length();
      drawNumber(g, digitImages, h.curMp, (panelX + 63 + 2 + 1) + mpBarWidth / 2 + 0 - curMpWidth
          - 1, panelY + 16 + 17 + i * (barLabelHeadHeight - 1));
      ErrorLogger.drawImage(g, separatorImage, panelX + 63 + 2 + 1 + mpBarWidth / 2 + 1, panelY + 16
          + 17 + i * (barLabelHeadHeight - 1), 0);
      drawNumber(g, digitImages, h.maxMp, (panelX + 63 + 2 + 1) + mpBarWidth / 2 + 1 + 1
          + separatorImage.getWidth(), panelY + 16 + 17 + i
          * (barLabelHeadHeight - 1));
    }

    Dialog.applyClip(g);
    int rowStride = 26;
    if (mode == 2)
    {
      drawFocusFrame(g, panelX + 3 + 2, panelY + 21 + heroCursor
          * (rowStride - 2), 50, 25);
    }

    int menuRowWidth = 150;
    int menuRowHeight = 15;
    int menuVisibleCount = 3;
    Dialog.applyClip(g);
    for (int i = 0; i < menuVisibleCount; i++)
    {
      drawListRow(g, panelX + 1 + 3 + 2, panelY + 16 + 65 + i
          * (menuRowHeight + 1), menuRowWidth, menuRowHeight);
    }

    if (skillListMenu != null)
    {
      for (int i = 0; i < skillListMenu.getVisibleCount(); i++)
      {
        // getFirstVisible offsets into hero.skills, so the pips and icons stay in line with the
        // rows the menu draws.
        int index = i + skillListMenu.getFirstVisible();
        BuffInfo skill = (BuffInfo) hero.skills.elementAt(index);
        Dialog.applyClip(g);
        // one pip per possible level, filled up to the current level
        for (int j = 0; j < skill.maxLevel; j++)
        {
          ErrorLogger.drawImage(g, badgeImages[1], panelX + 105 + j * 8, panelY + 16 + 69
              + i * menuRowHeight, 0);
          if (j < skill.level)
          {
            ErrorLogger.drawImage(g, badgeImages[0], panelX + 105 + j * 8, panelY + 16 + 69
                + i * menuRowHeight, 0);
          }
        }

        ErrorLogger.drawFrame(g, skillIconImage, skill.iconIndex, 12, 12, 0,
            panelX + 3 + 2 + 3, panelY + 16 + 67 + i
                * (menuRowHeight + 1));
      }
      int[] enableColors = {16711500, 0, 1};
      int[] disableColors = {16711500, 0, 1};
      // Only in modes 9 and 10 do the two color arrays differ, so only then does the menu show its
      // rows in two colors. In mode 2, where the hero row has the focus, they are the same.
      if (mode == 9 || mode == 10)
      {
        disableColors[0] = 0x00_FF0000;
      }

      skillListMenu.draw(g, panelX + 3 + 2 + 30, panelY + 16 + 65, enableColors, disableColors,
          (byte) 1);

      int scrollBarHeight = 47;
      // Thumb steps equal the skill count minus 1, with a minimum of 1.
      int total = skillListMenu.getItemCount() - 1;
      if (total == 0)
        total = 1;
      drawScrollThumb(g, panelX + 160, panelY + 16 + 65, scrollBarHeight, total,
          skillListMenu.getSelectedIndex());
    }

    if (mode == 10)
    {
      drawActionButtons(g, panelX + 59, panelY + 75, actionCursor);
    }
    else if (mode == 12)
    {
      Dialog.applyClip(g);
      // A skill with count above 1 marks every hero row; otherwise only the row at skillTargetCursor, on
      // the same 24 px pitch as the hero rows.
      if (selectedSkill.targetCount > 1)
      {
        for (int i = 0; i < GameCanvas.heroes.size(); i++)
        {
          ErrorLogger.drawImage(g, cursorImage, panelX + 45, panelY + 37 + i * 24, 0);
        }
      }
      else
      {
        ErrorLogger.drawImage(g, cursorImage, panelX + 45, panelY + 37 + skillTargetCursor * 24, 0);
      }
    }

    paintConfirmButtons(g, panelX, panelY);

    Dialog.applyClip(g);
    ErrorLogger.drawImage(g, titleImage, panelX + (width - titleImage.getWidth()) / 2, panelY - 8,
        0);
    titleAnimation.draw(g, 13, panelX + width / 2, panelY + 5, false);
  }

	/**
	 * Mode 11 page. The next level's 120-pixel text box sits at the top, followed by the price row
	 * from selectedSkill.upgradeCost and the gold row. skillInfoBox must already have been built
	 * by buildSkillUpgradeInfo.
	 */
	public void drawSkillUpgrade(Graphics g, int x, int y) {
		Dialog.applyClip(g);
		g.setColor(panelColors[0]);
		g.fillRect(x, y, width, height);
		drawPanelFrame(g, x + 1, y + 16, width - 2, height - 16);
		drawTwoToneRect(g, x + 3, y + 16 + 2, width - 6, height - 16 - 6,
				panelColors);
		ErrorLogger.drawText(g, glyphImage, "升级价格",
				"等级血蓝攻击防御度闪避暴击潜能武器具饰品帽子鞋保存读取游戏设置帮助退出物特殊任务升级取消使价格确定返回进用经验金钱",
				x + 9, y + 16 + 2 + 120, 0, 0);
		drawNumber(g, yellowNumberImage, selectedSkill.upgradeCost, x + 69, y + 16 + 6 + 120);
		ErrorLogger.drawText(g, glyphImage, "金钱",
				"等级血蓝攻击防御度闪避暴击潜能武器具饰品帽子鞋保存读取游戏设置帮助退出物特殊任务升级取消使价格确定返回进用经验金钱",
				x + 9, y + 16 + 17 + 120, 0, 0);
		drawNumber(g, yellowNumberImage, GameCanvas.camp.gold, x + 69, y + 16 + 21
				+ 120);
		skillInfoBox.draw(g, x + 5, y + 16 + 2);
		paintConfirmButtons(g, x, y);
		titleAnimation.draw(g, 13, x + width / 2, y + 5, false);
	}

	/**
	 * Picks the same label set that updateSkillActions uses for its cursor bound, so the
	 * highlighted row is the action that gets confirmed. When neither check passes nothing is
	 * drawn, and updateSkillMenu does not enter mode 10 in that case.
	 */
	public void drawActionButtons(Graphics g, int x, int y, int selected) {
		Dialog.applyClip(g);
		if (canUseSkill()) {
			if (canTrainSkill()) {
				drawOptionList(g, x, y, skillActionLabels, selected);
			} else {
				drawOptionList(g, x, y, useCancelLabels, selected);
			}
		} else if (canTrainSkill()) {
			drawOptionList(g, x, y, upgradeOptions, selected);
		}
	}

	public void drawUseCancelButtons(Graphics g, int x, int y, int selected) {
		Dialog.applyClip(g);
		drawOptionList(g, x, y, useCancelLabels, selected);
	}

	public void drawUpgradeCancelButtons(Graphics g, int x, int y, int selected) {
		Dialog.applyClip(g);
		drawOptionList(g, x, y, upgradeOptions, selected);
	}

	/**
	 * The box is four characters plus 10 pixels wide and options * (fontHeight + 1) + 9 tall. Each
	 * label is centred, and the selected row is drawn in a different color.
	 */
	public void drawOptionList(Graphics g, int x, int y, String[] options,
			int selected) {
		int w = Dialog.bigFont.charWidth() * 4 + 10;
		int h = Dialog.bigFont.getHeight() + 1;
		drawTwoToneRect(g, x, y, w, h * options.length + 9, highlightColors);
		for (int i = 0; i < options.length; i++) {
			if (i == selected) {
				Dialog.bigFont.drawString(g, options[i], x + (w - Dialog.bigFont.stringWidth(options[i])) / 2,
                        y + i * h + 5, 16711680, 0, (byte) 1);
			} else {
				Dialog.bigFont.drawString(g, options[i], x + (w - Dialog.bigFont.stringWidth(options[i])) / 2,
                        y + i * h + 5, 16777019, 0, (byte) 1);
			}
		}
	}

	public void drawShenqiPage(Graphics g, int x, int y) {
		// shenqiCursor must be a valid index into GameCanvas.effects, and that element must be an
		// EnemyUnit. shenqiAnimations and spiritAnimations are read with the same index, so they must
		// stay parallel to that vector.
		EnemyUnit unit = (EnemyUnit) GameCanvas.effects
				.elementAt(shenqiCursor);
		Dialog.applyClip(g);
		g.setColor(panelColors[0]);
		g.fillRect(x, y, width, height);
		drawPanelFrame(g, x + 1, y + 16, width - 2, 191);
		int figureBoxWidth = 107;
		int figureBoxHeight = 176;
		drawInsetFrame(g, x + 3, y + 16 + 2, figureBoxWidth,
                figureBoxHeight);
		drawTwoToneRect(g, x + 4, y + 16
				+ 3, figureBoxWidth - 2, figureBoxHeight - 2, cellColors);
		shenqiAnimations[shenqiCursor].draw(g, 0, ErrorLogger.frameCounter, x + 25, y
				+ 16 + 80, false);
		spiritAnimations[shenqiCursor].draw(g, 0, ErrorLogger.frameCounter, x
				+ 30, y + 16 + 120, false);
		Dialog.applyClip(g);

		// Three tier marks. The first unit.tier marks get the filled image, so tier 2 fills marks
		// 0 and 1.
		for (int i = 0; i < 3; i++) {
			ErrorLogger.drawImage(g, levelImages[0], x + 6
					+ i * (levelImages[0].getWidth() + 2), y + 16 + 5, 0);
			if (i <= unit.tier - 1) {
				ErrorLogger.drawImage(g, levelImages[1], x
						+ 6 + i * (levelImages[1].getWidth() + 2), y + 16
						+ 5, 0);
			}
		}

		// The mark appears when Hero.selected is this very unit object; the test compares
		// references.
		if (Hero.selected == unit) {
			ErrorLogger.drawImage(g, selectedMarkImage, x + 65, y + 16
					+ 5, 0);
		}

		int statRowHeight = 17;
		drawTwoToneRect(g, x + 5, y + 16 + 176 - statRowHeight * 2,
                figureBoxWidth - 4, statRowHeight, SCROLL_THUMB_COLORS);
		drawLabelButton(g, "经验", x + 5, y + 16 + 176 - statRowHeight, figureBoxWidth - 4,
                statRowHeight);
		Dialog.applyClip(g);
		drawNumber(g, digitImages, unit.expNeeded - unit.exp,
                x + 40, y + 16 + 181 - statRowHeight);
		Dialog.applyClip(g);
		int nameWidth = Dialog.bigFont.stringWidth(unit.spirit.name);
		Dialog.bigFont.drawString(g, unit.spirit.name, x + 5 + (figureBoxWidth - 4 - nameWidth)
                / 2, y + 16 + 176 - statRowHeight * 2 + 1, 15728636, 11351, (byte) 1);
		ErrorLogger.drawImage(g, arrowImage, x + 1 + (figureBoxWidth - 4 - nameWidth)
                / 2 - arrowImage.getWidth()
				+ BOB_OFFSETS[ErrorLogger.frameCounter % BOB_OFFSETS.length], y + 16 + 176
				- statRowHeight * 2 + 3, 0);
		ErrorLogger.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(),
				arrowImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + 8 + (figureBoxWidth - 4 - nameWidth) / 2
				+ nameWidth
				- BOB_OFFSETS[ErrorLogger.frameCounter % BOB_OFFSETS.length],
				y + 16 + 176 - statRowHeight * 2 + 3);
		Dialog.applyClip(g);
		int rowHeight = slotImage.getHeight();

		for (int i = 0; i < rareFrames.length; i++) {
			ErrorLogger.drawImage(g, slotImage, x + figureBoxWidth + 3, y + 16
					+ 110 + i * (rowHeight + 1), 0);
			// The slot highlight is shown only in mode 13. Mode 14 instead opens the
			// upgrade/cancel list, with tierUpgradeCursor as its selected row.
			if (mode == 13 && shenqiActionCursor == i) {
				ErrorLogger.drawImage(g, slotHighlightImage, x + figureBoxWidth + 3, y + 16
						+ 110 + i * (rowHeight + 1), 0);
			}
			ErrorLogger
					.drawImage(g, rareFrames[i], x + figureBoxWidth + 23, y + 16
							+ 114 + i * (rowHeight + 1), 0);
		}
		for (int i = 0; i < statLabels.length; i++) {
			drawLabelButton(g, statLabels[i], x + figureBoxWidth + 4, y + 16 + 2
					+ i * (statRowHeight + 1), width - figureBoxWidth - 7, statRowHeight);
		}
		Dialog.applyClip(g);

		// shenqiStats has one entry per statLabels row (6). Row 0, the level, is drawn 13 px
		// further right and 1 px higher than the other stats.
		for (int i = 0; i < shenqiStats.length; i++) {
			if (i > 0) {
				drawNumber(g, yellowNumberImage, shenqiStats[i], x + width
                        - figureBoxWidth + 67, y + i * (statRowHeight + 1) + 16 + 7);
			} else {
				drawNumber(g, yellowNumberImage, shenqiStats[i], x + width
                        - figureBoxWidth + 80, y + i * (statRowHeight + 1) + 16 + 6);
			}
		}

		if (mode == 14) {
			drawUpgradeCancelButtons(g, x + 59, y + 105,
                    tierUpgradeCursor);
		}
		paintConfirmButtons(g, x, y);
		Dialog.applyClip(g);
		ErrorLogger.drawImage(g, titleImage, x + (width - titleImage.getWidth())
				/ 2, y - 8, 0);
		titleAnimation.draw(g, 14, x + width / 2, y + 5, false);
	}

	/**
	 * Mode 15 page built from the strings loadSkillDetail prepared. It shows a title with the name
	 * and tier label, four shenqi rows, four sword-spirit rows, then a caption and learnedText.
	 * loadSkillDetail must have run for this unit first.
	 */
	public void drawShenqiSkills(Graphics g, int x, int y) {
		EnemyUnit unit = (EnemyUnit) GameCanvas.effects
				.elementAt(shenqiCursor);
		Dialog.applyClip(g);
		g.setColor(panelColors[0]);
		g.fillRect(x, y, width, height);
		drawPanelFrame(g, x + 1, y + 16, width - 2, 191);
		int w = 170;
		// The four bars are stacked with a 1 px gap between them. With the default sectionHeights they
		// start at offsets 2, 21, 83 and 145 below y + 16, and the last one ends at 178.
		drawTwoToneRect(g, x + 3, y + 16 + 2, w,
                sectionHeights[0], panelColors);
		drawTwoToneRect(g, x + 3, y + 16 + 3 + sectionHeights[0], w,
				sectionHeights[1], panelColors);
		drawTwoToneRect(g, x + 3, y + 16 + 4 + sectionHeights[0] + sectionHeights[1], w,
				sectionHeights[2], panelColors);
		drawTwoToneRect(g, x + 3, y + 16 + 5 + sectionHeights[0] + sectionHeights[1]
				+ sectionHeights[2], w, sectionHeights[3], panelColors);
		// Tier is used as a 1-based index into tierLabels, so it must be 1 to 3. The same applies
		// to the upgrade cost lookup in drawTierCost.
		int nameWidth = Dialog.bigFont.stringWidth(unit.spirit.name + tierLabels[unit.tier - 1]);
		Dialog.bigFont.drawString(g, unit.spirit.name + tierLabels[unit.tier - 1], x + (width - nameWidth) / 2,
                y + 16 + 3, 16777215, -1, (byte) 0);

		for (int i = 0; i < divineSkillLabels.length; i++) {
			// Rows step by one font height. Each value starts right after the measured width of
			// its own label.
			Dialog.bigFont.drawString(g, divineSkillLabels[i], x + 5, y + 16 + 3 + sectionHeights[0] + i
					* Dialog.bigFont.getHeight(), 16777215, -1, (byte) 0);
			Dialog.bigFont.drawString(g, swordSkillLabels[i], x + 5, y + 16 + 4 + sectionHeights[0]
					+ sectionHeights[1] + i * Dialog.bigFont.getHeight(), 16777215, -1,
                    (byte) 0);
			int divineLabelW = Dialog.bigFont.stringWidth(divineSkillLabels[i]);
			int swordLabelW = Dialog.bigFont.stringWidth(swordSkillLabels[i]);
			Dialog.bigFont.drawString(g, shenqiSkillValues[i], x + 5 + divineLabelW, y + 16 + 3
					+ sectionHeights[0] + i * Dialog.bigFont.getHeight(), 16777215, -1,
                    (byte) 0);
			Dialog.bigFont.drawString(g, spiritSkillValues[i], x + 5 + swordLabelW, y + 16
					+ 4 + sectionHeights[0] + sectionHeights[1] + i * Dialog.bigFont.getHeight(),
                    16777215, -1, (byte) 0);
		}
		Dialog.bigFont.drawString(g, "怒气技能", x + 5, y + 16 + 5 + sectionHeights[0] + sectionHeights[1] + sectionHeights[2],
                16777215, -1, (byte) 0);
		Dialog.bigFont.drawString(g, learnedText, x + 5, y + 16 + 5 + sectionHeights[0] + sectionHeights[1] + sectionHeights[2] + Dialog.bigFont.getHeight(),
				16777215, -1, (byte) 0);
		paintUpgradeButtons(g, x, y);
		Dialog.applyClip(g);
		ErrorLogger.drawImage(g, titleImage, x + (width - titleImage.getWidth()) / 2,
				y - 8, 0);
		titleAnimation.draw(g, 14, x + width / 2, y + 5, false);
	}

	/**
	 * Mode 16 overlay drawn 60 pixels below the panel top. It is a box one third of the panel tall
	 * (208 / 3 = 69) showing the cost for the unit's current tier and the gold held.
	 */
	public void drawTierCost(Graphics g, int x, int y) {
		EnemyUnit unit = (EnemyUnit) GameCanvas.effects
				.elementAt(shenqiCursor);
		Dialog.applyClip(g);
		drawTwoToneRect(g, x, y, width, height / 3, panelColors);
		// tier must be 1 or 2 here. updateShenqiActions only enters modes 14 and 16 for tiers
		// below 3.
		short cost = upgradeCosts[unit.tier - 1];
		Dialog.bigFont.drawString(g, new StringBuffer().append("需要金钱:").append(cost).toString(), x
				+ (width - Dialog.bigFont.stringWidth(new StringBuffer().append("需要金钱:").append(cost).toString())) / 2,
				y + 10, 16777019, 6455, (byte) 1);
		Dialog.bigFont.drawString(g, new StringBuffer().append("持有金钱:").append(GameCanvas.camp.gold).toString(), x
				+ (width - Dialog.bigFont.stringWidth(new StringBuffer().append("需要金钱:").append(GameCanvas.camp.gold).toString()))
				/ 2, y + 35, 16777019, 6455, (byte) 1);
		// The y offset puts the buttons in the bottom 13 pixels of the overlay box rather than at
		// the panel bottom.
		paintUpgradeButtons(g, x, y - height + height / 3);
	}

    public void drawBagPage(Graphics g, int x, int y) {
        Dialog.applyClip(g);
        g.setColor(panelColors[0]);
        g.fillRect(x, y, width, height);
        // The upper frame is 73 tall and holds one column per party member. The lower frame holds
        // the tabs and the item grid. There are three columns, so the heroes plus any active unit
        // have to fit in three.
        int topFrameHeight = 73;
        drawPanelFrame(g, x + 1, y + 16, width - 2, topFrameHeight);
        drawPanelFrame(g, x + 1, y + 16 + topFrameHeight, width - 2, height - topFrameHeight - 16);
        drawInsetFrame(g, x + 3, (y + 16 + topFrameHeight) + 3, width - 6, 113);
        int partyBoxHeight = 66;
        drawInsetFrame(g, x + 3, y + 16 + 3, width - 6, partyBoxHeight);
        // Three columns that overlap by one pixel, since each step is columnWidth - 1. With width 176,
        // columnWidth is 57 and the columns start 56 pixels apart.
        int columnWidth = (width - 5) / 3;
        int headCellHeight = 31;
        int barCellHeight = 34;
        for (int col = 0; col < 3; col++) {
            drawTwoToneRect(g, x + 4 + col * (columnWidth - 1), y + 16 + 4, columnWidth, headCellHeight, cellColors);
            drawTwoToneRect(g, x + 4 + col * (columnWidth - 1), (y + 16 + 3) + headCellHeight, columnWidth, barCellHeight, cellColors);
            g.setColor(0x2C57);
            g.fillRect(x + 5 + col * (columnWidth - 1), (y + 16 + 4) + headCellHeight, columnWidth - 2, barCellHeight - 2);
        }
        int barBackWidth = 47;
        int hpBarWidth = 45;
        int mpBarWidth = 45;
        int rageBarWidth = 45;
        // one column per party member: portrait, three bars and their "current/max" numbers
        for (int i = 0; i < GameCanvas.heroes.size(); i++) {
            Dialog.applyClip(g);
            ErrorLogger.drawImage(g, icons[i], x + 11 + i * (columnWidth - 1), y + 16 + 8, 0);
            Hero hero = (Hero) GameCanvas.heroes.elementAt(i);
            Dialog.applyClip(g);
            g.setColor(0x6131F);
            for (int j = 0; j < 3; j++) {
                g.fillRect(x + 10 + i * (columnWidth - 1), (y + 16 + 40) + j * 8, barBackWidth, 5);
            }
            // All three bars are 45 pixels long. Rage uses the mp width, and rageMax must not be
            // zero.
            drawRedBar(g, x + 11 + i * (columnWidth - 1), (y + 16 + 41), hero.curHp * hpBarWidth / hero.maxHp);
            drawBlueBar(g, x + 11 + i * (columnWidth - 1), (y + 16 + 41) + 8, hero.curMp * mpBarWidth / hero.maxMp);
            drawGoldBar(g, x + 11 + i * (columnWidth - 1), (y + 16 + 41) + 16, hero.rage * mpBarWidth / hero.rageMax);
            int hpTextWidth = new StringBuffer().append("").append(hero.curHp).toString().length() * 5;
            drawNumber(g, digitImages, hero.curHp, (x + 9) + hpBarWidth / 2 - hpTextWidth - 1 + i * (columnWidth - 1), (y + 16 + 41) - 5);
            ErrorLogger.drawImage(g, separatorImage, ((x + 9) + hpBarWidth / 2 + i * (columnWidth - 1)) - 1, (y + 16 + 41) - 5, 0);
            drawNumber(g, digitImages, hero.maxHp, (((x + 9) + hpBarWidth / 2) + separatorImage.getWidth()) - 2 + i * (columnWidth - 1), (y + 16 + 41) - 5);
            int mpTextWidth = new StringBuffer().append("").append(hero.curMp).toString().length() * 5;
            drawNumber(g, digitImages, hero.curMp, (x + 9) + mpBarWidth / 2 - mpTextWidth - 1 + i * (columnWidth - 1), ((y + 16 + 41) + 8) - 5);
            ErrorLogger.drawImage(g, separatorImage, ((x + 9) + mpBarWidth / 2 + i * (columnWidth - 1)) - 1, ((y + 16 + 41) + 8) - 5, 0);
            drawNumber(g, digitImages, hero.maxMp, (((x + 9) + mpBarWidth / 2) + separatorImage.getWidth()) - 2 + i * (columnWidth - 1), ((y + 16 + 41) + 8) - 5);
            int rageTextWidth = new StringBuffer().append("").append(hero.rage).toString().length() * 5;
            drawNumber(g, digitImages, hero.rage, (x + 9) + rageBarWidth / 2 - rageTextWidth - 1 + i * (columnWidth - 1), ((y + 16 + 41) + 16) - 5);
            ErrorLogger.drawImage(g, separatorImage, ((x + 9) + rageBarWidth / 2 + i * (columnWidth - 1)) - 1, ((y + 16 + 41) + 16) - 5, 0);
            drawNumber(g, digitImages, hero.rageMax, (((x + 9) + rageBarWidth / 2) + separatorImage.getWidth()) - 2 + i * (columnWidth - 1), ((y + 16 + 41) + 16) - 5);
        }
        // The active unit takes the column after the last hero. Its middle bar is left empty
        // and reads 0/0, and its mp fills the third bar.
        if (Hero.hasSelected()) {
            Dialog.applyClip(g);
            EnemyUnit activeUnit = Hero.selected;
            ErrorLogger.drawImage(g, activeUnitHeadImage, x + 11 + GameCanvas.heroes.size() * (columnWidth - 1), y + 16 + 8, 0);
            Dialog.applyClip(g);
            g.setColor(0x6131F);
            for (int k = 0; k < 3; k++) {
                g.fillRect(x + 10 + GameCanvas.heroes.size() * (columnWidth - 1), (y + 16 + 40) + k * 8, barBackWidth, 5);
            }
            drawRedBar(g, x + 11 + GameCanvas.heroes.size() * (columnWidth - 1), (y + 16 + 41), activeUnit.hp * hpBarWidth / activeUnit.maxHp);
            drawBlueBar(g, x + 11 + GameCanvas.heroes.size() * (columnWidth - 1), (y + 16 + 41) + 8, 0);
            drawGoldBar(g, x + 11 + GameCanvas.heroes.size() * (columnWidth - 1), (y + 16 + 41) + 16, activeUnit.mana * mpBarWidth / activeUnit.maxMana);
            int activeHpWidth = new StringBuffer().append("").append(activeUnit.hp).toString().length() * 5;
            drawNumber(g, digitImages, activeUnit.hp, (x + 9) + hpBarWidth / 2 - activeHpWidth - 1 + GameCanvas.heroes.size() * (columnWidth - 1), (y + 16 + 41) - 5);
            ErrorLogger.drawImage(g, separatorImage, ((x + 9) + hpBarWidth / 2 + GameCanvas.heroes.size() * (columnWidth - 1)) - 1, (y + 16 + 41) - 5, 0);
            drawNumber(g, digitImages, activeUnit.maxHp, (((x + 9) + hpBarWidth / 2) + separatorImage.getWidth()) - 2 + GameCanvas.heroes.size() * (columnWidth - 1), (y + 16 + 41) - 5);
            int activeMpWidth = "0".length() * 5;
            drawNumber(g, digitImages, 0, (x + 9) + mpBarWidth / 2 - activeMpWidth - 1 + GameCanvas.heroes.size() * (columnWidth - 1), ((y + 16 + 41) + 8) - 5);
            ErrorLogger.drawImage(g, separatorImage, ((x + 9) + mpBarWidth / 2 + GameCanvas.heroes.size() * (columnWidth - 1)) - 1, ((y + 16 + 41) + 8) - 5, 0);
            drawNumber(g, digitImages, 0, (((x + 9) + mpBarWidth / 2) + separatorImage.getWidth()) - 2 + GameCanvas.heroes.size() * (columnWidth - 1), ((y + 16 + 41) + 8) - 5);
            int activeManaWidth = new StringBuffer().append("").append(activeUnit.mana).toString().length() * 5;
            drawNumber(g, digitImages, activeUnit.mana, (x + 9) + rageBarWidth / 2 - activeManaWidth - 1 + GameCanvas.heroes.size() * (columnWidth - 1), ((y + 16 + 41) + 16) - 5);
            ErrorLogger.drawImage(g, separatorImage, ((x + 9) + rageBarWidth / 2 + GameCanvas.heroes.size() * (columnWidth - 1)) - 1, ((y + 16 + 41) + 16) - 5, 0);
            drawNumber(g, digitImages, activeUnit.maxMana, (((x + 9) + rageBarWidth / 2) + separatorImage.getWidth()) - 2 + GameCanvas.heroes.size() * (columnWidth - 1), ((y + 16 + 41) + 16) - 5);
        }
        int tabBoxHeight = 92;
        // Tabs are placed 43 pixels apart, the same as drawTextButton's width, so they touch.
        for (int tab = 0; tab < bagTabNames.length; tab++) {
            drawTextButton(g, bagTabNames[tab], x + 7 + tab * 43, y + 16 + 12 + partyBoxHeight, tabColors);
        }
        Dialog.applyClip(g);
        drawTwoToneRect(g, x + 7, y + 16 + 28 + partyBoxHeight, width - 14, tabBoxHeight, panelColors);
        for (int t = 0; t < bagTabNames.length; t++) {
            if (categoryCursor == t) {
                drawTextButton(g, bagTabNames[t], x + 7 + t * 43, y + 16 + 12 + partyBoxHeight, selectedTabColors);
            }
            if (mode == 4 && categoryCursor == t) {
                Dialog.applyClip(g);
                ErrorLogger.drawImage(g, cursorImage, x + 43 + t * 43, y + 16 + 22 + partyBoxHeight, 0);
            }
        }
        Dialog.applyClip(g);
        int cellPitch = 26;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 5; column++) {
                ErrorLogger.drawImage(g, cellImage, x + 12 + column * cellPitch, (y + 16 + 100) + row * cellPitch, 0);
            }
        }
        Vector stacks = GameCanvas.camp.consumableLists[categoryCursor];
        int gridPitch = cellImage.getWidth() + 2;
        // only three rows are visible; past the second row the grid scrolls with the cursor
        for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
            GearEntry gear = (GearEntry) stacks.elementAt(stackIndex);
            int stackCol = stackIndex % 5;
            int stackRow = stackIndex / 5;
            int count = gear.count;
            int countWidth = new StringBuffer().append("").append(gear.count).toString().length() * 6 - (new StringBuffer().append("").append(gear.count).toString().length() - 1);
            // Past row 2 the visible rows are row - 2 to row, moved up by (row - 2) pitches. Row 4
            // shows rows 2 to 4.
            if (bagCursor.row > 2) {
                if (stackRow >= bagCursor.row - 2 && stackRow <= bagCursor.row) {
                    drawItemIcon(g, x + 13 + stackCol * gridPitch, (y - (bagCursor.row - 2) * gridPitch) + 117 + stackRow * gridPitch, gear.item.iconIndex, gear.item.quality);
                    drawNumber(g, digitImages, count, ((x + 13 + stackCol * gridPitch) + 22) - countWidth, ((y - (bagCursor.row - 2) * gridPitch) + 117 + stackRow * gridPitch) + 15);
                }
            } else if (stackRow < 3) {
                drawItemIcon(g, x + 13 + stackCol * gridPitch, y + 117 + stackRow * gridPitch, gear.item.iconIndex, gear.item.quality);
                drawNumber(g, digitImages, count, ((x + 13 + stackCol * gridPitch) + 22) - countWidth, ((y + 117 + stackRow * gridPitch) + 15));
            }
        }
        int trackHeight = 75;
        // Thumb steps equal the rows beyond the first, with a minimum of 1. Eleven stacks give 2.
        int scrollSteps = (stacks.size() - 1) / 5;
        if (scrollSteps == 0) {
            scrollSteps = 1;
        }
        drawScrollThumb(g, (x + 20) + 5 * gridPitch, y + 117, trackHeight, scrollSteps, bagCursor.getRow());
        Dialog.applyClip(g);
        // In mode 21 the use and cancel buttons are shown. In mode 22 the hero column at
        // itemTargetCursor is framed.
        if (mode == 21) {
            drawUseCancelButtons(g, x + 59, y + 105, itemActionCursor);
        } else if (mode == 22) {
            drawFocusFrame(g, x + 6 + itemTargetCursor * (columnWidth - 1), y + 16 + 5, 55, 60);
        }
        Dialog.applyClip(g);
        if (mode == 20) {
            if (bagCursor.row > 2) {
                ErrorLogger.drawImage(g, cursorImage, x + 28 + bagCursor.column * gridPitch, y + 132 + 2 * gridPitch, 0);
                if (GameCanvas.gameState == 8) {
                    // In game state 8 the track is raised by previewHeight relative to the cursor row.
                    drawPreviewBox(g, x + 12, ((y + 97) + 2 * gridPitch) - previewHeight - 2);
                }
            } else {
                ErrorLogger.drawImage(g, cursorImage, x + 28 + bagCursor.column * gridPitch, y + 132 + bagCursor.row * gridPitch, 0);
                if (GameCanvas.gameState == 8) {
                    drawPreviewBox(g, x + 12, ((y + 97) + bagCursor.row * gridPitch) - previewHeight - 2);
                }
            }
        }
        Dialog.applyClip(g);
        ErrorLogger.drawImage(g, goldImage, x + 60, (y + height) - 16, 0);
        drawNumber(g, digitImages, GameCanvas.camp.gold, (x + 65) + goldImage.getWidth(), (y + height) - 15);
        paintConfirmButtons(g, x, y);
        Dialog.applyClip(g);
        ErrorLogger.drawImage(g, titleImage, x + (width - titleImage.getWidth()) / 2, y - 8, 0);
        titleAnimation.draw(g, 15, x + width / 2, y + 5, false);
    }

    /**
     * Mode 27 page. It shows three label and value lines from levelInfoLabels and infoLines, then
     * a box with three row backgrounds under xiuweiMenu. A caption image takes the place of the
     * title animation.
     */
    public void drawXiuweiPage(Graphics g, int x, int y) {
        Dialog.applyClip(g);
        g.setColor(panelColors[0]);
        g.fillRect(x, y, width, height);
        int topFrameHeight = 70;
        drawPanelFrame(g, x + 1, y + 16, width - 2, topFrameHeight);
        drawPanelFrame(g, x + 1, y + 16 + topFrameHeight, width - 2, height - topFrameHeight - 16);
        // Line pitch is font height plus 4.
        int rowPitch = Dialog.bigFont.getHeight() + 4;
        for (int i = 0; i < levelInfoLabels.length; i++) {
            int labelWidth = Dialog.bigFont.stringWidth(levelInfoLabels[i]);
            Dialog.bigFont.drawString(g, levelInfoLabels[i], x + 16, (y + 16) + i * rowPitch + 7, 0xFFFFFF, 0, (byte) 1);
            Dialog.bigFont.drawString(g, infoLines[i], (x + 20) + labelWidth, (y + 16) + i * rowPitch + 7, 0xFFF600, 0x2C57, (byte) 1);
        }
        g.setColor(0x2C57);
        int boxHeight = 85;
        drawInsetFrame(g, x + 13, y + 16 + 77, width - 26, boxHeight);
        drawTwoToneRect(g, x + 15, y + 16 + 79, width - 30, boxHeight - 5, panelColors);
        for (int row = 0; row < 3; row++) {
            drawTwoToneRect(g, x + 15 + (width - 114) / 2, y + 16 + 84 + row * 25, 87, 17, cellColors);
        }
        // xiuweiMenu may be null. In that case only the empty button boxes are drawn.
        if (xiuweiMenu != null) {
            int[] normalColors = {0xFEFF4C, 0, 1};
            int[] selectedColors = {0xFF0000, 0, 1};
            xiuweiMenu.draw(g, x + 17 + (width - 72) / 2, y + 16 + 85, normalColors, selectedColors, (byte) 1);
        }
        paintConfirmButtons(g, x, y);
        Dialog.applyClip(g);
        ErrorLogger.drawImage(g, titleImage, x + (width - titleImage.getWidth()) / 2, y - 8, 0);
        ErrorLogger.drawImage(g, xiuweiCaptionImage, x + (width - xiuweiCaptionImage.getWidth()) / 2, (y - 5) + 2, 0);
    }

    /**
     * Modes 28 and 29 show the previewPanel text from showTextTip inside a plain frame, with the
     * same caption image as drawXiuweiPage.
     */
    public void drawXiuweiTip(Graphics g, int x, int y) {
        Dialog.applyClip(g);
        g.setColor(panelColors[0]);
        g.fillRect(x, y, width, height);
        drawPanelFrame(g, x + 1, y + 16, width - 2, height - 16);
        drawTwoToneRect(g, x + 3, y + 16 + 2, width - 6, (height - 16) - 6, panelColors);
        previewPanel.draw(g, x + 5, y + 16 + 3);
        paintConfirmButtons(g, x, y);
        Dialog.applyClip(g);
        ErrorLogger.drawImage(g, titleImage, x + (width - titleImage.getWidth()) / 2, y - 8, 0);
        ErrorLogger.drawImage(g, xiuweiCaptionImage, x + (width - xiuweiCaptionImage.getWidth()) / 2, (y - 5) + 2, 0);
    }

    /**
     * The frame splits at 116. Gold sits at the top right, the buy and sell labels at the top
     * left, and a 3 by 6 grid of empty cells follows on a 26-pixel pitch for drawItemGrid to fill.
     */
    public void drawShop(Graphics g, int x, int y) {
        Dialog.applyClip(g);
        g.setColor(panelColors[0]);
        g.fillRect(x, y, width, height);
        int topHeight = 116;
        drawPanelFrame(g, x + 1, y + 16, width - 2, topHeight);
        drawPanelFrame(g, x + 1, y + 16 + topHeight, width - 2, height - topHeight - 16);
        ErrorLogger.drawImage(g, goldImage, x + 90, y + 16 + 12, 0);
        drawNumber(g, digitImages, GameCanvas.camp.gold, (x + 95) + goldImage.getWidth(), y + 16 + 14);
        Dialog.applyClip(g);
        for (int i = 0; i < TRADE_LABELS.length; i++) {
            Dialog.bigFont.drawString(g, TRADE_LABELS[i], x + 20 + i * (10 + Dialog.bigFont.stringWidth(TRADE_LABELS[i])), y + 16 + 8, 0xFFFFFF, 0, (byte) 1);
        }
        if (mode == 35) {
            // The cursor sits 10 pixels right of the start of the label at tradeTab, using the same
            // spacing rule as the labels.
            ErrorLogger.drawImage(g, cursorImage, (x + 30) + tradeTab * (10 + Dialog.bigFont.stringWidth(TRADE_LABELS[tradeTab])), y + 16 + 18, 0);
        }
        int cellPitch = 26;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 6; column++) {
                ErrorLogger.drawImage(g, cellImage, x + 6 + column * cellPitch, (y + 16 + 28) + 2 + row * cellPitch, 0);
            }
        }
    }

    /**
     * Draws the candidates into the grid drawShop prepared, and in the list modes also the tip
     * below and the focus frame.
     */
    public void drawItemGrid(Graphics g, int x, int y) {
        int topHeight = 116;
        // Mode 35 is the buy or sell choice, so no entry tip is shown there.
        if (mode != 35) {
            if (previewPanel != null) {
                previewPanel.draw(g, x + 3, y + 16 + topHeight + 2);
            }
        }
        int cellPitch = 26;
        // the list mixes plain items and gear; amounts are shown only in the selling views
        for (int i = 0; i < candidates.size(); i++) {
            Object obj = candidates.elementAt(i);
            // Six columns here, against five in the bag grid of drawBagPage.
            int column = i % 6;
            int row = i / 6;
            if (obj instanceof ItemEntry2) {
                ItemEntry2 item = (ItemEntry2) obj;
                byte equipQuality = item.equip.quality;
                byte equipIcon = item.equip.iconId;
                int equipCount = item.count;
                int equipCountWidth = new StringBuffer().append("").append(item.count).toString().length() * 6 - (new StringBuffer().append("").append(item.count).toString().length() - 1);
                if (listCursor.row > 2) {
                    if (row >= listCursor.row - 2 && row <= listCursor.row) {
                        drawEquipIcon(g, x + 7 + column * cellPitch, (y + 16 + 28) + 3 - (listCursor.row - 2) * cellPitch + row * cellPitch, equipIcon, equipQuality);
                        // Stack counts appear in the sell modes and whenever tradeTab is 1. The
                        // buy list is made of count-1 templates, so its counts are hidden.
                        if (mode == 37 || mode == 39 || tradeTab == 1) {
                            drawNumber(g, digitImages, equipCount, ((x + 7 + column * cellPitch) + 22) - equipCountWidth, ((y + 16 + 28) + 3 - (listCursor.row - 2) * cellPitch + row * cellPitch) + 15);
                        }
                    }
                } else if (row < 3) {
                    drawEquipIcon(g, x + 7 + column * cellPitch, (y + 16 + 28) + 3 + row * cellPitch, equipIcon, equipQuality);
                    if (mode == 37 || mode == 39 || tradeTab == 1) {
                        drawNumber(g, digitImages, equipCount, ((x + 7 + column * cellPitch) + 22) - equipCountWidth, (((y + 16 + 28) + 3 + row * cellPitch) + 15));
                    }
                }
            } else if (obj instanceof GearEntry) {
                GearEntry gear = (GearEntry) obj;
                byte itemQuality = gear.item.quality;
                byte itemIcon = gear.item.iconIndex;
                int itemCount = gear.count;
                int itemCountWidth = new StringBuffer().append("").append(gear.count).toString().length() * 6 - (new StringBuffer().append("").append(gear.count).toString().length() - 1);
                if (listCursor.row > 2) {
                    if (row >= listCursor.row - 2 && row <= listCursor.row) {
                        drawItemIcon(g, x + 7 + column * cellPitch, (y + 16 + 28) + 3 - (listCursor.row - 2) * cellPitch + row * cellPitch, itemIcon, itemQuality);
                        if (mode == 37 || mode == 39 || tradeTab == 1) {
                            drawNumber(g, digitImages, itemCount, ((x + 7 + column * cellPitch) + 22) - itemCountWidth, ((y + 16 + 28) + 3 - (listCursor.row - 2) * cellPitch + row * cellPitch) + 15);
                        }
                    }
                } else if (row < 3) {
                    drawItemIcon(g, x + 7 + column * cellPitch, (y + 16 + 28) + 3 + row * cellPitch, itemIcon, itemQuality);
                    if (mode == 37 || mode == 39 || tradeTab == 1) {
                        drawNumber(g, digitImages, itemCount, ((x + 7 + column * cellPitch) + 22) - itemCountWidth, (((y + 16 + 28) + 3 + row * cellPitch) + 15));
                    }
                }
            }
        }
        if (mode != 35) {
            Dialog.applyClip(g);
            // Once the list has scrolled, the frame stays on the third visible row, matching the
            // icon offset above.
            if (listCursor.row > 2) {
                drawFocusFrame(g, (x + 4) + listCursor.column * cellPitch, (y + 44) + 2 * cellPitch, 28, 28);
            } else {
                drawFocusFrame(g, (x + 4) + listCursor.column * cellPitch, (y + 44) + listCursor.row * cellPitch, 28, 28);
            }
        }
    }

    public void drawQuantityLine(Graphics g, int x, int y) {
        Dialog.applyClip(g);
        drawPanelFrame(g, x, y + 16 + 70, width, 25);
        Dialog.applyClip(g);
        String digits = null;
        // Values 0 to 9 get one leading zero, so the second factor has two digits for the
        // quantityDigit steps. For example, unitPrice 7 and quantity 5 give "7 * 05 = 35".
        if (quantity < 10) {
            digits = new StringBuffer().append("0").append(quantity).toString();
        } else {
            digits = new StringBuffer().append("").append(quantity).toString();
        }
        String text = new StringBuffer().append(unitPrice).append(" * ").append(digits).append(" = ").append(unitPrice * quantity).toString();
        Dialog.bigFont.drawString(g, text, x + (width - Dialog.bigFont.stringWidth(text)) / 2, y + 16 + 72 + 2, 0xFFFFFF, 0, (byte) 1);
        // arrows above and below the digit being edited
        int arrowX = (x + (width - Dialog.bigFont.stringWidth(text)) / 2 + Dialog.bigFont.stringWidth(new StringBuffer().append(unitPrice).append(" * ").toString()) - 1) + quantityDigit * 6;
        ErrorLogger.drawImage(g, quantityArrowImage, arrowX, y + 16 + 88, 0);
        ErrorLogger.drawImage(g, quantityArrowImage, arrowX, y + 16 + 68, 3);
    }

    /**
     * Mode 5 and 23 page. Six row backgrounds 18 pixels apart sit under the task menu, and each
     * visible row gets a 12 by 12 mark frame chosen by the task's isMaster flag.
     */
    public void paintTaskPage(final Graphics graphics, final int x, final int y) {
        Dialog.applyClip(graphics);
        graphics.setColor(panelColors[0]);
        graphics.fillRect(x, y, width, height);
        int headerHeight = 16;
        final int topHeight = 116;
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight, width - 2, topHeight);
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight + topHeight, width - 2, height - topHeight - headerHeight);
        if (this.mode == 23 && this.previewPanel != null) {
            this.previewPanel.draw(graphics, x + 15, y + headerHeight + topHeight + 2);
        }
        Dialog.applyClip(graphics);
        // Six backgrounds are drawn whatever the task count. buildTaskMenu also caps its visible
        // rows at 6.
        int rows = 6;
        final int rowWidth = 150;
        final int rowHeight = 17;
        for (int i = 0; i < rows; ++i) {
            final int rowInset = 4;
            drawListRow(graphics, x + 6, y + headerHeight + rowInset + i * (rowHeight + 1), rowWidth, rowHeight);
        }
        if (this.taskMenu != null) {
            for (int j = 0; j < this.taskMenu.getVisibleCount(); ++j) {
                // Entries come from GameCanvas.npcList at the menu's scroll offset, so that vector
                // must hold an ItemEntry for every visible menu row, in menu order. Any other
                // element type throws ClassCastException.
                final ItemEntry taskEntry = (ItemEntry)GameCanvas.npcList.elementAt(j + this.taskMenu.getFirstVisible());
                Dialog.applyClip(graphics);
                if (taskEntry.task.isMaster) {
                    ErrorLogger.drawFrame(graphics, this.checkIconImage, 0, 12, 12, 0, x + 8, y + headerHeight + 7 + j * 18);
                }
                else {
                    ErrorLogger.drawFrame(graphics, this.checkIconImage, 1, 12, 12, 0, x + 8, y + headerHeight + 7 + j * 18);
                }
            }
            final int[] normalColors = {16711500, 0, 1};
            final int[] selectedColors = {16711500, 0, 1};
            if (this.mode == 23) {
                selectedColors[0] = 16711680;
            }
            this.taskMenu.draw(graphics, x + 26, y + headerHeight + 5, normalColors, selectedColors, (byte)1);
            final int trackHeight = 107;
            int steps;
            if ((steps = this.taskMenu.getItemCount() - 1) == 0) {
                steps = 1;
            }
            this.drawScrollThumb(graphics, x + 162, y + headerHeight + 4, trackHeight, steps, this.taskMenu.getSelectedIndex());
        }
        ErrorLogger.drawImage(graphics, this.titleImage, x + (width - this.titleImage.getWidth()) / 2, y - 8, 0);
        this.titleAnimation.draw(graphics, 16, x + width / 2, y + 5, false);
        this.paintConfirmButtons(graphics, x, y);
    }

    /**
     * Five 95 by 15 buttons, 23 pixels apart, with arrows that bob beside the row at
     * systemMenuCursor.
     */
    public void paintSystemMenu(final Graphics graphics, final int x, final int y) {
        Dialog.applyClip(graphics);
        graphics.setColor(panelColors[0]);
        graphics.fillRect(x, y, width, height);
        final int headerHeight = 16;
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight, width - 2, 191);
        CharacterPanel.drawInsetFrame(graphics, x + 3, y + headerHeight + 2, width - 6, 186);
        final int spacing = 8;
        final int buttonWidth = 95;
        final int buttonHeight = 15;
        for (int i = 0; i < CharacterPanel.systemMenuLabels.length; ++i) {
            Dialog.applyClip(graphics);
            final int buttonX = x + (width - buttonWidth) / 2;
            // The block is centred below the 16-pixel header: (208 - 16 - 5 * 23) / 2 = 38 pixels
            // down.
            final int listTop = y + headerHeight + (height - headerHeight - (buttonHeight + spacing) * CharacterPanel.systemMenuLabels.length) / 2;
            this.drawTwoToneRect(graphics, buttonX, listTop + i * (buttonHeight + spacing), buttonWidth, buttonHeight, CharacterPanel.panelColors);
            final int freeSpace = buttonWidth - Dialog.bigFont.stringWidth(CharacterPanel.systemMenuLabels[i]);
            Dialog.bigFont.drawString(graphics, CharacterPanel.systemMenuLabels[i], buttonX + freeSpace / 2, listTop + i * (buttonHeight + spacing), 16777019, 6198, (byte)1);
            if (this.systemMenuCursor == i) {
                final int arrowGap = 4;
                // arrows on both sides of the selected entry, bobbing with the frame counter
                ErrorLogger.drawImage(graphics, this.arrowImage, buttonX + freeSpace / 2 - this.arrowImage.getWidth() - arrowGap + CharacterPanel.BOB_OFFSETS[ErrorLogger.frameCounter % CharacterPanel.BOB_OFFSETS.length], listTop + i * (buttonHeight + spacing) + 2, 0);
                ErrorLogger.drawRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, buttonX + freeSpace / 2 + Dialog.bigFont.stringWidth(CharacterPanel.systemMenuLabels[i]) + arrowGap - CharacterPanel.BOB_OFFSETS[ErrorLogger.frameCounter % CharacterPanel.BOB_OFFSETS.length], listTop + i * (buttonHeight + spacing) + 2);
            }
        }
        Dialog.applyClip(graphics);
        ErrorLogger.drawImage(graphics, this.titleImage, x + (width - this.titleImage.getWidth()) / 2, y - 8, 0);
        this.titleAnimation.draw(graphics, 17, x + width / 2, y + 5, false);
    }

    /**
     * The frame is 40 pixels wider and 20 taller than slotMenu and is centred on a 240 by 320
     * screen, so the menu sits inside it with margins of 20 and 10.
     */
    public void paintSaveSlots(final Graphics graphics) {
        if (GameCanvas.instance.slotMenu != null) {
            Dialog.applyClip(graphics);
            final int popupWidth = GameCanvas.instance.slotMenu.getWidth();
            final int popupHeight = GameCanvas.instance.slotMenu.getHeight();
            final int frameX = (240 - popupWidth >> 1) - 20;
            final int frameY = (320 - popupHeight >> 1) - 10;
            GameCanvas.drawFramedPanel(graphics, frameX, frameY, popupWidth + 40, popupHeight + 20, false);
            Dialog.applyClip(graphics);
            GameCanvas.instance.drawCommandMenu(graphics, GameCanvas.instance.slotMenu, frameX + 20, frameY + 10, (byte)0);
        }
    }

    /**
     * Help page for mode 33. It shows the textPage that updateSystemMenu built and a single return
     * button in the right corner.
     */
    public void paintHelp(final Graphics graphics, final int x, final int y) {
        Dialog.applyClip(graphics);
        graphics.setColor(CharacterPanel.panelColors[0]);
        graphics.fillRect(x, y, CharacterPanel.width, CharacterPanel.height);
        final int headerHeight = 16;
        final int frameHeight = 191;
        final int insetHeight = 186;
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight, CharacterPanel.width - 2, frameHeight);
        CharacterPanel.drawInsetFrame(graphics, x + 3, y + headerHeight + 2, CharacterPanel.width - 6, insetHeight);
        if (GameCanvas.instance.textPage != null) {
            GameCanvas.instance.textPage.draw(graphics, x + 5, y + headerHeight + 4);
        }
        Dialog.applyClip(graphics);
        this.drawTwoToneRect(graphics, x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        ErrorLogger.drawText(graphics, this.glyphImage, "\u8fd4\u56de",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 0, 0);
        Dialog.applyClip(graphics);
        ErrorLogger.drawImage(graphics, this.titleImage, x + (CharacterPanel.width - this.titleImage.getWidth()) / 2, y - 8, 0);
        this.titleAnimation.draw(graphics, 17, x + CharacterPanel.width / 2, y + 5, false);
    }

    /**
     * Mode 34 prompt. The centred question sits between the two corner buttons, and updateState
     * case 34 handles the answer.
     */
    public void paintReturnConfirm(final Graphics graphics, final int x, final int y) {
        Dialog.applyClip(graphics);
        graphics.setColor(CharacterPanel.panelColors[0]);
        graphics.fillRect(x, y, CharacterPanel.width, CharacterPanel.height);
        final int headerHeight = 16;
        final int frameHeight = 191;
        final int insetHeight = 186;
        CharacterPanel.drawPanelFrame(graphics, x + 1, y + headerHeight, CharacterPanel.width - 2, frameHeight);
        CharacterPanel.drawInsetFrame(graphics, x + 3, y + headerHeight + 2, CharacterPanel.width - 6, insetHeight);
        Dialog.bigFont.drawString(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", x + 3 + (CharacterPanel.width - Dialog.bigFont.stringWidth("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?")) / 2, y + (CharacterPanel.height - Dialog.bigFont.getHeight()) / 2, 16777019, 6455, (byte)1);
        this.paintConfirmButtons(graphics, x, y);
        Dialog.applyClip(graphics);
        ErrorLogger.drawImage(graphics, this.titleImage, x + (CharacterPanel.width - this.titleImage.getWidth()) / 2, y - 8, 0);
        this.titleAnimation.draw(graphics, 17, x + CharacterPanel.width / 2, y + 5, false);
    }

    /**
     * An outer fill h - 2 tall with an inner fill one pixel inside it, then two colored lines at h
     * - 2 and h - 1 that form the bottom edge.
     */
    public static void drawPanelFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(4838386);
        graphics.fillRect(x, y, w, h - 2);
        graphics.setColor(1746887);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 4);
        graphics.setColor(801128);
        graphics.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
        graphics.setColor(1265807);
        graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * Like drawPanelFrame but with one bottom line. The inner fill ends 2 pixels above the bottom.
     */
    public static void drawInsetFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(801128);
        graphics.fillRect(x, y, w, h - 1);
        graphics.setColor(1746887);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 3);
        graphics.setColor(1331343);
        graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * The label area is as wide as the text plus 5 pixels in color 0. The rest, inset by one
     * pixel, is filled with color 1 as the value area. Width is measured with Dialog.bigFont, but
     * the text is drawn from the glyph sheet.
     */
    public void drawLabelButton(final Graphics graphics, final String text, final int x, final int y, final int w, final int h) {
        Dialog.applyClip(graphics);
        graphics.setColor(CharacterPanel.panelColors[0]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(CharacterPanel.panelColors[1]);
        graphics.fillRect(x + Dialog.bigFont.stringWidth(text) + 5, y + 1, w - Dialog.bigFont.stringWidth(text) - 6, h - 2);
        ErrorLogger.drawText(graphics, this.glyphImage, text,
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + 1, y + 1, 0, 0);
    }

    /**
     * The left 15 pixels stay in color 0, and the rest of the row is filled with color 1, inset by
     * one pixel.
     */
    public static void drawListRow(final Graphics graphics, final int x, final int y, final int w, final int h) {
        final int labelWidth = 15;
        graphics.setColor(CharacterPanel.panelColors[0]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(CharacterPanel.panelColors[1]);
        graphics.fillRect(x + labelWidth, y + 1, w - labelWidth - 1, h - 2);
    }

    /**
     * colors[0] fills the whole area and colors[1] fills the area one pixel inside, giving a
     * one-pixel border. w and h must be at least 2 for the inner part to show.
     */
    public void drawTwoToneRect(final Graphics graphics, final int x, final int y, final int w, final int h, final int[] colors) {
        graphics.setColor(colors[0]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(colors[1]);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * A 43 by 17 button. The inner fill reaches the bottom row, so the outer color shows only on
     * the top and the sides.
     */
    public void drawTextButton(final Graphics graphics, final String text, final int x, final int y, final int[] colors) {
        Dialog.applyClip(graphics);
        final int buttonWidth = 43;
        final int buttonHeight = 17;
        graphics.setColor(colors[0]);
        graphics.fillRect(x, y, buttonWidth, buttonHeight);
        graphics.setColor(colors[1]);
        graphics.fillRect(x + 1, y + 1, buttonWidth - 2, buttonHeight - 1);
        final int textWidth = Dialog.bigFont.stringWidth(text);
        ErrorLogger.drawText(graphics, this.glyphImage, text,
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + 1 + (buttonWidth - textWidth) / 2, y + 2, 0, 0);
    }

    /**
     * Two nested one-pixel rectangles make a 2-pixel frame, with the cursor image 6 pixels in from
     * the bottom-right corner.
     */
    public void drawFocusFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(16745472);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        ErrorLogger.drawImage(graphics, this.cursorImage, x + w - 6, y + h - 6, 0);
    }

    /**
     * A dark track with a lighter inner strip between two end caps. The bottom cap is barImage
     * drawn with TRANS_MIRROR_ROT180.
     */
    public void drawScrollTrack(final Graphics graphics, final int x, final int y, final int trackHeight) {
        Dialog.applyClip(graphics);
        final int capWidth = this.barImage.getWidth();
        final int capHeight = this.barImage.getHeight();
        graphics.setColor(6455);
        graphics.fillRect(x, y, capWidth, trackHeight);
        graphics.setColor(866922);
        graphics.fillRect(x + 1, y + capHeight + 1, capWidth - 2, trackHeight - 2 - capHeight * 2);
        ErrorLogger.drawImage(graphics, this.barImage, x, y, 0);
        ErrorLogger.drawImage(graphics, this.barImage, x, y + trackHeight - capHeight, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180);
    }

    /** Draws the scroll track and a thumb placed at {@code position} out of {@code steps}. */
    private void drawScrollThumb(final Graphics graphics, final int x, final int y, final int trackHeight, final int steps, final int position) {
        this.drawScrollTrack(graphics, x, y, trackHeight);
        final int topMargin = 7;
        final int bottomMargin = 7;
        // The step is (trackHeight - 14) / steps with integer division, and the top is clamped to
        // y + trackHeight - 14. For a 42-pixel track with 2 steps, positions 0, 1 and 2 land at y
        // + 7, y + 21 and y + 28, the last one clamped from 35.
        int thumbY = y + topMargin + position * ((trackHeight - (topMargin + bottomMargin)) / steps);
        if (thumbY > y + trackHeight - (topMargin + bottomMargin)) {
            thumbY = y + trackHeight - (topMargin + bottomMargin);
        }
        Dialog.applyClip(graphics);
        this.drawTwoToneRect(graphics, x + 1, thumbY, 4, 6, CharacterPanel.SCROLL_THUMB_COLORS);
    }

    /**
     * The sheet holds 27 equal frames side by side. The clip is set to one frame so only that icon
     * shows, and it stays set when this returns. The outline color comes from FRAME_COLORS by
     * quality.
     */
    public void drawEquipIcon(final Graphics graphics, final int x, final int y, final int frame, final int colorIndex) {
        final int frameCount = 27;
        final int tabWidth = this.equipIconImage.getWidth() / frameCount;
        final int tabHeight = this.equipIconImage.getHeight();
        graphics.setClip(x, y, tabWidth, tabHeight);
        ErrorLogger.drawFrame(graphics, this.equipIconImage, frame, tabWidth, tabHeight, 0, x, y);
        graphics.setColor(CharacterPanel.FRAME_COLORS[colorIndex]);
        graphics.drawRoundRect(x, y, tabWidth - 1, tabHeight - 1, 2, 2);
    }

    public void drawItemIcon(final Graphics graphics, final int x, final int y, final int frame, final int colorIndex) {
        final int frameCount = 7;
        // Same layout as drawEquipIcon, but with a 7-frame strip.
        final int tabWidth = this.itemIconImage.getWidth() / frameCount;
        final int tabHeight = this.itemIconImage.getHeight();
        graphics.setClip(x, y, tabWidth, tabHeight);
        ErrorLogger.drawFrame(graphics, this.itemIconImage, frame, tabWidth, tabHeight, 0, x, y);
        graphics.setColor(CharacterPanel.FRAME_COLORS[colorIndex]);
        graphics.drawRoundRect(x, y, tabWidth - 1, tabHeight - 1, 2, 2);
    }

    public static void drawRedBar(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(16065356);
        // Three 1 px rows make the bar 3 px tall. The blue and gold versions differ only in
        // color.
        graphics.fillRect(x, y, length, 1);
        graphics.setColor(9634597);
        graphics.fillRect(x, y + 1, length, 1);
        graphics.setColor(6428952);
        graphics.fillRect(x, y + 2, length, 1);
    }

    public static void drawBlueBar(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(700153);
        graphics.fillRect(x, y, length, 1);
        graphics.setColor(99013);
        graphics.fillRect(x, y + 1, length, 1);
        graphics.setColor(85920);
        graphics.fillRect(x, y + 2, length, 1);
    }

    public static void drawGoldBar(final Graphics graphics, final int x, final int y, final int length) {
        graphics.setColor(15793920);
        graphics.fillRect(x, y, length, 1);
        graphics.setColor(16232448);
        graphics.fillRect(x, y + 1, length, 1);
        graphics.setColor(16543488);
        graphics.fillRect(x, y + 2, length, 1);
    }

    public void paintConfirmButtons(final Graphics graphics, final int x, final int y) {
        Dialog.applyClip(graphics);
        // Two 26x13 buttons sit in the bottom corners. paintUpgradeButtons and the return button
        // in paintHelp use the same layout.
        this.drawTwoToneRect(graphics, x, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        this.drawTwoToneRect(graphics, x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        ErrorLogger.drawText(graphics, this.glyphImage, "\u786e\u5b9a",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x, y + CharacterPanel.height - 13, 0, 0);
        ErrorLogger.drawText(graphics, this.glyphImage, "\u8fd4\u56de",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 0, 0);
    }

    /**
     * Same boxes as paintConfirmButtons; only the left label differs.
     */
    public void paintUpgradeButtons(final Graphics graphics, final int x, final int y) {
        Dialog.applyClip(graphics);
        this.drawTwoToneRect(graphics, x, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        this.drawTwoToneRect(graphics, x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 26, 13, CharacterPanel.panelColors);
        ErrorLogger.drawText(graphics, this.glyphImage, "\u5347\u7ea7",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x, y + CharacterPanel.height - 13, 0, 0);
        ErrorLogger.drawText(graphics, this.glyphImage, "\u8fd4\u56de",
                "\u7b49\u7ea7\u8840\u84dd\u653b\u51fb\u9632\u5fa1\u5ea6\u95ea\u907f\u66b4\u51fb\u6f5c\u80fd\u6b66\u5668\u5177\u9970\u54c1\u5e3d\u5b50\u978b\u4fdd\u5b58\u8bfb\u53d6\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u9000\u51fa\u7269\u7279\u6b8a\u4efb\u52a1\u5347\u7ea7\u53d6\u6d88\u4f7f\u4ef7\u683c\u786e\u5b9a\u8fd4\u56de\u8fdb\u7528\u7ecf\u9a8c\u91d1\u94b1",
                x + CharacterPanel.width - 26, y + CharacterPanel.height - 13, 0, 0);
    }

    /**
     * The digit width is image width / 10, so the strip must hold ten equal digits. The value is
     * passed on as decimal text.
     */
    public static void drawNumber(final Graphics graphics, final Image image, final int value, final int x, final int y) {
        final int digitWidth = image.getWidth() / 10;
        ErrorLogger.drawDigits(graphics, image, "" + value, x, y, digitWidth, -1);
    }

    public void updateState() {
        // mode picks the handler run on each update. paintTaskPage also reads it and draws the
        // preview and the changed selected color only in mode 23.
        switch (this.mode) {
            case 0:
                this.updateMainMenu();
                break;
            case 1:
                this.updateEquipHeroMenu();
                break;
            case 2:
                this.updateSkillHeroMenu();
                break;
            case 3:
                this.updateShenqiList();
                break;
            case 4:
                this.updateCategoryMenu();
                break;
            case 5:
                this.updateTaskPage();
                break;
            case 6:
                this.updateSystemMenu();
                break;
            case 7:
                this.updateEquipMenu();
                break;
            case 8:
                this.updateEquipList();
                break;
            case 9:
                this.updateSkillMenu();
                break;
            case 10:
                this.updateSkillActions();
                break;
            case 11:
                this.updateSkillUpgrade();
                break;
            case 12:
                this.updateTargetList();
                break;
            case 13:
                this.updateShenqiActions();
                break;
            case 14:
                this.updateTierUpgradeMenu();
                break;
            case 15:
                this.upgradeTierFromDetail();
                break;
            case 16:
                this.confirmTierUpgrade();
                break;
            case 20:
                this.updateBagGrid();
                break;
            case 21:
                this.updateItemActions();
                break;
            case 22:
                this.useItemMenu();
                break;
            case 23:
                this.updateTaskList();
                break;
            case 27:
                this.updateXiuweiMenu();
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
                // Key 10 returns from help to the system menu. Confirm does nothing here.
                if (Dialog.consumeKey(10, true)) {
                    this.mode = 6;
                    break;
                }
                break;
            }
            case 34: {
                // With confirm or key 9 pressed, this panel drops its images before
                // GameCanvas reloads its own and releases its resources, and mode is left unchanged.
                // Otherwise key 10 returns to mode 6.
                if (!GameCanvas.isConfirmPressed() && !Dialog.consumeKey(9, true)) {
                    if (Dialog.consumeKey(10, true)) {
                        this.mode = 6;
                        break;
                    }
                    break;
                }
                else {
                    this.releaseImages();
                    GameCanvas.instance.loadImages();
                    GameCanvas.instance.releaseResources();
                    break;
                }
            }
            case 35:
                this.updateTradeChoice();
                break;
            case 36:
                this.updateBuyList();
                break;
            case 37:
                this.updateSellList();
                break;
            case 38:
                this.confirmPurchase();
                break;
            case 39:
                this.confirmSale();
                break;
            default:
                break;
        }
    }

    /**
     * Up and down cycle the six tabs and restart the tab animation. Confirm opens the chosen page,
     * and key 10 releases the images and closes the panel.
     */
    public void updateMainMenu() {
        if (GameCanvas.isUpHeld()) {
            mainCursor = cycleIndex(mainCursor, 5, -1);
            resetTabAnimation();
        } else if (GameCanvas.isDownHeld()) {
            mainCursor = cycleIndex(mainCursor, 5, 1);
            resetTabAnimation();
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            // Any confirm resets heroCursor, so the next screen starts on the first hero.
            heroCursor = 0;
            if (mainCursor == 0) {
                mode = 1;
            } else if (mainCursor == 1) {
                buildSkillMenu();
                mode = 2;
            } else if (mainCursor == 2) {
                // The shenqi tab needs at least one unit in effects. Stats are loaded before mode
                // 3 because drawShenqiPage reads shenqiStats.
                if (GameCanvas.effects.isEmpty()) {
                    GameCanvas.instance.showMessageFull("您还没有获得神器!", (byte) 0, (byte) 0, false);
                } else {
                    loadShenqiStats();
                    mode = 3;
                }
            } else if (mainCursor == 3) {
                mode = 4;
            } else if (mainCursor == 4) {
                // Mode 5 is only entered when taskMenu exists.
                if (taskMenu != null) {
                    mode = 5;
                } else {
                    GameCanvas.instance.showMessageFull("没有任务", (byte) 0, (byte) 0, false);
                }
            } else if (mainCursor == 5) {
                // The system tab is blocked while GameCanvas.instance.panelOpenedByScript is set.
                if (GameCanvas.instance.panelOpenedByScript) {
                    GameCanvas.instance.showMessageFull("请按照提示操作", (byte) 0, (byte) 0, false);
                } else {
                    mode = 6;
                }
            }
        } else if (Dialog.consumeKey(10, true)) {
            releaseImages();
            closed = true;
        }
    }

    /**
     * Up and down pick a hero, wrapping over 0 to heroCount - 1, and reload heroStats. Confirm
     * builds the worn-slot tip and enters mode 7.
     */
    public void updateEquipHeroMenu() {
        int heroCount = GameCanvas.heroes.size();
        if (GameCanvas.isUpHeld()) {
            heroCursor = cycleIndex(heroCursor, heroCount - 1, -1);
            loadHeroStats();
        } else if (GameCanvas.isDownHeld()) {
            heroCursor = cycleIndex(heroCursor, heroCount - 1, 1);
            loadHeroStats();
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            showEquipTip();
            mode = 7;
        } else if (Dialog.consumeKey(10, true)) {
            mode = 0;
        }
    }

    public void updateEquipMenu() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);
        // Left and right step through slots 0 to 4 with wrap. Up and down move by three, which in
        // drawEquipPanel's layout means the other column. Slot 2 has no partner, so down leaves it
        // in place.
        if (GameCanvas.isLeftHeld()) {
            equipCursor = cycleIndex(equipCursor, 4, -1);
            // The list selection is reset so the next list opens at its first entry.
            equipListCursor.selection = 0;
            showEquipTip();
        } else if (GameCanvas.isRightHeld()) {
            equipCursor = cycleIndex(equipCursor, 4, 1);
            equipListCursor.selection = 0;
            showEquipTip();
        } else if (GameCanvas.isUpHeld()) {
            // slots are laid out in rows of three
            if (equipCursor > 2) {
                equipCursor -= 3;
            }
            equipListCursor.selection = 0;
            showEquipTip();
        } else if (GameCanvas.isDownHeld()) {
            if (equipCursor < 2) {
                equipCursor += 3;
            }
            equipListCursor.selection = 0;
            showEquipTip();
        }

        // This is a separate if, not part of the movement chain, so a move and a confirm in the
        // same tick both take effect.
        if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            // Called before itemCount and selectedEquipStack are read. calculateStats is only reached
            // when the list has at least one item.
            showEquipListTip();
            if (equipListCursor.itemCount > 0) {
                previewStats = calculateStats(selectedEquipStack.equip);
                mode = 8;
            } else {
                GameCanvas.instance.showMessageFull("没有可以装备的物品", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            mode = 1;
        }
    }

    public void updateEquipList() {
        // This runs every frame: input moves the list cursor first, then the tip and the stat
        // preview in previewStats are recomputed for the new selection.
        equipListCursor.handleInput();
        showEquipListTip();
        previewStats = calculateStats(selectedEquipStack.equip);
        if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            // On success the worn tip and heroStats are refreshed before mode 7, so the page shows
            // the new totals.
            if (equipSelectedItem()) {
                showEquipTip();
                loadHeroStats();
                mode = 7;
            }
        } else if (Dialog.consumeKey(10, true)) {
            showEquipTip();
            mode = 7;
        }
    }

    /**
     * Left and right change the hero and rebuild the skill menu. Confirm shows the selected
     * skill's tip and enters mode 9, and key 10 clears the tip.
     */
    public void updateSkillHeroMenu() {
        int heroCount = GameCanvas.heroes.size();
        if (GameCanvas.isLeftHeld()) {
            heroCursor = cycleIndex(heroCursor, heroCount - 1, -1);
            buildSkillMenu();
        } else if (GameCanvas.isRightHeld()) {
            heroCursor = cycleIndex(heroCursor, heroCount - 1, 1);
            buildSkillMenu();
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            showSkillTip();
            mode = 9;
        } else if (Dialog.consumeKey(10, true)) {
            mode = 0;
            previewPanel = null;
        }
    }

    public void updateSkillMenu() {
        if (skillListMenu != null) {
            // skillListMenu may be null, and then only the tip is refreshed.
            skillListMenu.update();
        }
        showSkillTip();
        if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            // Mode 10 opens only when the skill can be used or trained. Otherwise a message is
            // shown and the page stays in mode 9.
            if (canUseSkill() || canTrainSkill()) {
                actionCursor = 0;
                mode = 10;
            } else {
                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            previewPanel = null;
            mode = 2;
        }
    }

    public void updateSkillActions() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);
        if (GameCanvas.isLeftHeld()) {
            // The entries depend on the skill. If it can be used and trained, skillActionLabels
            // applies (use, upgrade, cancel). If it can only be used, useCancelLabels applies.
            // Otherwise upgradeOptions applies. The bound is always the last index of the list in
            // play.
            if (canUseSkill()) {
                if (canTrainSkill()) {
                    actionCursor = cycleIndex(actionCursor, skillActionLabels.length - 1, -1);
                } else {
                    actionCursor = cycleIndex(actionCursor, useCancelLabels.length - 1, -1);
                }
            } else {
                actionCursor = cycleIndex(actionCursor, upgradeOptions.length - 1, -1);
            }
        } else if (GameCanvas.isRightHeld()) {
            if (canUseSkill()) {
                if (canTrainSkill()) {
                    actionCursor = cycleIndex(actionCursor, skillActionLabels.length - 1, 1);
                } else {
                    actionCursor = cycleIndex(actionCursor, useCancelLabels.length - 1, 1);
                }
            } else {
                actionCursor = cycleIndex(actionCursor, upgradeOptions.length - 1, 1);
            }
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            if (canUseSkill()) {
                if (canTrainSkill()) {
                    switch (actionCursor) {
                        case 0:
                            // Using a skill needs enough qi from the caster and at least one hurt
                            // hero. Target selection starts at hero 0.
                            if (hero.curMp < selectedSkill.qiCost) {
                                GameCanvas.instance.showMessageFull("真气不足!", (byte) 0, (byte) 0, false);
                            } else if (anyHeroHurt()) {
                                skillTargetCursor = 0;
                                mode = 12;
                            } else {
                                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                            }
                            break;
                        case 1:
                            buildSkillUpgradeInfo();
                            mode = 11;
                            break;
                        case 2:
                            mode = 9;
                            break;
                    }
                } else {
                    switch (actionCursor) {
                        case 0:
                            if (hero.curMp < selectedSkill.qiCost) {
                                GameCanvas.instance.showMessageFull("真气不足!", (byte) 0, (byte) 0, false);
                            } else if (anyHeroHurt()) {
                                skillTargetCursor = 0;
                                mode = 12;
                            } else {
                                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                            }
                            break;
                        case 1:
                            mode = 9;
                            break;
                    }
                }
            } else if (canTrainSkill()) {
                switch (actionCursor) {
                    case 0:
                        buildSkillUpgradeInfo();
                        mode = 11;
                        break;
                    case 1:
                        mode = 9;
                        break;
                }
            } else {
                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            actionCursor = 0;
            mode = 9;
        }
    }

    public void updateSkillUpgrade() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(heroCursor);
        if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            // The price is the current level's upgradeCost. selectedSkill still refers to the old
            // level when gold is taken, after the new level has been inserted at the same index,
            // and showSkillTip then selects the new level from that index.
            if (GameCanvas.camp.gold >= selectedSkill.upgradeCost) {
                // replace the skill with its next level in the same slot
                int skillSlot = hero.indexOfSkill(selectedSkill);
                hero.removeSkill(selectedSkill);
                hero.insertSkillAt(nextSkillLevel(selectedSkill), skillSlot);
                GameCanvas.camp.gold -= selectedSkill.upgradeCost;
                showSkillTip();
                mode = 9;
                GameCanvas.instance.showMessageFull("升级成功", (byte) 0, (byte) 0, false);
            } else {
                GameCanvas.instance.showMessageFull("金钱不足", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            actionCursor = 0;
            mode = 9;
        }
    }

    public void updateTargetList() {
        if (GameCanvas.isLeftHeld()) {
            skillTargetCursor = cycleIndex(skillTargetCursor, GameCanvas.heroes.size() - 1, -1);
        } else if (GameCanvas.isRightHeld()) {
            skillTargetCursor = cycleIndex(skillTargetCursor, GameCanvas.heroes.size() - 1, 1);
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            // Confirm applies the skill to the hero at skillTargetCursor. Back resets both skillTargetCursor and
            // actionCursor so the next entry starts fresh.
            useSkill();
        } else if (Dialog.consumeKey(10, true)) {
            skillTargetCursor = 0;
            actionCursor = 0;
            mode = 9;
        }
    }

    /**
     * Up and down cycle through the units and reload their stats. Confirm moves to the action row
     * of mode 13, and key 10 returns to the main tabs.
     */
    public void updateShenqiList() {
        if (GameCanvas.isUpHeld()) {
            shenqiCursor = cycleIndex(shenqiCursor, GameCanvas.effects.size() - 1, -1);
            loadShenqiStats();
        } else if (GameCanvas.isDownHeld()) {
            shenqiCursor = cycleIndex(shenqiCursor, GameCanvas.effects.size() - 1, 1);
            loadShenqiStats();
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            mode = 13;
        } else if (Dialog.consumeKey(10, true)) {
            mode = 0;
        }
    }

    public void updateShenqiActions() {
        EnemyUnit unit = (EnemyUnit) GameCanvas.effects.elementAt(shenqiCursor);
        if (GameCanvas.isLeftHeld()) {
            // Three choices, indices 0 to 2: toggle active, raise tier, show detail.
            shenqiActionCursor = cycleIndex(shenqiActionCursor, 2, -1);
        } else if (GameCanvas.isRightHeld()) {
            shenqiActionCursor = cycleIndex(shenqiActionCursor, 2, 1);
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            switch (shenqiActionCursor) {
                case 0:
                    // toggles whether this one is the active unit
                    if (Hero.selected == unit) {
                        Hero.select(-1);
                    } else {
                        Hero.select(shenqiCursor);
                    }
                    break;
                case 1:
                    // Tiers run up to 3. At 3 the raise screen is not opened.
                    if (unit.tier < 3) {
                        mode = 14;
                    } else {
                        GameCanvas.instance.showMessageFull("等级已满", (byte) 0, (byte) 0, false);
                    }
                    break;
                case 2:
                    loadSkillDetail();
                    mode = 15;
                    break;
            }
        } else if (Dialog.consumeKey(10, true)) {
            mode = 3;
        }
    }

    /**
     * Two choices. 0 opens the cost screen of mode 16 while tier is below 3, and 1 or key 10
     * returns to the list in mode 3.
     */
    public void updateTierUpgradeMenu() {
        EnemyUnit unit = (EnemyUnit) GameCanvas.effects.elementAt(shenqiCursor);
        if (GameCanvas.isLeftHeld()) {
            tierUpgradeCursor = cycleIndex(tierUpgradeCursor, 1, -1);
        } else if (GameCanvas.isRightHeld()) {
            tierUpgradeCursor = cycleIndex(tierUpgradeCursor, 1, 1);
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            switch (tierUpgradeCursor) {
                case 0:
                    if (unit.tier < 3) {
                        mode = 16;
                    } else {
                        GameCanvas.instance.showMessageFull("等级已满", (byte) 0, (byte) 0, false);
                    }
                    break;
                case 1:
                    mode = 3;
                    break;
            }
        } else if (Dialog.consumeKey(10, true)) {
            mode = 3;
        }
    }

    public void upgradeTierFromDetail() {
        EnemyUnit unit = (EnemyUnit) GameCanvas.effects.elementAt(shenqiCursor);
        if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            if (unit.tier < 3) {
                System.err.println("money:" + GameCanvas.camp.gold);
                System.err.println("quality:" + upgradeCosts[unit.tier - 1]);
                // upgradeCosts is indexed by tier - 1: tier 1 pays 3000, tier 2 pays 5000, and
                // tier 3 is the cap. A tier below 1 would index out of range. Money is compared
                // before it is subtracted, so a short purchase is refused rather than leaving
                // money reduced below the cost.
                if (GameCanvas.camp.gold >= upgradeCosts[unit.tier - 1]) {
                    GameCanvas.camp.gold -= upgradeCosts[unit.tier - 1];
                    // advanceTier is given the next tier. Stats are then reloaded so
                    // drawShenqiPage shows them, and the page returns to mode 13.
                    unit.advanceTier(unit.tier + 1);
                    loadShenqiStats();
                    mode = 13;
                    GameCanvas.instance.showMessageFull("升级成功", (byte) 0, (byte) 0, false);
                } else {
                    GameCanvas.instance.showMessageFull("金钱不足", (byte) 0, (byte) 0, false);
                }
            } else {
                GameCanvas.instance.showMessageFull("等级已满", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            mode = 13;
        }
    }

    public void confirmTierUpgrade() {
        EnemyUnit unit = (EnemyUnit) GameCanvas.effects.elementAt(shenqiCursor);
        if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            if (unit.tier < 3) {
                System.err.println("money:" + GameCanvas.camp.gold);
                System.err.println("quality:" + upgradeCosts[unit.tier - 1]);
                // Same rule as upgradeTierFromDetail: tier 1 costs 3000, tier 2 costs 5000, and tier 3
                // cannot be raised.
                if (GameCanvas.camp.gold >= upgradeCosts[unit.tier - 1]) {
                    GameCanvas.camp.gold -= upgradeCosts[unit.tier - 1];
                    unit.advanceTier(unit.tier + 1);
                    loadShenqiStats();
                    mode = 13;
                    GameCanvas.instance.showMessageFull("升级成功", (byte) 0, (byte) 0, false);
                } else {
                    GameCanvas.instance.showMessageFull("金钱不足", (byte) 0, (byte) 0, false);
                }
            } else {
                GameCanvas.instance.showMessageFull("等级已满", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            mode = 13;
        }
    }

    /**
     * Up and down switch among the three bag tabs and refresh the tip. Key 10 clears the tip and
     * returns to the main tabs.
     */
    public void updateCategoryMenu() {
        if (GameCanvas.isUpHeld()) {
            categoryCursor = cycleIndex(categoryCursor, bagTabNames.length - 1, -1);
            showBagTip();
        } else if (GameCanvas.isDownHeld()) {
            categoryCursor = cycleIndex(categoryCursor, bagTabNames.length - 1, 1);
            showBagTip();
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            showBagTip();
            // The empty check comes after showBagTip, so it reads the count for the tab now under
            // categoryCursor.
            if (bagCursor.itemCount > 0) {
                mode = 20;
            } else {
                GameCanvas.instance.showMessageFull("物品栏为空", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            previewPanel = null;
            mode = 0;
        }
    }

    public void updateBagGrid() {
        bagCursor.handleInput();
        showBagTip();
        if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            // Nothing on tab 2 can be used. The other tabs go to the use and cancel choice.
            if (categoryCursor != 2) {
                mode = 21;
            } else {
                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            mode = 4;
        }
    }

    /**
     * Confirm on 0 starts target selection at 0. Confirm on 1, or key 10, goes back to the grid.
     */
    public void updateItemActions() {
        if (GameCanvas.isLeftHeld()) {
            itemActionCursor = cycleIndex(itemActionCursor, useCancelLabels.length - 1, -1);
        } else if (GameCanvas.isRightHeld()) {
            itemActionCursor = cycleIndex(itemActionCursor, useCancelLabels.length - 1, 1);
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            switch (itemActionCursor) {
                case 0:
                    itemTargetCursor = 0;
                    mode = 22;
                    break;
                case 1:
                    mode = 20;
                    break;
            }
        } else if (Dialog.consumeKey(10, true)) {
            mode = 20;
        }
    }

    /**
     * Target order is the heroes first, then the active unit at index heroes.size() when one is
     * selected. Every check below reads selectedItemStack, so showBagTip must have set it.
     */
    public void useItemMenu() {
        int maxTarget;
        // with an active unit there is one extra target after the heroes
        if (Hero.hasSelected()) {
            maxTarget = GameCanvas.heroes.size();
        } else {
            maxTarget = GameCanvas.heroes.size() - 1;
        }
        if (GameCanvas.isUpHeld()) {
            itemTargetCursor = cycleIndex(itemTargetCursor, maxTarget, -1);
        } else if (GameCanvas.isDownHeld()) {
            itemTargetCursor = cycleIndex(itemTargetCursor, maxTarget, 1);
        } else if (GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true)) {
            // Heroes: stat-bonus items cost potential and are refused for a hero whose
            // heroDef.gender is 0, and also when base plus item total of a bonused stat is already
            // at its cap (9999, 99999 or 100).
            if (itemTargetCursor < GameCanvas.heroes.size()) {
                Hero hero = (Hero) GameCanvas.heroes.elementAt(itemTargetCursor);
                if (hasStatBonus(selectedItemStack)) {
                    if (hero.heroDef.gender == 0) {
                        GameCanvas.instance.showMessageFull("此物品不适合男性角色", (byte) 0, (byte) 0, false);
                    } else if (GameCanvas.camp.potential < selectedItemStack.item.potentialCost) {
                        GameCanvas.instance.showMessageFull("潜能不足!", (byte) 0, (byte) 0, false);
                    } else if (selectedItemStack.item.attackBonus > 0 && hero.baseAttack + hero.itemAttack >= 9999 ||
                            selectedItemStack.item.defenseBonus > 0 && hero.baseDefense + hero.itemDefense >= 9999 ||
                            selectedItemStack.item.maxHpBonus > 0 && hero.baseHp + hero.itemHp >= 99999 ||
                            selectedItemStack.item.maxManaBonus > 0 && hero.baseMp + hero.itemMp >= 99999 ||
                            selectedItemStack.item.dodgeBonus > 0 && hero.baseEvade + hero.itemEvade >= 100 ||
                            selectedItemStack.item.critBonus > 0 && hero.baseCrit + hero.itemCrit >= 100) {
                        GameCanvas.instance.showMessageFull("属性已满无法使用", (byte) 0, (byte) 0, false);
                    } else if (hero.useItem(selectedItemStack)) {
                        GameCanvas.instance.showMessageFull(hero.heroDef.name + "使用了" + selectedItemStack.item.name + "\n" + "潜能" + "-" + selectedItemStack.item.potentialCost, (byte) 0, (byte) 0, false);
                        GameCanvas.camp.potential -= selectedItemStack.item.potentialCost;
                        hero.recalcStats();
                    } else {
                        GameCanvas.instance.showMessageFull(hero.heroDef.name + "使用了" + selectedItemStack.item.name + "\n" + "潜能" + "-" + selectedItemStack.item.potentialCost, (byte) 0, (byte) 0, false);
                        GameCanvas.camp.potential -= selectedItemStack.item.potentialCost;
                        hero.recalcStats();
                        showBagTip();
                        mode = 20;
                    }
                } else if (canRestoreHp(selectedItemStack)) {
                    // Restore items need the target below its maximum. A true result keeps the
                    // target list open for another use, and a false one returns to the grid with a
                    // fresh tip.
                    if (hero.curHp < hero.maxHp) {
                        if (hero.useItem(selectedItemStack)) {
                            GameCanvas.instance.showMessageFull(hero.heroDef.name + "使用了" + selectedItemStack.item.name, (byte) 0, (byte) 0, false);
                        } else {
                            showBagTip();
                            mode = 20;
                        }
                    } else {
                        GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                    }
                } else if (canRestoreMp(selectedItemStack)) {
                    if (hero.curMp < hero.maxMp) {
                        if (hero.useItem(selectedItemStack)) {
                            GameCanvas.instance.showMessageFull(hero.heroDef.name + "使用了" + selectedItemStack.item.name, (byte) 0, (byte) 0, false);
                        } else {
                            showBagTip();
                            mode = 20;
                        }
                    } else {
                        GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                    }
                } else if (canRestoreRage(selectedItemStack)) {
                    if (hero.rage < hero.rageMax) {
                        if (hero.useItem(selectedItemStack)) {
                            GameCanvas.instance.showMessageFull(hero.heroDef.name + "使用了" + selectedItemStack.item.name, (byte) 0, (byte) 0, false);
                        } else {
                            showBagTip();
                            mode = 20;
                        }
                    } else {
                        GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                    }
                } else if (selectedItemStack.item.revives) {
                    if (hero.curHp <= 0) {
                        if (hero.useItem(selectedItemStack)) {
                            GameCanvas.instance.showMessageFull(hero.heroDef.name + "使用了" + selectedItemStack.item.name, (byte) 0, (byte) 0, false);
                        } else {
                            showBagTip();
                            mode = 20;
                        }
                    } else {
                        GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                    }
                } else {
                    GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                }
            } else if (hasStatBonus(selectedItemStack)) {
                // the target past the heroes is the active unit
                GameCanvas.instance.showMessageFull("神器无法使用此药品", (byte) 0, (byte) 0, false);
            } else if (canRestoreHp(selectedItemStack)) {
                if (Hero.selected.hp < Hero.selected.maxHp) {
                    if (Hero.selected.useItem(selectedItemStack)) {
                        GameCanvas.instance.showMessageFull(Hero.selected.spirit.name + "使用了" + selectedItemStack.item.name, (byte) 0, (byte) 0, false);
                    } else {
                        showBagTip();
                        mode = 20;
                    }
                } else {
                    GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                }
            } else if (canRestoreRage(selectedItemStack)) {
                if (Hero.selected.mana < Hero.selected.maxMana) {
                    if (Hero.selected.useItem(selectedItemStack)) {
                        GameCanvas.instance.showMessageFull(Hero.selected.spirit.name + "使用了" + selectedItemStack.item.name, (byte) 0, (byte) 0, false);
                    } else {
                        showBagTip();
                        mode = 20;
                    }
                } else {
                    GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                }
            } else if (selectedItemStack.item.revives) {
                if (Hero.selected.hp <= 0) {
                    if (Hero.selected.useItem(selectedItemStack)) {
                        GameCanvas.instance.showMessageFull(Hero.selected.spirit.name + "使用了" + selectedItemStack.item.name, (byte) 0, (byte) 0, false);
                    } else {
                        showBagTip();
                        mode = 20;
                    }
                } else {
                    GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                }
            } else {
                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
            }
        } else if (Dialog.consumeKey(10, true)) {
            mode = 20;
        }
    }

    //修炼技能
    public void updateXiuweiMenu()
    {
        final Hero hero = (Hero)GameCanvas.heroes.elementAt(0);
        // Runs without a null check. Mode 27 is entered only while a slot is left after the
        // current one, which is exactly when buildXiuweiMenu creates a menu.
        xiuweiMenu.update();
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            if(hero.xiuweiIndex < GameCanvas.roleSlots.length - 1)
            {
                if(GameCanvas.camp.potential >= GameCanvas.roleSlots[hero.xiuweiIndex + 1].potentialCost)
                {
                    // Only row 0, the next level, can be trained. Any other row gets a message
                    // naming label 0. Potential is checked against the next slot's cost first.
                    if(xiuweiMenu.getSelectedIndex() == 0)
                    {
                        // The stat text of the next level becomes the tip that mode 28 asks to
                        // confirm.
                        showTextTip(GameCanvas.instance.describeStatBonus(hero.xiuweiIndex + 1), 1);
                        mode = 28;
                    } else
                    {
                        GameCanvas.instance.showMessageFull((new StringBuffer()).append("\u8BF7\u5148\u4FEE\u884C").append(xiuweiMenu.getLabel(0)).toString(), (byte)0, (byte)0, false);
                    }
                } else
                {
                    GameCanvas.instance.showMessageFull("\u6F5C\u80FD\u4E0D\u8DB3!", (byte)0, (byte)0, false);
                }
            } else
            {
                showTextTip("\u606D\u559C\u60A8\uFF0C\u4FEE\u4E3A\u5DF2\u7ECF\u4FEE\u70BC\u81F3\u6700\u9AD8\uFF0C\u60A8\u5DF2\u7ECF\u6210\u4E3A\u4E00\u4EE3\u9AD8\u624B!", 1);
                mode = 29;
            }
        } else
        if(Dialog.consumeKey(10, true))
        {
            releaseImages();
            closed = true;
        }
    }

     //修炼提升
    public void advanceTraining()
    {
        final Hero hero = (Hero)GameCanvas.heroes.elementAt(0);
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            if(hero.xiuweiIndex < GameCanvas.roleSlots.length - 1)
            {
                // The index goes up first, so the cost charged is the new level's potentialCost,
                // the same one updateXiuweiMenu checked before entering mode 28.
                hero.xiuweiIndex++;
                GameCanvas.camp.potential -= GameCanvas.roleSlots[hero.xiuweiIndex].potentialCost;
                hero.addXiuwei(hero.xiuweiIndex);
                hero.recalcStats();
                // The menu and info lines are rebuilt for the new level. At the last slot, mode 29
                // with the fixed text follows instead.
                buildXiuweiMenu();
                updateInfoLines();
                if(hero.xiuweiIndex < GameCanvas.roleSlots.length - 1)
                {
                    mode = 27;
                    GameCanvas.instance.showMessageFull("\u4FEE\u70BC\u6210\u529F!", (byte)0, (byte)0, false);
                } else
                {
                    showTextTip("\u606D\u559C\u60A8\uFF0C\u4FEE\u4E3A\u5DF2\u7ECF\u4FEE\u70BC\u81F3\u6700\u9AD8\uFF0C\u60A8\u5DF2\u7ECF\u6210\u4E3A\u4E00\u4EE3\u9AD8\u624B!", 1);
                    mode = 29;
                }
            }
        } else
        if(Dialog.consumeKey(10, true))
        {
            // Going back drops the preview. Below the last slot it returns to the menu, and at the
            // last slot it closes.
            previewPanel = null;
            if(hero.xiuweiIndex < GameCanvas.roleSlots.length - 1)
            {
                mode = 27;
            } else
            {
                closed = true;
            }
        }
    }

    //确认或返回键均关闭
    public void quitOnCancel()
    {
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true) || Dialog.consumeKey(10, true))
        {
            closed = true;
        }
    }

    //存档
    public void saveGame()
    {
        // update() runs before the selection is read, so the slot index is current for this tick.
        GameCanvas.instance.slotMenu.update();
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            // Saves into the chosen slot, shows a message and returns to the system menu.
            GameCanvas.instance.saveGame(GameCanvas.instance.slotMenu.getSelectedIndex());
            GameCanvas.instance.showMessageFull("\u4FDD\u5B58\u6210\u529F\uFF01", (byte)0, (byte)0, false);
            mode = 6;
        } else
        if(Dialog.consumeKey(10, true))
        {
            mode = 6;
        }
    }

    //读档
    public void loadGame()
    {
        GameCanvas.instance.slotMenu.update();
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            // Only a slot with hasRecord set enters the stage. Either way mode returns to 6.
            if(GameCanvas.instance.hasRecord[GameCanvas.instance.slotMenu.getSelectedIndex()])
            {
                GameCanvas.instance.enterStage(GameCanvas.instance.slotMenu.getSelectedIndex());
            } else
            {
                GameCanvas.instance.showMessageFull("\u65E0\u8BB0\u5F55\uFF01", (byte)0, (byte)0, false);
            }
            mode = 6;
        } else
        if(Dialog.consumeKey(10, true))
        {
            mode = 6;
        }
    }

    //调整音量
    public void adjustVolume()
    {
        // musicVolume acts as volume 0..100 in steps of 20, and it wraps from 0 to 100 and from 100
        // to 0. Music is stopped or resumed only when the value actually changed this tick, so
        // holding a key at the same value does not restart it.
        final int oldVolume = GameCanvas.instance.musicVolume;
        if(GameCanvas.isLeftHeld())
        {
            if(GameCanvas.instance.musicVolume == 0)
            {
                GameCanvas.instance.musicVolume = 100;
            } else
            {
                GameCanvas.instance.musicVolume -= 20;
                if(GameCanvas.instance.musicVolume < 0)
                {
                    GameCanvas.instance.musicVolume = 0;
                }
            }
        } else
        if(GameCanvas.isRightHeld())
        {
            if(GameCanvas.instance.musicVolume == 100)
            {
                GameCanvas.instance.musicVolume = 0;
            } else
            {
                GameCanvas.instance.musicVolume += 20;
                if(GameCanvas.instance.musicVolume > 100)
                {
                    GameCanvas.instance.musicVolume = 100;
                }
            }
        }
        if(oldVolume != GameCanvas.instance.musicVolume)
        {
            if(GameCanvas.instance.musicVolume == 0)
            {
                GameCanvas.instance.stopMusic();
            } else
            {
                GameCanvas.instance.resumeMusic();
            }
        }
        // Key 10 is checked on its own after any volume step, so both can act in one tick.
        if(Dialog.consumeKey(10, true))
        {
            mode = 6;
        }
    }

    //菜单确认与返回
    public void updateTaskPage()
    {
        // Confirm shows the tip for taskRow and enters list mode 23. Key 10 clears the tip and
        // returns to the main tabs.
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            showTaskTip();
            mode = 23;
        } else
        if(Dialog.consumeKey(10, true))
        {
            previewPanel = null;
            mode = 0;
        }
    }

    //浏览任务列表
    public void updateTaskList()
    {
        // taskRow mirrors the task menu selection every tick, so the tip always follows the
        // highlighted row.
        taskMenu.update();
        taskRow = taskMenu.getSelectedIndex();
        showTaskTip();
        // Only key 10 leaves this mode; there is no confirm action.
        if(Dialog.consumeKey(10, true))
        {
            mode = 5;
        }
    }

    //商店买卖选择
    public void updateTradeChoice()
    {
        if(GameCanvas.isLeftHeld())
        {
            // tradeTab toggles between 0 and 1. 0 rebuilds the list filtered by shopCategory, and 1
            // builds the list of every item. The tip is refreshed only when a list was actually
            // built.
            tradeTab = cycleIndex(tradeTab, 1, -1);
            if(tradeTab == 0)
            {
                buildFilteredList((byte)shopCategory);
                refreshPriceTip();
            } else
            if(buildAllItemList())
            {
                refreshPriceTip();
            }
        } else
        if(GameCanvas.isRightHeld())
        {
            tradeTab = cycleIndex(tradeTab, 1, 1);
            if(tradeTab == 0)
            {
                buildFilteredList((byte)shopCategory);
                refreshPriceTip();
            } else
            if(buildAllItemList())
            {
                refreshPriceTip();
            }
        } else
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            switch(tradeTab)
            {
            // Buying uses the filtered list from openShop or from the last toggle to tab 0. The
            // quantity starts at 1.
            case 0:
                quantity = 1;
                mode = 36;
                refreshPriceTip();
                break;

            case 1:
                // Selling rebuilds the owned list on confirm. If nothing is owned, a message is
                // shown and mode stays 35.
                if(buildAllItemList())
                {
                    quantity = 1;
                    mode = 37;
                    refreshPriceTip();
                } else
                {
                    GameCanvas.instance.showMessageFull("\u6CA1\u6709\u7269\u54C1\u53EF\u4EE5\u51FA\u552E", (byte)0, (byte)0, false);
                }
                break;
            }
        } else
        if(Dialog.consumeKey(10, true))
        {
            // Clears the candidate list and fromBattle before closing, so the next opening
            // starts fresh.
            candidates.removeAllElements();
            fromBattle = false;
            closed = true;
        }
    }

    //开始买菜单
    public void updateBuyList()
    {
        listCursor.handleInput();
        refreshPriceTip();
        int inventoryCount = 0;
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            final Object selectedItem = getSelectedEntry();
            if(selectedItem instanceof GearEntry)
            {
                inventoryCount = GameCanvas.camp.countItem(((GearEntry)selectedItem).item);
            } else
            if(selectedItem instanceof ItemEntry2)
            {
                inventoryCount = GameCanvas.camp.countEquip(((ItemEntry2)selectedItem).equip);
            }
            // The quantity screen opens only while fewer than 99 of the item are held, the same
            // limit confirmPurchase keeps.
            if(inventoryCount < 99)
                mode = 38;
            else
                GameCanvas.instance.showMessageFull("\u4F60\u65E0\u6CD5\u643A\u5E26\u66F4\u591A", (byte)0, (byte)0, false);
        } else
        if(Dialog.consumeKey(10, true))
        {
            previewPanel = null;
            mode = 35;
        }
    }

    //购买确认
    public void confirmPurchase()
    {
        final Object item = getSelectedEntry();
        int heldCount = 0;
        if(item instanceof GearEntry)
        {
            heldCount = GameCanvas.camp.countItem(((GearEntry)item).item);
        } else
        if(item instanceof ItemEntry2)
        {
            heldCount = GameCanvas.camp.countEquip(((ItemEntry2)item).equip);
        }
        if(GameCanvas.isUpHeld())
        {
            // quantity is how many to buy; quantityDigit 0 steps it by tens and 1 by ones.
            // Together with what is held, it is kept to at most 99. Holding 23, the tens step caps
            // at 90 - 20 = 70 and the ones step stops at 99 - 23 = 76.
            if(quantityDigit == 0)
            {
                if(quantity < 90 - heldCount / 10 * 10)
                    quantity += 10;
                if(quantity > 90 - heldCount / 10 * 10)
                    quantity = 90 - heldCount / 10 * 10;
            } else
            if(quantityDigit == 1 && quantity < 99 - heldCount)
                quantity++;
        } else
        if(GameCanvas.isDownHeld())
        {
            if(quantityDigit == 0)
            {
                // Down stops at 1 for the ones digit. For the tens digit it steps only while the
                // quantity is above 10.
                if(quantity > 10)
                    quantity -= 10;
            } else
            if(quantityDigit == 1 && quantity > 1)
                quantity--;
        } else
        if(GameCanvas.isLeftHeld())
        {
            quantityDigit = cycleIndex(quantityDigit, 1, -1);
        } else
        if(GameCanvas.isRightHeld())
        {
            quantityDigit = cycleIndex(quantityDigit, 1, 1);
        } else
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
          
                // Total cost is unitPrice times quantity. Gold is checked before any item is added,
                // so a failed purchase changes nothing.
                if(GameCanvas.camp.gold >= unitPrice * quantity)
                {
                    if(item instanceof GearEntry)
                    {
                        GameCanvas.camp.addItem(((GearEntry)item).item, quantity);
                    } else
                    if(item instanceof ItemEntry2)
                    {
                        GameCanvas.camp.addEquip(((ItemEntry2)item).equip, quantity);
                    }
                    GameCanvas.camp.gold -= unitPrice * quantity;
                    // After a purchase unitPrice is 0 until updateBuyList calls refreshPriceTip
                    // again in mode 36.
                    unitPrice = 0;
                    quantity = 1;
                    GameCanvas.instance.showMessageFull("\u8D2D\u4E70\u6210\u529F", (byte)0, (byte)0, false);
                    mode = 36;
                } else
                {
                    GameCanvas.instance.showMessageFull("\u91D1\u94B1\u4E0D\u8DB3", (byte)0, (byte)0, false);
                }
            
        } else
        if(Dialog.consumeKey(10, true))
        {
            quantity = 1;
            mode = 36;
        }
    }

    //选择要出售的物品
    public void updateSellList()
    {
        listCursor.handleInput();
        refreshPriceTip();
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            mode = 39;
        } else
        if(Dialog.consumeKey(10, true))
        {
            previewPanel = null;
            mode = 35;
        }
    }

    //卖出
    public void confirmSale()
    {
        final Object item = getSelectedEntry();
        int heldCount = 0;
        if(item instanceof GearEntry)
        {
            heldCount = GameCanvas.camp.countItem(((GearEntry)item).item);
        } else
        if(item instanceof ItemEntry2)
        {
            heldCount = GameCanvas.camp.countEquip(((ItemEntry2)item).equip);
        }
        // Quantity is bounded by the count held. Holding 37, the tens step is allowed while
        // quantity < 30: 25 goes to 35, and 29 goes to 39, which is clamped to 37.
        if(GameCanvas.isUpHeld())
        {
            if(quantityDigit == 0)
            {
                if(quantity < heldCount / 10 * 10)
                {
                    quantity += 10;
                    if(quantity > heldCount)
                    {
                        quantity = heldCount;
                    }
                }
            } else
            if(quantityDigit == 1 && quantity < heldCount)
            {
                quantity++;
            }
        } else
        if(GameCanvas.isDownHeld())
        {
            if(quantityDigit == 0)
            {
                if(quantity > 10)
                {
                    quantity -= 10;
                }
            } else
            if(quantityDigit == 1 && quantity > 1)
            {
                quantity--;
            }
        } else
        if(GameCanvas.isLeftHeld())
        {
            quantityDigit = cycleIndex(quantityDigit, 1, -1);
        } else
        if(GameCanvas.isRightHeld())
        {
            quantityDigit = cycleIndex(quantityDigit, 1, 1);
        } else
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            // After the negative add, price holds the entry's remaining count, because the
            // candidates are the camp's own entries.
            int price = 0;
            if(item instanceof GearEntry)
            {
                GameCanvas.camp.addItem(((GearEntry)item).item, -quantity);
                price = ((GearEntry)item).count;
            } else
            if(item instanceof ItemEntry2)
            {
                GameCanvas.camp.addEquip(((ItemEntry2)item).equip, -quantity);
                price = ((ItemEntry2)item).count;
            }
            // Gold grows by unitPrice times quantity, not by the entry's price field.
            GameCanvas.camp.gold += unitPrice * quantity;
            // A positive remainder keeps the entry in the list. Otherwise it is removed, the
            // cursor count shrinks, and an empty list returns to mode 35.
            if(price > 0)
            {
                quantity = 1;
                GameCanvas.instance.showMessageFull("\u51FA\u552E\u6210\u529F", (byte)0, (byte)0, false);
                mode = 37;
            } else
            {
                candidates.removeElementAt(listCursor.getIndex());
                listCursor.setCount(candidates.size());
                refreshPriceTip();
                GameCanvas.instance.showMessageFull("\u51FA\u552E\u6210\u529F", (byte)0, (byte)0, false);
                unitPrice = 0;
                quantity = 1;
                if(candidates.isEmpty())
                {
                    mode = 35;
                } else
                {
                    mode = 37;
                }
            }
        } else
        if(Dialog.consumeKey(10, true))
        {
            quantity = 1;
            mode = 37;
        }
    }

    //系统菜单
    public void updateSystemMenu()
    {
        // Up and down cycle the five rows. Key 10 returns to the main tabs.
        if(GameCanvas.isUpHeld())
        {
            systemMenuCursor = cycleIndex(systemMenuCursor, systemMenuLabels.length - 1, -1);
        } else
        if(GameCanvas.isDownHeld())
        {
            systemMenuCursor = cycleIndex(systemMenuCursor, systemMenuLabels.length - 1, 1);
        } else
        if(GameCanvas.isConfirmPressed() || Dialog.consumeKey(9, true))
        {
            switch(systemMenuCursor)
            {
            case 0:
            case 1:
                // Save and load share the same three-slot menu, and both are blocked while
                // inSideScript is set.
                if(!GameCanvas.instance.inSideScript)
                {
                    // Each slot label is the record name and time, or GameCanvas.emptyText for a
                    // slot with no record.
                    final String[] labels = new String[3];
                    for(int i = 0; i < 3; i++)
                    {
                        if(GameCanvas.instance.hasRecord[i])
                        {
                            labels[i] = (new StringBuffer()).append(GameCanvas.instance.recordNames[i]).append(" (").append(GameCanvas.instance.recordTimes[i]).append(")").toString();
                        } else
                        {
                            labels[i] = GameCanvas.emptyText;
                        }
                    }

                    // Each slot row is one line plus 5 pixels tall, and the menu is 50 pixels
                    // narrower than the clip width.
                    final int rowHeight = Dialog.bigFont.getHeight() + 5;
                    GameCanvas.instance.slotMenu = new CommandMenu(labels, Dialog.clipW - 50, rowHeight, 3, Dialog.bigFont);
                    if(systemMenuCursor == 0)
                    {
                        mode = 30;
                    } else
                    if(systemMenuCursor == 1)
                    {
                        mode = 31;
                    }
                } else
                {
                    GameCanvas.instance.showMessageFull("\u5728\u865A\u7A7A\u5883\u4E2D\u65E0\u6CD5\u4F7F\u7528\u6B64\u529F\u80FD", (byte)0, (byte)0, false);
                }
                break;

            // Volume dialog. adjustVolume handles input and paintPanel draws it over the system
            // menu.
            case 2:
                mode = 32;
                break;

            case 3:
            {
                int wrapWidth = 166;
                final int viewHeight = 168;
                // Help text wraps at width 166 in a view 168 pixels tall.
                GameCanvas.instance.textPage = new TextBlock("\u300a\u6e38\u620f\u4ecb\u7ecd\u300b\n\u7bab\u4e91\u67ab\u4e3a\u507f\u7236\u613f\uff0c\u6df1\u5c71\u7ec3\u5251\u5341\u5e74\uff0c\u7ec8\u7ec3\u6210\u7edd\u6280\u201c\u5929\u5916\u98de\u4ed9\u201d\uff0c\u51fa\u5c71\u540e\u6253\u8d25\u65e0\u6570\u9ad8\u624b\uff0c\u5374\u56e0\u513f\u5973\u79c1\u60c5\uff0c\u906d\u5230\u9677\u5bb3\uff0c\u6389\u843d\u5c71\u5d16\uff0c\u88ab\u5fc3\u5730\u5584\u826f\u7684\u5973\u5b69\u695a\u695a\u6240\u6551\uff0c\u695a\u695a\u5e2e\u52a9\u7bab\u4e91\u67ab\uff0c\u95ef\u8fc7\u91cd\u91cd\u96be\u5173\uff0c\u6700\u7ec8\u5927\u4ec7\u5f97\u62a5\uff0c\u4e0d\u60f3\u695a\u695a\u5374\u5931\u8e2a\u4e86\uff0c\u4e00\u4e2a\u66f4\u5927\u7684\u9634\u8c0b\u5373\u5c06\u63ed\u5f00\uff0c\u66f4\u591a\u7cbe\u5f69\u6545\u4e8b\uff0c\u5c3d\u5728\u5176\u4e2d\u3002\n\u300a\u6e38\u620f\u8bf4\u660e\u300b\n\u672c\u6e38\u620f\u91c7\u7528\u4f20\u7edfRPG\u6218\u6597\u5f62\u5f0f\uff0c\u901a\u8fc7\u4e3b\u89d2\u4e00\u6b65\u6b65\u7684\u63a2\u7d22\uff0c\u6700\u7ec8\u4e0e\u5fc3\u7231\u7684\u4eba\u7ed3\u5408\uff0c\u6d88\u706d\u90aa\u6076\uff0c\u62ef\u6551\u4e2d\u539f\u3002\n\u300a\u6e38\u620f\u5e2e\u52a9\u300b\n\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u53ca2,4,6,8\u952e\nNPC\u5bf9\u8bdd\uff1a\u786e\u8ba4\u952e\u53ca5\u952e\n\u83dc\u5355\uff0c\u786e\u8ba4\uff1a\u5de6\u8f6f\u952e\n\u8fd4\u56de\uff0c\u8fdb\u5165\u5546\u573a\uff1a\u53f3\u8f6f\u952e\n\u98de\u884c\uff1a1\u952e\n\u67e5\u770b\u4efb\u52a1\uff1a7\u952e\n*\u952e\uff1a\u8fdb\u51fa\u865a\u7a7a\u5883", wrapWidth, Dialog.bigFont, whiteColor, (byte)1);
                GameCanvas.instance.textPage.layout(viewHeight, Dialog.bigFont.getHeight(), 1);
                mode = 33;
                break;
            }

            // Opens the return prompt that updateState case 34 handles.
            case 4:
                mode = 34;
                break;
            }
        } else
        if(Dialog.consumeKey(10, true))
        {
            mode = 0;
        }
    }

    //统计各套装的件数，返回匹配套装的八项加成
    public int[] countSetBonuses(ItemTemplate[] equips)
    {
        final int slotCount = equips.length;
        final int[] setIds = new int[slotCount];
        final int[] groupSizes = new int[slotCount];
        final int[] groupSetIds = new int[slotCount];
        // The eight entries are in the order hp, mp, agility, attack, defense, dodge, crit,
        // magicRes. That is why calculateStats takes attack from index 3.
        final int[] bonuses = new int[8];
        for (int slot = 0; slot < slotCount; slot++)
        {
            if (equips[slot] != null)
            {
                setIds[slot] = equips[slot].setId;
            } else {
                setIds[slot] = -1;
            }
            groupSizes[slot] = 0;
            // -1 in groupSetIds means no group was recorded at that position.
            groupSetIds[slot] = -1;
        }

        int clearedCount = 0;
        int groupIndex = 0;

        // Each pass takes the first uncounted group id, records it at position groupIndex with its number
        // of pieces, and clears those slots to -1.
        do
        {
            clearedCount = 0;
            // setId starts at 0 and is replaced by the first slot value that is still not -1.
            // Example: setIds {5, 5, -1, 5, -1} form the single group (5, 3) in one pass.
            int setId = 0;
            for (int i = 0; i < setIds.length; i++) {
                if (setIds[i] != -1) {
                    setId = setIds[i];
                    break;
                }
            }

            for (int i = 0; i < setIds.length; i++) {
                if (setId == setIds[i]) {
                    groupSetIds[groupIndex] = setIds[i];
                    groupSizes[groupIndex]++;
                    setIds[i] = -1;
                }
            }

            for (int i = 0; i < setIds.length; i++) {
                if (setIds[i] == -1) {
                    clearedCount++;
                }
            }
            groupIndex++;
        }
        while (clearedCount < setIds.length);
        // For each recorded group, a setBonuses row with the same setId and exactly that piece
        // count writes its values. The values are assigned, not added, so when two groups both
        // match, the later one's row is what is returned.
        for (int group = 0; group < groupSetIds.length; group++) {
            if (groupSetIds[group] != -1) {
                for (int row = 0; row < GameCanvas.setBonuses.length; row++) {
                    if (groupSetIds[group] == GameCanvas.setBonuses[row].setId && groupSizes[group] == GameCanvas.setBonuses[row].count) {
                        bonuses[0] = GameCanvas.setBonuses[row].hp;
                        bonuses[1] = GameCanvas.setBonuses[row].mp;
                        bonuses[2] = GameCanvas.setBonuses[row].agility;
                        bonuses[3] = GameCanvas.setBonuses[row].attack;
                        bonuses[4] = GameCanvas.setBonuses[row].defense;
                        bonuses[5] = GameCanvas.setBonuses[row].dodge;
                        bonuses[6] = GameCanvas.setBonuses[row].crit;
                        bonuses[7] = GameCanvas.setBonuses[row].magicRes;
                    }
                }
            }
        }
        return bonuses;
    }

    //在0到max之间循环移动索引
    private int cycleIndex(int idx, int max, int step)
    {
        // Wraps past either end: cycleIndex(0, 4, -1) gives 4 and cycleIndex(4, 4, 1) gives 0. max
        // is the last valid index, not a count.
        final int result = idx + step;
        if(step < 0)
        {
            return result >= 0 ? result : max;
        }
        return result <= max ? result : 0;
    }
}
