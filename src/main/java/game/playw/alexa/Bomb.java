/*
 * Moves a small projectile one step per update in one of two modes. Mode 10 adds a fixed offset to
 * its position each step. Mode 11 drifts sideways while its height follows an arc from the launch
 * point, rising and then falling back. Positions and offsets use the 10-bit fixed point of Sprite,
 * and only mode 11 draws anything.
 */
package game.playw.alexa;

import javax.microedition.lcdui.Graphics;

public final class Bomb extends Sprite {

    /**
     * Per-step offsets in fixed-point units, so 1024 moves one pixel per step; dy is only used in
     * mode 10.
     */
    private int dx;
    private int dy;
    private byte kind;
    private byte mode;
    /**
     * Mode 11 arc: the vertical offset from baseY is velocity minus startVelocity.
     */
    private int startVelocity;
    private int velocity;
    private int baseY;
    private long startTime;
    /**
     * True while velocity shrinks; cleared once it drops below zero.
     */
    private boolean falling;

    public final void initPlain(int x, int y, int dx, int dy, byte kind) {
        setX(x);
        setY(y);
        this.dx = dx;
        this.dy = dy;
        this.kind = kind;
        this.mode = 10;
        active = true;
    }

    public final void initTimed(int x, int y, int dx, int dy) {
        setX(x);
        setY(y);
        this.dx = dx;
        this.dy = dy;
        this.kind = 0;
        this.mode = 11;
        initFall();
        active = true;
    }

    public final byte getKind() {
        return kind;
    }

    public final byte getFacing() {
        return dx < 0 ? (byte)1 : 0;
    }

    public final int getWidth() {
        switch(mode) {
        default:
            return 3;

        case 10:
            return 3;

        case 11:
            return 3;
        }
    }

    public final int getHeight() {
        switch(mode) {
        default:
            return 2;

        case 10:
            return 2;

        case 11:
            return 5;
        }
    }

    public final byte getMode() {
        return mode;
    }

    public final void update(long time) {
        switch(mode) {
        default:
            return;

        case 10:
            stepLinear();
            return;

        case 11:
            stepFall(time);
            break;
        }
    }

    private final void stepLinear() {
        x += dx;
        y += dy;
    }

    private final void initFall() {
        startVelocity = 20480;
        velocity = startVelocity;
        // baseY is read after setY in initTimed, so the arc starts at the launch height.
        baseY = y;
        falling = true;
        startTime = GameWorld.now();
    }

    // vertical offset follows a velocity that first decreases, then grows again
    private final void stepFall(long time) {
        // dt counts from startTime, not from the previous step. At dt 30 the offset is 0 and
        // velocity becomes 20480-(900+1000)=18580; at dt 60 the offset is -1900, about two pixels
        // up.
        long dt = time - startTime;
        int displacement;
        if(falling) {
            displacement = velocity - startVelocity;
            velocity = (int)(velocity - (dt * dt + 1000L));
            if(velocity < 0) {
                falling = false;
                // Restarting the clock keeps the growth term dt*9 small as the descent begins.
                startTime = time;
            }
        } else {
            displacement = velocity - startVelocity;
            velocity = (int)(velocity + dt * 9L);
        }
        oldY = y;
        y = baseY + displacement;
        x += dx;
    }

    public final void draw(Graphics g, long time, int camX, int camY)
    {
        g.setClip(0, GameWorld.viewTop, 240, GameWorld.viewHeight);
        switch(mode)
        {
        default:
            break;

        case 10:
            return;

        case 11:
            g.setColor(0);
            g.fillRect(getLeft() - camX, getTop() - camY, 3, 5);
            break;
        }
    }
}
