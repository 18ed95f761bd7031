package game.playw.alexa;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The level in play: the game clock, the player, the map objects of GameScreen.mapItems, the
 * bullets and the HUD. update runs one tick; what needs a dialog (messages, the pause menu, the
 * end of the game or of the level) is queued as an event that GameScreen hands back through
 * pollEvents and handleEvents on its own thread. World positions are pixels with y growing down;
 * tiles are 20 pixels square and layer 0 holds the solid ones.
 */
public final class GameWorld {

    // Actor state kinds (Actor.getKind)
    private static final byte KIND_DOOR = 0;
    private static final byte KIND_CRATE = 1;
    private static final byte KIND_BEAM = 2;
    private static final byte KIND_MINE = 4;
    private static final byte KIND_ELEVATOR = 7;
    private static final byte KIND_PICKUP = 9;
    private static final byte KIND_ENEMY = 10;

    private static final byte EVENT_MESSAGE = 1;
    private static final byte EVENT_PAUSE = 2;
    private static final byte EVENT_LOST = 3;
    private static final byte EVENT_EXIT = 4;

    private static final byte STATE_PLAY = 2;
    private static final byte STATE_DOWN = 3;

    /** GameScreen.texts index of message 0. */
    private static final int MESSAGE_BASE = 75;
    private static final int TILE = 20;

    public static Player player;
    public static SaveData saveData;
    public static boolean saveDirty;
    public static boolean alerted;
    public static boolean bossActive;
    public static boolean bossVisible;
    public static boolean bossEnding;
    public static boolean elevatorMoving;
    public static boolean frameDirty;
    public static boolean repaintNeeded;
    /** Lamps of the HUD: 0 marker 18, 1 checkpoint, 2 note, 3 marker 19, 4 key or boss. */
    public static boolean[] hudFlags = new boolean[5];
    public static boolean hudRefresh;
    public static boolean weaponPicked;
    public static int respawnX;
    public static int respawnY;
    /** The play area on screen, between the HUD bars. */
    public static int viewTop = 20;
    public static int viewHeight = 260;

    // Message ids; level 0's key uses 14 and the notes 0 to 13.
    public static byte msgKeyLevel1 = 15;
    public static byte msgKeyLevel2 = 16;
    public static byte msgKeyFinal = 17;
    public static byte msgKeyAlt = 18;
    public static byte msgBossDown = 19;

    private static long time;
    private static final Random random = new Random();
    private static int mapWidth, mapHeight;
    private static int kills, deaths, coins;
    private static Actor boss;
    private static final byte[] events = new byte[32];
    private static int queued;

    private byte state;
    private int offsetX, offsetY;
    private int bufferCol = -1, bufferRow = -1;
    private SpriteList bullets;
    private boolean leaving;
    private long downTime;
    private long blastTime = -1;
    private int blastX, blastY;
    private long hudFlashEnd;

    public static long now() {
        return time;
    }

    public static void initMap(int width, int height, int cols, int rows) {
        mapWidth = width;
        mapHeight = height;
    }

    /** Adds enemy id, idle and facing the given way, to the level's objects. */
    public static void setStart(int x, int y, byte id, byte facing) {
        Actor enemy = new Actor();
        enemy.initEnemy(id, (byte)0, (byte)31, facing, 0, 1500, x, y, (byte)22);
        GameScreen.mapItems = appendSlots(GameScreen.mapItems, 1);
        GameScreen.mapItems[GameScreen.mapItems.length - 1] = enemy;
    }

    /** Between lo and hi, both included. */
    public static int random(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    public static byte randomChoice() {
        return (byte)random.nextInt(2);
    }

    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    public static Actor[] appendSlots(Actor[] items, int n) {
        Actor[] grown = new Actor[items.length + n];
        System.arraycopy(items, 0, grown, 0, items.length);
        return grown;
    }

    /** Linear from a to b over duration, b from then on. */
    public static int interpolate(int a, int b, long elapsed, long duration) {
        if (elapsed >= duration) {
            return b;
        }
        return a + (int)((b - a) * elapsed / duration);
    }

    /** The beam's angle: it ends exactly at b, where Actor.computeBeam turns it back. */
    public static int sweepAngle(int a, int b, long elapsed, int duration) {
        return interpolate(a, b, elapsed, duration);
    }

    /** The end of a line of length from (x, y) at angle degrees: 0 right, 90 up. */
    public static void lineEnd(int x, int y, int length, int angle, int[] end) {
        double radians = Math.toRadians(angle);
        end[0] = x + (int)(length * Math.cos(radians));
        end[1] = y - (int)(length * Math.sin(radians));
    }

    /** Swaps the ends of the range, so the next pulse runs back. */
    public static void resetRange(int[] range) {
        int a = range[0];
        range[0] = range[1];
        range[1] = a;
    }

    /** RGB of hue (degrees), saturation and value (percent). */
    public static int colorFor(int hue, int sat, int val) {
        int sector = (hue / 60) % 6;
        int f = hue % 60;
        int v = 255 * val / 100;
        int p = 255 * val * (100 - sat) / 10000;
        int q = 255 * val * (6000 - sat * f) / 600000;
        int t = 255 * val * (6000 - sat * (60 - f)) / 600000;
        switch (sector) {
            case 0: return v << 16 | t << 8 | p;
            case 1: return q << 16 | v << 8 | p;
            case 2: return p << 16 | v << 8 | t;
            case 3: return p << 16 | q << 8 | v;
            case 4: return t << 16 | p << 8 | v;
            default: return v << 16 | p << 8 | q;
        }
    }

    /**
     * True when the player is within range of (x, y) in the direction angle (0 right, 180 left),
     * his body spans height y, and no solid tile stands between at the middle of his body.
     */
    public static boolean canSee(int x, int y, int range, int angle) {
        int dx = player.getX() - x;
        if (angle == 180) {
            dx = -dx;
        }
        if (dx < 0 || dx > range || y < player.getTop() || y > player.getBottom()) {
            return false;
        }
        int row = cell(player.getY() - (player.getHeight() >> 1));
        int from = cell(Math.min(x, player.getX()));
        int to = cell(Math.max(x, player.getX()));
        for (int col = from; col <= to; col++) {
            if (solid(col, row)) {
                return false;
            }
        }
        return true;
    }

    public static void raiseAlert() {
        alerted = true;
    }

    public static void showMessage(int id) {
        queue(EVENT_MESSAGE, id);
    }

    /** A key (state 0) whose item is the level's number opens the level's locked exit. */
    public static void setItemState(byte item, byte state) {
        if (state == 0 && item == GameScreen.currentLevel) {
            openExit();
        }
    }

    /** Keeps the player on the moving elevator. */
    public static void rideElevator(Actor elevator) {
        player.setX(elevator.getX());
        player.fallSpeed = 0;
    }

    public static int getKills() {
        return kills;
    }

    public static int getDeaths() {
        return deaths;
    }

    public static int getCoins() {
        return coins;
    }

    public static void onDialogClosed() {
        frameDirty = true;
        repaintNeeded = true;
    }

    public static void release() {
        System.gc();
    }

    /** Starts the level: the player at the start point, the counters cleared. */
    public final void reset() {
        time = 0;
        alerted = bossActive = bossVisible = bossEnding = elevatorMoving = false;
        for (int i = 0; i < hudFlags.length; i++) {
            hudFlags[i] = false;
        }
        kills = deaths = coins = 0;
        queued = 0;
        leaving = false;
        boss = null;
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            Actor a = GameScreen.mapItems[i];
            if (a.getKind() == KIND_ENEMY && a.getSubState() == 40) {
                boss = a;
            }
        }
        Bomb[] pool = new Bomb[16];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Bomb();
        }
        bullets = new SpriteList(pool);
        player = new Player();
        respawn();
        if (saveData == null) {
            saveData = new SaveData();
        }
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    private void respawn() {
        player.setX(respawnX);
        player.setY(respawnY);
        player.addHealth(100);
        player.setPosture((byte)0);
        player.show(Player.ANIM_STAND, true, time);
        state = STATE_PLAY;
    }

    /** One tick of ms milliseconds. */
    public final void update(int ms) {
        time += ms;
        if (state == STATE_DOWN) {
            if (time - downTime > 1500) {
                if (GameScreen.lives > 0) {
                    respawn();
                } else {
                    GameScreen.lives = 3;
                    queue(EVENT_LOST, 0);
                }
            }
        } else if (!elevatorMoving) {
            movePlayer();
        }
        if (GameScreen.keyPressCount[6] > 0) {
            queue(EVENT_PAUSE, 0);
        }
        // dropPickup may grow the array, so its length is read again each time.
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            updateItem(GameScreen.mapItems[i]);
        }
        if (boss != null && bossVisible && !bossActive
                && canSee(boss.getX(), boss.getY() - 2, 240, boss.getFacing() == 1 ? 180 : 0)) {
            bossActive = true;
        }
        updateBullets();
        // Kills are the enemies no longer active, whatever downed them; the score screen reads
        // them after the level is unloaded.
        kills = 0;
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            if (GameScreen.mapItems[i].getKind() == KIND_ENEMY && !GameScreen.mapItems[i].isActive()) {
                kills++;
            }
        }
        if (state == STATE_PLAY && player.getHealth() == 0) {
            state = STATE_DOWN;
            downTime = time;
            deaths++;
            GameScreen.lives--;
            player.show(Player.ANIM_DOWN, false, time);
        }
        offsetX = Math.max(0, Math.min(player.getX() - 120, mapWidth - 240));
        offsetY = Math.max(0, Math.min(player.getY() - 30 - (viewHeight >> 1), mapHeight - viewHeight));
        GameScreen.centerX = player.getX() - offsetX;
        GameScreen.centerY = player.getY() - offsetY + viewTop;
    }

    private void movePlayer() {
        boolean[] held = GameScreen.keyHeld;
        byte[] pressed = GameScreen.keyPressCount;
        player.setPosture(held[1] || held[15] ? (byte)1 : 0);
        int step = 0;
        if (player.getPosture() == 0) {
            if (held[3] || held[13]) {
                step = 3;
                player.setFacing((byte)0);
            } else if (held[2] || held[11]) {
                step = -3;
                player.setFacing((byte)1);
            }
        }
        if (step != 0) {
            walk(step);
        }
        fall();
        if (pressed[0] + pressed[9] > 0) {
            use(true);
        }
        if (pressed[5] + pressed[12] > 0 && !use(false)) {
            fire();
        }
        if (player.animId == Player.ANIM_FIRE && !player.animDone) {
            return;
        }
        if (player.getPosture() == 1) {
            player.show(Player.ANIM_CROUCH, true, time);
        } else {
            player.show(step != 0 ? Player.ANIM_WALK : Player.ANIM_STAND, true, time);
        }
    }

    /** Moves the player by dx unless a solid tile stands at his leading edge. */
    private static void walk(int dx) {
        int x = player.getX() + dx;
        int col = cell(dx > 0 ? x + 10 : x - 10);
        for (int row = cell(player.getTop()); row <= cell(player.getBottom() - 1); row++) {
            if (solid(col, row)) {
                return;
            }
        }
        player.setX(x);
    }

    /** Drops the player, faster each tick, until he stands on a solid tile. */
    private static void fall() {
        int y = player.getY();
        if (standsAt(y)) {
            player.fallSpeed = 0;
            return;
        }
        player.fallSpeed = Math.min(player.fallSpeed + 1, 10);
        for (int i = 0; i < player.fallSpeed && !standsAt(y); i++) {
            y++;
        }
        player.setY(y);
    }

    private static boolean standsAt(int y) {
        return solid(cell(player.getX() - 9), cell(y)) || solid(cell(player.getX() + 9), cell(y));
    }

    /**
     * Starts the elevator the player stands in or, with up, leaves by an open exit door. True when
     * either was done.
     */
    private boolean use(boolean up) {
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            Actor a = GameScreen.mapItems[i];
            if (!touches(a)) {
                continue;
            }
            if (a.getKind() == KIND_ELEVATOR && a.hasWaypoints()) {
                a.startElevator();
                return true;
            }
            if (up && a.isOpenExit() && !leaving) {
                leaving = true;
                queue(EVENT_EXIT, 0);
                return true;
            }
        }
        return false;
    }

    private void fire() {
        byte weapon = player.getWeapon();
        if (weapon == 0) {
            catchAhead();
            return;
        }
        if (player.getAmmo(weapon) == 0) {
            return;
        }
        player.addAmmo(weapon, -1);
        int dir = player.getFacing() == 1 ? -1 : 1;
        int x = dir > 0 ? player.getRight() : player.getLeft();
        // Crouching, the player shoots low, along the floor.
        int y = player.getPosture() == 1 ? player.getY() - 5 : player.getTop() + 15;
        if (weapon == 4) {
            Bomb grenade = (Bomb)bullets.popHead();
            if (grenade != null) {
                grenade.initTimed(x, y, dir * 4096, 0);
            }
        } else {
            // Player shots are kinds 2 to 4, doing weapon 1 to 3 damage.
            spawnBullet(x, y, dir * 16384, 0, (byte)(weapon + 1));
        }
        player.show(Player.ANIM_FIRE, false, time);
    }

    /**
     * The melee catch on the first catchable object within 16 pixels ahead: an enemy facing away
     * is taken down, one facing the player turns on him, a crate takes a hit, and the boss, once
     * down, is caught, which ends him and opens the exit.
     */
    private static void catchAhead() {
        int x = player.getFacing() == 1 ? player.getLeft() - 16 : player.getRight();
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            Actor a = GameScreen.mapItems[i];
            if (!a.isCatchable() || !intersects(x, player.getTop(), 16, player.getHeight(), a.getLeft(), a.getTop(), a.getWidth(), a.getHeight())) {
                continue;
            }
            if (a.getKind() == KIND_CRATE) {
                a.addCounter((byte)-1);
            } else if (a.getSubState() == 40) {
                if (a.getState() == 31) {
                    bossEnding = true;
                    openExit();
                }
            } else if (a.getFacing() == player.getFacing()) {
                a.startTakenDown(time);
            } else {
                a.startSuspicion(time);
            }
            return;
        }
    }

    private static void openExit() {
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            Actor a = GameScreen.mapItems[i];
            if (a.getKind() == KIND_DOOR && a.getSubState() == 10) {
                a.setSubState((byte)11);
            }
        }
    }

    /** Kind 1 is an enemy shot; dx and dy are fixed point, 1024 a pixel a tick. */
    public final void spawnBullet(int x, int y, int dx, int dy, byte kind) {
        Bomb bullet = (Bomb)bullets.popHead();
        if (bullet != null) {
            bullet.initPlain(x, y, dx, dy, kind);
        }
    }

    private void updateItem(Actor a) {
        boolean wasActive = a.isActive();
        a.update(time);
        if (a.getKind() == KIND_PICKUP && wasActive && !a.isActive()) {
            coins++;
        }
        if (state != STATE_PLAY) {
            return;
        }
        if (a.getKind() == KIND_MINE && a.isActive() && a.hasPendingHit() && touches(a)) {
            a.addCounter((byte)-1);
        }
        if (a.getKind() == KIND_BEAM && a.hasPendingHit() && !alerted && beamTouches(a)) {
            raiseAlert();
        }
    }

    private static boolean touches(Actor a) {
        return playerIn(a.getLeft(), a.getTop(), a.getWidth(), a.getHeight());
    }

    /** True when the player's box overlaps the box at (x, y) of w by h. */
    private static boolean playerIn(int x, int y, int w, int h) {
        return intersects(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight(), x, y, w, h);
    }

    /** Samples the beam every 4 pixels against the player's box. */
    private static boolean beamTouches(Actor beam) {
        int x1 = beam.getLinePoint(0);
        int y1 = beam.getLinePoint(1);
        int dx = beam.getLinePoint(2) - x1;
        int dy = beam.getLinePoint(3) - y1;
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 4 + 1;
        for (int i = 0; i <= steps; i++) {
            if (playerIn(x1 + dx * i / steps, y1 + dy * i / steps, 1, 1)) {
                return true;
            }
        }
        return false;
    }

    private void updateBullets() {
        Sprite s = bullets.getFront();
        while (s != null) {
            Sprite newer = s.getPrev();
            Bomb b = (Bomb)s;
            b.update(time);
            if (b.getMode() == 11 ? grenadeBursts(b) : bulletStops(b)) {
                b.setActive(false);
                bullets.pushTail(b);
            }
            s = newer;
        }
    }

    /** A shot stops at a solid tile, or at the first thing it hits. */
    private boolean bulletStops(Bomb b) {
        if (solid(cell(b.getX()), cell(b.getTop()))) {
            return true;
        }
        if (b.getKind() == 1) {
            if (state == STATE_PLAY && playerIn(b.getLeft(), b.getTop(), b.getWidth(), b.getHeight())) {
                player.addHealth(-10);
                return true;
            }
            return false;
        }
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            Actor a = GameScreen.mapItems[i];
            if (a.isActionable() && hits(b, a.getLeft(), a.getTop(), a.getWidth(), a.getHeight())) {
                a.addCounter((byte)(1 - b.getKind()));
                return true;
            }
        }
        return false;
    }

    private static boolean hits(Bomb b, int x, int y, int w, int h) {
        return intersects(b.getLeft(), b.getTop(), b.getWidth(), b.getHeight(), x, y, w, h);
    }

    /** A grenade bursts once it comes down on a solid tile or runs into a wall. */
    private boolean grenadeBursts(Bomb b) {
        boolean landed = b.getY() > b.getOldY() && solid(cell(b.getX()), cell(b.getY()));
        if (!landed && !solid(cell(b.getX()), cell(b.getTop()))) {
            return false;
        }
        // The blast is a 60 pixel square standing on the burst point.
        int x = b.getX();
        int y = b.getY();
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            Actor a = GameScreen.mapItems[i];
            if (!a.isActionable() || !intersects(a.getLeft(), a.getTop(), a.getWidth(), a.getHeight(), x - 30, y - 60, 60, 60)) {
                continue;
            }
            if (a.getKind() == KIND_ENEMY) {
                a.startBlownDown(time);
            } else {
                a.addCounter((byte)-a.getCounter());
            }
        }
        if (playerIn(x - 30, y - 60, 60, 60)) {
            player.addHealth(-50);
        }
        blastX = x;
        blastY = y;
        blastTime = time;
        return true;
    }

    /** Weapon changes come on the release of '#' (next) and '*' (previous). */
    public final void handleKey(int slot) {
        if (slot == 17 || slot == 18) {
            player.nextWeapon(slot == 17 ? 1 : -1);
            hudRefresh = true;
        }
    }

    public final void prepareEvents() {
        // Slot 6 left held, as hideNotify and a long stall leave it, asks for the pause menu too.
        if (GameScreen.keyHeld[6]) {
            GameScreen.keyHeld[6] = false;
            queue(EVENT_PAUSE, 0);
        }
        if (saveDirty) {
            saveDirty = false;
            GameScreen.saveGame();
        }
    }

    /** Takes the oldest event into event[0] (type) and event[1] (value); 0 when none. */
    public final int pollEvents(byte[] event) {
        if (queued == 0) {
            return 0;
        }
        event[0] = events[0];
        event[1] = events[1];
        queued -= 2;
        System.arraycopy(events, 2, events, 0, queued);
        return event[0];
    }

    private static void queue(byte type, int value) {
        for (int i = 0; i < queued; i += 2) {
            if (type != EVENT_MESSAGE && events[i] == type) {
                return;
            }
        }
        if (queued < events.length) {
            events[queued++] = type;
            events[queued++] = (byte)value;
        }
    }

    public final void handleEvents(byte[] event) {
        GameScreen screen = GameScreen.current;
        String[] texts = GameScreen.texts;
        switch (event[0]) {
            case EVENT_MESSAGE:
                Dialog.showDialog(0, 0, texts[MESSAGE_BASE + event[1]].toCharArray(), texts[53].toCharArray(), GameScreen.font, screen, 1);
                break;
            case EVENT_PAUSE:
                // 0 continues, 2 quits to the main menu; the middle entry switches sound itself.
                int choice = Dialog.showDialog(5, 6, null, null, GameScreen.font, screen, 1);
                // showNotify, while the menu was open, asked for it again: it is served.
                GameScreen.keyHeld[6] = false;
                if (choice == 2) {
                    toMenu((byte)0);
                }
                break;
            case EVENT_LOST:
                toMenu((byte)10);
                break;
            case EVENT_EXIT:
                GameScreen.score += 500;
                if (GameScreen.unlockedLevels < GameScreen.currentLevel + 2 && GameScreen.currentLevel < 7) {
                    GameScreen.unlockedLevels = (byte)(GameScreen.currentLevel + 2);
                }
                saveData.takeFrom(player);
                GameScreen.saveGame();
                toMenu((byte)12);
                break;
        }
    }

    private static void toMenu(byte mode) {
        GameScreen.nextState = mode;
        GameScreen.nextParam = 1;
        GameScreen.requestMenu();
    }

    /** Draws the world moved by (dx, dy): tiles, objects, bullets, the player, then the HUD. */
    public final void drawAt(Graphics g, int dx, int dy) {
        int col = offsetX / TILE;
        int row = offsetY / TILE;
        if (frameDirty || repaintNeeded || col != bufferCol || row != bufferRow) {
            fillBuffer(col, row);
            frameDirty = repaintNeeded = false;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, viewTop, 240, viewHeight);
        g.drawImage(GameScreen.bufferImage, col * TILE + dx, row * TILE + dy, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            GameScreen.mapItems[i].draw(g, time, -dx, -dy);
        }
        for (Sprite s = bullets.getFront(); s != null; s = s.getPrev()) {
            s.draw(g, time, -dx, -dy);
        }
        player.draw(g, time, -dx, -dy);
        if (blastTime >= 0) {
            g.setClip(0, viewTop, 240, viewHeight);
            if (GameScreen.effectAnim.drawAnimated(g, 3, time - blastTime, blastX + dx, blastY + dy, (byte)0, false) == -1) {
                blastTime = -1;
            }
        }
        drawHud(g);
    }

    /** Draws the tiles of both layers, layer 1 behind, from cell (col, row) into the view buffer. */
    private void fillBuffer(int col, int row) {
        Graphics g = GameScreen.bufferGraphics;
        g.setColor(0x101018);
        g.fillRect(0, 0, GameScreen.bufferCols * TILE, GameScreen.bufferRows * TILE);
        for (int layer = 1; layer >= 0; layer--) {
            for (int r = 0; r < GameScreen.bufferRows; r++) {
                for (int c = 0; c < GameScreen.bufferCols; c++) {
                    int tile = GameScreen.tileMap.getTile(layer, col + c, row + r);
                    if (tile != 0) {
                        GameScreen.tilesets[layer].drawTile(g, tile, c * TILE, r * TILE);
                    }
                }
            }
        }
        bufferCol = col;
        bufferRow = row;
    }

    /**
     * Top bar: portrait (portraits.aej still 0 to 2 by health), health bar, weapon icon
     * (display.aej stills 0 to 4) with its ammo, lives (still 10). Bottom bar: the lamps of
     * hudFlags (stills 5 to 9). A weapon picked up or changed frames the icon for a second.
     */
    private void drawHud(Graphics g) {
        if (hudRefresh || weaponPicked) {
            hudRefresh = weaponPicked = false;
            hudFlashEnd = time + 1000;
        }
        g.setClip(0, 0, 240, 320);
        int health = player.getHealth();
        GameScreen.portraitAnim.drawStill(g, health > 60 ? 0 : health > 25 ? 1 : 2, 12, 19, (byte)0);
        g.setColor(0x404040);
        g.fillRect(24, 7, 62, 6);
        g.setColor(health > 25 ? 0x00C000 : 0xE00000);
        g.fillRect(25, 8, health * 60 / 100, 4);
        byte weapon = player.getWeapon();
        GameScreen.displayAnim.drawStill(g, weapon, 112, 17, (byte)0);
        if (time < hudFlashEnd) {
            g.setColor(0xB9F72A);
            g.drawRect(102, 2, 20, 16);
        }
        if (weapon != 0) {
            GameScreen.font.drawString(g, String.valueOf(player.getAmmo(weapon)), 126, 4, Graphics.LEFT | Graphics.TOP);
        }
        GameScreen.displayAnim.drawStill(g, 10, 206, 15, (byte)0);
        GameScreen.font.drawString(g, "x" + GameScreen.lives, 214, 4, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < hudFlags.length; i++) {
            if (hudFlags[i]) {
                GameScreen.displayAnim.drawStill(g, 5 + i, 12 + i * 14, 300, (byte)0);
            }
        }
    }

    private static int cell(int v) {
        return v < 0 ? -1 : v / TILE;
    }

    private static boolean solid(int col, int row) {
        return GameScreen.tilesets[0].isSolid(col, row, GameScreen.tileMap.getTile(0, col, row));
    }
}
