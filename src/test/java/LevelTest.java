/*
 * Checks Level's movement and blocking rules against the shipped level files, loading each level
 * directly with no GameContext. Tests mark cells as holding pieces by writing owner values into
 * `owners`, which is indexed by row then column. Then they ask canMove whether a piece at (x, y)
 * can go in each direction code. Further checks cover the board wrapping at its edges, bridge
 * paths, time limits, stored counts, and tile counting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of movement and touching, on the shipped level files. */
public class LevelTest {

    /**
     * Level n is resource 95 + n, so level 51 asks for 146, which fails to load.
     */
    static Level load(int level) {
        Level lv = new Level(null);
        assertTrue(lv.loadLevel(95 + level, true));
        return lv;
    }

    @Test
    public void piecesMoveAcrossTheirDirectionStonesAnyWayFixedAndFrozenNever() {
        Level lv = load(6); // red at (9,5) rests against the stone at (8,5)
        assertTrue(lv.canMove(9, 5, 2));
        assertTrue(lv.canMove(9, 5, 4));
        assertFalse(lv.canMove(9, 5, 3));
        assertFalse(lv.canMove(9, 5, 1));
        assertTrue(lv.canMove(8, 5, 1));
        assertTrue(lv.canMove(8, 5, 2));
        assertFalse(lv.canMove(8, 5, 3));
        assertFalse(lv.canMove(8, 5, 5));
        assertFalse(lv.canMove(3, 3, 2));

        lv = load(19);
        for (int d = 1; d <= 4; d++) {
            assertFalse(lv.canMove(11, 4, d));
        }
        lv = load(15);
        assertFalse(lv.canMove(7, 7, 2));
        assertFalse(lv.canMove(7, 7, 4));
    }

    @Test
    public void wallsGatesDispensersAndLaunchersStopByDirectionAndColour() {
        Level lv = load(7); // thin walls between rows 5 and 6, x = 3..6
        // owners[6][4] is the cell at x 4, y 6, just below the walls.
        lv.owners[6][4] = 1;
        assertFalse(lv.canMove(4, 6, 2));
        assertTrue(lv.canMove(4, 6, 4));
        assertTrue(lv.canMove(4, 6, 1));
        lv.owners[5][4] = 1;
        assertFalse(lv.canMove(4, 5, 4));
        lv.owners[6][1] = 1;
        assertFalse(lv.canMove(1, 6, 1));

        lv = load(13); // red at (5,5); blue gate (4,5), red gate (4,6)
        lv.owners[5][5] = 1;
        lv.owners[6][5] = 1;
        assertFalse(lv.canMove(5, 5, 1));
        assertTrue(lv.canMove(5, 6, 1));

        lv = load(14); // red dispenser at (6,5)
        lv.owners[5][7] = 1;
        lv.owners[4][6] = 1;
        assertTrue(lv.canMove(7, 5, 1));
        assertFalse(lv.canMove(6, 4, 4));
        // The same cell with owner 2 instead of 1 is blocked, since the dispenser accepts only its
        // own colour.
        lv.owners[5][7] = 2;
        assertFalse(lv.canMove(7, 5, 1));

        lv = load(10); // launcher at (4,6) pointing up
        lv.owners[5][4] = 1;
        lv.owners[6][5] = 1;
        assertFalse(lv.canMove(4, 5, 4));
        assertTrue(lv.canMove(5, 6, 1));
    }

    @Test
    public void theBoardWrapsAndBridgesLinkTheirEnds() {
        Level lv = load(8); // row 7 is open at both edges
        lv.owners[7][0] = 1;
        assertTrue(lv.canMove(0, 7, 1));
        // The board is 15 columns wide, so x 0 wraps to x 14, and an owner there blocks the move.
        lv.owners[7][14] = 6;
        assertFalse(lv.canMove(0, 7, 1));

        lv = load(18); // bridge at (7,6) open left and right
        assertEquals(1, lv.paths[6][6].size());
        // Path entries encode cells as y * 15 + x: 98 is (8,6) across the bridge, and 96 is (6,6)
        // back.
        assertEquals(new Integer(6 * 15 + 8), lv.paths[6][6].elementAt(0));
        assertEquals(new Integer(6 * 15 + 6), lv.paths[6][8].elementAt(0));
        assertEquals(null, lv.paths[7][8]);
    }

    @Test
    public void levelFilesGiveTimeLimitCountsAndStoredPieces() {
        assertEquals(0, load(1).timeLimit);
        assertEquals(90, load(9).timeLimit);
        Level lv = load(20);
        assertEquals(3, lv.savedLimits[0]);
        assertEquals(0, lv.savedLimits[1]);

        lv = load(14); // two reds on the board, a red dispenser at (6,5)
        assertEquals(2, lv.countTiles(1));
        // Adding 3 to the dispenser's flags at (6,5) adds 3 to the red count, raising it from 2 to
        // 5.
        lv.flags[5][6] += 3;
        assertEquals(5, lv.countTiles(1));

        assertFalse(new Level(null).loadLevel(95 + 51, true)); // no level 51 file
    }
}
