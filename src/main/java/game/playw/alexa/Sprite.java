/*
 * Base for on-screen objects. It keeps position in fixed point, a state with its start time, an
 * animation choice with one saved snapshot, and prev/next links that SpriteList uses to chain
 * sprites. x is the horizontal centre and y the bottom edge, so the box edges come from the
 * subclass's width and height.
 */
package game.playw.alexa;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    // positions are fixed point with 10 fractional bits
    protected int x;
    /**
     * Fixed-point y before the last setY; Bomb also writes it on each fall step.
     */
    protected int y;
    protected int oldY;
    protected int hitWidth;
    protected int hitHeight;
    protected boolean active = false;
    protected boolean animDone;
    protected byte state;
    protected long time;
    protected int animFrame;
    protected int frameCount;
    protected byte animId;
    protected boolean animLoop;
    protected int savedFrame;
    protected byte savedState;
    protected byte savedAnim;
    protected boolean savedLoop;
    private Sprite prev, next;

    public final byte getState() {
        return state;
    }

    public final void setState(byte state, long time) {
        this.state = state;
        this.time = time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final long getTime() {
        return time;
    }

    /**
     * Snapshot for restoreState. Restoring reapplies the saved animation, which clears animDone,
     * and restarts the state at the given time.
     */
    public final void saveState() {
        savedState = state;
        savedFrame = animFrame;
        savedAnim = animId;
        savedLoop = animLoop;
    }

    public final void restoreState(long time) {
        setState(savedState, time);
        setAnimation(savedAnim, savedFrame, savedLoop);
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    public final int getX() {
        return x >> 10;
    }

    public final int getY() {
        return y >> 10;
    }

    public final int getOldY() {
        return oldY >> 10;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * With width 3, left is x-1 and right x+1; odd widths lose the half pixel.
     */
    public final int getLeft() {
        return getX() - (getWidth() >> 1);
    }

    public final int getRight() {
        return getX() + (getWidth() >> 1);
    }

    /**
     * Top is y minus the height, so y marks the bottom edge.
     */
    public final int getTop() {
        return getY() - getHeight();
    }

    public final int getBottom() {
        return getY();
    }

    /**
     * Takes whole pixels and shifts them into fixed point; values beyond 2,097,151 in either
     * direction overflow.
     */
    public final void setX(int x) {
        this.x = x << 10;
    }

    public final void setY(int y) {
        oldY = this.y;
        this.y = y << 10;
    }

    public final void setHitWidth(int w) {
        hitWidth = w;
    }

    public final void setHitHeight(int h) {
        hitHeight = h;
    }

    public final void setAnimation(byte id, int frame, boolean loop) {
        animId = id;
        animFrame = frame;
        animLoop = loop;
        animDone = false;
    }

    public abstract void draw(Graphics g, long time, int scrollX, int scrollY);

    public final Sprite getPrev() {
        return prev;
    }

    public final void setPrev(Sprite e) {
        prev = e;
    }

    public final Sprite getNext() {
        return next;
    }

    public final void setNext(Sprite e) {
        next = e;
    }
}
