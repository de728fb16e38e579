package unnamed;

public class CharacterPanel {
    public boolean visible;
    public static int screenHeight, width, height;
    /**
     * This is read once when the class is initialised, so Background.gameFont must already be set
     * before CharacterPanel is first touched.
     */
    public static final int fontHeight = Background.gameFont.getHeight();

    public InfoPanel infoPanel;
    
    /**
     * Price to raise a unit from level 1 and from level 2, read as upgradeCosts[level - 1]. Values
     * must stay within short range.
     */
    public static final short[] upgradeCosts = new short[]{3000, 5000};

    public static final String[] mainMenuLabels = new String[]{
            "保存游戏", "读取进度", "游戏设置", "游戏帮助", "回主菜单"
    };

    public static final String[] statLabels = new String[]{
            "等级", "血", "攻", "防", "闪", "暴"
    };

    public static final String[] equipSlotLabels = new String[]{
            "武", "防", "饰", "帽", "鞋"
    };

    public static final String[] equipTypeNames = new String[]{
            "器", "具", "品", "子", "子"
    };

    public static final String[] bagTabNames = new String[]{
            "物品", "特殊", "任务"
    };

    public static final String[] upgradeOptions = new String[]{
            "升级", "取消"
    };

    public static final String[] equipActionLabels = new String[]{
            "使用", "升级", "取消"
    };

    public static final String[] useCancelLabels = new String[]{
            "使用", "取消"
    };

    public static final String[] levelInfoLabels = new String[]{
            "你正处于：", "下一级别：", "升级需潜能："
    };

    public static final String[] attributeLabels = new String[]{
            "生命", "真气", "攻击力", "防御力", "闪避", "暴击", "敏捷"
    };

    public static final String[] tierLabels = new String[]{
            "（初阶）", "（中阶）", "（高阶）"
    };

    public static final String[] TRADE_LABELS = new String[]{
            "购买", "出售"
    };

    TextBlock previewPanel;
    private String[] divineSkillNames = new String[4];
    private String[] detailValues = new String[4];
    ItemEntry2 selectedItem;
    Stage selectedSkill;
    GearEntry selectedGear;

    private int mainCursor;
    private int itemCursor;
    private int equipCursor;
    Cursor equipDisplay;
    public int[] equipIndices;
    CommandMenu battleMenu;
    public int actionCursor;
    public int pageIndex;
    private int itemIndex;
    private int selectedSkillIndex;
    private int rageValue;
    private int categoryCursor;
    Cursor gearCursor;
    private int hoverIndex;
    private int itemTargetCursor;
    private CommandMenu gearMenu;

    private String[] infoLines = new String[3];
    public byte mode;
    private int buttonY;
    private int cursorX;
    private int cursorOffset;

    public void updateMainMenu() {
        if (GameCanvas.isUpPressed()) {
            // The bound 5 is the last index, so the cursor spans 0 to 5, and each value is handled
            // by one branch below.
            mainCursor = cycleIndex(mainCursor, 5, -1);
            refreshMainMenu();
        } else if (GameCanvas.isDownPressed()) {
            mainCursor = cycleIndex(mainCursor, 5, 1);
            refreshMainMenu();
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            // Any confirm resets itemCursor, so the next screen starts on the first hero.
            itemCursor = 0;
            if (mainCursor == 0) {
                mode = 1;
            } else if (mainCursor == 1) {
                buildSkillMenu();
                mode = 2;
            } else if (mainCursor == 2) {
                // Mode 3 steps through GameCanvas.effects, so it only opens when that list is
                // non-empty.
                if (GameCanvas.effects.isEmpty()) {
                    GameCanvas.instance.showMessageFull("您还没有获得神器!", (byte) 0, (byte) 0, false);
                } else {
                    loadSkillStats();
                    mode = 3;
                }
            } else if (mainCursor == 3) {
                mode = 4;
            } else if (mainCursor == 4) {
                // Mode 5 is only entered when gearMenu exists.
                if (gearMenu != null) {
                    mode = 5;
                } else {
                    GameCanvas.instance.showMessageFull("没有任务", (byte) 0, (byte) 0, false);
                }
            } else if (mainCursor == 5) {
                if (GameCanvas.instance.needsRedraw) {
                    GameCanvas.instance.showMessageFull("请按照提示操作", (byte) 0, (byte) 0, false);
                } else {
                    mode = 6;
                }
            }
        } else if (Background.isKeyPressed(10, true)) {
            releaseImages();
            visible = true;
        }
    }

    public void updateItemMenu() {
        int heroCount = GameCanvas.heroes.size();
        if (GameCanvas.isUpPressed()) {
            // The bound is heroCount - 1, the last hero index. Stats reload so the panel follows
            // the cursor.
            itemCursor = cycleIndex(itemCursor, heroCount - 1, -1);
            loadRoleStats();
        } else if (GameCanvas.isDownPressed()) {
            itemCursor = cycleIndex(itemCursor, heroCount - 1, 1);
            loadRoleStats();
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            showEquipTip();
            mode = 7;
        } else if (Background.isKeyPressed(10, true)) {
            mode = 0;
        }
    }

    public void updateEquipMenu() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(itemCursor);
        if (GameCanvas.isLeftPressed()) {
            equipCursor = cycleIndex(equipCursor, 4, -1);
            // Changing slot puts the item list selection back on its first entry.
            equipDisplay.selection = 0;
            showEquipTip();
        } else if (GameCanvas.isRightPressed()) {
            equipCursor = cycleIndex(equipCursor, 4, 1);
            equipDisplay.selection = 0;
            showEquipTip();
        } else if (GameCanvas.isUpPressed()) {
            // slots are laid out in rows of three
            if (equipCursor > 2) {
                // Slots 0–2 form the top row and 3–4 the bottom row, so up maps 3→0 and 4→1, and
                // slots 0–2 stay where they are.
                equipCursor -= 3;
            }
            equipDisplay.selection = 0;
            showEquipTip();
        } else if (GameCanvas.isDownPressed()) {
            // Down maps 0→3 and 1→4. Slot 2 has nothing below it and stays where it is.
            if (equipCursor < 2) {
                equipCursor += 3;
            }
            equipDisplay.selection = 0;
            showEquipTip();
        }

        if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            // Called before itemCount and selectedItem are read. calculateStats is only reached
            // when the list has at least one item.
            showItemListTip();
            if (equipDisplay.itemCount > 0) {
                equipIndices = calculateStats(selectedItem.item);
                mode = 8;
            } else {
                GameCanvas.instance.showMessageFull("没有可以装备的物品", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            mode = 1;
        }
    }

    public void updateEquipConfirm() {
        // This runs every frame: input moves the list cursor first, then the tip and the stat
        // preview in equipIndices are recomputed for the new selection.
        equipDisplay.handleInput();
        showItemListTip();
        equipIndices = calculateStats(selectedItem.item);
        if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            if (equipSelectedItem()) {
                showEquipTip();
                loadRoleStats();
                mode = 7;
            }
        } else if (Background.isKeyPressed(10, true)) {
            showEquipTip();
            mode = 7;
        }
    }

    public void updateUnequipMenu() {
        int heroCount = GameCanvas.heroes.size();
        if (GameCanvas.isLeftPressed()) {
            itemCursor = cycleIndex(itemCursor, heroCount - 1, -1);
            // Changing hero rebuilds the skill menu so it lists the new hero's skills.
            buildSkillMenu();
        } else if (GameCanvas.isRightPressed()) {
            itemCursor = cycleIndex(itemCursor, heroCount - 1, 1);
            buildSkillMenu();
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            showSkillTip();
            mode = 9;
        } else if (Background.isKeyPressed(10, true)) {
            mode = 0;
            previewPanel = null;
        }
    }

    public void updateSkillMenu() {
        if (battleMenu != null) {
            // battleMenu may be null, and then only the tip is refreshed.
            battleMenu.update();
        }
        showSkillTip();
        if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            if (canUseSkill() || canTrainSkill()) {
                // actionCursor is reset because the next menu can have two or three entries, and a
                // cursor left at 2 would fall outside a two-entry menu.
                actionCursor = 0;
                mode = 10;
            } else {
                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            previewPanel = null;
            mode = 2;
        }
    }

    public void updateSkillSelection() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(itemCursor);
        if (GameCanvas.isLeftPressed()) {
            // The entries depend on the skill. If it can be used and trained, equipActionLabels
            // applies (use, upgrade, cancel). If it can only be used, useCancelLabels applies.
            // Otherwise upgradeOptions applies. The bound is always the last index of the list in
            // play.
            if (canUseSkill()) {
                if (canTrainSkill()) {
                    actionCursor = cycleIndex(actionCursor, equipActionLabels.length - 1, -1);
                } else {
                    actionCursor = cycleIndex(actionCursor, useCancelLabels.length - 1, -1);
                }
            } else {
                actionCursor = cycleIndex(actionCursor, upgradeOptions.length - 1, -1);
            }
        } else if (GameCanvas.isRightPressed()) {
            if (canUseSkill()) {
                if (canTrainSkill()) {
                    actionCursor = cycleIndex(actionCursor, equipActionLabels.length - 1, 1);
                } else {
                    actionCursor = cycleIndex(actionCursor, useCancelLabels.length - 1, 1);
                }
            } else {
                actionCursor = cycleIndex(actionCursor, upgradeOptions.length - 1, 1);
            }
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            if (canUseSkill()) {
                if (canTrainSkill()) {
                    switch (actionCursor) {
                        case 0:
                            // Using needs enough qi and at least one hurt role. Qi is checked
                            // first, so a shortage is reported even when nobody is hurt.
                            if (hero.qi < selectedSkill.qiCost) {
                                GameCanvas.instance.showMessageFull("真气不足!", (byte) 0, (byte) 0, false);
                            } else if (anyRoleHurt()) {
                                pageIndex = 0;
                                mode = 12;
                            } else {
                                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                            }
                            break;
                        case 1:
                            buildSkillPanel();
                            mode = 11;
                            break;
                        case 2:
                            mode = 9;
                            break;
                    }
                } else {
                    switch (actionCursor) {
                        case 0:
                            if (hero.qi < selectedSkill.qiCost) {
                                GameCanvas.instance.showMessageFull("真气不足!", (byte) 0, (byte) 0, false);
                            } else if (anyRoleHurt()) {
                                pageIndex = 0;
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
                        buildSkillPanel();
                        mode = 11;
                        break;
                    case 1:
                        mode = 9;
                        break;
                }
            } else {
                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            actionCursor = 0;
            mode = 9;
        }
    }

    public void updateUpgradeItem() {
        Hero hero = (Hero) GameCanvas.heroes.elementAt(itemCursor);
        if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            if (GameCanvas.camp.money >= selectedSkill.upgradeCost) {
                // replace the skill with its next level in the same slot
                int oldValue = hero.indexOfSkill(selectedSkill);
                // The index must be read before removeSkill, or the new level could not go back
                // into the old position.
                hero.removeSkill(selectedSkill);
                hero.insertSkill(nextSkillLevel(selectedSkill), oldValue);
                // selectedSkill is not reassigned after the swap, so the price charged is the old
                // level's upgradeCost.
                GameCanvas.camp.money -= selectedSkill.upgradeCost;
                showSkillTip();
                mode = 9;
                GameCanvas.instance.showMessageFull("升级成功", (byte) 0, (byte) 0, false);
            } else {
                GameCanvas.instance.showMessageFull("金钱不足", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            actionCursor = 0;
            mode = 9;
        }
    }

    public void updateTargetList() {
        if (GameCanvas.isLeftPressed()) {
            pageIndex = cycleIndex(pageIndex, GameCanvas.heroes.size() - 1, -1);
        } else if (GameCanvas.isRightPressed()) {
            pageIndex = cycleIndex(pageIndex, GameCanvas.heroes.size() - 1, 1);
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            // Confirm applies the skill to the hero at pageIndex. Back resets both pageIndex and
            // actionCursor so the next entry starts fresh.
            useSkill();
        } else if (Background.isKeyPressed(10, true)) {
            pageIndex = 0;
            actionCursor = 0;
            mode = 9;
        }
    }

    public void updateSkillPage() {
        if (GameCanvas.isUpPressed()) {
            // The bound is the last index of GameCanvas.effects. Stats reload on each move.
            itemIndex = cycleIndex(itemIndex, GameCanvas.effects.size() - 1, -1);
            loadSkillStats();
        } else if (GameCanvas.isDownPressed()) {
            itemIndex = cycleIndex(itemIndex, GameCanvas.effects.size() - 1, 1);
            loadSkillStats();
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            mode = 13;
        } else if (Background.isKeyPressed(10, true)) {
            mode = 0;
        }
    }

    public void updateSkillDetail() {
        EnemyUnit enemy = (EnemyUnit) GameCanvas.effects.elementAt(itemIndex);
        if (GameCanvas.isLeftPressed()) {
            // Three choices, indices 0 to 2: toggle active, raise level, show detail.
            selectedSkillIndex = cycleIndex(selectedSkillIndex, 2, -1);
        } else if (GameCanvas.isRightPressed()) {
            selectedSkillIndex = cycleIndex(selectedSkillIndex, 2, 1);
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            switch (selectedSkillIndex) {
                case 0:
                    // toggles whether this one is the active unit
                    if (Hero.activeUnit == enemy) {
                        Hero.setActiveUnit(-1);
                    } else {
                        Hero.setActiveUnit(itemIndex);
                    }
                    break;
                case 1:
                    // Levels run up to 3. At 3 the raise screen is not opened.
                    if (enemy.level < 3) {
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
        } else if (Background.isKeyPressed(10, true)) {
            mode = 3;
        }
    }

    public void updateSkillLevel() {
        EnemyUnit enemy = (EnemyUnit) GameCanvas.effects.elementAt(itemIndex);
        if (GameCanvas.isLeftPressed()) {
            // Two choices: 0 goes on to the raise confirmation, 1 returns to mode 3.
            rageValue = cycleIndex(rageValue, 1, -1);
        } else if (GameCanvas.isRightPressed()) {
            rageValue = cycleIndex(rageValue, 1, 1);
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            switch (rageValue) {
                case 0:
                    if (enemy.level < 3) {
                        mode = 16;
                    } else {
                        GameCanvas.instance.showMessageFull("等级已满", (byte) 0, (byte) 0, false);
                    }
                    break;
                case 1:
                    mode = 3;
                    break;
            }
        } else if (Background.isKeyPressed(10, true)) {
            mode = 3;
        }
    }

    public void upgradeSkill() {
        EnemyUnit enemy = (EnemyUnit) GameCanvas.effects.elementAt(itemIndex);
        if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            if (enemy.level < 3) {
                System.err.println("money:" + GameCanvas.camp.money);
                System.err.println("quality:" + upgradeCosts[enemy.level - 1]);
                // upgradeCosts is indexed by level - 1: level 1 pays 3000, level 2 pays 5000, and
                // level 3 is the cap. A level below 1 would index out of range. Money is compared
                // before it is subtracted, so a short purchase is refused rather than leaving
                // money reduced below the cost.
                if (GameCanvas.camp.money >= upgradeCosts[enemy.level - 1]) {
                    GameCanvas.camp.money -= upgradeCosts[enemy.level - 1];
                    enemy.setLevel(enemy.level + 1);
                    loadSkillStats();
                    mode = 13;
                    GameCanvas.instance.showMessageFull("升级成功", (byte) 0, (byte) 0, false);
                } else {
                    GameCanvas.instance.showMessageFull("金钱不足", (byte) 0, (byte) 0, false);
                }
            } else {
                GameCanvas.instance.showMessageFull("等级已满", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            mode = 13;
        }
    }

    public void upgradeSkillConfirm() {
        EnemyUnit enemy = (EnemyUnit) GameCanvas.effects.elementAt(itemIndex);
        if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            if (enemy.level < 3) {
                System.err.println("money:" + GameCanvas.camp.money);
                System.err.println("quality:" + upgradeCosts[enemy.level - 1]);
                // Same rule as upgradeSkill: level 1 costs 3000, level 2 costs 5000, and level 3
                // cannot be raised.
                if (GameCanvas.camp.money >= upgradeCosts[enemy.level - 1]) {
                    GameCanvas.camp.money -= upgradeCosts[enemy.level - 1];
                    enemy.setLevel(enemy.level + 1);
                    loadSkillStats();
                    mode = 13;
                    GameCanvas.instance.showMessageFull("升级成功", (byte) 0, (byte) 0, false);
                } else {
                    GameCanvas.instance.showMessageFull("金钱不足", (byte) 0, (byte) 0, false);
                }
            } else {
                GameCanvas.instance.showMessageFull("等级已满", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            mode = 13;
        }
    }

    public void updateCategoryMenu() {
        if (GameCanvas.isUpPressed()) {
            categoryCursor = cycleIndex(categoryCursor, bagTabNames.length - 1, -1);
            showGearTip();
        } else if (GameCanvas.isDownPressed()) {
            categoryCursor = cycleIndex(categoryCursor, bagTabNames.length - 1, 1);
            showGearTip();
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            showGearTip();
            // The empty check comes after showGearTip, so it reads the count for the tab now under
            // categoryCursor.
            if (gearCursor.itemCount > 0) {
                mode = 20;
            } else {
                GameCanvas.instance.showMessageFull("物品栏为空", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            previewPanel = null;
            mode = 0;
        }
    }

    public void updateCategoryConfirm() {
        gearCursor.handleInput();
        showGearTip();
        if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            // Index 2 is the third bag tab. Its items cannot be used from this menu.
            if (categoryCursor != 2) {
                mode = 21;
            } else {
                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            mode = 4;
        }
    }

    public void updateStatusMenu() {
        if (GameCanvas.isLeftPressed()) {
            hoverIndex = cycleIndex(hoverIndex, useCancelLabels.length - 1, -1);
        } else if (GameCanvas.isRightPressed()) {
            hoverIndex = cycleIndex(hoverIndex, useCancelLabels.length - 1, 1);
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            // 0 goes on to choosing a target in mode 22. 1 returns to the item list, the same as
            // backing out.
            switch (hoverIndex) {
                case 0:
                    mode = 22;
                    break;
                case 1:
                    mode = 20;
                    break;
            }
        } else if (Background.isKeyPressed(10, true)) {
            mode = 20;
        }
    }

    public void useItemMenu() {
        int maxTarget;
        // with an active unit there is one extra target after the heroes
        if (Hero.hasActiveUnit()) {
            maxTarget = GameCanvas.heroes.size();
        } else {
            // Without an active unit the last index is the last hero, so the cursor can never
            // reach the active-unit slot.
            maxTarget = GameCanvas.heroes.size() - 1;
        }
        if (GameCanvas.isUpPressed()) {
            itemTargetCursor = cycleIndex(itemTargetCursor, maxTarget, -1);
        } else if (GameCanvas.isDownPressed()) {
            itemTargetCursor = cycleIndex(itemTargetCursor, maxTarget, 1);
        } else if (GameCanvas.isFirePressed() || Background.isKeyPressed(9, true)) {
            if (itemTargetCursor < GameCanvas.heroes.size()) {
                Hero hero = (Hero) GameCanvas.heroes.elementAt(itemTargetCursor);
                if (hasStatBonus(selectedGear)) {
                    if (hero.gender == 0) {
                        GameCanvas.instance.showMessageFull("此物品不适合男性角色", (byte) 0, (byte) 0, false);
                    } else if (GameCanvas.camp.potential < selectedGear.item.potentialCost) {
                        GameCanvas.instance.showMessageFull("潜能不足!", (byte) 0, (byte) 0, false);
                    } else if (selectedGear.item.attackBonus > 0 && hero.baseAttack + hero.bonusAttack >= 9999 ||
                            selectedGear.item.defenseBonus > 0 && hero.baseDefense + hero.bonusDefense >= 9999 ||
                            selectedGear.item.hpBonus > 0 && hero.baseHp + hero.bonusHp >= 99999 ||
                            selectedGear.item.qiBonus > 0 && hero.baseQi + hero.bonusQi >= 99999 ||
                            selectedGear.item.dodgeBonus > 0 && hero.baseDodge + hero.bonusDodge >= 100 ||
                            selectedGear.item.critBonus > 0 && hero.baseCrit + hero.bonusCrit >= 100) {
                        GameCanvas.instance.showMessageFull("属性已满无法使用", (byte) 0, (byte) 0, false);
                    } else if (hero.useItem(selectedGear)) {
                        GameCanvas.instance.showMessageFull(hero.info.name + "使用了" + selectedGear.item.name + "\n" + "潜能" + "-" + selectedGear.item.potentialCost, (byte) 0, (byte) 0, false);
                        GameCanvas.camp.potential -= selectedGear.item.potentialCost;
                        hero.updateStats();
                    } else {
                        GameCanvas.instance.showMessageFull(hero.info.name + "使用了" + selectedGear.item.name + "\n" + "潜能" + "-" + selectedGear.item.potentialCost, (byte) 0, (byte) 0, false);
                        GameCanvas.camp.potential -= selectedGear.item.potentialCost;
                        hero.updateStats();
                        showGearTip();
                        mode = 20;
                    }
                } else if (canRestore(selectedGear)) {
                    // Healing items are only spent on a hero below max hp. Energy items are only
                    // spent below max energy, and revive items only on a hero at 0 hp or less.
                    if (hero.hp < hero.maxHp) {
                        if (hero.useItem(selectedGear)) {
                            GameCanvas.instance.showMessageFull(hero.info.name + "使用了" + selectedGear.item.name, (byte) 0, (byte) 0, false);
                        } else {
                            showGearTip();
                            mode = 20;
                        }
                    } else {
                        GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                    }
                } else if (canRestoreEnergy(selectedGear)) {
                    if (hero.qi < hero.maxQi) {
                        if (hero.useItem(selectedGear)) {
                            GameCanvas.instance.showMessageFull(hero.info.name + "使用了" + selectedGear.item.name, (byte) 0, (byte) 0, false);
                        } else {
                            showGearTip();
                            mode = 20;
                        }
                    } else {
                        GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                    }
                } else if (hasExtraEffect(selectedGear)) {
                    if (hero.energy < hero.maxEnergy) {
                        if (hero.useItem(selectedGear)) {
                            GameCanvas.instance.showMessageFull(hero.info.name + "使用了" + selectedGear.item.name, (byte) 0, (byte) 0, false);
                        } else {
                            showGearTip();
                            mode = 20;
                        }
                    } else {
                        GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                    }
                } else if (selectedGear.item.revives) {
                    if (hero.hp <= 0) {
                        if (hero.useItem(selectedGear)) {
                            GameCanvas.instance.showMessageFull(hero.info.name + "使用了" + selectedGear.item.name, (byte) 0, (byte) 0, false);
                        } else {
                            showGearTip();
                            mode = 20;
                        }
                    } else {
                        GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                    }
                } else {
                    GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                }
            } else if (hasStatBonus(selectedGear)) {
                // the target past the heroes is the active unit
                GameCanvas.instance.showMessageFull("神器无法使用此药品", (byte) 0, (byte) 0, false);
            } else if (canRestore(selectedGear)) {
                // The active unit takes healing, energy and revive items under the same conditions
                // as a hero, but never stat items.
                if (Hero.activeUnit.hp < Hero.activeUnit.maxHp) {
                    if (Hero.activeUnit.useItem(selectedGear)) {
                        GameCanvas.instance.showMessageFull(Hero.activeUnit.info.name + "使用了" + selectedGear.item.name, (byte) 0, (byte) 0, false);
                    } else {
                        showGearTip();
                        mode = 20;
                    }
                } else {
                    GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                }
            } else if (hasExtraEffect(selectedGear)) {
                if (Hero.activeUnit.energy < Hero.activeUnit.maxEnergy) {
                    if (Hero.activeUnit.useItem(selectedGear)) {
                        GameCanvas.instance.showMessageFull(Hero.activeUnit.info.name + "使用了" + selectedGear.item.name, (byte) 0, (byte) 0, false);
                    } else {
                        showGearTip();
                        mode = 20;
                    }
                } else {
                    GameCanvas.instance.showMessageFull("不需要使用这件物品", (byte) 0, (byte) 0, false);
                }
            } else if (selectedGear.item.revives) {
                if (Hero.activeUnit.hp <= 0) {
                    if (Hero.activeUnit.useItem(selectedGear)) {
                        GameCanvas.instance.showMessageFull(Hero.activeUnit.info.name + "使用了" + selectedGear.item.name, (byte) 0, (byte) 0, false);
                    } else {
                        showGearTip();
                        mode = 20;
                    }
                } else {
                    GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
                }
            } else {
                GameCanvas.instance.showMessageFull("无法使用!", (byte) 0, (byte) 0, false);
            }
        } else if (Background.isKeyPressed(10, true)) {
            mode = 20;
        }
    }
}
