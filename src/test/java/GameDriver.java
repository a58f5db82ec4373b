/*
 * Boots the game in a headless emulator with a file-backed record store under target/home, and
 * lets tests reach it by reflection through the game's own class loader. Every read, write and
 * call is queued with callSerially, so it runs between two frames instead of racing the game loop.
 * start must come first, because it fills the game and loader fields that the other helpers use.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the emulator does and drives it: keys on the emulator's thread, the game's
 * fields through its own class loader (the game's classes are the MIDlet loader's, not the test's).
 */
class GameDriver {

    static MIDlet game;
    static ClassLoader loader;

    static final File HOME = new File("target/home");

    // A start of the game, as the emulator makes it; a fresh one on an empty record store. The
    // store is file-based, so that a start that is not fresh finds what the last one stored.
    static void start(boolean fresh) throws Exception {
        System.setProperty("user.home", HOME.getPath());
        if (fresh) {
            // Deleting the emulator's folder leaves no record store, so the game builds a new one.
            delete(new File(HOME, ".microemulator"));
        }
        // Runs the Game MIDlet with file-based records on a resizable 128 by 128 screen; the
        // tests' 128 by 128 pixel buffers rely on that size.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "128", "Game"});
        game = MIDletBridge.getCurrentMIDlet();
        loader = game.getClass().getClassLoader();
    }

    static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because a directory that isn't empty can't be deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static void startToMenu(boolean fresh) throws Exception {
        start(fresh);
        waitFor("MainCanvas", "menuImageLoaded", Boolean.TRUE);
    }

    static Displayable canvas() {
        return Display.getDisplay(game).getCurrent();
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        Object[] value = new Object[1];
        Field f = field(cls, name);
        // MainCanvas fields belong to the canvas on screen and the others are static; the one-slot
        // array carries the value out of the lambda.
        onGameThread(() -> value[0] = f.get(cls.equals("MainCanvas") ? canvas() : null));
        return value[0];
    }

    static void set(String cls, String name, Object value) throws Exception {
        Field f = field(cls, name);
        onGameThread(() -> f.set(cls.equals("MainCanvas") ? canvas() : null, value));
    }

    static Object call(Object target, String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            // The first declared method with this name and argument count wins, so overloads of
            // the same arity can't be told apart; primitive arguments arrive boxed and reflection
            // unboxes them.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object[] result = new Object[1];
                onGameThread(() -> result[0] = m.invoke(target, args));
                return result[0];
            }
        }
        throw new NoSuchMethodException(name);
    }

    interface Action {
        void run() throws Exception;
    }

    // Runs the action between two frames of the game.
    static void onGameThread(Action action) throws Exception {
        Exception[] failure = new Exception[1];
        Object done = new Object();
        boolean[] finished = new boolean[1];
        // The lock is held from before the action is queued and wait releases it, so the action's
        // notify can't be lost.
        synchronized (done) {
            Display.getDisplay(game).callSerially(() -> {
                try {
                    action.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            });
            // After ten seconds the wait gives up and returns quietly, even if the action has not
            // run.
            long end = System.currentTimeMillis() + 10000;
            while (!finished[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            Object canvas = canvas();
            call(canvas, "MainCanvas", "keyPressed", key);
            call(canvas, "MainCanvas", "keyReleased", key);
        }
    }

    static void hold(int key) throws Exception {
        // Only the press is sent, so the key stays down until a later release.
        call(canvas(), "MainCanvas", "keyPressed", key);
    }

    static void waitFor(String cls, String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // equals needs the same boxed type, so a byte field must be matched with a Byte.
        while (!value.equals(get(cls, name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + name + " never became " + value);
            }
            Thread.sleep(50);
        }
    }

    static void frames(int count) throws InterruptedException {
        // Assumes that a frame takes about 70 ms of wall time.
        Thread.sleep(count * 70L);
    }
}
