/**
 * The last pointer event: action 1 press, 2 drag, 3 release, at screen x, y.
 */
public class Input {

    private static byte action;
    private static int x, y;

    public static byte getAction() {
        return action;
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static void set(byte pointerAction, int pointerX, int pointerY) {
        action = pointerAction;
        x = pointerX;
        y = pointerY;
    }

}
