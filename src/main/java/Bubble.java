import javax.microedition.lcdui.Graphics;

/**
 * A bubble left by a destroyed piece: state 0 resting, else falling.
 * Sprites of the set: 0-6 small, 7-13 medium, 14-20 large, a colour each.
 */
public class Bubble {

    public int state;
    public Sprite sprite;
    public int frame, x, y, size;

    private final SpriteSet sheet;
    private int fallen; // sub-pixel remainder, px/1000

    public Bubble(SpriteSet sheet, int type, int size) {
        this.sheet = sheet;
        setColour(type, size);
    }

    public void setColour(int type, int size) {
        this.size = size;
        sprite = sheet.getSprite(size * 7 + type);
    }

    // places it and starts it falling
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        state = 1;
        fallen = 0;
    }

    public void fall(int delta) {
        fallen += sprite.velocityY * delta;
        y += fallen / 1000;
        fallen %= 1000;
    }

    public void paint(Graphics g) {
        sprite.draw(g, x, y, frame);
    }

}
