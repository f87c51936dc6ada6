import javax.microedition.lcdui.Graphics;

/**
 * The player: walks on the ground, dashes up, shoots, and lives on a gauge that drains.
 * Sprites of its set (4096): 0 standing, 1 walking left, 2 walking right, 3 falling, 4 dash up,
 * 5 dash up-left, 6 dash up-right (frames: 0 facing right, 1 facing left), 7-9 shots up-left, up, up-right.
 */
public class Player {

    static final int CHARGE_TIME = 400; // ms a dash lasts
    static final int REFIRE_TIME = 300; // ms between volleys
    static final int VOLLEY = 3;        // shots at once

    public int gauge = 100;
    public boolean finished, victorious;
    public Actor hitbox;
    public int effectOneTimer, effectTwoTimer;
    public int faceIndex;
    boolean facingLeft;

    private final SpriteSet sheet;
    private final Actor[] shots = new Actor[6];
    private final int drainTime; // ms a gauge point lasts
    private int drained;
    private int[] tops;
    private int aim = -1;        // the shot sprite, -1 none
    private int refire;
    private int slide;           // -1 left, 1 right, 0 none
    private int charge;          // ms of the dash left
    private int chargeSprite;

    public Player(byte[] config, int level) {
        sheet = Resources.loadSpriteSet(4096);
        sheet.setSource(Resources.loadImage(4106));
        hitbox = new Actor();
        hitbox.setSheet(sheet);
        hitbox.setFrame(0);
        hitbox.setX(120);
        drainTime = 800 - 100 * level;
    }

    // stands on the ground unless in the air
    public void updateColumns(int[] tops) {
        this.tops = tops;
        if (!isCharging() && hitbox.getFrame() != 3) {
            hitbox.setY(ground());
        }
    }

    public void aimUpLeft() {
        aim = 7;
    }

    public void aimUpRight() {
        aim = 9;
    }

    public void aimCentre() {
        aim = 8;
    }

    public void slide(boolean left) {
        slide = left ? -1 : 1;
    }

    // starts a dash up, sideways when diagonal, from the ground
    public void steer(boolean diagonal, boolean left) {
        if (!isCharging() && hitbox.getFrame() != 3) {
            charge = CHARGE_TIME;
            chargeSprite = diagonal ? (left ? 5 : 6) : 4;
        }
    }

    public boolean isCharging() {
        return charge > 0;
    }

    public void reset() {
        aim = -1;
        slide = 0;
    }

    public void setDirection(boolean left) {
        facingLeft = left;
    }

    public Actor[] getShots() {
        return shots;
    }

    // the damage shot i deals
    public int takeShot(int i, int pieceId) {
        return effectTwoTimer > 0 ? 2 : 1;
    }

    public void releaseShot(int i, int pieceId) {
        shots[i] = null;
    }

    public void addScore(int n) {
        gauge = Math.min(100, gauge + n);
    }

    public void onAllReturned() {
        victorious = true;
    }

    // the gauge does not drain meanwhile
    public void boostOne(int v) {
        effectOneTimer = v;
    }

    // shots deal double damage meanwhile
    public void boostTwo(int v) {
        effectTwoTimer = v;
    }

    public void boostThree(int v) {
        addScore(v);
    }

    public void boostFour(int v) {
        effectOneTimer = v;
        effectTwoTimer = v;
    }

    public void update(int delta, int viewX, int scrollY) {
        effectOneTimer = Math.max(0, effectOneTimer - delta);
        effectTwoTimer = Math.max(0, effectTwoTimer - delta);
        if (effectOneTimer == 0) {
            drained += delta;
            gauge -= drained / drainTime;
            drained %= drainTime;
        }
        if (gauge <= 0) {
            gauge = 0;
            finished = true;
        }
        faceIndex = (100 - gauge) * 6 / 100;

        int motion = slide == 0 ? 0 : (slide < 0 ? 1 : 2);
        if (isCharging()) {
            charge -= delta;
            motion = chargeSprite;
        } else if (hitbox.getY() < ground()) {
            motion = 3; // falls back
        }
        if (motion != hitbox.getFrame()) {
            hitbox.setFrame(motion);
        }
        hitbox.advance(delta);
        hitbox.setX(Math.max(viewX, Math.min(viewX + tops.length - 1, hitbox.getX())));
        if (!isCharging() && hitbox.getY() >= ground()) {
            hitbox.setY(ground());
            if (motion == 3) {
                hitbox.setFrame(0);
            }
        }

        refire -= delta;
        if (aim != -1 && refire <= 0) {
            refire = REFIRE_TIME;
            for (int i = 0, fired = 0; i < shots.length && fired < VOLLEY; i++) {
                if (shots[i] == null) {
                    shots[i] = new Actor();
                    shots[i].setSheet(sheet);
                    shots[i].setFrame(aim);
                    shots[i].setX(hitbox.getX() + (fired - 1) * 6);
                    shots[i].setY(hitbox.getY() - hitbox.getHeight(0));
                    fired++;
                }
            }
        }
        for (int i = 0; i < shots.length; i++) {
            if (shots[i] != null) {
                shots[i].advance(delta);
                if (shots[i].getY() < -scrollY) {
                    shots[i] = null; // above the screen
                }
            }
        }
    }

    public void paint(Graphics g) {
        hitbox.draw(g, hitbox.getX(), hitbox.getY(), facingLeft ? 1 : 0);
        for (int i = 0; i < shots.length; i++) {
            if (shots[i] != null) {
                shots[i].paint(g);
            }
        }
    }

    private int ground() {
        return tops[Math.max(0, Math.min(tops.length - 1, hitbox.getX()))];
    }

}
