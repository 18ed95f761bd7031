package game.playw.alexa;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up the emulator's device the way org.microemu.app.Headless does, with the store in memory. */
final class EmulatorSetup {

    private static boolean done;

    /** The device alone: Image, Graphics and RecordStore work; no MIDlet runs. */
    static synchronized void init() throws Exception {
        if (!done) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            ((Common) field.get(new Headless())).initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            done = true;
        }
    }

    /** The game as the emulator starts it; returns once its screen runs. */
    static synchronized void startGame() throws Exception {
        if (!done) {
            Headless.main(new String[] { "--appclassloader", "system", "game.playw.alexa.GameMIDlet" });
            done = true;
        }
        waitFor(new Check() { public boolean holds() { return GameScreen.running; } }, 10000);
    }

    /** Presses and releases a key the way the emulator hands it to the game screen. */
    static void press(int keyCode) throws InterruptedException {
        GameScreen.current.keyPressed(keyCode);
        Thread.sleep(40);
        GameScreen.current.keyReleased(keyCode);
        Thread.sleep(80);
    }

    /** Waits for a menu of the given mode, skips its frame animation and waits for its items. */
    static void openedMenu(final int mode) throws Exception {
        waitFor(new Check() { public boolean holds() { return GameScreen.gameState == 1 && GameScreen.menuMode == mode; } }, 20000);
        final java.lang.reflect.Field phase = GameScreen.class.getDeclaredField("menuPhase");
        phase.setAccessible(true);
        if (phase.getByte(GameScreen.current) != 4) {
            press(-5);
        }
        waitFor(new Check() { public boolean holds() { try { return phase.getByte(GameScreen.current) == 4; } catch (Exception e) { return false; } } }, 5000);
    }

    /** From the level select: the level at the cursor, its start question and briefing, then play. */
    static void startLevel() throws Exception {
        press(-5);
        waitFor(new Check() { public boolean holds() { return GameScreen.current.overlay != null; } }, 2000);
        press(-5);
        Thread.sleep(200);
        press(-5);
        waitFor(new Check() { public boolean holds() { return GameScreen.gameState == 2 && !GameScreen.loading; } }, 5000);
    }

    interface Check {
        boolean holds();
    }

    /** Waits up to ms for the check to hold, failing the test otherwise. */
    static void waitFor(Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
