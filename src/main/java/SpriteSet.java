import javax.microedition.lcdui.Image;

/**
 * The sprites of one image. The data is whole numbers, '#' starts a comment:
 * the number of sprites, then each sprite: vx vy (px/s) frameHeight frames,
 * each frame: sx sy width height (its region of the image) ox oy (its offset) groups,
 * each group: a count of rectangles, then x y width height of each.
 */
public class SpriteSet {

    Image source;

    private final Sprite[] sprites;

    private String data;
    private int position;

    public SpriteSet(String data) {
        this.data = data;
        sprites = new Sprite[next()];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(this, i);
        }
        this.data = null;
    }

    // the next whole number of the data
    int next() {
        while (true) {
            char c = data.charAt(position);
            if (c == '#') {
                position = data.indexOf('\n', position);
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                break;
            }
            position++;
        }
        int start = position++;
        while (position < data.length() && Character.isDigit(data.charAt(position))) {
            position++;
        }
        return Integer.parseInt(data.substring(start, position));
    }

    public void setSource(Image image) {
        source = image;
    }

    public Sprite getSprite(int i) {
        return sprites[i];
    }

}
