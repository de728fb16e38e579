/*
 * A party member built on Player: an Item template supplies base stats, growth values and the
 * skill table, and the hero adds level, equipment, item bonuses and a skill list. Every stat
 * change funnels into recalcStats, which sums base values, equipped item fields, item* from used
 * items, xiuwei* from xiuweiDefs rows and table* from a matching set row, then clamps. setLevel
 * applies addLevelGains once per level gained before that recalculation. Equipping and using items
 * move units in and out of GameCanvas.camp stock, and updateSway drives frames and a 12-step sway.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 玩家角色实例，继承自 {@link Player} 并附加装备、属性、
 * 经验等级与效果列表等玩法相关数据。
 * 
 * 5 个装备槽，每个槽只接受 {@link #equipSlots} 中对应类型的装备。
 * 
 * 角色属性均通过 {@link #recalcStats()} 重新计算：
 * 基础属性 + 装备加成 + 物品加成 + 强化加成 + 套装加成。
 * 
 * @see Player  父类
 * @see EnemyUnit 选中的单位
 * @see BuffInfo  效果数据
 */
public class Hero extends Player {

    /** 角色模板，提供基础属性、成长值与技能表 */
    public Item heroDef;

    /** 装备槽数组（5 个）。 */
    public ItemTemplate equipment[] = new ItemTemplate[5];
    
    /**
     * 5 个槽类型。
     * 控制每个槽接受哪种类型的装备。
     */
    public byte equipSlots[] = new byte[5];
    
    /** 当前选中的单位。{@code null} 表示未选中。 */
    public static EnemyUnit selected;
    
    /** 当前经验值。 */
    public int exp;
    
    /** 升级需要的下一阶段经验值门槛。 */
    public int expNeeded;

    // 使用物品累积的加成，由 useItem 填充
    public int itemHp;
    
    public int itemMp;
    
    public int itemAttack;
    
    public int itemDefense;
    
    public int itemEvade;
    
    public int itemCrit;

    
    /** 从套装表读取的加成。由 {@link #computeEquipmentSets()} 填充。 */
    public int tableHp;
    
    public int tableMp;
    
    public int tableAttack;
    
    public int tableDefense;
    
    public int tableAgility;
    
    public int tableCrit;
    
    public int tableEvade;
    
    public int tableMagicRes;

    public int pendingBonus;

    /** 角色等级（上限 99）。 */
    public int level;

    
    
    // ======================== 战斗属性 ========================
    
    /** 当前生命值。 */
    public int curHp;
    
    /** 基础生命值（来自模板 hp 与等级成长）。 */
    public int baseHp;
    
    /** 最大生命值（含所有加成的最终上限）。 */
    public int maxHp;
    
    /** 当前魔法值。 */
    public int curMp;
    
    /** 基础法力值。 */
    public int baseMp;
    
    /** 最大法力值（含所有加成）。 */
    public int maxMp;
    
    
    /** 当前怒气值（上限 300）。 */
    public int rage;
    /** 怒气上限（300）。 */
    public int rageMax;
    
    /** 基础攻击力（来自模板 attack 与等级成长）。 */
    public int baseAttack;
    /** 最终攻击力。 */
    public int attack;
    
    /** 基础防御力。 */
    public int baseDefense;
    /** 最终防御力。 */
    public int defense;
    
    /** 基础敏捷度。 */
    public int baseAgility;
    /** 最终敏捷度。 */
    public int agility;
    
    /** 基础魔攻。 */
    public int baseMagic;
    /** 最终魔攻。 */
    public int magic;
    
    /** 基础幸运值。 */
    public int baseLuck;
    /** 最终幸运值。 */
    public int luck;
    
    /** 基础暴击率（来自模板 crit）。 */
    public int baseCrit;
    /** 最终暴击率。 */
    public int crit;
    /** 基础闪避率。 */
    public int baseEvade;
    /** 最终闪避率。 */
    public int evade;
    public int baseResist;
    public int resist;

    
    // ======================== 强化加成 ========================
    
    public int xiuweiIndex = -1;
    
    /** 强化加成 — 由 addXiuwei 从 xiuweiDefs 累加。 */
    public int xiuweiHp;
    public int xiuweiMp;
    public int xiuweiAttack;
    public int xiuweiDefense;
    public int xiuweiCrit;
    public int xiuweiEvade;

    
    // ======================== 动画 ========================
    
    /** 当前摇摆步（0~11）。 */
    int animStep;
    
    /** 摇摆目标步，0 或 6。 */
    int animTarget;
    
    /** 计数器，markDirty 时清零。 */
    int frameCounter;

    // ======================== 样式 ========================
    
    public byte attackStyle;
    
    /** 基础值，参与 magicRes 计算。 */
    public byte moveMode;
    
    /** 由 moveMode 与装备、套装加成算出。 */
    public byte magicRes;

    public byte facing = 1;

    // ======================== 效果列表 ========================
    
    /** 已习得的效果，按 id 升序排列。 */
    public Vector skills = new Vector();
    
    /** 战斗中可用的怒气技能（rageCost > 0），由 SceneManager 重建。 */
    public Vector rageSkills = new Vector();
    
    /** 战斗中可用的其他技能，由 SceneManager 重建。 */
    public Vector qiSkills = new Vector();
    
    /** collectNewSkills 收集的技能。 */
    public Vector newSkills = new Vector();

    /** 摇摆步是否处于后半段（≥ 6）。 */
    boolean animHalf;
    
    
    /** 由 markDirty 置位的标记。 */
    public boolean dirty;
    
    /** 摇摆偏移表（12 步）。 */
    static final int[] swayX = {3, 2, 1, 0, -1, -2, -3, -2, -1, 0, 1, 2};
    static final int[] swayY = {0, -2, -3, -4, -3, -2, 0, 2, 3, 4, 3, 2};

    
    /**
     * Leaves heroDef null; setLevel(1) still works because level starts at 0 and takes the
     * level-1 branch, but the template loaders, effect loaders and addLevelGains need a heroDef
     * first.
     */
    public Hero() {
        init();
        setLevel(1);
        index = 0;
    }

    /**
     * heroDef must be stored before loadFromHeroDef reads it; setLevel(1) then finds level
     * already 1 and grants no growth, and loadSkills runs last so skill rows are filtered at
     * level 1.
     */
    public Hero(Item heroDef) {
        init();
        index = 0;
        this.heroDef = heroDef;
        loadFromHeroDef();
        setLevel(1);
        loadSkills();
    }

    /**
     * 从角色模板加载基础数值。
     */
    public void loadFromHeroDef() {
        spriteId = heroDef.id;
        iconId = heroDef.id;
        equipSlots[0] = heroDef.weaponType;
        equipSlots[1] = heroDef.armorType;
        // Slots 2 to 4 take fixed kind values; equip places an item only when its kind equals the
        // value stored here.
        equipSlots[2] = 7;  
        equipSlots[3] = 5;
        equipSlots[4] = 6;
        level = 1;  
        // curHp and curMp start at template values and recalcStats then clamps them to the
        // computed maxima.
        curHp = heroDef.hp;
        baseHp = heroDef.hp;
        curMp = heroDef.mp;
        baseMp = heroDef.mp;
        baseAttack = heroDef.attack;
        baseDefense = heroDef.defense;
        baseAgility = heroDef.agility;
        baseMagic = heroDef.magic;
        baseCrit = heroDef.crit;
        moveMode = heroDef.magicRes;
        rage = 0;
        // rageMax is stored, but addRage caps at the literal 300.
        rageMax = 300;
        recalcStats();
        ready = true;
    }

    /**
     * 载入模板的角色动画，再设置起始状态。用于放上地图的角色。
     */
    public void loadSprite() {
        setSprite(heroDef.spriteName, heroDef.spriteParts);
        restoreStartState();
    }

    /**
     * 按模板设置起始状态后推进动画。
     */
    public void restoreStartState() {
        setStartState(heroDef.startState, heroDef.startLoops);
        advanceAnim();
    }

    /**
     * 重新收集效果。
     * 清空 newSkills，遍历 heroDef.skillTable，将等级 ≤ 当前等级的技能效果
     * 通过 addNewSkill 加入 newSkills。
     */
    public void collectNewSkills() {
        // newSkills is rebuilt on every call, while skills is only pruned through addNewSkill,
        // never extended here.
        newSkills.removeAllElements();
        for (int i = 0; i < heroDef.skillTable.length; i++) {
            // Element 0 of each row is the unlock level and the rest are ids for
            // GameCanvas.findSkill; a row {5, 12, 13} at level 5 or above looks up 12 and 13.
            if (heroDef.skillTable[i][0] <= level) {
                for (int j = 1; j < heroDef.skillTable[i].length; j++) {
                    addNewSkill(GameCanvas.findSkill(heroDef.skillTable[i][j]));
                }
            }
        }
    }

    /**
     * 将等级 ≤ 当前等级的技能效果按序加入 skills。
     */
    public void loadSkills() {
        // Unlike collectNewSkills this writes into skills itself, kept in id order by
        // insertSkillSorted.
        for (int i = 0; i < heroDef.skillTable.length; i++) {
            if (heroDef.skillTable[i][0] <= level) {
                for (int j = 1; j < heroDef.skillTable[i].length; j++) {
                    insertSkillSorted(GameCanvas.findSkill(heroDef.skillTable[i][j]));
                }
            }
        }
    }

    /**
     * 追加效果条目至 newSkills 列表。
     * skills 中同组 id 较小的条目会被移除。
     *
     * @param entry 效果条目
     * @return 是否成功添加（false 表示 skills 中已有同组且 id 不小于它的条目）
     */
    public boolean addNewSkill(BuffInfo entry) {
        // Checks run against skills, not newSkills, so repeated calls can add the same entry to
        // newSkills more than once.
        for (int i = 0; i < skills.size(); i++) {
            BuffInfo te = (BuffInfo) skills.elementAt(i);
            
            // Example: skills holds group 2 id 5; an entry of group 2 id 7 removes id 5 and is
            // added, while an entry of group 2 id 3 returns false.
            if (te.id < entry.id && te.group == entry.group) {
                removeSkill(te);  // 同组中 id 较小的被替换
            } else if (te.group == entry.group) {
                return false;  // 同组已有不低于它的条目
            }
        }
        
        newSkills.addElement(entry);
        return true;
    }

    /**
     * 按 id 升序插入效果条目。
     * 
     * @param entry 效果条目
     * @return 是否成功插入（false 表示已有同组且 id 不小于它的条目）
     */
    public boolean insertSkillSorted(BuffInfo entry) {
        for (int i = 0; i < skills.size(); i++) {
            BuffInfo te = (BuffInfo) skills.elementAt(i);
            
            if (te.id < entry.id && te.group == entry.group) {
                removeSkill(te);
            } else if (te.group == entry.group) {
                return false;
            }
        }
        
        // 插在第一个 id 更大的条目之前，否则追加到末尾
        int index = 0;
        // Example: ids 2, 5, 9 and entry 6 stop at index 2, giving 2, 5, 6, 9. If no id is larger
        // every pass sets -1 and the entry is appended; an empty list skips the loop and index 0
        // puts the entry first.
        for (int i = 0; i < skills.size(); i++) {
            BuffInfo te = (BuffInfo) skills.elementAt(i);
            if (entry.id < te.id) {
                index = i;
                break;
            } else {
                index = -1;
            }
        }
        if (index != -1) {
            skills.insertElementAt(entry, index);
        } else {
            skills.addElement(entry);
        }
        return true;
    }

    /**
     * 在指定位置插入效果条目。
     * 如果同 id 已存在则跳过。
     *
     * @param entry 效果条目
     * @param insertIndex 插入位置
     * @return 是否成功插入
     */
    public boolean insertSkillAt(BuffInfo entry, int insertIndex) {
        // 检查同 id 是否已存在
        for (int i = 0; i < skills.size(); i++) {
            // Only ids are compared, so group replacement does not apply; insertIndex must lie
            // from 0 to size or Vector throws ArrayIndexOutOfBoundsException.
            if (((BuffInfo) skills.elementAt(i)).id == entry.id) {
                return false;
            }
        }
        skills.insertElementAt(entry, insertIndex);
        return true;
    }

    /**
     * 移除指定效果条目。
     * 
     * @param entry 要移除的效果条目
     * @return 被移除的条目，null 表示未找到
     */
    public BuffInfo removeSkill(BuffInfo entry) {
        for (int i = 0; i < skills.size(); i++) {
            BuffInfo te = (BuffInfo) skills.elementAt(i);
            
            // Matches by id, so a different object with the same id is removed; only the first
            // match goes.
            if (te.id == entry.id) {
                skills.removeElementAt(i);
                return te;
            }
        }
        return null;
    }

    /**
     * 获取效果在 skills 列表中的索引，未找到时返回 0。
     */
    public int indexOfSkill(BuffInfo entry) {
        for (int i = 0; i < skills.size(); i++) {
            if (((BuffInfo) skills.elementAt(i)).id == entry.id) {
                return i;
            }
        }
        // 0 is also the index of the first element, so a miss cannot be told apart from a hit at
        // the front.
        return 0;
    }

    /**
     * 切换动画模式。
     * 仅当允许切换时生效：重置帧序号与循环次数并加载帧。
     * 切到模式 0/1 以外的模式后不再允许切换。
     *
     * @param mode 新的动画模式
     * @return 模式是否实际发生了变化
     */
    public boolean setMoveMode(byte mode) {
        if (animMode == mode) {
            return false;
        }
        
        if (canChangeMode) {
            animMode = mode;
            frameIndex = 0;
            
            // Modes 0 and 1 keep switching open; any other mode makes later calls here return
            // false.
            if (animMode == 0x00 || animMode == 0x01) {
                canChangeMode = true;
            } else {
                canChangeMode = false;
            }
            
            // -1 selects the negative branch of advanceFrame: modes 0 and 1 wrap to the first
            // frame, other modes run to their end.
            loopCount = -1;
            loadFrame();
            return true;
        }
        return false;
    }

    /**
     * 设置朝向，负值忽略。
     *
     * @param direction 朝向
     */
    public void setFacingDir(byte direction) {
        if (direction < 0) {
            return;
        }
        // The sway target changes without snapping; updateSway then moves toward it one step per
        // call.
        dir = direction;
        updateAnimTarget(false);
    }

    /**
     * 设置激活状态。
     * 由未激活变为激活时，摇摆步立即对齐目标。
     *
     * @param active 是否激活
     */
    public void setActive(boolean active) {
        // Only the inactive-to-active transition snaps the sway; other changes leave animStep
        // alone.
        if (!this.active && active) {
            updateAnimTarget(true);
        }
        this.active = active;
    }

    /**
     * 按朝向更新摇摆目标。
     *
     * @param instant 是否立即切换（true=直接设值，false=逐帧过渡）
     */
    public void updateAnimTarget(boolean instant) {
        // Steps only count upward modulo 12, so either change takes six updates; going from 6 to 0
        // passes 7 through 11.
        if (dir == 0x00 || dir == 0x02) {
            animTarget = 0;
        } else {
            animTarget = 6;
        }

        if (instant) {
            animStep = animTarget;
        }
    }

    /**
     * 加载当前帧的图片索引和持续时间。
     * 根据 {@code flipped} 状态处理水平翻转。
     */
    public void loadFrame() {
        if (actionSet == null) {
            return;
        }
        // Each mode owns four consecutive entries, one per direction: mode 1 facing 3 reads (1 <<
        // 2) + 3 = 7. frameIndex must be below anim.count or these array reads throw.
        anim = actionSet.sequences[(animMode << 2) + dir];
        frame = actionSet.sprites[anim.frameIds[frameIndex]];
        frameDuration = anim.durations[frameIndex];
    
        // 翻转时偏移取反
        if (flipped) {
            frameOffset = -anim.offsets[frameIndex];
        } else {
            frameOffset = anim.offsets[frameIndex];
        }
    }

    /**
     * 每帧更新。
     * 调用 stepAnimation() 后，若 animStep 未到达目标则 +1（模 12），
     * 再判定是否处于后半段。
     */
    public void updateSway() {
        // Runs first so an animation that passed its last frame is advanced on this tick.
        stepAnimation();
        if (animStep != animTarget) {
            animStep++;
            animStep %= swayX.length;
        }
        
        // 前半段(0-5)为 false，后半段(6-11)为 true
        if (animStep < 6) {
            animHalf = false;
        } else {
            animHalf = true;
        }
    }

    /**
     * 绘制阴影；隐藏时不绘制。
     *
     * @param g 图形上下文
     * @param x 中心 X
     * @param y 中心 Y
     */
    public void paintShadow(Graphics g, int x, int y) {
        if (hidden) {
            return;
        }

    }

    /**
     * 绘制角色；隐藏时不绘制。
     *
     * @param g 图形上下文
     * @param x 中心 X
     * @param y 中心 Y
     */
    public void paintBody(Graphics g, int x, int y) {
        if (hidden) {
            return;
        }
        
        if(dirty)
        {}
    }

  
    //////////////////////////////////////////////////////////////////////////////

    /**
     * 设置变量指定的等级，逐次调用 addLevelGains 触发属性成长。
     * 等级设为 1 时直接重置经验。
     * 等级上限 99。
     */
    public void setLevel(int newLevel) {
        // Growth is granted for every level up to newLevel but not past 99, and the cap is applied
        // afterwards: from 98 to 101, only level 99 calls addLevelGains before level returns to 99
        // with exp 0 and expNeeded 100.
        int oldLevel = level;
        level = newLevel;
        if (level == 1) {
            exp = 0;
            expNeeded = (level * level) + 3;
        } else {
            // From level 1 with exp 0 to level 3: level 2 subtracts 4 and sets 2*2+3 = 7, level 3
            // subtracts 7 and sets 9+3 = 12, leaving -11, which becomes 0 below. A lower or equal
            // newLevel skips the loop and keeps expNeeded.
            for (int i = 1; i <= (level > 99 ? 99 : level) - oldLevel; i++) {
                int nextLevel = oldLevel + i;
                int levelExp = expForLevel(nextLevel);
                addLevelGains(nextLevel);
                
                exp -= expNeeded;
                expNeeded = (nextLevel * nextLevel) + levelExp;
            }
        }
        exp = exp > 0 ? exp : 0;
        
        if (level > 99) {
            level = 99;
            exp = 0;
            expNeeded = 100;
        }
        
        recalcStats();
    }

    /**
     * 提升若干等级。
     *
     * @param count 调整级数
     * @param reload 是否调用 markDirty
     */
    public void gainLevels(int count, boolean reload) {
        // A negative count lowers level but takes back no growth, since setLevel's loop only runs
        // when level rises.
        setLevel(level + count);
        if (reload) {
            markDirty();
        }
    }

    /**
     * 置 dirty 标记并清零计数器。
     */
    public void markDirty() {
        dirty = true;
        frameCounter = 0;
    }

    /** 回复生命值，上限 maxHp。 */
    public void healHp(int amount) {
        curHp += amount;
        if (curHp > maxHp) {
            curHp = maxHp;
        }
    }

    /** 回复魔法值，上限 maxMp。 */
    public void addMp(int amount) {
        curMp += amount;
        if (curMp > maxMp) {
            curMp = maxMp;
        }
    }

    /** 增加怒气值，上限 300。 */
    public void addRage(int amount) {
        rage += amount;
        if (rage > 300) {
            rage = 300;
        }
    }

    /** 增加经验值。 */
    public void addExp(int amount) {
        exp += amount;
    }

    /**
     * 应用升级成长。
     * 属性成长：
     * <ul>
     *   <li>HP 基础值增量 = level + hpGrowth - level/2（并回满）</li>
     *   <li>MP 基础值增量 = level + mpGrowth - level/2（并回满）</li>
     *   <li>攻击力/防御力增量 = 1 + level/attackGrowth + 20</li>
     *   <li>敏捷度增量 = 1 + level/agilityGrowth + 10</li>
     * </ul>
     */
    public void addLevelGains(int newLevel) {
        // curHp and curMp are set to the new base values, not to the maxima; newLevel 10 and
        // hpGrowth 5 add 10 + 5 - 5 = 10 to baseHp.
        baseHp = curHp = baseHp + (newLevel + heroDef.hpGrowth) - newLevel / 2;
        baseMp = curMp = baseMp + (newLevel + heroDef.mpGrowth) - newLevel / 2;

        // attackGrowth and agilityGrowth are divisors, so zero throws ArithmeticException;
        // attackGrowth 4 at level 10 gives 1 + 2 + 20 = 23 to both attack and defense.
        int attackGain = 1 + (newLevel / heroDef.attackGrowth) + 20;
        baseAttack += attackGain;
        baseDefense += attackGain;

        // Agility growth divides by heroDef's agilityGrowth.
        int agilityGain = 1 + (newLevel / heroDef.agilityGrowth) + 10;
        baseAgility += agilityGain;
    }

    /** 经验是否足以升级。 */
    public boolean canLevelUp() {
        return exp >= expNeeded;
    }

    /**
     * 计算当前经验可升多少次级。
     * 不改变实际状态，只模拟计算。
     */
    public int countLevelUps() {
        int expLeft = exp;
        int expToNext = expNeeded;
        int currentLevel = level;
        int levelUps = 0;

        // Replays setLevel's loop without side effects; exp 10 against expNeeded 4 at level 1
        // gives one level-up, since 6 remains against 7.
        while (expLeft >= expToNext) {
            levelUps++;
            currentLevel++;
            int levelExp = expForLevel(currentLevel);
            expLeft -= expToNext;
            expToNext = (currentLevel * currentLevel) + levelExp;
        }
        return levelUps;
    }

    /**
     * 根据等级返回经验池需求值。
     */
    private int expForLevel(int currentLevel) {
        // Bands: levels up to 9 give 3, 10 to 29 give 30, 30 to 49 give 300, 50 to 69 give 3000,
        // 70 and above 7000; callers add the square of the level.
        int needed = 0;
        if (currentLevel <= 9) {
            needed = 3;
        } else if (currentLevel >= 10 && currentLevel < 30) {
            needed = 30;
        } else if (currentLevel >= 30 && currentLevel < 50) {
            needed = 300;
        } else if (currentLevel >= 50 && currentLevel < 70) {
            needed = 3000;
        } else {
            needed = 7000;
        }
        return needed;
    }

    // ======================== 属性重新计算 ========================

    /**
     * 重新计算所有角色属性。
     * <ol>
     *   <li>遍历装备，累加各项装备属性</li>
     *   <li>调用 computeEquipmentSets 查激活套装 → 填入 tableHp..tableMagicRes</li>
     *   <li>基础属性 + 装备 + 物品 + 强化 + 套装加成 → 最终属性</li>
     *   <li>clamp 到各属性上限</li>
     * </ol>
     */
    public void recalcStats() {
        // Eleven running sums over the five slots; empty slots add nothing.
        int[] equipSums = new int[11];
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                equipSums[0] += equipment[i].hpBonus;
                equipSums[1] += equipment[i].manaBonus;
                equipSums[2] += equipment[i].magicBonus;
                equipSums[3] += equipment[i].attackBonus;
                equipSums[4] += equipment[i].defenseBonus;
                equipSums[5] += equipment[i].agilityBonus;
                equipSums[6] += equipment[i].critBonus;
                equipSums[7] += equipment[i].dodgeBonus;
                equipSums[8] += equipment[i].resistBonus;
                equipSums[9] += equipment[i].luckBonus;
                equipSums[10] += equipment[i].magicResBonus;
            }
        }

        
        // Runs before the formulas so the table fields are current.
        computeEquipmentSets();

        // Each final stat adds one equipment sum, one item*, one xiuwei* and one table* field in
        // the pairing written here, e.g. itemHp and tableHp into maxHp; defense, agility, magic
        // and crit take item* and xiuwei* terms named after other stats.
        maxHp = baseHp + equipSums[0] + xiuweiHp + itemHp + tableHp;
        maxMp = baseMp + equipSums[1] + xiuweiMp + itemMp + tableMp;
        magic = baseMagic + equipSums[2] + xiuweiCrit + itemEvade + tableEvade;
        attack = baseAttack + equipSums[3] + itemAttack + xiuweiAttack + tableAttack;
        defense = baseDefense + equipSums[4] + itemAttack + xiuweiAttack + tableDefense;
        agility = baseAgility + equipSums[5] + itemDefense + xiuweiDefense + tableAgility;
        crit = baseCrit + equipSums[6] + itemCrit + xiuweiEvade + tableCrit;
        // evade, resist and luck take only base plus an equipment sum.
        evade = baseEvade + equipSums[7];
        resist = baseResist + equipSums[8];
        luck = baseLuck + equipSums[9];
        // The byte cast wraps sums above 127 into negative values.
        magicRes = (byte)(moveMode + equipSums[10] + tableMagicRes);

        // Clamping comes last so curHp and curMp drop to any lowered maxima.
        clampStats();
    }

    /**
     * 限制各属性的上限。
     * HP/MP 上限 99999，魔攻/攻击/防御/敏捷 9999，其余 100，curHp/curMp 不超过 maxHp/maxMp。
     */
    public void clampStats() {
        // Only upper bounds are applied; negative values pass through.
        if (maxHp > 99999) {
            maxHp = 99999;
        }
        if (maxMp > 99999) {
            maxMp = 99999;
        }
        if (magic > 9999) {
            magic = 9999;
        }
        if (attack > 9999) {
            attack = 9999;
        }
        if (defense > 9999) {
            defense = 9999;
        }
        if (agility > 9999) {
            agility = 9999;
        }
        if (crit > 100) {
            crit = 100;
        }
        if (evade > 100) {
            evade = 100;
        }
        if (resist > 100) {
            resist = 100;
        }
        if (luck > 100) {
            luck = 100;
        }
        if (curHp > maxHp) {
            curHp = maxHp;
        }
        if (curMp > maxMp) {
            curMp = maxMp;
        }
    }

    /**
     * 识别装备套装 → 查套装表填入所有属性加成。
     */
    public void computeEquipmentSets() {
        // uniqueSetIds is used up as slots are claimed; activeSetIds[k] and equipCounts[k] hold
        // the k-th distinct set id found and its piece count.
        int[] uniqueSetIds = new int[equipment.length];
        int[] equipCounts = new int[equipment.length];
        int[] activeSetIds = new int[equipment.length];
        // The table fields start again from zero, so a set that no longer matches adds nothing.
        tableHp = tableMp = tableAttack = tableDefense = tableAgility = tableCrit = tableEvade = tableMagicRes = 0;
        
        // Empty slots become -1, so an item whose setId is -1 counts like an empty slot.
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                uniqueSetIds[i] = equipment[i].setId;
            } else {
                uniqueSetIds[i] = -1;
            }
            equipCounts[i] = 0;
            activeSetIds[i] = -1;
        }

        // 逐个取出一种套装 id，统计件数，直到所有槽都已处理
        int count = 0;
        int counted = 0;
        do {
            counted = 0;
            int setId = 0;
            // Takes the first unclaimed id; when none is left setId stays 0 and matches nothing,
            // since every entry is -1.
            for (int i = 0; i < uniqueSetIds.length; i++) {
                if (uniqueSetIds[i] != -1) {
                    setId = uniqueSetIds[i];
                    break;
                }
            }
            
            // Example: set ids 3, 3, empty, 7, 3: the first pass claims three pieces of 3 into
            // index 0, the second claims 7 into index 1, and the loop ends with all five slots at
            // -1.
            for (int i = 0; i < uniqueSetIds.length; i++) {
                if (setId == uniqueSetIds[i]) {
                    activeSetIds[count] = uniqueSetIds[i];
                    equipCounts[count]++;
                    uniqueSetIds[i] = -1;
                }
            }
            
            for (int i = 0; i < uniqueSetIds.length; i++) {
                if (uniqueSetIds[i] == -1) {
                    counted++;
                }
            }
            
            // At most five passes, one per distinct id, so count stays inside the arrays.
            count++;
        } while (counted < uniqueSetIds.length);

        // 激活套装表匹配的套装属性
        for (int i = 0; i < activeSetIds.length; i++) {
            if (activeSetIds[i] != -1) {
                // A row fires only on an exact piece count, so a two-piece row ignores three
                // pieces. Table fields are written only on a match and later matches overwrite
                // earlier ones, so with no match they stay zero and matches are never summed.
                for (int j = 0; j < GameCanvas.setBonuses.length; j++) {
                    if (activeSetIds[i] == GameCanvas.setBonuses[j].setId
                        && equipCounts[i] == GameCanvas.setBonuses[j].count) {
                        tableHp = GameCanvas.setBonuses[j].hp;
                        tableMp = GameCanvas.setBonuses[j].mp;
                        tableAttack = GameCanvas.setBonuses[j].attack;
                        tableDefense = GameCanvas.setBonuses[j].defense;
                        tableAgility = GameCanvas.setBonuses[j].agility;
                        tableCrit = GameCanvas.setBonuses[j].crit;
                        tableEvade = GameCanvas.setBonuses[j].dodge;
                        tableMagicRes = GameCanvas.setBonuses[j].magicRes;
                    }
                }
            }
        }
    }

    /**
     * 统计与给定装备同套装的已装备数量。
     */
    public int countSetPieces(ItemTemplate entry) {
        // Counts slots sharing entry's setId, including entry itself when equipped.
        if (entry == null) {
            return 0;
        }
        
        int count = 0;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null && equipment[i].setId == entry.setId) {
                count++;
            }
        }
        return count;
    }

    // ======================== 快速操作 ========================

    /**
     * 按效果恢复生命：固定值加 baseHp 的百分比，上限 maxHp。
     */
    public void applySkillHeal(BuffInfo entry) {
        curHp += entry.baseGain;
        // The percentage is of baseHp: baseGain 20, gainPercent 10 and baseHp 300 add 20 + 30 = 50.
        curHp += (entry.gainPercent * baseHp) / 100;
        if (curHp > maxHp) {
            curHp = maxHp;
        }
    }

    /**
     * 使用物品：恢复 HP/MP/怒气，累加物品加成，并从库存扣除一个。
     *
     * @return 扣减后的库存结果大于 0 时返回 true
     */
    public boolean useItem(GearEntry entry) {
        // Percentages here are of maxHp and maxMp; each result is capped by its add method.
        int hpDelta = entry.item.hpRestore + (entry.item.hpRestorePercent * maxHp) / 100;
        int mpDelta = entry.item.manaRestore + (entry.item.manaRestorePercent * maxMp) / 100;
        short rageDelta = entry.item.rage;

        healHp(hpDelta);
        addMp(mpDelta);
        addRage(rageDelta);
        
        // These sums reach the final stats only on the next recalcStats, which this method does
        // not call.
        itemHp += entry.item.maxHpBonus;
        itemMp += entry.item.maxManaBonus;
        itemAttack += entry.item.attackBonus;
        itemDefense += entry.item.defenseBonus;
        itemEvade += entry.item.dodgeBonus;
        itemCrit += entry.item.critBonus;

        
        // The effects are already applied; the result only reports whether the stock value after
        // taking one is above zero.
        if (GameCanvas.camp.addItem(entry.item, -1) > 0) {
             return true;
        }
        return false;
    }

    /**
     * 将装备装入指定栏位。
     * 清空该槽或换上类型一致的新装备时，原装备归还库存；新装备类型与槽类型一致时装上并扣减库存。
     * 调用 recalcStats 重新计算所有属性。
     *
     * @param index 装备槽索引 0-4
     * @param newItem 待装备物品，null 表示清空该槽
     */
    public void equip(int index, ItemTemplate newItem) {
        if (index < 0 || index >= 5) {
            return;
        }

        // The old item returns to stock when it leaves the slot: on a clear, or for a new item of
        // the slot's kind.
        if (equipment[index] != null && (newItem == null || newItem.kind == equipSlots[index])) {
            GameCanvas.camp.addEquip(equipment[index], 1);
        }

        if (newItem != null) {
            // A placed item takes one unit from stock.
            if (newItem.kind == equipSlots[index]) {
                equipment[index] = newItem;
                GameCanvas.camp.addEquip(newItem, -1);
            }
        } else {
            equipment[index] = null;
        }

        recalcStats();
    }

    /**
     * 装入第一个类型与装备相符的栏位。
     */
    public void setEquipSlot(ItemTemplate item) {
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] == item.kind) {
                equip(i, item);
                return;
            }
        }
    }

    /**
     * 统计装备栏上同一装备 ID 的数量。
     */
    public int countEquipCopies(ItemTemplate entry) {
        // Matches on id, whereas countSetPieces matches on setId.
        int count = 0;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null && equipment[i].id == entry.id) {
                count++;
            }
        }
        return count;
    }

    /**
     * 卸下所有同 ID 的装备并归还库存。
     * 调用 recalcStats 重新计算属性。
     */
    public void unequip(ItemTemplate entry) {
        if (entry == null) {
            return;
        }

        // Every slot holding the id is cleared, and stock gains one per cleared slot.
        for (int i = 0; i < 5; i++) {
            if (equipment[i] != null && equipment[i].id == entry.id) {
                equipment[i] = null;
                GameCanvas.camp.addEquip(entry, 1);
            }
        }
        recalcStats();
    }

    /**
     * 设置/清除选中的单位。
     * 传入负数表示取消选中并清除 flyIndex。
     */
    public static void select(int index) {
        // A negative index also clears the pet (GameCanvas.pet) and removes temporary entities, not just
        // the selection.
        if (index < 0) {
            selected = null;
            GameCanvas.flyIndex = 0;
            GameCanvas.pet = null;
            GameCanvas.instance.removeTemporaryEntities();
        } else {
            // The element at index in GameCanvas.effects must be an EnemyUnit or the cast throws
            // ClassCastException; flyIndex then takes the id of the unit's template.
            selected = (EnemyUnit) GameCanvas.effects.elementAt(index);
            GameCanvas.flyIndex = selected.spirit.id;
            GameCanvas.onSelect(index);
        }
    }

    /** 是否有选中的单位。 */
    public static boolean hasSelected() {
        return selected != null;
    }

    /** 回复 HP 和 MP 至上限。 */
    public void restoreAll() {
        // Rage is left unchanged.
        curHp = maxHp;
        curMp = maxMp;
    }

    /**
     * 从 xiuweiDefs 读取各属性加成，累加到强化加成字段。
     */
    public void addXiuwei(int index) {
        // Only accumulates; recalcStats must run afterwards for the final stats to change.
        xiuweiHp += GameCanvas.xiuweiDefs[index].hpBonus;
        xiuweiMp += GameCanvas.xiuweiDefs[index].manaBonus;
        xiuweiAttack += GameCanvas.xiuweiDefs[index].attackBonus;
        xiuweiDefense += GameCanvas.xiuweiDefs[index].defenseBonus;
        xiuweiCrit += GameCanvas.xiuweiDefs[index].critBonus;
        xiuweiEvade += GameCanvas.xiuweiDefs[index].dodgeBonus;
    }
}
