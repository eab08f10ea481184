/*
 * Loads one stage record from a packed resource file and owns its actors, tile map, animations and
 * scripts. It also runs the stage's frame loop and a small bytecode interpreter for scenes and
 * events. load reads the record through readFrom, then prepare builds the tile map, binds each
 * actor to its animation and links the party chain. run calls startScene and enter, repeats input,
 * update and render at roughly 80 ms per frame until running is false, and ends with exit and
 * unload. Script code is a short array walked by codePos, and pushCode and popCode save that
 * cursor so events and scenes can nest and resume. Camera fields, overlayMask and letterboxHeight
 * are shared by every drawing path, including the blocking loops used by waits, fades and wipes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Stage {

    /**
     * run repeats one frame per pass while this is true; once it is false, run fires event 2 and
     * unloads the stage.
     */
    public boolean running;
    /**
     * Incremented once per pass of the run loop, not during playScene or the blocking waits.
     * Scripts read it as system variable 0.
     */
    public int frameCount;

    /**
     * enter sets this true after the entry event and rewards; drawMessage clears it when it shows
     * a pending message.
     */
    public boolean loaded;
    /**
     * Index into strings for a message waiting to be shown, or -1 for none. drawMessage shows it
     * once and then resets it.
     */
    public static int loadMessage = -1;

    public int flags;
    /**
     * Bit 0 blacks out the scene and hides messages, and wipe sets or clears it. Bit 3 shows only
     * active, collidable sprites on black. Opcodes 35 and 36 pass bits 1 and 2 on to GameScreen.
     */
    public int overlayMask;  // bit0:全屏黑 bit1:雪 bit2:泡泡 bit3:精灵层

    public boolean flyEnabled;
    /**
     * Height in pixels of each black bar at the top and bottom. fadeIn grows it to a sixth of the
     * screen and fadeOut shrinks it to 0. While it is above 0, drawMessage draws nothing.
     */
    private int letterboxHeight;

    private final boolean ready;

    // 地图数据
    public String name;
    /**
     * A negative id means the stage has no tile map; prepare loads a TileMap only when this is 0
     * or more.
     */
    public int mapId;
    /**
     * Holds one id per animation resource, handed to Animation.loadAll. textures keeps the result
     * at the same index, and each actor's originX picks its entry, so actors with equal originX
     * share one animation.
     */
    public long[] resourceIds;
    /**
     * Sprite layer k draws the sprites whose state equals k, and spriteLayers[k] is the tile layer
     * it sits on. drawMap uses this mapping only when the tile layers are not flat. load
     * overwrites the last entry with the topmost tile layer.
     */
    public byte[] spriteLayers;
    /**
     * Stage string table. Script operands index it for dialogs, colors and music numbers, and
     * loadMessage indexes it as well.
     */
    public String[] strings;
    public Animation[] textures;
    public TileMap tileMap;

    /**
     * Number of used slots in actors. readFrom leaves 10 spare slots in actors, candidates and
     * drawOrder, and spawnActor grows them when the spares run out.
     */
    public int spriteCount;
    /**
     * Script operands name actors by their index here, and each actor's originY stores that same
     * index, which removeStale and opcodes 23 and 24 rely on.
     */
    public Sprite[] actors;
    public int candidateCount;
    /**
     * Scratch list rebuilt by every sortVisible call: actors that are on screen and collidable,
     * kept in actors order.
     */
    public Sprite[] candidates;

    public int drawCount;
    /**
     * The first drawCount entries are this frame's sprites, sorted by posY from small to large, so
     * sprites lower on screen are drawn later and appear in front.
     */
    public Sprite[] drawOrder;

    public int screenWidth;
    public int screenHeight;
    /**
     * Map size in pixels. Without a tile map these stay at Integer.MAX_VALUE; otherwise prepare
     * sets them to columns times tile width and rows times tile height.
     */
    public int mapWidth = 2147483647;
    public int mapHeight = 2147483647;

    /**
     * Top-left corner of the view in map pixels. updateCamera moves it toward targetX and targetY,
     * and setCamera clamps it to the min and max bounds.
     */
    public int cameraX;
    public int cameraY;
    public int targetX;
    public int targetY;
    public int cameraSpeed;
    /**
     * Clamp range used by setCamera. prepare sets the maxima to map size minus screen size, never
     * below 0; the minima stay 0 in this class.
     */
    public int minCameraX;
    public int maxCameraX;
    public int minCameraY;
    public int maxCameraY;
    /**
     * One-shot flag: the next updateCamera jumps straight to the target and then clears it.
     */
    public boolean snapCamera;
    /**
     * When false, the camera jumps to its target every frame. Only when this is true and
     * snapCamera is false does it glide by cameraSpeed.
     */
    public boolean followTarget;
    /**
     * updateCamera centers on focus. setFocus stores the old focus in prevFocus, which playScene
     * restores when a scene ends.
     */
    public Sprite focus;
    public Sprite prevFocus;

    /**
     * One entry per scene, each a set of tracks. A track's word 0 is an actor index, with bit
     * 0x8000 meaning skip. Keyframes of five words follow: step, x, y, flags with the animation in
     * the low byte, and a code marker.
     */
    public short[][][] scripts;
    public short[][] currentScript;
    /**
     * Per-scene code block, parallel to scripts. playScene starts reading it at word 1, and
     * runTrack runs its next op entry whenever a keyframe with a non-negative marker is reached.
     */
    public short[][] scriptArgs;
    public int scriptStep;
    /**
     * playScene sets this false, and runTrack sets it true when the first track has no keyframe
     * after the current step; the scene loop stops then.
     */
    public boolean scriptDone;

    /**
     * Event block j runs when eventIds[j] holds the requested id, and its code is eventCode[j]. An
     * id listed in several blocks runs each of those blocks in order.
     */
    public byte[][] eventIds;
    public short[][] eventCode;
    public short[] currentCode;
    /**
     * Interpreter cursor. readCode returns currentCode[codePos] and moves codePos by one, so every
     * read advances it, including reads whose value is thrown away.
     */
    public int codePos;
    /**
     * Opcode 37 sets this to end the op list runIf is running; runEvent clears it before each
     * block.
     */
    public boolean scriptStopped;

    /**
     * Saved code and position pairs for pushCode and popCode. The 8 slots limit how deeply events
     * and scenes can nest, and stackDepth counts the slots in use.
     */
    public short[][] codeStack;
    public int[] codePosStack;
    public byte stackDepth;

    /**
     * sysVar returns these nine values for indexes 1 to 9, and the constructor sets each of them
     * to -1.
     */
    public int eventOriginX;
    public int eventOriginY;
    public int eventFrame;
    public int otherOriginX;
    public int otherOriginY;
    public int otherFrame;
    public int scriptVar7;
    public int scriptVar8;
    public int scriptVar9;

    /**
     * Opcodes up to this value are handled in runOp; larger ones go to runOpExt.
     */
    int maxSimpleOp;
    /**
     * Lead party sprite. rebuildChain sets it to the first party member that has a sprite, and
     * opcode 7 sets it directly. placeActor and opcodes 69 and 90 act on it.
     */
    public Sprite currentActor;
    /**
     * Indexed by a party member's tier in rebuildChain, so tiers must stay below 4.
     */
    public Sprite[] actorById;
    public Sprite spareActor;

    public static int defaultSpeed=80;
    public static int fastSpeed=20;
    public static int slowSpeed=40;

    public static int reservedK;
    public static int reservedL;
    public static int reservedM;
    public static int reservedN;
    public static int reservedO;
    public static int reservedP;
    public static int reservedQ;

    public static boolean debugFlag=false;

    public int savedR;
    public int savedS;
    public int savedT;
    public int savedU;

    private int unusedLimit;
    public static int slotV=3;
    public static int slotW=3;
    public static int slotX=3;
    public static int slotY=3;

    private int unusedCounter;

    int idleTimer;

    private int extraA;

    private int extraB;

    private int extraC;

    public int spawnMode;

    /**
     * Starts with no script running: scriptStep is -1, scriptDone and scriptStopped are true and
     * the code stack is empty. The camera maxima stay unbounded until prepare, and the overlay and
     * letterbox start off.
     */
    public Stage() {
        this.running = true;
        this.frameCount = 0;

        this.loaded = false;

        this.flyEnabled = false;
        this.letterboxHeight = 0;
        this.ready = true;

        this.overlayMask = 0;

        cameraSpeed = 8;
        minCameraX = 0;
        maxCameraX = 2147483647;
        minCameraY = 0;
        maxCameraY = 2147483647;
        snapCamera = true;
        followTarget = false;
        scriptStep = -1;
        scriptDone = true;
        scriptStopped = true;
        codeStack = new short[8][];
        codePosStack = new int[8];
        stackDepth = 0;
        eventOriginX = -1;
        eventOriginY = -1;
        eventFrame = -1;
        otherOriginX = -1;
        otherOriginY = -1;
        otherFrame = -1;
        scriptVar7 = -1;
        scriptVar8 = -1;
        scriptVar9 = -1;
        maxSimpleOp = 53;
        actorById = new Sprite[4];

        savedR = 0;
        savedS = 0;
        savedT = 0;
        savedU = 0;

        unusedLimit = 12;
        unusedCounter = 0;

        idleTimer = 0;

        extraA = 0;

        extraB = 0;

        extraC = 0;
        spawnMode = 2;
    }

    /**
     * stageId selects both the file and the record: file "/s" + stageId/10, record stageId%10 - 1.
     * For example, stageId = 37 reads "/s3", record 6. When stageId%10 is 0 no table entry matches,
     * so the offset stays 0 and the first record is read. width and height are the screen size.
     */
    public static Stage load(int stageId, int width, int height) {
        GameMenu.drawAndPause(20);
        Stage stage;
        stage = new Stage();
        GameMenu.drawAndPause(24);
        try {
            String prefix="/s";
            int fileNumber = stageId/10;

            // The path is an absolute resource name such as /s3 for stageId 37; the String class
            // is used only to reach getResourceAsStream.
            DataInputStream input = new DataInputStream(prefix.getClass().getResourceAsStream(new StringBuffer().append(prefix).append(fileNumber).toString()));

            // The header is an unsigned count followed by one int offset per record. Every offset
            // is read even after the match, so the stream ends just past the table and the chosen
            // offset counts from there.
            int recordCount = input.readUnsignedShort();
            int offset=0;
            for (int j = 0; j < recordCount; j++) {
                int recordOffset = input.readInt();
                if (j == (stageId % 10) - 1) {
                    offset = recordOffset;
                }
            }
            // Skips forward from the end of the table to the record. For example, offsets 0, 120
            // and 300 with stageId%10 equal to 3 skip 300 bytes.
            input.skipBytes(offset);

            GameMenu.drawAndPause(30);

            stage.readFrom(input);
            // The screen size must be set before prepare, which uses it to size the tile map view
            // and the camera limits.
            stage.screenWidth = width;
            stage.screenHeight = height;
            input.close();
            input = null;
            stage.prepare();
            // Must come after prepare because it needs tileMap. It forces the last sprite layer to
            // sit on the topmost tile layer, where the stage has a tile map.
            if (stage.tileMap != null) {
                stage.spriteLayers[stage.spriteLayers.length - 1] = (byte)(stage.tileMap.layerCount - 1);
            }
        } catch (Exception e) {
            // Any failure while reading or preparing is printed, and the stage object is still
            // returned with whatever was filled in.
            e.printStackTrace();
        }
        return stage;
    }

    /**
     * Reads the record fields in a fixed order that must match the file: name, map id, resource
     * ids, sprite layers, strings, actors, scene tracks, scene code, then events.
     */
    public void readFrom(DataInputStream input) throws IOException {
        GameMenu.clearPending();
        name = input.readUTF();
        mapId = input.readShort();
        byte resourceCount = input.readByte();
        resourceIds = new long[resourceCount];
        for (int i = 0; i < resourceCount; i++) {
            resourceIds[i] = input.readLong();
        }
        GameMenu.drawAndPause(35);
        byte spriteLayerCount = input.readByte();
        spriteLayers = new byte[spriteLayerCount];
        for (int j = 0; j < spriteLayerCount; j++) {
            spriteLayers[j] = input.readByte();
        }
        short stringCount = input.readShort();
        strings = new String[stringCount];
        for (int k = 0; k < stringCount; k++) {
            strings[k] = input.readUTF();
        }
        GameMenu.drawAndPause(45);
        short spriteCount = input.readShort();
        this.spriteCount = spriteCount;
        // Each of the three parallel arrays gets 10 spare slots, so spawnActor can add actors
        // before it has to grow them.
        actors = new Sprite[spriteCount + 10];
        candidates = new Sprite[spriteCount + 10];
        drawOrder = new Sprite[spriteCount + 10];
        for (int l = 0; l < spriteCount; l++) {
            actors[l] = new Sprite(this);
            actors[l].load(input);
            // originY records the actor's own index. Scripts read it back as an actor id in
            // opcodes 23 and 24, and removeStale compares it with track heads.
            actors[l].originY =(short) l;
        }
        GameMenu.drawAndPause(55);
        short sceneCount = input.readShort();
        this.scripts = new short[sceneCount][][];
        for (int i = 0; i < sceneCount; ++i) {
            final byte trackCount = input.readByte();
            this.scripts[i] = new short[trackCount][];
            for (int j = 0; j < trackCount; ++j) {
                // Lengths are stored in bytes, and the shift turns them into counts of shorts, so
                // a stored length of 10 reads 5 words.
                final int trackLength = input.readShort() >> 1;
                this.scripts[i][j] = new short[trackLength];
                for (int k = 0; k < trackLength; ++k) {
                    this.scripts[i][j][k] = input.readShort();
                }
            }
        }
        GameMenu.drawAndPause(60);
        // Read as a second pass with the same count sceneCount, so scripts[i] and scriptArgs[i]
        // belong to the same scene.
        this.scriptArgs = new short[sceneCount][];
        for (int i = 0; i < sceneCount; ++i) {
            final int codeLength = input.readShort() >> 1;
            this.scriptArgs[i] = new short[codeLength];
            for (int j = 0; j < codeLength; ++j) {
                this.scriptArgs[i][j] = input.readShort();
            }
        }
        GameMenu.drawAndPause(65);
        // Each event holds a byte count of trigger ids, the ids themselves, then a byte length and
        // that many bytes of code words.
        short eventCount = input.readShort();
        this.eventIds = new byte[eventCount][];
        this.eventCode = new short[eventCount][];
        for (int i = 0; i < eventCount; ++i) {
            final byte idCount = input.readByte();
            this.eventIds[i] = new byte[idCount];
            for (int j = 0; j < idCount; ++j) {
                this.eventIds[i][j] = input.readByte();
            }
            final int codeLength = input.readShort() >> 1;
            this.eventCode[i] = new short[codeLength];
            for (int j = 0; j < codeLength; ++j) {
                this.eventCode[i][j] = input.readShort();
            }
        }
        GameMenu.drawAndPause(70);
    }

    public void prepare() {
        // Picks a random loading tip index from the whole tip table.
        GameData.tipIndex = MathUtil.randomRange(0, GameData.loadingTips.length - 1);
        try {
            if (mapId >= 0) {
                GameMenu.drawAndPause(70);
                tileMap = TileMap.load(mapId, screenWidth, screenHeight);
                GameMenu.drawAndPause(75);
                // Example: 40 columns of 16-pixel tiles give a width of 640, and with a 240-pixel
                // screen maxCameraX is 400. A map narrower than the screen gives 0.
                mapWidth = this.tileMap.columns * this.tileMap.tileWidth;
                mapHeight = this.tileMap.rows * this.tileMap.tileHeight;
                maxCameraX = Math.max(0, mapWidth - screenWidth);
                maxCameraY = Math.max(0, mapHeight - screenHeight);
                // flatLayers ends true only when every existing tile layer from 0 up to the first
                // sprite layer's tile layer has type 2 or 3. With no sprite layers, the top tile
                // layer is the limit. drawMap and drawLayer change their drawing order on this
                // flag.
                boolean flat = true;
                int firstSpriteLayer = 0;
                if (spriteLayers.length > 0) {
                    firstSpriteLayer = spriteLayers[0];
                } else {
                    firstSpriteLayer = this.tileMap.layerCount - 1;
                }
                GameMenu.drawAndPause(77);
                if (tileMap.layers != null) {
                    for (int j = 0; j <= firstSpriteLayer; j++) {
                        if (tileMap.layers[j] != null && tileMap.layers[j].type != 2 && tileMap.layers[j].type != 3) {
                            flat = false;
                            break;
                        }
                    }
                    GameMenu.drawAndPause(78);
                    tileMap.flatLayers = flat;
                }
            }
            GameMenu.drawAndPause(80);
            textures = Animation.loadAll(resourceIds);
            Sprite.objectCounter = 0;

            GameMenu.drawAndPause(85);

            // Binds each actor to the animation its originX picks, applies its attributes and
            // starts the animation stored in frameIndex. This needs textures, so it must follow
            // Animation.loadAll.
            for (int k = 0; k < spriteCount; k++) {
                actors[k].animation = textures[actors[k].originX];
                actors[k].applyAttributes();
                actors[k].setAnimation(actors[k].frameIndex, true);
            }

            // rebuildChain comes after the actors are bound, because it links party sprites from
            // actorById and marks them collidable.
            GameMenu.rebuildMonsterLists();
            rebuildChain();
            GameMenu.drawAndPause(90);
        } catch (Throwable error) {
            MathUtil.logError("loadDepend ", error);
            error.printStackTrace();
        }
    }

    /**
     * Reloads images after releaseTextures. Animations are recreated only when textures is null.
     * showProgress controls only the progress drawing.
     */
    public void loadResources(boolean showProgress) {
        if (tileMap != null) {
            if (showProgress) {
                GameMenu.drawAndPause(96);
            }
            tileMap.loadImages();
        }
        try {
            if (textures == null) {
                if (showProgress) {
                    GameMenu.drawAndPause(97);
                }
                textures = Animation.loadAll(resourceIds);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Reloads every image that releaseTextures dropped, and skips entries whose image is still
        // present.
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != null && textures[i].image == null) {
                textures[i].loadImage();
            }
        }

    }

    /**
     * Drops only images; the tile map and the Animation objects remain, so loadResources can
     * restore the stage without rereading the record.
     */
    public void releaseTextures() {
        if (tileMap != null) {
            tileMap.unloadImages();
        }
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != null) {
                textures[i].unloadImage();
            }
        }

    }

    /**
     * Releases the tile map and every animation, then clears all stage tables and script state.
     * The stage cannot be drawn or run after this.
     */
    public void unload() {
        if (tileMap != null) {
            tileMap.release();
            tileMap = null;
        }
        resourceIds = null;
        spriteLayers = null;
        strings = null;
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != null) {
                textures[i].release();
            }
        }

        textures = null;
        actors = null;
        candidates = null;
        drawOrder = null;
        scripts = null;
        currentScript = null;
        scriptArgs = null;
        eventIds = null;
        eventCode = null;
        currentCode = null;
        codeStack = null;
        codePosStack = null;
        currentActor = null;
        actorById = null;
    }

    public void run() {
        MathUtil.setEffect(1, true);
        startScene();
        enter();
        Collision canvas = GameData.canvas;
        Graphics g = canvas.getGraphics();
        while (running) {
            // Each pass aims for 80 ms. Input is polled, the world is updated and drawn, input is
            // ended and the canvas flushed, then the thread yields until the deadline.
            long nextFrame = System.currentTimeMillis() + 80L;
            Collision.pollInput();
            update();
            render(g);
            drawMessage(g);
            Collision.endInput();
            canvas.flush();
            for (; nextFrame > System.currentTimeMillis();) {
                Thread.yield();
            }

            frameCount++;
        }
        // Event 2 runs while the stage data still exists, and only then is the stage unloaded. A
        // stop request of 1 also drops the shared tile map cache.
        exit();
        GameMenu.drawAndPause(5);
        unload();
        GameMenu.drawAndPause(7);
        if (GameData.stopRequest == 1) {
            TileMap.cache = null;
        }
    }

    /**
     * Layers are drawn back to front. The camera is placed and sprites sorted first, then come the
     * map with its sprites, the overlay, the letterbox, and the pending message on top.
     */
    public void render(Graphics g) {
        updateCamera();
        sortVisible();
        drawMap(g);
        drawOverlay(g);
        drawLetterbox(g);
        drawMessage(g);
    }

    /**
     * In flat mode all tile layers go first and then all sprite layers. Otherwise each tile layer
     * is followed by the sprite layers mapped to it. A stage with no tile map draws its sprite
     * layers alone.
     */
    public void drawMap(Graphics g) {
        if (tileMap == null || tileMap.flatLayers) {
            if (tileMap != null) {
                tileMap.drawRange(g, 0, tileMap.layerCount - 1);
            }
            // With no sprite layers, layer 0 is still drawn, so sprites whose state is 0 appear.
            if (spriteLayers.length == 0) {
                drawLayer(g, 0);
            }
            for (int k = 0; k < spriteLayers.length; k++) {
                drawLayer(g, k);
            }

        } else {
            for (int j = 0; j < tileMap.layerCount; j++) {
                tileMap.drawLayer(g, j);
                for (int k = 0; k < spriteLayers.length; k++) {
                    if (spriteLayers[k] == j) {
                        drawLayer(g, k);
                    }
                }
            }
            if (spriteLayers.length == 0) {
                drawLayer(g, 0);
            }
        }
        // Restores the clip to the full 240 by 320 screen after tile and sprite drawing.
        Collision.clipTo(g, 0, 0, 240, 320);
    }

    /**
     * layer is a sprite-layer index. It is compared with sprite.state, and spriteLayers[layer] gives
     * the tile layer it belongs to.
     */
    public void drawLayer(Graphics g, int layer) {
        for (int j = 0; j < drawCount; j++) {
            Sprite sprite = drawOrder[j];
            if (sprite == null || sprite.state != layer) {
                continue;
            }
            sprite.draw(g, cameraX, cameraY);
            // In flat mode all tiles were drawn before any sprite, so each tile layer above the
            // sprite's own layer is drawn again over it. Type 2 layers go through
            // drawOverlappingTiles and type 0 layers through drawTileObject, which keeps
            // foreground tiles in front of the sprite.
            if (tileMap != null && tileMap.flatLayers && spriteLayers.length != 0) {
                for (int tileLayer = spriteLayers[sprite.state] + 1; tileLayer < tileMap.layerCount; tileLayer++) {
                    if (tileMap.layers[tileLayer].type == 2) {
                        sprite.drawOverlappingTiles(tileLayer, g);
                    } else if (tileMap.layers[tileLayer].type == 0) {
                        sprite.drawTileObject(tileLayer, g);
                    }
                }

            }
        }

    }

    /**
     * Fills two black bars of letterboxHeight, one at the top and one at the bottom; a height of 0
     * or less draws nothing.
     */
    public void drawLetterbox(Graphics g) {
        if (letterboxHeight <= 0) {
            return;
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, letterboxHeight);
            g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
            return;
        }
    }

    /**
     * Suppressed while the black overlay or the letterbox is showing. A pending loadMessage draws
     * its string in a box once and then resets to -1.
     */
    private void drawMessage(Graphics g) {
        if ((overlayMask & 1) != 0) {
            return;
        }
        if (letterboxHeight > 0) {
            return;
        }
        if (loadMessage >= 0) {
            GameScreen.drawMessageBox(g, 70, 0, 100, 34);
            GameScreen.drawCenteredText(g, 70, 17, 100, strings[loadMessage], true);
            loadMessage = -1;
            loaded = false;
        }
        if (loaded) {
        }
    }

    public void drawOverlay(Graphics g) {
        if (overlayMask == 0) {
            return;
        }
        if ((overlayMask & 1) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Bit 3 paints the fixed 240 by 320 area black and draws only active, collidable sprites
        // from drawOrder over it, with no tiles.
        if ((overlayMask & 8) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            for (int i = 0; i < drawOrder.length; i++) {
                if (drawOrder[i] != null && drawOrder[i].active && drawOrder[i].collidable) {
                    drawOrder[i].draw(g, cameraX, cameraY);
                }
            }
        }
        // Screen effects are drawn here only while some overlay bit is set, because the method
        // returns early when the mask is 0.
        GameScreen.drawEffects(g);
    }

    public void updateCamera() {
        if (focus != null) {
            // Centers the focus: a focus at (300, 200) on a 240 by 320 screen gives a target of
            // (180, 40).
            targetX = focus.posX - (screenWidth >> 1);
            targetY = focus.posY - (screenHeight >> 1);
        }
        // Each axis moves by cameraSpeed toward the target and stops at it, so moving from 0
        // toward 20 at speed 8 gives 8, 16, 20.
        if (cameraX < targetX) {
            cameraX += cameraSpeed;
            if (cameraX > targetX) {
                cameraX = targetX;
            }
        }
        if (cameraX > targetX) {
            cameraX -= cameraSpeed;
            if (cameraX < targetX) {
                cameraX = targetX;
            }
        }
        if (cameraY < targetY) {
            cameraY += cameraSpeed;
            if (cameraY > targetY) {
                cameraY = targetY;
            }
        }
        if (cameraY > targetY) {
            cameraY -= cameraSpeed;
            if (cameraY < targetY) {
                cameraY = targetY;
            }
        }
        // A jump overrides the glide above when snapping once or when follow mode is off.
        if (snapCamera || !followTarget) {
            cameraX = targetX;
            cameraY = targetY;
            snapCamera = false;
        }
        // Clamping happens after the step, so a target outside the map stops the camera at the map
        // edge.
        setCamera(cameraX, cameraY);
    }

    public void update() {
        if (tileMap != null) {
            tileMap.update();
        }
        handleInput();
        updateEvents();

        // Actors update from last to first. An event or interaction can clear GameData.stage, and
        // the loop returns as soon as it does.
        for (int k = spriteCount - 1; k >= 0; k--) {
            if (GameData.stage == null) {
                return;
            }
            Sprite sprite = actors[k];
            if (sprite.collidable) {
                sprite.update();
                sprite.handleInteraction();
                sprite.advanceFrame();
            }
        }

        // Actors with attribute 0x40000 get a second update and interaction each frame, but no
        // second frame advance.
        for (int l = spriteCount - 1; l >= 0; l--) {
            Sprite sprite = actors[l];
            if ((sprite.attributes & 0x40000) != 0 && sprite.collidable) {
                sprite.update();
                sprite.handleInteraction();
            }
        }

    }

    /**
     * Animation-only tick used by the blocking waits: the tile map and collidable actors advance
     * frames with no updates or interaction.
     */
    public void tickActors() {
        if (tileMap != null) {
            tileMap.update();
        }
        for (int i = spriteCount - 1; i >= 0; i--) {
            Sprite sprite = actors[i];
            if (sprite.collidable) {
                sprite.advanceFrame();
            }
        }
    }

    public void sortVisible() {
        // The first pass keeps actors that are on screen and collidable, and the second inserts
        // the active ones into drawOrder.
        candidateCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = actors[i];
            if (sprite != null && sprite.onScreen && sprite.collidable) {
                candidates[candidateCount++] = sprite;
            }
        }

        drawCount = 0;
        for (int k = 0; k < candidateCount; k++) {
            Sprite candidate = candidates[k];
            if (!candidate.onScreen || !candidate.active) {
                continue;
            }
            int insertAt;
            // The insertion point is the first entry whose posY is not smaller. With entries at
            // posY 10 and 30, a candidate at 20 gives 10, 20, 30. A candidate equal to an entry
            // goes in front of it.
            for (insertAt = 0; insertAt < drawCount; insertAt++) {
                Sprite drawn = drawOrder[insertAt];
                if (drawn.posY < candidate.posY) {
                    continue;
                }
                break;
            }

            for (int j = drawCount; j > insertAt; j--) {
                drawOrder[j] = drawOrder[j - 1];
            }

            drawOrder[insertAt] = candidate;
            drawCount++;
        }

    }

    /**
     * Only one earlier focus is kept, so two calls in a row lose the older one.
     */
    public void setFocus(Sprite sprite) {
        prevFocus = focus;
        focus = sprite;
    }

    public void setCamera(int x, int y) {
        // Clamps to the camera limits, so x = -5 becomes 0, and passes the result on to the tile
        // map so tiles scroll with the sprites.
        cameraX = MathUtil.clamp(x, minCameraX, maxCameraX);
        cameraY = MathUtil.clamp(y, minCameraY, maxCameraY);
        if (tileMap != null) {
            tileMap.setCamera(cameraX, cameraY);
        }
    }

    /**
     * Searches from the last actor. When freeOnly is true, collidable actors are skipped, so the
     * result is a free actor that can be reused. Returns null when none matches.
     */
    public Sprite findActor(int objectId, boolean freeOnly) {
        Sprite sprite = null;
        for (int j = spriteCount - 1; j >= 0; j--) {
            // originX is the actor's textures index, so actors match when they share an animation
            // resource.
            if (actors[j] == null || actors[j].originX != objectId || freeOnly && actors[j].collidable) {
                continue;
            }
            sprite = actors[j];
            break;
        }

        return sprite;
    }

    public void placeActor(Sprite sprite, int frameIndex, int x, int y) {
        if (sprite == null) {
            return;
        }
        // Shows and enables the actor and starts its animation. Its old position is kept in prevX
        // and prevY before it moves.
        sprite.collidable = true;
        sprite.active = true;
        sprite.onScreen = true;
        sprite.setAnimation(frameIndex, true);
        sprite.prevX = sprite.posX;
        sprite.prevY = sprite.posY;
        sprite.posX = x;
        sprite.posY = y;
        // When the lead actor is placed with an animation below 8, mode 0 and state 1 are set, the
        // chain is relinked and canEscapeTerrain is called.
        if (sprite == currentActor && frameIndex < 8) {
            Sprite.mode = 0;
            sprite.state = 1;
            rebuildChain();
            sprite.canEscapeTerrain();
        }
        // Actors with attribute 0x800 start patrolling at speed 2 with a hit box from -32 to 32 on
        // both axes. updateVisibility and opcode 65 also single these actors out.
        if ((sprite.attributes & 0x800) != 0) {
            sprite.moveSpeed = 2;
            sprite.patrolling = false;
            sprite.pickPatrolDirection();
            sprite.hitBox[0] = -32;
            sprite.hitBox[1] = -32;
            sprite.hitBox[2] = 32;
            sprite.hitBox[3] = 32;
        }
    }

    /**
     * Reuses a free actor with the same originX if one exists. Otherwise it appends a duplicate,
     * growing actors and the draw lists by 10 when full, and gives the duplicate its new index in
     * originY.
     */
    public Sprite spawnActor(Sprite sprite, int frameIndex, int x, int y) {
        Sprite spawned = findActor(sprite.originX, true);
        if (spawned == null) {
            spawned = sprite.duplicate();
            // The old entries are copied into the larger actors array. candidates and drawOrder
            // are replaced by new empty arrays, which the next sortVisible refills.
            if (actors.length == spriteCount) {
                Sprite[] grown = new Sprite[spriteCount + 10];
                System.arraycopy(actors, 0, grown, 0, actors.length);
                actors = null;
                actors = grown;
                // The draw lists must hold every actor that can be on screen.
                candidates = new Sprite[spriteCount + 10];
                drawOrder = new Sprite[spriteCount + 10];
            }
            // The new actor's index becomes its originY and spriteCount grows, so every later loop
            // includes it.
            spawned.originY = (short)spriteCount;
            actors[spriteCount] = spawned;
            spriteCount++;
        }
        placeActor(spawned, frameIndex, x, y);
        return spawned;
    }

    /**
     * Plays the given scene with its tracks and its code block. fade adds letterbox fades. The
     * caller's code position is saved and restored around the scene.
     */
    public void playScene(boolean fade, int scene) {
        Collision canvas = GameData.canvas;
        Graphics g = canvas.getGraphics();
        Sprite.mode = 0;
        if (currentActor != null) {
            System.out.println(new StringBuffer().append("landing ").append(currentActor.canEscapeTerrain()).toString());
        }
        currentScript = scripts[scene];
        scriptStep = 0;
        scriptDone = false;
        syncActors(currentScript);
        // The caller's code and position are saved before currentCode switches to the scene block.
        // popCode at the end restores them, so a scene started from an op list returns to the next
        // op.
        pushCode();
        currentCode = scriptArgs[scene];
        // Word 0 of the scene block is passed over. Each op entry is a length word followed by the
        // opcode and its operands, and runTrack reads it as codePos++ and then runOp.
        codePos = 1;
        if (fade) {
            fadeIn(g);
        }
        // One scene step per 80 ms frame: tracks move their actors, visibility is recomputed,
        // actors that no track drives advance their animation, and then the frame is drawn.
        while (!scriptDone) {
            long nextFrame = System.currentTimeMillis() + 80L;
            runTracks(currentScript, scriptStep++);
            updateVisibility();
            removeStale(currentScript);
            render(g);
            canvas.flush();
            while (nextFrame > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // On a stop request it restores the caller's code and returns, without fading out or
        // refocusing.
        if (GameData.stopRequest == 1) {
            popCode();
            return;
        }
        if (fade) {
            fadeOut(g);
        }
        // On a normal end, the letterbox closes, the code is restored, the party chain is
        // relinked, focus goes back to its previous sprite and pending input is ended.
        popCode();
        rebuildChain();
        setFocus(prevFocus);
        Collision.endInput();
    }

    public void syncActors(short tracks[][]) {
        for (int i = 0; i < tracks.length; i++) {
            // Clears the skip bit on every track before playback; the compound assignment narrows
            // the result back to short.
            tracks[i][0] &= 0xffff7fff;
            Sprite sprite = actors[tracks[i][0]];
            if (i == 0) {
                setFocus(sprite);
            }
            // The first keyframe's x and y are replaced with the actor's position, so the scene
            // starts where the actor stands and step 0 has no jump.
            tracks[i][2] = (short)sprite.posX;
            tracks[i][3] = (short)sprite.posY;
        }

    }

    public void updateVisibility() {
        updateCamera();
        for (int i = 0; i < spriteCount; i++) {
            int attributes=actors[i].attributes;
            // Actors with attribute 0x800 keep their onScreen value, and every other actor gets a
            // box test.
            if ((attributes & 0x800) == 0) {
                // An actor is on screen when its current frame box overlaps the view: its right
                // edge is not left of cameraX, its left edge not past cameraX + screenWidth, and
                // the same holds vertically.
                actors[i].onScreen = actors[i].posX + actors[i].currentRight() >= cameraX && actors[i].posX + actors[i].currentLeft() <= cameraX + screenWidth && actors[i].posY + actors[i].currentBottom() >= cameraY && actors[i].posY + actors[i].currentTop() <= cameraY + screenHeight;
            }
        }

    }

    public void removeStale(short[][] tracks) {
        // runTrack advances the frames of track-driven actors itself, so here only on-screen
        // actors whose originY heads no track advance one frame.
        for (int i = 0; i < spriteCount; i++) {
            if (actors[i].onScreen) {
                int driven = 0;
                for (int l = 0; l < tracks.length; l++) {
                    if (actors[i].originY != tracks[l][0]) {
                        continue;
                    }
                    driven = 1;
                    break;
                }
                if (driven == 0) {
                    actors[i].advanceFrame();
                }
            }
        }
    }

    public void fadeIn(Graphics g) {
        letterboxHeight = 0;
        // With the black overlay on, the bars jump straight to full size with no animation.
        if ((overlayMask & 1) != 0) {
            letterboxHeight = screenHeight / 6;
            return;
        }
        // The bars grow 2 pixels per drawn frame, 60 ms apart, up to a sixth of the screen height.
        // For a height of 320 that means 53 pixels after 27 frames.
        for (; letterboxHeight < screenHeight / 6; ) {
            letterboxHeight += 2;
            if (letterboxHeight > screenHeight / 6) {
                letterboxHeight = screenHeight / 6;
            }
            render(g);
            GameData.canvas.flush();
            GameData.delay(60L);
        }

    }

    public void fadeOut(Graphics g) {
        if ((overlayMask & 1) != 0) {
            letterboxHeight = 0;
            return;
        }
        // The bars shrink 2 pixels per drawn frame down to 0, so from 53 this also takes 27
        // frames.
        for (; letterboxHeight > 0; ) {
            letterboxHeight -= 2;
            if (letterboxHeight < 0) {
                letterboxHeight = 0;
            }
            render(g);
            GameData.canvas.flush();
            GameData.delay(60L);
        }

    }

    public void runTracks(short[][] tracks, int step) {
        if (tileMap != null) {
            tileMap.update();
        }
        // Only the first track is flagged as first, and it alone decides when the scene ends.
        for (int k = 0; k < tracks.length; k++) {
            boolean first = false;
            if (k == 0) {
                first = true;
            }
            runTrack(tracks[k], step, first);
        }

    }

    /**
     * Finds prevKey, the last keyframe at or before step, and nextKey, the first keyframe after it.
     * Bit 0x8000 in the head word skips the whole track.
     */
    public void runTrack(short[] track, int step, boolean first) {
        if ((track[0] & 0x8000) != 0) {
            return;
        }
        // The head word is the actor index and is used as it stands once the skip bit is clear.
        Sprite sprite = actors[track[0]];
        int prevKey = -1;
        int nextKey = -1;
        // With keyframes at steps 0 and 10 and a current step of 4, prevKey is 1 and nextKey is 6.
        for (int j = 1; j < track.length; j+=5) { //关键帧区段
            if (step < track[j + 0]) {
                nextKey = j;
                break;
            }
            prevKey = j;
        }

        // Flag bits of the keyframe in effect: 0x4000 clears collidable, though a clear bit does
        // not set it back. 0x8000 deactivates the actor; otherwise it is made active and on
        // screen. 0x2000 and 0x1000 set solid and mirrored each step.
        short keyFlags = track[prevKey + 3];
        if ((keyFlags & 0x4000) != 0) {
            sprite.collidable = false;
        }
        if ((keyFlags & 0x8000) != 0) {
            sprite.active = false;
        } else {
            sprite.active = true;
            sprite.onScreen = true;
        }
        if ((keyFlags & 0x2000) != 0) {
            sprite.solid = true;
        } else {
            sprite.solid = false;
        }
        if ((keyFlags & 0x1000) != 0) {
            sprite.mirrored = true;
        } else {
            sprite.mirrored = false;
        }
        int x = sprite.posX;
        int y = sprite.posY;
        // Each step covers the remaining distance divided by the steps left, with integer
        // truncation. x = 100 heading to 140 at step 10, with the next key at step 14, goes 110,
        // 120, 130 and reaches 140 at step 13.
        if (nextKey > 0) {
            x += (track[nextKey + 1] - x) / (track[nextKey + 0] - step);
            y += (track[nextKey + 2] - y) / (track[nextKey + 0] - step);
        }
        // The animation restarts every step and is advanced once per step since the keyframe. At
        // step 7, after a key at step 4, it is advanced 3 times.
        int animation = track[prevKey + 3] & 0xff;
        int elapsed = step - track[prevKey + 0];
        sprite.setAnimation(animation, true);
        for (int i = 0; i < elapsed; i++) {
            sprite.advanceFrame();
        }

        sprite.posX = x;
        sprite.posY = y;
        // On the exact step of a keyframe whose marker is not negative, the next op entry of the
        // scene code runs. Entries are used in the order keyframes reach their steps.
        if (track[prevKey + 4] > -1 && step == track[prevKey + 0]) {
            codePos++;
            runOp(currentCode[codePos++]);
        }
        // The first track ends the scene when it has no later keyframe. It sets nearTarget on the
        // tile map when its next key is at most one step after the current one.
        if (first) {
            if (nextKey < 0) {
                scriptDone = true;
            } else if (tileMap != null && track[nextKey + 0] - track[prevKey + 0] <= 1) {
                tileMap.nearTarget = true;
            }
        }
    }

    /**
     * Runs every event block whose id list contains eventId. A block listing it twice runs twice.
     * Each block runs with its own saved code position.
     */
    public void runEvent(int eventId) {
        if (eventIds == null) {
            return;
        }
        for (int j = 0; j < eventIds.length; j++) {
            for (int k = 0; k < eventIds[j].length; k++) {
                if (eventId != eventIds[j][k]) {
                    continue;
                }
                pushCode();
                currentCode = eventCode[j];
                // Event code starts at word 0, while scene code starts at word 1.
                codePos = 0;
                scriptStopped = false;
                runIf();
                popCode();
            }

        }

    }

    /**
     * Must be paired with popCode. Up to 8 levels fit in the stack arrays.
     */
    public void pushCode() {
        codeStack[stackDepth] = currentCode;
        codePosStack[stackDepth] = codePos;
        stackDepth++;
    }

    public void popCode() {
        stackDepth--;
        currentCode = codeStack[stackDepth];
        codePos = codePosStack[stackDepth];
    }

    public void runIf() {
        if (!evalCondition()) {
            return;
        }
        // A true condition is followed by a count and that many op entries, each a length word and
        // then the opcode. A false condition returns without reading them, and runEvent restores
        // the saved cursor right after.
        int count = readCode();
        for (int k=0;k<count && !scriptStopped;k++) {
                codePos++;
                runOp(currentCode[codePos++]);
        }
    }

    public boolean evalCondition() {
        // Each condition is a type word and then its data. Type 0 compares two operands with op 0
        // ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=, and any other op gives false. Type 1 is an AND, and
        // every other type is an OR, over a count of nested conditions.
        int type = readCode();
        boolean result;
        if (type == 0) {
            int left = readInt();
            int op = readCode();
            int right = readInt();
            switch (op) {
                case 0:
                    result = left == right;
                    break;

                case 1:
                    result = left != right;
                    break;

                case 4:
                    result = left <= right;
                    break;

                case 3:
                    result = left > right;
                    break;

                case 5:
                    result = left >= right;
                    break;

                case 2:
                    result = left < right;
                    break;

                default:
                    result = false;
                    break;
            }
        } else if (type == 1) {
            result = true;
            int count = readCode();

            // Every nested condition is evaluated even once the result is known, because each one
            // has to be read past to keep codePos in step.
            for (int j = 0; j < count; j++) {
                if (!evalCondition()) {
                    result = false;
                }
            }

        } else {
            result = false;
            int count = readCode();

            for (int j = 0; j < count; j++) {
                if (evalCondition()) {
                    result = true;
                }
            }

        }
        return result;
    }

    public int readCode() {
        return currentCode[codePos++];
    }

    /**
     * Only the value 1 reads as true; 2 or -1 read as false.
     */
    public boolean readBool() {
        return readInt() == 1;
    }

    /**
     * Operand kinds: 1 reads a system variable, 2 reads a global, and anything else is the literal
     * value.
     */
    public int readValue(int kind, int value) {
        switch (kind) {
            case 1:
                return sysVar(value);

            case 2:
                return GameData.globals[value];
        }
        return value;
    }

    /**
     * An operand is two words, a kind and a value: (0, 7) gives 7, (2, 5) gives globals[5] and (1,
     * 0) gives frameCount.
     */
    public int readInt() {
        return readValue(readCode(), readCode());
    }

    /**
     * Drops the kind and returns the raw second word. Ops use it as the index of the global that
     * receives a result.
     */
    public int readSecond() {
        readCode();
        return readCode();
    }

    public String readString() {
        return strings[readInt()];
    }

    /**
     * The kind word is read and ignored, so the value is written to a global whatever the kind is.
     */
    public void writeVar(int value) {
        readCode();
        GameData.globals[readCode()] = value;
    }

    /**
     * 0 is the frame count and 1 to 9 are the script variables. 10 to 23 test key bit 1 << (index
     * - 10), so 12 tests key 4. 24 and 25 return 240 and 320. Unknown numbers return themselves.
     */
    public int sysVar(int index) {
        switch (index) {
            case 1:
                return eventOriginX;

            case 2:
                return eventOriginY;

            case 3:
                return eventFrame;

            case 4:
                return otherOriginX;

            case 5:
                return otherOriginY;

            case 6:
                return otherFrame;

            case 7:
                return scriptVar7;

            case 8:
                return scriptVar8;

            case 9:
                return scriptVar9;

            case 0:
                return frameCount;

            case 29:
                return 20;

            case 26:
            case 27:
            case 28:
                return 0;

            case 24:
                return 240;

            case 25:
                return 320;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return !Collision.isKeyPressed(1 << index - 10) ? 0 : 1;
        }
        return index;
    }

    public void skipCode(int count) {
        codePos += count;
    }

    /**
     * An op list is a word, a count, then entries that each start with their length in bytes, and
     * each entry is jumped over by half that length. Lengths 4 and 6 skip 2 and 3 words after
     * their length words.
     */
    public void skipArray() {
        readCode();
        int count = readCode();
        for (int k = 0; k < count; k++) {
            skipCode(readCode() >> 1);
        }

    }

    public void runOp(int op) {
        if (op > maxSimpleOp) {
            runOpExt(op);
            return;
        }
        // Java evaluates call arguments left to right, so each op's operand layout follows the
        // parameter order of the call it feeds.
        switch (op) {
            case 0: {
                int wait = readInt();
                if (wait == 0) {
                    return;
                }
                GameData.delay(wait);
                break;
            }
            // Ops 1 to 3 write only to globals (kind 2). For any other kind, the value operands
            // are skipped unread: 2 words for one operand, 4 for two and 6 for three.
            case 1: {
                int kind = readCode();
                int index = readCode();
                if (kind == 2) {
                    GameData.globals[index] = readInt();
                    break;
                }
                skipCode(2);
                break;
            }
            case 2: {
                int kind = readCode();
                int index = readCode();
                if (kind == 2) {
                    GameData.globals[index] = MathUtil.randomRange(readInt(), readInt());
                    break;
                }
                skipCode(4);
                break;
            }
            case 3: {
                int kind = readCode();
                int index = readCode();
                if (kind == 2) {
                    GameData.globals[index] = calc(readInt(), readInt(), readInt());
                    break;
                }
                skipCode(6);
                break;
            }
            // If/else: a word, a condition, then two op lists shaped as skipArray expects. A true
            // condition runs the first list and skips the second; a false one skips the first and
            // runs the second.
            case 4: {
                readCode();
                boolean cond = evalCondition();
                if (cond) {
                    readCode();
                    int count = readCode();
                    for (int n = 0; n < count; n++) {
                        readCode();
                        runOp(readCode());
                    }
                    skipArray();
                    break;
                }
                skipArray();
                readCode();
                int count = readCode();
                for (int n = 0; n < count; n++) {
                    readCode();
                    runOp(readCode());
                }
                break;
            }
            case 6:
                setFocus(actors[readInt()]);
                break;
            case 7:
                currentActor = actors[readInt()];
                setFocus(currentActor);
                break;
            case 8: {
                // The operands are the actor index, then the animation, x and y.
                int actorIndex = readInt();
                placeActor(actors[actorIndex], readInt(), readInt(), readInt());
                break;
            }
            case 9: {
                int actorIndex = readInt();
                // Like op 19 but with no wait, and setAnimation gets false where op 19 passes
                // true.
                actors[actorIndex].collidable = true;
                actors[actorIndex].active = true;
                actors[actorIndex].setAnimation(readInt(), false);
                break;
            }
            case 10: {
                readCode();
                int dest = readCode();
                GameData.globals[dest] = actors[readInt()].frameIndex;
                break;
            }
            case 11: {
                int actorIndex = readInt();
                actors[actorIndex].prevX = actors[actorIndex].posX;
                actors[actorIndex].prevY = actors[actorIndex].posY;
                actors[actorIndex].posX = readInt();
                actors[actorIndex].posY = readInt();
                break;
            }
            case 12: {
                // Two destination operands come first, each a discarded kind word and a global
                // index, then the actor operand.
                readCode();
                int destX = readCode();
                readCode();
                int destY = readCode();
                int actorIndex = readInt();
                GameData.globals[destX] = actors[actorIndex].posX;
                GameData.globals[destY] = actors[actorIndex].posY;
                break;
            }
            case 13: {
                int actorIndex = readInt();
                actors[actorIndex].setFlag(readInt(), readInt() != 0);
                break;
            }
            case 14: {
                readCode();
                int dest = readCode();
                GameData.globals[dest] = actors[readInt()].getFlag(readInt()) ? 1 : 0;
                break;
            }
            case 15:
                actors[readInt()].setParam(readInt(), readInt());
                break;
            case 16: {
                readCode();
                int dest = readCode();
                GameData.globals[dest] = actors[readInt()].getParam(readInt());
                break;
            }
            // Moves toward (targetX, targetY) with flag 10 set. Each velocity axis takes the
            // sign of the direction to the target and the size of moveSpeed.
            case 17: {
                int actorIndex = readInt();
                actors[actorIndex].setFlag(10, true);
                actors[actorIndex].targetX = readInt();
                actors[actorIndex].targetY = readInt();
                actors[actorIndex].moveSpeed = readInt();
                if (actors[actorIndex].posX < actors[actorIndex].targetX) {
                    actors[actorIndex].velX = Math.abs(actors[actorIndex].moveSpeed);
                } else {
                    actors[actorIndex].velX = -Math.abs(actors[actorIndex].moveSpeed);
                }
                if (actors[actorIndex].posY < actors[actorIndex].targetY) {
                    actors[actorIndex].velY = Math.abs(actors[actorIndex].moveSpeed);
                } else {
                    actors[actorIndex].velY = -Math.abs(actors[actorIndex].moveSpeed);
                }
                break;
            }
            case 18: {
                int actorIndex = readInt();
                actors[actorIndex].setFlag(10, true);
                actors[actorIndex].targetX = readInt();
                actors[actorIndex].targetY = readInt();
                actors[actorIndex].moveSpeed = readInt();
                if (actors[actorIndex].posX < actors[actorIndex].targetX) {
                    actors[actorIndex].velX = Math.abs(actors[actorIndex].moveSpeed);
                } else {
                    actors[actorIndex].velX = -Math.abs(actors[actorIndex].moveSpeed);
                }
                if (actors[actorIndex].posY < actors[actorIndex].targetY) {
                    actors[actorIndex].velY = Math.abs(actors[actorIndex].moveSpeed);
                } else {
                    actors[actorIndex].velY = -Math.abs(actors[actorIndex].moveSpeed);
                }
                // Same as op 17, but the script waits here while flag 10 stays set.
                waitAnim(actors[actorIndex]);
                break;
            }
            case 19: {
                int actorIndex = readInt();
                actors[actorIndex].collidable = true;
                actors[actorIndex].active = true;
                actors[actorIndex].setAnimation(readInt(), true);
                waitUntilDone(actors[actorIndex]);
                break;
            }
            case 20:
                spawnActor(actors[readInt()], readInt(), readInt(), readInt());
                break;
            case 21:
                spawnActor(actors[readInt()], readInt(), readInt(), readInt());
                break;
            case 22:
                actors[readInt()].setCollidable(false);
                break;
            case 23: {
                // Stores the index of a free (non-collidable) actor that shares the given actor's
                // animation resource, or -1 when none is free.
                readCode();
                int dest = readCode();
                Sprite sprite = findActor(actors[readInt()].originX, true);
                GameData.globals[dest] = sprite != null ? sprite.originY : -1;
                break;
            }
            case 24: {
                readCode();
                int dest = readCode();
                Sprite sprite = findActor(readInt(), true);
                GameData.globals[dest] = sprite != null ? sprite.originY : -1;
                break;
            }
            case 25:
                // Starts a nested scene. An operand of 1 adds letterbox fades, and playScene saves
                // and restores the current cursor.
                playScene(readInt() == 1, readInt());
                break;
            case 26:
                GameData.setPosition(readInt(), readInt(), readInt(), readInt());
                break;
            case 27: {
                render(GameData.screen);
                // The operand order is title string, speaker actor (negative for none), frame,
                // then message string.
                String title = strings[readInt()];
                showDialog(readInt(), readInt(), title, strings[readInt()]);
                break;
            }
            case 28: {
                render(GameData.screen);
                int frames = readInt();
                GameMenu.showTimedMessage(strings[readInt()], frames, this);
                break;
            }
            case 29: {
                render(GameData.screen);
                boolean fromRight = readInt() == 1;
                String text = strings[readInt()];
                int size = Math.min(150, 240);
                int color1;
                String colorHex1 = readString();
                // The first color is parsed as hex only when it has at least 6 characters and does
                // not end in 0; otherwise a default constant is used. The second color needs only
                // 6 characters.
                if (colorHex1.length() >= 6 && !colorHex1.endsWith("0"))
                    color1 = Integer.parseInt(colorHex1, 16);
                else
                    color1 = 1367990;
                int color2;
                String colorHex2 = readString();
                if (colorHex2.length() < 6)
                    color2 = 603304;
                else
                    color2 = Integer.parseInt(colorHex2, 16);

                GameMenu.drawTextColumns(this, text, size, size, fromRight, new int[] {color1, color2}, false);
                break;
            }
            case 30:
                // Nine operands in parameter order; the last is read with readBool, so only 1
                // means reverse.
                placeActorRange(readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readBool());
                break;
            case 31:
                playResult(readInt(), readInt());
                break;
            case 32:
            case 33:
                // Op 32 opens and op 33 closes.
                wipe(op == 32, readInt());
                break;
            case 34:
                Collision.gameSpeed = readInt();
                MathUtil.vibrate(500);
                break;
            case 35:
            case 36: {
                int bit = readInt();
                if (op == 35) {
                    // The operand is a bit number, e.g. 3 sets 8. Setting a bit draws one frame and
                    // waits 50 ms. Snow and bubbles follow bits 1 and 2 on every call.
                    overlayMask |= 1 << bit;
                    render(GameData.screen);
                    GameData.canvas.flush();
                    GameData.delay(50L);
                } else {
                    overlayMask &= ~(1 << bit);
                }
                GameScreen.setSnowEnabled((overlayMask & 2) != 0);
                GameScreen.setBubblesEnabled((overlayMask & 4) != 0);
                break;
            }
            case 37:
                readInt();
                scriptStopped = true;
                break;
            case 38: {
                // The operands are the destination, the hint string, the option string and two
                // ignored values; the chosen index goes to the global.
                int dest = readSecond();
                String hints = readString();
                String options = readString();
                readInt();
                readInt();
                render(GameData.screen);
                int selectedIndex = GameMenu.selectFromText(0, hints, options, false, this);
                GameData.globals[dest] = selectedIndex;
                break;
            }
            case 39: {
                int kind = readCode();
                int index = readCode();
                if (kind == 2) {
                    GameData.globals[index] = GameMenu.confirmDialog(strings[readInt()], true, this) ? 1 : 0;
                } else {
                    skipCode(2);
                }
                break;
            }
            case 40:
                GameData.autoSave();
                break;
            case 41: {
                int volume = readInt();
                // A second operand of 0 also stores the volume in soundVolume, and setEffect is
                // told whether it was 0.
                boolean fadeIn = readInt() == 0;
                if (fadeIn) {
                    GameData.soundVolume = volume;
                }
                MathUtil.setEffect(volume, fadeIn);
                break;
            }
            case 42:
                GameMenu.showCgPage(readInt(), strings[readInt()], readInt(), readInt());
                break;
            case 43: {
                int dest = readSecond();
                readInt();
                int bit = readInt();
                GameData.globals[dest] = 0;
                // The result is 1 when that bit of storyUnlocked is set (e.g. 3 tests 8), or when purchase 7
                // is paid.
                if ((GameData.storyUnlocked & 1 << bit) != 0) {
                    GameData.globals[dest] = 1;
                } else if (GameData.requestPurchase(7)) {
                    GameData.globals[dest] = 1;
                }
                break;
            }
            case 44: {
                // The string holds a decimal number counted from 1, so "3" plays track 2.
                int trackId = Integer.parseInt(strings[readInt()]) - 1;
                MathUtil.playMusic(trackId);
                break;
            }
            case 51:
                GameData.autoSave();
                break;
            case 53:
                GameData.setPosition(-1, -1, -1, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Handles opcodes above maxSimpleOp. Opcodes not listed here read no operands.
     */
    public void runOpExt(int op) {
        switch (op) {
            case 54:
                readSecond();
                break;

            case 56:
                openMenu(readInt());
                break;

            case 57:
                GameMenu.runCreditsScroll();
                break;

            case 60: {
                int columnMode = readInt();
                String text=readString();
                // Width and height are percentages of 240 by 320, so 50 and 25 give a 120 by 80
                // area centered on the screen.
                int w=readInt()*240/100;
                int h=readInt()*320/100;
                int speed=readInt();
                String colorHex1=readString();
                if(!colorHex1.endsWith("")){
                    Integer.parseInt(readString(), 16);
                }
                String colorHex2=readString();
                if(!colorHex2.endsWith("")){
                    Integer.parseInt(readString(), 16);
                }
                GameMenu.drawTextRows(this, text, (screenWidth - w) / 2, (screenHeight - h) / 2, w, h, (columnMode == 1), speed, 0, 20, 25);
                break;
            }

            case 62:
                readInt();
                GameData.plotHintFrame = readInt();
                GameData.plotHint = readString();
                break;

            case 63:
                writeVar(GameData.party.getGold());
                break;

            case 64:
                GameData.party.addGold(readInt());
                break;

            case 65: {
                int action = readInt();
                // Applies one action to every actor with attribute 0x800: 0 activates, 1
                // deactivates, 2 and 3 turn collidable on and off, and other values do nothing.
                for (int i=0;i<spriteCount;i++) {
                    Sprite sprite = actors[i];
                    if ((sprite.attributes & 0x800) != 0) {
                        switch (action) {
                            case 0:
                                sprite.setActive(true);
                                break;

                            case 1:
                                sprite.setActive(false);
                                break;

                            case 2:
                                sprite.setCollidable(true);
                                break;

                            case 3:
                                sprite.setCollidable(false);
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;
            }

            case 66: {
                int dest = readSecond();
                int kind = readInt();
                int id=readInt();
                GameData.globals[dest]=GameData.party.getCount(kind, id);
                break;
            }

            case 67: {
                int kind = readInt();
                int id = readInt();
                int count = readInt();
                // Kind 0 changes loot and kind 1 changes items. A negative count removes that
                // many, so -2 removes 2.
                switch (kind) {
                    case 0:
                    {
                        if (count < 0) {
                            GameData.party.removeLoot((short)id, -count);
                        } else {
                            GameData.party.addLoot(id, count);
                        }
                        break;
                    }
                    case 1:
                    {
                        if (count < 0) {
                            GameData.party.removeItem(id, -count);
                        } else {
                            GameData.party.addItem(id, count);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case 68:
                GameData.party.refreshActiveMembers();
                break;

            case 69: {
                int unitId = readInt();
                Sprite.mode = 0;
                // The lead actor's canEscapeTerrain runs with mode 0 before the recruit, and the
                // chain is relinked afterwards so the new member's sprite can join it.
                this.currentActor.canEscapeTerrain();
                GameData.party.recruitMember(unitId);
                rebuildChain();
                break;
            }

            case 70: {
                int unitId = readInt();
                GameData.party.dismissMember(unitId);
                rebuildChain();
                break;
            }

            case 71: {
                int dest = readSecond();
                int count = readInt();
                // Stores 1 when the party has more members than the operand: 3 members and an
                // operand of 2 give 1.
                GameData.globals[dest] = count < GameData.party.memberCount ? 1 : 0;
                break;
            }

            case 72: {
                int dest = readSecond();
                int unitIndex = readInt();
                int statIndex = readInt();
                Hero hero = GameData.heroes[unitIndex];
                int stat = -1;
                // Stat indexes 0 to 10 map to the fields below, and any other index stores -1.
                switch (statIndex) {
                    case 0:
                        stat = hero.hp;
                        break;
                    case 1:
                        stat = hero.mp;
                        break;
                    case 2:
                        stat = hero.maxAtk;
                        break;
                    case 3:
                        stat = hero.def;
                        break;
                    case 4:
                        stat = hero.rage;
                        break;
                    case 5:
                        stat = hero.minAtk;
                        break;
                    case 6:
                        stat = hero.speed;
                        break;
                    case 7:
                        stat = hero.dodge;
                        break;
                    case 8:
                        stat = hero.crit;
                        break;
                    case 9:
                        stat = hero.level;
                        break;
                    case 10:
                        stat = hero.expReward;
                        break;
                    default:
                        break;
                }
                GameData.globals[dest] = stat;
                break;
            }

            case 73: {
                int unitIndex = readInt();
                int statIndex = readInt();
                int amount = readInt();
                Hero unit = GameData.heroes[unitIndex];
                // The index order matches op 72, but indexes 0 and 1 change the base maxima while
                // op 72 reads the current hp and mp.
                switch (statIndex) {
                    case 0:
                        unit.baseMaxHp += amount;
                        break;
                    case 1:
                        unit.baseMaxMp += amount;
                        break;
                    case 2:
                        unit.baseMaxAtk += amount;
                        break;
                    case 3:
                        unit.baseDef += amount;
                        break;
                    case 4:
                        unit.baseMaxRage += amount;
                        break;
                    case 5:
                        unit.baseMinAtk += amount;
                        break;
                    case 6:
                        unit.baseSpeed += amount;
                        break;
                    case 7:
                        unit.baseDodge += amount;
                        break;
                    case 8:
                        unit.baseCrit += amount;
                        break;
                    case 9:
                        // Level changes go through applyGrowth as well as the level field. A 0
                        // change is skipped. Every stat change ends with recalcStats.
                        if (amount != 0) {
                            unit.applyGrowth(amount);
                            unit.level += amount;
                        }
                        break;
                    case 10:
                        unit.expReward += amount;
                        break;
                    default:
                        break;
                }
                unit.recalcStats();
                break;
            }

            case 74: {
                int dest = readSecond();
                int unitIndex = readInt();
                int slot = readInt();
                // Stores the value field of whatever is equipped in the given slot.
                GameData.globals[dest] = GameData.heroes[unitIndex].getEquipAt(slot).value;
                break;
            }

            case 75: {
                int unitIndex = readInt();
                int slot = readInt();
                int value = readInt();
                // A true fourth operand equips the item with this value into the slot; false
                // empties the slot and the value operand goes unused.
                if (readBool()) {
                    GameData.heroes[unitIndex].equipById(slot, value);
                    break;
                }
                GameData.heroes[unitIndex].equipToSlot(slot, null);
                break;
            }

            case 76: {
                int dest = readSecond();
                int unitIndex = readInt();
                int slot = readInt();
                GameData.globals[dest] = GameData.heroes[unitIndex].getEquipAt(slot).value;
                break;
            }

            case 77: {
                int unitIndex = readInt();
                int entry = readInt();
                GameData.heroes[unitIndex].learnSkill(entry);
                break;
            }

            case 78: {
                int unitIndex = readInt();
                int entry = readInt();
                GameData.heroes[unitIndex].forgetSkill(entry);
                break;
            }

            case 79: {
                int unitIndex = readInt();
                // Stored one higher than the operand, so 0 becomes 1.
                GameData.heroes[unitIndex].reserved = readInt() + 1;
                break;
            }

            case 80: {
                int unitIndex = readInt();
                boolean enabled = readBool();
                GameData.heroes[unitIndex].flag = enabled;
                break;
            }

            case 81: {
                int dest = readSecond();
                int battleId = readInt();
                String title = strings[readInt()];
                String dialog = strings[readInt()];
                int arg1 = readInt();
                int frame = readInt();
                int music = readInt();
                // Eleven flag operands follow in order and set bits 2, 8, 4, and then 0x10 up to
                // 0x800. The engine's own bit 8 also forces 0x800.
                int options = 0;
                if (readBool()) {
                    options |= 2;
                }
                if (readBool()) {
                    options |= 8;
                }
                if (readBool()) {
                    options |= 4;
                }
                if (readBool()) {
                    options |= 0x10;
                }
                if (readBool()) {
                    options |= 0x20;
                }
                if (readBool()) {
                    options |= 0x40;
                }
                if (readBool()) {
                    options |= 0x80;
                }
                if (readBool()) {
                    options |= 0x100;
                }
                if (readBool()) {
                    options |= 0x200;
                }
                if (readBool()) {
                    options |= 0x400;
                }
                if (readBool()) {
                    options |= 0x800;
                }
                if ((GameEngine.flags & 8) != 0) {
                    options |= 0x800;
                }
                GameMenu.drawAndPause(5);
                // Music 0 calls stopEffect(2); any other value starts that music through
                // setEffect.
                if (music == 0) {
                    MathUtil.stopEffect(2);
                } else {
                    MathUtil.setEffect(music, true);
                }
                int result = new GameEngine().runBattle(battleId, options, music, title, arg1, frame, dialog, false);
                GameData.globals[dest] = result;
                // After every battle the engine instance is cleared and the party's active members
                // refreshed, before the result is acted on.
                GameEngine.instance = null;
                GameData.party.refreshActiveMembers();
                // Result 2, when mode bit 0x800 is clear, shows a notice and leaves through
                // GameData.setPosition(-1, -1, -1, -1). Event 13 then does not run.
                if (result == 2 && (GameEngine.flags & 0x800) == 0) {
                    GameMenu.showMessageTimed("\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c\u5927\u4fa0\u8bf7\u91cd\u65b0\u6765\u8fc7~", -1);
                    GameData.setPosition(-1, -1, -1, -1);
                    break;
                }
                runEvent(13);
                break;
            }

            case 83: {
                int dest = readSecond();
                int index = readInt();
                GameData.globals[dest] = GameData.storedValues[index];
                break;
            }

            case 84:
                readInt();
                GameMenu.runCraftScreen(this);
                break;

            case 85: {
                String title = readString();
                String[] parts = MathUtil.split(readString(), '$', -1, true);
                GameMenu.showDialog(title, parts[MathUtil.nextRandom(parts.length - 1)], this, null, 0, false, false);
                break;
            }

            case 87:
                // An operand of 0 turns flying off, and any other value turns it on.
                if (readInt() == 0) {
                    if (GameData.flyUnlocked) {
                        GameData.flyUnlocked = false;
                    }
                    break;
                }
                GameData.flyUnlocked = true;
                break;

            case 88:
                GameMenu.drawTitleBanner(GameData.screen);
                break;

            case 89:
                GameMenu.drawSpeedLines(GameData.screen, readInt());
                break;

            case 90: {
                int fly = readInt();
                // With 0, mode 0 and state 1 are set and the chain is relinked, but only when
                // canEscapeTerrain returns true. With 1, mode 2, speed 8 and state 2 are set.
                // Other values do nothing.
                if (fly == 0) {
                    if (this.currentActor.canEscapeTerrain()) {
                        Sprite.mode = 0;
                        this.currentActor.state = 1;
                        GameData.stage.rebuildChain();
                    }
                    break;
                }
                if (fly == 1) {
                    Sprite.mode = 2;
                    this.currentActor.moveSpeed = 8;
                    this.currentActor.state = 2;
                }
                break;
            }

            case 91:
                GameMenu.runMapMenu(GameData.screen);
                break;

            case 92:
                GameMenu.runTrainingLoop(GameData.screen);
                break;

            case 93:
                GameMenu.startTraining();
                break;

            case 94: {
                int amount = readInt();
                GameData.party.addDestiny(amount);
                break;
            }

            case 95:
                GameMenu.unequipAll();
                break;

            case 97:
                GameMenu.showFairyTip();
                break;

            case 98:
                GameMenu.showPlotTip();
                break;

            case 99:
                GameMenu.showDropTip();
                break;

            case 100:
                GameMenu.showBattleTip(GameData.screen);
                break;

            case 101:
                GameMenu.showTitleScreen();
                break;

            default:
                break;
        }
    }

    /**
     * Opcodes 0 to 3 add, subtract, multiply and divide. Unknown opcodes add. Dividing with b = 0
     * throws ArithmeticException.
     */
    public int calc(int a, int op, int b) {
        switch (op) {
            case 0:
                return a + b;

            case 1:
                return a - b;

            case 2:
                return a * b;

            case 3:
                return a / b;
        }
        return a + b;
    }

    /**
     * Blocks, running only this sprite's update plus animations, until flag 10 (0x400) is cleared.
     */
    public void waitAnim(Sprite sprite) {
        for (; sprite.getFlag(10); ) {
            sprite.update();
            tickActors();
            render(GameData.screen);
            GameData.canvas.flush();
            GameData.delay(60L);
        }

    }

    public void waitUntilDone(Sprite sprite) {
        // Blocks until the sprite's animation finishes, drawing a frame every 60 ms. Meanwhile
        // other actors only animate, with no updates or events.
        for (; !sprite.animationDone; ) {
            tickActors();
            render(GameData.screen);
            GameData.canvas.flush();
            GameData.delay(60L);
        }

    }

    public void showDialog(int speaker, int frame, String title, String message) {
        // A negative speaker shows the dialog with no actor attached.
        GameMenu.showDialog(title, message, this, speaker < 0 ? null : actors[speaker], frame, false, false);
    }

    // 精灵在彩条区域内横向滑入
    private void placeActorRange(int spawnIndex, int frameIndex, int moveYPixels, int initialSpeed, int accelStep, int maxSpeed, int holdPercent, int rebounds, boolean reverse) {
        Sprite sprite = actors[spawnIndex];
        sprite.setAnimation(frameIndex, true);
        int endX = 0;
        // startX keeps the sprite's right bound inside the 240-pixel width, and groundY is the
        // screen middle plus half the frame height taken from bounds.
        int startX = 240 - sprite.bounds[2];
        int groundY = screenHeight / 2 + (actors[spawnIndex].bounds[3] - actors[spawnIndex].bounds[1]) / 2;

        Graphics g = GameData.screen;
        // The clip is a band of moveYPixels rows centered vertically, restored to the full 0 to
        // 320 at the end.
        Collision.clipTop = (screenHeight - moveYPixels) / 2;
        Collision.clipBottom = Collision.clipTop + moveYPixels;

        int speed = initialSpeed;
        boolean done = false;
        // The loop ends when endX reaches 240. Before any hold, speed 4, accelStep 2 and maxSpeed
        // 10 give endX 4, 10, 18, 28, 38, 48, and then it rises by 10 per frame.
        while (!done && endX < 240) {
            // Once endX reaches holdPercent of startX, it is held there once per
            // remaining rebound. For example, startX 200 at 50 holds at 100. Otherwise it speeds
            // up by accelStep up to maxSpeed.
            if (endX >= startX * holdPercent / 100 && rebounds > 0) {
                endX = startX * holdPercent / 100;
                rebounds--;
            } else {
                endX += speed;
                speed = Math.min(speed + accelStep, maxSpeed);
            }

            drawBars(moveYPixels, g);

            // reverse draws the sprite at startX - endX, so it moves right to left instead.
            if (!reverse) {
                actors[spawnIndex].animation.draw(GameData.screen, endX, groundY, actors[spawnIndex].solid, actors[spawnIndex].mirrored, actors[spawnIndex].frameImage);
            } else {
                actors[spawnIndex].animation.draw(GameData.screen, startX - endX, groundY, actors[spawnIndex].solid, actors[spawnIndex].mirrored, actors[spawnIndex].frameImage);
            }
            actors[spawnIndex].advanceFrame();
            GameData.canvas.flush();
            GameData.waitFrame();

        }
        Collision.clipTop = 0;
        Collision.clipBottom = 320;
    }

    private void drawBars(int areaHeight, Graphics g) {
        int top = (screenHeight - areaHeight) / 2;
        int height = 1;
        int x = 0;
        int y = 0;
        for (int remaining = areaHeight; remaining > 0; remaining -= height) {
            // setColor gets green and blue of 0, so each stripe is a shade of red from
            // randomRange(100, 255).
            g.setColor(MathUtil.randomRange(100, 255), x, y);
            // Stripes are 1 to 5 rows tall. The last one is cut to end exactly at the band bottom,
            // and the loop stops once the band height is used up.
            height = MathUtil.randomRange(1, 5);
            if (top + height > (screenHeight - areaHeight) / 2 + areaHeight) {
                height = (screenHeight - areaHeight) / 2 + areaHeight - top;
            }
            g.fillRect(0, top, screenWidth, height);
            top += height;
        }

    }

    /**
     * Plays the actor's animation centered on black until it ends, or shows 10 black frames when
     * actorIndex is negative or the slot is empty. Then it flashes in the given color.
     */
    public void playResult(int actorIndex, int color) {
        Graphics g = GameData.canvas.getGraphics();
        int x = screenWidth / 2;
        int y = screenHeight / 2;
        // An empty slot is treated like a negative index, so the black-frame path runs.
        if (actorIndex >= 0 && actors[actorIndex] == null) {
            actorIndex = -1;
        }
        if (actorIndex >= 0) {
            actors[actorIndex].setAnimation(actors[actorIndex].frameIndex, true);
            while (!actors[actorIndex].animationDone){
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                actors[actorIndex].animation.draw(GameData.screen, x, y, actors[actorIndex].solid, actors[actorIndex].mirrored, actors[actorIndex].frameImage);
                actors[actorIndex].advanceFrame();
                GameData.canvas.flush();
                GameData.delay(60L);
            }
        } else {
            // Ten black fills, each followed by GameMenu.refreshScreen, take the place of the
            // animation.
            for (int step = 0; step < 10; step++) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                GameMenu.refreshScreen();
            }
        }
        drawFrames(g, 7, color);
    }

    public void drawFrames(Graphics g, int steps, int color) {
        for (int k = 0; k < steps; k++) {
            // Odd steps use colorFor(color) and even steps black: 7 steps give 3 colored flashes.
            g.setColor((k & 1) != 0 ? colorFor(color) : 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawLetterbox(g);
            GameData.canvas.flush();
            GameData.delay(60L);
        }

    }

    /**
     * true opens: it clears the black overlay first and draws the scene under the wipe. false
     * closes: it ends with the black overlay on and no letterbox. pattern chooses the pattern.
     */
    public void wipe(boolean open, int pattern) {
        Graphics g = GameData.screen;
        if (open) {
            overlayMask &= ~1;
        }
        // Pattern 0 draws the scene each frame, then moves a black edge 13 pixels per 60 ms frame
        // between -13 and screenWidth + 13, with two thin black strips just ahead of it. Closing
        // starts at 0 and moves right; opening starts at the right end and moves left, uncovering
        // the scene.
        if (pattern == 0) {
            int barX = 0;
            int minX = -13;
            int maxX = screenWidth + 13;
            if (open) {
                barX = maxX;
            }
            for (; barX >= minX && barX <= maxX; ) {
                render(g);
                g.setColor(0);
                g.fillRect(0, 0, barX, 320);
                g.fillRect(barX + 3, 0, 9, 320);
                g.fillRect(barX + 3 + 9 + 7, 0, 4, 320);
                if (open) {
                    barX -= 13;
                } else {
                    barX += 13;
                }
                drawLetterbox(g);
                GameData.canvas.flush();
                GameData.delay(60L);
            }

        } else if (pattern == 1) {
            // Pattern 1 covers a 13 by 17 grid of 20-pixel cells for 28 frames. Each black square
            // is inset by val plus a per-cell offset. The offset falls by one per row and per
            // column for 5 (opening), or falls per row and rises per column for 6 (closing), so
            // cells change on different frames and the effect sweeps diagonally.
            int diagonal = !open ? 6 : 5;
            int steps = 28;
            int step = 0;
            int x = 0;
            int y = 0;
            while (step++ < steps) {
                if (open) {
                    render(g);
                }
                g.setColor(0);
                for (int row = 0; row < 17; row++) {
                    int xStep = diagonal != 1 && diagonal != 5 && diagonal != 6 ? !(diagonal == 2 || diagonal == 7 || diagonal == 8) ? 0 : row : -row;
                    int yStep = 0;
                    for (int col = 0; col < 13; col++) {
                        yStep = diagonal != 3 && diagonal != 5 && diagonal != 7 ? !(diagonal == 4 || diagonal == 6 || diagonal == 8) ? 0 : col : -col;
                        int offset = xStep + yStep;
                        // Opening uses val = step (1 to 28), so insets grow and squares shrink
                        // over the freshly drawn scene. Closing uses 14 - step (13 down to -14),
                        // so squares grow over the last frame. A square with a width of 0 or less
                        // draws nothing.
                        int val = open ? step : 14 - step;
                        g.fillRect(x + col * 20 + val + offset, y + row * 20 + val + offset, 20 - (val + offset) * 2, 20 - (val + offset) * 2);
                    }

                }

                drawLetterbox(g);
                GameData.canvas.flush();
                GameData.delay(60L);
            }
        }
        if (!open) {
            overlayMask |= 1;
            letterboxHeight = 0;
        }
    }

    public boolean checkFlyFeature() {
        if (!GameData.flyUnlocked) {
            GameMenu.showMessage("\u8bf7\u5728\u7cfb\u7edf\u83dc\u5355\u91cc\u5f00\u542f\u5e7b\u517d\u98de\u884c\u529f\u80fd");
            return false;
        } else {
            return true;
        }
    }

    public void openMenu(int menuType) {
        GameMenu.runMonsterView(menuType, this);
    }

    public int colorFor(int code) {
        // Code 0 gives white, 1 gives red, and anything else gives black.
        if (code == 0) {
            return 0xffffff;
        }
        if (code == 1) {
            return 0xff0000;
        } else {
            if (code == 2) {
                return 0;
            } else {
                return 0;
            }
        }
    }

    public void startScene() {
        // Event 0 runs after images are loaded and before enter draws the first frame.
        GameMenu.drawAndPause(95);
        loadResources(true);
        GameMenu.drawAndPause(100);
        runEvent(0);
    }

    public void enter() {
        Collision canvas = GameData.canvas;
        Graphics g = canvas.getGraphics();
        // The first frame is drawn and input is reset before event 1 runs.
        render(g);
        canvas.flush();
        Collision.initInput();
        runEvent(1);
        giveRewards(g);
        loaded = true;
    }

    private void giveRewards(Graphics g) {
        // Each reward in state 1 is added as one loot item, announced, moved to state 2 and saved
        // at once, so a later call skips it.
        for (int i = 0; i < GameData.rewardStates.length; i++) {
            if (GameData.rewardStates[i] == 1) {
                GameData.party.addLoot(GameData.rewardIds[i], 1);
                GameMenu.showMessage((new StringBuffer()).append("\u606d\u559c\u60a8\u83b7\u5f97#ff0000").append(UnitDataLoader.getName(0, GameData.rewardIds[i], false)).toString());
                GameData.rewardStates[i] = 2;
                GameData.saveState();
            }
        }
    }

    public void exit() {
        runEvent(2);
    }

    public void handleInput() {
        // Key 0x1000 opens the menu loop, or else key 0x2000 opens the shop. Both reset the canvas
        // and input afterwards. A menu press also fires event 8 in the same frame.
        if (Collision.isKeyPressed(0x1000)) {
            GameMenu.runMenuLoop();
            GameData.canvas.reset();
            Collision.initInput();
        } else if (Collision.isKeyPressed(0x2000)) {
            GameMenu.runShopMenu();
            GameData.canvas.reset();
            Collision.initInput();
        }
        if (Collision.isMenuPressed()) {
            runEvent(8);
        }
    }

    public void updateEvents() {
        // Event 3 runs once per frame from update, after input and before the actors move.
        runEvent(3);
    }

    public void rebuildChain() {
        Sprite previous = null;
        // Tiers are collected in party order, and each one indexes actorById. The first member
        // with a sprite becomes currentActor, loses its leader and takes focus. Each later member
        // follows the last linked sprite, so members without a sprite are passed over. With no
        // sprites found, currentActor is left unchanged.
        short tiers[] = new short[GameData.party.memberCount];
        BattleUnit members[] = GameData.party.getAllMembers();
        for (int j = 0; j < tiers.length; j++) {
            tiers[j] = members[j].tier;
        }

        for (int k = 0; k < tiers.length; k++) {
            if (actorById[tiers[k]] != null) {
                if (previous == null) {
                    currentActor = actorById[tiers[k]];
                    currentActor.leader = null;
                    focus = currentActor;
                    previous = currentActor;
                } else {
                    actorById[tiers[k]].setLeader(previous);
                    previous = actorById[tiers[k]];
                }
                // Every sprite linked into the chain is made collidable.
                previous.collidable = true;
            }
        }
    }
}
