/*
 * Plays level 7 frame by frame through LevelPlay and checks the boss in two runs. One run shows
 * that a grenade only staggers him. The other runs the whole fight: the key pickups, the shooting,
 * the catch and the exit, ending in the win dialog. Both runs move the player straight onto map
 * objects found by kind and id, tick a fixed number of frames, and then read the boss state, the
 * kill counter and the event queue.
 */
package game.playw.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    /** A grenade on the active boss only staggers him: he stays up and no kill is counted. */
    @Test
    public void grenadeOnTheActiveBossCountsNoKill() throws Exception {
        LevelPlay play = new LevelPlay(7);
        Actor boss = LevelPlay.find(10, 40, 0);
        Actor finalKey = LevelPlay.find(3, 16, 1);
        play.putPlayer(finalKey.getX(), finalKey.getY(), 1);
        // The second test shows that two ticks on the final key leave the boss visible and active,
        // so the grenade is thrown at a boss who is already fighting.
        play.tick(2);
        play.arm(4, 1);
        // The player stands 100 px to the boss's right with facing 1, toward him, which leaves the
        // grenade room to arc before it lands.
        play.putPlayer(boss.getX() + 100, boss.getY(), 1);
        play.press(5);
        play.tick(40);
        // State 32 is also what a grenade leaves an ordinary guard in, as WorldTest's grenade test
        // shows.
        assertTrue(boss.getState() == 32 && boss.isActive());
        assertEquals(0, GameWorld.getKills());
    }

    /** Level 7: the final key shows the boss, he fights, goes down, is caught; then the win dialog. */
    @Test
    public void bossFightEndsTheGame() throws Exception {
        final LevelPlay play = new LevelPlay(7);
        Actor boss = LevelPlay.find(10, 40, 0);
        Actor sideKey = LevelPlay.find(3, 16, 0);
        Actor finalKey = LevelPlay.find(3, 16, 1);
        play.putPlayer(sideKey.getX(), sideKey.getY(), 0);
        play.tick(1);
        // LevelPlay.event packs an event as type * 100 + value, so 118 is type 1, value 18; the
        // side key raises it without showing the boss.
        assertEquals(118, play.event());
        assertFalse(GameWorld.bossVisible);
        play.putPlayer(finalKey.getX(), finalKey.getY(), 1);
        play.tick(2);
        assertEquals(117, play.event());
        assertTrue(GameWorld.bossVisible && GameWorld.bossActive);
        // A hundred ticks with the boss active must cost the player some health, which is then
        // topped up before the shooting starts.
        play.tick(100);
        assertTrue(play.player.getHealth() < 100);
        play.player.addHealth(100);
        // Weapon 3 gets 10 rounds; five presses on slot 5, each followed by 20 ticks, and 40 more
        // ticks bring the boss to state 31 and queue event 119.
        play.arm(3, 10);
        for (int i = 0; i < 5; i++) {
            play.press(5);
            play.tick(20);
        }
        play.tick(40);
        assertEquals(31, boss.getState());
        assertEquals(119, play.event());
        Actor door = LevelPlay.find(0, 10, 0);
        // The player stands 20 px beside the boss and holds weapon 0 in hand, so the press on slot
        // 5 catches the boss and puts him in state 33.
        play.putPlayer(boss.getX() + 20, boss.getY(), 1);
        play.player.selectWeapon((byte)0);
        play.press(5);
        play.tick(1);
        assertEquals(33, boss.getState());
        assertEquals(1, GameWorld.getKills());
        // The catch counts the single kill and also sets the exit door's id to 11, the same change
        // the key makes on level 0.
        assertEquals(11, door.getSubState());
        play.putPlayer(door.getX(), door.getY(), 0);
        // Slot 0 at the door makes pollEvents return 4; handleEvents then sets nextState to 12, as
        // leaving level 0 does.
        play.press(0);
        byte[] event = new byte[2];
        assertEquals(4, play.world.pollEvents(event));
        play.world.handleEvents(event);
        assertEquals(12, GameScreen.nextState);
        // onMenuPick is called with item 40 while menuMode reads 12, as if that item had been
        // picked from that menu.
        GameScreen.menuMode = 12;
        // onMenuPick runs on its own thread so the test can watch the win overlay appear, check
        // it, press slot 5 to close it, and then join for up to two seconds.
        Thread score = new Thread() {
            public void run() {
                try {
                    java.lang.reflect.Method pick = GameScreen.class.getDeclaredMethod("onMenuPick", new Class[] { int.class });
                    pick.setAccessible(true);
                    pick.invoke(play.game, new Object[] { new Integer(40) });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        score.start();
        EmulatorSetup.waitFor(new EmulatorSetup.Check() { public boolean holds() { return play.game.overlay != null; } }, 2000);
        assertEquals(GameScreen.winImage, play.game.overlay.image);
        Thread.sleep(300);
        // The win text fits in the box, so it stays unscrolled, at its first line.
        assertEquals(0, play.game.overlay.scrollPos);
        // The pending press on slot 5 closes the overlay; after the join, menuMode reads 0.
        GameScreen.keyPending[5]++;
        score.join(2000);
        assertEquals(0, GameScreen.menuMode);
    }
}
