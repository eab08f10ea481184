package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The main menu, from the phone's start: its entries are New game, Continue, Settings, QQ
 * community, ranking, QQ game centre, Help, About and Exit, in that order.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @Test
    public void b_helpAndAboutShowTheirTextsUntilBack() throws Exception {
        Player.start();
        // Six downs from New game reach Help, the seventh entry.
        Player.moves(Canvas.DOWN, 6);
        Player.confirm();
        Player.waitForScreen("showScrollingText");
        Player.action(Canvas.DOWN);
        Player.back();
        assertFalse(Player.onScreen("showScrollingText"));
        // From Help, one more down reaches About.
        Player.moves(Canvas.DOWN, 1);
        Player.confirm();
        Player.waitForScreen("showScrollingText");
        Player.back();
        assertFalse(Player.onScreen("showScrollingText"));
        assertTrue(Player.onScreen("GameMenu.runMainMenu"));
    }

    @Test
    public void c_exitEndsTheGame() throws Exception {
        // Runs after b in name order, so the cursor starts on About and one down reaches Exit.
        Player.moves(Canvas.DOWN, 1);
        Player.confirm();
        // A timed join lets a game that never ends fail the assert instead of blocking the run.
        Player.gameThread().join(Player.TIMEOUT);
        assertFalse(Player.gameThread().isAlive());
    }
}
