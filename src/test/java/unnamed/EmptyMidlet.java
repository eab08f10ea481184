package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that does nothing. The emulator finds resources (Image.createImage) through the
 * current MIDlet, so tests that load images without running the game start this one.
 */
public class EmptyMidlet extends MIDlet {

    static void start() throws Exception {
        // Makes this the current MIDlet, which resource lookups go through.
        EmulatorRunner.startMidlet(EmptyMidlet.class);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
