package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

public class CharacterPanel {

    public boolean visible;

    public static int screenWidth, screenHeight;

    /** 角色信息框的尺寸 */
    public static int width, height;

    /** 字体的高度 */
    public static final int fontHeight = Fonts.defaultFont.getHeight();

    public InfoPanel resources;

    public static final short[] COSTS = new short[] { 3000, 5000 };

    public static final String[] STAT_LABELS = {
        "\u7b49\u7ea7", "\u8840", "\u84dd", "\u653b\u51fb",
        "\u9632\u5fa1", "\u95ea\u907f", "\u66b4\u51fb", "\u6f5c\u80fd"
    };

    public static final String[] SYSTEM_MENU_ITEMS = {
        "保存游戏", "读取进度", "游戏设置", "游戏帮助", "回主菜单"
    };

    public static final String[] SHORT_STAT_LABELS = {
        "\u7b49\u7ea7", "\u8840", "\u653b", "\u9632", "\u95ea", "\u66b4"
    };

    /**
     * Paired by index with EQUIP_SLOT_SUFFIXES. Both have five entries, as many as the equipment
     * slots copied in calculateStats.
     */
    public static final String[] EQUIP_SLOT_PREFIXES = { "\u6b66", "\u9632", "\u9970", "\u5e3d", "\u978b" };

    public static final String[] EQUIP_SLOT_SUFFIXES = { "\u5668", "\u5177", "\u54c1", "\u5b50", "\u5b50" };

    public static final String[] ITEM_CATEGORY_LABELS = { "\u7269\u54c1", "\u7279\u6b8a", "\u4efb\u52a1" };

    public static final String[] UPGRADE_OPTIONS = { "\u5347\u7ea7", "\u53d6\u6d88" };

    public static final String[] USE_UPGRADE_OPTIONS = { "\u4f7f\u7528", "\u5347\u7ea7", "\u53d6\u6d88" };

    public static final String[] USE_OPTIONS = { "\u4f7f\u7528", "\u53d6\u6d88" };

    public static final String[] CULTIVATION_LABELS = {
        "\u4f60\u6b63\u5904\u4e8e\uff1a", "\u4e0b\u4e00\u7ea7\u522b\uff1a",
        "\u5347\u7ea7\u9700\u6f5c\u80fd\uff1a"
    };

    public static final String[] SET_PIECE_LABELS = { "\u4e8c\u4ef6:", "\u4e09\u4ef6:", "\u56db\u4ef6:" };

    public static final String[] ATTRIBUTE_LABELS = {
        "\u751f\u547d", "\u771f\u6c14", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b",
        "\u95ea\u907f", "\u66b4\u51fb", "\u654f\u6377"
    };

    public static final String[] ARTIFACT_SKILL_LABELS = {
        "\u795e\u5668\u6280\u80fd\uff1a", "\u521d\u9636:", "\u4e2d\u9636:", "\u9ad8\u9636:"
    };

    public static final String[] SWORD_SPIRIT_SKILL_LABELS = {
        "\u5251\u7075\u6280\u80fd\uff1a", "\u521d\u9636:", "\u4e2d\u9636:", "\u9ad8\u9636:"
    };

    public static final String[] ARTIFACT_SKILL_DESCRIPTIONS = {
        "\u653b\u51fb\u591a\u4e2a\u76ee\u6807", "\u5077\u7a83\u76ee\u6807\u7269\u54c1",
        "\u63d0\u5347\u5f02\u5e38\u6297\u6027", "\u63d0\u5347\u6280\u80fd\u653b\u51fb", "\u63d0\u5347\u901f\u5ea6"
    };

    public static final String[] SWORD_SPIRIT_SKILL_DESCRIPTIONS = {
        "\u4f7f\u654c\u4eba\u53d8\u6210\u52a8\u7269", "\u4f7f\u654c\u4eba\u7729\u6655",
        "\u6062\u590d\u6211\u65b9\u751f\u547d", "\u4f7f\u654c\u4eba\u6df7\u4e71",
        "\u653b\u51fb\u5168\u90e8\u654c\u4eba"
    };

    public static final String[] TIER_LABELS = {
        "\uff08\u521d\u9636\uff09", "\uff08\u4e2d\u9636\uff09", "\uff08\u9ad8\u9636\uff09"
    };

    public static final String[] SHOP_OPTIONS = { "\u8d2d\u4e70", "\u51fa\u552e" };

    ItemPreview portrait;

    public int menuIndex;

    private String[] divineSkillNames = new String[ 4 ];

    private String[] detailValues = new String[ 4 ];

    private String learnedText;

    /** 被选中的物品 */
    ItemEntry2 selectedItem;

    /** 被选中的技能 */
    BuffInfo selectedSkill;

    /** 被选中的装备 */
    GearEntry selectedGear;

    private int animStep;

    private int animStepMax;

    private int mainCursor;

    private int itemCursor;

    private int equipCursor;

    Cursor equipDisplay;

    public int[] limits = new int[ 6 ];

    public int[] equipIndices;

    public int[] skillStats = new int[ 6 ];

    public String extraText;

    CommandMenu battleMenu;

    public int actionCursor;

    ItemPreview skillInfoBox;

    public int pageIndex;

    public Animation[] attackAnimations;

    public Animation[] itemButtons;

    private int itemIndex;

    private int selectedSkillIndex;

    private int rageValue;

    private int categoryCursor;

    Cursor gearCursor;

    private int hoverIndex;

    private int itemTargetCursor;

    private CommandMenu gearMenu;

    public int hoverRow;

    private CommandMenu confirmMenu;

    private String[] infoLines = new String[ 3 ];

    /**
     * An eight-step cycle that rises to 2 and back.
     */
    public final static int[] BOB_OFFSETS = { 0, 0, 1, 1, 2, 2, 1, 1 };

    private int cellY;

    public byte mode;

    public final static int[] cellColors = { 616016, 1872759 };

    public final static int[] SCROLL_THUMB_COLORS = { 12563239, 14932035 };

    public final static int[] panelColors = { 11351, 933745 };

    public final static int[] highlightColors = { 64767, 933745 };

    public final static int[] barColors = { 2569663, 11351 };

    public final static int[] FRAME_COLORS = { 16777215, 385536, 8388783, 16737792 };

    /**
     * Each tag carries the same color as FRAME_COLORS at that index: 16777215 is ffffff, 385536 is
     * 05e200, 8388783 is 8000af and 16737792 is ff6600. Change both arrays together.
     */
    public final static String[] colorTags = { "<c=ffffff,000000,1>", "<c=05e200,000000,1>", "<c=8000af,000000,1>", "<c=ff6600,000000,1>" };

    public final static ColorStyle whiteColor = new ColorStyle(16777215, 0, (byte) 0);

    public static final int[] highlightColors2 = { 9032, 933745 };

    public final static int[] cellColors2 = { 615760, 1872759 };

    public int[] barWidths = { 18, 61, 61, 33 };

    public int pendingParam;

    public boolean fromMainMenu;

    private Vector candidates = new Vector();

    Cursor listCursor;

    private int listRow;

    private int listColumn;

    private int listOffset;

    private int cursorOffset;

    private Image biaoImage;

    private Image selectedMarkImage;

    private Image backgroundImage;

    private Animation titleText;

    private Image cellImage;

    private Image equipIconImage;

    private Image arrowImage;

    private Image arrowImage2;

    private Image digitImages;

    private Image lowerMark;

    private Image equalMark;

    private Image greenNumberImage;

    private Image separatorImage;

    private Image xiegangRedImage;

    private Image xiegangYellowImage;

    private Image xiegangGreenImage;

    private Image[] icons;

    private Image[] badgeImages;

    private Image buttonImage;

    private Image a1Image;

    private Image[] rareFrames;

    private Image a2Image;

    private Image cursorImage;

    private Image[] levelImages;

    private Image barImage;

    private Image rankIcon;

    private Image tabRightImage;

    private Image footerImage;

    private Image roleHeadImage;

    private Image goldImage;

    private Image checkIconImage;

    private Animation equipAnimation;

    /**
     * Sets the static screen size to 240 by 320 and the panel to 176 by 208. Each new panel writes
     * these statics again.
     */
    public CharacterPanel(){
        screenWidth = 240;
        screenHeight = 320;
        width = 176;
        height = 208;
        visible = true;
    }

    public void resetScreen(){
        visible = false;
        itemCursor = 0;
        equipCursor = 0;
        // equipCursor is zeroed just above, so this cursor is sized from the first equipment list.
        equipDisplay = new Cursor(GameCanvas.camp.equipmentLists[ equipCursor ].size(), 2, 5);
        gearCursor = new Cursor(GameCanvas.camp.consumableLists[ 0 ].size(), 3, 5);
        itemIndex = 0;
        portrait = null;
        loadRoleStats();
        buildGearMenu(GameCanvas.npcList);
        loadImages();
        resetAnimation();
        mode = 0;
    }

    /**
     * Repeats the reset done by resetScreen, then enters the screen named by key. The key itself
     * becomes mode, so it must fit in a byte.
     */
    public void handleKey(int key) {
        visible = false;
        itemCursor = 0;
        equipCursor = 0;
        equipDisplay = new Cursor(GameCanvas.camp.equipmentLists[ equipCursor ].size(), 2, 5);
        gearCursor = new Cursor(GameCanvas.camp.consumableLists[ 0 ].size(), 3, 5);
        portrait = null;
        itemIndex = 0;
        loadRoleStats();
        buildGearMenu(GameCanvas.npcList);
        loadImages();
        resetAnimation();
        // Skill stats are loaded after loadImages, and only when effects has entries.
        if (!GameCanvas.effects.isEmpty()) {
            loadSkillStats();
        }
        if ( key == 27 ) {
            // 修为尚未达到最高级时才可继续升级
            if(  ((Hero) GameCanvas.heroes.elementAt( 0 )).cultivationLevel < ( GameCanvas.roleSlots.length - 1 ) ) {
                buildTalentMenu();
                updateInfoLines();
                 mode = (byte) key;
            } else {
                showTextTip("恭喜您，修为已经修炼至最高，您已经成为一代高手!", 1);
                 mode = 29;
            }
        } else {
            mode = (byte) key;
            switch ((int) mode) {
                // Mode 2 needs its skill menu and tip built before the first update.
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
     * Opens the filtered list (mode 35) for the category in pendingParam, which is cast to byte
     * before matching.
     */
    public void openSubScreen(int pendingParam, boolean fromMainMenu) {
        visible = false;
        this.pendingParam = pendingParam;
        this.fromMainMenu = fromMainMenu;
        cursorOffset = 1;
        loadImages();
        // The result is not checked. When nothing matches, listCursor keeps the cursor from the
        // previous list.
        buildFilteredList( (byte) this.pendingParam );
        mode = 35;
    }

    /** 收集属于指定类别的所有物品 */
    private boolean buildFilteredList( byte type ) {
        // An item or buff is added once for every category entry equal to type, so a repeated
        // category yields repeated entries. The list mixes ItemEntry2 and GearEntry, each with
        // count 1, so readers must check the type. When nothing matches, it returns false and
        // leaves listCursor untouched.
        candidates.removeAllElements();
        for ( int i = 0; i < GameCanvas.itemInfoTable.length; i++ ) {
            ItemTemplate template = GameCanvas.itemInfoTable[ i ];
            for ( int j = 0; j < template.categories.length; j++ ) {
                if ( template.categories[ j ] == type ) {
                    candidates.addElement( new ItemEntry2(template, 1) );
                }
            }
        }
        for ( int i = 0; i < GameCanvas.buffs.length; i++ ) {
            Buff buff = GameCanvas.buffs[i];
            for ( int j = 0; j < buff.categories.length; j++ ) {
                if ( buff.categories[ j ] == type ) {
                    candidates.addElement( new GearEntry(buff, 1) );
                }
            }
        }
        if ( !candidates.isEmpty()) {
            listCursor = new Cursor( candidates.size(), 3, 6 );
            return true;
        }
        return false;
    }

    /**
     * Collects every equipment list, then consumableLists[0]. The stored entries are the camp's
     * own objects, not new ones. Returns false without replacing listCursor when all lists are
     * empty.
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
     * icons line up by index with GameCanvas.heroes, and attackAnimations and itemButtons with
     * GameCanvas.effects. Reload after either vector changes size.
     */
    public void loadImages() {
        this.resources = GameCanvas.instance.resourceLoader;
        biaoImage = resources.loadImage( "/biao" + GameCanvas.imageExtension);
        selectedMarkImage = resources.loadImage( "/yizhuangbei" + GameCanvas.imageExtension);
        barImage = resources.loadImage( "/bar" + GameCanvas.imageExtension);
        backgroundImage = resources.loadImage( "/d" + GameCanvas.imageExtension);
        cellImage = resources.loadImage("/itemback" + GameCanvas.imageExtension);
        arrowImage = resources.loadImage( "/systemicon" + GameCanvas.imageExtension);
        arrowImage2 = resources.loadImage("/shopse" + GameCanvas.imageExtension);
        equipIconImage = resources.loadImage( "/equipicon" + GameCanvas.imageExtension);
        tabRightImage = GameCanvas.instance.resourceLoader.loadImage("/yao" + GameCanvas.imageExtension);
        rankIcon = resources.loadImage("/jineng" + GameCanvas.imageExtension);
        goldImage = resources.loadImage("/qiandai" + GameCanvas.imageExtension);
        checkIconImage = resources.loadImage("/zz" + GameCanvas.imageExtension);
        digitImages = resources.loadImage("/num_white" + GameCanvas.imageExtension);
        lowerMark = resources.loadImage("/num_red" + GameCanvas.imageExtension);
        equalMark = resources.loadImage("/num_yellow" + GameCanvas.imageExtension);
        greenNumberImage = resources.loadImage("/num_green" + GameCanvas.imageExtension);
        separatorImage = resources.loadImage("/xiegang_w" + GameCanvas.imageExtension);
        xiegangRedImage = resources.loadImage("/xiegang_r" + GameCanvas.imageExtension);
        xiegangYellowImage = resources.loadImage("/xiegang_y" + GameCanvas.imageExtension);
        xiegangGreenImage = resources.loadImage("/xiegang_g" + GameCanvas.imageExtension);
        buttonImage = resources.loadImage("/wenzi" + GameCanvas.imageExtension);
        cursorImage = resources.loadImage("/xiaojian" + GameCanvas.imageExtension);
        footerImage = resources.loadImage("/jingluo" + GameCanvas.imageExtension);
        icons = new Image[ GameCanvas.heroes.size() ];
        for ( int i = 0; i < icons.length; i++ ) {
            Hero hero = (Hero) GameCanvas.heroes.elementAt( i );
            icons[ i ] = resources.loadImage("/rolehead_" + hero.profile.id + GameCanvas.imageExtension);
        }
        roleHeadImage = resources.loadImage("/rolehead_3" + GameCanvas.imageExtension);
        badgeImages = new Image[2];
        for ( int i = 0; i < badgeImages.length; i++ ) {
            badgeImages[ i ] = resources.loadImage("/x" + i + GameCanvas.imageExtension);
        }
        Image[] titleImages = new Image[]{ resources.loadImage("/biaoti" + GameCanvas.imageExtension) };
        titleText = Animation.create( resources.loadData( "/biaoti.a2" ), titleImages );
        Image[] equipImages = new Image[]{ resources.loadImage("/e_q" + GameCanvas.imageExtension), resources.loadImage("/y" + GameCanvas.imageExtension) , resources.loadImage("/wq" + GameCanvas.imageExtension) };
        equipAnimation = Animation.create( resources.loadData( "/e_q.a2" ), equipImages );
        attackAnimations = new Animation[ GameCanvas.effects.size() ];
        itemButtons = new Animation[ GameCanvas.effects.size() ];
        for ( int i = 0; i < GameCanvas.effects.size(); i++ ) {
        // Every element of effects is cast to EnemyUnit. attackAnimations[i] uses the unit's own
        // image names, and itemButtons[i] uses the equipments entry at its equipmentIndex.
        EnemyUnit enemy = (EnemyUnit) GameCanvas.effects.elementAt( i );
        String[] valueNames = enemy.template.imageNames ;
            Image[] images = new Image[ valueNames.length ];
            for ( int j = 0; j < valueNames.length; j++ ) {
                images[ j ] = ErrorLogger.loadImage(  "/action/" + valueNames[ j ] + GameCanvas.imageExtension);
            }
            String name = enemy.template.animationName ;
            name = "/action/" + name + ".a2";
            attackAnimations[ i ] = Animation.create(name, images );
            valueNames = GameCanvas.equipments[ enemy.template.equipmentIndex].imageNames;
            images = new Image[ valueNames.length ];
            for ( int j = 0; j < valueNames.length; j++ ) {
            images[ j ] = ErrorLogger.loadImage( "/action/" + valueNames[ j ] + GameCanvas.imageExtension);
            }
            name = GameCanvas.equipments[ enemy.template.equipmentIndex].animationName;
            name = "/action/" + name + ".a2";
            itemButtons[ i ] = Animation.create(name, images );
        }
        a1Image = resources.loadImage("/a_1" + GameCanvas.imageExtension);
        a2Image = resources.loadImage("/a_2" + GameCanvas.imageExtension);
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
     * Drops references so the images can be collected. loadImages must run again before the panel
     * draws.
     */
    public void releaseImages() {
    biaoImage = null;
    barImage = null;
    backgroundImage = null;
    cellImage = null;
    arrowImage = null;
    equipIconImage = null;
    rankIcon = null;
    digitImages = null;
    lowerMark = null;
    equalMark = null;
    greenNumberImage = null;
    separatorImage = null;
    xiegangRedImage = null;
    xiegangYellowImage = null;
    xiegangGreenImage = null;
    buttonImage = null;
    cursorImage = null;
    footerImage = null;
    icons = null;
    badgeImages = null;
    titleText = null;
    equipAnimation = null;
    a1Image = null;
    a2Image = null;
    rareFrames = null;
    levelImages = null;
    attackAnimations = null;
    itemButtons = null;
    }

    /**
     * Advances only the widget of the current mode. Modes 23, 33 and 36 to 39 call update without
     * a null check, so gearMenu, levelMenu and listCursor must exist before entering them.
     */
    public void updateScreen() {
        switch ( mode ) {
            case 0:
                // Mode 0 counts animStep up to animStepMax and then holds.
                if ( animStep < animStepMax )
                    animStep++;
                break;
            case 2 :
            case 9 :
                if ( battleMenu != null )
                    battleMenu.update();
                if (portrait != null) {
                    portrait.update();
                }
                break;
            case 4 :
            case 20 :
                if ( gearCursor != null )
                    gearCursor.update();
                break;
            case 7 :
            case 8 :
                if ( equipDisplay != null )
                    equipDisplay.update();
                break;
            case 23 :
                gearMenu.update();
                break;
            case 30 :
            case 31 :
                if ( GameCanvas.instance.skillMenu != null )
                    GameCanvas.instance.skillMenu.update();
                break;
            case 33 :
                GameCanvas.instance.levelMenu.update();
                break;
            case 35 :
                if (portrait != null) {
                    portrait.update();
                }
                break;
            case 36 :
            case 37 :
            case 38 :
            case 39 :
                listCursor.update();
                if (portrait != null) {
                    portrait.update();
                }
                break;
            default:
                break;
        }
    }

    /** 当前修为、下一级修为和升级所需潜能 */
    private void updateInfoLines() {
    // A cultivationLevel of -1 means no level yet, so slot 0 is shown as the next one. From 9 on,
    // slot 9 is shown as current with no next level, so roleSlots needs at least ten entries.
    // Example: level 3 shows slot 3, then slot 4 with slot 4's requiredPotential.
    Hero hero = (Hero) GameCanvas.heroes.elementAt( 0 );
        if ( hero.cultivationLevel == -1 ) {
            infoLines[ 0 ] = "无";
            infoLines[ 1 ] = GameCanvas.roleSlots[
                hero.cultivationLevel + 1 ].name;
            infoLines[ 2 ] = "" + GameCanvas.roleSlots[
                hero.cultivationLevel + 1 ].requiredPotential ;

        } else {
            if ( hero.cultivationLevel < 9 ) {
                infoLines[ 0 ] = GameCanvas.roleSlots[
                    hero.cultivationLevel ].name;
                infoLines[ 1 ] = GameCanvas.roleSlots [
                    hero.cultivationLevel + 1 ].name;
                infoLines[ 2 ] = "" + GameCanvas.roleSlots[
                    hero.cultivationLevel + 1 ].requiredPotential ;
            } else {
                infoLines[ 0 ] = GameCanvas.roleSlots[
                    9 ].name;
                infoLines[ 1 ] = "\u65E0";
                infoLines[ 2 ] = "";
            }
        }
    }

    /**
     * user is the hero at itemCursor. With targetCount above 1, the skill goes to every hero and
     * mana is charged once. Otherwise it goes to the hero at pageIndex, and mana is charged only
     * if that hero's hp is below maxHp. Every path resets pageIndex to 0 and sets mode 9.
     */
    public void useSkill() {
        Hero user = (Hero)GameCanvas.heroes.elementAt(itemCursor);
        if ( selectedSkill.targetCount > 1) {
            for (int i = 0; i < GameCanvas.heroes.size(); i++ ) {
            ((Hero)GameCanvas.heroes.elementAt(i)).applySkill ( selectedSkill );
            }
            GameCanvas.instance.showMessageFull(user.profile.name + "使用了" + selectedSkill.name ,
             (byte)0, (byte)0, false);
            user.mana -= selectedSkill.manaCost ;
            pageIndex = 0;
            mode   = 9;
        } else {
            Hero target = (Hero)GameCanvas.heroes.elementAt(pageIndex);
            if (target.hp < target.maxHp) {
                target.applySkill (selectedSkill);
                user.mana -= selectedSkill.manaCost ;
                GameCanvas.instance.showMessageFull(user.profile.name + "使用了" + selectedSkill.name ,
                (byte)0, (byte)0, false);
                pageIndex = 0;
                mode   = 9;
            } else {
                GameCanvas.instance.showMessageFull("不需要使用这个技能" , (byte)0, (byte)0, false);
                        pageIndex = 0;
                        mode   = 9;
            }
        }
    }

    /**
     * True when any of the six bonuses is positive.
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
     * The restore fields come from gear, but the restricted flag comes from selectedGear.
     * selectedGear must therefore be set before this and the two checks below are called.
     */
    public boolean canRestore(GearEntry gear) {
        if(( gear.item.hpRestore <= 0
             &&  gear.item.hpRestorePercent <= 0 )
             || selectedGear.item.restricted
        ) {
            return false;
        }
        return true;
    }

    public boolean canRestoreEnergy(GearEntry gear) {
        if(( gear.item.manaRestore <= 0
            && gear.item.manaRestorePercent <= 0 )
            || selectedGear.item.restricted
       ) {
        return false;
       }
        return true;
    }

    public boolean hasExtraEffect(GearEntry gear) {
        if( gear.item.effectValue > 0
             && !selectedGear.item.restricted
        ) return true;
        return false;
    }

    /** 显示技能下一级的说明 */
    public void buildSkillPanel() {
        // The text describes the next level, taken as buffTable[id + 1], so that entry must exist.
        // The wrap width is 176 - 10 = 166 pixels.
        int labelX = width - 10;
        int labelY = Fonts.defaultFont.getLineHeight() + 2;
        skillInfoBox = new ItemPreview(nextSkillLevel( selectedSkill ).getDescription( true ), labelX,
                Fonts.defaultFont, whiteColor,
                (byte) 1 );
        // 120 equals half of the 240-pixel screenWidth.
        skillInfoBox.setPosition(120, labelY, 2 );
    }

    private BuffInfo nextSkillLevel( BuffInfo skill ) {
       return GameCanvas.buffTable[skill.id + 1];
    }

    /** 计算换上该装备后角色的属性 */
    public int[] calculateStats(ItemTemplate item) {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(itemCursor);
        ItemTemplate[] gears = new ItemTemplate[5];
        // Copies the five worn slots. The candidate overwrites its own slot on every pass, so
        // after the loop the set count sees the outfit with item in place.
        for (int i = 0; i < gears.length; i++) {
            gears[i] = hero.equipment[i];
            gears[item.slot] = item;
        }
        int[] counts = countSetBonuses(gears);
        int[] stats = new int[6];
        if (item != null) {
            int[] oldStats = new int[6];
            // If no worn piece shares the itemId, oldStats stays zero and the new bonuses are
            // simply added. If several match, the last one found wins.
            for (int i = 0; i < hero.equipment.length; i++) {
                if (hero.equipment[i] != null && hero.equipment[i].itemId == item.itemId) {
                    oldStats[0] = hero.equipment[i].hpBonus;
                    oldStats[1] = hero.equipment[i].manaBonus;
                    oldStats[2] = hero.equipment[i].attackBonus;
                    oldStats[3] = hero.equipment[i].defenseBonus;
                    oldStats[4] = hero.equipment[i].dodgeBonus;
                    oldStats[5] = hero.equipment[i].critBonus;
                }
            }
            stats[0] = hero.maxHp - oldStats[0] + item.hpBonus + counts[0];
            stats[1] = hero.maxMana - oldStats[1] + item.manaBonus + counts[1];
            // Stats 2 to 5 take their set bonuses from counts[3] to counts[6]. counts[2] is read
            // by none of the six values.
            stats[2] = hero.attack - oldStats[2] + item.attackBonus + counts[3];
            stats[3] = hero.defense - oldStats[3] + item.defenseBonus + counts[4];
            stats[4] = hero.dodge - oldStats[4] + item.dodgeBonus + counts[5];
            stats[5] = hero.crit - oldStats[5] + item.critBonus + counts[6];
            // A positive boost is removed from the preview. With the 530 above and hpBoost 20, the
            // shown value is 510. A zero or negative boost leaves the value alone.
            if (hero.hpBoost > 0) {
            stats[0] = hero.maxHp - oldStats[0] + item.hpBonus + counts[0] - hero.hpBoost;
            }
            if (hero.manaBoost > 0) {
            stats[1] = hero.maxMana - oldStats[1] + item.manaBonus + counts[1] - hero.manaBoost;
            }
            if (hero.attackBoost > 0) {
            stats[2] = hero.attack - oldStats[2] + item.attackBonus + counts[3] - hero.attackBoost;
            }
            if (hero.defenseBoost > 0) {
            stats[3] = hero.defense - oldStats[3] + item.defenseBonus + counts[4] - hero.defenseBoost;
            }
            if (hero.dodgeBoost > 0) {
            stats[4] = hero.dodge - oldStats[4] + item.dodgeBonus + counts[5] - hero.dodgeBoost;
            }
            if (hero.critBoost > 0) {
            stats[5] = hero.crit - oldStats[5] + item.critBonus + counts[6] - hero.critBoost;
            }

            // These are upper bounds only: 99999 for hp and mana, 9999 for attack and defense, and
            // 100 for dodge and crit. Negative results pass through unchanged.
            if ( stats[0] > 99999 ) stats[0] = 99999;
            if ( stats[1] > 99999 ) stats[1] = 99999;
            if ( stats[2] > 9999 ) stats[2] = 9999;
            if ( stats[3] > 9999 ) stats[3] = 9999;
            if ( stats[4]  > 100 ) stats[4] = 100 ;
            if ( stats[5]  > 100 ) stats[5] = 100 ;
    }
        return stats;
    }
}
