/*
 * Runs one current GameScreen from its own thread: run() times each pass, hands the screen the
 * elapsed milliseconds, then repaints and sleeps out the rest of a 33 ms slot. paint, the pointer
 * callbacks and hideNotify take the same lock as update, so a screen never sees input or a paint
 * in the middle of an update. Settings persist in the RMS store "config" as 20-byte records.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's world and its frame loop: it runs the current screen, paints it scrolled
 * and hands it the pointer events.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Every loop pass, paint and pointer event goes to it, so it must be set before the thread
     * starts or the first event arrives.
     */
    GameScreen screen;

    /**
     * run() checks it once a pass, so clearing it ends the loop after the current frame.
     */
    boolean running = true;

    private int width = 240, height = 432;
    /**
     * paint translates by it, so with scrollY -100 world y 100 lands on screen row 0.
     */
    private int scrollY;

    // update, input and paint take turns
    private final Object lock = new Object();

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void resize(int w, int h) {
        width = w;
        height = h;
    }

    // world y -scrollY is the screen's top row
    public int getScrollY() {
        return scrollY;
    }

    public void setScrollY(int y) {
        scrollY = y;
    }

    public int getViewX() {
        return 0;
    }

    // config record index from the RMS, zeros while none is saved
    public byte[] readConfig(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore("config", true);
            // RMS record ids start at 1, so index 0 is record 1; a store holding fewer than index
            // + 1 records yields the 20 zero bytes instead.
            byte[] config = store.getNumRecords() > index ? store.getRecord(index + 1) : new byte[20];
            store.closeRecordStore();
            return config;
        } catch (RecordStoreException e) {
            throw new RuntimeException("read config: " + e);
        }
    }

    public void writeConfig(int index, byte[] config) {
        try {
            RecordStore store = RecordStore.openRecordStore("config", true);
            // Pads with zeroed 20-byte records until record index + 1 exists, so setRecord never
            // names a missing id; an empty store with index 2 gets three records.
            while (store.getNumRecords() <= index) {
                store.addRecord(new byte[20], 0, 20);
            }
            store.setRecord(index + 1, config, 0, config.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new RuntimeException("write config: " + e);
        }
    }

    // about 30 frames a second
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                // Elapsed real time, so screens scale motion by it; the first pass gets about 0.
                screen.update((int) (now - last));
            }
            last = now;
            repaint();
            // Blocks until paint has run, so drawing counts inside the 33 ms slot.
            serviceRepaints();
            // A frame that already took 40 ms gets no sleep, and the next delta is larger instead.
            long spare = 33 - (System.currentTimeMillis() - now);
            if (spare > 0) {
                try {
                    Thread.sleep(spare);
                } catch (InterruptedException e) {
                    return; // interrupted: the loop ends
                }
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            g.setColor(0);
            g.fillRect(0, 0, width, 432);
            g.translate(0, scrollY);
            screen.paint(g);
            g.translate(0, -scrollY);
        }
    }

    protected void pointerPressed(int x, int y) {
        pointer((byte) 1, x, y);
    }

    protected void pointerDragged(int x, int y) {
        pointer((byte) 2, x, y);
    }

    protected void pointerReleased(int x, int y) {
        pointer((byte) 3, x, y);
    }

    /**
     * Input is static, so setting it and letting the screen read it under the lock keeps a later
     * event from overwriting it first.
     */
    private void pointer(byte action, int x, int y) {
        synchronized (lock) {
            Input.set(action, x, y);
            screen.handleInput();
        }
    }

    /**
     * Also called directly by the MIDlet's pauseApp.
     */
    protected void hideNotify() {
        synchronized (lock) {
            screen.pause();
        }
    }

}
