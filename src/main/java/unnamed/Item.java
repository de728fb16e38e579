/*
 * Hero definition: one row of /role.tbd (GameCanvas.loadRoleTable), the template of a playable Hero.
 */
package unnamed;

/**
 * 角色定义：基础属性、成长、造型与技能解锁表。
 */
public class Item {

    public short id;

    public String name;

    /** 造型动画名（/action/xxx.a2） */
    public String spriteName;

    /** 造型图片名 */
    public String[] spriteParts;

    public String description;

    public String[] components;

    /** 武器槽接受的装备类型 */
    public byte weaponType;

    public short hp;
    public short mp;
    public short attack;
    public short defense;
    public short agility;
    public short magic;

    public byte crit;

    public short hpGrowth;

    /** 防具槽接受的装备类型 */
    public byte armorType;

    public byte magicRes;

    public byte startState;
    public byte startLoops;

    public byte mpGrowth;
    public byte attackGrowth;
    public byte agilityGrowth;

    /** 0 男，1 女 */
    public byte gender;
    public byte quality;
    public byte limit;

    /** 每行：[0] 解锁等级，其后为技能编号 */
    public short[][] skillTable;
}
