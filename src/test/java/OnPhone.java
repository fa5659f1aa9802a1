/*
 * Builds one headless MicroEmulator and one MIDlet class loader for the whole run, on the first
 * test class to ask. JUnit is then given each test class as loaded through that loader. Game
 * classes are instrumented as the emulator does for a suite, test classes are defined unchanged
 * from target/test-classes, and JUnit, Hamcrest and the emulator come from the application class
 * path. The paths are relative, so the run must start in the project root.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class on MicroEmulator's phone with no window: the game's classes and the test are
 * loaded through the emulator's MIDlet class loader, as the emulator loads a suite, and record
 * stores live in memory.
 */
public class OnPhone extends BlockJUnit4ClassRunner {
    /**
     * Built once and shared by every test class that runs with this runner, so they all see the
     * same loaded game classes and static state.
     */
    private static PhoneLoader loader;
    /** The emulator; Phone starts the suite's MIDlet through it. */
    public static Common common;

    /**
     * The emulator's MIDlet class loader, which instruments the game's classes as it loads them.
     * The tests are defined beside them, in the same package at run time, but uninstrumented so that
     * they keep their annotations; JUnit and the emulator come from the class path.
     */
    private static final class PhoneLoader extends MIDletClassLoader {
        PhoneLoader() {
            super(OnPhone.class.getClassLoader());
        }

        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // These prefixes go to the application loader, so the runner and the tests share one
            // copy of JUnit's annotations and assertions. The prefix OnPhone also covers the
            // nested loader.
            if (name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.")
                    || name.startsWith("org.microemu.") || name.startsWith("OnPhone")) {
                return OnPhone.class.getClassLoader().loadClass(name);
            }
            return super.loadClass(name, resolve);
        }

        protected Class findClass(String name) throws ClassNotFoundException {
            // A class found here is defined directly, which skips the instrumentation that
            // super.findClass applies.
            File test = new File("target/test-classes", name.replace('.', '/') + ".class");
            if (!test.isFile()) {
                return super.findClass(name);
            }
            try {
                byte[] code = Files.readAllBytes(test.toPath());
                return defineClass(name, code, 0, code.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    public OnPhone(Class<?> testClass) throws InitializationError {
        // JUnit reflects on the copy from the phone loader, not on the class it was given.
        super(onPhone(testClass));
    }

    /**
     * Synchronized, so that two runners built at once cannot create two emulators.
     */
    private static synchronized Class<?> onPhone(Class<?> testClass) throws InitializationError {
        try {
            if (loader == null) {
                System.setProperty("java.awt.headless", "true");
                final DisplayComponent component = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final FontManager fonts = new J2SEFontManager();
                // The context and the display need each other, and this one-element array breaks
                // the cycle. getDeviceDisplay returns null until the display is assigned below.
                final DeviceDisplay[] display = new DeviceDisplay[1];
                EmulatorContext context = new EmulatorContext() {
                    public DisplayComponent getDisplayComponent() {
                        return component;
                    }

                    public InputMethod getDeviceInputMethod() {
                        return input;
                    }

                    public DeviceDisplay getDeviceDisplay() {
                        return display[0];
                    }

                    public FontManager getDeviceFontManager() {
                        return fonts;
                    }

                    public InputStream getResourceAsStream(String name) {
                        // ClassLoader resource names take no leading slash, but MIDlet code asks
                        // with one.
                        return loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
                    }

                    public boolean platformRequest(String url) {
                        return false;
                    }
                };
                display[0] = new J2SEDeviceDisplay(context);
                common = new Common(context);
                List<String> args = new ArrayList<String>();
                // Record stores are kept in memory, so nothing persists between runs.
                args.add("--rms");
                args.add("memory");
                common.initParams(args, new DeviceEntry("Default device", null,
                        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);

                loader = new PhoneLoader();
                loader.configure(new MIDletClassLoaderConfig(), true);
                // As the emulator does: its own helpers that instrumented code calls stay as they are.
                loader.disableClassPreporcessing(Injected.class);
                loader.disableClassPreporcessing(MIDletThread.class);
                loader.disableClassPreporcessing(MIDletTimer.class);
                loader.disableClassPreporcessing(MIDletTimerTask.class);
                loader.addURL(new File("target/classes").toURI().toURL());
                loader.addURL(new File("target/test-classes").toURI().toURL());
                // Resource lookups by the emulator then go through the same loader as the game's
                // classes.
                MIDletResourceLoader.classLoader = loader;
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            // Any setup failure is reported by JUnit as a failure of the test class.
            throw new InitializationError(e);
        }
    }
}
