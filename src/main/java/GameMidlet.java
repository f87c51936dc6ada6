/*
 * Creates the game once, shows its first screen and starts its loop thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: MicroEmulator runs this MIDlet.
 */
public class GameMidlet extends MIDlet {

    GameMain game;

    protected void startApp() {
        // startApp can run again after a pause; the check keeps one game and one loop thread.
        if (game == null) {
            game = new GameMain();
            game.showScreen(0);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends after its current pass.
        game.running = false;
    }

}
