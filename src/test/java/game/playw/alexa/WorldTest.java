/*
 * Plays level 0 frame by frame through LevelPlay, with a new LevelPlay built before each test. The
 * tests hold keys in keyHeld, queue single presses, or touch the screen. They move the player next
 * to map objects found by kind and id and tick a fixed number of frames. Then they check position,
 * posture, health, ammo, object states, and the world's alert, kill, death and event values.
 */
package game.playw.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Play on level 0. */
public class WorldTest {

    private LevelPlay play;
    private Player player;

    /**
     * The LevelPlay constructor resets lives to 3, score to 0 and unlockedLevels to 1 and drops
     * any save, so each test starts from the same level 0.
     */
    @Before
    public void startLevel0() throws Exception {
        play = new LevelPlay(0);
        player = play.player;
    }

    @Test
    public void playerWalksStopsAtWallsCrouchesAndFalls() {
        int startX = player.getX();
        // Holding key 2 for 60 frames walks the player left until the wall stops him. getLeft is
        // 10 px left of x and ends between 20 and 24, just right of the 20 px wall column.
        GameScreen.keyHeld[2] = true;
        play.tick(60);
        GameScreen.keyHeld[2] = false;
        assertEquals(player.getLeft(), player.getX() - 10);
        assertTrue(player.getX() < startX && player.getLeft() >= 20 && player.getLeft() < 24);
        GameScreen.keyHeld[15] = true;
        // Holding keys 15 and 3 together gives posture 1 and leaves x unchanged over 5 ticks.
        GameScreen.keyHeld[3] = true;
        int x = player.getX();
        play.tick(5);
        assertEquals(1, player.getPosture());
        assertEquals(x, player.getX());
        GameScreen.keyHeld[15] = false;
        GameScreen.keyHeld[3] = false;
        // Dropped at (400, 200), the player comes to rest at y = 300 within 30 ticks.
        play.putPlayer(400, 200, 0);
        play.tick(30);
        assertEquals(300, player.getY());
    }

    @Test
    public void touchesBesideThePlayerMoveAndOnHimFire() {
        int x = player.getX();
        // Holding a touch 60 px right of the screen centre for 10 ticks moves the player exactly
        // 30 px.
        play.game.pointerPressed(GameScreen.centerX + 60, GameScreen.centerY - 10);
        play.tick(10);
        play.game.pointerReleased(GameScreen.centerX + 60, GameScreen.centerY - 10);
        play.tick(1);
        assertEquals(x + 30, player.getX());
        play.arm(1, 1);
        // A touch at the centre, 25 px up, fires weapon 1 and uses its only round.
        play.game.pointerPressed(GameScreen.centerX, GameScreen.centerY - 25);
        play.tick(1);
        assertEquals(0, player.getAmmo((byte)1));
    }

    @Test
    public void enemySeesPlayerAheadRaisesTheAlertAndShoots() {
        Actor enemy = LevelPlay.find(10, 37, 0);
        // Facing 0 puts the player 100 px to the guard's right and facing 1 puts him to the left,
        // so either way he stands in the guard's line of sight.
        play.putPlayer(enemy.getX() + (enemy.getFacing() == 0 ? 100 : -100), enemy.getY(), 0);
        play.tick(2);
        assertEquals(23, enemy.getState());
        assertFalse(GameWorld.alerted);
        // The guard is in state 23 at once, but the alert only shows after 110 more ticks; his
        // shots then cost health within another 60.
        play.tick(110);
        assertTrue(GameWorld.alerted);
        play.tick(60);
        assertTrue(player.getHealth() < 100);
    }

    @Test
    public void enemySeeingThePlayerShootsOnceTheAlertIsUp() {
        // With the alert already raised, the guard shoots within 60 ticks, without the wait the
        // previous test needs.
        GameWorld.raiseAlert();
        Actor enemy = LevelPlay.find(10, 37, 0);
        play.putPlayer(enemy.getX() + (enemy.getFacing() == 0 ? 100 : -100), enemy.getY(), 0);
        play.tick(60);
        assertTrue(player.getHealth() < 100);
    }

    @Test
    public void meleeCatchTakesAnEnemyDownFromBehindOnly() {
        Actor enemy = LevelPlay.find(10, 37, 0);
        int facing = enemy.getFacing();
        // behind holds the opposite of the guard's facing offset, so the first placement lands on
        // the side he faces, turned toward him, and the press only brings state 23.
        int behind = facing == 0 ? -20 : 20;
        play.putPlayer(enemy.getX() - behind, enemy.getY(), 1 - facing);
        play.press(5);
        assertEquals(23, enemy.getState());
        Actor other = LevelPlay.find(10, 38, 0);
        int otherFacing = other.getFacing();
        // The second guard is approached from his back, with the player facing the same way; the
        // press takes him to state 34 and counts one kill.
        play.putPlayer(other.getX() + (otherFacing == 0 ? -20 : 20), other.getY(), otherFacing);
        play.press(5);
        assertEquals(34, other.getState());
        assertEquals(1, GameWorld.getKills());
    }

    @Test
    public void shotsBreakCratesAndMinesGoOffUnderfoot() {
        Actor crate = LevelPlay.find(1, 14, 0);
        int items = GameScreen.mapItems.length;
        // Each of the three shots spends one of the 5 rounds, leaving 5 - 3 = 2, and the broken
        // crate appends one object with id 33 to mapItems.
        play.arm(1, 5);
        play.putPlayer(crate.getX() + 60, crate.getY(), 1);
        for (int i = 0; i < 3; i++) {
            play.press(5);
            play.tick(10);
        }
        assertFalse(crate.isActive());
        assertEquals(2, player.getAmmo((byte)1));
        assertEquals(items + 1, GameScreen.mapItems.length);
        assertEquals(33, GameScreen.mapItems[items].getSubState());
        Actor mine = LevelPlay.find(4, 70, 0);
        // Standing on the mine for a single tick sets it off and leaves health at 50.
        play.putPlayer(mine.getX(), mine.getY(), 0);
        play.tick(1);
        assertFalse(mine.isActive());
        assertEquals(50, player.getHealth());
    }

    @Test
    public void shotAtTheBlastTrapDownsAndCountsTheGuardBesideIt() throws Exception {
        Actor trap = LevelPlay.find(8, 29, 0);
        Actor enemy = LevelPlay.find(10, 37, 0);
        // The guard is moved to 15 px from the trap, and the kill count is read only after
        // unloadLevel runs, called by reflection.
        enemy.setX(trap.getX() + 15);
        play.arm(1, 1);
        play.putPlayer(trap.getX() - 100, trap.getY(), 0);
        play.press(5);
        play.tick(40);
        assertFalse(trap.isActive() || enemy.isActive());
        LevelPlay.call(play.game, "unloadLevel");
        assertEquals(1, GameWorld.getKills());
    }

    @Test
    public void grenadeArcsAndBurstsWhereItLands() {
        Actor enemy = LevelPlay.find(10, 37, 0);
        play.arm(4, 1);
        // dir points from the player to the guard: a guard right of x = 600 is approached from his
        // right with facing 1, any other from his left with facing 0.
        int dir = enemy.getX() > 600 ? -1 : 1;
        play.putPlayer(enemy.getX() - dir * 100, enemy.getY(), dir > 0 ? 0 : 1);
        play.tick(1);
        // The grenade count is read after one tick, and it must be exactly one lower once the
        // throw has landed.
        int grenades = player.getAmmo((byte)4);
        play.press(5);
        play.tick(40);
        assertEquals(32, enemy.getState());
        assertEquals(grenades - 1, player.getAmmo((byte)4));
    }

    @Test
    public void beamTouchRaisesTheAlert() {
        Actor beam = LevelPlay.find(2, 70, 0);
        play.tick(1);
        // The player stands at x = getLinePoint(2), y = 300; the loop ends when the alert rises or
        // after 200 ticks.
        play.putPlayer(beam.getLinePoint(2), 300, 0);
        for (int i = 0; i < 200 && !GameWorld.alerted; i++) {
            play.tick(1);
        }
        assertTrue(GameWorld.alerted);
    }

    @Test
    public void elevatorStartsWithFiveAndCarriesThePlayerUp() {
        Actor elevator = LevelPlay.find(7, 70, 0);
        play.arm(1, 1);
        // The player stands 20 px above the elevator; slot 12 starts it without spending the round
        // of weapon 1 in his hand.
        play.putPlayer(elevator.getX(), elevator.getY() - 20, 0);
        play.press(12);
        assertTrue(GameWorld.elevatorMoving);
        assertEquals(1, player.getAmmo((byte)1));
        play.tick(300);
        assertFalse(GameWorld.elevatorMoving);
        // After 300 ticks the elevator has stopped with the player at y = 160, and he is still
        // there 5 ticks later.
        assertEquals(160, player.getY());
        play.tick(5);
        assertEquals(160, player.getY());
    }

    @Test
    public void keyOpensTheExitAndLeavingSavesTheLevel() throws Exception {
        Actor key = LevelPlay.find(3, 16, 0);
        Actor door = LevelPlay.find(0, 10, 0);
        play.putPlayer(key.getX(), key.getY(), 0);
        play.tick(1);
        // 100 + 14 is event type 1, value 14, raised by the key; the key also sets the door's id
        // to 11.
        assertEquals(100 + 14, play.event());
        assertEquals(11, door.getSubState());
        player.giveWeapon((byte)2);
        player.addAmmo((byte)2, 5);
        play.putPlayer(door.getX(), door.getY(), 0);
        play.press(9);
        byte[] event = new byte[2];
        assertEquals(4, play.world.pollEvents(event));
        play.world.handleEvents(event);
        // Leaving through the door with slot 9 adds 500 to the score, raises unlockedLevels to 2
        // and sets nextState to 12.
        assertEquals(500, GameScreen.score);
        assertEquals(2, GameScreen.unlockedLevels);
        assertEquals(12, GameScreen.nextState);
        // unlockedLevels is reset and saveData dropped, so only loadGame can bring back level 2
        // and weapon 2 with its 5 rounds.
        GameScreen.unlockedLevels = 1;
        GameWorld.saveData = null;
        assertEquals(Boolean.TRUE, LevelPlay.call(null, "loadGame"));
        assertEquals(2, GameScreen.unlockedLevels);
        Player next = new Player();
        GameWorld.saveData.applyTo(next, next);
        assertTrue(next.hasWeapon((byte)2));
        assertEquals(5, next.getAmmo((byte)2));
    }

    @Test
    public void deathRespawnsUntilTheLastLife() {
        Actor checkpoint = LevelPlay.find(3, 20, 0);
        // Touching the checkpoint first makes each respawn put the player back at its x.
        play.putPlayer(checkpoint.getX(), checkpoint.getY(), 0);
        play.tick(1);
        // Each pass sets health down by 100 and ticks 55 frames, so deaths go 1, 2, 3 while lives
        // fall to 2 and then 1. After the third death, event 300 (type 3, value 0) is queued and
        // lives read 3 again.
        for (int life = 2; life >= 0; life--) {
            play.putPlayer(100, 300, 0);
            player.addHealth(-100);
            play.tick(55);
            assertEquals(3 - life, GameWorld.getDeaths());
            if (life > 0) {
                assertEquals(life, GameScreen.lives);
                assertEquals(checkpoint.getX(), player.getX());
                assertEquals(100, player.getHealth());
            }
        }
        assertEquals(300, play.event());
        assertEquals(3, GameScreen.lives);
    }

    @Test
    public void pauseKeyAndHidingOpenThePauseMenu() {
        // Slot 6 queues event 200, and hiding then showing the screen queues a second one; after
        // that the queue is empty and event returns 0.
        play.press(6);
        assertEquals(200, play.event());
        GameScreen.current.hideNotify();
        GameScreen.current.showNotify();
        assertEquals(200, play.event());
        assertEquals(0, play.event());
    }
}
