package game.playw.alexa;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start: creates the game screen once, shows it and runs it on its own thread. When the
 * screen's loop ends after the exit item, the MIDlet destroys itself. Pausing and resuming reach
 * the screen as hideNotify and showNotify.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    public static boolean paused;
    /** The one sound setting: menus, the pause menu and the sound player follow it. */
    public static boolean musicOn = true;
    public static boolean showPartnerLogo = true;
    public static boolean active = true;

    /** The choice menu (menu 3): its items, their labels and its title. */
    public static short[] choiceMenu = { 0 };
    public static String[] choiceLabels = { "English" };
    public static String[] choiceTitles = { "Language" };
    public static int choiceIndex = 0;

    public static PortalServices services;

    private GameScreen screen;

    /** Also the return from a pause: the emulator shows the game again through startApp. */
    protected void startApp() {
        paused = false;
        if (screen != null) {
            screen.showNotify();
        } else {
            services = new PortalServices(this);
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(this).start();
        }
    }

    /** The emulator hides the game (its window iconified) through pauseApp. */
    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.running = false;
    }

    public void run() {
        screen.run();
        if (!active) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // no store to delete
        }
    }
}
