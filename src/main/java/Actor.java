import javax.microedition.lcdui.Graphics;

/**
 * A sprite of a set placed in the world; it moves by its sprite's velocity.
 */
public class Actor {

    public short offsetX, offsetY;

    public int baseY; // y before the last advance

    private SpriteSet sheet;
    private int frame;
    private int restX, restY; // sub-pixel remainders, in px/1000

    public void setSheet(SpriteSet sheet) {
        this.sheet = sheet;
    }

    // which sprite of the set; restarts its motion
    public void setFrame(int frame) {
        this.frame = frame;
        restX = 0;
        restY = 0;
        baseY = offsetY;
    }

    public int getFrame() {
        return frame;
    }

    public Sprite sprite() {
        return sheet.getSprite(frame);
    }

    public void setX(int x) {
        offsetX = (short) x;
    }

    public void setY(int y) {
        offsetY = (short) y;
    }

    public int getX() {
        return offsetX;
    }

    public int getY() {
        return offsetY;
    }

    // moves by the sprite's velocity; true when it moved
    public boolean advance(int delta) {
        baseY = offsetY;
        restX += sprite().velocityX * delta;
        restY += sprite().velocityY * delta;
        int dx = restX / 1000;
        int dy = restY / 1000;
        restX -= dx * 1000;
        restY -= dy * 1000;
        offsetX += dx;
        offsetY += dy;
        return dx != 0 || dy != 0;
    }

    public int getWidth(int frame) {
        return sprite().getWidth(frame);
    }

    public int getHeight(int frame) {
        return sprite().getHeight(frame);
    }

    public void paint(Graphics g) {
        sprite().draw(g, offsetX, offsetY, 0);
    }

    public void draw(Graphics g, int x, int y, int frame) {
        sprite().draw(g, x, y, frame);
    }

    public void fillBounds(Rect[] out, int group) {
        sprite().fillBounds(0, out, group);
    }

    // the group-0 rectangles of the two overlap, in world coordinates
    public boolean intersects(Actor other) {
        Rect[] mine = { new Rect() };
        Rect[] theirs = { new Rect() };
        fillBounds(mine, 0);
        other.fillBounds(theirs, 0);
        return Collision.overlaps(mine[0].x + offsetX, mine[0].y + offsetY, mine[0].width, mine[0].height,
                theirs[0].x + other.offsetX, theirs[0].y + other.offsetY, theirs[0].width, theirs[0].height);
    }

}
