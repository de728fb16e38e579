/*
 * Plain data holder: a short code, a label, several short and byte values, and description text,
 * with no behavior.
 */
package unnamed;

/**
 * 数据记录：编号、名称、若干数值与描述文本。
 */
public class Role {

    public short code;
    
    public String label;

    public short power;
    public short cost;
    
    public short weight;
    
    public short rarity;

    public byte kind;

    public byte slot;

    public short level;
    
    /**
     * 描述文本
     */
    public String description;
}
