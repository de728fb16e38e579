/*
 * Consumable stack held in the Camp.
 */
package unnamed;

/**
 * 营地中的一种道具及其数量。
 */
public class GearEntry {

    /**
     * The consumable this stack holds; getDescription and toString read its text and name, so it
     * must be set before either is called.
     */
    public Buff item;

    public int count;

    public GearEntry(Buff item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getDescription() {
        return item.text;
    }

    /** 名称后的数量 */
    public String getSuffix() {
        // For a count of 3 this gives " ×3", with a leading space that toString leaves out.
        return " ×" + count;
    }

    public String toString() {
        return item.name + "×" + count;
    }
}
