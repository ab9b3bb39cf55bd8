/*
 * Animates one short-lived dot that moves along a parabola and draws it as a small square. Each
 * step call recomputes the position from a frame count, so the path depends on how often step
 * runs, while expiry depends on elapsed wall-clock time.
 */
import javax.microedition.lcdui.Graphics;

class Particle {
    public static final int LIFETIME_MS = 1000;

    public long startTime;
    public int color;
    public int px, py;
    public int velX, velY;
    public int size;
    public int gravity;
    BombCanvas game;
    int frame = 1;
    int baseX, baseY;

    public Particle(BombCanvas canvas, int i, int j, int dx, int dy, int c, long t, int k, int g) {
        startTime = t;
        // positions are kept in 1/64 pixel units
        px = baseX = i * 64;
        py = baseY = j * 64;
        velX = dx;
        velY = dy;
        color = c;
        size = k;
        gravity = g;
    }

    /**
     * Returns true once more than LIFETIME_MS has passed since startTime, which tells the caller
     * to drop the particle; otherwise it advances one frame.
     */
    public boolean step() {
        if (System.currentTimeMillis() - startTime > LIFETIME_MS) {
            return true;
        }
        
        px = baseX + frame * velX;
        // velY counts upward and gravity grows with frame squared, so velY 64 and gravity 4 at
        // frame 8 give baseY minus 512 plus 256.
        py = baseY + (-velY * frame) + frame * frame * gravity;
        ++frame;
        return false;
    }

    /**
     * Converts back to pixels, centres a square of side size on the point and shifts it by (x, y);
     * size 1 draws a single pixel.
     */
    public void draw(Graphics g, int x, int y) {
        g.setColor(color);
        if (size == 1) {
            g.drawLine(px / 64 - size / 2 + x,
                    py / 64 - size / 2 + y,
                    px / 64 - size / 2 + x,
                    py / 64 - size / 2 + y);
        } else {
            g.fillRect(px / 64 - size / 2 + x,
                    py / 64 - size / 2 + y, size, size);
        }
    }
}
