/*
 * Draws one frame of a sprite sheet at a position. The image is split into cellW by cellH frames
 * numbered row by row. paintAt narrows the clip to the sprite's cell, draws the whole sheet
 * shifted so the chosen frame lands in that cell, and then restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSprite {

    int frameIndex;
    int x, y;
    int cellW, cellH;
    int cols, rows;
    boolean visible = true;
    public Image image;
    public int originX, originY;
    public int width, height;
    boolean[] flags;
    byte[][] cellIndexes;
    short[][] cellData;
    int frameCount;
    int frameRate;
    int frameOffset;

    public TileSprite(Image img, int tileW, int tileH) {
        image = img;
        cellW = tileW;
        cellH = tileH;
        cols = img.getWidth() / tileW;
        rows = img.getHeight() / tileH;
        originX = 0;
        originY = 0;
        width = tileW;
        height = tileH;
    }

    /**
     * The copy shares the image and the flags, cellIndexes and cellData arrays with s; its
     * position, frame, width and height start at their defaults.
     */
    public TileSprite(TileSprite s) {
        image = s.image;
        cellW = s.cellW;
        cellH = s.cellH;
        cols = s.cols;
        rows = s.rows;
        flags = s.flags;
        cellIndexes = s.cellIndexes;
        cellData = s.cellData;
    }

    public void setFrame(int index) {
        frameIndex = index;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getCellW() {
        return cellW;
    }

    public int getCellH() {
        return cellH;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    /**
     * Does nothing while the sprite is hidden, and otherwise offsets the sprite position by (x0,
     * y0).
     */
    public void paintAt(Graphics g, int x0, int y0) {
        if (!visible) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        g.setClip(x + x0, y + y0, cellW, cellH);

        // Frame 7 on a sheet 5 frames wide is column 2, row 1, so the sheet is drawn 2 cells left
        // and 1 cell up of the sprite position.
        g.drawImage(
                image,
                x + x0 - (frameIndex % cols) * cellW,
                y + y0 - (frameIndex / cols) * cellH,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, width, height);
    }
}
