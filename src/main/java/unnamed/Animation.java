/*
 * Loads sprite animations from binary resources and draws their frames. The data has three parts:
 * a table of source rectangles in one image, cells that each list parts, and sequences of frames
 * that each pick a cell. Data comes in two ways. The constructor reads one ".bin" file, while
 * loadAll reads the selected entries from the packed "/a" resource through load. Both then call
 * readRects, readCells, readSequences and computeBounds in that order. The image is fetched
 * separately by loadImage and must be present before draw, which renders one cell clipped to a
 * 240-pixel-wide screen and to Collision's vertical band.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

    /**
     * Slot of this entry in the array that loadAll returns; only loadAll sets it.
     */
    public int index;
    public String imageName;
    public String animName;
    /**
     * Passed to MathUtil.getImage on the path without a custom palette.
     */
    public int palette;
    public Image image;
    /**
     * Image size in pixels, set whenever an image is loaded; draw crops rects to it and uses it to
     * mirror source coordinates.
     */
    public short width;
    public short height;

    /**
     * When true, loadImage and unloadImage key the image by paletteId, paletteCount and the
     * equal-length paletteFrom/paletteTo arrays instead of palette.
     */
    public boolean usesCustomPalette = false;
    public byte paletteId = -1;
    public int paletteCount;
    public int[] paletteFrom;
    public int[] paletteTo;

    /**
     * Flat table of four shorts per rect (x, y, width, height in the source image); rect n starts
     * at index n*4.
     */
    private short[] rects;
    /**
     * One array per cell with four values per part: rect id, transform flags (bit 0 horizontal
     * flip, bit 1 vertical flip), x offset and y offset.
     */
    private short[][] cells;
    /**
     * Frames per sequence; the low 10 bits of each entry are a cell index.
     */
    public short[][] sequences;
    /**
     * Per-sequence bounding box filled by computeBounds, covering every part of every frame.
     */
    public short[] minX;
    public short[] maxX;
    public short[] minY;

    public short[] maxY;
    /**
     * Two bytes per sequence, at 2*i and 2*i+1.
     */
    public byte[] offsets;

    public String toString() {
        return "anim:" + animName + "   image:" + imageName;
    }

    public Animation() {
    }

    /**
     * Adds a leading slash if missing, keeps the path without extension as animName, then reads
     * path+".bin". The file's first UTF string is the image base name, to which ".png" is
     * appended. With loadImage false, image, width and height stay unset until loadImage runs.
     */
    public Animation(String animNamePath, int palette, boolean loadImage) {
        try {
            StringBuffer sb = new StringBuffer();
            if (!animNamePath.startsWith("/")) {
                sb.append("/");
            }
            sb.append(animNamePath);
            this.animName = sb.toString();
            sb.append(".bin");

            // The leading slash makes this lookup absolute; a relative name would resolve against
            // the package of String.
            DataInputStream dis = new DataInputStream(sb.toString().getClass().getResourceAsStream(sb.toString()));

            String imgBaseName = dis.readUTF();
            StringBuffer sbImg = new StringBuffer();
            sbImg.append(imgBaseName);
            sbImg.append(".png");

            this.palette = palette;
            this.imageName = sbImg.toString();

            if (loadImage) {
                this.image = MathUtil.getImage(this.imageName, this.palette);
                this.width = (short) this.image.getWidth();
                this.height = (short) this.image.getHeight();
            }

            // The stream is read in sequence, and computeBounds indexes cells and rects by ids
            // that these reads fill in, so this order must hold.
            readRects(dis);
            readCells(dis);
            readSequences(dis);
            computeBounds();

            dis.close();
            dis = null;
        } catch (Throwable e) {
            // A missing resource or a read failure leaves as the original throwable, even though
            // the constructor declares none.
            throw rethrow(e);
        }
    }

    /**
     * keyBits is a bitset: entry i is loaded when bit i%64 of keyBits[i/64] is set, so entries
     * 64-74 need keyBits[1]. Example: keyBits[0] = 5 loads entries 0 and 2. Unselected slots stay
     * null in the result.
     */
    public static Animation[] loadAll(long[] keyBits) throws IOException {
        Animation[] animations = new Animation[75];
        DataInputStream dis = null;
        String resourceName = "/a";
        dis = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
        // The leading short header is read and discarded.
        dis.readShort();
        for (int i = 0; i < 75; ++i) {
            long currentKeyBits = keyBits[i / 64];
            int bitIndex = i % 64;
            // Each entry's byte length lets unselected entries be skipped whole; for selected
            // entries, load's own reads decide where the next entry starts.
            short entrySize = dis.readShort();

            // Only entries whose bit is set are loaded; the others are skipped.
            if ((1L << bitIndex & currentKeyBits) != 0x0L) {
                animations[i] = new Animation();
                animations[i].index = i;
                animations[i].load(dis);
            } else {
                dis.readFully(new byte[entrySize]);
            }
        }
        dis.close();
        dis = null;
        return animations;
    }

    /**
     * Reads an int count, then four ints per rect; each is narrowed to short, so values outside
     * the short range wrap.
     */
    public void readRects(DataInputStream dis) {
        try {
            int rectCount = dis.readInt();
            this.rects = new short[rectCount * 4];

            for (int i = 0; i < rectCount; ++i) {
                this.rects[i * 4] = (short) dis.readInt();
                this.rects[i * 4 + 1] = (short) dis.readInt();
                this.rects[i * 4 + 2] = (short) dis.readInt();
                this.rects[i * 4 + 3] = (short) dis.readInt();
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The cell count is an unsigned byte (0-255). Each cell skips 2 bytes, reads a part count,
     * then four unsigned shorts per part. Values above 32767 turn negative in short storage, which
     * is why readers mask ids and flags with 0xFFFF.
     */
    public void readCells(DataInputStream dis) {
        try {
            int cellCount = dis.readUnsignedByte();
            this.cells = new short[cellCount][];

            for (int i = 0; i < cellCount; ++i) {
                dis.skipBytes(2);
                int cellLen = dis.readUnsignedByte();
                this.cells[i] = new short[cellLen * 4];

                for (int j = 0; j < cellLen * 4; ++j) {
                    this.cells[i][j] = (short) dis.readUnsignedShort();
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Each sequence skips 1 byte and reads a length byte. Its entries are then read low byte
     * first, unlike the big-endian DataInputStream methods, followed by two shorts for offsets.
     */
    public void readSequences(DataInputStream dis) {
        try {
            int seqCount = dis.readUnsignedByte();
            this.sequences = new short[seqCount][];
            this.minX = new short[seqCount];
            this.maxX = new short[seqCount];
            this.minY = new short[seqCount];
            this.maxY = new short[seqCount];
            this.offsets = new byte[seqCount * 2];

            for (int i = 0; i < seqCount; ++i) {
                dis.skipBytes(1);
                int seqLen = dis.readUnsignedByte();
                this.sequences[i] = new short[seqLen];

                for (int j = 0; j < seqLen; ++j) {
                    int low = dis.readUnsignedByte();
                    int high = dis.readUnsignedByte();
                    // Example: bytes 0x05 then 0x01 give 0x0105 = 261.
                    this.sequences[i][j] = (short) (high << 8 | low);
                }

                // Only the high byte of each short is kept: 0x0300 gives 3.
                this.offsets[i * 2] = (byte) (dis.readShort() >> 8);
                this.offsets[i * 2 + 1] = (byte) (dis.readShort() >> 8);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * For each sequence, merges into one box the boxes of all parts, in every frame's cell, that
     * have positive width and height. A flip bit moves a part's box left or up by its size.
     * Example: a part at x=10 with width 6 and a horizontal flip spans 4..10. A sequence with no
     * such part ends with the 9999/-9999 sentinels cast to short.
     */
    public void computeBounds() {
        for (int i = 0; i < this.sequences.length; ++i) {
            int animMinX = 9999;
            int animMaxX = -9999;
            int animMinY = 9999;
            int animMaxY = -9999;

            for (int j = 0; j < this.sequences[i].length; ++j) {
                this.minX[i] = 0;
                this.maxX[i] = 0;
                this.minY[i] = 0;
                this.maxY[i] = 0;
                int cellIndex = this.sequences[i][j] & 0x3FF;

                // An error while reading a frame's cell, such as an out-of-range index, is printed
                // and that frame skipped instead of aborting.
                try {
                    short[] parts = this.cells[cellIndex];

                    for (int k = 0; k < parts.length; k += 4) {
                        int rectId = parts[k] & 0xFFFF;
                        int rectIndex = rectId << 2;
                        int transformFlags = parts[k + 1] & 0xFFFF;
                        int rectX = this.rects[rectIndex + 0];
                        int rectY = this.rects[rectIndex + 1];
                        int rectW = this.rects[rectIndex + 2];
                        int rectH = this.rects[rectIndex + 3];

                        if (rectW > 0 && rectH > 0) {
                            int flipH = 0;
                            int flipV = 0;

                            if ((transformFlags & 0x1) != 0x0) {
                                flipH = (flipH ^ 0x1);
                            }
                            if ((transformFlags & 0x2) != 0x0) {
                                flipV = (flipV ^ 0x1);
                            }
                            int x = parts[k + 2];
                            int y = parts[k + 3];

                            if (flipH != 0) {
                                x -= rectW;
                            }
                            if (flipV != 0) {
                                y -= rectH;
                            }
                            int cellMinX = x;
                            int cellMinY = y;
                            int cellMaxX = x + rectW;
                            int cellMaxY = y + rectH;

                            if (cellMinX < animMinX) {
                                animMinX = cellMinX;
                            }
                            if (cellMaxX > animMaxX) {
                                animMaxX = cellMaxX;
                            }
                            if (cellMinY < animMinY) {
                                animMinY = cellMinY;
                            }
                            if (cellMaxY > animMaxY) {
                                animMaxY = cellMaxY;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.minX[i] = (short) animMinX;
            this.maxX[i] = (short) animMaxX;
            this.minY[i] = (short) animMinY;
            this.maxY[i] = (short) animMaxY;
        }
    }

    /**
     * Reads one packed entry. The image name is used as read, with no ".png" added. If the
     * custom-palette flag is set, a palette block follows. Its short is halved to get the pair
     * count: 8 gives four from and four to ints. The rect, cell and sequence parsing then matches
     * the constructor. No image is loaded here.
     */
    public void load(DataInputStream dis) throws IOException {
        this.imageName = dis.readUTF();
        this.usesCustomPalette = dis.readBoolean();

        if (this.usesCustomPalette) {
            this.paletteId = dis.readByte();
            this.paletteCount = dis.readInt();
            final int paletteStepCount = dis.readShort() / 2;
            this.paletteFrom = new int[paletteStepCount];
            this.paletteTo = new int[paletteStepCount];

            for (int i = 0; i < paletteStepCount; ++i) {
                this.paletteFrom[i] = dis.readInt();
            }
            for (int j = 0; j < paletteStepCount; ++j) {
                this.paletteTo[j] = dis.readInt();
            }
        }

        readRects(dis);
        readCells(dis);
        readSequences(dis);
        computeBounds();
    }

    /**
     * Must run before draw; it caches the image size used for cropping and mirroring.
     */
    public void loadImage() {
        if (this.usesCustomPalette) {
            this.image = MathUtil.getPalettedImage(this.imageName, this.paletteId, this.paletteCount, this.paletteFrom, this.paletteTo);
        } else {
            this.image = MathUtil.getImage(this.imageName, this.palette);
        }
        this.width = (short) this.image.getWidth();
        this.height = (short) this.image.getHeight();
    }

    /**
     * Does nothing without an image. It releases with the same key used to fetch the image, so the
     * palette fields should not change between loadImage and unloadImage.
     */
    public void unloadImage() {
        if (this.image == null) {
            return;
        }
        if (this.usesCustomPalette) {
            MathUtil.releasePalettedImage(this.imageName, this.paletteId, this.paletteCount, this.paletteFrom, this.paletteTo);
        } else {
            MathUtil.releaseImage(this.imageName, this.palette);
        }
        this.image = null;
    }

    /**
     * Drops the image and frame data; the bounds arrays are kept, but draw and computeBounds need
     * rects and cells afterwards.
     */
    public void release() {
        unloadImage();
        this.imageName = null;
        this.rects = null;
        this.cells = null;
        this.sequences = null;
        this.offsets = null;
    }

    /**
     * Draws cell cellId at drawX, drawY. Each part's rect is cropped to the image and skipped if
     * empty. Mirroring negates the part's offset and is XORed with the part's own flip bits, so a
     * flipped part in a mirrored draw comes out unflipped. Parts lying wholly left or right of the
     * 240-pixel width are skipped. The rest are clipped and drawn as the whole image placed so
     * only the rect shows.
     */
    public void draw(Graphics g, int drawX, int drawY, boolean mirrorH, boolean mirrorV, int cellId) {
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        short[] parts = this.cells[cellId];

        for (int i = 0; i < parts.length; i += 4) {
            int rectId = parts[i] & 0xFFFF;
            int rectIndex = rectId << 2;
            int transformFlags = parts[i + 1] & 0xFFFF;
            int rectX = this.rects[rectIndex + 0];
            int rectY = this.rects[rectIndex + 1];
            int rectW = this.rects[rectIndex + 2];
            int rectH = this.rects[rectIndex + 3];

            if (rectX + rectW > this.width) {
                rectW = this.width - rectX;
            }
            if (rectY + rectH > this.height) {
                rectH = this.height - rectY;
            }
            if (rectW <= 0 || rectH <= 0) {
                continue;
            }

            boolean flipH = mirrorH ^ ((transformFlags & 0x1) != 0x0);
            boolean flipV = mirrorV ^ ((transformFlags & 0x2) != 0x0);
            // Example: drawX 100 with offset 20 gives 120, or 80 when mirrored; if the resulting
            // flip is set, width 16 moves it to 64.
            int partX = mirrorH ? (drawX - parts[i + 2]) : (drawX + parts[i + 2]);
            int partY = mirrorV ? (drawY - parts[i + 3]) : (drawY + parts[i + 3]);

            if (flipH) {
                partX -= rectW;
            }
            if (flipV) {
                partY -= rectH;
            }

            int transform = Collision.transform(flipH, flipV);
            if (partX + rectW < 0 || partX >= 240) {
                continue;
            }

            clipX = partX;
            clipY = partY;
            clipWidth = rectW;
            clipHeight = rectH;

            int bandEdge = Collision.clipTop;

            // Clips to the band from Collision.clipTop to clipBottom. Example: clipY 5, clipTop
            // 10, height 20 leaves clipY 10, height 15.
            if (clipY < bandEdge) {
                clipHeight += clipY - bandEdge;
                clipY = bandEdge;
            }
            bandEdge = Collision.clipBottom;
            if (clipY + clipHeight > bandEdge) {
                clipHeight = bandEdge - clipY;
            }
            if (clipX < 0) {
                clipWidth += clipX;
                clipX = 0;
            }
            if (clipX + clipWidth > 240) {
                clipWidth = 240 - clipX;
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(clipX, clipY, clipWidth, clipHeight);

            // Places the image so the rect's source corner lands on partX. When flipped, the image
            // is mirrored, so the rect's distance from the right edge is used: width 64, rectX 8,
            // rectW 16 gives 40.
            int imageX = partX - (flipH ? (this.width - rectX - rectW) : rectX);
            int imageY = partY - (flipV ? (this.height - rectY - rectH) : rectY);

            if (transform == 0) {
                g.drawImage(this.image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Draws the full image with the transform; in MIDP, anchor 0 is treated as
                // TOP|LEFT.
                g.drawRegion(this.image, 0, 0, this.width, this.height, transform, imageX, imageY, 0);
            }
        }
        // Restores the full 240x320 clip for later drawing.
        g.setClip(0, 0, 240, 320);
        g.clipRect(0, 0, 240, 320);
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and checked exceptions pass through. The
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
