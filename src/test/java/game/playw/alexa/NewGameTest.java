/*
 * Checks that New game builds the player's weapons from defaults and ignores the save on record.
 * The test writes an unlocked save, starts level 0 through Play, New game, OK and the level
 * select, and then checks the weapons. It returns through the pause overlay, sets cheat flags 2
 * and 3, and starts again, expecting all five weapons with 99 rounds each.
 */
package game.playw.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    /** New game drops the old save's weapons: hands only, or every weapon with 99 after codes 2 and 3. */
    @Test
    public void newGameStartsFromTheDefaultSave() throws Exception {
        EmulatorSetup.startGame();
        EmulatorSetup.openedMenu(4);
        EmulatorSetup.press(-5);
        EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return GameScreen.gameState == 3; } }, 2000);
        EmulatorSetup.press(53);
        EmulatorSetup.openedMenu(0);
        // setUnlocked and saveGame put a save on record that differs from a new game; the asserts
        // that follow show it is not applied.
        GameWorld.saveData = new SaveData();
        GameWorld.saveData.setUnlocked();
        GameScreen.saveGame();
        startNewGame();
        assertTrue(GameWorld.player.hasWeapon((byte)0));
        assertFalse(GameWorld.player.hasWeapon((byte)1));
        EmulatorSetup.press(-7);
        EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return GameScreen.current.overlay != null; } }, 2000);
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-5);
        EmulatorSetup.openedMenu(0);
        GameScreen.cheatUnlocked[2] = true;
        GameScreen.cheatUnlocked[3] = true;
        startNewGame();
        // Weapon ids 0 to 4 are checked, each one held with exactly 99 rounds.
        for (byte i = 0; i < 5; i++) {
            assertTrue(GameWorld.player.hasWeapon(i));
            assertEquals(99, GameWorld.player.getAmmo(i));
        }
    }

    /** From the main menu: Play, New game, OK, then level 0 from the level select. */
    private static void startNewGame() throws Exception {
        EmulatorSetup.press(-5);
        EmulatorSetup.openedMenu(1);
        // One move down from the first item of menu 1 reaches New game; the overlay that opens is
        // confirmed with -5.
        EmulatorSetup.press(-2);
        EmulatorSetup.press(-5);
        EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return GameScreen.current.overlay != null; } }, 2000);
        EmulatorSetup.press(-5);
        // startLevel starts the entry at the cursor with no moves, which is level 0.
        EmulatorSetup.openedMenu(7);
        EmulatorSetup.startLevel();
    }
}
