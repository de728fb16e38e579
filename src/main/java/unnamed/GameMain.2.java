/*
 * Loads the game's data tables from bundled binary resources into static arrays that every
 * instance shares. Each loader opens a class-path resource and reads a leading int record count.
 * It allocates the matching table, then reads each record field by field in a fixed order that
 * must mirror the resource layout byte for byte. Packed text fields are split on ';' and some are
 * decoded further through parseByteArray or parseShortGrid. Every exception goes to ErrorLogger
 * and the void loader returns normally, so a failed load shows only in the state of its table.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The tables are static, so loading a table again replaces the array for every reader and drops
 * the records read earlier from any path.
 */
public class GameMain extends Canvas implements GameListener, Runnable {

   /**
    * Message texts are assigned once in the static initializer below. They are public and
    * non-final, so any code can reassign them.
    */
   public static String GAIN_MSG;
   public static String REMOVE_SKILL_MSG;
   public static String EXP_GAIN_MSG;
   public static String SILVER_GAIN_MSG;
   public static String LEAVE_TEAM_MSG;
   ItemPreview dialog;
   private Image bgImage;
   public static FontRenderer gameFont;
   int cursorRow;
   int cursorIndex;
   /**
    * Each table stays null until its loader runs. itemTable, equipTable, buffTable, buffs,
    * itemInfoTable, actorTable and mapObjectTable are filled by loadItemTable, loadEquipTable,
    * loadSkillTable, loadPetTable, loadNpcTable, loadTileTable and loadShopTable respectively. If
    * reading stops part way, the table keeps its full length and the unread entries are null.
    */
   public static ItemData[] itemTable;
   public static EquipData[] equipTable;
   public static BuffInfo[] buffTable;
   public static Buff[] buffs;
   public static ItemTemplate[] itemInfoTable;
   public static ChapterInfo[] actorTable;
   public static MapObject[] mapObjectTable;
   public int mapIndex;
   public int cursorX;
   public int chapter;
   int cursor;
   int dialogIndex;

   static {
      GAIN_MSG = "\u83b7\u5f97\uff1a\n";
      REMOVE_SKILL_MSG = "\u79fb\u9664\u6280\u80fd\uff1a\n";
      EXP_GAIN_MSG = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
      SILVER_GAIN_MSG = "\u83b7\u5f97\u94f6\u4e24\uff1a";
      LEAVE_TEAM_MSG = "\u79bb\u5f00\u961f\u4f0d";
   }

   /**
    * Each item record is a short id, two UTF strings, a tag string and two single bytes.
    * DataInputStream reads big-endian values and readUTF expects a two-byte length prefix, so the
    * resource must be written with the matching DataOutputStream calls in this exact order.
    */
   public void loadItemTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         // A zero count yields an empty table. A negative count makes the allocation throw before
         // the assignment, so the old table survives.
         int count = s.readInt();
         itemTable = new ItemData[count];

         for(int e = 0; e < count; ++e) {
            itemTable[e] = new ItemData();
            itemTable[e].id = s.readShort();
            itemTable[e].name = s.readUTF();
            itemTable[e].description = s.readUTF();
            // Tags are one string split on ';', so "a;b" gives two tags.
            itemTable[e].tags = StringUtil.split(s.readUTF(), ';');
            itemTable[e].kind = s.readByte();
            itemTable[e].slot = s.readByte();
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         // The two closes sit in separate try blocks, so a failure closing one does not stop the
         // other. Closing the DataInputStream already closes its wrapped stream, so the second
         // close is a repeat.
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * Each equipment record holds a short id, name, description and tags. Then come an int price,
    * shorts and bytes for the combat fields and eight bonus bytes. After those are an element
    * string, a tier byte and a sellable byte. One field read out of order shifts every later field
    * and record.
    */
   public void loadEquipTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         equipTable = new EquipData[count];

         for(int i = 0; i < count; ++i) {
            equipTable[i] = new EquipData();
            equipTable[i].id = s.readShort();
            equipTable[i].name = s.readUTF();
            equipTable[i].description = s.readUTF();
            equipTable[i].tags = StringUtil.split(s.readUTF(), ';');
            equipTable[i].price = s.readInt();
            equipTable[i].attack = s.readShort();
            equipTable[i].defense = s.readShort();
            equipTable[i].magic = s.readShort();
            equipTable[i].level = s.readByte();
            equipTable[i].cost = s.readShort();
            equipTable[i].slot = s.readByte();
            equipTable[i].element = s.readByte();
            equipTable[i].bonusA = s.readByte();
            equipTable[i].bonusB = s.readByte();
            equipTable[i].bonusC = s.readByte();
            equipTable[i].bonusD = s.readByte();
            equipTable[i].bonusE = s.readByte();
            equipTable[i].bonusF = s.readByte();
            equipTable[i].bonusG = s.readByte();
            equipTable[i].bonusH = s.readByte();
            // Element entries are separated by ';' and each entry is "header|payload".
            // parseByteArray of the header gives the id at index 0 and the value at index 1. The
            // payload becomes one row of interleaved stat bytes.
            String aa = s.readUTF();
            String[] comp = StringUtil.split(aa, ';');
            equipTable[i].elementIds = new byte[comp.length];
            equipTable[i].elementValues = new byte[comp.length];
            byte[][] as1 = new byte[comp.length][];

            int k;
            for(k = 0; k < comp.length; ++k) {
               // Every entry must contain '|', because by[1] is read unconditionally. An entry
               // without it throws and ends the whole load.
               String[] by = StringUtil.split(comp[k], '|');
               equipTable[i].elementIds[k] = this.parseByteArray(by[0])[0];
               equipTable[i].elementValues[k] = this.parseByteArray(by[0])[1];
               as1[k] = this.parseByteArray(by[1]);
            }

            // The row width comes from the first entry only. Every row of stats1 and stats2 gets
            // half of as1[0]'s length, so all payloads are read as if they had that length. With a
            // 5-byte payload, half is 2 and the fifth byte is never copied.
            int half = as1[0].length / 2;
            equipTable[i].stats1 = new byte[comp.length][half];
            equipTable[i].stats2 = new byte[comp.length][half];

            // interleaved pairs: even bytes go to stats1, odd bytes to stats2
            for(k = 0; k < equipTable[i].stats1.length; ++k) {
               // For a payload {10,20,30,40}, stats1[k] becomes {10,30} and stats2[k] becomes
               // {20,40}.
               for(int o = 0; o < equipTable[i].stats1[k].length; ++o) {
                  equipTable[i].stats1[k][o] = as1[k][o * 2];
                  equipTable[i].stats2[k][o] = as1[k][o * 2 + 1];
               }
            }

            equipTable[i].tier = s.readByte();
            // Any nonzero byte counts as true, not just 1.
            if (s.readByte() == 0) {
               equipTable[i].sellable = false;
            } else {
               equipTable[i].sellable = true;
            }
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills buffTable, not a table named for skills. Each record holds a short id,
    * name, description and tags. Then come bytes and shorts in a fixed order: an int gold, four
    * more flag bytes and two boolean bytes. Last are two bytes, a short maxLevel, two bytes and
    * one unused string.
    */
   public void loadSkillTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         buffTable = new BuffInfo[count];

         for(int i = 0; i < count; ++i) {
            buffTable[i] = new BuffInfo();
            buffTable[i].id = s.readShort();
            buffTable[i].name = s.readUTF();
            buffTable[i].description = s.readUTF();
            buffTable[i].tags = StringUtil.split(s.readUTF(), ';');
            buffTable[i].kind = s.readByte();
            buffTable[i].target = s.readByte();
            buffTable[i].duration = s.readByte();
            buffTable[i].value = s.readShort();
            buffTable[i].valueB = s.readShort();
            buffTable[i].cost = s.readShort();
            buffTable[i].power = s.readShort();
            buffTable[i].flagA = s.readByte();
            buffTable[i].flagB = s.readByte();
            buffTable[i].stackMax = s.readByte();
            buffTable[i].interval = s.readByte();
            buffTable[i].icon = s.readByte();
            buffTable[i].strength = s.readByte();
            buffTable[i].range = s.readByte();
            buffTable[i].speed = s.readByte();
            buffTable[i].extra = s.readByte();
            buffTable[i].gold = s.readInt();
            buffTable[i].flagC = s.readByte();
            buffTable[i].flagD = s.readByte();
            buffTable[i].flagE = s.readByte();
            buffTable[i].flagF = s.readByte();
            // For both boolean bytes, zero is false and any other value is true.
            if (s.readByte() == 0) {
               buffTable[i].sellable = false;
            } else {
               buffTable[i].sellable = true;
            }

            if (s.readByte() == 0) {
               buffTable[i].usable = false;
            } else {
               buffTable[i].usable = true;
            }

            buffTable[i].flagG = s.readByte();
            buffTable[i].flagH = s.readByte();
            buffTable[i].maxLevel = s.readShort();
            buffTable[i].flagI = s.readByte();
            buffTable[i].flagJ = s.readByte();
            // The trailing string is read and thrown away. Skipping the read would start the next
            // record inside this string and misread everything after it.
            s.readUTF();
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills buffs with Buff records. After the id, name, kind and amount comes a
    * ';'-separated byte list. Then come paired short/byte amounts, more shorts and flag bytes, and
    * four boolean bytes, the last of them inverted. Each record ends with a text string.
    */
   public void loadPetTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         buffs = new Buff[count];

         for(int e = 0; e < count; ++e) {
            buffs[e] = new Buff();
            buffs[e].id = s.readShort();
            buffs[e].name = s.readUTF();
            buffs[e].kind = s.readByte();
            buffs[e].amount = s.readShort();
            String aaaa = s.readUTF();
            // Each token goes through Byte.parseByte, so it must be a decimal in -128..127.
            // "1;2;3" gives {1,2,3}. A token such as "200" throws NumberFormatException, which is
            // logged and leaves the rest of the table null.
            String[] a = StringUtil.split(aaaa, ';');
            buffs[e].values = new byte[a.length];

            for(int i = 0; i < a.length; ++i) {
               buffs[e].values[i] = Byte.parseByte(a[i]);
            }

            buffs[e].amountA = s.readShort();
            buffs[e].typeA = s.readByte();
            buffs[e].amountB = s.readShort();
            buffs[e].typeB = s.readByte();
            buffs[e].amountC = s.readShort();
            buffs[e].amountD = s.readShort();
            buffs[e].amountE = s.readShort();
            buffs[e].flagA = s.readByte();
            buffs[e].flagB = s.readByte();
            buffs[e].flagC = s.readByte();
            buffs[e].flagD = s.readByte();
            // For enabledA to enabledC, zero means false and any other value means true. This is
            // the opposite of enabledD below.
            if (s.readByte() == 0) {
               buffs[e].enabledA = false;
            } else {
               buffs[e].enabledA = true;
            }

            if (s.readByte() == 0) {
               buffs[e].enabledB = false;
            } else {
               buffs[e].enabledB = true;
            }

            if (s.readByte() == 0) {
               buffs[e].enabledC = false;
            } else {
               buffs[e].enabledC = true;
            }

            buffs[e].amountF = s.readShort();
            // stored inverted: a zero byte means true
            if (s.readByte() == 0) {
               buffs[e].enabledD = true;
            } else {
               buffs[e].enabledD = false;
            }

            buffs[e].flagE = s.readByte();
            buffs[e].flagF = s.readByte();
            buffs[e].text = s.readUTF();
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills itemInfoTable with ItemTemplate records. Each record holds an id, name, two
    * kind bytes and an int price. Then come a ';'-separated byte list, one boolean byte, a short
    * and a byte, five shorts, ten flag bytes and a text string.
    */
   public void loadNpcTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         itemInfoTable = new ItemTemplate[count];

         for(int e = 0; e < count; ++e) {
            itemInfoTable[e] = new ItemTemplate();
            itemInfoTable[e].id = s.readShort();
            itemInfoTable[e].name = s.readUTF();
            itemInfoTable[e].kind = s.readByte();
            itemInfoTable[e].subKind = s.readByte();
            itemInfoTable[e].price = s.readInt();
            String asdas = s.readUTF();
            // The tokens follow the same Byte.parseByte rule as in loadPetTable, so one bad token
            // ends the load.
            String[] a = StringUtil.split(asdas, ';');
            itemInfoTable[e].values = new byte[a.length];

            for(int i = 0; i < a.length; ++i) {
               itemInfoTable[e].values[i] = Byte.parseByte(a[i]);
            }

            // Any nonzero byte sets enabled.
            if (s.readByte() == 0) {
               itemInfoTable[e].enabled = false;
            } else {
               itemInfoTable[e].enabled = true;
            }

            itemInfoTable[e].amount = s.readShort();
            itemInfoTable[e].typeA = s.readByte();
            itemInfoTable[e].amountA = s.readShort();
            itemInfoTable[e].amountB = s.readShort();
            itemInfoTable[e].amountC = s.readShort();
            itemInfoTable[e].amountD = s.readShort();
            itemInfoTable[e].amountE = s.readShort();
            itemInfoTable[e].flagA = s.readByte();
            itemInfoTable[e].flagB = s.readByte();
            itemInfoTable[e].flagC = s.readByte();
            itemInfoTable[e].flagD = s.readByte();
            itemInfoTable[e].flagE = s.readByte();
            itemInfoTable[e].flagF = s.readByte();
            itemInfoTable[e].flagG = s.readByte();
            itemInfoTable[e].flagH = s.readByte();
            itemInfoTable[e].flagI = s.readByte();
            itemInfoTable[e].flagJ = s.readByte();
            itemInfoTable[e].text = s.readUTF();
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills actorTable with ChapterInfo records. Each record is a short id, an int
    * value, a byte kind, a short amount and a byte, followed by two grid strings.
    */
   public void loadTileTable(String path) {
      InputStream is = null;
      DataInputStream s = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         s = new DataInputStream(is);
         int count = s.readInt();
         actorTable = new ChapterInfo[count];

         for(int i = 0; i < count; ++i) {
            actorTable[i] = new ChapterInfo();
            actorTable[i].id = s.readShort();
            actorTable[i].value = s.readInt();
            actorTable[i].kind = s.readByte();
            actorTable[i].amount = s.readShort();
            actorTable[i].typeA = s.readByte();
            // parseShortGrid returns a pair of short arrays. Index 0 and index 1 are stored as
            // separate fields, so each grid string supplies two arrays: gridA and gridB here,
            // gridC and gridD from the next string.
            short[][] gridPair = this.parseShortGrid(s.readUTF());
            actorTable[i].gridA = gridPair[0];
            actorTable[i].gridB = gridPair[1];
            short[][] gridPair2 = this.parseShortGrid(s.readUTF());
            actorTable[i].gridC = gridPair2[0];
            actorTable[i].gridD = gridPair2[1];
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         try {
            if (s != null) {
               s.close();
               s = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

         try {
            if (is != null) {
               is.close();
               is = null;
            }
         } catch (Exception closeEx) {
            ErrorLogger.log(closeEx);
         }

      }

   }

   /**
    * This loader fills mapObjectTable. Each record is an id, name and description, then an enabled
    * byte (nonzero is true) and a kind byte. Next come a grid string, two shorts and two more grid
    * strings, each grid split into two short arrays as in loadTileTable. A text string ends the
    * record.
    */
   public void loadShopTable(String path) {
      try {
         InputStream e = this.getClass().getResourceAsStream(path);
         DataInputStream s = new DataInputStream(e);
         int count = s.readInt();
         mapObjectTable = new MapObject[count];

         for(int i = 0; i < count; ++i) {
            mapObjectTable[i] = new MapObject();
            mapObjectTable[i].id = s.readShort();
            mapObjectTable[i].name = s.readUTF();
            mapObjectTable[i].description = s.readUTF();
            if (s.readByte() == 0) {
               mapObjectTable[i].enabled = false;
            } else {
               mapObjectTable[i].enabled = true;
            }

            mapObjectTable[i].kind = s.readByte();
            short[][] gridPair = this.parseShortGrid(s.readUTF());
            mapObjectTable[i].gridA = gridPair[0];
            mapObjectTable[i].gridB = gridPair[1];
            mapObjectTable[i].amountA = s.readShort();
            mapObjectTable[i].amountB = s.readShort();
            short[][] gridPair2 = this.parseShortGrid(s.readUTF());
            mapObjectTable[i].gridC = gridPair2[0];
            mapObjectTable[i].gridD = gridPair2[1];
            short[][] gridPair3 = this.parseShortGrid(s.readUTF());
            mapObjectTable[i].gridE = gridPair3[0];
            mapObjectTable[i].gridF = gridPair3[1];
            mapObjectTable[i].text = s.readUTF();
         }

         // Closing s already closes e, so closing e again repeats it.
         s.close();
         e.close();
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      }

   }

}
