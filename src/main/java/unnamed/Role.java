/*
 * Cultivation level (修为): one row of /xiuwei.tbd (GameCanvas.loadXiuweiTable): its name, the
 * stat bonuses it gives and the potential it costs.
 */
package unnamed;

/**
 * 数据记录：编号、名称、若干数值与描述文本。
 */
public class Role {

    public short id;
    
    public String name;

    public short hpBonus;
    public short manaBonus;
    
    public short attackBonus;
    
    public short defenseBonus;

    public byte critBonus;

    public byte dodgeBonus;

    public short potentialCost;
    
    /**
     * 描述文本
     */
    public String description;
}
