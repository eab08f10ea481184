/*
 * Drives the emulated game through the main menu's settings screen. The fixed name order makes
 * test b start where test a leaves off, on the main menu with Settings highlighted. Test a
 * discards a change. Test b applies two changes, restarts the game and reads the saved values
 * back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The main menu's Settings: volume, vibration, dialog display and translucency.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    static void openSettings() throws InterruptedException {
        Player.confirm();
        Player.waitForScreen("showSettingsMenu");
    }

    @Test
    public void a_backOffersToDiscardTheChanges() throws Exception {
        Player.start();
        Player.moves(Canvas.DOWN, 2);
        openSettings();
        Player.action(Canvas.RIGHT);
        // One step right raises the first value from 5 to 6 before anything is applied.
        assertEquals(6, GameMenu.settingValues[0]);
        Player.back();
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        assertFalse(Player.onScreen("showSettingsMenu"));
        assertEquals(5, GameMenu.settingValues[0]);
    }

    @Test
    public void b_theLeftSoftKeyAppliesThemAndARestartKeepsThem() throws Exception {
        openSettings();
        Player.action(Canvas.RIGHT);
        Player.action(Canvas.DOWN);
        Player.action(Canvas.RIGHT);
        Player.press(Player.LEFT_SOFT);
        Player.waitForScreen("drawDialogBox");
        Player.confirm();
        assertFalse(Player.onScreen("showSettingsMenu"));
        assertEquals(6, GameMenu.settingValues[0]);
        assertEquals(0, GameMenu.settingValues[1]);

        // The restarted game loads its own GameMenu class, so its static array is read by
        // reflection rather than through the class this test sees.
        ClassLoader restarted = EmulatorRunner.restartGame();
        Class menu = restarted.loadClass("unnamed.GameMenu");
        long end = System.currentTimeMillis() + Player.TIMEOUT;
        int[] values = null;
        // Polls every 50 ms until the reloaded first value reads 6 or the timeout passes, since
        // the array may be null or still hold defaults before then.
        while (System.currentTimeMillis() < end && (values == null || values[0] != 6)) {
            Thread.sleep(50);
            values = (int[]) menu.getField("settingValues").get(null);
        }
        assertEquals(6, values[0]);
        assertEquals(0, values[1]);
    }
}
