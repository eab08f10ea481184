package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A map object or actor: position, animation playback, a bounds box for its body, a hitBox for its
 * reach, params from stage data, and behaviour chosen by attribute bits. A sprite with a non-null
 * leader follows it instead of moving itself.
 */
public class Sprite {

   public Animation animation;
   public boolean looping;
   public int posX;
   public int posY;
   public boolean reverseOnEnd;
   public boolean mirrored;
   public int prevX;
   public boolean collidable;
   public int prevFrame;
   public int frameIndex;
   public int frameCursor;
   public int frameImage;
   public int attributes;
   public int frameTime;
   public boolean animationDone;
   public short originX;
   public short originY;
   public short[] bounds;
   public short[] hitBox;
   public short[] params;
   public int moveSpeed;
   public boolean solid;
   public Stage level;
   public int state;
   public boolean active;
   public boolean onScreen;
   public int facing;
   public boolean screenSpace;
   private int historyHead;
   public static boolean inputLocked;
   public Sprite leader;
   private int historyTail;
   private int historyCount;
   /**
    * Ring of three leader snapshots, six ints each: x, y, state, facing, sequence mod 8, and
    * looping as 1 or 0.
    */
   private int[][] history;
   public static int mode;
   public int prevY;
   public int targetX;
   public int targetY;
   private int waitTicks;
   private int minX;
   private int minY;
   private int maxX;
   private int maxY;
   public boolean patrolling;
   private boolean patrolHorizontal;
   public static int objectCounter;
   private int facingDir;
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

   public Sprite() {
      this.looping = true;
      this.bounds = new short[0];
      this.hitBox = new short[0];
      this.params = new short[0];
      this.active = true;
      this.onScreen = true;
      this.screenSpace = false;
      this.history = (int[][])null;
      this.historyHead = 0;
      this.historyTail = 0;
      this.historyCount = 0;
      this.patrolling = true;
      this.patrolHorizontal = true;
      this.facingDir = 0;
   }

   /**
    * If Animation throws, the exception is dropped and animation stays null. The sprite starts
    * inactive and non-collidable.
    */
   public Sprite(final String files, final int sequenceCount, final boolean loopFrames) {
      this.looping = true;
      this.bounds = new short[0];
      this.hitBox = new short[0];
      this.params = new short[0];
      this.active = true;
      this.onScreen = true;
      this.screenSpace = false;
      this.history = (int[][])null;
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

   public Sprite(final Stage stage) {
      this.looping = true;
      this.bounds = new short[0];
      this.hitBox = new short[0];
      this.params = new short[0];
      this.active = true;
      this.onScreen = true;
      this.screenSpace = false;
      this.history = (int[][])null;
      this.historyHead = 0;
      this.historyTail = 0;
      this.historyCount = 0;
      this.patrolling = true;
      this.patrolHorizontal = true;
      this.facingDir = 0;
      this.level = stage;
   }

   /**
    * Layout: a short with the byte length of the rest, then 28 fixed bytes (1+1+1+4+1+2+2+8+8),
    * then two-byte params. For example, length 34 gives 3 params. With 0 params, the previous
    * array is kept. originY is not read.
    */
   public void load(final DataInputStream inputStream) throws IOException {
      final int n = (inputStream.readShort() - 28) / 2;
      this.originX = (short)inputStream.readUnsignedByte();
      this.frameIndex = inputStream.readUnsignedByte();
      this.state = inputStream.readByte();
      this.attributes = inputStream.readInt();
      // Bits 0 to 3, 6 and 7 match the getFlag and setFlag indexes. They are copied to the
      // booleans once here; setFlag later updates only the booleans.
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
      // Stored as x, y, width, height and turned into left, top, right, bottom. For example, -8,
      // -11, 15, 15 becomes -8, -11, 7, 4.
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
      if (n != 0) {
         this.params = new short[n];
         for (int i = 0; i < n; ++i) {
            this.params[i] = inputStream.readShort();
         }
      }
   }

   public Sprite duplicate() {
      return this.copyOf(this);
   }

   /**
    * Copies the argument, not this. Arrays are copied; animation and level are shared. Leader,
    * history, targets, patrol box, prevX, prevY and originY take constructor defaults.
    */
   public Sprite copyOf(final Sprite sprite) {
      final Sprite sprite2 = new Sprite();
      sprite2.level = sprite.level;
      sprite2.originX = sprite.originX;
      sprite2.animation = sprite.animation;
      sprite2.frameIndex = sprite.frameIndex;
      sprite2.prevFrame = sprite.prevFrame;
      sprite2.frameCursor = sprite.frameCursor;
      sprite2.frameImage = sprite.frameImage;
      sprite2.frameTime = sprite.frameTime;
      sprite2.looping = sprite.looping;
      sprite2.animationDone = sprite.animationDone;
      sprite2.state = sprite.state;
      sprite2.facing = sprite.facing;
      sprite2.attributes = sprite.attributes;
      sprite2.solid = sprite.solid;
      sprite2.mirrored = sprite.mirrored;
      sprite2.active = sprite.active;
      sprite2.collidable = sprite.collidable;
      sprite2.onScreen = sprite.onScreen;
      sprite2.reverseOnEnd = sprite.reverseOnEnd;
      sprite2.screenSpace = sprite.screenSpace;
      sprite2.posX = sprite.posX;
      sprite2.posY = sprite.posY;
      sprite2.velX = sprite.velX;
      sprite2.velY = sprite.velY;
      sprite2.moveSpeed = sprite.moveSpeed;
      sprite2.bounds = new short[sprite.bounds.length];
      System.arraycopy(sprite.bounds, 0, sprite2.bounds, 0, sprite.bounds.length);
      sprite2.hitBox = new short[sprite.hitBox.length];
      System.arraycopy(sprite.hitBox, 0, sprite2.hitBox, 0, sprite.hitBox.length);
      sprite2.params = new short[sprite.params.length];
      System.arraycopy(sprite.params, 0, sprite2.params, 0, sprite.params.length);
      return sprite2;
   }

   /**
    * Afterwards the arrays are null, so no update, collision or param call may follow.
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
    * Indexes 0 to 3, 6 and 7 go to the boolean fields, with 2 and 3 going through the setters. Any
    * other index sets or clears that bit of attributes.
    */
   public void setFlag(final int n, final boolean b) {
      if (n == 0) {
         this.solid = b;
      }
      else if (n == 1) {
         this.mirrored = b;
      }
      else if (n == 2) {
         this.setCollidable(b);
      }
      else if (n == 3) {
         this.setActive(b);
      }
      else if (n == 6) {
         this.reverseOnEnd = b;
      }
      else if (n == 7) {
         this.screenSpace = b;
      }
      else if (b) {
         final int attributes = this.attributes;
         final int n2 = 1;
         final int n3 = n;
         this.attributes = (attributes | n2 << n3);
      }
      else {
         final int attributes2 = this.attributes;
         final int n4 = 1;
         final int n5 = n;
         this.attributes = (attributes2 & ~(n4 << n5));
      }
   }

   /**
    * Counts sequences, not frames.
    */
   public int frameCount() {
      return this.animation.sequences.length;
   }

   public boolean getFlag(final int n) {
      if (n == 0) {
         return this.solid;
      }
      if (n == 1) {
         return this.mirrored;
      }
      if (n == 2) {
         return this.collidable;
      }
      if (n == 3) {
         return this.active;
      }
      if (n == 6) {
         return this.reverseOnEnd;
      }
      if (n == 7) {
         return this.screenSpace;
      }
      final int attributes = this.attributes;
      final int n2 = 1;
      final int n3 = n;
      return (attributes & n2 << n3) != 0x0;
   }

   /**
    * The stage is written only while GameEngine.instance is null. Unlike setCollidable, no event
    * runs.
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
    * Turning collidable off runs stage event 11 with this origin and sequence, only while
    * GameEngine.instance is null.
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
    * Indexes past the end are ignored here and read back as -1.
    */
   public void setParam(final int n, final int n2) {
      if (n >= this.params.length) {
         return;
      }
      this.params[n] = (short)n2;
   }

   public short getParam(final int n) {
      if (n >= this.params.length) {
         return -1;
      }
      return this.params[n];
   }

   /**
    * b forces a restart even when the sequence is unchanged. Indexes wrap, so 10 with 8 sequences
    * becomes 2. A negative index is stored as is, and frameImage keeps its old value.
    */
   public void setAnimation(final int frameIndex, final boolean b) {
      if (!b && this.frameIndex == frameIndex) {
         return;
      }
      this.prevFrame = this.frameIndex;
      this.frameIndex = frameIndex;
      this.frameCursor = 0;
      if (this.frameIndex >= 0) {
         this.frameIndex %= this.animation.sequences.length;
         this.frameImage = (this.animation.sequences[this.frameIndex][0] & 0x3FF);
      }
      this.frameTime = 0;
      this.animationDone = false;
   }

   /**
    * For example, entry 0x0C05 (3077) lasts 3 ticks and shows image 5. A duration of 0 advances
    * every tick.
    */
   public void advanceFrame() {
      ++this.frameTime;
      // each sequence entry holds the frame duration above bit 10 and the image index in the low 10 bits
      if (this.animation != null && this.frameCursor < this.animation.sequences[this.frameIndex].length && this.frameTime >= (this.animation.sequences[this.frameIndex][this.frameCursor] & 0xFFFF) >> 10) {
         ++this.frameCursor;
         if (this.frameCursor >= this.animation.sequences[this.frameIndex].length) {
            this.animationDone = true;
            // Event 9 fires once per completed pass for 0x100 sprites.
            if ((this.attributes & 0x100) != 0x0 && GameEngine.instance == null) {
               this.level.eventOriginX = this.originX;
               this.level.eventOriginY = this.originY;
               this.level.eventFrame = this.frameIndex;
               this.level.runEvent(9);
            }
            // Ends each pass non-collidable, which can run event 11.
            if (this.reverseOnEnd && this.animationDone) {
               this.setCollidable(false);
            }
            // Non-looping sequences hold their last entry with animationDone true.
            if (this.looping) {
               this.frameCursor = 0;
            }
            else {
               --this.frameCursor;
            }
         }
         this.frameImage = (this.animation.sequences[this.frameIndex][this.frameCursor] & 0x3FF);
         this.frameTime = 0;
      }
   }

   /**
    * Total ticks of the current sequence. For example, durations 3, 3 and 2 give 8.
    */
   public int totalDuration() {
      int n = 0;
      for (int i = 0; i < this.animation.sequences[this.frameIndex].length; ++i) {
         n += (this.animation.sequences[this.frameIndex][i] & 0xFFFF) >> 10;
      }
      return n;
   }

   /**
    * Extents are indexed by sequence, not by image.
    */
   public int getFrameLeft(final int n) {
      return this.animation.minX[n];
   }

   public int getFrameRight(final int n) {
      return this.animation.maxX[n];
   }

   public int getFrameTop(final int n) {
      return this.animation.minY[n];
   }

   public int getFrameBottom(final int n) {
      return this.animation.maxY[n];
   }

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

   public int currentWidth() {
      return this.getFrameRight(this.frameIndex) - this.getFrameLeft(this.frameIndex);
   }

   public int currentHeight() {
      return this.getFrameBottom(this.frameIndex) - this.getFrameTop(this.frameIndex);
   }

   /**
    * n and n2 are the camera offset; screenSpace sprites ignore it.
    */
   public void draw(final Graphics graphics, final int n, final int n2) {
      int n3 = this.posX;
      int n4 = this.posY;
      if (!this.screenSpace) {
         n3 = this.posX - n;
         n4 = this.posY - n2;
      }
      this.animation.draw(graphics, n3, n4, this.solid, this.mirrored, this.frameImage);
   }

   /**
    * Redraws each non-empty tile of layer n under the frame box. A tile is redrawn only when the
    * run of non-empty tiles below it ends at or below posY; for example, tileHeight 16 with first
    * empty row 5 needs 80 >= posY. Type 0 object layers from n upward that overlap such a tile are
    * drawn again.
    */
   public void drawOverlappingTiles(final int n, final Graphics graphics) {
      final int n2 = this.posX + this.currentLeft();
      final int n3 = this.posX + this.currentRight();
      final int n4 = this.posY + this.currentTop();
      final int n5 = this.posY + this.currentBottom();
      final int n6 = n2 / this.level.tileMap.tileWidth;
      final int n7 = n4 / this.level.tileMap.tileHeight;
      final int n8 = n3 / this.level.tileMap.tileWidth;
      final int n9 = n5 / this.level.tileMap.tileHeight;
      final int clamp = MathUtil.clamp(n6, 0, this.level.tileMap.columns - 1);
      final int clamp2 = MathUtil.clamp(n8, 0, this.level.tileMap.columns - 1);
      final int clamp3 = MathUtil.clamp(n7, 0, this.level.tileMap.rows - 1);
      final int clamp4 = MathUtil.clamp(n9, 0, this.level.tileMap.rows - 1);
      for (int i = clamp; i <= clamp2; ++i) {
        int j = clamp3;
         while (j <= clamp4) {
            int n10 = j * this.level.tileMap.columns + i;
            if (n10 <= this.level.tileMap.layers[n].data.length - 1) {
                final short n11 = this.level.tileMap.layers[n].data[n10];
                if (n11 != -1) {
                    int k = 0;
                    int n12 = j;
                    // walk down the column to the first empty tile
                    while (k == 0) {
                        if (this.level.tileMap.layers[n].data[n10] == -1) {
                           k = 1;
                        }
                        else {
                           ++n12;
                           if (n12 >= this.level.tileMap.rows) {
                              k = 1;
                           }
                           n10 += this.level.tileMap.columns;
                        }
                    }
                    if (n12 * this.level.tileMap.tileHeight >= this.posY) {
                        this.level.tileMap.layers[n].drawTile(graphics, i * this.level.tileMap.tileWidth - this.level.tileMap.viewOffsetX, j * this.level.tileMap.tileHeight - this.level.tileMap.viewOffsetY, n11);
                        for (int l = n; l < this.level.tileMap.layerCount; ++l) {
                            final int posX = this.level.tileMap.layers[l].posX;
                            final int posY = this.level.tileMap.layers[l].posY;
                            if (this.level.tileMap.layers[l].image != null && this.level.tileMap.layers[l].type == 0) {
                                final int width = this.level.tileMap.layers[l].image.getWidth();
                                final int height = this.level.tileMap.layers[l].image.getHeight();
                                if (Collision.overlaps(i * this.level.tileMap.tileWidth, j * this.level.tileMap.tileHeight, i * this.level.tileMap.tileWidth + this.level.tileMap.tileWidth, this.level.tileMap.tileHeight + j * this.level.tileMap.tileHeight, posX, posY, width + posX, posY + height)) {
                                   this.level.tileMap.drawObject(graphics, l);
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
    * Draws object layer n clipped to the frame box, only when it overlaps that box and its bottom
    * edge lies below posY.
    */
   public void drawTileObject(final int n, final Graphics graphics) {
      final int n2 = this.posX + this.currentLeft();
      final int n3 = this.posX + this.currentRight();
      final int n4 = this.posY + this.currentTop();
      final int n5 = this.posY + this.currentBottom();
      final int posX = this.level.tileMap.layers[n].posX;
      final int posY = this.level.tileMap.layers[n].posY;
      final int width = this.level.tileMap.layers[n].image.getWidth();
      final int height = this.level.tileMap.layers[n].image.getHeight();
      if (Collision.overlaps(n2, n4, n3, n5, posX, posY, width + posX, posY + height) && posY + height > this.posY) {
         graphics.setClip(n2 - this.level.tileMap.viewOffsetX, n4 - this.level.tileMap.viewOffsetY, n3 - n2, n5 - n4);
         graphics.clipRect(n2 - this.level.tileMap.viewOffsetX, n4 - this.level.tileMap.viewOffsetY, n3 - n2, n5 - n4);
         this.level.tileMap.drawObject(graphics, n);
         Collision.drawBar(graphics, 0, 0, 240, 320);
      }
   }

   /**
    * Draws without a camera offset and then steps the animation, so the shown image is the one set
    * on the previous tick.
    */
   public void render(final Graphics graphics) {
      this.draw(graphics, 0, 0);
      this.advanceFrame();
   }

   /**
    * A null leader is ignored and the old one kept. Otherwise the follower snaps onto the leader
    * and the history restarts with one entry; slot 0's looping column stays 0.
    */
   public void setLeader(final Sprite leader) {
      if (leader == null) {
         return;
      }
      this.leader = leader;
      (this.history = new int[3][6])[0][0] = leader.posX;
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
    * mode is static, so one change moves every follower at once. Mode 0 follows and resyncs onto
    * the leader when reactivated. Mode 1 follows and forces active. Mode 2 parks the follower on
    * the leader and marks it inactive, copying state and facing once.
    */
   private void updateMode() {
      switch (Sprite.mode) {
         case 0: {
            if (!this.active) {
               this.active = true;
               this.setLeader(this.leader);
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
    * Keeps the follower three recorded steps behind the leader. Until three entries exist, calls
    * only record. After that, each call plays back the oldest (tail) entry. If the leader is
    * moving, that slot is overwritten with the leader's current state and tail advances. While the
    * leader stands still the buffer is frozen, so the follower stops rather than catching up.
    */
   private void recordHistory() {
      if (this.historyCount < 3) {
         this.historyHead = (this.historyHead + 1) % 3;
         this.history[this.historyHead][0] = this.leader.posX;
         this.history[this.historyHead][1] = this.leader.posY;
         this.history[this.historyHead][2] = this.leader.state;
         this.history[this.historyHead][3] = this.leader.facing;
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
         this.setAnimation(this.frameIndex, false);
         this.velX = this.leader.velX;
         this.velY = this.leader.velY;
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
    * Followers skip movement and always count as on screen.
    */
   public void update() {
      if (this.leader != null) {
         this.updateMode();
         this.onScreen = true;
         return;
      }
      // The previous position is saved before moving, so revertPosition undoes exactly this tick's
      // step.
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.posX += this.velX;
      this.posY += this.velY;
      // Only the current actor is held inside the map by its bounds box. For example, bounds[0] -8
      // keeps posX at 8 or more.
      if (this == this.level.currentActor) {
         this.posX = MathUtil.clamp(this.posX, 0 - this.bounds[0], this.level.mapWidth - this.bounds[2]);
         this.posY = MathUtil.clamp(this.posY, 0 - this.bounds[1], this.level.mapHeight - this.bounds[3]);
      }
      if (this.getFlag(10)) {
         // Snaps when the remaining distance fits in one step. For example, posX 98, targetX 100
         // and velX 3 give 100. Reaching both targets stops the sprite and clears the flag.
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
      // screenSpace sprites test their bounds against the screen; others test the current
      // sequence's extents against the camera rectangle.
      if (this.screenSpace) {
         this.onScreen = (this.posX + this.bounds[2] >= 0 && this.posX + this.bounds[0] <= this.level.screenWidth && this.posY + this.bounds[3] >= 0 && this.posY + this.bounds[1] <= this.level.screenHeight);
      }
      else {
         this.onScreen = (this.posX + currentRight >= this.level.cameraX && this.posX + currentLeft <= this.level.cameraX + this.level.screenWidth && this.posY + currentBottom >= this.level.cameraY && this.posY + currentTop <= this.level.cameraY + this.level.screenHeight);
      }
   }

   /**
    * Undoes only the last update step; followers never set prevX or prevY.
    */
   public void revertPosition() {
      this.posX = this.prevX;
      this.posY = this.prevY;
   }

   public boolean collidesWith(final Sprite sprite, final boolean b) {
      if (sprite == null) {
         return false;
      }
      final boolean rectOverlap = MathUtil.rectOverlap(this.posX + this.bounds[0], this.posY + this.bounds[1], this.posX + this.bounds[2], this.posY + this.bounds[3], sprite.posX + sprite.bounds[0], sprite.posY + sprite.bounds[1], sprite.posX + sprite.bounds[2], sprite.posY + sprite.bounds[3]);
      if (b) {
         return rectOverlap;
      }
      return this.facing == sprite.facing && rectOverlap;
   }

   public boolean attackHits(final Sprite sprite, final boolean b) {
      if (sprite == null) {
         return false;
      }
      final boolean rectOverlap = MathUtil.rectOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[3], sprite.posX + sprite.bounds[0], sprite.posY + sprite.bounds[1], sprite.posX + sprite.bounds[2], sprite.posY + sprite.bounds[3]);
      if (b) {
         return rectOverlap;
      }
      return this.facing == sprite.facing && rectOverlap;
   }

   /**
    * One-time setup from attribute bits after load. update runs first, before 0x20 overrides the
    * loaded bounds.
    */
   public void applyAttributes() {
      if (this.collidable) {
         this.update();
      }
      if ((this.attributes & 0x20) != 0x0) {
         // Registers the sprite under params[0] and fixes bounds from (-8,-11) to (7,4), a 15 by
         // 15 box.
         this.level.actorById[this.params[0]] = this;
         this.moveSpeed = 8;
         this.bounds[0] = -8;
         this.bounds[1] = -11;
         this.bounds[2] = 7;
         this.bounds[3] = 4;
      }
      // Called for its side effect: it may set facing from the terrain under the sprite.
      this.canEscapeTerrain();
      // moveSpeed is set before pickPatrolDirection, so patrol velocity is plus or minus 2. The 64
      // by 64 hitBox is the range in which wander starts chasing.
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
         // The bit index comes from the static objectCounter, shared by 0x1000 and 0x80000 sprites
         // in call order. With an int mask, index 32 and above wrap onto bits 0 to 31. Sequence 1
         // marks an opened chest.
         this.frameIndex = ((GameData.switchBits[GameData.switchIndex] & 1 << Sprite.objectCounter) != 0x0) ? 1 : 0;
         // historyHead keeps this object's switch bit index
         this.historyHead = Sprite.objectCounter;
         ++Sprite.objectCounter;
      }
      else if ((this.attributes & 0x4000) != 0x0) {
         // Becomes the stage's shared effect sprite; reverseOnEnd frees it when its sequence ends.
         this.level.spareActor = this;
         this.level.spareActor.state = 2;
         this.reverseOnEnd = true;
      }
      else if ((this.attributes & 0x80000) != 0x0) {
         // Collidable only while its switch bit is still clear.
         this.setCollidable((GameData.switchBits[GameData.switchIndex] & 1 << Sprite.objectCounter) == 0x0);
         this.historyHead = Sprite.objectCounter;
         ++Sprite.objectCounter;
      }
   }

   /**
    * Non-actors run collision events, then at most one behaviour, chosen by this bit priority.
    * 0x40000 together with 0x80000 runs both the rare item and the push.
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
    * Event 4 is body overlap with the actor. Event 5 is this hitBox on the actor's bounds. Events
    * 6 and 7 repeat those tests against other collidable 0x100 candidates and also record the
    * other sprite's origin and sequence. Facing is ignored in all four.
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
    * Inactive wanderers stand still and count ticks. After 200 ticks they return only when
    * params[0] is 1.
    */
   public void wander() {
      if (!this.active) {
         this.velY = (this.velX = 0);
         ++this.waitTicks;
         if (this.waitTicks >= 200 && this.params[0] == 1) {
            this.active = true;
         }
         return;
      }
      // Clamping to the patrol box makes the exact min and max comparisons below reachable.
      if (!this.patrolling) {
         this.posX = MathUtil.clamp(this.posX, this.minX, this.maxX);
         this.posY = MathUtil.clamp(this.posY, this.minY, this.maxY);
      }
      this.resolveTileCollision();
      // Touching the actor with the same facing starts a battle, provided input is unlocked and at
      // least two params exist. The battle uses a random entry from params[1..]. A result of 2
      // resets the formation. Clearing GameEngine.instance lets setActive and setCollidable write
      // to the stage again.
      if (this.active && this.collidesWith(this.level.currentActor, false) && !Sprite.inputLocked && this.params.length >= 2) {
         this.waitTicks = 0;
         this.active = false;
         final short param = this.params[MathUtil.randomRange(1, this.params.length - 1)];
         GameData.tipIndex = MathUtil.randomRange(0, GameData.loadingTips.length - 1);
         GameMenu.drawAndPause(5);
         MathUtil.delay(2);
         if (2 == new GameEngine().runBattle(param, 1, 0)) {
            GameData.setPosition(-1, -1, -1, -1);
         }
         final GameEngine instance = null;
         GameEngine.instance = instance;
         return;
      }
      // When the actor is inside hitBox, the wanderer chases: hitBox grows by 3/2 and speed
      // becomes 6. Leaving shrinks hitBox by 2/3, sets speed 2 and picks a new patrol around the
      // current spot.
      if (this.attackHits(this.level.currentActor, false)) {
         if (!this.patrolling) {
            this.patrolling = true;
            this.slowDown();
            this.moveSpeed = 6;
         }
         this.setVelocityToward(this.posX - this.level.currentActor.posX, this.posY - this.level.currentActor.posY);
      }
      else {
         if (this.patrolling) {
            this.patrolling = false;
            this.speedUp();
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
         // With four sequences, facingDir 0 up, 1 down, 2 left and 3 right use indexes 0 to 3.
         // Eight or more use 4 to 7, and five to seven fall back to 0 to 3.
         if (this.animation.sequences.length >= 4) {
            int n = 0;
            if (this.animation.sequences.length == 4) {
               n = 0;
            }
            else if (this.animation.sequences.length >= 8) {
               n = 4;
            }
            this.setAnimation(this.facingDir + n, false);
         }
      }
   }

   /**
    * Patrols along one axis only. The half-length comes from randomRange(16, 24), and the starting
    * direction is random.
    */
   public void pickPatrolDirection() {
      this.patrolHorizontal = (MathUtil.randomRange(0, 1) == 0);
      final int randomRange = MathUtil.randomRange(16, 24);
      if (this.patrolHorizontal) {
         this.minX = this.posX - randomRange;
         this.maxX = this.posX + randomRange;
         this.minY = (this.maxY = this.posY);
         this.velX = ((MathUtil.randomRange(0, 1) == 0) ? 1 : -1) * this.moveSpeed;
         this.velY = 0;
      }
      else {
         this.minY = this.posY - randomRange;
         this.maxY = this.posY + randomRange;
         this.minX = (this.maxX = this.posX);
         this.velY = ((MathUtil.randomRange(0, 1) == 0) ? 1 : -1) * this.moveSpeed;
         this.velX = 0;
      }
   }

   /**
    * Multiplies before dividing, so 32 becomes 48; odd values truncate, so 33 becomes 49.
    */
   private void slowDown() {
      final short[] hitBox = this.hitBox;
      final int n = 0;
      hitBox[n] *= 3;
      final short[] hitBox2 = this.hitBox;
      final int n2 = 1;
      hitBox2[n2] *= 3;
      final short[] hitBox3 = this.hitBox;
      final int n3 = 2;
      hitBox3[n3] *= 3;
      final short[] hitBox4 = this.hitBox;
      final int n4 = 3;
      hitBox4[n4] *= 3;
      final short[] hitBox5 = this.hitBox;
      final int n5 = 0;
      hitBox5[n5] /= 2;
      final short[] hitBox6 = this.hitBox;
      final int n6 = 1;
      hitBox6[n6] /= 2;
      final short[] hitBox7 = this.hitBox;
      final int n7 = 2;
      hitBox7[n7] /= 2;
      final short[] hitBox8 = this.hitBox;
      final int n8 = 3;
      hitBox8[n8] /= 2;
   }

   /**
    * Multiplies before dividing, so 48 becomes 32, and 49 also becomes 32.
    */
   private void speedUp() {
      final short[] hitBox = this.hitBox;
      final int n = 0;
      hitBox[n] *= 2;
      final short[] hitBox2 = this.hitBox;
      final int n2 = 1;
      hitBox2[n2] *= 2;
      final short[] hitBox3 = this.hitBox;
      final int n3 = 2;
      hitBox3[n3] *= 2;
      final short[] hitBox4 = this.hitBox;
      final int n4 = 3;
      hitBox4[n4] *= 2;
      final short[] hitBox5 = this.hitBox;
      final int n5 = 0;
      hitBox5[n5] /= 3;
      final short[] hitBox6 = this.hitBox;
      final int n6 = 1;
      hitBox6[n6] /= 3;
      final short[] hitBox7 = this.hitBox;
      final int n7 = 2;
      hitBox7[n7] /= 3;
      final short[] hitBox8 = this.hitBox;
      final int n8 = 3;
      hitBox8[n8] /= 3;
   }

   /**
    * n and n2 are this position minus the target, so a positive difference gives a negative
    * velocity toward the target. moveSpeed is split by each axis's share of the distance. For
    * example, moveSpeed 6, dx 30 and dy 10 give velX -4 and velY -2. When both are zero, each axis
    * gets +moveSpeed.
    */
   private void setVelocityToward(final int n, final int n2) {
      final int abs = Math.abs(n);
      final int abs2 = Math.abs(n2);
      int n3 = this.moveSpeed;
      int n4 = this.moveSpeed;
      if (abs != 0 || abs2 != 0) {
         n3 = this.moveSpeed * abs / (abs + abs2);
         n4 = this.moveSpeed - n3;
      }
      this.velX = ((n > 0) ? -1 : 1) * n3;
      this.velY = ((n2 > 0) ? -1 : 1) * n4;
      // Ties choose the vertical facing.
      if (Math.abs(this.velX) > Math.abs(this.velY)) {
         if (this.velX > 0) {
            this.facingDir = 3;
         }
         else {
            this.facingDir = 2;
         }
      }
      else {
         if (this.posY != this.minY && this.posY == this.maxY) {}
         if (this.velY < 0) {
            this.facingDir = 0;
         }
         else {
            this.facingDir = 1;
         }
      }
      if (this.animation.sequences.length >= 4) {
         int n5 = 0;
         if (this.animation.sequences.length == 4) {
            n5 = 0;
         }
         else if (this.animation.sequences.length >= 8) {
            n5 = 4;
         }
         this.setAnimation(this.facingDir + n5, false);
      }
   }

   /**
    * Overlap shows the effect; taking the item needs the key. params[0] of 0 uses addLoot,
    * otherwise addItem; params[1] is the id. A nonzero params[2] needs GameData.hasKey, and 1 also
    * prefixes the message. Sequence 0 means unopened.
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
               String s;
               if (this.params[0] == 0) {
                  GameData.party.addLoot(this.params[1], 1);
                  s = UnitDataLoader.categoryStrings0[this.params[1]][0];
               }
               else {
                  GameData.party.addItem(this.params[1], 1);
                  s = UnitDataLoader.categoryStrings1[this.params[1]][0];
               }
               this.setAnimation(1, false);
               // Marks the chest as opened, so applyAttributes restores sequence 1 next time.
               GameData.switchBits[GameData.switchIndex] |= 1 << this.historyHead;
               final StringBuffer sb = new StringBuffer();
               if (this.params[2] == 1) {
                  sb.append("施展妙手空空|");
               }
               sb.append("获得").append(s);
               GameMenu.showMessageTimed(sb.toString(), 15);
               ++GameData.chestCount;
            }
         }
      }
   }

   /**
    * Input stays locked through the dialog and effect and is always unlocked and flushed. Gold is
    * spent only after confirmSeal returns true.
    */
   public void applyRareItem() {
      if (this.attackHits(this.level.currentActor, true)) {
         this.level.currentActor.summonEffect(0);
         if (Collision.isDown(256)) {
            Collision.lockInput();
            int i = 0;
            if (this.confirmSeal() && GameData.party.spendGold(this.params[2])) {
               String s;
               if (this.params[0] == 0) {
                  GameData.party.addLoot(this.params[1], 1);
                  s = UnitDataLoader.categoryStrings0[this.params[1]][0];
               }
               else {
                  GameData.party.addItem(this.params[1], 1);
                  s = UnitDataLoader.categoryStrings1[this.params[1]][0];
               }
               GameData.switchBits[GameData.switchIndex] |= 1 << this.historyHead;
               this.setAnimation(3, true);
               // Eight redraws let sequence 3 play before the message.
               while (i < 8) {
                  GameScreen.drawCurrentScreen(GameData.screen);
                  GameMenu.refreshScreen();
                  ++i;
               }
               final StringBuffer sb = new StringBuffer();
               sb.append("获得").append(s);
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
    * Uses getParam, so missing entries arrive as -1 instead of throwing here. params[2] is the
    * price.
    */
   public boolean confirmSeal() {
      int n = 0;
      final short param = this.getParam(n++);
      final short param2 = this.getParam(n++);
      final short param3 = this.getParam(n++);
      final Item unit = UnitDataLoader.createUnit(param, param2);
      final String describeEquipBonus = GameMenu.describeStats(unit);
      return GameMenu.drawDialogBox(new StringBuffer().append("此处封印：").append(unit.name).append(",等级").append(unit.level).append("|").append(describeEquipBonus).append(unit.description).append("。").append("融化此冰魄需要").append(param3).append("金").toString(), false, null, GameScreen.screenWidth, 204);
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
         this.summonEffect(0);
         if (this.params.length > 0 && this.level.strings[this.params[0]].length() > 0) {
            Stage.loadMessage = this.params[0];
         }
      }
   }

   public void activate() {
      // Unlike most triggers, requires matching facing.
      if (this.collidesWith(this.level.currentActor, false)) {
         this.summonEffect(0);
         if (Collision.isConfirmPressed()) {
            GameData.advanceChapter(1);
         }
      }
   }

   /**
    * active follows overlap every tick. Each tick without overlap records this origin on the stage
    * while GameEngine.instance is null.
    */
   public void applyTouchTrigger() {
      this.setActive(this.collidesWith(this.level.currentActor, true));
   }

   public void triggerEvent() {
      if (this.collidesWith(this.level.currentActor, true)) {
         GameData.setPosition(this.params[0], this.params[1], this.params[2], this.params[3]);
      }
   }

   /**
    * Skipped while the actor faces 8. The actor is pushed back regardless of facing. The two
    * sprites reached through leader links are pushed back only when their facing matches this one.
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
    * spareActor is a single shared effect sprite and must already be set by applyAttributes
    * (0x4000). It is reused only while not collidable. Because it has reverseOnEnd, finishing its
    * sequence turns collidable off again and frees it. It appears 25 pixels above this sprite.
    */
   public void summonEffect(final int n) {
      if (!this.level.spareActor.collidable) {
         this.level.spareActor.setAnimation(n, true);
         this.level.spareActor.collidable = true;
         this.level.spareActor.active = true;
         this.level.spareActor.looping = true;
         this.level.spareActor.posX = this.posX;
         this.level.spareActor.posY = this.posY - 25;
      }
   }

   /**
    * Collision is resolved with last tick's velocity before it is zeroed. Directions are tested
    * up, down, left, right, and only the first held one moves the actor, on one axis. Sequences 4
    * to 7 walk; 12 to 15 replace them while facing is 8.
    */
   public void handlePlayerInput() {
      this.resolveTileCollision();
      this.velY = (this.velX = 0);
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
         // Idle keeps the block of eight and the direction within four. For example, 6 becomes 2
         // and 14 becomes 10.
         this.setAnimation((this.frameIndex >> 3 << 3) + this.frameIndex % 4, false);
         if (Collision.isDown(8)) {
            if (GameMenu.trainingMode) {
               GameMenu.showMessageTimed("元婴之时，不可御剑飞行", 80);
            } else {
               this.handleDetection();
            }
         }
         else if (Collision.isDown(32) && GameData.speakerName.length() > 0) {
            final Sprite portrait = new Sprite("/a_rolehead07", 0, true);
            GameMenu.showDialog("黄芸", "" + GameData.speakerName, GameData.stage, portrait, GameData.dialogDelay, false, true);
         }
         else if (Collision.isDown(1024)) {
            GameMenu.showDropList();
         }
      }
   }

   /**
    * Toggles mode between 0 and 2 for all followers, when progress[0] is below 8 or
    * level.checkFlyFeature() is true. Entering 2 sets facing 8 and moves actorById[0] up by eight
    * sequences.
    */
   public void handleDetection() {
      if (GameData.globals[0] < 8 || this.level.checkFlyFeature()) {
         if (Sprite.mode == 0) {
            Sprite.mode = 2;
            this.facing = 8;
            this.state = 2;
            this.level.actorById[0].setAnimation(this.frameIndex + 8, false);
         }
         else {
            // Leaving mode 2 is refused while this sprite overlaps any 0x40000 sprite in draw
            // order, or when canEscapeTerrain returns false.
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
               // Shifts back by eight with wraparound. For example, 16 sequences and frameIndex 3
               // give 11.
               this.level.actorById[0].setAnimation((this.frameIndex - 8 + this.animation.sequences.length) % this.animation.sequences.length, false);
               this.level.rebuildChain();
            }
         }
      }
   }

   /**
    * Returns 8 when the stage has no collision map. Returns 0 as soon as any covered tile is 0.
    * Otherwise it returns the value of the last tile scanned, which is the bottom-right cell of
    * the clamped box. A single 0 anywhere under the bounds decides the result.
    */
   private int sampleTerrain() {
      if (this.level.tileMap == null || this.level.tileMap.collision == null) {
         return 8;
      }
      final int n = this.posX + this.bounds[0];
      final int n2 = this.posX + this.bounds[2];
      final int n3 = this.posY + this.bounds[1];
      final int n4 = this.posY + this.bounds[3];
      final int n5 = n / this.level.tileMap.tileWidth;
      final int n6 = n3 / this.level.tileMap.tileHeight;
      final int n7 = n2 / this.level.tileMap.tileWidth;
      final int n8 = n4 / this.level.tileMap.tileHeight;
      byte b = -1;
      final int clamp = MathUtil.clamp(n5, 0, this.level.tileMap.columns - 1);
      final int clamp2 = MathUtil.clamp(n7, 0, this.level.tileMap.columns - 1);
      final int clamp3 = MathUtil.clamp(n6, 0, this.level.tileMap.rows - 1);
      final int clamp4 = MathUtil.clamp(n8, 0, this.level.tileMap.rows - 1);
      for (int i = clamp; i <= clamp2; ++i) {
        for (int j = clamp3; j <= clamp4; ++j) {
            b = this.level.tileMap.collision.tileData[j * this.level.tileMap.columns + i];
            if (b == 0) {
               return b;
            }
        }
      }
      return b;
   }

   /**
    * Never succeeds while state is 0. Values of 8 and up, and values 4 to 7, set facing as a side
    * effect and return true. For example, tile 9 gives facing 2 and tile 5 also gives facing 2.
    * Values 0, negative values and 1 to 3 return false and leave facing alone.
    */
   public boolean canEscapeTerrain() {
      if (this.state == 0) {
         return false;
      }
      final int sampleTerrain = this.sampleTerrain();
      if (sampleTerrain >= 8) {
         this.facing = (sampleTerrain - 8) * 2;
         return true;
      }
      if (sampleTerrain >= 4) {
         this.facing = (sampleTerrain - 4) * 2;
         return true;
      }
      return false;
   }

   /**
    * Works from last tick's velocity. Sprites facing 8 pass through everything. Unlike
    * sampleTerrain, this reads level.tileMap.collision without a null check.
    */
   public void resolveTileCollision() {
      int n = 0;
      if (this.facing == 8) {
         return;
      }
      final int n2 = this.posX + this.bounds[0];
      final int n3 = this.posX + this.bounds[2];
      final int n4 = this.posY + this.bounds[1];
      final int n5 = this.posY + this.bounds[3];
      final int n6 = n2 / this.level.tileMap.tileWidth;
      final int n7 = n4 / this.level.tileMap.tileHeight;
      final int n8 = n3 / this.level.tileMap.tileWidth;
      final int n9 = n5 / this.level.tileMap.tileHeight;
      int clamp = MathUtil.clamp(n6, 0, this.level.tileMap.columns - 1);
      int clamp2 = MathUtil.clamp(n8, 0, this.level.tileMap.columns - 1);
      int clamp3 = MathUtil.clamp(n7, 0, this.level.tileMap.rows - 1);
      int clamp4 = MathUtil.clamp(n9, 0, this.level.tileMap.rows - 1);
      int n10 = 0;
      // First pass, column by column: the first tile valued 4 to 7 sets facing to (value - 4) * 2,
      // so facing becomes 0, 2, 4 or 6.
      int i = clamp;
      while (i <= clamp2) {
         int j = clamp3;
         while (j <= clamp4) {
            final byte b = this.level.tileMap.collision.tileData[j * this.level.tileMap.columns + i];
            if (b >= 4 && b < 8) {
               this.facing = b - 4 << 1;
               n10 = 1;
               break;
            }
            ++j;
         }
         if (n10 == 1) {
            break;
         }
         ++i;
      }
      // Second pass: a tile blocks if it is 0, or 9 while facing 0, or 8 while facing 2. Only an
      // edge column or row the sprite is moving into pushes it back. n11 records which edges moved
      // it: 4 left, 8 right, 1 top, 2 bottom.
      int n11 = 0;
      for (int k = clamp; k <= clamp2; ++k) {
        for (int l = clamp3; l <= clamp4; ++l) {
            final byte b2 = this.level.tileMap.collision.tileData[l * this.level.tileMap.columns + k];
            if (b2 == 0 || (this.facing == 0 && b2 == 9) || (this.facing == 2 && b2 == 8)) {
               if (k == clamp && this.velX < 0) {
                  // Puts the left bounds edge on the first pixel of the next column. For example,
                  // tileWidth 16, k 3 and bounds[0] -8 give posX 72.
                  this.posX = (k + 1) * this.level.tileMap.tileWidth - this.bounds[0];
                  n11 |= 4;
               }
               if (k == clamp2 && this.velX > 0) {
                  // Puts the right bounds edge one pixel left of the blocking column.
                  this.posX = k * this.level.tileMap.tileWidth - this.bounds[2] - 1;
                  n11 |= 8;
               }
               if (l == clamp3 && this.velY < 0) {
                  this.posY = (l + 1) * this.level.tileMap.tileHeight - this.bounds[1];
                  n11 |= 1;
               }
               if (l == clamp4 && this.velY > 0) {
                  this.posY = l * this.level.tileMap.tileHeight - this.bounds[3] - 1;
                  n11 |= 2;
               }
            }
        }
      }
      // Corner slide. After an edge was pushed back, the corner tiles on that edge are tested. A
      // corner that is -1, or 8 while facing 0, or 9 while facing 2, lets the sprite slide along
      // the other axis by moveSpeed minus what it already moved that way. For example, moveSpeed 4
      // with 1 pixel of x movement slides 3. The clamp keeps the slide from passing that corner's
      // row or column. Wanderers (0x800) reverse velocity on the slide axis. Only the first
      // matching corner applies.
      n = -1;
      if ((n11 & 0x4) != 0x0) {
         final byte b3 = this.level.tileMap.collision.tileData[clamp3 * this.level.tileMap.columns + clamp];
         if (b3 == n || (this.facing == 0 && b3 == 8) || (this.facing == 2 && b3 == 9)) {
            this.posY -= this.moveSpeed - Math.abs(this.posX - this.prevX);
            this.posY = Math.max((clamp3 + 1) * this.level.tileMap.tileHeight - this.bounds[3] - 1, this.posY);
            if ((this.attributes & 0x800) != 0x0) {
               this.velX = -this.velX;
            }
            return;
         }
         final byte b4 = this.level.tileMap.collision.tileData[clamp4 * this.level.tileMap.columns + clamp];
         if (b4 == n || (this.facing == 0 && b4 == 8) || (this.facing == 2 && b4 == 9)) {
            this.posY += this.moveSpeed - Math.abs(this.posX - this.prevX);
            this.posY = Math.min(clamp4 * this.level.tileMap.tileHeight - this.bounds[1] + 1, this.posY);
            if ((this.attributes & 0x800) != 0x0) {
               this.velX = -this.velX;
            }
            return;
         }
      }
      if ((n11 & 0x8) != 0x0) {
         final byte b5 = this.level.tileMap.collision.tileData[clamp3 * this.level.tileMap.columns + clamp2];
         if (b5 == n || (this.facing == 0 && b5 == 8) || (this.facing == 2 && b5 == 9)) {
            this.posY -= this.moveSpeed - Math.abs(this.posX - this.prevX);
            this.posY = Math.max((clamp3 + 1) * this.level.tileMap.tileHeight - this.bounds[3] - 1, this.posY);
            if ((this.attributes & 0x800) != 0x0) {
               this.velX = -this.velX;
            }
            return;
         }
         final byte b6 = this.level.tileMap.collision.tileData[clamp4 * this.level.tileMap.columns + clamp2];
         if (b6 == n || (this.facing == 0 && b6 == 8) || (this.facing == 2 && b6 == 9)) {
            this.posY += this.moveSpeed - Math.abs(this.posX - this.prevX);
            this.posY = Math.min(clamp4 * this.level.tileMap.tileHeight - this.bounds[1] + 1, this.posY);
            if ((this.attributes & 0x800) != 0x0) {
               this.velX = -this.velX;
            }
            return;
         }
      }
      if ((n11 & 0x1) != 0x0) {
         final byte b7 = this.level.tileMap.collision.tileData[clamp3 * this.level.tileMap.columns + clamp];
         if (b7 == n || (this.facing == 0 && b7 == 8) || (this.facing == 2 && b7 == 9)) {
            this.posX -= this.moveSpeed - Math.abs(this.posY - this.prevY);
            this.posX = Math.max(this.posX, (clamp + 1) * this.level.tileMap.tileWidth - this.bounds[2] - 1);
            if ((this.attributes & 0x800) != 0x0) {
               this.velY = -this.velY;
            }
            return;
         }
         final byte b8 = this.level.tileMap.collision.tileData[clamp3 * this.level.tileMap.columns + clamp2];
         if (b8 == n || (this.facing == 0 && b8 == 8) || (this.facing == 2 && b8 == 9)) {
            this.posX += this.moveSpeed - Math.abs(this.posY - this.prevY);
            this.posX = Math.min(this.posX, clamp2 * this.level.tileMap.tileWidth - this.bounds[0] + 1);
            if ((this.attributes & 0x800) != 0x0) {
               this.velY = -this.velY;
            }
            return;
         }
      }
      if ((n11 & 0x2) != 0x0) {
         final byte b9 = this.level.tileMap.collision.tileData[clamp4 * this.level.tileMap.columns + clamp];
         if (b9 == n || (this.facing == 0 && b9 == 8) || (this.facing == 2 && b9 == 9)) {
            this.posX -= this.moveSpeed - Math.abs(this.posY - this.prevY);
            this.posX = Math.max(this.posX, (clamp + 1) * this.level.tileMap.tileWidth - this.bounds[2] - 1);
            if ((this.attributes & 0x800) != 0x0) {
               this.velY = -this.velY;
            }
            return;
         }
         final byte b10 = this.level.tileMap.collision.tileData[clamp4 * this.level.tileMap.columns + clamp2];
         if (b10 == n || (this.facing == 0 && b10 == 8) || (this.facing == 2 && b10 == 9)) {
            this.posX += this.moveSpeed - Math.abs(this.posY - this.prevY);
            this.posX = Math.min(this.posX, clamp2 * this.level.tileMap.tileWidth - this.bounds[0] + 1);
            if ((this.attributes & 0x800) != 0x0) {
               this.velY = -this.velY;
            }
            return;
         }
      }
   }

   /**
    * collidable is set directly, so no event runs. b is setAnimation's restart flag.
    */
   public void reset(final int n, final boolean b, final boolean reverseOnEnd, final boolean looping, final boolean b2, final int posX, final int posY) {
      this.setAnimation(n, b);
      this.reverseOnEnd = reverseOnEnd;
      this.looping = looping;
      this.posX = posX;
      this.posY = posY;
      this.collidable = true;
      this.active = true;
   }
}
