/*
 * Drop table: one row of /drop.tbd (GameCanvas.loadDropTable): gold, experience and loot of an enemy.
 */
package unnamed;

/**
 * 掉落表：金钱、经验与物品掉落。
 */
public class ChapterInfo {

    public short id;

    public int minGold;

    public byte goldRange;

    public short minExp;

    public byte expRange;

    /** 掉落道具（Buff）编号与概率（%） */
    public short[] itemDropIds;
    public short[] itemDropChance;

    /** 掉落装备（ItemTemplate）编号与概率（%） */
    public short[] equipDropIds;
    public short[] equipDropChance;
}
