/*
 * Shows a modal screen over the game and blocks the caller until a key closes it. showDialog
 * builds a Dialog, stores it in game.overlay and runs a loop of fixed 30 ms steps that read keys,
 * scroll and repaint until running is cleared, then hands back result. The mode picks layout and
 * timing: boxed text, full-screen text, auto-scrolling text over an image, a timed message over an
 * image, or a three-row menu. The kind picks which keys close it and with what result, and kind 4
 * shows and erases from the shared GameScreen.textBuffer. Layout numbers assume a 240 by 320
 * screen.
 */
package game.playw.alexa;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {

    /**
     * Value handed back by showDialog; it stays 0 unless a key handler sets it.
     */
    public int result;
    public int kind;
    public int mode;
    /**
     * Highlighted menu row, from 0 to optionCount-1.
     */
    private int selected;
    /**
     * Indexes into GameScreen.texts for the menu rows; optionCount is taken from this array's
     * length.
     */
    private int[] optionIndices;
    private byte optionCount;
    /**
     * -1 when idle, 1 while scrolling up, 2 while scrolling down with a key held.
     */
    public int scrollDir;
    /**
     * Gates key handling. It is set at once for most modes; for mode 4 it is set when the
     * auto-scroll reaches the end, and for mode 5 once the delay passes.
     */
    public boolean finished;
    public boolean scrollable;
    public int scrollPos;
    public int boxWidth;
    public int boxHeight;
    public int boxTop;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int inputY;
    public int visibleLines;
    /**
     * Wrapped lines from font.wrapLines; their count sets the scroll range.
     */
    public short[][] lines;
    public int style;
    /**
     * Cleared by the key handlers to end runLoop.
     */
    private boolean running;
    public GameScreen game;
    public BitmapFont font;
    public char[] text;
    public char[] caption;
    public Image image;
    public long startTime;

    private Dialog(int kind, int mode, char[] text, char[] caption, BitmapFont font, GameScreen game, int style) {
        this.result = 0;
        this.kind = 0;
        this.mode = 0;
        this.finished = false;
        this.text = "".toCharArray();
        this.caption = "".toCharArray();
        this.boxWidth = 200;
        this.boxHeight = 0;
        this.boxTop = 0;
        this.textWidth = 0;
        this.textX = 0;
        this.textHeight = 0;
        this.textY = 0;
        this.inputY = 0;
        this.optionIndices = new int[] {
            30, 17, 31
        };
        this.optionCount = (byte)this.optionIndices.length;
        this.scrollDir = -1;
        this.scrollable = false;
        this.scrollPos = 0;
        this.visibleLines = 0;
        this.kind = kind;
        this.mode = mode;
        this.text = text;
        this.caption = caption;
        this.style = (byte)style;
        this.font = font;
        this.game = game;
        // Modes 0, 1, 2 and 4 use the framed box under the caption: 204 high from y 75, with text
        // inset 10 pixels. The kind 4 input line sits at the box's middle, 75+102=177.
        switch(mode) {
        case 0:
        case 1:
        case 2:
        case 4:
            boxHeight = 204;
            boxWidth = GameScreen.boxWidth;
            boxTop = 75;
            textX = GameScreen.boxX + 10;
            textY = boxTop + 10;
            textWidth = boxWidth - 20;
            inputY = boxTop + (boxHeight >> 1);
            break;

        case 3:
            lines = font.wrapLines(text, textWidth);
            boxHeight = 204;
            boxWidth = GameScreen.boxWidth;
            boxTop = 75;
            textX = GameScreen.boxX + 10;
            textY = boxTop + 10;
            textWidth = boxWidth - 20;
            break;

        case 6:
            // Menu mode skips all text layout, since drawMenu uses fixed row positions.
            finished = true;
            scrollable = false;
            return;

        default:
            break;
        }
        // modes 4 and 5 wait before accepting keys
        if(mode != 5 && mode != 4) {
            finished = true;
        } else {
            startTime = System.currentTimeMillis();
            finished = false;
        }
        // The text area is the box less a 10-pixel margin at top and bottom: 204-20=184.
        textHeight = boxHeight - 20;
        // A caption in mode 1 pushes the text down two pixels and shortens the area to match.
        if(caption != null && mode == 1) {
            textY += 2;
            textHeight -= 2;
        }
        if(text != null)
            lines = font.wrapLines(text, textWidth);
        // Height of all wrapped lines, with a gap between lines but none after the last. For
        // example, 20 lines of height 12 with gap 2 give 278, which exceeds 184 and turns on
        // scrolling.
        int blockHeight = lines.length * (font.lineHeight + font.lineGap) - font.lineGap;
        scrollDir = -1;
        if(blockHeight > textHeight)
            scrollable = true;
        // Centres the visible lines vertically. With a pitch of 14 and textHeight 184,
        // visibleLines is 13 and textY 85 becomes 85+92-91=86; scrollable text starts one gap
        // lower.
        visibleLines = textHeight / (font.lineHeight + font.lineGap);
        if(scrollable)
            textY = (textY + (textHeight >> 1)) - (visibleLines * (font.lineHeight + font.lineGap) >> 1) + font.lineGap;
        else
            textY = (textY + (textHeight >> 1)) - (visibleLines * (font.lineHeight + font.lineGap) >> 1);
    }

    /**
     * Outlines three parts in one fixed colour shared with drawBar: the caption strip at y 41, a
     * narrower strip inset 24 pixels each side below it, and the main box at y 75.
     */
    private static void drawFrame(Graphics g) {
        g.setColor(-4589782);
        g.drawRect(GameScreen.menuX, 41, GameScreen.menuWidth, 16);
        g.drawRect(GameScreen.menuX + 24, 57, GameScreen.menuWidth - 48, 18);
        g.drawRect(GameScreen.boxX, 75, GameScreen.boxWidth, 204);
    }

    /**
     * Highlight for a menu row: a 14-high rectangle starting at x, with a line at its mid-height
     * running out to each side of the main box.
     */
    private static void drawBar(Graphics g, int y, int x, int width) {
        g.setColor(-4589782);
        g.drawRect(x, y, width, 14);
        g.drawLine(GameScreen.boxX + 1, y + 7, x, y + 7);
        g.drawLine(x + width, y + 7, (GameScreen.boxX + GameScreen.boxWidth) - 1, y + 7);
    }

    private final void drawMenu(Graphics g) {
        String soundState;
        int rowY = 100;
        // Centres the 14-high bar on the text row; the shift applies to the difference. A line
        // height of 10 gives an offset of 2, so the first row's bar spans y 98 to 112.
        int barOffset = 14 - GameScreen.font.lineHeight >> 1;
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        drawFrame(g);
        if(caption != null && caption.length != 0) {
            font.drawTextBox(g, caption, GameScreen.menuX, 41, GameScreen.menuWidth, 16, 3);
        }
        // Label for the current sound setting. Rows start at y 100 and step 30, and in a three-row
        // menu the middle row shows this label after its own.
        soundState = GameMIDlet.musicOn ? GameScreen.texts[19] : GameScreen.texts[20];
        for(int k = 0; k < optionCount; k++) {
            if(k == selected)
                drawBar(g, rowY - barOffset, GameScreen.barX, GameScreen.barWidth);
            g.setClip(0, 0, 240, 320);
            if(optionCount == 3 && k == 1)
                font.drawString(g, (GameScreen.texts[optionIndices[k]] + " ") + soundState, 120, rowY, 17);
            else
                font.drawString(g, GameScreen.texts[optionIndices[k]], 120, rowY, 17);
            rowY += 30;
        }

        g.setClip(0, 0, 240, 320);
        // Footer text at the bottom-left, one line height plus 3 above the bottom edge.
        GameScreen.font.drawString(g, GameScreen.texts[32], 2, 320 - (GameScreen.font.lineHeight + 3), 20);
    }

    public final void paint(Graphics g) {
        // Mode 3 and the default box modes end with the soft-key bar for style, unless kind is 2;
        // modes 4, 5 and 6 return before it.
        switch(mode) {
        case 3:
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if(caption != null && caption.length != 0)
                font.drawTextBox(g, caption, GameScreen.menuX, 41, GameScreen.menuWidth, 16, 17);
            g.setClip(textX, textY, textWidth, textHeight);
            if(kind == 0 || kind == 1 || kind == 2) {
                if(scrollable)
                    font.drawLines(g, text, lines, textX, textY - (scrollPos % (font.lineHeight + font.lineGap)), textWidth - 5, 1, scrollPos / (font.lineHeight + font.lineGap), visibleLines);
                else
                    font.drawTextBox(g, text, textX, textY, textWidth, textHeight, 3);
            } else
            if(kind == 4)
                font.drawTextBox(g, text, textX, textY, textWidth, textHeight, 17);
            g.setClip(0, 0, 240, 320);
            if(kind == 4) {
                // Kind 4 shows the text being typed in a 15-high field across the box at inputY.
                g.drawRect(GameScreen.boxX, inputY, GameScreen.boxWidth, 15);
                font.drawStringBox(g, GameScreen.textBuffer.toString(), 4, inputY, 232, 16, 3);
            }
            if(scrollable)
                drawStripes(g, -4327609);
            if(kind == 2)
                return;
            g.setClip(0, 0, 240, 320);
            break;

        case 4:
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // Graphics anchor 3 is HCENTER|VCENTER, so the image is centred on the 240 by 320
            // screen.
            g.drawImage(image, 120, 160, 3);
            // Mode 4 always draws through the scrolled path, since update scrolls it each step.
            font.drawLines(g, text, lines, textX, textY - (scrollPos % (font.lineHeight + font.lineGap)), textWidth - 5, 1, scrollPos / (font.lineHeight + font.lineGap), visibleLines);
            GameScreen.font.drawString(g, GameScreen.texts[32], 2, 320 - (GameScreen.font.lineHeight + 3), 20);
            return;

        case 5:
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(image, 120, 160, 3);
            GameScreen.font.drawStringBox(g, "\u6E38\u620F\u5931\u8D25", 0, 0, 240, 320, 3);
            GameScreen.font.drawString(g, GameScreen.texts[32], 2, 320 - (GameScreen.font.lineHeight + 3), 20);
            return;

        case 6:
            drawMenu(g);
            return;

        default:
            g.setClip(0, 0, 240, 320);
            drawFrame(g);
            if(caption != null && caption.length != 0)
                font.drawTextBox(g, caption, GameScreen.menuX, 41, GameScreen.menuWidth, 16, 3);
            // Clipping to the main box keeps scrolled lines from spilling onto the frame.
            g.setClip(GameScreen.boxX, 75, GameScreen.boxWidth, 204);
            if(kind == 0 || kind == 1 || kind == 2) {
                if(scrollable)
                    font.drawLines(g, text, lines, textX, textY - (scrollPos % (font.lineHeight + font.lineGap)), textWidth, 1, scrollPos / (font.lineHeight + font.lineGap), visibleLines);
                else
                    font.drawTextBox(g, text, textX, textY, textWidth, textHeight, 3);
            } else
            if(kind == 4)
                font.drawTextBox(g, text, textX, textY, textWidth, textHeight, 17);
            g.setClip(0, 0, 240, 320);
            if(kind == 4) {
                g.drawRect(GameScreen.boxX, inputY, GameScreen.boxWidth, 15);
                font.drawStringBox(g, GameScreen.textBuffer.toString(), 4, inputY, 232, 16, 3);
            }
            if(scrollable)
                drawStripes(g, -4327609);
            if(kind == 2)
                return;
            break;
        }
        GameScreen.drawSoftKeys(g, style);
    }

    /**
     * Draws two small five-row triangles near the bottom centre; row widths run 9, 7, 5, 3, 1. The
     * first spans y 295 up to 291 and narrows upward, with its widest row from x 110 to 119. The
     * second sits 11 pixels to the right, spans y 290 down to 294 and narrows downward.
     */
    public static final void drawStripes(Graphics g, int c)
    {
        g.setColor(c);
        g.setClip(0, 0, 240, 320);
        for(int i = 0; i < 5; i++)
        {
            int k = 9 - i * 2;
            int l = (240 - (k + 2) >> 1) - 4;
            g.drawLine(l, 295 - i, l + k, 295 - i);
            g.drawLine(l + 11, 290 + i, l + k + 11, 290 + i);
        }

    }

    /**
     * Blocks in runLoop until the dialog closes. The result is read before game.overlay is
     * cleared, and GameWorld.onDialogClosed runs last.
     */
    public static final int showDialog(int kind, int mode, char[] text, char[] caption, BitmapFont font, GameScreen game, int style)
    {
        game.overlay = new Dialog(kind, mode, text, caption, font, game, style);
        game.overlay.runLoop();
        int result = game.overlay.result;
        game.overlay = null;
        GameWorld.onDialogClosed();
        return result;
    }

    /**
     * Same as showDialog, but sets the image that modes 4 and 5 draw before the loop starts, since
     * paint can run from the first step.
     */
    public static final int showDialogWithImage(int kind, int mode, char[] text, char[] caption, BitmapFont font, GameScreen game, int style, Image image)
    {
        game.overlay = new Dialog(kind, mode, text, caption, font, game, style);
        game.overlay.image = image;
        game.overlay.runLoop();
        int result = game.overlay.result;
        game.overlay = null;
        GameWorld.onDialogClosed();
        return result;
    }

    /**
     * Paints a kind 2 dialog once, synchronously through serviceRepaints, then blocks the calling
     * thread until workerThread ends. No input loop runs, so no key closes it, and
     * GameWorld.onDialogClosed is not called. If the wait is interrupted the exception propagates
     * with game.overlay still set.
     */
    public static void showAndWait(int mode, char[] text, char[] caption, BitmapFont font, Thread workerThread, GameScreen game)
        throws InterruptedException
    {
        game.overlay = new Dialog(2, mode, text, caption, font, game, -1);
        game.repaint();
        game.serviceRepaints();
        workerThread.join();
        game.overlay = null;
        System.gc();
    }

    private void update() {
        // One 30 ms step. Mode 4 scrolls a pixel per step and takes keys only once the end is
        // reached; mode 5 takes keys after 2000 ms.
        switch(mode) {
        case 4:
            scrollDown();
            break;

        case 5:
            if(System.currentTimeMillis() - startTime > 2000L)
                finished = true;
            break;

        default:
            break;
        }
        switch(kind) {
        // Kind 4 picks the soft-key style from the input length: empty gives 4, one or two
        // characters give 8, and three or more give 9. Only 9 is odd, which handleKeys requires
        // before confirming.
        case 4:
            if(GameScreen.textBuffer.length() == 0)
                style = 4;
            else if(GameScreen.textBuffer.length() < 3)
                style = 8;
            else
                style = 9;
            break;

        default:
            break;
        }
        if(finished) {
            if(mode == 6)
                handleMenuKeys();
            else
                handleKeys();
        }
        // A held key keeps scrolling one pixel per step. On the step of the first press handleKeys
        // has already moved once, so that step moves two.
        if(scrollable) {
            if(scrollDir == 1)
                scrollUp();
            else
            if(scrollDir == 2) {
                scrollDown();
                return;
            }
        }
    }

    private final void handleMenuKeys() {
        // Keys 0 or 9 lower the selection and stop at 0; keys 1 or 15 raise it and wrap, so with
        // three rows index 2 goes to 0.
        if(GameScreen.keyPressCount[0] > 0 || GameScreen.keyPressCount[9] > 0) {
            selected--;
            if(selected < 0)
                selected = 0;
        } else
        if(GameScreen.keyPressCount[1] > 0 || GameScreen.keyPressCount[15] > 0)
            selected = (selected + 1) % optionCount;
        // Keys 5, 4 or 12 confirm. Kind 1 closes with 1, kind 0 closes leaving result as it is,
        // and kind 5 returns the row index.
        if(GameScreen.keyPressCount[5] > 0 || GameScreen.keyPressCount[4] > 0 || GameScreen.keyPressCount[12] > 0)
            switch(kind) {
            default:
                break;

            case 1:
                result = 1;
                running = false;
                break;

            case 0:
                running = false;
                break;

            case 5:
                // the middle entry toggles sound instead of closing the menu
                if(optionCount == 3 && selected == 1)
                {
                    GameMIDlet.musicOn = !GameMIDlet.musicOn;
                    SoundPlayer.getInstance().setEnabled(GameMIDlet.musicOn);
                    if(GameMIDlet.musicOn)
                        SoundPlayer.getInstance().playSlot(GameScreen.secondaryMusic);
                    else
                        SoundPlayer.getInstance().stopAll();
                    break;
                }
                result = selected;
                running = false;
                break;
            }
        // Key 6 backs out: kind 1 gives 2, kind 5 gives 0, and kind 0 closes without changing
        // result.
        if(GameScreen.keyPressCount[6] > 0)
            switch(kind) {
            case 0:
                running = false;
                break;

            case 1:
                result = 2;
                running = false;
                break;

            case 5:
                result = 0;
                running = false;
                break;

            default:
                return;
            }
    }

    private void handleKeys() {
        // Releasing all four scroll keys stops a held scroll.
        if(scrollable && !GameScreen.keyHeld[0] && !GameScreen.keyHeld[9] && !GameScreen.keyHeld[1] && !GameScreen.keyHeld[15])
            scrollDir = -1;
        if(scrollable && (GameScreen.keyPressCount[0] > 0 || GameScreen.keyPressCount[9] > 0))
        {
            scrollDir = 1;
            scrollUp();
        }
        else
        if(scrollable && (GameScreen.keyPressCount[1] > 0 || GameScreen.keyPressCount[15] > 0))
        {
            scrollDir = 2;
            scrollDown();
        }
        // Key 5 confirms: kinds 0 and 1 close with result 1, and kind 4 closes only when style is
        // odd.
        if(GameScreen.keyPressCount[5] > 0) {
            switch(kind) {
            case 1:
                result = 1;
                running = false;
                break;

            case 0:
                result = 1;
                running = false;
                // fall through
            case 2:
            case 3:
            default:
                break;

            case 4:
                if((style & 1) == 1)
                    running = false;
                break;
            }
        }
        // Key 6 cancels kind 1 with result 2 and erases a character in kind 4.
        if(GameScreen.keyPressCount[6] > 0)
            switch(kind) {
            case 1:
                result = 2;
                running = false;
                break;

            case 4:
                deleteChar();
                break;

            case 0:
            case 2:
            case 3:
            default:
                break;
            }
        // Each queued press of key 19 erases one character, draining its count.
        for(; GameScreen.keyPressCount[19] > 0; GameScreen.keyPressCount[19]--)
            deleteChar();
    }

    /**
     * Removes the last typed character. On an empty buffer it closes the dialog instead, with
     * result unchanged.
     */
    private void deleteChar()
    {
        if(GameScreen.textBuffer.length() > 0)
            GameScreen.textBuffer.deleteCharAt(GameScreen.textBuffer.length() - 1);
        else
            running = false;
    }

    /**
     * Moves one pixel down. The end is (lines - visibleLines) * pitch, e.g. (20-13)*14 = 98;
     * scrolling stops there and sets finished, so mode 4 begins taking keys.
     */
    private void scrollDown()
    {
        scrollPos++;
        if(scrollPos >= (lines.length - visibleLines) * (font.lineHeight + font.lineGap))
        {
            // All lines fitting gives a negative end, which stays at 0.
            scrollPos = Math.max(0, (lines.length - visibleLines) * (font.lineHeight + font.lineGap));
            finished = true;
        }
    }

    private void scrollUp()
    {
        scrollPos--;
        if(scrollPos < 0)
            scrollPos = 0;
    }

    private void runLoop() {
        // Resetting the clock and the accumulator keeps time spent before the dialog opened from
        // turning into a burst of steps.
        GameScreen.lastFrameTime = System.currentTimeMillis();
        GameScreen.frameAccum = 0;
        for(running = true; running;) {
            GameScreen.frameRendered = false;
            // run fixed 30 ms update steps for the elapsed time
            for(GameScreen.frameAccum += GameScreen.elapsedSinceLastFrame(); GameScreen.frameAccum > 30 && running; GameScreen.frameAccum -= 30) {
                GameScreen.consumeKeys();
                GameScreen.frameRendered = true;
                update();
            }

            // Repaints only after at least one step ran; frameRendered marks that a step happened.
            if(GameScreen.frameRendered) {
                game.repaint();
                game.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
