public class GameConstants {

    static final int TILE_COUNT_SMALL = 25;
    static final int TIME_UNIT = 100;
    static final int DIR_NONE = 0;
    static final int DIR_UP = 1;
    static final int DIR_RIGHT = 2;
    static final int DIR_DOWN = 3;
    static final int DIR_LEFT = 4;
    static final int MAX_STEPS = 20;
    static final String[] levelNames = {"TUTORIAL", "EASY", "MEDIUM", "HARD", "MASTER", ""};

    public static final int GRID_SIZE = 15;
    public static final int GRID_ROWS = GRID_SIZE;
    public static final int CELL_PX = 24;
    public static final int CELL_PX_ALT = 24;
    public static final short TYPE_PLAYER = 1;
    public static final short TYPE_WALL = 2;
    public static final short TYPE_BOX = 3;
    public static final short TYPE_TARGET = 4;
    public static final short TYPE_GOAL = 5;
    public static final short TYPE_EMPTY = 6;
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

    public static final char CODE_ONE = '\u0001';
    public static final char CODE_TWO = '\u0002';
    public static final char CODE_THREE = '\u0003';
    public static final char CODE_FOUR = '\u0004';
    public static final char CODE_FIVE = '\u0005';

    public static final char MASK_TYPE_BASE = CODE_ONE * (1 << 12);
    public static final char MASK_FLAG_BASE = CODE_TWO * (1 << 12);
    public static final char MASK_OWNER_BASE = CODE_THREE * (1 << 12);
    public static final char MASK_PLAYER_BASE = CODE_FOUR * (1 << 12);
    public static final char MASK_BOX_BASE = CODE_FIVE * (1 << 12);
    public static final char MASK_BLOCK = 6 * (1 << 12);
    public static final char MASK_SPECIAL_BASE = 7 * (1 << 12);
    public static final char MASK_DIR_BASE = 8 * (1 << 12);
    public static final char MASK_EXTRA_BASE = 9 * (1 << 12);
    public static final short FLAG_BIT = (1 << 13);
    public static final short DIR_SHIFT = (1 << 8);
    public static final short LOW_MASK = 0xFFF;
    public static final byte BIT_INNER = (1 << 4);
    public static final byte BIT_OUTER = (1 << 5);
}
