package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Losing to the wandering monster of map 2 (team 2: three bear spirits), from New game: the
 * party attacks until it falls. The intro turned the purchases on, so the loss first offers the
 * paid escape.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleLossTest {

    /**
     * New game, east to map 2, to its south-east corner and into the monster; then every hero
     * attacks until the escape is offered.
     */
    static void loseToTheBears() throws InterruptedException {
        BattleJobsTest.newGame();
        BattleJobsTest.walk(Canvas.RIGHT, 17);
        // The map change can lag behind the walk, so keep stepping, at most 20 times, before
        // waitForMap checks it.
        for (int i = 0; i < 20 && GameData.mapId != 2; i++) {
            Player.action(Canvas.RIGHT);
        }
        SideMenuTest.waitForMap(2);
        BattleJobsTest.walk(Canvas.RIGHT, 4);
        BattleJobsTest.walk(Canvas.DOWN, 17);
        // Steps right at most 40 times and stops as soon as hold returns false.
        for (int i = 0; i < 40 && Player.hold(Player.key(Canvas.RIGHT), 1, "GameEngine.runBattle", false); i++) {
        }
        assertEquals(2, GameEngine.teamId);
        // Losing takes several rounds, so the wait is six times the usual timeout.
        long end = System.currentTimeMillis() + 6 * Player.TIMEOUT;
        while (!Player.onScreen("tryEscape")) {
            assertTrue("the party did not fall", System.currentTimeMillis() < end);
            // Both markers on screen mean a hero waits for orders: command 0, then confirm a
            // target.
            if (Player.onScreen("PlayerParty.createUnit") && Player.onScreen("selectTargets")) {
                Player.confirm();
                BattleJobsTest.command(0);
                Player.waitForScreen("findNearbyUnits");
                Player.confirm();
            }
            Thread.sleep(20);
        }
        Player.waitForScreen("drawDialogBox");
    }

    @Test
    public void a_aLostBattleOffersTheEscapeUnpaidAndReturnsToTheMainMenu() throws Exception {
        // Only the first test starts the game; NAME_ASCENDING runs b after a, from the main menu
        // that a leaves.
        Player.start();
        int escapes = GameData.escapeCount;
        loseToTheBears();
        Player.confirm();
        Player.dismissMessage();                        // nothing was bought
        BattleJobsTest.closeTheBattle();
        assertEquals(2, GameEngine.result);
        assertEquals(escapes, GameData.escapeCount);
        Player.waitForScreen("runMainMenu");
    }

    @Test
    public void b_aPaidEscapeRevivesThePartyAndTheBattleGoesOn() throws Exception {
        int escapes = GameData.escapeCount;
        Menu.setPaid(true);
        loseToTheBears();
        Player.confirm();
        // Paid is turned off once the offer is confirmed, so no later purchase goes through by
        // accident.
        Menu.setPaid(false);
        Player.dismissMessage(); // the purchase's success text
        // The party stands up again and the battle goes on: the player picks who acts.
        BattleJobsTest.waitForPicker(false);
        assertEquals(escapes + 1, GameData.escapeCount);
        // The battle has no result yet, so it goes on.
        assertEquals(0, GameEngine.result);
    }
}
