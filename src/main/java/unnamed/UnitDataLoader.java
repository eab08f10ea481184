/*
 * Reads binary unit records for three categories, 0, 1 and 2, whose tables end up in the equip*,
 * item* and skill* fields, and turns one stored record into an Item on demand. loadFromBytes or
 * loadFromStream reads a record count. allocateTables then creates fresh loaded* staging arrays,
 * readUnit fills one row per record, and publishCategory hands those arrays to the category's
 * fields by reference. createItem points the shared current* fields at one category row, buildItem
 * maps their slots to Item fields according to the record's kind byte, and createItem then adds a
 * per-kind base value. A category must be loaded before createItem, getKind or getName is called
 * for it, and each createItem call with a non-negative id overwrites the current* fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * All tables are static, so a single set exists per loaded class, and loading a category again
 * replaces its published tables with newly allocated ones.
 */
public class UnitDataLoader {
    public static int unitCount;

    /**
     * The current* fields hold the row that createItem selected last. buildItem reads only these,
     * so createItem must set them right before it runs. A call with a category outside 0 to 2
     * leaves the previous row in place.
     */
    public static short[] currentShorts;

    public static int[] currentInts;

    public static boolean[] currentFlags;

    public static short[][] currentShortTables;

    public static byte[] currentBytes;

    public static String[] currentStrings;

    public static byte[][] currentByteTables;

    public static byte[] currentAux;

    /**
     * itemCount, equipCount and skillCount are set from the stream's count in loadFromStream
     * before any record is read, so they hold the stored count even if reading stops early with an
     * IOException.
     */
    public static int itemCount = 0;

    /**
     * These are the category 1 tables, set by publishCategory. The outer index is the record's
     * position in the stream, which is the id that createItem, getKind and getName take.
     */
    public static short[][] itemShorts;

    public static int[][] itemInts;

    public static boolean[][] itemFlags;

    public static short[][][] itemShortTables;

    public static byte[][] itemBytes;

    public static String[][] itemStrings;

    public static byte[][][] itemByteTables;

    public static byte[][] itemAux;

    public static int equipCount = 0;

    /**
     * These are the category 0 tables, with the same shape and indexing as the category 1 tables.
     */
    public static short[][] equipShorts;

    public static int[][] equipInts;

    public static boolean[][] equipFlags;

    public static short[][][] equipShortTables;

    public static byte[][] equipBytes;

    public static String[][] equipStrings;

    public static byte[][][] equipByteTables;

    public static byte[][] equipAux;

    public static int skillCount = 0;

    /**
     * These are the category 2 tables. Each byte row here also carries two trailing bytes after
     * the stored ones.
     */
    public static short[][] skillShorts;

    public static int[][] skillInts;

    public static boolean[][] skillFlags;

    public static short[][][] skillShortTables;

    public static byte[][] skillBytes;

    public static String[][] skillStrings;

    public static byte[][][] skillByteTables;

    public static byte[][] skillAux;

    public static String[][] loadedStrings0;

    public static byte[] scratchBytes;

    /**
     * These are staging arrays that readUnit fills. allocateTables replaces them with new arrays
     * before each load, and publishCategory copies only references, so the tables published for
     * one category are not touched by a later load of another category.
     */
    public static short[][] loadedShorts;

    public static int[][] loadedInts;

    public static boolean[][] loadedFlags;

    public static short[][][] loadedShortTables;

    public static byte[][] loadedBytes;

    public static String[][] loadedStrings;

    public static byte[][][] loadedByteTables;

    public static byte[][] loadedAux;

    /**
     * Set anew for each record in readUnit, just before the byte row is sized.
     */
    private static int extraByteSlots;

    /**
     * Holds one row per category, indexed by kind, with empty strings padding each row after its
     * named entries. The rows have 12, 12 and 10 entries.
     */
    public static final String[][] kindNames;

    public static final int[] teamOffsets;

    /**
     * The stream is closed whether or not reading succeeded, because loadFromStream catches
     * IOException itself. Only a failure in close is logged, tagged with the category.
     */
    public static void loadFromBytes(byte[] bytes, int category) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        loadFromStream(stream, category);
        try {
            stream.close();
        } catch (IOException e) {
            MathUtil.logError(new StringBuffer().append("loadData ").append(category).toString(), e);
        }
    }

    /**
     * The format is a big-endian signed short count followed by that many records in readUnit's
     * layout. A negative count makes allocateTables throw NegativeArraySizeException, which the
     * IOException handler does not catch. For a category other than 0, 1 or 2, the records are
     * still read, but no count field is set and publishCategory changes nothing.
     */
    public static void loadFromStream(DataInputStream stream, int category) {
        try {
            short count = stream.readShort();
            switch (category) {
                case 0:
                    equipCount = count;
                    break;
                case 1:
                    itemCount = count;
                    break;
                case 2:
                    skillCount = count;
                    break;
                default:
                    break;
            }
            allocateTables(count);
            // Records are stored in stream order, so record k becomes id k for all later lookups.
            for (int k = 0; k < count; k++) {
                readUnit(k, stream, category);
            }
            // This line is reached only when every record was read without an IOException. A
            // truncated stream ends in the empty catch below, which leaves the category's
            // previously published tables in place and the staging arrays partly filled.
            publishCategory(category);
        } catch (IOException e) {
        }
    }

    /**
     * Reads one record in a fixed order: the kind byte, the name and the description as modified
     * UTF-8, and the id short. Then come length-prefixed groups of bytes, shorts, ints, booleans,
     * strings, byte tables, short tables and aux bytes, and for category 2 two more bytes. Every
     * length is one signed byte, so a length byte of 0 gives an empty group, and a value above 127
     * reads as negative and throws NegativeArraySizeException. The header values go into the
     * reserved leading slots of the byte, short and string groups.
     */
    private static void readUnit(int idx, DataInputStream stream, int category) throws IOException {
        byte kind = stream.readByte();
        String name = stream.readUTF();
        String description = stream.readUTF();
        short id = stream.readShort();
        // category 2 reserves two extra trailing bytes, read after the other tables
        if (category == 2) {
            extraByteSlots = 3;
        } else {
            extraByteSlots = 1;
        }
        // extraByteSlots is the number of slots reserved beyond the stored bytes. Slot 0 holds the
        // kind byte, and category 2 also keeps two slots for the trailing bytes. For example,
        // byteCount = 5 gives length 6, or 8 for category 2.
        byte byteCount = stream.readByte();
        loadedBytes[idx] = new byte[byteCount + extraByteSlots];
        // Stored bytes fill indices 1 through byteCount, so index 0 stays free for the kind byte
        // read first.
        for (int k = 1; k <= byteCount; k++) {
            loadedBytes[idx][k] = stream.readByte();
        }
        loadedBytes[idx][0] = kind;
        // One extra slot is reserved for the id. A length byte of 11 gives 12 slots: the id at 0
        // and the stored shorts at 1 through 11, which is exactly as far as category 0 kind 0
        // reads.
        loadedShorts[idx] = new short[stream.readByte() + 1];
        for (int k = 1; k < loadedShorts[idx].length; k++) {
            loadedShorts[idx][k] = stream.readShort();
        }
        loadedShorts[idx][0] = id;
        // No slot is reserved here, so buildItem's currentInts[0] is the first stored int.
        loadedInts[idx] = new int[stream.readByte()];
        for (int k = 0; k < loadedInts[idx].length; k++) {
            loadedInts[idx][k] = stream.readInt();
        }
        // readBoolean turns any nonzero byte into true.
        loadedFlags[idx] = new boolean[stream.readByte()];
        for (int k = 0; k < loadedFlags[idx].length; k++) {
            loadedFlags[idx][k] = stream.readBoolean();
        }
        // The array gets two extra slots: indices 0 and 1 are filled last with the two header
        // strings. Extra strings start at index 2, which is where buildItem reads text1 and text2.
        loadedStrings[idx] = new String[stream.readByte() + 2];
        for (int k = 2; k < loadedStrings[idx].length; k++) {
            loadedStrings[idx][k] = stream.readUTF();
        }
        loadedByteTables[idx] = new byte[stream.readByte()][];
        for (int k = 0; k < loadedByteTables[idx].length; k++) {
            // Each inner table has its own length byte, so an entry with length 0 becomes an empty
            // array, not null.
            loadedByteTables[idx][k] = new byte[stream.readByte()];
            for (int m = 0; m < loadedByteTables[idx][k].length; m++) {
                loadedByteTables[idx][k][m] = stream.readByte();
            }
        }
        loadedShortTables[idx] = new short[stream.readByte()][];
        for (int k = 0; k < loadedShortTables[idx].length; k++) {
            // Same two-level layout as the byte tables, but each element is read as a two-byte
            // short.
            loadedShortTables[idx][k] = new short[stream.readByte()];
            for (int m = 0; m < loadedShortTables[idx][k].length; m++) {
                loadedShortTables[idx][k][m] = stream.readShort();
            }
        }
        // Aux bytes have no reserved slots, so buildItem reads fields such as rank and value
        // starting from index 0.
        loadedAux[idx] = new byte[stream.readByte()];
        for (int k = 0; k < loadedAux[idx].length; k++) {
            loadedAux[idx][k] = stream.readByte();
        }
        // These two bytes come after the aux group in the stream, but they are stored in the last
        // two slots of the byte row. buildItem reads them there as lenA and lenB.
        if (category == 2) {
            loadedBytes[idx][loadedBytes[idx].length - 2] = stream.readByte();
            loadedBytes[idx][loadedBytes[idx].length - 1] = stream.readByte();
        }
        // The header strings are written last, into the two slots kept for them, and getName later
        // reads slot 0 or slot 1.
        loadedStrings[idx][0] = name;
        loadedStrings[idx][1] = description;
    }

    /**
     * Assigns references only, so the loaded* fields keep pointing at the same arrays until the
     * next allocateTables call. A category outside 0 to 2 leaves every field unchanged.
     */
    public static void publishCategory(int category) {
        switch (category) {
            case 0:
                equipShorts = loadedShorts;
                equipInts = loadedInts;
                equipFlags = loadedFlags;
                equipShortTables = loadedShortTables;
                equipBytes = loadedBytes;
                equipStrings = loadedStrings;
                equipByteTables = loadedByteTables;
                equipAux = loadedAux;
                break;
            case 1:
                itemShorts = loadedShorts;
                itemInts = loadedInts;
                itemFlags = loadedFlags;
                itemShortTables = loadedShortTables;
                itemBytes = loadedBytes;
                itemStrings = loadedStrings;
                itemByteTables = loadedByteTables;
                itemAux = loadedAux;
                break;
            case 2:
                skillShorts = loadedShorts;
                skillInts = loadedInts;
                skillFlags = loadedFlags;
                skillShortTables = loadedShortTables;
                skillBytes = loadedBytes;
                skillStrings = loadedStrings;
                skillByteTables = loadedByteTables;
                skillAux = loadedAux;
                break;
            default:
                break;
        }
    }

    /**
     * Slot 0 of each byte row is the kind byte that readUnit put there. An unknown category
     * returns -1. An id outside the loaded range throws ArrayIndexOutOfBoundsException, and a
     * category that was never loaded throws NullPointerException.
     */
    public static byte getKind(int category, int id) {
        switch (category) {
            case 0:
                return equipBytes[id][0];
            case 1:
                return itemBytes[id][0];
            case 2:
                return skillBytes[id][0];
            default:
                return -1;
        }
    }

    /**
     * Returns null and prints a console message for a negative id. For a category outside 0 to 2,
     * the current* fields keep the previous row, and the call ends in an exception instead of a
     * result, at the latest at the valueBases lookup.
     */
    public static Item createItem(int category, int id) {
        if (id < 0) {
            System.out.println(new StringBuffer().append("Unit索引错误 ").append(id).toString());
            return null;
        }
        switch (category) {
            case 0:
                // Only row references are copied, so the current* fields share arrays with the
                // published tables. Writing through them would change the stored record.
                currentShorts = equipShorts[id];
                currentInts = equipInts[id];
                currentFlags = equipFlags[id];
                currentShortTables = equipShortTables[id];
                currentBytes = equipBytes[id];
                currentStrings = equipStrings[id];
                currentByteTables = equipByteTables[id];
                currentAux = equipAux[id];
                break;
            case 1:
                currentShorts = itemShorts[id];
                currentInts = itemInts[id];
                currentFlags = itemFlags[id];
                currentShortTables = itemShortTables[id];
                currentBytes = itemBytes[id];
                currentStrings = itemStrings[id];
                currentByteTables = itemByteTables[id];
                currentAux = itemAux[id];
                break;
            case 2:
                currentShorts = skillShorts[id];
                currentInts = skillInts[id];
                currentFlags = skillFlags[id];
                currentShortTables = skillShortTables[id];
                currentBytes = skillBytes[id];
                currentStrings = skillStrings[id];
                currentByteTables = skillByteTables[id];
                currentAux = skillAux[id];
                break;
            default:
                break;
        }
        // The kind passed to buildItem is the record's own kind byte, so the slot layout follows
        // the data rather than the caller.
        Item item = buildItem(category, currentBytes[0]);
        // The group table is indexed by id alone, so the same id in different categories reads the
        // same entry.
        item.groupId = GameData.unitGroupIds[id];
        item.category = (byte) category;
        // base value added per category and kind
        int[][] valueBases = {{100, 103, 106, 115, 118, 118}, {136, 125, 136, 125, 143, 143, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {152, 152, 152, 152}};
        // The value from the record, or the Item default when the kind sets none, gets a base
        // taken from the category row at index kind. For example, a category 0 kind 2 record with
        // aux[5] = 20 ends with value 20 + 106 = 126. A kind past the end of its row, such as kind
        // 6 in category 0 or kind 4 in category 2, throws ArrayIndexOutOfBoundsException.
        item.value += valueBases[category][item.kind];
        return item;
    }

    /**
     * Each row stays null until readUnit fills it.
     */
    public static void allocateTables(int count) {
        loadedBytes = new byte[count][];
        loadedShorts = new short[count][];
        loadedInts = new int[count][];
        loadedFlags = new boolean[count][];
        loadedShortTables = new short[count][][];
        loadedAux = new byte[count][];
        loadedStrings = new String[count][];
        loadedByteTables = new byte[count][][];
    }

    /**
     * Keeps one slot per id, so a negative id leaves a null element at its position, unlike
     * createItemsFiltered.
     */
    public static Item[] createItems(int category, short[] ids) {
        Item[] items = new Item[ids.length];
        for (int k = 0; k < ids.length; k++) {
            items[k] = createItem(category, ids[k]);
        }
        return items;
    }

    /**
     * Kinds 0 to 6 are selected by bit 1 << kind, and kinds 0, 1 and 2 also by bits 21, 22 and 23.
     * The category is not checked. For example, flags 5 selects kinds 0 and 2, and flags 4194304
     * selects kind 1 only. Kinds above 6 never match.
     */
    private static boolean matchesFlags(Item item, int flags) {
        if (item.kind == 0 && (flags & 1) != 0) {
            return true;
        }
        if (item.kind == 1 && (flags & 2) != 0) {
            return true;
        }
        if (item.kind == 2 && (flags & 4) != 0) {
            return true;
        }
        if (item.kind == 3 && (flags & 8) != 0) {
            return true;
        }
        if (item.kind == 4 && (flags & 16) != 0) {
            return true;
        }
        if (item.kind == 5 && (flags & 32) != 0) {
            return true;
        }
        if (item.kind == 6 && (flags & 64) != 0) {
            return true;
        }
        if (item.kind == 0 && (flags & 2097152) != 0) {
            return true;
        }
        if (item.kind == 1 && (flags & 4194304) != 0) {
            return true;
        }
        if (item.kind == 2 && (flags & 8388608) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Negative ids are skipped before createItem, so no null item reaches matchesFlags. Kept items
     * stay in id order.
     */
    public static Item[] createItemsFiltered(int category, short[] ids, int flags) {
        // An initial capacity of ids.length covers the case where every id is kept.
        Vector matches = new Vector(ids.length);
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] > -1) {
                Item item = createItem(category, ids[k]);
                // The filter runs only after each Item is fully built, value base included, so a
                // kind past its valueBases row throws before matchesFlags sees it.
                if (matchesFlags(item, flags)) {
                    matches.addElement(item);
                }
            }
        }
        return toItemArray(matches);
    }

    /**
     * Types 0 and 1 pick the two task tables in GameData, and any other type returns null, which
     * callers must handle.
     */
    public static int[][] getTaskTable(byte type) {
        if (type == 0) {
            return GameData.mainTasks;
        }
        if (type == 1) {
            return GameData.sideTasks;
        }
        return null;
    }

    /**
     * Vector.copyInto throws ArrayStoreException if an element is not an Item, so only Items may
     * be added to the vector.
     */
    public static Item[] toItemArray(Vector vector) {
        Item[] items = new Item[vector.size()];
        vector.copyInto(items);
        return items;
    }

    /**
     * useAlt selects slot 1, the description read from the record header, instead of slot 0, the
     * name. An unknown category returns null.
     */
    public static String getName(int category, int id, boolean useAlt) {
        String name = null;
        int index = useAlt ? 1 : 0;
        switch (category) {
            case 0:
                name = equipStrings[id][index];
                break;
            case 1:
                name = itemStrings[id][index];
                break;
            case 2:
                name = skillStrings[id][index];
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Reads only the current* fields set by createItem. kind is the unit's kind byte and selects
     * which slots map to which fields. An unknown kind sets only the common fields at the end.
     * Indexes assume the record stored enough entries for that layout; a shorter group throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Item buildItem(int category, int kind) {
        Item item = new Item();
        switch (category) {
            case 0:
                switch (kind) {
                    // Kinds 0, 1 and 3 read the same slots: one stored byte, eleven stored shorts,
                    // one int and five aux bytes, with value taken from aux[4].
                    case 0:
                        item.requiredFaction = currentBytes[1];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.hpBonus = currentShorts[3];
                        item.mpBonus = currentShorts[4];
                        item.rageBonus = currentShorts[5];
                        item.defBonus = currentShorts[6];
                        item.critBonus = currentShorts[7];
                        item.speedBonus = currentShorts[8];
                        item.dodgeBonus = currentShorts[9];
                        item.resistBonus = currentShorts[10];
                        item.level = currentShorts[11];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.hpPercent = currentAux[1];
                        item.mpPercent = currentAux[2];
                        item.defPercent = currentAux[3];
                        item.value = currentAux[4];
                        break;
                    case 1:
                        item.requiredFaction = currentBytes[1];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.hpBonus = currentShorts[3];
                        item.mpBonus = currentShorts[4];
                        item.rageBonus = currentShorts[5];
                        item.defBonus = currentShorts[6];
                        item.critBonus = currentShorts[7];
                        item.speedBonus = currentShorts[8];
                        item.dodgeBonus = currentShorts[9];
                        item.resistBonus = currentShorts[10];
                        item.level = currentShorts[11];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.hpPercent = currentAux[1];
                        item.mpPercent = currentAux[2];
                        item.defPercent = currentAux[3];
                        item.value = currentAux[4];
                        break;
                    case 2:
                        item.requiredFaction = currentBytes[1];
                        item.atkPercent = currentBytes[2];
                        item.tertiary = currentBytes[3];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        // Kind 2 uses a shorter short layout than kinds 0, 1 and 3. Slots 3 and 4
                        // feed minAtkBonus and maxAtkBonus here, not hpBonus and mpBonus.
                        item.minAtkBonus = currentShorts[3];
                        item.maxAtkBonus = currentShorts[4];
                        item.critBonus = currentShorts[5];
                        item.level = currentShorts[6];
                        item.cost = currentInts[0];
                        // With stat8 at aux[1], the three percentages and value each sit one aux
                        // slot later than in kinds 0, 1 and 3, so value comes from aux[5] and six
                        // aux bytes are needed.
                        item.rank = currentAux[0];
                        item.stat8 = currentAux[1];
                        item.hpPercent = currentAux[2];
                        item.mpPercent = currentAux[3];
                        item.defPercent = currentAux[4];
                        item.value = currentAux[5];
                        break;
                    case 3:
                        item.requiredFaction = currentBytes[1];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.hpBonus = currentShorts[3];
                        item.mpBonus = currentShorts[4];
                        item.rageBonus = currentShorts[5];
                        item.defBonus = currentShorts[6];
                        item.critBonus = currentShorts[7];
                        item.speedBonus = currentShorts[8];
                        item.dodgeBonus = currentShorts[9];
                        item.resistBonus = currentShorts[10];
                        item.level = currentShorts[11];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.hpPercent = currentAux[1];
                        item.mpPercent = currentAux[2];
                        item.defPercent = currentAux[3];
                        item.value = currentAux[4];
                        break;
                    // Kinds 4 and 5 drop dodgeBonus. resistBonus moves to slot 9 and the attack
                    // bonuses take slots 10 and 11, so level is read from slot 12 and twelve
                    // stored shorts are needed.
                    case 4:
                        item.requiredFaction = currentBytes[1];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.hpBonus = currentShorts[3];
                        item.mpBonus = currentShorts[4];
                        item.rageBonus = currentShorts[5];
                        item.defBonus = currentShorts[6];
                        item.critBonus = currentShorts[7];
                        item.speedBonus = currentShorts[8];
                        item.resistBonus = currentShorts[9];
                        item.minAtkBonus = currentShorts[10];
                        item.maxAtkBonus = currentShorts[11];
                        item.level = currentShorts[12];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.hpPercent = currentAux[1];
                        item.mpPercent = currentAux[2];
                        item.defPercent = currentAux[3];
                        item.value = currentAux[4];
                        break;
                    case 5:
                        item.requiredFaction = currentBytes[1];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.hpBonus = currentShorts[3];
                        item.mpBonus = currentShorts[4];
                        item.rageBonus = currentShorts[5];
                        item.defBonus = currentShorts[6];
                        item.critBonus = currentShorts[7];
                        item.speedBonus = currentShorts[8];
                        item.resistBonus = currentShorts[9];
                        item.minAtkBonus = currentShorts[10];
                        item.maxAtkBonus = currentShorts[11];
                        item.level = currentShorts[12];
                        // Kind 5 extends kind 4 with three more shorts in slots 13 to 15 and one
                        // more aux byte, so it needs fifteen stored shorts and six aux bytes.
                        item.stat10 = currentShorts[13];
                        item.stat11 = currentShorts[14];
                        item.stat12 = currentShorts[15];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.hpPercent = currentAux[1];
                        item.mpPercent = currentAux[2];
                        item.defPercent = currentAux[3];
                        item.value = currentAux[4];
                        item.stat13 = currentAux[5];
                        break;
                }
                break;
            case 1:
                switch (kind) {
                    case 0:
                        item.effectType = currentBytes[1];
                        item.hpPercent = currentBytes[2];
                        item.mpPercent = currentBytes[3];
                        item.ragePercent = currentBytes[4];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.hpFlat = currentShorts[3];
                        item.mpFlat = currentShorts[4];
                        item.rageFlat = currentShorts[5];
                        item.level = currentShorts[6];
                        item.cost = currentInts[0];
                        item.hidden = currentFlags[0];
                        item.revive = currentFlags[1];
                        item.flee = currentFlags[2];
                        item.rank = currentAux[0];
                        item.targetMode = currentAux[1];
                        item.value = currentAux[2];
                        break;
                    case 1:
                        item.primary = currentBytes[1];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.skillId = currentShorts[3];
                        item.level = currentShorts[4];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.speed = currentAux[1];
                        item.defense = currentAux[2];
                        item.value = currentAux[3];
                        break;
                    case 2:
                        item.effectType = currentBytes[1];
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.level = currentShorts[3];
                        item.cost = currentInts[0];
                        item.curesIce = currentFlags[0];
                        item.curesBurn = currentFlags[1];
                        item.curesConfuse = currentFlags[2];
                        item.freeAction = currentFlags[3];
                        item.hidden = currentFlags[4];
                        item.rank = currentAux[0];
                        item.targetMode = currentAux[1];
                        item.value = currentAux[2];
                        break;
                    case 3:
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.level = currentShorts[3];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.value = currentAux[1];
                        break;
                    // Kinds 4 and 5 read identical slots. Kind 3 is the same layout without power
                    // at aux[2].
                    case 4:
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.level = currentShorts[3];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.value = currentAux[1];
                        item.power = currentAux[2];
                        break;
                    case 5:
                        item.price = currentShorts[1];
                        item.ownerId = currentShorts[2];
                        item.level = currentShorts[3];
                        item.cost = currentInts[0];
                        item.rank = currentAux[0];
                        item.value = currentAux[1];
                        item.power = currentAux[2];
                        break;
                    // Kinds 6 to 10 set no value, so createItem adds its base to the Item's
                    // default value. In category 1 that base is 0 for kind 6 onward. Kind 6 also
                    // sets no price, owner or level and needs five short tables.
                    case 6:
                        item.attrs1 = currentFlags[0];
                        item.attrs2 = currentShortTables[0];
                        item.attrs3 = currentShortTables[1];
                        item.attrs4 = currentShortTables[2];
                        item.attrs5 = currentShortTables[3];
                        item.attrs6 = currentShortTables[4];
                        item.rank = currentAux[0];
                        break;
                    case 7:
                        item.lvA = currentShorts[1];
                        item.lvB = currentShorts[2];
                        item.lvC = currentShorts[3];
                        item.lvD = currentShorts[4];
                        item.rank = currentAux[0];
                        item.lvF = currentAux[1];
                        break;
                    // Kind 8 reads slot 3 into lvD and slot 4 into lvC, the reverse of kinds 7, 9
                    // and 10, and adds lvE from slot 5 and one short table. As in kinds 9 and 10,
                    // aux[0] goes to lvF rather than to rank.
                    case 8:
                        item.lvA = currentShorts[1];
                        item.lvB = currentShorts[2];
                        item.lvD = currentShorts[3];
                        item.lvC = currentShorts[4];
                        item.lvE = currentShorts[5];
                        item.attrs7 = currentShortTables[0];
                        item.lvF = currentAux[0];
                        break;
                    case 9:
                        item.lvA = currentShorts[1];
                        item.lvB = currentShorts[2];
                        item.lvC = currentShorts[3];
                        item.lvD = currentShorts[4];
                        item.lvE = currentShorts[5];
                        item.attrs8 = currentShortTables[0];
                        item.attrs9 = currentShortTables[1];
                        item.attrs10 = currentShortTables[2];
                        item.lvF = currentAux[0];
                        break;
                    case 10:
                        item.lvA = currentShorts[1];
                        item.lvB = currentShorts[2];
                        item.lvC = currentShorts[3];
                        item.lvD = currentShorts[4];
                        item.lvF = currentAux[0];
                        break;
                }
                break;
            case 2:
                // In category 2, value always comes from aux[0], and text1 and text2 come from the
                // first two strings stored after the two header slots.
                switch (kind) {
                    case 0:
                        // Kind 0 reads stored bytes 1 through 10. With a length byte of 10 and
                        // extraByteSlots of 3, the row holds 13 slots: the kind at 0, the stored
                        // bytes at 1 to 10, and the trailing bytes at 11 and 12.
                        item.targetCount = currentBytes[1];
                        item.primary = currentBytes[2];
                        item.costType = currentBytes[3];
                        item.hpCostPercent = currentBytes[4];
                        item.mpCostPercent = currentBytes[5];
                        item.rageCostPercent = currentBytes[6];
                        item.effectType = currentBytes[7];
                        item.atkPercent = currentBytes[8];
                        item.tertiary = currentBytes[9];
                        item.statusChance = currentBytes[10];
                        item.hpCostFlat = currentShorts[1];
                        item.mpCostFlat = currentShorts[2];
                        item.rageCostFlat = currentShorts[3];
                        item.atkFlat = currentShorts[4];
                        item.stat28 = currentShorts[5];
                        item.level = currentShorts[6];
                        item.prereqId = currentShorts[7];
                        item.stat12 = currentShorts[8];
                        item.swapPlaces = currentFlags[0];
                        item.musicOn = currentFlags[1];
                        item.hidesAllies = currentFlags[2];
                        item.hidesEnemies = currentFlags[3];
                        item.flagP = currentFlags[4];
                        item.attrs11 = currentShortTables[0];
                        item.attrs12 = currentShortTables[1];
                        item.attrs13 = currentShortTables[2];
                        item.attrs14 = currentShortTables[3];
                        item.text1 = currentStrings[2];
                        item.text2 = currentStrings[3];
                        item.value = currentAux[0];
                        item.targetMode = currentAux[1];
                        item.stat8 = currentAux[2];
                        item.animMode = currentAux[3];
                        item.soundId = currentAux[4];
                        item.soundIdAlt = currentAux[5];
                        item.effectAnim = currentAux[6];
                        item.statusType = currentAux[7];
                        item.statusTurns = currentAux[8];
                        break;
                    // Kind 1 reads stored bytes up to slot 11. With fewer than eleven stored
                    // bytes, slot 11 would hold one of the trailing bytes instead. It also uses
                    // only three short tables, with table 0 feeding attrs12 instead of attrs11.
                    case 1:
                        item.targetCount = currentBytes[1];
                        item.primary = currentBytes[2];
                        item.costType = currentBytes[3];
                        item.hpCostPercent = currentBytes[4];
                        item.mpCostPercent = currentBytes[5];
                        item.rageCostPercent = currentBytes[6];
                        item.hpPercent = currentBytes[7];
                        item.mpPercent = currentBytes[8];
                        item.effectType = currentBytes[9];
                        item.shiftType = currentBytes[10];
                        item.shiftTurns = currentBytes[11];
                        item.hpCostFlat = currentShorts[1];
                        item.mpCostFlat = currentShorts[2];
                        item.rageCostFlat = currentShorts[3];
                        item.hpFlat = currentShorts[4];
                        item.mpFlat = currentShorts[5];
                        item.shiftFlat = currentShorts[6];
                        item.level = currentShorts[7];
                        item.prereqId = currentShorts[8];
                        item.stat12 = currentShorts[9];
                        item.revive = currentFlags[0];
                        item.swapPlaces = currentFlags[1];
                        item.musicOn = currentFlags[2];
                        item.hidesAllies = currentFlags[3];
                        item.hidesEnemies = currentFlags[4];
                        item.flagP = currentFlags[5];
                        item.attrs12 = currentShortTables[0];
                        item.attrs13 = currentShortTables[1];
                        item.attrs14 = currentShortTables[2];
                        item.text1 = currentStrings[2];
                        item.text2 = currentStrings[3];
                        item.value = currentAux[0];
                        item.targetMode = currentAux[1];
                        item.shiftPercent = currentAux[2];
                        item.animMode = currentAux[3];
                        item.soundId = currentAux[4];
                        item.soundIdAlt = currentAux[5];
                        item.effectAnim = currentAux[6];
                        item.statusType = currentAux[7];
                        item.statusTurns = currentAux[8];
                        break;
                    // Kind 2 reads bonuses rather than costs. Byte slots 3 to 8 feed the
                    // percentages and rageBonus, shorts 1 to 8 feed the flat bonuses, and level
                    // comes from slot 9. It sets no targetMode and reads two aux bytes.
                    case 2:
                        item.primary = currentBytes[1];
                        item.costType = currentBytes[2];
                        item.hpPercent = currentBytes[3];
                        item.mpPercent = currentBytes[4];
                        item.defPercent = currentBytes[5];
                        item.rageBonus = currentBytes[6];
                        item.atkPercent = currentBytes[7];
                        item.tertiary = currentBytes[8];
                        item.hpBonus = currentShorts[1];
                        item.mpBonus = currentShorts[2];
                        item.speedBonus = currentShorts[3];
                        item.minAtkBonus = currentShorts[4];
                        item.maxAtkBonus = currentShorts[5];
                        item.dodgeBonus = currentShorts[6];
                        item.defBonus = currentShorts[7];
                        item.critBonus = currentShorts[8];
                        item.level = currentShorts[9];
                        item.prereqId = currentShorts[10];
                        item.stat12 = currentShorts[11];
                        item.attrs12 = currentShortTables[0];
                        item.attrs13 = currentShortTables[1];
                        item.attrs14 = currentShortTables[2];
                        item.text1 = currentStrings[2];
                        item.text2 = currentStrings[3];
                        item.value = currentAux[0];
                        item.stat8 = currentAux[1];
                        break;
                    // Kind 3 has no hp cost fields, so its mp and rage costs start at byte slot 3
                    // and short slot 1.
                    case 3:
                        item.primary = currentBytes[1];
                        item.costType = currentBytes[2];
                        item.mpCostPercent = currentBytes[3];
                        item.rageCostPercent = currentBytes[4];
                        item.effectType = currentBytes[5];
                        item.atkPercent = currentBytes[6];
                        item.tertiary = currentBytes[7];
                        item.mpCostFlat = currentShorts[1];
                        item.rageCostFlat = currentShorts[2];
                        item.atkFlat = currentShorts[3];
                        item.stat28 = currentShorts[4];
                        item.level = currentShorts[5];
                        item.prereqId = currentShorts[6];
                        item.stat12 = currentShorts[7];
                        item.attrs12 = currentShortTables[0];
                        item.attrs13 = currentShortTables[1];
                        item.attrs14 = currentShortTables[2];
                        item.text1 = currentStrings[2];
                        item.text2 = currentStrings[3];
                        item.value = currentAux[0];
                        item.targetMode = currentAux[1];
                        item.stat8 = currentAux[2];
                        break;
                }
                // This runs after the kind switch, so these two fields are set for every category
                // 2 record, including a kind with no case. The indexes count from the end of the
                // row, so they stay correct for any number of stored bytes.
                item.lenA = currentBytes[currentBytes.length - 2];
                item.lenB = currentBytes[currentBytes.length - 1];
                break;
        }
        // These common fields come from the header slots. They are set for every category and
        // kind, including an unknown kind.
        item.kind = currentBytes[0];
        item.name = currentStrings[0];
        item.description = currentStrings[1];
        // Slot 0 is the id short from the record header, not a stored short.
        item.itemId = currentShorts[0];
        return item;
    }

    static {
        // Resets every mutable field to zero or null and gives the two final tables below their
        // only values.
        unitCount = 0;
        currentShorts = null;
        currentInts = null;
        currentFlags = null;
        currentShortTables = null;
        currentBytes = null;
        currentStrings = null;
        currentByteTables = null;
        currentAux = null;
        itemShorts = null;
        itemInts = null;
        itemFlags = null;
        itemShortTables = null;
        itemBytes = null;
        itemStrings = null;
        itemByteTables = null;
        itemAux = null;
        equipShorts = null;
        equipInts = null;
        equipFlags = null;
        equipShortTables = null;
        equipBytes = null;
        equipStrings = null;
        equipByteTables = null;
        equipAux = null;
        skillShorts = null;
        skillInts = null;
        skillFlags = null;
        skillShortTables = null;
        skillBytes = null;
        skillStrings = null;
        skillByteTables = null;
        skillAux = null;
        loadedStrings0 = null;
        scratchBytes = null;
        loadedShorts = null;
        loadedInts = null;
        loadedFlags = null;
        loadedShortTables = null;
        loadedBytes = null;
        loadedStrings = null;
        loadedByteTables = null;
        loadedAux = null;
        extraByteSlots = 0;
        kindNames = new String[][]{{"\u5934\u76d4", "\u94e0\u7532", "\u6b66\u5668", "\u9774\u5b50", "\u9996\u9970", "\u6302\u4ef6", "\u795e\u5668", "", "", "", "", ""}, {"\u4e39\u836f", "\u79d8\u7c4d", "\u4e39\u836f", "\u4efb\u52a1\u7269\u54c1", "\u6676\u77f3", "\u6750\u6599", "", "", "", "", "", ""}, {"\u653b\u51fb\u6280\u80fd", "\u8f85\u52a9\u6280\u80fd", "\u88ab\u52a8\u6280\u80fd", "\u7279\u6b8a\u6280\u80fd", "", "", "", "", "", ""}};
        teamOffsets = new int[]{2, 10, 18, 28, 36, 46, 54, 62, 72, 80, 88, 96, 104, 112, 120, 130, 140, 150, 162, 176, 188, 200, 214, 228, 240, 254, 266, 280, 292, 304, 316, 330, 342, 352, 366, 378, 392, 404, 418, 430, 444, 458, 472, 486, 498, 510, 520, 534, 548, 562, 576, 582, 592, 602, 608, 618, 628, 634, 644, 654, 664, 674, 684, 694, 704, 714, 724, 730, 740, 746, 752, 758, 766, 776, 788, 794, 804, 810, 824, 838, 848, 858, 866, 874, 884, 898, 912, 918, 926, 940, 950, 956, 962, 968, 974, 980, 986, 992, 998, 1008, 1014, 1028, 1034, 1040, 1054, 1060, 1066, 1072, 1082, 1092, 1102, 1108, 1114, 1120};
    }
}
