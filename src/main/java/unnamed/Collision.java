package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: key state, the 240x320 back buffer the game draws on, and the drawing helpers
 * used by the screens. Key bits: 1 up (2), 2 key 3, 4 right (6), 8 key 9, 16 down (8), 32 key 7,
 * 64 left (4), 128 key 1, 256 fire (5), 512 key *, 1024 key 0, 2048 key #, 4096 left soft key,
 * 8192 right soft key.
 */
public class Collision extends Canvas {
    /**
     * Fixed size of the back buffer and of every full-screen clip. The buffer is drawn unscaled at
     * the canvas's top-left corner, whatever size the canvas really has.
     */
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;

    // MicroEmulator's soft key codes
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    /**
     * Fire (key 5 or the FIRE game action) and the left soft key both confirm. The right soft key
     * alone goes back, and key * alone opens the menu.
     */
    private static final int CONFIRM_KEYS = 256 | 4096;
    private static final int BACK_KEYS = 8192;
    private static final int MENU_KEYS = 512;

    // Anchors, all real Graphics values. Text helpers treat VCENTER as TOP at y - fontHeight / 2.
    public static final int CENTER = Graphics.HCENTER | Graphics.VCENTER;
    public static final int LEFT_VCENTER = Graphics.LEFT | Graphics.VCENTER;
    public static final int LEFT_TOP = Graphics.LEFT | Graphics.TOP;
    public static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    public static final int RIGHT_TOP = Graphics.RIGHT | Graphics.TOP;

    /**
     * Alignment of number strips (GameScreen.drawIconStrip): 0 left, 1 right, 2 centre.
     */
    public static byte numberAlign = 0;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    // width of one CJK character
    public static final int fontWidth = font.charWidth('\u56fd');
    /**
     * Text rows are two pixels further apart than the font height.
     */
    public static final int lineHeight = fontHeight + 2;

    // Fonts by index for drawTextCell; cellWidths and cellHeights hold their cell width and height.
    private static final Font[] fonts = {font, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};

    // The clip set by clipTo; a size of zero means no clip is active.
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    // Band that Animation.draw clips sprites to.
    public static int clipTop = 0;
    /**
     * The default band spans the full 320-pixel height, so sprites are not cut until a screen
     * narrows it.
     */
    public static int clipBottom = 320;

    public static int mode;
    public static boolean inSubMenu;
    // Set by script op 34.
    public static int gameSpeed;
    // Panels may be filled with generated texture images.
    public static boolean imageBackgrounds = true;
    // Forum connection state of the rank board.
    public static boolean connecting;
    public static boolean pendingRedraw;
    public static Display display;

    /**
     * heldKeys follows the keys down right now. pendingKeys gathers presses from the event thread
     * between polls. pressedKeys is the set the game thread reads for one frame. Writers are
     * synchronized because key events and the game loop run on different threads.
     */
    private static int heldKeys;
    private static int pendingKeys;
    private static int pressedKeys;

    public int[] cellWidths;
    public int[] cellHeights;

    private final Image buffer;
    private final Graphics graphics;

    public Collision() {
        setFullScreenMode(true);
        buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics = buffer.getGraphics();
        graphics.setFont(font);
        cellWidths = new int[fonts.length];
        cellHeights = new int[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            // Each font's cell is as wide as the same wide character fontWidth uses and as tall as
            // the font. Index i matches fonts[i].
            cellWidths[i] = fonts[i].charWidth('\u56fd');
            cellHeights[i] = fonts[i].getHeight();
        }
        // A new mutable image starts out white, so the buffer is cleared to black before anything
        // is shown.
        reset();
    }

    // ---- Input ----------------------------------------------------------------

    protected void keyPressed(int keyCode) {
        press(keyBits(keyCode));
    }

    protected void keyReleased(int keyCode) {
        release(keyBits(keyCode));
    }

    /**
     * Direct key codes are matched first, so keys 2, 4, 5, 6 and 8 give the same bits as their
     * game actions and never both. Any other key the device maps to a direction or fire gets that
     * bit. An unknown key gives 0, which press and release ignore.
     */
    private int keyBits(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 2;
            case KEY_NUM6:
                return 4;
            case KEY_NUM9:
                return 8;
            case KEY_NUM8:
                return 16;
            case KEY_NUM7:
                return 32;
            case KEY_NUM4:
                return 64;
            case KEY_NUM1:
                return 128;
            case KEY_NUM5:
                return 256;
            case KEY_STAR:
                return 512;
            case KEY_NUM0:
                return 1024;
            case KEY_POUND:
                return 2048;
            case KEY_SOFT_LEFT:
                return 4096;
            case KEY_SOFT_RIGHT:
                return 8192;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case RIGHT:
                return 4;
            case DOWN:
                return 16;
            case LEFT:
                return 64;
            case FIRE:
                return 256;
        }
        return 0;
    }

    /**
     * Release does not clear pendingKeys, so a key pressed and let go between two polls is still
     * seen once by the next poll.
     */
    private static synchronized void press(int bits) {
        heldKeys |= bits;
        pendingKeys |= bits;
    }

    private static synchronized void release(int bits) {
        heldKeys &= ~bits;
    }

    /**
     * Forgets every key, held ones included, so nothing pressed before counts afterwards.
     */
    public static synchronized void initInput() {
        // Held keys are cleared too: a key still down must be let go and pressed again before
        // isDown sees it.
        heldKeys = 0;
        pendingKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Latches the keys pressed since the last poll.
     */
    public static synchronized void pollInput() {
        // Presses from now on go into pendingKeys for the next poll. Pressing a key twice between
        // polls counts once.
        pressedKeys = pendingKeys;
        pendingKeys = 0;
    }

    /**
     * Clears the latched keys.
     */
    public static synchronized void endInput() {
        // After this, isKeyPressed and the use checks see nothing until the next poll.
        pressedKeys = 0;
    }

    /**
     * True while one of the keys in mask is held down: the map walks and talks on it.
     */
    public static boolean isDown(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * True when one of the keys in mask was pressed since the last poll, however short or long
     * the press: the menus step once on each press.
     */
    public static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static boolean isConfirmPressed() {
        return usePress(CONFIRM_KEYS);
    }

    public static boolean isBackPressed() {
        return usePress(BACK_KEYS);
    }

    public static boolean isSkipPressed() {
        // Matches either confirm or back. Every matching bit is used up, so neither is seen again
        // this frame.
        return usePress(CONFIRM_KEYS | BACK_KEYS);
    }

    public static boolean isMenuPressed() {
        // Unlike the checks above, this does not use up the press: key * stays pressed for the
        // rest of the frame and stays held.
        return isKeyPressed(MENU_KEYS);
    }

    public static boolean anyKeyPressed() {
        // Presses already used up by usePress no longer count.
        return pressedKeys != 0;
    }

    /**
     * Confirm, or with includeLeftRight also left or right.
     */
    public static boolean checkDecision(boolean includeLeftRight) {
        // In the key bits, 64 is left and 4 is right.
        return usePress(includeLeftRight ? CONFIRM_KEYS | 64 | 4 : CONFIRM_KEYS);
    }

    /**
     * True when one of the keys in mask was pressed since the last poll. A screen acts on that
     * press, so its key no longer counts as pressed or held: when the screen closes on it, the
     * map behind (chests, NPC events, the menu keys) does not act on the same press again.
     */
    private static synchronized boolean usePress(int mask) {
        // Only the matching bits are used. With fire and up pressed (257) and mask CONFIRM_KEYS,
        // 256 is used, and up (1) stays pressed and held for other checks.
        int used = pressedKeys & mask;
        if (used == 0) {
            return false;
        }
        heldKeys &= ~used;
        pressedKeys &= ~used;
        return true;
    }

    /**
     * Keeps map sprites from starting battles until unlockInput.
     */
    public static void lockInput() {
        Sprite.inputLocked = true;
    }

    public static void unlockInput() {
        Sprite.inputLocked = false;
    }

    // ---- Screen ---------------------------------------------------------------

    public Graphics getGraphics() {
        // Drawing through this goes to the back buffer, not the screen; it appears on the next
        // flush.
        return graphics;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the back buffer and waits until it is painted.
     */
    public void flush() {
        // serviceRepaints blocks until paint has copied the buffer, so the next frame cannot be
        // drawn into it during the copy.
        repaint();
        serviceRepaints();
    }

    /**
     * Removes the clip and clears the back buffer to black.
     */
    public void reset() {
        clearClip(graphics);
        // The caller's colour survives the clear.
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(color);
    }

    public void setMode(int m) {
        mode = m;
    }

    public static boolean isLoaded() {
        return GameData.canvas != null && GameData.canvas.isShown();
    }

    public static String getForumUser() {
        return "";
    }

    public static String getForumChannel() {
        return "";
    }

    // ---- Clip and geometry ----------------------------------------------------

    /**
     * Sets the clip to the given box and records it in clipX/clipY/clipWidth/clipHeight.
     */
    public static void clipTo(Graphics g, int x, int y, int w, int h) {
        // The fields mirror only clips set here. A clip set on g directly is not recorded.
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        g.setClip(x, y, w, h);
    }

    /**
     * Restores the full-screen clip.
     */
    public static void clearClip(Graphics g) {
        // Zero sizes mark "no clip" in the fields, while the real clip covers the full 240x320
        // screen.
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        clipHeight = 0;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * True when the boxes (left, top, right, bottom) share any pixel; right and bottom are
     * exclusive.
     */
    public static boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Edges that only touch do not overlap: a box ending at right 10 and one starting at left
        // 10 give false.
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }

    /**
     * Sprite transform for the flips: none 0 (TRANS_NONE), horizontal 2 (TRANS_MIRROR), vertical
     * 1 (TRANS_MIRROR_ROT180), both 3 (TRANS_ROT180).
     */
    public static int transform(boolean flipH, boolean flipV) {
        // The four Sprite transform values happen to form bits, 2 for horizontal and 1 for
        // vertical. OR-ing them gives the combined flip, so both flips give 3, a half turn.
        return (flipH ? 2 : 0) | (flipV ? 1 : 0);
    }

    // ---- Images ---------------------------------------------------------------

    /**
     * Draws the whole image on the back buffer with its top-left corner at x, y.
     */
    public void drawImage(Image img, int trans, int x, int y) {
        // With no transform, the plain drawImage gives the same picture.
        if (trans == 0) {
            graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // A flip keeps the image's width and height; the flipped result is anchored at its
            // top-left.
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawRegion(Image img, int sx, int sy, int sw, int sh, int trans, int dx, int dy, int anchor) {
        graphics.drawRegion(img, sx, sy, sw, sh, trans, dx, dy, anchor);
    }

    // ---- Shapes ---------------------------------------------------------------

    /**
     * A box of w x h pixels in rgb, filled or as a one-pixel outline.
     */
    public void fillRect(Graphics g, int x, int y, int w, int h, boolean filled, int rgb) {
        int color = g.getColor();
        g.setColor(rgb);
        if (filled) {
            g.fillRect(x, y, w, h);
        } else {
            // drawRect covers one pixel more than its width and height, so w - 1 and h - 1 outline
            // exactly w x h pixels: w 10 gives columns x to x + 9.
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.setColor(color);
    }

    /**
     * Like fillRect, with the four corner pixels left out.
     */
    public void fillPanel(Graphics g, int x, int y, int w, int h, int rgb, boolean filled) {
        int color = g.getColor();
        g.setColor(rgb);
        if (filled) {
            // Two overlapping rectangles form a plus shape that leaves out just the corner pixels.
            // With w 10 and h 6, the first covers columns x + 1 to x + 8 on all rows, and the
            // second all columns on rows y + 1 to y + 4.
            g.fillRect(x + 1, y, w - 2, h);
            g.fillRect(x, y + 1, w, h - 2);
        } else {
            // Each edge stops one pixel short of the corners.
            g.drawLine(x + 1, y, x + w - 2, y);
            g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
            g.drawLine(x, y + 1, x, y + h - 2);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        }
        g.setColor(color);
    }

    /**
     * One-pixel bands from the edge inward, colors[0] outermost; the last colour fills the rest.
     * Not filled, every colour is drawn as a ring only.
     */
    public void fillGradient(Graphics g, int x, int y, int w, int h, int[] colors, boolean filled) {
        int last = colors.length - 1;
        // Each band is drawn over the previous one, one pixel further in. When filled, only a
        // one-pixel ring of each colour shows and the last colour fills the rest. A band whose
        // width or height reaches zero draws nothing, so with w 10 only the first five colours
        // show.
        for (int i = 0; i <= last; i++) {
            fillRect(g, x + i, y + i, w - 2 * i, h - 2 * i, filled, colors[i]);
        }
    }

    /**
     * Like fillGradient (filled), with rounded corners: each band leaves out its corner pixels.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h, int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            // Bands overlap as in fillGradient, so each band's missing corners show the band
            // outside it.
            fillPanel(g, x + i, y + i, w - 2 * i, h - 2 * i, colors[i], true);
        }
    }

    /**
     * Fills the box with one-pixel stripes running through the colours in order, top to bottom
     * when vertical, otherwise left to right.
     */
    public void fillStriped(Graphics g, int x, int y, int w, int h, boolean vertical, int[] colors) {
        int color = g.getColor();
        int length = vertical ? h : w;
        int span = length - 1;
        int steps = colors.length - 1;
        // Position i is mapped onto the colour list: pos / span picks the pair and pos % span how
        // far between them. With 3 colours over 5 pixels (span 4, steps 2) the stripes are
        // colors[0], halfway to colors[1], colors[1], halfway to colors[2], and colors[2].
        for (int i = 0; i < length; i++) {
            // The last stripe gets pos / span equal to steps and keeps this default, the last
            // colour.
            int rgb = colors[steps];
            if (span > 0 && steps > 0) {
                int pos = i * steps;
                int k = pos / span;
                if (k < steps) {
                    rgb = mix(colors[k], colors[k + 1], pos % span, span);
                }
            } else {
                // A single stripe or a single colour uses colors[0].
                rgb = colors[0];
            }
            g.setColor(rgb);
            if (vertical) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
        g.setColor(color);
    }

    // a + (b - a) * num / den, per channel
    private static int mix(int a, int b, int num, int den) {
        int rgb = 0;
        // Blue, green and red are blended separately (shifts 0, 8, 16); the top byte is dropped.
        // num stays below den, so each channel lies between the two inputs and never carries into
        // the next. Division truncates toward zero, so a falling channel rounds toward a: going
        // from 200 to 100, one third of the way gives 167.
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = (a >> shift) & 0xff;
            int cb = (b >> shift) & 0xff;
            rgb |= (ca + (cb - ca) * num / den) << shift;
        }
        return rgb;
    }

    /**
     * One-pixel outline of the w x h box.
     */
    public void drawRect(Graphics g, int x, int y, int w, int h, int rgb) {
        fillRect(g, x, y, w, h, false, rgb);
    }

    public void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        int color = g.getColor();
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(color);
    }

    /**
     * An outline `thickness` pixels wide, inside the w x h box.
     */
    public void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int rgb) {
        // Rings step one pixel inward, so thickness 3 covers the outer three pixels on each side.
        for (int i = 0; i < thickness; i++) {
            fillRect(g, x + i, y + i, w - 2 * i, h - 2 * i, false, rgb);
        }
    }

    // ---- Text -----------------------------------------------------------------
    // Text without colours uses the Graphics' current colour. With colours, colors[0] is the text
    // and colors[1], if present, a one-pixel outline around it. Bold text is drawn twice, one
    // pixel apart.

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, font, s, x, y, anchor, null, false, false, 0, 0, 0);
    }

    public void drawTextBold(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, font, s, x, y, anchor, null, true, false, 0, 0, 0);
    }

    /**
     * Vertical text runs top to bottom, one character per line; spacing is the extra gap in
     * pixels between characters.
     */
    public void drawTextStyled(Graphics g, String s, int x, int y, int anchor, boolean bold, boolean vertical, int spacing) {
        drawString(g, font, s, x, y, anchor, null, bold, vertical, spacing, 0, 0);
    }

    public void drawTextColored(Graphics g, String s, int x, int y, int anchor, int[] colors) {
        drawString(g, font, s, x, y, anchor, colors, false, false, 0, 0, 0);
    }

    public void drawTextBoldColored(Graphics g, String s, int x, int y, int anchor, int[] colors) {
        drawString(g, font, s, x, y, anchor, colors, true, false, 0, 0, 0);
    }

    public void drawTextColoredStyled(Graphics g, String s, int x, int y, int anchor, int[] colors, boolean bold) {
        drawString(g, font, s, x, y, anchor, colors, bold, false, 0, 0, 0);
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor, boolean bold) {
        drawString(g, font, String.valueOf(c), x, y, anchor, null, bold, false, 0, 0, 0);
    }

    /**
     * Text in font fontIndex, each character centred in a cellW x cellH cell; the cells run left
     * to right when horizontal, otherwise top to bottom.
     */
    public void drawTextCell(Graphics g, int fontIndex, int cellH, int cellW, String s, int x, int y, int anchor,
            int[] colors, boolean horizontal) {
        // The parameters arrive as cellH then cellW and are passed on as cellW then cellH.
        // fontIndex picks from fonts, so only 0 or 1 is valid.
        drawString(g, fonts[fontIndex], s, x, y, anchor, colors, false, !horizontal, 0, cellW, cellH);
    }

    private static void drawString(Graphics g, Font f, String s, int x, int y, int anchor, int[] colors,
            boolean bold, boolean vertical, int spacing, int cellW, int cellH) {
        // Null or empty text draws nothing.
        if (s == null || s.length() == 0) {
            return;
        }
        // Graphics rejects an anchor that names only one axis, so the missing one is filled in as
        // TOP or LEFT. An anchor of 0 is left alone; Graphics takes it as TOP | LEFT.
        if (anchor != 0) {
            if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER)) == 0) {
                anchor |= Graphics.TOP;
            }
            if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
                anchor |= Graphics.LEFT;
            }
        }
        int color = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(f);
        // The outline is the text drawn one pixel off in each of the four directions. It comes
        // before the main text, so the text covers its middle.
        if (colors != null && colors.length > 1) {
            g.setColor(colors[1]);
            layout(g, f, s, x - 1, y, anchor, bold, vertical, spacing, cellW, cellH);
            layout(g, f, s, x + 1, y, anchor, bold, vertical, spacing, cellW, cellH);
            layout(g, f, s, x, y - 1, anchor, bold, vertical, spacing, cellW, cellH);
            layout(g, f, s, x, y + 1, anchor, bold, vertical, spacing, cellW, cellH);
        }
        // A single colour draws plain coloured text; with null, the current colour is used.
        if (colors != null) {
            g.setColor(colors[0]);
        }
        layout(g, f, s, x, y, anchor, bold, vertical, spacing, cellW, cellH);
        g.setColor(color);
        g.setFont(oldFont);
    }

    private static void layout(Graphics g, Font f, String s, int x, int y, int anchor, boolean bold,
            boolean vertical, int spacing, int cellW, int cellH) {
        int n = s.length();
        // Only plain horizontal text can go to Graphics.drawString. Spacing, cells and vertical
        // text are placed one character at a time below.
        if (!vertical && spacing == 0 && cellW <= 0) {
            // a single line: Graphics places it, with VCENTER turned into TOP
            if ((anchor & Graphics.VCENTER) != 0) {
                // Graphics does not accept VCENTER for text. A font height of 16 moves y up by 8.
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
                y -= f.getHeight() / 2;
            }
            g.drawString(s, x, y, anchor);
            if (bold) {
                g.drawString(s, x + 1, y, anchor);
            }
            return;
        }
        int charH = f.getHeight();
        // Without cells, each character advances by the wide-character width across, or by font
        // height plus spacing down.
        int stepW = cellW > 0 ? cellW : f.charWidth('\u56fd');
        int stepH = cellW > 0 ? cellH : charH + spacing;
        int w;
        int h;
        if (vertical) {
            w = stepW;
            // The spacing after the last character is not counted: 3 characters of height 16 with
            // spacing 2 take 3 * 18 - 2 = 52 pixels. Cells have no gap.
            h = stepH * n - (cellW > 0 ? 0 : spacing);
        } else {
            // Gaps fall only between characters: a 30-pixel string of 3 characters with spacing 2
            // becomes 34.
            w = cellW > 0 ? cellW * n : f.stringWidth(s) + spacing * (n - 1);
            h = cellW > 0 ? cellH : charH;
        }
        // The anchor applies to the whole block computed above. BASELINE only moves the first row
        // up by the font's baseline position.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        int cx = x;
        int cy = y;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            int cw = f.charWidth(c);
            int dx = cx;
            int dy = cy;
            if (cellW > 0) {
                // Characters are centred in their cell. An odd leftover pixel goes to the right or
                // bottom: cell 16 and character 13 leave 1 pixel left and 2 right.
                dx += (cellW - cw) / 2;
                dy += (cellH - charH) / 2;
            } else if (vertical) {
                // In vertical text, each character is centred across the wide-character column.
                dx += (stepW - cw) / 2;
            }
            // Positions are already resolved, so each character is drawn from its top-left.
            g.drawChar(c, dx, dy, Graphics.TOP | Graphics.LEFT);
            if (bold) {
                g.drawChar(c, dx + 1, dy, Graphics.TOP | Graphics.LEFT);
            }
            if (vertical) {
                cy += stepH;
            } else {
                cx += cellW > 0 ? cellW : cw + spacing;
            }
        }
    }
}
