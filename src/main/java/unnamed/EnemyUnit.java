/*
 * Holds one sword spirit's (剑灵) numbers, copied from an NpcSpec template and then grown by level and
 * tier. The constructor runs reset, setLevel(1) and setTier(1) in that order, so every stat starts
 * from the template before any growth. Leveling walks each new level through expForLevel and
 * addLevelGains while moving exp against expNeeded, and countLevelUps replays the same
 * arithmetic without changing state. Tier stats are either recomputed from template values by
 * setTier or raised by one growth step per advanceTier call.
 */
package unnamed;

/**
 * 剑灵单位，由 {@link NpcSpec} 模板构造。
 * <p>
 * 核心数值：HP、法力、攻击力、防御力、敏捷度。
 * 等级上限为 {@code 99}，可通过 {@link #setLevel(int)} 设置；转职阶段上限为 {@code 3}。
 * 属性数值基于 NpcSpec 初始值，支持等级成长和转职成长。
 */
public class EnemyUnit {

    // ======= 核心战斗属性 =======
    public int level;          // 当前等级（上限 99）
    public int hp;              // 当前生命值
    public int maxHp;           // 最大生命值
    public int mana;            // 当前法力值（上限 300）
    public int maxMana;         // 最大法力值
    public int attack;          // 攻击力
    public int defense;         // 防御力
    public int agility;         // 敏捷度
    public int critRate;    // 暴击率
    public int dodgeRate;     // 闪避率
    public int exp;         // 经验值进度（当前积累）
    public int expNeeded;     // 当前等级所需经验值
    public int magic;           // 法术攻击力
    public int vitality;             // 魔耐

    public int expBonus;      // 经验奖励（模板值 + 等级 / 15）

    // ======= 随转职阶段成长的属性 =======
    public int baseAttack;        // 基础攻击
    public int baseDefense;       // 基础防御
    public int baseAgility;       // 基础敏捷

    // ======= 来源模板 =======
    public NpcSpec spirit;

    // ======= 图标与元素（从模板复制） =======
    public byte kind;
    public short icon;
    public byte element;

    // 用于转职系统
    public int tier;            // 当前转职阶段（上限 3）

    /**
     * 构造剑灵单位。
     * 通过 NpcSpec 的属性初始化单位的属性基线，并设为 1 级、1 阶。
     *
     * @param spirit 作为属性来源的 NpcSpec 实例，不能为 {@code null}
     */
    public EnemyUnit(NpcSpec spirit) {
        // spirit must be set before reset, which reads every template field from it; a null spirit
        // throws NullPointerException there.
        this.spirit = spirit;
        reset();
        // level is already 1 after reset, so this takes the level-1 branch: exp 0, expNeeded
        // 1*1+3 = 4, and no rewards are granted.
        setLevel(1);
        // tier is 1 after reset, so addition is 0 and the tier stats equal the template values.
        setTier(1);
    }

    /**
     * 将单位重置为模板的初始值。
     * <ul>
     *   <li>HP 为模板值，法力为 0（上限 300）</li>
     *   <li>等级与转职阶段设为 1</li>
     * </ul>
     */
    public void reset() {
        this.level = 1;
        this.hp = spirit.hp;
        this.maxHp = spirit.hp;
        this.mana = 0;
        this.maxMana = 300;
        this.attack = spirit.attack;
        this.defense = spirit.defense;
        this.agility = spirit.agility;
        this.critRate = spirit.critRate;
        this.dodgeRate = spirit.dodgeRate;
        this.vitality = spirit.vitality;
        this.expBonus = spirit.expBonus;
        this.tier = 1;
        this.magic = spirit.magic;
        this.baseAttack = spirit.baseAttack;
        this.baseDefense = spirit.baseDefense;
        this.baseAgility = spirit.baseAgility;
        this.kind = spirit.kind;
        this.icon = (short) spirit.icon;
        this.element = spirit.element;
    }

    /**
     * 使用物品：恢复 HP 与法力，并从库存扣除一个。
     * <ul>
     *   <li>HP 恢复量 = 基础值 + 最大 HP 百分比</li>
     *   <li>法力恢复量直接叠加</li>
     * </ul>
     *
     * @param entry 物品条目
     * @return 扣减后的库存结果大于 0 时返回 true，否则返回 false
     */
    public boolean useItem(GearEntry entry) {
        // HP 加成：基础值 + 百分比加成
        int gainHp = entry.item.hpRestore + (entry.item.hpRestorePercent * maxHp) / 100;
        // Example: hpRestore 50, hpRestorePercent 10 and maxHp 400 give 50 + 4000/100 = 90 HP, which healHp
        // caps at maxHp.
        healHp(gainHp);

        // MP 加成：仅基础值
        addMana(entry.item.rage);

        // 扣减营地库存
        if (GameCanvas.camp.addItem(entry.item, -1) > 0) {
            return true;
        }

        return false;
    }

    /**
     * 恢复生命值。当前 HP 超过最大 HP 时截断至最大值。
     *
     * @param amount 恢复量，正值恢复，负值为伤害
     */
    public void healHp(int amount) {
        // There is no lower bound, so a negative amount can take hp below zero.
        hp += amount;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * 恢复法力值。超过 300 时截断。
     *
     * @param amount 恢复量
     */
    public void addMana(int amount) {
        mana += amount;
        if (mana > 300) {
            mana = 300;
        }
    }

    /**
     * 设置转职阶段（上限 3），并按阶段差从模板值重新计算成长属性。
     * <p>
     * {@code addition = newTier - 1}，每项属性 = 模板基础值 + addition × 对应成长值。
     *
     * @param newTier 目标转职阶段
     */
    public void setTier(int newTier) {
        // addition is measured from tier 1 and added to template values: tier 3 gives template +
        // 2 * growth from any current tier, and a call with the current tier keeps the stats.
        int addition = newTier - 1;
        // Only the stored tier is capped; addition uses the uncapped newTier, so setTier(5) adds
        // four growth steps while storing 3.
        if (newTier > 3) {
            tier = 3;
        } else {
            tier = newTier;
        }

        vitality = spirit.vitality + (addition * spirit.vitalityGrowth);
        magic = spirit.magic + (addition * spirit.magicGrowth);
        baseAttack = spirit.baseAttack + (addition * spirit.baseAttackGrowth);
        baseDefense = spirit.baseDefense + (addition * spirit.baseDefenseGrowth);
        baseAgility = spirit.baseAgility + (addition * spirit.baseAgilityGrowth);
    }

    /**
     * 计算目标转职阶段下的魔耐。
     *
     * @param newTier 目标转职阶段
     * @return 该阶段的魔耐
     */
    public int vitalityAtTier(int newTier) {
        // This and the next four previews apply the tier difference to current values and leave
        // the unit unchanged.
        int addition = newTier - tier;
        return vitality + (addition * spirit.vitalityGrowth);
    }

    /**
     * 计算目标转职阶段下的法术攻击力。
     *
     * @param newTier 目标转职阶段
     * @return 该阶段的法术攻击力
     */
    public int magicAtTier(int newTier) {
        int addition = newTier - tier;
        return magic + (addition * spirit.magicGrowth);
    }

    /**
     * 计算目标转职阶段下的基础攻击。
     *
     * @param newTier 目标转职阶段
     * @return 该阶段的基础攻击
     */
    public int baseAttackAtTier(int newTier) {
        int addition = newTier - tier;
        return baseAttack + (addition * spirit.baseAttackGrowth);
    }

    /**
     * 计算目标转职阶段下的基础防御。
     *
     * @param newTier 目标转职阶段
     * @return 该阶段的基础防御
     */
    public int baseDefenseAtTier(int newTier) {
        int addition = newTier - tier;
        return baseDefense + (addition * spirit.baseDefenseGrowth);
    }

    /**
     * 计算目标转职阶段下的基础敏捷。
     *
     * @param newTier 目标转职阶段
     * @return 该阶段的基础敏捷
     */
    public int baseAgilityAtTier(int newTier) {
        int addition = newTier - tier;
        return baseAgility + (addition * spirit.baseAgilityGrowth);
    }

    /**
     * 设置等级。
     * <ul>
     *   <li>已达 99 级时固定为满级状态并返回</li>
     *   <li>等级为 1 时经验需求 = {@code level² + 3}</li>
     *   <li>否则逐级发放成长奖励并更新经验需求</li>
     *   <li>经验奖励 = 模板值 + 等级 / 15</li>
     * </ul>
     */
    public void setLevel(int newLevel) {
        // The guard tests the level held before this call: once level is 99 every later call pins
        // the full-level state, while a call from below 99 grows up to newLevel, at most 99, and
        // then caps at 99.
        if (isMaxLevel()) {
            level = 99;
            exp = 1;
            expNeeded = 99;
            return;
        }
        int oldLevel = level;
        level = newLevel;
        if (level == 1) {
            exp = 0;
            expNeeded = (level * level) + 3;
        } else {
            // Runs once per level gained; from level 1 with exp 0 to level 3, level 2 subtracts
            // 4 and sets 4+3 = 7, then level 3 subtracts 7 and sets 9+3 = 12, leaving -11. A lower
            // or equal newLevel skips the loop and keeps expNeeded.
            for (int i = 1; i <= (level > 99 ? 99 : level) - oldLevel; i++) {
                int nextLevel = oldLevel + i;
                int levelExp = expForLevel(nextLevel);
                addLevelGains(nextLevel);

                exp -= expNeeded;
                expNeeded = (nextLevel * nextLevel) + levelExp;
            }
        }
        // A negative leftover, as in that example, becomes 0.
        exp = exp > 0 ? exp : 0;
        if (level > 99) {
            level = 99;
        }
        // Integer division: levels 15 to 29 add 1, levels 30 to 44 add 2.
        expBonus = spirit.expBonus + (level / 15);
    }

    /**
     * 提升一个转职阶段。
     * <p>
     * 若已达上限阶段则直接返回；否则各成长属性各加一次模板成长值，
     * 再把阶段设为 {@code newTier}。
     *
     * @param newTier 目标转职阶段
     */
    public void advanceTier(int newTier) {
        // Only the current tier is tested, and newTier is stored as given, so exactly one growth
        // step is added however far newTier is from tier.
        if (isMaxTier()) {
            return;
        }

        vitality += spirit.vitalityGrowth;
        magic += spirit.magicGrowth;
        baseAttack += spirit.baseAttackGrowth;
        baseDefense += spirit.baseDefenseGrowth;
        baseAgility += spirit.baseAgilityGrowth;

        tier = newTier;
    }

    /**
     * 发放升级奖励。
     * <p>
     * 最大 HP 增加并回满；攻击力和防御力增加相同数值；敏捷度单独增加。
     *
     * @param newLevel 新达到的等级
     */
    public void addLevelGains(int newLevel) {
        // maxHp grows by newLevel + hpGrowth - newLevel/2 and hp is set to the new maximum;
        // newLevel 2 with hpGrowth 10 adds 11.
        hp = maxHp += newLevel + spirit.hpGrowth - newLevel / 2;

        // attackGrowth and agilityGrowth are divisors, so a zero value throws ArithmeticException;
        // attackGrowth 5 at level 12 gives 1 + 2 + 20 = 23 to both attack and defense.
        int attackGain = 1 + (newLevel / spirit.attackGrowth) + 20;
        attack += attackGain;
        defense += attackGain;

        int agilityGain = 1 + (newLevel / spirit.agilityGrowth) + 10;
        agility += agilityGain;
    }

    /**
     * 检查是否达到最大转职阶段 (TIER3)。
     *
     * @return true 如果 tier ≥ 3，false 否则
     */
    public boolean isMaxTier() {
        if (tier >= 3) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否达到最大等级 (99)。
     *
     * @return true 如果 level ≥ 99，false 否则
     */
    public boolean isMaxLevel() {
        if (level >= 99) {
            return true;
        }
        return false;
    }

    /**
     * 增加经验进度。
     *
     * @param amount 增加的经验值
     */
    public void addExp(int amount) {
        exp += amount;
    }

    /**
     * 恢复全部 HP。
     */
    public void fullHeal() {
        hp = maxHp;
    }

    /**
     * 检查经验条是否已满，可执行升级。
     *
     * @return true 如果 exp ≥ expNeeded，false 否则
     */
    public boolean canLevelUp() {
        if (exp >= expNeeded) {
            return true;
        }
        return false;
    }

    /**
     * 提升若干等级。
     *
     * @param amount 增加的等级数
     */
    public void addLevels(int amount) {
        setLevel(level + amount);
    }

    /**
     * 计算当前经验可升多少次级。
     * <p>
     * 不改变实际状态，只模拟计算可升级次数。
     *
     * @return 可升级次数
     */
    public int countLevelUps() {
        int tempExp = exp;
        int tempNeeded = expNeeded;
        int tempLevel = level;
        int ups = 0;

        // Example: exp 10 and expNeeded 4 at level 1 leave 6 after one pass against a new need
        // of 2*2+3 = 7, so the answer is 1.
        while (tempExp >= tempNeeded) {
            ups++;
            tempLevel++;
            int levelNeeded = expForLevel(tempLevel);
            tempExp -= tempNeeded;
            tempNeeded = (tempLevel * tempLevel) + levelNeeded;
        }
        return ups;
    }

    /**
     * 根据等级返回经验池需求值。
     *
     * @param lvl 要查询的等级
     * @return 该等级的经验上限
     */
    private int expForLevel(int lvl) {
        // Bands: levels up to 9 give 3, 10 to 29 give 30, 30 to 49 give 300, 50 to 69 give 3000,
        // 70 and above 7000; callers add the square of the level.
        int needed = 0;
        if (lvl <= 9) {
            needed = 3;
        } else if (lvl >= 10 && lvl < 30) {
            needed = 30;
        } else if (lvl >= 30 && lvl < 50) {
            needed = 300;
        } else if (lvl >= 50 && lvl < 70) {
            needed = 3000;
        } else {
            needed = 7000;
        }
        return needed;
    }
}
