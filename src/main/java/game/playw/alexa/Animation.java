package game.playw.alexa;

import javax.microedition.lcdui.Graphics;

/**
 * Flat-colour frames and timed animations read from an .aej file. Everything is drawn with its
 * anchor, the bottom centre, at (x, y), like the Sprites; facing 1 mirrors the frame around the
 * anchor. Frames are authored facing right (facing 0). The caller's clip is left as it is.
 * <p>
 * File format (.aej), big-endian; u1 and u2 are unsigned 8 and 16 bit, s1 is signed 8 bit and s4
 * is a 32-bit int:
 * <pre>
 * u1 paletteCount
 *    paletteCount entries (entry = index): s4 fill colour, s4 outline colour (0xRRGGBB; the top
 *    byte is ignored)
 * u2 frameCount
 *    frameCount frames (frame id = index), each: u1 rectCount, then rectCount rectangles:
 *       s1 dx     left edge, pixels right of the anchor x (negative is left)
 *       s1 dy     top edge, pixels below the anchor y (negative is up)
 *       u1 w, u1 h  size in pixels, at least 1 each
 *       u1 entry  palette entry
 * u1 animCount
 *    animCount animations (anim id = index), each: u1 stepCount (at least 1), then stepCount
 *    steps: u2 frame id, u2 duration in ms (at least 1)
 * </pre>
 * Rectangles are drawn in file order: each is filled with its entry's fill colour, then its
 * one-pixel edge (inside the w x h area) is drawn in the outline colour. Mirrored, a rectangle
 * at dx is drawn at -dx - w.
 * <p>
 * Timing: an animation's length is the sum of its step durations. At time t (ms since it started)
 * a looping animation shows the step holding t modulo its length; a non-looping one shows the
 * step holding t until t reaches its length, and from then on ended: it shows its last step's
 * frame. A time below 0 shows step 0.
 */
public final class Animation {

    private final int[] fills;
    private final int[] outlines;
    /** Per frame its rectangles, five bytes each: dx, dy, w, h, entry as in the file. */
    private final byte[][] frames;
    private final int[][] frameIds;
    private final int[][] durations;
    private final int[] lengths;
    private final boolean mirrored;
    private int rate = 1;
    private int pos;

    public Animation(byte[] data, int frameLimit) {
        this(data, null, false, frameLimit);
    }

    /**
     * Reads an .aej file. loaded, when not null, is a counter shared by several loads: the number
     * of frames kept is added to loaded[0]. mirrored draws every frame mirrored (facing 1 then
     * draws it unmirrored). frameLimit is the most frames kept from the file (the first ones),
     * -1 keeping all; animations must use kept frames only.
     */
    public Animation(byte[] data, int[] loaded, boolean mirrored, int frameLimit) {
        this.mirrored = mirrored;
        int count = read(data, 1);
        fills = new int[count];
        outlines = new int[count];
        for (int i = 0; i < count; i++) {
            fills[i] = read(data, 4);
            outlines[i] = read(data, 4);
        }
        count = read(data, 2);
        int kept = (frameLimit < 0 || frameLimit > count) ? count : frameLimit;
        frames = new byte[kept][];
        for (int i = 0; i < count; i++) {
            int size = read(data, 1) * 5;
            if (i < kept) {
                frames[i] = new byte[size];
                System.arraycopy(data, pos, frames[i], 0, size);
            }
            pos += size;
        }
        if (loaded != null) {
            loaded[0] += kept;
        }
        count = read(data, 1);
        frameIds = new int[count][];
        durations = new int[count][];
        lengths = new int[count];
        for (int i = 0; i < count; i++) {
            int steps = read(data, 1);
            frameIds[i] = new int[steps];
            durations[i] = new int[steps];
            for (int s = 0; s < steps; s++) {
                frameIds[i][s] = read(data, 2);
                durations[i][s] = read(data, 2);
                lengths[i] += durations[i][s];
            }
        }
    }

    /** The next bytes (1, 2 or 4) of data as a big-endian number. */
    private int read(byte[] data, int bytes) {
        int value = 0;
        while (bytes-- > 0) {
            value = (value << 8) | (data[pos++] & 0xFF);
        }
        return value;
    }

    /** Sets the rate draw multiplies its time by: 1 normal speed, 2 double, 0 holds the first step. */
    public final void play(int rate) {
        this.rate = rate;
    }

    /** Sets the fill and outline colour of palette entry entry. */
    public final void setColors(int entry, int fill, int outline) {
        fills[entry] = fill;
        outlines[entry] = outline;
    }

    /** Draws anim at time multiplied by the play rate, facing 0. */
    public final void draw(Graphics g, int anim, long time, int x, int y, boolean loop) {
        drawAnimated(g, anim, time * rate, x, y, (byte) 0, loop);
    }

    /**
     * Draws the step of anim at elapsed ms and returns its index, or -1 once a non-looping anim
     * has ended (its last frame is drawn then).
     */
    public final int drawAnimated(Graphics g, int anim, long elapsed, int x, int y, byte facing, boolean loop) {
        int step = 0;
        if (elapsed >= lengths[anim]) {
            if (!loop) {
                drawEndFrame(g, anim, x, y, facing);
                return -1;
            }
            elapsed %= lengths[anim];
        }
        while (elapsed >= durations[anim][step]) {
            elapsed -= durations[anim][step];
            step++;
        }
        drawStill(g, frameIds[anim][step], x, y, facing);
        return step;
    }

    /** As drawAnimated with facing 0, without the result. */
    public final void drawTimed(Graphics g, int anim, long time, int x, int y, boolean loop) {
        drawAnimated(g, anim, time, x, y, (byte) 0, loop);
    }

    /** Draws frame (a frame id) with its anchor at (x, y). */
    public final void drawStill(Graphics g, int frame, int x, int y, byte facing) {
        byte[] rects = frames[frame];
        boolean flip = (facing == 1) != mirrored;
        for (int i = 0; i < rects.length; i += 5) {
            int w = rects[i + 2] & 0xFF;
            int h = rects[i + 3] & 0xFF;
            int left = flip ? x - rects[i] - w : x + rects[i];
            int top = y + rects[i + 1];
            int entry = rects[i + 4] & 0xFF;
            g.setColor(fills[entry]);
            g.fillRect(left, top, w, h);
            g.setColor(outlines[entry]);
            g.drawRect(left, top, w - 1, h - 1);
        }
    }

    /** Draws the frame of anim's last step. */
    public final void drawEndFrame(Graphics g, int anim, int x, int y, byte facing) {
        drawStill(g, frameIds[anim][frameIds[anim].length - 1], x, y, facing);
    }

    /** The frame id of step step of anim. */
    public final int getFrame(int step, int anim) {
        return frameIds[anim][step];
    }
}
