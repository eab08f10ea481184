/*
 * Tests the canvas's key polling and clipped text drawing inside the emulator. The first test
 * feeds presses and releases straight to a canvas and checks which bits read as newly pressed or
 * held after each poll. The second clips a 240x320 image to a box, draws text and scans that box
 * for a non-white pixel.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class CollisionTest {

    @Test
    public void aTapBetweenTwoPollsIsPressedOnceAndAHeldKeyIsDownUntilReleased() {
        Collision canvas = new Collision();
        Collision.initInput();
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyReleased(Canvas.KEY_NUM5);
        // Both the press and the release come before this poll, yet the tap still reads as pressed
        // here and not as held.
        Collision.pollInput();
        assertTrue(Collision.isKeyPressed(256));
        assertFalse(Collision.isDown(256));
        Collision.endInput();
        Collision.pollInput();
        assertFalse(Collision.isKeyPressed(256));

        canvas.keyPressed(Canvas.KEY_NUM2);
        Collision.pollInput();
        Collision.endInput();
        // After endInput and a second poll, the held key stays down but is no longer newly
        // pressed.
        Collision.pollInput();
        assertTrue(Collision.isDown(1));
        assertFalse(Collision.isKeyPressed(1));
        canvas.keyReleased(Canvas.KEY_NUM2);
        // The release clears the held state without a further poll.
        assertFalse(Collision.isDown(1));

        // A confirm that a screen acts on no longer counts as pressed or held for the map behind it.
        canvas.keyPressed(-6);
        Collision.pollInput();
        assertTrue(Collision.isConfirmPressed());
        assertFalse(Collision.isKeyPressed(4096));
        assertFalse(Collision.isDown(4096));
    }

    /** The dialog's page scroll draws its text with the dialog's text box as the clip. */
    @Test
    public void aClippedTextIsDrawnInsideItsClip() {
        GameData.canvas = new Collision();
        Image shot = Image.createImage(240, 320);
        Graphics g = shot.getGraphics();
        Collision.clipTo(g, 16, 266, 208, 44);
        GameScreen.drawText(g, 16, 277, 240, "\u56fd\u56fd\u56fd", false);
        Collision.clearClip(g);
        int[] rgb = new int[208 * 44];
        // Only the 208x44 clip box is read back, and the alpha byte is masked off so that only the
        // colour is compared with white.
        shot.getRGB(rgb, 0, 208, 16, 266, 208, 44);
        boolean drawn = false;
        for (int i = 0; i < rgb.length; i++) {
            drawn |= (rgb[i] & 0xFFFFFF) != 0xFFFFFF;
        }
        assertTrue(drawn);
    }
}
