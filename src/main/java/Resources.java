/*
 * Sprite sets and images share one Hashtable keyed by id, so an id names one or the other, and
 * each load after the first returns the same cached object. Text is read whole as UTF-8; any
 * missing or unreadable resource becomes a RuntimeException naming it, so callers declare no
 * checked exceptions.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads sprite sets (res/ID.txt) and images (res/ID.png) by id and keeps them until flush().
 */
public class Resources {

    private static final Hashtable loaded = new Hashtable();

    public static SpriteSet loadSpriteSet(int id) {
        // Callers of one id share the same SpriteSet, including the source image someone set on
        // it.
        SpriteSet set = (SpriteSet) loaded.get(new Integer(id));
        if (set == null) {
            set = new SpriteSet(readText("/res/" + id + ".txt"));
            loaded.put(new Integer(id), set);
        }
        return set;
    }

    public static Image loadImage(int id) {
        Image image = (Image) loaded.get(new Integer(id));
        if (image == null) {
            try {
                image = Image.createImage(open("/res/" + id + ".png"));
            } catch (IOException e) {
                throw new RuntimeException("image " + id + ": " + e);
            }
            loaded.put(new Integer(id), image);
        }
        return image;
    }

    public static void flush() {
        // The next load of an id rereads its resource; objects already handed out stay usable by
        // their holders.
        loaded.clear();
    }

    // the whole text resource, read as UTF-8
    static String readText(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(open(name), "UTF-8");
            // Reads one char at a time until read() returns -1 at the end of the stream.
            for (int c = reader.read(); c != -1; c = reader.read()) {
                text.append((char) c);
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        return text.toString();
    }

    private static InputStream open(String name) {
        // getResourceAsStream gives null for an absent path, which is turned into an exception
        // here.
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        return in;
    }

}
