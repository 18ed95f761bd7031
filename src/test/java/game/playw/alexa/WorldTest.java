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

    @Before
    public void startLevel0() throws Exception {
        play = new LevelPlay(0);
        player = play.player;
    }

    private void tick(int n) {
        play.tick(n);
    }

    private void press(int slot) {
        play.press(slot);
    }

    private static Actor find(int kind, int id) {
        return LevelPlay.find(kind, id, 0);
    }

    private void putPlayer(int x, int y, int facing) {
        play.putPlayer(x, y, facing);
    }

    private int event() {
        return play.event();
    }

    @Test
    public void playerWalksStopsAtWallsCrouchesAndFalls() {
        int startX = player.getX();
        GameScreen.keyHeld[2] = true;
        tick(60);
        GameScreen.keyHeld[2] = false;
        assertEquals(player.getLeft(), player.getX() - 10);
        assertTrue(player.getX() < startX && player.getLeft() >= 20 && player.getLeft() < 24);
        GameScreen.keyHeld[15] = true;
        GameScreen.keyHeld[3] = true;
        int x = player.getX();
        tick(5);
        assertEquals(1, player.getPosture());
        assertEquals(x, player.getX());
        GameScreen.keyHeld[15] = false;
        GameScreen.keyHeld[3] = false;
        putPlayer(400, 200, 0);
        tick(30);
        assertEquals(300, player.getY());
    }

    @Test
    public void touchesBesideThePlayerMoveAndOnHimFire() {
        int x = player.getX();
        play.game.pointerPressed(GameScreen.centerX + 60, GameScreen.centerY - 10);
        tick(10);
        play.game.pointerReleased(GameScreen.centerX + 60, GameScreen.centerY - 10);
        tick(1);
        assertEquals(x + 30, player.getX());
        player.giveWeapon((byte)1);
        player.addAmmo((byte)1, 1);
        player.selectWeapon((byte)1);
        play.game.pointerPressed(GameScreen.centerX, GameScreen.centerY - 25);
        tick(1);
        assertEquals(0, player.getAmmo((byte)1));
    }

    @Test
    public void enemySeesPlayerAheadRaisesTheAlertAndShoots() {
        Actor enemy = find(10, 37);
        putPlayer(enemy.getX() + (enemy.getFacing() == 0 ? 100 : -100), enemy.getY(), 0);
        tick(2);
        assertEquals(23, enemy.getState());
        assertFalse(GameWorld.alerted);
        tick(110);
        assertTrue(GameWorld.alerted);
        tick(60);
        assertTrue(player.getHealth() < 100);
    }

    @Test
    public void meleeCatchTakesAnEnemyDownFromBehindOnly() {
        Actor enemy = find(10, 37);
        int facing = enemy.getFacing();
        int behind = facing == 0 ? -20 : 20;
        putPlayer(enemy.getX() - behind, enemy.getY(), 1 - facing);
        press(5);
        assertEquals(23, enemy.getState());
        Actor other = find(10, 38);
        int otherFacing = other.getFacing();
        putPlayer(other.getX() + (otherFacing == 0 ? -20 : 20), other.getY(), otherFacing);
        press(5);
        assertEquals(34, other.getState());
        assertEquals(1, GameWorld.getKills());
    }

    @Test
    public void shotsBreakCratesAndMinesGoOffUnderfoot() {
        Actor crate = find(1, 14);
        int items = GameScreen.mapItems.length;
        player.giveWeapon((byte)1);
        player.addAmmo((byte)1, 5);
        player.selectWeapon((byte)1);
        putPlayer(crate.getX() - 60, crate.getY(), 0);
        for (int i = 0; i < 3; i++) {
            press(5);
            tick(10);
        }
        assertFalse(crate.isActive());
        assertEquals(2, player.getAmmo((byte)1));
        assertEquals(items + 1, GameScreen.mapItems.length);
        assertEquals(33, GameScreen.mapItems[items].getSubState());
        Actor mine = find(4, 70);
        putPlayer(mine.getX(), mine.getY(), 0);
        tick(1);
        assertFalse(mine.isActive());
        assertEquals(50, player.getHealth());
    }

    @Test
    public void grenadeArcsAndBurstsWhereItLands() {
        Actor enemy = find(10, 37);
        player.giveWeapon((byte)4);
        player.addAmmo((byte)4, 1);
        player.selectWeapon((byte)4);
        int dir = enemy.getX() > 600 ? -1 : 1;
        putPlayer(enemy.getX() - dir * 100, enemy.getY(), dir > 0 ? 0 : 1);
        tick(1);
        int grenades = player.getAmmo((byte)4);
        press(5);
        tick(40);
        assertEquals(32, enemy.getState());
        assertEquals(grenades - 1, player.getAmmo((byte)4));
    }

    @Test
    public void beamTouchRaisesTheAlert() {
        Actor beam = find(2, 70);
        tick(1);
        putPlayer(beam.getLinePoint(2), 300, 0);
        for (int i = 0; i < 200 && !GameWorld.alerted; i++) {
            tick(1);
        }
        assertTrue(GameWorld.alerted);
    }

    @Test
    public void elevatorCarriesThePlayerUp() {
        Actor elevator = find(7, 70);
        putPlayer(elevator.getX(), elevator.getY() - 20, 0);
        press(0);
        assertTrue(GameWorld.elevatorMoving);
        tick(300);
        assertFalse(GameWorld.elevatorMoving);
        assertEquals(160, player.getY());
        tick(5);
        assertEquals(160, player.getY());
    }

    @Test
    public void keyOpensTheExitAndLeavingSavesTheLevel() throws Exception {
        Actor key = find(3, 16);
        Actor door = find(0, 10);
        putPlayer(key.getX(), key.getY(), 0);
        tick(1);
        assertEquals(100 + 14, event());
        assertEquals(11, door.getSubState());
        player.giveWeapon((byte)2);
        player.addAmmo((byte)2, 5);
        putPlayer(door.getX(), door.getY(), 0);
        press(9);
        byte[] event = new byte[2];
        assertEquals(4, play.world.pollEvents(event));
        play.world.handleEvents(event);
        assertEquals(500, GameScreen.score);
        assertEquals(2, GameScreen.unlockedLevels);
        assertEquals(12, GameScreen.nextState);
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
        Actor checkpoint = find(3, 20);
        putPlayer(checkpoint.getX(), checkpoint.getY(), 0);
        tick(1);
        for (int life = 2; life >= 0; life--) {
            putPlayer(100, 300, 0);
            player.addHealth(-100);
            tick(55);
            assertEquals(3 - life, GameWorld.getDeaths());
            if (life > 0) {
                assertEquals(life, GameScreen.lives);
                assertEquals(checkpoint.getX(), player.getX());
                assertEquals(100, player.getHealth());
            }
        }
        assertEquals(300, event());
        assertEquals(3, GameScreen.lives);
    }

    @Test
    public void pauseKeyAndHidingOpenThePauseMenu() {
        press(6);
        assertEquals(200, event());
        GameScreen.current.hideNotify();
        GameScreen.current.showNotify();
        assertEquals(200, event());
        assertEquals(0, event());
    }
}
