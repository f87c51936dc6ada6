import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: what the loop of GameCanvas calls on the current one.
 */
public abstract class GameScreen {

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    public abstract void handleInput();

    public abstract void pause();

    public abstract void release();

    // true when the point x, y lies in the area {x, y, width, height}
    protected boolean inside(int x, int y, int[] area) {
        return Collision.overlaps(x, y, 1, 1, area[0], area[1], area[2], area[3]);
    }

}
