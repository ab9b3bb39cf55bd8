/*
 * Draws a grid of cells, each a byte naming a tile cut from one image, at an offset that can
 * scroll. paintAt turns the offset and the Graphics clip into a first cell and a count of cells
 * across and down. paintCells then draws each non-empty cell by narrowing the clip to that cell
 * and drawing the whole image shifted so the wanted tile shows there. The caller's clip is saved
 * in fields first and restored at the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    int offsetX;
    int offsetY;
    int cellWidth, cellHeight;
    int imageCols, imageRows;
    int pixelWidth;
    int pixelHeight;
    boolean visible;
    public Image image;
    Graphics graphics;
    int mapWidth;
    int mapHeightCells;
    int heightPx;
    int widthPx;
    int tilesPerRow;
    int tilesPerCol;
    int clipX, clipY;
    int maxX, maxY;
    int cols, rows;
    int clipRight;
    int cellLimitX, cellLimitY;
    int clipLeft;
    int clipTop, clipBottom;
    /**
     * Cells are stored row by row, cols per row, at index y * cols + x. Value 0 is empty and value
     * v draws tile v - 1; painting reads the byte unsigned, but getCell returns it signed.
     */
    byte[] cells;

    public TileMap(int col, int row, Image img, int w, int h, byte[] tiles, int lx, int ly) {
        visible = true;
        image = img;
        cellWidth = w;
        cellHeight = h;
        imageCols = img.getWidth() / w;
        imageRows = img.getHeight() / h;
        cols = col;
        rows = row;
        // Without an array, the map starts with every cell empty.
        if (tiles == null) {
            tiles = new byte[row * cols];
        }
        cells = tiles;
        cellLimitX = lx;
        cellLimitY = ly;
        pixelWidth = h * rows;
        pixelHeight = w * cols;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setCell(int x, int y, int index) {
        cells[y * cols + x] = (byte) index;
    }

    public int getCell(int x, int y) {
        return cells[y * cols + x];
    }

    public int getPixelWidth() {
        return cellWidth * cols;
    }

    public int getPixelHeight() {
        return cellHeight * rows;
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    void paintCells(Graphics g, int x0, int y0, int col, int row, int m, int n) {
        int index = row * cols + col;

        for (int i = 0, bx = x0, by = y0; i < n; ++i, bx = x0, by += cellHeight) {
            for (int j = 0; j < m; ++j, bx += cellWidth, ++index) {
                int v = (cells[index] & 0xFF) - 1;
                if (v == -1) {
                    continue;
                }
                int left = Math.max(clipLeft, Math.min(clipRight, bx));
                int upper = Math.max(clipTop, Math.min(clipBottom, by));
                int right = Math.max(clipLeft, Math.min(clipRight, bx + cellWidth));
                int lower = Math.max(clipTop, Math.min(clipBottom, by + cellHeight));

                // Each cell's rectangle is intersected with the saved clip, so a tile never draws
                // outside it.
                g.setClip(left, upper, right - left, lower - upper);
                // Tile number v picks image row v / imageCols and column v % imageCols, so with 4
                // columns v 6 is row 1, column 2.
                int vr = v / imageCols;
                int vx = v - vr * imageCols;
                g.drawImage(image, bx - vx * cellWidth, by - vr * cellHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
            // Skips the undrawn cells of this row so that index lands on the first drawn cell of
            // the next row.
            index += cols - m;
        }
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void paintAt(Graphics g, int x, int y) {
        try {
            int row = x, col = y;
            // Here row and col hold the x and y pixel origins, and row0 and col0 count whole cells
            // scrolled off the left and top. With 24-pixel cells and an origin of -50, row0 is 2
            // and the modulo below leaves row at -2.
            int row0 = Math.max(0, (-(row += offsetX)) / cellWidth);
            int col0 = Math.max(0, (-(col += offsetY)) / cellHeight);
            if (row < 0) {
                row %= cellWidth;
            }
            if (col < 0) {
                col %= cellHeight;
            }

            // Saves the clip so paintCells can intersect against it and so it can be put back
            // afterwards.
            clipLeft = g.getClipX();
            clipTop = g.getClipY();
            clipRight = clipLeft + g.getClipWidth();
            clipBottom = clipTop + g.getClipHeight();

            // skip whole cells lying before the clip area
            int offdx = (clipLeft - row) / cellWidth, offdy = (clipTop - col) / cellHeight;

            if (offdx > 0) {
                row += offdx * cellWidth;
                row0 += offdx;
            }
            if (offdy > 0) {
                col += offdy * cellHeight;
                col0 += offdy;
            }

            int w = cols;
            int h = rows;
            // Adds one extra cell so a partly visible cell at the right or bottom edge is still
            // drawn; cellLimitX and cellLimitY cap the painted area along with the clip, and the
            // map size caps the count.
            int m = Math.min(w - row0, ((Math.min(clipRight, cellLimitX) - row + cellWidth + 1) / cellWidth));
            int n = Math.min(h - col0, ((Math.min(clipBottom, cellLimitY) - col + cellHeight + 1) / cellHeight));
            paintCells(g, row, col, row0, col0, m, n);

            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int widthPixels() {
        return getPixelHeight();
    }

    public int heightPixels() {
        return getPixelWidth();
    }
}
