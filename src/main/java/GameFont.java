import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one of the phone's fonts (the game has no font art).
 */
public class GameFont {

    private final Font font;

    public GameFont(Font font) {
        this.font = font;
    }

    // anchor 1: centred on x; else x is the left edge
    public void draw(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT));
    }

    public int getHeight() {
        return font.getHeight();
    }

}
