import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game running in MicroEmulator without a display, and a player's hands on its keys. */
class Phone {

    /**
     * Soft keys have negative codes, so key() presses them without waiting for frames.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static GameContext context;
    static BombCanvas canvas;
    static DisplayAccess display;

    /** Starts the MIDlet once for all tests and waits until its intro has loaded. */
    static synchronized void start() {
        if (context == null) {
            // The system class loader gives the MIDlet the test's own GameContext class, so the
            // cast below works.
            Headless.main(new String[] {"--usesystemclassloader", "GameContext"});
            context = (GameContext) MIDletBridge.getCurrentMIDlet();
            canvas = context.canvas;
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            waitFor(() -> context.introLoaded && canvas.introStage == 0);
        }
    }

    /** Back to the main menu from wherever the game is. */
    static void toMenu() {
        start();
        if (context.state != 1) {
            key(context.state == 7 ? '5' : SOFT_LEFT);
        }
        waitFor(() -> context.state == 1 && display.getCurrent() == context.menu);
    }

    static void choose(int item) {
        context.menu.setSelectedIndex(item, true);
        display.commandAction(List.SELECT_COMMAND, context.menu);
        sync();
    }

    /** Presses and releases a key; in a running game, the key is held for one frame. */
    static void key(int code) {
        // The game reads keys once per frame. The press starts just after a frame and is held
        // until the next one, so it is seen exactly once.
        boolean framed = code > 0 && canvas.gameThread != null;
        if (framed) {
            nextFrame();
            sleep(20);
        }
        int frame = canvas.frameCounter;
        display.keyPressed(code);
        sync();
        if (framed) {
            waitFor(() -> canvas.frameCounter != frame);
            sleep(40);
        }
        display.keyReleased(code);
        sync();
    }

    /** Waits until the phone has handled the events put before. */
    static void sync() {
        boolean[] done = {false};
        // callSerially runs after the events already queued, so done means those events were
        // handled.
        javax.microedition.lcdui.Display.getDisplay(context).callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    static void nextFrame() {
        int frame = canvas.frameCounter;
        waitFor(() -> canvas.frameCounter != frame);
    }

    /** Waits until no piece moves and the selectable pieces are known again. */
    static void settle() {
        // Three quiet frames in a row are needed; any busy frame resets the count.
        for (int calm = 0; calm < 3; calm = quiet() ? calm + 1 : 0) {
            nextFrame();
        }
    }

    static boolean quiet() {
        return canvas.movers.isEmpty() && !canvas.moversActive && canvas.goalsDirty;
    }

    /** Starts the level on its title screen and plays the keys, each after the board has settled. */
    static void play(String keys) {
        waitFor(() -> canvas.levelTitle);
        key('5');
        settle();
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
            settle();
        }
    }

    static String solution(int level) {
        java.util.Scanner in = new java.util.Scanner(Phone.class.getResourceAsStream("/solutions.txt"));
        // solutions.txt holds lines of "level keys". An unknown level runs off the end and throws.
        while (in.nextInt() != level) {
            in.nextLine();
        }
        return in.next();
    }

    static void waitFor(BooleanSupplier condition) {
        // After 30 seconds the test fails rather than hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
