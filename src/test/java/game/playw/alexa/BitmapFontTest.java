/*
 * Tests BitmapFont as loaded from BitMap.bin: the character ranges wrapLines gives per line, the
 * timed reveal of drawTimer, and the text list GameScreen reads from lang.dat. Expected widths
 * come straight from the font file's width table, and drawTimer output is compared pixel for pixel
 * with drawStringBox of the revealed prefix on a black 100x20 image. GameScreen's private
 * readLines is reached by reflection.
 */
package game.playw.alexa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.playw.j2me.util.ResourceLoader;

public class BitmapFontTest {

    private static byte[] data;
    private static BitmapFont font;

    @BeforeClass
    public static void setUp() throws Exception {
        EmulatorSetup.init();
        data = ResourceLoader.getInstance().loadBytes("BitMap.bin");
        font = BitmapFont.load(data);
    }

    /** Width of s from the widths table of BitMap.bin. */
    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++)
            w += data[7 + s.charAt(i) - (data[0] & 0xFF)] & 0xFF;
        return w;
    }

    /** The line ranges as "start-end" pairs. */
    private static String ranges(String s, int width) {
        // Each row is a start and an exclusive end index into s.
        short[][] lines = font.wrapLines(s.toCharArray(), width);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            b.append(lines[i][0]).append('-').append(lines[i][1]).append(' ');
        return b.toString().trim();
    }

    @Test
    public void wrapsAtNewlinesAndSpacesAndSplitsLongWords() {
        // The width fits "one two th", so "three" moves to a new line; the space and newline at 7
        // and 13 fall between ranges.
        assertEquals("0-7 8-13 14-18", ranges("one two three\nfour", width("one two th")));
        // A word wider than the line is cut at the width of three characters.
        assertEquals("0-3 3-6 6-8", ranges("abcdefgh", width("abc")));
        // Width 0 still takes one character per line, and the empty line between two newlines
        // gives the empty range 5-5.
        assertEquals("0-1 1-2 3-4 5-5 6-7", ranges("ab c\n\nd", 0));
    }

    private static Image blank() {
        Image image = Image.createImage(100, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 20);
        return image;
    }

    private static int[] rgb(Image image) {
        int[] pixels = new int[100 * 20];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 20);
        return pixels;
    }

    @Test
    public void drawTimerRevealsOneCharacterPerDelay() {
        BitmapFont f = BitmapFont.load(data);
        int[] empty = rgb(blank());
        Image timed = blank();
        // Before prepareText there is no text, so nothing is drawn.
        f.drawTimer(timed.getGraphics(), 5000L);
        assertArrayEquals(empty, rgb(timed));
        String s = "Main Menu";
        f.prepareText(s, 2, 2, 96, 16, Graphics.LEFT | Graphics.TOP);
        f.setTextStart(1000L);
        f.setTextDelay(15);
        int[] shown = { 0, 3, s.length() };
        // With a 15 ms delay, 59 ms after the start is the last moment showing 3 characters; 60000
        // ms shows all of them.
        long[] now = { 1000L, 1000L + 3 * 15 + 14, 60000L };
        for (int i = 0; i < shown.length; i++) {
            timed = blank();
            f.drawTimer(timed.getGraphics(), now[i]);
            Image expected = blank();
            f.drawStringBox(expected.getGraphics(), s.substring(0, shown[i]), 2, 2, 96, 16, Graphics.LEFT | Graphics.TOP);
            assertArrayEquals("at " + now[i], rgb(expected), rgb(timed));
            // Only the zero-character case leaves the image blank.
            assertEquals(shown[i] == 0, Arrays.equals(empty, rgb(timed)));
        }
    }

    @Test
    public void langDatReadsThroughGameScreen() throws Exception {
        Method readLines = GameScreen.class.getDeclaredMethod("readLines", new Class[] { String.class });
        readLines.setAccessible(true);
        String[] texts = (String[])readLines.invoke(null, new Object[] { "lang.dat" });
        // lang.dat is expected to give 142 entries, the last being "Community".
        assertEquals(142, texts.length);
        assertEquals("Community", texts[141]);
        // Entry 16 must contain a line break and no '^' character.
        assertTrue(texts[16].indexOf('\n') > 0);
        assertFalse(texts[16].indexOf('^') >= 0);
        // The controls help is longer than the 184-pixel dialog text area, so it scrolls.
        assertTrue(font.wrapLines(texts[37].toCharArray(), 168).length > 184 / (font.lineHeight + font.lineGap));
    }
}
