package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MathUtilTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Fonts and images need a running MIDlet.
        EmptyMidlet.start();
    }

    @Test
    public void textBreaksAtTheSeparatorAndWrapsAtThePixelWidth() {
        // An empty line inside is kept (or skipped when asked); a trailing separator adds none.
        assertArrayEquals(new String[] {"ab", "", "cd"}, MathUtil.wrapText("ab||cd|", -1));
        // The last argument true drops the empty line.
        assertArrayEquals(new String[] {"ab", "cd"}, MathUtil.splitLines("ab||cd|", '|', 0, true));
        // A limit of 2 keeps only the first two pieces, so "c" is dropped.
        assertArrayEquals(new String[] {"a", "b"}, MathUtil.split("a|b|c", '|', 2));

        // Three letters fit; the colour code takes no room and a line holds at least one letter.
        int a = Collision.font.charWidth('a');
        // The seven-character colour code has no width, so the three-letter width still fits "aaa"
        // after it.
        assertArrayEquals(new String[] {"#FF0000aaa", "aa"}, MathUtil.wrapText("#FF0000aaaaa", 3 * a));
        // A width smaller than one letter still puts one letter on each line.
        assertArrayEquals(new String[] {"a", "a"}, MathUtil.wrapText("aa", 1));
        // Neither the colour code nor '@' adds width, so only the three letters count.
        assertEquals(3 * a, MathUtil.textWidth("a#00FF00a@a"));
    }

    @Test
    public void indexesWrapRoundAndValuesStopAtTheEnds() {
        // One past the top wraps to the bottom and one below the bottom wraps to the top, so the
        // range 0 to 4 is inclusive.
        assertEquals(0, MathUtil.wrapIndex(5, 0, 4));
        assertEquals(4, MathUtil.wrapIndex(-1, 0, 4));
        assertEquals(0, MathUtil.clamp(-3, 0, 4));
        assertEquals(4, MathUtil.clamp(9, 0, 4));
        // Bounds in either order: a step towards a negative distance.
        assertEquals(-3, MathUtil.clamp(-5, 0, -3));
    }

    @Test
    public void aPalettedImageSwapsTheGivenColoursAndKeepsTheirAlpha() {
        // /pal.png (test resource): opaque red, then half-transparent blue.
        Image image = MathUtil.getPalettedImage("/pal.png", 1, 2, new int[] {0xFF0000, 0x0000FF},
                new int[] {0x00FF00, 0xFFFFFF});
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        // The colours are swapped but each pixel keeps its own alpha: 0xFF for the red one and
        // 0x80 for the blue one.
        assertEquals(0xFF00FF00, rgb[0]);
        assertEquals(0x80FFFFFF, rgb[1]);
    }
}
