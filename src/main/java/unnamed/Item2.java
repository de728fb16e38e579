/*
 * Task definition: one row of /task.tbd (GameCanvas.loadTaskTable), listed in the quest log.
 */
package unnamed;

/**
 * 任务定义。
 */
public class Item2 {

    public short id;

    public String name;

    public String description;

    /** 主线任务排在前面 */
    public boolean isMaster;

    public byte kind;

    public short[] gridA, gridB;

    public short amountA, amountB;

    public short[] gridC, gridD, gridE, gridF;

    /** 提示文字 */
    public String text;
}
