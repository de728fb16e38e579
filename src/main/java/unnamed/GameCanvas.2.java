/*
 * Keeps the game's canvas state and moves it between memory and the device record store.
 * loadRecords builds three save-slot summaries from one shared store. saveGame writes the party,
 * standby heroes, battle units, camp, task counts and options into a byte array, which saveRecord
 * puts in a per-slot store. loadGame reads that array back through readRecord and rebuilds the
 * shared state from it. The write order in saveGame and the read order in loadGame form one binary
 * format, so adding or moving a field means changing both. It also loads the start and title
 * images and the config tables, and runs a timed burst of sparks over a fixed screen rectangle.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so every instance shares the map, tables, party vectors and images, and
 * loadGame rebuilds these shared vectors in place.
 */
public class GameCanvas extends Canvas implements GameListener, Runnable {
    public static String GAIN_MSG = "获得：\n";
    public static String LOST_MSG = "失去：\n";
    public static String SILVER = "银两";
    public static String REMOVE_SKILL_MSG = "移除技能：\n";
    public static String EXP_GAIN_MSG = "获得经验：";
    public static String SILVER_GAIN_MSG = "获得银两：";
    public static String LEAVE_TEAM_MSG = "离开队伍";

    public static String yesText = "是";
    public static String noText = "否";
    /**
     * Each row is one menu's list of choices, and the rows differ in length, so a caller must use
     * the row's own length.
     */
    public static String[][] menuItems = {
            {"更换装备", "卸下", "取消"},   // 更换装备
            {"卸下", "取消"}               // 卸下
    };

    // 状态
    public static byte gameState;

    int stepIndex;

    public int[] idList;

    private byte cursorPos;
    private byte fadeTarget;

    Thread gameThread;
    public static MapView map;

    public Vector monsters = new Vector<>();


    /**
     * Written by saveGame. loadGame does not set these; it keeps the saved values in
     * pendingCameraX and pendingCameraY.
     */
    static int cameraX, cameraY;

    int cursorIndex;
    public static Item[] itemDefs;
    public static Buff[] buffTable;
    public static Role[] effectTable;
    public static NpcSpec[] npcTable;
    public static Equipment[] equipments;

    public Hero player;
    public static Camp camp;
    /**
     * loadGame fills these ten slots from the first ten entries of effectTable, so that table
     * needs at least ten roles.
     */
    public static Role[] roleSlots = new Role[10];
    /**
     * loadGame rebuilds these from the first five entries of equipments, with one new Fighter
     * each, not from save data.
     */
    public static Fighter[] fighters = new Fighter[5];
    /**
     * Holds EnemyUnit objects: saveGame casts each element to EnemyUnit and loadGame refills it
     * with new ones.
     */
    public static Vector effects = new Vector<>();

    public static boolean flyEnabled;
    /**
     * The active party. saveGame writes it before the standby list, and loadGame takes its first
     * element as the player.
     */
    public static Vector heroes = new Vector<>();
    /**
     * Standby heroes, saved and loaded with the same per-hero layout as the active party.
     */
    public static Vector inactiveSorts = new Vector<>();

    public String lastScriptName;

    public static boolean soundOn;

    public static byte difficulty;
    private Image backgroundImage;
    Image ballImage;
    public static Image dotImage;
    Vector particles;

    int moveCount;
    int particleCount;


    public int mapIndex;
    public int advanceText;
    int cursor;

    /**
     * Holds ItemEntry objects, which saveGame writes from last to first as an item id short and a
     * count byte.
     */
    public static Vector npcList = new Vector<>();

    // 存储记录信息
    public boolean[] hasRecord = new boolean[3];
    /**
     * loadRecords fills recordNames and recordTimes only for slots whose hasRecord flag is true.
     * Other entries keep their previous value, which starts as null.
     */
    public String[] recordNames = new String[3];
    public String[] recordTimes = new String[3];

    /**
     * Written as the first int of every save. loadGame restores a save only when that int is 100,
     * which is this field's initial value, so any other value here makes loadGame skip the save.
     */
    public static int silverCap = 100;


    /**
     * chapter2, mapX and mapY receive the saved player moveMode and position. They are passed to
     * setPartyPositions once the active party is rebuilt.
     */
    byte chapter2;
    int mapX;
    int mapY;
    /**
     * Camera position read from a save and held here, not copied into cameraX and cameraY by
     * loadGame.
     */
    int pendingCameraX;
    int pendingCameraY;

    public static String imageExtension = ".png";
    public static String ACTION_PATH = "/action/";
    public static Menu faceFrames;
    public static Image frameImage;
    public static Image keyImage;
    public static Image arrowImage;
    public static Image arrowDownImage;

    public boolean autoBattle;
    public int gold;

    int dialogIndex;
    Image background;

    // 读取保存的记录信息
    public void loadRecords() {
        ByteArrayOutputStream bao = null;
        DataOutputStream dos = null;
        ByteArrayInputStream bai = null;
        DataInputStream dis = null;

        try {
            // The summary store has no slot suffix, unlike the per-slot stores opened by
            // saveRecord and readRecord. Its records 1 to 3 describe slots 0 to 2.
            RecordStore rsDB = RecordStore.openRecordStore("JianHunDB", true);

            // On first run, three records are written, each holding only false, so later runs can
            // always read records 1 to 3.
            if (rsDB.getNumRecords() == 0) {

                for (int i = 0; i < 3; i++) {

                    bao = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bao);
                    hasRecord[i] = false;
                    dos.writeBoolean(hasRecord[i]);
                    dos.flush();
                    bao.flush();

                    byte[] buffer = bao.toByteArray();
                    rsDB.addRecord(buffer, 0, buffer.length);

                }
            }
            else {
                for (int i = 0; i < 3; i++) {

                    // Record ids start at 1, so slot i is stored in record i + 1.
                    byte[] buffer = rsDB.getRecord(i + 1);
                    bai = new ByteArrayInputStream(buffer);
                    dis = new DataInputStream(bai);

                    hasRecord[i] = dis.readBoolean();
                    System.out.println("bDbHasRecords[i] = " + hasRecord[i]);

                    // A used slot's record continues with a UTF name and then day, month, hour and
                    // minute ints, in that order.
                    if (hasRecord[i]) {
                        recordNames[i] = dis.readUTF();

                        int day = dis.readInt();
                        int month = dis.readInt();
                        int hour = dis.readInt();
                        int minute = dis.readInt();

                        // Formatted month first with no zero padding: day 7, month 3, hour 9,
                        // minute 5 gives 3/7 9:5.
                        recordTimes[i] = month + "/" + day + " " + hour + ":" + minute;
                        System.out.println("recordTimes[i] = " + recordTimes[i]);

                    }
                }

            }

            rsDB.closeRecordStore();
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            // Streams still null are skipped. In the read branch, only the streams of the last
            // record read are still held here.
            try {
                if (dos != null) {
                    dos.close();
                }
                if (bao != null) {
                    bao.close();
                }
                if (dis != null) {
                    dis.close();
                }
                if (bai != null) {
                    bai.close();
                }
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // 保存记录信息
    public void saveRecord(int index, byte[] data) {
        try {
            // Each slot has its own store, named JianHunDB followed by the index, and the whole
            // save sits in its record 1.
            RecordStore rsDB = RecordStore.openRecordStore("JianHunDB" + index, true);

            // A new store gets the data as its first record, which is record 1. An existing store
            // has record 1 overwritten, so a slot keeps only its latest save.
            if (rsDB.getNumRecords() == 0) {
                rsDB.addRecord(data, 0, data.length);
            }
            else {
                rsDB.setRecord(1, data, 0, data.length);
            }

            // Reached only when the write succeeded; an exception in the store calls skips this
            // call.
            findSort(index);
           
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取
    public byte[] readRecord(int index) {
        // Returns null for an empty store or any failure, and loadGame treats null as nothing to
        // load.
        try {
            RecordStore rsDB = RecordStore.openRecordStore("JianHunDB" + index, true);

            // Opening with create set to true makes an empty store for a slot that was never
            // saved, which leads to this branch.
            if (rsDB.getNumRecords() == 0) {

                rsDB.closeRecordStore();
                return null;
            }

            byte[] readBuffer = rsDB.getRecord(1); // 记录编号总是1
            rsDB.closeRecordStore();
            return readBuffer;
        }

        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the whole save in memory and passes it to saveRecord only if every write succeeded.
     * An exception prints a trace and stores nothing.
     */
    public void saveGame(int index) {

        ByteArrayOutputStream bao = null;
        DataOutputStream dos = null;

        try {
            bao = new ByteArrayOutputStream();
            dos = new DataOutputStream(bao);

            int len, len2;



            // 储存主要文件信息
            dos.writeInt(silverCap);

            // The entries are read as alternating key and value: 6 elements give 3 pairs, each
            // written as a UTF key then an int value. An odd last element is dropped by the
            // halving.
            Object[] fileData = PlayerData.entries();
            len = fileData.length / 2;
            dos.writeInt(len);
            for (int i = 0; i < len; ++i) {
                dos.writeUTF((String)fileData[i*2]);
                dos.writeInt(((Integer)fileData[i*2+1]).intValue());
            }

            // 保存当前脚本
            dos.writeUTF(lastScriptName);

            // loadGame reads moveMode and the position back into chapter2, mapX and mapY.
            dos.writeByte(player.moveMode);
            dos.writeInt(player.posX);
            dos.writeInt(player.posY);
            // loadGame reads these into pendingCameraX and pendingCameraY.
            dos.writeInt(cameraX);
            dos.writeInt(cameraY);

            // write formation
            len = heroes.size();
            // A count comes first, then one fixed-layout record per hero.
            dos.writeInt(len);

            for (int i = 0; i < len; ++i) {

                Hero t = (Hero) heroes.elementAt(i);

                dos.writeShort(t.partyIndex); // 角色ID

                // One short per equipment slot, with -1 for an empty slot. loadGame reads as many
                // shorts as a new Hero's equipment array holds, so the slot count must be the same
                // at both ends.
                for (int j = 0; j < t.equipment.length; ++j) {
                    if (t.equipment[j] == null) {
                        dos.writeShort(-1);
                    }
                    else {
                        dos.writeShort(t.equipment[j].id);
                    }
                }

                dos.writeShort(t.level); // 等级
                // Only effect ids are kept; loadGame looks each one up again with findBuff.
                len2 = t.effects.size();
                dos.writeInt(len2);

                for (int j = 0; j < len2; ++j) {
                    dos.writeInt(((BuffInfo) t.effects.elementAt(j)).id);
                }

                // From here on, every value is an int in a fixed order that loadGame mirrors field
                // by field.
                dos.writeInt(t.curHp); // 血量
                dos.writeInt(t.curMp); // 魔量
                dos.writeInt(t.rage); // 怒气值

                dos.writeInt(t.exp);

                dos.writeInt(t.bonusAttack);
                dos.writeInt(t.bonusDefense);
                dos.writeInt(t.bonusAgility);
                dos.writeInt(t.bonusCrit);
                dos.writeInt(t.bonusEvade);
                dos.writeInt(t.bonusLuck);

                dos.writeInt(t.lastSlot);

                dos.writeInt(t.gearHp);
                dos.writeInt(t.gearMp);
                dos.writeInt(t.gearAttack);
                dos.writeInt(t.gearDefense);
                dos.writeInt(t.gearAgility);
                dos.writeInt(t.gearMagic);
            }

            // write standby formation
            len = inactiveSorts.size();
            // Standby heroes use exactly the same record layout as the active party.
            dos.writeInt(len);

            for (int i = 0; i < len; ++i) {

                Hero t = (Hero) inactiveSorts.elementAt(i);

                dos.writeShort(t.partyIndex);// 角色ID

                for (int j = 0; j < t.equipment.length; ++j) {
                    if (t.equipment[j] == null) {
                        dos.writeShort(-1);
                    }
                    else {
                        dos.writeShort(t.equipment[j].id);
                    }
                }

                dos.writeShort(t.level); // 等级

                len2 = t.effects.size();
                dos.writeInt(len2);

                for (int j = 0; j < len2; ++j) {
                    dos.writeInt(((BuffInfo) t.effects.elementAt(j)).id);
                }

                dos.writeInt(t.curHp); // 血量
                dos.writeInt(t.curMp); // 魔量
                dos.writeInt(t.rage); // 怒气值

                dos.writeInt(t.exp);
                dos.writeInt(t.bonusAttack);
                dos.writeInt(t.bonusDefense);
                dos.writeInt(t.bonusAgility);
                dos.writeInt(t.bonusCrit);
                dos.writeInt(t.bonusEvade);
                dos.writeInt(t.bonusLuck);
                dos.writeInt(t.lastSlot);

                dos.writeInt(t.gearHp);
                dos.writeInt(t.gearMp);
                dos.writeInt(t.gearAttack);
                dos.writeInt(t.gearDefense);
                dos.writeInt(t.gearAgility);
                dos.writeInt(t.gearMagic);
            }

            // 保存战斗数据
            len = effects.size();
            // Each unit is stored as its source id, level and tier. loadGame uses the id directly
            // as an index into npcTable.
            dos.writeInt(len);

            for (int i = 0; i < len; ++i) {
                EnemyUnit t = (EnemyUnit) effects.elementAt(i);
                dos.writeInt(t.source.id);
                dos.writeInt(t.level);
                dos.writeInt(t.tier);
            }

            // write selected hero
            if (Hero.selected == null) {
                // -1 marks that no hero is selected. Otherwise the role code is written, and on
                // load it is passed to Hero.select.
                dos.writeInt(-1);
            }
            else {
                dos.writeInt(Hero.selected.role.code);
            }

            // 保存飞行功能
            dos.writeBoolean(flyEnabled);

            // 保存营地数据
            dos.writeInt(camp.originX);
            dos.writeInt(camp.originY);

            // Each cell array is written as a pair count followed by every element: 4 ints give
            // count 2, then 4 shorts. The count is halved but every element is written, so the
            // format needs an even length. loadGame reads each pair as an id and an amount.
            int[] blocked = camp.getBlockedCells();

            // A null array is written as a count of 0 with no elements.
            if (blocked == null) {
                dos.writeShort(0);
            }
            else {

                dos.writeShort(blocked.length / 2);

                for (int i = 0; i < blocked.length; ++i) {
                    dos.writeShort(blocked[i]);
                }
            }

            int[] openCells = camp.getOpenCells();

            if (openCells == null) {
                dos.writeShort(0);
            }
            else {

                dos.writeShort(openCells.length / 2);

                for (int i = 0; i < openCells.length; ++i) {
                    dos.writeShort(openCells[i]);
                }
            }

            // Each entry is an id short and a count byte, written from last to first. loadGame
            // looks each id up with findTaskEntry and sets its count.
            len = npcList.size();
            dos.writeShort(len);

            if (len > 0) {

                for (int i = len - 1; i >= 0; --i) {

                    ItemEntry t = (ItemEntry) npcList.elementAt(i);
                    dos.writeShort(t.item.id);
                    dos.writeByte(t.count);
                }
            }

            dos.writeBoolean(autoBattle);
            dos.writeInt(gold);
            dos.writeBoolean(soundOn);
            dos.writeByte(difficulty);

            // One label per item definition. loadGame reads as many labels as its own itemDefs
            // holds, so the table size must match at both ends.
            for (int i = 0; i < itemDefs.length; ++i) {
                dos.writeUTF(itemDefs[i].label);
            }

            dos.flush();
            bao.flush();

            byte[] writeBuffer = bao.toByteArray();
            saveRecord(index, writeBuffer);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        finally {

            try {
                if (dos != null) {
                    dos.close();
                }

                if (bao != null) {
                    bao.close();
                }
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void loadGame(int index) {

        // Any running script is stopped before anything is read, even when the slot turns out to
        // be empty.
        stopScript();

        byte[] buffer = readRecord(index);
        if (buffer == null) {
            return;
        }
        ByteArrayInputStream bai = null;
        DataInputStream dis = null;

        try {
            bai = new ByteArrayInputStream(buffer);
            dis = new DataInputStream(bai);

            // This is the int saveGame wrote from silverCap. Any value other than 100 skips the
            // restore, leaving all state as it was.
            int ver = dis.readInt();

            int len, len2;
            int id;

            if (ver == 100) {

                //读数据
                len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    // Keys and values are restored through putEntry in their saved order.
                    PlayerData.putEntry(dis.readUTF(), dis.readInt());
                }

                // 读上次触发的脚本
                lastScriptName = dis.readUTF();

                chapter2 = dis.readByte();
                mapX = dis.readInt();
                mapY = dis.readInt();

                // 摄像机位置
                pendingCameraX = dis.readInt();
                pendingCameraY = dis.readInt();

                // Clearing first stops a load from adding to the previous party.
                heroes.removeAllElements();
                len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    id = dis.readShort(); // 获取玩家数据
                    // The saved id is resolved with findSort2 to build a fresh Hero, and the
                    // equipment, effects and stats are then applied on top of it.
                    Hero t = new Hero(findSort2(id));

                    for (int j = 0; j < t.equipment.length; ++j) {
                        id = dis.readShort();
                        if (id >= 0) {
                            t.equipment[j] = findItemInfo(id);
                        }
                        else {
                            t.equipment[j] = null;
                        }
                    }

                    t.setLevel(dis.readShort());
                    len2 = dis.readInt();

                    for (int j = 0; j < len2; ++j) {
                        t.addEffect(findBuff(dis.readInt()));
                    }

                    t.curHp = dis.readInt(); // 血量
                    // Mp is saved as an int but narrowed to short here, so values outside -32768
                    // to 32767 wrap around.
                    t.curMp = (short) dis.readInt(); // 魔量
                    t.rage = dis.readInt(); // 怒气值

                    t.exp = dis.readInt();

                    t.bonusAttack = dis.readInt();
                    t.bonusDefense = dis.readInt();
                    t.bonusAgility = dis.readInt();
                    t.bonusCrit = dis.readInt();
                    t.bonusEvade = dis.readInt();
                    t.bonusLuck = dis.readInt();
                    t.lastSlot = dis.readInt();

                    t.gearHp = dis.readInt();
                    t.gearMp = dis.readInt();
                    t.gearAttack = dis.readInt();
                    t.gearDefense = dis.readInt();
                    t.gearAgility = dis.readInt();
                    t.gearMagic = dis.readInt();

                    t.recalcStats();

                    // player is set here to the hero with party index 0, and set again below to
                    // the first active hero.
                    if (t.partyIndex == 0) {
                        player = t;
                    }
                    t.rebuildEquipment();
                    addActiveSort(t);
                    addEntity((Effect) t);
                }

                // Party positions are placed only after every active hero exists, using the saved
                // moveMode and position.
                setPartyPositions(mapX, mapY, chapter2);

                inactiveSorts.removeAllElements();
                len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    id = dis.readShort();
                    Hero t = new Hero(findSort2(id));

                    for (int j = 0; j < t.equipment.length; ++j) {
                        id = dis.readShort();
                        if (id >= 0) {
                            t.equipment[j] = findItemInfo(id);
                        }
                        else {
                            t.equipment[j] = null;
                        }
                    }

                    t.setLevel(dis.readShort());
                    len2 = dis.readInt();

                    for (int j = 0; j < len2; ++j) {
                        t.addEffect(findBuff(dis.readInt()));
                    }

                    t.curHp = dis.readInt();
                    t.curMp = (short) dis.readInt();
                    t.rage = dis.readInt();
                    t.exp = dis.readInt();

                    t.bonusAttack = dis.readInt();
                    t.bonusDefense = dis.readInt();
                    t.bonusAgility = dis.readInt();
                    t.bonusCrit = dis.readInt();
                    t.bonusEvade = dis.readInt();
                    t.bonusLuck = dis.readInt();
                    t.lastSlot = dis.readInt();
                    t.gearHp = dis.readInt();
                    t.gearMp = dis.readInt();
                    t.gearAttack = dis.readInt();
                    t.gearDefense = dis.readInt();
                    t.gearAgility = dis.readInt();
                    t.gearMagic = dis.readInt();

                    t.recalcStats();
                    inactiveSorts.addElement(t);
                }

                // These slots and fighters come from static tables, not from the save, so each
                // load resets them to the table values.
                for (int i = 0; i < roleSlots.length; ++i) {
                    roleSlots[i] = effectTable[i];
                }

                for (int i = 0; i < fighters.length; ++i) {
                    fighters[i] = new Fighter(equipments[i]);
                }

                effects.removeAllElements();
                len = dis.readInt();
                for (int i = 0; i < len; ++i) {
                    // The saved id indexes npcTable directly, so a table reordered between save
                    // and load would restore different units.
                    EnemyUnit t = new EnemyUnit(npcTable[dis.readInt()]);
                    t.setLevel(dis.readInt());
                    t.setTier(dis.readInt());
                    effects.addElement(t);
                }

                Hero.select(dis.readInt());

                flyEnabled = dis.readBoolean();
                // Replaces the player chosen above with the first active hero. An empty party
                // makes firstElement throw, and the catch then skips everything after this point.
                player = (Hero) heroes.firstElement();

                // Flying follows the fly flag from the restored PlayerData entries, not the
                // flyEnabled value just read.
                if (PlayerData.getFlag("fly") == 0) {
                    setFlying(false);
                }
                else {
                    setFlying(true);
                }

                addEntity((Effect) player);

                // A fresh Camp replaces the old one. Each saved pair is restored through addEntry:
                // the first list is looked up with findMap and the second with findItemInfo.
                camp = new Camp();
                camp.originX = dis.readInt();
                camp.originY = dis.readInt();

                short count = dis.readShort();
                if (count > 0) {

                    for (int i = 0; i < count; ++i) {
                        Buff b = findMap(dis.readShort());
                        short amount = dis.readShort();
                        camp.addEntry(b, amount);
                    }
                }

                count = dis.readShort();

                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        ItemTemplate t = findItemInfo(dis.readShort());
                        short amount = dis.readShort();
                        camp.addEntry(t, amount);
                    }
                }

                // npcList is cleared first. Each saved id is then looked up with findTaskEntry,
                // and its count is set from the saved byte.
                npcList.removeAllElements();
                count = dis.readShort();

                if (count > 0) {

                    for (int i = 0; i < count; ++i) {

                        findTaskEntry(dis.readShort()).count = dis.readByte();
                    }
                }

                autoBattle = dis.readBoolean();
                gold = dis.readInt();
                soundOn = dis.readBoolean();
                difficulty = dis.readByte();

                for (int i = 0; i < itemDefs.length; ++i) {
                    itemDefs[i].label = dis.readUTF();
                }
            }
        }

        catch (Exception e) {
            // A read or lookup failure stops the load where it happened and leaves state partly
            // restored.
            e.printStackTrace();
        }

        finally {

            try {
                if (dis != null) {
                    dis.close();
                }
                if (bai != null) {
                    bai.close();
                }
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads only the cover and frame images needed for the first screen, clears background and
     * sets gameState to 1.
     */
    public void loadStartImages() {
        background = null;
        backgroundImage = ErrorLogger.loadImage("/pic/fengmian" + imageExtension);
        frameImage = ErrorLogger.loadImage("/pic/d_zs" + imageExtension);
        gameState = 1;
    }

    /**
     * Clears the Dialog image cache and loads shared images only while they are still null, so
     * repeat calls reuse them. ballImage is reloaded every time, and gameState ends at 2.
     */
    public void loadImages() {
        Dialog.imageCache.clear();

        if (backgroundImage == null) {
            backgroundImage = ErrorLogger.loadImage("/pic/fengmian" + imageExtension);
        }

        ballImage = ErrorLogger.loadImage("/pic/qiu" + imageExtension);
        if (dotImage == null) {
            dotImage = ErrorLogger.loadImage("/pic/dian_f" + imageExtension);
        }

        // A new list drops any sparks left over from an earlier call.
        particles = new Vector<>();

        if (arrowImage == null) {
            arrowImage = ErrorLogger.loadImage("/pic/d_jt" + imageExtension);
        }

        if (keyImage == null) {
            keyImage = ErrorLogger.loadImage("/pic/key0" + imageExtension);
        }
        
        if (arrowDownImage == null) {
            // Uses the same file as arrowImage.
            arrowDownImage = ErrorLogger.loadImage("/pic/d_jt" + imageExtension);
        }

        if (faceFrames == null) {
            String[] buf = { "biaoqing" };
            faceFrames = loadAnimation(ACTION_PATH, "face", buf);
        }
        
        playMusicTrack("fengmian");

        Dialog.clearKeys();
        
        gameState = 2;

    }

    public void loadConfigs() {
        // The tables load in this order inside one try block, so an exception in any loader is
        // logged and every loader after it is skipped.
        try {

            loadRoleTable("/role.tbd"); //角色表
            loadItemSpecTable("/shenqi.tbd");
            loadSpiritTable("/jianling.tbd");
            loadTriggerTable("/taozhuang.tbd"); //套装表
            loadItemTable("/npc.tbd"); //npc表
            loadEquipTable("/enemy.tbd"); // 敌人表

            loadSkillTable("/skill.tbd"); //技能表
            loadPetTable("/item.tbd");

            loadNpcTable("/equip.tbd");
            loadTileTable("/drop.tbd");
            loadShopTable("/task.tbd");
            loadSkillTable2("/xiuwei.tbd");

            
        }

        catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public void releaseImages() {
        // Drops only these two images; loadImages reloads both of them.
        ballImage = null;
        backgroundImage = null;
    }

    public void resetParticleTimer() {
        // Sets the gap between spark bursts, counted in update calls: a random value of 1 gives
        // 50, and 4 gives 200.
        moveCount = ErrorLogger.randomInt(1, 4) * 50;
        particleCount = 0;
    }

    public void updateParticleTimer() {

        particleCount++;
        // The test is strictly greater, so with moveCount 100 the sparks spawn on the 101st call.
        if (particleCount > moveCount) {
            // A fixed rectangle with x from 120 to 215 and y from 275 to 310, that is 95 by 35.
            spawnParticles(120, 275, 95, 35);
            resetParticleTimer();
        }
    }

    public void spawnParticles(int x, int y, int w, int h) {

        // The burst size and each spark's type, x and y all come from randomInt over the given
        // bounds.
        int count = ErrorLogger.randomInt(5, 10);

        for (int i = 0; i < count; i++) {

            int type = ErrorLogger.randomInt(0, 3);

            int px = ErrorLogger.randomInt(x, x + w);
            int py = ErrorLogger.randomInt(y, y + h);

            Spark spark = new Spark(type, px, py);
            particles.addElement(spark);
        }
    }

    public void updateParticles() {

        Spark p;

        for (int i = 0; i < particles.size(); i++) {

            p = (Spark) particles.elementAt(i);

            if (p.done) {
                // Stepping i back after a removal stops the element that shifted into slot i from
                // being skipped. A spark found done is removed without advancing.
                particles.removeElementAt(i);
                i--;
            }
            else {
                p.advance();
            }
        }

        // The burst timer advances once per call, after every spark has moved.
        updateParticleTimer();
    }
}
