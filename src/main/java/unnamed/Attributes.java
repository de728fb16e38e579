/*
 * Equipment-set bonus (套装): one row of /taozhuang.tbd (GameCanvas.loadSetBonusTable).
 */
package unnamed;

/**
 * 套装加成：穿戴同一套装 count 件时的属性加成。
 */
public class Attributes {

    public short id;

    /** 穿戴件数 */
    public byte count;

    /** 套装编号 */
    public byte setId;

    public short hp;
    public short mp;
    public short attack;
    public short defense;
    public short agility;

    public byte crit;
    public byte dodge;
    public byte magicRes;
}
