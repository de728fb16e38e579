/*
 * Quest-log entry: a task and its state (GameCanvas.npcList).
 */
package unnamed;

/**
 * 任务日志条目。
 */
public class ItemEntry {

    public Item2 task;

    /** -1 未接，1 进行中，2 完成 */
    public byte state;

    public ItemEntry(Item2 task) {
        this.task = task;
    }

    public String toString() {
        return state == 2 ? task.name + "（完成）" : task.name;
    }
}
