/*
 * Sword spirit (剑灵): one row of /jianling.tbd (GameCanvas.loadSpiritTable), the template of an EnemyUnit.
 */
package unnamed;

/**
 * 剑灵定义：属性、成长与造型。
 */
public class NpcSpec {

    public short id;

    public String name;

    /** 造型动画名 */
    public String animationName;

    /** 造型图片名 */
    public String[] imageNames;

    public byte kind;

    /** 剑灵技能类型 0..4 */
    public byte type;

    /**
     * These base stats are shorts, so each holds values from -32768 to 32767.
     */
    public short hp;
    public short attack;
    public short defense;
    public short agility;

    public byte element;

    /**
     * Magic is a short like the stats above, unlike the byte fields that follow.
     */
    public short magic;

    /** 对应的神器（GameCanvas.shenqiDefs 下标） */
    public byte shenqiIndex;

    public byte icon;

    /**
     * Rates and bases are bytes, limited to -128..127, so a larger value would not fit unchanged.
     */
    public byte critRate;
    public byte dodgeRate;
    public byte vitality;
    public byte expBonus;
    public byte baseAttack;
    public byte baseDefense;
    public byte baseAgility;
    /**
     * Growth values are bytes as well, so each stays within -128..127.
     */
    public byte hpGrowth;
    public byte attackGrowth;
    public byte agilityGrowth;
    public byte vitalityGrowth;
    public byte magicGrowth;
    public byte baseAttackGrowth;
    public byte baseDefenseGrowth;
    public byte baseAgilityGrowth;
    /** 满阶时习得的技能编号 */
    public byte learnedSkillId;
}
