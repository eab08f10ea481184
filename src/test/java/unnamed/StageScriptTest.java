package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StageScriptTest {

    /**
     * if (g5 == 0) { g1 = g3; if (g1 > 5 && g6 == 0) g2 = 1; else g2 = 2; g4 = g4 + 1; }
     * Operands are (kind, value): kind 2 reads a global, 0 is a literal. Each op is led by its
     * length in bytes.
     */
    private static final short[] BLOCK = {
        0, 2, 5, 0, 0, 0,
        3,
        10, 1, 2, 1, 2, 3,
        64, 4, 0, 1, 2, 0, 2, 1, 3, 0, 5, 0, 2, 6, 0, 0, 0,
        0, 1, 10, 1, 2, 2, 0, 1,
        0, 1, 10, 1, 2, 2, 0, 2,
        18, 3, 2, 4, 2, 4, 0, 0, 0, 1,
    };

    @Test
    public void anEventBlockRunsItsOpsAndBranchesOnlyUnderItsCondition() {
        Stage stage = new Stage();
        // Event id 1 is mapped to the single code block.
        stage.eventIds = new byte[][] {{1}};
        stage.eventCode = new short[][] {BLOCK};
        int[] g = GameData.globals;

        g[3] = 9;
        // With g3 = 9 > 5 and g6 = 0, g2 becomes 1, and g4 counts one run.
        stage.runEvent(1);
        assertEquals(9, g[1]);
        assertEquals(1, g[2]);
        assertEquals(1, g[4]);

        // 5 is not greater than 5, so the else branch sets g2 to 2.
        g[3] = 5;
        stage.runEvent(1);
        assertEquals(5, g[1]);
        assertEquals(2, g[2]);
        assertEquals(2, g[4]);

        // g5 = 1 fails the outer condition: g1 keeps 5 and g4 keeps 2, even though g3 is 9.
        g[5] = 1;
        g[3] = 9;
        stage.runEvent(1);
        assertEquals(5, g[1]);
        assertEquals(2, g[4]);
    }

    /**
     * A stage with a negative map id loads no tile map. Scripts may spawn more duplicates than the
     * ten spare slots prepare leaves; every one of them on screen is still sorted and drawn.
     */
    @Test
    public void aStageWithNoTileMapDrawsEverySpawnedActor() throws Exception {
        Stage stage = new Stage();
        stage.spriteLayers = new byte[] {0};
        Sprite actor = new Sprite(stage);
        actor.animation = new Animation();
        actor.animation.sequences = new short[1][1];
        Field cells = Animation.class.getDeclaredField("cells");
        cells.setAccessible(true);
        cells.set(actor.animation, new short[1][0]); // a frame with no parts to draw
        // As prepare leaves a stage with one actor.
        stage.spriteCount = 1;
        stage.actors = new Sprite[] {actor, null, null, null, null, null, null, null, null, null, null};
        stage.candidates = new Sprite[11];
        stage.drawOrder = new Sprite[11];
        // Twelve spawns go into arrays with room for one actor and ten spares, yet all twelve must
        // be counted for drawing.
        for (int i = 0; i < 12; i++) {
            stage.spawnActor(actor, 0, 10, i);
        }
        stage.sortVisible();
        assertEquals(12, stage.drawCount);
        // Drawing must work on a 240 x 320 screen with no tile map loaded.
        stage.drawMap(Image.createImage(240, 320).getGraphics());
    }
}
