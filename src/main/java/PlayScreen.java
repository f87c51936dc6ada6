import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Most arrays and sprites stay null until loadNextAsset has run its steps, so update and paint
 * only touch them from state 4 onward.
 */
public class PlayScreen extends GameScreen {

    GameMain game;

    /**
     * Loading countdown: 0 on entry, set to 15 by the first load call, then lowered by one per
     * frame until step 1 hands over to the entry wipe.
     */
    protected int loadStep;

    /**
     * Bubble pool: bubble objects move by reference between activeBubbles and spareBubbles, both
     * 50 long, and the total across the two stays at the 50 made in loading, so a recycle finds a
     * free spare slot.
     */
    protected Bubble[] activeBubbles;
    protected Bubble[] spareBubbles;
    /**
     * Sized by LevelConfig.limits[level][1], the most pieces on screen at once; pieces move
     * between this array and idlePieces by reference.
     */
    protected Piece[] activePieces;
    /**
     * Powerup pools keyed by slot: a powerup taken from idlePowerups[k] goes to activePowerups[k]
     * and is returned to idlePowerups[k], so each slot index owns one fixed powerup object.
     */
    protected Powerup[] activePowerups;
    protected Powerup[] idlePowerups;
    /**
     * Holds every piece made in loading, one per unit of column 3 summed over levelTable rows; a
     * null slot is one whose piece is active.
     */
    protected Piece[] idlePieces;
    protected SpriteSet powerupSheet;
    protected SpriteSet bubbleSheet;
    /**
     * Parallel to levelTable rows; a null entry marks a type whose column 7 is -1, which
     * updatePieces never spawns.
     */
    protected SpriteSet[] typeSheets;

    protected Player player;
    /**
     * Three background rows stacked vertically and moved back above the topmost row when they pass
     * below the view while scrolling.
     */
    protected Actor[] scrollRows;
    /**
     * Its y marks the lower boundary of play: the view scrolls while it is below ceilingY, bubbles
     * reaching its bounds are recycled, and everything under it is painted black.
     */
    protected Actor dropper;
    /**
     * Drawn with bubbleSheet frame 21 at the horizontal centre on the ceiling line, and advanced
     * together with the dropper.
     */
    protected Actor anchor;
    /**
     * Full-width transition actor shared by the entry scroll in state 4 and the end banner in
     * states 2 and 3.
     */
    protected Actor wipe;
    protected boolean ceilingDropped;
    protected boolean wasPaused;
    /**
     * Twenty equal-width columns, each holding the smallest y of a resting bubble that touches it;
     * they start at the game height and updateCeiling only moves them up.
     */
    protected int[] columnCeilings;
    /**
     * One surface height per pixel column of the screen width, interpolated from columnCeilings
     * and clamped to ceilingY when computed.
     */
    protected int[] columnTops;
    protected Random rng;
    protected Graphics gfx;
    /**
     * World y of the ceiling line; set to seven tenths of the game height in loading and
     * afterwards only decreased, in updateCeiling.
     */
    protected int ceilingY;
    /**
     * Milliseconds of the current frame, stored by update so helpers without a parameter use the
     * same step.
     */
    protected int delta;
    /**
     * 0 loading, 1 playing, 2 all pieces returned banner, 3 player finished banner, 4 entry wipe,
     * 5 pause dialog, 6 pause options.
     */
    protected int state;
    protected Sprite scoreBanner;
    protected Sprite pauseIcon;
    protected Sprite gaugePanel;
    protected Sprite gaugeSegment;
    protected Sprite bonusFrame;
    protected Sprite effectOne;
    protected Sprite effectTwo;
    protected Sprite counterFrame;
    protected Sprite gaugeFill;
    protected Sprite gaugeLowFill;
    protected Sprite[] faceFrames;
    /**
     * Count of collected powerups of type 0; passed to recordResult.
     */
    protected int coinCount;
    protected int savedState; // stores the state to return to when dialog closes

    /**
     * Index 0 to 4 read from levelConfig[15]; selects levelTable, the bubble and background
     * sheets, the LevelConfig.limits row and the screen shown after a clear.
     */
    protected int level;

    /**
     * Pieces activated so far; spawning stops once it reaches LevelConfig.limits[level][0].
     */
    protected int spawnedCount;

    /**
     * Pieces that reached state 3 and went back to the idle pool; the level is cleared when this
     * equals LevelConfig.limits[level][0], and the HUD shows the difference.
     */
    protected int returnedCount;

    /**
     * One row per piece type. Columns read here: 0, 1 and 5 go to the Piece constructor, 2 is the
     * score for a charge hit, 3 the number of pieces of that type, 4 the spawn cooldown in ms, 6
     * the image id and 7 the sprite-set id, or -1 when the type has none.
     */
    protected int[][] levelTable;

    /**
     * Remaining ms per type before it may spawn again; counted down to 0 each frame.
     */
    protected int[] cooldowns;

    /**
     * Ms spent in states 2 and 3; the wipe holds still until this reaches 3000.
     */
    protected int transitionTimer;

    /**
     * Play time in ms, accumulated only in state 1, so loading, wipes, banners and pause are not
     * counted.
     */
    protected long elapsedMs;

    protected boolean paused = false;

    /**
     * Touch zones currently held, set by handleInput and turned into player commands once per
     * running frame by applyTouchControls.
     */
    protected boolean touchTop = false;
    protected boolean touchLeftMid = false;
    protected boolean touchRightMid = false;
    protected boolean touchBottomLeft = false;
    protected boolean touchBottomRight = false;
    protected boolean touchBottomMid = false;

    /**
     * Screen position of the last press that was not on a button; -1 until then, which disables
     * drag detection.
     */
    protected int lastTouchX, lastTouchY;

    protected boolean needsRedraw = true;

    protected SpriteSet menuSheet;
    /**
     * Text ids of the three pause dialog options, drawn in order over the dialog's option bounds.
     */
    protected int[] menuStrings;
    protected int menuIndex;

    /**
     * Config record 0: index 15 is the level and indices 17 to 19 are added to the hours, minutes
     * and seconds passed to recordResult.
     */
    protected byte[] levelConfig;

    /**
     * init runs here, so a new screen starts in loading state 0 with fresh counters.
     */
    public PlayScreen(GameMain g) {
        game = g;
        init();
    }

    /**
     * Resets all per-level counters and picks levelTable from the configured level; the level must
     * be 0 to 4, since the cooldown loop reads levelTable.length straight after the switch.
     */
    public void init() {

        levelConfig = game.readConfig(0);
        state = 0;
        savedState = state;
        loadStep = 0;
        scrollRows = new Actor[3];
        ceilingDropped = false;
        wasPaused = false;
        columnCeilings = new int[20];
        // Length follows the screen width at this moment, one entry per pixel column.
        columnTops = new int[game.getWidth()];
        rng = new Random();
        // Seeded from the clock, so bubble colours, spawn types, sides and powerup rolls differ
        // between runs.
        rng.setSeed(new Date().getTime());
        elapsedMs = 0;
        // The ceiling starts at the bottom of the game area; loading step 12 moves it up.
        ceilingY = game.getHeight();
        delta = 0;
        transitionTimer = 0;
        coinCount = 0;
        level = levelConfig[15];

        System.out.println(level);
        spawnedCount = 0;
        lastTouchX = -1;
        lastTouchY = -1;

        switch (level) {
            case 0:
                levelTable = LevelData.TABLE_0;
                break;
            case 1:
                levelTable = LevelData.TABLE_1;
                break;
            case 2:
                levelTable = LevelData.TABLE_2;
                break;
            case 3:
                levelTable = LevelData.TABLE_3;
                break;
            case 4:
                levelTable = LevelData.TABLE_4;
                break;
        }

        // Every type starts with its full column 4 cooldown, so no piece spawns before that time
        // has passed.
        cooldowns = new int[levelTable.length];
        for (int i = 0; i < levelTable.length; i++) {
            cooldowns[i] = levelTable[i][4];
        }

        returnedCount = 0; // reset

    }

    /**
     * Advances one frame of delta ms according to state; states 5 and 6 have no case, so
     * everything is frozen while the pause dialog or its options are shown.
     */
    public void update(int delta) {

        this.delta = delta;

        switch (state) {
            case 0:
                loadNextAsset();
                break;
            case 1:

                // running game

                // increment game timer
                elapsedMs += this.delta;

                updateGame();
                // Touch flags from handleInput are applied once per running frame, after the world
                // update.
                applyTouchControls(); // apply touch commands to the player

                break;
            case 2:
            case 3:

                // running game overlay with banner
                // 0-3 seconds: show banner in place
                // 3+ seconds: scroll

                transitionTimer += delta; // increment time

                if (transitionTimer >= 3000) { // 3+ seconds

                    // After the 3000 ms hold, the wipe moves each frame until its bottom edge,
                    // relative to the view top, passes 432.
                    wipe.advance(delta); // execute scroll

                    // scroll off-screen?
                    if (wipe.getY() + wipe.sprite().getHeight(0) - game.getScrollY() > 432) {

                        // split elapsed time
                        long totalSeconds = elapsedMs / 1000;
                        // Split example: 3,725,000 ms is 3725 s, giving h = 1, m = 2 and s = 5;
                        // hours are clamped to 99 before the stored config values are added field
                        // by field.
                        int h = (int) (totalSeconds / 3600);
                        if (h > 99) h = 99; // clamp elapsed hours to 99
                        int m = (int) ((totalSeconds % 3600) / 60);
                        int s = (int) (totalSeconds % 60);

                        // add stored time
                        h += levelConfig[17];
                        m += levelConfig[18];
                        s += levelConfig[19];

                        // State 3 records with 0 as the fifth argument and opens screen 20; state
                        // 2 records with 1 and picks the next screen by level.
                        if (state == 3) {
                            // record result
                            game.recordResult(player.victorious ? 0 : 1, coinCount, level, elapsedMs, 0, h, m, s);
                            game.showScreen(20);

                        } else if (state == 2) {
                            // record result
                            game.recordResult(player.victorious ? 0 : 1, coinCount, level, elapsedMs, 1, h, m, s);
                            // screen depends on the level
                            switch (level) {
                                case 0:
                                    game.showScreen(15);
                                    break;
                                case 1:
                                    game.showScreen(16);
                                    break;
                                case 2:
                                    game.showScreen(17);
                                    break;
                                case 3:
                                    game.showScreen(18);
                                    break;
                                case 4:
                                    // Level 4 sets pendingScreen to 3 before showing screen 11,
                                    // unlike levels 0 to 3, which each map straight to one screen.
                                    game.pendingScreen = 3;
                                    game.showScreen(11);
                                    break;
                            }
                        }
                    }

                } else { // less than 3 seconds
                    // reset scroll to default
                    wipe.setFrame(0);
                    wipe.setY(0);
                }

                // updateGame's end checks require state 1, so running it here keeps the world
                // moving without triggering them again.
                updateGame(); // keep the game running behind the banner

                break;
            case 4:
                // entry scroll
                wipe.advance(delta);
                // scroll off-screen?
                if (wipe.getY() + wipe.sprite().getHeight(0) + wipe.sprite().frameHeight > 432) {
                    state = 1; // switch to actual game
                }
                break;

        }

    }

    /**
     * Performs one loading step per call so loading is spread over frames: step 0 sets 15, each
     * later step loads one group and lowers loadStep, and step 1 switches to state 4. Order
     * matters: step 14 loads bubbleSheet before step 12 gives it to anchor and step 4 builds
     * bubbles from it, step 13 builds typeSheets before step 5 builds pieces with them, and step
     * 12 fills columnTops before step 1 passes it to the player.
     */
    public void loadNextAsset() {

        switch (loadStep) {

            case 15:
                player = new Player(game.readConfig(0), level);
                loadStep--;
                break;
            case 14:

                // Fifty empty active slots; step 4 fills a spare pool of the same size.
                activeBubbles = new Bubble[50];

                // Each level uses its own sprite-set and image pair; a level outside 0 to 4 leaves
                // bubbleSheet null.
                switch (level) {
                    case 0:
                        bubbleSheet = Resources.loadSpriteSet(8192);
                        bubbleSheet.setSource(Resources.loadImage(8197));
                        break;
                    case 1:
                        bubbleSheet = Resources.loadSpriteSet(8193);
                        bubbleSheet.setSource(Resources.loadImage(8198));
                        break;
                    case 2:
                        bubbleSheet = Resources.loadSpriteSet(8194);
                        bubbleSheet.setSource(Resources.loadImage(8199));
                        break;
                    case 3:
                        bubbleSheet = Resources.loadSpriteSet(8195);
                        bubbleSheet.setSource(Resources.loadImage(8200));
                        break;
                    case 4:
                        bubbleSheet = Resources.loadSpriteSet(8196);
                        bubbleSheet.setSource(Resources.loadImage(8201));
                        break;
                }

                loadStep--;
                break;
            case 13:

                // load type graphics

                typeSheets = new SpriteSet[levelTable.length];
                // activePieces is sized to this level's limit on pieces active at once.
                activePieces = new Piece[LevelConfig.limits[level][1]];

                for (int i = 0; i < levelTable.length; i++) {

                    // A column 7 of -1 leaves the sheet null, and updatePieces never spawns that
                    // type.
                    if (levelTable[i][7] != -1) {

                        SpriteSet sheet = Resources.loadSpriteSet(levelTable[i][7]);
                        sheet.setSource(Resources.loadImage(levelTable[i][6]));
                        typeSheets[i] = sheet;

                    } else {

                        typeSheets[i] = null;

                    }

                }

                loadStep--;
                break;
            case 12:

                SpriteSet sheet = Resources.loadSpriteSet(4097);
                sheet.setSource(Resources.loadImage(4107));
                dropper = new Actor();
                dropper.setSheet(sheet);
                dropper.setFrame(0);

                dropper.setX(0);
                dropper.setY(ceilingY);

                anchor = new Actor();
                anchor.setSheet(bubbleSheet);
                anchor.setFrame(21);
                // The anchor sits at the horizontal centre of the screen.
                anchor.setX(game.getWidth() / 2);

                ceilingY -= dropper.getWidth(0);
                // ceilingY becomes seven tenths of the height with integer division first: a
                // height of 432 gives 43 * 7 = 301.
                ceilingY = (game.getHeight() / 10) * 7;
                dropper.setY(ceilingY);
                anchor.setY(ceilingY);

                // Every pixel column starts flat at the ceiling.
                for (int i = 0; i < columnTops.length; i++) {
                    columnTops[i] = ceilingY;
                }

                // Column ceilings start at the game height, the value updateCeiling treats as no
                // bubble yet, since it only moves them upward.
                for (int i = 0; i < columnCeilings.length; i++) {
                    columnCeilings[i] = game.getHeight();
                }

                loadStep--;
                break;
            case 11:

                SpriteSet sheet2;

                switch (level) {
                    case 0:
                        sheet2 = Resources.loadSpriteSet(9217);
                        sheet2.setSource(Resources.loadImage(9223));
                        break;
                    case 1:
                        sheet2 = Resources.loadSpriteSet(9218);
                        sheet2.setSource(Resources.loadImage(9224));
                        break;
                    case 2:
                        sheet2 = Resources.loadSpriteSet(9219);
                        sheet2.setSource(Resources.loadImage(9225));
                        break;
                    case 3:
                        sheet2 = Resources.loadSpriteSet(9220);
                        sheet2.setSource(Resources.loadImage(9226));
                        break;
                    case 4:
                        sheet2 = Resources.loadSpriteSet(9221);
                        sheet2.setSource(Resources.loadImage(9227));
                        break;
                    default:
                        sheet2 = Resources.loadSpriteSet(9217);
                        sheet2.setSource(Resources.loadImage(9223));
                        break;
                }

                // Rows are stacked one frame height apart, starting one frame height above y 0:
                // with a frame height of 200 the rows sit at -200, 0 and 200.
                for (int i = 0; i < this.scrollRows.length; i++) {
                    this.scrollRows[i] = new Actor();
                    this.scrollRows[i].setSheet(sheet2);
                    this.scrollRows[i].setFrame(0);
                    if (i == 0) {
                        this.scrollRows[i].setY(0 - scrollRows[i].sprite().frameHeight);
                    } else {
                        this.scrollRows[i].setY(this.scrollRows[i - 1].getY() + scrollRows[i].sprite().frameHeight);
                    }
                }

                loadStep--;
                break;
            case 10:

                SpriteSet sheet3 = Resources.loadSpriteSet(3072);
                sheet3.setSource(Resources.loadImage(3075));
                wipe = new Actor();
                wipe.setSheet(sheet3);
                // Frame 1 is used for the entry scroll; the banner states switch the wipe to frame
                // 0.
                wipe.setFrame(1);
                wipe.setX(0);
                wipe.setY(0);

                loadStep--;
                break;
            case 9:

                SpriteSet sheet4 = Resources.loadSpriteSet(4098);
                sheet4.setSource(Resources.loadImage(4108));
                // All HUD sprites come from one sheet by fixed index.
                scoreBanner = sheet4.getSprite(12);
                pauseIcon = sheet4.getSprite(1);

                gaugePanel = sheet4.getSprite(2);
                gaugeSegment = sheet4.getSprite(7);
                bonusFrame = sheet4.getSprite(8);
                effectTwo = sheet4.getSprite(10);
                effectOne = sheet4.getSprite(11);
                gaugeFill = sheet4.getSprite(16);
                gaugeLowFill = sheet4.getSprite(17);

                loadStep--;
                break;
            case 8:

                activePowerups = new Powerup[5];
                idlePowerups = new Powerup[5];

                powerupSheet = Resources.loadSpriteSet(4099);
                powerupSheet.setSource(Resources.loadImage(4109));

                // Five powerups, one per slot; a slot keeps the same object and constructor values
                // for the whole level.
                idlePowerups[0] = new Powerup(powerupSheet, 0, 0, 0, 0);
                idlePowerups[1] = new Powerup(powerupSheet, 1, 0, 0, 0);
                idlePowerups[2] = new Powerup(powerupSheet, 2, 0, 0, 0);
                idlePowerups[3] = new Powerup(powerupSheet, 2, 1, 0, 0);
                idlePowerups[4] = new Powerup(powerupSheet, 2, 2, 0, 0);

                loadStep--;
                break;
            case 7:

                SpriteSet sheet7 = Resources.loadSpriteSet(4105);
                sheet7.setSource(Resources.loadImage(4115));

                // Seven face sprites; player.faceIndex picks one in drawHud.
                faceFrames = new Sprite[7];

                for (int i = 0; i < 7; i++) {
                    faceFrames[i] = sheet7.getSprite(i);
                }

                sheet7 = null;

                loadStep--;
                break;
            case 6:

                SpriteSet sheet6 = Resources.loadSpriteSet(4103);
                sheet6.setSource(Resources.loadImage(4113));
                counterFrame = sheet6.getSprite(0);


                loadStep--;
                break;
            case 5:

                // divide piece counts between each piece type

                int total = 0;

                // Pool size is the sum of per-type counts in column 3: counts 4, 3 and 5 give 12
                // pieces, with ids 0 to 11 assigned in type order.
                for (int i = 0; i < this.levelTable.length; i++) {
                    total += this.levelTable[i][3];
                }

                idlePieces = new Piece[total];

                int index = 0;             // for tracking index of each piece

                for (int i = 0; i < this.levelTable.length; i++) {

                    for (int j = 0; j < this.levelTable[i][3]; j++) {

                        // Each piece gets its running index as id, a random 0 or 1, its type's
                        // sheet and a y at the top of the current view.
                        idlePieces[index] = new Piece(
                                this.levelTable[i][0],
                                index, // id
                                rng.nextInt(2) == 0 ? 0 : 1,
                                typeSheets[i],
                                this.levelTable[i][1],
                                this.levelTable[i][5],
                                i, // type
                                0 - game.getScrollY()
                                );

                        index++;
                    }

                }

                loadStep--;
                break;

            case 4:

                // Spare bubbles get random colours 0 to 6, which releaseBubble overwrites when
                // they are used.
                this.spareBubbles = new Bubble[50];

                for (int i = 0; i < this.spareBubbles.length; i++) {
                    int type = rng.nextInt(7);
                    Bubble b = new Bubble(this.bubbleSheet, type, 0);
                    this.spareBubbles[i] = b;
                }

                loadStep--;
                break;

            case 3:

                this.menuSheet = Resources.loadSpriteSet(2057);
                this.menuSheet.setSource(Resources.loadImage(2068));
                // Text ids drawn as the three option labels in drawMenu.
                this.menuStrings = new int[] {42, 43, 44};
                this.menuIndex = 0;

                loadStep--;
                break;
            case 2:

                // Step 2 only lowers the counter.
                loadStep--;
                break;
            case 1:

                // loadStep is not lowered here; leaving state 0 stops further load calls, and
                // Resources.flush runs once.
                player.updateColumns(this.columnTops);
                state = 4; // entry scroll

                // flush unused assets
                Resources.flush();

                break;
            case 0:
                // The first call from state 0 starts the countdown at 15.
                loadStep = 15;
                break;

        }

    }

    /**
     * Tries at most one spawn per frame: after counting cooldowns down, and while the level's
     * spawn total and on-screen cap allow, it rolls one random type and, if that type has graphics
     * and no cooldown, moves the first idle piece of that type into the first free active slot.
     */
    public void updatePieces() {

        // update piece timers
        for (int i = 0; i < this.levelTable.length; i++) {
            cooldowns[i] -= this.delta;
            // Cooldowns are clamped at 0 because the spawn test needs exactly 0.
            if (cooldowns[i] < 0) cooldowns[i] = 0;
        }

        // count active pieces

        int count = 0;

        for (int i = 0; i < this.activePieces.length; i++) {
            if (this.activePieces[i] != null) count++;
        }

        // limits[level][0] is the total number of pieces for the level and limits[level][1] the
        // most active at once.
        if (spawnedCount < LevelConfig.limits[level][0] && count < LevelConfig.limits[level][1]) {

            // A roll that lands on a type without graphics or with a running cooldown just waits
            // for a later frame.
            int type = rng.nextInt(this.levelTable.length);

            // only types that have graphics can spawn
            if (this.levelTable[type][7] != -1) {

                // check the cooldown of this type is over
                if (cooldowns[type] == 0) {

                    // wait until no bubble is moving
                    for (int i = 0; i < this.activeBubbles.length; i++) {
                        // Returning here leaves the cooldown at 0, so the same type may spawn as
                        // soon as every bubble is resting.
                        if (this.activeBubbles[i] != null) {
                            if (this.activeBubbles[i].state != 0) {
                                return;
                            }
                        }
                    }

                    // count current active pieces of this type

                    count = 0;

                    // If this type already has its column 3 count active nothing spawns, but the
                    // cooldown below is still restarted.
                    for (int i = 0; i < this.activePieces.length; i++) {
                        if (this.activePieces[i] != null) {
                            if (this.activePieces[i].type == type) {
                                count++;
                            }
                        }
                    }

                    // only spawn a new piece if numbers are below the limit

                    if (count < this.levelTable[type][3]) {

                        // A free slot exists because the total active count was below the array
                        // length; the outer break stops after the first free slot whether or not
                        // an idle piece of the type was found.
                        for (int i = 0; i < this.activePieces.length; i++) {

                            if (this.activePieces[i] == null) {

                                for (int j = 0; j < this.idlePieces.length; j++) {

                                    // search for an idle piece which matches the selected type
                                    if (this.idlePieces[j] != null) {

                                        if (this.idlePieces[j].type == type) {

                                            // select which side to start on
                                            int side = rng.nextInt(2);

                                            // activate piece
                                            this.activePieces[i] = this.idlePieces[j];
                                            // World y -scrollY is the top of the view, so the
                                            // piece enters at the top on the rolled side.
                                            this.activePieces[i].setLaneAndY(side, 0 - game.getScrollY());

                                            this.idlePieces[j] = null;
                                            // increment global counter
                                            this.spawnedCount++;

                                            break; // exit loop

                                        }

                                    }

                                }

                                break; // exit loop

                            }

                        }
                    }

                    // start a new cooldown period
                    cooldowns[type] = this.levelTable[type][4];

                }

            }

        }

    }

    /**
     * Rolls once for a powerup at a destroyed piece's position: a random slot 0 to 4 is chosen,
     * and only if that slot's powerup is idle does its kind decide whether the 0 to 99 roll wins.
     */
    public void spawnPowerup(int x, int y) {

        // Accepted x values run from 0 to 239.
        if (x < 0 || x >= 240) {
            // x position is off-screen
            return;
        }

        // roll chance and powerup slot

        int chance = rng.nextInt(100);
        int slot = rng.nextInt(5);

        boolean allowed;

        allowed = false;

        // The slot must be idle on both sides: not active and present in idlePowerups.
        if (this.activePowerups[slot] == null && this.idlePowerups[slot] != null) {

            // check if we are allowed to spawn this type of powerup
            switch (this.idlePowerups[slot].kind) {
                case 0:
                    // 10% chance OR halfway through the level
                    if (chance < 10 || (LevelConfig.limits[level][0] - this.returnedCount) == (LevelConfig.limits[level][0] / 2)) {
                        allowed = true;
                    }
                    break;
                case 1:
                    // 10% chance
                    if (chance < 10) {
                        allowed = true;
                    }
                    break;
                case 2:
                    // 10% chance
                    if (chance < 10) {
                        allowed = true;
                    }
                    break;
            }

            // Kinds other than 0, 1 and 2 leave allowed false and never spawn.
            if (allowed) {

                this.activePowerups[slot] = this.idlePowerups[slot];
                this.activePowerups[slot].place(x, y);
                this.idlePowerups[slot] = null;

            }

        }

    }

    /**
     * Turns a destroyed piece into bubbles by moving spares into the first free active slots, each
     * with a random colour 0 to 6, the matching small sprite and position (x, y).
     */
    public void releaseBubble(int x, int y) {

        // select how many bubbles to create

        int count = rng.nextInt(1) + 2; // always 2 bubbles

        for (int k = 0; k < count; k++) {

            int type = rng.nextInt(7);

            // If activeBubbles is full nothing is placed; if no spare is left, the free slot found
            // stays empty.
            for (int i = 0; i < this.activeBubbles.length; i++) {

                if (this.activeBubbles[i] == null) {

                    for (int j = 0; j < this.spareBubbles.length; j++) {

                        if (this.spareBubbles[j] != null) {

                            this.activeBubbles[i] = this.spareBubbles[j];
                            this.activeBubbles[i].setColour(type, 0);
                            // Small bubble sprites are frames 0 to 6, one per colour, so the type
                            // doubles as the frame index.
                            this.activeBubbles[i].sprite = this.bubbleSheet.getSprite(type);
                            this.activeBubbles[i].setPosition(x, y);
                            this.spareBubbles[j] = null;

                            break;

                        }

                    }

                    break;

                }

            }

        }

    }

    /**
     * Moves activeBubbles[index] into the first free spare slot and clears the active slot;
     * callers in moveBubbles check the slot for null afterwards.
     */
    public void recycleBubble(int index) {

        for (int i = 0; i < this.spareBubbles.length; i++) {

            if (this.spareBubbles[i] == null) {

                this.spareBubbles[i] = this.activeBubbles[index];
                this.activeBubbles[index] = null;
                break;

            }

        }

    }

    /**
     * Runs one frame of play in a fixed order: spawns, collisions, player, powerups, the
     * dropper-driven scroll, pieces, bubbles, then the two end checks. Collisions run before the
     * player and pieces move, so hits use the positions from the previous frame.
     */
    public void updateGame() {

        updatePieces();
        checkCollisions();

        // The player gets the current surface before its own update.
        player.updateColumns(this.columnTops);
        player.update(this.delta, game.getViewX(), game.getScrollY());

        for (int i = 0; i < this.activePowerups.length; i++) {
            if (this.activePowerups[i] != null) {
                this.activePowerups[i].update(this.delta, this.columnTops);
                // A powerup in state 3 goes back to its own idle slot.
                if (activePowerups[i].state == 3) {
                    this.idlePowerups[i] = this.activePowerups[i];
                    this.activePowerups[i] = null;
                }
            }
        }

        // scroll while the dropper is below the ceiling and moving
        if (dropper.getY() > ceilingY && dropper.advance(this.delta)) {

            // Reached only while the dropper is below ceilingY and its advance returned true; &&
            // skips advance otherwise.
            anchor.advance(this.delta);

            // Scroll grows by the dropper's distance from its base y on each frame it moves: baseY
            // 301 and y 295 add 6.
            game.setScrollY(game.getScrollY() + (dropper.baseY - dropper.getY()));

            // The topmost row (smallest y) after advancing is where wrapped rows are stacked.
            int top = this.scrollRows[0].getY();
            int topIndex = 0;

            for (int i = 0; i < this.scrollRows.length; i++) {

                this.scrollRows[i].advance(this.delta);

                if (this.scrollRows[i].getY() < top) {
                    top = this.scrollRows[i].getY();
                    topIndex = i;
                }
            }

            // When scroll passes height - 432 the world grows by 432, so a height of 432 with
            // scroll 1 becomes 864; scroll is read before the resize and written back after it.
            if (game.getScrollY() > game.getHeight() - 432) {

                int dY = game.getScrollY();

                game.resize(game.getWidth(), game.getHeight() + 432);
                System.out.println("reset game height:" + game.getHeight());

                game.setScrollY(dY);

            }

            // wrap back to top when any scrolling rows move down off-screen
            for (int i = 0; i < this.scrollRows.length; i++) {

                // A row below the view's bottom edge, -scrollY + height, moves one frame height
                // above the top row, less that row's drift from its baseY.
                if (this.scrollRows[i].getY() > 0 - game.getScrollY() + game.getHeight()) {

                    this.scrollRows[i].setFrame(this.scrollRows[i].getFrame());
                    this.scrollRows[i].setY(this.scrollRows[topIndex].getY() - this.scrollRows[i].sprite().frameHeight - (this.scrollRows[topIndex].getY() - this.scrollRows[topIndex].baseY));

                    System.out.println(i + " " + (this.scrollRows[i].getY() - this.scrollRows[topIndex].getY()) + " done!" + (this.scrollRows[topIndex].getY() - this.scrollRows[topIndex].baseY));

                }

            }

        }

        for (int i = 0; i < this.activePieces.length; i++) {
            if (this.activePieces[i] != null) {
                if (this.activePieces[i].state == 3) {
                    // A returned piece restarts its type's cooldown and goes to the first free
                    // idle slot; the idle array has room for every piece, so a slot is found.
                    this.cooldowns[this.activePieces[i].type] = this.levelTable[this.activePieces[i].type][4];
                    for (int j = 0; j < this.idlePieces.length; j++) {
                        if (this.idlePieces[j] == null) {
                            this.idlePieces[j] = this.activePieces[i];
                            this.activePieces[i] = null;

                            // track number of returned pieces
                            this.returnedCount++;

                            break;
                        }
                    }
                } else {
                    // update position
                    this.activePieces[i].followColumns(this.columnTops);
                    // Pieces follow the surface and move toward a point half the hitbox width
                    // above the player hitbox.
                    this.activePieces[i].move(this.delta,
                            player.hitbox.getX(),
                            player.hitbox.getY() - (player.hitbox.getWidth(0) / 2));
                }
            }
        }

        // Uses the delta field stored by update, the same step as the rest of the frame.
        moveBubbles(delta);

        // all pieces of the level have returned
        if (this.returnedCount == LevelConfig.limits[level][0] && state == 1) {

            // Called on every frame in state 1 while waiting for bubbles and the dropper to
            // settle.
            player.onAllReturned();

            // wait for all bubbles to finish moving before ending the game and showing the banner
            boolean clear = true;

            for (int i = 0; i < this.activeBubbles.length; i++) {
                if (this.activeBubbles[i] != null) {
                    if (this.activeBubbles[i].state != 0) {
                        clear = false;
                        break;
                    }
                }
            }

            // The dropper must also be back at the ceiling, so the banner waits for scrolling to
            // stop.
            if (dropper.getY() > ceilingY) {
                clear = false;
            }

            if (clear) {

                // The wipe is reset here and held at frame 0, y 0 by update for the first 3000 ms.
                state = 2;

                // reset scroll to default
                wipe.setFrame(0);
                wipe.setY(0);

            }

        }

        // check if the player has finished
        if (player.finished && state == 1) {

            // wait for all bubbles to finish moving before ending the game and showing the banner
            boolean clear = true;

            for (int i = 0; i < this.activeBubbles.length; i++) {
                if (this.activeBubbles[i] != null) {
                    if (this.activeBubbles[i].state != 0) {
                        clear = false;
                        break;
                    }
                }
            }

            if (dropper.getY() > ceilingY) {
                clear = false;
            }

            if (clear) {

                // When both end conditions hold in one frame the all-returned check runs first and
                // wins, since this one needs state 1.
                state = 3;

                // reset scroll to default
                wipe.setFrame(0);
                wipe.setY(0);

            }

        }

    }

    /**
     * For each moving bubble (state not 0) it finds the column, then checks resting bubbles from
     * the highest index down; the first overlap, if that column's stack rises less than 21 px
     * above ceilingY, merges or rests it. Bubbles that touched nothing fall and, on reaching
     * ceilingY, either hook on or are recycled. Any rest or merge triggers updateCeiling.
     */
    public void moveBubbles(int delta) {

        boolean update = false;

        for (int i = 0; i < this.activeBubbles.length; i++) {

            if (this.activeBubbles[i] != null) {

                // state 0 - resting on the ceiling surface

                if (this.activeBubbles[i].state != 0) {

                    // get collision rect for this bubble
                    Rect[] rect = new Rect[1];
                    rect[0] = new Rect();

                    // Bounds are relative to the bubble, so x and y are added when testing
                    // overlap.
                    this.activeBubbles[i].sprite.fillBounds(this.activeBubbles[i].frame, rect, 0);

                    // falls towards the ceiling unless it touched a resting bubble
                    boolean toCeiling = true;

                    int column = 0;

                    // determine which column our bubble is in
                    for (int j = 0; j < this.columnCeilings.length; j++) {
                        // Columns are width / 20 wide and both ends are inclusive, so a shared
                        // edge goes to the lower column: with width 240, x 30 is column 2 (24 to
                        // 36) and x 24 is column 1; an x off the screen stays column 0.
                        if (
                                (this.activeBubbles[i].x >= ((j * game.getWidth()) / this.columnCeilings.length)
                                        &&
                                        (this.activeBubbles[i].x <= (
                                                (j * game.getWidth()) / this.columnCeilings.length) +
                                                game.getWidth() / this.columnCeilings.length)
                        )
                                ) {
                            column = j;
                            break;
                        }

                    }

                    // search from the end of the list
                    for (int j = this.activeBubbles.length - 1; j >= 0; j--) {

                        if ( this.activeBubbles[j] != null ) {

                            // can't check collision with itself
                            if ( i != j ) {

                                // only check collisions with bubbles on the ceiling
                                if ( this.activeBubbles[j].state == 0 ) {

                                    // get collision rect for this bubble
                                    Rect[] rect2 = new Rect[1];
                                    rect2[0] = new Rect();

                                    this.activeBubbles[j].sprite.fillBounds(this.activeBubbles[j].frame, rect2, 0);

                                    // The 21 px rule uses ceilingY minus the column ceiling:
                                    // ceilingY 301 with column ceiling 285 gives 16 and passes,
                                    // 270 gives 31 and fails; an untouched column at the game
                                    // height gives a negative value and passes.
                                    if (Collision.overlaps(
                                            rect[0].x + this.activeBubbles[i].x,
                                            rect[0].y + this.activeBubbles[i].y,
                                            rect[0].width,
                                            rect[0].height,
                                            rect2[0].x + this.activeBubbles[j].x,
                                            rect2[0].y + this.activeBubbles[j].y,
                                            rect2[0].width,
                                            rect2[0].height)
                                            && (this.ceilingY - this.columnCeilings[column]) < 21) {

                                        toCeiling = false;
                                        update = true;

                                        // is this a larger or small bubble?

                                        if (this.activeBubbles[i].size == 0 && this.activeBubbles[j].size == 0) {

                                            // set this bubble to the larger bubble sprite

                                            this.activeBubbles[j].sprite = this.bubbleSheet.getSprite(this.activeBubbles[j].sprite.getFrameIndex() +
                                                    7);
                                            // Two small bubbles merge: the resting one takes the
                                            // sprite 7 frames further in bubbleSheet and becomes
                                            // size 1, and the falling one is recycled.
                                            this.activeBubbles[j].size = 1;
                                            this.activeBubbles[j].state = 0;

                                            // recycle the old bubble
                                            recycleBubble(i);

                                        } else if (this.activeBubbles[i].size == 0 && this.activeBubbles[j].size == 1) {

                                            // set this bubble to the larger bubble sprite

                                            this.activeBubbles[j].sprite = this.bubbleSheet.getSprite(this.activeBubbles[j].sprite.getFrameIndex() +
                                                    7);

                                            // A small bubble hitting a size 1 bubble moves it
                                            // another 7 frames on to size 2; other combinations
                                            // make the falling bubble rest in place.
                                            this.activeBubbles[j].size = 2;
                                            this.activeBubbles[j].state = 0;

                                            // recycle the old bubble
                                            recycleBubble(i);

                                        } else {

                                            // come to rest

                                            this.activeBubbles[i].state = 0;
                                        }

                                        // Only the first resting bubble met in the backward scan
                                        // is handled.
                                        break;


                                    }

                                }


                            }

                        }

                    }

                    if (this.activeBubbles[i] != null &&
                            this.activeBubbles[i].state != 0) { // also need to check now if we were merged this iteration

                        if (toCeiling) {

                            // Reached when no resting bubble was met, and also when an overlap
                            // failed the 21 px rule, since toCeiling stays true then.
                            this.activeBubbles[i].fall(delta);

                            // hook onto ceiling?
                            if (this.activeBubbles[i].y >= this.ceilingY && (this.ceilingY - this.columnCeilings[column]) < 21) {

                                // Snapped one pixel above ceilingY so it rests on the line.
                                this.activeBubbles[i].y = this.ceilingY - 1;
                                this.activeBubbles[i].state = 0;
                                update = true;

                            } else if (this.activeBubbles[i].y >= this.ceilingY) {

                                // otherwise recycle the bubble

                                recycleBubble(i);

                            }

                        }

                    }

                }

            }

        }

        if (update) {
            // The ceiling is recomputed only when a bubble came to rest or merged this frame.
            updateCeiling();
        }

    }

    /**
     * Draws the world in world coordinates with the view top at -scrollY, back to front:
     * background rows, pieces, blasts, powerups, player, bubbles, anchor, dropper, then black
     * under the dropper.
     */
    public void drawGame() {

        // scrolling rows only above the ceiling
        gfx.setClip(0, 0 - game.getScrollY(), game.getWidth(), ceilingY + game.getScrollY());

        for (int i = 0; i < this.scrollRows.length; i++) {
            this.scrollRows[i].paint(gfx);
        }

        gfx.setClip(0, 0 - game.getScrollY(), game.getWidth(), game.getHeight());
        gfx.setColor(0);

        ObjectList blasts = new ObjectList();

        for (int i = 0; i < this.activePieces.length; i++) {
            if (this.activePieces[i] != null) {
                this.activePieces[i].paint(gfx);
                // Blasts of kind 2 pieces are collected and drawn after all pieces so they appear
                // on top.
                if (this.activePieces[i].kind == 2) {
                    blasts.add(new Integer(i));
                }
            }
        }

        // draw blasts on top of all pieces
        for (int i = 0; i < blasts.size(); i++) {
            this.activePieces[((Integer) blasts.get(i)).intValue()].getBlast().paint(gfx);
        }

        for (int i = 0; i < this.activePowerups.length; i++) {
            if (this.activePowerups[i] != null) {
                this.activePowerups[i].paint(gfx);
            }
        }

        player.paint(gfx);

        // Drawn from the last index down, so lower-indexed bubbles appear on top.
        for (int i = this.activeBubbles.length - 1; i >= 0; i--) {
            if (this.activeBubbles[i] != null) {
                this.activeBubbles[i].paint(gfx);
            }
        }

        anchor.paint(gfx);
        dropper.paint(gfx);

        // fill below the dropper
        gfx.setColor(0);
        // Black covers the area below the dropper's bounds down the rest of the game area.
        gfx.fillRect(dropper.offsetX, dropper.offsetY + dropper.getWidth(0) + dropper.getHeight(0), game.getWidth(), game.getHeight() - dropper.offsetY + dropper.getWidth(0));

    }

    /**
     * Draws the HUD at fixed view positions by adding -scrollY: banner at top centre, gauge panel
     * at y 216, counter frame at (120, 360) and pause icon anchored at (width, 432).
     */
    public void drawHud() {

        scoreBanner.draw(gfx, game.getWidth() / 2, 0 - game.getScrollY(), 0);
        gaugePanel.draw(gfx, 0, 0 - game.getScrollY() + 216, 0);

        Rect[] rect = new Rect[2];
        rect[0] = new Rect();
        rect[1] = new Rect();

        // Bounds set 0 of the panel gives the gauge area in rect[0].
        gaugePanel.fillBounds(0, rect, 0);

        // gauge, clipped to its current level
        if (player.gauge > 0) {

            // The gauge hides whole segments from the top: gauge 63 gives (100 - 63) / 5 = 7
            // segments, so the clip starts 7 segment heights down.
            int offset = (100 - player.gauge) / 5 * gaugeSegment.frameHeight;
            int clipY = 0 - game.getScrollY() + 216 + rect[0].y + offset;
            int clipX = rect[0].x;

            gfx.setClip(clipX, clipY, rect[0].width, rect[0].height);

            // Above 30 the normal fill is drawn, otherwise the low fill.
            if (player.gauge > 30) {
                gaugeFill.draw(gfx, 0, 0 - game.getScrollY() + 216, 0);
            } else {
                gaugeLowFill.draw(gfx, 0, 0 - game.getScrollY() + 216, 0);
            }

            // Clip is reset to the full view for the rest of the HUD.
            gfx.setClip(0, 0 - game.getScrollY(), game.getWidth(), game.getHeight());

        }

        int slot = 0;

        // Bounds set 1 gives two effect icon places; active effects fill them in order, so a lone
        // effectTwo takes the first place.
        gaugePanel.fillBounds(0, rect, 1);

        if (player.effectOneTimer > 0) {
            // Subtracting slot lifts the second icon by one pixel.
            int effectY = 0 - game.getScrollY() + 216 + rect[slot].y - slot;
            effectOne.draw(gfx, rect[slot].x, effectY, 0);
            slot++;
        }

        if (player.effectTwoTimer > 0) {
            int effectY = 0 - game.getScrollY() + 216 + rect[slot].y - slot;
            effectTwo.draw(gfx, rect[slot].x, effectY, 0);
            slot++;
        }

        // Banner bounds set 0: rect[0] holds the remaining-count area and rect[1] the face area.
        scoreBanner.fillBounds(0, rect, 0);

        // faceIndex must be 0 to 6, the seven frames loaded.
        faceFrames[player.faceIndex].draw(gfx, rect[1].x + game.getWidth() / 2, rect[1].y + 0 - game.getScrollY(), 0);

        // pieces left in this level
        String remaining = String.valueOf(LevelConfig.limits[level][0] - returnedCount);

        // The remaining count is centred in rect[0] of the banner.
        game.fonts[0].draw(gfx, remaining, rect[0].x + game.getWidth() / 2 + rect[0].getWidth(0) / 2,
                rect[0].y + 0 - game.getScrollY() + rect[0].getHeight(0) / 2 - game.fonts[0].getHeight() / 2, 1);

        counterFrame.draw(gfx, 120, 0 - game.getScrollY() + 288 + 72, 0);
        pauseIcon.draw(gfx, game.getWidth(), 0 - game.getScrollY() + 432, 0);

    }

    /**
     * Paints by state: play and the wipe states draw world and HUD, the pause states draw the
     * world under a dialog, and states 0 draws nothing.
     */
    public void paint(Graphics gfx) {

        this.gfx = gfx;

        switch (state) {
            case 1:
                drawGame();
                drawHud();
                break;
            case 2:
            case 3:
                drawGame();
                drawHud();
                // The banner wipe is pinned at the view top and black fills from the top down to
                // its lower edge.
                wipe.draw(gfx, 0, 0 - game.getScrollY(), 0);
                gfx.setColor(0);
                gfx.fillRect(0, 0 - game.getScrollY(), game.getWidth(), wipe.getY() + wipe.sprite().getHeight(0));
                break;
            case 4:
                drawGame();
                drawHud();
                wipe.paint(gfx);
                gfx.setColor(0);
                // During the entry scroll black covers the area below the wipe as it moves.
                gfx.fillRect(0, wipe.getY() + wipe.sprite().getHeight(0) + wipe.sprite().getWidth(2), game.getWidth(), 432 - wipe.sprite().getHeight(0));
                break;
            case 5:
                // The pause dialog hides the HUD.
                drawGame();
                drawMenu();
                break;
            case 6:

                // pause options
                drawGame();
                menuSheet.getSprite(15).draw(gfx, 120, 0 - game.getScrollY() + 216, 0);

                Rect[] rect = new Rect[1];
                rect[0] = new Rect();

                // Bounds set 1 of the options panel places the label text.
                menuSheet.getSprite(15).fillBounds(0, rect, 1);

                game.fonts[0].draw(gfx, game.texts[game.languageIndex].get(44) + "?", 120,
                        0 - game.getScrollY() + 216 + rect[0].y - game.fonts[0].getHeight() / 2, 1);
                break;
        }

    }

    /**
     * Spreads the 20 column ceilings over every pixel by linear interpolation between column
     * centres, each clamped to ceilingY. With width 240 and columns 12 px wide, pixels 0 to 5 copy
     * column 0, each column i fills pixels 12i+6 to 12i+17 heading toward column i+1, and pixels
     * 234 to 239 copy column 19.
     */
    public void updateColumnTops() {

        for (int i = 0; i < (game.getWidth() / this.columnCeilings.length / 2); i++) {
            this.columnTops[i] = (columnCeilings[0] < ceilingY ? columnCeilings[0] : ceilingY);
        }

        int cInc = game.getWidth() / this.columnCeilings.length;

        for (int i = 0; i < this.columnCeilings.length - 1; i++) {

            // cStart is the centre pixel of column i.
            int cStart = (i * cInc) + (cInc / 2);
            int y1 = columnCeilings[i] < ceilingY ? columnCeilings[i] : ceilingY;
            int y2 = columnCeilings[i + 1] < ceilingY ? columnCeilings[i + 1] : ceilingY;

            double yInc;

            // yInc is the absolute slope; the branch below picks its direction, so y1 301 and y2
            // 289 give 1.0 and pixels 6 to 17 become 301 down to 290.
            if (y1 > y2) {
                yInc = (double) (y1 - y2) / (double) cInc;
            } else {
                yInc = (double) (y2 - y1) / (double) cInc;
            }

            for (int j = 0; j < game.getWidth() / this.columnCeilings.length; j++) {
                if (y1 > y2) {
                    this.columnTops[cStart + j] = (int) (y1 - (yInc * j));
                } else {
                    this.columnTops[cStart + j] = (int) (y1 + (yInc * j));
                }
            }

        }

        // feed the last value for the remaining pixels
        for (int i = game.getWidth() - (game.getWidth() / this.columnCeilings.length / 2); i < game.getWidth(); i++) {
            // The last half-column takes column 19's clamped value.
            this.columnTops[i] = (columnCeilings[this.columnCeilings.length - 1] < ceilingY ? columnCeilings[this.columnCeilings.length - 1] : ceilingY);
        }

    }

    /**
     * Lowers each column ceiling to the top of any resting bubble overlapping it horizontally,
     * raises ceilingY when every column lies above it, then recycles small bubbles sunk below
     * their column ceiling and any bubble at or under the dropper's top.
     */
    public void updateCeiling() {

        boolean update = false;

        for (int i = 0; i < columnCeilings.length; i++) {

            // get section dimensions
            int x1 = (i * game.getWidth()) / columnCeilings.length;
            int w = game.getWidth() / columnCeilings.length;

            for (int j = 0; j < this.activeBubbles.length; j++) {

                if (this.activeBubbles[j] != null) {

                    if (this.activeBubbles[j].state == 0) {

                        // get collision rect
                        Rect[] rect = new Rect[1];
                        rect[0] = new Rect();

                        this.activeBubbles[j].sprite.fillBounds(
                                this.activeBubbles[j].frame, rect, 0);

                        int x2 = rect[0].x + this.activeBubbles[j].x;
                        int x2w = rect[0].width;

                        boolean contact = false;

                        // do collision check between x2 and x1/w
                        if (x1 == x2) contact = true;
                        // Contact is a one-dimensional overlap between the column span [x1, x1 +
                        // w] and the bubble's left edge and width.
                        if (x1 < x2 && (x1 + w) >= x2) contact = true;
                        if (x1 > x2 && (x2 + x2w) >= x1) contact = true;

                        // check the y2 is less than the current column ceiling
                        if ( ((rect[0].y + this.activeBubbles[j].y) < this.columnCeilings[i]) && contact) {
                            // Column ceilings only move up (smaller y).
                            this.columnCeilings[i] = rect[0].y + this.activeBubbles[j].y;
                            update = true;
                        }

                    }
                }
            }

        }

        // find the largest Y value along the ceiling

        int top = this.columnCeilings[0];

        // top is the lowest point (largest y) along all columns.
        for (int i = 0; i < this.columnCeilings.length; i++) {
            if (top < this.columnCeilings[i]) {
                top = this.columnCeilings[i];
            }
        }

        // ceilingY rises only when every column has a ceiling above it: one untouched column still
        // at the game height keeps ceilingY where it is.
        if (top < this.ceilingY) {
            this.ceilingDropped = true;
            this.ceilingY = top;
        }


        // This pass covers every active bubble, falling ones included.
        for (int i = 0; i < this.activeBubbles.length; i++) {

            if (this.activeBubbles[i] != null) {

                int column = 0;

                // work out which column this bubble is in
                for (int j = 0; j < this.columnCeilings.length; j++) {
                    if (
                            (this.activeBubbles[i].x >= ((j * game.getWidth()) / this.columnCeilings.length)
                                    &&
                                    (this.activeBubbles[i].x <= (
                                            (j * game.getWidth()) / this.columnCeilings.length) +
                                            game.getWidth() / this.columnCeilings.length)
                    )
                            ) {
                        column = j;
                        break;
                    }

                }

                // get collision rect for this bubble
                Rect[] rect = new Rect[1];
                rect[0] = new Rect();

                this.activeBubbles[i].sprite.fillBounds(this.activeBubbles[i].frame, rect, 0);

                int bubbleTop = rect[0].y + this.activeBubbles[i].y;

                // check against dropper
                this.dropper.fillBounds(rect, 0);

                // rect now holds the dropper's bounds instead of the bubble's; the threshold
                // (ceilingY + rect.y) + (offsetY - ceilingY) reduces to the dropper's top edge,
                // rect.y + offsetY.
                if (this.activeBubbles[i].x >= 0 && this.activeBubbles[i].x < 240) {

                    if (this.columnCeilings[column] < this.ceilingY) {

                        // small bubble below its column ceiling? If so, recycle

                        if (this.activeBubbles[i].size == 0) {

                            // A small bubble whose y minus half its sprite width is below a column
                            // ceiling that is above ceilingY is recycled.
                            if ((this.activeBubbles[i].y - this.activeBubbles[i].sprite.getWidth(0) / 2) > this.columnCeilings[column]) {
                                recycleBubble(i);
                                continue;
                            }

                        }

                    }

                    if (bubbleTop >= (this.ceilingY + rect[0].y) + (this.dropper.offsetY - this.ceilingY)) {

                        // recycle bubbles at or below the dropper

                        recycleBubble(i);
                    }

                } else {

                    // Bubbles outside x 0 to 239 get only the dropper test.
                    if (bubbleTop >= (this.ceilingY + rect[0].y) + (this.dropper.offsetY - this.ceilingY)) {

                        // recycle bubbles at or below the dropper

                        recycleBubble(i);
                    }

                }
            }

        }

        // columnTops are rebuilt only when some column ceiling changed.
        if (update) {
            updateColumnTops();
        }

    }

    /**
     * Runs three tests in order: each shot against active pieces, the charging player against
     * pieces and their blasts, and the player against active powerups.
     */
    public void checkCollisions() {

        Actor[] shots = this.player.getShots();

        for (int i = 0; i < shots.length; i++) {

            if (shots[i] != null) {

                Rect[] rect = new Rect[1];

                rect[0] = new Rect();

                // Shot bounds are relative, so its offsets are added below.
                shots[i].fillBounds(rect, 0);

                for (int j = 0; j < this.activePieces.length; j++) {

                    if (this.activePieces[j] != null) {

                        Rect[] rect2 = new Rect[1];
                        rect2[0] = new Rect();
                        this.activePieces[j].body.fillBounds(rect2, 0);

                        if (Collision.overlaps(
                                rect[0].x + shots[i].offsetX,
                                rect[0].y + shots[i].offsetY,
                                rect[0].width,
                                rect[0].height,
                                rect2[0].x + this.activePieces[j].body.offsetX,
                                rect2[0].y + this.activePieces[j].body.offsetY,
                                rect2[0].width,
                                rect2[0].height)) {

                            // takeShot is evaluated first and its result passed to react; a true
                            // react releases two bubbles and rolls a powerup at the piece's
                            // position raised by its body width.
                            if (this.activePieces[j].react(this.player.takeShot(i, this.activePieces[j].id))) {
                                // respawn as bubbles
                                releaseBubble(
                                        this.activePieces[j].getX(),
                                        this.activePieces[j].getY() - this.activePieces[j].body.getWidth(0)
                                );

                                // allow chance to spawn a powerup
                                spawnPowerup(
                                        this.activePieces[j].getX(),
                                        this.activePieces[j].getY() - this.activePieces[j].body.getWidth(0)
                                );

                            }

                            // The shot is released whether or not the piece reacted, and break
                            // limits each shot to one piece per frame.
                            this.player.releaseShot(i, this.activePieces[j].id);
                            break;

                        }

                    }

                }

            }

        }

        // player vs piece

        if (this.player.isCharging()) {

            // Blast checks only happen while charging.
            ObjectList explodables = new ObjectList();

            Rect[] rect = new Rect[1];

            rect[0] = new Rect();

            this.player.hitbox.fillBounds(rect, 0);

            for (int i = 0; i < this.activePieces.length; i++) {

                if (this.activePieces[i] != null) {

                    Rect[] rect2 = new Rect[1];
                    rect2[0] = new Rect();
                    this.activePieces[i].body.fillBounds(rect2, 0);

                    if (Collision.overlaps(
                            rect[0].x + this.player.hitbox.offsetX,
                            rect[0].y + this.player.hitbox.offsetY,
                            rect[0].width,
                            rect[0].height,
                            rect2[0].x + this.activePieces[i].body.offsetX,
                            rect2[0].y + this.activePieces[i].body.offsetY,
                            rect2[0].width,
                            rect2[0].height)) {

                        // add score
                        this.player.addScore(this.levelTable[this.activePieces[i].type][2]);

                        // Scoring uses column 2 of the piece's type row; break ends the scan, so
                        // only kind 2 pieces scanned before the first hit are checked for blasts.
                        break;

                    }

                    if (this.activePieces[i].kind == 2) {
                        // track this in an object list
                        explodables.add(new Integer(i));
                    }

                }

            }

            // now check the blast areas of the tracked pieces
            for (int i = 0; i < explodables.size(); i++) {

                Rect[] rect2 = new Rect[1];
                rect2[0] = new Rect();
                // Blast bounds are relative to the blast actor's offsets.
                this.activePieces[((Integer) explodables.get(i)).intValue()].blast.fillBounds(rect2, 0);

                short bX = this.activePieces[((Integer) explodables.get(i)).intValue()].blast.offsetX;
                short bY = this.activePieces[((Integer) explodables.get(i)).intValue()].blast.offsetY;

                // check collision again
                if (Collision.overlaps(
                        rect[0].x + this.player.hitbox.offsetX,
                        rect[0].y + this.player.hitbox.offsetY,
                        rect[0].width,
                        rect[0].height,
                        rect2[0].x + bX,
                        rect2[0].y + bY,
                        rect2[0].width,
                        rect2[0].height)) {

                    // Only the first blast touching the player explodes and scores this frame.
                    this.activePieces[((Integer) explodables.get(i)).intValue()].explode();
                    // add score
                    this.player.addScore(this.levelTable[this.activePieces[((Integer) explodables.get(i)).intValue()].type][2]);
                    break;
                }

            }

        }

        // check powerup collision with player
        for (int i = 0; i < this.activePowerups.length; i++) {

            if (this.activePowerups[i] != null) {

                // Powerups in state 3 are skipped; updateGame returns them to idle.
                if (this.activePowerups[i].state != 3) {

                    // check player collision rect vs powerups
                    Rect[] rect = new Rect[1];
                    rect[0] = new Rect();
                    this.activePowerups[i].body.fillBounds(rect, 0);

                    Rect[] rect2 = new Rect[1];
                    rect2[0] = new Rect();
                    this.player.hitbox.fillBounds(rect2, 0);

                    // rough test first

                    if (Collision.overlaps(
                            rect[0].x + this.activePowerups[i].body.offsetX,
                            rect[0].y + this.activePowerups[i].body.offsetY,
                            rect[0].width,
                            rect[0].height,
                            rect2[0].x + this.player.hitbox.offsetX,
                            rect2[0].y + this.player.hitbox.offsetY,
                            rect2[0].width,
                            rect2[0].height)) {

                        // then the actor intersection check

                        if (this.activePowerups[i].body.intersects(this.player.hitbox)) {

                            // Type 0 adds a coin; types 1 to 4 pass the powerup's value to the
                            // matching player boost.
                            switch (this.activePowerups[i].type) {
                                case 0:
                                    this.coinCount++;
                                    break;
                                case 1:
                                    this.player.boostOne(this.activePowerups[i].value);
                                    break;
                                case 2:
                                    this.player.boostTwo(this.activePowerups[i].value);
                                    break;
                                case 3:
                                    this.player.boostThree(this.activePowerups[i].value);
                                    break;
                                case 4:
                                    this.player.boostFour(this.activePowerups[i].value);
                                    break;
                            }

                            // reclaim powerup
                            this.idlePowerups[i] = this.activePowerups[i];
                            this.activePowerups[i] = null;

                        }

                    }


                }

            }

        }

    }

    /**
     * Reads one input event and applies it by state: in play it sets touch zones or hits the HUD
     * buttons, in the dialog and options states it hits their bounds; touch coordinates are
     * screen-relative, so offsets here leave out the scroll term.
     */
    public void handleInput() {

        byte action = Input.getAction();
        int x = Input.getX();
        int y = Input.getY();

        switch (state) {

            case 1:

                // running game logic

                if (action == 3) {
                    // clear all controls
                    touchTop = false;
                    touchLeftMid = false;
                    touchRightMid = false;
                    touchBottomLeft = false;
                    touchBottomRight = false;
                    touchBottomMid = false;
                } else {

                    if (action == 2) {

                        // A drag clears every zone only when the point moved more than 5 px on
                        // both axes: (100, 200) to (106, 207) clears, (106, 203) does not.
                        if (lastTouchX != -1 && lastTouchY != -1) {

                            boolean xMoved = false;
                            boolean yMoved = false;

                            if (x > lastTouchX) {
                                if ((x - lastTouchX) > 5) xMoved = true;
                            } else {
                                if ((lastTouchX - x) > 5) xMoved = true;
                            }

                            if (y > lastTouchY) {
                                if ((y - lastTouchY) > 5) yMoved = true;
                            } else {
                                if ((lastTouchY - y) > 5) yMoved = true;
                            }

                            if (xMoved && yMoved) {
                                touchTop = false;
                                touchLeftMid = false;
                                touchRightMid = false;
                                touchBottomLeft = false;
                                touchBottomRight = false;
                                touchBottomMid = false;
                            }

                        }

                    }

                    if (action == 1) {

                        // check left/right...

                        Rect[] rect = new Rect[2];

                        rect[0] = new Rect();
                        rect[1] = new Rect();

                        // Banner bounds set 1 gives the two direction buttons, offset by half the
                        // screen width as in drawHud.
                        this.scoreBanner.fillBounds(0, rect, 1);


                        Rect[] rect2 = new Rect[1];

                        rect2[0] = new Rect();
                        // Pause icon bounds offset by (width, 432), where drawHud anchors the
                        // icon.
                        pauseIcon.fillBounds(0, rect2);


                        if (inside(
                                x,
                                y,
                                new int[]{rect[0].x + (game.getWidth() / 2), rect[0].y, rect[0].width, rect[0].height})) {
                            player.setDirection(true);
                            // break leaves the switch, so a button press does not record lastTouch
                            // or set a zone.
                            break; // fast exit
                        } else if (inside(
                                x,
                                y,
                                new int[]{rect[1].x + (game.getWidth() / 2), rect[1].y, rect[1].width, rect[1].height})) {
                            player.setDirection(false);
                            break; // fast exit
                        } else if (inside(
                                x,
                                y,
                                new int[]{rect2[0].x + (game.getWidth()), rect2[0].y + 432, rect2[0].width, rect2[0].height})) {
                            pause();
                            break;
                        }

                        // Only presses outside the buttons become the reference point for drag
                        // detection.
                        lastTouchX = x;
                        lastTouchY = y;

                        // The 432-pixel view is split in thirds at 144 and 288: top zone, middle
                        // left or right of x 120, bottom left below 80, middle 80 to 159, right
                        // from 160.
                        if (y < (432 / 3)) {

                            touchTop = true;
                        }

                        if (y >= (432 / 3) && y < (432 / 3) * 2) {

                            if (x < 120) {
                                touchLeftMid = true;
                            } else {
                                touchRightMid = true;
                            }

                        }

                        if (y >= ((432 / 3) * 2)) {
                            if (x < 80) {
                                touchBottomLeft = true;
                            } else if (x >= 160) {
                                touchBottomRight = true;
                            }
                            if (x >= 80 && x < 160) {
                                touchBottomMid = true;
                            }
                        }

                    }

                }

                break;
            // Pause dialog: bounds set 1 of sprite 9, offset to (120, 216), gives the resume,
            // leave and options areas.
            case 5:

                // pause dialog

                if (action == 1) {

                    // get frame bounds

                    Rect[] rect = new Rect[3];
                    for (int i = 0; i < 3; i++) {
                        rect[i] = new Rect();
                    }

                    menuSheet.getSprite(9).fillBounds(0, rect, 1);

                    if (inside(
                            x,
                            y,
                            new int[]{rect[0].x + 120, rect[0].y + 216, rect[0].width, rect[0].height})) {
                        // keep playing
                        state = savedState;
                    } else if (inside(
                            x,
                            y,
                            new int[]{rect[1].x + 120, rect[1].y + 216, rect[1].width, rect[1].height})) {
                        // leave the game
                        game.recordResult(0, 0, level, 0, 0, 0, 0, 0);
                        // Leaving records a result with zeros for all but the level, then shows
                        // screen 2.
                        game.showScreen(2);
                    } else if (inside(
                            x,
                            y,
                            new int[]{rect[2].x + 120, rect[2].y + 216, rect[2].width, rect[2].height})) {
                        // options
                        state = 6;
                    }

                }

                break;
            // Options: unlike the dialog, the point is tested for every action value, not just
            // presses.
            case 6:

                // pause options

                Rect[] rect = new Rect[2];
                for (int i = 0; i < 2; i++) {
                    rect[i] = new Rect();
                }

                menuSheet.getSprite(15).fillBounds(0, rect, 0);

                if (inside(
                        x,
                        y,
                        new int[]{rect[0].x + 120, rect[0].y + 216, rect[0].width, rect[0].height})) {
                    // The first option area opens screen 7; the second returns to the dialog.
                    game.showScreen(7);
                } else if (inside(
                        x,
                        y,
                        new int[]{rect[1].x + 120, rect[1].y + 216, rect[1].width, rect[1].height})) {
                    // return to dialog
                    state = 5;
                }


                break;

        }

    }

    /**
     * Turns held zones into player commands: bottom left takes precedence over bottom right, which
     * takes precedence over the top alone, and a held top zone turns aim into steering.
     */
    public void applyTouchControls() {

        if (touchBottomLeft) {
            if (touchTop) {
                // Bottom left with top steers with (true, true), alone it aims up-left; bottom
                // right does the same with false as the second argument.
                player.steer(true, true);
            } else {
                player.aimUpLeft();
            }
        } else if (touchBottomRight) {
            if (touchTop) {
                player.steer(true, false);
            } else {
                player.aimUpRight();
            }
        } else if (touchTop) {
            player.steer(false, false);
        }

        // The bottom middle zone aims centre in addition to any command above.
        if (touchBottomMid) {
            player.aimCentre();
        }

        // With no zone held the player is reset.
        if (!touchTop && !touchLeftMid && !touchRightMid && !touchBottomLeft && !touchBottomRight && !touchBottomMid) {
            player.reset();
        }

        // Middle zones slide the player only when the top is not held, and left wins if both are
        // set.
        if (touchLeftMid || touchRightMid) {
            if (!touchTop) { // no sliding while the top area is held
                if (touchLeftMid) {
                    player.slide(true);
                } else {
                    player.slide(false);
                }
            }
        }

    }

    /**
     * Opens the pause dialog from states 1 to 4, saving the current state so resume returns to it.
     */
    public void pause() {

        // open dialog popup

        if (state != 0 && state != 5 && state != 6) {

            this.wasPaused = true;
            this.savedState = state; // save state to resume later
            state = 5;               // set popup state
            menuIndex = 0;

        }

    }

    /**
     * True while the pause dialog or its options are shown.
     */
    public boolean isPaused() {
        return state == 5 || state == 6;
    }

    /**
     * Draws the pause dialog at view position (120, 216): bounds set 0 places the title in rect[0]
     * and the three option labels in rect[1] to rect[3].
     */
    public void drawMenu() {

        Rect[] rect = new Rect[4];
        for (int i = 0; i < 4; i++) {
            rect[i] = new Rect();
        }

        menuSheet.getSprite(9).fillBounds(0, rect, 0);
        menuSheet.getSprite(9).draw(gfx, 120, (0 - game.getScrollY()) + 216, 0);

        game.fonts[0].draw(gfx, game.texts[game.languageIndex].get(41), 120, (0 - game.getScrollY()) + 216 + rect[0].y - (game.fonts[0].getHeight() / 2), 1);

        for (int i = 0; i < 3; i++) {
            // Options use the second font, the title the first.
            game.fonts[1].draw(gfx, game.texts[game.languageIndex].get(menuStrings[i]), 120, (0 - game.getScrollY()) + 216 + rect[1 + i].y - game.fonts[1].getHeight() / 2, 1);
        }

    }

    /**
     * True only while loading in state 0.
     */
    public boolean isIdle() {
        return state == 0;
    }

    public void release() {
    }

}
