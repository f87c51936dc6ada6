import javax.microedition.lcdui.Font;

/**
 * The game: its fonts and texts, the screen shown and the saved results.
 */
public class GameMain extends GameCanvas {

    int pendingScreen;

    int languageIndex = 0;

    GameFont[] fonts = {
            new GameFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)),  // title
            new GameFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)) // item
    };

    TextTable[] texts = { new TextTable("/texts_en.txt") }; // one a language

    // PlayScreen is the one screen this program holds: every id shows a new PlayScreen,
    // which plays the level that the saved config now names
    public void showScreen(int id) {
        if (screen != null) {
            screen.release();
        }
        resize(240, 432);
        setScrollY(0);
        screen = new PlayScreen(this);
    }

    // saves a played level into config record 0
    public void recordResult(int outcome, int coins, int level, long elapsedMs, int cleared, int h, int m, int s) {
        byte[] config = readConfig(0);
        config[15] = (byte) (cleared == 1 ? (level + 1) % LevelConfig.limits.length : level);
        m += s / 60;
        h += m / 60;
        config[17] = (byte) Math.min(h, 99);
        config[18] = (byte) (m % 60);
        config[19] = (byte) (s % 60);
        config[16] = (byte) Math.min((config[16] & 0xFF) + coins, 255); // coins
        writeConfig(0, config);
    }

}
