package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Shared helpers: random numbers, arrays, text splitting and measuring, cached images, sound,
 * vibration, the game's texts ("/text.txt") and the platform settings read by GameCore.
 */
public class MathUtil {

    /**
     * When set, dialogs and timed messages are only printed to the console.
     */
    public static boolean debug = false;

    // Platform settings read by GameCore's billing hooks.
    public static boolean mdoEnabled = false;
    public static String smsPrefix = "";
    public static int configValue = 0;
    public static int levelLimit = 0;

    /**
     * False while the volume setting is 0; sounds are then remembered but not started.
     */
    public static boolean musicOn = true;

    private static final Random random = new Random();

    /** Pictures and UI images of loadImage, by path. */
    private static final Hashtable pictures = new Hashtable();
    /** Animation images of getImage and getPalettedImage, and their use counts, by key. */
    private static final Hashtable sheets = new Hashtable();
    private static final Hashtable useCounts = new Hashtable();

    private static Hashtable texts;

    private static Player player;
    /** Sound in player, and the last looping sound, which startMusic starts again. */
    private static int playing = -1;
    private static int musicId = -1;

    // ---- Random numbers and ranges -----------------------------------------

    /**
     * Random value from 0 to n, both included, so nextRandom(99) < rate hits rate times in 100.
     */
    public static int nextRandom(int n) {
        return randomRange(0, n);
    }

    /**
     * Random value from 0 up to n, n excluded (n may be negative); 0 for n 0.
     */
    public static int randomInt(int n) {
        if (n == 0) {
            return 0;
        }
        // Random.nextInt needs a positive bound, so the sign is taken off and put back:
        // randomInt(-3) gives 0, -1 or -2.
        int value = random.nextInt(Math.abs(n));
        return n < 0 ? -value : value;
    }

    /**
     * Random value between a and b, both included, given in either order.
     */
    public static int randomRange(int a, int b) {
        // randomRange(5, 2) is 2 + nextInt(4), so 2 to 5.
        return Math.min(a, b) + random.nextInt(Math.abs(b - a) + 1);
    }

    /**
     * value kept between the two bounds, in either order (BattleUnit clamps a step between 0
     * and a negative distance when it walks left or up).
     */
    public static int clamp(int value, int min, int max) {
        // clamp(-7, 0, -5) gives -5, and clamp(3, 0, -5) gives 0.
        return Math.max(Math.min(min, max), Math.min(Math.max(min, max), value));
    }

    /**
     * value brought into min..max by wrapping round, so max + 1 gives min and min - 1 gives max.
     */
    public static int wrapIndex(int value, int min, int max) {
        int span = max - min + 1;
        // An empty range (max below min) always gives min.
        if (span <= 0) {
            return min;
        }
        // Java's % keeps the sign of the left side, so a negative offset is moved up by span:
        // wrapIndex(-1, 0, 4) gives offset -1, then 4.
        int offset = (value - min) % span;
        return min + (offset < 0 ? offset + span : offset);
    }

    /**
     * True when the rectangles (left, top, right, bottom), edges included, share a point.
     */
    public static boolean rectOverlap(int left1, int top1, int right1, int bottom1,
            int left2, int top2, int right2, int bottom2) {
        // Edges count, so rectangles that only touch (right1 equal to left2) overlap.
        return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1;
    }

    // ---- Arrays -------------------------------------------------------------

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static short[] copyShorts(short[] values) {
        return copyShorts(values, false);
    }

    /**
     * Copy of values; with dropRepeats every value is kept only once, at its first place.
     */
    public static short[] copyShorts(short[] values, boolean dropRepeats) {
        if (values == null) {
            return null;
        }
        short[] copy = new short[values.length];
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            boolean seen = false;
            // Each value is compared with every value kept so far, not with the whole input.
            for (int j = 0; dropRepeats && j < count; j++) {
                seen |= copy[j] == values[i];
            }
            if (!seen) {
                copy[count++] = values[i];
            }
        }
        // Trimmed to count, so dropped repeats leave no zeros at the end.
        short[] result = new short[count];
        System.arraycopy(copy, 0, result, 0, count);
        return result;
    }

    public static int[] copyInts(int[] values) {
        int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    /**
     * Sets every element to null, so the objects can be collected; a null array is left alone.
     */
    public static void clearArray(Object[] array) {
        for (int i = 0; array != null && i < array.length; i++) {
            array[i] = null;
        }
    }

    public static boolean containsValue(int value, int[] values) {
        return findIndex(value, values) >= 0;
    }

    public static boolean containsId(int id, short[] ids) {
        return indexOf(id, ids) >= 0;
    }

    /**
     * Index of the first id equal to value, or -1.
     */
    public static int indexOf(int value, short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first element equal to value, or -1.
     */
    public static int findIndex(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sorted copy of values, smallest first when ascending; repeated values are kept.
     */
    public static short[] sortShorts(short[] values, boolean ascending) {
        short[] sorted = copyShorts(values, false);
        for (int i = 1; i < sorted.length; i++) {
            short value = sorted[i];
            int j = i;
            // Insertion sort; the strict comparison never moves a value past an equal one, so
            // repeats keep their order.
            while (j > 0 && (ascending ? sorted[j - 1] > value : sorted[j - 1] < value)) {
                sorted[j] = sorted[j - 1];
                j--;
            }
            sorted[j] = value;
        }
        return sorted;
    }

    /**
     * Splits total into parts values that add up to total. Each value but the last differs from
     * the even share by up to percent per cent of it; the last one takes what is left.
     */
    public static int[] spreadValues(int total, int parts, int percent) {
        int[] values = new int[parts];
        // parts of 0 throws ArithmeticException here. spreadValues(100, 4, 10): share 25 and
        // spread 2, the first three fall in 23..27, the last lies between 19 and 31.
        int share = total / parts;
        int spread = share * percent / 100;
        int rest = total;
        for (int i = 0; i < parts - 1; i++) {
            values[i] = share + randomRange(-spread, spread);
            rest -= values[i];
        }
        // The last value also takes what total / parts drops: 10 into 3 parts at 0 per cent gives
        // 3, 3, 4.
        values[parts - 1] = rest;
        return values;
    }

    // ---- Text ---------------------------------------------------------------

    /**
     * Pieces of text between the separators, at most limit of them (limit 0 or less: all).
     * Returns null for null text.
     */
    public static String[] split(String text, char sep, int limit) {
        return split(text, sep, limit, false);
    }

    /**
     * As split(text, sep, limit), leaving out empty pieces when skipEmpty is set.
     */
    public static String[] split(String text, char sep, int limit, boolean skipEmpty) {
        return cut(text, String.valueOf(sep), limit, 0, false, skipEmpty);
    }

    /**
     * Records of text separated by the string sep, at most limit of them.
     */
    public static String[] splitRows(String text, String sep, int limit) {
        return cut(text, sep, limit, 0, false, false);
    }

    /**
     * Option labels separated by '|', e.g. "X|V".
     */
    public static String[] splitOptions(String text) {
        return cut(text, "|", 0, 0, false, false);
    }

    /**
     * Lines of text broken at sep and wrapped after chars characters.
     */
    public static String[] splitText(String text, char sep, int chars) {
        return cut(text, String.valueOf(sep), 0, chars, false, false);
    }

    /**
     * Lines of text broken at sep and wrapped to width pixels of Collision.font (no wrapping for a
     * width of 0 or less), leaving out empty lines when skipEmpty is set.
     */
    public static String[] splitLines(String text, char sep, int width, boolean skipEmpty) {
        return cut(text, String.valueOf(sep), 0, width, true, skipEmpty);
    }

    /**
     * Lines of text broken at sep and wrapped to width pixels, empty lines kept.
     */
    public static String[] splitLinesTo(String text, char sep, int width) {
        return splitLines(text, sep, width, false);
    }

    /**
     * Lines of text broken at '|' and wrapped to width pixels (-1: not wrapped).
     */
    public static String[] wrapText(String text, int width) {
        return splitLines(text, '|', width, false);
    }

    /**
     * Width in pixels of text in Collision.font. Colour codes ("#RRGGBB", '@') take no room.
     */
    public static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text, i);
            // The six digits after '#' are skipped, so a colour code adds nothing to the width.
            if (text.charAt(i) == '#') {
                i += 6;
            }
        }
        return width;
    }

    public static int maxWidth(String[] texts) {
        int width = 0;
        for (int i = 0; i < texts.length; i++) {
            width = Math.max(width, textWidth(texts[i]));
        }
        return width;
    }

    /**
     * Text number id of "/text.txt", a UTF-8 file of "id=text" lines ('|' breaks a line inside a
     * text); "" when there is none.
     */
    public static String getText(byte id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                // Empty lines are dropped and a trailing '\r' is cut off, so files with either
                // line ending read the same.
                String[] lines = split(new String(GameData.readAll("/text.txt"), "UTF-8"), '\n', 0, true);
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
                    int eq = line.indexOf('=');
                    // A line needs an id before the '='; lines with no '=' or starting with one
                    // are skipped. The id is trimmed, the text is kept as written.
                    if (eq > 0) {
                        texts.put(line.substring(0, eq).trim(), line.substring(eq + 1));
                    }
                }
            } catch (IOException e) {
                // The table stays empty but not null, so the file is not read again and every text
                // is then "".
                logError("text", e);
            }
        }
        // Looked up by the decimal form of id, so a negative byte looks for a key such as "-5".
        String text = (String) texts.get(String.valueOf(id));
        return text == null ? "" : text;
    }

    private static String[] cut(String text, String sep, int limit, int width, boolean pixels, boolean skipEmpty) {
        if (text == null) {
            return null;
        }
        Vector lines = new Vector();
        int start = 0;
        int pieces = 0;
        // limit counts kept pieces; text after the last of them is dropped, not joined to it.
        // Empty text gives an empty array, and a separator at the very end adds no empty piece.
        while (start < text.length() && (limit <= 0 || pieces < limit)) {
            int end = text.indexOf(sep, start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start || !skipEmpty) {
                wrap(text.substring(start, end), width, pixels, lines);
                pieces++;
            }
            // Moves past the whole separator, which for splitRows may be longer than one
            // character.
            start = end + sep.length();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Adds line to lines, broken before the character that would pass width. A line always takes
     * at least one character, as GameScreen draws it.
     */
    private static void wrap(String line, int width, boolean pixels, Vector lines) {
        int start = 0;
        int used = 0;
        // A width of 0 or less skips the loop, so the whole line is added unbroken.
        for (int i = 0; width > 0 && i < line.length(); i++) {
            int w = pixels ? charWidth(line, i) : 1;
            // used > 0 lets one character wider than width still stand alone on a line instead of
            // giving an empty line.
            if (used > 0 && used + w > width) {
                lines.addElement(line.substring(start, i));
                start = i;
                used = 0;
            }
            used += w;
            // The skip comes after the break check, so a colour code always stays on the line with
            // its '#'.
            if (pixels && line.charAt(i) == '#') {
                i += 6;
            }
        }
        lines.addElement(line.substring(start));
    }

    private static int charWidth(String text, int i) {
        char ch = text.charAt(i);
        return ch == '#' || ch == '@' ? 0 : Collision.font.charWidth(ch);
    }

    // ---- Images -------------------------------------------------------------

    /**
     * Image at path, kept in a cache until freeImages(1).
     */
    public static Image loadImage(String path) {
        Image image = (Image) pictures.get(path);
        if (image == null) {
            image = loadCgImage(path);
            // A failed load throws before this put, so no null is ever cached.
            pictures.put(path, image);
        }
        return image;
    }

    /**
     * Image at path, loaded afresh and not cached (large pictures shown once).
     */
    public static Image loadCgImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // A missing or unreadable file ends in an unchecked exception naming the path, never
            // in null.
            throw new RuntimeException("cannot load " + path);
        }
    }

    /**
     * Shared animation image; each call counts one user until releaseImage. palette tells apart
     * the cached copies of one file.
     */
    public static Image getImage(String name, int palette) {
        // The palette number is part of the key, so one file used with two palette numbers is
        // loaded twice; paletted keys carry an extra "#" part and so never match these.
        return useSheet(name + "#" + palette, name, null, null);
    }

    /**
     * Shared copy of the image name in which each colour from[i] is replaced by to[i] (alpha
     * kept); counted like getImage.
     */
    public static Image getPalettedImage(String name, int paletteId, int paletteCount, int[] from, int[] to) {
        return useSheet(name + "#" + paletteId + "#" + paletteCount, name, from, to);
    }

    public static void releaseImage(String name, int palette) {
        dropSheet(name + "#" + palette);
    }

    public static void releasePalettedImage(String name, int paletteId, int paletteCount, int[] from, int[] to) {
        dropSheet(name + "#" + paletteId + "#" + paletteCount);
    }

    /**
     * Empties the caches in kinds: 1 the images of loadImage, 2 the animation images.
     */
    public static void freeImages(int kinds) {
        if ((kinds & 1) != 0) {
            pictures.clear();
        }
        if ((kinds & 2) != 0) {
            // Drops images whatever their counts; later releases of them do nothing, and the next
            // getImage loads a fresh copy.
            sheets.clear();
            useCounts.clear();
        }
    }

    /**
     * w x h image of one ARGB colour.
     */
    public static Image createTexture(int argb, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * Copy of source whose opacity is scaled by the alpha of argb (0xC0000000: three quarters).
     */
    public static Image blendImage(int argb, Image source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getRGB(pixels, 0, w, 0, 0, w, h);
        // >>> keeps the top bit from spreading, so alpha is 0..255.
        int alpha = argb >>> 24;
        for (int i = 0; i < pixels.length; i++) {
            // Rounds down: a pixel of alpha 255 with 0xC0000000 gets 255 * 192 / 255 = 192.
            pixels[i] = ((pixels[i] >>> 24) * alpha / 255) << 24 | (pixels[i] & 0xFFFFFF);
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    private static Image useSheet(String key, String name, int[] from, int[] to) {
        Image image = (Image) sheets.get(key);
        if (image == null) {
            image = loadCgImage(name);
            if (from != null) {
                int w = image.getWidth();
                int h = image.getHeight();
                int[] pixels = new int[w * h];
                image.getRGB(pixels, 0, w, 0, 0, w, h);
                for (int i = 0; i < pixels.length; i++) {
                    for (int j = 0; j < from.length; j++) {
                        // Only RGB is compared and the first matching entry wins; the break keeps
                        // a replaced colour from being mapped again by a later entry.
                        if ((pixels[i] & 0xFFFFFF) == (from[j] & 0xFFFFFF)) {
                            pixels[i] = (pixels[i] & 0xFF000000) | (to[j] & 0xFFFFFF);
                            break;
                        }
                    }
                }
                image = Image.createRGBImage(pixels, w, h, true);
            }
            sheets.put(key, image);
            // The count starts at 0 and is raised just below, so the first caller counts as one
            // user.
            useCounts.put(key, new int[1]);
        }
        ((int[]) useCounts.get(key))[0]++;
        return image;
    }

    private static void dropSheet(String key) {
        int[] count = (int[]) useCounts.get(key);
        // A release for a key not held does nothing, and the image is dropped only when its last
        // user releases it.
        if (count != null && --count[0] <= 0) {
            sheets.remove(key);
            useCounts.remove(key);
        }
    }

    // ---- Sound (files "/sound<id>.wav"), vibration --------------------------

    /**
     * Plays track id over and over as the music.
     */
    public static void playMusic(int id) {
        setEffect(id, true);
    }

    /**
     * Plays sound id once.
     */
    public static void playSound(int id) {
        setEffect(id, false);
    }

    /**
     * Plays sound id in place of the current one; a looping sound is kept as the music that
     * startMusic resumes. Nothing starts while musicOn is false.
     */
    public static void setEffect(int id, boolean loop) {
        if (loop) {
            // Kept even while musicOn is false, so startMusic can play it once sound is back on.
            musicId = id;
        }
        if (musicOn) {
            start(id, loop);
        }
    }

    /**
     * Stops sound id if it is playing, and forgets it as the music.
     */
    public static void stopEffect(int id) {
        // Another sound that is playing is left alone.
        if (playing == id) {
            stopMusic();
        }
        if (musicId == id) {
            musicId = -1;
        }
    }

    /**
     * Starts the last music again (after the volume is raised from 0).
     */
    public static void startMusic() {
        if (musicId >= 0) {
            start(musicId, true);
        }
    }

    public static void stopMusic() {
        if (player != null) {
            player.close();
            player = null;
        }
        playing = -1;
    }

    /**
     * Volume of the current sound, 0 to 100.
     */
    public static void setVolume(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    /**
     * Plays at the volume setting (GameMenu setting 0, 0..10; 0 plays nothing). A sound that
     * cannot be played (no sound device, no file) is skipped.
     */
    private static void start(int id, boolean loop) {
        // There is only one player, so any new sound, even one played once, ends the music.
        stopMusic();
        try {
            // Setting 0..10 times 10 gives the 0..100 that VolumeControl takes.
            int level = GameMenu.getSettingValue(0) * 10;
            // The sound before has already been stopped, so a volume of 0 leaves silence.
            if (level <= 0) {
                return;
            }
            InputStream in = "".getClass().getResourceAsStream("/sound" + id + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            // Set before realize, so the catch below closes a player that fails part way.
            playing = id;
            player.realize();
            player.prefetch();
            // Controls are only given once the player is realized, hence after realize and
            // prefetch.
            setVolume(level);
            if (loop) {
                // -1 repeats until the player is closed.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable e) {
            System.out.println("sound " + id + ": " + e);
            stopMusic();
        }
    }

    /**
     * Vibrates the phone for ms milliseconds when the vibration setting (GameMenu setting 1) is
     * on.
     */
    public static void vibrate(int ms) {
        if (GameMenu.getSettingValue(1) > 0) {
            Display.getDisplay(GameMIDlet.instance).vibrate(ms);
        }
    }

    // ---- Links and errors ---------------------------------------------------

    /**
     * Opens url on the phone; with exit the game ends afterwards.
     */
    public static void openUrl(String url, boolean exit) {
        GameMIDlet.openUrl(url);
        if (exit) {
            GameData.exitGame();
        }
    }

    public static void logError(String message, Throwable error) {
        System.out.println(message + ": " + error);
        error.printStackTrace();
    }

    /**
     * Logs error and shows message to the player.
     */
    public static void showError(String message, Throwable error) {
        logError(message, error);
        GameMenu.showMessage(message);
    }
}
