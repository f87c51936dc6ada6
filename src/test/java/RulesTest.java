/*
 * Checks the parts that PlayScreen rests on, on their own: how recordResult carries the time,
 * clamps it and wraps the level; how SpriteSet parses its data; Actor's sub-pixel motion;
 * Resources' cache; and Collision's edge case.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the game rests on.
 */
public class RulesTest extends GameTest {

    @Test
    public void recordResultCarriesTheTimeAndWrapsAfterTheLastLevel() {
        game = new GameMain();
        game.writeConfig(0, new byte[20]);
        // Level 4 cleared wraps to (4 + 1) % 5 = 0; for the time, m becomes 119 + 125 / 60 = 121
        // and h becomes 98 + 2 = 100, clamped to 99, with 121 % 60 = 1 and 125 % 60 = 5.
        game.recordResult(0, 200, 4, 0, 1, 98, 119, 125);
        byte[] config = game.readConfig(0);
        assertEquals(0, config[15]);
        assertArrayEquals(new byte[] {99, 1, 5}, new byte[] {config[17], config[18], config[19]});
        // 200 + 100 coins clamp to 255, which is stored as byte -1, hence the & 0xFF check.
        game.recordResult(0, 100, 2, 0, 0, 0, 0, 0);
        config = game.readConfig(0);
        assertEquals(2, config[15]);
        assertEquals(255, config[16] & 0xFF); // the coins' byte is full
    }

    @Test
    public void spriteDataIsReadPastCommentsWithNegativeNumbers() {
        // The 7 after '#' must be skipped as comment; the frame's groups hold one rectangle and
        // then two, the second at 9 9.
        SpriteSet set = new SpriteSet("# a comment 7\n1\n-5 40 3 1 # one frame\n 2 0 4 6 -2 -6 2  1 -2 -6 4 6  2 0 0 1 1 9 9 1 1\n");
        Sprite sprite = set.getSprite(0);
        assertEquals(3, sprite.frameHeight);
        assertEquals(4, sprite.getWidth(0));
        Rect[] out = { new Rect(), new Rect() };
        sprite.fillBounds(0, out, 1);
        assertEquals(9, out[1].x);
        sprite.fillBounds(0, out);
        assertEquals(-6, out[0].y);

        Actor actor = new Actor();
        actor.setSheet(set);
        actor.setFrame(0);
        for (int i = 0; i < 100; i++) {
            // x moves -50 px/1000 a step, and Java's division truncates toward zero, so restX runs
            // down to -1000 before x moves by 1; after 100 steps x is -5.
            actor.advance(10); // 0.4 px a step: the remainders add up
        }
        assertEquals(-5, actor.getX());
        assertEquals(40, actor.getY());
    }

    @Test
    public void resourcesKeepWhatTheyLoadedUntilFlushed() {
        SpriteSet set = Resources.loadSpriteSet(4098);
        // A second load returns the cached object, and flush drops it so the next load builds a
        // new one.
        assertSame(set, Resources.loadSpriteSet(4098));
        assertEquals(360, Resources.loadImage(4108).getWidth());
        Resources.flush();
        assertNotSame(set, Resources.loadSpriteSet(4098));
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        // Here 10 < 10 is false, so rectangles that share only an edge do not count as
        // overlapping.
        assertFalse(Collision.overlaps(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(Collision.overlaps(0, 0, 10, 10, 0, -10, 10, 10));
        assertTrue(Collision.overlaps(0, 0, 10, 10, 9, 9, 10, 10));
        assertTrue(Collision.overlaps(0, 0, 10, 10, -5, -5, 30, 30));
    }

}
