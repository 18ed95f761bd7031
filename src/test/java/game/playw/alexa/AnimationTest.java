/*
 * Checks Animation by drawing onto a fresh 20x20 mutable image and reading pixels back to tell
 * which frame was drawn. Two tests use the small DATA set to cover frame timing, loop wrapping,
 * the -1 end result, mirroring by facing and play-rate scaling. A third opens every game .aej file
 * and draws each anim and still id the game uses, so a missing id fails the test.
 */
package game.playw.alexa;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.playw.j2me.util.ResourceLoader;

public class AnimationTest {

    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;

    /**
     * Entries 0 red and 1 green; frame 0 a red and frame 1 a green 4x4 block at dx 2, dy -4;
     * anim 0 shows frame 0 for 100 ms, then frame 1 for 200 ms.
     */
    private static final byte[] DATA = {
        2, 0, -1, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, -1, 0,
        0, 2, 1, 2, -4, 4, 4, 0, 1, 2, -4, 4, 4, 1,
        1, 2, 0, 0, 0, 100, 0, 1, 0, (byte) 200
    };

    private Image image;
    private Graphics g;
    private Animation anim;

    @Before
    public void setUp() throws Exception {
        EmulatorSetup.init();
        image = Image.createImage(20, 20);
        g = image.getGraphics();
        anim = new Animation(DATA, -1);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void loopingWrapsAndNonLoopingHoldsItsEndFrame() {
        // The anim runs 300 ms, so 150 ms falls in frame 1 (100 to 300) and the return is that
        // frame index; the block at dx 2, dy -4 from (10, 10) covers x 12..15, y 6..9, so (12, 8)
        // lies inside it.
        assertEquals(1, anim.drawAnimated(g, 0, 150, 10, 10, (byte) 0, true));
        assertEquals(GREEN, pixel(12, 8));
        // Looping wraps 350 to 350 - 300 = 50, which is back in frame 0.
        assertEquals(0, anim.drawAnimated(g, 0, 350, 10, 10, (byte) 0, true));
        assertEquals(RED, pixel(12, 8));
        assertEquals(0, anim.drawAnimated(g, 0, 99, 10, 10, (byte) 0, false));
        // Past the end a non-looping draw returns -1 but still draws the last frame, so green
        // stays at (12, 8).
        assertEquals(-1, anim.drawAnimated(g, 0, 300, 10, 10, (byte) 0, false));
        assertEquals(GREEN, pixel(12, 8));
    }

    @Test
    public void facingMirrorsAndRateScalesDrawTime() {
        // With facing 1 the block is mirrored about x 10 to x 4..7, y 6..9, and (12, 8) keeps the
        // image's initial white.
        anim.drawAnimated(g, 0, 0, 10, 10, (byte) 1, true);
        assertEquals(RED, pixel(4, 6));
        assertEquals(RED, pixel(7, 9));
        assertEquals(0xFFFFFF, pixel(12, 8));
        // Rate 2 doubles the draw time, so 60 ms counts as 120 ms and shows frame 1; rate 0 makes
        // 1000 ms draw frame 0, as at time 0.
        anim.play(2);
        anim.draw(g, 0, 60, 10, 10, true);
        assertEquals(GREEN, pixel(12, 8));
        anim.play(0);
        anim.draw(g, 0, 1000, 10, 10, true);
        assertEquals(RED, pixel(12, 8));
    }

    /** Every still and anim id the game draws exists in each file. */
    @Test
    public void gameFilesHoldEveryUsedId() {
        String[] files = { "01.aej", "02.aej", "03.aej", "04.aej", "05.aej", "06.aej", "07_1.aej", "07_2.aej",
            "07_3.aej", "08.aej", "09.aej", "10.aej", "display.aej", "portraits.aej" };
        // anims and stills run parallel to files: the count of ids checked in each file.
        int[] anims = { 1, 5, 31, 31, 12, 12, 5, 5, 5, 14, 14, 14, 0, 0 };
        int[] stills = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 45, 45, 45, 11, 3 };
        for (int i = 0; i < files.length; i++) {
            Animation a = new Animation(ResourceLoader.getInstance().loadBytes(files[i]), new int[1], false, -1);
            for (int id = 0; id < anims[i]; id++) {
                // Drawing the first frame of each anim as a still catches a missing frame as well
                // as a missing anim.
                a.drawStill(g, a.getFrame(0, id), 10, 19, (byte) 0);
                // At 10000 ms every checked anim is expected to have ended, so a non-looping draw
                // must return -1.
                assertEquals(files[i] + " anim " + id, -1, a.drawAnimated(g, id, 10000, 10, 19, (byte) 1, false));
            }
            for (int id = 0; id < stills[i]; id++) {
                a.drawStill(g, id, 10, 19, (byte) 1);
            }
        }
        Animation enemy = new Animation(ResourceLoader.getInstance().loadBytes("03.aej"), -1);
        // A looping draw never gives -1; here 10000 ms lands in frame 0.
        assertEquals(0, enemy.drawAnimated(g, 21, 10000, 10, 19, (byte) 0, true));
    }
}
