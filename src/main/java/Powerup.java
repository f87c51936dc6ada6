import javax.microedition.lcdui.Graphics;

/**
 * A powerup: type (kind + variant) 0 a coin, 1-4 the four boosts of Player.
 * State 1 falling, 2 on the ground, 3 gone.
 */
public class Powerup {

    // by type: the coin, then the boosts' ms or gauge points
    static final int[] VALUES = {1, 6000, 6000, 25, 4000};

    static final int LIFETIME = 5000; // ms on the ground

    public int kind, type, value, state;

    public Actor body;

    private int timer;

    public Powerup(SpriteSet sheet, int kind, int variant, int x, int y) {
        this.kind = kind;
        type = kind + variant;
        value = VALUES[type];
        body = new Actor();
        body.setSheet(sheet);
        place(x, y);
    }

    // starts falling from x, y
    public void place(int x, int y) {
        body.setX(x);
        body.setY(y);
        body.setFrame(type);
        state = 1;
        timer = 0;
    }

    public void update(int delta, int[] tops) {
        if (state == 1) {
            body.advance(delta);
            if (body.getY() >= tops[body.getX()]) {
                body.setY(tops[body.getX()]);
                state = 2;
            }
        } else if (state == 2) {
            timer += delta;
            if (timer >= LIFETIME) {
                state = 3;
            }
        }
    }

    public void paint(Graphics g) {
        body.paint(g);
    }

}
