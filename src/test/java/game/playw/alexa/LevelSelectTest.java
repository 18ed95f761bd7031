/*
 * Runs the whole game in the emulator and walks its menus with key presses to load each of levels
 * 1 to 7. Three presses of key 49 on the splash screen raise unlockedLevels to 8. The screen's
 * purchase object is then replaced by one that reports every purchase as unlocked. After each
 * level the test opens the pause overlay with -7 and picks its third item to get back to the
 * menus.
 */
package game.playw.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {

    /** Levels 1 to 7, unlocked by the splash screen's code and paid for, start from the level select. */
    @Test
    public void paidLevelsLoadFromTheLevelSelect() throws Exception {
        EmulatorSetup.startGame();
        EmulatorSetup.openedMenu(4);
        EmulatorSetup.press(-5);
        EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return GameScreen.gameState == 3; } }, 2000);
        for (int i = 0; i < 3; i++) {
            EmulatorSetup.press(49);
        }
        assertEquals(8, GameScreen.unlockedLevels);
        EmulatorSetup.press(-5);
        // The override answers isUnlocked with true for every purchase, so none of the levels
        // stays locked.
        GameScreen.current.purchase = new PaymentManager(null, "alexapay", null, 3) {
            public boolean isUnlocked(int purchase) {
                return true;
            }
        };
        for (int level = 1; level < 8; level++) {
            EmulatorSetup.openedMenu(0);
            EmulatorSetup.press(-5);
            EmulatorSetup.openedMenu(7);
            // With no cursor moves the first entry, level 0, starts, so level n sits n presses of
            // -2 below it.
            for (int i = 0; i < level; i++) {
                EmulatorSetup.press(-2);
            }
            EmulatorSetup.startLevel();
            assertEquals(level, GameScreen.currentLevel);
            // The map's tileset 0 equals the level number, which shows that the chosen level's
            // data was loaded.
            assertEquals(level, GameScreen.tileMap.getTileset(0));
            assertTrue(GameScreen.mapItems.length > 10);
            Thread.sleep(300);
            assertEquals(GameWorld.respawnY, GameWorld.player.getY());
            EmulatorSetup.press(-7);
            EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return GameScreen.current.overlay != null; } }, 2000);
            EmulatorSetup.press(-2);
            EmulatorSetup.press(-2);
            EmulatorSetup.press(-5);
        }
    }
}
