/*
 * The party's stock and money (GameCanvas.camp): equipment and consumable stacks, gold and potential.
 */
package unnamed;

import java.util.Vector;

/**
 * 营地：装备、道具、金钱与潜能。
 */
public class Camp {

    /** 金钱 */
    public int gold;

    /** 潜能 */
    public int potential;

    /** 装备（ItemEntry2），按 ItemTemplate.slot 分为 5 栏 */
    public Vector[] equipmentLists = new Vector[5];

    /** 道具（GearEntry），按 Buff.kind 分为 3 页：物品、特殊、任务 */
    public Vector[] consumableLists = new Vector[3];

    /**
     * Every page gets an empty Vector up front, so the add, count and save methods can index any
     * slot or kind without checking for null.
     */
    public Camp() {
        for (int i = 0; i < equipmentLists.length; i++) {
            equipmentLists[i] = new Vector();
        }
        for (int i = 0; i < consumableLists.length; i++) {
            consumableLists[i] = new Vector();
        }
    }

    /**
     * 增减装备，数量到 0 时移除。返回之后的数量。
     */
    public int addEquip(ItemTemplate equip, int count) {
        // A null template changes nothing and reports a count of 0.
        if (equip == null) {
            return 0;
        }
        // slot selects one of the five lists, so it must be 0..4.
        Vector list = equipmentLists[equip.slot];
        for (int i = 0; i < list.size(); i++) {
            ItemEntry2 e = (ItemEntry2) list.elementAt(i);
            // Stacks are matched by object identity, so the same template must be passed each
            // time, such as the shared table row.
            if (e.equip == equip) {
                e.count += count;
                // A stack that reaches zero or goes below it is dropped: 3 items with -3, or with
                // -5, both remove the entry and return 0.
                if (e.count <= 0) {
                    list.removeElementAt(i);
                    return 0;
                }
                return e.count;
            }
        }
        // A missing template gets a new stack only for a positive count, and a removal of
        // something not held changes nothing.
        if (count > 0) {
            list.addElement(new ItemEntry2(equip, count));
            return count;
        }
        return 0;
    }

    /**
     * 增减道具，数量到 0 时移除。返回之后的数量。
     */
    public int addItem(Buff item, int count) {
        if (item == null) {
            return 0;
        }
        // kind selects the page (0..2), the same way slot does for equipment.
        Vector list = consumableLists[item.kind];
        for (int i = 0; i < list.size(); i++) {
            GearEntry e = (GearEntry) list.elementAt(i);
            if (e.item == item) {
                e.count += count;
                if (e.count <= 0) {
                    list.removeElementAt(i);
                    return 0;
                }
                return e.count;
            }
        }
        if (count > 0) {
            list.addElement(new GearEntry(item, count));
            return count;
        }
        return 0;
    }

    public int countEquip(ItemTemplate equip) {
        if (equip != null) {
            Vector list = equipmentLists[equip.slot];
            for (int i = 0; i < list.size(); i++) {
                ItemEntry2 e = (ItemEntry2) list.elementAt(i);
                if (e.equip == equip) {
                    return e.count;
                }
            }
        }
        return 0;
    }

    public int countItem(Buff item) {
        if (item != null) {
            Vector list = consumableLists[item.kind];
            for (int i = 0; i < list.size(); i++) {
                GearEntry e = (GearEntry) list.elementAt(i);
                if (e.item == item) {
                    return e.count;
                }
            }
        }
        return 0;
    }

    public void addSilver(int count) {
        // There is no lower bound, so a negative count can take gold below zero.
        gold += count;
    }

    /** 增加潜能：购买奖励的 removeCurrency(10 / 50) 即文案中的“10潜能”“50潜能”。 */
    public void removeSilver(int count) {
        potential += count;
    }

    /** 战斗中可用的道具 */
    public Vector getEntries() {
        // The live page-0 Vector is returned, so changes made through it change the camp itself.
        return consumableLists[0];
    }

    /** 某一类型的全部装备 */
    public Vector getEquipsOfKind(int kind) {
        // Matches on the template's kind rather than its slot, searching all five lists in slot
        // order.
        Vector v = new Vector();
        for (int i = 0; i < equipmentLists.length; i++) {
            for (int j = 0; j < equipmentLists[i].size(); j++) {
                ItemEntry2 e = (ItemEntry2) equipmentLists[i].elementAt(j);
                if (e.equip.kind == kind) {
                    v.addElement(e);
                }
            }
        }
        return v;
    }

    /** 存档用：道具的 (编号, 数量) 对，没有时为 null */
    public int[] getItemPairs() {
        // Pages are walked 0..2 and each stack adds its id and then its count, so stacks of id 5
        // ×2 and id 9 ×1 give {5, 2, 9, 1}.
        Vector v = new Vector();
        for (int i = 0; i < consumableLists.length; i++) {
            for (int j = 0; j < consumableLists[i].size(); j++) {
                GearEntry e = (GearEntry) consumableLists[i].elementAt(j);
                v.addElement(new int[] { e.item.id, e.count });
            }
        }
        return pairs(v);
    }

    /** 存档用：装备的 (编号, 数量) 对，没有时为 null */
    public int[] getEquipPairs() {
        Vector v = new Vector();
        for (int i = 0; i < equipmentLists.length; i++) {
            for (int j = 0; j < equipmentLists[i].size(); j++) {
                ItemEntry2 e = (ItemEntry2) equipmentLists[i].elementAt(j);
                v.addElement(new int[] { e.equip.id, e.count });
            }
        }
        return pairs(v);
    }

    private static int[] pairs(Vector v) {
        // An empty stock gives null rather than an empty array, so save code must test for null.
        if (v.size() == 0) {
            return null;
        }
        int[] out = new int[v.size() * 2];
        for (int i = 0; i < v.size(); i++) {
            int[] p = (int[]) v.elementAt(i);
            out[i * 2] = p[0];
            out[i * 2 + 1] = p[1];
        }
        return out;
    }
}
