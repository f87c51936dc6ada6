/*
 * Built by SpriteSet while it parses: the constructor takes its numbers through set.next() in a
 * fixed order, so the order of reads here must match the data layout. Each frame names a region of
 * the set's image and an offset; draw copies that region, and fillBounds hands out the frame's hit
 * rectangles, which Actor uses for collisions.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One animation of a sprite set: its frames, their rectangles and the velocity it moves by.
 */
public class Sprite {

    public short frameHeight;

    /**
     * In px/s; Actor multiplies by delta ms and keeps thousandths, so 40 px/s over 33 ms adds
     * 1320, giving 1 px and 320 carried.
     */
    int velocityX, velocityY;

    private final SpriteSet set;
    private final int index;
    private final int[][] frames;  // sx, sy, width, height, ox, oy
    private final Rect[][][] rects; // frame, group, rectangle

    Sprite(SpriteSet set, int index) {
        this.set = set;
        this.index = index;
        velocityX = set.next();
        velocityY = set.next();
        frameHeight = (short) set.next();
        frames = new int[set.next()][6];
        rects = new Rect[frames.length][][];
        for (int f = 0; f < frames.length; f++) {
            for (int k = 0; k < 6; k++) {
                frames[f][k] = set.next();
            }
            // Each frame is followed by its group count, then each group by its rectangle count.
            rects[f] = new Rect[set.next()][];
            for (int g = 0; g < rects[f].length; g++) {
                rects[f][g] = new Rect[set.next()];
                for (int r = 0; r < rects[f][g].length; r++) {
                    Rect rect = new Rect();
                    rect.x = set.next();
                    rect.y = set.next();
                    rect.width = set.next();
                    rect.height = set.next();
                    rects[f][g][r] = rect;
                }
            }
        }
    }

    public int getWidth(int frame) {
        return frames[frame][2];
    }

    public int getHeight(int frame) {
        return frames[frame][3];
    }

    public void draw(Graphics g, int x, int y, int frame) {
        int[] f = frames[frame];
        // Drawn untransformed with its top-left at x + ox, y + oy; ox -8 at x 120 starts at 112.
        g.drawRegion(set.source, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    // copies the frame's rectangles of the group, relative to the sprite's x, y, into out
    public void fillBounds(int frame, Rect[] out, int group) {
        Rect[] from = rects[frame][group];
        // Copies min(out.length, from.length) rectangles; out's elements must be existing Rects,
        // and any extra ones keep their old values.
        for (int i = 0; i < out.length && i < from.length; i++) {
            out[i].x = from[i].x;
            out[i].y = from[i].y;
            out[i].width = from[i].width;
            out[i].height = from[i].height;
        }
    }

    public void fillBounds(int frame, Rect[] out) {
        fillBounds(frame, out, 0);
    }

    public int getFrameIndex() {
        return index;
    }

}
