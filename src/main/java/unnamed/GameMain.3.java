/*
 * Holds the game's shared lookup tables, party, entity and task lists on one canvas, plus the
 * methods that load, query and change them. Loaders read binary resources into static arrays, and
 * the find methods then search those arrays linearly by id, so a table must be loaded before
 * anything looks it up. Party changes move Hero objects between heroes, inactiveSorts and the
 * drawn entities list. Task entries live in npcList, kept ordered with master tasks first, and
 * their state goes from absent (-1) to 1 and then 2. Messages go out through addDialogue, whose
 * code is not part of this class.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameMain extends Canvas implements GameListener, Runnable {
    public static String GAIN_MSG = "获得：\n";
    public static String LOST_MSG = "失去：\n";
    public static String SILVER = "银两";
    public static String REMOVE_SKILL_MSG = "移除技能：\n";
    public static String SILVER_GAIN_MSG = "获得银两：";
    public static String LEAVE_TEAM_MSG = "离开队伍";
    public static String yesText = "是";
    public static String noText = "否";
    /**
     * Each row pairs two resource-name strings; the order of rows and columns is fixed by whatever
     * code indexes into them.
     */
    public static final String[][] npcPairs = {
        {"e_jian", "n_p1"},
        {"e_shan", "n_p1"},
        {"e_hehua", "n_p1"},
        {"e_qin", "n_p1"},
        {"e_jing", "n_p1"}
    };
    /**
     * Static tables are shared by every instance and stay null until their loader runs; a find
     * method called before that throws on the null array.
     */
    public static GameMain instance;
    public static GameMap map;
    public static Item[] itemDefs;
    public static ItemData[] itemTable;
    public static EquipData[] equipTable;
    public static BuffInfo[] buffTable;
    public static Buff[] buffs;
    public static ItemTemplate[] itemInfoTable;
    public static ChapterInfo[] actorTable;
    public static Item2[] mapObjectTable;
    public static Role[] effectTable;
    public static NpcSpec[] npcTable;
    public static Equipment[] equipments;
    public static Attributes[] triggerTable;
    public static Camp camp;
    /**
     * Heroes currently in the party; a Hero moves to inactiveSorts when it leaves and back again
     * when it rejoins.
     */
    public static Vector heroes = new Vector();
    public static Vector inactiveSorts = new Vector();
    public static Vector entities = new Vector();
    public static Vector entities2 = new Vector();
    /**
     * Holds task entries (ItemEntry), not NPCs: master tasks sit at the front and the rest follow
     * in insertion order.
     */
    public static Vector npcList = new Vector();
    public static byte defaultSceneId;
    public boolean needsRedraw;
    public byte previousState;
    public byte stateB;
    public int battleRound;
    public int battleTurn;
    public String setSkillName;
    public int[] idList;
    public Vector monsters = new Vector();
    public Hero player;
    public int mapIndex;
    public int advanceText;
    public int cursorX;
    public int chapter;
    public int gridWidth;
    public int flags;
    Thread gameThread;
    int cursorRow;
    int cursorCol;
    int cursorIndex;
    int menuIndex2;
    int menuTarget;
    int cursor;
    int charWidth;
    int dialogIndex;
    private Image bgImage;
    private PlayerData playerData;

/**
 * Reads an int count and then, per record, the fields in exactly this order and width; the
 * resource layout must match byte for byte or every later field is misread. If any read fails, the
 * error is logged and the array keeps its allocated size, so entries after the failure stay null.
 */
public void loadSkillTable2(final String res) {
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = this.getClass().getResourceAsStream(res);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			effectTable = new Role[size];

			for (int i = 0; i < size; i++) {
				effectTable[i] = new Role();

				effectTable[i].code = dis.readShort();
				effectTable[i].label = dis.readUTF();
				effectTable[i].power = dis.readShort();
				effectTable[i].cost = dis.readShort();
				effectTable[i].weight = dis.readShort();
				effectTable[i].rarity = dis.readShort();
				effectTable[i].kind = dis.readByte();
				effectTable[i].slot = dis.readByte();
				effectTable[i].level = dis.readShort();
				effectTable[i].description = dis.readUTF();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			// Closes the data stream first and then the raw stream, each in its own try block, so
			// a failure on one close does not skip the other.
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Same count-then-records layout as the other loaders. The tags string is split on ';' into an
	 * array, and the flag bytes follow in fixed A to O order.
	 */
	public void loadNpcTable2(final String res) {
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = this.getClass().getResourceAsStream(res);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			npcTable = new NpcSpec[size];
			for (int i = 0; i < size; i++) {
				npcTable[i] = new NpcSpec();
				npcTable[i].id = dis.readShort();
				npcTable[i].name = dis.readUTF();
				npcTable[i].sprite = dis.readUTF();
				npcTable[i].tags = StringUtil.split(dis.readUTF(), ';');
				npcTable[i].kind = dis.readByte();
				npcTable[i].facing = dis.readByte();
				npcTable[i].posX = dis.readShort();
				npcTable[i].posY = dis.readShort();
				npcTable[i].width = dis.readShort();
				npcTable[i].height = dis.readShort();
				npcTable[i].moveMode = dis.readByte();
				npcTable[i].speed = dis.readShort();
				npcTable[i].scriptType = dis.readByte();
				npcTable[i].route = dis.readByte();
				npcTable[i].alpha = dis.readByte();
				npcTable[i].flagA = dis.readByte();
				npcTable[i].flagB = dis.readByte();
				npcTable[i].flagC = dis.readByte();
				npcTable[i].flagD = dis.readByte();
				npcTable[i].flagE = dis.readByte();
				npcTable[i].flagF = dis.readByte();
				npcTable[i].flagG = dis.readByte();
				npcTable[i].flagH = dis.readByte();
				npcTable[i].flagI = dis.readByte();
				npcTable[i].flagJ = dis.readByte();
				npcTable[i].flagK = dis.readByte();
				npcTable[i].flagL = dis.readByte();
				npcTable[i].flagM = dis.readByte();
				npcTable[i].flagN = dis.readByte();
				npcTable[i].flagO = dis.readByte();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

    /**
     * Fills equipments with a short id, two UTF strings, ';'-split tags, three bytes and a short
     * price per record; a read failure leaves trailing entries null.
     */
    public void loadItemSpecTable(final String res) {
		InputStream is = null;
		DataInputStream dis = null;

		try {
			is = this.getClass().getResourceAsStream(res);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			equipments = new Equipment[size];
			for (int i = 0; i < size; i++) {
				equipments[i] = new Equipment();

				equipments[i].id = dis.readShort();
				equipments[i].name = dis.readUTF();
				equipments[i].model = dis.readUTF();
				equipments[i].tags = StringUtil.split(dis.readUTF(), ';');
				equipments[i].slotType = dis.readByte();
				equipments[i].rank = dis.readByte();
				equipments[i].level = dis.readByte();
				equipments[i].price = dis.readShort();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}


    /**
     * Trigger records have no strings: a short id, two bytes for type and group, five shorts and
     * three bytes. findMapRecord later matches on the group and type bytes.
     */
    public void loadTriggerTable(final String res) {
		InputStream is = null;
		DataInputStream dis = null;

		try {
			is = this.getClass().getResourceAsStream(res);
			dis = new DataInputStream(is);
			int size = dis.readInt();
			triggerTable = new Attributes[size];
			for (int i = 0; i < size; i++) {
				triggerTable[i] = new Attributes();
				triggerTable[i].id = dis.readShort();
				triggerTable[i].type = dis.readByte();
				triggerTable[i].group = dis.readByte();
				triggerTable[i].paramA = dis.readShort();
				triggerTable[i].paramB = dis.readShort();
				triggerTable[i].paramC = dis.readShort();
				triggerTable[i].paramD = dis.readShort();
				triggerTable[i].paramE = dis.readShort();
				triggerTable[i].flagA = dis.readByte();
				triggerTable[i].flagB = dis.readByte();
				triggerTable[i].flagC = dis.readByte();

			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

    /**
     * Linear search that returns the first entry with a matching id, or null when none matches;
     * duplicate ids resolve to the earliest record. The other find methods below work the same way
     * over their own tables.
     */
    public static Item findSort2(int sort_id) {
		for (int i = 0; i < itemDefs.length; i++)
			if (itemDefs[i].id == sort_id)
				return itemDefs[i];
		return null;
	}

	public static ItemData findItemKind(int kind) {
		for (int i = 0; i < itemTable.length; i++)
			if (itemTable[i].id == kind)
				return itemTable[i];
		return null;
	}

	public static EquipData findGroup(int q_id) {
		for (int i = 0; i < equipTable.length; i++)
			if (equipTable[i].id == q_id)
				return equipTable[i];
		return null;
	}

    public static BuffInfo findBuff(int b_id) {
		for (int i = 0; i < buffTable.length; i++)
			if (buffTable[i].id == b_id)
				return buffTable[i];
		return null;
	}

	public static Buff findMap(int id) {
		for (int i = 0; i < buffs.length; i++)
			if (buffs[i].id == id)
				return buffs[i];
		return null;
	}

	public static ItemTemplate findItemInfo(int id) {
		for (int i = 0; i < itemInfoTable.length; i++)
			if (itemInfoTable[i].id == id)
				return itemInfoTable[i];
		return null;
	}

    public static ChapterInfo findChapter(int id) {
		for (int i = 0; i < actorTable.length; i++)
			if (actorTable[i].id == id)
				return actorTable[i];
		return null;
	}

	public static Item2 findTaskDef(int id) {
		for (int i = 0; i < mapObjectTable.length; i++)
			if (mapObjectTable[i].id == id)
				return mapObjectTable[i];
		return null;
	}

	/**
	 * Only slot indexes 0 to 4 are accepted; anything else, or an unknown hero, returns without a
	 * change. An unknown itemId passes null to setEquipment.
	 */
	public void setSlotItem(int sort_id, int slotIndex, int itemId) {
		if (slotIndex < 0 || slotIndex >= 5)
			return;
		Hero r = findActorById(sort_id);
		if (r == null)
			return;
		r.setEquipment(slotIndex, findItemInfo(itemId));
	}

	public void setSlotMainItem(int sort_id, int itemId) {
		Hero r = findActorById(sort_id);
		if (r == null)
			return;
		r.setEquipSlot(findItemInfo(itemId));
	}

    public void setSortName(int sort_id, String sort_name) {
		Item r = findSort2(sort_id);
		if (r != null) {
			r.name = sort_name;
		}
	}

	/**
	 * A kind of -1 means the entry has no trigger group, so null is returned without searching.
	 * Otherwise it returns the first trigger whose group equals the entry's kind and whose type
	 * equals the requested type.
	 */
	public static Attributes findMapRecord(Item2Entry tr, int type) {
		if (tr.entry.kind != -1) {
			for (int i = 0; i < triggerTable.length; i++) {
				if (tr.entry.kind == triggerTable[i].group
						&& type == triggerTable[i].type) {
					return triggerTable[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the template even when count is zero, and returns null without touching the camp
	 * when the id is unknown.
	 */
	public ItemTemplate addItemCount(int item_id, int count) {
		ItemTemplate i = findItemInfo(item_id);
		if (i != null)
			camp.addItem(i, count);

		return i;
	}

	/**
	 * Totals the camp's stock plus every party hero's equipped copies. For example, 3 in the camp
	 * and one equipped on each of two heroes gives 5.
	 */
	public int countItem(int item_id) {
		ItemTemplate i = findItemInfo(item_id);
		if (i == null)
			return 0;
		int count = 0;

		count += camp.countItem(i);
		for (int j = 0; j < heroes.size(); j++) {
			Hero r = (Hero) heroes.elementAt(j);

			count += r.countEquipped(i);
		}
		return count;
	}

	public Buff addBuffCount(int m_id, int count) {
		Buff b = findMap(m_id);
		if (b != null)
			camp.addBuff(b, count);

		return b;
	}

	public int getBuffCount(int m_id) {
		Buff b = findMap(m_id);
		if (b == null)
			return 0;
		return camp.countBuff(b);
	}

	public void addCurrency(int count) {
		camp.addSilver(count);
	}

	public void removeCurrency(int count) {
		camp.removeSilver(count);
	}

	public ItemEntry findTaskEntry(int tk_id) {
		Item2 task = findTaskDef(tk_id);
		if (task == null)
			return null;

		return getOrCreateTask(task);
	}

    /**
     * Returns the existing entry when the task id is already listed, so repeated calls never
     * duplicate a task. A new master task goes to index 0. Any other task goes just after the last
     * master: with masters at 0 and 1, taskSign becomes 2 and the new entry is inserted there.
     */
    public ItemEntry getOrCreateTask(Item2 task) {
		ItemEntry t = null;

		for (int i = 0; i < npcList.size(); i++) {
			t = (ItemEntry) npcList.elementAt(i);
			if (t.task.id == task.id)
				return t;
		}

		t = new ItemEntry(task);

		int taskSign = 0;
		for (int i = 0; i < npcList.size(); i++) {
			if (((ItemEntry) npcList.elementAt(i)).task.isMaster) {
				taskSign = i + 1;
			}
		}
		System.err.println("bMaster:" + t.task.isMaster);
		System.err.println("taskSign:" + taskSign);
		if (t.task.isMaster) {
			npcList.insertElementAt(t, 0);
		} else {
			npcList.insertElementAt(t, taskSign);
		}
		return t;
	}

	/**
	 * Goes through findTaskEntry, so updating a task that is not yet listed also adds it. The
	 * message is shown only when an entry exists and showInfo is true.
	 */
	public void updateTask(int tk_id, boolean showInfo) {
		ItemEntry t = findTaskEntry(tk_id);
		if (showInfo && t != null) {
			showMessageFull("更新任务：" + t.task.name, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	public ItemEntry removeTaskById(int tk_id) {
		Item2 task = findTaskDef(tk_id);
		if (task == null)
			return null;
		return removeTask(task);
	}

	public ItemEntry removeTask(Item2 task) {
		for (int i = 0; i < npcList.size(); i++) {
			ItemEntry t = (ItemEntry) npcList.elementAt(i);
			if (t.task.id == task.id) {
				npcList.removeElementAt(i);
				return t;
			}
		}
		return null;
	}

	/**
	 * Uses findTaskEntryById, which never creates an entry, so starting a task that was never
	 * added returns null and changes nothing.
	 */
	public ItemEntry markTaskStarted(int tk_id) {
		ItemEntry t = findTaskEntryById(tk_id);
		if (t != null) {
			t.state = 1;
		}
		return t;
	}

	public ItemEntry markTaskDone(int tk_id) {
		ItemEntry t = findTaskEntryById(tk_id);
		if (t != null) {
			t.state = 2;
		}
		return t;
	}

	/**
	 * Marks the task state 2 before showing the message, so the state changes even when showInfo
	 * is false.
	 */
	public void completeTask(int tk_id, boolean showInfo) {
		ItemEntry t = markTaskDone(tk_id);
		if (showInfo && t != null) {
			showMessageFull("完成任务：" + t.task.name, (byte) 0,
					(byte) 0, false);
			pauseScript();
		}
	}

	public ItemEntry findTaskEntryById(int tk_id) {
		ItemEntry t = null;

		for (int i = 0; i < npcList.size(); i++) {
			t = (ItemEntry) npcList.elementAt(i);
			if (t.task.id == tk_id)
				return t;
		}
		return null;
	}

	/**
	 * Returns -1 for a task that is not listed; otherwise returns the stored state, which the
	 * methods above set to 1 (started) or 2 (done).
	 */
	public byte getTaskState(int tk_id) {
		ItemEntry t = findTaskEntryById(tk_id);
		if (t == null)
			return -1;
		return t.state;
	}

	public void clearLists() {
		entities2.removeAllElements();
		entities.removeAllElements();
	}

    public void addEntity(Effect entity) {
		entities.addElement(entity);
	}

	/**
	 * Does nothing if the sort is already in the party. Otherwise it reuses a Hero parked in
	 * inactiveSorts, which keeps that hero's state, and creates a new one only when none is found.
	 * Any failure, including an unknown sort id, is passed back through rethrow.
	 */
	public void activateSort(int sort_id) {
		try {
			Hero r = null;
			boolean bExist = false;

			for (int i = 0; i < heroes.size(); i++) {
				r = (Hero) heroes.elementAt(i);
				if (r.sortId == sort_id) {
					bExist = true;
					break;
				}
			}

			if (!bExist) {
				Item sort = findSort2(sort_id);
				if (sort == null)
					throw new Exception("No Such SortID: " + sort_id);

				bExist = false;
				r = null;

				if (!inactiveSorts.isEmpty()) {
					Hero t = null;

					for (int i = 0; i < inactiveSorts.size(); i++) {
						t = (Hero) inactiveSorts.elementAt(i);
						if (t.sortId == sort_id) {
							r = t;
							inactiveSorts.removeElementAt(i);
							bExist = true;
							break;
						}
					}
				}

				if (!bExist) {
					r = new Hero(sort);
				}

				// Sort 0 skips placement. For other sorts the hero is put at the player's x and
				// offset upward by its sort id: sort 2 with the player at y 40 lands at y 38.
				if (sort_id > 0) {
					r.rebuildEquipment();
					r.setPosition(player.posX, player.posY - sort_id);
					r.walking = false;
					r.setFacingDir((byte) 1);
				}
				// Adding the hero to heroes and to entities keeps both lists in step;
				// deactivateSort later removes it from both.
				heroes.addElement(r);
				addEntity(r);
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Adds to the party list only and does not add to entities, so the hero is not put on the
	 * drawn list here.
	 */
	public void addActiveSort(Hero r) {
		boolean bExist = false;

		for (int i = 0; i < heroes.size(); i++) {
			if (((Hero) heroes.elementAt(i)).sortId == r.sortId) {
				bExist = true;
				break;
			}
		}

		if (!bExist)
			heroes.addElement(r);
	}

	/**
	 * When the sort is found, index is left at its position by the break and is used again for
	 * removal after the equipment loop. The Hero is parked in inactiveSorts so a later
	 * activateSort can restore it.
	 */
	public void deactivateSort(int sort_id) {
		Hero r = null;
		boolean bExist = false;
		int index = 0;

		for (index = 0; index < heroes.size(); index++) {
			if (((Hero) heroes.elementAt(index)).sortId == sort_id) {
				bExist = true;
				break;
			}
		}

		if (bExist) {
			r = (Hero) heroes.elementAt(index);

			for (int i = 0; i < player.equipment.length; i++) {
				if (r.equipment[i] != null) {
					r.setEquipment(i, null);
					camp.addItem(r.equipment[i], 1);
				}
			}

			inactiveSorts.addElement(r);
			removeSortEntities(r.sortId);
			heroes.removeElementAt(index);
		}
	}

	/**
	 * Id 0 always means the player and negative ids return null. The scan runs from the newest
	 * entity backward, so when two NPCs share an id the later one wins; a match flagged deleted
	 * returns null rather than continuing the search.
	 */
	public FontRenderer findNpc(int npc_id) {
		if (npc_id < 0) {
			return null;
		}

		if (npc_id == 0) {
			return this.player;
		}
		FontRenderer n = null;
		Effect e = null;
		for (int i = entities.size() - 1; i >= 0; i--) {
			e = (Effect) entities.elementAt(i);
			if (e != null) {
				if (e instanceof FontRenderer) {
					n = (FontRenderer) e;
					if (n.npcId == npc_id) {
						if (n.deleted) {
							System.out.println("Npc Is Deleted: " + npc_id);
							return null;
						}
						return n;
					}
				}
			}
		}
		System.out.println("No Such Npc: " + npc_id);
		return null;
	}

	/**
	 * Iterates backward so that removing an element does not shift later indexes past the loop and
	 * skip any.
	 */
	public void removeSortEntities(int sort_id) {
		Effect e = null;
		Hero r = null;
		for (int i = entities.size() - 1; i >= 0; i--) {
			e = (Effect) entities.elementAt(i);
			if (e instanceof Hero) {
				r = (Hero) e;
				if (sort_id == r.sortId)
					entities.removeElementAt(i);
			}
		}
	}

	/**
	 * Entities with npcId -20 are treated as temporary and are dropped in one backward pass.
	 */
	public void removeTemporaryEntities() {
		Effect e = null;
		for (int i = entities.size() - 1; i >= 0; i--) {
			e = (Effect) entities.elementAt(i);

			if (e.npcId == -20)
				entities.removeElementAt(i);
		}
	}

	/**
	 * Looks up the kind record first; an unknown kind fails and the error is passed back through
	 * rethrow.
	 */
	public boolean spawnNpc(int npc_id, int kind, byte dir, int x,
			int y, String label) {
		try {
			ItemData nk = findItemKind(kind);
			if (nk == null) {
				throw new Exception("No Such SortID: " + kind);
			}
			return spawnNpcFromType(npc_id, nk, dir, x, y, label);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The new NPC is labelled and added to entities at once, and the method returns the NPC's
	 * finished flag.
	 */
	public boolean spawnNpcFromType(int npc_id, ItemData nk,
			byte dir, int x, int y, String label) {
		FontRenderer n = new FontRenderer(npc_id, nk, x, y, dir);

		setLabel(n, label);

		addEntity(n);

		return n.finished;
	}

	/**
	 * Forwards with mode 1 and the label flag off; the second argument is passed on as the pause
	 * value.
	 */
	public void showMessage(String sz, byte buffer) {
		showMessageFull(sz, (byte) 1, buffer, false);
	}

	/**
	 * Always passes false as the last argument to addDialogue.
	 */
	public void showMessageFull(String sz, byte mode,
			byte bPause, boolean bLabel) {
		addDialogue(sz, mode, bPause, bLabel, false);
	}

}
