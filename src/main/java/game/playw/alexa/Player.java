package game.playw.alexa;

import javax.microedition.lcdui.Graphics;

/**
 * The player: health, five weapons with their ammo (weapon 0, the melee catch, is always owned and
 * needs none), posture (0 standing, 1 crouching) and facing (1 left). Drawn from GameScreen.playerAnim
 * (02.aej): anims 0 standing, 1 walking, 2 crouching, 3 firing, 4 down.
 */
public final class Player extends Sprite {

    public static final byte ANIM_STAND = 0;
    public static final byte ANIM_WALK = 1;
    public static final byte ANIM_CROUCH = 2;
    public static final byte ANIM_FIRE = 3;
    public static final byte ANIM_DOWN = 4;

    private int health = 100;
    private final boolean[] owned = { true, false, false, false, false };
    private final int[] ammo = new int[5];
    private byte weapon;
    private byte posture;
    private byte facing;
    /** Pixels a tick while falling. */
    int fallSpeed;

    public int getWidth() {
        return 20;
    }

    public int getHeight() {
        return posture == 1 ? 40 : 60;
    }

    public int getHealth() {
        return health;
    }

    /** Health stays within 0 and 100. */
    public void addHealth(int amount) {
        health = Math.max(0, Math.min(100, health + amount));
    }

    public int getAmmo(byte w) {
        return ammo[w];
    }

    public void addAmmo(byte w, int amount) {
        ammo[w] = Math.max(0, ammo[w] + amount);
    }

    public boolean hasWeapon(byte w) {
        return owned[w];
    }

    public void giveWeapon(byte w) {
        owned[w] = true;
    }

    /** Only an owned weapon can be selected. */
    public void selectWeapon(byte w) {
        if (owned[w]) {
            weapon = w;
        }
    }

    public byte getWeapon() {
        return weapon;
    }

    /** Selects the next owned weapon in the direction step (1 or -1), wrapping round. */
    public void nextWeapon(int step) {
        byte w = weapon;
        do {
            w = (byte)((w + step + 5) % 5);
        } while (!owned[w]);
        weapon = w;
    }

    public byte getPosture() {
        return posture;
    }

    public void setPosture(byte posture) {
        this.posture = posture;
    }

    public byte getFacing() {
        return facing;
    }

    public void setFacing(byte facing) {
        this.facing = facing;
    }

    /** Starts anim at time t unless it already runs. */
    public void show(byte anim, boolean loop, long t) {
        if (anim != animId || animDone) {
            setAnimation(anim, 0, loop);
            setTime(t);
        }
    }

    public void draw(Graphics g, long t, int camX, int camY) {
        g.setClip(0, GameWorld.viewTop, 240, GameWorld.viewHeight);
        if (GameScreen.playerAnim.drawAnimated(g, animId, t - time, getX() - camX, getY() - camY, facing, animLoop) == -1) {
            animDone = true;
        }
    }
}
