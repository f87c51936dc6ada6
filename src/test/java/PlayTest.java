/*
 * Plays levels through PlayScreen in 33 ms frames, using GameTest's start, step, touch and paint
 * helpers, and asserts on the screen's and the player's public fields. activate and shoot put a
 * piece or a shot at a chosen spot so that checkCollisions can run at once, without waiting for
 * spawning or flight. The tests cover spawning within LevelConfig's limits, hit points and
 * bubbles, bubble merging and scrolling, dash hits, touch areas, powerups, the pause dialog and
 * the saved results.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * What a level does, played through PlayScreen as the loop and the pointer drive it.
 */
public class PlayTest extends GameTest {

    // activates idle piece of type `type` as updatePieces does, at x, y
    Piece activate(int type, int x, int y) {
        // The first idle piece of that type moves into slot 0 of activePieces, replacing whatever
        // that slot held.
        for (int j = 0; j < play.idlePieces.length; j++) {
            Piece piece = play.idlePieces[j];
            if (piece != null && piece.type == type) {
                play.idlePieces[j] = null;
                play.activePieces[0] = piece;
                // setLaneAndY resets state to 1 and hit points to full but puts body and blast at
                // x 0, so both are then moved to x; the body's setX alone leaves the blast behind.
                piece.setLaneAndY(0, y);
                piece.body.setX(x);
                if (piece.blast != null) {
                    piece.blast.setX(x);
                }
                return piece;
            }
        }
        // Every idle piece of that type is already in play.
        throw new AssertionError("no idle piece of type " + type);
    }

    /**
     * The number of non-null slots in activeBubbles.
     */
    int bubbles() {
        int count = 0;
        for (int i = 0; i < play.activeBubbles.length; i++) {
            if (play.activeBubbles[i] != null) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void piecesSpawnWithinTheLimitsAndCooldownsAndReachThePlayer() {
        start(0);
        // effectOneTimer stays above zero for the whole run, so Player.update never drains the
        // gauge and the level cannot end by losing.
        play.player.boostOne(1000000); // the gauge holds
        // Indexed by piece type, in ms of the loop below, starting from 0.
        int[] lastSpawn = new int[play.levelTable.length];
        int sides = 0;
        for (int t = 0; t < 120000 && play.state == 1; t += 33) {
            // A shallow copy of the references: a slot that holds a different object after update
            // means a piece spawned in this frame.
            Piece[] before = (Piece[]) play.activePieces.clone();
            play.update(33);
            int active = 0;
            for (int i = 0; i < play.activePieces.length; i++) {
                Piece piece = play.activePieces[i];
                if (piece != null) {
                    active++;
                    if (piece != before[i]) { // spawned now: its type's cooldown was over
                        // One frame of slack: with a 2500 ms cooldown, a spawn at t 0 allows the
                        // next one from t 2467.
                        assertTrue(t - lastSpawn[piece.type] >= play.levelTable[piece.type][4] - 33);
                        lastSpawn[piece.type] = t;
                        // A bit mask: 1 for the left edge, 2 for the right edge, 4 for anywhere
                        // else, so 3 below means both edges were used and nothing else.
                        sides |= piece.getX() < 10 ? 1 : piece.getX() > 229 ? 2 : 4;
                    }
                }
            }
            // limits[0] is {20, 3}: at most 3 pieces active at once and 20 spawned in all.
            assertTrue(active <= LevelConfig.limits[0][1]);
            assertTrue(play.spawnedCount <= LevelConfig.limits[0][0]);
        }
        assertEquals(3, sides); // from the left and the right edge
        // no shot was fired: every piece walked to the player
        assertEquals(LevelConfig.limits[0][0], play.returnedCount);
        assertEquals(0, bubbles());
        assertEquals(2, play.state);
    }

    // a shot the player fires, met by the piece
    void shoot(Piece piece) {
        // refire drops by the 300 ms passed here, so every call fires a volley into the first free
        // slots and slot 0 always holds a new shot.
        play.player.aimCentre();
        play.player.update(300, 0, 0);
        Actor shot = play.player.getShots()[0];
        shot.setX(piece.getX());
        shot.setY(piece.getY() - 4);
        play.checkCollisions();
        // The test expects the hit to free the shot's slot.
        assertNull(play.player.getShots()[0]);
    }

    @Test
    public void aShotDestroysAPieceAfterItsHitPointsReleasingTwoBubbles() {
        start(0);
        Piece piece = activate(1, 60, 200); // two hit points
        shoot(piece);
        // Without boost two each shot deals 1 damage, so one hit point is left and no bubble is
        // released yet.
        assertEquals(0, bubbles());
        shoot(piece);
        assertEquals(3, piece.state);
        assertEquals(2, bubbles());

        // takeShot returns 2 while effectTwoTimer is above zero.
        play.player.boostTwo(5000); // double damage: one shot is enough
        // The next activate needs a type-1 piece in idlePieces again.
        step(33); // the piece returns
        piece = activate(1, 180, 200);
        shoot(piece);
        assertEquals(3, piece.state);
    }

    @Test
    public void bubblesMergeAndRestingBubblesRaiseTheGroundSoTheViewScrolls() {
        start(0);
        int ceiling = play.ceilingY;
        // Released at the same spot, the two bubbles rest on each other.
        play.releaseBubble(60, 100); // two small bubbles land on each other: one medium
        step(3000);
        assertEquals(1, bubbles());
        assertEquals(1, play.activeBubbles[0].size);
        // The test expects the merged bubble to keep its colour (the sprite index modulo 7) in the
        // medium range 7-13.
        assertEquals(play.bubbleSheet.getSprite(play.activeBubbles[0].sprite.getFrameIndex() % 7 + 7), play.activeBubbles[0].sprite);
        assertEquals(ceiling, play.ceilingY);

        // Twenty releases 12 px apart, at x 6, 18 and so on up to 234, across the 240 px width.
        for (int x = 6; x < 240; x += 12) {
            play.releaseBubble(x, 100);
        }
        step(6000);
        assertTrue(play.ceilingY < ceiling);
        assertEquals(play.ceilingY, play.dropper.getY());
        // The view scrolls by exactly the height the ceiling climbed.
        assertEquals(ceiling - play.ceilingY, game.getScrollY());
        // Twice the 432 px that showScreen sets.
        assertEquals(864, game.getHeight());
        // The player is expected to stand on the column top at its x.
        assertEquals(play.columnTops[play.player.hitbox.getX()], play.player.hitbox.getY());
    }

    @Test
    public void aChargeIntoAPieceFillsTheGaugeAndIntoABlastExplodesIt() {
        start(0);
        Player player = play.player;
        player.boostOne(1000000);
        player.gauge = 50;
        // y 50 lies in the top third of the 432 px screen, which is 0-143.
        touch(1, 120, 50); // top third: dash up
        step(33);
        assertTrue(player.isCharging());
        activate(0, player.hitbox.getX(), player.hitbox.getY());
        play.checkCollisions();
        // The gauge starts at 50, so adding a piece's score stays under Player.addScore's cap of
        // 100.
        assertEquals(50 + play.levelTable[0][2], player.gauge);

        play.activePieces[0] = null;
        Piece bomber = activate(1, player.hitbox.getX() + 16, player.hitbox.getY()); // its blast, not its body
        play.checkCollisions();
        assertEquals(3, bomber.state);
        assertEquals(50 + play.levelTable[0][2] + play.levelTable[1][2], player.gauge);
        // A piece destroyed by a dash or a blast releases no bubbles.
        assertEquals(0, bubbles());
    }

    @Test
    public void touchAreasSlideTurnAndDragOrReleaseClearTheControls() {
        start(0);
        Player player = play.player;
        int x = player.hitbox.getX();
        // y 200 lies in the middle third, 144-287, and x 60 in the left half, so the player slides
        // left.
        touch(1, 60, 200); // middle third, left half
        step(500);
        assertTrue(player.hitbox.getX() < x);
        touch(3, 60, 200);
        step(33);
        x = player.hitbox.getX();
        // After the release the position no longer changes.
        step(500);
        assertEquals(x, player.hitbox.getX());

        touch(1, 10, 10); // the banner's left corner
        assertTrue(player.facingLeft);
        assertFalse(play.touchTop);
        touch(1, 230, 10);
        assertFalse(player.facingLeft);

        touch(1, 200, 300); // bottom third, right: shoots up-right
        // A 3 px drag keeps the control held.
        touch(2, 203, 303);
        assertTrue(play.touchBottomRight);
        // refire starts at 0, so the first of these four frames already fires a volley.
        step(100);
        assertNotNull(player.getShots()[0]);
        touch(2, 210, 310); // a diagonal drag cancels
        assertFalse(play.touchBottomRight);
    }

    @Test
    public void aCoinCountsAndABoostSetsItsTimer() {
        start(0);
        Player player = play.player;
        // Type 0, a coin, and type 1, boost one, drop from 30 px above the player.
        for (int type = 0; type < 2; type++) {
            play.activePowerups[type] = play.idlePowerups[type];
            play.idlePowerups[type] = null;
            play.activePowerups[type].place(player.hitbox.getX(), player.hitbox.getY() - 30);
        }
        step(500);
        assertEquals(1, play.coinCount);
        // VALUES[1] is 6000 ms, and after 500 ms about 5500 ms remain.
        assertTrue(player.effectOneTimer > 5000);
        int gauge = player.gauge;
        step(1000);
        assertEquals(gauge, player.gauge); // boost one: the gauge holds
        assertNull(play.activePowerups[0]);
        // Collected powerups leave activePowerups and go back to their idle slots.
        assertNotNull(play.idlePowerups[1]);

        Powerup missed = play.idlePowerups[2];
        play.activePowerups[2] = missed;
        play.idlePowerups[2] = null;
        // x 10 is far from the player's start at 120.
        missed.place(10, 100); // away from the player: it lands, then goes
        step(3000);
        // Powerup.update stops the fall at tops[x] and sets state 2.
        assertEquals(play.columnTops[10], missed.body.getY());
        // After LIFETIME ms on the ground the state becomes 3, and the test expects the powerup
        // back in its idle slot.
        step(Powerup.LIFETIME);
        assertNull(play.activePowerups[2]);
        assertSame(missed, play.idlePowerups[2]);
    }

    @Test
    public void theIconPausesAndTheDialogContinuesAsksAndLeaves() {
        start(0);
        game.hideNotify(); // the phone hides the game
        assertEquals(5, play.state);
        // The continue button of the dialog.
        touch(1, 120, 191); // continue
        assertEquals(1, play.state);

        // With the view scrolled, the pause icon and the dialog buttons are still hit at the same
        // screen coordinates.
        game.setScrollY(300); // the dialog stays where it is drawn when the view has climbed
        touch(1, 224, 416);
        assertEquals(5, play.state);
        paint();
        long elapsed = play.elapsedMs;
        step(1000);
        // elapsedMs stands still while the dialog shows.
        assertEquals(elapsed, play.elapsedMs);
        touch(1, 120, 191); // continue
        assertEquals(1, play.state);

        touch(1, 224, 416);
        // Press and release on options open the confirmation, state 6.
        touch(1, 120, 271); // options
        touch(3, 120, 271);
        assertEquals(6, play.state);
        paint();
        touch(1, 170, 211); // no
        assertEquals(5, play.state);
        touch(1, 120, 271);
        touch(1, 70, 211); // yes
        assertNotSame(play, game.screen);

        // start saves level 2, and showScreen reads the saved level, so leaving is expected to
        // play level 2 again.
        start(2);
        touch(1, 224, 416);
        touch(1, 120, 231); // leave
        assertNotSame(play, game.screen);
        assertEquals(2, ((PlayScreen) game.screen).level);
    }

    @Test
    public void aClearedLevelSavesTheResultAndTheNextPlaysTheNextLevel() {
        start(0);
        byte[] config = game.readConfig(0);
        // 1 h 59 min 30 s played before, in bytes 17, 18 and 19.
        config[17] = 1;
        config[18] = 59;
        config[19] = 30; // 1:59:30 played before
        game.writeConfig(0, config);
        play.levelConfig = config;
        play.elapsedMs = 45000;
        play.coinCount = 3;
        play.player.boostOne(1000000);
        for (int t = 0; t < 200000 && play.state < 2; t += 33) {
            play.update(33);
        }
        assertEquals(2, play.state);
        assertTrue(play.player.victorious);
        paint();
        // Keeps updating until the screen is replaced, for at most 10 s.
        for (int t = 0; t < 10000 && game.screen == play; t += 33) {
            play.update(33);
        }
        config = game.readConfig(0);
        // Cleared level 0 becomes (0 + 1) % 5 = 1.
        assertEquals(1, config[15]);
        assertEquals(3, config[16]);
        long played = play.elapsedMs / 1000;
        // Seconds carry into minutes and minutes into hours, so the total in seconds is the old
        // total plus the seconds of this level.
        assertEquals(1 * 3600 + 59 * 60 + 30 + played, config[17] * 3600 + config[18] * 60 + config[19]);
        assertTrue(config[18] < 60 && config[19] < 60);
        assertEquals(1, ((PlayScreen) game.screen).level);
    }

    @Test
    public void anEmptyGaugeEndsTheGameAndTheSameLevelIsPlayedAgain() {
        start(2);
        // At level 2 drainTime is 800 - 200 = 600 ms a point, so 1000 ms empties the gauge.
        play.player.gauge = 1;
        step(1000);
        assertTrue(play.player.finished);
        assertEquals(3, play.state);
        for (int t = 0; t < 10000 && game.screen == play; t += 33) {
            play.update(33);
        }
        // recordResult keeps the same level when the level was not cleared.
        assertEquals(2, game.readConfig(0)[15]);
        assertEquals(2, ((PlayScreen) game.screen).level);
        // showScreen resets the scroll for the new screen.
        assertEquals(0, game.getScrollY());
    }

}
