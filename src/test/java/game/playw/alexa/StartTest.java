package game.playw.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** Intro, sound choice, splash screen, main menu: the run from the start as a player sees it. */
    @Test
    public void startRunsToTheMainMenu() throws Exception {
        EmulatorSetup.startGame();
        EmulatorSetup.openedMenu(4);
        assertEquals(19, GameScreen.current.menuItems[0]);
        EmulatorSetup.press(-5);
        EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return GameScreen.gameState == 3; } }, 2000);
        assertTrue(GameMIDlet.musicOn);
        EmulatorSetup.press(53);
        EmulatorSetup.openedMenu(0);
        assertEquals(7, GameScreen.current.menuItems[0]);
    }
}
