package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's state, its tables and its main flow: data loading, the main menu, the map loop,
 * saves and purchases. GameMIDlet sets canvas and screen and then runs mainLoop on the game
 * thread.
 */
public class GameData {

    // ---- Runtime state -------------------------------------------------------

    /**
     * The one game canvas and its back-buffer graphics, both set by GameMIDlet.
     */
    public static Collision canvas;
    public static Graphics screen;

    /**
     * The billing service's purchase catalogue. It must exist before GameCore.initData.
     */
    public static Menu menu;

    public static PlayerParty party;

    /**
     * The four heroes, indexed by tier, read from "/h". Party members are these instances.
     */
    public static Hero[] heroes = new Hero[4];

    /**
     * The map that is running; null between maps.
     */
    public static Stage stage;

    /**
     * The enemy team file "/t", read by CavalryUnit at UnitDataLoader.teamOffsets[teamId].
     */
    public static byte[] teamData;

    /**
     * Map ids index switchBits, so every map id must stay below MAP_COUNT. Globals slots likewise
     * stay below GLOBAL_COUNT.
     */
    private static final int GLOBAL_COUNT = 128;
    private static final int MAP_COUNT = 128;

    /**
     * Story variables that the map scripts read and write. 0 is the chapter (task and feature
     * gates), 55 is 1 once the paid features may be offered, 68 selects the appraisal text.
     */
    public static int[] globals = new int[GLOBAL_COUNT];

    /**
     * Values that script op 83 copies into globals. Nothing in the game writes them, so they
     * stay 0.
     */
    public static int[] storedValues = new int[16];

    /**
     * Opened chests and removed objects, one bit mask per map id; switchIndex is the current
     * map id.
     */
    public static int[] switchBits = new int[MAP_COUNT];
    public static int switchIndex;

    /**
     * Id of the map that is running.
     */
    public static int mapId;

    /**
     * Save slot used last, for the slot list cursor and for autoSave.
     */
    public static int selectedSlot;

    /**
     * 1 while the game leaves the maps for the main menu.
     */
    public static int stopRequest;

    /**
     * One-shot level warnings already shown (Hero.getLevelWarning).
     */
    public static int[] warnFlags = new int[5];

    /**
     * Claimed task rewards, row-parallel to mainTasks and sideTasks (0/1).
     */
    public static int[] levelRewardClaimed;
    public static int[] taskRewardClaimed;

    /**
     * Rewards granted on the next map entry: state 1 pending, 2 granted; rewardIds are equipment
     * ids. The game has none.
     */
    public static int[] rewardStates = new int[0];
    /**
     * Being empty, these add nothing to the state record that saveState writes.
     */
    public static short[] rewardIds = new short[0];

    /**
     * Statistics: how many of each item and equipment were gained and items used.
     */
    public static int[] itemTotals;
    public static int[] equipTotals;
    public static int[] itemUseCount;

    public static int battles;
    public static int wins;
    public static int fleeCount;
    public static int escapeCount;
    public static int lastTurn;
    public static int chestCount;
    public static int rareCount;

    /**
     * Purchase state: experience multiplier (item 1), stealing from locked chests (items 1 and
     * 10), flying (item 3, also switched by script op 87), story unlocked (item 7, tested as a
     * bit mask by script op 43) and the level cap (raised by item 9).
     */
    public static int expRate = 1;
    public static boolean hasKey;
    public static boolean flyUnlocked;
    public static int storyUnlocked;
    /**
     * resetState puts the cap back to this for every new or loaded game. applyPurchases raises it
     * to 99 when item 9 was bought.
     */
    private static final int START_LEVEL_CAP = 30;
    public static int maxLevel = START_LEVEL_CAP;

    /**
     * Volume stored by script op 41.
     */
    public static int soundVolume;

    /**
     * The plot hint that key 7 shows (set by script op 62) and its portrait frame.
     */
    public static String plotHint = "";
    public static int plotHintFrame;

    /**
     * Index into loadingTips, picked before each loading screen.
     */
    public static int tipIndex;

    // ---- Tables --------------------------------------------------------------

    /**
     * Experience needed at level L to reach L + 1; levels run up to 99.
     */
    public static final int[] expTable = new int[100];

    /**
     * Skill learned on reaching a level, by tier and level; -1 for none.
     */
    public static final short[][] skillTable = new short[4][100];

    public static final int[] baseSpeedTable = {10, 9, 8, 7};

    /**
     * Eight titles for the eight level bands. roleTitles uses this one array for all four roles,
     * so changing an entry changes it for every role.
     */
    private static final String[] TITLES = {"\u521d\u5165\u6c5f\u6e56", "\u5c0f\u6709\u540d\u6c14", "\u5d2d\u9732\u5934\u89d2", "\u540d\u52a8\u4e00\u65b9",
            "\u5a01\u9707\u516b\u65b9", "\u4e00\u4ee3\u5b97\u5e08", "\u7edd\u4e16\u9ad8\u624b", "\u5929\u4e0b\u65e0\u53cc"};

    /**
     * Titles by role and level band (0-9, 10-19, 20-29, 30-39, 40-49, 50-79, 80-98, 99).
     */
    public static final String[][] roleTitles = {TITLES, TITLES, TITLES, TITLES};

    /**
     * Five warnings, one per warnFlags entry.
     */
    public static final String[] levelWarnings = {
            "\u4fee\u4e3a\u5df2\u523010\u7ea7\uff0c\u53ef\u5728\u4efb\u52a1\u83dc\u5355\u9886\u53d6\u5956\u52b1\u3002",
            "\u4fee\u4e3a\u5df2\u523020\u7ea7\uff0c\u53ef\u4ee5\u5230\u94c1\u5320\u5904\u9556\u5d4c\u88c5\u5907\u3002",
            "\u4fee\u4e3a\u5df2\u523030\u7ea7\uff0c\u8bf7\u6ce8\u610f\u7b49\u7ea7\u4e0a\u9650\u3002",
            "\u4fee\u4e3a\u5df2\u523040\u7ea7\uff0c\u5143\u5a74\u4fee\u70bc\u53ef\u4ee5\u63d0\u5347\u5b9e\u529b\u3002",
            "\u4fee\u4e3a\u5df2\u523050\u7ea7\uff0c\u5df2\u662f\u4e00\u4ee3\u9ad8\u624b\u3002"};

    /**
     * The ten realms of cultivation, the destiny each costs, what it gives, and the bonus rows
     * {stat code, amount} applied to the lead member (codes: 0 attack, 1 health, 2 energy,
     * 3 defence, 4 dodge, 5 critical).
     */
    public static final String[] realmNames = {"\u5143\u5a74\u521d\u671f", "\u5143\u5a74\u4e2d\u671f", "\u5143\u5a74\u540e\u671f", "\u51fa\u7a8d\u671f",
            "\u5206\u795e\u671f", "\u5408\u4f53\u671f", "\u6e21\u52ab\u671f", "\u5927\u4e58\u671f", "\u6563\u4ed9\u671f", "\u5929\u4ed9\u671f"};
    /**
     * realmNames, realmCosts, realmDescriptions and realmBonuses are parallel, ten entries each,
     * indexed by realm. The descriptions are only shown and the bonuses are what is applied, so
     * the two must be changed together.
     */
    public static final int[] realmCosts = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    public static final String[] realmDescriptions = {"\u653b\u51fb+5", "\u4f53\u529b+50", "\u771f\u6c14+50", "\u9632\u5fa1+5",
            "\u8eb2\u95ea+2", "\u4f1a\u5fc3+2", "\u653b\u51fb+10", "\u4f53\u529b+100", "\u9632\u5fa1+10",
            "\u653b\u51fb+20\uff0c\u4f53\u529b+200"};
    /**
     * The last realm applies two rows: attack 20 and health 200.
     */
    public static final int[][][] realmBonuses = {{{0, 5}}, {{1, 50}}, {{2, 50}}, {{3, 5}}, {{4, 2}}, {{5, 2}},
            {{0, 10}}, {{1, 100}}, {{3, 10}}, {{0, 20}, {1, 200}}};

    /**
     * The atlas: masters {realm, name}, the names of the weapon page's equipment and the beast
     * page's enemy types (by itemAtlas and monsterAtlas entry), and a text per page and entry.
     */
    public static final String[][] masterRanks = {{"\u5929\u4ed9\u671f", "\u7384\u673a\u5b50"}, {"\u6563\u4ed9\u671f", "\u9752\u677e\u9053\u4eba"},
            {"\u5927\u4e58\u671f", "\u767d\u7709\u771f\u4eba"}, {"\u6e21\u52ab\u671f", "\u7d2b\u9633\u4ed9\u7fc1"}, {"\u5408\u4f53\u671f", "\u8d64\u971e\u4ed9\u5b50"},
            {"\u5206\u795e\u671f", "\u4e91\u4e2d\u541b"}, {"\u51fa\u7a8d\u671f", "\u94c1\u7b14\u4e66\u751f"}, {"\u5143\u5a74\u540e\u671f", "\u78a7\u6c34\u795e\u5c3c"},
            {"\u5143\u5a74\u4e2d\u671f", "\u98de\u4e91\u5251\u5ba2"}, {"\u5143\u5a74\u521d\u671f", "\u65e0\u540d\u8001\u4eba"}};
    /**
     * The static block reads ten entries each from masterRanks, weaponNames and beastNames to
     * build bookDescriptions, so none may be shorter.
     */
    public static final String[] weaponNames = {"\u94c1\u76d4", "\u76ae\u7532", "\u94c1\u5251", "\u5e03\u9774", "\u7389\u956f", "\u62a4\u8eab\u7b26",
            "\u7cbe\u94a2\u5251", "\u9f99\u541f\u5251", "\u51e4\u9e23\u7434", "\u5929\u673a\u4f1e"};
    public static final String[] beastNames = {"\u91ce\u72fc", "\u5c71\u732a", "\u6bd2\u86c7", "\u77f3\u7cbe", "\u6811\u5996", "\u706b\u72d0",
            "\u51b0\u86db", "\u9ed1\u718a", "\u9b3c\u9762\u8760", "\u4e5d\u5c3e\u72d0"};
    public static final String[][] bookDescriptions = new String[3][10];

    /**
     * {id, seen 0/1}: equipment ids for the weapon page (-1 = none), enemy type ids for the beast
     * page. Column 1 is saved with the party.
     */
    public static final int[][] itemAtlas = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {-1, 0}, {-1, 0}, {-1, 0}};
    /**
     * Rows follow the atlas page entries. resetState clears the seen column of both tables.
     */
    public static final int[][] monsterAtlas = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}};

    /**
     * Main tasks {chapter needed (globals[0]), item id, equipment id} and side tasks {globals
     * slot, value needed, item id, equipment id}, with their names and hints.
     */
    public static final int[][] mainTasks = {{1, 0, 0}, {3, 1, 1}, {8, 2, 3}};
    /**
     * A side task names a globals slot and the value it needs: the first looks at globals[60] and
     * needs 1. The main tasks compare globals[0] with their first column.
     */
    public static final int[][] sideTasks = {{60, 1, 0, 4}, {61, 2, 4, 5}};
    public static final String[] mainTaskNames = {"\u8e0f\u4e0a\u4fee\u4ed9\u4e4b\u8def", "\u521d\u9732\u950b\u8292", "\u4fee\u6210\u5143\u5a74"};
    public static final String[] sideTaskNames = {"\u62dc\u89c1\u6751\u957f", "\u6536\u96c6\u6750\u6599"};
    public static final String[] taskHints = {"\u53bb\u6751\u91cc\u62dc\u89c1\u6751\u957f\u3002", "\u8fd8\u9700\u8981\u66f4\u591a\u6750\u6599\u3002"};
    public static final String[] taskTabNames = {"\u4e3b\u7ebf\u4efb\u52a1", "\u652f\u7ebf\u4efb\u52a1"};

    /**
     * Forge recipes {equipment id, material item id, gold, result equipment id} and the
     * equipment that may be forged.
     */
    public static final int[][] craftRecipes = {{2, 4, 50, 6}};
    /**
     * Per craftRecipes, equipment 2 with item 4 and 50 gold becomes equipment 6, and both ids
     * appear here.
     */
    public static final int[][] forgeableEquip = {{2}, {6}};

    /**
     * Sets {piece ids, piece counts, set item id per count}: the set item goes into the last
     * equipment slot.
     */
    public static final int[][][] setBonusTable = {{{0, 1, 3}, {3}, {5}}};

    /**
     * Bonus rows {stat code, amount} of the medicines 107..112, by id - 107.
     */
    public static final int[][][] medicineBonuses = {{{0, 2}}, {{1, 20}}, {{2, 20}}, {{3, 2}}, {{4, 1}}, {{5, 1}}};

    /**
     * Shops {{category}, {ids}}: 0 sells items, 1 equipment.
     */
    public static final short[][][] shopGroups = {{{1}, {0, 1, 2}}, {{0}, {0, 1, 3}}};

    /**
     * The battle shop action, like shopGroups: {{category}, {item ids}}.
     */
    public static final short[][][] battleShop = {{{1}, {0, 1, 5}}};

    /**
     * Hit frames: by effect animation id (22 = one-hit kill; ticks of the "f_effect" sequence),
     * by monster animation name (frames of its attack sequence), and by hero tier and critical
     * hit (frames of the hero's attack sequence; a critical hit strikes twice).
     */
    public static final int[][] effectHitFrames = new int[23][];
    /**
     * monsterHitFrames is parallel to monsterAnimNames, one row per name.
     */
    public static final String[] monsterAnimNames = {"/e_wolf", "/e_boar", "/e_snake", "/e_stone"};
    public static final int[][] monsterHitFrames = {{1}, {1}, {1}, {1}};
    /**
     * Index [tier][0] is a normal hit and [tier][1] a critical one. The static block gives every
     * tier one hit on frame 1, or two on frames 1 and 2.
     */
    public static final int[][][] heroHitFrames = new int[4][2][];

    /**
     * Group id of each record, by record position in any category; sized when the data loads.
     */
    public static byte[] unitGroupIds;

    /**
     * A new party's items and equipment; PlayerParty.load takes them by reference, so
     * startNewGame gives the party copies.
     */
    public static final short[] startItemIds = {0, 1, 4, 3};
    /**
     * Parallel pairs: an id and its count sit at the same index, for items and for equipment
     * alike.
     */
    public static final short[] startItemCounts = {5, 2, 1, 1};
    public static final short[] startEquipIds = {2, 0, 7, 4};
    public static final short[] startEquipCounts = {1, 1, 1, 1};
    public static final short[] startTileIds = {0};

    public static final String[] loadingTips = {
            "\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u6253\u5f00\u7cfb\u7edf\u83dc\u5355\u3002",
            "\u63097\u952e\u53ef\u4ee5\u67e5\u770b\u5267\u60c5\u63d0\u793a\u3002",
            "\u63090\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u573a\u666f\u7684\u602a\u7269\u6389\u843d\u3002",
            "\u63099\u952e\u53ef\u4ee5\u5207\u6362\u98de\u884c\u72b6\u6001\u3002"};

    /**
     * Ending appraisal, by globals[68].
     */
    public static final String[] appraisalTexts = {"\u521d\u5165\u4fee\u771f\u4e4b\u95e8\uff0c\u5c1a\u9700\u52aa\u529b\u3002",
            "\u4fee\u4e3a\u6709\u6210\uff0c\u53ef\u559c\u53ef\u8d3a\u3002", "\u540d\u9707\u4e00\u65b9\uff0c\u4ee4\u4eba\u656c\u4ef0\u3002",
            "\u4e00\u4ee3\u5b97\u5e08\uff0c\u5929\u4e0b\u65e0\u53cc\u3002"};

    /**
     * Extra spacing of revealed text: column and line gaps, then the character gaps.
     */
    public static final int[] cellMargin = {4, 4, 0, 0};

    /**
     * Size of a save-slot picture.
     */
    public static final int iconWidth = 28;
    public static final int iconHeight = 28;

    /**
     * Battle rewards: gold multiplier, percent lost per level above the enemy, the leader's
     * experience share; buying costs an item's value divided by priceDivisor.
     */
    public static final int goldRate = 1;
    public static final int penaltyPercent = 10;
    public static final int leaderShareRate = 20;
    public static final int priceDivisor = 1;

    static {
        for (int i = 0; i < expTable.length; i++) {
            // Experience for the next level grows with the square of the level: level 1 needs 30,
            // level 10 needs 1020, level 98 needs 96060.
            expTable[i] = 20 + 10 * i * i;
        }
        for (int t = 0; t < skillTable.length; t++) {
            for (int l = 0; l < skillTable[t].length; l++) {
                // -1 marks a level that teaches nothing. The entries below set the few that do;
                // for example, tier 0 learns skill 1 at level 3.
                skillTable[t][l] = -1;
            }
        }
        skillTable[0][3] = 1;
        skillTable[0][5] = 2;
        skillTable[0][10] = 3;
        skillTable[1][3] = 0;
        skillTable[1][6] = 4;
        skillTable[2][4] = 0;
        skillTable[2][8] = 2;
        skillTable[3][4] = 1;
        skillTable[3][9] = 3;
        for (int i = 0; i < 10; i++) {
            bookDescriptions[0][i] = masterRanks[i][1] + "\uff0c\u4fee\u4e3a\u5df2\u81f3" + masterRanks[i][0] + "\u3002";
            bookDescriptions[1][i] = weaponNames[i] + "\uff0c\u795e\u5175\u8c31\u4e2d\u8bb0\u8f7d\u7684\u5175\u5668\u3002";
            bookDescriptions[2][i] = beastNames[i] + "\uff0c\u795e\u517d\u5f55\u4e2d\u8bb0\u8f7d\u7684\u5f02\u517d\u3002";
        }
        for (int i = 0; i < effectHitFrames.length; i++) {
            // Every effect, the one-hit kill included, strikes on frame 1.
            effectHitFrames[i] = new int[]{1};
        }
        for (int t = 0; t < heroHitFrames.length; t++) {
            heroHitFrames[t][0] = new int[]{1};
            heroHitFrames[t][1] = new int[]{1, 2};
        }
        // Sized from the task tables so the claim flags stay row-parallel. resetState re-creates
        // them the same way.
        levelRewardClaimed = new int[mainTasks.length];
        taskRewardClaimed = new int[sideTasks.length];
    }

    // ---- Main flow -----------------------------------------------------------

    /**
     * The first map of a new game: map 1 (file "/s0", first record), hero at (64, 64) facing
     * down.
     */
    private static final int START_MAP = 1;
    private static final int START_X = 64;
    private static final int START_Y = 64;
    private static final int START_DIR = 1;

    /**
     * The map to enter next and where to place the hero; nextMap -1 returns to the main menu.
     */
    private static int nextMap = -1;
    private static int nextX;
    private static int nextY;
    private static int nextDir;

    private static boolean exiting;
    private static long lastFrame;

    public static void mainLoop() {
        // Setting defaults come first, so the saved settings read by loadSettings can overwrite
        // them.
        GameMenu.initSettingValues();
        loadData();
        menu = new Menu();
        GameCore.initData();
        menu.addItem(8, 0, new String[]{"\u83b7\u5f975000\u91d1\u94b1\u3002"}, new String[]{"\u83b7\u5f97\u4e865000\u91d1\u94b1\uff0c|\u8bf7\u6ce8\u610f\u53ca\u65f6\u5b58\u6863\u3002"}, 0, 2, GameCore.shopTier, "");
        // The text quotes expTable.length - 1, the level that item 9 lifts the cap to.
        menu.addItem(9, 0, new String[]{"\u5f00\u542f\u7b49\u7ea7\u4e0a\u9650\uff0c\u89d2\u8272\u53ef\u4ee5\u7ee7\u7eed\u5347\u5230" + (expTable.length - 1) + "\u7ea7\u3002"}, new String[]{"\u7b49\u7ea7\u4e0a\u9650\u5df2\u7ecf\u5f00\u542f\u3002"}, 1, 2, GameCore.shopTier, "");
        menu.addItem(10, 0, new String[]{"\u4e60\u5f97\u5999\u624b\u7a7a\u7a7a\uff0c\u53ef\u4ee5\u6253\u5f00\u9501\u7740\u7684\u7bb1\u5b50\u3002"}, new String[]{"\u4e60\u5f97\u5999\u624b\u7a7a\u7a7a\u3002"}, 1, 2, GameCore.shopTier, "");
        loadSettings();
        // loadState fills menu.purchaseCounts, so it must come after menu is created.
        loadState();
        GameMenu.initTables();
        while (!exiting) {
            // Each visit to the main menu starts with no destination. startNewGame or a loaded
            // save sets nextMap, and the maps run only if one did.
            stopRequest = 0;
            nextMap = -1;
            GameMenu.runMainMenu();
            while (!exiting && nextMap >= 0) {
                // nextMap is cleared before the map runs, so a map that ends without setPosition
                // returns to the main menu. A new destination set during the run starts the next
                // pass.
                mapId = nextMap;
                switchIndex = mapId;
                nextMap = -1;
                Stage next = Stage.load(mapId, 240, 320);
                // stage is set before the hero is placed and the map runs, so setPosition can stop
                // it meanwhile.
                stage = next;
                next.placeActor(next.currentActor, nextDir, nextX, nextY);
                next.run();
                stage = null;
            }
        }
    }

    /**
     * Reads the item data "/i0".."/i2", the enemy teams "/t" and sizes the tables indexed by
     * record position.
     */
    private static void loadData() {
        for (int c = 0; c < 3; c++) {
            DataInputStream in = open("/i" + c);
            UnitDataLoader.loadFromStream(in, c);
            close(in);
        }
        teamData = readAll("/t");
        // unitGroupIds is indexed by record position in any category, so it is as long as the
        // largest.
        int size = Math.max(UnitDataLoader.equipCount, Math.max(UnitDataLoader.itemCount, UnitDataLoader.skillCount));
        unitGroupIds = new byte[size];
    }

    /**
     * Fresh heroes from "/h": four hero records one after another, each stored by its tier.
     */
    private static void loadHeroes() {
        DataInputStream in = open("/h");
        for (int i = 0; i < 4; i++) {
            Hero hero = new Hero();
            hero.load(in);
            // The slot comes from the tier in the record, not from the read order.
            heroes[hero.tier] = hero;
        }
        close(in);
    }

    /**
     * Enemy templates indexed by type id, read from "/e": short count, then the records in type
     * id order. Only the requested types are kept.
     */
    public static Enemy[] createEnemies(short[] types) {
        // With no types, max stays -1 and an empty array comes back, though the count is still
        // read.
        int max = -1;
        for (int i = 0; i < types.length; i++) {
            if (types[i] > max) {
                max = types[i];
            }
        }
        Enemy[] enemies = new Enemy[max + 1];
        DataInputStream in = open("/e");
        try {
            int count = in.readShort();
            // Every record up to the highest wanted id is loaded, wanted or not, to move the
            // stream on to the next one. Ids past the file's count stay null.
            for (int id = 0; id <= max && id < count; id++) {
                Enemy enemy = new Enemy();
                enemy.load(in);
                for (int i = 0; i < types.length; i++) {
                    // A type listed twice shares one instance.
                    if (types[i] == id) {
                        enemies[id] = enemy;
                    }
                }
            }
        } catch (IOException e) {
            // On a read error, the types loaded so far are returned and the rest stay null.
            e.printStackTrace();
        }
        close(in);
        return enemies;
    }

    /**
     * Clears the story state, statistics and purchase flags for a new or loaded game.
     */
    private static void resetState() {
        // These are fresh arrays, not cleared ones: anything still holding the old arrays keeps
        // the old values.
        globals = new int[GLOBAL_COUNT];
        switchBits = new int[MAP_COUNT];
        warnFlags = new int[5];
        levelRewardClaimed = new int[mainTasks.length];
        taskRewardClaimed = new int[sideTasks.length];
        for (int i = 0; i < itemAtlas.length; i++) {
            itemAtlas[i][1] = 0;
        }
        for (int i = 0; i < monsterAtlas.length; i++) {
            monsterAtlas[i][1] = 0;
        }
        // Sized from the item data, so loadData must have run first.
        itemTotals = new int[UnitDataLoader.itemCount];
        equipTotals = new int[UnitDataLoader.equipCount];
        itemUseCount = new int[UnitDataLoader.itemCount];
        battles = 0;
        wins = 0;
        fleeCount = 0;
        escapeCount = 0;
        lastTurn = 0;
        chestCount = 0;
        rareCount = 0;
        plotHint = "";
        plotHintFrame = 0;
        // Purchases that raise the cap are applied again afterwards by applyPurchases.
        maxLevel = START_LEVEL_CAP;
    }

    /**
     * Applies the lasting purchases: items 1, 3 and 7 through GameCore.loadConfig, then 9 and 10.
     */
    private static void applyPurchases() {
        GameCore.loadConfig();
        // purchaseCounts is indexed by item id; any count above zero keeps the purchase for good.
        if (menu.purchaseCounts[9] > 0) {
            maxLevel = expTable.length - 1;
        }
        if (menu.purchaseCounts[10] > 0) {
            hasKey = true;
        }
    }

    public static void startNewGame() {
        resetState();
        loadHeroes();
        party = new PlayerParty();
        // load(null) takes the start arrays by reference. The copies below keep later gains from
        // changing them for the next new game.
        party.load(null);
        party.itemIds = MathUtil.copyShorts(party.itemIds);
        party.itemCounts = MathUtil.copyShorts(party.itemCounts);
        party.equipIds = MathUtil.copyShorts(party.equipIds);
        party.equipCounts = MathUtil.copyShorts(party.equipCounts);
        // The party reorders its own array when members join; heroes stays indexed by tier.
        party.members = new Hero[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            party.members[i] = heroes[i];
            // Each hero starts at full strength with its turn state cleared.
            heroes[i].recalcStats();
            heroes[i].resetTurn();
        }
        // Runs after resetState, so lasting purchases also hold in a new game.
        applyPurchases();
        // The main loop enters this map once runMainMenu returns.
        nextMap = START_MAP;
        nextX = START_X;
        nextY = START_Y;
        nextDir = START_DIR;
    }

    /**
     * Sends the hero to map at (x, y) with facing sequence dir, ending the running map;
     * (-1, -1, -1, -1) returns to the main menu.
     */
    public static void setPosition(int map, int x, int y, int dir) {
        nextMap = map;
        nextX = x;
        nextY = y;
        nextDir = dir;
        // A negative map also flags the stop for the main menu.
        if (map < 0) {
            stopRequest = 1;
        }
        if (stage != null) {
            // Clearing running ends Stage.run. The main loop then loads nextMap or, with -1, goes
            // back to the main menu.
            stage.running = false;
        }
        stage = null;
    }

    public static void exitGame() {
        // exiting is set first, so both loops of mainLoop end rather than entering another map.
        exiting = true;
        setPosition(-1, -1, -1, -1);
        GameMIDlet.instance.notifyDestroyed();
    }

    /**
     * Adds n to the chapter.
     */
    public static void advanceChapter(int n) {
        globals[0] += n;
    }

    public static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Ends a menu frame: frames take at least 70 ms.
     */
    public static void waitFrame() {
        // With lastFrame 1000 and now 1030, it sleeps 40 ms; a frame longer than 70 ms does not
        // wait at all. lastFrame is taken after the sleep, so it marks the start of the next
        // frame.
        long wait = lastFrame + 70 - System.currentTimeMillis();
        if (wait > 0) {
            delay(wait);
        }
        lastFrame = System.currentTimeMillis();
    }

    // ---- Purchases -----------------------------------------------------------

    /**
     * Shown when the billing service answers unpaid.
     */
    private static final String UNPAID_TEXT = "\u8d2d\u4e70\u672a\u6210\u529f\uff0c\u672a\u83b7\u5f97\u4efb\u4f55\u7269\u54c1";

    /**
     * Shows what item id gives and asks the billing service. Only a paid answer applies the
     * item; it returns true then. An unpaid answer grants nothing and says so.
     */
    public static boolean requestPurchase(int id) {
        // Nothing is bought when the description is declined.
        if (!GameMenu.confirm(menu.descriptions[id][0])) {
            return false;
        }
        if (!menu.purchase(id)) {
            GameMenu.showMessage(UNPAID_TEXT);
            return false;
        }
        Hero[] members = party.getAllMembers();
        switch (id) {
            case 1:
                // expRate is one more than the count recorded for item 1.
                expRate = menu.purchaseCounts[1] + 1;
                hasKey = true;
                party.addGold(3000);
                break;
            case 2:
                party.addDestiny(50);
                party.addGold(3000);
                break;
            case 3:
                flyUnlocked = true;
                party.addGold(1000);
                break;
            case 4:
                for (int i = 0; i < members.length; i++) {
                    // Adds the experience for the next three levels, counting no requirement past
                    // level 98's, less the member's expReward. At level 5 with 0 that is 270 + 380
                    // + 510 = 1160. Nothing is given when the total is not positive.
                    int exp = -members[i].expReward;
                    for (int l = members[i].level; l < members[i].level + 3 && l < expTable.length - 1; l++) {
                        exp += expTable[l];
                    }
                    if (exp > 0) {
                        members[i].levelUp(exp, false);
                    }
                }
                party.addGold(3000);
                break;
            case 5:
                party.addGold(2000);
                break;
            case 6:
                for (int i = 0; i < members.length; i++) {
                    // Fallen members are revived too.
                    members[i].alive = true;
                    members[i].hp = members[i].maxHp;
                    members[i].mp = members[i].maxMp;
                }
                party.addGold(1000);
                break;
            case 7:
                storyUnlocked = 1;
                break;
            case 8:
                party.addGold(5000);
                break;
            case 9:
                maxLevel = expTable.length - 1;
                break;
            case 10:
                hasKey = true;
                break;
        }
        // saveState keeps only the purchase counts and rewards. The gold, levels and other gains
        // given here stay unsaved until the game itself is saved.
        GameMenu.showMessage(menu.successTexts[id][0]);
        saveState();
        return true;
    }

    // ---- Saves ---------------------------------------------------------------

    /**
     * One record store: record 1 the settings, record 2 the purchase state, then one record per
     * save slot (empty = no game).
     */
    private static final int SETTINGS_RECORD = 1;
    /**
     * Record ids start at 1 in a record store, so slots 0 to 2 are records 3 to 5.
     */
    private static final int STATE_RECORD = 2;
    private static final int FIRST_SLOT_RECORD = 3;
    private static final int SLOTS = 3;

    /**
     * Lets the player pick a slot and loads its game; true on success.
     */
    public static boolean hasSave() {
        int slot = pickSlot(true);
        // A failed load leaves selectedSlot unchanged.
        if (slot < 0 || !loadGame(readRecord(FIRST_SLOT_RECORD + slot))) {
            return false;
        }
        selectedSlot = slot;
        return true;
    }

    /**
     * After a load during play: leaves the running map for the loaded one.
     */
    public static void onRecordLoaded() {
        // nextMap and the position were set by loadGame. Passing them through setPosition stops
        // the running map, so the main loop enters the loaded one.
        setPosition(nextMap, nextX, nextY, nextDir);
    }

    /**
     * 1 saves the game into a slot the player picks, 2 saves the settings.
     */
    public static void saveRecord(int kind) {
        if (kind == 2) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                // The count is stored first, so loadSettings can read a record holding fewer or
                // more values than settingValues has now.
                out.writeByte(GameMenu.settingValues.length);
                for (int i = 0; i < GameMenu.settingValues.length; i++) {
                    out.writeInt(GameMenu.settingValues[i]);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            writeRecord(SETTINGS_RECORD, bytes.toByteArray());
            return;
        }
        int slot = pickSlot(false);
        if (slot >= 0) {
            // The chosen slot becomes the current one before saving, so later autoSaves go there
            // too.
            selectedSlot = slot;
            autoSave();
        }
    }

    /**
     * Saves the game into the current slot without asking.
     */
    public static void autoSave() {
        writeRecord(FIRST_SLOT_RECORD + selectedSlot, saveGame());
    }

    /**
     * Keeps the purchase and reward state, which outlives every game.
     */
    public static void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // No lengths are written. loadState reads back exactly as many ints as purchaseCounts
            // and rewardStates hold now, so resizing either changes how an old record is read.
            for (int i = 0; i < menu.purchaseCounts.length; i++) {
                out.writeInt(menu.purchaseCounts[i]);
            }
            for (int i = 0; i < rewardStates.length; i++) {
                out.writeInt(rewardStates[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(STATE_RECORD, bytes.toByteArray());
    }

    private static void loadState() {
        byte[] data = readRecord(STATE_RECORD);
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int i = 0; i < menu.purchaseCounts.length; i++) {
                menu.purchaseCounts[i] = in.readInt();
            }
            for (int i = 0; i < rewardStates.length; i++) {
                rewardStates[i] = in.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void loadSettings() {
        byte[] data = readRecord(SETTINGS_RECORD);
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // Only as many values as both the record and settingValues hold are read.
            int count = in.readByte();
            for (int i = 0; i < count && i < GameMenu.settingValues.length; i++) {
                GameMenu.settingValues[i] = in.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        GameMenu.setSettingValue(0, GameMenu.settingValues[0]);
    }

    /**
     * Game record: UTF map name and UTF lead level (for the slot list), int map id, x, y,
     * facing, PlayerParty.save (party, heroes, atlases, globals, claimed rewards), the chest bits
     * of every map, the level warnings, flying, the plot hint and the statistics.
     */
    private static byte[] saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Outside a running map, the position comes from the pending destination instead of
            // the hero.
            Sprite hero = stage != null ? stage.currentActor : null;
            // The two UTF fields come first so pickSlot can show a slot without reading the rest.
            // Every field here must stay in the order loadGame reads them.
            out.writeUTF(stage != null ? stage.name : "");
            out.writeUTF("" + party.members[0].level);
            out.writeInt(mapId);
            out.writeInt(hero != null ? hero.posX : nextX);
            out.writeInt(hero != null ? hero.posY : nextY);
            // Only frameIndex % 4 is kept as the facing; it comes back as the dir passed to
            // setPosition.
            out.writeInt(hero != null ? hero.frameIndex % 4 : nextDir);
            party.save(out);
            for (int i = 0; i < switchBits.length; i++) {
                out.writeInt(switchBits[i]);
            }
            for (int i = 0; i < warnFlags.length; i++) {
                out.writeInt(warnFlags[i]);
            }
            out.writeBoolean(flyUnlocked);
            out.writeUTF(plotHint);
            out.writeInt(plotHintFrame);
            out.writeInt(battles);
            out.writeInt(wins);
            out.writeInt(fleeCount);
            out.writeInt(escapeCount);
            out.writeInt(lastTurn);
            out.writeInt(chestCount);
            out.writeInt(rareCount);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    private static boolean loadGame(byte[] data) {
        if (data == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The slot-list header is skipped.
            in.readUTF();
            in.readUTF();
            int map = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            int dir = in.readInt();
            // The state is reset only after the header reads, then rebuilt from fresh heroes and
            // the stream.
            resetState();
            loadHeroes();
            party = new PlayerParty();
            party.load(null);
            party.loadDetails(in);
            for (int i = 0; i < switchBits.length; i++) {
                switchBits[i] = in.readInt();
            }
            for (int i = 0; i < warnFlags.length; i++) {
                warnFlags[i] = in.readInt();
            }
            boolean fly = in.readBoolean();
            plotHint = in.readUTF();
            plotHintFrame = in.readInt();
            battles = in.readInt();
            wins = in.readInt();
            fleeCount = in.readInt();
            escapeCount = in.readInt();
            lastTurn = in.readInt();
            chestCount = in.readInt();
            rareCount = in.readInt();
            // Purchases are applied after the saved values, so a loaded game keeps every lasting
            // purchase.
            applyPurchases();
            // The saved flag only turns flying on. A false one does not undo flying bought through
            // item 3.
            if (fly) {
                flyUnlocked = true;
            }
            // Nothing is entered here; the main loop or onRecordLoaded moves to this destination.
            nextMap = map;
            nextX = x;
            nextY = y;
            nextDir = dir;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The slot list: map name and lead level of each saved game. Returns the slot or -1.
     */
    private static int pickSlot(boolean isLoad) {
        boolean[] empty = new boolean[SLOTS];
        String[] levels = new String[SLOTS];
        String[] labels = new String[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            byte[] data = readRecord(FIRST_SLOT_RECORD + i);
            // A missing or zero-length record counts as empty and keeps the default label.
            empty[i] = data == null;
            levels[i] = "";
            labels[i] = "\u7a7a\u8bb0\u5f55";
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    labels[i] = in.readUTF();
                    levels[i] = in.readUTF();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return GameMenu.selectSaveSlot(isLoad, selectedSlot, null, empty, levels, labels);
    }

    /**
     * Opens the store named by GameCore.getSaveName, adding the empty records it lacks.
     */
    private static RecordStore openStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameCore.getSaveName(), true);
        // Makes sure records 1 to 5 exist, so getRecord and setRecord on these ids have a record
        // to work on in a new store. Ids are handed out in order from 1.
        while (store.getNextRecordID() < FIRST_SLOT_RECORD + SLOTS) {
            store.addRecord(null, 0, 0);
        }
        return store;
    }

    /**
     * The record's data, or null when it is empty or cannot be read.
     */
    private static byte[] readRecord(int id) {
        try {
            // The store is opened and closed around every single read or write.
            RecordStore store = openStore();
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            // An empty record reads as null, the same as a missing one.
            return data != null && data.length > 0 ? data : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = openStore();
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Resources -----------------------------------------------------------

    private static DataInputStream open(String name) {
        // name.getClass() is String's class. The resource names here start with "/", so they are
        // looked up from the root of the application's resources.
        return new DataInputStream(name.getClass().getResourceAsStream(name));
    }

    /**
     * The whole resource name as bytes.
     */
    static byte[] readAll(String name) {
        DataInputStream in = open(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        try {
            int n;
            // Reads in 512-byte chunks until the stream reports no more data.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        close(in);
        return bytes.toByteArray();
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
