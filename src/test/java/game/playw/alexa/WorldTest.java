package game.playw.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Play on level 0, started by GameScreen as the level select starts it, ticked by hand. */
public class WorldTest {

    private Graphics screen;
    private GameWorld world;
    private Player player;

    @Before
    public void startLevel0() throws Exception {
        EmulatorSetup.init();
        screen = Image.createImage(240, 320).getGraphics();
        GameScreen game = new GameScreen(null);
        call(game, "loadIntroAssets");
        call(game, "loadTexts");
        GameScreen.currentLevel = 0;
        GameScreen.unlockedLevels = 1;
        GameScreen.lives = 3;
        GameScreen.score = 0;
        GameWorld.saveData = null;
        call(game, "startGame");
        world = GameScreen.world;
        player = GameWorld.player;
    }

    private static Object call(Object target, String name) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Ticks as GameScreen.run does, drawing each one (enemies move on when their animation ends). */
    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameScreen.consumeKeys();
            world.update(30);
            world.drawAt(screen, -world.getOffsetX(), -world.getOffsetY() + GameWorld.viewTop);
        }
    }

    private void press(int slot) {
        GameScreen.keyPending[slot]++;
        tick(1);
    }

    private static Actor find(int kind, int id) {
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            Actor a = GameScreen.mapItems[i];
            if (a.getState2() == kind && a.getSubState() == id) {
                return a;
            }
        }
        throw new AssertionError("no object " + id);
    }

    private void putPlayer(int x, int y, int facing) {
        player.setX(x);
        player.setY(y);
        player.setFacing((byte)facing);
    }

    private int event() {
        world.prepareEvents();
        byte[] event = new byte[2];
        return world.pollEvents(event) == 0 ? 0 : event[0] * 100 + event[1];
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
        putPlayer(door.getX(), door.getY(), 0);
        press(9);
        byte[] event = new byte[2];
        assertEquals(4, world.pollEvents(event));
        world.handleEvents(event);
        assertEquals(500, GameScreen.score);
        assertEquals(2, GameScreen.unlockedLevels);
        assertEquals(12, GameScreen.nextState);
        GameScreen.unlockedLevels = 1;
        assertEquals(Boolean.TRUE, call(null, "loadGame"));
        assertEquals(2, GameScreen.unlockedLevels);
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
