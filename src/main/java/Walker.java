/**
 * Moves one piece smoothly from cell to cell and keeps the owners grid consistent while it
 * travels. The constructor marks the start cell as leaving and the next cell as entering, so
 * canMove treats both cells as taken. Each advance call eases the pixel position toward the next
 * cell using game.levelOffsets. On arrival it settles the piece, lets the game react, and then
 * either continues in the direction given by the piece code or stops. advance returns true while
 * the piece is still moving and false once it comes to rest.
 */
class Walker {

    public int pixelX, pixelY;
    public int direction;
    public int tileX, tileY;
    public int nextTileX, nextTileY;
    /**
     * Target pixels are not wrapped and can lie one cell outside the grid, while the tile
     * coordinates are wrapped.
     */
    public int targetPixelX, targetPixelY;
    /**
     * Holds the piece code taken from the start cell, which also serves as the heading after the
     * first cell.
     */
    byte tileValue;
    /**
     * Indexes game.levelOffsets for the per-frame step; it grows to MAX_STEPS - 14, which is 6,
     * and stays there.
     */
    int stepCount;
    Level level;
    BombCanvas game;

    public Walker(BombCanvas canvas, Level lv, int x0, int y0, int d, boolean fresh) {
        game = canvas;
        level = lv;
        pixelX = x0 * game.tileWidth;
        pixelY = y0 * game.tileHeight;
        direction = d;
        tileX = x0;
        tileY = y0;
        tileValue = (byte) (lv.owners[y0][x0] & 0xF);
        // The start cell stores BIT_LEAVING plus the direction in its low bits, not the piece
        // code.
        level.owners[tileY][tileX] = (byte) (GameConstants.BIT_LEAVING + d);
        nextTileX = (x0 + GameConstants.dx[d] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
        nextTileY = (y0 + GameConstants.dy[d] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
        targetPixelX = (x0 + GameConstants.dx[d]) * game.tileWidth;
        targetPixelY = (y0 + GameConstants.dy[d]) * game.tileHeight;
        // Claims the next cell before the piece arrives, so canMove refuses other pieces there.
        level.owners[nextTileY][nextTileX] = (byte) (GameConstants.BIT_ENTERING + tileValue);

        // A non-fresh walker starts at offset index 6 instead of 0.
        if (fresh) {
            stepCount = 0;
        } else {
            stepCount = GameConstants.MAX_STEPS-14;
        }
    }

    public boolean advance() {
        // Clamps with min or max, chosen by the sign of the step, so the piece never overshoots
        // its target.
        if (GameConstants.dx[direction] > 0) {
            pixelX = Math.min(targetPixelX, pixelX + GameConstants.dx[direction] * game.levelOffsets[stepCount]);
        } else {
            pixelX = Math.max(targetPixelX, pixelX + GameConstants.dx[direction] * game.levelOffsets[stepCount]);
        }
        if (GameConstants.dy[direction] > 0) {
            pixelY = Math.min(targetPixelY, pixelY + GameConstants.dy[direction] * game.levelOffsets[stepCount]);
        } else {
            pixelY = Math.max(targetPixelY, pixelY + GameConstants.dy[direction] * game.levelOffsets[stepCount]);
        }

        if (stepCount < GameConstants.MAX_STEPS-14) {
            ++stepCount;
        }


        if (pixelX == targetPixelX && pixelY == targetPixelY) {
            // Snaps to the wrapped cell, so a piece leaving one edge reappears on the opposite
            // edge.
            pixelX = nextTileX * game.tileWidth;
            pixelY = nextTileY * game.tileHeight;
            level.owners[tileY][tileX] = (byte) (level.owners[tileY][tileX] & ~GameConstants.BIT_LEAVING);
            // If no other Walker is entering the old cell, the cell is emptied and its neighbours
            // are notified.
            if ((level.owners[tileY][tileX] & ~0xF) == 0) {
                level.owners[tileY][tileX] = 0;
                game.triggerNeighbors(tileX, tileY);
            }
            level.owners[nextTileY][nextTileX] = tileValue;

            // Check again at destination.
            if (game.tryActivate(nextTileX, nextTileY, direction)) {
                // When tryActivate reports true, this Walker stops moving.
                return false;
            }
            // Asks canMove with the piece code as the direction, so the piece keeps heading along
            // its code; if it cannot move, it is drawn at rest as piece-layer tile 50 plus its
            // code.
            if (!level.canMove(nextTileX, nextTileY, tileValue)) {
                game.pieceLayer.setCell(nextTileX, nextTileY, 50 + tileValue);
                game.addSortedCell(nextTileX, nextTileY);
                return false;
            }
            tileX = nextTileX;
            tileY = nextTileY;
            level.owners[tileY][tileX] = (byte) (tileValue | GameConstants.BIT_LEAVING);
            targetPixelX = (nextTileX + GameConstants.dx[tileValue]) * game.tileWidth;
            targetPixelY = (nextTileY + GameConstants.dy[tileValue]) * game.tileHeight;
            // Advance the next tile one step in the new direction.
            nextTileX = (nextTileX + GameConstants.dx[tileValue] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
            nextTileY = (nextTileY + GameConstants.dy[tileValue] + GameConstants.GRID_ROWS) % GameConstants.GRID_ROWS;
            level.owners[nextTileY][nextTileX] = (byte) (GameConstants.BIT_ENTERING + tileValue);
            // A change of direction restarts the offset index at 0, while going straight keeps the
            // current speed.
            if (tileValue != direction) {
                stepCount = 0;
            }
            direction = tileValue;
            return true;
        }
        return true;
    }
}
