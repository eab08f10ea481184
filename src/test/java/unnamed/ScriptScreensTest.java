package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The screens that map scripts open, from New game: the intro's purse, the chest's material on
 * map 1, then the NPCs on map 2 (tools/make_maps.py): shop (op 56), forge (op 84), atlas
 * (op 91), picture page (op 42), title (op 101) and credits (op 57).
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptScreensTest {
    static final int HEAL = 0;          // item 金创药: costs 20, sells for 5
    static final int IRON = 4;          // item 玄铁, the forge's material
    static final int SWORD = 2;         // equipment 铁剑
    static final int FINE_SWORD = 6;    // equipment 精钢剑, the recipe's result

    /**
     * Walks along one axis to x, then along the other to y, 8 pixels a frame: a hold that may run
     * a frame long, then taps. The hero takes the step of a frame's key in the next frame, so
     * each hold is followed by a frame with no key before the position is read.
     */
    static void walkTo(int x, int y) throws InterruptedException {
        // The 16-try cap ends the walk if something keeps the hero from the target.
        for (int tries = 0; tries < 16 && (Player.hero().posX != x || Player.hero().posY != y); tries++) {
            int dx = x - Player.hero().posX;
            int dy = y - Player.hero().posY;
            // Moves along x first, then y. For example, dx 144 gives 18 steps and a hold of 17
            // frames, because a hold may run one frame long; later tries tap the rest.
            int steps = Math.abs(dx != 0 ? dx : dy) / 8;
            int key = Player.key(dx > 0 ? Canvas.RIGHT : dx < 0 ? Canvas.LEFT : dy > 0 ? Canvas.DOWN : Canvas.UP);
            // The minimum of 1 still moves the hero when under 16 px remain.
            Player.hold(key, Math.max(1, steps - 1));
            MapJobsTest.settle();
        }
        assertEquals("x", x, Player.hero().posX);
        assertEquals("y", y, Player.hero().posY);
    }

    /** Walks to the NPC's side and presses fire; waits until its screen runs. */
    static void talk(int x, int y, String screen) throws InterruptedException {
        walkTo(x, y);
        Player.confirm();
        Player.waitForScreen(screen);
    }

    static int items(int id) {
        return GameData.party.getCount(1, id);
    }

    static int equipment(int id) {
        return GameData.party.getCount(0, id);
    }

    /** Opens the forge, puts in the first piece listed and the first material, and presses forge. */
    static void forge() throws InterruptedException {
        talk(136, 88, "runCraftScreen");
        Player.confirm();
        Player.waitForScreen("selectItemFromList");
        Player.confirm();
        // Picks the first piece, then moves down to the material slot.
        Player.action(Canvas.DOWN);
        Player.confirm();
        Player.waitForScreen("selectItemFromList");
        Player.confirm();
        // The first confirm takes the first material; the second presses forge.
        Player.confirm();
        Player.waitForScreen("showTimedMessage");
    }

    /** Closes the screen with back held for two frames, as a finger does: the map stays open. */
    static void leave(String screen) throws InterruptedException {
        Player.confirmWhile("showTimedMessage");
        Player.hold(Player.RIGHT_SOFT, 2);
        assertFalse(Player.onScreen(screen));
        assertFalse(Player.onScreen("runShopMenu"));
        assertTrue(Player.onScreen("Stage.run"));
    }

    @Test
    public void a_theShopSellsAQuantityForItsTotal() throws Exception {
        Player.start();
        Player.confirm();
        Player.waitForScreen("showDialog");
        // Confirms through the intro's dialogues and messages until neither is showing.
        while (Player.onScreen("showDialog") || Player.onScreen("showTimedMessage")) {
            Player.confirm();
        }
        assertEquals(100, GameData.party.getGold());
        // map 1: the chest's iron, then east to map 2
        walkTo(64, 120);
        walkTo(24, 120);
        Player.confirm();
        Player.dismissMessage();
        assertEquals(2, items(IRON));
        walkTo(24, 152);
        walkTo(208, 152);
        // Keeps stepping right into the warp; stage is null while the map changes.
        while (GameData.stage != null && GameData.mapId == 1) {
            Player.action(Canvas.RIGHT);
        }
        // Waits until map 2 has been built before anyone talks to its NPCs.
        while (GameData.mapId != 2 || GameData.stage == null || !GameData.stage.loaded) {
            Thread.sleep(20);
        }

        talk(88, 88, "runMonsterView");
        Player.confirm();
        Player.waitForScreen("buyOrSellItem");
        // Two downs pick a quantity of three: 3 × 20 = 60, so the gold goes from 100 to 40.
        Player.action(Canvas.DOWN);
        Player.action(Canvas.DOWN);
        Player.confirm();
        Player.dismissMessage();
        assertEquals(40, GameData.party.getGold());
        assertEquals(8, items(HEAL));
        assertTrue(Player.onScreen("runMonsterView"));
    }

    @Test
    public void b_aPurchaseBeyondTheGoldIsRefusedWhole() throws Exception {
        Player.confirm();
        Player.waitForScreen("buyOrSellItem");
        // The same three heals would cost 60 with 40 on hand, so nothing is bought.
        Player.action(Canvas.DOWN);
        Player.action(Canvas.DOWN);
        Player.confirm();
        Player.dismissMessage();
        // The game offers its purchases instead (the intro turned them on): declined.
        Player.waitForScreen("selectFromItems");
        Player.back();
        assertEquals(40, GameData.party.getGold());
        assertEquals(8, items(HEAL));
        leave("runMonsterView");
    }

    @Test
    public void c_theForgeRefusesARecipeWithoutItsGold() throws Exception {
        forge();
        Player.confirmWhile("showTimedMessage");
        // The forge costs 50 and the party has 40, so the pieces and gold stay as they were.
        assertEquals(40, GameData.party.getGold());
        assertEquals(1, equipment(SWORD));
        assertEquals(2, items(IRON));
        assertEquals(0, equipment(FINE_SWORD));
        leave("runCraftScreen");
    }

    /** The forge costs 50: two medicines sold through the item menu bring the party from 40 to 50. */
    static void sellTwoMedicines() throws InterruptedException {
        SideMenuTest.openSideMenu(SideMenuTest.ITEMS);
        Player.waitForScreen("runItemScreen");
        Player.action(Canvas.DOWN);                     // 药品
        SideMenuTest.openItem(0);                       // 金创药
        SideMenuTest.choose("selectOption", 1);         // 出售
        Player.waitForScreen("buyOrSellItem");
        // One down raises the quantity from one to two: 2 × 5 = 10, so the gold goes from 40 to
        // 50.
        Player.action(Canvas.DOWN);                     // two
        Player.confirm();
        Player.dismissMessage();
        // Three backs close the option list, the item screen and the side menu.
        Player.back();
        Player.back();
        Player.back();
    }

    @Test
    public void e_theForgeMakesTheRecipeAndRefusesAWrongPair() throws Exception {
        sellTwoMedicines();
        forge();
        Player.confirmWhile("showTimedMessage");
        // The 50 gold, the sword and one iron all go into the fine sword.
        assertEquals(0, GameData.party.getGold());
        assertEquals(0, equipment(SWORD));
        assertEquals(1, items(IRON));
        assertEquals(1, equipment(FINE_SWORD));
        leave("runCraftScreen");

        // the sword is gone, so the fine sword is listed first: it has no recipe with iron
        forge();
        Player.confirmWhile("showTimedMessage");
        assertEquals(1, items(IRON));
        assertEquals(1, equipment(FINE_SWORD));
        leave("runCraftScreen");
    }

    @Test
    public void f_theAtlasShowsOnlyWhatWasMet() throws Exception {
        talk(184, 88, "runMapMenu");
        Player.confirm();
        Player.waitForScreen("runSubMenuMap");
        Player.back();
        // weapons: the atlas marks the equipment held now; the sword went into the forge unseen
        Player.action(Canvas.RIGHT);
        Player.action(Canvas.DOWN);
        Player.action(Canvas.DOWN);
        Player.confirm();
        assertFalse(Player.onScreen("runSubMenuMap"));
        assertEquals(0, GameData.itemAtlas[SWORD][1]);
        assertEquals(1, GameData.itemAtlas[FINE_SWORD][1]);
        // Moves down from the sword's row to the fine sword's row, four rows lower.
        for (int i = SWORD; i < FINE_SWORD; i++) {
            Player.action(Canvas.DOWN);
        }
        Player.confirm();
        Player.waitForScreen("runSubMenuMap");
        Player.back();
        // beasts: no battle yet
        Player.action(Canvas.RIGHT);
        Player.confirm();
        assertFalse(Player.onScreen("runSubMenuMap"));
        leave("runMapMenu");
    }

    @Test
    public void g_thePicturePageShowsUntilBack() throws Exception {
        talk(40, 224, "showCgFade");
        leave("showCgFade");
    }

    @Test
    public void h_theTitleShowsItsTextUntilConfirm() throws Exception {
        talk(88, 224, "showTitleScreen");
        Player.confirmWhile("showTitleScreen");
        assertTrue(Player.onScreen("Stage.run"));
    }

    @Test
    public void i_theCreditsReturnToTheMainMenu() throws Exception {
        talk(136, 224, "runCreditsScroll");
        Player.back();
        Player.waitForScreen("runMainMenu");
        // Returning to the main menu drops the map, so stage is null.
        assertNull(GameData.stage);
    }
}
