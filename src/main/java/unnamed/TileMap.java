package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of one stage, read from "/m" + map id: tile layers, positioned object images and
 * the collision grid that Sprite walks on. Layer type 0 is one image at posX/posY; any other type
 * is a grid of tile ids into its tileset image. Types 2 and 3 allow flat drawing, and type 2 tiles
 * are redrawn over sprites standing behind them.
 */
public class TileMap {

    /**
     * Tileset and object images by resource name, kept across maps. unloadImages drops the current
     * map's images from it; Stage clears it when the game stops.
     */
    public static Hashtable cache;

    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int layerCount;
    public Layer[] layers;
    /**
     * Null when the map file holds no collision grid.
     */
    public Grid collision;

    /**
     * Set by Stage: every layer up to the first sprite layer can be drawn before all sprites.
     */
    public boolean flatLayers;
    public boolean nearTarget;

    /**
     * Camera position in map pixels, set through setCamera.
     */
    public int viewOffsetX;
    public int viewOffsetY;
    public int screenWidth;
    public int screenHeight;

    /**
     * Layout, big-endian: columns, rows, tileWidth, tileHeight as shorts and a byte layer count.
     * Each layer is a byte type, the image name as UTF, posX and posY as shorts and, unless the
     * type is 0, rows * columns short tile ids row by row (-1 = empty). Then a boolean and, when
     * it is true, rows * columns collision bytes row by row. Images wait for loadImages.
     */
    public static TileMap load(int mapId, int screenWidth, int screenHeight) throws IOException {
        String prefix = "/m";
        DataInputStream in = new DataInputStream(prefix.getClass().getResourceAsStream(new StringBuffer().append(prefix).append(mapId).toString()));
        TileMap map = new TileMap();
        map.screenWidth = screenWidth;
        map.screenHeight = screenHeight;
        map.columns = in.readShort();
        map.rows = in.readShort();
        map.tileWidth = in.readShort();
        map.tileHeight = in.readShort();
        map.layerCount = in.readByte();
        // One cell count serves every tile layer and the collision grid, so all of them share the
        // map's size.
        int cells = map.columns * map.rows;
        map.layers = new Layer[map.layerCount];
        for (int i = 0; i < map.layerCount; i++) {
            Layer layer = new Layer();
            // Every layer uses the map's tile size.
            layer.tileWidth = map.tileWidth;
            layer.tileHeight = map.tileHeight;
            layer.type = in.readByte();
            layer.imageName = in.readUTF();
            layer.posX = in.readShort();
            layer.posY = in.readShort();
            if (layer.type != 0) {
                layer.data = new short[cells];
                for (int j = 0; j < cells; j++) {
                    layer.data[j] = in.readShort();
                }
            }
            map.layers[i] = layer;
        }
        if (in.readBoolean()) {
            map.collision = new Grid();
            map.collision.tileData = new byte[cells];
            // readFully throws EOFException when the file holds fewer than rows * columns bytes
            // here.
            in.readFully(map.collision.tileData);
        }
        in.close();
        return map;
    }

    public void setCamera(int x, int y) {
        viewOffsetX = x;
        viewOffsetY = y;
    }

    /**
     * Tiles in this format do not animate, so there is nothing to advance per tick.
     */
    public void update() {
    }

    public void drawRange(Graphics g, int from, int to) {
        // to is inclusive.
        for (int i = from; i <= to; i++) {
            drawLayer(g, i);
        }
    }

    /**
     * Draws the tiles of layer i that fall inside the screen, or its image for a type 0 layer.
     */
    public void drawLayer(Graphics g, int i) {
        Layer layer = layers[i];
        // A layer without an image is skipped: before loadImages, after unloadImages, when its
        // name is empty, or when its image failed to load.
        if (layer.image == null) {
            return;
        }
        if (layer.type == 0) {
            drawObject(g, i);
            return;
        }
        // The - 1 keeps a screen that ends on a tile border from taking one more column, and min
        // stops at the map's edge. With viewOffsetX 100, screenWidth 176 and 16 px tiles, columns
        // 6 to 17 are drawn, the first at x = 6 * 16 - 100 = -4.
        int lastColumn = Math.min(columns - 1, (viewOffsetX + screenWidth - 1) / tileWidth);
        int lastRow = Math.min(rows - 1, (viewOffsetY + screenHeight - 1) / tileHeight);
        for (int r = viewOffsetY / tileHeight; r <= lastRow; r++) {
            for (int c = viewOffsetX / tileWidth; c <= lastColumn; c++) {
                // This is the row-by-row index, the same order load read the ids in.
                short tile = layer.data[r * columns + c];
                if (tile != -1) {
                    layer.drawTile(g, c * tileWidth - viewOffsetX, r * tileHeight - viewOffsetY, tile);
                }
            }
        }
    }

    public void drawObject(Graphics g, int i) {
        Layer layer = layers[i];
        // posX and posY are map pixels; parts that fall off the screen are cut by the clip.
        g.drawImage(layer.image, layer.posX - viewOffsetX, layer.posY - viewOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Takes each layer's image from the cache, loading the ones it lacks.
     */
    public void loadImages() {
        if (cache == null) {
            cache = new Hashtable();
        }
        for (int i = 0; i < layerCount; i++) {
            Layer layer = layers[i];
            // An empty name means the layer never gets an image, and an image it already holds is
            // kept.
            if (layer.image != null || layer.imageName.length() == 0) {
                continue;
            }
            layer.image = (Image) cache.get(layer.imageName);
            if (layer.image == null) {
                try {
                    layer.image = Image.createImage(layer.imageName);
                    cache.put(layer.imageName, layer.image);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Frees this map's images, in the cache too, until loadImages brings them back.
     */
    public void unloadImages() {
        for (int i = 0; i < layerCount; i++) {
            if (layers[i].image != null) {
                // Removing the name makes the next loadImages read the image from the resource
                // again, also for any other map that uses it.
                cache.remove(layers[i].imageName);
                layers[i].image = null;
            }
        }
    }

    /**
     * Drops the map data. The images stay in the cache for the next map.
     */
    public void release() {
        // After this, drawing and the image methods must not be called, because they index layers.
        layers = null;
        collision = null;
    }

    public static class Layer {

        public int type;
        public String imageName;
        public Image image;
        public int posX;
        public int posY;
        /**
         * rows * columns tile ids, row by row; -1 is an empty cell. Null for type 0.
         */
        public short[] data;
        public int tileWidth;
        public int tileHeight;

        /**
         * Tile ids count row by row through the tileset image, so with a 64 px wide image of 16 px
         * tiles, id 5 is the second tile of the second row.
         */
        public void drawTile(Graphics g, int x, int y, int tile) {
            if (image == null) {
                return;
            }
            int perRow = image.getWidth() / tileWidth;
            // Transform 0 draws the tile unrotated and unmirrored.
            g.drawRegion(image, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Collision values as Sprite reads them: 0 wall, -1 floor that lets the walker slide round
     * corners, 1 to 3 plain floor, 4 to 7 floor at elevation (value - 4) * 2, 8 and 9 pass or
     * block by elevation.
     */
    public static class Grid {

        public byte[] tileData;
    }
}
