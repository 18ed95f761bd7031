/*
 * Starts the game in the emulator and steers its menus by key codes and by touches, checking the
 * result after each step. It checks the cursor index, the sound choice, the portal entry last
 * asked for, and that the exit item stops both the screen and the MIDlet.
 */
package game.playw.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuKeysTest {

    /** Up, down, select, '5', the soft keys and touches on their boxes in the menus; Exit ends. */
    @Test
    public void menuKeysMoveSelectAndGoBack() throws Exception {
        EmulatorSetup.startGame();
        EmulatorSetup.openedMenu(4);
        EmulatorSetup.press(-2);
        // Moving down and confirming with -6 leaves music off, where StartTest's plain -5 leaves
        // it on.
        EmulatorSetup.press(-6);
        EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return GameScreen.gameState == 3; } }, 2000);
        assertFalse(GameMIDlet.musicOn);
        EmulatorSetup.press(-5);
        EmulatorSetup.openedMenu(0);
        GameScreen screen = GameScreen.current;
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-1);
        EmulatorSetup.press(-2);
        // Down, down, up, down is a net move of two items, and the cursor reads 2.
        assertEquals(2, screen.cursorIndex);
        EmulatorSetup.press(53);
        EmulatorSetup.openedMenu(5);
        // Backing out of menu 5 with -7 reopens the main menu with the cursor still at index 2.
        EmulatorSetup.press(-7);
        EmulatorSetup.openedMenu(0);
        assertEquals(2, screen.cursorIndex);
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-2);
        // This touch makes lastRequest read -1, the value openDefault sets.
        screen.pointerPressed(30, 300);
        screen.pointerReleased(30, 300);
        Thread.sleep(100);
        assertEquals(-1, GameMIDlet.services.lastRequest);
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-5);
        EmulatorSetup.openedMenu(14);
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-5);
        Thread.sleep(100);
        // Picking the second item of menu 14 calls select(1).
        assertEquals(1, GameMIDlet.services.lastRequest);
        // The touch at the lower right returns to the main menu, where two moves down and a select
        // stop the game.
        screen.pointerPressed(200, 300);
        screen.pointerReleased(200, 300);
        EmulatorSetup.openedMenu(0);
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-5);
        EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return !GameScreen.running; } }, 2000);
        assertFalse(GameMIDlet.active);
    }
}
