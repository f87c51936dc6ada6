/*
 * Checks startup through the shared GameTest fixture: after launch the game screen is a PlayScreen
 * at state 1 on level 0, and start(3) switches to level 3's table with its piece capacity.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void theMidletLoadsTheSavedLevelAndEndsTheEntryWipeInPlay() {
        PlayScreen screen = (PlayScreen) midlet.game.screen;
        assertEquals(1, screen.state);
        assertEquals(0, screen.level);
        assertSame(LevelData.TABLE_0, screen.levelTable);
        assertEquals(1, screen.loadStep);
        assertNotNull(screen.menuSheet);
        assertEquals(screen.columnTops[120], screen.player.hitbox.getY());
    }

    @Test
    public void aSavedLevelIsTheOnePlayed() {
        start(3);
        assertSame(LevelData.TABLE_3, play.levelTable);
        // The active piece array is sized from the second entry of level 3's limits row.
        assertEquals(LevelConfig.limits[3][1], play.activePieces.length);
        paint();
    }

}
