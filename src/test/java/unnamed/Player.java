package unnamed;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

import javax.microedition.lcdui.Canvas;

/**
 * Plays the running game from a test as a player does: starts the MIDlet, presses the phone's
 * keys on the game canvas and waits until the game thread reaches a screen (a method on its
 * stack). Every screen loop starts its frame with Collision.pollInput, which locks the Collision
 * class: holding that lock lets a key go down and up exactly between two polls, so a tap is seen
 * in exactly one frame and a hold in a chosen number of frames.
 */
public class Player {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final long TIMEOUT = 20000;

    private static Thread gameThread;
    // The games of earlier test classes may still run: their threads are older than this one's.
    private static long earlierThreads;

    /** Starts the game as the phone does and waits for the main menu. */
    static void start() throws Exception {
        // Sixteen spare slots leave room for threads started between the count and the enumerate,
        // which drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            // Records the highest thread id that exists now; gameThread only looks at threads with
            // a higher id.
            earlierThreads = Math.max(earlierThreads, threads[i].getId());
        }
        EmulatorRunner.startMidlet(GameMIDlet.class);
        waitForScreen("runMainMenu");
    }

    static int key(int gameAction) {
        return GameData.canvas.getKeyCode(gameAction);
    }

    /**
     * Holds a key (a key code) down for the given number of frames: it goes down while the game
     * waits to take a poll and comes up at the end of the last frame's input (its endInput), or
     * at the poll after it. The test keeps the input lock all the while and lets the game through
     * one input call at a time, so the game never takes a poll the test has not counted. Returns
     * when the game polls again, so the last frame has been acted on.
     */
    static void hold(int keyCode, int frames) throws InterruptedException {
        hold(keyCode, frames, "", true);
    }

    /**
     * As hold, but the key goes down only if the frame it would land in runs the named screen
     * (on true) or does not (on false); returns false, with no key pressed, if it does not.
     */
    static boolean hold(int keyCode, int frames, String screen, boolean on) throws InterruptedException {
        Thread game = gameThread();
        long end = System.currentTimeMillis() + TIMEOUT;
        boolean pressed = false;
        boolean released = false;
        int taken = 0;
        while (!released && game.isAlive()) {
            String at;
            synchronized (Collision.class) {
                while (true) {
                    check(game, end, pressed ? "the end of the frame" : "a frame");
                    // Only a call the game waits to enter counts, so no input call slips by while
                    // the test holds the lock.
                    at = inputCall(game, true);
                    if (!pressed && "pollInput".equals(at)) {
                        // With screen "" and on true this always passes, because any class and
                        // method name ends with "".
                        if (onStack(game, screen) != on) {
                            return false;
                        }
                        GameData.canvas.keyPressed(keyCode);
                        pressed = true;
                        break;
                    }
                    // Once the frames are counted, the key comes up at the next input call,
                    // whether that is the frame's endInput or a later poll.
                    if (pressed && taken >= frames
                            && ("pollInput".equals(at) || "endInput".equals(at) || "initInput".equals(at))) {
                        GameData.canvas.keyReleased(keyCode);
                        released = true;
                        break;
                    }
                    // Any other input call, such as usePress, or a dead thread: leave the lock and
                    // let the game through.
                    if (at != null || !game.isAlive()) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }
            if (!released && game.isAlive()) {
                // Lets the game take the lock for the one call it waits at.
                while (inputCall(game, false) != null && !holdsInput(game)) {
                    check(game, end, "the input lock");
                }
                // The poll where the key went down counts as frame 1, so hold(k, 1) releases at
                // the following input call.
                if (pressed && "pollInput".equals(at)) {
                    taken++;
                }
            }
        }
        if (!pressed) {
            throw new AssertionError("the game thread ended");
        }
        // After the release, waits out this poll and for the next one, so the last frame has been
        // acted on.
        awaitPollDone(game);
        synchronized (Collision.class) {
            awaitPoll(game);
        }
        return true;
    }

    /**
     * The Collision input call (a synchronized one) the game thread is at, or null; with
     * blocked, only when it waits to enter it.
     */
    private static String inputCall(Thread game, boolean blocked) {
        if (blocked && game.getState() != Thread.State.BLOCKED) {
            return null;
        }
        StackTraceElement[] stack = game.getStackTrace();
        if (stack.length == 0 || !stack[0].getClassName().equals("unnamed.Collision")) {
            return null;
        }
        String name = stack[0].getMethodName();
        // Checks the top frame's method name against the four input calls in the list.
        return "pollInput initInput endInput usePress".indexOf(name) >= 0 ? name : null;
    }

    /** True while the game thread is inside an input call, holding the input lock. */
    private static boolean holdsInput(Thread game) {
        // Asks for locked monitors; info is null if the thread has ended.
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {game.getId()}, true, false)[0];
        MonitorInfo[] locks = info == null ? new MonitorInfo[0] : info.getLockedMonitors();
        for (int i = 0; i < locks.length; i++) {
            // Matches by identity hash, because MonitorInfo gives no reference to the locked
            // object.
            if (locks[i].getIdentityHashCode() == System.identityHashCode(Collision.class)) {
                return true;
            }
        }
        return false;
    }

    /** Presses and releases a key code within one frame. */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 1);
    }

    /** Presses a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) for one frame. */
    static void action(int gameAction) throws InterruptedException {
        press(key(gameAction));
    }

    /** Presses a game action the given number of times. */
    static void moves(int gameAction, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            action(gameAction);
        }
    }

    /** Waits for a timed message box and closes it (it takes no key in its first frames). */
    static void dismissMessage() throws InterruptedException {
        waitForScreen("showTimedMessage");
        confirmWhile("showTimedMessage");
    }

    /** Confirms as long as the game's frames run the named screen; no press lands past it. */
    static void confirmWhile(String screen) throws InterruptedException {
        // The empty body is on purpose: hold returns false, with nothing pressed, once a frame no
        // longer runs the screen.
        while (hold(key(Canvas.FIRE), 1, screen, true)) {
        }
    }

    /** The hero on the running map. */
    static Sprite hero() {
        return GameData.stage.currentActor;
    }

    static void confirm() throws InterruptedException {
        action(Canvas.FIRE);
    }

    static void back() throws InterruptedException {
        press(RIGHT_SOFT);
    }

    private static boolean inPoll(Thread game) {
        if (game.getState() != Thread.State.BLOCKED) {
            return false;
        }
        StackTraceElement[] stack = game.getStackTrace();
        return stack.length > 0 && stack[0].getMethodName().equals("pollInput");
    }

    static void awaitPoll(Thread game) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!inPoll(game) && game.isAlive()) {
            check(game, end, "a frame");
            if (game.getState() == Thread.State.BLOCKED) {
                // initInput or endInput: let it through, the next poll comes after it.
                Collision.class.wait(1);
            } else {
                Thread.sleep(1);
            }
        }
    }

    static void awaitPollDone(Thread game) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (inPoll(game)) {
            check(game, end, "the next frame");
            Thread.sleep(2);
        }
    }

    private static void check(Thread game, long end, String what) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not reach " + what + "; it is in " + where(game));
        }
    }

    private static String where(Thread game) {
        StackTraceElement[] stack = game.getStackTrace();
        StringBuffer text = new StringBuffer();
        // Only the top eight frames are listed, enough to name the screen in the failure message.
        for (int i = 0; i < stack.length && i < 8; i++) {
            text.append(stack[i].getMethodName()).append(' ');
        }
        return text.toString();
    }

    static Thread gameThread() {
        // Cached once found; it stays null until a new thread runs GameMIDlet.run.
        if (gameThread == null) {
            Thread[] threads = new Thread[Thread.activeCount() + 16];
            int n = Thread.enumerate(threads);
            for (int i = 0; i < n; i++) {
                if (threads[i].getId() > earlierThreads && onStack(threads[i], "GameMIDlet.run")) {
                    gameThread = threads[i];
                }
            }
        }
        return gameThread;
    }

    private static boolean onStack(Thread thread, String method) {
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            String name = stack[i].getClassName() + "." + stack[i].getMethodName();
            // endsWith lets a caller give either a bare method name or Class.method.
            if (name.endsWith(method)) {
                return true;
            }
        }
        return false;
    }

    /** True while the game thread runs the named method ("showDialog", "GameMenu.runMenuLoop"). */
    static boolean onScreen(String method) {
        Thread thread = gameThread();
        return thread != null && onStack(thread, method);
    }

    /** Waits until the game thread runs the named method; fails the test after the timeout. */
    static void waitForScreen(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Before the game thread exists, the timeout can only fail as "did not start".
        while (gameThread() == null || !onScreen(method)) {
            if (gameThread() != null) {
                if (!gameThread().isAlive()) {
                    throw new AssertionError("the game thread ended");
                }
                check(gameThread(), end, method);
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
    }
}
