/*
 * Equipment stack held in the Camp.
 */
package unnamed;

/**
 * 营地中的一种装备及其数量。
 */
public class ItemEntry2 {

    public ItemTemplate item;

    public int count;

    public ItemEntry2(ItemTemplate item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getDescription() {
        return item.text;
    }

    public String toString() {
        return item.name + "×" + count;
    }
}
