/*
 * Draws every screen of the game onto a fixed 240x320 canvas through the shared Collision painter.
 * It covers the menus, settings, inventory, equipment, skill, quest, shop, forge, atlas and
 * training panels, the battle scene with its party gauges, weather particles, loading and CG
 * screens, and the forum ranking screens. Most methods are static and keep no state: each works
 * out its layout from literal coordinates, loads its images by path through MathUtil.loadImage on
 * every call, and builds on shared helpers such as drawDialogPanel, drawSlotGrid, drawTextLines
 * and drawIconStrip. Static fields carry the state that persists between frames: shake and flash
 * counters read by drawScene, snow, bubble and particle arrays, the role sprites loaded by
 * initRoles, and the forum reply. The ranking and upload flows create the forum client lazily,
 * register a GameScreen instance as its listener, and poll rankResponse until notifyInfo fills it.
 */
package unnamed;

import QQForum.InfoListener;
import QQForum.QQForum_2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances exist only to receive forum callbacks through notifyInfo. Every drawing method is
 * static and works on the static fields below.
 */
public class GameScreen implements InfoListener {
    /**
     * Read once from GameData.canvas when the class initializes, so that canvas must already exist
     * before GameScreen is first used. Every drawing call in this class goes through this painter.
     */
    public static Collision painter = GameData.canvas;
    /**
     * Evaluates to 176, so offsetX is (240 - 176) / 2 = 32 and contentRight is 208. Panels inside
     * the content column are positioned relative to offsetX.
     */
    public static final int screenWidth = Math.min(176, 240);
    public static final int offsetX = (240 - screenWidth) / 2;
    public static final int contentRight = offsetX + screenWidth;
    /**
     * Holds the current text colour for drawColoredText. That method changes it on '#' codes and
     * resets it on '@', and because it is static, a colour set by '#' carries over into later
     * calls until an '@' appears.
     */
    public static int defaultColor = 604705;
    /**
     * Stays null until initRoles loads four portraits and goes back to null in releaseMenu.
     * drawRoleDetail renders roles[tab], so the array must be loaded before that panel is drawn.
     */
    public static Sprite[] roles;
    private static final int[] blueFrameColors = {10534021, 11980173};
    /**
     * Indexed by a cell state byte, cellPlain (0) or cellActive (1), to pick the fill for plain
     * and highlighted rows. buttonTextColors on the next line uses the same index for the label
     * colour.
     */
    public static final int[] buttonColors = {7780196, 6372891};
    public static final int[] buttonTextColors = {0, 16777215};
    public static final int[] slotColors = {4529415, 16759117, 1990798, 6146028};
    public static final int[] panelColors = {3692103, 12308617, 7714403, 14805959};
    private static final int[] highlightColors = {16776960, 16748288};
    private static final int[] cardColors = {3757896, 13689005, 15397850, 14805959};
    public static final int[] tabColors = {2892800, 16769491, 6372890};
    private static final String[] menuLabels;
    private static final int[] iconColors = {4529415, 16107356, 13256460};
    private static final int[] whiteColors = {16777215, 9712647};
    /**
     * Holds one {glyph width, glyph height} pair per glyph font and runs parallel to iconPaths, so
     * a font number from 0 to 9 indexes both arrays.
     */
    public static final byte[][] iconSizes;
    private static final String[] iconPaths;
    public static final int[] bannerColors;
    private static final int[][] gradientStops;
    /**
     * These cell state constants are assigned in the static block. cellPlain and cellActive (0 and
     * 1) are the values used to index buttonColors and buttonTextColors.
     */
    public static byte cellNormal;
    public static byte cellSelected;
    public static byte cellDisabled;
    public static byte cellHighlight;
    public static byte cellPlain;
    public static byte cellActive;
    public static final int[] goldColors;
    public static final int[] dialogColors;
    private static final int[] dialogTextColors;
    private static final int[] selectedColors;
    public static final int[] slotBackColors;
    public static final int[] emptySlotColors;
    public static final int[] listColors;
    private static final int[] cardBorderColors;
    public static final int[] tipColors;
    public static final int[] promptColors;
    private static final int[] gridColors;
    public static final int[] textColors;
    public static final int[] singleColor;
    public static final int[] labelStyle;
    private static final int[] heroColors;
    private static final int[] confirmColors;
    public static final int[] borderColors;
    public static final int[] statColors;
    private static final int[] boxColors;
    private static final int[] barColors;
    private int selectedIndex = -1;
    private static int[] tintColors;
    private static final int[] captionColors;
    private static final int[] titleColors;
    private static final int[] buttonFrameColors;
    private static final int[] okColors;
    /**
     * When set, drawScene paints the whole screen black in place of the scene.
     */
    public static boolean blackout;
    /**
     * drawScene decrements this once per frame and offsets the backdrop only while the decremented
     * value is still above zero. It is never clamped, so it keeps falling below zero once the
     * shake ends.
     */
    public static int shakeTicks;
    public static boolean shakeHorizontal;
    public static boolean shakeVertical;
    /**
     * Counts down once per drawScene frame. While it is positive, the scene background is skipped
     * and the screen alternates between flashColor and black.
     */
    public static int flashTicks;
    public static int flashColor;
    private static int rowGap;
    private static final int centerX;
    private static final int bottomY;
    private static int[] cachedData;
    private static int[][] levelTable;
    private static int[] cacheIndex;
    private static int defaultLimit;
    /**
     * Created by setSnowEnabled with 20 rows of {x, y, dx, dy}. Each row is a short slanted line
     * that falls and is recycled by resetSnowLine.
     */
    private static int[][] snowLines;
    /**
     * Created by setBubblesEnabled with 120 rows of {x, y, dx, dy, diameter}.
     */
    private static int[][] bubbles;
    /**
     * Stores the stage camera x from the previous drawEffects call. Snow and bubbles are shifted
     * by the difference on the next frame, so they move with the scene as the camera pans.
     */
    private static int lastCameraX;
    public static int pendingCode;
    public static boolean snowEnabled;
    public static boolean bubblesEnabled;
    public static boolean flagEffect;
    public static boolean effectEnabled;
    public static Sprite currentRole;
    public static int scrollX;
    public static int lastX;
    public static int lastY;
    public static int lastPage;
    public static Sprite selectedRole;
    /**
     * Rebuilt by initParticles with 20 rows of {x, y, dx, dy, frame}. These are the rising sparks
     * drawn by drawParticles.
     */
    private static int[][] particles;
    private static final String[] sectionNames;
    /**
     * Created on first use by ensureForum and then reused by every forum flow.
     */
    public static QQForum_2 forum;
    /**
     * notifyInfo writes this field and showRanking and showScoreUpload read it. Those methods set
     * it to null before a request, so a non-null value means a reply has arrived.
     */
    public static String rankResponse;
    public static String[] rankRows;
    public static String[] pointMenuLabels;

    /**
     * Draws GameData.stage and advances its actors by one tick.
     */
    public static void drawCurrentScreen(Graphics g) {
        drawWidget(g, GameData.stage);
    }

    public static void drawWidget(Graphics g, Stage stage) {
        drawStage(g, stage, true);
    }

    /**
     * When update is false, the stage is repainted exactly as it stands, with no actor movement,
     * so callers can redraw a frame without advancing game time.
     */
    public static void drawStage(Graphics g, Stage stage, boolean update) {
        // A stage missing map or tile data is skipped entirely, with no update or paint.
        if (stage == null || stage.tileMap == null || stage.textures == null) {
            return;
        }

        if (update) {
            stage.tickActors();
        }

        stage.render(g);
    }

    public static void initRoles() {
        if (roles == null) {
            // Four role portraits are loaded from numbered resources 1 to 4, once only, until
            // releaseMenu is called.
            roles = new Sprite[4];

            for (int i = 0; i < roles.length; ++i) {
                roles[i] = new Sprite(new StringBuffer().append("/a_role0").append(i + 1).toString(), 0, true);
                roles[i].reset(1, true, false, true, false, 0, 0);
            }
        }

    }

    /**
     * Releases each loaded portrait and clears the array, so the next initRoles call loads fresh
     * sprites. It is also safe to call when no roles were loaded.
     */
    public static void releaseMenu() {
        if (roles != null) {
            for (int i = 0; i < roles.length; ++i) {
                roles[i].release();
            }
        }

        roles = null;
        painter.setMode(0);
        MathUtil.freeImages(2);
    }

    /**
     * Draws a settings page with up to four rows starting at option index first. Each row shows a
     * label and its current option, and a scrolling description box below shows the text for the
     * selected row. values, labels, options and descriptions are parallel arrays indexed by
     * option, and values[i] indexes options[i]. Because rows is min(4, values.length), first plus
     * that row count must stay within the arrays.
     */
    public static void drawSettingsRows(Graphics g, int first, int selected, int[] values, String[] labels,
            String[][] options, String[][] descriptions, int tick) {
        drawPageHeader(g, (byte) 4, (byte) 10, (byte) 12);
        int panelW = 140;
        int panelH = 150;
        // With the 176-pixel content column this places the panel at x = 32 + (176 - 140) / 2 =
        // 50.
        int panelX = offsetX + (screenWidth - panelW) / 2;
        int panelY = 85;
        drawPanelBox(g, panelX, panelY, panelW, panelH);
        int rowX = panelX + 6;
        int rowTop = 93;
        int rowH = 20;
        int rowW = 116;
        int rowStep = 24;
        int maxRows = 4;
        int rows = Math.min(maxRows, values.length);
        int[] rowColors = {3491876, 11980173};
        int[] textColor = {16777215, 1989138};

        for (int r = 0; r < rows; ++r) {
            // Rows are 20 pixels high and 24 apart, starting at y 93, so the fourth row starts at
            // y 165.
            int rowY = rowTop + rowStep * r;
            int index = first + r;
            int[] colors = index == selected ? selectedColors : rowColors;
            painter.fillGradient(g, rowX, rowY, rowW, rowH, colors, true);
            painter.drawTextBoldColored(g, labels[index], rowX + 30, rowY + rowH / 2, Collision.CENTER, textColor);
            int value = values[index];
            String option = options[index][value];
            // The first character of the option picks how it is shown: a digit gives a bar meter,
            // "X" or "V" gives an on/off word, and any other option string is drawn as it is.
            if (Character.isDigit(option.charAt(0))) {
                // numeric options are drawn as a row of volume-like bars
                int count = options[index].length;
                int barStep = 4;

                // One bar is drawn for each option except the last one, and the bars with index
                // below the current value are filled. For options {"0","1","2","3"} with value 2,
                // three outlines are drawn and the first two are filled.
                for (int k = 0; k < count - 1; ++k) {
                    // Subtracting 48 turns the digit character into its number, so an option "3"
                    // gives a bar 3 + 6 = 9 pixels tall. Higher options therefore draw taller
                    // bars.
                    int barH = (options[index][k].charAt(0) - 48) + 6;
                    if (k < values[index]) {
                        painter.fillRect(g, rowX + rowW - 45 + k * barStep + 1, rowY + rowH - 2 - barH + 1, 2, barH - 2, true, 57063);
                    }

                    painter.drawRect(g, rowX + rowW - 45 + k * barStep, rowY + rowH - 2 - barH, barStep, barH, 2645042);
                }
            } else if (!option.equals("X") && !option.equals("V")) {
                painter.drawTextBoldColored(g, option, rowX + rowW - 30, rowY + rowH / 2, Collision.CENTER, textColor);
            } else {
                // "V" maps to the first word and "X" to the second. Both are drawn centered at the
                // same spot as a text option.
                String state = option.equals("V") ? "开" : "关";
                painter.drawTextBoldColored(g, state, rowX + rowW - 30, rowY + rowH / 2, Collision.CENTER, textColor);
            }
        }

        int boxW = 130;
        int boxH = 40;
        int boxX = panelX + 5;
        int boxY = 190;
        painter.fillGradient(g, boxX, boxY, boxW, boxH, buttonFrameColors, true);
        // Passing tick * 2 makes the description scroll at twice the normal drawTextLines speed.
        drawTextLines(g, tick * 2, descriptions[selected], boxX, boxY, boxW, boxH, okColors);
        // The scroll knob shows the selected index out of all values, not just the visible window.
        drawVerticalScroll(g, selected, values.length, panelX + panelW - 12, rowTop, 92);
    }

    /**
     * Draws a centered pop-up list with up to four rows starting at first and highlights the row
     * whose absolute index equals selected. The box width follows the widest item.
     */
    public static void drawSelectList(Graphics g, int first, int selected, String title, String[] items, Stage background) {
        int titleH = 0;
        int rows = Math.min(4, items.length - first);
        int padding = 9;
        int rowH = 24;
        // The box is 36 pixels wider than the widest item plus 24 more for padding, so an item 60
        // pixels wide gives a 120-pixel box centered at x 60.
        int textW = MathUtil.maxWidth(items) + 36;
        int boxW = textW + 18 + 6;
        int boxH = titleH + rowH * rows + 18;
        int boxX = (240 - boxW) / 2;
        // The box is placed two fifths of the way down the free space. Four rows give boxH = 96 +
        // 18 = 114, so boxY = (320 - 114) * 2 / 5 = 82.
        int boxY = (320 - boxH) * 2 / 5;
        int textX = boxX + padding;
        int textY = boxY + titleH + padding + 1;
        // A non-null background is only a switch here: drawCurrentScreen repaints GameData.stage
        // underneath the box.
        if (background != null) {
            drawCurrentScreen(g);
        }

        painter.drawFrame(g, boxX, boxY, boxW, boxH, goldColors);

        for (int r = 0; r < rows; ++r) {
            int centerTextX = textX + textW / 2;
            int rowY = textY + r * rowH;
            // The highlight image and the confirm colours mark the row whose absolute index, r +
            // first, matches selected.
            if (selected == r + first) {
                drawRowHighlight(g, boxX, rowY + 5, boxW);
                painter.drawTextColored(g, items[r + first], centerTextX, rowY + 12, Collision.CENTER, confirmColors);
            } else {
                painter.drawTextColored(g, items[r + first], centerTextX, rowY + 12, Collision.CENTER, textColors);
            }
        }

    }

    /**
     * Draws the title screen: the cover image, the frame of the title strip chosen by
     * frames[index], and two mirrored arrows beside it that bob with tick.
     */
    public static void drawMainMenu(Graphics g, byte[] frames, String[] labels, int index, int tick) {
        Image cover = MathUtil.loadImage("/fengmian.png");
        int coverX = (240 - cover.getWidth()) / 2;
        int coverY = 0;
        Image title = MathUtil.loadImage("/u_54.png");
        Image arrow = MathUtil.loadImage("/u_55.png");
        int titleW = title.getWidth();
        // The strip image stacks one frame per main menu item vertically, so each frame's height
        // is the image height divided by that item count.
        int titleH = title.getHeight() / GameMenu.mainMenuItems.length;
        int shift = 0;
        // Ticks 0 to 3 give shifts 1, 2, 1, 0, which move both arrows inward and back. Any other
        // tick leaves them at rest with a shift of 0.
        if (tick == 0) {
            shift = 1;
        } else if (tick == 1) {
            shift = 2;
        } else if (tick == 2) {
            shift = 1;
        } else if (tick == 3) {
            shift = 0;
        }

        painter.drawImage(cover, 0, coverX, coverY);
        painter.drawRegion(title, 0, titleH * frames[index], titleW, titleH, 0, 120, 300, Collision.CENTER);
        // The left arrow sits just left of the title frame and the right one is mirrored
        // horizontally on the other side. Both sit 5 pixels above the bottom of the screen.
        painter.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Collision.transform(false, false), 120 - arrow.getWidth() - titleW / 2 + shift, 320 - arrow.getHeight() - 5, 0);
        painter.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Collision.transform(true, false), 120 + titleW / 2 - shift, 320 - arrow.getHeight() - 5, 0);
    }

    /**
     * Draws a framed list where row r shows labels[order[r]], so order both chooses and sorts the
     * labels. The row whose first + r equals selected gets the active colours and a cursor in both
     * corners.
     */
    public static void drawChoiceBox(Graphics g, byte[] order, String[] labels, int first, int selected) {
        int boxX = offsetX + 34;
        int boxW = screenWidth - 68;
        int rowX = boxX + 10;
        int rowW = boxW - 20;
        int rowH = 13;
        int rowStep = 15;
        // The box height follows the row count. Three rows give 45 - 8 + 14 = 51, and boxY = 76 +
        // (168 - 51) / 2 + 2 = 136, which centers the box in the area from y 76 to 244.
        int boxH = rowStep * order.length - 8 + 14;
        int boxY = 76 + (168 - boxH) / 2 + 2;
        int rowY = boxY + 4;
        painter.drawFrame(g, boxX, boxY, boxW, boxH, blueFrameColors);
        Image cursor = MathUtil.loadImage("/u_9.png");
        int cursorH = cursor.getHeight();
        int cursorW = cursor.getWidth();

        for (int r = 0; r < order.length; ++r) {
            int index = first + r;
            byte state = index == selected ? cellActive : cellPlain;
            drawTextLabel(g, rowX, rowY + rowStep * r, rowW, rowH, labels[order[r]], state, true);
            if (index == selected) {
                // The same cursor image is drawn unflipped at the left corner and mirrored at the
                // right corner, both aligned to the row's bottom edge.
                painter.drawImage(cursor, Collision.transform(false, false), rowX - 1, rowY + rowStep * r + rowH - cursorH + 1);
                painter.drawImage(cursor, Collision.transform(true, false), rowX + rowW - cursorW + 1, rowY + rowStep * r + rowH - cursorH + 1);
            }
        }

    }

    /**
     * Builds arrow flags for drawSliderArrows. Bit 1 is always set; bit 2 or 8 means the value can
     * decrease and bit 4 or 16 means it can increase. For example, value 0 and max 5 on a
     * horizontal slider give flags 1 | 4 = 5, so only the increase arrow is shown.
     */
    public static void drawSlider(Graphics g, int x, int y, int w, int h, boolean horizontal, int value, int max, int tick) {
        byte flags = 1;
        if (value > 0) {
            flags |= horizontal ? 2 : 8;
        }

        if (value < max) {
            flags |= horizontal ? 4 : 16;
        }

        drawSliderArrows(g, x, y, w, h, flags, tick);
    }

    /**
     * Fills a one-colour label and centers its text. state indexes buttonColors and
     * buttonTextColors, so it must be 0 or 1. A null text leaves just the filled rectangle.
     */
    public static void drawTextLabel(Graphics g, int x, int y, int w, int h, String text, byte state, boolean plain) {
        int[] colors = {buttonColors[state]};
        painter.fillGradient(g, x, y, w, h, colors, true);
        if (text == null) {
            return;
        }
        g.setColor(buttonTextColors[state]);
        if (plain) {
            painter.drawText(g, text, x + w / 2, y + h / 2, Collision.CENTER);
        } else {
            // In this branch plain is false, so that value is what drawTextStyled receives as its
            // style flag.
            painter.drawTextStyled(g, text, x + w / 2, y + h / 2, Collision.CENTER, plain, false, 0);
        }

    }

    /**
     * Clears the screen to black and draws a 1-pixel progress line at y 293 under a rotating tip.
     * At 50 percent the white part runs from x 0 to 50 * 240 / 100 = 120, over a full-width grey
     * line.
     */
    private static void drawLoadingFrame(Graphics g, int percent) {
        painter.fillRect(g, 0, 0, 240, 320, true, 0);
        g.setColor(60, 60, 60);
        g.drawLine(0, 293, 240, 293);
        g.setColor(16777215);
        g.drawLine(0, 293, percent * 240 / 100, 293);
        g.setColor(16777215);
        // GameData.tipIndex must be a valid index into loadingTips.
        String tip = GameData.loadingTips[GameData.tipIndex];
        painter.drawTextBold(g, tip, 120, 280, Collision.CENTER);
        String progress = new StringBuffer().append("资源加载中").append(String.valueOf(percent)).append("%").toString();
        painter.drawTextBold(g, progress, 120, 20, Collision.CENTER);
    }

    public static void drawLoadingScreen(Graphics g, int percent) {
        drawLoadingFrame(g, percent);
    }

    public static void drawMessageBox(Graphics g, int x, int y, int w, int h) {
        painter.fillGradient(g, x, y, w, h, goldColors, true);
    }

    /**
     * Fills a striped panel and puts one corner image at the top-left and the same image flipped
     * both ways at the bottom-right. The title is centered at x = w / 2 and y = 305 - offset, so
     * its position depends on w and offset but not on x or y.
     */
    public static void drawNamePanel(Graphics g, String title, int x, int y, int w, int h, int offset) {
        int textY = 290 - offset;
        painter.fillStriped(g, x, y, w, h, true, panelColors);
        Image corner = MathUtil.loadImage("/ui_1.png");
        int cornerW = corner.getWidth();
        int cornerH = corner.getHeight();
        painter.drawRegion(corner, 0, 0, cornerW, cornerH, Collision.transform(false, false), x, y, 0);
        painter.drawRegion(corner, 0, 0, cornerW, cornerH, Collision.transform(true, true), x + w - cornerW, y + h - cornerH, 0);
        g.setColor(801828);
        painter.drawTextBold(g, title, w / 2, textY + 15, Collision.CENTER);
    }

    public static void drawTextPanel(Graphics g, int x, int y, int w, int h, boolean translucent) {
        drawImageFrame(g, "/ui_2.png", x, y, w, h, translucent);
    }

    /**
     * Draws a nine-slice frame from one image: its top-left quadrant gives the corner and edge
     * pieces, and flipped copies make the other three corners and the bottom and right edges. The
     * centre and edges are tiled to fill w by h, so w and h should be at least the image's size or
     * the tile widths go negative.
     */
    public static void drawImageFrame(Graphics g, String path, int x, int y, int w, int h, boolean translucent) {
        Image source = MathUtil.loadImage(path);
        Image frame;
        // In translucent mode the image is first passed through MathUtil.blendImage, and all nine
        // pieces are cut from that blended copy.
        if (translucent) {
            frame = MathUtil.blendImage(-1073741824, source);
        } else {
            frame = source;
        }

        int halfW = frame.getWidth() / 2;
        int halfH = frame.getHeight() / 2;
        // The centre is tiled from the source quadrant starting at (halfW, halfH). With a 16x16
        // image, halfW and halfH are 8 and a 100x60 frame gets an 84x44 centre.
        drawImageTiled(g, frame, x + halfW, y + halfH, w - halfW * 2, h - halfH * 2, Collision.transform(false, false), halfW, halfH, halfW, halfH);
        drawImageTiled(g, frame, x + halfW, y, w - halfW * 2, halfH, Collision.transform(false, false), halfW, 0, halfW, halfH);
        drawImageTiled(g, frame, x + halfW, y + h - halfH, w - halfW * 2, halfH, Collision.transform(false, true), halfW, 0, halfW, halfH);
        drawImageTiled(g, frame, x, y + halfH, halfW, h - halfH * 2, Collision.transform(false, false), 0, halfH, halfW, halfH);
        drawImageTiled(g, frame, x + w - halfW, y + halfH, halfW, h - halfH * 2, Collision.transform(true, false), 0, halfH, halfW, halfH);
        painter.drawRegion(frame, 0, 0, halfW, halfH, Collision.transform(false, false), x, y, 0);
        painter.drawRegion(frame, 0, 0, halfW, halfH, Collision.transform(true, false), x + w - halfW, y, 0);
        painter.drawRegion(frame, 0, 0, halfW, halfH, Collision.transform(false, true), x, y + h - halfH, 0);
        painter.drawRegion(frame, 0, 0, halfW, halfH, Collision.transform(true, true), x + w - halfW, y + h - halfH, 0);
    }

    public static void drawWrappedText(Graphics g, int tick, String text, int x, int y, int w, int h, int[] colors) {
        drawTextLines(g, tick, MathUtil.wrapText(text, w), x, y, w, h, colors);
    }

    public static void drawWrappedTextDefault(Graphics g, int tick, String text, int x, int y, int w, int h) {
        int[] colors = {16777215, 16777215};
        drawTextLines(g, tick, MathUtil.wrapText(text, w), x, y, w, h, colors);
    }

    /**
     * Draws lines centered in a clipped box and scrolls them upward in a loop driven by tick. A
     * null array draws nothing.
     */
    public static void drawTextLines(Graphics g, int tick, String[] lines, int x, int y, int w, int h, int[] colors) {
        if (lines == null) {
            return;
        }
        // The text area is inset 2 pixels at the top and bottom, so it shrinks 4 pixels in height.
        y += 2;
        h -= 4;
        int lineStep = Collision.lineHeight + 3;
        int speed = 1;
        // the text scrolls up through the box and starts again from below
        int scroll = tick % ((lines.length * lineStep + h) / speed) * speed - h;
        Collision.clipTo(g, x, y, w, h);

        for (int k = 0; k < lines.length; ++k) {
            // Only lines within half a line of the visible band are drawn. The clip trims any
            // partial line.
            if (k * lineStep - scroll > -lineStep / 2 && k * lineStep - scroll < h + lineStep / 2) {
                painter.drawTextColored(g, lines[k], x + w / 2, y - scroll + k * lineStep, Collision.CENTER, colors);
            }
        }

        // The clip is cleared so later drawing is not confined to this box.
        Collision.clearClip(g);
    }

    /**
     * Draws the menu frame in two steps, the top bar and then the OK/back buttons, because the
     * buttons are painted over the frame's lower edge.
     */
    public static void drawMenuTitle(Graphics g, byte title, boolean withButtons) {
        drawTopBar(g, title, withButtons);
        drawBottomBar(g, title, withButtons);
    }

    /**
     * Builds the content frame in layers: a base fill, a tiled texture, three nested rectangles
     * each inset 1 pixel with cardColors 1 to 3, and then the top corner pieces, the right one
     * mirrored. It finishes with a title slice.
     */
    private static void drawTopBar(Graphics g, byte title, boolean withButtons) {
        Image corner = MathUtil.loadImage("/u_3.png");
        int cornerH = corner.getHeight();
        int cornerW = corner.getWidth();
        int innerX = offsetX + 1 + 3;
        int innerY = 62 + cornerH / 2;
        int innerW = screenWidth - (innerX - offsetX) * 2;
        int innerH = 192 - (innerY - 58);
        int halfCorner = cornerH / 2;
        painter.fillRect(g, offsetX, 58 + halfCorner, screenWidth, 204 - halfCorner, true, cardColors[0]);
        drawImageFill(g, MathUtil.loadImage("/u_5.png"), offsetX + 1, 59 + halfCorner, screenWidth - 2, 202 - halfCorner);
        painter.fillRect(g, innerX, innerY, innerW, innerH, true, cardColors[1]);
        painter.fillRect(g, innerX + 1, innerY + 1, innerW - 2, innerH - 2, true, cardColors[2]);
        painter.fillRect(g, innerX + 1 + 1, innerY + 1 + 1, innerW - 4, innerH - 4, true, cardColors[3]);
        painter.drawRegion(corner, 0, 0, cornerW, cornerH, Collision.transform(false, false), offsetX, 58, 0);
        painter.drawRegion(corner, 0, 0, cornerW, cornerH, Collision.transform(true, false), offsetX + screenWidth - cornerW, 58, 0);
        // Titles 7 and up come from a three-slice strip and are centered, using slice title - 7.
        // Lower titles come from a seven-slice strip and are placed just right of the corner, so
        // the title must be between 0 and 9.
        if (title >= 7) {
            Image titles = MathUtil.loadImage("/u_52.png");
            int titleH = titles.getHeight() / 3;
            int titleW = titles.getWidth();
            painter.drawRegion(titles, 0, titleH * (title - 7), titleW, titleH, Collision.transform(false, false), offsetX + (screenWidth - titleW) / 2, 58, 0);
        } else if (title < 7) {
            Image titles = MathUtil.loadImage("/u_11.png");
            int titleH = titles.getHeight() / 7;
            int titleW = titles.getWidth();
            painter.drawRegion(titles, 0, titleH * title, titleW, titleH, Collision.transform(false, false), offsetX + cornerW, 58, 0);
        }

    }

    /**
     * Draws the OK and back buttons at the left and right bottom of the content column, ending at
     * y 262.
     */
    private static void drawBottomBar(Graphics g, byte title, boolean withButtons) {
        Image button = MathUtil.loadImage("/u_4.png");
        int buttonW = button.getWidth();
        int buttonH = button.getHeight();
        int leftX = offsetX;
        int leftY = 262 - buttonH;
        int rightX = offsetX + screenWidth - buttonW;
        int rightY = leftY;
        // The caller's colour is saved here and restored at the end, because the label text needs
        // its own colour.
        int oldColor = g.getColor();
        g.setColor(2839622);
        painter.drawRegion(button, 0, 0, buttonW, buttonH, 0, leftX, leftY, 0);
        painter.drawTextStyled(g, "确定", leftX + buttonW / 2, leftY + buttonH / 2, Collision.CENTER, true, false, 0);
        painter.drawRegion(button, 0, 0, buttonW, buttonH, 0, rightX, rightY, 0);
        painter.drawTextStyled(g, "返回", rightX + buttonW / 2, rightY + buttonH / 2, Collision.CENTER, true, false, 0);
        g.setColor(oldColor);
    }

    /**
     * Does the same as drawBottomBar, but anchors the buttons to the corners of the full 240x320
     * screen; the ranking page uses it.
     */
    private static void drawScreenBottomBar(Graphics g) {
        Image button = MathUtil.loadImage("/u_4.png");
        int buttonW = button.getWidth();
        int buttonH = button.getHeight();
        int leftX = 0;
        int leftY = 320 - buttonH;
        int rightX = 240 - buttonW;
        int rightY = leftY;
        int oldColor = g.getColor();
        g.setColor(2839622);
        painter.drawRegion(button, 0, 0, buttonW, buttonH, 0, leftX, leftY, 0);
        painter.drawTextStyled(g, "确定", leftX + buttonW / 2, leftY + buttonH / 2, Collision.CENTER, true, false, 0);
        painter.drawRegion(button, 0, 0, buttonW, buttonH, 0, rightX, rightY, 0);
        painter.drawTextStyled(g, "返回", rightX + buttonW / 2, rightY + buttonH / 2, Collision.CENTER, true, false, 0);
        g.setColor(oldColor);
    }

    /**
     * Draws the standard menu header with buttons. Only the title byte affects what is drawn.
     */
    public static void drawPageHeader(Graphics g, byte title, byte leftIcon, byte rightIcon) {
        drawMenuTitle(g, title, true);
    }

    /**
     * Places the two icons at the bottom corners of the given box, the left one at x and the right
     * one ending at x + w.
     */
    public static void drawCornerButtons(Graphics g, int x, int y, int w, int h, byte leftIcon, byte rightIcon) {
        drawCornerIcon(g, true, x, y + h, leftIcon);
        drawCornerIcon(g, false, x + w, y + h, rightIcon);
    }

    /**
     * An icon of -1 means no icon. Icons from 10 up are 15x15 rows of /u_02.png, using row icon -
     * 10, and are anchored at the bottom edge and at the given corner.
     */
    private static void drawCornerIcon(Graphics g, boolean leftSide, int x, int bottom, byte icon) {
        if (icon == -1) {
            return;
        }
        boolean wideIcon = icon < 10;
        int iconW = wideIcon ? 32 : 15;
        int iconH = wideIcon ? 16 : 15;
        int drawX = leftSide ? x : x - iconW;
        int drawY = bottom - iconH;
        if (!wideIcon) {
            Image icons = MathUtil.loadImage("/u_02.png");
            painter.drawRegion(icons, 0, iconH * (icon - 10), iconW, iconH, Collision.transform(false, false), drawX, drawY, 0);
        }

    }

    public static void drawGlyphNumber(Graphics g, byte font, int gap, int value, int x, int y, byte align) {
        drawIconStrip(g, font, gap, GameMenu.digitsOf(value), x, y, align);
    }

    public static void drawGlyphText(Graphics g, byte font, int gap, String text, int x, int y, byte align) {
        if (text != null && text.length() > 0) {
            drawIconStrip(g, font, gap, GameMenu.encodeText(text), x, y, align);
        }
    }

    /**
     * Draws a row of glyphs from a sprite sheet that has one glyph per column. font indexes both
     * iconSizes and iconPaths, so it must be between 0 and 9. An empty or null glyph array draws
     * nothing.
     */
    public static void drawIconStrip(Graphics g, byte font, int gap, byte[] glyphs, int x, int y, byte align) {
        if (glyphs == null || glyphs.length == 0) {
            return;
        }
        byte glyphW = iconSizes[font][0];
        byte glyphH = iconSizes[font][1];
        // align 1 puts the right edge at x, align 2 centers the row on x, and any other value
        // starts it at x. With 5-pixel glyphs, gap -1 and 4 glyphs, the row is (5 - 1) * 4 + 1 =
        // 17 pixels wide, so centering moves x back by 8.
        switch (align) {
            case 1:
                x -= (glyphW + gap) * glyphs.length - gap;
                break;
            case 2:
                x -= ((glyphW + gap) * glyphs.length - gap) / 2;
                break;
            default:
                break;
        }

        Image sheet = MathUtil.loadImage(iconPaths[font]);

        for (int k = 0; k < glyphs.length; ++k) {
            // Each glyph value is a column in the sheet. Glyph k is drawn at x + k * (glyphW +
            // gap), so a negative gap overlaps neighbours by one pixel.
            painter.drawRegion(sheet, glyphs[k] * glyphW, 0, glyphW, glyphH, 0, x + k * glyphW + gap * k, y, 0);
        }

    }

    /**
     * Fills the box with the selected colours and centers the text in glyph font 4. That font is 7
     * pixels high, so a 13-pixel box places it at y + (13 - 6) / 2 = y + 3.
     */
    public static void drawCenteredLabel(Graphics g, int x, int y, int w, int h, String text) {
        painter.fillGradient(g, x, y, w, h, selectedColors, true);
        drawIconStrip(g, (byte) 4, -1, GameMenu.encodeText(text), x + w / 2, y + (h - 7 + 1) / 2, (byte) 2);
    }

    /**
     * Draws the slider arrows for the flag bits set by drawSlider. A flags value of 1, meaning
     * neither direction is possible, draws nothing.
     */
    private static void drawSliderArrows(Graphics g, int x, int y, int w, int h, byte flags, int tick) {
        if (flags == 1) {
            return;
        }
        // A height of zero marks a flat slider. Its arrows go at the two ends of the same row and
        // do not wobble.
        boolean flat = h == 0;
        if (tick > 0 && !flat) {
            int period = 6;
            // The wobble maps tick % 6 onto 0, 1, 2, 2, 1, 0, which moves the arrows in and out by
            // up to two pixels. A tick of 0 or less disables it.
            int wobble = tick % period;
            if (wobble >= 3) {
                wobble = 5 - wobble;
            }

            x += wobble;
            w -= wobble * 2;
            y += wobble;
        }

        Image arrow = MathUtil.loadImage("/u_40.png");
        int arrowW = arrow.getWidth();
        int arrowH = arrow.getHeight();
        // Only bits 2 and 4 are checked here. Bit 4 uses the vertically flipped transform of the
        // same arrow image.
        if ((flags & 2) != 0) {
            if (flat) {
                painter.drawRegion(arrow, 0, 0, arrowW, arrowH, Collision.transform(false, false), x, y, 0);
            } else {
                painter.drawRegion(arrow, 0, 0, arrowW, arrowH, Collision.transform(false, false), x, y, 0);
            }
        }

        if ((flags & 4) != 0) {
            if (flat) {
                painter.drawRegion(arrow, 0, 0, arrowW, arrowH, Collision.transform(false, true), x + w - arrowW, y, 0);
            } else {
                painter.drawRegion(arrow, 0, 0, arrowW, arrowH, Collision.transform(false, true), x, y, 0);
            }
        }

    }

    /**
     * Tiles the whole image across the rectangle and crops the last column and row to fit.
     */
    public static void drawImageFill(Graphics g, Image img, int x, int y, int w, int h) {
        drawImageTiled(g, img, x, y, w, h, Collision.transform(false, false), 0, 0, img.getWidth(), img.getHeight());
    }

    /**
     * Covers a w by h area with copies of the source region. The tile counts round up and the last
     * column and row are cropped. srcW and srcH must be positive because they are divisors, and a
     * zero w or h draws nothing.
     */
    public static void drawImageTiled(Graphics g, Image img, int x, int y, int w, int h,
            int transform, int srcX, int srcY, int srcW, int srcH) {
        // A width of 50 with 16-pixel tiles gives nX = 4. The last column is 50 - 48 = 2 pixels
        // wide.
        int nX = (w % srcW == 0) ? (w / srcW) : (w / srcW + 1);
        int nY = (h % srcH == 0) ? (h / srcH) : (h / srcH + 1);
        int curW = srcW;
        int curH = srcH;
        for (int i = 0; i < nY; i++) {
            // This is true only on the last row. It shrinks curH by the overshoot: with h 20 and
            // srcH 16, nY is 2 and row 1 gets 16 - (32 - 20) = 4. When h is at most srcH, row 0
            // gets exactly h.
            if (((i + 1) * srcH) >= h) {
                curH = srcH - ((nY * srcH) - h);
            }
            for (int j = 0; j < nX; j++) {
                if (j == nX - 1) {
                    curW = w - ((nX - 1) * srcW);
                }
                painter.drawRegion(img, srcX, srcY, curW, curH, transform,
                        x + j * srcW, y + i * srcH, 0);
            }
            // The tile size is reset after each row, because the cropped width only applies to the
            // last column.
            curW = srcW;
            curH = srcH;
        }
    }

    /**
     * Uses the same tiling and cropping rules as drawImageTiled. drawSkillSelect uses it for its
     * flipped bottom border.
     */
    private static void drawImageTiledClip(Graphics g, Image img, int x, int y, int w, int h,
            int transform, int srcX, int srcY, int srcW, int srcH) {
        int nX = (w % srcW == 0) ? (w / srcW) : (w / srcW + 1);
        int nY = (h % srcH == 0) ? (h / srcH) : (h / srcH + 1);

        int curW = srcW;
        int curH = srcH;
        for (int i = 0; i < nY; i++) {
            if (((i + 1) * srcH) >= h) {
                curH = srcH - ((nY * srcH) - h);
            }
            for (int j = 0; j < nX; j++) {
                if (j == nX - 1) {
                    curW = w - ((nX - 1) * srcW);
                }
                painter.drawRegion(img, srcX, srcY, curW, curH, transform,
                        x + j * srcW, y + i * srcH, 0);
            }
            curW = srcW;
            curH = srcH;
        }
    }

    public static void drawPanelBox(Graphics g, int x, int y, int w, int h) {
        painter.fillGradient(g, x, y, w, h, dialogColors, true);
    }

    /**
     * Draws a background rectangle that is a 32x32 texture tiled across it, when image backgrounds
     * are on and setting 3 is above zero, and a plain fill inset by one pixel otherwise.
     */
    public static void drawInfoPanel(Graphics g, int color, int x, int y, int w, int h, boolean bordered) {
        if (Collision.imageBackgrounds && GameMenu.getSettingValue(3) > 0) {
            Image texture = MathUtil.createTexture(color, 32, 32);
            if (bordered) {
                drawImageFill(g, texture, x + 1, y + 1, w - 2, h - 2);
            } else {
                drawImageFill(g, texture, x, y, w, h);
            }
        } else {
            painter.fillRect(g, x + 1, y + 1, w - 2, h - 2, true, 1975076);
        }

        // The bordered style adds a 2-pixel outer border and a 1-pixel inner rectangle, using
        // goldColors 0 and 2.
        if (bordered) {
            painter.drawBorder(g, x, y, w, h, 2, goldColors[0]);
            painter.drawRect(g, x + 1, y + 1, w - 2, h - 2, goldColors[2]);
        }
    }

    /**
     * When centered, the text is placed so its full width, measured by MathUtil.textWidth, sits in
     * the middle of w.
     */
    public static void drawCenteredText(Graphics g, int x, int y, int w, String text, boolean centered) {
        if (centered) {
            drawText(g, x + (w - MathUtil.textWidth(text)) / 2, y, w, text, false);
        } else {
            drawText(g, x, y, w, text, false);
        }
    }

    public static void drawText(Graphics g, int x, int y, int w, String text, boolean vertical) {
        drawColoredText(g, x, y, w, text, false, null);
    }

    /**
     * Draws text one character at a time with markup, wrapping at maxWidth. In vertical mode it
     * swaps the axes so that columns grow down and lines grow right. colors, when given, switches
     * to drawTextColored for each character.
     */
    private static void drawColoredText(Graphics g, int x, int y, int maxWidth, String text, boolean vertical, int[] colors) {
        g.setColor(defaultColor);
        // When no clip is active, culling falls back to the whole 240x320 screen.
        int clipX = Collision.clipWidth > 0 ? Collision.clipX : 0;
        int clipY = Collision.clipHeight > 0 ? Collision.clipY : 0;
        int clipW = Collision.clipWidth > 0 ? Collision.clipWidth : 240;
        int clipH = Collision.clipHeight > 0 ? Collision.clipHeight : 320;
        int column = 0;
        int line = 0;

        // '|' breaks the line, "#RRGGBB" switches the color, '@' restores the default color
        for (int k = 0; k < text.length(); ++k) {
            char ch = text.charAt(k);
            if (ch == '|') {
                column = 0;
                line += Collision.lineHeight;
            } else if (ch == '#') {
                // The six characters after '#' are read as hex, and k skips past them. A '#' with
                // fewer than six characters after it makes substring throw.
                defaultColor = Integer.parseInt(text.substring(k + 1, k + 7), 16);
                g.setColor(defaultColor);
                k += 6;
            } else if (ch == '@') {
                defaultColor = 604705;
                g.setColor(defaultColor);
            } else {
                // Wrapping only happens when the line already has text. --k makes the loop retry
                // the same character on the new line, and the column > 0 guard stops a character
                // wider than maxWidth from looping forever.
                if (column > 0) {
                    if (column + Collision.font.charWidth(ch) > maxWidth) {
                        column = 0;
                        line += Collision.lineHeight;
                        --k;
                        continue;
                    }
                }

                int drawX;
                int drawY;
                if (vertical) {
                    drawX = x + line;
                    drawY = y + column;
                } else {
                    drawX = x + column;
                    drawY = y + line;
                }

                int top = drawY - Collision.fontHeight / 2;
                int right = drawX + Collision.fontWidth;
                // Characters outside the clip area are skipped but still advance the column, so
                // the layout does not depend on what is visible.
                if (Collision.overlaps(clipX, clipY, clipX + clipW, clipY + clipH, drawX, top, right, drawY + Collision.fontHeight * 2)) {
                    if (colors != null) {
                        painter.drawTextColored(g, new StringBuffer().append("").append(ch).toString(), drawX, drawY, Collision.LEFT_VCENTER, colors);
                    } else {
                        painter.drawChar(g, ch, drawX, drawY, Collision.LEFT_VCENTER, false);
                    }
                }

                column += Collision.font.charWidth(ch);
            }
        }

    }

    /**
     * Draws a scroll bar from /u_10.png: the left 6 pixels give the end caps, one of them flipped,
     * and the next 6-pixel column gives the knob. A striped track 4 pixels wide runs between the
     * caps.
     */
    private static void drawVerticalScroll(Graphics g, int index, int count, int x, int y, int h) {
        Image bar = MathUtil.loadImage("/u_10.png");
        int trackW = 4;
        int capW = 6;
        int capH = bar.getHeight();
        int[] trackColors = {5218876, 7780196};
        painter.fillStriped(g, x + 1, y + 2, trackW, h - 4, true, trackColors);
        painter.drawRegion(bar, 0, 0, capW, capH, Collision.transform(false, false), x, y, 0);
        painter.drawRegion(bar, 0, 0, capW, capH, Collision.transform(false, true), x, y + h - capH, 0);
        // With one item or none there is no range to show. Returning here also avoids dividing by
        // count - 1 below.
        if (count <= 1) {
            return;
        }
        int position = MathUtil.clamp(index, 0, count - 1);
        int knobH = bar.getHeight();
        // The knob moves linearly from y + 2 at index 0 to y + h - 2 - knobH at the last index.
        // Indices outside the range are clamped first.
        int knobY = y + 2 + position * (h - 4 - knobH) / (count - 1);
        painter.drawRegion(bar, capW, 0, capW, knobH, Collision.transform(false, false), x, knobY, 0);
    }

    /**
     * Draws a rows by columns window of item slots that starts at scroll row firstRow. It adds
     * counts, an optional scroll bar, a cursor on the selected slot, and optionally that item's
     * summary. items may be null, which gives empty slots, but showInfo with a selection reads
     * items.length.
     */
    private static void drawSlotGrid(Graphics g, int x, int y, Item[] items, boolean showCount, int firstRow,
            int selected, boolean showScroll, int scrollGap, int rows, int columns, int cellW, int cellH, int tick,
            byte slotStyle, boolean showInfo, boolean showCursor, boolean skipLast) {
        int slotSize = 20;
        int itemCount = -1;
        int capacity = rows * columns;
        Image cursor = MathUtil.loadImage("/u_12.png");
        if (items != null) {
            itemCount = items.length;
            Math.max(itemCount, capacity);
        }

        // A cell size of -1 selects the default 23-pixel spacing for that axis.
        if (cellW == -1) {
            cellW = 23;
        }

        if (cellH == -1) {
            cellH = 23;
        }

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                // Slots are numbered row by row from the first visible row. With 2 columns and
                // firstRow 1, row 0 column 1 shows item 0 * 2 + 1 + 2 = 3.
                int index = row * columns + col + firstRow * columns;
                Item item;
                // An index past the end of the array or a null entry gives an empty slot.
                if (index >= 0 && index < itemCount && items != null && items[index] != null) {
                    item = items[index];
                } else {
                    item = null;
                }

                // With skipLast set, the bottom-right slot's background and icon are not drawn.
                if (!skipLast || row != rows - 1 || col != columns - 1) {
                    drawSmallItemSlot(g, x + col * cellW, y + row * cellH, item, -1, slotStyle);
                }

                if (item != null && showCount) {
                    // Counts above 9 are moved one pixel left and single digits one pixel right,
                    // which keeps the centered number inside the slot's corner.
                    int shift = item.count > 9 ? -1 : 1;
                    drawIconStrip(g, (byte) 4, -1, GameMenu.digitsOf(item.count), x + col * cellW + slotSize - 6 + shift, y + row * cellH + slotSize - 7 - 2, (byte) 2);
                }
            }
        }

        if (showScroll) {
            // The scroll position is the selected row relative to the window, and the visible row
            // count is passed as the total, so the knob tracks where the cursor is within the
            // window.
            drawVerticalScroll(g, selected / columns - firstRow, rows, x + columns * cellW + scrollGap, y + 1, rows * cellH - 2 - 2);
        }

        // A negative selected hides the cursor and summary. The cursor is placed from the selected
        // index relative to firstRow, one pixel up and left of the slot.
        if (selected >= 0 && showCursor) {
            if (showInfo && selected >= 0 && selected < items.length) {
                drawItemSummary(g, items[selected], x + cellW, y + (selected / columns - firstRow) * cellH + slotSize + 1, 0, tick);
            }

            int cursorX = x + (selected % columns * cellW - 1);
            int cursorY = y + ((selected / columns - firstRow) * cellH - 1);
            painter.drawImage(cursor, 0, cursorX, cursorY);
        }
    }

    /**
     * Draws the fixed message box at the bottom of the content column (x offsetX + 9, y 194,
     * 158x48) and scrolls text inside it. padX and padY shrink the text area on each side, and
     * textX is the text's left offset inside the box.
     */
    private static void drawDialogFrame(Graphics g, String text, int padX, int padY, int textX, boolean visible, int tick) {
        int boxX = offsetX + 9;
        int boxY = 194;
        int boxW = 158;
        int boxH = 48;
        drawDialogPanel(g, boxX, boxY, boxW, boxH);
        int textW = boxW - 2 * padX;
        int textH = boxH - 2 * padY;
        int left = boxX + textX;
        int top = 198;
        int[] colors = {2503180, 2503180};
        int lineCount = MathUtil.splitLines(text, '|', textW, true).length;
        drawWrappedText(g, tick, text, left, top, textW, textH, colors);
    }

    /**
     * Draws a 20-pixel slot: style 0 has the slot background, style 2 has the empty-slot
     * background, and other styles have no background. An item's icon is inset by 3 pixels.
     */
    private static void drawSmallItemSlot(Graphics g, int x, int y, Item item, int unused, int style) {
        int size = 20;
        if (style == 0) {
            painter.fillGradient(g, x + 1, y + 1, size - 2, size - 2, slotBackColors, true);
        } else if (style == 2) {
            painter.fillGradient(g, x + 1, y + 1, size - 2, size - 2, emptySlotColors, true);
        }

        if (item != null) {
            drawSmallIcon(item.value, x + 3, y + 3);
        }

    }

    /**
     * Icons are 16x16 columns of /tubiao.png, with column number icon. They are drawn one pixel up
     * and left of the given point.
     */
    public static void drawSmallIcon(int icon, int x, int y) {
        Image icons = MathUtil.loadImage("/tubiao.png");
        int iconW = 16;
        int iconH = 16;
        painter.drawRegion(icons, icon * iconW, 0, iconW, iconH, 0, x - 1, y - 1, 0);
    }

    /**
     * Lists one row per name. A row flagged textOnly shows only its detail text. Other rows show
     * the optional image, the name in glyph font 6 when selected or font 5 otherwise, and the
     * detail. textOnly, details and images (when not null) must have at least names.length
     * entries.
     */
    public static void drawSlotList(Graphics g, String title, int selected, boolean[] textOnly, Image[] images,
            String[] names, String[] details, int tick) {
        int panelW = 160;
        int titleH = 24;
        int panelX = offsetX + (screenWidth - panelW) / 2;
        int titleY = 82;
        int listH = 128;
        int listY = 110;
        int imageX = panelX + 16;
        int rowTop = 118;
        int imageW = GameData.iconWidth + 2;
        int rowH = GameData.iconHeight + 2;
        // Rows are spaced by the icon height plus 10, so their count and size depend on the
        // GameData icon dimensions.
        int rowStep = rowH + 8;
        int rowX = imageX;
        int rowW = 128;
        Image cursor = MathUtil.loadImage("/u_9.png");
        drawPageHeader(g, (byte) 4, (byte) 10, (byte) 12);
        drawDialogPanel(g, panelX, titleY, panelW, titleH);
        painter.drawTextColoredStyled(g, title, panelX + 80, 94, Collision.CENTER, listColors, true);
        drawDialogPanel(g, panelX, listY, panelW, listH);

        for (int r = 0; r < names.length; ++r) {
            int rowY = rowTop + rowStep * r;
            int[] colors = new int[1];
            if (r == selected) {
                colors[0] = buttonColors[1];
            } else {
                colors[0] = buttonColors[0];
            }

            painter.fillGradient(g, rowX, rowY, rowW, rowH, colors, true);
            if (textOnly[r]) {
                if (r == selected) {
                    g.setColor(16777215);
                } else {
                    g.setColor(2503180);
                }

                painter.drawTextStyled(g, details[r], rowX + 64, rowY + rowH / 2 - 6, Collision.TOP_CENTER, false, false, 0);
            } else {
                if (images != null && images[r] != null) {
                    g.drawImage(images[r], imageX + 1, rowY + 1, 0);
                    painter.drawRect(g, imageX, rowY, imageW, rowH, buttonFrameColors[0]);
                }

                if (r == selected) {
                    g.setColor(16777215);
                    drawGlyphText(g, (byte) 6, 0, names[r], rowX + 64, rowY + 22, (byte) 2);
                } else {
                    g.setColor(2503180);
                    drawGlyphText(g, (byte) 5, 0, names[r], rowX + 64, rowY + 22, (byte) 2);
                }

                painter.drawTextStyled(g, details[r], rowX + 64, rowY + rowH / 2 - Collision.fontHeight + 10 - 6, Collision.TOP_CENTER, false, false, 0);
            }

            if (r == selected) {
                painter.drawImage(cursor, Collision.transform(false, false), rowX - 1, rowY + rowH - cursor.getHeight() + 1);
                painter.drawImage(cursor, Collision.transform(true, false), rowX + rowW - cursor.getWidth() + 1, rowY + rowH - cursor.getHeight() + 1);
            }
        }

    }

    /**
     * Draws the side frame from a corner image and its vertical flip down the left edge. Unless
     * noTabs is set, it mirrors them at the right edge and marks the active tab. The tab strip and
     * labels each hold six slices, so tab must be between 0 and 5, and a negative tab shows no
     * active tab.
     */
    public static void drawSideMenu(Graphics g, int w, int h, int tab, boolean noTabs) {
        Image corner = MathUtil.loadImage("/u_28.png");
        int cornerW = corner.getWidth();
        int cornerH = corner.getHeight();
        int left = offsetX;
        painter.drawImage(corner, Collision.transform(false, false), left, 0);
        painter.drawImage(corner, Collision.transform(false, true), left, cornerH);
        if (!noTabs) {
            painter.drawImage(corner, Collision.transform(true, false), left + screenWidth - cornerW, 0);
            painter.drawImage(corner, Collision.transform(true, true), left + screenWidth - cornerW, cornerH);
        }

        int innerW = w - cornerW * 2;
        int innerH = h - 8;
        int innerX = left + cornerW;
        int innerY = 4;
        painter.fillRect(g, innerX, innerY, innerW, innerH, true, 3757896);
        painter.fillRect(g, innerX + 1, 5, innerW - 2, innerH - 2, true, 12176771);
        painter.fillStriped(g, innerX + 4, 7, innerW - 8, innerH - 6, true, cardBorderColors);
        Image tabs = MathUtil.loadImage("/u_30.png");
        int tabX = innerX + 4;
        int tabW = tabs.getWidth() / 6;
        int tabH = tabs.getHeight();
        painter.drawRegion(tabs, 0, 0, w - 20, tabH, Collision.transform(false, false), innerX + 2, 9, 0);
        if (!noTabs && tab >= 0) {
            Image tabFrame = MathUtil.loadImage("/u_29.png");
            Image tabLabels = MathUtil.loadImage("/u_2.png");
            int labelW = tabLabels.getWidth();
            int labelH = tabLabels.getHeight() / 6;
            // Tabs are spaced twice the width of the tab frame apart. The frame is drawn and then
            // mirrored right next to it to make a full tab outline.
            int tabStep = tabFrame.getWidth() * 2;
            painter.drawImage(tabFrame, Collision.transform(false, false), tabX + tabStep * tab - 2 - 1 + 2, 2);
            painter.drawImage(tabFrame, Collision.transform(true, false), tabX + tabStep * tab + tabFrame.getWidth() - 2 - 1 + 2, 2);
            painter.drawRegion(tabs, tabW * tab, 0, tabW, tabH, Collision.transform(false, false), tabX + tabStep * tab - 2 - 1 + 2, 5, 0);
            painter.drawRegion(tabLabels, 0, labelH * tab, labelW, labelH, Collision.transform(false, false), tabX + tabStep * tab - 2 - 1 + 2, h - 4 - 8, 0);
        }

    }

    /**
     * Centers the highlight image horizontally within w at the given y.
     */
    private static void drawRowHighlight(Graphics g, int x, int y, int w) {
        Image highlight = MathUtil.loadImage("/u_27.png");
        int inset = (w - highlight.getWidth()) / 2;
        painter.drawImage(highlight, 0, x + inset, y);
    }

    /**
     * Draws the skill tab for one party member: banner tabs named after the party, up to four
     * skill rows from first, a scroll bar, and the message box with the selected skill's
     * description and cost.
     */
    public static void drawSkillPanel(Graphics g, int tab, Hero hero, Hero[] party, Item[] skills, int first, int selected,
            boolean active, int tick) {
        int listX = offsetX + 50;
        int listY = 82;
        int listW = 117;
        int listH = 108;
        String[] names = new String[party.length];

        for (int k = 0; k < party.length; ++k) {
            names[k] = party[k].name;
        }

        drawMenuBanner(g, names, tab, listX, listY, listW, listH);
        Image cursor = MathUtil.loadImage("/u_12.png");
        int visibleRows = 4;
        int slotX = listX + 5;
        int rowTop = 89;
        int slotSize = 20;
        int rowStep = 22;
        int labelW = 73;
        int labelH = 19;

        for (int r = 0; r < visibleRows; ++r) {
            int index = first + r;
            // Rows past the end of skills are left blank, so a short list does not index out of
            // range.
            if (index < skills.length) {
                drawSmallItemSlot(g, slotX, rowTop + r * rowStep, skills[index], 0, 0);
                if (selected == index && active) {
                    painter.drawImage(cursor, 0, slotX - 1, rowTop + r * rowStep - 1);
                }

                painter.fillGradient(g, slotX + slotSize + 3, rowTop + r * rowStep + 1, labelW, labelH, barColors, true);
                g.setColor(2503180);
                painter.drawTextStyled(g, skills[index].name, slotX + slotSize + 3 + 36, rowTop + r * rowStep + 1 + 9, Collision.CENTER, true, false, 0);
            }
        }

        drawVerticalScroll(g, selected, skills.length, listX + 106, 92, 82);
        // When active, selected must be a valid skill index, because it is used to read the
        // skill's cost. The cost text uses the flat spirit cost for cost type 0 and the flat rage
        // cost otherwise, shown as a positive number.
        if (skills != null && skills.length >= 0 && selected < skills.length && active) {
            String cost;
            if (skills[selected].costType == 0) {
                cost = "，需耗费精气" + Math.abs(skills[selected].mpCostFlat);
            } else {
                cost = "，需耗费怒气" + Math.abs(skills[selected].rageCostFlat);
            }

            drawDialogFrame(g, skills[selected].description + cost, 11, 3, 11, active, tick);
        } else {
            drawDialogFrame(g, "", 11, 3, 11, active, tick);
        }

    }

    /**
     * Draws the equipment screen as two parts: the character panel, then the level and money box
     * below it.
     */
    public static void drawEquipPanel(Graphics g, int tab, Hero[] party, Hero hero, int first, int selected,
            Item[] equipment, int slot, int[] firstRows, int tick, boolean browsing) {
        drawRoleDetail(g, tab, party, hero, first, selected, equipment, slot, firstRows, tick, browsing);
        drawRoleBattleInfo(g, hero, first, selected, tick);
    }

    /**
     * Draws one party member's sheet: their tab, the portrait, a 3x2 equipment grid, an experience
     * readout and six stat rows. Inactive tabs are drawn first and the active tab is drawn last,
     * two pixels higher, so it overlaps the panel edge.
     */
    private static void drawRoleDetail(Graphics g, int tab, Hero[] party, Hero hero, int first, int selected,
            Item[] equipment, int slot, int[] firstRows, int tick, boolean browsing) {
        int tabX = offsetX + 9;
        int tabY = 79;
        int panelX = offsetX + 9;
        int panelY = 95;
        int panelW = 158;
        int panelH = 98;
        Image activeTab = MathUtil.loadImage("/u_13.png");
        Image inactiveTab = MathUtil.loadImage("/u_6.png");
        int tabStep = activeTab.getWidth() + 2;

        for (int k = 0; k < party.length; ++k) {
            if (k != tab) {
                painter.drawImage(inactiveTab, Collision.transform(false, false), tabX + tabStep * k, tabY);
                g.setColor(0);
                painter.drawTextStyled(g, party[k].name, tabX + tabStep * k + activeTab.getWidth() / 2, tabY + activeTab.getHeight() / 2 - 1, Collision.CENTER, true, false, 0);
            }
        }

        int activeTabY = 77;
        painter.fillStriped(g, panelX, panelY, panelW, panelH, true, boxColors);
        painter.drawImage(activeTab, Collision.transform(false, false), tabX + tabStep * tab, activeTabY);
        painter.drawTextColoredStyled(g, party[tab].name, tabX + tabStep * tab + activeTab.getWidth() / 2, activeTabY + activeTab.getHeight() / 2, Collision.CENTER, textColors, true);
        int portraitX = panelX + 16;
        int portraitY = 113;
        int portraitW = 45;
        int portraitH = 50;
        int gridX = panelX + 4;
        int gridY = 104;
        int cellW = 50;
        int cellH = 24;
        painter.fillRect(g, portraitX, portraitY, portraitW, portraitH, true, 0);
        // roles[tab] must already have been loaded by initRoles, otherwise this throws.
        roles[tab].render(g);
        // The equipment cursor is hidden while browsing. Only firstRows[0] is used as the grid's
        // scroll row.
        drawSlotGrid(g, gridX, gridY, equipment, false, firstRows[0], slot, false, 0, 3, 2, cellW, cellH, tick, (byte) 0, false, !browsing, false);
        // Shows the hero's experience value over the GameData.expTable entry for their level, as
        // glyph text centered under the portrait.
        drawIconStrip(g, (byte) 5, -1, GameMenu.encodeText(new StringBuffer().append(party[tab].expReward).append("/").append(GameData.expTable[party[tab].level]).toString()), panelX + 41, 175, (byte) 2);
        String[] statNames = {"体力", "真气", "攻击", "防御", "会心", "躲闪"};
        String[] statValues = {"" + hero.hp + "/" + hero.maxHp,
                "" + hero.mp + "/" + hero.maxMp,
                "" + hero.minAtk + "/" + hero.maxAtk,
                "" + hero.def,
                "" + GameMenu.formatPercent(hero.crit) + "%",
                "" + GameMenu.formatPercent(hero.dodge) + "%"};
        int statCount = statNames.length;
        int statX = panelX + 84;
        int statY = 100;
        int statW = 69;
        int statH = 13;
        int statStep = 15;
        Image valueFrame = MathUtil.loadImage("/u_14.png");
        int valueW = valueFrame.getWidth();
        int valueX = 29;

        for (int k = 0; k < statCount; ++k) {
            painter.fillGradient(g, statX, statY + statStep * k, statW, statH, barColors, true);
            g.setColor(2503180);
            painter.drawTextStyled(g, statNames[k], statX + 1, statY + statStep * k + 1, 0, true, false, 0);
            painter.drawImage(valueFrame, 0, statX + valueX, statY + statStep * k + 4);
            drawGlyphText(g, (byte) 5, -1, statValues[k], statX + valueX + valueW / 2 - 1, statY + statStep * k + 4, (byte) 2);
        }

    }

    /**
     * Draws a 2x2 info grid: level and rank title on the first row, destiny points and gold on the
     * second. Each value sits in a frame except the rank title, which is plain coloured text from
     * describeRank.
     */
    private static void drawRoleBattleInfo(Graphics g, Hero hero, int first, int selected, int tick) {
        int boxX = offsetX + 9;
        int boxY = 195;
        int boxW = 158;
        int boxH = 48;
        drawDialogPanel(g, boxX, boxY, boxW, boxH);
        String[][] labels = {{"等级", "称号"}, {"仙缘", "金钱"}};
        int left = boxX + 1;
        int top = 204;
        int colStep = 78;
        int rowStep = 17;
        int valueOffset = 25;
        int valueShift = -3;
        int valueW = 49;
        int valueH = 15;
        Image valueFrame = MathUtil.loadImage("/u_14.png");
        int frameW = valueFrame.getWidth();
        int frameH = valueFrame.getHeight();
        String[][] values = {{"" + hero.level, ""},
                {"" + GameData.party.getDestiny(), "" + GameData.party.getGold()}};

        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 2; ++col) {
                int cellX = left + col * colStep;
                int cellY = top + row * rowStep;
                g.setColor(2503180);
                painter.drawTextStyled(g, labels[row][col], cellX + 1, cellY + 1, 0, true, false, 0);
                painter.fillGradient(g, cellX + valueOffset + 2, cellY + valueShift + 3, valueW, valueH, barColors, true);
                if (row == 0 && col == 1) {
                    g.setColor(10305538);
                    String rankTitle = describeRank(hero);
                    painter.drawTextStyled(g, rankTitle, cellX + valueOffset + 2 + 10, cellY + valueShift + 3 + 2, 0, true, false, Collision.CENTER);
                } else {
                    painter.drawImage(valueFrame, 0, cellX + valueOffset + 2 + (valueW - frameW) / 2, cellY + valueShift + 3 + (valueH - frameH) / 2);
                    drawGlyphText(g, (byte) 5, -1, values[row][col], cellX + valueOffset + 2 + (valueW - frameW) / 2 + frameW / 2, cellY + valueShift + 3 + (valueH - frameH) / 2, (byte) 2);
                }
            }
        }

    }

    /**
     * Maps a hero's level to one of eight title columns in the row for their tier: under 10 gives
     * column 0, then one column per ten levels up to 49, 50 to 79 gives column 5, 80 to 98 gives
     * 6, and 99 or more gives 7. A level of 55 therefore gives column 5, and a null hero gives
     * null.
     */
    public static String describeRank(Hero hero) {
        if (hero == null) {
            return null;
        }
        short roleIndex = hero.tier;
        short level = hero.level;
        String rankTitle = "";
        if (level < 10) {
            rankTitle = GameData.roleTitles[roleIndex][0];
        } else if (level >= 10 && level < 20) {
            rankTitle = GameData.roleTitles[roleIndex][1];
        } else if (level >= 20 && level < 30) {
            rankTitle = GameData.roleTitles[roleIndex][2];
        } else if (level >= 30 && level < 40) {
            rankTitle = GameData.roleTitles[roleIndex][3];
        } else if (level >= 40 && level < 50) {
            rankTitle = GameData.roleTitles[roleIndex][4];
        } else if (level >= 50 && level < 80) {
            rankTitle = GameData.roleTitles[roleIndex][5];
        } else if (level >= 80 && level < 99) {
            rankTitle = GameData.roleTitles[roleIndex][6];
        } else if (level >= 99) {
            rankTitle = GameData.roleTitles[roleIndex][7];
        }

        return rankTitle;
    }

    /**
     * Draws the equipment picker in the bottom box, with the slot name written down the left and a
     * grid of candidate items. A summary of the currently equipped item appears higher up.
     * slotType must be between 0 and 4.
     */
    public static void drawEquipList(Graphics g, int rows, int columns, int firstRow, int selected, int slotType,
            Item[] items, int tick, Item equipped) {
        int boxX = offsetX + 9;
        int boxY = 192;
        int boxW = 158;
        int boxH = 50;
        drawDialogPanel(g, boxX, boxY, boxW, boxH);
        String[] slotNames = {"头盔", "铠甲", "武器", "靴子", "首饰"};
        int labelW = 20;
        int labelH = 40;
        int[] labelColors = {7780196};
        painter.fillGradient(g, boxX + 8, 197, labelW, labelH, labelColors, true);
        g.setColor(2503180);
        int labelX = boxX + 8 + (labelW - Collision.fontWidth) / 2 + 1 + 2;
        painter.drawTextStyled(g, slotNames[slotType], labelX, 197 + (labelH - Collision.fontHeight * 2 - 4) / 2 + 5, 0, true, true, 4);
        drawSlotGrid(g, boxX + 32, 196, items, true, firstRow, selected, true, 0, rows, columns, 22, 22, tick, (byte) 0, false, true, false);
        // Flags 0 place the summary at the given point, and drawItemSummary then clamps its height
        // into the content area.
        drawItemSummary(g, equipped, offsetX + 72, 100, 0, tick);
    }

    /**
     * Draws the inventory: five category tabs, a grid of items centered in the list, and a message
     * box for the selected item. compare is the item whose stats are listed for equipment.
     */
    public static void drawItemPanel(Graphics g, int rows, int columns, int tab, int firstRow, int selected,
            Item[] items, int tick, Item compare, boolean active) {
        int listX = offsetX + 50;
        int listY = 82;
        int listW = 117;
        int listH = 108;
        drawMenuBanner(g, new String[]{"装备", "药品", "秘籍", "物品", "材料"}, tab, listX, listY, listW, listH);
        // The grid is centered vertically for 23-pixel rows. Four rows give an offset of (108 - 92
        // - 3) / 2 = 6.
        drawSlotGrid(g, listX + 10, listY + (listH - 23 * rows - 3) / 2, items, true, firstRow, selected, true, 2, rows, columns, -1, -1, tick, (byte) 0, false, true, false);
        String text = "";
        // The text depends on the item: equipment (category 0) gets level, description and
        // compared stats, usable kind-1 items get a level requirement, and everything else gets
        // just the name and description.
        if (items != null && active && selected >= 0 && selected < items.length) {
            if (items[selected].category == 0) {
                text = items[selected].name + "：" + items[selected].level + "级，" + items[selected].description + "|" + GameMenu.describeStats(compare);
            } else if (items[selected].kind == 1) {
                text = items[selected].name + "：" + items[selected].level + "级可以使用，" + items[selected].description;
            } else {
                text = items[selected].name + "：" + items[selected].description;
            }
        }

        drawDialogFrame(g, text, 11, 3, 11, true, tick);
    }

    /**
     * Fills the box, puts the same corner image in all four corners with horizontal and vertical
     * flips, and draws rules 2 pixels inside the top and bottom between the corners.
     */
    private static void drawDialogPanel(Graphics g, int x, int y, int w, int h) {
        painter.fillGradient(g, x, y, w, h, boxColors, true);
        Image corner = MathUtil.loadImage("/u_8.png");
        int cornerW = corner.getWidth();
        int cornerH = corner.getHeight();
        painter.drawImage(corner, Collision.transform(false, false), x, y);
        painter.drawImage(corner, Collision.transform(true, false), x + w - cornerW, y);
        painter.drawImage(corner, Collision.transform(false, true), x, y + h - cornerH);
        painter.drawImage(corner, Collision.transform(true, true), x + w - cornerW, y + h - cornerH);
        painter.drawLine(g, x + cornerW, y + 2, x + w - cornerW, y + 2, barColors[0]);
        painter.drawLine(g, x + cornerW, y + h - 3, x + w - cornerW, y + h - 3, barColors[0]);
    }

    /**
     * Draws vertical tabs at the left of the content column with the list panel beside them. The
     * selected tab is drawn after the panel fill and 2 pixels further left, so it overlaps the
     * panel.
     */
    private static void drawMenuBanner(Graphics g, String[] labels, int selected, int x, int y, int w, int h) {
        int tabX = offsetX + 9;
        int tabY = 82;
        int tabStep = MathUtil.loadImage("/u_6.png").getHeight() + 2;

        for (int k = 0; k < labels.length; ++k) {
            if (k != selected) {
                drawTab(g, labels[k], tabX, tabY + tabStep * k, false);
            }
        }

        painter.fillStriped(g, x, y, w, h, true, borderColors);
        drawTab(g, labels[selected], tabX - 2, tabY + selected * tabStep, true);
    }

    /**
     * Draws a one-line marquee. The text stays still until tick * 4 reaches the box width, then
     * scrolls right to left in a loop whose period is the box width plus the text width. With w
     * 92, a 150-pixel text and an offset of 100, textX = x + 92 - 100 % 242 = x - 8.
     */
    private static void drawScrollText(Graphics g, String text, int x, int y, int w, int h, int tick) {
        int offset = tick * 4;
        Collision.clipTo(g, x, y, w, h);
        int right = x + w;
        int textX;
        if (offset < w) {
            textX = x;
        } else {
            textX = right - offset % (w + Collision.font.stringWidth(text));
        }

        painter.drawTextBold(g, text, textX, y + h / 2, Collision.LEFT_VCENTER);
        Collision.clearClip(g);
    }

    /**
     * Draws the quest tab: banner tabs, up to four task rows, a scroll bar, and the reward box for
     * the selected task. The task cursor is hidden while browsing.
     */
    public static void drawQuestPanel(Graphics g, int tab, boolean showReward, int[][] tasks, int first, int selected,
            int tick, boolean browsing) {
        String[] tabNames = GameData.taskTabNames;
        int listX = offsetX + 50;
        int listY = 82;
        int listW = 117;
        int listH = 108;
        drawMenuBanner(g, tabNames, tab, listX, listY, listW, listH);
        int visibleRows = 4;
        int rowX = listX + 5;
        int rowTop = 92;
        int rowW = 100;
        int rowH = 19;
        int rowStep = 24;
        drawTaskRows(g, rowX, rowTop, rowW, rowH, rowStep, tasks, first, selected, visibleRows, tab, !browsing);
        drawVerticalScroll(g, selected, tasks.length, rowX + rowW + 2, rowTop, 91);
        drawTaskReward(g, tab, tasks, first, selected, showReward, browsing, tick);
    }

    /**
     * Draws a tooltip box for the item: its name coloured by rank, its kind (with the level for
     * equipment and usable items), tags, an owner line, bonus lines and a scrolling description. A
     * null item draws nothing.
     */
    public static void drawItemSummary(Graphics g, Item item, int x, int y, int flags, int tick) {
        if (item == null) {
            return;
        }
        // layoutInfo sets the Item.infoWidth, infoHeight and bonus tables read below, so it must
        // run before any of them are used.
        item.layoutInfo(92, 155);
        int lineStep = 14;
        int padding = 5;
        int boxW = Item.infoWidth + 10;
        int boxX = x;
        int boxH = Item.infoHeight + 10;
        int boxY = y;
        // flag 1 centers horizontally, 2 centers vertically, 0x10 places below and 0x20 above the given point
        if ((flags & 0x10) != 0 && y + Item.infoHeight > 262) {
            flags = flags & ~16 | 0x20;
            y -= 30;
        }

        if ((flags & 1) != 0) {
            boxX = offsetX + (screenWidth - boxW) / 2;
        }

        if ((flags & 2) != 0) {
            boxY = 58 + (204 - boxH) / 2;
        } else if ((flags & 0x10) != 0) {
            boxY = y - 5;
        } else if ((flags & 0x20) != 0) {
            boxY = y - Item.infoHeight - 5;
        }

        int tagX = boxX + 40;
        // Whatever the flags, the box is kept between y 58 and 262 - boxH.
        int top = MathUtil.clamp(boxY, 58, 262 - boxH);
        drawInfoPanel(g, -866022313, boxX, top, boxW, boxH, true);
        int lineY = top + padding;
        // item.rank indexes a four-entry colour table, so it must be between 0 and 3.
        g.setColor((new int[]{16777215, 13103644, 1100305, 16716775})[item.rank]);
        painter.drawTextBold(g, item.name, boxX + boxW / 2, lineY + Collision.lineHeight / 2, Collision.CENTER);
        lineY += Collision.lineHeight + 2;
        g.setColor(16750848);
        // Category 0 items and category 1 items of kind 1 show their level as digits followed by
        // the kind name. Every other item shows only the kind name.
        if (item.category != 0 && (item.category != 1 || item.kind != 1)) {
            String kindName = UnitDataLoader.kindNames[item.category][item.kind];
            painter.drawText(g, kindName, boxX + padding, lineY, Collision.LEFT_TOP);
        } else {
            drawGlyphNumber(g, (byte) 4, 0, item.level, boxX + padding, lineY + 2, (byte) 0);
            String kindName = "级" + UnitDataLoader.kindNames[item.category][item.kind];
            painter.drawText(g, kindName, boxX + padding + 12, lineY, Collision.LEFT_TOP);
        }

        if (item.freeAction) {
            g.setColor(16711680);
            painter.drawText(g, "不耗出手", tagX, lineY, Collision.LEFT_TOP);
        }

        lineY += lineStep;
        if (item.ownerId != 0) {
            g.setColor(16711680);
            // An ownerId of 0 means the item has no owner. Otherwise it counts heroes from 1.
            String owner = GameData.heroes[item.ownerId - 1].name + "专属";
            painter.drawText(g, owner, boxX + padding, lineY, Collision.LEFT_TOP);
            lineY += lineStep;
        }

        // Only bonus labels that are not null produce a line, and each line shows the label with
        // "+" and the value from the matching bonusValues entry.
        for (int group = 0; group < Item.bonusGroupCount; ++group) {
            String[] labels = Item.bonusLabels[group];

            for (int k = 0; k < labels.length; ++k) {
                String label = labels[k];
                if (label != null) {
                    g.setColor(16711680);
                    int labelX = boxX + padding;
                    painter.drawText(g, label, labelX, lineY, Collision.LEFT_TOP);
                    drawGlyphText(g, (byte) 4, 0, "+" + Item.bonusValues[group][k], labelX + 27, lineY + 2, (byte) 0);
                    lineY += lineStep;
                }
            }
        }

        // The description scrolls as a marquee on one line, one font height tall, below the bonus
        // lines.
        if (item.description.length() > 0) {
            g.setColor(16776960);
            drawScrollText(g, item.description, boxX + padding, lineY, Item.infoWidth, Collision.fontHeight, tick);
        }

    }

    /**
     * Draws a value/max label and a gauge with a border, a filled base, a highlight line and a
     * bar. The filled width is (w - 2) * value / max: with w 50, value 30 and max 100, that is 14
     * pixels. max must not be zero, and style must be 0 or 1.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int style, int max, int value) {
        drawGlyphText(g, (byte) 4, 0, "" + value + "/" + max, x + w / 2, y - 7, (byte) 2);
        int[] colors = (new int[][]{{14811136, 4793344, 16777209, 16750080}, {19899, 1780321, 13238271, 964095}})[style];
        painter.drawBorder(g, x, y, w, h, 1, colors[0]);
        painter.fillRect(g, x + 1, y + 1, w - 2, h - 2, true, colors[1]);
        int fill = (w - 2) * value / max;
        painter.drawLine(g, x + 1, y + 1, x + fill, y + 1, colors[2]);
        painter.fillRect(g, x + 1, y + 2, fill, h - 3, true, colors[3]);
    }

    /**
     * An active tab uses /u_7.png and the multi-colour text. An inactive tab uses /u_6.png and the
     * single colour.
     */
    private static void drawTab(Graphics g, String text, int x, int y, boolean active) {
        Image tab;
        if (active) {
            tab = MathUtil.loadImage("/u_7.png");
        } else {
            tab = MathUtil.loadImage("/u_6.png");
        }

        g.drawImage(tab, x, y, 0);
        int tabW = tab.getWidth();
        int tabH = tab.getHeight();
        painter.drawTextColoredStyled(g, text, x + tabW / 2, y + tabH / 2, Collision.CENTER, active ? textColors : singleColor, true);
    }

    /**
     * Draws the shop: a striped panel, a grid of 23-pixel cells with a scroll bar, and, when a
     * valid slot is selected, that item's name, level requirement, stats and description in the
     * message box.
     */
    public static void drawShopGrid(Graphics g, int firstRow, int selected, Item[] items, int rows, int columns,
            int tick, Item compare) {
        int panelW = 158;
        int panelH = 104;
        int panelX = offsetX + (screenWidth - panelW) / 2;
        int panelY = 82;
        int cellSize = 23;
        painter.fillStriped(g, panelX, panelY, panelW, panelH, true, borderColors);
        drawSlotGrid(g, panelX + 8, 91, items, false, firstRow, selected, true, 2, rows, columns, cellSize, cellSize, tick, (byte) 0, false, true, false);
        if (selected >= 0 && selected < items.length) {
            StringBuffer buffer = new StringBuffer();
            // The level line is added for usable kind-1 items and equipment. Equipment also gets
            // its stat lines after a line break.
            if (items[selected].kind == 1 || items[selected].category == 0) {
                buffer.append(items[selected].level + "级使用,");
                if (items[selected].category == 0) {
                    buffer.append("|" + GameMenu.describeStats(items[selected]));
                }
            }

            drawDialogFrame(g, items[selected].name + "：" + buffer.toString() + items[selected].description, 11, 3, 11, true, tick);
        }
    }

    /**
     * Draws a fixed trade dialog: the amount as value/max between flat slider arrows, and below it
     * a coin icon with the total cost.
     */
    public static void drawTradePanel(Graphics g, String title, int value, int max, int cost) {
        int boxW = 160;
        int boxH = 80;
        int boxX = 40;
        int boxY = 120;
        painter.drawFrame(g, boxX, boxY, boxW, boxH, dialogColors);
        painter.drawTextColored(g, title, 120, 138, Collision.CENTER, textColors);
        int progressY = 154;
        drawCenteredLabel(g, 94, progressY, 50, 13, "" + value + "/" + max);
        // A height of 0 makes the arrows flat and a tick of 0 stops the wobble, so the arrows stay
        // at both ends of the 78-pixel span.
        drawSlider(g, 80, progressY, 78, 0, true, value, max, 0);
        int costY = 174;
        Image coin = MathUtil.loadImage("/u_41.png");
        painter.drawImage(coin, 0, 74, 171);
        drawCenteredLabel(g, 94, costY, 50, 13, "" + cost);
    }

    /**
     * Draws the forge panel. focus selects the equipment row (0), the essence row (1) or the forge
     * button (2), and the message box describes the outcome of the current pair.
     */
    public static void drawCraftPanel(Graphics g, Item equipment, Item essence, Item unused, int cost, int tick,
            int focus, boolean active) {
        int panelW = 152;
        int panelH = 110;
        int panelX = offsetX + (screenWidth - panelW) / 2;
        int panelY = 80;
        drawDialogPanel(g, panelX, panelY, panelW, panelH);
        int rowW = 140;
        int rowH = 24;
        int rowX = panelX + 6;
        int rowTop = 92;
        int rowStep = 30;
        Image cursor = MathUtil.loadImage("/u_9.png");
        Image coin = MathUtil.loadImage("/u_41.png");

        for (int r = 0; r < 2; ++r) {
            int fill = r == focus ? 6372891 : 7780196;
            int textColor = r == focus ? 16777215 : 2503180;
            painter.fillPanel(g, rowX, rowTop + r * rowStep, rowW, rowH, fill, true);
            if (r == focus) {
                painter.drawImage(cursor, Collision.transform(false, false), rowX - 1, rowTop + r * rowStep + rowH - cursor.getHeight() + 1);
                painter.drawImage(cursor, Collision.transform(true, false), rowX + rowW - cursor.getWidth() + 1, rowTop + r * rowStep + rowH - cursor.getHeight() + 1);
            }

            g.setColor(textColor);
            if (r == 0) {
                painter.drawTextBold(g, equipment != null ? equipment.name : "选择装备", rowX + 36, rowTop + r * rowStep + (rowH - Collision.fontHeight) / 2, 0);
                drawSmallItemSlot(g, rowX + 11, rowTop + r * rowStep + 1, equipment, tick, 0);
            } else {
                painter.drawTextBold(g, essence != null ? essence.name : "选择精魄", rowX + 36, rowTop + r * rowStep + (rowH - Collision.fontHeight) / 2, 0);
                drawSmallItemSlot(g, rowX + 11, rowTop + r * rowStep + 1, essence, tick, 0);
            }
        }

        if (equipment != null) {
            painter.drawImage(coin, 0, panelX + 24 + 28, 146);
            drawGlyphNumber(g, (byte) 4, 0, cost, panelX + 24 + 30 + 28, 154, Collision.numberAlign);
        }

        // The button image has two stacked halves. The lower half shows that both inputs are
        // chosen, and only then can focus 2 put cursors on it.
        Image forgeButton = MathUtil.loadImage("/u_33.png");
        int buttonW = forgeButton.getWidth();
        int buttonH = forgeButton.getHeight() / 2;
        if (equipment != null && essence != null) {
            painter.drawRegion(forgeButton, 0, buttonH, buttonW, buttonH, 0, panelX + (panelW - buttonW) / 2, 162, 0);
            if (focus == 2) {
                painter.drawImage(cursor, Collision.transform(false, false), panelX + (panelW - buttonW) / 2 - 2, 162 + buttonH - cursor.getHeight() + 2);
                painter.drawImage(cursor, Collision.transform(true, false), panelX + (panelW - buttonW) / 2 + forgeButton.getWidth() - cursor.getWidth() + 2, 162 + buttonH - cursor.getHeight() + 2);
            }
        } else {
            painter.drawRegion(forgeButton, 0, 0, buttonW, buttonH, 0, panelX + (panelW - buttonW) / 2, 162, 0);
        }

        Item result = null;
        if (equipment != null && essence != null) {
            // The loop has no break, so when several recipes match the pair, the last one decides
            // the result. The result item is created from column 3 of that recipe.
            for (int k = 0; k < GameData.craftRecipes.length; ++k) {
                if (equipment.itemId == GameData.craftRecipes[k][0] && essence.itemId == GameData.craftRecipes[k][1]) {
                    result = UnitDataLoader.createItem(0, GameData.craftRecipes[k][3]);
                }
            }
        }

        if (result != null) {
            drawDialogFrame(g, "锻造将获得：" + result.name + "|" + "等级：" + result.level + "|" + GameMenu.describeStats(result), 11, 3, 11, true, tick);
        }

        // A mismatch message appears only when both inputs are chosen and no recipe matched them.
        if (result == null && equipment != null && essence != null) {
            drawDialogFrame(g, "装备和精魄不匹配，不可锻造", 11, 3, 11, true, tick);
        }

    }

    public static void drawBattleScene(Graphics g) {
        drawScene(g, true);
    }

    /**
     * Draws the battle frame in order of priority: full blackout, or when no flash is running, the
     * background fill, the shaken backdrop and the caption. A running flash is then painted over
     * everything, and finally the units when withUnits is set.
     */
    public static void drawScene(Graphics g, boolean withUnits) {
        int shakeX = 3;
        int shakeY = 3;
        if (blackout) {
            painter.fillRect(g, 0, 0, 240, 320, true, 0);
        } else if (flashTicks <= 0) {
            painter.fillRect(g, 0, 0, 240, 320, true, GameEngine.backgroundColor);
            int dx = 0;
            int dy = 0;
            // The shake uses the value after decrementing, and the sign flips on each tick's
            // parity, so the backdrop jumps back and forth by 3 pixels. shakeVertical moves it
            // along x and shakeHorizontal along y.
            if (--shakeTicks > 0) {
                if (shakeVertical) {
                    dx += (shakeTicks & 1) == 0 ? shakeX : -shakeX;
                }

                if (shakeHorizontal) {
                    dy += (shakeTicks & 1) == 0 ? shakeY : -shakeY;
                }
            }

            drawScrollingBackdrop(g, dx, dy);
            drawCaptionBar(g);
        }

        if (flashTicks > 0) {
            --flashTicks;
            // The flash shows flashColor when the remaining count is a multiple of 3 and black
            // otherwise. A count of 6 gives frames 5 to 0 as black, black, colour, black, black,
            // colour.
            int color = flashTicks % 3 == 0 ? flashColor : 0;
            painter.fillRect(g, 0, 0, 240, 320, true, color);
        }

        if (withUnits) {
            GameEngine.instance.drawUnits();
        }

    }

    /**
     * Tiles the backdrop image across the 240-pixel view at the camera's position, adding the
     * shake offsets.
     */
    private static void drawScrollingBackdrop(Graphics g, int dx, int dy) {
        Image backdrop = GameEngine.backgroundImage;
        int width = backdrop.getWidth();
        // The first tile index rounds down even when cameraX is negative, since integer division
        // truncates toward zero.
        int firstTile = GameEngine.cameraX / width - (GameEngine.cameraX < 0 ? 1 : 0);
        // lastTile rounds up so that a partly visible tile on the right is drawn. With width 100
        // and cameraX -30, tiles -1 to 2 are drawn at x -70, 30, 130 and 230.
        int lastTile = (GameEngine.cameraX + 240) / width + ((GameEngine.cameraX + 240) % width == 0 ? 0 : 1);
        // The backdrop follows the camera's y, raised 40 pixels.
        int top = dy + GameEngine.cameraY - 40;

        for (int k = firstTile; k < lastTile; ++k) {
            g.drawImage(backdrop, k * width - GameEngine.cameraX + dx, top, 0);
        }

    }

    /**
     * Draws a 25-pixel strip along the top and centers the current caption on it when one is set.
     */
    public static void drawCaptionBar(Graphics g) {
        drawBackdrop(g, 0, 0, 240, 25, (byte) 0);
        if (GameEngine.currentCaption != null && GameEngine.currentCaption.length() > 0) {
            g.setColor(captionColors[0]);
            painter.drawTextBold(g, GameEngine.currentCaption, 240 / 2, 9, Collision.CENTER);
        }

    }

    /**
     * Tiles a backdrop strip across w, rounding up the count. Style must be 0 or 1, because any
     * other value leaves tile null.
     */
    private static void drawBackdrop(Graphics g, int x, int y, int w, int h, byte style) {
        Image tile = null;
        if (style == 0) {
            tile = MathUtil.loadImage("/u_18.png");
        } else if (style == 1) {
            tile = MathUtil.loadImage("/u_19.png");
        }

        int width = tile.getWidth();
        int count = w % width == 0 ? w / width : w / width + 1;

        for (int k = 0; k < count; ++k) {
            g.drawImage(tile, x + k * width, y, 0);
        }

    }

    public static void drawPartyBar(Graphics g, BattleUnit current, int tick) {
        drawPartyBarWith(g, GameData.party.getActiveMembers(false), current, tick);
    }

    /**
     * Draws the 54-pixel strip at the bottom of the screen and the party cards on it.
     */
    private static void drawPartyBarWith(Graphics g, Hero[] party, BattleUnit current, int tick) {
        int barY = 266;
        drawBackdrop(g, 0, barY, 240, 54, (byte) 1);
        drawPartyStats(g, party, current, tick);
    }

    /**
     * Draws one card per party member, 20 pixels apart: a face chosen by tier, hp and mp as text,
     * and bars scaled by current over maximum. maxHp and maxMp must not be zero.
     */
    private static void drawPartyStats(Graphics g, Hero[] party, BattleUnit current, int tick) {
        Image frame = MathUtil.loadImage("/u_24.png");
        Image bars = MathUtil.loadImage("/u_25.png");
        Image activeFrame = MathUtil.loadImage("/u_36.png");
        Image faces = MathUtil.loadImage("/u_39.png");
        int startX = 20;
        int top = 274;
        int gap = startX;
        int frameW = frame.getWidth();
        int barH = bars.getHeight() / 3;
        int barW = bars.getWidth();
        int faceW = faces.getWidth() / 3;
        int faceH = faces.getHeight();

        for (int k = 0; k < party.length; ++k) {
            int cellX = startX + (frameW + gap) * k;
            // A card gets the active frame when its index in party equals the current unit's tier.
            if (k == current.tier) {
                g.drawImage(activeFrame, cellX, top, 0);
            } else {
                g.drawImage(frame, cellX, top, 0);
            }

            painter.drawRegion(faces, party[k].tier * faceW, 0, faceW, faceH, 0, cellX + 2 + 2, 297 - faceH, 0);
            drawIconStrip(g, (byte) 3, 0, GameMenu.encodeText(party[k].hp + "/" + party[k].maxHp), cellX + 2, 297, (byte) 0);
            painter.drawRegion(bars, 0, 0, barW, barH, 0, cellX + 2 + 2, 303, 0);
            // The bar image holds three rows: the empty bar, the hp fill and the mp fill. The fill
            // row is cropped to barW * hp / maxHp pixels.
            painter.drawRegion(bars, 0, barH, barW * party[k].hp / party[k].maxHp, barH, 0, cellX + 2 + 2, 303, 0);
            drawIconStrip(g, (byte) 3, 0, GameMenu.encodeText(party[k].mp + "/" + party[k].maxMp), cellX + 2, 308, (byte) 0);
            painter.drawRegion(bars, 0, 0, barW, barH, 0, cellX + 2 + 2, 313, 0);
            painter.drawRegion(bars, 0, barH * 2, barW * party[k].mp / party[k].maxMp, barH, 0, cellX + 2 + 2, 313, 0);
        }

    }

    public static void drawRolePanel(Graphics g, BattleUnit unit) {
        drawRoleStatus(g, unit);
    }

    /**
     * Draws the battle item list: a framed panel, a grid of slots without backgrounds, and the
     * selected item's name and description wrapped in the space below.
     */
    public static void drawItemGrid(Graphics g, int firstRow, int selected, Item[] items, int rows, int columns,
            int tick, boolean showCount) {
        int panelW = 116;
        int panelH = 150;
        int panelX = 62;
        int panelY = 85;
        drawFrameGroup(g, panelX, panelY, panelW, panelH);
        drawSlotGrid(g, 71, 100, items, showCount, firstRow, selected, true, 2, rows, columns, -1, -1, tick, (byte) 2, false, true, false);
        int textW = 104;
        int textH = 38;
        int textX = 68;
        int textY = 197 + (textH - Collision.fontHeight * 2 - 2) / 2;
        int[] colors = {13881266, 13881266};
        if (items != null && selected >= 0 && selected < items.length) {
            drawWrappedText(g, tick, items[selected].name + "：" + items[selected].description, textX, textY, textW, textH, colors);
        }

    }

    /**
     * A smaller item list variant where the grid itself shows the selected item's summary, because
     * showInfo is true.
     */
    public static void drawItemGridAlt(Graphics g, int firstRow, int selected, Item[] items, int rows, int columns,
            int tick, boolean showCount) {
        int panelW = 110;
        int panelH = 105;
        int panelX = 65;
        int panelY = 79;
        drawFrameOutline(g, panelX, panelY, panelW, panelH);
        drawSlotGrid(g, 73, 85, items, showCount, firstRow, selected, true, 2, rows, columns, 22, 22, tick, (byte) 0, true, true, false);
    }

    /**
     * The bottom strip is always placed 110 pixels below y, whatever the height h.
     */
    private static void drawFrameGroup(Graphics g, int x, int y, int w, int h) {
        painter.fillRect(g, x, y, w, h, true, 13354921);
        Image top = MathUtil.loadImage("/u_34.png");
        Image bottom = MathUtil.loadImage("/u_35.png");
        drawImageFill(g, top, x, y, w, top.getHeight());
        drawImageFill(g, bottom, x, y + 110, w, bottom.getHeight());
    }

    private static void drawFrameOutline(Graphics g, int x, int y, int w, int h) {
        painter.fillPanel(g, x, y, w, h, 8496250, true);
        painter.fillRect(g, x + 1, y + 1, w - 2, h - 2, true, 11980173);
    }

    /**
     * The snow arrays are created and filled on the first call only, so turning snow off and on
     * again carries on from the old positions.
     */
    public static void setSnowEnabled(boolean enabled) {
        snowEnabled = enabled;
        if (snowLines == null) {
            snowLines = new int[20][4];

            for (int k = 0; k < snowLines.length; ++k) {
                resetSnowLine(k);
            }
        }
    }

    public static void setBubblesEnabled(boolean enabled) {
        bubblesEnabled = enabled;
        if (bubbles == null) {
            bubbles = new int[120][5];

            for (int k = 0; k < bubbles.length; ++k) {
                resetBubble(k);
            }
        }

    }

    /**
     * Gives a line a start point from MathUtil.randomRange, with bounds 0 and -320 for y (at or
     * above the top) and 0 and 560 for x. Each line moves -7 along x and 10 along y per frame, and
     * drawSnow adds 2 more downward.
     */
    private static void resetSnowLine(int index) {
        snowLines[index][1] = MathUtil.randomRange(0, -320);
        snowLines[index][0] = MathUtil.randomRange(0, 240 + 320);
        snowLines[index][2] = -7;
        snowLines[index][3] = 10;
    }

    /**
     * Gives a bubble a random position, a sideways drift between -2 and 2, a downward speed of 1
     * or 2, and a size from MathUtil.randomInt(2) + 1.
     */
    private static void resetBubble(int index) {
        bubbles[index][1] = MathUtil.randomInt(-320);
        bubbles[index][0] = MathUtil.randomInt(240);
        bubbles[index][2] = MathUtil.randomRange(-2, 2);
        bubbles[index][3] = MathUtil.randomRange(1, 2);
        bubbles[index][4] = MathUtil.randomInt(2) + 1;
    }

    /**
     * Returns at once when no effect flag is set. flagEffect and effectEnabled only stop this
     * early return; of the effects, only snow and bubbles are drawn here.
     */
    public static void drawEffects(Graphics g) {
        if (!bubblesEnabled && !snowEnabled && !flagEffect && !effectEnabled) {
            return;
        }
        g.setColor(15132390);
        if (snowEnabled) {
            drawSnow(g);
        }

        if (bubblesEnabled) {
            drawBubbles(g);
        }

        // The camera position is recorded after drawing, so the next frame moves each particle by
        // how far the camera moved in between.
        lastCameraX = GameData.stage.cameraX;
    }

    public static void drawSnow(Graphics g) {
        for (int k = 0; k < snowLines.length; ++k) {
            // Subtracting the camera movement makes the lines move with the scene: if the camera
            // moves right by 5, every line also shifts 5 to the left.
            snowLines[k][0] += snowLines[k][2] + (lastCameraX - GameData.stage.cameraX);
            snowLines[k][1] += snowLines[k][3] + 2;
            // A line is recycled once it falls past the bottom or drifts past the left edge.
            if (snowLines[k][1] > 320 || snowLines[k][0] < 0) {
                resetSnowLine(k);
            }

            // Each line is drawn from its position along its own velocity, making a 7-by-10 pixel
            // streak.
            g.drawLine(snowLines[k][0], snowLines[k][1], snowLines[k][0] + snowLines[k][2], snowLines[k][1] + snowLines[k][3]);
        }

    }

    public static void drawBubbles(Graphics g) {
        for (int k = 0; k < bubbles.length; ++k) {
            bubbles[k][0] += bubbles[k][2] + (lastCameraX - GameData.stage.cameraX);
            bubbles[k][1] += bubbles[k][3];
            // Java's % keeps the sign of the left value, so a bubble that drifts off the left or
            // top ends up between -239 and -1 or -319 and -1 and stays there, not reappearing on
            // the other side.
            bubbles[k][0] = bubbles[k][0] % 240;
            bubbles[k][1] = bubbles[k][1] % 320;
            g.fillArc(bubbles[k][0], bubbles[k][1], bubbles[k][4], bubbles[k][4], 0, 360);
        }

    }

    /**
     * Draws up to visible task rows from first, using the main task table for tab 0 and the side
     * task table for tab 1. Tasks that are not yet revealed show question marks. The cursor sits
     * only at the left of the selected row, and only when showCursor is set.
     */
    private static void drawTaskRows(Graphics g, int x, int y, int w, int h, int step, int[][] tasks, int first,
            int selected, int visible, int tab, boolean showCursor) {
        Image cursor = MathUtil.loadImage("/u_9.png");
        String label = "";

        for (int r = 0; r < visible; ++r) {
            int rowY = y + r * step;
            if (r + first < tasks.length) {
                byte state = r + first == selected ? cellActive : cellPlain;
                int[] colors = {buttonColors[state]};
                int textColor = r + first == selected ? 16777215 : 2503180;
                painter.fillGradient(g, x, rowY, w, h, colors, true);
                g.setColor(textColor);
                // tasks that are not reached yet show their name as question marks
                if (tab == 0) {
                    // A main task is revealed once globals[0] reaches its first column. A side
                    // task is revealed once the global whose index is stored in its first column
                    // becomes positive.
                    label = GameData.globals[0] >= GameData.mainTasks[first + r][0] ? GameData.mainTaskNames[first + r] : "？？？？";
                } else if (tab == 1) {
                    label = GameData.globals[GameData.sideTasks[first + r][0]] > 0 ? GameData.sideTaskNames[first + r] : "？？？？";
                }

                painter.drawTextStyled(g, label, x + w / 2, rowY + h / 2, Collision.CENTER, true, false, 0);
                if (r + first == selected && showCursor) {
                    painter.drawImage(cursor, 0, x - 1, rowY + h - cursor.getHeight() + 1);
                }
            }
        }

    }

    public static void drawHintBox(Graphics g, String text, int x, int y, int w, int h, int tick, boolean visible) {
        if (!visible) {
            return;
        }
        int padX = 3;
        int padY = 3;
        drawInfoPanel(g, -866022313, x, y, w, h, true);
        drawWrappedText(g, tick, text, x + padX, y + padY, w - padX * 2, h - padY * 2, new int[]{14805959, 14805959});
    }

    /**
     * Draws the reward box for the selected task: the two reward items' names, and a stamp from
     * one of three slices (0 not done, 1 done and claimable, 2 claimed). selected indexes the
     * whole task table, not the visible window. The box is still drawn when selected is negative,
     * with no contents.
     */
    private static void drawTaskReward(Graphics g, int tab, int[][] tasks, int first, int selected, boolean showReward,
            boolean showCursor, int tick) {
        if (tasks != null && tasks.length > 0) {
            int boxX = offsetX + 9;
            int boxY = 194;
            int boxW = 158;
            int boxH = 48;
            drawDialogPanel(g, boxX, boxY, boxW, boxH);
            if (selected < 0) {
                return;
            }

            Item reward = null;
            Item bonus = null;
            int claimed = 0;
            boolean done = false;
            if (tab == 0) {
                // Main task columns 1 and 2 and side task columns 2 and 3 give the two reward ids.
                // A side task is done once its global reaches the target in column 1.
                reward = UnitDataLoader.createItem(1, GameData.mainTasks[selected][1]);
                bonus = UnitDataLoader.createItem(0, GameData.mainTasks[selected][2]);
                claimed = GameData.levelRewardClaimed[selected];
                done = GameData.globals[0] >= GameData.mainTasks[selected][0];
            } else if (tab == 1) {
                reward = UnitDataLoader.createItem(1, GameData.sideTasks[selected][2]);
                bonus = UnitDataLoader.createItem(0, GameData.sideTasks[selected][3]);
                claimed = GameData.taskRewardClaimed[selected];
                done = GameData.globals[GameData.sideTasks[selected][0]] >= GameData.sideTasks[selected][1];
            }

            int textX = boxX + 4;
            int textY = 198;
            int textW = 110;
            int textH = 40;
            Image stamp = MathUtil.loadImage("/u_16.png");
            int stampW = stamp.getWidth();
            int stampH = stamp.getHeight() / 3;
            int stampX = boxX + 110;
            String[] lines = MathUtil.splitLines("奖励:" + reward.name + "|" + "奖励:" + bonus.name, '|', textW, true);
            drawTextLines(g, tick, lines, textX, textY, textW, textH, new int[]{2503180, 2503180});
            // A claimed task shows the claimed stamp even though it is also done. The cursor
            // corners are added only on a claimable stamp.
            if (claimed > 0) {
                painter.drawRegion(stamp, 0, stampH * 2, stampW, stampH, 0, stampX, boxY + (boxH - stampH) / 2, 0);
            } else if (done) {
                painter.drawRegion(stamp, 0, stampH, stampW, stampH, 0, stampX, boxY + (boxH - stampH) / 2, 0);
                if (showCursor) {
                    Image cursor = MathUtil.loadImage("/u_9.png");
                    painter.drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 0, stampX - 2, boxY + (boxH - stampH) / 2 + stampH - cursor.getHeight() + 2, 0);
                    painter.drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), Collision.transform(true, false), stampX + stamp.getWidth() - cursor.getWidth() + 2, boxY + (boxH - stampH) / 2 + stampH - cursor.getHeight() + 2, 0);
                }
            } else {
                painter.drawRegion(stamp, 0, 0, stampW, stampH, 0, stampX, boxY + (boxH - stampH) / 2, 0);
            }

        }
    }

    /**
     * Shows a CG image at imageY and then paints black bars over y 0 to 50 and y 196 to 320, so
     * only the band between them shows. Callers can move imageY to pan the image through that
     * band.
     */
    public static void drawCgImage(Graphics g, int unused, int imageY, Image image) {
        int viewTop = 50;
        int viewH = 146;
        int bottomTop = 196;
        int bottomH = 124;
        int imageX = (240 - image.getWidth()) / 2;
        painter.fillRect(g, 0, viewTop, 240, viewH, true, 0);
        painter.drawImage(image, 0, imageX, imageY);
        painter.fillRect(g, 0, 0, 240, viewTop, true, 0);
        painter.fillRect(g, 0, bottomTop, 240, bottomH, true, 0);
        drawBackButton(g);
    }

    /**
     * Loads the image numbered by index and draws it 38 pixels down, centered horizontally, on a
     * black screen with a back button.
     */
    public static void drawCgBackground(Graphics g, int index) {
        Image cg = MathUtil.loadImage("/cg" + index + ".png");
        int width = cg.getWidth();
        painter.fillRect(g, 0, 0, 240, 320, true, 0);
        drawBackButton(g);
        g.drawImage(cg, (240 - width) / 2, 38, 0);
    }

    /**
     * Draws the back button at the bottom-right corner of the screen.
     */
    public static void drawBackButton(Graphics g) {
        Image button = MathUtil.loadImage("/u_4.png");
        int buttonW = button.getWidth();
        int buttonH = button.getHeight();
        int buttonX = 240 - buttonW;
        int buttonY = 320 - buttonH;
        g.drawImage(button, buttonX, buttonY, 0);
        g.setColor(2839622);
        painter.drawTextStyled(g, "返回", buttonX + buttonW / 2, buttonY + buttonH / 2, Collision.CENTER, true, false, 0);
    }

    /**
     * Replaces any earlier particle set with 20 new sparks spread across a column of the given
     * width centered on the screen.
     */
    public static void initParticles(int unused, int width) {
        particles = new int[20][5];

        for (int k = 0; k < particles.length; ++k) {
            resetParticle(k, width);
        }

    }

    /**
     * Moves each spark 4 pixels up per frame. A spark is respawned once it rises above top, and
     * drawn only while inside the band from top to top + height. Each spark uses one of the three
     * frames of /lizi.png.
     */
    public static void drawParticles(Graphics g, int top, int width, int height) {
        Image spark = MathUtil.loadImage("/lizi.png");
        int frameW = spark.getWidth() / 3;
        int frameH = spark.getHeight();

        for (int k = 0; k < particles.length; ++k) {
            particles[k][0] = particles[k][0] + particles[k][2];
            particles[k][1] = particles[k][1] + particles[k][3];
            if (particles[k][1] < top) {
                resetParticle(k, width);
            }

            if (particles[k][1] >= top && particles[k][1] <= top + height) {
                painter.drawRegion(spark, particles[k][4] * frameW, 0, frameW, frameH, 0, particles[k][0], particles[k][1], 0);
            }
        }

    }

    /**
     * Places a spark at a random x inside the centered column, with a 9-pixel margin on each side,
     * and at a random y between 170 and 320. It gets a straight upward speed of 4 and a frame from
     * MathUtil.randomInt(2).
     */
    public static void resetParticle(int index, int width) {
        particles[index][0] = MathUtil.randomRange((240 - width) / 2 + 9, (240 - width) / 2 + width - 9);
        particles[index][1] = MathUtil.randomRange(170, 320);
        particles[index][2] = 0;
        particles[index][3] = -4;
        particles[index][4] = MathUtil.randomInt(2);
    }

    /**
     * Draws the battle skill picker: a bordered panel, up to three rows from first with cursors on
     * the selected row, a scroll bar, a wrapped description, and for spirit-cost skills the cost
     * and current spirit. Nothing inside is drawn unless selected is a valid index, and first plus
     * the row count must stay within skills.
     */
    public static void drawSkillSelect(Graphics g, Hero hero, Item[] skills, String description, int first,
            int selected, int tick) {
        int panelW = 116;
        int panelH = 160;
        int panelX = offsetX + (screenWidth - panelW) / 2;
        int panelY = 80;
        int count = skills.length;
        painter.fillRect(g, panelX, panelY, panelW, panelH, true, 13354921);
        Image border = MathUtil.loadImage("/u_34.png");
        int borderW = border.getWidth();
        int borderH = border.getHeight();
        drawImageFill(g, border, panelX, panelY, panelW, borderH);
        // The bottom border is the top border image flipped vertically, placed to end at y 240.
        drawImageTiledClip(g, border, panelX, 240 - borderH, panelW, borderH, Collision.transform(false, true), 0, 0, borderW, borderH);
        if (selected >= 0 && selected < count) {
            int rows = Math.min(3, count);
            Image cursor = MathUtil.loadImage("/u_9.png");
            int rowW = 96;
            int rowH = 23;
            int rowX = panelX + 5;
            int rowTop = 115;
            int rowStep = 25;

            for (int r = 0; r < rows; ++r) {
                int rowY = rowTop + rowStep * r;
                painter.fillPanel(g, rowX, rowY, rowW, rowH, 1187113, true);
                if (first + r == selected) {
                    painter.drawImage(cursor, Collision.transform(false, false), rowX - 1, rowY + rowH - cursor.getHeight() + 1);
                    painter.drawImage(cursor, Collision.transform(true, false), rowX + rowW - cursor.getWidth() + 1, rowY + rowH - cursor.getHeight() + 1);
                    g.setColor(16747898);
                } else {
                    g.setColor(14805959);
                }

                painter.drawTextStyled(g, skills[first + r].name, rowX + 48, rowY + 11 + 2, Collision.CENTER, true, false, 0);
            }

            drawVerticalScroll(g, selected, count, rowX + 100, rowTop, 71);
            int descW = 104;
            int descH = 32;
            int descX = panelX + 6;
            int descY = 192;
            painter.fillPanel(g, descX, descY, descW, descH, 11512455, true);
            drawWrappedText(g, tick * 2, description, descX + 4, 193, 96, 28, new int[]{1187113, 1187113});
            Item skill = skills[selected];
            // The cost is a percentage of the pool maximum plus a flat amount. With maxMp 200, a
            // percentage of 10 and a flat 5, the cost is 200 * 10 / 100 + 5 = 25.
            int cost = skill.costType == 0 ? hero.maxMp * skill.mpCostPercent / 100 + skill.mpCostFlat : hero.maxRage * skill.rageCostPercent / 100 + skill.rageCostFlat;
            int current = skill.costType == 0 ? hero.mp : hero.rage;
            if (skill.costType == 0) {
                Image icon = MathUtil.loadImage("/u_37.png");
                painter.drawImage(icon, 0, panelX + 15, 96);
                // "25/" is drawn right-aligned at this x and the current value left-aligned from
                // the same x, so the two read as one "cost/current" string.
                drawGlyphText(g, (byte) 5, 0, cost + "/", panelX + 54 + 25, 100, (byte) 1);
                drawGlyphNumber(g, (byte) 5, 0, current, panelX + 54 + 25, 100, (byte) 0);
            }

        }
    }

    /**
     * Draws the selected unit's card on the bottom strip. Enemies get a single fixed face, and
     * heroes get the face column for their tier, out of three.
     */
    public static void drawRoleStatus(Graphics g, BattleUnit unit) {
        int barY = 266;
        drawBackdrop(g, 0, barY, 240, 54, (byte) 1);
        Image plate = MathUtil.loadImage("/u_22.png");
        painter.drawImage(plate, 0, 0, 320 - plate.getHeight() - 13);
        if (unit instanceof Enemy) {
            Image face = MathUtil.loadImage("/u_53.png");
            painter.drawRegion(face, 0, 0, face.getWidth(), face.getHeight(), 0, 0, 320 - face.getHeight(), 0);
        } else {
            Image faces = MathUtil.loadImage("/u_38.png");
            int faceW = faces.getWidth() / 3;
            int faceH = faces.getHeight();
            painter.drawRegion(faces, unit.tier * faceW, 0, faceW, faceH, 0, 0, 320 - faceH, 0);
        }

        drawRoleGauges(g, 0, barY, unit);
    }

    /**
     * Draws the hp gauge for every unit. Heroes also get an mp gauge and a rage gourd. Enemies
     * have only one gauge, so theirs is moved 10 pixels down. maxHp, maxMp and maxRage must not be
     * zero because they are divisors.
     */
    private static void drawRoleGauges(Graphics g, int x, int y, BattleUnit unit) {
        int labelX = 100;
        int top = y + 12;
        Image label = MathUtil.loadImage("/u_20.png");
        Image names = MathUtil.loadImage("/u_23.png");
        Image bars = MathUtil.loadImage("/u_21.png");
        int labelH = label.getHeight();
        int nameH = names.getHeight() / 2;
        int nameW = names.getWidth();
        int barH = bars.getHeight() / 3;
        int barW = bars.getWidth();
        int shift = unit instanceof Enemy ? 10 : 0;
        painter.drawImage(label, 0, labelX, top + shift);
        painter.drawRegion(names, 0, 0, nameW, nameH, 0, 108, top + 3 + shift, 0);
        drawIconStrip(g, (byte) 5, 0, GameMenu.encodeText(unit.hp + "/" + unit.maxHp), 140, top + 3 + shift, (byte) 0);
        painter.drawRegion(bars, 0, 0, barW, barH, 0, 136, top + 10 + shift, 0);
        painter.drawRegion(bars, 0, barH, barW * unit.hp / unit.maxHp, barH, 0, 136, top + 10 + shift, 0);
        if (!(unit instanceof Enemy)) {
            painter.drawImage(label, 0, labelX, top + labelH + 2);
            painter.drawRegion(names, 0, nameH, nameW, nameH, 0, 108, top + labelH + 3 + 2, 0);
            drawIconStrip(g, (byte) 5, 0, GameMenu.encodeText(unit.mp + "/" + unit.maxMp), 140, top + 3 + bars.getHeight() + 2, (byte) 0);
            painter.drawRegion(bars, 0, 0, barW, barH, 0, 136, top + 10 + labelH + 2, 0);
            painter.drawRegion(bars, 0, barH * 2, barW * unit.mp / unit.maxMp, barH, 0, 136, top + 10 + labelH + 2, 0);
            Image gourd = MathUtil.loadImage("/u_47.png");
            int gourdW = gourd.getWidth() / 2;
            int gourdH = gourd.getHeight();
            // the right half of the gourd image is the filled state, shown up to the current rage
            painter.drawRegion(gourd, 0, 0, gourdW, gourdH, 0, 240 - gourdW - 5, 31, 0);
            // The filled part is as tall as gourdH * rage / maxRage and is drawn from the bottom
            // up. With gourdH 40, rage 30 and maxRage 100 that is 12 pixels, taken from source y
            // 28 and drawn at y 31 + 28 = 59.
            painter.drawRegion(gourd, gourdW, gourdH - gourdH * unit.rage / unit.maxRage, gourdW, gourdH * unit.rage / unit.maxRage, 0, 240 - gourdW - 5, 31 + gourdH - gourdH * unit.rage / unit.maxRage, 0);
        }
    }

    /**
     * Draws the training screen: the current and next realm with its cost (or the remaining points
     * at the top realm), then up to three realm rows from first. A realm of 0 shows as none.
     */
    public static void drawTrainingPanel(Graphics g, int first, int selected, int lastIndex, int offset, int tick) {
        int textX = offsetX + 12;
        g.setColor(2503180);
        String stage = GameData.party.getRealm() > 0 ? GameData.realmNames[GameData.party.getRealm() - 1] : "无";
        painter.drawTextStyled(g, "你正处于：" + stage, textX, 80, 0, true, false, 0);
        if (GameData.party.getRealm() + 1 <= 10) {
            String next = "下一级别：" + GameData.realmNames[GameData.party.getRealm()];
            painter.drawTextStyled(g, next, textX, 100, 0, true, false, 0);
            painter.drawTextStyled(g, "升级需仙缘：" + GameData.realmCosts[GameData.party.getRealm()], textX, 120, 0, true, false, 0);
        } else {
            painter.drawTextStyled(g, "下一级别：无", textX, 100, 0, true, false, 0);
            painter.drawTextStyled(g, "剩余仙缘：" + GameData.party.getDestiny(), textX, 120, 0, true, false, 0);
        }

        int boxW = 154;
        int boxH = 100;
        int boxX = offsetX + (screenWidth - boxW) / 2;
        int boxY = 138;
        drawDialogPanel(g, boxX, boxY, boxW, boxH);
        int visibleRows = 3;
        int rowW = 138;
        int rowH = 22;
        int rowX = boxX + 8;
        int rowTop = 148;
        int rowStep = 28;
        Image cursor = MathUtil.loadImage("/u_9.png");
        int cursorW = cursor.getWidth();
        int cursorH = cursor.getHeight();

        for (int r = 0; r < visibleRows; ++r) {
            int index = first + r;
            // Rows are drawn for indices up to lastIndex - offset. Each row shows the realm name
            // at index + offset and only appears when that index exists.
            if (index < lastIndex - offset + 1) {
                int fill;
                int textColor;
                // Row 0 always gets the highlighted fill whatever the selection. The selection is
                // shown only by the cursor corners.
                if (index == 0) {
                    fill = buttonColors[1];
                    textColor = 14805959;
                } else {
                    fill = buttonColors[0];
                    textColor = 2503180;
                }

                if (index + offset < GameData.realmNames.length) {
                    painter.fillPanel(g, rowX, rowTop + r * rowStep, rowW, rowH, fill, true);
                    g.setColor(textColor);
                    painter.drawTextStyled(g, GameData.realmNames[index + offset], rowX + 10, rowTop + r * rowStep + 11, Collision.LEFT_VCENTER, true, false, 0);
                    if (index == selected) {
                        painter.drawImage(cursor, Collision.transform(false, false), rowX - 2, rowTop + r * rowStep + rowH - cursorH + 2);
                        painter.drawImage(cursor, Collision.transform(true, false), rowX + rowW - cursorW + 2, rowTop + r * rowStep + rowH - cursorH + 2);
                    }
                }
            }
        }

        // At the final realm a congratulation text is drawn over the list box.
        if (GameData.party.getRealm() == lastIndex) {
            drawWrappedText(g, tick, "恭喜，元婴已经修炼到天仙期，你已经成为一代高手，可以在修真秘鉴的高手榜查看自己的排名。", boxX + 8, 143, 138, 90, new int[]{2503180, 2503180});
        }

    }

    /**
     * Draws the atlas with three section tabs and up to four of its ten entries from first. Tab 0
     * lists masters and the player's place, and tabs 1 and 2 list weapons and beasts, with entries
     * not yet found shown as question marks.
     */
    public static void drawAtlasPanel(Graphics g, int tab, int first, int selected) {
        int panelW = 146;
        int panelH = 120;
        int panelX = offsetX + (screenWidth - panelW) / 2;
        int panelY = 104;
        Image activeTab = MathUtil.loadImage("/u_13.png");
        Image inactiveTab = MathUtil.loadImage("/u_6.png");
        int inactiveH = inactiveTab.getHeight();
        int tabX = panelX;
        int tabY = 105 - inactiveH;
        int tabStep = activeTab.getWidth() + 2;

        for (int k = 0; k < 3; ++k) {
            if (tab != k) {
                painter.drawImage(inactiveTab, Collision.transform(false, false), tabX + tabStep * k, tabY);
                g.setColor(0);
                painter.drawTextStyled(g, sectionNames[k], tabX + tabStep * k + activeTab.getWidth() / 2, tabY + activeTab.getHeight() / 2 - 1, Collision.CENTER, true, false, 0);
            }
        }

        int activeTabY = tabY - 2;
        painter.fillStriped(g, panelX, panelY, panelW, panelH, true, boxColors);
        painter.drawImage(activeTab, Collision.transform(false, false), tabX + tabStep * tab, activeTabY);
        painter.drawTextColoredStyled(g, sectionNames[tab], tabX + tabStep * tab + activeTab.getWidth() / 2, activeTabY + activeTab.getHeight() / 2, Collision.CENTER, textColors, true);
        int rowW = 138;
        int rowH = 23;
        int rowX = panelX + 4;
        int rowTop = 114;
        Image cursor = MathUtil.loadImage("/u_9.png");
        int cursorW = cursor.getWidth();
        int cursorH = cursor.getHeight();
        int rowStep = 26;

        for (int r = 0; r < 4; ++r) {
            int index = first + r;
            if (index < 10) {
                int fill;
                int textColor;
                if (index == selected) {
                    fill = buttonColors[1];
                    textColor = 14805959;
                } else {
                    fill = buttonColors[0];
                    textColor = 2503180;
                }

                painter.fillPanel(g, rowX, rowTop + r * rowStep, rowW, rowH, fill, true);
                if (tab == 0) {
                    g.setColor(textColor);
                    String line = (index + 1) + "." + GameData.masterRanks[index][0] + " " + GameData.masterRanks[index][1];
                    painter.drawTextStyled(g, line, rowX + 10, rowTop + r * rowStep + 11, Collision.LEFT_VCENTER, true, false, 0);
                    g.setColor(2503180);
                    painter.drawTextStyled(g, "你当前位置为：", panelX, 227, 0, true, false, 0);
                    g.setColor(16711680);
                    // The player's place counts down from the realm: realm 1 gives 10 and realm 10
                    // gives 1. With realm 0, no place is shown. This footer is redrawn for every
                    // visible row at the same spot.
                    painter.drawTextStyled(g, GameData.party.getRealm() > 0 ? "" + (10 - GameData.party.getRealm() + 1) : "无", panelX + 105, 227, 0, true, false, 0);
                } else {
                    g.setColor(textColor);
                    if (tab == 1) {
                        // An entry is revealed when its second column in the atlas table equals 1.
                        String line = GameData.itemAtlas[index][1] == 1
                                ? (index + 1) + "." + GameData.weaponNames[index]
                                : (index + 1) + "." + "？？？？";
                        painter.drawTextStyled(g, line, rowX + 8, rowTop + r * rowStep + 11, Collision.LEFT_VCENTER, true, false, 0);
                    } else if (tab == 2) {
                        String line = GameData.monsterAtlas[index][1] == 1
                                ? (index + 1) + "." + GameData.beastNames[index]
                                : (index + 1) + "." + "？？？？";
                        painter.drawTextStyled(g, line, rowX + 8, rowTop + r * rowStep + 11, Collision.LEFT_VCENTER, true, false, 0);
                    }
                }

                if (index == selected) {
                    painter.drawImage(cursor, Collision.transform(false, false), rowX - 2, rowTop + r * rowStep + rowH - cursorH + 2);
                    painter.drawImage(cursor, Collision.transform(true, false), rowX + rowW - cursorW + 2, rowTop + r * rowStep + rowH - cursorH + 2);
                }
            }
        }

    }

    /**
     * Draws one atlas entry: page 0 for masters, 1 for weapons, 2 for beasts and 3 for items, with
     * a heading and a wrapped, scrolling description in a striped frame.
     */
    public static void drawAtlasDetail(Graphics g, int unused, int index, int page, int tick, Item[] items) {
        int boxW = 130;
        int boxH = 146;
        int boxX = offsetX + (screenWidth - boxW) / 2;
        int boxY = 93;
        drawDialogPanel(g, boxX, boxY, boxW, boxH);
        int frameW = 110;
        int frameH = 72;
        int frameX = boxX + 10;
        int frameY = 143;
        int textW = 98;
        int textH = 62;
        int textX = frameX + 6;
        int textY = 148;
        int[] frameColors = {8496241, 7780196};
        painter.fillStriped(g, frameX, frameY, frameW, frameH, true, frameColors);
        int[][] stageColors = {{953600, 7995233}, {953600, 7995233}, {11840, 1894399}, {11840, 1894399}, {11840, 1894399},
                {11840, 1894399}, {11840, 1894399}, {11840, 1894399}, {4128909, 15950335}, {4128909, 15950335}};
        int[] textColor = {2503180, 2503180};
        if (page == 0) {
            g.setColor(textColor[0]);
            painter.drawTextStyled(g, GameData.masterRanks[index][1], boxX + 10, 101, 0, true, false, 0);
            painter.drawTextStyled(g, "修仙阶段： ", boxX + 10, 121, 0, true, false, 0);
            // Master stages are coloured from stageColors[9 - index], so index must be between 0
            // and 9.
            painter.drawTextColoredStyled(g, GameData.masterRanks[index][0], boxX + 10 + 70, 121, 0, stageColors[9 - index], true);
        } else if (page == 3) {
            if (items != null && index < items.length) {
                g.setColor(textColor[0]);
                painter.drawTextStyled(g, items[index].name, boxX + 10, 116, 0, false, false, 0);
            }
        } else {
            g.setColor(textColor[0]);
            if (page == 1) {
                painter.drawTextBold(g, GameData.weaponNames[index], boxX + 10, 116, 0);
            } else if (page == 2) {
                painter.drawTextBold(g, GameData.beastNames[index], boxX + 10, 116, 0);
            }
        }

        // Page 3 builds its text from the item and needs items and that index to be valid. The
        // other pages read GameData.bookDescriptions[page][index].
        if (page == 3) {
            String text;
            if (items[index].category == 0) {
                text = items[index].name + ":" + items[index].level + "级|" + GameMenu.describeStats(items[index]) + items[index].description;
            } else {
                text = items[index].description;
            }

            drawWrappedText(g, tick, text, textX, textY, textW, textH, textColor);
        } else {
            drawWrappedText(g, tick, GameData.bookDescriptions[page][index], textX, textY, textW, textH, textColor);
        }

    }

    /**
     * Lists the current stage's monster drops, up to four rows. cursor[0] is the first visible
     * index and cursor[1] the selected one.
     */
    public static void drawDropList(Graphics g, int[] cursor, Item[] drops) {
        int titleX = offsetX + screenWidth / 2;
        int titleY = 88;
        g.setColor(7780196);
        painter.drawTextBold(g, GameData.stage.name, titleX, titleY, Collision.CENTER);
        painter.drawTextBold(g, "怪物掉落", offsetX + 15, 102, 0);
        int boxW = 150;
        int boxH = 110;
        int boxX = offsetX + (screenWidth - boxW) / 2;
        int boxY = 124;
        drawDialogPanel(g, boxX, boxY, boxW, boxH);
        int visibleRows = 4;
        int rowW = 130;
        int rowH = 20;
        int rowX = offsetX + (screenWidth - rowW) / 2;
        int rowTop = 132;
        int rowStep = 24;
        Image cursorImage = MathUtil.loadImage("/u_9.png");
        int cursorW = cursorImage.getWidth();
        int cursorH = cursorImage.getHeight();

        for (int r = 0; r < visibleRows; ++r) {
            int index = cursor[0] + r;
            if (index < drops.length) {
                int fill = index == cursor[1] ? buttonColors[1] : buttonColors[0];
                int textColor = index == cursor[1] ? 14805959 : 2437385;
                painter.fillPanel(g, rowX, rowTop + r * rowStep, rowW, rowH, fill, true);
                g.setColor(textColor);
                painter.drawTextBold(g, drops[index].name, rowX + 65, rowTop + r * rowStep + 10, Collision.CENTER);
                if (index == cursor[1]) {
                    painter.drawImage(cursorImage, Collision.transform(false, false), rowX - 1, rowTop + r * rowStep + rowH - cursorH + 1);
                    painter.drawImage(cursorImage, Collision.transform(true, false), rowX + rowW - cursorW + 1, rowTop + r * rowStep + rowH - cursorH + 1);
                }
            }
        }

    }

    /**
     * Builds the forum client once with the screen size and placement arguments and keeps it for
     * every later forum call.
     */
    private static void ensureForum() {
        if (forum == null) {
            forum = new QQForum_2(GameMIDlet.instance, GameMIDlet.forumConfig, Collision.display, Collision.getForumUser(), Collision.getForumChannel(), 240, 320, 39, 53, "");
        }
    }

    /**
     * Opens the forum page and blocks, checking once a second, until the forum leaves its board
     * view. Any Throwable is caught and reported with a retry message.
     */
    public static void showCommunity() {
        try {
            ensureForum();
            forum.enterPage(10);

            while (forum.isInForumBBS()) {
                Thread.sleep(1000L);
            }
        } catch (Throwable e) {
            MathUtil.showError("进入QQ论坛发生了错误。请重试。", e);
        }
    }

    /**
     * Shows a connecting message, requests ranking data with a new listener, and waits for
     * notifyInfo to fill rankResponse. On a reply it splits the reply into at most ten rows and
     * runs the ranking viewer, then clears the reply.
     */
    public static void showRanking() {
        painter.reset();
        rankResponse = null;
        Graphics g = painter.getGraphics();
        g.setColor(16777215);
        painter.drawTextBold(g, "正在连接...", 240 / 2, 320 / 3, Collision.CENTER);
        GameMenu.refreshScreen();
        // The connecting flag stays set while the request is in progress and is cleared on both
        // exit paths below.
        Collision.connecting = true;
        ensureForum();
        forum.getRankData(3, new GameScreen());
        int waited = 0;

        // wait up to 35 seconds for notifyInfo to deliver the ranking
        while (rankResponse == null && waited < 350) {
            ++waited;
            GameData.delay(100L);
        }

        // When the wait times out, the method returns after clearing Collision.connecting and
        // restoring full-screen mode, as the success path below does.
        if (waited >= 350) {
            GameData.canvas.setFullScreenMode(true);
            Collision.connecting = false;
            return;
        }

        if (rankResponse != null) {
            GameData.canvas.setFullScreenMode(true);
            Collision.pendingRedraw = false;
            Collision.connecting = false;
            // Rows are separated by "|#|". Each row still holds '|'-separated fields that
            // runRankLoop splits.
            rankRows = MathUtil.splitRows(rankResponse, "|#|", 10);
            runRankLoop();
            rankResponse = null;
        }
    }

    /**
     * Runs the ranking viewer until back is pressed. The up and down keys scroll a page of up to
     * ten rows, and confirm opens the forum, blocking until the forum leaves its board view.
     */
    public static void runRankLoop() {
        boolean running = true;
        // Each column array has a header in slot 0 and one entry per row after it, so rank k is
        // the string of k.
        String[] ranks = new String[rankRows.length + 1];
        ranks[0] = "排名";

        for (int k = 1; k < ranks.length; ++k) {
            ranks[k] = String.valueOf(k);
        }

        String[] scores = new String[rankRows.length + 1];
        scores[0] = "积分";

        for (int k = 1; k < scores.length; ++k) {
            // Field 0 of each row is its score and field 1 its nickname. A row that splits to null
            // leaves that slot null, and drawRankPage then skips it.
            String[] fields = MathUtil.split(rankRows[k - 1], '|', 5555);
            if (fields != null) {
                scores[k] = fields[0];
            }
        }

        String[] nicknames = new String[rankRows.length + 1];
        nicknames[0] = "昵称";

        for (int k = 1; k < nicknames.length; ++k) {
            String[] fields = MathUtil.split(rankRows[k - 1], '|', 5555);
            if (fields != null) {
                nicknames[k] = fields[1];
            }
        }

        // The page shows at most ten rows. With 15 rows, top can range from 0 to 15 - 10 = 5; with
        // no rows the page is empty and top stays 0.
        int pageSize = Math.min(10, rankRows.length);
        int top = 0;
        String[] pageRanks = new String[pageSize + 1];
        pageRanks[0] = ranks[0];
        String[] pageScores = new String[pageSize + 1];
        pageScores[0] = scores[0];
        String[] pageNicknames = new String[pageSize + 1];
        pageNicknames[0] = nicknames[0];
        // This copies the first page of up to ten rows in after the header slot of each page
        // array.
        MathUtil.copyArray(ranks, top + 1, pageRanks, 1, pageSize);
        MathUtil.copyArray(scores, top + 1, pageScores, 1, pageSize);
        MathUtil.copyArray(nicknames, top + 1, pageNicknames, 1, pageSize);
        int frames = 0;

        while (running) {
            Collision.pollInput();
            ++frames;
            // The page is drawn before this frame's key is handled, so a scroll becomes visible on
            // the next frame.
            drawRankPage("QQ积分榜单", pageRanks, pageScores, pageNicknames);
            if (Collision.isKeyPressed(1)) {
                --top;
            } else if (Collision.isKeyPressed(16)) {
                ++top;
            } else if (Collision.isBackPressed()) {
                running = false;
            } else if (Collision.isConfirmPressed()) {
                try {
                    ensureForum();
                    forum.enterPage(10);

                    while (forum.isInForumBBS()) {
                        Thread.sleep(1000L);
                    }
                } catch (Throwable e) {
                    MathUtil.showError("进入QQ论坛发生了错误。请重试。", e);
                }
            }

            Collision.endInput();
            // top is clamped after every key press, and the page arrays are refilled from the new
            // top each frame.
            top = MathUtil.clamp(top, 0, rankRows.length - pageSize);
            MathUtil.copyArray(ranks, top + 1, pageRanks, 1, pageSize);
            MathUtil.copyArray(scores, top + 1, pageScores, 1, pageSize);
            MathUtil.copyArray(nicknames, top + 1, pageNicknames, 1, pageSize);
            GameMenu.refreshScreen();
        }
    }

    /**
     * Draws the ranking page straight into the painter's graphics: a tiled background plus a
     * centered copy, the title, and three columns starting at x 16, 71 and 126, with row 0 as the
     * header.
     */
    private static void drawRankPage(String title, String[] ranks, String[] scores, String[] nicknames) {
        Graphics g = painter.getGraphics();
        Image background = MathUtil.loadImage("/QQForum/background.png");
        drawImageFill(g, background, 0, 0, 240, 320);
        g.drawImage(background, 120, 160, Collision.CENTER);
        int headerH = 25;
        painter.drawTextColored(g, title, 120, headerH / 2, Collision.CENTER, textColors);
        int rankX = 16;
        int scoreX = 71;
        int nicknameX = 126;
        int rowH = Collision.fontHeight + 1 + 1;
        g.setColor(16777215);

        for (int k = 0; k < scores.length; ++k) {
            if (scores[k] != null) {
                painter.drawTextBold(g, ranks[k], rankX, headerH + k * rowH + rowH / 2, Collision.LEFT_VCENTER);
                painter.drawTextBold(g, scores[k], scoreX, headerH + k * rowH + rowH / 2, Collision.LEFT_VCENTER);
                painter.drawTextBold(g, nicknames[k], nicknameX, headerH + k * rowH + rowH / 2, Collision.LEFT_VCENTER);
            }
        }

        drawScreenBottomBar(g);
    }

    /**
     * Shows the current score, then offers upload or forum browsing. Uploading requires a positive
     * score, turns game keys off, sends the score with a new listener, and waits, checking every
     * 200 ms, while the forum is in its board view. Any Throwable is reported.
     */
    public static void showScoreUpload() {
        try {
            int score = currentScore();
            GameMenu.showMessage("当前积分：" + score);
            drawPageHeader(GameData.screen, (byte) 4, (byte) 10, (byte) 12);
            drawChoiceBox(GameData.screen, GameMenu.shopOrder, GameMenu.shopItems, 0, 10);
            // A reply left over from an earlier request is shown once and then cleared.
            if (rankResponse != null) {
                GameMenu.showMessage(rankResponse);
                rankResponse = null;
            }

            GameMenu.refreshScreen();
            int choice = GameMenu.selectOption(null, pointMenuLabels[0] + "|" + pointMenuLabels[1]);
            // -1 from selectOption means cancelled. 0 uploads and 1 opens the forum.
            if (choice == -1) {
                return;
            }

            if (choice == 0) {
                if (currentScore() <= 0) {
                    GameMenu.showMessage("积分为0,无法上传");
                    return;
                }

                GameMenu.keysEnabled = false;
                ensureForum();
                GameScreen listener = new GameScreen();
                rankResponse = null;
                forum.uploadUserData(score, "", 0, 0, "", "", "", listener);

                while (forum.isInForumBBS()) {
                    Thread.sleep(200L);
                }
            } else if (choice == 1) {
                ensureForum();
                forum.enterPage(10);

                while (forum.isInForumBBS()) {
                    Thread.sleep(1000L);
                }
            }
        } catch (Throwable e) {
            MathUtil.showError("QQ积分操作发生了错误。请重试。", e);
        }

    }

    /**
     * Score = realm * 15 + wins * 10 + 10 for each side task whose global has reached its target.
     * Realm 3, 20 wins and 4 finished tasks give 45 + 200 + 40 = 285.
     */
    public static int calculateScore() {
        int stageScore = GameData.party.getRealm() * 15;
        int victoryScore = GameData.wins * 10;
        int completed = 0;

        for (int k = 0; k < GameData.sideTasks.length; ++k) {
            if (GameData.globals[GameData.sideTasks[k][0]] >= GameData.sideTasks[k][1]) {
                ++completed;
            }
        }

        return stageScore + victoryScore + completed * 10;
    }

    public static int currentScore() {
        return calculateScore();
    }

    /**
     * Called by the forum library with an event code. Only event 1 reads the server reply.
     */
    public void notifyInfo(int event) {
        if (event == 1) {
            String[] response = forum.getServerRespone();
            // Only a response whose first field is "0" and whose second field is non-null is
            // accepted. Any other event or response leaves rankResponse null, so the waiting loop
            // in showRanking keeps polling.
            if (response != null && response.length > 1 && response[0] != null && response[1] != null && response[0].equals("0")) {
                rankResponse = response[1];
            }
        }
    }

    /**
     * Runs a blocking promotion loop until confirm (returns 0) or back (returns -1). It cycles
     * three images every 15 frames and scrolls a text under them, with soft-key labels at y 294.
     */
    public static int checkPromo(Graphics g) {
        int result = 0;
        boolean running = true;
        String[] frames = {"/tuiguang1.png", "/tuiguang2.png", "/tuiguang3.png"};
        Image image = MathUtil.loadImage("/tuiguang1.png");
        String text = "《七界传说2鬼域之旅》让别人眼红哥，万众期待仙侠神作七界传说2火爆下载";
        int imageY = (320 - image.getHeight()) / 4;
        int textY = imageY + image.getHeight() + 10;
        int ticks = 0;
        int frame = 0;

        while (running) {
            Collision.pollInput();
            if (Collision.isConfirmPressed()) {
                result = 0;
                running = false;
            } else if (Collision.isBackPressed()) {
                result = -1;
                running = false;
            }

            Collision.endInput();
            ++ticks;
            painter.reset();
            // The frame advances on every 15th tick and wraps after frame 2, so each image stays
            // on screen for 15 frames.
            if (ticks % 15 == 0) {
                ++frame;
            }

            if (frame > 2) {
                frame = 0;
            }

            // The current frame's image is loaded again on every pass through the loop.
            Image current = MathUtil.loadImage(frames[frame]);
            g.drawImage(current, 240 / 2, imageY, Collision.TOP_CENTER);
            drawWrappedTextDefault(g, ticks, text, 20, textY, 240 - 40, 320 - textY - Collision.lineHeight - 6);
            g.setColor(-1);
            g.drawString("免费下载", 0, 294, Collision.LEFT_TOP);
            g.drawString("退出", 240, 294, Collision.RIGHT_TOP);
            GameMenu.refreshScreen();
        }

        return result;
    }

    static {
        // centerX is the screen middle, 120, and bottomY is 320 - 80 + 6 = 246.
        centerX = 240 / 2;
        bottomY = 320 - 80 + 6;
        menuLabels = new String[]{"技能", "更换", "查看", "操作", "购买", "锻造"};
        // Ten glyph fonts, each given as {width, height} and parallel to iconPaths. Font 4 is 6x7
        // and font 3 is 5x5.
        iconSizes = new byte[][]{{5, 7}, {5, 7}, {6, 7}, {5, 5}, {6, 7}, {6, 7}, {6, 7}, {14, 19}, {14, 33}, {11, 13}};
        iconPaths = new String[]{"/u_10.png", "/u_11.png", "/u_12.png", "/u_32.png", "/u_17.png", "/u_15.png", "/u_26.png", "/u_48.png", "/u_50.png", "/u_49.png"};
        bannerColors = new int[]{1990798, 6216920, 4825759};
        gradientStops = new int[][]{{535608, 6216920, 4825759}, {535608, 6216920, 16756333}, {535608, 2706003}, {535608, 6216920, 4825759}};
        cellNormal = 0;
        cellSelected = 1;
        cellDisabled = 2;
        cellHighlight = 3;
        // cellPlain and cellActive are the 0 and 1 values used to index buttonColors and
        // buttonTextColors.
        cellPlain = 0;
        cellActive = 1;
        goldColors = new int[]{3757896, 12044927, 14805959};
        dialogColors = new int[]{2571809, 13097919, 6392920};
        dialogTextColors = new int[]{3177873, 13980717};
        selectedColors = new int[]{1845274, 14805959, 7780196};
        slotBackColors = new int[]{3370025, 5218876, 0};
        emptySlotColors = new int[]{0, 0, 0};
        listColors = new int[]{2503180, 14805959, 14805959};
        cardBorderColors = new int[]{13689005, 15397850, 14805959};
        tipColors = new int[]{1367990, 603304};
        promptColors = new int[]{16774766, 16339464};
        gridColors = new int[]{35197, 2706003, 9568246, 2220753};
        textColors = new int[]{14149570, 6524248};
        singleColor = new int[]{0};
        labelStyle = new int[]{0, 0};
        heroColors = new int[]{16510118, 9712647};
        confirmColors = new int[]{2897936, 12111250};
        borderColors = new int[]{8496250, 11980173};
        statColors = new int[]{5205073, 14805960};
        boxColors = new int[]{8496241, 11980173};
        barColors = new int[]{7780196, 7780196};
        tintColors = new int[]{4825759, 4825759, 3111565, 3111565};
        captionColors = new int[]{6478003, 16759117};
        titleColors = new int[]{4660485, 16759117, 16777215};
        buttonFrameColors = new int[]{6392920, 7780196};
        okColors = new int[]{16439205, 16439205};
        blackout = false;
        shakeTicks = 0;
        shakeHorizontal = false;
        shakeVertical = false;
        flashTicks = 0;
        flashColor = 0;
        rowGap = 5;
        cachedData = null;
        levelTable = null;
        cacheIndex = null;
        defaultLimit = 15;
        lastCameraX = 0;
        pendingCode = 0;
        currentRole = null;
        scrollX = 0;
        lastX = 0;
        lastY = 0;
        lastPage = 0;
        selectedRole = null;
        sectionNames = new String[]{"高手榜", "神兵谱", "神兽录"};
        rankResponse = null;
        rankRows = null;
        pointMenuLabels = new String[]{"积分上传", "查询积分"};
    }
}
