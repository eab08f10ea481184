/*
 * Plays a new game through the map's side menu in one shared session whose tests run in name
 * order. Each test returns to the map before the next begins, and later tests lean on earlier
 * ones: b claims the chapter reward that i expects to stay claimed, and the realm bought in e is
 * where h starts. Helpers open a tab by stepping right from the first tab and pick list entries by
 * index. The tests then read heroes and party counts straight from GameData to check what the
 * screens did.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The side menu (left soft key on the map): equipment, items, skills, cultivation and quests,
 * played from a new game. Its tabs are, left to right, 装备 物品 技能 修炼 任务 系统.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SideMenuTest {
    /**
     * Tab indices, used as the number of RIGHT presses from the first tab; the sixth tab, system,
     * has no constant here.
     */
    static final int EQUIPMENT = 0, ITEMS = 1, SKILLS = 2, CULTIVATION = 3, QUESTS = 4;

    /**
     * Opens the menu with the left soft key, waits for its loop, then steps right tab times and
     * confirms, assuming the cursor starts on the first tab.
     */
    static void openSideMenu(int tab) throws InterruptedException {
        Player.press(Player.LEFT_SOFT);
        Player.waitForScreen("runMenuLoop");
        for (int i = 0; i < tab; i++) {
            Player.action(Canvas.RIGHT);
        }
        Player.confirm();
    }

    /** Picks the option at index in a list box (selectFromItems) that the game opens. */
    static void choose(String screen, int index) throws InterruptedException {
        // Waits for the list box first so the DOWN presses land in it, then moves index rows and
        // confirms.
        Player.waitForScreen(screen);
        Player.moves(Canvas.DOWN, index);
        Player.confirm();
    }

    /** The id of the equipment the hero wears in the slot, or -1. */
    static int worn(Hero hero, int slot) {
        // An empty slot gives null, which maps to -1 so assertions can compare ids directly.
        Item piece = hero.getEquipAt(slot);
        return piece == null ? -1 : piece.itemId;
    }

    /**
     * The tier indexes GameData.heroes directly; index 0 is the lead hero whose stats most tests
     * compare.
     */
    static Hero hero(int tier) {
        return GameData.heroes[tier];
    }

    @Test
    public void a_equipmentEquipsReplacesAndRemovesAPieceAndRefusesOneTooHighInLevel() throws Exception {
        // Starts on the main menu, confirms its first entry and clicks through the opening dialogs
        // until the map is reached.
        Player.start();
        Player.confirm();
        Player.waitForScreen("showDialog");
        Player.confirmWhile("showDialog");
        Hero lead = hero(0);
        // Baseline stats, so each step checks the change from the bare hero rather than absolute
        // values.
        int hp = lead.maxHp;
        int def = lead.def;

        openSideMenu(EQUIPMENT);
        Player.waitForScreen("runEquipScreen");
        Player.confirm();                               // the helmet slot
        Player.confirm();                               // the pieces that fit: 铁盔, 布帽
        Player.confirm();
        choose("selectFromItems", 0);                   // 装备
        Player.waitForScreen("showCharacterStats");
        Player.confirm();
        // Helmet id 0 adds 30 max hp and 5 defence, so both rise from the baseline by exactly
        // those amounts.
        assertEquals(0, worn(lead, 0));
        assertEquals(hp + 30, lead.maxHp);
        assertEquals(def + 5, lead.def);

        Player.confirm();
        Player.confirm();                               // 布帽 in place of 铁盔
        choose("selectFromItems", 0);                   // 替换
        Player.waitForScreen("showCharacterStats");
        Player.confirm();
        // Replacing puts id 7 in the slot and returns id 0 to the party, whose count of it is back
        // to 1. Max hp is then baseline plus 10, the replacement's bonus alone, so the old bonus
        // was taken off.
        assertEquals(7, worn(lead, 0));
        assertEquals(hp + 10, lead.maxHp);
        assertEquals(1, GameData.party.getCount(0, 0));

        Player.confirm();
        Player.confirm();
        choose("selectFromItems", 1);                   // 卸下
        Player.waitForScreen("showCharacterStats");
        Player.confirm();
        // Removing the piece leaves the slot empty and both stats back at their baseline.
        assertEquals(-1, worn(lead, 0));
        assertEquals(hp, lead.maxHp);
        assertEquals(def, lead.def);

        Player.back();
        Player.action(Canvas.RIGHT);                    // 黄芸, level 1
        Player.confirm();
        // Four steps down is slot 4, which the assertion on hero(1) below reads.
        Player.moves(Canvas.DOWN, 4);                          // the jewellery slot: 玉镯 needs level 2
        Player.confirm();
        Player.confirm();
        choose("selectFromItems", 0);
        Player.dismissMessage();
        // The refusal is recorded in the second hero's failReason, and nothing is worn in slot 4.
        assertEquals("\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f", hero(1).failReason);
        assertEquals(-1, worn(hero(1), 4));
        // Three backs leave the equipment screens; the fourth, after the menu loop shows again,
        // returns to the map.
        Player.back();
        Player.back();
        Player.back();
        Player.waitForScreen("runMenuLoop");
        Player.back();
    }

    @Test
    public void b_questsClaimAReachedTasksRewardAndRefuseAnUnreachedOne() throws Exception {
        // Continues from test a on the map; the party is read live, so counts reflect what the
        // screens grant.
        PlayerParty party = GameData.party;
        openSideMenu(QUESTS);
        Player.waitForScreen("runBookScreen");
        Player.confirm();                               // the main tasks; the intro reached chapter 8
        Player.moves(Canvas.DOWN, 2);                          // 修成元婴: 剑法秘籍 and 布靴
        Player.confirm();
        Player.waitForScreen("claimReward");
        Player.confirm();
        Player.dismissMessage();                                      // 获得 剑法秘籍, then 布靴
        // The claimed flag at index 2 marks the third main task, and its two rewards arrive as
        // kind 1 id 2 and kind 0 id 3.
        assertEquals(1, GameData.levelRewardClaimed[2]);
        assertEquals(1, party.getCount(1, 2));
        assertEquals(1, party.getCount(0, 3));

        Player.back();
        Player.action(Canvas.DOWN);                     // the side tasks: none is started
        Player.confirm();
        Player.confirm();
        Player.dismissMessage();
        // With the first side task unstarted, confirming it only shows a message. Its flag stays
        // 0, and the party keeps 5 of kind 1 id 0 and one of kind 0 id 4.
        assertEquals(0, GameData.taskRewardClaimed[0]);
        assertEquals(5, party.getCount(1, 0));          // its reward, 金创药 and 玉镯, is not given
        assertEquals(1, party.getCount(0, 4));
        closeQuests();

        // 收集材料 counts the material chests of map 1 opened: one of two shows its hint, both
        // bring its reward, 玄铁 and 护身符.
        ScriptScreensTest.walkTo(64, 120);
        ScriptScreensTest.walkTo(24, 120);
        Player.confirm();
        Player.dismissMessage();
        MapJobsTest.settle();                           // a map frame counts the opened chest
        openSideTasks();
        Player.action(Canvas.DOWN);
        // Compares the hint the menu would show for side task 1 with its stored hint text, the
        // partly done state after the first chest.
        assertEquals(GameData.taskHints[1], GameMenu.getStatusHint(1, GameData.sideTasks, 0, 1));
        closeQuests();
        ScriptScreensTest.walkTo(24, 40);
        ScriptScreensTest.walkTo(216, 40);
        Player.confirm();
        Player.dismissMessage();
        MapJobsTest.settle();
        openSideTasks();
        Player.action(Canvas.DOWN);
        Player.confirm();
        Player.waitForScreen("claimReward");
        Player.confirm();
        Player.dismissMessage();
        // With both chests counted the claim screen opens, the flag for task 1 is set and kind 0
        // id 5 arrives.
        assertEquals(1, GameData.taskRewardClaimed[1]);
        assertEquals(1, party.getCount(0, 5));
        closeQuests();
    }

    /**
     * Opens the quest tab's second list, the side tasks, leaving the cursor on the first side
     * task.
     */
    static void openSideTasks() throws InterruptedException {
        openSideMenu(QUESTS);
        Player.waitForScreen("runBookScreen");
        Player.action(Canvas.DOWN);
        Player.confirm();
    }

    /**
     * Two backs leave the task list and the book, the wait makes sure the side menu shows again,
     * and the last back returns to the map.
     */
    static void closeQuests() throws InterruptedException {
        Player.back();
        Player.back();
        Player.waitForScreen("runMenuLoop");
        Player.back();
    }

    /** Opens the item under the cursor's index in the focused grid of the item screen. */
    static void openItem(int index) throws InterruptedException {
        // The first confirm enters the focused grid, the RIGHT presses move index cells, and the
        // second confirm opens that item's option list.
        Player.confirm();
        Player.moves(Canvas.RIGHT, index);
        Player.confirm();
    }

    /**
     * Returns the position of the first item with that id, or -1 when none has it; an empty array
     * gives -1.
     */
    static int indexOf(Item[] items, int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].itemId == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void c_itemsAreUsedLearnedWornSoldAndDroppedButAQuestItemIsNotSold() throws Exception {
        PlayerParty party = GameData.party;
        Hero lead = hero(0);
        openSideMenu(ITEMS);
        Player.waitForScreen("runItemScreen");

        // The grid is taken to list the same pieces in the same order as getItemsByType over kinds
        // 0 to 4, so indexOf gives the cell to step to.
        Item[] pieces = party.getItemsByType(new int[]{0, 1, 2, 3, 4});
        int minAtk = lead.minAtk;
        openItem(indexOf(pieces, 2));                   // 铁剑
        choose("selectFromItems", 0);                   // 装备
        choose("chooseTarget", 0);                      // 方轻云
        Player.waitForScreen("showCharacterStats");
        Player.confirm();
        Player.dismissMessage();
        // Id 2 goes to slot 2 and raises minimum attack by 5.
        assertEquals(2, worn(lead, 2));
        assertEquals(minAtk + 5, lead.minAtk);
        Player.back();
        // The list is fetched again, as equipping can change which pieces the party holds.
        openItem(indexOf(party.getItemsByType(new int[]{0, 1, 2, 3, 4}), 4));   // 玉镯: 黄芸's faction
        choose("selectFromItems", 0);
        choose("chooseTarget", 0);
        Player.dismissMessage();
        // The faction refusal is stored in the lead's failReason, and slot 4 stays empty.
        assertEquals("\u4e0d\u80fd\u4f7f\u7528", lead.failReason);
        assertEquals(-1, worn(lead, 4));
        Player.back();

        Player.action(Canvas.DOWN);                     // 药品: 金创药 heals 100
        // Setting hp 150 below max lets a 100-point heal land at max minus 50 without being capped
        // by max hp.
        lead.hp = lead.maxHp - 150;
        openItem(0);
        choose("selectFromItems", 0);                   // 使用
        choose("chooseTarget", 0);
        Player.waitForScreen("showGrowthBars");
        Player.confirmWhile("showGrowthBars");
        assertEquals(lead.maxHp - 50, lead.hp);
        // Using one of five leaves 4; the sale below leaves 3.
        assertEquals(4, party.getCount(1, 0));
        int gold = party.getGold();
        Player.confirm();
        choose("selectFromItems", 1);                   // 出售 one, at its price 5
        Player.waitForScreen("buyOrSellItem");
        Player.confirm();
        Player.dismissMessage();
        assertEquals(gold + 5, party.getGold());
        assertEquals(3, party.getCount(1, 0));
        Player.back();

        Player.action(Canvas.DOWN);                     // 秘籍: 剑法秘籍 teaches 剑气斩二重
        openItem(0);
        choose("selectFromItems", 0);
        choose("chooseTarget", 0);
        Player.dismissMessage();
        // It upgrades his 剑气斩 in place: he keeps an attack skill.
        Item skill = lead.getSkillItems()[0];
        // The first skill item now has id 4 and kind 0, and the book's count drops to 0.
        assertEquals(4, skill.itemId);
        assertEquals(0, skill.kind);
        assertEquals(0, party.getCount(1, 2));
        Player.back();

        Player.action(Canvas.DOWN);                     // 物品: 信物 is not for sale
        openItem(0);
        choose("selectFromItems", 1);
        Player.dismissMessage();
        // Trying to sell this item changes neither its count nor the gold, which is still the
        // total after the earlier sale.
        assertEquals(1, party.getCount(1, 3));
        assertEquals(gold + 5, party.getGold());
        Player.back();

        Player.action(Canvas.DOWN);                     // 材料: one 玄铁 is dropped
        int iron = party.getCount(1, 4);
        openItem(0);
        // Option 2 drops the item after a confirmation dialog, removing one unit.
        choose("selectFromItems", 2);
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        assertEquals(iron - 1, party.getCount(1, 4));
        Player.back();
        Player.back();
        Player.waitForScreen("runMenuLoop");
        Player.back();
    }

    @Test
    public void d_skillsShowEachFightersSkills() throws Exception {
        openSideMenu(SKILLS);
        Player.waitForScreen("runSkillScreen");
        // For each of three fighters: opens his skills, moves once, backs out and steps to the
        // next; only the screen surviving is checked.
        for (int i = 0; i < 3; i++) {                   // 方轻云, 黄芸, 石磊
            Player.confirm();
            Player.action(Canvas.DOWN);
            Player.back();
            Player.action(Canvas.DOWN);
        }
        assertTrue(Player.onScreen("runSkillScreen"));
        Player.back();
        Player.waitForScreen("runMenuLoop");
        Player.back();
    }

    /** Waits until the party stands on the map. */
    static void waitForMap(int id) throws InterruptedException {
        // Polls every 20 ms until the map id matches and the stage loop runs, failing the test
        // once Player.TIMEOUT has passed.
        long end = System.currentTimeMillis() + Player.TIMEOUT;
        while (GameData.mapId != id || !Player.onScreen("Stage.run")) {
            assertTrue("map " + id + " did not open", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** On the training map: walks up to the realm master and talks to him. */
    static void openRealms() throws InterruptedException {
        // Holds UP to walk to the master from where the party arrives, then talks and waits for
        // the training loop.
        Player.hold(Player.key(Canvas.UP), 20);
        Player.confirm();
        Player.waitForScreen("runTrainingLoop");
    }

    @Test
    public void e_cultivationOpensWithTheStoryBuysARealmAndLeavesToWhereThePartyWas() throws Exception {
        Sprite actor = GameData.stage.currentActor;
        int x = actor.posX;
        int y = actor.posY;
        // globals[0] gates cultivation: 7 refuses with a message and leaves the party on map 1,
        // while 8 opens training map 44.
        GameData.globals[0] = 7;
        openSideMenu(CULTIVATION);
        Player.dismissMessage();                                      // 此功能尚未开启
        assertEquals(1, GameData.mapId);
        Player.back();
        GameData.globals[0] = 8;
        openSideMenu(CULTIVATION);
        waitForMap(44);
        // The party arrives at the fixed point 167, 232 on map 44; the earlier position on map 1
        // was kept for the return check.
        assertEquals(167, GameData.stage.currentActor.posX);
        assertEquals(232, GameData.stage.currentActor.posY);

        Hero lead = hero(0);
        int minAtk = lead.minAtk;
        int maxAtk = lead.maxAtk;
        openRealms();
        // Grants exactly the first realm's cost, so buying it leaves destiny at 0.
        GameData.party.addDestiny(GameData.realmCosts[0]);
        Player.confirm();                               // 元婴初期: attack +5
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        Player.dismissMessage();
        assertEquals(1, GameData.party.getRealm());
        assertEquals(0, GameData.party.getDestiny());
        assertEquals(minAtk + 5, lead.minAtk);
        assertEquals(maxAtk + 5, lead.maxAtk);
        Player.back();

        openSideMenu(CULTIVATION);                      // 结束元婴修炼
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        // Leaving training returns to map 1 at the position recorded before entering.
        waitForMap(1);
        assertEquals(x, GameData.stage.currentActor.posX);
        assertEquals(y, GameData.stage.currentActor.posY);
    }

    /**
     * The equipment screen previews a piece with statDelta, the item screen with diffStats (both
     * in the panel's order: dodge before crit, in 1/100 %); equipping must change the stats
     * (getStats order: crit before dodge) by exactly that.
     */
    static void assertThePreviewIsTheChange(Hero hero, int id) {
        // The piece is built fresh, and piece.kind picks the slot it is compared against and
        // equipped into.
        Item piece = UnitDataLoader.createItem(0, id);
        int[] preview = hero.statDelta(piece, hero.getEquipAt(piece.kind));
        assertArrayEquals(preview, hero.diffStats(piece));
        // equipToSlot returns the change in getStats order, so entries 5 and 6 are swapped below
        // to match the preview's dodge-before-crit order.
        int[] change = hero.equipToSlot(piece.kind, piece);
        assertArrayEquals(preview, new int[]{change[0], change[1], change[2], change[3], change[4], change[6], change[5]});
    }

    @Test
    public void f_aPreviewedStatChangeIsTheChangeThatEquippingMakes() {
        Hero hero = hero(2);
        // Adds loot to the party before the pieces are equipped directly, without any screen.
        GameData.party.addLoot(2, 1);
        GameData.party.addLoot(3, 1);
        GameData.party.addLoot(0, 1);
        GameData.party.addLoot(7, 1);
        assertThePreviewIsTheChange(hero, 2);           // 铁剑: attack 5-10, crit 2 %
        assertThePreviewIsTheChange(hero, 3);           // 布靴: dodge 3 %
        assertThePreviewIsTheChange(hero, 0);           // 铁盔: hp 30, defence 5
        // Equipping 7 after 0 in the same slot covers statDelta being given the piece already worn
        // there.
        assertThePreviewIsTheChange(hero, 7);           // 布帽 in its place: hp 10, defence 2
    }

    @Test
    public void g_aSaleIsPaidAtThePriceForNoMoreThanTheCountHeld() throws Exception {
        PlayerParty party = GameData.party;
        // Gold and the medicine count are read first, so the sale can be checked to pay 40 once
        // and touch no other stack.
        int gold = party.getGold();
        int medicines = party.getCount(1, 0);
        openSideMenu(ITEMS);
        Player.waitForScreen("runItemScreen");
        openItem(indexOf(party.getItemsByType(new int[]{0, 1, 2, 3, 4}), 4));   // 玉镯, price 40
        choose("selectFromItems", 1);
        Player.waitForScreen("buyOrSellItem");
        // Asking for three while one is held still sells one: gold rises by 40, not 120, and the
        // stack empties.
        Player.moves(Canvas.DOWN, 2);                          // three asked for, one held
        Player.confirm();
        Player.dismissMessage();
        assertEquals(gold + 40, party.getGold());
        assertEquals(0, party.getCount(0, 4));
        assertEquals(medicines, party.getCount(1, 0));
        Player.back();
        Player.back();
        Player.waitForScreen("runMenuLoop");
        Player.back();
    }

    @Test
    public void h_aRealmIsRefusedWithTooLittleDestinyOrOutOfTurn() throws Exception {
        // Starts from realm 1, bought in test e with destiny 0, and enters training the same way.
        openSideMenu(CULTIVATION);
        waitForMap(44);
        openRealms();
        Hero lead = hero(0);
        int minAtk = lead.minAtk;
        Player.confirm();                               // 元婴中期 costs 20; the party has none
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        Player.dismissMessage();
        Player.action(Canvas.DOWN);                     // 元婴后期 before 元婴中期
        Player.confirm();
        Player.dismissMessage();
        // Both refusals leave realm, destiny and attack as they were.
        assertEquals(1, GameData.party.getRealm());
        assertEquals(0, GameData.party.getDestiny());
        assertEquals(minAtk, lead.minAtk);
        Player.back();
        openSideMenu(CULTIVATION);
        // Leaving asks for confirmation first, then returns to map 1.
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        waitForMap(1);
    }

    @Test
    public void i_aTaskRewardIsClaimedOnlyOnce() throws Exception {
        PlayerParty party = GameData.party;
        int books = party.getCount(1, 2);
        int boots = party.getCount(0, 3);
        openSideMenu(QUESTS);
        Player.waitForScreen("runBookScreen");
        Player.confirm();
        Player.moves(Canvas.DOWN, 2);                          // 修成元婴, claimed in b_
        Player.confirm();
        Player.dismissMessage();
        // A claimed reward opens no claim screen, and the counts recorded before the visit are
        // unchanged.
        assertFalse(Player.onScreen("claimReward"));
        assertEquals(books, party.getCount(1, 2));
        assertEquals(boots, party.getCount(0, 3));
        closeQuests();
    }
}
