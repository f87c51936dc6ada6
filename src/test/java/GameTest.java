import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator's headless host, as the phone does; each test then
 * builds its own GameMain and PlayScreen as GameMidlet does and steps them as the loop does.
 */
public abstract class GameTest {

    static GameMidlet midlet;

    GameMain game;
    PlayScreen play;

    @BeforeClass
    public static void startHost() throws InterruptedException {
        // midlet is static and @BeforeClass runs per test class, so the host starts once for all
        // of them.
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            // the MIDlet's own loop plays until its entry wipe ends, then stops
            PlayScreen screen = (PlayScreen) midlet.game.screen;
            // Waits at most 10 s for the wipe to end.
            for (long end = System.currentTimeMillis() + 10000; screen.state != 1 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // From here only the tests step the game.
            midlet.game.running = false;
        }
    }

    // a new game on the saved level, stepped to the end of the entry wipe
    PlayScreen start(int level) {
        game = new GameMain();
        // Byte 15 of the config holds the level to play.
        byte[] config = new byte[20];
        config[15] = (byte) level;
        game.writeConfig(0, config);
        game.showScreen(0);
        play = (PlayScreen) game.screen;
        // At most 200 frames of 33 ms, about 6.6 s.
        for (int i = 0; i < 200 && play.state != 1; i++) {
            play.update(33);
        }
        assertEquals(1, play.state);
        return play;
    }

    void step(int ms) {
        // Whole 33 ms frames, rounding up: step(1000) runs 31 updates, 1023 ms; step(100) runs 4.
        for (int t = 0; t < ms; t += 33) {
            play.update(33);
        }
    }

    // paints the screen as the loop does, onto an image of the screen's size
    void paint() {
        game.paint(Image.createImage(240, 432).getGraphics());
    }

    // a pointer event, as the phone hands it to the game
    void touch(int action, int x, int y) {
        // 1 press, 2 drag, any other value release.
        if (action == 1) {
            game.pointerPressed(x, y);
        } else if (action == 2) {
            game.pointerDragged(x, y);
        } else {
            game.pointerReleased(x, y);
        }
    }

}
