/*
 * Equipment piece: one row of /equip.tbd (GameCanvas.loadEquipTable): slot, set, quality and bonuses.
 */
package unnamed;

/**
 * 装备：类型、套装、品质与属性加成。
 */
public class ItemTemplate {

    public short id;

    public String name;

    /** 装备类型，须等于 Hero.equipSlots 中的值 */
    public byte kind;

    /** 装备栏位置 0..4 */
    public byte slot;

    public int price;

    /** 商店分类 */
    public byte[] categories;

    public boolean enabled;

    /** 装备等级（需要的人物等级） */
    public short level;

    /** 名称颜色 0..3 */
    public byte quality;

    public short hpBonus;
    public short manaBonus;
    public short attackBonus;
    public short defenseBonus;
    public short magicBonus;

    public byte agilityBonus;
    public byte critBonus;
    public byte dodgeBonus;
    public byte resistBonus;
    public byte luckBonus;
    public byte magicResBonus;

    /** 套装编号，-1 为无 */
    public byte setId;

    /** 图标帧 */
    public byte iconId;

    public byte flagI;
    public byte flagJ;

    /** 说明文字 */
    public String text;
}
