/*
 * Consumable item: one row of /item.tbd (GameCanvas.loadItemTable): restores, stat boosts, escape.
 */
package unnamed;

/**
 * 道具：恢复、永久加成、复活、逃跑与任务物品。
 */
public class Buff {

    public short id;

    public String name;

    /** 背包分页：0 物品，1 特殊，2 任务 */
    public byte kind;

    public short price;

    /** 商店分类 */
    public byte[] categories;

    public short hpRestore;
    public byte hpRestorePercent;
    public short manaRestore;
    public byte manaRestorePercent;
    public short rage;

    public short maxHpBonus;
    public short maxManaBonus;
    public byte attackBonus;
    public byte defenseBonus;
    public byte dodgeBonus;
    public byte critBonus;

    public boolean revives;
    public boolean battleOnly;
    public boolean endsBattle;

    /** 使用后消耗的潜能 */
    public short potentialCost;

    public boolean keepsItem;

    /** 名称颜色 0..3 */
    public byte quality;

    public byte iconIndex;

    /** 说明文字 */
    public String text;

    public String toString() {
        return name;
    }
}
