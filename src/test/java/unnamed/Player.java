package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Plays the running game from a test: starts the MIDlet, presses the phone's keys on the game
 * canvas and waits until the game thread reaches a screen (a method on its stack) or a state.
 */
public class Player {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final long TIMEOUT = 15000;

    private static Thread gameThread;

    /** Starts the game as the phone does and waits for the main menu. */
    static void start() throws Exception {
        EmulatorRunner.startMidlet(GameMIDlet.class);
        waitForScreen("runMainMenu");
    }

    static int code(int gameAction) {
        return GameData.canvas.getGameAction(GameData.canvas.getKeyCode(gameAction)) == gameAction
                ? GameData.canvas.getKeyCode(gameAction) : 0;
    }

    /** Presses and releases a key code (Canvas.KEY_NUM0..9, LEFT_SOFT, RIGHT_SOFT). */
    static void press(int keyCode) throws InterruptedException {
        GameData.canvas.keyPressed(keyCode);
        Thread.sleep(120);
        GameData.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Presses a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static void action(int gameAction) throws InterruptedException {
        press(GameData.canvas.getKeyCode(gameAction));
    }

    static void confirm() throws InterruptedException {
        action(Canvas.FIRE);
    }

    static void back() throws InterruptedException {
        press(RIGHT_SOFT);
    }

    /** Holds a game action down for the given time. */
    static void hold(int gameAction, long millis) throws InterruptedException {
        int keyCode = GameData.canvas.getKeyCode(gameAction);
        GameData.canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        GameData.canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static Thread gameThread() {
        if (gameThread == null || !gameThread.isAlive()) {
            gameThread = null;
            Thread[] threads = new Thread[Thread.activeCount() + 16];
            int n = Thread.enumerate(threads);
            for (int i = 0; i < n; i++) {
                if (onStack(threads[i], "GameMIDlet", "run")) {
                    gameThread = threads[i];
                }
            }
        }
        return gameThread;
    }

    private static boolean onStack(Thread thread, String className, String method) {
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getMethodName().equals(method)
                    && (className == null || stack[i].getClassName().endsWith("." + className))) {
                return true;
            }
        }
        return false;
    }

    /** True while the game thread runs the named method (a screen's loop). */
    static boolean onScreen(String method) {
        Thread thread = gameThread();
        return thread != null && onStack(thread, null, method);
    }

    /** Waits until the game thread runs the named method; fails the test after the timeout. */
    static void waitForScreen(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!onScreen(method)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not reach " + method);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the game thread has left the named method. */
    static void waitToLeave(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (onScreen(method)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game stayed in " + method);
            }
            Thread.sleep(50);
        }
    }
}
