package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class TileMapTest {

    @Test
    public void aMapFileLoadsItsSizeLayersAndCollision() throws Exception {
        // /m999 (test resource): 3x2 tiles of 16x8, an object layer, a tile layer, collision.
        TileMap map = TileMap.load(999, 240, 320);
        assertEquals(3, map.columns);
        assertEquals(2, map.rows);
        assertEquals(16, map.tileWidth);
        assertEquals(8, map.tileHeight);
        assertEquals(2, map.layerCount);

        TileMap.Layer object = map.layers[0];
        assertEquals(0, object.type);
        assertEquals("/obj.png", object.imageName);
        assertEquals(5, object.posX);
        assertEquals(7, object.posY);
        assertNull(object.data);

        TileMap.Layer tiles = map.layers[1];
        assertEquals(3, tiles.type);
        assertEquals("/t0.png", tiles.imageName);
        assertArrayEquals(new short[] {0, 1, 2, -1, 4, 5}, tiles.data);
        assertEquals(16, tiles.tileWidth);
        assertEquals(8, tiles.tileHeight);
        assertArrayEquals(new byte[] {0, -1, 4, 8, 9, 12}, map.collision.tileData);
    }
}
