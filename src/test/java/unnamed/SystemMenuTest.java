/*
 * Drives the main menu and the map's system menu in one session whose tests run in name order and
 * pass cursor and game state along. Test d records gold, levels and position right after saving, e
 * changes them by a paid purchase, and f loads the save and checks they are back. The constants
 * are entry positions in the system menu. Moves between tests are differences of them, since the
 * menu keeps its cursor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The main menu's Continue, QQ game centre and ranking, and the system menu on the map: its
 * entries are destiny, double experience, three levels, flight, save, load, score upload,
 * settings and exit, in that order.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    private static final int THREE_LEVELS = 2;
    private static final int SAVE = 4;
    private static final int LOAD = 5;
    private static final int UPLOAD = 6;
    private static final int EXIT = 8;

    /**
     * Set by test d after saving and read by e and f; JUnit makes a new instance per test, so they
     * must be static.
     */
    private static int savedGold;
    private static int[] savedLevels;
    private static int savedX;
    private static int savedY;

    /** Opens the system menu with the right soft key on the map. */
    static void openSystemMenu() throws InterruptedException {
        Player.press(Player.RIGHT_SOFT);
        Player.waitForScreen("runShopMenu");
    }

    static int[] levels() {
        // Levels of every party member in member order, so snapshots can be compared index by
        // index.
        Hero[] members = GameData.party.getAllMembers();
        int[] levels = new int[members.length];
        for (int i = 0; i < members.length; i++) {
            levels[i] = members[i].level;
        }
        return levels;
    }

    @Test
    public void a_continueOnAnEmptySlotSaysSoAndStaysOnTheMainMenu() throws Exception {
        Player.start();
        // One step down from the first entry is Continue; confirming on an empty slot shows a
        // message and returns to the slot choice.
        Player.moves(Canvas.DOWN, 1);
        Player.confirm();
        Player.waitForScreen("chooseSlot");
        Player.confirm();
        assertTrue(Player.onScreen("selectSaveSlot"));
        Player.dismissMessage();
        Player.waitForScreen("chooseSlot");
        Player.back();
        assertFalse(Player.onScreen("selectSaveSlot"));
        assertTrue(Player.onScreen("GameMenu.runMainMenu"));
    }

    @Test
    public void b_qqGameCentreAsksThePlatformForItsAddress() throws Exception {
        // The runner records the address the game asks the platform to open, which must equal the
        // game's text 20.
        Player.moves(Canvas.DOWN, 4);
        Player.confirm();
        assertNotNull(EmulatorRunner.requestedUrl);
        assertEquals(MathUtil.getText((byte) 20), EmulatorRunner.requestedUrl);
        assertTrue(Player.onScreen("GameMenu.runMainMenu"));
    }

    @Test
    public void c_anUnpaidPurchaseGrantsNothingAndSaysSo() throws Exception {
        // Back up to the first entry, then through the opening dialogs to the map.
        Player.moves(Canvas.UP, 5);
        Player.confirm();
        Player.waitForScreen("showDialog");
        Player.confirmWhile("showDialog");
        int gold = GameData.party.getGold();
        int[] levels = levels();
        openSystemMenu();
        Player.moves(Canvas.DOWN, THREE_LEVELS);
        Player.confirm();
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        Player.waitForScreen("showTimedMessage");
        // With payment off, the request ends in a timed message still inside requestPurchase;
        // nothing is granted and purchaseCounts[4] stays 0.
        assertTrue(Player.onScreen("requestPurchase"));
        Player.dismissMessage();
        assertEquals(gold, GameData.party.getGold());
        assertEquals(levels[0], levels()[0]);
        assertEquals(0, GameData.menu.purchaseCounts[4]);
    }

    @Test
    public void d_saveIntoAnEmptySlot() throws Exception {
        // The cursor is still on the three-levels entry, so the difference reaches Save.
        Player.moves(Canvas.DOWN, SAVE - THREE_LEVELS);
        Player.confirm();
        Player.waitForScreen("chooseSlot");
        Player.confirm();
        assertFalse(Player.onScreen("chooseSlot"));
        assertTrue(Player.onScreen("runShopMenu"));
        // Snapshot taken just after saving, for e to add to and f to compare against.
        savedGold = GameData.party.getGold();
        savedLevels = levels();
        savedX = GameData.stage.currentActor.posX;
        savedY = GameData.stage.currentActor.posY;
    }

    @Test
    public void e_aPaidPurchaseGrantsWhatItsTextSays() throws Exception {
        Player.moves(Canvas.UP, SAVE - THREE_LEVELS);
        // setPaid(true) makes purchases succeed; the finally block resets it so a failing step
        // still leaves later tests unpaid.
        Menu.setPaid(true);
        try {
            Player.confirm();
            Player.waitForScreen("drawDialogBox");
            Player.confirm();
            // Each member's level-up screens, then the success text.
            Player.confirmWhile("requestPurchase");
        } finally {
            Menu.setPaid(false);
        }
        // Every member three levels up and 3000 gold.
        int[] levels = levels();
        for (int i = 0; i < levels.length; i++) {
            assertEquals(savedLevels[i] + 3, levels[i]);
        }
        assertEquals(savedGold + 3000, GameData.party.getGold());
    }

    @Test
    public void f_loadRestoresPartyGoldMapAndPosition() throws Exception {
        Player.back();
        // Walking down moves the party off the saved spot, so the load has a position to restore.
        Player.hold(Player.key(Canvas.DOWN), 6);
        assertTrue(GameData.stage.currentActor.posY != savedY);
        Stage before = GameData.stage;
        openSystemMenu();
        Player.moves(Canvas.DOWN, LOAD);
        Player.confirm();
        Player.waitForScreen("chooseSlot");
        Player.confirm();
        long end = System.currentTimeMillis() + Player.TIMEOUT;
        // The load replaces GameData.stage, so the wait is for a new, non-null stage whose loop is
        // running.
        while (GameData.stage == null || GameData.stage == before || !Player.onScreen("Stage.run")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(1, GameData.mapId);
        assertEquals(savedX, GameData.stage.currentActor.posX);
        assertEquals(savedY, GameData.stage.currentActor.posY);
        assertEquals(savedGold, GameData.party.getGold());
        int[] levels = levels();
        for (int i = 0; i < levels.length; i++) {
            assertEquals(savedLevels[i], levels[i]);
        }
    }

    @Test
    public void g_scoreUploadRefusesZeroAndKeepsAScore() throws Exception {
        // Through the side menu's sixth tab this time.
        Player.press(Player.LEFT_SOFT);
        // LEFT from the first tab wraps to the sixth, which opens the same system menu.
        Player.waitForScreen("runMenuLoop");
        Player.action(Canvas.LEFT);
        Player.confirm();
        Player.waitForScreen("runShopMenu");
        Player.moves(Canvas.DOWN, UPLOAD);
        Player.confirm();
        // With no wins the score is refused after the prompt, leaving the player on the system
        // menu.
        Player.dismissMessage();
        Player.waitForScreen("selectFromItems");
        Player.confirm();
        Player.waitForScreen("showTimedMessage");
        assertTrue(Player.onScreen("showScoreUpload"));
        Player.dismissMessage();
        assertTrue(Player.onScreen("runShopMenu"));

        // As after two won battles: 20 points.
        GameData.wins = 2;
        Player.confirm();
        Player.dismissMessage();
        Player.waitForScreen("selectFromItems");
        Player.confirm();
        // The forum's answer (the rank) is shown back on the system menu.
        Player.waitForScreen("showTimedMessage");
        assertFalse(Player.onScreen("showScoreUpload"));
        Player.dismissMessage();
    }

    @Test
    public void h_exitToTheMainMenuAsksFirst() throws Exception {
        // The cursor is still on Upload, so the difference reaches Exit; backing out of the dialog
        // keeps the menu, while confirming it leaves for the main menu.
        Player.moves(Canvas.DOWN, EXIT - UPLOAD);
        Player.confirm();
        Player.waitForScreen("drawDialogBox");
        Player.back();
        assertTrue(Player.onScreen("runShopMenu"));
        Player.confirm();
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        Player.waitForScreen("GameMenu.runMainMenu");
    }

    @Test
    public void i_theRankingListsTheUploadedScore() throws Exception {
        Player.moves(Canvas.DOWN, 4);
        Player.confirm();
        Player.waitForScreen("runRankLoop");
        // The ranking's first row must start with the 20 points uploaded in test g.
        assertTrue(GameScreen.rankRows[0].startsWith("20|"));
        Player.back();
        assertTrue(Player.onScreen("GameMenu.runMainMenu"));
    }

    @Test
    public void j_aRankingOfFewerThanTenRowsIsShown() throws Exception {
        // Replaces the forum with a stub that reports its data at once and answers with two rows
        // separated by #, fewer than ten.
        GameScreen.forum = new QQForum.QQForum_2(null, null, Collision.display, null, null, 240, 320, 39, 53, "") {
            public void getRankData(int type, QQForum.InfoListener listener) {
                listener.notifyInfo(1);
            }

            public String[] getServerRespone() {
                return new String[] {"0", "30|a|#|20|b"};
            }
        };
        Player.confirm();
        Player.waitForScreen("runRankLoop");
        assertEquals(2, GameScreen.rankRows.length);
        // Scrolling down in a short list must not fail; back then returns to the main menu.
        Player.action(Canvas.DOWN);
        Player.back();
        assertTrue(Player.onScreen("GameMenu.runMainMenu"));
    }
}
