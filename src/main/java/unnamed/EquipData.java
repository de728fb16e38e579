/*
 * Enemy template: one row of /enemy.tbd (GameCanvas.loadEnemyTable): battle stats, sprite and AI.
 */
package unnamed;

/**
 * 敌人模板：属性、造型与战斗 AI。
 */
public class EquipData {

    public short id;

    public String name;

    /** 造型动画名 */
    public String animationName;

    /** 造型图片名 */
    public String[] imageNames;

    public int hp;

    public short attack;
    public short defense;
    public short agility;

    public byte level;

    public short magic;

    public byte speed;

    public byte element;

    public byte bonusA, bonusB, bonusC, bonusD, bonusE, bonusF, bonusG, bonusH;

    /** AI 每条规则的 HP 百分比门限 */
    public byte[] hpThresholds;

    /** AI 每条规则的出招概率（%） */
    public byte[] chances;

    /** AI 每条规则可选的技能编号（buffTable 下标） */
    public byte[][] skillIds;

    /** 与 skillIds 对应的权重 */
    public byte[][] skillWeights;

    public byte tier;

    public boolean sellable;
}
