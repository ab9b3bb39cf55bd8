/**
 * Holds the shared numbers of a 15 by 15 grid whose edges wrap. Direction codes 1 to 4 index dx
 * and dy for a one-cell step (1 moves x down by one, 2 moves y down by one), and index reverseDx
 * and reverseDy for the opposite step, while index 0 and the padding entries do not move. Piece
 * codes 1 to 4 equal the direction codes, which lets Walker use a piece code as its heading. A
 * flag char keeps a KIND_ value in its top four bits (read with ~LOW_MASK), a parameter in bits 8
 * to 11 that dirMask tests for bridges, and a count or index in the low byte. Owner bytes add
 * BIT_ENTERING or BIT_LEAVING to a piece code held in the low four bits.
 */
public class GameConstants {

    static final int TILE_COUNT_SMALL = 25;
    static final int TIME_UNIT = 100;
    static final int DIR_NONE = 0;
    static final int DIR_LEFT = 1;
    static final int DIR_UP = 2;
    static final int DIR_RIGHT = 3;
    static final int DIR_DOWN = 4;
    static final int MAX_STEPS = 20;
    static final String[] levelNames = {"TUTORIAL", "EASY", "MEDIUM", "HARD", "MASTER", ""};

    public static final int GRID_SIZE = 15;
    public static final int GRID_ROWS = GRID_SIZE;
    public static final int CELL_PX = 24;
    public static final int CELL_PX_ALT = 24;
    public static final short PIECE_RED = 1;
    public static final short PIECE_BLUE = 2;
    public static final short PIECE_YELLOW = 3;
    public static final short PIECE_GREEN = 4;
    public static final short PIECE_STONE = 5;
    public static final short PIECE_FIXED = 6;
    public static final short dx[] = {0, -1, 0, 1, 0, 0, 0};
    public static final short dy[] = {0, 0, -1, 0, 1, 0, 0};
    public static final short reverseDx[] = {0, 1, 0, -1, 0, 0, 0};
    public static final short reverseDy[] = {0, 0, 1, 0, -1, 0, 0};
    public static final short dirMask[] = {0, 1 << (2), 1 << (3), 1 << (0), 1 << (1)};
    public static final short FLAG_ONE = 1;
    public static final short FLAG_TWO = 2;
    public static final short FLAG_THREE = 3;
    public static final short FLAG_FOUR = 4;
    public static final short FLAG_FIVE = 5;
    public static final short FLAG_SIX = 6;
    public static final int[] palette = {
        0xFF0000,
        0x0000FF,
        0xFFFF00,
        0x00FF00,
        0xffffff,
        0x202020,
    };

    public static final char KIND_LAUNCHER = 0x1000;
    public static final char KIND_COLOR_CHANGER = 0x2000;
    public static final char KIND_ROTATOR = 0x3000;
    public static final char KIND_DISPENSER = 0x4000;
    public static final char KIND_GATE = 0x5000;
    public static final char KIND_FROZEN = 0x6000;
    public static final char KIND_TELEPORTER = 0x7000;
    public static final char KIND_HOLE = 0x8000;
    public static final char KIND_BRIDGE = 0x9000;
    public static final short TILE_SOLID = (1 << 13);
    public static final short DIR_SHIFT = (1 << 8);
    public static final short LOW_MASK = 0xFFF;
    public static final byte BIT_ENTERING = (1 << 4);
    public static final byte BIT_LEAVING = (1 << 5);
}
