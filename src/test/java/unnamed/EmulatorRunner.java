package unnamed;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.Injected;

/**
 * Runs a test class inside MicroEmulator, the way the phone window runs the game: one emulated
 * 240x320 device for the whole run, and for each test class a fresh MIDlet class loader that
 * loads the game's classes, resources and the test class itself (so every test class starts
 * from the game's initial static state).
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    /**
     * One emulator for the whole run, made when the first test class loads.
     */
    private static Common emulator;
    // The last address the game asked the platform to open.
    public static String requestedUrl;

    public EmulatorRunner(Class testClass) throws InitializationError {
        // The test class comes from the MIDlet loader, so its references reach that loader's copy
        // of the game.
        super(load(testClass));
    }

    /**
     * Runs the class's tests, then ends the games they started, so no game thread of one class
     * runs on while the next class plays.
     */
    public void run(RunNotifier notifier) {
        super.run(notifier);
        // 16 slots spare for threads that start after activeCount. enumerate drops any that do not
        // fit.
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            StackTraceElement[] stack = threads[i].getStackTrace();
            for (int j = 0; j < stack.length; j++) {
                // Game threads are found by GameMIDlet.run on their stack and stopped outright.
                if (stack[j].getClassName().equals("unnamed.GameMIDlet") && stack[j].getMethodName().equals("run")) {
                    threads[i].stop();
                    break;
                }
            }
        }
    }

    /**
     * Synchronized, because the emulator is shared and made lazily.
     */
    private static synchronized Class load(Class testClass) throws InitializationError {
        try {
            if (emulator == null) {
                emulator = new Common(new EmulatorContext() {
                    private DisplayComponent displayComponent = new NoUiDisplayComponent();
                    private InputMethod inputMethod = new J2SEInputMethod();
                    private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                    private FontManager fontManager = new J2SEFontManager();

                    public DisplayComponent getDisplayComponent() {
                        return displayComponent;
                    }

                    public InputMethod getDeviceInputMethod() {
                        return inputMethod;
                    }

                    public DeviceDisplay getDeviceDisplay() {
                        return deviceDisplay;
                    }

                    public FontManager getDeviceFontManager() {
                        return fontManager;
                    }

                    public InputStream getResourceAsStream(String name) {
                        // Resources come through the current MIDlet's class, so through the loader
                        // that loaded it.
                        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                    }

                    public boolean platformRequest(String url) {
                        // Nothing is opened. The address is kept for tests to check, and false is
                        // returned.
                        requestedUrl = url;
                        return false;
                    }
                });
                ArrayList params = new ArrayList();
                // Record stores live in memory, on a 240x320 device.
                params.add("--rms");
                params.add("memory");
                params.add("--resizableDevice");
                params.add("240");
                params.add("320");
                emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION,
                        true, false), J2SEDevice.class);
            }
            // Every test class starts with no saved records.
            emulator.getRecordStoreManager().deleteStores();
            return newLoader().loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static ClassLoader newLoader() throws Exception {
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("delegating");
        config.addAppClassPath("target/classes");
        config.addAppClassPath("target/test-classes");
        MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                // JUnit, Hamcrest and this runner come from the parent, so the annotations and the
                // emulator field match those the runner uses.
                return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("junit.")
                        || name.equals(EmulatorRunner.class.getName()) || super.classLoadByParent(name);
            }
        };
        loader.configure(config, false);
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        // Game resources are then looked up through the new loader.
        MIDletResourceLoader.classLoader = loader;
        return loader;
    }

    /**
     * Starts the game again as the phone does after it was closed: fresh classes, the same
     * record stores. Returns the class loader that holds the restarted game's classes.
     */
    public static ClassLoader restartGame() throws Exception {
        // A new loader gives fresh game statics. The record stores are not deleted, so saves carry
        // over.
        ClassLoader loader = newLoader();
        startMidlet(loader.loadClass("unnamed.GameMIDlet"));
        return loader;
    }

    /**
     * Starts a MIDlet of the calling test's class loader as the emulator starts one, ending the
     * MIDlet that ran before.
     */
    public static void startMidlet(Class midletClass) throws Exception {
        // Common.startMidlet is private, and a null return means the MIDlet did not start.
        Method start = Common.class.getDeclaredMethod("startMidlet", new Class[] {Class.class, MIDletAccess.class});
        start.setAccessible(true);
        if (start.invoke(emulator, new Object[] {midletClass, MIDletBridge.getMIDletAccess()}) == null) {
            throw new Exception("the MIDlet did not start");
        }
    }
}
