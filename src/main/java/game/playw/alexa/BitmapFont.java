package game.playw.alexa;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional one-colour bitmap font read from BitMap.bin. All values are unsigned bytes:
 * <pre>
 * 0      first: character code of the first glyph
 * 1      count: number of glyphs, for the codes first .. first+count-1; the space must be one
 * 2      height: glyph height in pixels (charHeight and lineHeight)
 * 3      lineGap: blank pixels between wrapped lines
 * 4..6   text colour: red, green, blue
 * 7..    count widths, in code order: the glyph's bitmap width, which is also its advance
 *        (spacing columns included)
 * then   the sheet: all glyphs side by side in code order, sum(widths) pixels wide and height
 *        rows high; one bit a pixel (1 = text colour, 0 = transparent), row by row from the top,
 *        each row left to right, most significant bit first, rows not padded; zero bits pad the
 *        last byte
 * </pre>
 * A character without a glyph draws blank with the advance of a space. Anchors are Graphics
 * anchors; text is drawn within the Graphics clip.
 */
public final class BitmapFont {

    public int charHeight;
    public int lineHeight;
    public int lineGap;
    private int first;
    private int[] widths;
    private int[] offsets;
    private Image sheet;
    private char[] timedText;
    private short[][] timedLines;
    private int timedX;
    private int timedY;
    private int timedW;
    private int timedH;
    private int timedAnchor;
    private long textStart;
    private int textDelay;

    public static BitmapFont load(byte[] data) {
        BitmapFont f = new BitmapFont();
        f.first = data[0] & 0xFF;
        int count = data[1] & 0xFF;
        f.charHeight = data[2] & 0xFF;
        f.lineHeight = f.charHeight;
        f.lineGap = data[3] & 0xFF;
        int color = 0xFF000000 | (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | data[6] & 0xFF;
        f.widths = new int[count];
        f.offsets = new int[count];
        int sheetWidth = 0;
        for (int i = 0; i < count; i++) {
            f.offsets[i] = sheetWidth;
            f.widths[i] = data[7 + i] & 0xFF;
            sheetWidth += f.widths[i];
        }
        int[] argb = new int[sheetWidth * f.charHeight];
        int bits = 7 + count;
        for (int i = 0; i < argb.length; i++) {
            if ((data[bits + (i >> 3)] & 0x80 >> (i & 7)) != 0)
                argb[i] = color;
        }
        f.sheet = Image.createRGBImage(argb, sheetWidth, f.charHeight, true);
        return f;
    }

    /** Advance of c; a space's for a character without a glyph. */
    private int charWidth(char c) {
        int i = c - first;
        return i >= 0 && i < widths.length ? widths[i] : widths[' ' - first];
    }

    private int width(char[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++)
            w += charWidth(text[i]);
        return w;
    }

    private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
        for (int k = start; k < end; k++) {
            int i = text[k] - first;
            if (i >= 0 && i < widths.length)
                g.drawRegion(sheet, offsets[i], 0, widths[i], charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth(text[k]);
        }
    }

    /** One line per '\n'-separated part; the anchor places the block at the point (x, y). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        drawBox(g, text, wrapLines(text, Integer.MAX_VALUE), x, y, 0, 0, anchor, text.length);
    }

    public void drawWrapped(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        drawTextBox(g, s.toCharArray(), x, y, w, h, anchor);
    }

    /**
     * Wraps text to width w. The anchor's horizontal part aligns each line within w, its
     * vertical part places the block at y (TOP), in the middle of h (VCENTER) or ending at y+h
     * (BOTTOM).
     */
    public void drawTextBox(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        drawBox(g, text, wrapLines(text, w), x, y, w, h, anchor, text.length);
    }

    public void drawStringBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        drawTextBox(g, s.toCharArray(), x, y, w, h, anchor);
    }

    /** Draws the characters before limit of the laid-out block. */
    private void drawBox(Graphics g, char[] text, short[][] lines, int x, int y, int w, int h, int anchor, int limit) {
        int blockHeight = lines.length * (lineHeight + lineGap) - lineGap;
        if ((anchor & Graphics.VCENTER) != 0)
            y += h - blockHeight >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y += h - blockHeight;
        drawRange(g, text, lines, x, y, w, anchor, 0, lines.length, limit);
    }

    /**
     * One {start, end} pair per line, end exclusive. Lines break at '\n' and, to fit width, after
     * the last space that fits (the space is dropped); a word wider than width is split. Each
     * line takes at least one character, so any width ends.
     */
    public short[][] wrapLines(char[] text, int width) {
        Vector found = new Vector();
        int i = 0;
        while (i < text.length) {
            int j = i;
            int w = 0;
            int space = -1;
            while (j < text.length && text[j] != '\n') {
                int cw = charWidth(text[j]);
                if (w + cw > width && j > i)
                    break;
                if (text[j] == ' ')
                    space = j;
                w += cw;
                j++;
            }
            int end = j;
            int next = j;
            if (j == text.length || text[j] == '\n' || text[j] == ' ') {
                next = j + 1;
            } else if (space > i) {
                end = space;
                next = space + 1;
            }
            found.addElement(new short[] { (short)i, (short)end });
            i = next;
        }
        short[][] lines = new short[found.size()][];
        found.copyInto(lines);
        return lines;
    }

    /**
     * Draws lines firstLine to firstLine+count (one more than count, for a partly scrolled row)
     * from y down, each aligned within w by the horizontal part of align.
     */
    public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int align, int firstLine, int count) {
        drawRange(g, text, lines, x, y, w, align, firstLine, Math.min(lines.length, firstLine + count + 1), text.length);
    }

    private void drawRange(Graphics g, char[] text, short[][] lines, int x, int y, int w, int align, int from, int to, int limit) {
        for (int k = from; k < to; k++) {
            int start = lines[k][0];
            int end = lines[k][1];
            int lineX = x;
            if ((align & Graphics.HCENTER) != 0)
                lineX += w - width(text, start, end) >> 1;
            else if ((align & Graphics.RIGHT) != 0)
                lineX += w - width(text, start, end);
            drawChars(g, text, start, Math.min(end, limit), lineX, y);
            y += lineHeight + lineGap;
        }
    }

    /** Keeps s and its box for drawTimer, laid out in full so revealed characters stay put. */
    public void prepareText(String s, int x, int y, int w, int h, int anchor) {
        timedText = s.toCharArray();
        timedLines = wrapLines(timedText, w);
        timedX = x;
        timedY = y;
        timedW = w;
        timedH = h;
        timedAnchor = anchor;
    }

    public void setTextStart(long time) {
        textStart = time;
    }

    /** Milliseconds per revealed character. */
    public void setTextDelay(int ms) {
        textDelay = ms;
    }

    /** Draws the first (now - start) / delay characters of the prepared text. */
    public void drawTimer(Graphics g, long now) {
        if (timedText == null)
            return;
        int shown = (int)Math.min(timedText.length, (now - textStart) / textDelay);
        drawBox(g, timedText, timedLines, timedX, timedY, timedW, timedH, timedAnchor, shown);
    }
}
