/*
 * Divine weapon (神器): one row of /shenqi.tbd (GameCanvas.loadShenqiTable), built into a Fighter.
 */
package unnamed;

/**
 * 神器定义。
 */
public class Equipment {

    public short id;

    public String name;

    /** 造型动画名 */
    public String animationName;

    /** 造型图片名 */
    public String[] imageNames;

    /** 第一个神器技能编号，其后两个相连 */
    public byte firstSkillId;

    public byte rank;

    public byte level;

    public short price;
}
