/*
 * NPC kind: one row of /npc.tbd (GameCanvas.loadNpcKindTable), the template of a spawned map character.
 */
package unnamed;

/**
 * NPC 类型：名称、造型与类别。
 */
public class ItemData {

    public short id;

    public String name;

    /** 造型动画名 */
    public String animationName;

    /** 造型图片名 */
    public String[] imageNames;

    /** 角色类别：1 可对话，3 游荡的怪物 */
    public byte kind;

    public byte slot;
}
