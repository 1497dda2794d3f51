/*
 * Runs the game under MicroEmulator with no window, so tests can drive it with key presses and
 * inspect it by reflection. emulate builds an emulator context and a Common, points it at
 * handset/device.xml and target/classes, and, when given a MIDlet class name, starts that MIDlet
 * and keeps it in midlet. get, number, set, statik and waitFor all start from that field, so
 * emulate with a name must run before them. Key presses go to the input method of the device that
 * DeviceFactory currently holds. Timing is wall-clock sleeping counted in FRAME units, so the game
 * runs on the emulator's own threads while the test waits.
 */
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator without a window, on the handset of stubs/: it starts Gamelet from the build's
 * classes, presses the handset's buttons and reads the MIDlet's fields.
 */
final class Handset {
    /** One frame of GameCanvas.run, in milliseconds. */
    static final int FRAME = 70;

    /**
     * Passing one manager to several Handsets lets a later launch read the record stores that an
     * earlier launch wrote.
     */
    final MemoryRecordStoreManager records;
    /**
     * Null when emulate was given no class name, in which case get and statik cannot be used.
     */
    MIDlet midlet;

    Handset(MemoryRecordStoreManager records) {
        this.records = records;
    }

    Handset() {
        this(new MemoryRecordStoreManager());
    }

    /** Sets up the emulated handset; with a MIDlet class, also starts it. */
    Handset emulate(String... midlet) {
        // The context answers the emulator's queries with a display component that draws nowhere
        // and with J2SE input, display and fonts. Resources are looked up through the class of the
        // current MIDlet, and platformRequest turns down every URL.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        emulator.setRecordStoreManager(records);
        // Arguments in command-line form: the device description and the application classpath,
        // followed by any MIDlet class names given to emulate.
        ArrayList<String> params = new ArrayList<String>(Arrays.asList(
                "--device", "handset/device.xml", "--appclasspath", "target/classes"));
        params.addAll(Arrays.asList(midlet));
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // With no class name only the device and record store are set up, which is enough for
        // tests that build game classes directly.
        if (midlet.length > 0) {
            emulator.initMIDlet(true);
            this.midlet = MIDletBridge.getCurrentMIDlet();
        }
        return this;
    }

    /** Launches Gamelet and waits for the title screen. */
    Handset launch() {
        emulate("Gamelet");
        // Until the canvas exists, get throws; waitFor keeps polling through that for up to 20
        // seconds, until the menu state reads 0.
        waitFor("canvas.gameMenu.currentState", 0, 20);
        return this;
    }

    /** Presses and releases a button: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2 or a digit. */
    Handset press(String button) {
        // The button is down for two frames, and hold waits three more frames after the release so
        // the game can handle it before the next key.
        return hold(button, 2);
    }

    Handset hold(String button, int frames) {
        down(button);
        frames(frames);
        up(button);
        return frames(3);
    }

    void down(String button) {
        // Buttons are found by the names listed for press, and '\0' means no typed character goes
        // with the press.
        input().buttonPressed(J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(button)), '\0');
    }

    void up(String button) {
        input().buttonReleased(J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(button)), '\0');
    }

    /**
     * The cast matches the J2SEInputMethod that the emulator context hands out.
     */
    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /** Holds a button until done answers true, for at most the given seconds. */
    Handset holdUntil(String button, BooleanSupplier done, int seconds) {
        down(button);
        // done is polled every 10 ms, so the button is released soon after the condition turns
        // true, or at the deadline even if it never does.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        up(button);
        return frames(3);
    }

    Handset frames(int count) {
        // The cast makes the multiplication happen in long.
        sleep((long) count * FRAME);
        return this;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes unchecked, so callers need not declare it, and the test fails.
            throw new IllegalStateException(e);
        }
    }

    /** A field reached from the MIDlet by a dotted path, such as "canvas.gameMenu.currentState". */
    Object get(String path) {
        return get(midlet, path);
    }

    int number(String path) {
        // A field that does not hold a Number fails here with a ClassCastException.
        return ((Number) get(path)).intValue();
    }

    static Object get(Object from, String path) {
        try {
            // Each dotted part names a field, or, when it is all digits, an index into the array
            // reached so far; "members.0.hp" reads members, then element 0, then that element's
            // hp.
            for (String name : path.split("\\.")) {
                from = name.matches("\\d+") ? Array.get(from, Integer.parseInt(name)) : field(from, name).get(from);
            }
            return from;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked exceptions that carry the path in their
            // message.
            throw new IllegalArgumentException(path, e);
        }
    }

    /** Sets the field at path, for a test's setup. */
    void set(String path, Object value) {
        // The path needs at least one dot, and its last part must be a field name, so set cannot
        // write an array element; the part before the last dot is read with get.
        int dot = path.lastIndexOf('.');
        Object owner = get(path.substring(0, dot));
        try {
            field(owner, path.substring(dot + 1)).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    private static Field field(Object from, String name) throws NoSuchFieldException {
        // Searches the object's class and then each superclass for a declared field of any access,
        // so the field nearest the runtime class wins. The exception from the topmost class is
        // rethrown when no class declares the name.
        for (Class<?> type = from.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }

    /** A static field of one of the MIDlet's classes. */
    Object statik(String className, String name) {
        try {
            // The class is resolved through the MIDlet's class loader rather than the test's, and
            // get(null) then reads the static value.
            Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className + "." + name, e);
        }
    }

    /** Waits until the field at path equals value, and fails after the given seconds. */
    Handset waitFor(String path, Object value, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // now keeps the last reading for the failure message; a failed read is stored as the
        // exception itself, so the wait goes on while the path is not reachable yet.
        Object now = null;
        while (System.currentTimeMillis() < end) {
            try {
                now = get(path);
            } catch (RuntimeException e) {
                now = e;
            }
            // Numbers are compared by their long values, so waiting for Integer 0 matches a byte
            // field holding 0, which equals alone would reject because the boxed types differ.
            if (value.equals(now) || now instanceof Number && value instanceof Number
                    && ((Number) now).longValue() == ((Number) value).longValue()) {
                return this;
            }
            frames(1);
        }
        // The field is polled once a frame; the message shows the last value or exception seen
        // before the deadline.
        throw new AssertionError(path + " stayed " + now + ", expected " + value);
    }
}
