/*
 * Skill: one row of /skill.tbd (GameCanvas.loadSkillTable): battle effect, costs and level.
 */
package unnamed;

/**
 * 技能：战斗效果、消耗与等级。每一级是一行，下一级是下一个编号。
 */
public class BuffInfo {

    public short id;

    public String name;

    /** 效果动画名 */
    public String animationName;

    /** 效果图片名 */
    public String[] imageNames;

    /** 效果类型（BattleScene 的演出方式） */
    public byte type;

    /** 0、2 敌方，1 己方 */
    public byte targetType;

    /** 目标数，1 为单体 */
    public byte targetCount;

    public short baseGain;
    public short healBonus;
    public short qiCost;
    public short power;

    public byte healPower;
    public byte rageCost;
    public byte chance;
    public byte gainPercent;
    public byte iconIndex;
    public byte baseFrame;
    public byte inflictsPoison;
    public byte inflictsSleep;
    public byte inflictsConfusion;

    public int upgradeCost;

    public byte inflictsStun;
    public byte inflictsTransform;
    public byte flashType;
    public byte mode;

    public boolean showIntro;
    public boolean usable;

    public byte steals;
    public byte group;

    public short maxLevel;

    public byte level;
    public byte moneyCost;

    /**
     * 技能说明：名称、消耗，detail 为 true 时加上等级。
     */
    public String describe(boolean detail) {
        // The name always comes first, and each later part starts with a newline, so every cost or
        // effect that is shown gets its own line under the name.
        StringBuffer sb = new StringBuffer().append(name);
        if (detail) {
            // The level is shown against maxLevel in full-width brackets, so level 2 of 5 gives
            // "（2/5）" after the name.
            sb.append("（").append(level).append("/").append(maxLevel).append("）");
        }
        // Each cost line appears only when that cost is positive, so a skill with no cost shows no
        // cost lines.
        if (qiCost > 0) {
            sb.append("\n消耗真气").append(qiCost);
        }
        if (rageCost > 0) {
            sb.append("\n消耗怒气").append(rageCost);
        }
        if (moneyCost > 0) {
            sb.append("\n消耗金钱").append(moneyCost);
        }
        if (power > 0) {
            sb.append("\n威力").append(power).append("%");
        }
        // Any of the three recovery fields being positive shows the line, but the number printed
        // is baseGain + healBonus: for example, 30 and 10 print "恢复40". gainPercent is not part of
        // that sum.
        if (baseGain > 0 || gainPercent > 0 || healBonus > 0) {
            sb.append("\n恢复").append(baseGain + healBonus);
        }
        return sb.toString();
    }

    /**
     * Lists and menus that print the object show just the name, without the costs that describe
     * adds.
     */
    public String toString() {
        return name;
    }
}
