package game.playw.alexa;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A level started by GameScreen.startGame, as the level select starts it, and ticked by hand. */
final class LevelPlay {

    final GameScreen game;
    final GameWorld world;
    final Player player;
    private final Graphics screen;

    LevelPlay(int level) throws Exception {
        EmulatorSetup.init();
        screen = Image.createImage(240, 320).getGraphics();
        game = new GameScreen(null);
        call(game, "loadIntroAssets");
        call(game, "loadTexts");
        GameScreen.currentLevel = (byte)level;
        GameScreen.unlockedLevels = 1;
        GameScreen.lives = 3;
        GameScreen.score = 0;
        GameWorld.saveData = null;
        call(game, "startGame");
        GameScreen.running = true;
        world = GameScreen.world;
        player = GameWorld.player;
    }

    static Object call(Object target, String name) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Ticks as GameScreen.run does, drawing each one (enemies move on when their animation ends). */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            GameScreen.consumeKeys();
            world.update(30);
            world.drawAt(screen, -world.getOffsetX(), -world.getOffsetY() + GameWorld.viewTop);
        }
    }

    void press(int slot) {
        GameScreen.keyPending[slot]++;
        tick(1);
    }

    /** The n-th object (from 0) of a kind and id. */
    static Actor find(int kind, int id, int n) {
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            Actor a = GameScreen.mapItems[i];
            if (a.getKind() == kind && a.getSubState() == id && n-- == 0) {
                return a;
            }
        }
        throw new AssertionError("no object " + id);
    }

    /** Gives the player a weapon with ammo added and puts it in his hand. */
    void arm(int weapon, int ammo) {
        player.giveWeapon((byte)weapon);
        player.addAmmo((byte)weapon, ammo);
        player.selectWeapon((byte)weapon);
    }

    void putPlayer(int x, int y, int facing) {
        player.setX(x);
        player.setY(y);
        player.setFacing((byte)facing);
    }

    /** The next event as type * 100 + value, 0 for none. */
    int event() {
        world.prepareEvents();
        byte[] event = new byte[2];
        return world.pollEvents(event) == 0 ? 0 : event[0] * 100 + event[1];
    }
}
