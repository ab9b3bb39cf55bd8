/*
 * Runs a MIDlet that owns one BombCanvas and switches the phone's display between it and a rebuilt
 * main-menu List, with `state` recording which phase is current. Text strings and numeric settings
 * come from "id=value" resource tables that are read once when the MIDlet is constructed. Sounds
 * and images are read from resources named by number. Progress is a string key/value table, loaded
 * lazily from record 1 of the "progress" record store and written back whole on each saving
 * update. Menu selections arrive in commandAction, which either enters the game, toggles sound or
 * vibration and rebuilds the menu, or exits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameContext extends MIDlet implements CommandListener {

    static final String STORE_NAME = "progress";
    /**
     * One shared generator, so every randomInt caller draws from the same sequence.
     */
    static Random random = new Random();

    public boolean soundOn = true;
    public boolean vibrateOn = true;
    public boolean introLoaded = false;
    /**
     * setPhase is the only code here that changes this, storing 1 for the menu or the phase passed
     * for the game.
     */
    public int state = 7;

    BombCanvas canvas;
    List menu;
    /**
     * Set when Play or Select first restarts a level and cleared by clearSession, so later menu
     * choices resume the current level instead of restarting it.
     */
    boolean levelStarted = false;
    /**
     * Both tables are read in field initializers, so they are ready before startApp builds the
     * canvas.
     */
    Hashtable texts = readTable("/texts.txt");
    Hashtable settings = readTable("/settings.txt");
    /**
     * Stays null until the first getProperty call fills it from the record store.
     */
    Hashtable properties;

    public void startApp() {
        // startApp can run again after a pause; the null check keeps one canvas and one started
        // thread.
        if (canvas == null) {
            canvas = new BombCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
        canvas.stopAllSounds();
    }

    /**
     * Sound 3, for example, is read from "/3.snd"; the result is null if it cannot be read.
     */
    public static byte[] readSoundData(int n) {
        return readResource("/" + n + ".snd");
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Copies the resource one byte at a time; any exception, including a missing resource whose
     * null stream fails on read, makes the result null.
     */
    static byte[] readResource(String name) {
        try {
            InputStream in = GameContext.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    // "id=value" lines
    static Hashtable readTable(String name) {
        // The key is the text before the first '=' and the value is everything after it, so
        // "12=A=B" maps "12" to "A=B". Lines with no '=' or starting with '=' are skipped, and a
        // later duplicate key overwrites an earlier one.
        Hashtable table = new Hashtable();
        String text = new String(readResource(name));
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            if (eq > 0) {
                table.put(line.substring(0, eq), line.substring(eq + 1));
            }
            // On the last line without '\n', end equals the length, so start passes it and the
            // loop stops.
            start = end + 1;
        }
        return table;
    }

    public int soundType() {
        return 4;
    }

    public int getSetting(int id) {
        // The id is looked up as its decimal string; a missing or non-numeric entry makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt((String) settings.get("" + id));
    }

    public String getText(int id) {
        return (String) texts.get("" + id);
    }

    public Image loadImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The store is created if absent, and record 1 is read as alternating UTF key and value
     * strings until the bytes run out. A failure is printed and leaves whatever pairs were read.
     * Later calls only consult the cache.
     */
    public String getProperty(String key) {
        if (properties == null) {
            properties = new Hashtable();
            try {
                RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    while (in.available() > 0) {
                        properties.put(in.readUTF(), in.readUTF());
                    }
                }
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return (String) properties.get(key);
    }

    public void setProperty(String key, String value, boolean save) {
        // Loads the cache first, so a save writes the stored pairs back along with the new one
        // instead of dropping them.
        getProperty(key);
        properties.put(key, value);
        if (!save) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each save writes the whole table in the same key-then-value UTF order that
            // getProperty reads.
            for (Enumeration e = properties.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                out.writeUTF(k);
                out.writeUTF((String) properties.get(k));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 1: main menu, 2: the game
    public void setPhase(int phase) {
        // The canvas thread is stopped on every switch; the game branch restarts it through
        // resumeGame.
        canvas.stopThread();
        state = phase;
        if (phase == 1) {
            // Item order sets the indices commandAction uses: 0 and 1 enter the game, 2 and 3 are
            // the sound and vibration rows showing text 106 or 107, and 4 exits.
            menu = new List(getText(100), List.IMPLICIT);
            menu.append(getText(101), null);
            menu.append(getText(102), null);
            menu.append(getText(103) + ": " + getText(soundOn ? 106 : 107), null);
            menu.append(getText(104) + ": " + getText(vibrateOn ? 106 : 107), null);
            menu.append(getText(105), null);
            menu.setCommandListener(this);
            Display.getDisplay(this).setCurrent(menu);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.resumeGame();
        }
    }

    public void clearSession() {
        levelStarted = false;
        setPhase(1);
    }

    public void commandAction(Command c, Displayable d) {
        int choice = menu.getSelectedIndex();
        if (choice <= 1) {
            // The level is restarted only on the first entry after clearSession; later entries
            // resume it.
            if (!levelStarted) {
                canvas.restartLevel();
                levelStarted = true;
            }
            canvas.menuState = choice;
            setPhase(2);
        } else if (choice <= 3) {
            if (choice == 2) {
                soundOn = !soundOn;
            } else {
                vibrateOn = !vibrateOn;
            }
            setPhase(1);
            // setPhase built a new List, so the toggled row is selected again instead of the top
            // one.
            menu.setSelectedIndex(choice, true);
        } else {
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
