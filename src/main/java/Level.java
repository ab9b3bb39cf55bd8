/*
 * Loads a level resource into the initial grids, copies them into the live tiles, owners and
 * flags, and answers rule questions about the live grids. loadLevel reads a big-endian stream,
 * calls restoreInitial, and then builds paths, which lists for each cell the other cells that
 * border a bridge with the same index. restoreInitial is also how a level restarts: it resets the
 * timer and savedLimits and overwrites every live cell from the initial copies. canMove and
 * countTiles read only the live grids, which Walker rewrites as pieces slide.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Level {
    static final int magicKey = 0xCAFEBABE;

    /**
     * Holds one wall bit per direction code; canMove refuses a step in direction d when the target
     * tile value has tileBits[d] set.
     */
    static final int[] tileBits = {0,
        1 << 10,
            1 << 11,
            1 << 8,
            1 << 9
    };

    /**
     * Maps each piece code to the opposite direction (1 and 3 swap, 2 and 4 swap, 5 and 6 swap);
     * canMove forbids a piece from moving that way unless it stands on a launcher.
     */
    static final int[] defaultDirs = {0,
        3, 4, 1, 2, 6, 5
    };

    byte mode;
    int timeMillis;
    short timeLimit;
    /**
     * Holds six per-level limit values read from the level file; reset fills each with 255, and
     * restoreInitial copies them into savedLimits.
     */
    char[] limits;
    /**
     * Live grids are indexed [y][x], and each one has an initial twin that only reset and
     * loadLevel write and restoreInitial copies back.
     */
    char[][] tiles, initialTiles;
    /**
     * The low four bits hold a piece code, with BIT_ENTERING or BIT_LEAVING added while a Walker
     * crosses the cell.
     */
    byte[][] owners, initialOwners;
    /**
     * Each flag holds a KIND_ code in its top four bits, a parameter in bits 8 to 11 and a count
     * or bridge index in the low byte.
     */
    char[][] flags, initialFlags;
    String levelName;
    String description;
    char[] savedLimits;
    /**
     * paths[y][x] holds Integer cell numbers y * 15 + x that can be reached through bridges, or
     * null when there are none; only loadLevel fills it.
     */
    Vector[][] paths;
    BombCanvas game;
    boolean dirty = false;
    /**
     * Starts from an empty grid so every array exists before any loadLevel.
     */
    public Level(BombCanvas g) {
        game = g;
        reset();
    }

    public void reset() {
        mode = 0;
        levelName = "Level Name";
        description = "Description";
        timeLimit = 300; // in seconds
        savedLimits = new char[6];
        limits = new char[6];
        for (int i = 0; i < 6; i++) {
            // Sets each limit to 255 until a level file supplies real values.
            limits[i] = '\u00ff';
        }
        tiles = new char[GameConstants.GRID_ROWS][GameConstants.GRID_ROWS];
        initialTiles = new char[GameConstants.GRID_ROWS][GameConstants.GRID_ROWS];
        owners = new byte[GameConstants.GRID_ROWS][GameConstants.GRID_ROWS];
        initialOwners = new byte[GameConstants.GRID_ROWS][GameConstants.GRID_ROWS];
        flags = new char[GameConstants.GRID_ROWS][GameConstants.GRID_ROWS];
        initialFlags = new char[GameConstants.GRID_ROWS][GameConstants.GRID_ROWS];
        // The arrays must exist before restoreInitial copies from them, so this call comes last.
        restoreInitial();
    }

    public void restoreInitial() {
        // Adds half a second on top of the limit, so 300 seconds becomes 300500 ms.
        timeMillis = timeLimit * 1000 + 500;
        for (int i = 0; i < 6; i++) {
            savedLimits[i] = limits[i];
        }

        for (int y = 0; y < GameConstants.GRID_ROWS; y++) {
            for (int x = 0; x < GameConstants.GRID_ROWS; x++) {
                tiles[y][x] = initialTiles[y][x];
                owners[y][x] = initialOwners[y][x];
                flags[y][x] = initialFlags[y][x];
            }
        }
        dirty = false;
    }

    public boolean loadLevel(int n, boolean ran) {


        InputStream istream = null;

        try {
            // The resource name is the level number in upper-case hex, so level 26 opens /_1A.lvl.
            // A missing resource returns false and leaves every field unchanged.
            istream = getClass().getResourceAsStream("/_" + Integer.toHexString(n).toUpperCase() + ".lvl");
            if (istream == null) {
                return false;
            }
            DataInputStream dis = new DataInputStream(istream);

            // Layout: a short time limit, six chars of limits, then 225 chars of tiles, 225 bytes
            // of owners and 225 chars of flags, each grid read row by row.
            timeLimit = dis.readShort();
            for (int i = 0; i < 6; i++) {
                limits[i] = dis.readChar();
            }

            for (int y = 0; y < GameConstants.GRID_ROWS; y++) {
                for (int x = 0; x < GameConstants.GRID_ROWS; x++) {
                    initialTiles[y][x] = dis.readChar();
                }
            }
            for (int y = 0; y < GameConstants.GRID_ROWS; y++) {
                for (int x = 0; x < GameConstants.GRID_ROWS; x++) {
                    initialOwners[y][x] = dis.readByte();
                }
            }
            for (int y = 0; y < GameConstants.GRID_ROWS; y++) {
                for (int x = 0; x < GameConstants.GRID_ROWS; x++) {
                    initialFlags[y][x] = dis.readChar();
                }
            }
            if (istream != null) {
                istream.close();
            }
            dis.close();
            restoreInitial();
            // paths is built from the live flags that were just copied, so it must come after
            // restoreInitial.
            paths = new Vector[GameConstants.GRID_ROWS][GameConstants.GRID_ROWS];
            for (int y = 0; y < GameConstants.GRID_ROWS; y++) {
                for (int x = 0; x < GameConstants.GRID_ROWS; x++) {
                    // For each of the four wrapped neighbours, a bridge whose direction bits
                    // include dirMask[d] links this cell to every other cell that borders a bridge
                    // with the same index; two such neighbours can add the same cell twice.
                    for (int d = 1; d <= 4; ++d) {
                        int nx = (x + GameConstants.dx[d] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
                        int ny = (y + GameConstants.dy[d] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
                        if ((flags[ny][nx] & ~GameConstants.LOW_MASK) == GameConstants.KIND_BRIDGE && (((flags[ny][nx] >> 8) & GameConstants.dirMask[d]) > 0)) {
                            int[] br = findCells(flags[ny][nx] & 0xFF);
                            for (int i = 0; br[i] != -1; ++i) {
                                // Excludes the cell itself from its own destinations.
                                if (br[i] != y * GameConstants.GRID_ROWS + x) {
                                    if (paths[y][x] == null) {
                                        paths[y][x] = new Vector();
                                    }
                                    paths[y][x].addElement(new Integer(br[i]));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // Any read error, including a file shorter than the layout, ends here; the live grids
            // and paths are not rebuilt, but timeLimit, limits and the initial grids keep whatever
            // was already read.
            return false;
        }
        return true;
    }

    /**
     * Returns the cell number y * 15 + x of each cell that borders, in an allowed direction, a
     * bridge whose low byte equals index, followed by -1. The 226 slots fit all 225 cells plus the
     * terminator, and the break lists each cell only once.
     */
    int[] findCells(int index) {
        int[] pts = new int[226];
        int n = 0;
        for (int y = 0; y < GameConstants.GRID_ROWS; y++) {
            for (int x = 0; x < GameConstants.GRID_ROWS; x++) {
                for (int d = 1; d <= 4; ++d) {
                    int nx = (x + GameConstants.dx[d] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
                    int ny = (y + GameConstants.dy[d] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
                    if ((flags[ny][nx] & ~GameConstants.LOW_MASK) == GameConstants.KIND_BRIDGE && (((flags[ny][nx] >> 8) & GameConstants.dirMask[d]) > 0) && (flags[ny][nx] & 0xFF) == index) {
                        pts[n++] = y * GameConstants.GRID_ROWS + x;
                        break;
                    }
                }
            }
        }
        pts[n] = -1;
        return pts;
    }

    /**
     * Counts the player's pieces on the board plus those still held in dispensers: each dispenser
     * whose parameter nibble equals player adds its low byte, so two pieces and a dispenser
     * holding 3 give 5.
     */
    public int countTiles(int player) {
        int n = 0;
        for (int y = 0; y < GameConstants.GRID_ROWS; y++) {
            for (int x = 0; x < GameConstants.GRID_ROWS; x++) {
                if (owners[y][x] == player) {
                    ++n;
                }
                if ((flags[y][x] & ~GameConstants.LOW_MASK) == GameConstants.KIND_DISPENSER && (((flags[y][x] >> 8) & 0xF) == player)) {
                    n += flags[y][x] & 0xFF;
                }
            }
        }
        return n;
    }

    /**
     * Decides whether the piece at (x, y) may step in direction d onto the wrapped neighbour. The
     * checks run in order and the first one that fails returns false; any d above 4 never moves.
     */
    public boolean canMove(int x, int y, int d) {
        if (d > 4) {
            return false;
        }

        int nx = (x + GameConstants.dx[d] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
        int ny = (y + GameConstants.dy[d] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
        int me = owners[y][x] & 0xF;
        int target = owners[ny][nx] & 0xF;

        // An empty cell has nothing to move.
        if (me == 0) {
            return false;
        }

        if (me == GameConstants.PIECE_FIXED) {
            return false;
        }

        // Moving opposite to the piece's own code is allowed only from a launcher, so a piece with
        // code 1 may not move with d 3.
        if (d == defaultDirs[me] && (flags[y][x] & ~GameConstants.LOW_MASK) != GameConstants.KIND_LAUNCHER) {
            return false;
        }

        // Only a flag exactly equal to KIND_FROZEN, with no parameter or low bits, holds the piece
        // in place.
        if (flags[y][x] == GameConstants.KIND_FROZEN) {
            return false;
        }

        // (d + 1) % 4 + 1 gives the opposite of d (1 and 3 swap, 2 and 4 swap), so a launcher
        // facing back toward the mover blocks it.
        if ((flags[ny][nx] & ~GameConstants.LOW_MASK) == GameConstants.KIND_LAUNCHER && (((flags[ny][nx] >> 8) & 0xF) == ((d + 1) % 4 + 1))) {
            return false;
        }

        // Any tile value at or above TILE_SOLID acts as a wall.
        if (tiles[ny][nx] >= GameConstants.TILE_SOLID) {
            return false;
        }
        // occupied target cell
        if (target > 0 && (((owners[ny][nx] & GameConstants.BIT_LEAVING) == 0) || ((owners[ny][nx] & GameConstants.BIT_ENTERING) > 0) || target != me)) {
            // An occupied target can be entered only when it holds the same piece code, is marked
            // leaving and is not already being entered.
            return false;
        }

        // Wall bits block entry only for the matching direction d.
        if ((tiles[ny][nx] & tileBits[d]) > 0) {
            return false;
        }
        // A gate admits only pieces whose code matches its parameter.
        if ((flags[ny][nx] & ~GameConstants.LOW_MASK) == GameConstants.KIND_GATE && (((flags[ny][nx] >> 8) & 0xF) != me)) {
            return false;
        }

        if ((flags[ny][nx] & ~GameConstants.LOW_MASK) == GameConstants.KIND_DISPENSER) {
            // A dispenser accepts only its own piece code, and then only a stone or a piece moving
            // in the direction of its own code.
            return ((flags[ny][nx] >> 8) & 0xF) == me && (me == GameConstants.PIECE_STONE || me == d);
        }
        return true;
    }
}
