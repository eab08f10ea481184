package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and runs the game on its own thread.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    public static GameMIDlet instance;
    // Second argument of the forum (QQForum_2) constructor; no setting is given.
    public static Object forumConfig;

    public GameMIDlet() {
        // Set here so the static openUrl and MathUtil.vibrate can reach the running MIDlet.
        instance = this;
    }

    protected void startApp() {
        Collision.display = Display.getDisplay(this);
        // startApp runs again after every pause, so only the first call builds the canvas and
        // starts the game thread; later calls just show the same canvas again.
        if (GameData.canvas == null) {
            // The canvas and its back buffer must be in place before GameMenu, GameScreen or
            // GameEngine is first used: their static fields read them.
            Collision canvas = new Collision();
            GameData.canvas = canvas;
            GameData.screen = canvas.getGraphics();
            Collision.display.setCurrent(canvas);
            new Thread(this).start();
        } else {
            Collision.display.setCurrent(GameData.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
        GameData.mainLoop();
    }

    public static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
