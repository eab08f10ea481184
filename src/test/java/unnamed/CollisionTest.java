package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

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
        Collision.pollInput();
        assertTrue(Collision.isKeyPressed(256));
        assertFalse(Collision.isDown(256));
        Collision.endInput();
        Collision.pollInput();
        assertFalse(Collision.isKeyPressed(256));

        canvas.keyPressed(Canvas.KEY_NUM2);
        Collision.pollInput();
        Collision.endInput();
        Collision.pollInput();
        assertTrue(Collision.isDown(1));
        assertFalse(Collision.isKeyPressed(1));
        canvas.keyReleased(Canvas.KEY_NUM2);
        assertFalse(Collision.isDown(1));

        // A confirm that a screen acts on no longer counts as pressed or held for the map behind it.
        canvas.keyPressed(-6);
        Collision.pollInput();
        assertTrue(Collision.isConfirmPressed());
        assertFalse(Collision.isKeyPressed(4096));
        assertFalse(Collision.isDown(4096));
    }

    @Test
    public void theFlipFlagsGiveTheSpriteTransforms() {
        assertEquals(Sprite.TRANS_NONE, Collision.transform(false, false));
        assertEquals(Sprite.TRANS_MIRROR, Collision.transform(true, false));
        assertEquals(Sprite.TRANS_MIRROR_ROT180, Collision.transform(false, true));
        assertEquals(Sprite.TRANS_ROT180, Collision.transform(true, true));
    }
}
