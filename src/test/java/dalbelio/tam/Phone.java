package dalbelio.tam;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** The game started by MicroEmulator's headless host, as on the phone, with its keys and state. */
final class Phone {

    static final int LEFT = -6, RIGHT = -7, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5;

    //What the host showed, such as the URLs the game asked it to open
    static final Vector<String> messages = new Vector<String>();

    static {
        // Collects the text of every message the host shows.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
    }

    TamGame game;

    /** Starts the MIDlet with the record stores kept under user.home; more host arguments may follow. */
    Phone(String... args) throws Exception {
        // File record stores outlive the host, so a new Phone reads what the last one saved until
        // clearRecords deletes them.
        List<String> all = new ArrayList<String>(Arrays.asList("--appclassloader", "system", "--rms", "file",
                "--device", "org/microemu/device/large/device.xml"));
        all.addAll(Arrays.asList(args));
        all.add("dalbelio.tam.Midlet");
        Headless.main(all.toArray(new String[0]));
        waitFor("the game to start", () -> {
            // The current screen is the TamGame set by startApp; game stays null while no MIDlet
            // runs.
            game = Midlet.app == null ? null : (TamGame) Display.getDisplay(Midlet.app).getCurrent();
            return game != null;
        });
    }

    /** A new game at its main menu: no saved record, the splash skipped with a key. */
    static Phone atMenu(String... args) throws Exception {
        clearRecords();
        Phone phone = new Phone(args);
        phone.waitState(1);
        // FIRE skips the splash.
        phone.press(FIRE);
        phone.waitState(9);
        return phone;
    }

    static void clearRecords() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Presses and releases each key, then waits for the frame that acts on it. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            // Keys and frames share one event queue: after two barriers a frame has run past the key.
            onGame(() -> { });
            onGame(() -> { });
        }
    }

    /** Runs the action on the host's event thread, between two frames of the game, and throws what it threw. */
    void onGame(Runnable action) throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        AtomicReference<RuntimeException> thrown = new AtomicReference<RuntimeException>();
        // The game's frame loop also runs through callSerially, so the action never overlaps a
        // frame.
        Display.getDisplay(Midlet.app).callSerially(() -> {
            try {
                action.run();
            } catch (RuntimeException ex) {
                thrown.set(ex);
            }
            ran.set(true);
        });
        waitFor("the host's event thread", ran::get);
        if (thrown.get() != null) {
            throw thrown.get();
        }
    }

    void waitState(int state) throws Exception {
        waitFor("state " + state, () -> (Integer) get("state") == state);
    }

    /** Waits until the MIDlet has ended. */
    void waitEnd() throws Exception {
        waitFor("the MIDlet to end", () -> Midlet.app == null);
    }

    /** Ends a MIDlet still running, between two frames. */
    void stop() throws Exception {
        if (Midlet.app != null) {
            // exitGame runs on the event thread so it cannot cut into a frame.
            onGame(Midlet::exitGame);
        }
    }

    /** Polls the condition for up to 10 seconds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
        }
    }

    Object get(String name) throws Exception {
        return field(game, name);
    }

    void set(String name, Object value) throws Exception {
        onGame(() -> {
            try {
                // Finds only fields declared in TamGame itself, not inherited ones.
                Field field = TamGame.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(game, value);
            } catch (Exception ex) {
                // Wrapped so that onGame rethrows it on the test thread.
                throw new RuntimeException(ex);
            }
        });
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
