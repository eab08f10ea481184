/*
 * Holds one map object or actor: its position, animation playback, collision boxes, per-object
 * parameters and attribute bits, and the per-tick behaviour those bits select. A sprite is
 * constructed, filled from a binary record by load, then set up once by applyAttributes. Each
 * tick, handleInteraction either reads input for the level's current actor or runs one behaviour
 * for other objects (wanderer, chest, sealed item, blocker, switch, trigger). update applies
 * velocity and recomputes visibility, and render, or draw plus advanceFrame, plays the animation.
 * Followers replay their leader's recent moves from a three-slot ring, and the shared static mode
 * switches between following and flying. Many results leave through the level's event fields and
 * runEvent, and through GameData and GameMenu.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprite {

   /**
    * Sequence table and frame images. copyOf shares it by reference, and it stays null when the
    * path constructor fails to load.
    */
   public Animation animation;
   public boolean looping;
   public int posX;
   public int posY;
   /**
    * When set, finishing the last entry of a sequence calls setCollidable(false). It mirrors
    * attribute bit 0x40.
    */
   public boolean reverseOnEnd;
   /**
    * Passed to Animation.draw; mirrors attribute bit 0x2.
    */
   public boolean mirrored;
   /**
    * Position before the last velocity step in update; revertPosition restores it together with
    * prevY.
    */
   public int prevX;
   /**
    * Mirrors attribute bit 0x4. For the shared effect sprite it also means an effect is playing,
    * which summonEffect checks before reusing it.
    */
   public boolean collidable;
   public int prevFrame;
   /**
    * Index of the current sequence in animation.sequences. It also picks the frame extents used by
    * currentLeft and the related methods.
    */
   public int frameIndex;
   /**
    * Entry within the current sequence. advanceFrame keeps it inside the sequence.
    */
   public int frameCursor;
   /**
    * Image index taken from the low 10 bits of the current entry.
    */
   public int frameImage;
   /**
    * Bit field read by load. Bits 0 to 3, 6 and 7 are copied into booleans; the other bits select
    * behaviour, such as 0x20 actor, 0x100 object events, 0x800 wanderer, 0x1000 chest and 0x40000
    * blocker.
    */
   public int attributes;
   /**
    * Ticks spent on the current entry; advanceFrame compares it with the entry's duration.
    */
   public int frameTime;
   public boolean animationDone;
   /**
    * Loaded byte reported to the level as eventOriginX when this object fires an event.
    */
   public short originX;
   public short originY;
   /**
    * Body box as left, top, right, bottom offsets from posX and posY. It is empty until load fills
    * it and is used by collision, terrain and clamping.
    */
   public short[] bounds;
   /**
    * Reach box in the same layout as bounds; attackHits tests it against another sprite's body
    * box.
    */
   public short[] hitBox;
   /**
    * Per-object shorts whose meaning depends on the behaviour, for example team ids for wanderers
    * or category, id and price for chests.
    */
   public short[] params;
   /**
    * Step length in units per tick, used for input, patrols, chases and corner sliding.
    */
   public int moveSpeed;
   /**
    * Mirrors attribute bit 0x1 and is passed to Animation.draw.
    */
   public boolean solid;
   public Stage level;
   /**
    * Zero makes canEscapeTerrain fail. toggleFlying sets it to 2 on take-off and 1 on landing.
    */
   public int state;
   /**
    * Mirrors attribute bit 0x8. For wanderers, false means resting after a battle; followers use
    * it to mark whether they are currently following.
    */
   public boolean active;
   /**
    * Recomputed by update. Followers always count as on screen.
    */
   public boolean onScreen;
   /**
    * Layer value compared by collidesWith when facing matters. It is 8 while flying; terrain codes
    * set it to 0, 2, 4 or 6.
    */
   public int facing;
   /**
    * When set, the sprite is drawn and tested for visibility without the camera offset.
    */
   public boolean screenSpace;
   /**
    * Ring head for followers. Chests and sealed items reuse it to hold their switch bit index.
    */
   private int historyHead;
   /**
    * While set, touching a wanderer does not start a battle.
    */
   public static boolean inputLocked;
   /**
    * When non-null, update runs the follower logic instead of moving by velocity.
    */
   public Sprite leader;
   private int historyTail;
   private int historyCount;
   /**
    * Three slots of six ints filled by setLeader and recordHistory.
    */
   private int[][] history;
   /**
    * Shared follower mode: 0 follow and reseed, 1 follow, 2 gather on the leader while flying.
    */
   public static int mode;
   public int prevY;
   /**
    * Destination used while attribute bit 0x400 (flag 10) is set.
    */
   public int targetX;
   public int targetY;
   /**
    * Ticks a wanderer has rested since its last battle.
    */
   private int waitTicks;
   /**
    * Ends of the wanderer's patrol segment, set by pickPatrolDirection.
    */
   private int minX;
   private int minY;
   private int maxX;
   private int maxY;
   /**
    * True while a wanderer chases the actor after its reach box covered it, false while it walks
    * its segment.
    */
   public boolean patrolling;
   private boolean patrolHorizontal;
   /**
    * Next switch bit index handed to chests and sealed items by applyAttributes, shared by all
    * sprites.
    */
   public static int objectCounter;
   /**
    * Direction 0 to 3 added to a sequence base by wander and setVelocityToward.
    */
   private int facingDir;
   /**
    * Per-tick displacement added to posX by update.
    */
   public int velX;
   public int velY;
   public static int frameRate;
   public static int sightRange;
   public static int sightRangeSq;
   public static int alertRadius;

   static {
      Sprite.inputLocked = false;
      Sprite.objectCounter = 0;
      Sprite.frameRate = 60;
      Sprite.sightRange = 50 * 50;
      Sprite.sightRangeSq = 86 * 86;
      Sprite.alertRadius = 80;
   }

   /**
    * Leaves animation null and all boxes empty; copyOf starts from this state and fills it in.
    */
   public Sprite() {
      this.looping = true;
      this.bounds = new short[0];
      this.hitBox = new short[0];
      this.params = new short[0];
      this.active = true;
      this.onScreen = true;
      this.screenSpace = false;
      this.history = null;
      this.historyHead = 0;
      this.historyTail = 0;
      this.historyCount = 0;
      this.patrolling = true;
      this.patrolHorizontal = true;
      this.facingDir = 0;
   }

   /**
    * Loads the animation from the given path, swallowing any exception so that animation stays
    * null on failure. The sprite ends inactive and non-collidable.
    */
   public Sprite(final String files, final int sequenceCount, final boolean loopFrames) {
      this.looping = true;
      this.bounds = new short[0];
      this.hitBox = new short[0];
      this.params = new short[0];
      this.active = true;
      this.onScreen = true;
      this.screenSpace = false;
      this.history = null;
      this.historyHead = 0;
      this.historyTail = 0;
      this.historyCount = 0;
      this.patrolling = true;
      this.patrolHorizontal = true;
      this.facingDir = 0;
      try {
         this.animation = new Animation(files, sequenceCount, loopFrames);
      }
      catch (final Exception ex) {}
      this.collidable = false;
      this.active = false;
   }

   /**
    * Binds level, which the event, terrain and behaviour methods dereference.
    */
   public Sprite(final Stage stage) {
      this.looping = true;
      this.bounds = new short[0];
      this.hitBox = new short[0];
      this.params = new short[0];
      this.active = true;
      this.onScreen = true;
      this.screenSpace = false;
      this.history = null;
      this.historyHead = 0;
      this.historyTail = 0;
      this.historyCount = 0;
      this.patrolling = true;
      this.patrolHorizontal = true;
      this.facingDir = 0;
      this.level = stage;
   }

   /**
    * Reads one object record in a fixed order. The fields after the leading short add up to 28
    * bytes: three single bytes, an int, one skipped byte, two position shorts and eight box
    * shorts. The leading short minus 28, halved, is therefore the count of trailing parameter
    * shorts, so 32 gives 2.
    */
   public void load(final DataInputStream inputStream) throws IOException {
      final int paramCount = (inputStream.readShort() - 28) / 2;
      this.originX = (short)inputStream.readUnsignedByte();
      this.frameIndex = inputStream.readUnsignedByte();
      // Signed byte, so state ranges from -128 to 127.
      this.state = inputStream.readByte();
      this.attributes = inputStream.readInt();
      // Bit n matches flag index n in setFlag and getFlag for indices 0, 1, 2, 3, 6 and 7.
      this.solid = ((this.attributes & 0x1) != 0x0);
      this.mirrored = ((this.attributes & 0x2) != 0x0);
      this.collidable = ((this.attributes & 0x4) != 0x0);
      this.active = ((this.attributes & 0x8) != 0x0);
      this.reverseOnEnd = ((this.attributes & 0x40) != 0x0);
      this.screenSpace = ((this.attributes & 0x80) != 0x0);
      inputStream.skipBytes(1);
      this.posX = inputStream.readShort();
      this.posY = inputStream.readShort();
      this.bounds = new short[4];
      this.bounds[0] = inputStream.readShort();
      this.bounds[1] = inputStream.readShort();
      this.bounds[2] = inputStream.readShort();
      // Boxes are stored as left, top, width and height. Adding the origin turns the third and
      // fourth values into right and bottom, so left -8 with width 15 gives right 7.
      this.bounds[2] += this.bounds[0];
      this.bounds[3] = inputStream.readShort();
      this.bounds[3] += this.bounds[1];
      this.hitBox = new short[4];
      this.hitBox[0] = inputStream.readShort();
      this.hitBox[1] = inputStream.readShort();
      this.hitBox[2] = inputStream.readShort();
      this.hitBox[2] += this.hitBox[0];
      this.hitBox[3] = inputStream.readShort();
      this.hitBox[3] += this.hitBox[1];
      // With no trailing shorts, params keeps the empty array from the constructor, so getParam
      // returns -1 and setParam does nothing.
      if (paramCount != 0) {
         this.params = new short[paramCount];
         for (int i = 0; i < paramCount; ++i) {
            this.params[i] = inputStream.readShort();
         }
      }
   }

   public Sprite duplicate() {
      return this.copyOf(this);
   }

   /**
    * Builds a new sprite from source, not from this. The Animation and level are shared by
    * reference, and the three box arrays get fresh copies, so changing one sprite's boxes leaves
    * the other's unchanged. Leader, history, patrol segment, targets and previous position stay at
    * constructor defaults.
    */
   public Sprite copyOf(final Sprite source) {
      final Sprite copy = new Sprite();
      copy.level = source.level;
      copy.originX = source.originX;
      copy.animation = source.animation;
      copy.frameIndex = source.frameIndex;
      copy.prevFrame = source.prevFrame;
      copy.frameCursor = source.frameCursor;
      copy.frameImage = source.frameImage;
      copy.frameTime = source.frameTime;
      copy.looping = source.looping;
      copy.animationDone = source.animationDone;
      copy.state = source.state;
      copy.facing = source.facing;
      copy.attributes = source.attributes;
      copy.solid = source.solid;
      copy.mirrored = source.mirrored;
      copy.active = source.active;
      copy.collidable = source.collidable;
      copy.onScreen = source.onScreen;
      copy.reverseOnEnd = source.reverseOnEnd;
      copy.screenSpace = source.screenSpace;
      copy.posX = source.posX;
      copy.posY = source.posY;
      copy.velX = source.velX;
      copy.velY = source.velY;
      copy.moveSpeed = source.moveSpeed;
      copy.bounds = new short[source.bounds.length];
      System.arraycopy(source.bounds, 0, copy.bounds, 0, source.bounds.length);
      copy.hitBox = new short[source.hitBox.length];
      System.arraycopy(source.hitBox, 0, copy.hitBox, 0, source.hitBox.length);
      copy.params = new short[source.params.length];
      System.arraycopy(source.params, 0, copy.params, 0, source.params.length);
      return copy;
   }

   /**
    * Releases the animation and nulls the box arrays. Later calls that read animation, bounds,
    * hitBox or params on this sprite throw NullPointerException.
    */
   public void release() {
      if (this.animation != null) {
         this.animation.release();
         this.animation = null;
      }
      this.bounds = null;
      this.hitBox = null;
      this.params = null;
   }

   /**
    * Flag index n stands for attribute bit 1 << n. Indices 0, 1, 2, 3, 6 and 7 write only the
    * boolean copies; 2 and 3 go through setCollidable and setActive, so events can run, and the
    * attributes word keeps its old bits there. Other indices set or clear the bit itself, so index
    * 10 is 0x400, the move-to-target bit that update checks.
    */
   public void setFlag(final int index, final boolean value) {
      if (index == 0) {
         this.solid = value;
      }
      else if (index == 1) {
         this.mirrored = value;
      }
      else if (index == 2) {
         this.setCollidable(value);
      }
      else if (index == 3) {
         this.setActive(value);
      }
      else if (index == 6) {
         this.reverseOnEnd = value;
      }
      else if (index == 7) {
         this.screenSpace = value;
      }
      else if (value) {
         this.attributes |= 1 << index;
      }
      else {
         this.attributes &= ~(1 << index);
      }
   }

   /**
    * Counts sequences, not the entries of one sequence; animation must be non-null.
    */
   public int frameCount() {
      return this.animation.sequences.length;
   }

   /**
    * Reads the booleans for the six mirrored indices and the attributes word for all others,
    * matching what setFlag writes.
    */
   public boolean getFlag(final int index) {
      if (index == 0) {
         return this.solid;
      }
      if (index == 1) {
         return this.mirrored;
      }
      if (index == 2) {
         return this.collidable;
      }
      if (index == 3) {
         return this.active;
      }
      if (index == 6) {
         return this.reverseOnEnd;
      }
      if (index == 7) {
         return this.screenSpace;
      }
      return (this.attributes & 1 << index) != 0x0;
   }

   /**
    * Deactivating while GameEngine.instance is null records this object's origin and sequence in
    * the level's event fields. Unlike setCollidable, it runs no event.
    */
   public void setActive(final boolean active) {
      this.active = active;
      if (!active && GameEngine.instance == null) {
         this.level.eventOriginX = this.originX;
         this.level.eventOriginY = this.originY;
         this.level.eventFrame = this.frameIndex;
      }
   }

   /**
    * Clearing collidable while GameEngine.instance is null records origin and sequence, then runs
    * level event 11. advanceFrame reaches this when a reverseOnEnd sequence ends, and
    * applyRareItem reaches it when an item is taken.
    */
   public void setCollidable(final boolean collidable) {
      this.collidable = collidable;
      if (!collidable && GameEngine.instance == null) {
         this.level.eventOriginX = this.originX;
         this.level.eventOriginY = this.originY;
         this.level.eventFrame = this.frameIndex;
         this.level.runEvent(11);
      }
   }

   /**
    * Only the upper bound is checked. The value is cut to a short, so 70000 is stored as 4464.
    */
   public void setParam(final int index, final int value) {
      if (index >= this.params.length) {
         return;
      }
      this.params[index] = (short)value;
   }

   /**
    * Returns -1 past the end, including for a sprite with no parameters.
    */
   public short getParam(final int index) {
      if (index >= this.params.length) {
         return -1;
      }
      return this.params[index];
   }

   /**
    * restart starts the sequence over even when it is unchanged. Indexes wrap, so 10 with 8 sequences
    * becomes 2. A negative index is stored as is, and frameImage keeps its old value.
    */
   public void setAnimation(final int frameIndex, final boolean restart) {
      if (!restart && this.frameIndex == frameIndex) {
         return;
      }
      this.prevFrame = this.frameIndex;
      this.frameIndex = frameIndex;
      this.frameCursor = 0;
      if (this.frameIndex >= 0) {
         this.frameIndex %= this.animation.sequences.length;
         // Taking the first entry's image at once stops draw from showing an image of the old
         // sequence before the first tick elapses.
         this.frameImage = (this.animation.sequences[this.frameIndex][0] & 0x3FF);
      }
      // Zeroing both fields lets advanceFrame time the first entry from the start and report the
      // new sequence's end separately.
      this.frameTime = 0;
      this.animationDone = false;
   }

   /**
    * Advances the animation one tick. frameTime counts ticks on the current entry, and when it
    * reaches that entry's duration the cursor steps on and the image changes; entry 0x0C05 lasts 3
    * ticks and shows image 5. A duration of 0 acts like 1, because frameTime is incremented before
    * the test.
    */
   public void advanceFrame() {
      ++this.frameTime;
      // each sequence entry holds the frame duration above bit 10 and the image index in the low 10 bits
      if (this.animation != null && this.frameCursor < this.animation.sequences[this.frameIndex].length && this.frameTime >= (this.animation.sequences[this.frameIndex][this.frameCursor] & 0xFFFF) >> 10) {
         ++this.frameCursor;
         if (this.frameCursor >= this.animation.sequences[this.frameIndex].length) {
            // Passing the last entry runs level event 9 for objects with attribute 0x100 while
            // GameEngine.instance is null.
            this.animationDone = true;
            if ((this.attributes & 0x100) != 0x0 && GameEngine.instance == null) {
               this.level.eventOriginX = this.originX;
               this.level.eventOriginY = this.originY;
               this.level.eventFrame = this.frameIndex;
               this.level.runEvent(9);
            }
            // animationDone was just set, so only reverseOnEnd decides here, and
            // setCollidable(false) can run event 11.
            if (this.reverseOnEnd && this.animationDone) {
               this.setCollidable(false);
            }
            if (this.looping) {
               this.frameCursor = 0;
            }
            else {
               // Stepping back keeps the cursor on the last entry, so the frameImage read below
               // stays in range and the sprite holds its final image. animationDone stays true.
               --this.frameCursor;
            }
         }
         this.frameImage = (this.animation.sequences[this.frameIndex][this.frameCursor] & 0x3FF);
         this.frameTime = 0;
      }
   }

   /**
    * Sums the duration bits of every entry in the current sequence: durations 3, 3 and 4 give 10
    * ticks for one full pass.
    */
   public int totalDuration() {
      int total = 0;
      for (int i = 0; i < this.animation.sequences[this.frameIndex].length; ++i) {
         total += (this.animation.sequences[this.frameIndex][i] & 0xFFFF) >> 10;
      }
      return total;
   }

   /**
    * Per-sequence extents come from the Animation's minX, maxX, minY and maxY tables, indexed by
    * sequence and relative to the sprite position.
    */
   public int getFrameLeft(final int sequence) {
      return this.animation.minX[sequence];
   }

   public int getFrameRight(final int sequence) {
      return this.animation.maxX[sequence];
   }

   public int getFrameTop(final int sequence) {
      return this.animation.minY[sequence];
   }

   public int getFrameBottom(final int sequence) {
      return this.animation.maxY[sequence];
   }

   /**
    * The same extents for the current sequence. update and the tile drawing methods use these,
    * whereas collision uses bounds.
    */
   public int currentLeft() {
      return this.animation.minX[this.frameIndex];
   }

   public int currentRight() {
      return this.animation.maxX[this.frameIndex];
   }

   public int currentTop() {
      return this.animation.minY[this.frameIndex];
   }

   public int currentBottom() {
      return this.animation.maxY[this.frameIndex];
   }

   /**
    * Right minus left, so extents -10 and 10 give a width of 20.
    */
   public int currentWidth() {
      return this.getFrameRight(this.frameIndex) - this.getFrameLeft(this.frameIndex);
   }

   public int currentHeight() {
      return this.getFrameBottom(this.frameIndex) - this.getFrameTop(this.frameIndex);
   }

   /**
    * cameraX and cameraY are the camera offset; screenSpace sprites ignore it.
    */
   public void draw(final Graphics g, final int cameraX, final int cameraY) {
      int screenX = this.posX;
      int screenY = this.posY;
      if (!this.screenSpace) {
         screenX = this.posX - cameraX;
         screenY = this.posY - cameraY;
      }
      // Draws the image chosen by setAnimation or advanceFrame, passing solid and mirrored along.
      this.animation.draw(g, screenX, screenY, this.solid, this.mirrored, this.frameImage);
   }

   /**
    * Redraws each non-empty tile of the layer under the frame box. A tile is redrawn only when the
    * run of non-empty tiles below it ends at or below posY; for example, tileHeight 16 with first
    * empty row 5 needs 80 >= posY. Type 0 object layers from that layer upward that overlap such a tile are
    * drawn again.
    */
   public void drawOverlappingTiles(final int layer, final Graphics g) {
      // The frame box is in map coordinates: animation extents offset by the position, then
      // divided into tile columns and rows and clamped to the grid.
      final int left = this.posX + this.currentLeft();
      final int right = this.posX + this.currentRight();
      final int top = this.posY + this.currentTop();
      final int bottom = this.posY + this.currentBottom();
      final int leftColumn = left / this.level.tileMap.tileWidth;
      final int topRow = top / this.level.tileMap.tileHeight;
      final int rightColumn = right / this.level.tileMap.tileWidth;
      final int bottomRow = bottom / this.level.tileMap.tileHeight;
      final int firstColumn = MathUtil.clamp(leftColumn, 0, this.level.tileMap.columns - 1);
      final int lastColumn = MathUtil.clamp(rightColumn, 0, this.level.tileMap.columns - 1);
      final int firstRow = MathUtil.clamp(topRow, 0, this.level.tileMap.rows - 1);
      final int lastRow = MathUtil.clamp(bottomRow, 0, this.level.tileMap.rows - 1);
      for (int i = firstColumn; i <= lastColumn; ++i) {
        int j = firstRow;
         while (j <= lastRow) {
            int tileIndex = j * this.level.tileMap.columns + i;
            // Guards against indexes past the end of this layer's data.
            if (tileIndex <= this.level.tileMap.layers[layer].data.length - 1) {
                final short tile = this.level.tileMap.layers[layer].data[tileIndex];
                if (tile != -1) {
                    boolean reachedEnd = false;
                    int endRow = j;
                    // walk down the column to the first empty tile
                    while (!reachedEnd) {
                        if (this.level.tileMap.layers[layer].data[tileIndex] == -1) {
                           reachedEnd = true;
                        }
                        else {
                           ++endRow;
                           if (endRow >= this.level.tileMap.rows) {
                              reachedEnd = true;
                           }
                           tileIndex += this.level.tileMap.columns;
                        }
                    }
                    if (endRow * this.level.tileMap.tileHeight >= this.posY) {
                        // Tiles are drawn at their grid position minus the map's view offset,
                        // which puts them in screen coordinates.
                        this.level.tileMap.layers[layer].drawTile(g, i * this.level.tileMap.tileWidth - this.level.tileMap.viewOffsetX, j * this.level.tileMap.tileHeight - this.level.tileMap.viewOffsetY, tile);
                        // Type 0 layers with an image, from this layer upward, are drawn whole
                        // again when their image rectangle meets this tile, so they stay above the
                        // redrawn tile.
                        for (int l = layer; l < this.level.tileMap.layerCount; ++l) {
                            final int layerX = this.level.tileMap.layers[l].posX;
                            final int layerY = this.level.tileMap.layers[l].posY;
                            if (this.level.tileMap.layers[l].image != null && this.level.tileMap.layers[l].type == 0) {
                                final int width = this.level.tileMap.layers[l].image.getWidth();
                                final int height = this.level.tileMap.layers[l].image.getHeight();
                                if (Collision.overlaps(i * this.level.tileMap.tileWidth, j * this.level.tileMap.tileHeight, i * this.level.tileMap.tileWidth + this.level.tileMap.tileWidth, this.level.tileMap.tileHeight + j * this.level.tileMap.tileHeight, layerX, layerY, width + layerX, layerY + height)) {
                                   this.level.tileMap.drawObject(g, l);
                                }
                            }
                        }
                    }
                }
            }
            ++j;
         }
      }
   }

   /**
    * Draws the object layer clipped to the frame box, only when it overlaps that box and its bottom
    * edge lies below posY.
    */
   public void drawTileObject(final int layer, final Graphics g) {
      final int left = this.posX + this.currentLeft();
      final int right = this.posX + this.currentRight();
      final int top = this.posY + this.currentTop();
      final int bottom = this.posY + this.currentBottom();
      final int layerX = this.level.tileMap.layers[layer].posX;
      final int layerY = this.level.tileMap.layers[layer].posY;
      final int width = this.level.tileMap.layers[layer].image.getWidth();
      final int height = this.level.tileMap.layers[layer].image.getHeight();
      if (Collision.overlaps(left, top, right, bottom, layerX, layerY, width + layerX, layerY + height) && layerY + height > this.posY) {
         // The clip is the frame box in screen coordinates, so only the part of the object layer
         // that covers the sprite is redrawn.
         g.setClip(left - this.level.tileMap.viewOffsetX, top - this.level.tileMap.viewOffsetY, right - left, bottom - top);
         g.clipRect(left - this.level.tileMap.viewOffsetX, top - this.level.tileMap.viewOffsetY, right - left, bottom - top);
         this.level.tileMap.drawObject(g, layer);
         // Resets the clip to the whole 240 by 320 area for later drawing.
         Collision.clipTo(g, 0, 0, 240, 320);
      }
   }

   /**
    * Draws at the map position with no camera offset, then advances the animation. The image drawn
    * is therefore the one chosen on the previous tick.
    */
   public void render(final Graphics g) {
      this.draw(g, 0, 0);
      this.advanceFrame();
   }

   /**
    * Makes this sprite a follower. It jumps to the leader's position, copies the leader's state,
    * facing and looping, and seeds slot 0 of the history ring with the leader's current values.
    * With count 1 and head and tail both at 0, recordHistory must add two more entries before
    * replay starts. A null leader leaves everything unchanged.
    */
   public void setLeader(final Sprite leader) {
      if (leader == null) {
         return;
      }
      this.leader = leader;
      // Each slot holds x, y, state, facing, sequence and a looping flag stored as 1 or 0.
      this.history = new int[3][6];
      this.history[0][0] = leader.posX;
      this.history[0][1] = leader.posY;
      this.history[0][2] = leader.state;
      this.history[0][3] = leader.facing;
      this.history[0][4] = leader.frameIndex;
      this.looping = leader.looping;
      this.state = leader.state;
      this.facing = leader.facing;
      this.posX = leader.posX;
      this.posY = leader.posY;
      this.historyHead = 0;
      this.historyCount = 1;
      this.historyTail = this.historyHead;
   }

   /**
    * Runs each tick for followers from update, branching on the shared mode. Mode 0 reseeds a
    * follower that was switched off and syncs its sequence before recording. Mode 1 only records.
    * Mode 2, set by toggleFlying on take-off, pins the follower onto the leader and, on its first
    * tick, copies state and facing and switches it off. Other mode values do nothing.
    */
   private void updateMode() {
      switch (Sprite.mode) {
         case 0: {
            if (!this.active) {
               this.active = true;
               this.setLeader(this.leader);
               // Modulo 8 drops the flying offset of 8, so the follower shows the matching walking
               // sequence.
               this.setAnimation(this.leader.frameIndex % 8, true);
            }
            this.recordHistory();
            break;
         }
         case 1: {
            this.active = true;
            this.recordHistory();
            break;
         }
         case 2: {
            this.posX = this.leader.posX;
            this.posY = this.leader.posY;
            if (this.active) {
               this.state = this.leader.state;
               this.facing = this.leader.facing;
               this.active = false;
               break;
            }
            break;
         }
      }
   }

   /**
    * Until three entries exist, each call appends the leader's current values at the next head
    * slot. After that, each call moves the follower to the oldest entry at tail. If the leader is
    * moving, that slot is overwritten with the leader's current values and tail advances, so the
    * follower trails three entries behind. Trace: the seed sits at 0, heads 1 and 2 fill the ring,
    * then the next call replays slot 0, refills it and sets tail to 1.
    */
   private void recordHistory() {
      if (this.historyCount < 3) {
         this.historyHead = (this.historyHead + 1) % 3;
         this.history[this.historyHead][0] = this.leader.posX;
         this.history[this.historyHead][1] = this.leader.posY;
         this.history[this.historyHead][2] = this.leader.state;
         this.history[this.historyHead][3] = this.leader.facing;
         // Only walking sequences 0 to 7 are stored.
         this.history[this.historyHead][4] = this.leader.frameIndex % 8;
         this.history[this.historyHead][5] = (this.leader.looping ? 1 : 0);
         ++this.historyCount;
      }
      else {
         this.posX = this.history[this.historyTail][0];
         this.posY = this.history[this.historyTail][1];
         this.state = this.history[this.historyTail][2];
         this.facing = this.history[this.historyTail][3];
         this.frameIndex = this.history[this.historyTail][4];
         this.looping = (this.history[this.historyTail][5] == 1);
         // restart false keeps the walk cycle running when the same sequence repeats.
         this.setAnimation(this.frameIndex, false);
         this.velX = this.leader.velX;
         this.velY = this.leader.velY;
         // A standing leader adds no entry and tail stays put, so the follower holds its place
         // instead of filling the ring with identical steps.
         if (this.leader.velX == 0 && this.leader.velY == 0) {
            this.velX = 0;
            this.velY = 0;
         }
         else {
            this.historyHead = this.historyTail;
            this.history[this.historyHead][0] = this.leader.posX;
            this.history[this.historyHead][1] = this.leader.posY;
            this.history[this.historyHead][2] = this.leader.state;
            this.history[this.historyHead][3] = this.leader.facing;
            this.history[this.historyHead][4] = this.leader.frameIndex % 8;
            this.history[this.historyHead][5] = (this.leader.looping ? 1 : 0);
            this.historyTail = (this.historyTail + 1) % 3;
         }
      }
   }

   /**
    * Moves a non-follower by its velocity after saving prevX and prevY for revertPosition. It then
    * clamps the current actor inside the map, finishes any move-to-target and recomputes onScreen.
    * Followers only run updateMode and always count as on screen.
    */
   public void update() {
      if (this.leader != null) {
         this.updateMode();
         this.onScreen = true;
         return;
      }
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.posX += this.velX;
      this.posY += this.velY;
      if (this == this.level.currentActor) {
         // Keeps the body box inside the map: with bounds -8 and 7 and mapWidth 640, posX stays
         // within 8 to 633.
         this.posX = MathUtil.clamp(this.posX, 0 - this.bounds[0], this.level.mapWidth - this.bounds[2]);
         this.posY = MathUtil.clamp(this.posY, 0 - this.bounds[1], this.level.mapHeight - this.bounds[3]);
      }
      // Flag 10 marks a move to targetX and targetY. An axis snaps to the target once it is within
      // one step, so posX 97 with target 100 and velX 4 becomes 100. When both axes match,
      // velocity stops and the flag clears.
      if (this.getFlag(10)) {
         if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
            this.posX = this.targetX;
         }
         if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
            this.posY = this.targetY;
         }
         if (this.posX == this.targetX && this.posY == this.targetY) {
            this.velX = 0;
            this.velY = 0;
            this.setFlag(10, false);
         }
      }
      final int currentRight = this.currentRight();
      final int currentLeft = this.currentLeft();
      final int currentBottom = this.currentBottom();
      final int currentTop = this.currentTop();
      // Screen-space sprites test the body box against the screen rectangle; map sprites test the
      // frame extents against the camera rectangle.
      if (this.screenSpace) {
         this.onScreen = (this.posX + this.bounds[2] >= 0 && this.posX + this.bounds[0] <= this.level.screenWidth && this.posY + this.bounds[3] >= 0 && this.posY + this.bounds[1] <= this.level.screenHeight);
      }
      else {
         this.onScreen = (this.posX + currentRight >= this.level.cameraX && this.posX + currentLeft <= this.level.cameraX + this.level.screenWidth && this.posY + currentBottom >= this.level.cameraY && this.posY + currentTop <= this.level.cameraY + this.level.screenHeight);
      }
   }

   /**
    * Undoes the last velocity step of update; pushPlayer uses it to stop sprites at a blocker.
    */
   public void revertPosition() {
      this.posX = this.prevX;
      this.posY = this.prevY;
   }

   /**
    * Tests the two body boxes in map coordinates. Unless ignoreFacing is set, both must also share
    * the same facing value, so a flying actor with facing 8 only meets sprites whose facing is
    * also 8. A null other gives false.
    */
   public boolean collidesWith(final Sprite other, final boolean ignoreFacing) {
      if (other == null) {
         return false;
      }
      final boolean rectOverlap = MathUtil.rectOverlap(this.posX + this.bounds[0], this.posY + this.bounds[1], this.posX + this.bounds[2], this.posY + this.bounds[3], other.posX + other.bounds[0], other.posY + other.bounds[1], other.posX + other.bounds[2], other.posY + other.bounds[3]);
      if (ignoreFacing) {
         return rectOverlap;
      }
      return this.facing == other.facing && rectOverlap;
   }

   /**
    * The same test as collidesWith, but with this sprite's hitBox against the other sprite's body
    * box.
    */
   public boolean attackHits(final Sprite other, final boolean ignoreFacing) {
      if (other == null) {
         return false;
      }
      final boolean rectOverlap = MathUtil.rectOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[3], other.posX + other.bounds[0], other.posY + other.bounds[1], other.posX + other.bounds[2], other.posY + other.bounds[3]);
      if (ignoreFacing) {
         return rectOverlap;
      }
      return this.facing == other.facing && rectOverlap;
   }

   /**
    * One-time setup after load. A collidable object first runs update to set its visibility, and
    * canEscapeTerrain is called only for its side effect of setting facing from the terrain
    * underneath. After that, at most one behaviour setup runs, checked in the order 0x800, 0x1000,
    * 0x4000, 0x80000.
    */
   public void applyAttributes() {
      if (this.collidable) {
         this.update();
      }
      // Attribute 0x20 registers the object in actorById under params[0], with speed 8 and a fixed
      // 15 by 15 body box.
      if ((this.attributes & 0x20) != 0x0) {
         this.level.actorById[this.params[0]] = this;
         this.moveSpeed = 8;
         this.bounds[0] = -8;
         this.bounds[1] = -11;
         this.bounds[2] = 7;
         this.bounds[3] = 4;
      }
      this.canEscapeTerrain();
      // Attribute 0x800 makes a wanderer: slow calm walking on a random segment, with a 64 by 64
      // reach box centred on it.
      if ((this.attributes & 0x800) != 0x0) {
         this.moveSpeed = 2;
         this.patrolling = false;
         this.pickPatrolDirection();
         this.hitBox[0] = -32;
         this.hitBox[1] = -32;
         this.hitBox[2] = 32;
         this.hitBox[3] = 32;
         GameMenu.addPendingId(this);
      }
      else if ((this.attributes & 0x1000) != 0x0) {
         // A chest takes the next switch bit. If that bit is already set in the current switch
         // word, the chest starts on sequence 1, which collectItem treats as already taken. The
         // shift uses only the low five bits of objectCounter, so only counts 0 to 31 give
         // distinct bits.
         this.frameIndex = ((GameData.switchBits[GameData.switchIndex] & 1 << Sprite.objectCounter) != 0x0) ? 1 : 0;
         // historyHead keeps this object's switch bit index
         this.historyHead = Sprite.objectCounter;
         ++Sprite.objectCounter;
      }
      else if ((this.attributes & 0x4000) != 0x0) {
         // Attribute 0x4000 makes this the level's shared effect sprite used by summonEffect. With
         // reverseOnEnd set, it turns itself non-collidable, and so free for reuse, when its
         // sequence ends, even while looping.
         this.level.spareActor = this;
         this.level.spareActor.state = 2;
         this.reverseOnEnd = true;
      }
      else if ((this.attributes & 0x80000) != 0x0) {
         // A sealed item uses the same bit numbering. A set bit means it was already taken, so it
         // starts non-collidable, which can run event 11.
         this.setCollidable((GameData.switchBits[GameData.switchIndex] & 1 << Sprite.objectCounter) == 0x0);
         this.historyHead = Sprite.objectCounter;
         ++Sprite.objectCounter;
      }
   }

   /**
    * Per-tick behaviour. The current actor reads input; every other object first reports touch
    * events, then runs the first behaviour whose attribute matches, in the order shown. 0x40000
    * together with 0x80000 is a sealed item that also blocks, while 0x40000 alone only blocks.
    */
   public void handleInteraction() {
      if (this == this.level.currentActor) {
         this.handlePlayerInput();
      }
      else {
         this.checkCollisions();
         if ((this.attributes & 0x800) != 0x0) {
            this.wander();
         }
         else if ((this.attributes & 0x1000) != 0x0) {
            this.collectItem();
         }
         else if ((this.attributes & 0x40000) != 0x0 && (this.attributes & 0x80000) != 0x0) {
            this.applyRareItem();
            this.pushPlayer();
         }
         else if ((this.attributes & 0x40000) != 0x0) {
            this.pushPlayer();
         }
         else if ((this.attributes & 0x2000) != 0x0) {
            this.triggerSwitch();
         }
         else if ((this.attributes & 0x8000) != 0x0) {
            this.activate();
         }
         else if ((this.attributes & 0x10000) != 0x0) {
            this.applyTouchTrigger();
         }
         else if ((this.attributes & 0x20000) != 0x0) {
            this.triggerEvent();
         }
      }
   }

   /**
    * Reports contact with the current actor as event 4 (body boxes) and event 5 (this hit box on
    * its body), ignoring facing. Objects with 0x100 also test every other collidable candidate
    * with 0x100 and report events 6 and 7, filling the level's other* fields with that candidate's
    * origin and sequence first.
    */
   public void checkCollisions() {
      if (this.collidesWith(this.level.currentActor, true)) {
         this.level.eventOriginX = this.originX;
         this.level.eventOriginY = this.originY;
         this.level.eventFrame = this.frameIndex;
         this.level.runEvent(4);
      }
      if (this.attackHits(this.level.currentActor, true)) {
         this.level.eventOriginX = this.originX;
         this.level.eventOriginY = this.originY;
         this.level.eventFrame = this.frameIndex;
         this.level.runEvent(5);
      }
      if ((this.attributes & 0x100) != 0x0) {
         for (int i = 0; i < this.level.candidateCount; ++i) {
            if (this.level.candidates[i] != null && this.level.candidates[i].collidable && (this.level.candidates[i].attributes & 0x100) != 0x0 && this.level.candidates[i] != this) {
               if (this.collidesWith(this.level.candidates[i], true)) {
                  this.level.eventOriginX = this.originX;
                  this.level.eventOriginY = this.originY;
                  this.level.eventFrame = this.frameIndex;
                  this.level.otherOriginX = this.level.candidates[i].originX;
                  this.level.otherOriginY = this.level.candidates[i].originY;
                  this.level.otherFrame = this.level.candidates[i].frameIndex;
                  this.level.runEvent(6);
               }
               if (this.attackHits(this.level.candidates[i], true)) {
                  this.level.eventOriginX = this.originX;
                  this.level.eventOriginY = this.originY;
                  this.level.eventFrame = this.frameIndex;
                  this.level.otherOriginX = this.level.candidates[i].originX;
                  this.level.otherOriginY = this.level.candidates[i].originY;
                  this.level.otherFrame = this.level.candidates[i].frameIndex;
                  this.level.runEvent(7);
               }
            }
         }
      }
   }

   /**
    * Per-tick wanderer logic. After a battle the wanderer stands still, and it becomes active
    * again only after 200 such ticks and only when params[0] is 1. Otherwise it starts a battle on
    * touching the actor, chases while its reach box covers the actor, and otherwise walks its
    * segment back and forth.
    */
   public void wander() {
      if (!this.active) {
         this.velY = this.velX = 0;
         ++this.waitTicks;
         if (this.waitTicks >= 200 && this.params[0] == 1) {
            this.active = true;
         }
         return;
      }
      // Calm walking is held inside the segment. An overshoot lands exactly on an end, which the
      // equality test below turns into a bounce.
      if (!this.patrolling) {
         this.posX = MathUtil.clamp(this.posX, this.minX, this.maxX);
         this.posY = MathUtil.clamp(this.posY, this.minY, this.maxY);
      }
      this.resolveTileCollision();
      // Starting a battle needs equal facing, unlocked input and at least one team entry after
      // params[0].
      if (this.active && this.collidesWith(this.level.currentActor, false) && !Sprite.inputLocked && this.params.length >= 2) {
         this.waitTicks = 0;
         this.active = false;
         // Picks a random team id from params[1] to the last entry. A battle result of 2 leads to
         // setPosition with all values -1.
         final short teamId = this.params[MathUtil.randomRange(1, this.params.length - 1)];
         GameData.tipIndex = MathUtil.randomRange(0, GameData.loadingTips.length - 1);
         GameMenu.drawAndPause(5);
         MathUtil.vibrate(2);
         if (2 == new GameEngine().runBattle(teamId, 1, 0)) {
            GameData.setPosition(-1, -1, -1, -1);
         }
         // Clearing the engine instance lets the event branches of setActive, setCollidable and
         // advanceFrame run again, since they check that it is null.
         GameEngine.instance = null;
         return;
      }
      if (this.attackHits(this.level.currentActor, false)) {
         // Entering the chase widens the reach box by half and raises speed to 6. Leaving it
         // undoes both, sets speed 2 and picks a new segment around the current position.
         if (!this.patrolling) {
            this.patrolling = true;
            this.enlargeHitBox();
            this.moveSpeed = 6;
         }
         // The difference is wanderer minus actor, which setVelocityToward turns into a velocity
         // toward the actor.
         this.setVelocityToward(this.posX - this.level.currentActor.posX, this.posY - this.level.currentActor.posY);
      }
      else {
         if (this.patrolling) {
            this.patrolling = false;
            this.shrinkHitBox();
            this.moveSpeed = 2;
            this.pickPatrolDirection();
         }
         if (this.patrolHorizontal) {
            if (this.posX == this.minX || this.posX == this.maxX) {
               this.velX *= -1;
            }
            if (this.velX > 0) {
               this.facingDir = 3;
            }
            else {
               this.facingDir = 2;
            }
         }
         else {
            if (this.posY == this.minY || this.posY == this.maxY) {
               this.velY *= -1;
            }
            if (this.velY < 0) {
               this.facingDir = 0;
            }
            else {
               this.facingDir = 1;
            }
         }
         // With exactly 4 sequences, facingDir picks one directly; with 8 or more, the walking set
         // starts at 4; with 5 to 7, base 0 is used.
         if (this.animation.sequences.length >= 4) {
            int sequenceBase = 0;
            if (this.animation.sequences.length == 4) {
               sequenceBase = 0;
            }
            else if (this.animation.sequences.length >= 8) {
               sequenceBase = 4;
            }
            this.setAnimation(this.facingDir + sequenceBase, false);
         }
      }
   }

   /**
    * Chooses an axis at random, a half length from randomRange(16, 24) and a random direction at
    * moveSpeed, then centres the segment on the current position. posX 100 with half length 20
    * gives a segment from 80 to 120, with y pinned to posY.
    */
   public void pickPatrolDirection() {
      this.patrolHorizontal = (MathUtil.randomRange(0, 1) == 0);
      final int halfLength = MathUtil.randomRange(16, 24);
      if (this.patrolHorizontal) {
         this.minX = this.posX - halfLength;
         this.maxX = this.posX + halfLength;
         this.minY = this.maxY = this.posY;
         this.velX = ((MathUtil.randomRange(0, 1) == 0) ? 1 : -1) * this.moveSpeed;
         this.velY = 0;
      }
      else {
         this.minY = this.posY - halfLength;
         this.maxY = this.posY + halfLength;
         this.minX = this.maxX = this.posX;
         this.velY = ((MathUtil.randomRange(0, 1) == 0) ? 1 : -1) * this.moveSpeed;
         this.velX = 0;
      }
   }

   /**
    * Scales each edge by 3/2 with integer division, which truncates toward zero: -32 becomes -48
    * and -11 becomes -16.
    */
   private void enlargeHitBox() {
      this.hitBox[0] *= 3;
      this.hitBox[1] *= 3;
      this.hitBox[2] *= 3;
      this.hitBox[3] *= 3;
      this.hitBox[0] /= 2;
      this.hitBox[1] /= 2;
      this.hitBox[2] /= 2;
      this.hitBox[3] /= 2;
   }

   /**
    * Scales each edge by 2/3 the same way: -48 becomes -32 and -16 becomes -10.
    */
   private void shrinkHitBox() {
      this.hitBox[0] *= 2;
      this.hitBox[1] *= 2;
      this.hitBox[2] *= 2;
      this.hitBox[3] *= 2;
      this.hitBox[0] /= 3;
      this.hitBox[1] /= 3;
      this.hitBox[2] /= 3;
      this.hitBox[3] /= 3;
   }

   /**
    * dx and dy are this position minus the target, so a positive difference gives a negative
    * velocity toward the target. moveSpeed is split by each axis's share of the distance. For
    * example, moveSpeed 6, dx 30 and dy 10 give velX -4 and velY -2. When both are zero, each axis
    * gets +moveSpeed.
    */
   private void setVelocityToward(final int dx, final int dy) {
      final int distX = Math.abs(dx);
      final int distY = Math.abs(dy);
      int speedX = this.moveSpeed;
      int speedY = this.moveSpeed;
      if (distX != 0 || distY != 0) {
         speedX = this.moveSpeed * distX / (distX + distY);
         speedY = this.moveSpeed - speedX;
      }
      this.velX = ((dx > 0) ? -1 : 1) * speedX;
      this.velY = ((dy > 0) ? -1 : 1) * speedY;
      // The larger velocity component picks facingDir, and a tie goes to the vertical pair.
      if (Math.abs(this.velX) > Math.abs(this.velY)) {
         if (this.velX > 0) {
            this.facingDir = 3;
         }
         else {
            this.facingDir = 2;
         }
      }
      else {
         if (this.velY < 0) {
            this.facingDir = 0;
         }
         else {
            this.facingDir = 1;
         }
      }
      if (this.animation.sequences.length >= 4) {
         int sequenceBase = 0;
         if (this.animation.sequences.length == 4) {
            sequenceBase = 0;
         }
         else if (this.animation.sequences.length >= 8) {
            sequenceBase = 4;
         }
         this.setAnimation(this.facingDir + sequenceBase, false);
      }
   }

   /**
    * Chest behaviour. On touch, the effect sprite is shown, and pressing key 256 then gives one of
    * three outcomes. A message appears when the chest is already open (sequence not 0), another
    * when params[2] marks a lock and GameData.hasKey is false; otherwise the reward is given.
    * params[0] chooses equipment (0) or item, params[1] is the id, and params[2] equal to 1 also
    * prefixes the message.
    */
   public void collectItem() {
      if (this.collidesWith(this.level.currentActor, true)) {
         this.level.currentActor.summonEffect(0);
         if (Collision.isDown(256)) {
            if (this.frameIndex != 0) {
               GameMenu.showMessageTimed("物品已被拿走了", 15);
            }
            else if (this.params[2] != 0 && !GameData.hasKey) {
               GameMenu.showMessageTimed("箱子是锁着的,可以在左键菜单中购买双倍经验送妙手空空", 3);
            }
            else {
               String itemName;
               if (this.params[0] == 0) {
                  GameData.party.addLoot(this.params[1], 1);
                  itemName = UnitDataLoader.equipStrings[this.params[1]][0];
               }
               else {
                  GameData.party.addItem(this.params[1], 1);
                  itemName = UnitDataLoader.itemStrings[this.params[1]][0];
               }
               // Sequence 1 and the chest's switch bit both mark it open; the bit lets
               // applyAttributes start it open at its next setup.
               this.setAnimation(1, false);
               GameData.switchBits[GameData.switchIndex] |= 1 << this.historyHead;
               final StringBuffer sb = new StringBuffer();
               if (this.params[2] == 1) {
                  sb.append("施展妙手空空|");
               }
               sb.append("获得").append(itemName);
               GameMenu.showMessageTimed(sb.toString(), 15);
               ++GameData.chestCount;
            }
         }
      }
   }

   /**
    * Sealed-item behaviour, triggered when this object's reach box covers the actor and key 256 is
    * down. Input is locked around a confirm dialog. Gold is spent only after confirmSeal returns
    * true, because && stops at false, and the reward needs both. The reward mirrors collectItem,
    * then sequence 3 plays over eight redraws before the message and the object turns
    * non-collidable. Both paths through the key branch unlock and reset input.
    */
   public void applyRareItem() {
      if (this.attackHits(this.level.currentActor, true)) {
         this.level.currentActor.summonEffect(0);
         if (Collision.isDown(256)) {
            Collision.lockInput();
            int i = 0;
            if (this.confirmSeal() && GameData.party.spendGold(this.params[2])) {
               String itemName;
               if (this.params[0] == 0) {
                  GameData.party.addLoot(this.params[1], 1);
                  itemName = UnitDataLoader.equipStrings[this.params[1]][0];
               }
               else {
                  GameData.party.addItem(this.params[1], 1);
                  itemName = UnitDataLoader.itemStrings[this.params[1]][0];
               }
               GameData.switchBits[GameData.switchIndex] |= 1 << this.historyHead;
               this.setAnimation(3, true);
               while (i < 8) {
                  GameScreen.drawCurrentScreen(GameData.screen);
                  GameMenu.refreshScreen();
                  ++i;
               }
               final StringBuffer sb = new StringBuffer();
               sb.append("获得").append(itemName);
               GameMenu.showMessageTimed(sb.toString(), 15);
               this.setCollidable(false);
               ++GameData.rareCount;
            }
            Collision.unlockInput();
            Collision.initInput();
         }
      }
   }

   /**
    * Reads category, id and price from params[0] to params[2] through getParam and builds the item
    * to describe it. It then shows a dialog with the item's name, level, stats, description and
    * price, and returns what drawDialogBox returns.
    */
   public boolean confirmSeal() {
      int i = 0;
      final short category = this.getParam(i++);
      final short id = this.getParam(i++);
      final short price = this.getParam(i++);
      final Item item = UnitDataLoader.createItem(category, id);
      final String stats = GameMenu.describeStats(item);
      return GameMenu.drawDialogBox(new StringBuffer().append("此处封印：").append(item.name).append(",等级").append(item.level).append("|").append(stats).append(item.description).append("。").append("融化此冰魄需要").append(price).append("金").toString(), false, null, GameScreen.screenWidth, 204);
   }

   /**
    * Needs active and collidable. params[0] indexes level.strings; an empty string leaves
    * loadMessage unchanged.
    */
   public void triggerSwitch() {
      if (!this.active || !this.collidable) {
         return;
      }
      if (this.collidesWith(this.level.currentActor, true)) {
         // summonEffect is called on this object, so the effect appears above the switch rather
         // than above the actor.
         this.summonEffect(0);
         if (this.params.length > 0 && this.level.strings[this.params[0]].length() > 0) {
            Stage.loadMessage = this.params[0];
         }
      }
   }

   /**
    * Needs equal facing. A confirm press while touching advances the chapter by one.
    */
   public void activate() {
      if (this.collidesWith(this.level.currentActor, false)) {
         this.summonEffect(0);
         if (Collision.isConfirmPressed()) {
            GameData.advanceChapter(1);
         }
      }
   }

   /**
    * active follows contact each tick. Each tick without contact, setActive(false) records this
    * object in the level's event fields while GameEngine.instance is null.
    */
   public void applyTouchTrigger() {
      this.setActive(this.collidesWith(this.level.currentActor, true));
   }

   /**
    * On contact, passes params[0] to params[3] to GameData.setPosition, so the object needs at
    * least four parameters.
    */
   public void triggerEvent() {
      if (this.collidesWith(this.level.currentActor, true)) {
         GameData.setPosition(this.params[0], this.params[1], this.params[2], this.params[3]);
      }
   }

   /**
    * Blocker behaviour. A flying actor (facing 8) passes through. A body overlap puts the actor
    * back to its position before the last update. The actor's leader, and that leader's leader,
    * are pushed back too when they overlap with equal facing.
    */
   public void pushPlayer() {
      if (this.level.currentActor.facing == 8) {
         return;
      }
      if (this.collidesWith(this.level.currentActor, true)) {
         this.level.currentActor.revertPosition();
      }
      if (this.level.currentActor.leader != null) {
         if (this.collidesWith(this.level.currentActor.leader, false)) {
            this.level.currentActor.leader.revertPosition();
         }
         if (this.level.currentActor.leader.leader != null && this.collidesWith(this.level.currentActor.leader.leader, false)) {
            this.level.currentActor.leader.leader.revertPosition();
         }
      }
   }

   /**
    * Reuses the level's single effect sprite only when it is not collidable, meaning its last
    * effect has ended. The effect restarts the given sequence 25 units above this sprite, and
    * calls made while an effect plays are ignored.
    */
   public void summonEffect(final int sequence) {
      if (!this.level.spareActor.collidable) {
         this.level.spareActor.setAnimation(sequence, true);
         this.level.spareActor.collidable = true;
         this.level.spareActor.active = true;
         this.level.spareActor.looping = true;
         this.level.spareActor.posX = this.posX;
         this.level.spareActor.posY = this.posY - 25;
      }
   }

   /**
    * Player control. Tile collision is resolved first, using the velocity of the previous tick;
    * then velocity is cleared and keys are read. The first held key of 1, 16, 64 and 4 sets one
    * axis to moveSpeed and picks a walking sequence (4 to 7), or 12 to 15 while flying.
    */
   public void handlePlayerInput() {
      this.resolveTileCollision();
      this.velY = this.velX = 0;
      if (Collision.isDown(1) || Collision.isKeyPressed(1)) {
         this.velX = 0;
         this.velY = -this.moveSpeed;
         this.looping = true;
         if (this.facing == 8) {
            this.setAnimation(12, false);
         }
         else {
            this.setAnimation(4, false);
         }
      }
      else if (Collision.isDown(16) || Collision.isKeyPressed(16)) {
         this.velX = 0;
         this.velY = this.moveSpeed;
         this.looping = true;
         if (this.facing == 8) {
            this.setAnimation(13, false);
         }
         else {
            this.setAnimation(5, false);
         }
      }
      else if (Collision.isDown(64) || Collision.isKeyPressed(64)) {
         this.velY = 0;
         this.velX = -this.moveSpeed;
         this.looping = true;
         if (this.facing == 8) {
            this.setAnimation(14, false);
         }
         else {
            this.setAnimation(6, false);
         }
      }
      else if (Collision.isDown(4) || Collision.isKeyPressed(4)) {
         this.velY = 0;
         this.velX = this.moveSpeed;
         this.looping = true;
         if (this.facing == 8) {
            this.setAnimation(15, false);
         }
         else {
            this.setAnimation(7, false);
         }
      }
      else {
         // With no direction key, the idle sequence for the same direction is kept. frameIndex >>
         // 3 << 3 keeps the 0 or 8 block and % 4 keeps the direction, so 6 becomes 2 and 14
         // becomes 10.
         this.setAnimation((this.frameIndex >> 3 << 3) + this.frameIndex % 4, false);
         // Only without a direction key can key 8 toggle flying, key 32 show the plot hint dialog,
         // or key 1024 open the drop list. In training mode, key 8 shows a message instead of
         // toggling.
         if (Collision.isDown(8)) {
            if (GameMenu.trainingMode) {
               GameMenu.showMessageTimed("元婴之时，不可御剑飞行", 80);
            } else {
               this.toggleFlying();
            }
         }
         else if (Collision.isDown(32) && GameData.plotHint.length() > 0) {
            final Sprite portrait = new Sprite("/a_rolehead07", 0, true);
            GameMenu.showDialog("黄芸", "" + GameData.plotHint, GameData.stage, portrait, GameData.plotHintFrame, false, true);
         }
         else if (Collision.isDown(1024)) {
            GameMenu.showDropList();
         }
      }
   }

   /**
    * Handles take-off or landing, allowed while globals[0] is below 8 or when the level's
    * checkFlyFeature allows it. Take-off sets mode 2 so followers gather on the leader, and facing
    * 8 so tile collision and blockers are skipped. It also sets state 2 and moves actorById[0] to
    * the flying sequence 8 above. Landing is refused over any 0x40000 blocker in the draw order,
    * or when canEscapeTerrain rejects the terrain; otherwise it sets mode 0, state 1 and the
    * walking sequence, then rebuilds the chain.
    */
   public void toggleFlying() {
      if (GameData.globals[0] < 8 || this.level.checkFlyFeature()) {
         if (Sprite.mode == 0) {
            Sprite.mode = 2;
            this.facing = 8;
            this.state = 2;
            this.level.actorById[0].setAnimation(this.frameIndex + 8, false);
         }
         else {
            final Sprite[] drawOrder = GameData.stage.drawOrder;
            if (drawOrder != null) {
               for (int i = 0; i < drawOrder.length; ++i) {
                  final Sprite sprite = drawOrder[i];
                  if (sprite != null && (sprite.attributes & 0x40000) != 0x0 && this.collidesWith(sprite, true)) {
                     return;
                  }
               }
            }
            if (this.canEscapeTerrain()) {
               Sprite.mode = 0;
               this.state = 1;
               // Subtracting 8 wraps through the sequence count: with 16 sequences, 13 becomes 5
               // and 3 becomes 11.
               this.level.actorById[0].setAnimation((this.frameIndex - 8 + this.animation.sequences.length) % this.animation.sequences.length, false);
               this.level.rebuildChain();
            }
         }
      }
   }

   /**
    * Returns the collision code under the body box. It is 8 when the map has no collision layer,
    * and 0 as soon as any covered tile is 0. Otherwise it is the code of the last tile scanned,
    * the bottom-right one, or -1 if no tile is scanned.
    */
   private int sampleTerrain() {
      if (this.level.tileMap == null || this.level.tileMap.collision == null) {
         return 8;
      }
      final int left = this.posX + this.bounds[0];
      final int right = this.posX + this.bounds[2];
      final int top = this.posY + this.bounds[1];
      final int bottom = this.posY + this.bounds[3];
      final int leftColumn = left / this.level.tileMap.tileWidth;
      final int topRow = top / this.level.tileMap.tileHeight;
      final int rightColumn = right / this.level.tileMap.tileWidth;
      final int bottomRow = bottom / this.level.tileMap.tileHeight;
      byte tile = -1;
      final int firstColumn = MathUtil.clamp(leftColumn, 0, this.level.tileMap.columns - 1);
      final int lastColumn = MathUtil.clamp(rightColumn, 0, this.level.tileMap.columns - 1);
      final int firstRow = MathUtil.clamp(topRow, 0, this.level.tileMap.rows - 1);
      final int lastRow = MathUtil.clamp(bottomRow, 0, this.level.tileMap.rows - 1);
      for (int i = firstColumn; i <= lastColumn; ++i) {
        for (int j = firstRow; j <= lastRow; ++j) {
            tile = this.level.tileMap.collision.tileData[j * this.level.tileMap.columns + i];
            if (tile == 0) {
               return tile;
            }
        }
      }
      return tile;
   }

   /**
    * State 0 fails without touching facing. Codes 8 and up set facing to (code - 8) * 2, and codes
    * 4 to 7 set it to (code - 4) * 2; both succeed. For example, 9 gives 2, 6 gives 4, and the
    * no-collision default 8 gives 0. Codes below 4 fail and leave facing unchanged.
    */
   public boolean canEscapeTerrain() {
      if (this.state == 0) {
         return false;
      }
      final int terrain = this.sampleTerrain();
      if (terrain >= 8) {
         this.facing = (terrain - 8) * 2;
         return true;
      }
      if (terrain >= 4) {
         this.facing = (terrain - 4) * 2;
         return true;
      }
      return false;
   }

   /**
    * Keeps a walking sprite out of blocking tiles after it moves, and is skipped while flying
    * (facing 8). The first pass scans covered tiles in column order, and the first code from 4 to
    * 7 sets facing to (code - 4) * 2, so 7 gives 6. The blocking pass then snaps the sprite out.
    * If a corner next to a blocked edge is open, the sprite slides along it and the method stops
    * at the first slide.
    */
   public void resolveTileCollision() {
      if (this.facing == 8) {
         return;
      }
      final int left = this.posX + this.bounds[0];
      final int right = this.posX + this.bounds[2];
      final int top = this.posY + this.bounds[1];
      final int bottom = this.posY + this.bounds[3];
      final int leftColumn = left / this.level.tileMap.tileWidth;
      final int topRow = top / this.level.tileMap.tileHeight;
      final int rightColumn = right / this.level.tileMap.tileWidth;
      final int bottomRow = bottom / this.level.tileMap.tileHeight;
      int firstColumn = MathUtil.clamp(leftColumn, 0, this.level.tileMap.columns - 1);
      int lastColumn = MathUtil.clamp(rightColumn, 0, this.level.tileMap.columns - 1);
      int firstRow = MathUtil.clamp(topRow, 0, this.level.tileMap.rows - 1);
      int lastRow = MathUtil.clamp(bottomRow, 0, this.level.tileMap.rows - 1);
      boolean found = false;
      int i = firstColumn;
      while (i <= lastColumn) {
         int j = firstRow;
         while (j <= lastRow) {
            final byte tile = this.level.tileMap.collision.tileData[j * this.level.tileMap.columns + i];
            if (tile >= 4 && tile < 8) {
               this.facing = tile - 4 << 1;
               found = true;
               break;
            }
            ++j;
         }
         if (found) {
            break;
         }
         ++i;
      }
      // Second pass: a tile blocks if it is 0, or 9 while facing 0, or 8 while facing 2. Only an
      // edge column or row the sprite is moving into pushes it back. blockedEdges records which edges moved
      // it: 4 left, 8 right, 1 top, 2 bottom.
      int blockedEdges = 0;
      for (int k = firstColumn; k <= lastColumn; ++k) {
        for (int l = firstRow; l <= lastRow; ++l) {
            final byte tile = this.level.tileMap.collision.tileData[l * this.level.tileMap.columns + k];
            if (tile == 0 || (this.facing == 0 && tile == 9) || (this.facing == 2 && tile == 8)) {
               if (k == firstColumn && this.velX < 0) {
                  // Snaps so the left edge starts at the next tile: tileWidth 16, k 3 and
                  // bounds[0] -8 give posX 72.
                  this.posX = (k + 1) * this.level.tileMap.tileWidth - this.bounds[0];
                  blockedEdges |= 4;
               }
               if (k == lastColumn && this.velX > 0) {
                  // Puts the right edge one unit left of tile k: k 5, bounds[2] 7 and tileWidth 16
                  // give 80 - 7 - 1 = 72.
                  this.posX = k * this.level.tileMap.tileWidth - this.bounds[2] - 1;
                  blockedEdges |= 8;
               }
               if (l == firstRow && this.velY < 0) {
                  this.posY = (l + 1) * this.level.tileMap.tileHeight - this.bounds[1];
                  blockedEdges |= 1;
               }
               if (l == lastRow && this.velY > 0) {
                  this.posY = l * this.level.tileMap.tileHeight - this.bounds[3] - 1;
                  blockedEdges |= 2;
               }
            }
        }
      }
      // Corner sliding. When the sprite is blocked at the left and the top-left corner is open
      // (-1, code 8 while facing 0, or code 9 while facing 2), it shifts up by moveSpeed minus how
      // far posX now is from prevX; speed 8 after 3 gives 5. posY is kept no smaller than
      // (firstRow + 1) * tileHeight - bounds[3] - 1. Wanderers also reverse velX. The bottom-left
      // corner is tried next in the same way, moving down.
      if ((blockedEdges & 0x4) != 0x0) {
         final byte topLeft = this.level.tileMap.collision.tileData[firstRow * this.level.tileMap.columns + firstColumn];
         if (topLeft == -1 || (this.facing == 0 && topLeft == 8) || (this.facing == 2 && topLeft == 9)) {
            this.posY -= this.moveSpeed - Math.abs(this.posX - this.prevX);
            this.posY = Math.max((firstRow + 1) * this.level.tileMap.tileHeight - this.bounds[3] - 1, this.posY);
            if ((this.attributes & 0x800) != 0x0) {
               this.velX = -this.velX;
            }
            return;
         }
         final byte bottomLeft = this.level.tileMap.collision.tileData[lastRow * this.level.tileMap.columns + firstColumn];
         if (bottomLeft == -1 || (this.facing == 0 && bottomLeft == 8) || (this.facing == 2 && bottomLeft == 9)) {
            this.posY += this.moveSpeed - Math.abs(this.posX - this.prevX);
            this.posY = Math.min(lastRow * this.level.tileMap.tileHeight - this.bounds[1] + 1, this.posY);
            if ((this.attributes & 0x800) != 0x0) {
               this.velX = -this.velX;
            }
            return;
         }
      }
      // The same two corner checks for a block on the right edge.
      if ((blockedEdges & 0x8) != 0x0) {
         final byte topRight = this.level.tileMap.collision.tileData[firstRow * this.level.tileMap.columns + lastColumn];
         if (topRight == -1 || (this.facing == 0 && topRight == 8) || (this.facing == 2 && topRight == 9)) {
            this.posY -= this.moveSpeed - Math.abs(this.posX - this.prevX);
            this.posY = Math.max((firstRow + 1) * this.level.tileMap.tileHeight - this.bounds[3] - 1, this.posY);
            if ((this.attributes & 0x800) != 0x0) {
               this.velX = -this.velX;
            }
            return;
         }
         final byte bottomRight = this.level.tileMap.collision.tileData[lastRow * this.level.tileMap.columns + lastColumn];
         if (bottomRight == -1 || (this.facing == 0 && bottomRight == 8) || (this.facing == 2 && bottomRight == 9)) {
            this.posY += this.moveSpeed - Math.abs(this.posX - this.prevX);
            this.posY = Math.min(lastRow * this.level.tileMap.tileHeight - this.bounds[1] + 1, this.posY);
            if ((this.attributes & 0x800) != 0x0) {
               this.velX = -this.velX;
            }
            return;
         }
      }
      // A block at the top slides sideways instead. The top corners are tried left then right,
      // shifting posX by moveSpeed minus the vertical distance from prevY, and wanderers reverse
      // velY.
      if ((blockedEdges & 0x1) != 0x0) {
         final byte topLeft = this.level.tileMap.collision.tileData[firstRow * this.level.tileMap.columns + firstColumn];
         if (topLeft == -1 || (this.facing == 0 && topLeft == 8) || (this.facing == 2 && topLeft == 9)) {
            this.posX -= this.moveSpeed - Math.abs(this.posY - this.prevY);
            this.posX = Math.max(this.posX, (firstColumn + 1) * this.level.tileMap.tileWidth - this.bounds[2] - 1);
            if ((this.attributes & 0x800) != 0x0) {
               this.velY = -this.velY;
            }
            return;
         }
         final byte topRight = this.level.tileMap.collision.tileData[firstRow * this.level.tileMap.columns + lastColumn];
         if (topRight == -1 || (this.facing == 0 && topRight == 8) || (this.facing == 2 && topRight == 9)) {
            this.posX += this.moveSpeed - Math.abs(this.posY - this.prevY);
            this.posX = Math.min(this.posX, lastColumn * this.level.tileMap.tileWidth - this.bounds[0] + 1);
            if ((this.attributes & 0x800) != 0x0) {
               this.velY = -this.velY;
            }
            return;
         }
      }
      // The same sideways slide for a block at the bottom edge, using the bottom corners.
      if ((blockedEdges & 0x2) != 0x0) {
         final byte bottomLeft = this.level.tileMap.collision.tileData[lastRow * this.level.tileMap.columns + firstColumn];
         if (bottomLeft == -1 || (this.facing == 0 && bottomLeft == 8) || (this.facing == 2 && bottomLeft == 9)) {
            this.posX -= this.moveSpeed - Math.abs(this.posY - this.prevY);
            this.posX = Math.max(this.posX, (firstColumn + 1) * this.level.tileMap.tileWidth - this.bounds[2] - 1);
            if ((this.attributes & 0x800) != 0x0) {
               this.velY = -this.velY;
            }
            return;
         }
         final byte bottomRight = this.level.tileMap.collision.tileData[lastRow * this.level.tileMap.columns + lastColumn];
         if (bottomRight == -1 || (this.facing == 0 && bottomRight == 8) || (this.facing == 2 && bottomRight == 9)) {
            this.posX += this.moveSpeed - Math.abs(this.posY - this.prevY);
            this.posX = Math.min(this.posX, lastColumn * this.level.tileMap.tileWidth - this.bounds[0] + 1);
            if ((this.attributes & 0x800) != 0x0) {
               this.velY = -this.velY;
            }
            return;
         }
      }
   }

   /**
    * collidable is set directly, so no event runs. restart is passed to setAnimation.
    */
   public void reset(final int sequence, final boolean restart, final boolean reverseOnEnd, final boolean looping, final boolean b2, final int posX, final int posY) {
      this.setAnimation(sequence, restart);
      this.reverseOnEnd = reverseOnEnd;
      this.looping = looping;
      this.posX = posX;
      this.posY = posY;
      this.collidable = true;
      this.active = true;
   }
}
