/*
 * Drives the game through one emulated MIDlet shared by all tests, using the Phone helper's menu
 * choices and key presses. Because the phone state carries over, the tests run in name order, and
 * each one after the first returns to the main menu with Phone.toMenu before acting. The checks
 * cover the intro, resuming a level, picking a level group, sound and vibration switches, saved
 * progress, and solving all fifty levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game as the phone runs it: one MIDlet for all tests, driven through its menu and keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static GameContext context;
    static BombCanvas canvas;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        context = Phone.context;
        canvas = Phone.canvas;
    }

    @Test
    public void test1IntroLoadsAndAKeyOpensTheMainMenu() {
        // The MIDlet begins in state 7, and any key leads to the five-item menu whose strings come
        // from the text table.
        assertEquals(7, context.state);
        assertNotNull(canvas.tileSheetImage);
        assertEquals(6, canvas.charWidth);
        Phone.key('7');
        assertEquals(1, context.state);
        assertEquals(5, context.menu.size());
        assertEquals("PLAY", context.menu.getString(0));
        assertEquals("SOUND: ON", context.menu.getString(2));
    }

    @Test
    public void test2PlayStartsTheSavedLevelAndComesBackToIt() {
        // Returning with the left soft key stops the game thread. Choosing Play again resumes
        // level 1 without a restart, so no title is shown.
        Phone.toMenu();
        Phone.choose(0);
        assertEquals(2, context.state);
        assertEquals(1, canvas.currentLevel);
        Phone.play("");
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, context.state);
        assertNull(canvas.gameThread);

        Phone.choose(0);
        assertEquals(2, context.state);
        assertNotNull(canvas.gameThread);
        assertEquals(1, canvas.currentLevel);
        assertFalse(canvas.levelTitle);
    }

    @Test
    public void test3SelectLevelPicksAGroup() {
        Phone.toMenu();
        // Select level sets menuState 1, and key '0' returns menuState to 0 on level 1's title.
        Phone.choose(1);
        assertEquals(1, canvas.menuState);
        Phone.key('0');
        Phone.waitFor(() -> canvas.menuState == 0);
        assertEquals(1, canvas.currentLevel);
        assertTrue(canvas.levelTitle);
    }

    @Test
    public void test4SoundAndVibrationOffSilenceTheGame() {
        Phone.toMenu();
        // Toggling both settings off makes solving level 1 print nothing; toggling them back on
        // restores the settings for later tests and prints one vibration line.
        Phone.choose(2);
        Phone.choose(3);
        assertEquals("SOUND: OFF", context.menu.getString(2));
        assertEquals("VIBRATION: OFF", context.menu.getString(3));
        assertEquals("", playLevelOneListening());
        assertTrue(canvas.soundIds.isEmpty());

        Phone.toMenu();
        Phone.choose(2);
        Phone.choose(3);
        assertEquals("vibra 50 100\n", playLevelOneListening());
        assertFalse(canvas.soundIds.isEmpty());
    }

    static String playLevelOneListening() {
        // Empties the canvas sound lists and captures System.out. The finally block restores the
        // real stream even when an assertion fails.
        canvas.sounds.removeAllElements();
        canvas.soundIds.removeAllElements();
        canvas.soundTypes.removeAllElements();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Phone.choose(1);
            Phone.key('0');
            Phone.play(Phone.solution(1));
            assertTrue(canvas.levelComplete);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void test5ProgressIsKeptInTheRecordStore() {
        Phone.toMenu();
        Phone.choose(1);
        Phone.key('0');
        Phone.play(Phone.solution(1));
        Phone.waitFor(() -> canvas.particles.isEmpty());
        Phone.key('5');
        Phone.waitFor(() -> canvas.currentLevel == 2);
        // Dropping the cache makes getProperty reread the record store, so the values checked are
        // the ones saved after level 1 was completed.
        context.properties = null;
        assertEquals("2", context.getProperty("cl"));
        assertEquals("2", context.getProperty("ml"));
    }

    @Test
    public void test6GroupUnlockedInARunCanBePicked() {
        Phone.toMenu();
        // Jumps progress to level 10 directly. Clearing levelStarted makes Play restart, at level
        // 10.
        canvas.maxUnlockedLevel = 10;
        canvas.savedLevel = 10;
        context.levelStarted = false;
        Phone.choose(0);
        assertEquals(10, canvas.currentLevel);
        Phone.play(Phone.solution(10));
        Phone.waitFor(() -> canvas.particles.isEmpty());
        Phone.key('5');
        Phone.play("");
        Phone.key(Phone.SOFT_RIGHT);
        // From menuState 2, key '1' starts level 11, which is playable only because the previous
        // level was completed in this run.
        Phone.key('2');
        assertEquals(2, canvas.menuState);
        Phone.key('1');
        assertEquals(0, canvas.menuState);
        assertEquals(11, canvas.currentLevel);
    }

    @Test
    public void test7AllFiftyLevelsAreSolvedToTheEndScreen() {
        Phone.toMenu();
        Phone.choose(1);
        Phone.key('0');
        // Each level is solved from its stored solution, and key '5' moves on once the particles
        // are gone. After level 50, '5' leaves the end screen for the menu with levelStarted
        // cleared.
        for (int level = 1; level <= 50; level++) {
            assertEquals(level, canvas.currentLevel);
            Phone.play(Phone.solution(level));
            assertTrue("level " + level, canvas.levelComplete);
            Phone.waitFor(() -> canvas.particles.isEmpty());
            Phone.key('5');
        }
        assertTrue(canvas.endScreen);
        Phone.key('5');
        Phone.waitFor(() -> context.state == 1);
        assertFalse(context.levelStarted);
    }
}
