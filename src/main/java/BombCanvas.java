/*
 * Runs a 15-by-15 puzzle board whose edges wrap, on a Nokia full-screen canvas. First an intro
 * thread shows a splash and loads graphics; after that a game thread calls updateFrame and repaint
 * at a fixed frame delay. Key events set bits in keyState, and updateFrame reads them as lastKey:
 * on the overlay screens (level title, pause menu, level select, level complete, game over, end
 * screen) keys navigate, and in play they act on the board. Board state lives in a Level object
 * (owners, flags, tiles, savedLimits, timer) and is mirrored into four TileMap layers. A move
 * starts Walker movers; once every mover has stopped, spreadExplosions clears colours whose pieces
 * all connect, checks for completion, and the list of selectable cells is rebuilt. loadLevel
 * creates the Level, the layers and the target list, so it must run before any play frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BombCanvas extends FullCanvas implements Runnable
{

    // Constants

    public static final int KEY_0          = 1;
    /**
     * Each key constant is one bit of keyState. Bits 0 to 9 are digit keys 0 to 9, bit 10 is star,
     * bit 11 is pound, bits 14 and 15 are the two configurable soft keys, and bits 22 to 26 are
     * the joystick directions and fire, which keyPressed sets only when alternateKeys is true.
     */
    public static final int KEY_1          = 2;
    public static final int KEY_2          = 4;
    public static final int KEY_3          = 8;
    public static final int KEY_4          = 16;
    public static final int KEY_5          = 32;
    public static final int KEY_6          = 64;
    public static final int KEY_7          = 128;
    public static final int KEY_8          = 256;
    public static final int KEY_9          = 512;
    public static final int KEY_STAR       = 1024;
    public static final int KEY_POUND      = 2048;
    public static final int KEY_BIT_12     = 4096;
    public static final int KEY_BIT_13     = 8192;
    public static final int KEY_SOFT_LEFT  = 16384;
    public static final int KEY_SOFT_RIGHT = 32768;
    public static final int KEY_BIT_16     = 65536;
    public static final int KEY_BIT_17     = 131072;
    public static final int KEY_BIT_18     = 262144;
    public static final int KEY_BIT_19     = 524288;
    public static final int KEY_BIT_20     = 1048576;
    public static final int KEY_BIT_21     = 2097152;
    public static final int KEY_LEFT       = 4194304;
    public static final int KEY_RIGHT      = 8388608;
    public static final int KEY_UP         = 16777216;
    public static final int KEY_DOWN       = 33554432;
    public static final int KEY_FIRE       = 67108864;
    public static final int CUSTOM_KEY_COUNT = 2;

    /**
     * Glyph order of the vertical font strip in fontImage: a character's index times charHeight is
     * its vertical offset in the strip, so '.' sits at 0 and 'A' at 14 * charHeight. loadGraphics
     * divides the strip height by this string's length (43) to get charHeight.
     */
    static final String FONT_CHARS = ".,:-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!?'";
    static final int PARTICLE_MODE_LARGE = 64;
    static final int PANEL_COLOR = 3106700;
    static final int BACKGROUND_COLOR = 1001324;
    static final String EMPTY_STRING = "";

    public static final int HUD_ROW       = 21;
    public static final int MAX_LIVES     =  5;
    public static final int HUD_X         = 15;
    public static final int HUD_Y         = 15;
    public static final int TEXT_LIMIT    = 50;
    public static final int MODE_START    =  1;
    public static final int MODE_PLAY     =  2;
    public static final int MODE_OVER     =  3;
    public static final int MODE_INTRO    =  1;
    public static final int MODE_MENU     =  2;
    public static final int FRAME_SPEED   = 50;

    static final long SECOND_MS = 1000L;

    // Fixed arrays

    static final int[] DIR_DX = { 0, 1, 3, 1, 0, -1, -3, -1 };
    static final int[] DIR_DY = { 0, 1, 0, -1 };

    //
    // Contexts
    //
    public GameContext currentContext;
    private Level level;

    //
    // Image resources
    //
    Image splashImage    = null;
    Image introProgressImage;
    Image tileSheetImage;
    Image boardImage;
    Image titleImage;
    Image cachedScreen;
    Image fontImage;
    Image statusBarImage;
    Image wallImage;
    Image borderImage;
    Image selectionImage;
    Image panelBuffer;
    Graphics boardGraphics;
    Graphics panelGraphics;
    TileSprite digitSheet;
    TileSprite[] moverSprites;
    TileSprite tileSprite;

    /**
     * Each layer is 15 by 15 cells, rebuilt by loadLevel and drawn over boardImage. floorLayer
     * holds launcher, colour changer, rotator and bridge frames; holeLayer holds animated holes
     * and teleporters; pieceLayer holds resting pieces as frame 50 + owner; coverLayer holds
     * dispensers, gates and frozen covers.
     */
    public TileMap floorLayer;
    public TileMap pieceLayer;
    public TileMap coverLayer;
    public TileMap holeLayer;

    //
    // Vectors
    //
    Vector particles    = new Vector();
    /**
     * Walker objects that updateLogic advances each frame; a Walker is removed from this list when
     * advance returns false.
     */
    Vector movers       = new Vector();
    Vector panelLines   = null;
    /**
     * Selectable cells, kept in row-major order (row, then column) by addSortedCell; goalIndex
     * points into this list, and cursorX and cursorY copy the selected entry.
     */
    Vector goals        = new Vector();
    Vector teleporterCells = new Vector();
    Vector holeCells    = new Vector();
    Vector endLines     = null;
    Vector dispenserCells = new Vector();

    /**
     * Parallel caches filled by loadAndPlaySound: a sound id's position in soundIds is used to
     * look up its type in soundTypes and its Sound object in sounds.
     */
    Vector sounds      = new Vector();
    Vector soundIds    = new Vector();
    Vector soundTypes  = new Vector();
    Vector soundGroups = new Vector();
    Vector soundGroup;

    //
    // Input and Timing
    //
    public byte[] swingTable;
    public Thread gameThread = null;
    Thread introThread = null;
    /**
     * Target milliseconds per frame. runGameLoop subtracts the time the frame's own work took
     * before sleeping.
     */
    int frameDelay = 0;
    private int progressLimit = 100;
    public boolean alternateKeys = false;
    /**
     * Key codes for the two soft-key bits, read from settings 5000 and 5001 in initialize.
     */
    public int customKeyCodes[] = new int[2];
    protected long keyState;
    /**
     * Snapshot of keyState taken at the start and end of updateFrame. Comparisons use exact
     * equality, so two keys held together match no single action.
     */
    long lastKey  = 0L;
    long idleTime = 0L;
    /**
     * Time of the last played effect; playEffect uses it to allow at most one effect per second.
     * It starts at -1 so the first effect always plays.
     */
    long lastTapTime = -1L;
    /**
     * Reference time for counting down level.timeMillis. It is reset whenever play resumes or
     * movers stop, so paused or moving time is not charged to the timer.
     */
    long lastTimeMs;
    long lastTimeLeft;

    // Screen Flags

    boolean moversActive     = false;
    boolean needsRedraw      = true;
    boolean placePending     = false;
    boolean levelTitle       = true;
    boolean levelComplete    = false;
    boolean gameOver         = false;
    boolean suspended        = false;
    boolean wasMoving        = false;
    /**
     * Gates the select key so that holding it moves the selection once; onKeyUp sets it again.
     */
    boolean keyReady         = true;
    boolean menuOpen         = false;
    /**
     * Cleared on every frame that has movers, and set again when updateLogic rebuilds the target
     * list after they stop, so the rebuild happens once per settle.
     */
    boolean goalsDirty       = true;
    /**
     * Set by a launcher activation during a Walker's advance; updateLogic consumes it when that
     * Walker is removed.
     */
    boolean pendingRemove    = false;
    boolean messageShown     = false;
    boolean musicOffered     = false;
    boolean noTimer          = false;
    boolean endScreen        = false;
    boolean hintShown        = false;
    /**
     * Set by spawnMover so that updateLogic runs spreadExplosions once, after every mover has
     * stopped.
     */
    boolean layoutDirty      = false;
    /**
     * When set, the timer and colour counters move to the right side whenever the cursor is on the
     * left half of the screen, so they do not cover it.
     */
    boolean swapSides        = false;
    /**
     * In pickMode, direction keys move the selection between goals; in lookMode they pan the
     * camera over lookX and lookY. Star and pound toggle them, and each excludes the other.
     */
    boolean pickMode         = false;
    boolean lookMode         = false;
    boolean introDone        = false;
    boolean introLoaded      = false;

    /**
     * True until the first startThread call; that call starts the intro thread instead of the game
     * thread.
     */
    public boolean introPending = true;

    // Layout and Level Data

    int introStage = 1;
    int charWidth;
    int charHeight;
    int tileWidth;
    int tileHeight;
    int boardX;
    int boardY;
    /**
     * Pixel offset of the board view. It is zero when the whole board fits on screen, and
     * otherwise centred on the followed cell and clamped.
     */
    int scrollX = 0;
    int scrollY = 0;
    int particlesEnabled = 0;
    int goalIndex;
    /**
     * 1 plays the looping level music. 2 leaves music off and lets playEffect play sound effects.
     */
    int musicMode = 1;
    int timerX;
    int timerY;
    int maxParticles = 0;
    int linesPerPanel;
    /**
     * Index of the first panel line shown; it is clamped so that the last page stays full.
     */
    int textScroll = 0;
    int lineSpacing;
    int soundGroupIndex;
    int frameCounter = 0;
    int tickCount = 0;
    int particleSize;
    int levelMusic;
    int cursorX;
    int cursorY;
    int scoreX;
    int scoreY;
    int lookX;
    int lookY;

    public int[] levelOffsets;
    public int panelMargin;
    public int panelY;
    public int panelHeight;
    public int currentLevel;
    /**
     * Highest level reached, stored under property "ml". A chapter j (0 to 4) can be chosen in the
     * level select only while this exceeds j * 10.
     */
    public int maxUnlockedLevel;
    public int savedLevel;
    /**
     * A value other than zero shows the chapter select screen. Value 2 also shows an extra hint
     * line, and the right soft key returns to play from it.
     */
    public int menuState = 0;

    /**
     * Cell where an activation last placed a piece. After movers settle, updateLogic selects it
     * again if it is still a goal.
     */
    public Point lastPlacedCell = null;

    /**
     * Mover the camera follows and whose final cell becomes the selection once movers settle;
     * tryPush always sets it.
     */
    Walker pendingMover = null;

    // Level texts

    String levelName;
    String levelSubtitle;

    public void setContext(GameContext context) {
        this.currentContext = context;
    }

    /**
     * Starts a new group, makes it current in soundGroup and returns its index in soundGroups.
     */
    public int createSoundGroup() {
        soundGroup = new Vector();
        soundGroups.addElement(soundGroup);
        return soundGroups.size() - 1;
    }

    public void paint(Graphics paramGraphics) {
        paintGame(paramGraphics);
    }

    public void playSoundOnce(int sound) {
        playSoundFx(sound, false);
    }

    public void playSoundFx(int sound, boolean loop) {
        loadAndPlaySound(sound, loop, true);
    }

    /**
     * Does nothing while sound is off; otherwise stops every cached Sound first, so only one sound
     * plays at a time. A sound id is loaded and cached on first use; in the Nokia Sound API,
     * play(0) loops without end and play(1) plays once.
     */
    public void loadAndPlaySound(int sound, boolean loop, boolean force) {
        if (!this.currentContext.soundOn) {
            return;
        }
        stopAllSounds();
        byte[] soundData;
        int index = 0;
        int size = 0;
        // Cached id: the index found in soundIds is reused to fetch the type and the Sound object.
        if (this.soundIds.indexOf(new Integer(sound)) > -1) {
            size = ((Integer)this.soundTypes.elementAt(this.soundIds.indexOf(new Integer(sound)))).intValue();
            try {
                ((Sound)this.sounds.elementAt(this.soundIds.indexOf(new Integer(sound)))).play(loop ? 0 : 1);
            } catch (Exception exception) {}
        } 
        else {
            // First use: the raw data is read, and the id and the device sound type are recorded
            // before the Sound is built.
            soundData = GameContext.readSoundData(sound);
            
            index = this.currentContext.soundType();
            this.soundIds.addElement(new Integer(sound));
            this.soundTypes.addElement(new Integer(index)); 
            // Type 2 builds the Sound with format 1 and type 4 with format 5; for any other type
            // no Sound is created or played.
            if (index == 2) {
                Sound soundObj = new Sound(soundData, 1);
                try {
                    this.sounds.addElement(soundObj);
                    soundObj.play(loop ? 0 : 1);
                } catch (Exception exception) {}
            } 
            else if (index == 4) {
                Sound soundObj = new Sound(soundData, 5);
                try {
                    this.sounds.addElement(soundObj);
                    soundObj.play(loop ? 0 : 1);
                } catch (Exception exception) {}
            } 
        }
    }

    public void stopAllSounds() {
        for (int i = 0; i < this.sounds.size(); i++) {
            Sound sound = (Sound)this.sounds.elementAt(i);
            sound.stop();
        }
    }

    /**
     * Vibrates for the given number of milliseconds at level 50 through the Nokia DeviceControl
     * API when vibration is enabled; any exception is swallowed.
     */
    public void vibrate(long vibrate) {
        try {
          if (this.currentContext.vibrateOn)
          {
              DeviceControl.startVibra(50, vibrate);
          }
        }
        catch (Exception localException1) {}
    }

    public void onPauseChanged(boolean paused) {
    }

    /**
     * Takes the context, loads swingTable, and converts the two stored soft-key codes into signed
     * values.
     */
    public void initialize(GameContext context) {

        setContext(context);

        this.swingTable = GameContext.readSoundData(5);

        for (int i = 0; i < 2; i++) {
            this.customKeyCodes[i] = context.getSetting(5000 + i);
            // Settings hold codes as unsigned 16-bit numbers, so values above 32767 map to
            // negative key codes; for example 65530 becomes -6.
            if (this.customKeyCodes[i] > 32767) {
                this.customKeyCodes[i] -= 65536;
            }
        }
    }

    /**
     * Converts frames per second into a delay; for example, 8 gives 1000 / 8 = 125 ms.
     */
    public void setFrameRate(int speed) {
      this.frameDelay = 1000 / speed;
    }

    /**
     * Frame loop of the game thread. Each pass updates, repaints and blocks in serviceRepaints
     * until painting is done, then sleeps for the rest of the frame.
     */
    public void runGameLoop() {

        long now = System.currentTimeMillis();
        long last = now;
        long minDelay = 5L;
        
        // The loop ends as soon as stopThread clears gameThread or startThread replaces it,
        // because the running thread no longer matches.
        while ((Thread.currentThread() == this.gameThread) && (this.gameThread != null)) {

            now = System.currentTimeMillis();
            long frameTime = (int)(now - last);
            last = now;

            updateFrame(frameTime);

            repaint();
            serviceRepaints();
            try
            {
                // Sleeps for frameDelay minus the time this frame took, but at least 5 ms; for
                // example, a 125 ms delay with 40 ms of work sleeps 85 ms.
                Thread.currentThread(); Thread.sleep(Math.max(minDelay, this.frameDelay - (System.currentTimeMillis() - now))); 
            }
            catch (Exception localException1) {}
        }
    }

    public void onKeyHeld(long keyCode) {
    }

    public long getKeyState() {
        return this.keyState;
    }

    /**
     * Maps a pressed key to one bit of keyState. Digit, pound and star codes come first, then the
     * two custom soft keys, then game actions. If any bit is set, handleSoftKeys runs.
     */
    public void keyPressed(int code) {

        int gameAction = 0;

        // Codes 48 to 57 are the character codes of '0' to '9'; 35 is '#' and 42 is '*'.
        if (code == 48) {
            this.keyState |= 1;
        } else if (code == 49) {
            this.keyState |= 2;
        } else if (code == 50) {
            this.keyState |= 4;
        } else if (code == 51) {
            this.keyState |= 8;
        } else if (code == 52) {
            this.keyState |= 16;
        } else if (code == 53) {
            this.keyState |= 32;
        } else if (code == 54) {
            this.keyState |= 64;
        } else if (code == 55) {
            this.keyState |= 128;
        } else if (code == 56) {
            this.keyState |= 256;
        } else if (code == 57) {
            this.keyState |= 512;
        } else if (code == 35) {
            this.keyState |= 2048;
        } else if (code == 42) {
            this.keyState |= 1024;
        } else if (code == this.customKeyCodes[0]) {
            this.keyState |= KEY_SOFT_LEFT;
        } else if (code == this.customKeyCodes[1]) {
            this.keyState |= KEY_SOFT_RIGHT;
        } else {
            // Keys that match nothing else go through getGameAction; an exception there leaves
            // action 0, which sets no bit.
            try {
                gameAction = getGameAction(code);
            } catch (Exception localException1) {}
            // MIDP game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. Without
            // alternateKeys they set the same bits as the keypad digits 4, 6, 2, 8 and 5, so the
            // joystick and the keypad act alike.
            if (gameAction == 2) {
                if (this.alternateKeys)
                    this.keyState |= 4194304;
                else
                    this.keyState |= 16;
            }
            else if (gameAction == 5) {
                if (this.alternateKeys)
                    this.keyState |= 8388608;
                else
                    this.keyState |= 64;
            }
            else if (gameAction == 1) {
                if (this.alternateKeys)
                    this.keyState |= 16777216;
                else
                    this.keyState |= 4;
            }
            else if (gameAction == 6) {
                if (this.alternateKeys)
                    this.keyState |= 33554432;
                else
                    this.keyState |= 256;
            }
            else if (gameAction == 8) {
                if (this.alternateKeys) {
                    this.keyState |= 67108864;
                } 
                else
                    this.keyState |= 32;
            }
        }
        if (this.keyState != 0L) {
            handleSoftKeys(this.keyState);
        }
    }

    /**
     * keyState is reset to zero first, so any release clears every held bit, not just this key's
     * bit. The bit clears that follow act on that zero value, and onKeyUp then sets keyReady
     * again.
     */
    public final void keyReleased(int keyCode) {
        this.keyState = 0L;
        int gameAction = 0;
        try {
          gameAction = getGameAction(keyCode);
        }
        catch (Exception localException1) {}
        if (gameAction == 2) {
          if (this.alternateKeys)
            this.keyState &= ~4194304L;
          else
            this.keyState &= ~16L;
        } 
        else if (gameAction == 5) {
          if (this.alternateKeys)
            this.keyState &= ~8388608L;
          else
            this.keyState &= ~64L;
        } 
        else if (gameAction == 1) {
          if (this.alternateKeys)
            this.keyState &= ~16777216L;
          else
            this.keyState &= ~4L;
        } 
        else if (gameAction == 6) {
          if (this.alternateKeys)
            this.keyState &= ~33554432L;
          else
            this.keyState &= ~256L;
        } 
        else if (gameAction == 8) {
          if (this.alternateKeys)
            this.keyState &= ~67108864L;
          else
            this.keyState &= ~32L;
        }
        if (keyCode == 48) {
          this.keyState &= ~1L;
        } 
        else if (keyCode == 49) {
          this.keyState &= ~2L;
        } 
        else if (keyCode == 50) {
          this.keyState &= ~4L;
        } 
        else if (keyCode == 51) {
          this.keyState &= ~8L;
        } 
        else if (keyCode == 52) {
          this.keyState &= ~16L;
        } 
        else if (keyCode == 53) {
          this.keyState &= ~32L;
        } 
        else if (keyCode == 54) {
          this.keyState &= ~64L;
        } 
        else if (keyCode == 55) {
          this.keyState &= ~128L;
        } 
        else if (keyCode == 56) {
          this.keyState &= ~256L;
        } 
        else if (keyCode == 57) {
          this.keyState &= ~512L;
        } 
        else if (keyCode == 35) {
          this.keyState &= ~2048L;
        } 
        else if (keyCode == 42) {
          this.keyState &= ~1024L;
        } 
        else if (keyCode == this.customKeyCodes[0]) {
          this.keyState &= ~KEY_SOFT_LEFT;
        } 
        else if (keyCode == this.customKeyCodes[1]) {
          this.keyState &= ~KEY_SOFT_RIGHT;
        }
        onKeyUp(this.keyState);
    }

    public void attachContext(GameContext context) {
        initialize(context);
    }

    /**
     * In context state 7, the intro state, any key arriving here moves the context to phase 1 once
     * loading has finished (introStage back at 0); otherwise only the left soft key does. Both
     * paths then clear keyState through keyReleased.
     */
    public void handleKeyState(long key) {
    
        int stateIndex = this.currentContext.state;
        
        if (stateIndex == 7) {

            if (this.introStage == 0) { 
                this.currentContext.setPhase(1);
            }
            keyReleased((int) key);
        } 
        else if ((key & KEY_SOFT_LEFT) > 0) {

            if (this.introStage == 0) {
                this.currentContext.setPhase(1);
            }
            keyReleased((int) key);
        }
    }

    /**
     * The first call starts the intro thread. Later calls drop the intro thread and start a new
     * game thread, which also ends any older game loop.
     */
    public void startThread() {
        if (this.introPending) {  // startup
            this.introPending = false;
            this.introThread = new Thread(this);
            this.introThread.start();
        } 
        else {
            this.introThread = null;
            this.gameThread = new Thread(this); // in-game
            this.gameThread.start();
        }
    }

    /**
     * Clearing both references ends the running loop at its next check; the threads are not
     * interrupted.
     */
    public void stopThread() {
        this.gameThread = null;
        this.introThread = null;
    }
    
    public void run() {

        Thread currentThread = Thread.currentThread();
        
        if (currentThread == this.introThread) {
            playIntro();
        }
        else if (currentThread == this.gameThread) {
            
            // The game thread drops the splash images before its loop so that their memory can be
            // collected.
            this.splashImage = null;
            this.introProgressImage = null;
            System.gc();

            runGameLoop();
        }
    }

    /**
     * Runs on the intro thread. It shows image 0 for two seconds, only once per canvas, then image
     * 2 with a progress strip, and loads the graphics unless the context has already loaded them.
     */
    public void playIntro() {
    // Plays intro splash screen and loads resources
      try
      {
        if (!this.introLoaded)
        {
          this.splashImage = this.currentContext.loadImage(0);
          if (this.splashImage != null) {
            repaint();
            Thread.currentThread(); Thread.sleep(2000L);
          }
          this.introLoaded = true;
        }
      }
      catch (Exception localException) {}
      this.splashImage = this.currentContext.loadImage(2);
      this.introProgressImage = Image.createImage(getWidth(), 4);
      // Copies the bottom four pixel rows of the screen-high area of image 2 into the strip, which
      // paintIntro shows at stage 100.
      this.introProgressImage.getGraphics().drawImage(this.splashImage, 0, -getHeight() + 4, 20);
      repaint();
      if (!this.currentContext.introLoaded) {
          loadGraphics();
          this.currentContext.introLoaded = true;
      }
      System.out.println("intro komplett");
    }

    /**
     * Each stage change repaints, and the 10 ms sleep gives the paint a chance to run while the
     * intro thread is still loading.
     */
    public void setIntroStage(int i) {
      this.introStage = i;
      repaint();
      try
      {
        Thread.currentThread(); Thread.sleep(10L);
      }
      catch (Exception localException) {}
    }

    public int getDefaultValue() {
        return 0;
    }

    /**
     * Draws only while the context is in state 7. The splash is drawn once and then dropped, so
     * later repaints only add to the progress bar.
     */
    public void paintIntro(Graphics g) { // Renders intro image onscreen
        g.setClip(0, 0, getWidth(), getHeight());
        
        if (this.currentContext.state == 7) {
        
            if (this.splashImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2,
                                              (getHeight() - this.splashImage.getHeight()) / 2, 20);
                this.splashImage = null;
            }
            
            if (this.introStage > 0) {
                g.setColor(0);
                // The bar's width is (stage - 1) percent of the screen; for example, stage 51 on a
                // 176-pixel screen gives 50 * 176 / 100 = 88 pixels.
                g.fillRect(0, getHeight() - 4, (this.introStage - 1) * getWidth() / 100, 4);
            }
            
            if ((this.introStage == 100) && (this.introProgressImage != null))
                g.drawImage(this.introProgressImage, 0, getHeight() - 4, 0x10 | 0x4);
        }
    }

    public void vibrateIfEnabled(long vibrate) {
        if (this.currentContext.vibrateOn) {
          vibrate(vibrate);
        }
    }

    public void playSoundIfEnabled(int sound) {
        if (this.currentContext.soundOn) {
          playSoundOnce(sound);
        }
    }

    /**
     * Reads layout and option values from context settings 1 to 23. Tiles are square because
     * tileWidth is copied from tileHeight. Setting 8 equal to 1 makes music offered and on by
     * default (musicMode 1).
     */
    public BombCanvas(GameContext context)
    {
      attachContext(context);

      this.tileHeight = context.getSetting(1);

      this.tileWidth = this.tileHeight;

      this.boardX = context.getSetting(2);

      this.boardY = context.getSetting(3);

      setFrameRate(8);

      this.particlesEnabled = 1;

      this.panelMargin = context.getSetting(4);

      this.panelY = context.getSetting(5);
      this.panelHeight = context.getSetting(6);

      this.particleSize = context.getSetting(7);
      this.musicOffered = (context.getSetting(8) == 1);
      this.musicMode = (this.musicOffered ? 1 : 2);
      this.timerX = context.getSetting(9);
      this.timerY = context.getSetting(10);
      this.maxParticles = context.getSetting(11);

      this.lineSpacing = context.getSetting(13);

      this.levelOffsets = new int[] { context.getSetting(14), context.getSetting(15), context.getSetting(16), context.getSetting(17), context.getSetting(18), context.getSetting(19), context.getSetting(20) };

      this.scoreX = context.getSetting(21);

      this.scoreY = context.getSetting(22);

      this.swapSides = (context.getSetting(23) == 1);
    }

    /**
     * Loads and slices every image, advancing introStage as it goes. It builds the off-screen
     * board buffer and the panel buffer, and reads the saved level progress, which defaults to 1
     * when the property is missing or empty.
     */
    public void loadGraphics()
    {
      setIntroStage(0);
      this.tileSheetImage = this.currentContext.loadImage(16);

      this.tileSprite = new TileSprite(this.tileSheetImage, this.tileWidth, this.tileHeight);
      setIntroStage(25);

      setIntroStage(32);
      // Off-screen buffer for the static 15-by-15 board; loadLevel draws floor tiles and walls
      // into it once per level.
      this.boardImage = Image.createImage(15 * this.tileWidth, 15 * this.tileHeight);

      this.boardGraphics = this.boardImage.getGraphics();
      setIntroStage(40);
      this.soundGroupIndex = createSoundGroup();
      this.moverSprites = new TileSprite[6];
      // Mover sprite i uses tile frame 50 + i, so a Walker with tileValue v is drawn with
      // moverSprites[v - 1], the same frame that pieceLayer uses for a resting piece.
      for (int i = 0; i < 6; i++) {
        this.moverSprites[i] = new TileSprite(this.tileSheetImage, this.tileWidth, this.tileHeight);
        this.moverSprites[i].setFrame(50 + i);
      }
      setIntroStage(45);
      this.fontImage = this.currentContext.loadImage(18);

      this.charWidth = this.fontImage.getWidth();
      // Glyphs sit one below another, so the strip's width is one character wide and its height is
      // split across the 43 font characters.
      this.charHeight = (this.fontImage.getHeight() / FONT_CHARS.length());
      // One text line tall and as wide as the panel's inner area; titles are drawn into it so that
      // they clip to the title bar.
      this.panelBuffer = Image.createImage(getWidth() - 2 * this.panelMargin - 2, this.charHeight);

      this.panelGraphics = this.panelBuffer.getGraphics();
      this.statusBarImage = this.currentContext.loadImage(19);

      setIntroStage(60);
      Image localImage = this.currentContext.loadImage(20);

      setIntroStage(70);
      // The image is cut into six equal cells across, one per colour, used as the background of
      // the remaining-count badges.
      this.digitSheet = new TileSprite(localImage, localImage.getWidth() / 6, localImage.getHeight());

      this.wallImage = this.currentContext.loadImage(21);

      setIntroStage(80);

      setIntroStage(90);
      this.selectionImage = this.currentContext.loadImage(22);

      setIntroStage(100);
      this.linesPerPanel = this.currentContext.getSetting(12);
      String str = this.currentContext.getProperty("ml");
      if ((str != null) && (!str.equals(""))) {
        this.maxUnlockedLevel = Integer.valueOf(str).intValue();
      }
      else {
        this.maxUnlockedLevel = 1;
      }
      str = this.currentContext.getProperty("cl");
      if ((str != null) && (!str.equals(""))) {
        this.savedLevel = Integer.valueOf(str).intValue();
      }
      else {
        this.savedLevel = 1;
      }
      this.menuState = 0;
      setIntroStage(0);

    }

    public void resumeGame()
    {
      startThread();
      stopAllSounds();
    }

    /**
     * Starts the level saved under "cl" over again, picking new music because keepState is false.
     */
    public void restartLevel() {
      loadLevel(this.currentLevel = this.savedLevel, false);
      stopAllSounds();
    }

    /**
     * Resuming resets lastTimeMs so that time spent suspended is not taken off the level timer.
     */
    public void setSuspended(boolean paused) {
      this.suspended = paused;
      if (!this.suspended)
        this.lastTimeMs = System.currentTimeMillis();
    }

    /**
     * Chapters 0 to 4 start at levels 1, 11, 21, 31 and 41; any other value starts nothing but
     * still closes the select screen.
     */
    public void startLevelFromMenu(int i)
    {
      switch (i) {
      case 0:
        loadLevel(this.currentLevel = 1, false);
        break;
      case 1:
        loadLevel(this.currentLevel = 11, false);
        break;
      case 2:
        loadLevel(this.currentLevel = 21, false);
        break;
      case 3:
        loadLevel(this.currentLevel = 31, false);
        break;
      case 4:
        loadLevel(this.currentLevel = 41, false);
      }

      this.menuState = 0;
    }

    /**
     * Plays only when music is off (musicMode 2) and at least 1000 ms after the last effect;
     * loadAndPlaySound stops every other sound first.
     */
    public void playEffect(int sound) {
      if (this.musicMode == 2) {
        if (System.currentTimeMillis() - this.lastTapTime > 1000L) {
          playSoundIfEnabled(sound);
          this.lastTapTime = System.currentTimeMillis();
        }
      }
    }

    /**
     * Runs when the level title is dismissed. It fires every cell's device with path 5, clears any
     * colours that already connect, then lets pieces next to empty cells start moving.
     */
    void resetBoard()
    {
      for (int k = 0; k < 15; k++) {
        for (int i = 0; i < 15; i++) {
          tryActivate(i, k, 5);
        }
      }
      spreadExplosions();
      for (int j = 0; j < 15; j++)
        for (int m = 0; m < 15; m++)
          if (this.level.owners[j][m] == 0)
            triggerNeighbors(m, j);
    }

    /**
     * Advances movers while the title is not shown. After the last one stops, it runs the pending
     * explosion check, rebuilds the targets once, and moves the selection to where the followed
     * mover or the last placed piece ended.
     */
    public void updateLogic()
    {
      if (this.levelTitle) {
        return;
      }
      int j = 0; int i = 0;

      // j moves on only when the current Walker survives, because removing one shifts the next
      // Walker into slot j.
      while (j < this.movers.size()) {
        i++;
        if (!((Walker)this.movers.elementAt(j)).advance())
        {
          this.movers.removeElementAt(j);
          // When pendingRemove is set, the Walker that shifts into slot j is not advanced on this
          // pass, and the flag is cleared.
          if (this.pendingRemove)
          {
            j++;
            this.pendingRemove = false;
          }
        }
        else
        {
          j++; }
      }
      if (this.movers.size() == 0) {
        if (this.layoutDirty) {
          spreadExplosions();
          this.layoutDirty = false;
        }
        if (!this.goalsDirty) {
          this.goalsDirty = true;

          buildTargetList();
          // The followed mover's pixel position divided by the tile size gives its cell; for
          // example, pixelX 48 with 16-pixel tiles is column 3.
          if ((this.pendingMover != null) && (this.goals.size() > 0)) {
            for (j = 0; j < this.goals.size(); j++) {
              if ((((Point)this.goals.elementAt(j)).x == this.pendingMover.pixelX / this.tileWidth) && (((Point)this.goals.elementAt(j)).y == this.pendingMover.pixelY / this.tileHeight))
              {
                this.goalIndex = j;
                selectCurrentCell();
                break;
              }
            }
            this.pendingMover = null;
          } 
          else if ((this.lastPlacedCell != null) && (this.goals.size() > 0)) {
            for (j = 0; j < this.goals.size(); j++) {
              if ((((Point)this.goals.elementAt(j)).x == this.lastPlacedCell.x) && (((Point)this.goals.elementAt(j)).y == this.lastPlacedCell.y))
              {
                this.goalIndex = j;
                selectCurrentCell();
                break;
              }

            }

            this.lastPlacedCell = null;
          }
        }
        if (this.movers.isEmpty()) {
          // lastTimeMs is restarted only on the transition out of movement, so the timer resumes
          // from this moment.
          if (this.moversActive) this.lastTimeMs = System.currentTimeMillis(); 
          this.moversActive = false;
        }
      }
      else
      {
        this.goalsDirty = false;
      }
    }

/**
 * For each colour 1 to 6 it gathers that colour's pieces and floods out from the first one; if
 * every piece is reached, the colour clears. After that, empty cells trigger their neighbours, and
 * completion is checked.
 */
void spreadExplosions()
{
  // Does nothing while any mover is still running; updateLogic calls it again through layoutDirty.
  if (!this.movers.isEmpty())
    return;

  // Flood-fill each colour; when all its cells form one connected group they are cleared
  for (byte color = 1; color <= 6; color++)
  {
    // Maps each board cell to the index of its piece in cellX and cellY, or -1 for cells of other
    // colours, so that neighbour lookups are one array read.
    byte[][] indexGrid = new byte[15][15];
    byte[] cellX = new byte[225];
    byte[] cellY = new byte[225];
    byte count = 0;

    for (byte row = 0; row < 15; row++)
    {
      for (byte col = 0; col < 15; col++)
      {
        if (this.level.owners[row][col] == color)
        {
          indexGrid[row][col] = count;
          cellX[count] = col;
          cellY[count] = row;
          count++;
        }
        else {
          indexGrid[row][col] = -1;
        }
      }
    }

    // A colour with zero or one piece is never cleared here.
    if (count > 1) {
      byte[] frontier = new byte[225];
      byte[] visited = new byte[225];
      // The search starts from the first piece found in row-major order; frontier marks the
      // indexes to expand on this round.
      frontier[0] = 1;
      while (true) {
        byte[] next = new byte[count];
        boolean expanded = false;

        for (byte i = 0; i < count; i++) {
          if (frontier[i] != 1)
            continue;
          expanded = true;

          // Neighbours wrap around the edges: column 0's left neighbour is (0 - 1 + 15) % 15 = 14.
          byte neighbor = indexGrid[cellY[i]][(cellX[i] - 1 + 15) % 15];
          if ((neighbor > -1) && (visited[neighbor] == 0))
          {
            next[neighbor] = 1;
          }

          neighbor = indexGrid[cellY[i]][(cellX[i] + 1) % 15];
          if ((neighbor > -1) && (visited[neighbor] == 0))
          {
            next[neighbor] = 1;
          }

          neighbor = indexGrid[(cellY[i] - 1 + 15) % 15][cellX[i]];
          if ((neighbor > -1) && (visited[neighbor] == 0))
          {
            next[neighbor] = 1;
          }

          neighbor = indexGrid[(cellY[i] + 1) % 15][cellX[i]];
          if ((neighbor > -1) && (visited[neighbor] == 0))
          {
            next[neighbor] = 1;
          }

          // paths holds extra links for a cell, each stored as a cell number row * 15 + col, so a
          // linked piece counts as connected even when it is not adjacent.
          if (this.level.paths[cellY[i]][cellX[i]] != null)
            for (int k = 0; k < this.level.paths[cellY[i]][cellX[i]].size(); k++)
            {
              int p = ((Integer)this.level.paths[cellY[i]][cellX[i]].elementAt(k)).intValue();
              if ((indexGrid[p / 15][p % 15] > -1) && (visited[indexGrid[p / 15][p % 15]] == 0))
              {
                next[indexGrid[p / 15][p % 15]] = 1;
              }
            }
          // A piece is marked visited after it has been expanded, so it never re-enters a later
          // frontier.
          visited[i] = 1;
        }

        frontier = next;

        // No frontier piece was left, so the flood is finished; the colour clears only if every
        // piece was visited.
        if (!expanded)
        {
          boolean allVisited = true;
          for (byte i = 0; i < count; i++) {
            if (visited[i] == 0) allVisited = false;
          }

          if (allVisited) {
            vibrateIfEnabled(100L);
            for (byte i = 0; i < count; i++) {
              this.level.owners[cellY[i]][cellX[i]] = 0;

              this.pieceLayer.setCell(cellX[i], cellY[i], 0);

              spawnParticles(cellX[i], cellY[i], color, 10);

              // A frozen cover on a cleared cell is removed as well, and needsRedraw is set.
              if (this.level.flags[cellY[i]][cellX[i]] == GameConstants.KIND_FROZEN) {
                this.level.flags[cellY[i]][cellX[i]] = 0;
                this.coverLayer.setCell(cellX[i], cellY[i], 0);

                this.needsRedraw = true;
              }
            }

            // A limit below 255 is reduced by the number of pieces cleared, but not below 0; a
            // limit of 255 is left as it is.
            if (this.level.savedLimits[(color - 1)] < 255)
              this.level.savedLimits[(color - 1)] = (char)Math.max(0, this.level.savedLimits[(color - 1)] - count);
            playEffect(41);
          }
          break;
        }
      }
    }
  }

  // Empty cells, including the ones just cleared, may pull neighbouring pieces into them.
  for (int j = 0; j < 15; j++) {
    for (int i = 0; i < 15; i++)
      if (this.level.owners[j][i] == 0)
        triggerNeighbors(i, j);
  }
  if (!this.gameOver)
  {
    if (this.movers.isEmpty())
    {
      boolean bool = true;
      for (byte byte1 = 0; byte1 < 6; byte1++) {
        // A colour blocks completion while its limit is between 1 and 254, or, when its limit is
        // 255, while any of its tiles remain on the board.
        if (((this.level.savedLimits[byte1] < 255) && (this.level.savedLimits[byte1] > 0)) || ((this.level.savedLimits[byte1] == 255) && (this.level.countTiles(byte1 + 1) > 0)))
        {
          bool = false;
        }
      }
      // On the frame the level first completes, panelLines is reset so that the completion text is
      // wrapped again.
      if ((bool) && 
        (!this.levelComplete)) {
        this.panelLines = null;
      }

      this.levelComplete = bool;
    }
  }
}

/**
 * Runs once per frame on the game thread. On overlay screens it handles menu keys only; in play it
 * advances movers, the timer, the cell animations, the dispenser at the cursor and the cursor
 * keys.
 */
public void updateFrame(long frameTime)
{
  this.frameCounter += 1;

  this.lastKey = getKeyState();

  // Board logic is frozen while any overlay flag is set; a completed level stays here while its
  // last particles play out.
  if ((this.levelTitle) || (this.suspended) || (this.levelComplete) || (this.gameOver) || (this.menuState != 0) || (this.endScreen))
  {
    if ((this.endScreen) && (this.frameCounter % 5 == 0)) {
      spawnParticles(GameContext.randomInt(15), GameContext.randomInt(15), 1 + GameContext.randomInt(5), 20);
    }
    // Value 32 is the KEY_5 bit, set by key '5' or, without alternateKeys, by fire.
    if (this.lastKey == 32L) {
      if (this.endScreen) {
        stopAllSounds();
        this.currentContext.clearSession();
        this.endLines = null;

        this.endScreen = false; return;
      }
      // Leaving the level title starts the music when it is on, restarts the timer and fires the
      // board's devices through resetBoard.
      if (this.levelTitle) {
        this.messageShown = false; this.levelTitle = false;
        if (this.musicMode == 1) playSoundFx(this.levelMusic, true);
        this.cachedScreen = null;

        this.lastTimeMs = System.currentTimeMillis();
        resetBoard();
      }
      else if ((this.levelComplete) && (this.particles.isEmpty()))
      {
        // Waits until the clearing particles are gone; after level 50 the end screen follows
        // instead of another level.
        if (this.currentLevel == 50)
          this.endScreen = true;
        else
          loadLevel(++this.currentLevel, false);
      }
      else if (this.gameOver) {
        // Retrying keeps levelMusic because keepState is true.
        loadLevel(this.currentLevel, true); }
    }
    else if (this.lastKey == 2L) {
      // Value 2 is the KEY_1 bit: in the pause menu it reloads the current level, and in the
      // chapter select it starts chapter 1 once level 11 has been reached.
      if (this.menuOpen) {
        this.menuOpen = false;
        setSuspended(false);
        stopAllSounds();
        loadLevel(this.currentLevel, true);
      }
      else if ((this.menuState > 0) && (this.maxUnlockedLevel > 10)) {
        startLevelFromMenu(1);
      }
    }
    else if (this.lastKey == 4L) {
      // Value 4 is the KEY_2 bit: it opens the chapter select from the pause menu, picks chapter 2
      // there, or scrolls the title text up.
      if (this.menuOpen) {
        this.menuOpen = false;
        setSuspended(false);
        stopAllSounds();
        this.menuState = 2;
      }
      else if ((this.menuState > 0) && (this.maxUnlockedLevel > 20)) {
        startLevelFromMenu(2);
      }
      else if ((this.panelLines != null) && (this.levelTitle))
      {
        this.textScroll = Math.max(this.textScroll - 1, 0);
      }
    }
    else if (this.lastKey == 16L) {
      // Value 16 (KEY_4) in the pause menu turns music on and plays the level track; in the
      // chapter select it picks chapter 4.
      if (this.menuOpen) {
        this.musicMode = 1;
        playSoundFx(this.levelMusic, true);
        this.menuOpen = false;
        setSuspended(false);
        this.cachedScreen = null;
      }
      else if ((this.menuState > 0) && (this.maxUnlockedLevel > 40)) {
        startLevelFromMenu(4);
      }
    }
    else if (this.lastKey == 8L) {
      // Value 8 (KEY_3) in the pause menu turns music off; in the chapter select it picks chapter
      // 3.
      if (this.menuOpen) {
        this.musicMode = 2;

        stopAllSounds();
        this.menuOpen = false;
        setSuspended(false);
        this.cachedScreen = null;
      }
      else if ((this.menuState > 0) && (this.maxUnlockedLevel > 30)) {
        startLevelFromMenu(3);
      }
    }
    else if (this.lastKey == 1L) {
      // Value 1 (KEY_0) picks chapter 0, which needs no unlock.
      if (this.menuState > 0) {
        startLevelFromMenu(0);
      }
    }
    else if ((this.lastKey == 256L) && (this.panelLines != null) && (this.levelTitle))
    {
      // Scrolling is capped at lines minus linesPerPanel; for example, 12 lines with 5 per panel
      // stop at 7. The outer max keeps it at 0 when the text is shorter than the panel.
      this.textScroll = Math.max(0, Math.min(this.panelLines.size() - this.linesPerPanel, this.textScroll + 1));
    }

  }
  else
  {
    updateLogic();
    // The clock runs only while nothing is moving, so chain reactions cost no time.
    if ((!this.moversActive) && (!this.levelComplete) && (!this.gameOver))
    {
      this.lastTimeLeft = this.level.timeMillis;

      // Elapsed time is taken off and the result is clamped between 0 and timeLimit * 1000. For
      // example, 42000 ms with 130 ms elapsed gives 41870; a negative elapsed time counts as 0.
      this.level.timeMillis = Math.max(0, Math.min(this.level.timeLimit * 1000, this.level.timeMillis - Math.max(0, (int)(System.currentTimeMillis() - this.lastTimeMs))));

      this.lastTimeMs = System.currentTimeMillis();
      // A limit of 0 means no timer, so that level cannot end in game over.
      if ((this.level.timeLimit > 0) && (this.level.timeMillis == 0)) {
        this.gameOver = true;
        this.panelLines = null;
      }
    }
    this.wasMoving = this.moversActive;

    // A dispenser holding exactly one charge blinks by switching the low bit of its cover frame on
    // each frame.
    for (int j = 0; j < this.dispenserCells.size(); j++) {
      Point localPoint2 = (Point)this.dispenserCells.elementAt(j);
      if ((this.level.flags[localPoint2.y][localPoint2.x] & 0xFF) == 1) {
        this.coverLayer.setCell(localPoint2.x, localPoint2.y, (this.coverLayer.getCell(localPoint2.x, localPoint2.y) & ~1) + this.frameCounter % 2);
      }
    }

    // Holes cycle through frames 6, 7 and 8, and teleporters through 48, 49 and 50, each frame
    // held for two frames.
    for (int j = 0; j < this.holeCells.size(); j++) {
      this.holeLayer.setCell(((Point)this.holeCells.elementAt(j)).x, ((Point)this.holeCells.elementAt(j)).y, 6 + this.frameCounter / 2 % 3);
    }

    for (int j = 0; j < this.teleporterCells.size(); j++) {
      this.holeLayer.setCell(((Point)this.teleporterCells.elementAt(j)).x, ((Point)this.teleporterCells.elementAt(j)).y, 48 + this.frameCounter / 2 % 3);
    }

    // When the cursor is on a dispenser and nothing is moving, a direction key releases a charge.
    // Bits 8 to 11 of the flag give the dispenser's kind, and the low byte gives its remaining
    // charges.
    if (((this.level.flags[this.cursorY][this.cursorX] & ~GameConstants.LOW_MASK) == GameConstants.KIND_DISPENSER) && (!this.moversActive))
    {
      int n = this.level.flags[this.cursorY][this.cursorX] >> 8 & 0xF;
      int i1 = this.level.flags[this.cursorY][this.cursorX] & 0xFF;
      boolean bool0 = false;
      int i2 = 0;

      // Key to direction: up gives 2, left gives 1, right gives 3 and down gives 4. A dispenser
      // releases only in its own direction, except kind 5, which accepts all four.
      if (this.lastKey == 4L) {
        i2 = 2;
        if ((n == 2) || (n == 5)) bool0 = true;
      } else if (this.lastKey == 16L) {
        i2 = 1;
        if ((n == 1) || (n == 5)) bool0 = true;
      } else if (this.lastKey == 64L) {
        i2 = 3;
        if ((n == 3) || (n == 5)) bool0 = true;
      } else if (this.lastKey == 256L) {
        i2 = 4;
        if ((n == 4) || (n == 5)) bool0 = true;
      }
      if (bool0) {
        // Kind 5 puts a kind-5 piece on the next cell in the chosen direction, wrapping at the
        // edges, and only when that cell is empty.
        if (n == 5) {
          int i3 = this.cursorX; int i4 = this.cursorY;
          if (i2 == 1)
            i3 = this.cursorX == 0 ? 15 - 1 : this.cursorX - 1;
          else if (i2 == 2)
            i4 = this.cursorY == 0 ? 15 - 1 : this.cursorY - 1;
          else if (i2 == 3)
            i3 = this.cursorX == 15 - 1 ? 0 : this.cursorX + 1;
          else if (i2 == 4) {
            i4 = this.cursorY == 15 - 1 ? 0 : this.cursorY + 1;
          }
          if ((i1 > 0) && (this.level.owners[i4][i3] == 0)) {
            playEffect(45);
            this.level.owners[i4][i3] = 5;

            this.pieceLayer.setCell(i3, i4, 55);

            i1--;
            this.level.flags[this.cursorY][this.cursorX] = (char)((this.level.flags[this.cursorY][this.cursorX] & ~0xFF) + i1);

            // Even cover frames show an empty dispenser, so the low bit is cleared when the last
            // charge is used.
            if (i1 == 0) {
              this.coverLayer.setCell(this.cursorX, this.cursorY, this.coverLayer.getCell(this.cursorX, this.cursorY) & ~1);
            }

            if (this.particlesEnabled > 0) {
              spawnParticles(i3, i4, 5, 5);
            }
          }
        } else if (i1 > 0) {
          playEffect(45);
          // The piece is placed first so that canMove can test it; if it cannot move, the cell is
          // emptied again and no charge is used.
          this.level.owners[this.cursorY][this.cursorX] = (byte)n;

          if (this.level.canMove(this.cursorX, this.cursorY, n)) {
            i1--;
            this.level.flags[this.cursorY][this.cursorX] = (char)((this.level.flags[this.cursorY][this.cursorX] & ~0xFF) + i1);

            if (i1 == 0) {
              this.coverLayer.setCell(this.cursorX, this.cursorY, this.coverLayer.getCell(this.cursorX, this.cursorY) & ~1);
            }

            spawnMover(this.cursorX, this.cursorY, n, true, false);
            if (this.particlesEnabled > 0)
              spawnParticles(this.cursorX, this.cursorY, n, 5);
          } else {
            this.level.owners[this.cursorY][this.cursorX] = 0;
          }
        }
      }
    }
    // The select key steps to the next goal and wraps to the first; keyReady keeps a held key from
    // stepping again.
    if (this.lastKey == 32L)
    {
      if (this.keyReady && !this.goals.isEmpty()) {
        this.goalIndex = this.goalIndex == this.goals.size() - 1 ? 0 : this.goalIndex + 1;

        selectCurrentCell();
        this.keyReady = false;
      }
    }
    else if (this.lastKey == 4L) {
      // Direction keys move the selection in pickMode, pan the view in lookMode, and otherwise
      // push the selected piece with tryPush.
      if (this.pickMode) {
        cycleSelection(1); } else {
        if (this.lookMode) {
          this.lookY = Math.max(this.lookY - 1, 0); } else
        {
          tryPush(2);
        }
      }
    } else if (this.lastKey == 16L) {
      if (this.pickMode) {
        cycleSelection(2); } else {
        if (this.lookMode) {
          this.lookX = Math.max(this.lookX - 1, 0);
        } else {
          tryPush(1);
        }
      }
    } else if (this.lastKey == 64L) {
      if (this.pickMode) {
        cycleSelection(5); } else {
        if (this.lookMode) {
          this.lookX = Math.min(15 - 1, this.lookX + 1); } else
        {
          tryPush(3);
        }
      }
    } else if (this.lastKey == 256L) {
      if (this.pickMode) {
        cycleSelection(6); } else {
        if (this.lookMode) {
          this.lookY = Math.min(15 - 1, this.lookY + 1); } else
        {
          tryPush(4);
        }
      }
    } else if (this.lastKey == 1024L) {
      // Star toggles pickMode and pound toggles lookMode; turning on look mode starts the view at
      // the cursor.
      this.pickMode = (!this.pickMode);
      this.lookMode = false;
    } else if (this.lastKey == 2048L) {
      this.lookMode = (!this.lookMode);
      if (this.lookMode) {
        this.lookX = this.cursorX;
        this.lookY = this.cursorY;
      }
      this.pickMode = false;
    }

  }

  // Taken again after the frame's work so that a release during the update is seen.
  this.lastKey = getKeyState();
}

public void selectCurrentCell()
{
  this.cursorX = ((Point)this.goals.elementAt(this.goalIndex)).x;
  this.cursorY = ((Point)this.goals.elementAt(this.goalIndex)).y;
}

/**
 * Moves the selection within goals, which are sorted by row then column. Modes 6 and 1 go to the
 * next row down or up and choose the goal there whose column is nearest the cursor; modes 5 and 2
 * step right or left within the cursor's row, wrapping. Fewer than two goals means no move.
 */
public void cycleSelection(int mode)
{
  if (this.goals.size() < 2) return;
  if ((mode == 6) || (mode == 1))
  {
    for (int j = 0; j < this.goals.size(); j++) {
      int i;
      // Mode 6 scans forward from goalIndex and mode 1 scans backward, both wrapping, so the first
      // goal on another row is the next row below or above.
      if (mode == 6) i = (this.goalIndex + j) % this.goals.size(); else
        i = j > this.goalIndex ? this.goals.size() - (j - this.goalIndex) : this.goalIndex - j;
      if (((Point)this.goals.elementAt(i)).y == this.cursorY) continue;
      int k = Math.abs(((Point)this.goals.elementAt(i)).x - this.cursorX);

      int m = ((Point)this.goals.elementAt(i)).y;
      // A goal exactly in the cursor's column is taken at once.
      if (k == 0) {
        this.goalIndex = i;
        selectCurrentCell();

        return;
      }

      int n = i;
      int step = 0;
      // Walks on through that row while the column distance does not grow; when the walk leaves
      // the row or the distance grows, the goal just before that point is the nearest. For
      // example, cursor (5,1) with goals (2,1),(5,1),(1,3),(4,3),(8,3) going down checks distances
      // 4, 1, 3 and picks (4,3).
      while (step < this.goals.size() - 1) {
        int next;
        if (mode == 6) next = (n + step) % this.goals.size(); else
          next = step > n ? this.goals.size() - (step - n) : n - step;
        if ((((Point)this.goals.elementAt(next)).y != m) || (Math.abs(((Point)this.goals.elementAt(next)).x - this.cursorX) > k))
        {
          if (mode == 6)
          {
            // Going forward, the nearest goal is the one before the current step, at index n +
            // step - 1.
            this.goalIndex = ((n + step - 1) % this.goals.size());
          }
          else {
            // Going backward, the nearest goal is the one after the current position.
            this.goalIndex = ((next + 1) % this.goals.size());
          }

          selectCurrentCell();

          return;
        }
        k = Math.abs(((Point)this.goals.elementAt(next)).x - this.cursorX);

        step++;
      }
    }

  }
  else if (mode == 5) {
    // Finds the next goal on the cursor's row; the current goal is on that row, so the loop ends
    // by wrapping back to it at worst.
    int j = 1;
    while (((Point)this.goals.elementAt((this.goalIndex + j) % this.goals.size())).y != this.cursorY) j++;
    this.goalIndex = ((this.goalIndex + j) % this.goals.size());

    selectCurrentCell();
  }
  else if (mode == 2) {
    // Mirror of mode 5: steps backward with wrap-around until it finds a goal on the cursor's row.
    int j = 1;
    int i;
    for (i = j > this.goalIndex ? this.goals.size() - (j - this.goalIndex) : this.goalIndex - j;
         ((Point)this.goals.elementAt(i)).y != this.cursorY;
         i = j > this.goalIndex ? this.goals.size() - (j - this.goalIndex) : this.goalIndex - j)
    {
      j++;
    }
    this.goalIndex = i;
    selectCurrentCell();
  }
}

/**
 * Keeps goals in row-major order. It finds the first entry whose row is not above y, inserts
 * before it if that row is greater, and otherwise steps past same-row entries with a smaller
 * column. For example, adding (3,2) to (1,2),(5,2) gives (1,2),(3,2),(5,2).
 */
public void addSortedCell(int x, int y)
{
  int i;
  for (i = 0; i < this.goals.size(); i++) {
    if (y > ((Point)this.goals.elementAt(i)).y) continue;
    break;
  }
  if (i == this.goals.size()) {
    this.goals.addElement(new Point(x, y)); return;
  }

  int j = ((Point)this.goals.elementAt(i)).y;
  if (y < j) {
    this.goals.insertElementAt(new Point(x, y), i); return;
  }
  while ((i < this.goals.size()) && (j == ((Point)this.goals.elementAt(i)).y) && (x > ((Point)this.goals.elementAt(i)).x)) i++;
  this.goals.insertElementAt(new Point(x, y), i);
}

/**
 * Before context state 2 it draws the intro. In play it draws the scrolled board, its layers,
 * movers, particles, cursor, timer and counters; otherwise it draws the current overlay panel, the
 * end screen or the chapter select.
 */
public void paintGame(Graphics g)
{
  if (this.currentContext.state != 2) {
    paintIntro(g);
    return;
  }
	 
  // The board is still drawn for a completed level until its particles are gone.
  if ((!this.levelTitle) && ((!this.levelComplete) || (!this.particles.isEmpty())) && (!this.menuOpen) && (!this.gameOver) && (this.menuState == 0) && (!this.endScreen))
  {
    if ((15 * this.tileWidth <= getWidth()) && (15 * this.tileHeight <= getHeight())) {
      this.scrollY = (this.scrollX = 0);
    }
    else {
      int m;
      int n;
      if (this.pendingMover != null) {
        m = this.pendingMover.pixelX / this.tileWidth;
        n = this.pendingMover.pixelY / this.tileHeight;
      }
      else if (this.lookMode) {
        m = this.lookX;
        n = this.lookY;
      } else {
        m = this.cursorX;
        n = this.cursorY;
      }

      // The view is centred on the followed cell and clamped to the board. For example, with
      // 16-pixel tiles, a width of 176 and column 10: 160 - 80 = 80, clamped to 240 - 176 = 64.
      this.scrollX = Math.min(Math.max(0, m * this.tileWidth - (getWidth() - this.tileWidth) / 2), 15 * this.tileWidth - getWidth());

      this.scrollY = Math.min(Math.max(0, n * this.tileHeight - (getHeight() - this.tileHeight) / 2), 15 * this.tileHeight - getHeight());
    }

    g.drawImage(this.boardImage, this.boardX - this.scrollX, this.boardY - this.scrollY, 20);

    if (this.floorLayer != null) {
      this.floorLayer.setOffset(this.boardX - this.scrollX, this.boardY - this.scrollY);

      this.floorLayer.paint(g);
    }
    if (this.holeLayer != null) {
      this.holeLayer.setOffset(this.boardX - this.scrollX, this.boardY - this.scrollY);

      this.holeLayer.paint(g);
    }
    if (this.pieceLayer != null) {
      this.pieceLayer.setOffset(this.boardX - this.scrollX, this.boardY - this.scrollY);

      this.pieceLayer.paint(g);
    }

    // Movers that cross the board edge are also drawn wrapped on the opposite side
    for (int k = 0; k < this.movers.size(); k++) {
      // A mover partly past an edge is drawn a second time shifted by the board's width or height,
      // so it appears to come in on the far side.
      Walker localPoint = (Walker)this.movers.elementAt(k);

      this.moverSprites[(localPoint.tileValue - 1)].paintAt(g, localPoint.pixelX - this.scrollX + this.boardX, localPoint.pixelY - this.scrollY + this.boardY);

      if (localPoint.pixelX < 0) {
        this.moverSprites[(localPoint.tileValue - 1)].paintAt(g, localPoint.pixelX + 15 * this.tileWidth - this.scrollX + this.boardX, localPoint.pixelY - this.scrollY + this.boardY);
      }
      else if (localPoint.pixelX > (15 - 1) * this.tileWidth) {
        this.moverSprites[(localPoint.tileValue - 1)].paintAt(g, localPoint.pixelX - 15 * this.tileWidth - this.scrollX + this.boardX, localPoint.pixelY - this.scrollY + this.boardY);
      }

      if (localPoint.pixelY < 0) {
        this.moverSprites[(localPoint.tileValue - 1)].paintAt(g, localPoint.pixelX - this.scrollX + this.boardX, localPoint.pixelY + 15 * this.tileHeight - this.scrollY + this.boardY);
      }
      else if (localPoint.pixelY > (15 - 1) * this.tileHeight) {
        this.moverSprites[(localPoint.tileValue - 1)].paintAt(g, localPoint.pixelX - this.scrollX + this.boardX, localPoint.pixelY - 15 * this.tileHeight - this.scrollY + this.boardY);
      }
    }

    // When the board is smaller than the screen, the margins are painted black; this is done
    // before coverLayer so that covers stay on top.
    if ((15 * this.tileHeight < getHeight()) && (15 * this.tileWidth < getWidth()))
    {
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0);

      g.fillRect(0, 0, getWidth(), this.boardY);
      g.fillRect(0, 0, this.boardX, getHeight());
      g.fillRect(this.boardX + 15 * this.tileWidth, 0, getWidth() - this.boardX - 15 * this.tileWidth, getHeight());

      g.fillRect(0, this.boardY + 15 * this.tileHeight, getWidth(), getHeight() - this.boardY - this.tileHeight * 15);
    }

    if (this.coverLayer != null) {
      this.coverLayer.setOffset(this.boardX - this.scrollX, this.boardY - this.scrollY);

      this.coverLayer.paint(g);
    }
    
    // Particles are clipped to the board area, and step returning true removes a particle during
    // this paint.
    g.setClip(this.boardX, this.boardY, 15 * this.tileWidth, 15 * this.tileHeight);
    
    int i = 0;
    
    while (i < this.particles.size()) {
      ((Particle)this.particles.elementAt(i)).draw(g, this.boardX - this.scrollX, this.boardY - this.scrollY);

      if (((Particle)this.particles.elementAt(i)).step())
        this.particles.removeElementAt(i);
      else
        i++;
    }

    if ((!this.levelTitle) && ((!this.levelComplete) || (!this.particles.isEmpty()))) {
      if ((this.movers.isEmpty()) && (!this.levelComplete) && (!this.goals.isEmpty()))
      {
        // The selection marker blinks three frames on and three off, stays on in pickMode, and is
        // hidden in lookMode, while movers run or when there are no goals.
        if ((!this.lookMode) && 
          ((this.frameCounter % 6 < 3) || (this.pickMode))) {
          g.drawImage(this.selectionImage, this.cursorX * this.tileWidth - this.scrollX + this.boardX, this.cursorY * this.tileHeight - this.scrollY + this.boardY, 20);
        }
      }

      if (!this.noTimer) {
        int seconds = this.level.timeMillis / 1000;
        // Builds MM:SS from whole seconds; for example, 125 s gives "0" + "2" + ":" + "0" + "5" =
        // "02:05".
        String timeText = "" + seconds / 600 + seconds % 600 / 60 + ":" + seconds % 60 / 10 + seconds % 10;
        // Over the last 20 seconds the timer blinks, shown on five frames of every ten.
        if ((seconds > 20) || (this.frameCounter % 10 >= 5))
          if ((this.cursorX * this.tileWidth - this.scrollX < getWidth() / 2) && (this.swapSides))
            drawAlignedText(g, timeText, getWidth() - this.timerX, this.timerY, 8);
          else
            drawAlignedText(g, timeText, this.timerX, this.timerY, 4);
      }
      g.setClip(0, 0, getWidth(), getHeight());

      g.drawImage(this.statusBarImage, 1, getHeight() - this.statusBarImage.getHeight() - 1, 20);
    }

    g.setClip(0, 0, getWidth(), getHeight());
    // Remaining-count badges are laid out from scoreX to the right, or from the right edge to the
    // left when swapSides applies.
    int m = this.scoreX;
    int n = 1;
    if ((this.swapSides) && (this.cursorX * this.tileWidth - this.scrollX < getWidth() / 2)) {
      m = getWidth() - this.scoreX - this.digitSheet.getCellW();
      n = -1;
    }
    for (i = 0; i < 6; i++) {
      int j = this.level.savedLimits[i];
      if (j == 255) {
        j = this.level.countTiles(i + 1);
      }
      // A badge is drawn only for a colour whose limit is below 255 and whose remaining count is
      // above zero.
      if ((this.level.savedLimits[i] >= 255) || (j <= 0)) continue;

      this.digitSheet.setPosition(m, getHeight() - this.scoreY - this.digitSheet.getCellH());

      this.digitSheet.setFrame(i);
      this.digitSheet.paint(g);

      drawAlignedText(g, "" + j, m + (this.digitSheet.getCellW() - this.charWidth) / 2 + 3, this.digitSheet.getY() + (this.digitSheet.getCellH() - this.charHeight) / 2, 1);

      m += n * (this.digitSheet.getCellW() + 1);
    }
  }
  else if ((this.menuState == 0) && (!this.endScreen)) {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());

    if (this.levelTitle) {
      // Levels above 10 show a prefix of (level - 10) and a colon before the name; text 210 stands
      // in for an empty subtitle.
      String msgString = "";
      if (this.currentLevel > 10)
        msgString = (this.currentLevel - 10) + ":";
      drawPanel(g, msgString + this.levelName, this.levelSubtitle.equals("") ? this.currentContext.getText(210) : this.levelSubtitle, 1);
    }
    else if (this.levelComplete) {
      drawPanel(g, this.currentContext.getText(206), this.currentContext.getText(205), 1);

      // messageShown makes the completion and game-over sounds play once; loadLevel and the title
      // dismissal reset it.
      if (!this.messageShown) {
        playSoundIfEnabled(33);
        this.messageShown = true;
      }
    } 
    else if (this.menuOpen) {
      // Options 1 and 2 are always listed; the music on and off options 3 and 4 appear only when
      // music is offered.
      String m = "1 - " + 
        this.currentContext.getText(201) + 
        "\n2 - " + 
        this.currentContext.getText(202);
      
      if (this.musicOffered) {
        m += "\n3 - " + this.currentContext.getText(203) + "\n4 - " + this.currentContext.getText(204);
      }
      drawPanel(g, this.currentContext.getText(209), m, 4);
    }
    else if (this.gameOver) {
      drawPanel(g, this.currentContext.getText(207), this.currentContext.getText(208), 1);

      if (!this.messageShown) {
        playSoundIfEnabled(32);
        this.messageShown = true;
      }
    }
  }
  else if (this.endScreen) {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // The end text is wrapped once, and the looping sound 38 starts at that moment; pressing the
    // select key clears endLines for the next run.
    if (this.endLines == null) {
      playSoundFx(38, true);
      this.endLines = new Vector();
      wrapText(this.endLines, this.currentContext.getText(217), Math.min(15 * this.tileWidth, getWidth()) - 2);
    }

    int i = 0;
    while (i < this.particles.size()) {
      ((Particle)this.particles.elementAt(i)).draw(g, this.boardX - this.scrollX, this.boardY - this.scrollY);
      if (((Particle)this.particles.elementAt(i)).step())
        this.particles.removeElementAt(i);
      else
        i++;
    }
    // Centres the block of lines vertically, allowing charHeight + 2 pixels per line.
    int m = (getHeight() - this.endLines.size() * (this.charHeight + 2)) / 2;
    for (i = 0; i < this.endLines.size(); i++) {
      drawAlignedText(g, (String)this.endLines.elementAt(i), getWidth() / 2, m + i * (2 + this.charHeight), 1);
    }

  }
  else if (this.menuState != 0) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    drawAlignedText(g, this.currentContext.getText(211), getWidth() / 2, this.boardY + 2, 1);
    int[] levelColors = { 176, 45056, 11575296, 11534336, 11558912 };
    int i = this.boardY + this.lineSpacing * this.charHeight;

    for (int j = 0; j < levelColors.length; j++) {
      g.setClip(0, 0, getWidth(), getHeight());
      // A chapter row is coloured once maxUnlockedLevel exceeds j * 10; otherwise it is grey and
      // its number prefix is blank.
      g.setColor(this.maxUnlockedLevel > j * 10 ? levelColors[j] : 7368816);

      g.fillRect(this.boardX + 2, i, Math.min(15 * this.tileWidth - 4, getWidth() - 4), this.charHeight + 4);
      g.setColor(0);
      g.drawRect(this.boardX + 2, i, Math.min(15 * this.tileWidth - 4, getWidth() - 4), this.charHeight + 4);

      drawAlignedText(g, (this.maxUnlockedLevel > j * 10 ? j + " - " : "    ") + this.currentContext.getText(212 + j), this.boardX + 4, i + 2, 4);

      i += this.lineSpacing * this.charHeight;
    }
    if (this.menuState == 2)
      drawAlignedText(g, this.currentContext.getText(218), 1, getHeight() - 1 - this.charHeight, 4);
  }
}

/**
 * Clips to one glyph-sized box and shifts the font strip up so that only the wanted character
 * shows through.
 */
public void drawText(Graphics g, String thisText, int x, int y)
{
  g.setClip(x, y, this.charWidth, this.charHeight);
  g.drawImage(this.fontImage, x, y - FONT_CHARS.indexOf(thisText) * this.charHeight, 20);
}

/**
 * Draws upper-cased text in fixed-width glyphs. Alignment 4 starts at x, 8 ends at x and 1 centres
 * on x, matching the Graphics LEFT, RIGHT and HCENTER values; spaces take up width but draw
 * nothing.
 */
public void drawAlignedText(Graphics g, String text, int x, int y, int align)
{
  String m = text.toUpperCase();

  int n = m.length() * this.charWidth;
  int i = 0;

  if (align == 4)
    i = x;
  else if (align == 8)
    i = x - n;
  else if (align == 1)
    i = x - n / 2;

  for (int j = 0; j < m.length(); j++) {
    if (m.charAt(j) != ' ') {
      drawText(g, m.substring(j, j + 1), i, y);
    }
    i += this.charWidth;
  }
}

/**
 * Greedy word wrap with fixed-width glyphs: a newline ends a line, and when the width passes
 * maxWidth in mid-word, reading goes back to just after the last space and the line is cut there.
 * Appended lines are upper case, and textScroll goes back to 0.
 */
public void wrapText(Vector lines, String text, int maxWidth)
  {
    String line = "";
    int i2;
    int loc2 = 0;
    int charWidth = this.charWidth;
    int charHeight = this.charHeight;

    int textLength = 0;
    String upperText = text.toUpperCase();
    int currentLineWidth = 0;

    while (textLength < upperText.length()) {
      int glyph;
      char c = upperText.charAt(textLength);
      if (c == '\n') {
        currentLineWidth = 0;
        textLength++;
        lines.addElement(line);
        line = new String();
        continue;
      }
      if (c == ' ') {
        i2 = currentLineWidth;
        // loc2 remembers where the next word starts, so an overflowing word can be read again onto
        // a fresh line.
        loc2 = textLength + 1;
        char[] chars = { c };
        line = line + new String(chars);
        
        // A space at the start of a line is appended but takes no width.
        if (currentLineWidth == 0) {
          textLength++;
          continue;
        }
      } 
      else {
        char[] chars = { c };
        line = line + new String(chars);
      }
   
      glyph = FONT_CHARS.indexOf(c) * charHeight;

      textLength++;
      currentLineWidth += charWidth;

      if (currentLineWidth > maxWidth) {
        if (c != ' ') {
          textLength = loc2;
          lines.addElement(line.substring(0, line.lastIndexOf(32)));
          line = new String();
        }
        else {
          // Overflow on a space drops that trailing space and continues on the next line.
          lines.addElement(line.substring(0, line.length() - 1));
          line = new String();
        }
        currentLineWidth = 0;
      }
    }

    if (line.length() > 0) {
      lines.addElement(line);
    }
    this.textScroll = 0;
  }

  /**
   * Fills the clipped panel area with the background colour, draws a title bar and an outline,
   * shows the title through panelBuffer, and lists up to linesPerPanel wrapped lines from
   * textScroll. Blinking "..." marks show more text above or below.
   */
  public void drawPanel(Graphics g, String title, String text, int align)
  {
    g.setClip(this.panelMargin, this.panelY, getWidth() - 2 * this.panelMargin, this.panelHeight);

    g.setColor(BACKGROUND_COLOR);
    g.fillRect(0, 0, getWidth(), getHeight());

    g.setColor(PANEL_COLOR);
    g.fillRect(this.panelMargin, this.panelY, getWidth() - 2 * this.panelMargin - 1, this.charHeight + 2);

    g.drawRect(this.panelMargin, this.panelY, getWidth() - 2 * this.panelMargin - 1, this.panelHeight - 1);

    this.panelGraphics.setColor(PANEL_COLOR);
    this.panelGraphics.setClip(0, 0, this.panelBuffer.getWidth(), this.panelBuffer.getHeight());

    this.panelGraphics.fillRect(0, 0, this.panelBuffer.getWidth(), this.panelBuffer.getHeight());

    // Text is wrapped only while panelLines is null; callers set it to null when the panel's text
    // changes.
    if (this.panelLines == null) {
      this.panelLines = new Vector();
      wrapText(this.panelLines, text, getWidth() - 2 * this.panelMargin - 4);
    }

    // Titles wider than the panel swing back and forth
    if (title.length() * this.charWidth > this.panelBuffer.getWidth()) {
      
      // The centre shifts by the table byte times half the overflow divided by 127. For example, a
      // 180-pixel title in a 150-pixel buffer with a byte of 127 shifts it 127 * 30 / 2 / 127 = 15
      // pixels right.
      int i = this.swingTable[(this.frameCounter * 6 % 256)] * (title.length() * this.charWidth - this.panelBuffer.getWidth()) / 2 / 127;
      
      drawAlignedText(this.panelGraphics, title, this.panelBuffer.getWidth() / 2 + i, 0, 1);
    }
    else {
      drawAlignedText(this.panelGraphics, title, 0, 0, 4);
    }
    
    g.drawImage(this.panelBuffer, this.panelMargin + 1, this.panelY + 1, 20);

    for (int j = 0; j < Math.min(this.panelLines.size(), this.linesPerPanel); j++)
    {
      drawAlignedText(g, (String)this.panelLines.elementAt(this.textScroll + j), align == 1 ? getWidth() / 2 : this.panelMargin + 5, this.panelY + 2 * this.charHeight + 2 + j * (this.charHeight + 2), align);
    }
    if ((this.textScroll > 0) && (this.frameCounter % 6 < 3)) {
      drawAlignedText(g, "...", getWidth() / 2, this.panelY + this.charHeight, 1);
    }

    if ((this.textScroll + this.linesPerPanel < this.panelLines.size()) && (this.frameCounter % 6 < 3))
    {
      drawAlignedText(g, "...", getWidth() / 2, this.panelY + this.charHeight * (this.linesPerPanel + 3) + 4, 1);
    }
  }

  /**
   * Hands the keys to handleKeyState first. The right soft key is then handled only if the game
   * thread was running and did not change during that call; it closes the chapter select or
   * toggles the pause menu in play.
   */
  public void handleSoftKeys(long keyState)
  {
    Thread t = this.gameThread;

    handleKeyState(keyState);
    if ((this.gameThread != t) || (this.gameThread == null)) return;
    if ((keyState & KEY_SOFT_RIGHT) > 0L) {
      if (this.menuState == 2) {
        this.menuState = 0;
        this.cachedScreen = null;
        setSuspended(false);
      }
      else if ((!this.levelTitle) && ((!this.levelComplete) || (!this.particles.isEmpty())))
      {
        this.menuOpen = (!this.menuOpen);
        if (this.menuOpen) {
          this.panelLines = null;
          // Opening the menu sets suspended directly, while closing goes through setSuspended so
          // that the timer's reference time is reset.
          this.suspended = true;
        }
        else {
          this.cachedScreen = null;
          setSuspended(false);
        }
      }
    }
  }

  public void onKeyUp(long keyState) {
    onKeyHeld(keyState);
    this.keyReady = true;
  }

  /**
   * Tile numbers start at 1 and 0 draws nothing, so sprite frame tile - 1 is used.
   */
  public void drawTile(int x, int y, int tile)
  {
    if (tile == 0) return;
    this.tileSprite.setFrame(tile - 1);
    this.tileSprite.paintAt(this.boardGraphics, x * this.tileWidth, y * this.tileHeight);
  }

/**
 * Rebuilds the goals in row-major order. A cell qualifies when it holds a piece that is not frozen
 * and can move in one of its allowed directions, or when it is a dispenser with charges left.
 * Afterwards the cursor jumps to the first goal.
 */
public void buildTargetList()
{
  this.goals.removeAllElements();
  for (int j = 0; j < 15; j++)
    for (int i = 0; i < 15; i++) {
      boolean bool;
      if (this.level.owners[j][i] > 0) {
        byte owner = this.level.owners[j][i];
        if ((this.level.flags[j][i] & ~GameConstants.LOW_MASK) == GameConstants.KIND_FROZEN) {
          continue;
        }
        bool = false;
        // Kinds 2 and 4 are tested for directions 1 and 3, kinds 1 and 3 for directions 2 and 4,
        // and kind 5 for all four; kind 6 never qualifies.
        if ((owner == 4) || (owner == 2)) {
          if ((this.level.canMove(i, j, 1)) || (this.level.canMove(i, j, 3))) {
            bool = true;
          }
        }
        else if ((owner == 1) || (owner == 3)) {
          if ((this.level.canMove(i, j, 2)) || (this.level.canMove(i, j, 4))) {
            bool = true;
          }
        }
        else if ((owner == 5) && ((this.level.canMove(i, j, 2)) || (this.level.canMove(i, j, 4)) || (this.level.canMove(i, j, 1)) || (this.level.canMove(i, j, 3))))
        {
          bool = true;
        }
        if (bool) {
          addSortedCell(i, j);
        }
      }
      if (((this.level.flags[j][i] & ~GameConstants.LOW_MASK) == GameConstants.KIND_DISPENSER) && ((this.level.flags[j][i] & 0xFF) > 0)) {
        addSortedCell(i, j);
      }
    }
  if (this.goals.size() > 0) {
    this.cursorX = ((Point)this.goals.elementAt(0)).x;
    this.cursorY = ((Point)this.goals.elementAt(0)).y;

    this.goalIndex = 0;
  }
}

  /**
   * Saves progress, clears the per-level lists, loads level data 96 + levelNumber - 1, draws the
   * static board into boardImage, builds the four layers, and enters the level title. keepState
   * set to true keeps the current levelMusic.
   */
  public void loadLevel(int levelNumber, boolean keepState)
  {
    // "ml" only ever grows, while "cl" is always set to the level being loaded.
    if (levelNumber > this.maxUnlockedLevel) {
      this.maxUnlockedLevel = levelNumber;
      this.currentContext.setProperty("ml", "" + levelNumber, true);
    }
    this.currentContext.setProperty("cl", "" + levelNumber, true);
    this.goals.removeAllElements();
    this.teleporterCells.removeAllElements();
    this.holeCells.removeAllElements();
    this.movers.removeAllElements();
    this.dispenserCells.removeAllElements();
    this.messageShown = false;
    System.gc();

    if (!keepState) {
      this.levelMusic = (34 + GameContext.randomInt(4));
    }

    if (this.level == null) {
      this.level = new Level(this);
    }
    this.level.loadLevel(96 + levelNumber - 1, true);
    this.noTimer = (this.level.timeLimit == 0);
    this.boardGraphics.setColor(0);
    this.boardGraphics.fillRect(0, 0, 15 * this.tileWidth, 15 * this.tileHeight);
    this.boardGraphics.setColor(BACKGROUND_COLOR);
    int j = this.boardImage.getWidth(); int i;
    int h = this.boardImage.getHeight();
    // Checkerboard dot pattern as board background
    for (int m = 0; m < h; m++) {
      // Odd rows start one pixel in, so the background colour dots form a checkerboard on black.
      i = m % 2;
      while (i < j) {
        this.boardGraphics.drawLine(i, m, i, m);

        i += 2;
      }
    }
    for (int k = 0; k < 15; k++) {
      for (i = 0; i < 15; i++)
      {
        char tile = this.level.tiles[k][i];
        // Open tiles draw their base frame from the low byte; bits 8 to 11 add edge frames 13 to
        // 16, and adjacent bit pairs add corner frames 9 to 12.
        if (tile < GameConstants.TILE_SOLID) {
          drawTile(i, k, tile & 0xFF);

          if (tile >= 0x100) {
            int n = tile >> 8;
            if ((n & 0x1) > 0) {
              drawTile(i, k, 13);
            }
            if ((n & 0x2) > 0) {
              drawTile(i, k, 14);
            }
            if ((n & 0x4) > 0) {
              drawTile(i, k, 15);
            }
            if ((n & 0x8) > 0) {
              drawTile(i, k, 16);
            }
            if ((n & 0x3) == 3) {
              drawTile(i, k, 9);
            }
            if ((n & 0x6) == 6) {
              drawTile(i, k, 10);
            }
            if ((n & 0x9) == 9) {
              drawTile(i, k, 11);
            }
            if ((n & 0xC) == 12)
              drawTile(i, k, 12);
          }
        } else {
          // Since + binds tighter than &, the frame is (57 + tile) with the TILE_SOLID bits masked
          // off; the wall image is then drawn on top.
          drawTile(i, k, 57 + tile & ~GameConstants.TILE_SOLID);

          this.boardGraphics.drawImage(this.wallImage, i * this.tileWidth, k * this.tileHeight, 20);
        }
      }
    }
    // Each resting piece is shown as frame 50 + owner, the same frames the mover sprites use.
    this.pieceLayer = new TileMap(15, 15, this.tileSheetImage, this.tileWidth, this.tileHeight, new byte[225], getWidth(), getHeight());
    for (int k = 0; k < 15; k++)
      for (i = 0; i < 15; i++)
        if (this.level.owners[k][i] > 0) {
          this.pieceLayer.setCell(i, k, 50 + this.level.owners[k][i]);
        }
    this.floorLayer = new TileMap(15, 15, this.tileSheetImage, this.tileWidth, this.tileWidth, new byte[225], getWidth(), getHeight());
    this.coverLayer = new TileMap(15, 15, this.tileSheetImage, this.tileWidth, this.tileHeight, new byte[225], getWidth(), getHeight());
    this.holeLayer = new TileMap(15, 15, this.tileSheetImage, this.tileWidth, this.tileHeight, new byte[225], getWidth(), getHeight());
    for (int k = 0; k < 15; k++)
      for (i = 0; i < 15; i++)
        if (this.level.flags[k][i] >= 0x0FFF) {
          // Special cells have the kind in the bits above LOW_MASK and a parameter in bits 8 to
          // 11, which sets the frame offset or direction.
          int n = this.level.flags[k][i] & ~GameConstants.LOW_MASK;
          int p = this.level.flags[k][i] >> 8 & 0xF;
          int i1 = 0;
          switch (n) {
          case GameConstants.KIND_LAUNCHER:
            i1 = 33 + p;
            break;
          case GameConstants.KIND_COLOR_CHANGER:
            i1 = 16 + p;
            break;
          case GameConstants.KIND_ROTATOR:
            i1 = 23 + p;
            break;
          case GameConstants.KIND_DISPENSER:
            // A dispenser's cover frame is 36 + 2p, plus 1 while charges remain; updateFrame and
            // tryActivate switch that low bit.
            this.coverLayer.setCell(i, k, 36 + p * 2 + ((this.level.flags[k][i] & 0xFF) > 0 ? 1 : 0));

            this.dispenserCells.addElement(new Point(i, k));
            break;
          case GameConstants.KIND_GATE:
            this.coverLayer.setCell(i, k, 24 + p);
            break;
          case GameConstants.KIND_FROZEN:
            this.coverLayer.setCell(i, k, 78);
            break;
          case GameConstants.KIND_TELEPORTER:
            this.holeLayer.setCell(i, k, 48);

            this.teleporterCells.addElement(new Point(i, k));
            break;
          case GameConstants.KIND_HOLE:
            this.holeLayer.setCell(i, k, 6);

            this.holeCells.addElement(new Point(i, k));
            break;
          case GameConstants.KIND_BRIDGE:
            // A bridge takes its frame from the lowest set parameter bit, 30 to 33.
            if ((p & 0x1) > 0) i1 = 30;
            else if ((p & 0x2) > 0) i1 = 31;
            else if ((p & 0x4) > 0) i1 = 32;
            else if ((p & 0x8) > 0) i1 = 33;
            break;
          default:
            break;
          }

          // Frame 0 leaves the floor cell empty.
          if ((i1 != 0) && (i1 < 78))
            this.floorLayer.setCell(i, k, i1);
        }
    this.menuOpen = false;
    this.gameOver = false;
    this.levelComplete = false;
    this.cachedScreen = null;
    this.levelTitle = true;
    this.panelLines = null;
    buildTargetList();
    // The level text is split at the first ';'; for example, "NAME;SUB" gives the name "NAME" and
    // the subtitle "SUB", and "NAME;" gives an empty subtitle.
    String str = this.currentContext.getText(300 + levelNumber - 1);
    this.levelName = str.substring(0, str.indexOf(";"));
    if (str.indexOf(";") < str.length() - 1)
      this.levelSubtitle = str.substring(str.indexOf(";") + 1);
    else
      this.levelSubtitle = "";
  }

  /**
   * Writes the owner and its piece frame; 0 empties the cell on both.
   */
  public void setCellValue(int x, int y, int tile)
  {
    this.level.owners[y][x] = (byte)tile;
    this.pieceLayer.setCell(x, y, tile == 0 ? (byte)tile : 50 + (byte)tile);
  }

  /**
   * Moves a piece from the resting layer into a Walker. It marks movement and a pending explosion
   * check, makes this mover the followed one when pushed directly or started from the last placed
   * cell, and lets the vacated cell pull in a neighbour.
   */
  void spawnMover(int x, int y, int dir, boolean pendingStart, boolean forcePending)
  {
    this.pieceLayer.setCell(x, y, 0);
    this.moversActive = true;

    Walker localPoint = new Walker(this, this.level, x, y, dir, pendingStart);

    this.layoutDirty = true;
    if (((this.lastPlacedCell != null) && (this.lastPlacedCell.x == x) && (this.lastPlacedCell.y == y)) || (forcePending) )
    {
      this.pendingMover = localPoint;
      this.lastPlacedCell = null;
    }
    this.movers.addElement(localPoint);
    triggerNeighbors(x, y);
  }

  void triggerNeighbors(int x, int y)
  {
    // A piece kind also acts as its direction, so the neighbour at the reverseDx and reverseDy
    // offset for that kind, wrapped modulo 15, follows when it holds the same kind and can move.
    int n = this.level.owners[y][x] & 0xf;

    if (n > 0) {
      int p = (x + GameConstants.reverseDx[n] + 15) % 15;
      int i1 = (y + GameConstants.reverseDy[n] + 15) % 15;
      if (this.level.owners[i1][p] == n)
        if (this.level.canMove(p, i1, n)) {
          spawnMover(p, i1, n, true, false);
        }
    }
    else
    {
      // For an empty cell, first a neighbouring launcher whose direction equals i fires; if none
      // fires, the first neighbour whose kind equals i and can move is started. At most one mover
      // starts per call.
      for (int i = 1; i <= 4; i++) {
        int p = (x + GameConstants.reverseDx[i] + 15) % 15;
        int i1 = (y + GameConstants.reverseDy[i] + 15) % 15;

        if ((this.level.flags[i1][p] & ~GameConstants.LOW_MASK) == GameConstants.KIND_LAUNCHER) {
          int i2 = this.level.flags[i1][p] >> 8 & 0xF;

          if ((i2 == i) && 
            (tryActivate(p, i1, 0))) return; 
        }
      }
      for (int i = 1; i < 5; i++) {
        int p = (x + GameConstants.reverseDx[i] + 15) % 15;
        int i1 = (y + GameConstants.reverseDy[i] + 15) % 15;

        if (this.level.owners[i1][p] == i)
          if (this.level.canMove(p, i1, i)) {
            spawnMover(p, i1, i, true, false); return; 
          }
      }
    }
  }

  /**
   * Fires the device under a piece at (x, y) and returns true if something happened. path is the
   * kind that rotators use for a kind-5 piece, and a colour changer compares it with the new kind
   * to set the Walker's start flag.
   */
  public boolean tryActivate(int x, int y, int path)
  {
    int j = this.level.owners[y][x];

    // Empty cells and owners with bits above the low four set are ignored; for example, 0x12
    // returns false.
    if (((j & ~0xF) > 0) || (j == 0))
    {
      return false;
    }

    int k;
    switch (this.level.flags[y][x] & ~GameConstants.LOW_MASK) {
    // A launcher sends the piece in its own direction, if possible, without the start flag.
    case GameConstants.KIND_LAUNCHER:
      k = this.level.flags[y][x] >> 8 & 0xF;

      if (this.level.canMove(x, y, k)) {
        spawnMover(x, y, k, false, false);
        playEffect(43);
        this.pendingRemove = true;
        return true;
      }
      break;
    case GameConstants.KIND_COLOR_CHANGER:
      j = this.level.owners[y][x];
      k = this.level.flags[y][x] >> 8 & 0xF;

      // A piece that already has the changer's colour does nothing, so the changer does not fire
      // twice.
      if (k == j)
        return false;
      setCellValue(x, y, k);
      this.lastPlacedCell = new Point(x, y);

      if (this.level.canMove(x, y, k)) {
        spawnMover(x, y, k, k != path, false);
      }
      playEffect(40);

      if (this.particlesEnabled > 0) {
        spawnParticles(x, y, k, 5);
      }
      return true;
    // Rotators step kinds 1 to 4 around: a parameter of 0 maps k to (k + 2) % 4 + 1 (1 to 4, 4 to
    // 3), and any other parameter maps k to k % 4 + 1 (1 to 2, 4 to 1). A kind-5 piece first takes
    // the kind given by path.
    case GameConstants.KIND_ROTATOR:
      if (this.level.owners[y][x] == 5) {
        this.level.owners[y][x] = (byte)path;
      }

      if ((this.level.flags[y][x] >> 8 & 0xF) == 0) {
        k = (this.level.owners[y][x] + 2) % 4 + 1;
      } else {
        k = (this.level.owners[y][x] + 4) % 4 + 1;
      }
      setCellValue(x, y, k);
      if (this.level.canMove(x, y, k)) {
        spawnMover(x, y, k, true, false);
      }
      playEffect(40);
      if (this.particlesEnabled > 0) {
        spawnParticles(x, y, k, 5);
      }
      this.lastPlacedCell = new Point(x, y);
      return true;
    // A dispenser absorbs a piece: it adds one charge, empties the cell and shows the filled cover
    // frame.
    case GameConstants.KIND_DISPENSER:
      if (this.level.owners[y][x] > 0) {
        k = (this.level.flags[y][x] & 0xFF) + 1;
        this.level.flags[y][x] = (char)((this.level.flags[y][x] & ~0xFF) + k);

        this.level.owners[y][x] = 0;

        if (this.coverLayer.getCell(x, y) % 2 == 0) {
          this.coverLayer.setCell(x, y, this.coverLayer.getCell(x, y) + 1);
        }

        playEffect(44);
        return true;
      }
      break;
    case GameConstants.KIND_TELEPORTER:
      // Teleporter: target cell index is stored in the low byte
      int m = (this.level.flags[y][x] & 0xFF) % 15;
      int n = (this.level.flags[y][x] & 0xFF) / 15;

      // The target cell is the low byte as row * 15 + col; for example, 37 is column 7, row 2. An
      // occupied target stops the teleport.
      if (this.level.owners[n][m] > 0)
      {
        return false;
      }
      setCellValue(m, n, this.level.owners[y][x]);
      setCellValue(x, y, 0);
      
      // A followed mover hands its tracking to the target cell through lastPlacedCell.
      if (this.pendingMover != null) {
        this.lastPlacedCell = new Point(m, n);
        this.pendingMover = null;
      }

      triggerNeighbors(x, y);

      // A target that is also a teleporter is not fired again, which stops chains; otherwise the
      // target's own device gets the first try before the piece moves on.
      if ((((this.level.flags[n][m] & ~GameConstants.LOW_MASK) == GameConstants.KIND_TELEPORTER) || (!tryActivate(m, n, path)))
          && (this.level.canMove(m, n, this.level.owners[n][m])))
      {
        spawnMover(m, n, this.level.owners[n][m], false, false);
      }

      spawnParticles(x, y, 5, 10);
      spawnParticles(m, n, 5, 10);

      playEffect(46);
      return true;
    // A hole removes the piece and bursts particles in kinds 1, 2, 4, 3 and 6.
    case GameConstants.KIND_HOLE:
      this.level.owners[y][x] = 0;
      spawnParticles(x, y, 1, 2);
      spawnParticles(x, y, 2, 2);
      spawnParticles(x, y, 4, 2);
      spawnParticles(x, y, 3, 2);
      spawnParticles(x, y, 6, 2);

      playEffect(46);
      return true;
    default:
      break;
    }

    return false;
  }

  /**
   * Pushes the selected piece only when nothing is moving and it can go that way; forcePending
   * makes the camera follow it.
   */
  public void tryPush(int direction)
  {
    if (this.moversActive) return;
    if ((direction != 0) && (this.level.canMove(this.cursorX, this.cursorY, direction)))
    {
      spawnMover(this.cursorX, this.cursorY, direction, true, true);
      this.placePending = false;
    }
  }

  /**
   * Adds count particles whose colour depends on colorKind and a random value, placed at random
   * inside the cell. Once the list reaches maxParticles, further particles are left out.
   */
  void spawnParticles(int x, int y, int colorKind, int count)
  {
    int color = 0;
    for (int i = 0; i < count; i++) {
      int l = GameContext.randomInt(255);

      if (colorKind == 1) {
        color = 16711680 + (l << 8) + l;
      } else if (colorKind == 2) {
        color = 255 + (l << 8) + (l << 16);
      } else if (colorKind == 3) {
        color = 8421376 + ((l / 2) << 16) + ((l / 2) << 8);
      } else if (colorKind == 4) {
        color = 65280 + (l << 16) + l;
      } else if (colorKind == 5) {
        color = 8421504 + ((l / 2) << 16) + ((l / 2) << 8) + l / 2;
      } else if (colorKind == 6) {
        color = ((l / 2) << 16) + ((l / 2) << 8) + l / 2;
      }
      if (this.particles.size() < this.maxParticles) {
        this.particles.addElement(new Particle(this, x * this.tileWidth + GameContext.randomInt(this.tileWidth), y * this.tileHeight + GameContext.randomInt(this.tileHeight), -128 + GameContext.randomInt(256), GameContext.randomInt(256), color, System.currentTimeMillis(), this.particleSize, 32));
      }
    }
  }
}
