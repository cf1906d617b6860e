import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in a headless MicroEmulator inside the test JVM, the way the phone does:
 * Midlet.startApp creates GameScreen, shows it and starts its thread.
 *
 * <pre>
 * GameScreen s = Emu.start();          // new emulator, empty record store
 * Emu.waitState(1, 20000);             // title
 * Emu.key(Emu.FIRE);                   // held for one tick of the game loop, then released
 * byte[] sound = Emu.record(1);        // record 1 of "hum"
 * s = Emu.restart();                   // a new Midlet, same record store
 * Emu.stop();                          // in &#64;After
 * </pre>
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static MIDlet midlet;
    private static GameScreen screen;

    private Emu() {
    }

    /** Starts Midlet in a new emulator whose in-memory record store is empty. */
    public static GameScreen start() {
        stop();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "Midlet"}); // adds "--rms memory"
        return launched();
    }

    /** Stops the running Midlet and starts a new one in the same emulator, keeping its record store. */
    public static GameScreen restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return launched();
    }

    private static GameScreen launched() {
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!(midlet instanceof Midlet)) {
            throw new AssertionError("Midlet did not start: " + midlet);
        }
        waitUntil("the Midlet to show GameScreen", 10000,
                () -> Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        return screen;
    }

    /** Destroys the Midlet, closes its players and ends every thread running GameScreen.run. */
    @SuppressWarnings("deprecation")
    public static void stop() {
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        if (context != null) { // null once the game called notifyDestroyed
            try {
                context.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                // destroyApp may refuse; the threads are stopped anyway
            }
            MIDletBridge.destroyMIDletContext(context);
        }
        midlet = null;
        screen = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    t.stop(); // the game loop never returns by itself
                    try {
                        t.join(5000);
                    } catch (InterruptedException ignored) {
                    }
                    break;
                }
            }
        }
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /** True once the Midlet has called notifyDestroyed (the emulator then shows its launcher). */
    public static boolean destroyed() {
        return midlet == null || MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** The GameScreen the Midlet showed at start. */
    public static GameScreen screen() {
        return screen;
    }

    public static void press(int keyCode) {
        screen.keyPressed(keyCode); // same package as GameScreen, so protected works
    }

    public static void release(int keyCode) {
        screen.keyReleased(keyCode);
    }

    /**
     * One press as the game sees it: waits until a tick has run with no key down (so this press
     * is a new one), holds the key until one tick has read and handled it, then releases it.
     */
    public static void key(int keyCode) {
        waitUntil("a tick without keys", 10000, () -> getInt("repeatCount") == 0 && parked());
        press(keyCode);
        waitUntil("key " + keyCode + " read by a tick", 10000, () -> getInt("pressedKey") == 0 && parked());
        release(keyCode);
    }

    /** The game thread waits (tick sleep or a paint): the keys it read this tick are handled. */
    private static boolean parked() {
        for (Field f : GameScreen.class.getDeclaredFields()) {
            if (f.getType() == Thread.class) {
                Thread.State st = ((Thread) get(f.getName())).getState();
                return st == Thread.State.TIMED_WAITING || st == Thread.State.WAITING;
            }
        }
        throw new IllegalStateException("GameScreen has no Thread field");
    }

    /** Reads a field (any access) of the current GameScreen. */
    public static Object get(String field) {
        try {
            for (Class<?> c = GameScreen.class; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(field)) {
                        f.setAccessible(true);
                        return f.get(screen());
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("GameScreen has no field " + field);
    }

    /** Writes a field of the current GameScreen, to bring the game to a state a test needs. */
    public static void set(String field, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(screen(), value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses FIRE once for each state and waits for it: e.g. fireTo(2, 3, 4) goes from the title to play. */
    public static void fireTo(int... states) {
        for (int state : states) {
            key(FIRE);
            waitState(state, 10000);
        }
    }

    public static int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    /** Polls cond every 20 ms; fails the test after millis. */
    public static void waitUntil(String what, long millis, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the state and for the end of the tick that served its request (which clears the keys). */
    public static void waitState(int gameState, long millis) {
        try {
            waitUntil("gameState " + gameState, millis, () -> getInt("gameState") == gameState
                    && getInt("pendingRequest") == 0 && (getInt("dirtyFlags") & 4) != 0);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; it is " + getInt("gameState"));
        }
    }

    /** The record store "hum"; throws RecordStoreNotFoundException until the game has made it. Close it after use. */
    public static RecordStore hum() throws Exception {
        return RecordStore.openRecordStore("hum", false);
    }

    /** One record of "hum". */
    public static byte[] record(int id) throws Exception {
        RecordStore rs = hum();
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
