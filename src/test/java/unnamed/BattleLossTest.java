package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Losing to the wandering monster of map 1, from New game, with a weak party: 方轻云 with 1 hp,
 * the others already down. He attacks, the monsters strike back, and the party falls.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleLossTest {

    /**
     * New game, a weak party, to the monster; 方轻云 attacks and the monsters' first hit ends it.
     * New game clears the globals, so switch 55 (purchases offered) is set after it.
     */
    static void loseToTheMonster(boolean purchases) throws InterruptedException {
        BattleJobsTest.newGame();
        GameData.globals[55] = purchases ? 1 : 0;
        for (int i = 1; i < 3; i++) {
            BattleJobsTest.hero(i).hp = 0;
            BattleJobsTest.hero(i).alive = false;
        }
        BattleJobsTest.hero(0).hp = 1;
        BattleJobsTest.toTheMonster();
        BattleJobsTest.sureHits();
        Player.confirm();
        BattleJobsTest.command(0);
        Player.waitForScreen("findNearbyUnits");
        Player.confirm();
    }

    @Test
    public void a_aLostBattleReturnsToTheMainMenu() throws Exception {
        Player.start();
        loseToTheMonster(false);
        BattleJobsTest.closeTheBattle();
        assertEquals(2, GameEngine.result);
        Player.waitForScreen("runMainMenu");
    }

    @Test
    public void b_thePaidEscapeFromALossWaitsForAPaidPurchase() throws Exception {
        int escapes = GameData.escapeCount;
        loseToTheMonster(true);
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        BattleJobsTest.closeTheBattle();
        assertEquals(escapes, GameData.escapeCount);
        Player.waitForScreen("runMainMenu");

        Menu.setPaid(true);
        loseToTheMonster(true);
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        Menu.setPaid(false);
        Player.dismissMessage(); // the purchase's success text
        // The party stands up again with full hp (the other monster may still strike) and the
        // battle goes on.
        BattleJobsTest.waitForPicker(false);
        assertEquals(escapes + 1, GameData.escapeCount);
        assertEquals(0, GameEngine.result);
        for (int i = 0; i < 3; i++) {
            assertTrue(BattleJobsTest.hero(i).alive);
            assertTrue(BattleJobsTest.hero(i).hp > BattleJobsTest.hero(i).maxHp / 2);
        }
    }
}
