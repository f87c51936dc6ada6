import javax.microedition.lcdui.Graphics;

/**
 * A piece: enters at a side of the view and falls to the ground, walking toward the player.
 * State 1 moving, 3 done (destroyed, exploded or at the player).
 */
public class Piece {

    public int type, state, kind, id;

    public Actor body, blast;

    private final int speed;       // px/s walking; it falls by its sprite's velocity
    private final int fullHitPoints;
    private int hitPoints;
    private int ground;
    private int walked;            // sub-pixel remainder, px/1000

    public Piece(int kind, int id, int side, SpriteSet sheet, int speed, int hitPoints, int type, int y) {
        this.kind = kind;
        this.id = id;
        this.speed = speed;
        this.fullHitPoints = hitPoints;
        this.type = type;
        body = new Actor();
        body.setSheet(sheet);
        // Only kind 2 gets a blast, drawn from frame 1 of the same sheet and always moved with the
        // body.
        if (kind == 2) {
            blast = new Actor();
            blast.setSheet(sheet);
            blast.setFrame(1);
        }
        setLaneAndY(side, y);
    }

    // enters at the left (0) or right (1) edge at y
    public void setLaneAndY(int side, int y) {
        // Resets hit points and the sub-pixel remainder too, so a piece taken up again starts
        // whole.
        body.setFrame(0);
        // 239 is the last column of the 240 px view.
        place(side == 0 ? 0 : 239, y);
        state = 1;
        hitPoints = fullHitPoints;
        walked = 0;
    }

    // the ground under it
    public void followColumns(int[] tops) {
        // x is clamped into the table, so a piece off either edge reads the nearest column's top.
        ground = tops[Math.max(0, Math.min(tops.length - 1, getX()))];
    }

    // falls to the ground by its sprite's velocity, walking toward targetX all the while
    public void move(int delta, int targetX, int targetY) {
        // speed in px/s times delta in ms gives px/1000; e.g. speed 30, delta 33: 990, no step;
        // next frame 1980, step 1, 980 kept.
        walked += speed * delta;
        int step = walked / 1000;
        walked -= step * 1000;
        body.advance(delta);
        // The step is clamped to the distance left, so it never overshoots targetX; y never goes
        // below the ground.
        place(getX() + Math.max(-step, Math.min(step, targetX - getX())), Math.min(getY(), ground));
        Rect[] rect = { new Rect() };
        body.fillBounds(rect, 0);
        // The target is a 1x1 point; the bounds are offsets from the piece's position.
        if (Collision.overlaps(targetX, targetY, 1, 1, getX() + rect[0].x, getY() + rect[0].y, rect[0].width, rect[0].height)) {
            state = 3; // reached the player
        }
    }

    // true when the damage destroys it
    public boolean react(int damage) {
        hitPoints -= damage;
        // A piece already done is not reported destroyed again, though its hit points still drop.
        if (hitPoints <= 0 && state != 3) {
            state = 3;
            return true;
        }
        return false;
    }

    public void explode() {
        state = 3;
    }

    public Actor getBlast() {
        return blast;
    }

    public int getX() {
        return body.getX();
    }

    public int getY() {
        return body.getY();
    }

    public void paint(Graphics g) {
        body.paint(g);
    }

    private void place(int x, int y) {
        body.setX(x);
        body.setY(y);
        if (blast != null) {
            blast.setX(x);
            blast.setY(y);
        }
    }

}
