/*
 * Runs the game's modal screens as static blocking loops: menus, dialogs, messages, shop,
 * equipment, items, skills, quests, crafting, battle target pickers, atlas, credits and title
 * effects. Nearly every loop follows one frame order: Collision.pollInput, key checks,
 * Collision.endInput, drawing through GameScreen into the shared graphics, then refreshScreen to
 * flush and wait a frame. The screens share static state such as settingValues, the menu order
 * arrays, trainingMode with its saved position, and the pending monster and drop lists. initTables
 * and initSettingValues must run before the menus or settings are used, since those arrays start
 * null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;

    /**
     * Both statics are read once when the class is initialised, so GameData.canvas must already be
     * set by then. Loops draw through this one Graphics unless they are handed another, and all of
     * them flush through this one canvas.
     */
    private static Collision collision = GameData.canvas;
    public static Graphics graphics = GameMenu.collision.getGraphics();
    private static short flashPhase = 20;
    private static short areaX = 0;
    private static short areaY = 0;
    private static short areaWidth = 240;
    private static short areaHeight = 320;
    private static final byte[][] layoutTable = {{20, 10, 10, 10}, {30, 20, 10, 10}, {20, 30, 20, 10}, {0, 30, 20, 10},
            {40, 20, 20, 20}, {30, 0, 30, 20}};
    /**
     * One row per editable setting, in the same order as settingValues indexes 0 to 3: a label,
     * the '|'-separated choices and a help text. The number of choices is the modulus
     * showSettingsMenu cycles with, so the first row's eleven choices give values 0 to 10, which
     * setSettingValue scales to a volume of 0 to 100.
     */
    private static final String[][] settingOptions = {{"\u6e38\u620f\u97f3\u91cf", "0|1|2|3|4|5|6|7|8|9|10",
            "\u8bbe\u7f6e\u6e38\u620f\u7684\u97f3\u91cf\u5927\u5c0f"},
            {"\u624b\u673a\u632f\u52a8", "X|V",
            "\u662f\u5426\u5141\u8bb8\u4f7f\u7528\u624b\u673a\u632f\u52a8\u6548\u679c"},
            {"\u5bf9\u8bdd\u663e\u793a", "\u666e\u901a|\u6eda\u52a8",
            "\u5bf9\u8bdd\u663e\u793a\u7684\u65b9\u5f0f,\u666e\u901a\u65b9\u5f0f\u901f\u5ea6\u8f83\u5feb"},
            {"\u534a\u900f\u660e\u8272", "X|V",
            "\u662f\u5426\u5141\u8bb8\u4f7f\u7528\u534a\u900f\u660e\u8272,\u5982\u679c\u6e38\u620f\u65e0\u6cd5\u6b63\u5e38\u8fdb\u884c,\u8bf7\u5173\u95ed\u6b64\u9879"}};
    /**
     * Created by initSettingValues with eight entries. Only indexes 0 to 3 are edited by
     * showSettingsMenu; showDialog reads 2 (scrolling text when it is 1) and 3 (translucent panel
     * when it is above 0).
     */
    public static int[] settingValues;
    /**
     * Labels indexed by the values stored in mainMenuOrder, not by the on-screen row; the same
     * values pick the case in handleMenuAction.
     */
    public static final String[] mainMenuItems = {"\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
            "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f", "\uff31\uff31\u6e38\u620f\u4e2d\u5fc3", "\uff38\uff16\u4ff1\u4e50\u90e8",
            "\u66f4\u591a\u6e38\u620f", "\u7cbe\u5f69\u6e38\u620f", "\uff31\uff31\u793e\u533a",
            "\u79ef\u5206\u699c\u5355"};
    /**
     * Set by initMenuOrder. Its length is the number of rows the main menu cycles through, and
     * each byte is an index into mainMenuItems.
     */
    public static byte[] mainMenuOrder;
    public static boolean menuPaused = false;
    /**
     * Set by initShopOrder; each byte indexes shopItems and picks the case in handleShopAction.
     */
    public static byte[] shopOrder;
    public static final String[] shopItems = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u4ed9\u7f18",
            "\u53cc\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e09\u7ea7", "\u8d2d\u4e70\u5999\u624b",
            "\u5e7b\u517d\u98de\u884c", "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8bb0\u5f55",
            "\u8bfb\u53d6\u8bb0\u5f55", "\u6e38\u620f\u8bbe\u7f6e", "QQ\u79ef\u5206\u4e0a\u4f20",
            "\u9000\u51fa\u6e38\u620f"};
    public static boolean keysEnabled = true;
    /**
     * True from the moment startTraining teleports the party until training is ended. While set,
     * the shop refuses to save or load; leaving to the main menu or finishing the credits clears
     * it.
     */
    public static boolean trainingMode = false;
    /**
     * Map, position and facing frame captured by startTraining just before the teleport, and
     * handed back to GameData.setPosition when training ends.
     */
    private static int savedMapId = 0;
    private static int savedPosX = 0;
    private static int savedPosY = 0;
    private static int savedFace = 0;
    private static int trainingFace = 0;
    static int menuCounter = 0;
    /**
     * Sprite parameters collected by addPendingId; after each append pendingCount equals
     * pendingIds.length, and clearPending resets both.
     */
    private static int pendingCount = 0;
    private static short[] pendingIds = null;
    /**
     * Drop lists built by rebuildMonsterLists and shown by showDropList. They start as empty
     * arrays, but clearPending sets them to null, which showDropList treats as a scene without
     * monsters.
     */
    private static Item[] obtainedDrops = new Item[0];
    private static Item[] fixedDrops = new Item[0];
    /**
     * Pictures cycled by the credits strip; the number of paths bounds the random start in
     * runCreditsScroll and the index wrap in drawCgStrip.
     */
    private static final String[] cgImagePaths = {"/cg1.png", "/cg2.png", "/cg3.png", "/cg4.png", "/cg5.png"};
    /**
     * Only entry 0 is read, by showTitleScreen.
     */
    private static final String[] introText = {"\u795e\u5dde\u6d69\u571f\uff0c\u5e7f\u701a\u65e0\u8fb9\u3002\u552f\u4e2d\u539f\u5927\u5730\uff0c\u4e30\u7f8e\u80a5\u6c83\u3002\u81ea\u53e4\u4e3a\u6b63\u90aa\u76f8\u4e89\u4e4b\u5730\u3002"};

    /**
     * Builds the main menu and shop order arrays; call it before runMainMenu or runShopMenu, which
     * index those arrays.
     */
    public static void initTables() {
        initMenuOrder();
        initShopOrder();
        resetExtras();
    }

    // ---- Widget helpers (grid/list cursor, color, wait-for-confirm) ----------
    // key masks: 1 up, 16 down, 64 left, 4 right
    public static boolean moveGridCursor(int[] idx, int rows, int cols, int total) {
        // idx[0] is the first visible row and idx[1] the flat cell index (row times cols plus
        // column). The cell count is padded to one full page, so with total 3, rows 2 and cols 5
        // it becomes 10 and the cursor can rest on empty cells; callers use itemAt or a length
        // check to treat those as nothing.
        int totalRows = Math.max(total, rows * cols);
        // Ceiling of cells over columns: 23 items in 5 columns give 4 full rows plus 1, so 5 rows.
        int totalPageRows = totalRows / cols + (totalRows % cols == 0 ? 0 : 1);
        if (Collision.isKeyPressed(1)) {
            // Up is allowed only below the first row; if the new row lies above the window, the
            // window scrolls up one row.
            if (idx[1] / cols > 0) {
                idx[1] -= cols;
                if (idx[0] > idx[1] / cols) idx[0]--;
            }
        } else if (Collision.isKeyPressed(16)) {
            // Down needs a next row to exist; the window scrolls only when the cursor leaves its
            // last visible row and more rows remain below it.
            if (idx[1] / cols + 1 < totalPageRows) {
                idx[1] += cols;
                if (idx[1] / cols > idx[0] + rows - 1 && idx[0] + rows < totalPageRows) idx[0]++;
            }
        } else if (Collision.isKeyPressed(64)) {
            // Left and right step through the flat index, so they cross from a row's first cell to
            // the previous row's last cell and back.
            if (idx[1] > 0) {
                idx[1]--;
                if (idx[0] > idx[1] / cols) idx[0]--;
            }
        } else if (Collision.isKeyPressed(4)) {
            // The right bound counts whole rows, not total: with 23 items in 5 columns the cursor
            // can reach index 24, one past the last item.
            if (idx[1] + 1 < totalPageRows * cols) {
                idx[1]++;
                if (idx[1] / cols > idx[0] + rows - 1 && idx[0] + rows < totalPageRows) idx[0]++;
            }
        } else return false;
        // True means a direction key was pressed, even at an edge where nothing moved; callers use
        // it to reset their animation tick and to skip their confirm and back checks that frame.
        return true;
    }

    /**
     * Steps idx on the key masks 65 and 20, then wraps it when loop is set or clamps it
     * otherwise into 0..count-1.
     */
    public static int stepIndex(int idx, int count, boolean loop) {
        // 65 combines the up and left masks, and 20 the down and right masks, so either axis steps
        // the index.
        if (Collision.isKeyPressed(65)) idx--;
        else if (Collision.isKeyPressed(20)) idx++;
        if (loop) return MathUtil.wrapIndex(idx, 0, count - 1);
        return MathUtil.clamp(idx, 0, count - 1);
    }

    /**
     * cursor[0] is the top row of a window of the given height and cursor[1] the selected index.
     * vertical picks the up/down masks, otherwise left/right. The return value reports that one of
     * the two keys was pressed, whether or not the index changed.
     */
    public static boolean moveListCursor(int[] cursor, int window, int total, boolean vertical, boolean wrap) {
        if (Collision.isKeyPressed(vertical ? 1 : 64)) {
            if (cursor[1] > 0) {
                cursor[1]--;
                if (cursor[0] > cursor[1]) cursor[0]--;
            } else if (wrap) {
                cursor[1] = total - 1;
                cursor[0] = Math.max(0, total - window);
            }
            return true;
        } else if (Collision.isKeyPressed(vertical ? 16 : 4)) {
            if (cursor[1] < total - 1) {
                cursor[1]++;
                // Scrolls once the selection falls just below the window; with top 0 and window 4,
                // reaching index 4 moves the top to 1.
                if (cursor[0] + window <= cursor[1]) cursor[0]++;
            } else if (wrap) {
                // Wrapping past the bottom returns both selection and window to the start.
                cursor[1] = 0;
                cursor[0] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Vertical movement with wrap-around at both ends, the form in which all callers in this class
     * move their lists.
     */
    public static boolean moveListCursorWrap(int[] cursor, int window, int total) {
        return moveListCursor(cursor, window, total, true, true);
    }

    private static Item itemAt(Item[] items, int[] cursor) {
        // A negative index (the screens use -1 for no focus) or a padding cell past the end yields
        // null instead of throwing.
        return cursor[1] < 0 || cursor[1] >= items.length ? null : items[cursor[1]];
    }

    /**
     * Glyph indexes for a decimal number: 305 becomes {4, 1, 6} through encodeText.
     */
    public static byte[] digitsOf(int value) {
        return encodeText(String.valueOf(value));
    }

    public static byte[] encodeSigned(String value, boolean signed) {
        // Adds a leading '+' only when signed is set and the text is not already negative: '12'
        // becomes '+12', while '-3', and '12' with signed false, pass through unchanged.
        return signed && !value.startsWith("-") ? encodeText("+" + value) : encodeText(value);
    }

    // maps characters to glyph indices of the number font
    public static byte[] encodeText(String s) {
        // One glyph byte per character of s, so the result is as long as the text; '+5' becomes
        // {12, 6}. Space is 0, and the listed punctuation and CJK characters share slots 11 to 17.
        byte[] out = new byte[s.length()];
        for (int i = 0; i < out.length; i++) {
            char c = s.charAt(i);
            switch (c) {
                case ' ':
                    out[i] = 0;
                    break;
                case '+':
                case ':':
                    out[i] = 12;
                    break;
                case '-':
                    out[i] = 13;
                    break;
                case '\u95ea':
                case '%':
                    out[i] = 14;
                    break;
                case '\u907f':
                case '.':
                    out[i] = 15;
                    break;
                case '\u4e4b':
                case '\u66b4':
                    out[i] = 16;
                    break;
                case '\u62b1':
                    out[i] = 17;
                    break;
                case '/':
                    out[i] = 11;
                    break;
                default:
                    // Digits land on 1..10 ('0' is 1, '9' is 10). Characters without a case also
                    // go through this formula, so 'A' (code 65) yields 18, and code points above
                    // 174 wrap to negative bytes in the cast.
                    out[i] = (byte) (c - 48 + 1);
                    break;
            }
        }
        return out;
    }

    public static boolean waitForDecision() {
        // Blocks until back (false) or the decision key (true), with left and right not counted as
        // a decision.
        return awaitConfirmOrCancel(false);
    }

    // "#RRGGBB" switches the color, "@" restores the default color
    public static void drawColoredLines(Graphics g, String[] lines, int line) {
        // Walks the lines before the one given, without drawing any of them, and replays their
        // color markers, so the Graphics and GameScreen.defaultColor end up in the color in effect
        // where that line starts; showDialog calls it before drawing a page. 604705 is the default
        // text color.
        g.setColor(604705);
        GameScreen.defaultColor = 604705;
        for (int i = 0; i < line && i < lines.length; i++) {
            String text = lines[i];
            for (int j = 0; j < text.length(); j++) {
                char c = text.charAt(j);
                if (c == '#') {
                    // A '#' must be followed by six hex digits or substring and parseInt throw;
                    // '#A022F8' yields 0xA022F8, and j then skips the digits so they are not
                    // scanned again.
                    GameScreen.defaultColor = Integer.parseInt(text.substring(j + 1, j + 7), 16);
                    g.setColor(GameScreen.defaultColor);
                    j += 6;
                } else if (c == '@') {
                    GameScreen.defaultColor = 604705;
                    g.setColor(GameScreen.defaultColor);
                }
            }
        }
    }

    public static boolean awaitConfirmOrCancel(boolean includeLeftRight) {
        // Blocks the caller until back or a decision. Back is tested first, so if both arrive in
        // the same frame the result is false.
        boolean result = false;
        boolean done = false;
        Collision.initInput();
        while (!done) {
            Collision.pollInput();
            if (Collision.isBackPressed()) {
                done = true;
                result = false;
            } else if (Collision.checkDecision(includeLeftRight)) {
                done = true;
                result = true;
            }
            // Closes the frame's input before the frame wait, keeping the pollInput/endInput
            // pairing the loops here use.
            Collision.endInput();
            GameData.waitFrame();
        }
        return result;
    }

    public static void refreshScreen() {
        // Ends a frame: pushes the drawn image to the screen, then waits for the next frame. The
        // loops below call it once per pass.
        collision.flush();
        GameData.waitFrame();
    }

    public static void drawAndPause(int frames) {
        // Draws the loading screen state for the given frame count, shows it at once and pauses 50
        // ms instead of the usual frame wait.
        GameScreen.drawLoadingScreen(graphics, frames);
        collision.flush();
        GameData.delay(50L);
    }

    public static int chooseSlot(String title, int cursor, boolean[] empty, Image[] thumbs, String[] legacyHints, String[] labels) {
        // Returns the chosen index, or -1 when back is pressed. Up and down wrap over empty.length
        // slots, and the frame counter only feeds the list's animation.
        int result = -1;
        int frame = 0;
        boolean running = true;
        while (running) {
            Collision.pollInput();
            if (Collision.isKeyPressed(1)) cursor = MathUtil.wrapIndex(cursor - 1, 0, empty.length - 1);
            else if (Collision.isKeyPressed(16))
                cursor = MathUtil.wrapIndex(cursor + 1, 0, empty.length - 1);
            else if (Collision.isConfirmPressed()) {
                running = false;
                result = cursor;
            } else if (Collision.isBackPressed()) {
                running = false;
                result = -1;
            }
            Collision.endInput();
            frame++;
            GameScreen.drawSlotList(graphics, title, cursor, empty, thumbs, legacyHints, labels, frame);
            refreshScreen();
        }
        return result;
    }

    public static int selectSaveSlot(boolean isLoad, int cursor, Image[] thumbs, boolean[] empty, String[] legacyHints, String[] labels) {
        String[] originalLabels = new String[legacyHints.length];
        for (int i = 0; i < legacyHints.length; i++) originalLabels[i] = labels[i];
        int result = GameData.selectedSlot;
        // Asks again until a slot fits the mode: loading an empty slot shows a notice and reopens
        // the list, and saving over a used slot needs confirmation and reopens on refusal; back's
        // negative result ends the loop and is returned. Each reopening starts from the caller's
        // cursor, not from the slot last picked.
        while (true) {
            result = chooseSlot(isLoad ? "\u8f7d\u5165\u8fdb\u5ea6" : "\u5b58\u50a8\u8fdb\u5ea6",
                    cursor, empty, thumbs, legacyHints, labels);
            if (result < 0) break;
            if (empty[result]) {
                if (isLoad) {
                    // 0 frames is below the 20-frame threshold of showTimedMessage, so the notice
                    // waits for a key.
                    showMessageTimed("\u5f53\u524d\u8bb0\u5f55\u4e3a\u7a7a", 0);
                    continue;
                }
            } else if (!isLoad && !confirm("\u662f\u5426\u8986\u76d6\u5f53\u524d\u8bb0\u5f55\uff1f")) {
                continue;
            }
            break;
        }
        return result;
    }

    public static void showMessage(String message) {
        // -1 makes every page of the message wait for a key.
        showMessageTimed(message, -1);
    }

    public static void showMessageTimed(String message, int frames) {
        // No pane host, so the message box is drawn over whatever is already on screen.
        showTimedMessage(message, frames, null);
    }

    public static void showTimedMessage(String message, int frames, Stage paneHost) {
        // Null or empty text shows nothing; in debug mode the text only goes to the console.
        if (message == null || message.length() <= 0) return;
        if (MathUtil.debug) {
            System.out.println(">>" + message);
            return;
        }

        // The box spans the game area from GameScreen.offsetX across screenWidth, with 10 px of
        // text padding on each side.
        int x = GameScreen.offsetX;
        int w = GameScreen.screenWidth;
        int textX = x + 10;
        int textW = w - 20;

        // frames below 20 means: wait for a key instead of a timeout
        if (frames < 20) frames = -1;
        // Splits on '|' and by width, then shows the lines two per page.
        String[] lines = MathUtil.splitLines(message, '|', textW, true);

        Collision.initInput();
        int currentLine = 0;
        // color carries the text color across pages: whatever color a page's markers left in
        // GameScreen.defaultColor becomes the starting color of the next page.
        int color = 604705;
        int frameIndex = 0;
        while (currentLine < lines.length) {
            GameScreen.defaultColor = color;
            // With a pane host the scene is redrawn under the box each frame; without one the box
            // is painted over the previous frame's image.
            if (paneHost != null) GameScreen.drawCurrentScreen(graphics);
            if (currentLine + 1 >= lines.length) {
                GameScreen.drawMessageBox(graphics, x, 130, w, 24);
                GameScreen.drawText(graphics, textX, 142, textW, lines[currentLine], true);
            } else {
                GameScreen.drawMessageBox(graphics, x, 120, w, 48);
                GameScreen.drawText(graphics, textX, 132, textW, lines[currentLine], true);
                GameScreen.drawText(graphics, textX, 156, textW, lines[currentLine + 1], true);
            }
            frameIndex++;
            collision.flush();
            GameData.waitFrame();
            Collision.pollInput();
            // Timed pages move on by themselves once frameIndex passes frames: with frames 30 the
            // 31st frame advances. Until then, and always for key-wait messages, the skip key
            // advances, but only after 5 frames, so a press that opened the message does not also
            // dismiss its first page.
            if (frames <= 0 || frameIndex <= frames) {
                if (frameIndex > 5 && Collision.isSkipPressed()) {
                    frameIndex = 0;
                    currentLine += 2;
                    color = GameScreen.defaultColor;
                }
            } else {
                frameIndex = 0;
                currentLine += 2;
                color = GameScreen.defaultColor;
            }
            Collision.endInput();
        }
        // Restores the default color so later text does not inherit a marker color.
        GameScreen.defaultColor = 604705;
    }

    public static void showDialog(String title, String message, Stage paneHost, Sprite visual, int frame, boolean useBigBorder, boolean animateExtra) {
        // In debug mode the line is printed and nothing is drawn.
        if (MathUtil.debug) System.out.println(title + ":" + message);
        if (MathUtil.debug) return;
        if (message == null || message.length() == 0) return;

        boolean translucent = false;
        // Setting 3 above 0 selects the translucent panel.
        if (getSettingValue(3) > 0) translucent = true;

        // Layout for the fixed 240x320 screen: a 64 px text box at the bottom, an 86x30 name plate
        // just above it, and a 208x44 content area that holds two lines.
        int boxY = 256;
        int boxW = SCREEN_WIDTH;
        int boxH = 64;

        int nameY = 226;
        int nameW = 86;
        int nameH = 30;

        int contentX = 16;
        int contentY = 266;
        int contentW = 208;
        int contentH = 44;

        // Pages hold two lines each, split on '|' and wrapped to the content width.
        String[] messages = MathUtil.splitLines(message, '|', contentW, true);
        Collision.initInput();
        int savedX = 0;
        int savedY = 0;
        // The portrait's position is saved so it can be put back each frame after the dialog moves
        // it to the box corner.
        if (visual != null) {
            savedX = visual.posX;
            savedY = visual.posY;
            // Unless animateExtra is set, the passed sprite is swapped for a head sprite built
            // from its parameter 0; a parameter of 0 or less yields null, which turns the portrait
            // off for the rest of the dialog.
            if (!animateExtra) visual = createRoleHead(visual.getParam(0));
        }
        int currentLine = 0;
        while (currentLine < messages.length) {
            if (paneHost != null) {
                GameScreen.drawCurrentScreen(graphics);
                // A frame below 0 also hides the portrait; otherwise it is right-aligned on the
                // top of the box and set to that animation.
                if (visual != null && frame >= 0) {
                    visual.posX = SCREEN_WIDTH - visual.currentWidth();
                    visual.posY = boxY;
                    visual.setAnimation(frame, true);
                    visual.render(graphics);
                }
            }

            GameScreen.drawTextPanel(graphics, 0, boxY, boxW, boxH, translucent);
            GameScreen.drawNamePanel(graphics, title, 0, nameY, nameW, nameH, boxH);
            // Replays the color markers of earlier lines, so a color opened on an earlier page
            // continues on this one.
            drawColoredLines(graphics, messages, currentLine);
            for (int i = 0; i < 2; i++) {
                if (currentLine + i < messages.length) {
                    // The second line sits contentH / 2 = 22 px below the first, so the two lines
                    // are at y 277 and 299.
                    GameScreen.drawText(graphics, contentX, 277 + i * contentH / 2, 240, messages[currentLine + i], false);
                }
            }
            refreshScreen();
            Collision.pollInput();
            if (Collision.isConfirmPressed()) {
                // Confirm on the final page returns straight from inside the loop; on other pages
                // it advances by two lines.
                if (currentLine + 2 >= messages.length) return;
                // scrolling dialog mode
                if (getSettingValue(2) == 1) {
                    drawColoredLines(graphics, messages, currentLine);
                    for (int p = 0; p < contentH; p += 7) {
                        if (paneHost != null) GameScreen.drawCurrentScreen(graphics);
                        if (visual != null && frame >= 0) {
                            visual.posX = SCREEN_WIDTH - visual.currentWidth();
                            visual.posY = boxY;
                            visual.setAnimation(frame, true);
                            visual.render(graphics);
                        }
                        GameScreen.drawNamePanel(graphics, title, 0, nameY, nameW, nameH, boxH);
                        GameScreen.drawTextPanel(graphics, 0, boxY, boxW, boxH, translucent);
                        Collision.clipTo(graphics, contentX, contentY, contentW, contentH);
                        // Four lines are drawn so the next page is already moving into place as
                        // the current one slides out.
                        for (int i = 0; i < 4; i++) {
                            if (currentLine + i < messages.length) {
                                GameScreen.drawText(graphics, contentX, 277 - p + i * contentH / 2, 240,
                                        messages[currentLine + i], false);
                            }
                        }
                        Collision.clearClip(graphics);
                        refreshScreen();
                    }
                }
                currentLine += 2;
            }
            // Each frame the portrait is marked inactive and put back at its saved spot, so once
            // the dialog ends it sits where it was before.
            if (visual != null && frame >= 0) {
                visual.active = false;
                visual.posX = savedX;
                visual.posY = savedY;
            }
            Collision.endInput();
        }
    }

    // returns null for head ids not above 0
    public static Sprite createRoleHead(int headId) {
        Sprite head = null;
        if (headId > 0) {
            // The id is appended in decimal after a fixed prefix: 3 gives 'a_rolehead03' and 12
            // gives 'a_rolehead012'.
            head = new Sprite("a_rolehead0" + headId, 0, true);
        }
        return head;
    }

    public static boolean confirm(String title) {
        // Default confirmation: modalExit true and no pane host; true means confirm.
        return confirmWith(title, true);
    }

    public static boolean confirmWith(String title, boolean modalExit) {
        return confirmDialog(title, modalExit, null);
    }

    public static boolean confirmDialog(String message, boolean modalExit, Stage paneHost) {
        // A fixed 150x140 box, centered by drawDialogBox.
        return drawDialogBox(message, modalExit, paneHost, 150, 140);
    }

    public static boolean drawDialogBox(String message, boolean modalExit, Stage paneHost, int w, int h) {
        // Returns true on confirm and false on back. The box is centered horizontally in the game
        // area and vertically in the band from y 58 to 262, so a 140 px box starts at 58 + 32 =
        // 90.
        int lineHeight = Collision.lineHeight;
        int x = GameScreen.offsetX + (GameScreen.screenWidth - w) / 2;
        int y = 58 + (204 - h) / 2;
        int textX = x + 10;
        int textY = y + 10;
        int textW = w - 20;
        int textH = h - 20;
        String[] lines = MathUtil.wrapText(message, textW);
        // Places the text block two fifths of the way into the free space: textH 120 with three 20
        // px lines leaves 60 px, so the text starts 24 px down.
        int startY = textY + (textH - lines.length * lineHeight) * 2 / 5;

        Collision.initInput();
        boolean drawn = false;
        boolean selected = false;
        boolean running = true;
        while (running) {
            Collision.pollInput();
            if (Collision.isConfirmPressed()) {
                selected = true;
                running = false;
            } else if (Collision.isBackPressed()) {
                running = false;
            }
            Collision.endInput();

            // Without a pane host the box is drawn and flushed once and later frames only wait;
            // with one, the scene behind is repainted every frame, so the box is redrawn on top
            // each time.
            if (!drawn || paneHost != null) {
                GameScreen.drawWidget(graphics, paneHost);
                collision.fillGradient(graphics, x, y, w, h, GameScreen.dialogColors, true);
                GameScreen.defaultColor = 604705;
                for (int j = 0; j < lines.length; j++) {
                    // Each line is drawn at its vertical center, half a line below its top.
                    GameScreen.drawText(graphics, textX, startY + lineHeight * j + lineHeight / 2, textW, lines[j], modalExit);
                }
                GameScreen.drawCornerButtons(graphics, x, y, w, h, (byte) 10, (byte) 12);
                drawn = true;
                collision.flush();
            }
            GameData.waitFrame();
        }
        return selected;
    }

    public static Hero chooseTarget() {
        // Only members kept by filterAvailable are offered, in that order, so the chosen index
        // maps straight back into targets; back gives null.
        Hero[] targets = filterAvailable(GameData.party.getAllMembers());
        String[] names = new String[targets.length];
        for (int i = 0; i < targets.length; i++) names[i] = targets[i].name;
        Hero target = null;
        int selected = selectFromArray(0, null, names, true);
        if (selected >= 0) target = targets[selected];
        return target;
    }

    public static int selectOption(String hints, String options) {
        // Callers pass '|'-separated choices and read the result as the choice index, with -1 for
        // back.
        return selectFromText(0, hints, options, true, null);
    }

    public static int selectFromText(int index, String hints, String options, boolean cancellable, Stage paneHost) {
        return selectFromItems(index, hints, MathUtil.wrapText(options, -1), cancellable, paneHost);
    }

    public static int selectFromArray(int index, String hints, String[] items, boolean cancellable) {
        return selectFromItems(index, hints, items, cancellable, null);
    }

    public static int selectFromItems(int index, String hints, String[] items, boolean cancellable, Stage paneHost) {
        // Returns the selected index, or -1 when cancellable and back is pressed. The cursor
        // always starts on the first item with a four-row window, and list movement takes
        // priority, so confirm and back are read only in frames without an up/down key.
        Collision.initInput();
        int[] cursor = new int[]{0, 0};
        boolean done = false;
        while (!done) {
            Collision.pollInput();
            if (!moveListCursorWrap(cursor, 4, items.length)) {
                if (Collision.isConfirmPressed()) {
                    done = true;
                } else if (cancellable && Collision.isBackPressed()) {
                    cursor[1] = -1;
                    done = true;
                }
            }
            Collision.endInput();
            // Drawn after input, so the frame shown already reflects this frame's movement.
            GameScreen.drawSelectList(graphics, cursor[0], cursor[1], hints, items, paneHost);
            refreshScreen();
        }
        return cursor[1];
    }

    /**
     * Reveals text one line at a time, one page per screen. In fromRight mode it is laid out in
     * columns from right to left. Each page waits for confirm or back after it is done.
     */
    public static void drawTextColumns(Stage paneHost, String text, int w, int h, boolean fromRight, int[] colorSet, boolean largeFont) {
        // The large-font cell size comes from the canvas's second cell entry, otherwise from the
        // default font metrics.
        int charW;
        if (largeFont) charW = collision.cellWidths[1];
        else charW = Collision.fontWidth;
        int charH;
        if (largeFont) charH = collision.cellHeights[1];
        else charH = Collision.fontHeight;
        int lineStep;
        int charStep;
        int charsPerLine;
        int linesPerPage;
        // fromRight lays text out in vertical columns read right to left: characters advance down
        // by charStep and columns step left by lineStep. Otherwise characters advance right and
        // lines step down. With a charStep of 20 and a 180 px span, 9 characters fit per line.
        if (fromRight) {
            lineStep = charH + GameData.cellMargin[0];
            charStep = charH + GameData.cellMargin[2];
            charsPerLine = h / charStep;
            linesPerPage = w / lineStep;
        } else {
            lineStep = charW + GameData.cellMargin[1];
            charStep = charH + GameData.cellMargin[3];
            charsPerLine = w / charStep;
            linesPerPage = h / lineStep;
        }

        // Lines are split on '|' and at charsPerLine; charsPerLine is then widened to the longest
        // line returned, because the centering below is based on it.
        String[] lines = MathUtil.splitText(text, '|', charsPerLine);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > charsPerLine) charsPerLine = lines[i].length();
        }

        // Ceiling division: 7 lines at 3 per page give 3 pages.
        int pageCount = lines.length / linesPerPage + (lines.length % linesPerPage == 0 ? 0 : 1);

        int startX;
        int startY;
        if (fromRight) {
            // Centers the block on the 240x320 screen: along the direction the characters run by
            // charsPerLine times charStep, across it by the given w or h.
            startX = (SCREEN_WIDTH - w) / 2;
            startY = (SCREEN_HEIGHT - charsPerLine * charStep) / 2;
        } else {
            startX = (SCREEN_WIDTH - charsPerLine * charStep) / 2;
            startY = (SCREEN_HEIGHT - h) / 2;
        }

        // Each line is revealed over 20 frames, its clip rectangle growing by a twentieth of the
        // line length per frame.
        int steps = 20;
        for (int j = 0; j < pageCount; j++) {
            boolean skip = false;
            // Each page starts from a freshly drawn stage, then its lines are added one after
            // another.
            GameScreen.drawStage(graphics, paneHost, false);
            for (int i = 0; i < linesPerPage; i++) {
                int index = linesPerPage * j + i;
                if (index >= lines.length) break;
                String line = lines[index];
                int curX;
                int curY;
                if (fromRight) {
                    // Column i sits i line steps to the left of the area's right edge.
                    curX = startX + w - i * lineStep - charStep;
                    curY = startY + charW / 2;
                } else {
                    curX = startX;
                    curY = startY + charW / 2 + i * lineStep;
                }

                // reveal the line step by step, a skip key shows it at once
                for (int s = 0; s < steps; s++) {
                    Collision.pollInput();
                    // Once skip is seen it stays set for the rest of the page, so each remaining
                    // line is shown whole in a single frame.
                    if (Collision.isSkipPressed()) skip = true;
                    Collision.endInput();
                    if (skip) s = steps - 1;
                    if (fromRight) {
                        // The clip length is the share revealed so far: a 6-character line at a
                        // charStep of 20 is 120 px long, so step s = 9 shows (9 + 1) / 20 of it,
                        // 60 px.
                        Collision.clipTo(graphics, curX, startY, charStep, line.length() * charStep * (s + 1) / steps);
                    } else {
                        Collision.clipTo(graphics, startX, startY + i * lineStep, line.length() * charStep * (s + 1) / steps, lineStep);
                    }
                    // The whole line is drawn at every step; the clip hides the part not yet
                    // revealed.
                    for (int l = 0; l < line.length(); l++) {
                        if (fromRight) {
                            if (largeFont)
                                collision.drawTextCell(graphics, 1, collision.cellHeights[1],
                                        collision.cellWidths[1], "" + line.charAt(l), curX, l * charStep,
                                        Collision.LEFT_VCENTER, colorSet, false);
                            else
                                collision.drawTextColored(graphics, "" + line.charAt(l), curX, curY + l * charStep, Collision.LEFT_VCENTER, colorSet);
                        } else if (largeFont) {
                            collision.drawTextCell(graphics, 1, collision.cellHeights[1],
                                    collision.cellWidths[1], "" + line.charAt(l), curX + l * charStep, curY,
                                    Collision.LEFT_VCENTER, colorSet, true);
                        } else {
                            collision.drawTextColored(graphics, "" + line.charAt(l), curX + l * charStep, curY, Collision.LEFT_VCENTER, colorSet);
                        }
                    }
                    Collision.clearClip(graphics);
                    drawConfirmButton(graphics);
                    refreshScreen();
                }
            }
            // After the page's last line, the confirm button stays up until back or the decision
            // key, whose result is not used; then the next page starts.
            drawConfirmButton(graphics);
            collision.flush();
            waitForDecision();
        }
    }

    public static void drawTextRows(Stage paneHost, String text, int x, int y, int width, int height, boolean fromRight, int speed, int fontType, int charWidth, int charHeight) {
        // Scrolls the whole text across a clipped area and returns once it has passed; a speed of
        // 0 or less becomes 2 px per frame.
        if (speed <= 0) speed = 2;
        // cellLength is the spacing between lines along the scroll axis and charLength a
        // character's size across it; fromRight scrolls horizontally over the width, otherwise
        // vertically over the height.
        int cellLength = fromRight ? charWidth : charHeight;
        int charLength = fromRight ? charHeight : charWidth;
        int areaLength = fromRight ? width : height;
        // Characters per line are as many as fit across the area, for example 200 / 20 = 10.
        String[] lines = MathUtil.splitText(text, '|', areaLength / charLength);

        // Starting one line before the area, the scroll ends once offset exceeds areaLength plus
        // the text's total length. With speed 2, 10 lines of 20 px and a 200 px area, offset must
        // pass 400, which takes 211 frames from -20.
        int offset = -cellLength;
        int backColor = 0;
        boolean done = false;
        while (!done) {
            Collision.pollInput();
            // held keys speed up the scroll
            if (Collision.isDown(0x100 | 0x1000)) offset += 2 * speed;
            Collision.endInput();

            offset += speed;
            if (offset - areaLength > lines.length * cellLength) {
                done = true;
            }

            GameScreen.drawStage(graphics, paneHost, false);
            graphics.setColor(backColor);
            Collision.clipTo(graphics, x, y, width, height);
            for (int i = 0; i < lines.length; i++) {
                int lineX;
                int lineY;
                if (fromRight) {
                    // Lines start one areaLength away at the far edge and move back by offset;
                    // with fromRight each following line sits further right, otherwise further
                    // down.
                    lineX = x - offset + i * cellLength + areaLength;
                    lineY = y + 6;
                } else {
                    lineX = x;
                    lineY = y + areaLength + i * cellLength - offset;
                }
                collision.drawTextStyled(graphics, lines[i], lineX, lineY, 0, false, fromRight, 0);
            }
            Collision.clearClip(graphics);
            drawConfirmButton(graphics);
            refreshScreen();
        }
    }

    public static void showCgPage(int cgIndex, String text, int showType, int fontType) {
        // showType 0 slides the picture in with snow, 1 shows the background with particles; any
        // other value shows nothing and returns at once.
        if (showType == 0) {
            showCgFade(cgIndex, text, fontType);
        } else if (showType == 1) {
            showCgPanel(cgIndex, text);
        }
    }

    private static void showCgFade(int cgIndex, String text, int fontType) {
        boolean running = true;
        Image img = MathUtil.loadImage("/cg" + cgIndex + ".png");
        // The picture starts 196 px above its resting row and slides down 2 px per frame until imageY
        // reaches 49, then the text starts scrolling.
        int imageY = 196 - img.getHeight();
        int row = 0;
        GameScreen.setSnowEnabled(true);
        // Back is the loop's only exit; nothing ends it once the text has scrolled.
        while (running) {
            Collision.pollInput();
            GameScreen.drawCgImage(graphics, cgIndex, imageY, img);
            if (Collision.isBackPressed()) {
                running = false;
            }
            graphics.setColor(16777215);
            GameScreen.drawSnow(graphics);

            // slide the picture down, then scroll the text
            if (imageY < 49) {
                imageY += 2;
            } else {
                // row counts frames since the slide finished and is handed to drawWrappedText as
                // its scroll position.
                GameScreen.drawWrappedText(graphics, row, text, 50, 223, 140, 70, GameScreen.textColors);
                row++;
            }
            Collision.endInput();
            refreshScreen();
        }
    }

    private static void showCgPanel(int cgIndex, String text) {
        boolean running = true;
        boolean enlarged = true;
        int textHeight = enlarged ? 60 : 42;
        int textY = enlarged ? 180 : 140;
        int backWidth = enlarged ? 160 : 140;
        int backHeight = enlarged ? 140 : 120;
        int sliderY = enlarged ? 30 : 10;
        int row = 0;
        // Particles are seeded for this picture and width before the loop; each frame then draws
        // the background, the text at the current row and the particles, until back.
        GameScreen.initParticles(cgIndex, backWidth);
        while (running) {
            row++;
            Collision.pollInput();
            GameScreen.drawCgBackground(graphics, cgIndex);
            GameScreen.drawWrappedText(graphics, row, text, 60, textY, 120, textHeight, GameScreen.textColors);
            GameScreen.drawParticles(graphics, sliderY, backWidth, backHeight);
            if (Collision.isBackPressed()) {
                running = false;
            }
            Collision.endInput();
            refreshScreen();
        }
    }

    // ---- Footer / button / value helpers -------------------------------------
    private static void drawConfirmButton(Graphics g) {
        // The button sits at the bottom left, 24 px above the screen edge, with its label centered
        // on the image.
        int py = SCREEN_HEIGHT - 24;
        int px = 10;
        Image btn = MathUtil.loadImage("/u_4.png");
        collision.drawImage(btn, 0, px, py);
        g.setColor(2839622);
        int cx = px + btn.getWidth() / 2;
        int cy = py + btn.getHeight() / 2;
        collision.drawTextStyled(g, "\u786e\u5b9a", cx, cy, Collision.CENTER, true, false, 0);
    }

    public static int getSettingValue(int index) {
        // settingValues must have been created by initSettingValues first, or this throws.
        return settingValues[index];
    }

    public static boolean setSettingValue(int index, int value) {
        // The value is stored before any side effect, so getSettingValue sees it at once.
        settingValues[index] = value;
        boolean deferred = false;
        switch (index) {
            case 0:
                // Setting 0 is volume: the stored 0..10 is scaled by 10, and 0 also stops the
                // music and clears MathUtil.musicOn, while any higher value starts it.
                MathUtil.setVolume(value * 10);
                if (value <= 0) {
                    MathUtil.stopMusic();
                    MathUtil.musicOn = false;
                } else {
                    MathUtil.startMusic();
                    MathUtil.musicOn = true;
                }
                break;

            case 1:
            case 2:
            case 3:
                // Settings 1 to 3 only store their value here; true tells the caller it holds a
                // change that showSettingsMenu reports to the player.
                deferred = true;
                break;
        }
        return deferred;
    }

    public static boolean applySettingChanges(int[] settingIds, int[] values) {
        // settingIds and values are parallel arrays walked by values.length; the result is true if
        // any id was one that setSettingValue flags.
        boolean needRestart = false;
        for (int i = 0; i < values.length; i++) {
            if (setSettingValue(settingIds[i], values[i])) needRestart = true;
        }
        return needRestart;
    }

    // ---- In-game menu and forms ----------------------------------------------
    public static void initSettingValues() {
        // Eight defaults: volume 5, then 1 for the next five entries, then 0 and 2; only the first
        // four are edited by the settings screen.
        settingValues = new int[]{5, 1, 1, 1, 1, 1, 0, 2};
    }

    public static void showSettingsMenu(int context) {
        // Edits settings 0 to 3. Each change is applied live through setSettingValue, so the
        // volume can be heard while browsing; snapshot keeps the values from entry so cancelling
        // can undo them.
        int[] settingIds = {0, 1, 2, 3};
        int count = settingIds.length;

        String[] labels = new String[count];
        String[][] descriptions = new String[count][];
        String[][] choices = new String[count][];
        int[] currentValues = new int[count];
        for (int i = 0; i < count; i++) {
            int sid = settingIds[i];
            labels[i] = settingOptions[sid][0];
            choices[i] = MathUtil.splitOptions(settingOptions[sid][1]);
            descriptions[i] = MathUtil.wrapText(settingOptions[sid][2], 130);
            currentValues[i] = settingValues[sid];
        }

        int[] snapshot = MathUtil.copyInts(currentValues);
        int[] cursor = new int[]{0, 0};
        int frame = 0;

        Collision.initInput();
        boolean running = true;
        while (running) {
            Collision.pollInput();

            if (Collision.isKeyPressed(64)) {
                // Left decrements with wrap by adding count - 1 before the modulo: with 11
                // choices, 0 becomes 10 and 4 becomes 3.
                currentValues[cursor[1]] += choices[cursor[1]].length - 1;
                currentValues[cursor[1]] %= choices[cursor[1]].length;
                setSettingValue(settingIds[cursor[1]], currentValues[cursor[1]]);
            } else if (Collision.isKeyPressed(4 | 0x100)) {
                currentValues[cursor[1]]++;
                currentValues[cursor[1]] %= choices[cursor[1]].length;
                setSettingValue(settingIds[cursor[1]], currentValues[cursor[1]]);
            } else if (moveListCursorWrap(cursor, 4, count)) {
                // Moving between rows restarts the frame counter used by the row animation.
                frame = 0;
            } else if (Collision.isKeyPressed(4096)) {
                if (confirm("\u662f\u5426\u5e94\u7528\u5f53\u524d\u9009\u9879?")) {
                    // settingValues already hold the edited values, because each key press called
                    // setSettingValue, so they are in place before saveRecord(2) is called;
                    // applySettingChanges then repeats them to obtain the flag.
                    GameData.saveRecord(2);
                    boolean updated = applySettingChanges(settingIds, currentValues);
                    // settingIds always contains 1 to 3, so updated is true here and the notice
                    // shows whenever the menu was opened from the shop (context 1).
                    if (context == 1 && updated)
                        showMessage("\u8bbe\u7f6e\u5df2\u7ecf\u4fdd\u5b58,\u90e8\u5206\u8bbe\u7f6e\u9700\u91cd\u65b0\u6e38\u620f\u65b9\u53ef\u751f\u6548!");
                    running = false;
                    frame = 0;
                }
            } else if (Collision.isBackPressed() && confirm("\u662f\u5426\u653e\u5f03\u5f53\u524d\u8bbe\u7f6e?")) {
                // Writes the snapshot back through setSettingValue, which also restores volume and
                // music state.
                applySettingChanges(settingIds, snapshot);
                running = false;
                frame = 0;
            }
            Collision.endInput();
            frame++;
            GameScreen.drawSettingsRows(graphics, cursor[0], cursor[1],
                    currentValues, labels, choices, descriptions, frame);
            refreshScreen();
        }
    }

    public static boolean showInfoList(String title, String info, boolean negate) {
        // Returns true on confirm and false on back, or false without showing anything when the
        // text splits into no lines.
        String[] lines = MathUtil.splitLinesTo(info, '|', 150);
        if (lines.length <= 0) return false;
        boolean hasTitle = title != null && title.length() > 0;
        int lineHeight = 22;
        int namePadH = hasTitle ? 30 : 10;
        int count = Math.min(5, lines.length);                  // at most 5 lines per page
        int winH = count * lineHeight + namePadH + 10;
        int winX = 45;
        // Shift binds looser than subtraction, so this centers the window: 3 lines with a title
        // give winH = 66 + 30 + 10 = 106 and winY = 107.
        int winY = SCREEN_HEIGHT - winH >> 1;
        int lineIndex = 0;
        int frameNo = 0;
        boolean showOk = false;
        boolean running = true;
        while (running) {
            Collision.pollInput();
            if (Collision.isKeyPressed(1)) {
                // Scrolling stops once the last line is in view: with 8 lines and 5 shown,
                // lineIndex stays within 0..3.
                if (lineIndex > 0) lineIndex--;
            } else if (Collision.isKeyPressed(16)) {
                if (lineIndex + count < lines.length) lineIndex++;
            } else if (Collision.isConfirmPressed()) {
                showOk = true;
                running = false;
            } else if (Collision.isBackPressed()) {
                showOk = false;
                running = false;
            }
            Collision.endInput();

            frameNo++;
            GameScreen.drawPanelBox(graphics, 35, winY, 170, winH);
            if (hasTitle) {
                collision.drawTextColored(graphics, title, 120, winY + namePadH / 2, Collision.CENTER, GameScreen.labelStyle);
            }
            graphics.setColor(16686112);
            for (int i = 0; i < count; i++) {
                // Rows are drawn from lineIndex, count at a time; negate is passed to drawText
                // unchanged.
                GameScreen.drawText(graphics, winX, winY + namePadH + lineHeight * i + 11, 150, lines[lineIndex + i], negate);
            }
            // The slider's range is the number of lines that do not fit, lines.length - count.
            GameScreen.drawSlider(graphics, winX, winY + namePadH - 10, 150, count * lineHeight + 20,
                    true, lineIndex, lines.length - count, frameNo);
            refreshScreen();
        }
        Collision.initInput();
        return showOk;
    }

    public static boolean showCharacterStats(Hero unit, int[] stats, boolean signed, boolean withButtons) {
        // Labels follow the order of the stats array; indexes 5 and 6 are shown as percentages.
        String[] labels = {"\u4f4e\u653b", "\u9ad8\u653b", "\u4f53\u529b", "\u771f\u6c14", "\u9632\u5fa1", "\u8eb2\u95ea",
                "\u4f1a\u5fc3"};

        int w = 120;
        // Ten extra pixels of height leave room for the corner buttons.
        int h = 130 + (withButtons ? 10 : 0);
        int px = (SCREEN_WIDTH - w) / 2;
        // Placed two fifths of the way down the free vertical space: (320 - 130) * 2 / 5 = 76.
        int py = (SCREEN_HEIGHT - h) * 2 / 5;

        GameScreen.drawPanelBox(graphics, px, py, w, h);
        if (withButtons) {
            GameScreen.drawCornerButtons(graphics, px, py, w, h, (byte) 10, (byte) 12);
        }
        collision.drawTextColoredStyled(graphics, unit.name, px + 60, py + 12,
                Collision.CENTER, GameScreen.labelStyle, true);

        int rowHeight = 14;
        for (int i = 0; i < labels.length; i++) {
            int curY = py + rowHeight * i + 28;
            collision.drawTextBoldColored(graphics, labels[i], px + 10, curY, 0, GameScreen.labelStyle);

            String value;
            // Indexes 5 and 6 hold hundredths of a percent. formatPercent takes only the
            // magnitude, so the sign is put back here: -250 becomes '-2.5%'. encodeSigned then
            // prefixes '+' to non-negative values when signed is set.
            if (i != 5 && i != 6) {
                value = "" + stats[i];
            } else {
                // dodge and critical are shown as percentages
                String sign = stats[i] < 0 ? "-" : "";
                value = sign + formatPercent(Math.abs(stats[i])) + "%";
            }
            GameScreen.drawIconStrip(graphics, (byte) 4, 0, encodeSigned(value, signed),
                    px + w - 10, curY + 2, (byte) 1);
        }

        // The panel is drawn once, then the method blocks in waitForDecision; true means the
        // decision key, false back.
        collision.flush();
        return waitForDecision();
    }

    // value is in hundredths of a percent
    public static String formatPercent(int num) {
        // By range: 7 gives '0.07', 45 gives '0.45', 250 gives '2.5', 1234 gives '12.34' and 1205
        // gives '12.05'. A zero hundredths digit is dropped but a zero tenths digit is kept, so
        // 300 gives '3.0'. Negative values and values of 10000 or more return '100'.
        if (num >= 0 && num <= 9) {
            return "0.0" + num;
        } else if (num >= 10 && num <= 99) {
            return "0." + num;
        } else if (num >= 100 && num <= 999) {
            int whole = num / 100,
                    tenths = num / 10 % 10,
                    hundredths = num % 10;
            String tail = hundredths == 0 ? "" : (hundredths + "");
            return whole + "." + tenths + tail;
        } else if (num >= 1000 && num <= 9999) {
            int whole = num / 100,
                    tenths = num / 10 % 10,
                    hundredths = num % 10;
            String tail = hundredths == 0 ? "" : (hundredths + "");
            return whole + "." + tenths + tail;
        } else {
            return "100";
        }
    }

    public static void showGrowthBars(Hero[] units, int[] hp, int[] mp) {
        int rowHeight = 30;
        int barW = 64;
        int barH = 6;
        int w = 140;
        // The panel grows 30 px per unit plus 10 px of padding; each row shows the name, an HP bar
        // and an MP bar 14 px below it.
        int h = units.length * rowHeight + 10;
        int px = (SCREEN_WIDTH - w) / 2;
        int py = (SCREEN_HEIGHT - h) * 2 / 5;
        int barX = px + 60;

        Collision.initInput();
        // animate the bars from the old values to the new ones in 10 steps
        for (int j = 0; j <= 10; j++) {
            // Confirm during the animation returns at once, skipping the remaining steps and the
            // final wait.
            Collision.pollInput();
            if (Collision.isConfirmPressed()) {
                Collision.endInput();
                return;
            }
            Collision.endInput();

            GameScreen.drawPanelBox(graphics, px, py, w, h);
            for (int i = 0; i < units.length; i++) {
                int rowY = py + rowHeight * i + 10 + 4;
                collision.drawTextColoredStyled(graphics, units[i].name,
                        px + 10, rowY, 0, GameScreen.labelStyle, true);

                // Linear interpolation from the old value to the unit's current one: old 100, new
                // 150 and j = 3 give 100 + 3 * 50 / 10 = 115; at j = 10 it lands exactly on the
                // current value.
                int tHP = hp[i] + j * (units[i].hp - hp[i]) / 10;
                GameScreen.drawBar(graphics, barX, rowY, barW, barH, 0, units[i].maxHp, tHP);
                rowY += 14;

                int tMP = mp[i] + j * (units[i].mp - mp[i]) / 10;
                GameScreen.drawBar(graphics, barX, rowY, barW, barH, 1, units[i].maxMp, tMP);
            }
            refreshScreen();
        }
        // After the last step the panel stays up until back or the decision key.
        waitForDecision();
    }

    // ---- Main menu ------------------------------------------------------------
    public static void initMenuOrder() {
        // Nine menu rows; the values are mainMenuItems indexes and handleMenuAction cases, so 7, 8
        // and 9 are not offered.
        mainMenuOrder = new byte[]{0, 1, 4, 10, 11, 6, 3, 2, 5};
    }

    public static void runRankLoop() {
        MathUtil.playSound(2);
    }

    public static void runMainMenu() {
        // Loops until handleMenuAction reports that the menu should close; afterwards the canvas
        // goes back to mode 0 and runRankLoop plays sound 2.
        Collision.initInput();
        MathUtil.playMusic(0);
        boolean running = true;
        int cursor = 0;
        int frame = 0;
        while (running) {
            Collision.pollInput();

            if (Collision.isConfirmPressed()) {
                // The action runs within this frame; any screen it opens runs its own loop before
                // control returns here.
                if (handleMenuAction(graphics, cursor)) running = false;
            } else if (Collision.isBackPressed()) {
                if (SCREEN_WIDTH == 320 || SCREEN_WIDTH == 360) {
                    String[] keys = {"Tj1Url", "Tj2Url", "Tj3Url"};
                    int type = GameScreen.checkPromo(graphics);
                    if (type >= 0) MathUtil.openUrl(GameMIDlet.instance.getAppProperty(keys[type]), true);
                }
            } else if (Collision.isKeyPressed(65)) {
                // 65 and 20 combine up/left and down/right, so either axis moves the row, wrapping
                // at both ends.
                cursor = MathUtil.wrapIndex(cursor - 1, 0, mainMenuOrder.length - 1);
            } else if (Collision.isKeyPressed(20)) {
                cursor = MathUtil.wrapIndex(cursor + 1, 0, mainMenuOrder.length - 1);
            }
            Collision.endInput();
            GameScreen.drawMainMenu(graphics, mainMenuOrder, mainMenuItems, cursor, frame++);
            // frame cycles 0..3 for the menu animation.
            if (frame > 3) frame = 0;

            if (SCREEN_WIDTH == 320 || SCREEN_WIDTH == 360) drawJingcaiBanner();

            refreshScreen();
        }

        GameData.canvas.setMode(0);
        runRankLoop();
    }

    private static void drawJingcaiBanner() {
        Image jingcai = MathUtil.loadImage("/jingcai.png");
        collision.drawImage(jingcai, 0, SCREEN_WIDTH - jingcai.getWidth(),
                SCREEN_HEIGHT - jingcai.getHeight());
    }

    public static void showBattleTip(Graphics g) {
        // Each tip is timed at 5 frames, below the 20-frame threshold, so it waits for a key; the
        // '#A022F8' and '@' markers switch its color on and off.
        showMessageTimed("\u6218\u6597\u4e2d#A022F8\u3010\u6740\u3011@\u5df2\u5f00\u542f", 5);
    }

    public static void showFairyTip() {
        showMessageTimed("\u5e7b\u517d\u65e0\u89c6\u5730\u57df\u98de\u884c\uff0c#A022F8\u63099\u952e@\u53ef\u518d\u6b21\u98de\u8d77",
                5);
    }

    public static void showPlotTip() {
        showMessageTimed("\u5267\u60c5\u63d0\u793a\u5df2\u5f00\u542f\uff0c#A022F8\u63097\u952e\uff1a@\u5267\u60c5\u63d0\u793a\u67e5\u770b",
                5);
    }

    public static void showDropTip() {
        showMessageTimed("#A022F8\u6309\u4e0b0\u952e@\uff0c\u67e5\u770b\u5f53\u524d\u573a\u666f\u4e2d\u602a\u7269\u6389\u843d", 5);
    }

    private static boolean handleMenuAction(Graphics g, int cursor) {
        boolean result = false;

        // Switches on the order value, not the screen row: with the order 0, 1, 4, ..., row 2 runs
        // case 4. Returns true when the main menu should stop.
        switch (mainMenuOrder[cursor]) {
            case 0:    // 新的游戏
                MathUtil.stopMusic();
                GameData.startNewGame();
                result = true;
                break;

            case 1:    // 继续游戏
                // Continuing leaves the menu only when a save exists; otherwise the press does
                // nothing.
                if (GameData.hasSave()) {
                    result = true;
                }
                break;

            case 2:    // 游戏关于
                // Texts 1 and 0 from MathUtil.getText, the first centered; both screens return to
                // the menu.
                showScrollingText(MathUtil.getText((byte) 1), true);
                break;

            case 3:    // 游戏帮助
                showScrollingText(MathUtil.getText((byte) 0), false);
                break;

            case 4:    // 游戏设置
                // Context 0, so no notice follows for flagged settings.
                showSettingsMenu(0);
                break;

            case 5:    // 退出游戏
                if (SCREEN_WIDTH == 320 || SCREEN_WIDTH == 360) {
                    String[] keys = {"Tj1Url", "Tj2Url", "Tj3Url"};
                    int type = GameScreen.checkPromo(g);
                    if (type >= 0) MathUtil.openUrl(GameMIDlet.instance.getAppProperty(keys[type]), true);
                }
                // Leaves the menu and calls GameData.exitGame.
                result = true;
                GameData.exitGame();
                break;

            case 6:    // QQ游戏中心
                // Opens text 20 through GameMIDlet.openUrl and stays in the menu.
                GameMIDlet.openUrl(MathUtil.getText((byte) 20));
                result = false;
                break;

            case 7:
                // Opens text 21 as a URL, then exits the game.
                MathUtil.openUrl(MathUtil.getText((byte) 21), true);
                GameData.exitGame();
                result = true;
                break;

            case 10:    // QQ社区
                // Collision.inSubMenu is set only for the duration of the external screen.
                Collision.inSubMenu = true;
                GameScreen.showCommunity();
                Collision.inSubMenu = false;
                break;

            case 11:    // 积分榜单
                Collision.inSubMenu = true;
                GameScreen.showRanking();
                Collision.inSubMenu = false;
                break;
        }

        return result;
    }

    public static void showScrollingText(String text, boolean centered) {
        // Shows the text in pages of as many lines as fit in 300 px (15 at a 20 px line height),
        // scrolled one line per key press until back.
        graphics.setFont(Collision.font);

        String[] lines = MathUtil.splitLinesTo(text, '|', 215);
        int visibleLines = 300 / Collision.lineHeight;
        int lineIndex = 0;
        int[] gradColor = new int[]{5205073, 14805960};
        boolean done = false;
        while (!done) {
            Collision.pollInput();
            collision.fillStriped(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, gradColor);

            graphics.setColor(1586213);
            // Lines are drawn before this frame's keys are handled, so a scroll shows up in the
            // next frame.
            for (int i = 0; i < visibleLines && lineIndex + i < lines.length; i++) {
                if (centered) {
                    collision.drawText(graphics, lines[lineIndex + i], SCREEN_WIDTH / 2, 10 + i * Collision.lineHeight, 1);
                } else {
                    collision.drawText(graphics, lines[lineIndex + i], 10, 10 + i * Collision.lineHeight, 0);
                }
            }

            // Up is checked on its own, while down and back form one chain, so back is ignored in
            // a frame where down is pressed.
            if (Collision.isKeyPressed(1) && lineIndex > 0) {
                lineIndex--;
            }
            if (Collision.isKeyPressed(16)) {
                if (lineIndex + visibleLines < lines.length) lineIndex++;
            } else if (Collision.isBackPressed()) {
                done = true;
            }
            Collision.endInput();
            GameScreen.drawBackButton(graphics);
            refreshScreen();
        }
    }

    // ---- Shop menu (mall panel, item purchase, save/load dialog) -------------
    private static void initShopOrder() {
        // Nine shop rows; 0, 4 and 6 are absent, so those shopItems entries are not shown.
        shopOrder = new byte[]{1, 2, 3, 5, 7, 8, 10, 9, 11};
    }

    public static boolean runShopMenu() {
        Collision.initInput();
        int[] cursor = new int[]{0, 0};
        boolean running = true;
        while (running) {
            Collision.pollInput();
            // The window equals the list length, so the list never scrolls; movement takes
            // priority over back and confirm.
            if (!moveListCursorWrap(cursor, shopOrder.length, shopOrder.length)) {
                if (Collision.isBackPressed()) {
                    running = false;
                } else if (Collision.isConfirmPressed()) {
                    // A true result from handleShopAction ends the loop. The loop can only end
                    // with running false, so false is what the method returns, and runMenuLoop
                    // closes the side menu with it.
                    running = !handleShopAction(shopOrder[cursor[1]]);
                }
            }

            // A reply stored in GameScreen.rankResponse is shown once and then cleared.
            if (GameScreen.rankResponse != null) {
                showMessage(GameScreen.rankResponse);
                GameScreen.rankResponse = null;
            }
            Collision.endInput();
            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawMenuTitle(graphics, (byte) 4, true);
            GameScreen.drawChoiceBox(graphics, shopOrder, shopItems, cursor[0], cursor[1]);
            refreshScreen();
        }
        GameScreen.releaseMenu();
        return running;
    }

    private static boolean handleShopAction(int optionIndex) {
        // Returns true when the shop should close. The numbers passed to GameData.requestPurchase
        // select the purchase there.
        boolean done = false;
        switch (optionIndex) {
            case 0:    // 购买金钱
                GameData.requestPurchase(8);
                break;

            case 1:    // 购买仙缘
                GameData.requestPurchase(2);
                break;

            case 2:    // 双倍经验
                // Double experience cannot be bought while expRate is above 1.
                if (GameData.expRate > 1) {
                    showMessageTimed("\u5f53\u524d\u7ecf\u9a8c\u4e3a\u53cc\u500d|\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650|\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70",
                            10);
                    break;
                }
                GameData.requestPurchase(1);
                break;

            case 3: {  // 连升三级
                // Offered only if some member is below level 99. If any member is within three
                // levels of GameData.maxLevel, the player must first agree to and complete
                // purchase 9; declining or failing shows a notice and stops before purchase 4.
                Hero[] units = GameData.party.getAllMembers();
                boolean hasUnLeveled = false;
                for (int i = 0; i < units.length; i++) {
                    if (units[i].level < 99) {
                        hasUnLeveled = true;
                        break;
                    }
                }
                if (!hasUnLeveled) {
                    showMessageTimed("\u89d2\u8272\u5747\u5347\u7ea7\u5c01\u9876|\u4e0d\u5fc5\u8d2d\u4e70", 10);
                    break;
                }
                boolean nearCap = false;
                for (int i = 0; i < units.length; i++) {
                    if (units[i].level >= GameData.maxLevel - 3) {
                        nearCap = true;
                        break;
                    }
                }
                if (nearCap) {
                    if (!confirm("\u8fde\u5347\u4e09\u7ea7\u5c06\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650\uff0c\u662f\u5426\u5f00\u542f\u7b49\u7ea7\u4e0a\u9650\uff1f")) {
                        showMessage("\u672a\u83b7\u5f97\u8fde\u5347\u4e09\u7ea7\u529f\u80fd");
                        break;
                    }
                    if (!GameData.requestPurchase(9)) {
                        showMessage("\u672a\u5f00\u542f\u7b49\u7ea7\u4e0a\u9650\u5c06\u4e0d\u80fd\u83b7\u5f97\u8fde\u5347\u4e09\u7ea7\u529f\u80fd");
                        break;
                    }
                }
                GameData.requestPurchase(4);
                break;
            }

            case 4:    // 购买妙手
                // Not offered again once GameData.hasKey is set.
                if (GameData.hasKey) {
                    showMessageTimed("\u5df2\u7ecf\u4e60\u5f97\u5999\u624b\u7a7a\u7a7a", 5);
                    break;
                }
                GameData.requestPurchase(10);
                break;

            case 5:    // 幻兽飞行
                // Purchase 3 is requested only when flying is not unlocked and globals[0] is at
                // least 8; in every other case a hint message is shown instead.
                if (!GameData.flyUnlocked && GameData.globals[0] >= 8) {
                    GameData.requestPurchase(3);
                    break;
                }
                showMessage("\u53ef\u4ee5\u63099\u952e\u5207\u6362\u98de\u884c\u72b6\u6001");
                break;

            case 6:    // 继续游戏
                done = true;
                break;

            case 7:    // 保存记录
                // Saving and loading are refused while trainingMode is set.
                if (trainingMode) {
                    showMessageTimed("\u4fee\u70bc\u5143\u5a74\u4e2d\uff0c\u4e0d\u53ef\u5b58\u6863", 20);
                    break;
                }
                GameData.saveRecord(1);
                break;

            case 8:    // 读取记录
                if (trainingMode) {
                    showMessageTimed("\u4fee\u70bc\u5143\u5a74\u4e2d\uff0c\u4e0d\u53ef\u8bfb\u6863", 20);
                    break;
                }
                // Loads only when a save exists, then closes the shop; without one nothing
                // happens.
                if (GameData.hasSave()) {
                    GameData.onRecordLoaded();
                    done = true;
                }
                break;

            case 9:    // 游戏设置
                // Context 1 shows the notice for flagged settings; the shop closes afterwards.
                showSettingsMenu(1);
                done = true;
                break;

            case 10:    // QQ积分上传
                Collision.inSubMenu = true;
                GameScreen.showScoreUpload();
                Collision.inSubMenu = false;
                break;

            case 11:    // 退出游戏
                // Confirming ends training, passes -1 for every field of setPosition and closes
                // the shop.
                if (confirm("\u662f\u5426\u786e\u5b9a\u9000\u56de\u4e3b\u83dc\u5355?")) {
                    trainingMode = false;
                    GameData.setPosition(-1, -1, -1, -1);
                    done = true;
                }
                break;
        }
        return done;
    }

    public static void resetExtras() {}

    // ---- Sub-page menu browser -------------------------------------------------
    public static void runMenuLoop() {
        // A side menu of six entries chosen with left/right, wrapping over 0..5; confirm opens the
        // entry's screen and back closes the menu. Opening and closing animations run before and
        // after the loop.
        int selected = 0;
        int menuWidth = GameScreen.screenWidth;
        int menuHeight = 44;
        boolean active = true;
        int frame = 0;
        drawMenuBanner(graphics, menuWidth, menuHeight, 0, selected);
        while (active) {
            Collision.pollInput();
            if (Collision.isConfirmPressed()) {
                switch (selected) {
                    case 0:    // 装备
                        runEquipScreen();
                        break;

                    case 1:    // 物品
                        runItemScreen();
                        break;

                    case 2:    // 技能
                        runSkillScreen();
                        break;

                    case 3:    // 修炼
                        // startTraining returns false when it teleports or ends training, which
                        // closes this menu; true keeps it open.
                        active = startTraining();
                        break;

                    case 4:    // 任务
                        runBookScreen();
                        break;

                    case 5:    // 系统
                        active = runShopMenu();
                        break;
                }
            } else if (Collision.isBackPressed()) {
                active = false;
            } else if (Collision.isKeyPressed(64)) {
                selected = MathUtil.wrapIndex(selected - 1, 0, 5);
                frame = 0;
            } else if (Collision.isKeyPressed(4)) {
                selected = MathUtil.wrapIndex(selected + 1, 0, 5);
                frame = 0;
            }

            Collision.endInput();
            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawSideMenu(graphics, menuWidth, menuHeight, selected, false);
            refreshScreen();
            frame++;
        }

        drawMenuBanner(graphics, menuWidth, menuHeight, 1, selected);
        collision.setMode(0);
    }

    // ---- Training (修炼) ----------------------------------------------
    public static boolean startTraining() {
        // Locked until globals[0] reaches 8.
        if (GameData.globals[0] < 8) {
            showMessage("\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u542f");
            return true;
        }

        // A call while training asks to stop; agreeing clears the mode and returns the party to
        // the saved spot.
        if (trainingMode) {
            if (confirmWith("\u60a8\u662f\u5426\u8981\u7ed3\u675f\u5143\u5a74\u4fee\u70bc\uff1f", true)) {
                trainingMode = false;
                // back to where training started
                GameData.setPosition(savedMapId, savedPosX, savedPosY, savedFace);
                return false;
            }
            return true;
        }
        // Also refused while Sprite.mode is 2.
        if (Sprite.mode == 2) {
            showMessageTimed("\u5143\u5a74\u5723\u5730\uff0c\u4e0d\u80fd\u4f7f\u7528\u5e7b\u517d\u98de\u884c", 80);
            return true;
        }

        // Stores the current actor's map, position and facing frame before the teleport, so ending
        // training can restore them.
        savedMapId = GameData.mapId;
        savedPosX = GameData.stage.currentActor.posX;
        savedPosY = GameData.stage.currentActor.posY;
        savedFace = GameData.stage.currentActor.frameIndex;
        trainingFace = 1;
        trainingMode = true;

        // Teleports to the fixed training map at a fixed spot. trainingFace (always 1) is passed as
        // the facing direction.
        GameData.setPosition(44, 167, 232, trainingFace);
        return false;
    }

    // ---- Equipment screen ------------------------------------------------------
    public static Hero[] filterAvailable(Hero[] units) {
        // Keeps members whose current minimum and maximum attack are both nonzero, in their
        // original order, with one pass counting those dropped and one copying the rest; null is
        // returned unchanged. Three members with one at curMinAtk 0 give a two-element array.
        if (units == null) return units;
        int skipped = 0;
        for (int j = 0; j < units.length; j++) {
            if (units[j].curMaxAtk == 0 || units[j].curMinAtk == 0) skipped++;
        }
        Hero[] available = new Hero[units.length - skipped];
        int i = 0;
        for (int j = 0; j < units.length; j++) {
            if (units[j].curMaxAtk != 0 && units[j].curMinAtk != 0) available[i++] = units[j];
        }
        return available;
    }

    private static void runEquipScreen() {
        // Three focus levels: the role row (inSlots false), the six slots of the chosen role
        // (inSlots true), and the 2x5 grid of items for one slot (selecting true).
        GameScreen.initRoles();

        int tick = 0;
        int selectedRole = 0;
        int selectedSlot = 0;
        int slotCount = 6;

        Hero[] units = filterAvailable(GameData.party.getAllMembers());
        // Needs at least one available member, or units[0] throws.
        Hero unit = units[0];

        boolean selecting = false;     // choosing an item for the slot
        boolean inSlots = false;       // focus is on the slot list
        boolean typeOk = true;
        int[] itemCursor = new int[]{0, 0};
        Item[] equips = unit.getEquipment();
        Item[] slotItems = null;

        for (int j = 0; j < GameScreen.roles.length; j++) {
            // Every role sprite is reset to the same stand position before the loop.
            GameScreen.roles[j].reset(1, false, false, true, false, GameScreen.offsetX + 48, 156);
        }

        new Item();

        boolean running = true;
        while (running) {
            Collision.pollInput();

            if (inSlots) {
                if (selecting) {
                    typeOk = true;
                    if (moveGridCursor(itemCursor, 2, 5, slotItems.length)) {
                        tick = 0;
                    } else if (Collision.isConfirmPressed()) {
                        Item item = itemAt(slotItems, itemCursor);
                        int selectedIndex;

                        // Builds a menu from what is possible and maps its answer onto one scheme:
                        // 0 equip or replace, 1 unequip, 2 cancel, -1 back. With only an equipped
                        // item, its unequip/cancel answers are shifted up by 1; with only a new
                        // item, the cancel answer 1 becomes 2.
                        if (item != null && equips[selectedSlot] != null) {
                            selectedIndex = selectOption(null, "\u66ff\u6362|\u5378\u4e0b|\u53d6\u6d88");
                        } else if (item == null && equips[selectedSlot] != null) {
                            selectedIndex = selectOption(null, "\u5378\u4e0b|\u53d6\u6d88");
                            if (selectedIndex >= 0) selectedIndex++;
                        } else {
                            // With neither an item under the cursor nor anything equipped, the
                            // press is ignored and the rest of the frame, drawing included, is
                            // skipped.
                            if (item == null || equips[selectedSlot] != null) {
                                Collision.endInput();
                                continue;
                            }
                            selectedIndex = selectOption(null, "\u88c5\u5907|\u53d6\u6d88");
                            if (selectedIndex == 1) selectedIndex++;
                        }

                        // 0 replace/equip, 1 unequip
                        if (selectedIndex == 0 || selectedIndex == 1) {
                            if (selectedIndex == 1) {
                                // Shows the stat change of removing the item and acts only if the
                                // player confirms it.
                                if (showCharacterStats(unit, unit.statDelta(null, equips[selectedSlot]), true, true)) {
                                    unit.equipToSlot(selectedSlot, null);
                                    equips[selectedSlot] = null;
                                    // After a change the slot's candidate list is rebuilt and
                                    // focus returns to the slot list.
                                    slotItems = unit.findItemsForSlot(selectedSlot);
                                    selecting = !selecting;
                                    typeOk = false;
                                }
                            } else if (selectedIndex == 0) {
                                // A failing checkCost shows the unit's failReason and leaves the
                                // grid open.
                                if (item != null && !unit.checkCost(item)) {
                                    showMessageTimed(unit.failReason, -1);
                                    typeOk = false;
                                    Collision.endInput();
                                    continue;
                                }
                                if (showCharacterStats(unit, unit.statDelta(item, equips[selectedSlot]), true, true)) {
                                    unit.equipToSlot(selectedSlot, item);
                                    equips[selectedSlot] = item;
                                    slotItems = unit.findItemsForSlot(selectedSlot);
                                    selecting = !selecting;
                                    typeOk = false;
                                }
                            }
                        }
                    } else if (Collision.isBackPressed()) {
                        // Back from the grid resets its cursor.
                        selecting = false;
                        typeOk = false;
                        itemCursor[1] = 0;
                        itemCursor[0] = 0;
                    }
                } else {
                    if (Collision.isKeyPressed(1) || Collision.isKeyPressed(64)) {
                        // Adding slotCount - 1 before the modulo steps back with wrap: slot 0 goes
                        // to 5.
                        selectedSlot = (selectedSlot + (slotCount - 1)) % slotCount;
                        tick = 0;
                    } else if (Collision.isKeyPressed(16) || Collision.isKeyPressed(4)) {
                        selectedSlot++;
                        selectedSlot %= slotCount;
                        tick = 0;
                    } else if (Collision.isConfirmPressed()) {
                        // slot 5 is the suit slot
                        if (selectedSlot == 5) {
                            if (equips[selectedSlot] == null) {
                                showMessageTimed("\u5957\u88c5\u5c5e\u6027\u672a\u6fc0\u6d3b", 5);
                            } else {
                                showMessageTimed("\u5957\u88c5\u5c5e\u6027\u5df2\u6fc0\u6d3b\uff0c\u8bf7\u5728\u53f3\u4fa7\u7684\u5c5e\u6027\u9762\u677f\u4e2d\u67e5\u770b\u3002",
                                        5);
                            }
                        } else {
                            // Opening the grid loads the items that fit this slot and puts the
                            // cursor on the first cell.
                            selecting = !selecting;
                            itemCursor[1] = 0;
                            itemCursor[0] = 0;
                            slotItems = unit.findItemsForSlot(selectedSlot);
                            unit.getEquipAt(selectedSlot);
                            tick = 0;
                        }
                    } else if (Collision.isBackPressed()) {
                        // Back from the slots returns to the role row with slot 0 selected.
                        selectedSlot = 0;
                        tick = 0;
                        inSlots = false;
                        typeOk = true;
                    }
                    Collision.endInput();
                }
            } else if (Collision.isConfirmPressed()) {
                inSlots = true;
                typeOk = false;
            } else {
                if (Collision.isBackPressed()) {
                    // Back on the role row is the only way out of this screen; it returns from
                    // inside the loop.
                    return;
                }
                if (Collision.isKeyPressed(64)) {
                    // Role changes stop at both ends instead of wrapping, and reset the slot to 0.
                    selectedRole = selectedRole > 0 ? selectedRole - 1 : selectedRole;
                    unit = units[selectedRole];
                    selectedSlot = 0;
                    tick = 0;
                } else if (Collision.isKeyPressed(4)) {
                    selectedRole = selectedRole + 1 < units.length ? selectedRole + 1 : selectedRole;
                    unit = units[selectedRole];
                    selectedSlot = 0;
                    tick = 0;
                }
            }

            // Re-read every frame so the panel shows the equipment after any change.
            equips = unit.getEquipment();
            tick++;

            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawPageHeader(graphics, (byte) 0, selecting ? (byte) -1 : (byte) 1, (byte) 12);
            GameScreen.drawEquipPanel(graphics, selectedRole, units, unit, 3, 2, equips,
                    selectedSlot, itemCursor, selecting ? 0 : tick, typeOk);
            if (selecting) {
                // The grid cursor may sit on a padding cell past the list, in which case no item
                // is described.
                if (itemCursor[1] < slotItems.length) {
                    GameScreen.drawEquipList(graphics, 2, 5, itemCursor[0], itemCursor[1], selectedSlot,
                            slotItems, tick, slotItems[itemCursor[1]]);
                } else {
                    GameScreen.drawEquipList(graphics, 2, 5, itemCursor[0], itemCursor[1], selectedSlot,
                            slotItems, tick, null);
                }
            } else if (inSlots) {
                GameScreen.drawItemSummary(graphics, equips[selectedSlot], GameScreen.offsetX + 72, 96, 0, tick);
            }

            Collision.endInput();
            refreshScreen();
        }
        Item.clearCache();
        GameScreen.releaseMenu();
    }

    // ---- Skill screen ----------------------------------------------------------
    private static void runSkillScreen() {
        // Two levels: a wrapping role list on up/down, and that role's skill list, entered with
        // confirm or right and left with back.
        int tick = 0;
        int selectedRole = 0;
        int[] skillCursor = new int[]{0, 0};

        Hero[] units = filterAvailable(GameData.party.getAllMembers());
        Hero unit = units[selectedRole];
        Item[] skills = unit.getSkillItems();

        boolean running = true;
        boolean inSkills = false;

        while (running) {
            Collision.pollInput();

            if (inSkills) {
                // skills may be null, in which case nothing moves and only back is read.
                if (skills != null && moveListCursorWrap(skillCursor, 4, skills.length)) {
                    tick = 0;
                } else if (Collision.isBackPressed()) {
                    inSkills = !inSkills;
                    tick = 0;
                }
            } else {
                if (Collision.isKeyPressed(1)) {
                    selectedRole = MathUtil.wrapIndex(selectedRole - 1, 0, units.length - 1);
                } else if (Collision.isKeyPressed(16)) {
                    selectedRole = MathUtil.wrapIndex(selectedRole + 1, 0, units.length - 1);
                } else if (Collision.isConfirmPressed() || Collision.isKeyPressed(4)) {
                    if (!inSkills) {
                        inSkills = !inSkills;
                        skillCursor[1] = 0;
                        skillCursor[0] = 0;
                    }
                } else if (Collision.isBackPressed()) {
                    running = false;
                }
            }

            Collision.endInput();
            // Roles change only outside the skill list, so each role change reloads the list and
            // resets its cursor.
            if (units[selectedRole] != unit) {
                unit = units[selectedRole];
                if (!inSkills) {
                    skillCursor[1] = 0;
                    skillCursor[0] = 0;
                    skills = unit.getSkillItems();
                }
            }
            tick++;

            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawPageHeader(graphics, (byte) 3, (byte) 10, (byte) 12);
            GameScreen.drawSkillPanel(graphics, selectedRole, unit, units,
                    skills, skillCursor[0], skillCursor[1], inSkills, tick);

            refreshScreen();
        }
    }

    // ---- Item inventory screen --------------------------------------------------
    private static void runItemScreen() {
        // Five tabs switched with up/down (wrapping over 0..4) and a 4x4 grid entered with confirm
        // or right. cursor[1] is -1 while on the tabs, so nothing is focused.
        int tick = 0;
        int tabSelected = 0;
        int[] cursor = new int[]{0, -1};
        Item[] items = getItemsByType(tabSelected);
        Item focusedItem = null;

        boolean running = true;
        boolean inItems = false;

        while (running) {
            Collision.pollInput();
            if (inItems) {
                if (items != null && moveGridCursor(cursor, 4, 4, items.length)) {
                    tick = 0;
                    focusedItem = itemAt(items, cursor);
                } else if (Collision.isConfirmPressed()) {
                    // After an action the tab's list is rebuilt; if the cursor now lies past the
                    // end, it returns to the first cell.
                    if (useItemMenu(tabSelected, focusedItem)) {
                        items = getItemsByType(tabSelected);
                        if (cursor[1] >= items.length) {
                            cursor[0] = 0;
                            cursor[1] = 0;
                        }
                        focusedItem = itemAt(items, cursor);
                    }
                } else if (Collision.isBackPressed()) {
                    // Leaving the grid drops focus and parks the cursor at -1.
                    inItems = !inItems;
                    focusedItem = null;
                    cursor[1] = -1;
                    tick = 0;
                }
            } else {
                if (Collision.isBackPressed()) {
                    running = false;
                } else if (Collision.isKeyPressed(1)) {
                    tabSelected = MathUtil.wrapIndex(tabSelected - 1, 0, 4);
                    tick = 0;
                    items = getItemsByType(tabSelected);
                } else if (Collision.isKeyPressed(16)) {
                    tabSelected = MathUtil.wrapIndex(tabSelected + 1, 0, 4);
                    tick = 0;
                    items = getItemsByType(tabSelected);
                } else if (Collision.isConfirmPressed() || Collision.isKeyPressed(4)) {
                    inItems = !inItems;
                    cursor[1] = 0;
                    cursor[0] = 0;
                    tick = 0;
                    focusedItem = itemAt(items, cursor);
                }
            }
            Collision.endInput();

            tick++;
            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawPageHeader(graphics, (byte) 2, (byte) 10, (byte) 12);
            GameScreen.drawItemPanel(graphics, 4, 4, tabSelected,
                    cursor[0], cursor[1], items, tick, focusedItem, inItems);
            refreshScreen();
        }
        Item.clearCache();
    }

    private static boolean useItemMenu(int tabSelected, Item item) {
        // Returns false when there is no item or the menu is cancelled, and true after any chosen
        // action, even one that was refused.
        if (item == null) return false;
        String useLabel;
        if (tabSelected == 0) {
            useLabel = "\u88c5\u5907";
        } else {
            useLabel = "\u4f7f\u7528";
        }
        // The answer is 0 for the tab's use action, 1 for selling through buyOrSellItem and 2 for
        // dropping.
        int choice = selectOption(null, useLabel + "|\u51fa\u552e|\u4e22\u5f03");

        if (choice < 0) return false;
        if (choice == 1) {
            buyOrSellItem(item, true);
        } else if (choice == 2) {
            // Items with no price cannot be dropped. Dropping goes through dropItem with the
            // item's own id.
            if (item.price <= 0) {
                showMessageTimed("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03!", -1);
            } else if (confirm("\u786e\u5b9a\u8981\u4e22\u5f03?")) {
                GameData.party.dropItem(item, item.itemId);
            }
        } else {
            switch (tabSelected) {
                case 0: {                            // 装备
                    // Equipping: pick a member, preview the stat change and equip only after
                    // confirmation. A null diffStats means the item cannot be worn; the unit's
                    // failReason is shown, or only the fixed text when the reason starts with it.
                    Hero unit = chooseTarget();
                    if (unit == null) return false;

                    int[] stats = unit.diffStats(item);
                    if (null == stats) {
                        if (!unit.failReason.startsWith("\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f")) {
                            showMessageTimed(unit.failReason, 5);
                            break;
                        }
                        showMessageTimed("\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f", 5);
                        break;
                    }
                    if (showCharacterStats(unit, stats, true, true)) {
                        unit.equipItem(item);
                        showMessageTimed("\u88c5\u5907\u6210\u529f", 5);
                    }
                    break;
                }

                case 1: {                            // 药品
                    // Tab 1 hands the item to useItemInBattle.
                    GameData.party.useItemInBattle(item);
                    break;
                }

                case 2:                              // 技能
                    // Tab 2 learns only kind 1 items, and reports success only when useTool
                    // returns true.
                    if (item.kind == 1 && GameData.party.useTool(item)) {
                        showMessageTimed("\u6210\u529f\u4e60\u5f97" + item.name, 5);
                    }
                    break;

                case 3:
                    showMessageTimed("\u65e0\u6cd5\u4f7f\u7528", -1);
                    break;

                case 4:
                    showMessageTimed("\u65e0\u6cd5\u4f7f\u7528", -1);
                    break;
            }
        }
        return true;
    }

    private static Item[] getItemsByType(int type) {
        PlayerParty party = GameData.party;

        Item[] items = null;
        switch (type) {
            case 0:                            // 装备类
                // Tab to filter: tab 0 by types 0 to 4, tabs 1 to 4 by kinds {0, 2}, {1}, {3} and
                // {5}. Any other tab prints an error and returns null.
                items = party.getItemsByType(new int[]{0, 1, 2, 3, 4});
                break;

            case 1:                            // 药品
                items = party.getItemsByKind(new int[]{0, 2}, true);
                break;

            case 2:                            // 技能
                items = party.getItemsByKind(new int[]{1}, true);
                break;

            case 3:
                items = party.getItemsByKind(new int[]{3}, true);
                break;

            case 4:
                items = party.getItemsByKind(new int[]{5}, true);
                break;

            default:
                System.err.println("\u7269\u54c1\u7c7b\u578b\u5f02\u5e38");
                break;
        }
        return items;
    }

    // ---- Quest reward screen ---------------------------------------------------
    private static void runBookScreen() {
        // Two task tables toggled with up/down; confirm or right enters the list, where confirm
        // tries to claim the focused row. cursor[1] is -1 while outside the list.
        int step = 0;
        byte currentType = 0;
        int[][] tasks = UnitDataLoader.getTaskTable(currentType);
        int[] cursor = new int[]{0, -1};
        boolean running = true;
        boolean selected = false;

        while (running) {
            Collision.pollInput();

            if (selected) {
                if (moveListCursorWrap(cursor, 4, tasks.length)) {
                    step = 0;
                } else if (Collision.isConfirmPressed()) {
                    if (cursor[1] < tasks.length && cursor[1] > -1) {
                        // claimReward runs its own loop; continue then skips this frame's drawing,
                        // having closed the input first.
                        claimReward(currentType, selected, tasks, cursor[0], cursor[1], step);
                        Collision.endInput();
                        continue;
                    }
                } else if (Collision.isBackPressed()) {
                    cursor[1] = -1;
                    cursor[0] = 0;
                    selected = false;
                }
            } else {
                if (Collision.isKeyPressed(17)) {
                    // Mask 17 is up or down; stepIndex moves by -1 or +1 and wraps over two
                    // tables, so either key flips between 0 and 1.
                    currentType = (byte) stepIndex(currentType, 2, true);
                    tasks = UnitDataLoader.getTaskTable(currentType);
                } else if (Collision.isKeyPressed(4) || Collision.isConfirmPressed()) {
                    selected = !selected;
                    cursor[1] = 0;
                    cursor[0] = 0;
                    Collision.endInput();
                    continue;
                } else if (Collision.isBackPressed()) {
                    running = false;
                }
            }

            Collision.endInput();
            step++;

            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawPageHeader(graphics, (byte) 1, (byte) 2, (byte) 12);
            GameScreen.drawQuestPanel(graphics, currentType, selected, tasks, cursor[0], cursor[1], step, false);

            // A hint box appears only when getStatusHint returns text.
            String message = getStatusHint(currentType, tasks, cursor[0], cursor[1]);
            if (!message.equals("")) {
                GameScreen.drawHintBox(graphics, message, GameScreen.offsetX + 8, 86, 70, 88, step, selected);
            }

            refreshScreen();
        }
    }

    private static void claimReward(byte type, boolean showReward, int[][] tasks, int row, int idx, int tick) {
        // Rows differ by type: type 0 is {required globals[0] value, weapon id, item id}, type 1
        // is {globals index, target value, weapon id, item id}. Claimed rows and rows whose
        // requirement is above the current value are refused with a message.
        if (idx < 0 || tasks.length <= 0 || idx >= tasks.length) return;
        boolean locked = false;
        if (type == 0) {
            if (GameData.levelRewardClaimed[idx] > 0) {
                showMessageTimed("\u5df2\u7ecf\u9886\u53d6\u8fc7\u4e86", 5);
                return;
            }
            locked = tasks[idx][0] > GameData.globals[0];
        } else if (type == 1) {
            if (GameData.taskRewardClaimed[idx] > 0) {
                showMessageTimed("\u5df2\u7ecf\u9886\u53d6\u8fc7\u4e86", 5);
                return;
            }
            locked = tasks[idx][1] > GameData.globals[tasks[idx][0]];
        }

        if (locked) {
            showMessageTimed("\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210\uff0c\u4e0d\u53ef\u9886\u53d6", 5);
            return;
        }

        // Shows the reward panel until confirm grants it or back leaves without claiming.
        boolean running = true;
        while (running) {
            Collision.pollInput();

            if (Collision.isConfirmPressed()) {
                int itemKind = 0;
                int weaponKind = 0;
                if (type == 0) {
                    weaponKind = tasks[idx][1];
                    itemKind = tasks[idx][2];
                    // The claimed flag is set before granting; then both entries are added and
                    // named through UnitDataLoader.createItem.
                    GameData.levelRewardClaimed[idx] = 1;
                } else if (type == 1) {
                    weaponKind = tasks[idx][2];
                    itemKind = tasks[idx][3];
                    GameData.taskRewardClaimed[idx] = 1;
                }

                GameData.party.addLoot(itemKind, 1);
                GameData.party.addItem(weaponKind, 1);

                Item weapon = UnitDataLoader.createItem(1, weaponKind);
                Item item = UnitDataLoader.createItem(0, itemKind);
                showMessageTimed("\u83b7\u5f97\uff1a|" + weapon.name + "\u00d71", 3);
                showMessageTimed("\u83b7\u5f97\uff1a|" + item.name + "\u00d71", 3);
                return;
            }
            if (Collision.isBackPressed()) {
                running = false;
            }
            Collision.endInput();
            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawPageHeader(graphics, (byte) 1, (byte) 2, (byte) 12);
            GameScreen.drawQuestPanel(graphics, type, showReward, tasks, row, idx, tick, true);
            refreshScreen();
        }
    }

    public static String getStatusHint(int type, int[][] tasks, int row, int idx) {
        String hint = "";
        // Only type 1 produces a hint, when the progress counter in globals named by
        // GameData.sideTasks is above 0 and below its target. With a target of 3, progress 2 shows
        // the hint, while 0 or 3 do not.
        if (type != 0 && type == 1 && idx >= 0 && idx < tasks.length) {
            hint = GameData.globals[GameData.sideTasks[idx][0]] > 0
                    && GameData.globals[GameData.sideTasks[idx][0]] < GameData.sideTasks[idx][1]
                    ? GameData.taskHints[idx] : "";
        }
        return hint;
    }

    public static void runMonsterView(int group, Stage paneHost) {
        // Goods come from the shop group's table and must not be empty, since goods[0] is read. A
        // 4x6 grid where confirm buys the focused item.
        Item[] goods = UnitDataLoader.createItems(GameData.shopGroups[group][0][0], GameData.shopGroups[group][1]);
        Item focusedItem = goods[0];

        int[] cursor = new int[]{0, 0};
        int tick = 0;
        boolean running = true;

        while (running) {
            Collision.pollInput();
            if (moveGridCursor(cursor, 4, 6, goods.length)) {
                focusedItem = itemAt(goods, cursor);
                tick = 0;
            } else if (Collision.isConfirmPressed() && focusedItem != null) {
                buyOrSellItem(focusedItem, false);
            } else if (Collision.isBackPressed()) {
                running = false;
            }
            Collision.endInput();

            tick++;
            GameScreen.drawStage(graphics, paneHost, false);
            GameScreen.drawPageHeader(graphics, (byte) 6, (byte) 10, (byte) 12);
            GameScreen.drawShopGrid(graphics, cursor[0], cursor[1], goods, 4, 6, tick, focusedItem);
            refreshScreen();
        }
        Item.clearCache();
    }

    public static boolean buyOrSellItem(Item item, boolean sellMode) {
        // This category/kind pair is never tradable in either mode.
        if (item.category == 1 && item.kind == 3) {
            System.out.println("\u6b64\u7269\u54c1\u4e0d\u80fd\u51fa\u552e, id=" + item.itemId + "  name = " + item.name + "datatype == " + item.kind);
            showMessageTimed("\u6b64\u7269\u54c1\u4e0d\u80fd\u51fa\u552e", 3);
            return false;
        }

        PlayerParty party = GameData.party;
        byte type = item.category;
        // The unit price is the sell price when selling, otherwise cost divided by
        // GameData.priceDivisor, e.g. 300 / 2 = 150. maxAmount comes from the party and caps the
        // quantity.
        int price = sellMode ? item.price : item.cost / GameData.priceDivisor;
        int maxAmount = party.getAmount(item.itemId, type, sellMode);

        if (sellMode) {
            // Selling something priced 0 needs confirmation; buying is refused when the party can
            // take no more.
            if (item.price == 0 && !confirmWith("\u6b64\u7269\u552e\u4ef7\u4e3a0|\u786e\u5b9a\u8981\u51fa\u552e\u5417?", true))
                return false;
        } else if (maxAmount <= 0) {
            showMessageTimed("\u5df2\u7ecf\u8fbe\u5230\u6700\u5927\u6570\u91cf", 10);
            return false;
        }

        String message = (sellMode ? "\u51fa\u552e" : "\u8d2d\u4e70") + item.name;
        boolean confirmed = false;
        // Quantity starts at 1 and stays within 1..maxAmount.
        int amount = 1;
        boolean running = true;

        while (running) {
            Collision.pollInput();
            // Up and down change the quantity within 1..maxAmount; the panel shows price times
            // amount, so 3 at 150 shows 450.
            if (Collision.isKeyPressed(1)) {
                if (amount > 1) amount--;
            } else if (Collision.isKeyPressed(16)) {
                if (amount < maxAmount) amount++;
            } else if (Collision.isConfirmPressed()) {
                // Only confirm trades; back returns false without changes.
                party.trade(item, sellMode, amount);
                confirmed = true;
                running = false;
            } else if (Collision.isBackPressed()) {
                confirmed = false;
                running = false;
            }

            Collision.endInput();
            // The panel is not drawn on the frame that ends the dialog.
            if (running) {
                GameScreen.drawTradePanel(graphics, message, amount, maxAmount, price * amount);
                refreshScreen();
            }
        }
        return confirmed;
    }

    // ---- Crafting (镶嵌) --------------------------------------------------------
    public static int runCraftScreen(Stage paneHost) {
        // cursor 0 picks the equipment, 1 the essence, and 2 or above confirms the craft; down
        // reaches the confirm row only once both are chosen.
        boolean running = true;
        int cursor = 0;
        Item equipment = null;
        Item essence = null;
        Item targetItem = null;
        int cost = 0;
        boolean enough = true;
        int step = 0;

        while (running) {
            Collision.pollInput();

            if (Collision.isKeyPressed(1)) {
                // Up maps 3 to 2, 2 to 1 and anything else to 0.
                if (cursor == 2)
                    cursor = 1;
                else if (cursor == 3)
                    cursor = 2;
                else
                    cursor = 0;
            } else if (Collision.isKeyPressed(16)) {
                if (cursor == 0) {
                    cursor = 1;
                } else if (equipment != null && essence != null) {
                    cursor = 2;
                }
            } else if (Collision.isConfirmPressed()) {
                if (cursor >= 2) {
                    Item newItem = null;
                    int i = 0;
                    // Finds the first recipe row whose first two ids match the equipment and
                    // essence; rows are {equipment id, essence id, gold cost, result id}. The gold
                    // check uses the cost set when the equipment was picked.
                    while (i < GameData.craftRecipes.length) {
                        if (equipment.itemId != GameData.craftRecipes[i][0] || essence.itemId != GameData.craftRecipes[i][1]) {
                            i++;
                            continue;
                        }
                        if (GameData.party.getGold() >= cost) {
                            newItem = UnitDataLoader.createItem(0, GameData.craftRecipes[i][3]);
                            enough = true;
                        } else {
                            enough = false;
                        }
                        break;
                    }
                    if (!enough) {
                        showMessageTimed("\u91d1\u94b1\u4e0d\u8db3\uff0c\u4e0d\u80fd\u953b\u9020", 5);
                    } else {
                        showMessageTimed("\u6b63\u5728\u9576\u5d4c", 5);
                        // With no matching recipe newItem stays null and a failure message shows;
                        // a match removes both inputs, adds the result and subtracts cost from the
                        // gold.
                        if (newItem == null) {
                            showMessage("\u9576\u5d4c\u5931\u8d25!");
                        } else {
                            showMessage("\u606d\u559c\u4f60\u83b7\u5f97 " + newItem.name);
                            GameData.party.removeLoot(equipment.itemId, 1);
                            GameData.party.removeItem(essence.itemId, 1);
                            GameData.party.addLoot(newItem.itemId, 1);
                            int gold = GameData.party.getGold() - cost;
                            GameData.party.setGold(gold);
                        }
                        // After any attempt not refused for gold, both picks are cleared and the
                        // cursor returns to the equipment row.
                        equipment = null;
                        essence = null;
                        targetItem = null;
                        cursor = 0;
                    }
                } else if (cursor == 0) {
                    // Picks from the owned items; cost comes from the last recipe whose first id
                    // matches, since the loop does not stop at the first.
                    Item selected = selectItemFromList(GameData.party.getOwnedItems(), 4, 4, false, true);
                    if (selected != null) {
                        equipment = selected;
                        for (int i = 0; i < GameData.craftRecipes.length; i++) {
                            if (equipment.itemId == GameData.craftRecipes[i][0]) {
                                cost = GameData.craftRecipes[i][2];
                            }
                        }
                    }
                    step = 0;
                } else if (cursor == 1) {
                    // The essence is picked from the party's items of kind 5; once both picks are
                    // set the cursor jumps to the confirm row.
                    Item selected = selectItemFromList(GameData.party.getAffordableItems(new int[]{5}, true),
                            4, 4, false, true);
                    if (selected != null) {
                        essence = selected;
                    }
                    if (equipment != null && essence != null) {
                        cursor = 2;
                    }
                    step = 0;
                }
            } else if (Collision.isBackPressed()) {
                running = false;
            }
            Collision.endInput();

            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawPageHeader(graphics, (byte) 5, (byte) -1, (byte) -1);
            GameScreen.drawCraftPanel(graphics, equipment, essence, targetItem, cost, step, cursor, false);
            step++;
            refreshScreen();
        }
        return -1;
    }

    public static Item selectItemFromList(Item[] items, int rows, int columns, boolean inBattle, boolean timespy) {
        // Returns the item under the cursor on confirm, or null on back or when confirm lands on a
        // padding cell. inBattle draws over the battle scene, otherwise over the crafting panel.
        Item item = null;
        int[] cursor = new int[]{0, 0};
        int step = 0;
        boolean running = true;
        while (running) {
            Collision.pollInput();
            if (moveGridCursor(cursor, rows, columns, items.length)) step = 0;
            else if (Collision.isConfirmPressed()) {
                if (cursor[1] < items.length) {
                    item = items[cursor[1]];
                }
                running = false;
            } else if (Collision.isBackPressed()) {
                item = null;
                running = false;
            }
            Collision.endInput();

            step++;
            if (inBattle) {
                GameScreen.drawBattleScene(graphics);
                GameScreen.drawItemGrid(graphics, cursor[0], cursor[1], items, rows, columns, step, true);
            } else {
                GameScreen.drawPageHeader(graphics, (byte) 5, (byte) 5, (byte) 12);
                GameScreen.drawCraftPanel(graphics, null, null, null, 0, step, 0, true);
                GameScreen.drawItemGridAlt(graphics, cursor[0], cursor[1], items, rows, columns, step, true);
            }
            refreshScreen();
        }
        return item;
    }

    public static void setBlackout(boolean blackout) {
        GameScreen.blackout = blackout;
    }

    // 1 vertical, 2 horizontal, 3 both
    public static void startShake(int ticks, byte axes) {
        boolean horizontal = false;
        boolean vertical = false;
        if (axes == 1) {
            vertical = true;
        } else if (axes == 2) {
            horizontal = true;
        } else if (axes == 3) {
            horizontal = true;
            vertical = true;
        } else {
            return;
        }

        // Vibrates for 500 ms and hands the duration and axes to GameScreen; unknown axes values
        // return before vibrating.
        MathUtil.vibrate(500);
        GameScreen.shakeTicks = ticks;
        GameScreen.shakeHorizontal = horizontal;
        GameScreen.shakeVertical = vertical;
    }

    // theme 1 red, 2 white, 0 nothing
    public static void startFlashTheme(int duration, byte theme) {
        int color = 0;
        // Theme 1 is 0xFF0000 and theme 2 is 0xFFFFFF; any other nonzero theme flashes with color
        // 0.
        if (theme == 0) return;
        if (theme == 1) color = 16711680;
        else if (theme == 2) color = 16777215;
        startFlash(duration, color);
    }

    public static void startFlash(int duration, int color) {
        GameScreen.flashColor = color;
        // The tick count is twice the duration: 10 becomes 20.
        GameScreen.flashTicks = duration * 2;
    }

    public static void repeatDraw(int times) {
        // Redraws the battle scene for the given number of frames, a wait counted in frames.
        for (int i = 0; i < times; i++) {
            GameScreen.drawBattleScene(graphics);
            refreshScreen();
        }
    }

    public static BattleUnit[] selectTargets(BattleUnit attacker, BattleUnit[] targets, int limit, boolean includeSelf) {
        // Empty targets or a zero limit give an empty array; back, when includeSelf is set, gives
        // null.
        if (targets.length == 0 || limit == 0) return new BattleUnit[0];

        // sort by position, remember the last chosen enemy
        int focus = 0;
        // Sorts targets in place by formationSlot, ascending. The swap-time check tries to remember where
        // the last target lands. Swaps can still move it afterwards, so focus may not match its final
        // slot.
        for (int i = 0; i < targets.length - 1; i++) {
            for (int j = i + 1; j < targets.length; j++) {
                if (targets[i].formationSlot > targets[j].formationSlot) {
                    BattleUnit u = targets[i];
                    targets[i] = targets[j];
                    targets[j] = u;
                    if (targets[0] instanceof Enemy && attacker != null
                            && targets[i].formationSlot == GameEngine.instance.turn) {
                        focus = i;
                    }
                }
            }
        }

        // count is how many consecutive targets one pick marks.
        int count = Math.min(limit, targets.length);
        Vector chosen = new Vector();

        // Caption and camera start on the focus found during the sort.
        GameEngine.setCaption(targets[focus].name);
        GameEngine.focusUnit(targets[focus], 32);
        Collision.initInput();
        boolean completed = false;
        while (!completed) {
            Collision.pollInput();
            // Up moves focus forward and down moves it back, both wrapping over all targets.
            if (Collision.isKeyPressed(1)) {
                focus = MathUtil.wrapIndex(focus + 1, 0, targets.length - 1);
                GameEngine.setCaption(targets[focus].name);
            } else if (Collision.isKeyPressed(16)) {
                focus = MathUtil.wrapIndex(focus - 1, 0, targets.length - 1);
                GameEngine.setCaption(targets[focus].name);
            } else if (Collision.isConfirmPressed()) {
                // Collects the units whose attacking flag the marking pass below set in the
                // previous frame.
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i].attacking) chosen.addElement(targets[i]);
                }
                completed = true;
            } else if (includeSelf && Collision.isBackPressed()) {
                for (int i = 0; i < targets.length; i++) {
                    targets[i].attacking = false;
                }
                Collision.endInput();
                return null;
            }

            Collision.endInput();

            // mark count targets starting at focus, wrapping around
            int markedCount = 0;
            // Without wrap the first term is negative: 5 targets, focus 1 and count 2 mark only 1
            // and 2.
            for (int i = 0; i < targets.length; i++) {
                // Marks count consecutive units from focus, wrapping. For example 5 targets, focus=3,
                // count=3 marks 3, 4 and 0.
                targets[i].attacking = i < count - (targets.length - focus) || i >= focus && i < focus + count;
                if (targets[i].attacking) markedCount++;
            }

            GameScreen.drawBattleScene(graphics);
            // For enemy targets with includeSelf, several marked units show a count caption and a
            // single one shows its status; otherwise the party bar shows the focused member.
            if (includeSelf && !(targets[0] instanceof Hero)) {
                if (markedCount > 1) {
                    GameEngine.setCaption("\u9009\u62e9" + markedCount + "\u4e2a\u654c\u4eba");
                } else {
                    GameScreen.drawRoleStatus(graphics, targets[focus]);
                }
            } else {
                GameScreen.drawPartyBar(graphics, targets[focus], focus);
            }

            refreshScreen();
        }

        // Stores the focused enemy's formation slot in GameEngine.instance.turn, the value the
        // sort's focus check compares against on the next call.
        if (targets[0] instanceof Enemy && attacker != null) {
            GameEngine.instance.turn = targets[focus].formationSlot;
        }

        // Flags are cleared before returning, so the next call starts unmarked.
        for (int i = 0; i < targets.length; i++) {
            targets[i].attacking = false;
        }

        BattleUnit[] out = new BattleUnit[chosen.size()];
        chosen.copyInto(out);
        return out;
    }

    public static int chooseSkillLevel(Hero hero, int level) {
        // Levels of 0 or less, and 5, start at 2; frame level - 1 of the helm sprite shows the
        // current choice.
        if (level <= 0 || level == 5) {
            level = 2;
        }

        Sprite body = GameEngine.instance.helmFrame;
        body.reset(level - 1, true, false, true, false, 120, SCREEN_HEIGHT / 3 + 20);

        boolean running = true;
        int step = 0;
        while (running) {
            Collision.pollInput();
            // Each press of a direction key (mask 85) steps once. Up/down cycle 2, 5, 4 and
            // left/right cycle 1, 2, 3. Back returns 0.
            if (Collision.isKeyPressed(85)) {
                if (Collision.isKeyPressed(1)) {
                    if (level == 4) {
                        level = 2;
                    } else if (level == 5) {
                        level = 4;
                    } else {
                        level = 5;
                    }
                } else if (Collision.isKeyPressed(16)) {
                    if (level == 5) {
                        level = 2;
                    } else if (level == 4) {
                        level = 5;
                    } else {
                        level = 4;
                    }
                } else if (Collision.isKeyPressed(64)) {
                    // From 4 or 5, left gives 1 and right gives 3.
                    if (level == 1) level = 3;
                    else level = level == 3 ? 2 : 1;
                } else if (Collision.isKeyPressed(4)) {
                    if (level == 3) level = 1;
                    else level = level == 1 ? 2 : 3;
                }
                body.setAnimation(level - 1, true);
            } else if (Collision.isConfirmPressed()) {
                running = false;
            } else if (Collision.isBackPressed()) {
                // Back returns 0; confirm returns the current level.
                level = 0;
                running = false;
            }
            Collision.endInput();
            step++;

            GameScreen.drawBattleScene(graphics);
            body.draw(graphics, 0, 0);
            body.advanceFrame();
            GameScreen.drawRoleStatus(graphics, hero);
            refreshScreen();
        }
        return level;
    }

    public static Item selectEquipSlot(Item[] items, Hero hero) {
        int[] cursor = new int[]{0, 0};
        // items must not be empty, since entry 0's description is read first. Confirm returns only
        // an item that passes hero.checkCost; otherwise failReason is shown and the list stays
        // open.
        String hint = items[cursor[1]].description;
        Item selected = null;
        boolean running = true;
        int step = 0;
        boolean moved = true;

        while (running) {
            Collision.pollInput();
            if (moveListCursorWrap(cursor, 3, items.length)) moved = true;
            else if (Collision.isConfirmPressed()) {
                if (cursor[1] < items.length) selected = items[cursor[1]];
                if (!hero.checkCost(selected)) {
                    showMessage(hero.failReason);
                } else {
                    running = false;
                }
            } else if (Collision.isBackPressed()) {
                selected = null;
                running = false;
            }
            Collision.endInput();

            // The hint is refreshed only after movement, which also restarts the step counter.
            if (moved) {
                moved = false;
                step = 0;
                hint = null;
                if (cursor[1] >= 0 && cursor[1] < items.length) {
                    hint = items[cursor[1]].description;
                }
            }

            GameScreen.drawBattleScene(graphics);
            GameScreen.drawSkillSelect(graphics, hero, items, hint, cursor[0], cursor[1], step++);
            refreshScreen();
        }
        return selected;
    }

    public static Item selectEquipSlotAuto(Item[] items, Hero hero) {
        // Uses the shared 4x4 grid picker drawn over the battle scene.
        return selectItemFromList(items, 4, 4, true, false);
    }

    public static void runEquipEditor(Hero unit, Item[] items) {
        // A 4x4 grid over the battle scene where confirm buys the item under the cursor and back
        // leaves.
        int step = 0;
        int[] cursor = new int[]{0, 0};
        boolean running = true;

        while (running) {
            Collision.pollInput();
            if (moveGridCursor(cursor, 4, 4, items.length)) step = 0;
            else if (Collision.isConfirmPressed()) {
                if (cursor[1] < items.length) buyOrSellItem(items[cursor[1]], false);
            } else if (Collision.isBackPressed()) {
                running = false;
            }
            Collision.endInput();
            step++;

            GameScreen.drawBattleScene(graphics);
            GameScreen.drawItemGrid(graphics, cursor[0], cursor[1], items, 4, 4, step, false);
            refreshScreen();
        }
    }

    // ---- Banner / decorative animations ---------------------------------------
    // mode 0 opens the side menu, mode 1 closes it
    private static void drawMenuBanner(Graphics g, int width, int height, int mode, int selected) {
        // The corner image is drawn mirrored at the visible edge, twice, the second copy also
        // flipped vertically and one image height lower. Mode 0 shows two frames at 1/2 and 2/3 of
        // screenWidth (120 and 160 px when it is 240), mode 1 one frame at 1/3 (80 px).
        Image corner = MathUtil.loadImage("/u_28.png");
        int cw = corner.getWidth();
        int ch = corner.getHeight();
        if (mode == 0) {
            int[] shownWidths = new int[]{
                    GameScreen.screenWidth / 2, GameScreen.screenWidth - GameScreen.screenWidth / 3
            };
            for (int i = 0; i < shownWidths.length; i++) {
                GameScreen.drawCurrentScreen(g);
                GameScreen.drawSideMenu(g, shownWidths[i], height, selected, true);
                collision.drawImage(corner, Collision.transform(true, false), GameScreen.offsetX + shownWidths[i] - cw, 0);
                collision.drawImage(corner, Collision.transform(true, true), GameScreen.offsetX + shownWidths[i] - cw, ch);
                refreshScreen();
            }
        } else if (mode == 1) {
            int shownWidth = GameScreen.screenWidth / 3;
            GameScreen.drawCurrentScreen(g);
            GameScreen.drawSideMenu(g, shownWidth, height, selected, true);
            collision.drawImage(corner, Collision.transform(true, false), GameScreen.offsetX + shownWidth - cw, 0);
            collision.drawImage(corner, Collision.transform(true, true), GameScreen.offsetX + shownWidth - cw, ch);
            refreshScreen();
        } else {
            System.err.println("\u83dc\u5355\u52a8\u753b\u4e2d\u4e32\u5165\u975e\u6cd5\u53c2\u6570\uff01");
        }
    }

    public static void drawTitleBanner(Graphics g) {
        Image banner = MathUtil.loadImage("/tou.png");
        int dw = banner.getWidth();
        int dh = banner.getHeight();
        int py = 100;
        // The banner starts one width left of the screen and moves 120 px per step for two steps,
        // ending at 240 - dw against the right edge; a one-second pause follows.
        int startX = -dw;
        int stepX = 120;
        for (int step = 1; step <= 2; step++) {
            collision.fillRect(g, 0, py, SCREEN_WIDTH, dh, true, 0);
            collision.drawImage(banner, 0, startX + stepX * step, py);
            collision.flush();
        }
        GameData.delay(1000L);
    }

    public static boolean tryBuySpecial() {
        // Returns the purchase result, or false for cancel, refusals and back.
        int choice = selectOption(null,
                "\u8d2d\u4e70\u5e7b\u517d\u90011000\u91d1|\u8d2d\u4e70\u4ed9\u7f18\u90013000\u91d1|\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c\u90013000\u91d1|\u7b97\u4e86\uff0c\u4e0d\u4e70\u4e86");

        if (choice == 0) {
            // Flying is bought only at globals[0] of 8 or more and while not unlocked; otherwise a
            // message is shown.
            if (GameData.globals[0] >= 8 && !GameData.flyUnlocked) {
                return GameData.requestPurchase(3);
            }
            showMessageTimed("\u5df2\u7ecf\u4e60\u5f97\u5e7b\u517d\u98de\u884c\uff0c\u65e0\u9700\u518d\u6b21\u8d2d\u4e70", 3);
        } else if (choice == 1) {
            return GameData.requestPurchase(2);
        } else if (choice == 2) {
            // Double experience is bought only while expRate is 1 or less.
            if (GameData.expRate <= 1) {
                return GameData.requestPurchase(1);
            }
            showMessageTimed("\u5f53\u524d\u7ecf\u9a8c\u4e3a\u53cc\u500d|\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650|\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70",
                    10);
        } else if (choice == 3) {
            return false;
        }
        return false;
    }

    // corner speed lines: fly in from outside, then shake for the given frames
    public static void drawSpeedLines(Graphics g, int frames) {
        // The image is drawn in all four corners, mirrored by transform. Three frames move it from
        // half its size beyond the edges to a quarter and then to none; after that, for the given
        // frames, it alternates between 2 px further out and rest.
        Image bg = MathUtil.loadImage("/a_sudu.png");
        int width = bg.getWidth();
        int h = bg.getHeight();
        int[][] offsets = new int[][]{
                {-width / 2, -h / 2},
                {-width / 4, -h / 4},
                {0, 0},
        };
        for (int i = 0; i < offsets.length; i++) {
            GameScreen.drawCurrentScreen(g);
            collision.drawRegion(bg, 0, 0, width, h, Collision.transform(false, false),
                    0 + offsets[i][0], 0 + offsets[i][1], 0);
            collision.drawRegion(bg, 0, 0, width, h, Collision.transform(true, false),
                    SCREEN_WIDTH - width - offsets[i][0], 0 + offsets[i][1], 0);
            collision.drawRegion(bg, 0, 0, width, h, Collision.transform(false, true),
                    0 + offsets[i][0], SCREEN_HEIGHT - h - offsets[i][1], 0);
            collision.drawRegion(bg, 0, 0, width, h, Collision.transform(true, true),
                    SCREEN_WIDTH - width - offsets[i][0], SCREEN_HEIGHT - h - offsets[i][1], 0);
            collision.flush();
        }

        int[][] shake = new int[][]{
                {-2, -2},
                {0, 0},
        };
        for (int i = 0; i < frames; i++) {
            GameScreen.drawCurrentScreen(g);
            collision.drawRegion(bg, 0, 0, width, h, Collision.transform(false, false),
                    0 + shake[i % 2][0], 0 + shake[i % 2][1], 0);
            collision.drawRegion(bg, 0, 0, width, h, Collision.transform(true, false),
                    SCREEN_WIDTH - width - shake[i % 2][0], 0 + shake[i % 2][1], 0);
            collision.drawRegion(bg, 0, 0, width, h, Collision.transform(false, true),
                    0 + shake[i % 2][0], SCREEN_HEIGHT - h - shake[i % 2][1], 0);
            collision.drawRegion(bg, 0, 0, width, h, Collision.transform(true, true),
                    SCREEN_WIDTH - width - shake[i % 2][0], SCREEN_HEIGHT - h - shake[i % 2][1], 0);
            collision.flush();
        }
    }

    // ---- Training requirement panel ---------------------------------------------
    public static void runTrainingLoop(Graphics g) {
        int step = 0;
        boolean running = true;
        int[] cursor = new int[]{0, 0};
        // tiers is the current realm; the list shows the 10 - tiers realms still ahead, the next
        // one in row 0.
        int tiers = GameData.party.getRealm();
        int nextTier = tiers + 1;

        while (running) {
            Collision.pollInput();
            if (Collision.isConfirmPressed()) {
                // At realm 10 a message shows and the loop restarts at once.
                if (GameData.party.getRealm() == 10) {
                    showMessageTimed("\u5143\u5a74\u5df2\u7ecf\u4fee\u70bc\u5230\u6700\u9ad8\u7ea7\u522b", 4);
                    continue;
                }
                // only the next tier can be trained
                if (tiers + 1 == cursor[1] + tiers + 1) {
                    // Needs the realm to exist in GameData.realmNames, a confirm in a full-width
                    // 204 px dialog and a successful spendDestiny for its cost; then the realm
                    // rises, its bonuses go to the lead member and tiers is read again. From realm
                    // 3, nextTier 4 uses index 3 of each table.
                    if (nextTier <= GameData.realmNames.length
                            && drawDialogBox("\u662f\u5426\u5347\u7ea7\u5230" + GameData.realmNames[nextTier - 1]
                                    + ",\u5347\u7ea7\u4e4b\u540e" + GameData.realmDescriptions[nextTier - 1],
                            false, null, GameScreen.screenWidth, 204)
                            && GameData.party.spendDestiny(GameData.realmCosts[nextTier - 1])) {
                        GameData.party.raiseRealm();
                        applyLevelUp(nextTier - 1);
                        showMessage("\u5df2\u7ecf\u6210\u529f\u5347\u7ea7\u5230" + GameData.realmNames[nextTier - 1]);
                        tiers = GameData.party.getRealm();
                        nextTier = tiers + 1;
                    }
                } else {
                    showMessageTimed("\u4fee\u70bc\u9700\u5faa\u5e8f\u6e10\u8fdb\uff0c\u4ee5\u9632\u8d70\u706b\u5165\u9b54", 5);
                }
            } else if (!moveListCursorWrap(cursor, 3, 10 - tiers)) {
                if (Collision.isBackPressed()) {
                    running = false;
                }
            }
            Collision.endInput();

            GameScreen.drawMenuTitle(g, (byte) 7, false);
            GameScreen.drawTrainingPanel(g, cursor[0], cursor[1], 10, tiers, step);
            step++;
            refreshScreen();
        }
        collision.setMode(0);
    }

    private static void applyLevelUp(int level) {
        // Bonuses apply to members[0] only, and stats are recalculated once after all of them.
        for (int i = 0; i < GameData.realmBonuses[level].length; i++) {
            applyStatBonus(GameData.realmBonuses[level][i], GameData.party.members[0]);
        }
        GameData.party.members[0].recalcStats();
    }

    // set ids start at 107
    public static void applyBonusSet(int id, Hero unit) {
        // The id must be 107 or higher and inside the medicineBonuses.
        int[][] bonuses = GameData.medicineBonuses[id - 107];
        // For example, id 109 uses entry 2.
        for (int i = 0; i < bonuses.length; i++) {
            applyStatBonus(bonuses[i], unit);
        }
        unit.recalcStats();
    }

    private static void applyStatBonus(int[] bonus, Hero unit) {
        // bonus is {type, amount}: 0 raises both attack bounds, 1 max HP, 2 max MP, 3 defence, 4
        // crit and 5 dodge; other types are ignored. {0, 5} adds 5 to minimum and maximum attack.
        switch (bonus[0]) {
            case 0:
                unit.bonusMinAtk += bonus[1];
                unit.bonusMaxAtk += bonus[1];
                break;
            case 1:
                unit.bonusMaxHp += bonus[1];
                break;
            case 2:
                unit.bonusMaxMp += bonus[1];
                break;
            case 3:
                unit.bonusDef += bonus[1];
                break;
            case 4:
                unit.bonusCrit += bonus[1];
                break;
            case 5:
                unit.bonusDodge += bonus[1];
                break;
        }
    }

    public static String describeStats(Item item) {
        // Returns null for null, else one '|'-terminated entry per positive bonus, or an empty
        // string when there are none. Crit and dodge go through formatPercent, so a crit bonus of
        // 150 gives '+1.5%'. Here crit is label 4 and defence label 5, unlike in
        // showCharacterStats.
        if (item == null) return null;
        StringBuffer sb = new StringBuffer();

        String[] labels = {"\u4f4e\u653b", "\u9ad8\u653b", "\u4f53\u529b", "\u771f\u6c14", "\u4f1a\u5fc3", "\u9632\u5fa1",
                "\u8eb2\u95ea"};
        if (item.minAtkBonus > 0)
            sb.append(labels[0]).append("+").append(item.minAtkBonus).append("|");
        if (item.maxAtkBonus > 0)
            sb.append(labels[1]).append("+").append(item.maxAtkBonus).append("|");
        if (item.hpBonus > 0)
            sb.append(labels[2]).append("+").append(item.hpBonus).append("|");
        if (item.mpBonus > 0)
            sb.append(labels[3]).append("+").append(item.mpBonus).append("|");
        if (item.critBonus > 0)
            sb.append(labels[4]).append("+").append(formatPercent(item.critBonus)).append("%|");
        if (item.defBonus > 0)
            sb.append(labels[5]).append("+").append(item.defBonus).append("|");
        if (item.dodgeBonus > 0)
            sb.append(labels[6]).append("+").append(formatPercent(item.dodgeBonus)).append("%|");

        return sb.toString();
    }

    // ---- Atlas screen (items / monsters) ----------------------------------------
    public static void runMapMenu(Graphics g) {
        // Three tabs switched with left/right; up/down moves a 10-row list in a 4-row window.
        // Owned items are marked in the atlas before the first frame.
        boolean running = true;
        int tab = 0;
        int[] cursor = new int[]{0, 0};

        markOwnedItems();
        while (running) {
            Collision.pollInput();
            if (Collision.isConfirmPressed()) {
                // locked entries cannot be opened
                if ((tab != 1 || GameData.itemAtlas[cursor[1]][1] != 0)
                        && (tab != 2 || GameData.monsterAtlas[cursor[1]][1] != 0)) {
                    runSubMenuMap(g, cursor[0], cursor[1], tab, null);
                }
            } else if (Collision.isKeyPressed(64)) {
                tab = MathUtil.wrapIndex(tab - 1, 0, 2);
                cursor[1] = 0;
                cursor[0] = 0;
            } else if (Collision.isKeyPressed(4)) {
                tab = MathUtil.wrapIndex(tab + 1, 0, 2);
                cursor[1] = 0;
                cursor[0] = 0;
            } else if (Collision.isKeyPressed(17)) {
                // The list always has 10 rows, whatever the tab.
                moveListCursorWrap(cursor, 4, 10);
            } else if (Collision.isBackPressed()) {
                running = false;
            }

            Collision.endInput();
            GameScreen.drawMenuTitle(g, (byte) 8, false);
            GameScreen.drawAtlasPanel(g, tab, cursor[0], cursor[1]);
            refreshScreen();
        }
        collision.setMode(0);
    }

    private static void runSubMenuMap(Graphics g, int row, int index, int type, Item[] items) {
        // A detail view that only redraws with a growing step until back.
        boolean running = true;
        int step = 0;
        while (running) {
            Collision.pollInput();
            if (Collision.isBackPressed()) {
                running = false;
            }
            step++;
            Collision.endInput();
            GameScreen.drawAtlasDetail(g, row, index, type, step, items);
            refreshScreen();
        }
    }

    public static void markSeenMonsters(GameBoard battleMap) {
        if (battleMap == null) return;

        // Atlas rows are {id, flag}; every row whose id matches one of the map's unit types gets
        // flag 1, and flags already set stay set.
        for (int i = 0; i < battleMap.unitTypes.length; i++) {
            for (int j = 0; j < GameData.monsterAtlas.length; j++) {
                if (battleMap.unitTypes[i] == GameData.monsterAtlas[j][0]) {
                    GameData.monsterAtlas[j][1] = 1;
                }
            }
        }
    }

    private static void markOwnedItems() {
        Item[] items = GameData.party.getAllItems();
        if (items == null) return;

        // The same marking for the items the party holds.
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < GameData.itemAtlas.length; j++) {
                if (items[i].itemId == GameData.itemAtlas[j][0]) {
                    GameData.itemAtlas[j][1] = 1;
                }
            }
        }
    }

    // ---- Monster drops of the current scene --------------------------------------
    public static void showDropList() {
        // Only the null state left by clearPending counts as no monsters; empty arrays still open
        // an empty list.
        if (obtainedDrops == null && fixedDrops == null) {
            showMessageTimed("\u5f53\u524d\u573a\u666f\u4e2d\u6ca1\u6709\u602a\u7269", 10);
            return;
        }
        boolean running = true;
        int[] cursor = new int[]{0, 0};
        int total = 0;
        int step = 0;
        // Obtained drops come first and fixed drops after them, in one combined list.
        Item[] drops = new Item[obtainedDrops.length + fixedDrops.length];
        for (int i = 0; i < obtainedDrops.length; i++) {
            drops[total++] = obtainedDrops[i];
        }
        for (int i = 0; i < fixedDrops.length; i++) {
            drops[total++] = fixedDrops[i];
        }
        while (running) {
            step++;
            Collision.pollInput();
            if (Collision.isBackPressed()) {
                running = false;
            } else if (Collision.isConfirmPressed()) {
                // Opens the detail view, type 3, for the focused drop.
                runSubMenuMap(graphics, cursor[0], cursor[1], 3, drops);
            } else if (moveListCursorWrap(cursor, 4, total)) {
                step = 0;
            }
            Collision.endInput();
            GameScreen.drawCurrentScreen(graphics);
            GameScreen.drawMenuTitle(graphics, (byte) 9, true);
            GameScreen.drawDropList(graphics, cursor, drops);
            refreshScreen();
        }
    }

    public static void unequipAll() {
        Hero[] units = filterAvailable(GameData.party.getAllMembers());
        if (units == null) return;
        for (int i = 0; i < units.length; i++) {
            Item[] items = units[i].getEquipment();
            if (items == null) continue;
            for (int j = 0; j < items.length; j++) {
                // Each equipped item is removed from the slot numbered by its kind.
                if (items[j] != null) units[i].equipToSlot(items[j].kind, null);
            }
        }
    }

    public static void addPendingId(Sprite who) {
        if (who == null) return;
        // Appends the sprite's parameter 1. The array grows by copying through a temporary of the
        // new size; on the first call the old array is created at length 1 and nothing is copied
        // from it.
        short pendingId = who.getParam(1);
        pendingCount++;
        if (pendingIds == null) {
            pendingIds = new short[pendingCount];
        }
        short[] grown = new short[pendingCount];
        MathUtil.copyArray(pendingIds, 0, grown, 0, pendingCount - 1);
        grown[pendingCount - 1] = pendingId;
        pendingIds = new short[pendingCount];
        MathUtil.copyArray(grown, 0, pendingIds, 0, pendingCount);
    }

    public static void clearPending() {
        // Sets the drop lists to null, not to empty arrays.
        pendingCount = 0;
        pendingIds = null;
        obtainedDrops = null;
        fixedDrops = null;
    }

    public static void rebuildMonsterLists() {
        // Does nothing when no ids were collected, keeping any earlier drop lists.
        if (pendingIds == null) return;

        // Ids are sorted first, then each id loads its team.
        pendingIds = MathUtil.sortShorts(pendingIds, true);

        int obtainedCount = 0, fixedCount = 0;
        short[] obtainedIds = new short[0];
        short[] fixedIds = new short[0];

        for (int i = 0; i < pendingIds.length; i++) {
            CavalryUnit group = new CavalryUnit(pendingIds[i]);
            group.loadTeam();

            for (int j = 0; j < group.unitCount; j++) {
                Enemy unit = (Enemy) group.units[j];
                // Appends the unit's debuffIds to obtainedIds: the old contents are saved, a
                // larger array is made, the new ids fill its tail and the old ones are copied back
                // to the front. A unit with 2 ids after 3 existing ones gives 5 entries.
                int oldCount = obtainedCount;
                obtainedCount += unit.debuffIds.length;
                short[] old = new short[oldCount];
                MathUtil.copyArray(obtainedIds, 0, old, 0, oldCount);
                obtainedIds = new short[obtainedCount];
                for (int k = 0; k < unit.debuffIds.length; k++) {
                    obtainedIds[oldCount + k] = unit.debuffIds[k];
                }
                MathUtil.copyArray(old, 0, obtainedIds, 0, oldCount);

                // The same append for buffIds into fixedIds.
                oldCount = fixedCount;
                fixedCount += unit.buffIds.length;
                old = new short[oldCount];
                MathUtil.copyArray(fixedIds, 0, old, 0, oldCount);
                fixedIds = new short[fixedCount];
                for (int k = 0; k < unit.buffIds.length; k++) {
                    fixedIds[oldCount + k] = unit.buffIds[k];
                }
                MathUtil.copyArray(old, 0, fixedIds, 0, oldCount);
            }
        }

        short[] obtainedSorted = MathUtil.sortShorts(obtainedIds, true);
        short[] fixedSorted = MathUtil.sortShorts(fixedIds, true);

        // Obtained ids become category 0 items and fixed ids category 1 items.
        obtainedDrops = new Item[obtainedSorted.length];
        for (int i = 0; i < obtainedDrops.length; i++) {
            obtainedDrops[i] = UnitDataLoader.createItem(0, obtainedSorted[i]);
        }
        fixedDrops = new Item[fixedSorted.length];
        for (int i = 0; i < fixedDrops.length; i++) {
            fixedDrops[i] = UnitDataLoader.createItem(1, fixedSorted[i]);
        }
    }

    // ---- Ending credits ---------------------------------------------------------
    // size of the credits text area
    private static int[] defaultSize() {
        // Width 160 and height 200.
        int[] size = new int[2];
        size[0] = 160;
        size[1] = 200;
        return size;
    }

    private static String buildProfileText() {
        // Lines are separated by '|'. Three empty lines lead; then come the lead member's level,
        // rank and realm, where realm r names entry r - 1 and realm 0 uses a fixed text.
        StringBuffer sb = new StringBuffer();
        sb.append("|||");
        sb.append("\u59d3\u540d\uff1a\u65b9\u8f7b\u4e91|");
        sb.append("\u7b49\u7ea7\uff1a").append(GameData.party.members[0].level).append("|");
        sb.append("\u79f0\u53f7\uff1a").append(GameScreen.describeRank(GameData.party.members[0])).append("|");
        sb.append("\u4fee\u771f\u7b49\u7ea7\uff1a")
                .append(GameData.party.getRealm() > 0 ? GameData.realmNames[GameData.party.getRealm() - 1] : "\u65e0")
                .append("|");

        // sum of the scores of all equipped items
        int score = 0;
        Item[] items = GameData.party.members[0].getEquipment();
        // Empty slots are skipped.
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            if (item != null) score += item.score;
        }
        sb.append("\u88c5\u5907\u5f97\u5206\uff1a").append(score).append("|");
        // globals[68] indexes the appraisal texts.
        sb.append("\u4fee\u4ed9\u9274\u6587\uff1a").append(GameData.appraisalTexts[GameData.globals[68]]).append("|")
                .append("|").append("|");

        sb.append("\u603b\u76d1\u5236\uff1a\u677e\u6797|");
        sb.append("\u7f16\u5267\u3001\u6444\u5f71\uff1a\u6e56\u6ce2|");
        sb.append("\u821e\u53f0\u3001\u7f8e\u672f\uff1a\u6625\u96e8|");
        sb.append("\u6280\u672f\u3001\u5267\u52a1\uff1a\u77f3\u6865|||");
        sb.append("\u5267\u7ec8");

        return sb.toString();
    }

    public static void runCreditsScroll() {
        boolean running = true;
        int step = 0;
        String text = buildProfileText();
        int[] size = defaultSize();
        // The text area is centered: (240 - 160) / 2 = 40 and (320 - 200) / 2 = 60.
        int px = (SCREEN_WIDTH - size[0]) / 2;
        int py = (SCREEN_HEIGHT - size[1]) / 2;

        int lineHeight = Collision.lineHeight + 3;
        int imgCount = cgImagePaths.length;
        String[] lines = MathUtil.splitOptions(text);

        // The picture strip starts with a random picture at the right edge and moves left 4 px per
        // frame.
        int curIndex = MathUtil.randomRange(0, imgCount - 1);
        int stripX = SCREEN_WIDTH;
        int gap = 10;

        while (running) {
            step++;
            Collision.pollInput();
            collision.fillRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 0);

            // scrolling strip of CG pictures
            Image img = MathUtil.loadImage(cgImagePaths[curIndex]);
            drawCgStrip(graphics, curIndex, stripX, gap, imgCount);
            stripX -= 4;
            // Uses exact equality. Since the step is 4, the wrap only fires when the image width
            // is a multiple of 4, assuming stripX starts at a multiple of 4.
            if (stripX == -img.getWidth()) {
                stripX = gap;
                curIndex = MathUtil.wrapIndex(curIndex + 1, 0, imgCount - 1);
            }

            if (Collision.isBackPressed()) {
                step = 0;
                running = false;
            }
            // Ends when step reaches lines.length * lineHeight + 200; 20 lines at 23 px give 660
            // frames, about 26 s at the 40 ms delay per frame.
            if (step % (lines.length * lineHeight + size[1]) == 0) {
                running = false;
            }

            GameScreen.drawWrappedText(graphics, step, text, px, py, size[0], size[1], GameScreen.textColors);
            GameScreen.drawBackButton(graphics);
            Collision.endInput();
            collision.flush();
            GameData.delay(40L);
        }

        // Both exits clear trainingMode and call setPosition with -1 in every field.
        trainingMode = false;
        GameData.setPosition(-1, -1, -1, -1);
    }

    private static void drawCgStrip(Graphics g, int curIndex, int startX, int gap, int imgCount) {
        int x = startX;
        int index = curIndex;
        // Pictures are laid left to right from startX, each centered vertically with gap pixels
        // between them, until the screen width is passed; the index wraps over the list.
        while (x < SCREEN_WIDTH) {
            Image img = MathUtil.loadImage(cgImagePaths[index]);
            int dy = (SCREEN_HEIGHT - img.getHeight()) / 2;
            collision.drawImage(img, 0, x, dy);
            x += img.getWidth() + gap;
            index = MathUtil.wrapIndex(index + 1, 0, imgCount - 1);
        }
    }

    // ================= Title Screen =================
    public static void showTitleScreen() {
        // Draws the background once, runs the intro reveal in a 180x180 area with the large font,
        // then the wipe.
        Image titleImage = MathUtil.loadCgImage("/bg.png");
        int titleX = (SCREEN_WIDTH - titleImage.getWidth()) / 2;
        int titleY = (SCREEN_HEIGHT - titleImage.getHeight()) / 2;
        collision.drawImage(titleImage, 0, titleX, titleY);
        drawTextColumns(null, introText[0], 180, 180, false, GameScreen.textColors, true);
        runFadeEffect();
    }

    // shrinking black squares, delayed per row to give a diagonal wipe
    private static void runFadeEffect() {
        // 28 frames of 60 ms over 13 x 17 cells of 20 px. Each square is inset by 14 - i plus
        // phase, where phase = col - row, so it grows 2 px per frame and fills its cell when i =
        // 14 + phase; cell (0, 0) is 12 px at i = 10 and full at 14. Cells with a larger col - row
        // start later, and sizes of zero or less draw nothing.
        int cell = 20;
        int i = 0;
        int originX = 0;
        int originY = 0;
        while (i++ < 28) {
            graphics.setColor(0);
            for (int row = 0; row < 17; row++) {
                int delay = -row;
                for (int col = 0; col < 13; col++) {
                    int phase = col + delay;
                    int inset = 14 - i;
                    graphics.fillRect(originX + col * cell + inset + phase, originY + row * cell + inset + phase,
                            cell - (inset + phase) * 2, cell - (inset + phase) * 2);
                }
            }
            GameData.canvas.flush();
            GameData.delay(60L);
        }
    }
}
