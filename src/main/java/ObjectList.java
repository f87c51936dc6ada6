/*
 * Keeps objects in insertion order in a Vector, read back by index.
 */
import java.util.Vector;

public class ObjectList {

    private final Vector items = new Vector();

    public void add(Object item) {
        items.addElement(item);
    }

    public int size() {
        return items.size();
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

}
