package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * New game to the first map, and exploring it. Map 1: the party enters at (64,64); the elder
 * stands at (168,64), the message trigger at (24,64), the chest (item 4, 玄铁) at (24,120) and
 * the warp to map 2 in the east wall's gap (y 128-175). Each frame an arrow key is down moves
 * the hero 8 px; fire, the soft keys and 0/7/9 are read as held keys. Walks end where a wall or
 * the elder stops the hero, or once the hero stands where the job needs it.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {

    static void walk(int gameAction, int frames) throws InterruptedException {
        Player.hold(Player.key(gameAction), frames);
        settle();
    }

    /** Holds a key the map reads as held (fire, soft keys, 0, 7, 9). */
    static void use(int keyCode) throws InterruptedException {
        Player.hold(keyCode, 2);
    }

    /** Lets the game run one whole frame with no key down, so the last key's effect is done. */
    static void settle() throws InterruptedException {
        Thread game = Player.gameThread();
        // Holding the input lock keeps the game blocked at pollInput. Leaving the block lets that
        // poll run, and the second wait ends at the next poll, so one whole frame has passed with
        // no key.
        synchronized (Collision.class) {
            Player.awaitPoll(game);
        }
        Player.awaitPollDone(game);
        synchronized (Collision.class) {
            Player.awaitPoll(game);
        }
    }

    /** The colour of a screen pixel in the frame the game shows now. */
    static int pixel(int x, int y) throws InterruptedException {
        settle();
        synchronized (Collision.class) {
            Player.awaitPoll(Player.gameThread());
            // 240 by 320 is the screen this paints into, so x and y are screen pixels.
            Image shot = Image.createImage(240, 320);
            GameData.canvas.paint(shot.getGraphics());
            int[] rgb = new int[1];
            shot.getRGB(rgb, 0, 1, x, y, 1, 1);
            // Drops alpha so colours compare by RGB alone.
            return rgb[0] & 0xFFFFFF;
        }
    }

    /** Closes a message box: it takes the confirm after its first five frames. */
    static void closeMessage() throws InterruptedException {
        // Six frames pass the five in which the box ignores confirm.
        for (int i = 0; i < 6; i++) {
            settle();
        }
        Player.confirm();
        settle();
    }

    /** Walks a frame at a time until the hero's y reaches the given value. */
    static void walkDownTo(int y) throws InterruptedException {
        // The 40-frame cap ends the walk if something stops the hero above y.
        for (int i = 0; i < 40 && Player.hero().posY < y; i++) {
            walk(Canvas.DOWN, 1);
        }
    }

    static void waitForMap(int id) throws InterruptedException {
        for (int i = 0; i < 20 && GameData.mapId != id; i++) {
            settle();
        }
        // One more frame after the id changes, so the new map has run before the position is read.
        settle();
        assertEquals(id, GameData.mapId);
    }

    static void assertAt(int x, int y) {
        assertEquals(x, Player.hero().posX);
        assertEquals(y, Player.hero().posY);
    }

    @Test
    public void a_newGamePutsThePartyOnTheStartMap() throws Exception {
        Player.start();
        Player.confirm();
        Player.waitForScreen("showDialog");
        Player.confirm();
        Player.confirm();
        settle();
        assertFalse(Player.onScreen("showDialog"));
        assertEquals(1, GameData.mapId);
        assertAt(64, 64);
        assertEquals(4, GameData.party.memberCount);
        for (int i = 1; i < 4; i++) {
            // Each follower's leader is the actor just before it, so the party moves as a chain.
            assertSame(GameData.stage.actorById[i - 1], GameData.stage.actorById[i].leader);
        }
    }

    @Test
    public void b_theHeroWalksAndTheFollowersFollow() throws Exception {
        walk(Canvas.RIGHT, 10);
        assertTrue(Player.hero().posX > 120);
        assertEquals(64, Player.hero().posY);
        // Each follower walks the path of the one before it, a few steps behind.
        for (int i = 1; i < 4; i++) {
            Sprite follower = GameData.stage.actorById[i];
            assertEquals(64, follower.posY);
            assertTrue(follower.posX < follower.leader.posX);
        }
        assertTrue(GameData.stage.actorById[2].posX > 64);
    }

    @Test
    public void c_theElderBlocksAndTalksWithHisPortrait() throws Exception {
        walk(Canvas.RIGHT, 4);
        // The elder stands at x 168, so the hero stops 16 px short of him at 152.
        assertAt(152, 64);
        // The portrait covers the east wall below the dialogue's name.
        int wall = pixel(232, 200);
        // The pixel is read before the talk so the comparison is against the plain map.
        use(Player.key(Canvas.FIRE));
        Player.waitForScreen("showDialog");
        assertNotEquals(wall, pixel(232, 200));
        Player.confirm();
        Player.confirm();
        settle();
        assertFalse(Player.onScreen("showDialog"));
        assertEquals(wall, pixel(232, 200));
        // The visit reaches the first side task.
        assertEquals(1, GameData.globals[GameData.sideTasks[0][0]]);
    }

    @Test
    public void d_wallsStopTheHero() throws Exception {
        walk(Canvas.UP, 10);
        // From y 64, ten frames up stop at the wall at y 27.
        assertEquals(27, Player.hero().posY);
        walk(Canvas.LEFT, 20);
        assertAt(24, 27);
    }

    @Test
    public void e_theMessageTriggerShowsItsText() throws Exception {
        int wall = pixel(120, 10);
        // Five frames of 8 px from y 27 bring the hero 40 px down, onto the trigger near y 64;
        // three more walk off it.
        walk(Canvas.DOWN, 5);
        assertNotEquals(wall, pixel(120, 10));
        walk(Canvas.DOWN, 3);
        assertEquals(wall, pixel(120, 10));
    }

    @Test
    public void f_theChestGivesItsItemOnce() throws Exception {
        // Stops 8 px above the chest at y 120, facing it.
        walkDownTo(112);
        int owned = GameData.party.getCount(1, 4);
        use(Player.key(Canvas.FIRE));
        Player.waitForScreen("showTimedMessage");
        assertEquals(owned + 1, GameData.party.getCount(1, 4));
        // Bit 0 of switchBits[1] records the opened chest; it is what keeps the second open from
        // giving the item again.
        assertEquals(1, GameData.switchBits[1] & 1);
        closeMessage();
        use(Player.key(Canvas.FIRE));
        Player.waitForScreen("showTimedMessage");
        closeMessage();
        assertEquals(owned + 1, GameData.party.getCount(1, 4));
    }

    @Test
    public void g_theChestStaysOpenedAfterASaveAndALoad() throws Exception {
        // Four downs in this menu reach save; one more down after saving reaches load, and confirm
        // takes the same first slot both times.
        use(Player.RIGHT_SOFT);
        Player.waitForScreen("runShopMenu");
        Player.moves(Canvas.DOWN, 4);
        Player.confirm();
        Player.waitForScreen("selectSaveSlot");
        Player.confirm();
        settle();
        assertFalse(Player.onScreen("selectSaveSlot"));
        Stage saved = GameData.stage;
        int owned = GameData.party.getCount(1, 4);
        Player.moves(Canvas.DOWN, 1);
        Player.confirm();
        Player.waitForScreen("selectSaveSlot");
        Player.confirm();
        settle();
        // The loaded map is built anew and shows the chest opened; the hero stands at it again.
        assertNotSame(saved, GameData.stage);
        // The test takes actor 6 as the chest; frame 1 is its opened picture.
        assertEquals(1, GameData.stage.actors[6].frameIndex);
        use(Player.key(Canvas.FIRE));
        Player.waitForScreen("showTimedMessage");
        closeMessage();
        assertEquals(owned, GameData.party.getCount(1, 4));
    }

    @Test
    public void h_key0ShowsTheMapsMonsterDrops() throws Exception {
        use(Canvas.KEY_NUM0);
        Player.waitForScreen("showDropList");
        Player.back();
        settle();
        assertFalse(Player.onScreen("showDropList"));
    }

    @Test
    public void i_key7ShowsTheHint() throws Exception {
        use(Canvas.KEY_NUM7);
        Player.waitForScreen("showDialog");
        Player.confirm();
        settle();
        assertFalse(Player.onScreen("showDialog"));
    }

    @Test
    public void j_key9SaysFlyingIsLockedWhileUnpaid() throws Exception {
        use(Canvas.KEY_NUM9);
        Player.waitForScreen("checkFlyFeature");
        closeMessage();
        assertFalse(Player.onScreen("showTimedMessage"));
        // Mode 0 means no flying was started.
        assertEquals(0, Sprite.mode);
    }

    @Test
    public void k_theLeftSoftKeyOpensTheSideMenuAndBackReturns() throws Exception {
        use(Player.LEFT_SOFT);
        Player.waitForScreen("runMenuLoop");
        Player.back();
        settle();
        assertFalse(Player.onScreen("runMenuLoop"));
    }

    @Test
    public void l_theWarpLeadsToMap2AndBack() throws Exception {
        // y 144 lies inside the east wall's gap, y 128 to 175.
        walkDownTo(144);
        Sprite walker = Player.hero();
        // The warp's body starts at x 224, the hero's 8 px left of its x.
        for (int i = 0; i < 40 && walker.posX < 217; i++) {
            walk(Canvas.RIGHT, 1);
        }
        waitForMap(2);
        // Map 2 puts the hero at its west entry; stepping back lands at (200,152) on map 1.
        assertAt(32, 152);
        walk(Canvas.LEFT, 1);
        waitForMap(1);
        assertAt(200, 152);
    }
}
