/*
 * Runs every non-player map object of a level in one Sprite subclass: crates, pickups, doors,
 * sweeping beams, triggers, mines, props, decor, elevators, traps and enemies. Its many fields are
 * shared between kinds and mean something only for the kind its init method sets. Level loading
 * calls one static read method per record. That method reads the record's fields, offsets the
 * sub-type byte into the kind's stateId range and calls the matching private init. Each tick,
 * update dispatches on stateKind to that kind's logic, and draw dispatches to a paint method and
 * then plays any pending effect. Objects act on each other through the GameScreen.mapItems array
 * and on game state through GameWorld statics, with all damage going through addCounter.
 */
package game.playw.alexa;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One map object whose behaviour is chosen by stateKind, which one of the init methods sets, and
 * refined by stateId. The static read methods build an instance from one level stream record.
 * update runs its logic each tick and draw draws it.
 */
public final class Actor extends Sprite {

    // State kinds (stateKind)
    private static final byte KIND_CRATE    = 1;
    /**
     * Kinds are told apart only through switch statements in update, draw and the predicate
     * methods, so a new kind needs a case in each. KIND_DOOR is 0, which is also the default value
     * a byte field holds before any init method runs.
     */
    private static final byte KIND_PICKUP   = 9;
    private static final byte KIND_DOOR     = 0;
    private static final byte KIND_ELEVATOR = 7;
    private static final byte KIND_BEAM     = 2;
    private static final byte KIND_ENEMY    = 10;
    private static final byte KIND_PROP     = 5;
    private static final byte KIND_MINE     = 4;
    private static final byte KIND_TRIGGER  = 3;
    private static final byte KIND_TRAP     = 8;
    private static final byte KIND_DECOR    = 6;

    /**
     * Wait times for a suspicious enemy, in the units of the t passed to update. waitTime picks
     * the first entry for levels 0–1, the second for levels 2–4 and the third for higher levels.
     */
    public static final int[] waitTimes = {
        3000, 3000, 2000
    };

    /**
     * Offsets added to getY() to set a bullet's spawn height, indexed by choice. Every table
     * indexed by choice has two rows or entries, so choice must stay 0 or 1.
     */
    public static final byte[] shotHeights = { -48, -35 };

    /**
     * Animation ids indexed by lane. lane comes straight from the enemy record, so it must be 0, 1
     * or 2 for these three-entry tables.
     */
    public static final byte[] idleFrames  = { 28, 29, 30 };
    public static final byte[] walkFrames  = { 0, 1, 2 };
    public static final byte[] takenDownFrames  = { 12, 13, 14 };
    /**
     * Indexed as [choice][lane]. The row is one of two attack poses and the column is the lane, so
     * choice 1 on lane 2 gives animation 11.
     */
    public static final byte[][] attackFrames = {
        { 6, 7, 8 },
        { 9, 10, 11 }
    };
    /**
     * Death animations used by startBlownDown, indexed the same way as attackFrames.
     */
    public static final byte[][] blownDownFrames = {
        { 15, 16, 17 },
        { 22, 23, 24 }
    };
    /**
     * Used by startShotDown. The second row equals the second row of blownDownFrames, so when
     * choice is 1 both deaths play the same animation.
     */
    public static final byte[][] shotDownFrames = {
        { 18, 19, 20 },
        { 22, 23, 24 }
    };
    /**
     * Indexed by the player's posture, which updateBoss stores in choice. The fire animation plays
     * once per boss shot, and the pause animation plays after every third shot.
     */
    public static final byte[] bossFireFrames = { 1, 10 };
    public static final byte[] bossPauseFrames = { 3, 11 };

    /**
     * Selects which init, update, predicate and paint branch applies to this object. It is set
     * once by the init method.
     */
    private byte stateKind;
    /**
     * Sub-type id, with ranges taken from the read methods: doors 10–11, crates 13–14, triggers
     * 15–20, props 21–23, decor 24–28, traps 29–30, pickups 31–36 and enemies 37–40. Beams, mines
     * and elevators all use 70, so stateKind is what tells them apart.
     */
    private byte stateId;
    /**
     * Remaining hits for crates, beams, mines, traps and enemies. addCounter changes it and clamps
     * it at 0, and paintCrate and paintTrap also read it to pick the intact or broken image.
     */
    private byte counter;
    /**
     * stateId of the pickup that dropPickup creates. The read methods add 31 to the stored byte,
     * so a stored 0 gives 31, which drops nothing.
     */
    private byte dropId;
    /**
     * Half the side of the square blast area that explode checks for mines and traps.
     */
    private byte radius;

    /**
     * Incremented once for every type-15 trigger created. Each such trigger first copies the
     * current value into its noteIndex, so the first one created gets the starting count.
     */
    public static byte noteCount;
    /**
     * Position of this note trigger in creation order. touchTrigger adds a per-level base to it to
     * choose the message id.
     */
    private byte noteIndex;
    /**
     * Works like noteCount for type-16 triggers. On level 7, touchTrigger separates the trigger
     * with index 0 from all later ones.
     */
    public static byte keyCount;
    private byte keyIndex;

    /**
     * The beam line runs from (x1, y1) to (x2, y2). computeBeam recomputes it each tick while the
     * beam has hits left, and getLinePoint exposes it.
     */
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    /**
     * For a beam, the current sweep angle. For an enemy, the sight direction given to canSee: 0
     * goes with facing 0 and 180 with facing 1, and every place that changes facing updates it.
     */
    private int angle;
    /**
     * Current sweep runs from angleA to angleB. computeBeam swaps the two at each end so the beam
     * swings back.
     */
    private int angleA;
    private int angleB;
    /**
     * Passed to GameWorld.sweepAngle together with the time elapsed since startTime.
     */
    private int sweepRate;
    /**
     * Time at which the current beam sweep began. computeBeam resets it at each reversal, and
     * setStartTime lets callers align it.
     */
    private long startTime;
    private byte beamLength;
    /**
     * Turns on the blinking frame and label drawn by paintPickup, paintTrigger and paintElevator.
     * Each one is turned off when the object is used.
     */
    private boolean highlighted;

    /**
     * +1 or -1, the step through the waypoint list. It reverses at either end, so elevators and
     * walking enemies go back and forth along their points.
     */
    private byte direction;
    /**
     * Added to y each tick while the elevator moves: -750 when the next waypoint has a smaller y,
     * otherwise +750.
     */
    private int liftSpeed;
    /**
     * curIndex is the waypoint just left and nextIndex the one being approached. Both are point
     * numbers, not array slots.
     */
    private byte curIndex;
    private byte nextIndex;
    /**
     * Flat array of x,y pairs: point i is stored at 2i and 2i+1. Point 0 is always the object's
     * own start position, written by the read methods.
     */
    private int[] waypoints;
    /**
     * Added to the raw x field by walk: -817 when the next waypoint lies at a smaller x, otherwise
     * +817.
     */
    private int walkStep;
    /**
     * Row index for attackFrames, shotHeights and the death tables. For normal enemies it comes
     * from GameWorld.randomChoice; for the boss it is the player's posture.
     */
    private byte choice;
    /**
     * Column index for the per-lane animation tables, read once from the enemy record.
     */
    private byte lane;

    /**
     * 0 or 1. It is passed to the enemy animation as the draw direction and decides which hit-box
     * edge bullets leave from.
     */
    private byte facing;
    /**
     * How long an enemy waits in state 24 before shooting again, taken from the level record.
     */
    private long delay;
    /**
     * Shots the boss has fired in its current burst. It is reset to 0 after each pause.
     */
    private byte hits;
    /**
     * Makes touchTrigger and touchPickup act only once per object.
     */
    private boolean done;

    /**
     * Pending effect animation. effectPlays counts remaining plays, effectStart is the time origin
     * passed to drawAnimated, and effectActive tells draw whether to call drawEffect.
     */
    private byte effectPlays;
    private int effectX;
    private int effectY;
    private long effectStart;
    private boolean effectActive;
    private byte effectId;

    /**
     * Says whether a blast from explode may hit this object. A positive counter is required,
     * so an object already driven to zero is never hit again, and chained blasts stop. Enemy 40
     * only counts once the boss is active.
     */
    public final boolean isActionable() {
        if (!active || counter <= 0) return false;

        // Crate 13 never qualifies, so its 99 hits are never lost to a blast. Crate 14 and every
        // armed beam, mine and trap can be hit.
        switch (stateKind) {
            case KIND_CRATE:
                if (stateId == 14) return true;
                return false;
            case KIND_ENEMY:
                switch (stateId) {
                    case 37:
                    case 38:
                        return true;
                    case 39:
                        return false;
                    case 40:
                        return (GameWorld.bossActive);
                }
                // Reached only for enemy ids outside 37–40.
                return (stateId == 14);
            case KIND_BEAM:
            case KIND_MINE:
            case KIND_TRAP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Qualifies crates of both types and every active enemy except 39. Unlike isActionable it
     * ignores counter, and the boss stays active after its counter reaches zero because
     * startShotDown leaves active set for it, so the boss still passes here.
     */
    public final boolean isCatchable() {
        if (!active) return false;
        switch (stateKind) {
            case KIND_CRATE:
                return true;
            case KIND_ENEMY:
                if (stateId == 39) return false;
                return true;
            default:
                return false;
        }
    }

    /**
     * Kinds whose init never sets counter (doors, pickups, props, decor, elevators, triggers) keep
     * the default 0 and always report false.
     */
    public final boolean hasPendingHit() {
        return (counter > 0);
    }

    /**
     * Starts an effect animation at a world point. frames is the number of complete plays, which
     * drawEffect counts down. Every call here passes 1.
     */
    private final void setEffect(int x, int y, long t, byte effectType, byte frames) {
        this.effectX = x;
        this.effectY = y;
        this.effectPlays = frames;
        this.effectStart = t;
        this.effectId = effectType;
        this.effectActive = true;
    }

    /**
     * Plays the effect relative to the camera, 18 pixels below the stored point, within the view
     * band clip.
     */
    private final void drawEffect(Graphics g, long t, int camX, int camY) {
        g.setClip(0, GameWorld.viewTop, 240, GameWorld.viewHeight);
        int frame = GameScreen.effectAnim.drawAnimated(g, effectId, t - effectStart, effectX - camX, effectY - camY + 18, (byte)0, false);
        // drawAnimated returns -1 once a non-looping play has finished. That uses up one play;
        // with a single play, effectPlays drops to 0 and the effect switches off without moving.
        if (frame == -1 && effectPlays > 0) {
            effectPlays--;
            if (effectPlays == 0) {
                effectActive = false;
                return;
            }
            // When further plays remain, the effect restarts at the current time up to 20 units
            // away from where it was. The offsets add up, so repeated plays wander.
            effectX += GameWorld.random(-20, 20);
            effectY += GameWorld.random(-20, 20);
            effectStart = GameWorld.now();
        }
    }

    public final byte getFacing() {
        return facing;
    }

    /**
     * Only door stateId 11 reports true. paintDoor draws a different image for door 11 than for
     * door 10.
     */
    public final boolean isOpenExit() {
        switch (stateKind) {
            case KIND_DOOR:
                if (stateId == 11) return true;
                break;
        }
        return false;
    }

    /**
     * which = 0, 1, 2, 3 selects x1, y1, x2, y2. Any other value returns -1, which callers cannot
     * tell apart from a real coordinate, so only 0–3 should be passed.
     */
    public final int getLinePoint(int which) {
        switch (which) {
            case 0: return x1;
            case 1: return y1;
            case 2: return x2;
            case 3: return y2;
        }
        return -1;
    }

    /**
     * Same table as isActionable, but it ignores active and counter, and it counts boss 40 whether
     * or not the boss is active.
     */
    public final boolean isStriking() {
        switch (stateKind) {
            case KIND_CRATE:
                if (stateId == 14) return true;
                break;
            case KIND_BEAM:
            case KIND_MINE:
            case KIND_TRAP:
                return true;
            case KIND_ENEMY:
                switch (stateId) {
                    case 37:
                    case 38:
                        return true;
                    case 39:
                        return false;
                    case 40:
                        return true;
                }
                break;
        }
        return false;
    }

    /**
     * waypoints.length >> 1 is the point count: length 4 means 2 points. The read methods always
     * store the start point, so a record with zero extra points gives one point and the object
     * never moves.
     */
    public final boolean hasWaypoints() {
        return (waypoints != null && (waypoints.length >> 1) > 1);
    }

    /**
     * Advances the ping-pong walk. With 3 points, direction 1 and nextIndex 2, the next call gives
     * curIndex 2 and a nextIndex of 3, which is out of range, so nextIndex becomes 1 and direction
     * becomes -1. From curIndex 0 going backwards, nextIndex -1 becomes 1 and direction +1.
     * Starting from init (both indexes 0, direction 1), the first call moves toward point 1.
     */
    private final void nextWaypoint() {
        curIndex = nextIndex;
        nextIndex += direction;
        if (nextIndex >= waypoints.length >> 1) {
            nextIndex = (byte)(curIndex - 1);
            direction = -1;
        }
        if (nextIndex < 0) {
            nextIndex = 1;
            direction = 1;
        }
        // Only the x values decide the walk direction. A target at the same x counts as rightward,
        // with facing 0 and angle 0.
        if (waypoints[curIndex << 1] > waypoints[nextIndex << 1]) {
            walkStep = -817;
            facing = 1;
            angle = 180;
        } else {
            walkStep = 817;
            facing = 0;
            angle = 0;
        }
    }

    /**
     * Case 13 gets 99 hits and case 14 gets 3. Only 3 matches the damage frames in paintCrate and
     * the sizes in resizeCrate.
     */
    private void initCrate(byte subId, byte dropId, int x, int y) {
        stateKind = KIND_CRATE;
        stateId = subId;
        this.dropId = dropId;
        setX(x);
        setY(y);
        switch (stateId) {
            // Crate 13 is never hit by a blast, since isActionable accepts only crate 14. Any
            // other sub-id keeps counter 0.
            case 13: this.counter = 99; break;
            case 14: this.counter = 3;  break;
        }
        setHitWidth(41);
        setHitHeight(50);
        active = true;
    }

    /**
     * Called both by readPickup at load time and by dropPickup during play. Clearing done lets
     * touchPickup fire once. counter stays 0, so blasts ignore pickups.
     */
    private void initPickup(byte subId, int x, int y) {
        stateKind = KIND_PICKUP;
        stateId = subId;
        setX(x);
        setY(y);
        setHitWidth(39);
        setHitHeight(20);
        active = true;
        highlighted = true;
        done = false;
    }

    /**
     * Door 11 is the exit reported by isOpenExit. No update logic runs for doors, so a door keeps
     * its sub-id unless setSubState changes it.
     */
    private void initDoor(byte subId, byte variant, int x, int y) {
        stateKind = KIND_DOOR;
        stateId = subId;
        setX(x);
        setY(y);
        setHitWidth(40);
        setHitHeight(69);
        active = true;
    }

    /**
     * The beam swings between angleStart and angleEnd. One hit (counter 1) switches it off, since
     * computeBeam and paintBeam act only while counter > 0.
     */
    private void initBeam(int angleStart, int angleEnd, int sweepRate, byte beamLength, int x, int y) {
        stateKind = KIND_BEAM;
        // counter 1 means the first hit that reaches addCounter drops it to 0. From then on
        // computeBeam stops updating the line and paintBeam stops drawing it.
        stateId = 70;
        angleA = angleStart;
        angleB = angleEnd;
        this.sweepRate = sweepRate;
        this.beamLength = beamLength;
        counter = 1;
        setX(x);
        setY(y);
        setHitWidth(10);
        setHitHeight(22);
        active = true;
    }

    /**
     * Types 15 and 16 take a sequence number from a static counter shared by every instance. The
     * number therefore reflects load order, and touchTrigger uses it to pick a message. Type 17 sets
     * the respawn point as soon as it is created, not when touched.
     */
    private void initTrigger(byte subId, int x, int y) {
        stateKind = KIND_TRIGGER;
        stateId = subId;
        switch (stateId) {
            case 15:
                // The shared count keeps rising with every note trigger created, and this object
                // keeps the value it had before the increment.
                noteIndex = noteCount;
                noteCount++;
                break;
            case 16:
                keyIndex = keyCount;
                keyCount++;
                break;
            case 17:
                GameWorld.respawnX = x;
                GameWorld.respawnY = y;
                break;
            // Trigger 19 starts highlighted, so paintTrigger shows its frame and label until
            // touchTrigger clears the flag.
            case 19:
                highlighted = true;
                break;
        }
        done = false;
        setX(x);
        setY(y);
        setHitWidth(20);
        setHitHeight(20);
        active = true;
    }

    /**
     * radius is half the side of the blast square used by explode.
     */
    private void initMine(byte r, int x, int y) {
        stateKind = KIND_MINE;
        stateId = 70;
        // One hit is enough: addCounter takes it to 0, plays effect 3 and blasts the area through
        // explode.
        counter = 1;
        radius = r;
        setX(x);
        setY(y);
        setHitWidth(16);
        setHitHeight(6);
        active = true;
    }

    private void initProp(byte subId, int x, int y) {
        stateKind = KIND_PROP;
        stateId = subId;
        setX(x);
        setY(y);
        // These hit boxes feed getWidth and getHeight, which explode and the touch tests use.
        switch (stateId) {
            case 21:
                setHitWidth(41);
                setHitHeight(47);
                break;
            case 22:
                setHitWidth(9);
                setHitHeight(15);
                break;
            case 23:
                setHitWidth(16);
                setHitHeight(36);
                break;
        }
        active = true;
    }

    private void initDecor(byte subId, int x, int y) {
        stateKind = KIND_DECOR;
        stateId = subId;
        setX(x);
        setY(y);
        switch (stateId) {
            case 24:
                setHitWidth(19);
                setHitHeight(17);
                break;
            case 25:
                setHitWidth(14);
                setHitHeight(11);
                break;
            case 26:
                setHitWidth(12);
                setHitHeight(24);
                break;
            case 27:
                setHitWidth(25);
                setHitHeight(26);
                break;
            case 28:
                setHitWidth(25);
                setHitHeight(26);
                break;
        }
        active = true;
    }

    private void initElevator(int x, int y) {
        stateKind = KIND_ELEVATOR;
        stateId = 70;
        setX(x);
        setY(y);
        setHitWidth(60);
        setHitHeight(65);
        curIndex = 0;
        nextIndex = 0;
        // waypoints stays null until readElevator calls setWaypointCount. paintElevator reads
        // waypoints.length while highlighted, and startElevator indexes the array, so both need
        // the waypoints set first.
        waypoints = null;
        direction = 1;
        highlighted = true;
        active = true;
    }

    private void initTrap(byte subId, byte radius, int x, int y) {
        stateKind = KIND_TRAP;
        // Like a mine, one hit detonates a trap through addCounter. paintTrap then switches to the
        // image for counter 0.
        counter = 1;
        stateId = subId;
        this.radius = radius;
        setX(x);
        setY(y);
        switch (stateId) {
            case 29:
                setHitWidth(50);
                setHitHeight(75);
                break;
            case 30:
                setHitWidth(11);
                setHitHeight(25);
                break;
        }
        active = true;
    }

    /**
     * Sets up enemy 37–40 in startState, which readEnemy gives as 22, the idle watch state of
     * updateRoute. Hit points grow with the level: 37 and 38 get level + 1, boss 40 gets level +
     * 6, and 39 keeps 0. For example, level 2 gives a guard 3 hits and the boss 8. Any facing
     * other than 1 gets angle 0.
     */
    public final void initEnemy(byte subId, byte lane, byte dropId, byte facing, int extra, int delay, int x, int y, byte startState) {
        stateKind = KIND_ENEMY;
        stateId = subId;
        this.lane = lane;
        this.facing = facing;
        this.dropId = dropId;
        this.delay = delay;
        choice = 0;
        setState(startState, 0L);
        switch (stateId) {
            case 37:
            case 38:
                // lane indexes idleFrames directly, so it must be 0–2.
                setAnimation((byte)0, idleFrames[this.lane], true);
                counter = (byte)(GameScreen.currentLevel + 1);
                break;
            case 39:
                setAnimation((byte)0, 0, true);
                break;
            case 40:
                setAnimation((byte)0, 0, true);
                counter = (byte)(GameScreen.currentLevel + 6);
                break;
        }
        active = true;
        setX(x);
        setY(y);
        setHitWidth(24);
        setHitHeight(66);
        curIndex = 0;
        nextIndex = 0;
        waypoints = null;
        direction = 1;
        switch (facing) {
            case 1:
                this.angle = 180;
                break;
            default:
                this.angle = 0;
                break;
        }
    }

    public final byte getKind() {
        return stateKind;
    }

    public final byte getSubState() {
        return stateId;
    }

    public final void setStartTime(long t) {
        startTime = t;
    }

    public final void setSubState(byte subId) {
        stateId = subId;
    }

    public final byte getCounter() {
        return counter;
    }

    /**
     * Adds amount to counter: negative for damage, as in explode, which passes minus the full
     * counter. Then it reacts. At zero or below, an active object drops its pickup, mines and
     * traps blast, and enemies start dying; counter is then clamped to 0. Crates resize next, and
     * a hit enemy that was walking, idling or suspicious turns and fires. Example: a crate at 3
     * hit by -1 keeps its full box; a further -2 reaches 0, drops the pickup, and resizeCrate
     * shrinks and deactivates it.
     */
    public final void addCounter(byte amount) {
        // break block skips only the counter change. The zero check and the reactions below still
        // run.
        block: {
        switch (stateKind) {
            case KIND_ENEMY:
                // Enemy 39 is never hurt; enemy 40 only once the boss is active
                switch(stateId) {
                    case 39:
                        break block;
                    case 40:
                        if (!GameWorld.bossActive) {
                            break block;
                        }
                        break;
                }
            // Enemies 37 and 38, the boss once bossActive is set, and every non-enemy kind reach
            // this line and take the change.
            default:
                counter += amount;
        }
        }
        // Checking active means the death steps do not run again for an object that has already
        // been deactivated. Mines and traps are deactivated just below, crates in resizeCrate and
        // non-boss enemies in startShotDown.
        if (counter <= 0) {
            if (active) {
                dropPickup();
                switch (stateKind) {
                    case KIND_MINE:
                    case KIND_TRAP:
                        setEffect(getX(), getY() - (getHeight() >> 1), GameWorld.now(), (byte)3, (byte)1);
                        // counter is already zero or below at this point, so isActionable rejects
                        // this object, and a mine set off by this blast cannot chain back into it.
                        explode();
                        active = false;
                        break;
                    case KIND_ENEMY:
                        startShotDown(GameWorld.now());
                        break;
                }
            }
            // Clamping matters because paintCrate and paintTrap choose images by exact counter
            // values. An overshoot such as -2 would otherwise fall into the default case.
            counter = 0;
        }
        switch (stateKind) {
            case KIND_CRATE:
                resizeCrate();
                setEffect(getX(), getTop(), GameWorld.now(), (byte)4, (byte)1);
                break;
            case KIND_ENEMY:
                // A hit while walking, idling or already suspicious makes the enemy turn to the
                // player and open fire at once. A dying enemy (state 32 from startShotDown) is
                // excluded, because that state was set just above.
                if (state == 22 || state == 20 || state == 23) {
                    if (state != 23) {
                        // State 23 was entered through startSuspicion or updateRoute, and both
                        // already called saveState. Skipping it here keeps the state saved before
                        // suspicion.
                        saveState();
                    }
                    if (GameWorld.player.getX() < getX()) {
                        facing = (byte)1;
                        angle = 180;
                    } else {
                        facing = (byte)0;
                        angle = 0;
                    }
                    if (!GameWorld.alerted) {
                        GameWorld.raiseAlert();
                    }
                    choice = GameWorld.randomChoice();
                    setState((byte)21, GameWorld.now());
                    setAnimation((byte)0, attackFrames[choice][lane], false);
                }
                break;
        }
    }

    /**
     * The blast square is 2·radius on each side, centred on getX() and reaching from getY() −
     * 2·radius up to getY(). For example, radius 30 at (100, 200) covers x 70–130 and y 140–200.
     * Every actionable object inside is driven to exactly zero, and a player overlapping the
     * square loses 50 health.
     */
    private final void explode() {
        // The loop re-reads GameScreen.mapItems on every pass, because a destroyed object's
        // dropPickup may replace the array with a longer one. Appended pickups are visited too but
        // are not actionable.
        for (int i = 0; i < GameScreen.mapItems.length; i++) {
            if (GameScreen.mapItems[i].isActionable() && GameScreen.mapItems[i] != this) {
                if (GameWorld.intersects(GameScreen.mapItems[i].getLeft(), GameScreen.mapItems[i].getTop(), GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight(), getX() - radius, getY() - (radius << 1), radius << 1, radius << 1)) {
                    // Passing minus the current counter takes the target to exactly 0 and runs its
                    // whole death path. That includes its own explode if it is a mine or trap,
                    // which is how blasts chain.
                    GameScreen.mapItems[i].addCounter((byte)(-GameScreen.mapItems[i].getCounter()));
                }
            }
        }
        if (GameWorld.intersects(GameWorld.player.getLeft(), GameWorld.player.getTop(), GameWorld.player.getWidth(), GameWorld.player.getHeight(), getX() - radius, getY() - (radius << 1), radius << 1, radius << 1)) {
            GameWorld.player.addHealth(-50);
        }
    }

    /**
     * Drops an idle pickup whose stateId is dropId at this position. A dropId of 31 means
     * nothing is dropped. The mapItems array is grown by one and replaced, so any loop over it
     * must re-read the length.
     */
    private final void dropPickup() {
        if (this.dropId != 31) {
            GameScreen.mapItems = GameWorld.appendSlots(GameScreen.mapItems, 1);
            GameScreen.mapItems[GameScreen.mapItems.length - 1] = new Actor();
            GameScreen.mapItems[GameScreen.mapItems.length - 1].initPickup(this.dropId, getX(), getY());
        }
    }

    /**
     * Counter 0 shrinks the box to 41×19 and deactivates the crate. Counters 1–3 keep the full
     * 41×50 box. Larger values, such as crate 13's 99, leave the box as it is.
     */
    private final void resizeCrate() {
        switch (counter) {
            case 0:
                setHitWidth(41);
                setHitHeight(19);
                active = false;
                break;
            case 1:
            case 2:
            case 3:
                setHitWidth(41);
                setHitHeight(50);
                break;
        }
    }

    /**
     * Returns the hit box height, not the image height. explode, the touch tests and the blast
     * effect position all rely on it.
     */
    public final int getHeight() {
        return hitHeight;
    }

    public final int getWidth() {
        return hitWidth;
    }

    /**
     * Only enemies 37–40 have an animation set. Every other stateId gives null, so paintEnemy and
     * startSuspicion must be used only with those.
     */
    private final Animation enemyAnimation() {
        switch(stateId) {
            case 37:
            case 38:
                return GameScreen.enemyAnim;
            case 39:
            case 40:
                return GameScreen.specialEnemyAnim;
            default:
                return null;
        }
    }


    /**
     * A count of zero or less allocates nothing, so waypoints keeps its previous value.
     */
    public final void setWaypointCount(byte c) {
        if (c > 0) {
            waypoints = new int[c << 1];
        }
    }

    /**
     * Point i goes into slots 2i and 2i + 1. i must be below the count given to setWaypointCount,
     * or the array write throws.
     */
    public final void setWaypoint(int x, int y, int i) {
        waypoints[i << 1] = x;
        waypoints[(i << 1) + 1] = y;
    }

    /**
     * Crates, doors, mines, traps, props and decor have no per-tick logic. They change only
     * through addCounter and the other public calls.
     */
    public final void update(long t) {
        switch (stateKind) {
            case KIND_BEAM:
                computeBeam(t);
                break;
            case KIND_TRIGGER:
                touchTrigger();
                break;
            case KIND_ELEVATOR:
                updateElevator();
                break;
            case KIND_PICKUP:
                touchPickup();
                break;
            case KIND_ENEMY:
                updateAction(t);
                break;
        }
    }

    // Height used for line-of-sight checks
    private final int getEyeY() {
        return getY() - 2;
    }

    /**
     * Enemy 39 has no behaviour and stays in its start state for good.
     */
    private final void updateAction(long t) {
        switch(stateId) {
            case 37:
            case 38:
                updateRoute(t);
                break;
            case 39:
                break;
            case 40:
                updateBoss(t);
                break;
        }
    }

    /**
     * Boss cycle. In state 22 it waits for bossActive, then plays intro animation 4 in state 29.
     * State 21 fires one bullet each time its animation ends. After hits reaches 3 it pauses in
     * state 30, then resets hits and fires again. Example: hits 0→1→2 stays in 21, and the third
     * shot moves to 30. On death, state 32 plays, then state 31 loops while the boss-down message
     * shows, until bossEnding sends it to 33 and deactivates it.
     */
    private final void updateBoss(long t) {
        switch (state) {
            case 21:
                if (animDone) {
                    switch (facing) {
                        case 0:
                            // Facing 0 fires from the right edge with positive horizontal speed,
                            // and facing 1 from the left edge with negative speed. The height uses
                            // the choice of the shot just played, before the next line replaces
                            // it.
                            GameScreen.world.spawnBullet(getRight(), getY() + shotHeights[choice], 12304, 0, (byte)1);
                            break;
                        case 1:
                            GameScreen.world.spawnBullet(getLeft(), getY() + shotHeights[choice], -12304, 0, (byte)1);
                            break;
                    }
                    hits++;
                    // The player's posture becomes the next row index for shotHeights,
                    // bossFireFrames and bossPauseFrames, so it must be 0 or 1.
                    choice = GameWorld.player.getPosture();
                    if (hits < 3) {
                        setState((byte)21, t);
                        setAnimation((byte)0, bossFireFrames[choice], false);
                    } else {
                        setState((byte)30, t);
                        setAnimation((byte)0, bossPauseFrames[choice], false);
                    }
                }
                break;
            case 22:
                if (GameWorld.bossActive) {
                    setState((byte)29, t);
                    setAnimation((byte)0, 4, false);
                }
                break;
            case 29:
            case 30:
                if (animDone) {
                    hits = 0;
                    setState((byte)21, t);
                    setAnimation((byte)0, bossFireFrames[choice], false);
                }
                break;
            case 31:
                if (GameWorld.bossEnding) {
                    setState((byte)33, t);
                    setAnimation((byte)0, 7, false);
                    // Clearing the flag makes the ending step run once, and the boss stays in 33
                    // afterwards.
                    GameWorld.bossEnding = false;
                    active = false;
                }
                break;
            case 32:
                if (animDone) {
                    setState((byte)31, t);
                    setAnimation((byte)0, 9, true);
                    GameWorld.showMessage(GameWorld.msgBossDown);
                    // Marks item 4 as done and sets HUD flag 4, the same flag a key pickup sets in
                    // touchTrigger.
                    GameWorld.setItemState((byte)4, (byte)1);
                    GameWorld.hudFlags[4] = true;
                }
                break;
            case 33:
                break;
        }
    }

    /**
     * Moves the enemy to the player's x, drops its pickup and deactivates it. The state-34 check
     * stops a second call from dropping twice. updateRoute later flips facing and rests in 33.
     */
    public final void startTakenDown(long t) {
        if (state != 34) {
            dropPickup();
            setX(GameWorld.player.getX());
            setState((byte)34, t);
            setAnimation((byte)0, takenDownFrames[lane], false);
            active = false;
        }
    }

    /**
     * The boss only switches to its death animation, staying active and dropping nothing. Other
     * enemies drop their pickup and deactivate. The state-32 check makes repeat calls do nothing.
     */
    public final void startBlownDown(long t) {
        if (state != 32) {
            switch(stateId) {
                case 40:
                    setState((byte)32, t);
                    setAnimation((byte)0, 6, false);
                    break;
                default:
                    dropPickup();
                    setState((byte)32, t);
                    setAnimation((byte)0, blownDownFrames[choice][lane], false);
                    active = false;
            }
        }
    }

    /**
     * The enemy saves its current state, turns to the player and shows a still attack pose
     * (animId 1) while suspicious. Enemy 40 ignores this.
     */
    public final void startSuspicion(long t) {
        if (stateId != 40) {
            saveState();
            if (GameWorld.player.getX() < getX()) {
                facing = (byte)1;
                angle = 180;
            } else {
                facing = (byte)0;
                angle = 0;
            }
            setState((byte)23, t);
            // animId 1 makes paintEnemy draw a single still frame. getFrame(0, ...) takes it from
            // the attack animation of the current choice and lane.
            setAnimation((byte)1, enemyAnimation().getFrame(0, attackFrames[choice][lane]), true);
        }
    }

    /**
     * Used when counter reaches zero. Unlike startBlownDown, it does not call dropPickup, because
     * addCounter has already done so.
     */
    private void startShotDown(long t) {
        if (state != 32) {
            switch(stateId) {
                case 40:
                    setState((byte)32, t);
                    setAnimation((byte)0, 6, false);
                    break;
                default:
                    setState((byte)32, t);
                    setAnimation((byte)0, shotDownFrames[choice][lane], false);
                    active = false;
            }
        }
    }

    /**
     * Returns 50 once the alert is up, so a suspicious enemy decides almost at once. Otherwise it
     * uses the level table: unalerted on level 3, for example, the wait is 3000.
     */
    private static int waitTime() {
        if (GameWorld.alerted) {
            return 50;
        }
        switch (GameScreen.currentLevel) {
            case 0:
            case 1:
                return waitTimes[0];
            case 2:
            case 3:
            case 4:
                return waitTimes[1];
            default:
                return waitTimes[2];
        }
    }

    /**
     * Changes the raw x field. reachedTarget reads the position back through getX and clamps it
     * with setX.
     */
    private final void walk() {
        x += walkStep;
    }

    /**
     * Starts an elevator toward its next waypoint, with the same ping-pong indexing as
     * nextWaypoint but choosing direction by y. For points at y 300 then 100, the first call goes
     * from 0 to 1 and gives liftSpeed -750. It hides the prompt and sets the shared moving flag
     * that updateElevator waits for.
     */
    public final void startElevator() {
        curIndex = nextIndex;
        nextIndex += direction;
        if (nextIndex >= waypoints.length >> 1) {
            nextIndex = (byte)(curIndex - 1);
            direction = -1;
        }
        if (nextIndex < 0) {
            nextIndex = 1;
            direction = 1;
        }
        if (waypoints[(curIndex << 1) + 1] > waypoints[(nextIndex << 1) + 1]) {
            liftSpeed = -750;
        } else {
            liftSpeed = 750;
        }
        highlighted = false;
        GameWorld.elevatorMoving = true;
    }

    /**
     * Arrival compares x only, in the direction given by facing. An overshoot is snapped back onto
     * the waypoint's x, so the enemy never passes it.
     */
    private final boolean reachedTarget() {
        int t = waypoints[nextIndex << 1];
        switch (facing) {
            case 0:
                if (getX() >= t) {
                    setX(t);
                    return true;
                }
                break;
            case 1:
                if (getX() <= t) {
                    setX(t);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Guard state machine. 22 idles and watches, 20 walks, 23 is suspicious, 21 plays an attack
     * and fires, 24 pauses between shots, 32 and 34 die, and 33 is dead. gap is t minus the time
     * field, and each setState here is given the current t.
     */
    private final void updateRoute(long t) {
        long gap = t - this.time;
        switch (state) {
            case 20:
                walk();
                // On arrival the guard stops and idles. Because this is an else-if, it does not
                // look for the player on the arrival tick.
                if (reachedTarget()) {
                    setState((byte)22, t);
                    setAnimation((byte)0, idleFrames[lane], true);
                } else if (
                    (
                        GameWorld.alerted &&
                        (
                            GameWorld.canSee(getX(), getEyeY(), 240, angle) ||
                            GameWorld.canSee(getX(), getEyeY(), 240, (angle + 180) % 360)
                        )
                    ) ||
                    GameWorld.canSee(getX(), getEyeY(), 240, angle)
                ) {
                    // The walking state is saved before turning, so a guard that loses sight can
                    // return to its route through restoreState.
                    saveState();
                    if (GameWorld.player.getX() < getX()) {
                        facing = (byte)1;
                        angle = 180;
                    } else {
                        facing = (byte)0;
                        angle = 0;
                    }
                    setState((byte)23, t);
                    setAnimation((byte)1, enemyAnimation().getFrame(0, attackFrames[choice][lane]), true);
                }
                return;
            case 21:
                if (animDone) {
                    // The shot leaves only when the attack animation has finished playing. The
                    // guard then holds a still pose for a newly chosen attack while waiting in
                    // state 24.
                    switch (facing) {
                        case 0:
                            GameScreen.world.spawnBullet(getRight(), getY() + shotHeights[choice], 12304, 0, (byte)1);
                            break;
                        case 1:
                            GameScreen.world.spawnBullet(getLeft(), getY() + shotHeights[choice], -12304, 0, (byte)1);
                            break;
                    }
                    setState((byte)24, t);
                    choice = GameWorld.randomChoice();
                    setAnimation((byte)1, enemyAnimation().getFrame(0, attackFrames[choice][lane]), true);
                }
                return;
            case 22:
                // After 2000 time units idle, a guard with a route heads for its next waypoint.
                // One without a route re-enters 22, which resets gap so the wait starts over.
                if (gap > 2000L) {
                    if (hasWaypoints()) {
                        nextWaypoint();
                        setState((byte)20, t);
                        setAnimation((byte)0, walkFrames[lane], true);
                    } else {
                        setState((byte)22, t);
                        setAnimation((byte)0, idleFrames[lane], true);
                    }
                } else if (
                    GameWorld.canSee(getX(), getEyeY(), 240, angle) ||
                    (
                        GameWorld.alerted &&
                        (
                            GameWorld.canSee(getX(), getEyeY(), 240, angle) ||
                            GameWorld.canSee(getX(), getEyeY(), 240, (angle + 180) % 360)
                        )
                    )
                ) {
                    saveState();
                    if (GameWorld.player.getX() < getX()) {
                        facing = (byte)1;
                        angle = 180;
                    } else {
                        facing = (byte)0;
                        angle = 0;
                    }
                    setState((byte)23, t);
                    setAnimation((byte)1, enemyAnimation().getFrame(0, attackFrames[choice][lane]), true);
                }
                return;
            case 23:
                // After the wait, a player still in sight raises the alert if it is not up yet and
                // draws fire. Losing sight returns to the saved state.
                if (gap > waitTime()) {
                    if (GameWorld.canSee(getX(), getEyeY(), 240, angle)) {
                        if (!GameWorld.alerted) {
                            GameWorld.raiseAlert();
                        }
                        choice = GameWorld.randomChoice();
                        setState((byte)21, t);
                        setAnimation((byte)0, attackFrames[choice][lane], false);
                    } else {
                        restoreState(t);
                    }
                }
                return;
            case 24:
                // delay from the record paces the shots. After delay with the player still in
                // view, the guard fires again. If the player leaves view, at any point, it returns
                // to its saved state.
                if (gap > delay) {
                    if (GameWorld.canSee(getX(), getEyeY(), 240, angle)) {
                        setState((byte)21, t);
                        choice = GameWorld.randomChoice();
                        setAnimation((byte)0, attackFrames[choice][lane], false);
                    } else {
                        restoreState(t);
                    }
                } else if (!GameWorld.canSee(getX(), getEyeY(), 240, angle)) {
                    restoreState(t);
                }
                return;
            case 32:
                // After the death animation the guard rests in state 33 with looping animation 21.
                // It is already inactive, since startShotDown or startBlownDown cleared active.
                if (animDone) {
                    active = false;
                    setState((byte)33, t);
                    setAnimation((byte)0, 21, true);
                }
                return;
            case 33:
                return;
            case 34:
                if (animDone) {
                    active = false;
                    // Toggles facing between 0 and 1 after a takedown. angle is left unchanged.
                    facing = (byte)((facing + 1) % 2);
                    setState((byte)33, t);
                    setAnimation((byte)0, 21, true);
                }
                return;
        }
    }

    /**
     * Acts once, the first time the player's box overlaps the trigger. Note triggers show the
     * level base plus noteIndex: the third note on level 1 (noteIndex 2) shows message 8. On level
     * 7, the first key trigger created (keyIndex 0) is the alternative key, and any later one is
     * the final key, which also makes the boss visible. On unlisted levels only the HUD flag is
     * set.
     */
    private final void touchTrigger() {
        if (!done && GameWorld.intersects(GameWorld.player.getLeft(), GameWorld.player.getTop(), GameWorld.player.getWidth(), GameWorld.player.getHeight(), getLeft(), getTop(), getWidth(), getHeight())) {
            switch (stateId) {
                case 15:
                    switch (GameScreen.currentLevel) {
                        case 0:
                            GameWorld.showMessage(noteIndex);
                            break;
                        case 1:
                            GameWorld.showMessage((byte)(6 + noteIndex));
                            break;
                        case 2:
                            GameWorld.showMessage((byte)(11 + noteIndex));
                            break;
                    }
                    GameWorld.hudFlags[2] = true;
                    break;
                case 16:
                    switch (GameScreen.currentLevel) {
                        case 0:
                            GameWorld.showMessage((byte)14);
                            GameWorld.setItemState((byte)0, (byte)0);
                            break;
                        case 1:
                            GameWorld.showMessage(GameWorld.msgKeyLevel1);
                            GameWorld.setItemState((byte)1, (byte)0);
                            break;
                        case 2:
                            GameWorld.showMessage(GameWorld.msgKeyLevel2);
                            GameWorld.setItemState((byte)2, (byte)0);
                            break;
                        case 7:
                            if (keyIndex != 0) {
                                GameWorld.showMessage(GameWorld.msgKeyFinal);
                                GameWorld.setItemState((byte)3, (byte)0);
                                GameWorld.bossVisible = true;
                            } else {
                                GameWorld.showMessage(GameWorld.msgKeyAlt);
                                GameWorld.setItemState((byte)5, (byte)0);
                            }
                            break;
                    }
                    GameWorld.hudFlags[4] = true;
                    break;
                // Trigger 17 has no case here because it set the respawn point when it was
                // created. Touching it only marks it done.
                case 18:
                    GameWorld.hudFlags[0] = true;
                    break;
                case 19:
                    GameWorld.hudFlags[3] = true;
                    highlighted = false;
                    break;
                case 20:
                    GameWorld.hudFlags[1] = true;
                    // Unlike trigger 17, trigger 20 moves the respawn point only when the player
                    // touches it.
                    GameWorld.respawnX = getX();
                    GameWorld.respawnY = getY();
                    break;
            }
            // Set for every stateId, including those with no case, so each trigger fires at most
            // once.
            done = true;
        }
    }

    /**
     * A pickup that fires once on touch. Its effect depends on stateId, then it hides and never
     * triggers again. Ids 32–36 are the ones dropPickup drops.
     */
    private final void touchPickup() {
        if (!done && GameWorld.intersects(GameWorld.player.getLeft(), GameWorld.player.getTop(), GameWorld.player.getWidth(), GameWorld.player.getHeight(), getLeft(), getTop(), getWidth(), getHeight())) {
            switch (stateId) {
                // Id 32 restores 50 health. Ids 33–36 each give a weapon, add its ammo (8, 100, 3
                // or 15), select it at once and raise the GameWorld weaponPicked and hudRefresh
                // flags.
                case 32:
                    GameWorld.player.addHealth(50);
                    break;
                case 33:
                    GameWorld.player.giveWeapon((byte)2);
                    GameWorld.player.addAmmo((byte)2, 8);
                    GameWorld.player.selectWeapon((byte)2);
                    GameWorld.weaponPicked = true;
                    GameWorld.hudRefresh = true;
                    break;
                case 34:
                    GameWorld.player.giveWeapon((byte)1);
                    GameWorld.player.addAmmo((byte)1, 100);
                    GameWorld.player.selectWeapon((byte)1);
                    GameWorld.weaponPicked = true;
                    GameWorld.hudRefresh = true;
                    break;
                case 35:
                    GameWorld.player.giveWeapon((byte)4);
                    GameWorld.player.addAmmo((byte)4, 3);
                    GameWorld.player.selectWeapon((byte)4);
                    GameWorld.weaponPicked = true;
                    GameWorld.hudRefresh = true;
                    break;
                case 36:
                    GameWorld.player.giveWeapon((byte)3);
                    GameWorld.player.addAmmo((byte)3, 15);
                    GameWorld.player.selectWeapon((byte)3);
                    GameWorld.weaponPicked = true;
                    GameWorld.hudRefresh = true;
                    break;
            }
            // Any touched pickup is used up, including id 31, which has no effect. draw then stops
            // painting it because it is inactive.
            active = false;
            highlighted = false;
            done = true;
        }
    }

    /**
     * Moves only while the shared elevatorMoving flag is set. During the move it places the player
     * 20 above the elevator's y and calls rideElevator every tick, including the tick on which it
     * arrives.
     */
    private final void updateElevator() {
        if (hasWaypoints() && GameWorld.elevatorMoving) {
            y += liftSpeed;
            if (elevatorArrived()) {
                GameWorld.elevatorMoving = false;
            }
            GameWorld.player.setY(getY() - 20);
            GameWorld.rideElevator(this);
        }
    }

    /**
     * Snaps y onto the target's y on arrival, so the position never overshoots. Negative and zero
     * speeds both take the downward-comparison branch.
     */
    private final boolean elevatorArrived() {
        if (liftSpeed > 0) {
            if (getY() >= waypoints[(nextIndex << 1) + 1]) {
                setY(waypoints[(nextIndex << 1) + 1]);
                return true;
            }
        } else if (getY() <= waypoints[(nextIndex << 1) + 1]) {
            setY(waypoints[(nextIndex << 1) + 1]);
            return true;
        }
        return false;
    }

    /**
     * The beam starts 8 above the origin. Its end point comes from lineEnd, which writes x and y
     * into arr. When sweepAngle returns exactly angleB, the ends swap and the timer restarts, so
     * the beam swings back. Reversal depends on sweepAngle landing exactly on angleB. With no hits
     * left, the line keeps its last values.
     */
    private final void computeBeam(long t) {
        int[] arr = new int[2];
        if (counter > 0) {
            angle = GameWorld.sweepAngle(angleA, angleB, t - startTime, sweepRate);
            x1 = getX();
            y1 = getY() - 8;
            GameWorld.lineEnd(x1, y1, beamLength, angle, arr);
            x2 = arr[0];
            y2 = arr[1];
            if (angle == angleB) {
                int tmp = angleA;
                angleA = angleB;
                angleB = tmp;
                startTime = t;
            }
        }
    }

    public final void draw(Graphics g, long t, int camX, int camY) {
        // Resets the clip to the 240-wide view band before every object, since each paint method
        // relies on it.
        g.setClip(0, GameWorld.viewTop, 240, GameWorld.viewHeight);
        switch (stateKind) {
            case KIND_DOOR:
                paintDoor(g, camX, camY);
                break;
            case KIND_CRATE:
                paintCrate(g, camX, camY);
                break;
            case KIND_BEAM:
                paintBeam(g, camX, camY);
                break;
            case KIND_TRIGGER:
                paintTrigger(g, camX, camY);
                break;
            case KIND_MINE:
                // Mines and pickups are hidden once inactive. Every other kind keeps drawing, so a
                // broken crate or spent trap shows its counter-0 image.
                if (active) {
                    paintMine(g, t, camX, camY);
                }
                break;
            case KIND_PROP:
                paintProp(g, camX, camY);
                break;
            case KIND_DECOR:
                paintDecor(g, t, camX, camY);
                break;
            case KIND_ELEVATOR:
                paintElevator(g, camX, camY);
                break;
            case KIND_TRAP:
                paintTrap(g, camX, camY);
                break;
            case KIND_PICKUP:
                if (active) {
                    paintPickup(g, t, camX, camY);
                }
                break;
            case KIND_ENEMY:
                switch(stateId) {
                    case 40:
                        // The boss is drawn only after bossVisible is set, which happens when the
                        // final key trigger on level 7 is touched.
                        if (GameWorld.bossVisible) {
                            paintEnemy(g, t, camX, camY);
                        }
                        break;
                    default:
                        paintEnemy(g, t, camX, camY);
                }
                break;
        }
        if (this.effectActive) {
            drawEffect(g, t, camX, camY);
        }
    }

    /**
     * Chooses the tileset animation and label for pickups 32–36; id 31 draws nothing. While
     * highlighted, the frame blinks: it is shown in one of every three 100 ms slots. The label x
     * is kept on screen: a value below 0 becomes 3, one from 213 to 239 becomes 212, and 240 or
     * more is left alone. For example, 230 becomes 212.
     */
    private final void paintPickup(Graphics g, long t, int camX, int camY) {
        String s = null;
        switch (stateId) {
            case 32:
                GameScreen.tilesetAnim.drawTimed(g, 12, t, getX() - camX, getY() - camY, true);
                s = GameScreen.texts[68];
                break;
            case 33:
                GameScreen.tilesetAnim.drawTimed(g, 10, t, getX() - camX, getY() - camY, true);
                s = GameScreen.texts[64];
                break;
            case 34:
                GameScreen.tilesetAnim.drawTimed(g, 11, t, getX() - camX, getY() - camY, true);
                s = GameScreen.texts[65];
                break;
            case 35:
                GameScreen.tilesetAnim.drawTimed(g, 9, t, getX() - camX, getY() - camY, true);
                s = GameScreen.texts[66];
                break;
            case 36:
                GameScreen.tilesetAnim.drawTimed(g, 13, t, getX() - camX, getY() - camY, true);
                s = GameScreen.texts[67];
                break;
        }
        if (highlighted && s != null) {
            int seq = (int)(System.currentTimeMillis() / 100L) % 3;
            g.setColor(-4589782);
            if (seq == 0) {
                drawFrame(g, getLeft() - camX + 5, getTop() - camY, getWidth(), getHeight(), 2, 4);
            }
            int xPos = getLeft() - camX - 3;
            if (xPos < 0) {
                xPos = 3;
            } else if (xPos > 212 && xPos < 240){
                xPos = 212;
            }
            drawText(g, s, xPos, getTop() - camY - 3 - 10);
        }
    }

    private final void paintCrate(Graphics g, int camX, int camY) {
        switch (stateId) {
            // Crate 13 has one image per tileset. Any tileset other than 0–2 draws nothing.
            case 13: {
                switch (GameScreen.tilesetIndex) {
                    case 0: {
                        GameScreen.tilesetAnim.drawStill(g, 17, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    case 1: {
                        GameScreen.tilesetAnim.drawStill(g, 15, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    case 2: {
                        GameScreen.tilesetAnim.drawStill(g, 8, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
            // Crate 14 shows damage by counter: 3 is intact, down to 0 broken. Any other counter
            // value uses the broken image. Tileset 2 has its own images, and every other tileset
            // shares the second set.
            case 14: {
                switch (GameScreen.tilesetIndex) {
                    case 2: {
                        switch (counter) {
                            case 0: {
                                GameScreen.tilesetAnim.drawStill(g, 22, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                            case 1: {
                                GameScreen.tilesetAnim.drawStill(g, 21, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                            case 2: {
                                GameScreen.tilesetAnim.drawStill(g, 20, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                            case 3: {
                                GameScreen.tilesetAnim.drawStill(g, 19, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                            default: {
                                GameScreen.tilesetAnim.drawStill(g, 22, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (counter) {
                            case 0: {
                                GameScreen.tilesetAnim.drawStill(g, 35, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                            case 1: {
                                GameScreen.tilesetAnim.drawStill(g, 34, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                            case 2: {
                                GameScreen.tilesetAnim.drawStill(g, 33, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                            case 3: {
                                GameScreen.tilesetAnim.drawStill(g, 32, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                            default: {
                                GameScreen.tilesetAnim.drawStill(g, 35, getX() - camX, getY() - camY, (byte)0);
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Each trap shows its intact image while counter is above 0 and the spent image at 0. Trap 30
     * has no image on tileset 1.
     */
    private final void paintTrap(Graphics g, int camX, int camY) {
        switch (stateId) {
            case 29: {
                switch (GameScreen.tilesetIndex) {
                    case 0: {
                        switch (counter) {
                            case 0: {
                                GameScreen.tilesetAnim.drawStill(g, 30, getX() - camX, getY() - camY, (byte)0);
                                return;
                            }
                            default: {
                                GameScreen.tilesetAnim.drawStill(g, 29, getX() - camX, getY() - camY, (byte)0);
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (counter) {
                            case 0: {
                                GameScreen.tilesetAnim.drawStill(g, 24, getX() - camX, getY() - camY, (byte)0);
                                return;
                            }
                            default: {
                                GameScreen.tilesetAnim.drawStill(g, 23, getX() - camX, getY() - camY, (byte)0);
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (counter) {
                            case 0: {
                                GameScreen.tilesetAnim.drawStill(g, 18, getX() - camX, getY() - camY, (byte)0);
                                return;
                            }
                            default: {
                                GameScreen.tilesetAnim.drawStill(g, 17, getX() - camX, getY() - camY, (byte)0);
                                return;
                            }
                        }
                    }
                }
                break;
            }
            case 30: {
                switch (GameScreen.tilesetIndex) {
                    case 0:
                    case 2: {
                        switch (counter) {
                            case 0: {
                                GameScreen.tilesetAnim.drawStill(g, 4, getX() - camX, getY() - camY, (byte)0);
                                return;
                            }
                            default: {
                                GameScreen.tilesetAnim.drawStill(g, 3, getX() - camX, getY() - camY, (byte)0);
                                return;
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * On tileset 1, the open door 11 is a black rectangle filling the hit box instead of an image.
     * Door ids other than 10 and 11 draw nothing.
     */
    private final void paintDoor(Graphics g, int camX, int camY) {
        switch (stateId) {
            case 10: {
                switch (GameScreen.tilesetIndex) {
                    case 0: {
                        GameScreen.tilesetAnim.drawStill(g, 19, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    case 1: {
                        GameScreen.tilesetAnim.drawStill(g, 17, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    case 2: {
                        GameScreen.tilesetAnim.drawStill(g, 10, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
            case 11: {
                switch (GameScreen.tilesetIndex) {
                    case 0: {
                        GameScreen.tilesetAnim.drawStill(g, 18, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    case 1: {
                        g.setColor(0x000000);
                        g.fillRect(getLeft() - camX, getTop() - camY, getWidth(), getHeight());
                        break;
                    }
                    case 2: {
                        GameScreen.tilesetAnim.drawStill(g, 9, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The emitter base is always drawn. The red beam line appears only while the beam still has
     * its hit.
     */
    private final void paintBeam(Graphics g, int camX, int camY) {
        switch (GameScreen.tilesetIndex) {
            case 0: {
                GameScreen.tilesetAnim.drawStill(g, 21, getX() - camX, getY() - camY, (byte)0);
                break;
            }
            case 1: {
                GameScreen.tilesetAnim.drawStill(g, 19, getX() - camX, getY() - camY, (byte)0);
                break;
            }
            case 2: {
                GameScreen.tilesetAnim.drawStill(g, 12, getX() - camX, getY() - camY, (byte)0);
                break;
            }
        }
        if (counter > 0) {
            g.setColor(0xFF0000);
            g.drawLine(x1 - camX, y1 - camY, x2 - camX, y2 - camY);
        }
    }

    /**
     * Trigger 19 is the only visible trigger, and only until touched. It shows a blinking frame, a
     * short leader line and text 55 above it.
     */
    private final void paintTrigger(Graphics g, int camX, int camY) {
        if (stateId == 19 && highlighted) {
            int seq = (int)(System.currentTimeMillis() / 100L) % 3;
            g.setColor(-4589782);
            if (seq == 0) {
                drawFrame(g, getLeft() - camX, getTop() - camY, getWidth(), getHeight(), 2, 4);
            }
            g.drawLine(getLeft() - camX + 22, getTop() - camY, getLeft() - camX + 22 + 5, getTop() - camY - 3);
            g.drawLine(getLeft() - camX + 22 + 5, getTop() - camY - 3, getLeft() - camX + 22 + 22 + 5 + 40, getTop() - camY - 3);
            drawText(g, GameScreen.texts[55], getLeft() - camX + 22 + 5, getTop() - camY - 3 - 10);
        }
    }

    private final void paintMine(Graphics g, long t, int camX, int camY) {
        GameScreen.tilesetAnim.drawTimed(g, 2, t, getX() - camX, getY() - camY, true);
    }

    /**
     * Decor 26 animates only while the alert is up, otherwise it shows a still. Decor 27 and 28
     * appear only on tileset 0, and decor 25 only on tilesets 0 and 1.
     */
    private final void paintDecor(Graphics g, long t, int camX, int camY) {
        switch (stateId) {
            case 24: {
                switch (GameScreen.tilesetIndex) {
                    case 0: {
                        GameScreen.tilesetAnim.drawStill(g, 23, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        GameScreen.tilesetAnim.drawStill(g, 14, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
            case 25: {
                switch (GameScreen.tilesetIndex) {
                    case 0: {
                        GameScreen.tilesetAnim.drawStill(g, 24, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    case 1: {
                        GameScreen.tilesetAnim.drawStill(g, 21, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
            case 26: {
                if (GameWorld.alerted) {
                    GameScreen.tilesetAnim.drawTimed(g, 0, t, getX() - camX, getY() - camY, true);
                } else {
                    GameScreen.tilesetAnim.drawStill(g, 0, getX() - camX, getY() - camY, (byte)0);
                }
                break;
            }
            case 27: {
                switch (GameScreen.tilesetIndex) {
                    case 0: {
                        GameScreen.tilesetAnim.drawStill(g, 44, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
            case 28: {
                switch (GameScreen.tilesetIndex) {
                    case 0: {
                        GameScreen.tilesetAnim.drawStill(g, 26, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
        }
    }

    private final void paintElevator(Graphics g, int camX, int camY) {
        // vibe divides time into 50 ms slots. The movement marker shows in one of every three
        // slots, so it blinks.
        int vibe = (int)(System.currentTimeMillis() / 50L) % 3;
        switch (GameScreen.tilesetIndex) {
            case 0: {
                GameScreen.tilesetAnim.drawStill(g, 27, getX() - camX, getY() - camY, (byte)0);
                break;
            }
            case 1: {
                GameScreen.tilesetAnim.drawStill(g, 36, getX() - camX, getY() - camY, (byte)0);
                break;
            }
            case 2: {
                GameScreen.tilesetAnim.drawStill(g, 15, getX() - camX, getY() - camY, (byte)0);
                break;
            }
        }
        // While moving, a small marker flashes: red, 60 above the elevator, when liftSpeed is
        // negative, and green, 52 above, otherwise.
        if (GameWorld.elevatorMoving && vibe == 0) {
            if (liftSpeed < 0) {
                g.setColor(0xFF0000);
                g.drawRect(getX() - camX - 17, getY() - camY - 60, 1, 1);
            } else {
                g.setColor(0x00FF00);
                g.drawRect(getX() - camX - 17, getY() - camY - 52, 1, 1);
            }
        }
        // The prompt shows only while highlighted and with more than one waypoint, since length >
        // 2 means at least two x,y pairs.
        if (highlighted && waypoints.length > 2) {
            int seq = (int)(System.currentTimeMillis() / 100L) % 3;
            g.setColor(-4589782);
            if (seq == 0) {
                drawFrame(g, getX() - camX - 35, getY() - camY - 67, 27, 51, 6, 11);
            }
            g.drawLine(getX() - camX - 7, getY() - camY - 67, getX() - camX - 1, getY() - camY - 71);
            g.drawLine(getX() - camX - 1, getY() - camY - 71, getX() - camX + 48, getY() - camY - 71);
            drawText(g, GameScreen.texts[48], getX() - camX - 7, getY() - camY - 83);
        }
    }

    /**
     * Draws only the corners of a rectangle. Each side gets a segment of cornerW or cornerH from
     * both ends, and the middle stays open. For example, x 0, w 27, cornerW 6 draws the top at 0–6
     * and 21–27.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, int cornerW, int cornerH) {
        // top side
        g.drawLine(x, y, x + cornerW, y);
        g.drawLine(x + w - cornerW, y, x + w, y);
        // bottom side
        g.drawLine(x, y + h, x + cornerW, y + h);
        g.drawLine(x + w - cornerW, y + h, x + w, y + h);
        // left side
        g.drawLine(x, y, x, y + cornerH);
        g.drawLine(x, y + h - cornerH, x, y + h);
        // right side
        g.drawLine(x + w, y, x + w, y + cornerH);
        g.drawLine(x + w, y + h - cornerH, x + w, y + h);
    }

    /**
     * Resets the view band clip before drawing, then draws with the shared GameScreen font.
     */
    private static void drawText(Graphics g, String text, int x, int y) {
        g.setClip(0, GameWorld.viewTop, 240, GameWorld.viewHeight);
        GameScreen.font.drawString(g, text, x, y, 20);
    }

    /**
     * Prop 23 uses the same image on every tileset. Prop 22 uses one image on tileset 2 and
     * another on all other tilesets.
     */
    private final void paintProp(Graphics g, int camX, int camY) {
        switch (stateId) {
            case 21: {
                switch (GameScreen.tilesetIndex) {
                    case 0:
                    case 2: {
                        GameScreen.tilesetAnim.drawStill(g, 5, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    case 1: {
                        GameScreen.tilesetAnim.drawStill(g, 3, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
            case 22: {
                switch (GameScreen.tilesetIndex) {
                    case 2: {
                        GameScreen.tilesetAnim.drawStill(g, 7, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                    default: {
                        GameScreen.tilesetAnim.drawStill(g, 8, getX() - camX, getY() - camY, (byte)0);
                        break;
                    }
                }
                break;
            }
            case 23: {
                GameScreen.tilesetAnim.drawStill(g, 28, getX() - camX, getY() - camY, (byte)0);
                break;
            }
        }
    }

    /**
     * A suspicious enemy gets effect 2 drawn 7 above its top. animDone, which updateRoute and
     * updateBoss wait for, is set only here, when a non-looping animation returns -1. An enemy
     * that is not drawn, such as the boss before bossVisible, never finishes its animation.
     */
    private final void paintEnemy(Graphics g, long t, int camX, int camY) {
        long gap = t - this.time;
        Animation anim = enemyAnimation();
        if (state == 23) {
            GameScreen.effectAnim.drawTimed(g, 2, gap, getX() - camX, getTop() - camY - 7, false);
        }
        switch (this.animId) {
            case 0: {
                if (this.animLoop) {
                    anim.drawAnimated(g, this.animFrame, gap, getX() - camX, getY() - camY, this.facing, this.animLoop);
                } else {
                    // frameCount keeps the last value drawAnimated returned, and -1 marks the end
                    // of the play.
                    this.frameCount = anim.drawAnimated(g, this.animFrame, gap, getX() - camX, getY() - camY, this.facing, this.animLoop);
                    if (this.frameCount == -1) {
                        this.animDone = true;
                    }
                }
                break;
            }
            case 1: {
                anim.drawStill(g, this.animFrame, getX() - camX, getY() - camY, this.facing);
                break;
            }
            case 2: {
                anim.drawEndFrame(g, this.animFrame, getX() - camX, getY() - camY, this.facing);
                break;
            }
        }
    }

    /**
     * Record layout: a sub-type byte, then x and y as ints. The stateId is 31 + sub-type, so
     * sub-type 1 gives the health pickup 32. Any read failure prints the trace and returns null,
     * so callers must skip null results.
     */
    public static final Actor readPickup(DataInputStream r) {
        Actor result = null;
        try {
            byte subclass = r.readByte();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initPickup((byte)(31 + subclass), x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: a sub-type byte, one skipped byte, then x and y. The stateId is 21 +
     * sub-type.
     */
    public static final Actor readProp(DataInputStream r) {
        Actor result = null;
        try {
            byte subclass = r.readByte();
            r.readByte();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initProp((byte)(21 + subclass), x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: a sub-type byte, then x and y. The stateId is 24 + sub-type.
     */
    public static final Actor readDecor(DataInputStream r) {
        Actor result = null;
        try {
            byte subclass = r.readByte();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initDecor((byte)(24 + subclass), x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: a radius byte, one skipped int, then x and y.
     */
    public static final Actor readMine(DataInputStream r) {
        Actor result = null;
        try {
            byte radius = r.readByte();
            // unused
            r.readInt();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initMine(radius, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: a sub-type byte, then x and y. The stateId is 15 + sub-type. Creating a
     * type-17 trigger here already moves the respawn point, and type 15 and 16 triggers take their
     * index in the order they are read.
     */
    public static final Actor readTrigger(DataInputStream r) {
        Actor result = null;
        try {
            byte subclass = r.readByte();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initTrigger((byte)(15 + subclass), x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: a sub-type byte, a variant byte, then x and y. The stateId is 10 + sub-type.
     */
    public static final Actor readDoor(DataInputStream r) {
        Actor result = null;
        try {
            byte subclass = r.readByte();
            byte variant = r.readByte();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initDoor((byte)(10 + subclass), variant, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: a sub-type byte, a drop byte, then x and y. The drop byte is offset by 31, so
     * 0 drops nothing and 1 drops the health pickup.
     */
    public static final Actor readCrate(DataInputStream r) {
        Actor result = null;
        try {
            byte subClass = r.readByte();
            byte drop = r.readByte();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initCrate((byte)(13 + subClass), (byte)(31 + drop), x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: a sub-type byte, a blast-radius byte, then x and y. The stateId is 29 +
     * sub-type.
     */
    public static final Actor readTrap(DataInputStream r) {
        Actor result = null;
        try {
            byte sc = r.readByte();
            byte blastRadius = r.readByte();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initTrap((byte)(29 + sc), blastRadius, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: six ints. The start angle is negated, and the end is the start minus the
     * span, so 30 and 60 give -30 to -90. Then come the sweep rate, the length and x, y. The
     * length is cast to a byte, so 200 would become -56.
     */
    public static final Actor readBeam(DataInputStream r) {
        Actor result = null;
        try {
            int angleStart = -r.readInt();
            int angleEnd = angleStart - r.readInt();
            int duration = r.readInt();
            byte beamLength = (byte)r.readInt();
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initBeam(angleStart, angleEnd, duration, beamLength, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: x and y, a point-count byte, then that many x,y int pairs. The start position
     * is stored as point 0, so a count of 2 gives 3 points in a 6-slot array.
     */
    public static final Actor readElevator(DataInputStream r) {
        Actor result = null;
        try {
            int x = r.readInt();
            int y = r.readInt();
            result = new Actor();
            result.initElevator(x, y);
            byte nPoints = r.readByte();
            result.setWaypointCount((byte)(nPoints + 1));
            result.setWaypoint(x, y, 0);
            int p = 1;
            for (; nPoints > 0; nPoints--) {
                x = r.readInt();
                y = r.readInt();
                result.setWaypoint(x, y, p);
                p++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Record layout: sub-type, lane, drop, one skipped byte and facing as bytes; then extra,
     * delay, x and y as ints; then a point count and x,y pairs. The stateId is 37 + sub-type, and
     * the drop is offset by 31. The enemy starts in watch state 22, with its start position stored
     * as point 0.
     */
    public static final Actor readEnemy(DataInputStream r) {
        Actor result = null;
        try {
            byte subclass = r.readByte();
            byte lane = r.readByte();
            byte drop = r.readByte();
            r.readByte();
            byte facing = r.readByte();
            int extra = r.readInt();
            int delay = r.readInt();
            int x1 = r.readInt();
            int y1 = r.readInt();
            result = new Actor();
            result.initEnemy((byte)(37 + subclass), lane, (byte)(31 + drop), facing, extra, delay, x1, y1, (byte)22);
            byte nPoints = r.readByte();
            result.setWaypointCount((byte)(nPoints + 1));
            result.setWaypoint(x1, y1, 0);
            int p = 1;
            for (; nPoints > 0; nPoints--) {
                int x = r.readInt();
                int y = r.readInt();
                result.setWaypoint(x, y, p);
                p++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
