/**
 * A rectangle of a sprite frame; it has one frame: its own width and height.
 */
public class Rect {

    public int x, y, width, height;

    public int getWidth(int frame) {
        return width;
    }

    public int getHeight(int frame) {
        return height;
    }

}
