/*
 * Equipment stack held in the Camp.
 */
package unnamed;

/**
 * 营地中的一种装备及其数量。
 */
public class ItemEntry2 {

    public ItemTemplate equip;

    public int count;

    public ItemEntry2(ItemTemplate equip, int count) {
        this.equip = equip;
        this.count = count;
    }

    public String getDescription() {
        return equip.text;
    }

    /**
     * Name and count are joined with no space: a count of 2 puts ×2 straight after the name.
     */
    public String toString() {
        return equip.name + "×" + count;
    }
}
