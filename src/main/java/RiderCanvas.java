/*
 * Runs the whole riding game on one full-screen canvas. A worker thread calls tick about every 100
 * ms, which advances a state machine held in the static field state, and it requests a repaint on
 * every second pass; paint and keyPressed dispatch on the same state. Level loading, splash
 * screens, riding, jumps with timed trick keys, crashes, the finish, AdStore update requests and
 * score posting are each one or more states. Transition methods set state, stateTimer and the
 * shared sprite list so the next tick picks them up. Nearly all game data lives in static fields
 * shared between the thread and the key callbacks, positions are Fixed fixed-point values, and
 * drawing is confined to a 128 by 128 area that paint moves to the bottom centre of the screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is its own Runnable, which gives the frame loop, and its own SoundListener, so each
 * finished melody can be released.
 */
public final class RiderCanvas extends FullCanvas implements Runnable, SoundListener {

    /**
     * Chooses which in-game menu label paintHud shows and whether handleMenuKey opens the info
     * form instead of the main menu.
     */
    private boolean menuFocus = false;

    /**
     * Play-area size, clamped to 128 by 128, its centre, and the translation that puts it at the
     * bottom centre of the real screen. The offsets are computed before the clamp, so they are
     * negative on screens smaller than 128.
     */
    public static int screenWidth, screenHeight, centerX, centerY, offsetX, offsetY;
    /**
     * Ticks since the level or race started; the blink effects test its low bits.
     */
    public static int tickCount = 0;
    /**
     * Strip one small-font line high, created with a semi-transparent ARGB fill and drawn behind
     * the HUD text.
     */
    private static Image backBuffer = null;

    private static Display display;
    private static Game game;

    /**
     * Right-hand limit for the track rows: updateSprites pulls carX back so that carX + 7 *
     * groundStride never passes it.
     */
    private static final int clipRight  = Fixed.toFixed(24);
    /**
     * Together with curveStep and curveScale, converts ridePos and rampAngle into the horizon's
     * pixel offset from centerY in updateSprites.
     */
    private static final int curveBase  = Fixed.fromParts(632, 4555);
    private static final int curveStep  = Fixed.fromParts(0, 104);
    private static final int curveScale = Fixed.toFixed(1536);
    /**
     * Timing windows in the units of TrackPlayer.jumpDistance and bonusDistance. Markers start
     * blinking inside pickWindow (Fixed 2.4) and can be hit inside hitWindow (Fixed 0.6); hitRange
     * is the same value as hitWindow.
     */
    private static final int pickWindow = Fixed.toFixed(240) / 100;
    private static final int hitWindow  = Fixed.toFixed(60) / 100;
    private static final int hitRange   = RiderCanvas.hitWindow;
    /**
     * Speed caps by difficulty: Fixed 0.029 easy, 0.044 medium and 0.058 hard; speedHard is also
     * the cap while pumping. speedMin (Fixed 0.007) is the starting speed, and a slowdown that
     * would cross it halves the speed instead.
     */
    private static final int speedHard = Fixed.toFixed(58) / 100 / 10;
    private static final int speedMedium = Fixed.toFixed(44) / 100 / 10;
    private static final int speedEasy = Fixed.toFixed(29) / 100 / 10;
    private static final int speedMin = Fixed.toFixed(7) / 100 / 10;
    /**
     * Spacing of the ticking tone while riding: a tone plays each time trickPos passes
     * trickDeadline, which then moves on by 2 * trickStep.
     */
    private static final int trickStep = Fixed.toFixed(7) / 100;
    /**
     * Base value of ridePos; the current track curve is added to it while riding.
     */
    private static final int laneBase = Fixed.toFixed(35);
    /**
     * Clamp limits for the parallax offsets of effect 1 and effect 2 sprites.
     */
    static final int maxLaneOffset = Fixed.toFixed(16);
    static final int maxSwing = Fixed.toFixed(192);
    /**
     * Size of a jump. Launching ends when bobVel reaches -jumpPower, and landing starts with
     * bobOffset at jumpPower; decelStep is one sixteenth of it, so each phase lasts 16 ticks.
     */
    static final int jumpPower = Fixed.toFixed(128);
    static final int decelStep = Fixed.toFixed(8);
    /**
     * Rider frames cycled while pumping, indexed by animFrame.
     */
    private static final int[] walkFrames = {0, 2, 3, 5, 0, 3};
    /**
     * Screen points used to place trick sprites and the floating score text.
     */
    private static final short[] splashX = {47, 80};
    private static final short[] splashY = {28, 55};
    /**
     * Melody data handed unchanged to the device Sound API by playMelody.
     */
    private static final byte[] crashSound = new byte[]{2, 74, 58, -128, 64, 2, 77, -108, 81, -56, 27, -127, -88, 25,
            -127, -120, 23, -127, 104, 21, -127, 72, 19, -127, 40, 17, -126, 78, 64, -38, 0, 0};
    private static final byte[] wallCrashSound = new byte[]{2, 74, 58, -128, 64, 4, 45, -112, 65, -54, 36, -116, -48,
            114, 105, 35, 4, 28, -102, 72, -35, 7, 38, -110, 51, 65, -55, -92, -116, -48, 114, 105, 35, 52, 28, -70,
            72, -51, 7, 30, 70, 32, 0};
    private static final byte[] bonusSound   = new byte[]{2, 74, 58, -128, 64, 0, -19, -112, 81, 26, 19, -95, 106, 27,
            -96, 0};
    private static final byte[] jumpSound    = new byte[]{2, 74, 58, -128, 64, 2, 45, -112, 81, 24, 22, -87, 10, -102,
            -127, 10, -84, -116, 72, 69, 70, -98, 66, -21, 34, -110, 23, 0};
    private static final byte[] introSound   = new byte[]{2, 74, 58, -128, 64, 9, -115, -112, 73, 99, -112, -103, 99,
            -112, -103, 105, 16, 65, 27, 16, -127, 75, 16, -127, 27, 16, -127, 75, 16, -127, 27, 16, -127, 75, 16,
            -127, 91, 16, -127, 107, 16, -127, 107, 16, -127, 107, 16, -127, 75, 16, -127, 27, 16, -127, 27, 16, -127,
            75, 16, -127, 91, 16, -127, 107, 16, -127, 107, 16, -127, 107, 16, -127, 75, 16, -127, 27, 16, -127, 27,
            16, -127, 75, 16, -127, 91, 16, -127, 99, -112, -103, 99, -112, -103, 102, 16, 65, 27, 16, -127, 75, 16,
            -127, 27, 16, -127, 75, 16, -127, 27, 16, -127, 75, 16, -127, 91, 16, -127, 100, 0, 0};
    private static final byte[] finishSound  = new byte[]{2, 74, 58, -128, 64, 3, -51, -112, 73, 102, -112, -127, -106,
            -112, -127, -77, -112, -102, -120, -80, -124, 72, -68, -123, 18, 110, -60, 44, -94, 48, 33, 84, -101, -127,
            10, -103, -127, 8, 22, -127, 10, -108, -79, 8, 22, 120, 0};
    private static final byte[] missSound    = new byte[]{2, 74, 58, -128, 64, 0, -15, -51, 81, 86, 16, -95, 88, 26,
            56, 0};
    /**
     * Nine rows of ten cells for the backdrop tiles, read in loading step 5. A cell of -1, or one
     * whose low byte is 1, is skipped; otherwise the low byte is the frame and the high byte the
     * width in 16-pixel tiles.
     */
    private static final short[] tileMap = new short[]{256, -1, -1, -1, -1, -1, -1, -1, -1, -1, 257, 258, -1, -1, -1, -1, -1, -1, -1, -1, 257, 515, -1, -1, -1, -1, -1, -1, -1, -1, 257, 257, 257, 1029, -1, -1, -1, -1, -1, -1, 257, 257, 257, 257, 777, -1, -1, -1, -1, -1, 257, 257, 257, 257, 524, -1, 525, -1, -1, -1, 257, 257, 271, 257, 528, -1, 266, 269, 274, -1, 257, 265, 531, 257, 272, 269, 789, -1, -1, -1, 265, 280, 269, 281, 280, 266, 538, -1, 539, -1};
    /**
     * Extra backdrop pieces, also read in step 5. The low nibble is the column, the next nibble
     * the row and the next the width in tiles. A set top bit moves the piece down to 6 pixels
     * above the next row. Entries of -1 are skipped, and each piece shows the frame equal to its
     * index.
     */
    private static final short[] tileMapExtra = new short[]{2192, -1, -1, -1, -1, -1, -1, -1, -32374, -32391, -32441};
    /**
     * Groups of four bytes (column, row, width, height, in 16-pixel tiles) for plain coloured
     * decor blocks; 12 bytes give three blocks.
     */
    private static final byte[] decorData = new byte[]{0, 1, 1, 7, 1, 3, 2, 1, 1, 4, 3, 3};
    /**
     * Finish bonus for a selected sponsor slot, picked by that slot's digit in AdStore string 58.
     * The values are points in score mode and time units in time mode.
     */
    private static final int[] sponsorBonus = {500, 750, 1000};
    private static final int[] sponsorBonusTime = {20, 30, 40};
    /**
     * Extra trick icons per chosen trickType in score mode, added to the count that depends on
     * difficulty.
     */
    private static final int[] trickCounts   = {2, 3, 4, 5, 6, 8, 10};
    /**
     * Expected key for each trick icon: Canvas game actions (1 up, 2 left, 5 right, 6 down) or the
     * raw key codes 49 and 51, which mapTrickKey passes through. trickIconPatterns holds the
     * matching icon frames, and both tables are indexed by the same random pattern.
     */
    int[][] trickKeyPatterns = {{1, 6, 1}, {5, 2, 5}, {5, 1, 5, 1}, {6, 51, 5}, {49, 1, 51}, {1, 5, 6, 2}};
    int[][] trickIconPatterns = {{2, 5, 2}, {3, 4, 3}, {3, 2, 3, 2}, {5, 6, 3}, {7, 2, 6}, {2, 3, 5, 4}};
    /**
     * Results that trigger the contest offer, per difficulty: racePoints above pointsThresholds,
     * or a raceTime in ticks below timeThresholds.
     */
    private static final int[] pointsThresholds = {13600, 19200, 20800};
    private static final int[] timeThresholds = {720, 600, 840};
    /**
     * Track resource per difficulty, loaded in loading step 1.
     */
    private static final String[] trackFiles = {"/tBeg.trk", "/tAdv.trk", "/tPro.trk"};
    /**
     * Trick bonus by trickType in score mode. For trickType 6, which lies past the end of this
     * table, the random pattern index picks the entry instead.
     */
    private static final int[] bonusCosts = {1000, 2000, 2500, 3000, 3500, 5000};
    /**
     * Penalty for a missed trick in score mode.
     */
    static int missedScore = -1000;
    /**
     * Rider motion shared by updateSprites, updateSpeed and loadTrack. trickPos is distance along
     * the track, ridePos feeds the horizon, rampAngle tilts the view, and speedAcc is the sideways
     * drift built up by leaning.
     */
    private static int riderRot, ridePos, trickPos, rampAngle;
    private static int speedAcc, slideStep;
    /**
     * riderSpeed is the simulated speed, tickSpeed the copy used for distance and the HUD, and
     * topSpeed the cap for the difficulty.
     */
    private static int riderSpeed, tickSpeed, topSpeed;
    private static int trickDeadline;
    /**
     * Countdowns for the current wheelie or lean; a key press sets them to 8.
     */
    private static int leanRightTicks = 0, leanLeftTicks = 0, wheelieTicks = 0;
    private static boolean pumping = false, braking = false;
    /**
     * Sideways position relative to the track. At 42 or more either way the rider slows and the
     * view shakes; beyond 52 the rider crashes, or jumps if a ramp is in range.
     */
    private static int cameraX;
    /**
     * True for a backward crash and false for a wall crash; it selects the direction of the crash
     * animation and whether the view shakes.
     */
    private static boolean crashed = false;
    /**
     * Reused for single tones. activeSound holds the melody now playing, so that a new melody can
     * release it first.
     */
    private static Sound toneSound = new Sound(0, 1L);
    private static Sound activeSound = null;
    /**
     * Set for the crash melody so that its end triggers one vibration.
     */
    private static boolean loopSound = false;
    /**
     * The running score-post download, or null when there is none.
     */
    private static Downloader netTask = null;
    private static Font defaultFont = Font.getDefaultFont();
    private static int fontHeight = defaultFont.getHeight();
    private static int spaceWidth = defaultFont.charWidth(' ');
    private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int smallFontHeight = smallFont.getHeight();
    private static int lineGap = fontHeight;
    private static ObjectList spriteList;
    private static Sprite riderSprite, rampSprite, wowSprite, aidSprite;
    private static Sprite splashLine1 = null, splashIcon = null, splashLine2 = null;
    /**
     * Shared output buffers for formatTime and formatScore; their lengths fix the formats MM:SS.t
     * and sign plus five digits.
     */
    private static StringBuffer timeBuffer = new StringBuffer("00:00.0");
    private static StringBuffer scoreBuffer = new StringBuffer("-99999");
    /**
     * Number of scoreBuffer characters written by the last formatScore call; it lets the speed
     * text be measured without its padding.
     */
    private static int scoreLength = 0;
    /**
     * Duration of the last pass's work, used to sleep out the rest of a 100 ms frame.
     */
    private static long frameMillis = 0L;
    /**
     * Current state, plus a tick countdown that holds back the state's timed action until it
     * reaches zero; 0 means no delay.
     */
    private static int state = 0, stateTimer = 0;
    /**
     * Re-entry guard for tick; startThread and stopThread clear it.
     */
    private static boolean ticking = false;
    /**
     * Ticks left in the crash animation before continueRace runs.
     */
    private static int crashFrames = 0;
    /**
     * Set by a soft key at the finish, so that the next tick ends the race without waiting for the
     * animation.
     */
    private static boolean trickPending = false;
    /**
     * splashTicks and frameNo count ticks and loop passes, and animFrame counts painted frames.
     * loadStep indexes loadLevelStep, and hintVariant picks the loading hint.
     */
    private static int splashTicks = 0, frameNo = 0, animFrame = 0, loadStep = 0, hintVariant = 0;
    /**
     * State to restore once the update requests are done, and the AdStore slot now being
     * requested.
     */
    private static int returnState = 0, updateSlot = 0;
    /**
     * Ticks spent on the current network request; above 240 the request is treated as failed.
     */
    private static int urlTicks = 0;
    /**
     * onRamp follows TrackPlayer.jumpFlag. inAir is set once the ramp is nearer than hitRange, and
     * then leaving the left edge starts a jump instead of a crash.
     */
    private static boolean onRamp = false, inAir = false;
    /**
     * rampY is the ramp distance when the ramp first appeared and scales riderYOffset. bobVel and
     * bobOffset are the vertical motion of launch and landing.
     */
    private static int rampY = 0, riderYOffset = 0, bobVel = 0, bobOffset = 0;
    /**
     * Track segments of the jump and of its landing, the chosen trick type (-1 until chosen), the
     * icon count, and the index of the icon inside the key window (-1 when there is none).
     */
    private static int jumpSegment = 0, landingSegment = 0, trickType = 0, trickCount = 0, trickSlot = -1;
    /**
     * Expected action and hit flag for each trick icon; 12 entries match the 12 icon sprites.
     */
    private static int[] trickKeys = new int[12];
    private static boolean[] trickKeyDone = new boolean[12];
    /**
     * Set by a key press while no icon is in the window; the next tick lands the jump as missed.
     */
    private static boolean missedKey = false;
    /**
     * Points awarded for a completed trick sequence in score mode.
     */
    private static int trickScore = 0;
    /**
     * Text shown in the HUD until messageUntil, a System.currentTimeMillis value; -1 means no
     * message.
     */
    String message = null;
    long messageUntil = -1L;
    /**
     * Trick sequences left in the current jump: 1 to 3, by difficulty. Each completed sequence
     * except the last starts another one.
     */
    int trickTotal = -1;
    /**
     * Random pattern of the current sequence; it also selects the trick-name label, 64 to 69.
     */
    int patternIndex = 0;
    /**
     * Random id sent with update requests, created once per run.
     */
    static String sessionId = null;
    /**
     * Index in spriteList of the first of the 12 trick-icon sprites, set in loading step 8.
     */
    private static int trickSpriteBase = -1;
    private static String urlSuffix = null;
    /**
     * When set, the info form rather than the main menu follows a score post.
     */
    private static boolean returnToMenu = false;
    /**
     * Minimum number of ticks the posting screen stays up.
     */
    private static int postTimer = 0;
    /**
     * The running frame thread. It is volatile so that clearing it in stopThread ends the run
     * loop.
     */
    private static volatile Thread thread = null;

    /**
     * Measures the screen once. Example: on a 176 by 208 screen, offsetX is 24 and offsetY is 80,
     * and the play area is 128 by 128 with its centre at (64, 64).
     */
    public RiderCanvas(Game game) {
        RiderCanvas.game = game;
        display = Display.getDisplay(game);
        screenWidth  = getWidth();
        screenHeight = getHeight();
        RiderCanvas.offsetX = (screenWidth - 128) / 2;
        RiderCanvas.offsetY = screenHeight - 128;
        if (screenWidth > 128) screenWidth = 128;
        if (screenHeight > 128) screenHeight = 128;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        backBuffer = DirectUtils.createImage(screenWidth, smallFontHeight, 0x60000000);
        spriteList = new ObjectList(screenWidth, screenHeight);
        state = stateTimer = 0;
    }

    /**
     * Leaves the in-game menu and restarts the frame thread. Callers set state first, so the first
     * tick runs the new state.
     */
    private final void resumeGame() {
        game.setBusy(false);
        Game.mainMenu.rebuild();
        startThread();
    }

    /**
     * A new thread is made only after stopThread has cleared the previous one, so at most one loop
     * passes the check in run.
     */
    final synchronized void startThread() {
        ticking = false;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The thread is not interrupted: it ends after its current pass, when it finds that thread no
     * longer refers to it.
     */
    final synchronized void stopThread() {
        thread = null;
        ticking = false;
    }

    public final boolean isActive() {
        return state != 0;
    }

    /**
     * Each pass ticks unless the in-game menu is open, which is how the game pauses. It repaints
     * only on even passes, so drawing runs at half the tick rate. Example: a pass that takes 30 ms
     * then waits 70 ms, while one that takes 120 ms only yields.
     */
    public final void run() {
        Thread myThread = Thread.currentThread();
        try {
            while (myThread == thread) {
                long t0 = System.currentTimeMillis();
                frameNo++;
                if (!game.getBusy()) tick();
                if (this.isShown() && (frameNo & 1) == 0) {
                    animFrame++;
                    repaint(0, 0, screenWidth, screenHeight);
                    serviceRepaints();
                }
                frameMillis = System.currentTimeMillis() - t0;
                if (frameMillis < 100L) {
                    synchronized (this) {
                        wait(100L - frameMillis);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * One pass of the state machine. It is synchronized with the painting methods, so sprites
     * never change in the middle of a frame. While the backlight option is on, the lights are
     * refreshed every 32 passes.
     */
    private final synchronized void tick() {
        tickCount++;
        splashTicks++;
        if (Game.backlightEnabled && (frameNo & 31) == 0) {
            try {
                DeviceControl.setLights(0, 100);
            } catch (IllegalArgumentException e) {
                logError(e);
            }
        }
        // Guards against running the state logic twice at once.
        if (ticking) return;
        ticking = true;
        // timerDone is true only while the canvas is shown and stateTimer is zero or has just
        // counted down to zero. Example: stateTimer 10 blocks the action for nine ticks and lets
        // it run on the tenth.
        boolean timerDone = isShown();
        if (stateTimer != 0 && --stateTimer != 0) timerDone = false;
        switch (state) {
            case 0:
                break;
            // Splash states 1 to 4 move on once both text lines have finished their hold, scroll
            // and hold sequence, or earlier by soft key.
            case 1:
                if (timerDone && splashReady()) endSplash();
                break;
            case 2:
                if (timerDone && splashReady()) beginRide();
                break;
            case 3:
                if (timerDone && splashReady()) retryRace();
                break;
            case 4:
                if (timerDone && splashReady()) restartRace();
                break;
            // Crash: speed is held at zero while the animation runs for crashFrames ticks, then
            // the ride resumes from the saved snapshot.
            case 8:
                if (timerDone) {
                    if (crashFrames > 0) {
                        riderSpeed = tickSpeed = 0;
                        crashFrames--;
                        updateSprites();
                    } else {
                        continueRace();
                    }
                }
                break;
            // One loading step per tick, so the progress dots can be painted between steps.
            case 9:
                if (timerDone) loadLevelStep();
                break;
            case 10:
                if (timerDone) pollUpdates();
                break;
            // Finish: braking is forced on every tick. A soft key sets trickPending to skip the
            // rest of the finish animation.
            case 13:
                if (timerDone) {
                    holdBrake();
                    if (trickPending) {
                        trickPending = false;
                        suggestContestAndEnd();
                    } else {
                        updateSprites();
                    }
                }
                break;
            // The welcome splash quits the application when it is done.
            case 14:
                if (timerDone && splashReady()) {
                    stopThread();
                    game.quit();
                }
                break;
            // State 15 starts the update requests. State 16 is entered with a 10-tick delay by
            // suggestContestAndEnd and then shows the race end.
            case 15:
                if (timerDone) startUpdates(0);
                break;
            case 16:
                if (timerDone) showRaceEnd();
                break;
            case 17:
                if (timerDone) pollPost();
                break;
            // Riding states 5, 7, 11 and 12. raceTime counts one unit per tick, so at the 100 ms
            // frame rate time values are roughly tenths of a second.
            default:
                if (timerDone) {
                    Game.raceTime++;
                    updateSprites();
                }
                break;
        }
        ticking = false;
    }

    public final void paint(Graphics g) {
        // The translation is set absolutely rather than added, so drawing at (0, 0) always lands
        // on the play area's top-left corner.
        g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
        switch (state) {
            case 0:
            case 15:
            case 16:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 14:
                paintSplash(g);
                break;
            case 9:
                paintLoading(g);
                break;
            case 10:
                paintUpdates(g);
                break;
            case 17:
                paintPost(g);
                break;
            default:
                paintGame(g);
                break;
        }
        System.gc();
    }

    /**
     * Splash and waiting states accept only soft keys (isSoftKey), each doing early what its timer
     * would do. The jump states send keys to the trick handlers, and the riding and crash states
     * use handleKey. Keys are ignored in states 0, 15 and 16.
     */
    public final void keyPressed(int keyCode) {
        switch (state) {
            case 0:
            case 15:
            case 16:
                return;
            case 1:
                if (isSoftKey(keyCode)) {
                    endSplash();
                    return;
                }
                break;
            case 2:
                if (isSoftKey(keyCode)) {
                    beginRide();
                    return;
                }
                break;
            case 3:
                if (isSoftKey(keyCode)) {
                    retryRace();
                    return;
                }
                break;
            case 4:
                if (isSoftKey(keyCode)) {
                    restartRace();
                    return;
                }
                break;
            case 7:
                freeFallKey(keyCode);
                return;
            // Cancelling a load leaves through exitToMenu under the canvas lock, so it cannot
            // overlap a loading step that tick is running.
            case 9:
                if (isSoftKey(keyCode)) {
                    synchronized (this) {
                        exitToMenu(false);
                    }
                    return;
                }
                break;
            // Cancelling the update requests drops the pending request and sets Game.dirty, which
            // makes openMenu show the stale-data alert.
            case 10:
                if (isSoftKey(keyCode)) {
                    AdStore.releaseRequest();
                    Game.dirty = true;
                    exitToMenu(false);
                    return;
                }
                break;
            case 11:
                pickTrickKeyPressed(keyCode);
                return;
            case 12:
                handleKey(keyCode);
                return;
            case 13:
                if (isSoftKey(keyCode)) {
                    trickPending = true;
                    return;
                }
                break;
            case 14:
                if (isSoftKey(keyCode)) {
                    stopThread();
                    game.quit();
                    return;
                }
                break;
            case 17:
                if (isSoftKey(keyCode)) {
                    finishPost();
                    return;
                }
                break;
            default:
                handleKey(keyCode);
                break;
        }
    }

    // Game mode transitions

    public final void startLevel(int mode) {
        // Begins loading a level. State 9 runs loadLevelStep once per tick from step 0 and ends
        // with startRace at step 10. hintVariant is 0, 2, 4 or 6: 4 and 6 show the general hint, 0
        // and 2 a two-line hint pair.
        System.gc();
        if (thread != null) stopThread();
        state = 9;
        loadStep = 0;
        hintVariant = (Fixed.nextRandom() & 3) * 2;
        Game.inGameMenu = false;
        Game.gameType = mode;
        tickCount = 0;
        resumeGame();
        playMelody(finishSound, false);
    }

    /**
     * Resets speeds, counters and the track position for a fresh race and shows the pre-race
     * splash (state 2); riding starts in beginRide.
     */
    public final void startRace() {
        // Lets the easy-mode hint scroll twice again.
        scrollLoops = 0;
        System.gc();
        tickCount = 0;
        bobOffset = 0;
        bobVel = 0;
        riderSpeed = speedMin;
        tickSpeed = speedMin;
        switch (Game.difficulty) {
            case 0: topSpeed = speedEasy;   break;
            case 1: topSpeed = speedMedium; break;
            case 2: topSpeed = speedHard;   break;
        }
        loadTrack(0);
        leanRightTicks = 0;
        leanLeftTicks = 0;
        wheelieTicks = 0;
        braking = pumping = trickPending = false;
        Game.raceTime = 0;
        Game.racePoints = 0;
        game.setBusy(false);
        Game.mainMenu.rebuild();
        startNewRace();
    }

    /**
     * Snapshot taken at a crash and restored by continueRace.
     */
    private static int savedSpeed, savedTickSpeed, savedRot, savedPos, savedTrickPos, savedSegment;

    /**
     * Resumes after a crash. loadTrack runs after the restore and resets ridePos, trickPos,
     * rampAngle and cameraX from the saved segment, so only the speeds and riderRot come from the
     * snapshot. The rider then drops in through the landing state 12, starting from bobOffset
     * jumpPower.
     */
    public final void continueRace() {
        riderSpeed = savedSpeed;
        tickSpeed = savedTickSpeed;
        riderRot = savedRot;
        ridePos = savedPos;
        trickPos = savedTrickPos;
        riderSprite.solid = true;
        riderSprite.visible = true;
        riderSprite.frameIndex = 2;
        riderSprite.x = 2752512;
        System.out.println(new StringBuffer("continueFromPos() fPlayerVz=").append(formatSpeed(riderSpeed)).append(" fPlayerVzTrk=").append(formatSpeed(savedTickSpeed)).toString());
        bobOffset = jumpPower;
        loadTrack(savedSegment);
        rampAngle = 131072;
        state = 12;
    }

    /**
     * Text of a Fixed value: its integer part, a dot, then Fixed.fracBits of the value.
     */
    final String formatSpeed(int f) {
        int i = Fixed.intPart(f);
        int j = Fixed.fracBits(f);
        return new StringBuffer(String.valueOf(i)).append(".").append(j).toString();
    }

    /**
     * Closes the in-game menu; run resumes ticking on its next pass.
     */
    public final void pause() {
        game.setBusy(false);
        menuFocus = false;
        Game.mainMenu.rebuild();
    }

    /**
     * Stops the frame thread and drops all sprites and splash lines, then picks the next screen
     * from the state being left. Leaving the race end (3) stores the score when game.hasRoom()
     * allows it. Leaving a score post (17) shows the ranking, then an error alert or the server
     * reply, before the main menu or the info form.
     */
    final void exitToMenu(boolean inGame) {
        int prevState = state;
        if (thread != null) stopThread();
        game.setBusy(false);
        Game.inGameMenu = inGame;
        Game.mainMenu.rebuild();
        state = 0;
        stateTimer = 0;
        releaseSprites();
        flushSplash();
        // prevState is taken first because state is reset to 0 below.
        switch (prevState) {
            case 3:
                if (game.hasRoom()) {
                    AdStore.saveSettings();
                    game.addScore();
                    Game.mainMenu.rebuild();
                    display.setCurrent(Game.mainMenu);
                    if (Game.contestEnabled) return;
                    break;
                }
                display.setCurrent(Game.mainMenu);
                return;
            case 9:
            case 10:
                display.setCurrent(Game.mainMenu);
                return;
            case 17: {
                Displayable next = returnToMenu ? Game.infoForm : Game.mainMenu;
                Game.infoForm.showRanking();
                if (Game.networkFailed) {
                    game.showAlert(78, next, AlertType.ERROR);
                    return;
                }
                Alert a = new Alert(null, Game.postReply, null, AlertType.CONFIRMATION);
                display.setCurrent(a, next);
                return;
            }
            default:
                display.setCurrent(Game.mainMenu);
                break;
        }
    }

    /**
     * One simulation step. It advances the rider for the current state, derives the horizon line
     * and the ramp offset, handles the track edges, moves every sprite by its effect code, then
     * updates speed and points. Several branches change state and return early, which skips the
     * rest of the step.
     */
    private final void updateSprites() {
        int glitterFlagSet = 0;
        switch (state) {
            case 5:
            case 13: {
                // Distance grows by tickSpeed. The tone rises with speed and repeats every 2 *
                // trickStep of distance.
                trickPos += tickSpeed;
                if (trickPos >= trickDeadline) {
                    playTone(587 + Fixed.toInt(riderSpeed * 5000), 1L);
                    trickDeadline += 2 * trickStep;
                }
                // TrackPlayer.advance updates curve, slope and the marker distances for the new
                // position. Result 1 means the finish line; 2 or 3 mean the end of the track.
                int trackState = TrackPlayer.advance(trickPos, pickWindow);
                ridePos = laneBase + TrackPlayer.curve;
                switch (trackState) {
                    case 1:
                        if (state != 13) reachFinish();
                        break;
                    case 2:
                    case 3:
                        showRaceEnd();
                        return;
                }
                rampAngle = TrackPlayer.slope;
                bobOffset = 0;
                bobVel = 0;
                break;
            }
            // During tricks the track stands still. Only the missed-key flag is handled here; the
            // icons are judged under effect 24 below.
            case 7:
                if (missedKey) {
                    landJump();
                    messageUntil = System.currentTimeMillis() + 5000L;
                    message = "Missed Trick";
                    return;
                }
                break;
            // Launch: ridePos rises by laneBase / 16 per tick up to laneBase, and rampAngle by
            // 16384 up to 131072, while bobVel falls by decelStep. Because jumpPower is 16 *
            // decelStep, bobVel reaches -jumpPower on the 16th tick, and the trick sequence then
            // starts at full speed.
            case 11:
                trickPos += tickSpeed;
                TrackPlayer.advance(trickPos, pickWindow);
                ridePos += laneBase / 16;
                if (ridePos > laneBase) ridePos = laneBase;
                rampAngle += 16384;
                if (rampAngle > 131072) rampAngle = 131072;
                bobOffset = 0;
                if ((bobVel -= decelStep) <= -jumpPower) {
                    bobVel = -jumpPower;
                    state = 7;
                    riderSpeed = topSpeed;
                    initTrickSequence();
                }
                break;
            // Landing: bobOffset drops from jumpPower by decelStep per tick, so riding (state 5)
            // resumes after 16 ticks.
            case 12:
                trickPos += tickSpeed;
                TrackPlayer.advance(trickPos, pickWindow);
                rampAngle += (TrackPlayer.slope - 131072) / 16;
                if (rampAngle < TrackPlayer.slope) rampAngle = TrackPlayer.slope;
                rampAngle = TrackPlayer.slope;
                ridePos = laneBase + TrackPlayer.curve;
                bobVel = 0;
                if ((bobOffset -= decelStep) <= 0) {
                    bobOffset = 0;
                    state = 5;
                }
                rampAngle = TrackPlayer.slope;
                break;
        }
        int sinSlope = Fixed.sin(rampAngle);
        int horizonY;
        int distance;
        // Horizon row. A distance at or above half of Fixed.MAX_FIXED puts it at the bottom edge.
        // Otherwise an offset built from the square root of 2|ridePos| (negated for negative
        // ridePos) plus the sine of rampAngle is scaled to pixels and added to centerY.
        if ((distance = Fixed.abs(ridePos)) >= Fixed.MAX_FIXED / 2) {
            horizonY = screenHeight;
        } else {
            int curveDist = Fixed.mul(curveBase, Fixed.sqrt(2 * distance));
            int twoRide = ridePos * 2;
            int slope = 0;
            if (curveDist > 0) {
                slope = Fixed.div(Fixed.mul(twoRide, curveStep), curveDist);
                if (ridePos < 0) slope = -slope;
            }
            int pitch = Fixed.toInt(Fixed.round(Fixed.mul((slope + Fixed.mul(sinSlope, curveStep)) * 100, curveScale)));
            horizonY = centerY + pitch;
        }
        // rampY is latched on the tick the ramp first appears. riderYOffset then moves linearly
        // toward 0 as the distance falls to hitRange. Nearer than that the offset would turn
        // positive, so it is clamped to 0 and inAir is set.
        boolean onRampNow = TrackPlayer.jumpFlag == 1;
        if (onRampNow && !onRamp) rampY = TrackPlayer.jumpDistance;
        onRamp = onRampNow;
        inAir = false;
        if (onRamp) {
            riderYOffset = Fixed.div(TrackPlayer.jumpDistance - hitRange, rampY) * -36;
            if (riderYOffset > 0) {
                inAir = true;
                riderYOffset = 0;
            }
        }
        int speedRatio = 0;
        int ratio = Fixed.div(riderSpeed, topSpeed);
        int cam = cameraX;
        // Jitter: a wall crash shakes the view by random amounts. While riding, the shake happens
        // with a chance compared against ratio, which grows with riderSpeed / topSpeed.
        if (state == 8) {
            if (!crashed) {
                speedRatio = Fixed.nextRandom() * 6 - Fixed.toFixed(3);
                cam += Fixed.nextRandom() * 6 - Fixed.toFixed(6);
            }
        } else if (state == 5) {
            // Track edges by cameraX. Beyond 52 to the right is a wall crash. Beyond 52 to the
            // left is a jump when the ramp is within hitRange, and a backward crash otherwise. At
            // 42 or more either way the phone vibrates and the shake check uses ratio 65536.
            if (cameraX < Fixed.toFixed(-9) || Fixed.abs(cameraX) >= Fixed.toFixed(42)) glitterFlagSet = 1;
            if (cameraX > Fixed.toFixed(52)) {
                crashIntoWall();
                return;
            }
            if (cameraX < -Fixed.toFixed(52)) {
                if (inAir) {
                    startJump();
                    return;
                }
                crashBackward();
                return;
            }
            if (Fixed.abs(cameraX) >= Fixed.toFixed(42) && riderSpeed != 0) {
                vibrate(50, 1);
                ratio = 65536;
            }
            if (Fixed.nextRandom() < ratio) {
                speedRatio = 3 * Fixed.nextRandom() - Fixed.fromParts(1, 5000);
            }
        } else {
            speedRatio = 0;
        }
        // Parallax for effect 2 sprites from drift and tilt. scaleH is capped from above only;
        // scaleV is capped on both sides.
        int scaleH = 35 * speedAcc / 50;
        int scaleV = 35 * rampAngle;
        if (scaleH > maxLaneOffset) scaleH = maxLaneOffset;
        if (scaleV > maxSwing) scaleV = maxSwing;
        if (scaleV < -maxSwing) scaleV = -maxSwing;
        // stays set unless a trick icon is inside the key window this frame
        int clearSlot = 1;
        // carX and jumpY move all track rows together. groundStride spreads the rows by their tag,
        // and spinFrame advances their animation with distance.
        int carX = cam + riderRot;
        int jumpY = speedRatio + bobOffset;
        int groundStride = 2 * TrackPlayer.curve;
        int spinFrame = Fixed.toInt(Fixed.div(trickPos, 1310));
        // Keeps the row with tag 7 from passing clipRight.
        if (carX + 7 * groundStride > clipRight) carX = clipRight - 7 * groundStride;
        Sprite s;
        // Each sprite is updated by the effect code it was given in loadLevelStep or
        // addCounterSprite, in list order.
        for (int idx = 0; idx < spriteList.size(); ++idx) {
            switch ((s = spriteList.getItem(idx)).effect) {
                // Effect 1: parallax offset scaled by the sprite's depth and clamped.
                case 1: {
                    int pos = Fixed.mul(s.depth, speedAcc / 50);
                    int swing = Fixed.mul(s.depth, rampAngle);
                    if (pos > maxLaneOffset) pos = maxLaneOffset;
                    if (pos < -maxLaneOffset) pos = -maxLaneOffset;
                    if (swing > maxSwing) swing = maxSwing;
                    if (swing < -maxSwing) swing = -maxSwing;
                    s.x = s.baseX + pos;
                    s.y = s.baseY + swing;
                    continue;
                }
                case 2:
                    s.x = s.baseX + scaleH;
                    s.y = s.baseY + scaleV;
                    continue;
                // Effect 3: clouds sitting on the horizon, shifted by drift and wrapped into a
                // band 1.5 screen widths wide that starts half a width off the left edge. Example
                // for width 128: x stays between -64 and 127.
                case 3: {
                    s.y = Fixed.toFixed(horizonY - s.height);
                    int skyShift = Fixed.mul(Fixed.sin(speedAcc / 50), curveStep);
                    int hw = Fixed.toFixed(screenWidth / 2);
                    int fw = Fixed.toFixed(screenWidth + screenWidth / 2);
                    int baseXs = s.baseX + Fixed.mul(skyShift * 100, curveScale);
                    while (baseXs < -hw) baseXs += fw;
                    s.x = Fixed.mod(baseXs + hw, fw) - hw;
                    continue;
                }
                // Effect 4 is the rider. When not crashed, it also applies slideStep to ridePos,
                // saturating at Fixed.MAX_FIXED and stopping at 0. It then picks the frame in this
                // order: wheelie, lean, pumping, standing, riding.
                case 4:
                    if (state != 8) {
                        int step = slideStep;
                        if (ridePos < Fixed.MAX_FIXED - step) ridePos += step;
                        else ridePos = Fixed.MAX_FIXED;
                        if (ridePos < 0) {
                            ridePos = 0;
                            slideStep = 0;
                        }
                        s.y = Fixed.toFixed(screenHeight - s.height - 4);
                        if (glitterFlagSet != 0) s.glitter = true;
                        else s.glitter = false;
                        // The wheelie lift follows a sine whose argument is toFixed(wheelieTicks *
                        // 180) / 8: 180 on the first tick, falling by 22.5 per tick. handleKey
                        // refuses the other moves meanwhile.
                        if (wheelieTicks != 0) {
                            int angle = 24 * Fixed.sin(Fixed.toFixed(wheelieTicks * 180) / 8);
                            int lift = Fixed.toInt(angle) + 4 - 1;
                            s.y = Fixed.toFixed(screenHeight - s.height - lift);
                            s.frameIndex = 2;
                            --wheelieTicks;
                            continue;
                        }
                        // Leaning shifts speedAcc, and with it cameraX, in proportion to speed for
                        // up to 8 ticks. At standstill it shifts once and stops.
                        if (leanRightTicks != 0) {
                            s.frameIndex = 4;
                            if (riderSpeed != 0) {
                                speedAcc -= Fixed.mul(65536, riderSpeed) * 30;
                                --leanRightTicks;
                            } else {
                                speedAcc -= 65536;
                                leanRightTicks = 0;
                            }
                        } else if (leanLeftTicks != 0) {
                            s.frameIndex = 1;
                            if (riderSpeed != 0) {
                                speedAcc -= Fixed.mul(-65536, riderSpeed) * 30;
                                --leanLeftTicks;
                            } else {
                                speedAcc -= -65536;
                                leanLeftTicks = 0;
                            }
                        } else if (pumping) {
                            s.frameIndex = walkFrames[animFrame % walkFrames.length];
                        } else if (riderSpeed == 0) {
                            s.frameIndex = 1;
                        } else {
                            s.frameIndex = 2;
                        }
                        continue;
                    }
                    // Crash animation: the rider slides 16 pixels per tick, down and right after a
                    // backward crash, up and left after a wall crash.
                    if (crashed) {
                        s.frameIndex = 4;
                        s.y += Fixed.toFixed(16);
                        s.x += Fixed.toFixed(16);
                    } else {
                        s.frameIndex = 1;
                        s.y += -Fixed.toFixed(16);
                        s.x += -Fixed.toFixed(16);
                    }
                    continue;
                // Effects 5 and 6: sky above and ground below the horizon, each hidden when the
                // horizon leaves the play area on its side.
                case 5:
                    if (horizonY >= 0) {
                        int h = horizonY > screenHeight ? screenHeight : horizonY;
                        s.height = h;
                        s.visible = true;
                    } else {
                        s.visible = false;
                    }
                    continue;
                case 6:
                    if (horizonY < screenHeight) {
                        int top = horizonY >= 0 ? horizonY : 0;
                        s.y = Fixed.toFixed(top);
                        s.height = screenHeight - top;
                        s.visible = true;
                    } else {
                        s.visible = false;
                    }
                    continue;
                // Effects 7 to 10 are track rows placed by tag. Effects 8 to 10 animate with
                // distance over all but one, all, or all but two of their frames. Effect 8 also
                // hides the rows tagged columns - 2 and columns - 3 while inAir is set.
                case 7:
                    s.y = s.baseY + jumpY;
                    s.x = s.baseX + carX + groundStride * s.tag;
                    continue;
                case 8: {
                    s.y = s.baseY + jumpY;
                    s.x = s.baseX + carX + groundStride * s.tag;
                    int fc = s.columns - 1;
                    s.frameIndex = (spinFrame + s.tag) % fc;
                    s.visible = !inAir || s.tag != fc - 1 && s.tag != fc - 2;
                    continue;
                }
                case 9: {
                    s.y = s.baseY + jumpY;
                    s.x = s.baseX + carX + groundStride * s.tag;
                    int fc = s.columns;
                    s.frameIndex = (spinFrame + s.tag) % fc;
                    continue;
                }
                case 10: {
                    s.y = s.baseY + jumpY;
                    s.x = s.baseX + carX + groundStride * s.tag;
                    int fc = s.columns - 2;
                    s.frameIndex = (spinFrame + s.tag) % fc;
                    continue;
                }
                // Effect 11: the ramp, shown while the track reports one and shifted sideways by
                // riderYOffset.
                case 11:
                    s.visible = onRamp;
                    s.y = s.baseY + jumpY;
                    s.x = s.baseX + carX + groundStride * s.tag + riderYOffset;
                    continue;
                // Effect 12 shows the track banner whose number matches the sprite's tag, except
                // during tricks.
                case 12:
                    s.visible = TrackPlayer.bannerFlag == s.tag && state != 7;
                    continue;
                // Effect 14: the leg, shown beside the rider when it stands still on frame 1.
                case 14:
                    if (riderSpeed == 0 && riderSprite.frameIndex == 1 && state != 8) {
                        s.x = riderSprite.x + Fixed.toFixed(3);
                        s.y = riderSprite.y + Fixed.toFixed(31);
                        s.visible = true;
                        continue;
                    }
                    s.visible = false;
                    continue;
                // Effect 15: floating counter text. It moves by ratio per tick (one pixel up for
                // addCounterSprite) and is removed once it is fully off screen.
                case 15: {
                    s.y = s.baseY + s.tag * s.ratio;
                    ++s.tag;
                    int top = Fixed.toInt(s.y);
                    if (top <= screenHeight && top + s.font.getHeight() >= 0) continue;
                    spriteList.removeItem(s);
                    continue;
                }
                // Effects 16 and 18 are bonus pickups of TrackPlayer kinds 1 and 2. && binds
                // before ||, so kind 1 shows only outside the crash state, while kind 2 also shows
                // during it. Touching the rider within hitRange collects the bonus.
                case 16:
                case 18: {
                    byte type = TrackPlayer.bonusKind;
                    if (state != 8 && type == 1 && s.effect == 16 || type == 2 && s.effect == 18) {
                        s.y = s.baseY + jumpY;
                        s.x = s.baseX + carX + groundStride * 4;
                        int dist = TrackPlayer.bonusDistance;
                        this.setTimingColor(s, dist);
                        if (type == 1) s.frameIndex = Game.gameType == 0 ? 0 : 1;
                        if (dist <= hitRange && s.collidesWith(riderSprite)) this.collectBonus();
                        continue;
                    }
                    s.visible = false;
                    continue;
                }
                // Effect 17: the jump marker. Touching the rider within hitRange starts the
                // launch, except while already launching.
                case 17: {
                    byte type = TrackPlayer.jumpFlag;
                    if (state != 8 && type == 1) {
                        s.y = s.baseY + jumpY;
                        s.x = s.baseX + carX + groundStride * 4;
                        int dist = TrackPlayer.jumpDistance;
                        this.setTimingColor(s, dist);
                        if (state != 11 && dist <= hitRange && s.collidesWith(riderSprite)) {
                            this.startJump();
                        }
                        continue;
                    }
                    s.visible = false;
                    continue;
                }
                // Effect 20: distance-to-finish marker, blinking by timing while no bonus is
                // pending.
                case 20:
                    if (TrackPlayer.bonusKind == 0) {
                        this.setTimingColor(s, TrackPlayer.totalTime - trickPos);
                        continue;
                    }
                    s.visible = false;
                    continue;
                // Effects 21 to 23 form the finish overlay. Effect 23 runs the hold, scroll and
                // hold sequence and ends the race when it completes (tag 5).
                case 21:
                    s.visible = state == 13;
                    continue;
                case 22:
                    if (state == 13) {
                        s.visible = (tickCount & 4) == 0;
                        continue;
                    }
                    s.visible = false;
                    continue;
                case 23:
                    if (state == 13) {
                        this.stepSpriteFade(s);
                        if (s.tag == 5) {
                            this.suggestContestAndEnd();
                            return;
                        }
                        continue;
                    }
                    s.visible = false;
                    continue;
                // Effect 24: trick icons rise 4 pixels per tick. An icon whose y lies between -6
                // and 30 minus its height becomes the active slot. On the first tick after it
                // leaves, an unhit icon ends the jump as missed, and a hit last icon completes the
                // sequence. Icons start 48 pixels apart, so their slots come 12 ticks apart.
                case 24: {
                    if (state != 7 || s.tag >= trickCount) {
                        s.visible = false;
                        continue;
                    }
                    int slotIdx = s.tag;
                    s.y -= Fixed.toFixed(4);
                    s.visible = true;
                    if (s.y >= Fixed.toFixed(-6) && s.y <= Fixed.toFixed(30 - s.height)) {
                        trickSlot = slotIdx;
                        clearSlot = 0;
                        continue;
                    }
                    if (trickSlot != slotIdx) continue;
                    if (!trickKeyDone[slotIdx]) {
                        landJump();
                        messageUntil = System.currentTimeMillis() + 5000L;
                        message = "Missed Trick";
                        if (Game.gameType == 0) addScore(missedScore, null);
                        else addScore(-100, null);
                        return;
                    }
                    // Completing the last icon awards trickScore (100 in time mode). It then
                    // starts the next sequence while trickTotal is above 1, or lands the jump.
                    if (slotIdx == trickCount - 1) {
                        if (trickTotal > 1) {
                            messageUntil = System.currentTimeMillis() + 5000L;
                            message = new StringBuffer("Great ").append(Labels.get(63 + (this.patternIndex + 1))).toString();
                            if (Game.gameType == 0) addScore(trickScore, null);
                            else addScore(100, null);
                            --trickTotal;
                            initTrickSequence();
                            return;
                        }
                        trickTotal = 0;
                        messageUntil = System.currentTimeMillis() + 5000L;
                        message = new StringBuffer("Great ").append(Labels.get(63 + (this.patternIndex + 1))).toString();
                        if (Game.gameType == 0) addScore(trickScore, null);
                        else addScore(100, null);
                        landJump();
                        return;
                    }
                    continue;
                }
                // Effect 25: trick backdrop. Effect 26: highlight for a bonus within hitRange.
                case 25:
                    s.visible = state == 7;
                    continue;
                case 26:
                    s.visible = TrackPlayer.bonusKind != 0 && state != 8 && TrackPlayer.bonusDistance <= hitRange;
                    if (s.visible) {
                        s.y = s.baseY + jumpY;
                        s.x = s.baseX + carX + groundStride * 4;
                    }
                    continue;
            }
        }
        // No icon is in the window this tick, so a key press now counts as a miss.
        if (clearSlot != 0) trickSlot = -1;
        // cameraX for the next tick: the track drift plus the rider's lean drift.
        cameraX = TrackPlayer.driftPos + speedAcc;
        this.updateSpeed();
        tickSpeed = riderSpeed;
        // Score mode: points drain by one per tick while stopped and grow with the square of speed
        // while moving.
        if (state == 5 && Game.gameType == 0) {
            if (riderSpeed == 0) {
                if (Game.racePoints > 0) --Game.racePoints;
            } else {
                Game.racePoints += Fixed.toInt(Fixed.mul(tickSpeed * 10000, tickSpeed));
            }
        }
    }

    /**
     * Shows a marker by its distance. It is hidden once the marker is behind the rider, steady and
     * recoloured within hitWindow (0.6), and blinking 6 of every 8 ticks up to (pickWindow -
     * hitWindow) / 2 (0.9). From there to pickWindow (2.4) it shows 2 of every 4 ticks, and beyond
     * that it is hidden. The colour is reset on every call.
     */
    private final void setTimingColor(Sprite s, int dist) {
        s.color = -256;
        if (dist < 0) {
            s.visible = false;
        } else if (dist <= hitWindow) {
            s.visible = true;
            s.color = -16711936;
        } else if (dist <= (pickWindow - hitWindow) / 2) {
            s.visible = (tickCount & 7) > 1;
        } else if (dist <= pickWindow) {
            s.visible = (tickCount & 2) != 0;
        } else {
            s.visible = false;
        }
    }

    /**
     * Kind 1 gives 500 points or 20 time units; kind 2 gives 750 or 30. Any other kind leaves
     * bonus at -1, which addScore skips. markBonus runs in every case.
     */
    private final void collectBonus() {
        byte kind = TrackPlayer.bonusKind;
        int bonus = -1;
        byte[] snd = null;
        switch (kind) {
            case 1:
                if (Game.gameType == 0) { bonus = 500; snd = bonusSound; }
                else { bonus = 20; snd = bonusSound; }
                break;
            case 2:
                if (Game.gameType == 0) { bonus = 750; snd = bonusSound; }
                else { bonus = 30; snd = bonusSound; }
                break;
        }
        TrackPlayer.markBonus();
        addScore(bonus, snd);
    }

    /**
     * Applies a score change for the current mode. In score mode points add to racePoints. In time
     * mode the amount is subtracted from raceTime, floored at 0, so a bonus of 20 removes 20 ticks
     * and a penalty of -100 adds 100. A pts of -1 scores nothing and spawns no text, but the
     * melody still plays.
     */
    private final void addScore(int pts, byte[] snd) {
        if (snd != null) playMelody(snd, false);
        if (pts != -1) {
            String text = null;
            if (Game.gameType == 0) {
                text = String.valueOf(pts);
                Game.racePoints += pts;
            } else {
                text = formatSeconds(Fixed.abs(pts));
                Game.raceTime -= pts;
                if (Game.raceTime < 0) Game.raceTime = 0;
            }
            addCounterSprite(text, 16776960, -Fixed.toFixed(1));
        }
    }

    /**
     * Enters the launch state 11 and remembers the jump and landing segments. trickType -1 lets
     * pickTrickKeyPressed choose a type during the launch. trickTotal, the number of sequences, is
     * 1, 2 or 3 by difficulty.
     */
    private final void startJump() {
        bobOffset = 0;
        bobVel = 0;
        state = 11;
        jumpSegment = TrackPlayer.index;
        landingSegment = TrackPlayer.landingIndex;
        trickType = -1;
        TrackPlayer.markJump();
        playMelody(jumpSound, false);
        if (Game.difficulty == 0) trickTotal = 1;
        else if (Game.difficulty == 1) trickTotal = 2;
        else if (Game.difficulty == 2) trickTotal = 3;
        System.out.println(new StringBuffer("TOTAL-TRICKS ").append(trickTotal).toString());
    }

    /**
     * Enters the finish state 13 and pins trickPos to the track's total. When a sponsor slot is
     * selected, its bonus is added and a line is built from template string 50, which is expected
     * to contain both %d and %s, in either order. Example: "Won %d from %s" with 750 and label L
     * gives "Won 750 from L". aidSprite.tag 1 then starts the finish animation.
     */
    private final void reachFinish() {
        state = 13;
        trickPos = TrackPlayer.totalTime;
        if (Game.selectedSlot != -1) {
            String trickLabel = AdStore.readString(55 + Game.selectedSlot);
            String labels = AdStore.readString(58);
            // The slot's character in string 58, counted from '1' and taken modulo 3, picks one of
            // the three bonus sizes.
            int scoreIdx = (labels.charAt(Game.selectedSlot) - 49) % 3;
            int points = Game.gameType == 0 ? sponsorBonus[scoreIdx] : sponsorBonusTime[scoreIdx];
            addScore(points, bonusSound);
            String scoreStr;
            if (Game.gameType == 0) scoreStr = String.valueOf(points);
            else scoreStr = formatSeconds(points);
            String fmt = AdStore.readString(50);
            int dIdx = fmt.indexOf("%d");
            int sIdx = fmt.indexOf("%s");
            String subA = scoreStr;
            String subB = trickLabel;
            // Swaps so that dIdx is the earlier placeholder and subA its replacement.
            if (sIdx < dIdx) {
                int tmp = sIdx; sIdx = dIdx; dIdx = tmp;
                String t = subA; subA = subB; subB = t;
            }
            String result = new StringBuffer(fmt.substring(0, dIdx)).append(subA).append(fmt.substring(dIdx + 2, sIdx)).append(subB).append(fmt.substring(sIdx + 2)).toString();
            setSpriteText(aidSprite, result, true);
        }
        aidSprite.tag = 1;
        wowSprite.text = game.getRankText();
        playMelody(introSound, false);
    }

    /**
     * Offers the contest instead of the race-end splash when game.isEmpty() holds, the contest is
     * off, and the result beats the threshold for the difficulty. The offer state 16 shows the
     * race end after 10 ticks.
     */
    private final void suggestContestAndEnd() {
        boolean suggestContest = false;
        if (game.isEmpty() && !Game.contestEnabled) {
            if (Game.gameType == 0 && Game.racePoints > pointsThresholds[Game.difficulty]) suggestContest = true;
            else if (Game.gameType == 1 && Game.raceTime < timeThresholds[Game.difficulty]) suggestContest = true;
        }
        if (suggestContest) {
            game.showMessage(87, this);
            state = 16;
            stateTimer = 10;
            return;
        }
        showRaceEnd();
    }

    /**
     * Forces braking and cancels pumping and leaning; the finish state calls this on every tick.
     */
    private final void holdBrake() {
        braking = true;
        pumping = false;
        leanLeftTicks = leanRightTicks = 0;
    }

    /**
     * Wall crash: a penalty, a snapshot for continueRace, then 10 crash ticks with the view
     * shaking; tick zeroes the speed during them.
     */
    private final void crashIntoWall() {
        if (Game.gameType == 0) {
            addScore(-1000, null);
        } else {
            System.out.println("DEBUG-1  wallCrash ");
            addScore(-100, null);
        }
        savedSpeed = riderSpeed;
        savedTickSpeed = tickSpeed;
        savedRot = riderRot;
        savedPos = ridePos;
        savedTrickPos = trickPos;
        savedSegment = TrackPlayer.index;
        crashed = false;
        state = 8;
        crashFrames = 10;
        vibrate(1, 1000);
        playMelody(wallCrashSound, false);
    }

    /**
     * Backward crash: speed drops to zero at once and the animation runs 20 ticks. The crash
     * melody ends with one vibration.
     */
    private final void crashBackward() {
        if (Game.gameType == 0) addScore(-1000, null);
        else addScore(-100, null);
        savedSpeed = riderSpeed;
        savedTickSpeed = tickSpeed;
        savedRot = riderRot;
        savedPos = ridePos;
        savedTrickPos = trickPos;
        savedSegment = TrackPlayer.index;
        crashed = true;
        riderSpeed = 0;
        tickSpeed = 0;
        state = 8;
        crashFrames = 20;
        playMelody(crashSound, true);
    }

    /**
     * Updates the speed for one tick. During tricks and landing it is pinned to topSpeed.
     * Otherwise the cap is topSpeed (speedHard while pumping), reduced on a non-negative slope and
     * cut to two thirds near the track edge. Acceleration is a slope term minus a constant, raised
     * by pumping. Example: slope -65536, no pumping: acc = 196608 and deltaV = 19.
     */
    private final void updateSpeed() {
        if (state == 7 || state == 12) {
            riderSpeed = topSpeed;
            return;
        }
        boolean overSteer = Fixed.abs(cameraX) >= Fixed.toFixed(42);
        boolean airborne = TrackPlayer.slope >= 0;
        int maxSpd = pumping ? speedHard : topSpeed;
        if (airborne) {
            maxSpd = Fixed.div(maxSpd, TrackPlayer.slope + 131072) * 2;
        }
        if (overSteer) maxSpd = 2 * maxSpd / 3;
        int acc;
        if (airborne) {
            acc = 0 - (TrackPlayer.slope * 4 + 131072);
        } else {
            acc = 0 - (TrackPlayer.slope * 5 + 131072);
        }
        if (overSteer) acc -= 131072;
        if (pumping && (acc += Fixed.toFixed(6)) < 131072) acc = 131072;
        // The three divisions together divide by 10000.
        int deltaV = acc / 100 / 10 / 10;
        // Braking removes an eighth of the speed per tick, or all of it once an eighth rounds to
        // zero.
        if (braking) {
            deltaV = -riderSpeed / 8;
            if (deltaV == 0) deltaV = -riderSpeed;
        }
        // A slowdown that would go below speedMin halves the speed instead, and zeroes it once
        // half rounds to zero.
        if (deltaV < 0) {
            if (riderSpeed + deltaV < speedMin) deltaV = -riderSpeed / 2;
            if (deltaV == 0) deltaV = -riderSpeed;
        }
        riderSpeed += deltaV;
        if (riderSpeed < 0) riderSpeed = 0;
        // Above the cap, the step is undone and an eighth of the excess is removed, so speed eases
        // down instead of snapping. Example: speed 1200 after a step of 40 with cap 1000 becomes
        // 1160, then 1160 - 20 = 1140.
        if (riderSpeed >= maxSpd) {
            riderSpeed -= deltaV;
            riderSpeed -= (riderSpeed - maxSpd) / 8;
        }
    }

    private final synchronized void paintGame(Graphics g) {
        spriteList.draw(g);
        paintHud(g);
    }

    /**
     * Draws the HUD strip. It shows a timed message or the easy-mode hint, then either the in-game
     * menu labels or the progress bar, speed, and score or time.
     */
    private final void paintHud(Graphics g) {
        g.setFont(smallFont);
        int hudH = smallFontHeight - 4;
        g.drawImage(backBuffer, 0, hudH, Graphics.LEFT | Graphics.TOP);
        if (message != null && messageUntil > 0L) {
            drawScrollingText(g, defaultFont, 15, message, 16776960, 0);
            // The message is cleared here once its time has passed, so it is drawn one last time
            // on the frame that clears it.
            if (System.currentTimeMillis() >= messageUntil) { messageUntil = -1L; message = null; }
        } else if (Game.difficulty == 0 && scrollLoops < 2) {
            drawScrollingText(g, smallFont, hudH + 12, Labels.tutorialHint, 16776960, 0);
        }
        if (game.getBusy()) {
            g.setColor(0xFF00);
            if ((frameNo & 4) != 0) {
                g.drawString(Labels.get(10), 2, hudH + 2, Graphics.LEFT | Graphics.TOP);
            }
            if (this.menuFocus) {
                g.drawString(Labels.get(6), screenWidth - 2, hudH + 2, Graphics.RIGHT | Graphics.TOP);
            } else {
                g.drawString(Labels.get(1), screenWidth - 2, hudH + 2, Graphics.RIGHT | Graphics.TOP);
            }
        } else {
            // Bar length is trickPos / totalTime of the screen width.
            int progress = Fixed.div(trickPos, TrackPlayer.totalTime);
            int barW = Fixed.toInt(progress * screenWidth) - 1;
            g.setColor(0xFF0000);
            g.fillRect(0, 2, barW, 5);
            // The shown speed is tickSpeed * 1000, scaled by Fixed.fromParts(0, 6818) and printed
            // as an integer.
            int dispSpeed = Fixed.mul(tickSpeed * 100 * 10, Fixed.fromParts(0, 6818));
            String speedStr = formatScore(Fixed.toInt(dispSpeed));
            // scoreLength from formatScore leaves out the padding spaces, so the number sits right
            // against the unit.
            int speedW = smallFont.substringWidth(speedStr, 0, scoreLength);
            String unitStr = Labels.get(50);
            int unitW = smallFont.stringWidth(unitStr);
            // While braking, the speed is red and blinks, except at the finish, where it stays on.
            if (!braking || (frameNo & 2) != 0 || state == 13) {
                g.setColor(braking ? 0xFF0000 : 0xFFFFFF);
                g.drawString(speedStr, screenWidth - (speedW + unitW + 2), hudH + 2, Graphics.LEFT | Graphics.TOP);
                g.drawString(unitStr, screenWidth - (unitW + 2), hudH + 2, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0xFFFFFF);
            String scoreStr = Game.gameType == 0 ? formatScore(Game.racePoints) : formatSeconds(Game.raceTime);
            g.setColor(0xFFFFFF);
            g.drawString(scoreStr, 2, hudH + 2, Graphics.LEFT | Graphics.TOP);
        }
        if (state == 11 && Game.gameType == 0 && trickType == -1) {
            g.setColor(0xFFFFFF);
            g.drawString(Labels.get(62), 0, 0, Graphics.LEFT | Graphics.TOP);
        } else if (state == 7) {
            g.setColor(0xFFFFFF);
        }
        g.setFont(defaultFont);
    }

    /**
     * Turns a tick count into MM:SS.t. Each tick counts as a tenth, so the value is divided by 10
     * in Fixed before formatTime. Example: 754 becomes Fixed 75.4 and prints as 01:15.4; the last
     * digit can come out one lower from Fixed rounding.
     */
    public final String formatSeconds(int fracSecs) {
        int secs = Fixed.toFixed(fracSecs) / 10;
        System.out.println(new StringBuffer("fSecs ").append(fracSecs).toString());
        return formatTime(secs);
    }

    /**
     * Riding controls, after the menu keys. The numeric mapping is tried first and the device's
     * game action otherwise. A wheelie runs 8 ticks and cancels everything else, and lean, brake
     * and pump are refused while it runs. Brake and pump are toggles, and each cancels the other.
     */
    public final void handleKey(int keyCode) {
        if (handleMenuKey(keyCode)) return;
        int action = mapKeyCode(keyCode);
        if (action == -1) action = getGameAction(keyCode);
        switch (action) {
            case 1:
                wheelieTicks = 8;
                leanLeftTicks = leanRightTicks = 0;
                braking = pumping = false;
                break;
            case 2:
                if (wheelieTicks == 0) { leanLeftTicks = 8; leanRightTicks = 0; pumping = false; }
                break;
            case 5:
                if (wheelieTicks == 0) { leanRightTicks = 8; leanLeftTicks = 0; pumping = false; }
                break;
            case 6:
                if (wheelieTicks == 0) { braking = !braking; pumping = false; }
                break;
            case 9:
                if (wheelieTicks == 0) { leanLeftTicks = leanRightTicks = 0; braking = false; pumping = !pumping; }
                break;
        }
    }

    /**
     * Maps number keys to MIDP Canvas game actions: 5 up (wheelie), 1, 4 and 7 left, 3, 6 and 9
     * right, 0 and 8 down (brake), 2 GAME_A (pump), and # GAME_C, which handleKey ignores. Two
     * negative device key codes map to up and GAME_A.
     */
    private final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 48: return 6;    // '0'
            case 49: return 2;    // '1'
            case 50: return 9;    // '2'
            case 51: return 5;    // '3'
            case 52: return 2;    // '4'
            case 53: return 1;    // '5'
            case 54: return 5;    // '6'
            case 55: return 2;    // '7'
            case 56: return 6;    // '8'
            case 57: return 5;    // '9'
            case 35: return 11;   // '#'
            case -5: return 1;
            case -1: return 9;
        }
        return -1;
    }

    /**
     * Handles the in-game menu (game.getBusy()), which also pauses ticking. * or key -6 opens it,
     * or closes it when it is open. While it is open, 2 and 5 close it and still reach the game;
     * any other key switches to the main menu or the info form. Returns true when the key was used
     * up here.
     */
    public final boolean handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -6:  // MENU soft key
            case 42:  // '*'
                if (!game.getBusy()) {
                    game.setBusy(true);
                    this.menuFocus = false;
                } else {
                    this.pause();
                }
                return true;
            case 53:  // '5'
            case 50:  // '2'
                if (game.getBusy()) this.pause();
                break;
            default:
                if (game.getBusy() && !this.menuFocus) {
                    Game.mainMenu.rebuild();
                    display.setCurrent(Game.mainMenu);
                    // Frees the rider image while the main menu is shown.
                    clearRiderImage();
                    return true;
                } else if (game.getBusy() && this.menuFocus) {
                    Game.infoForm.showPanel(this);
                    Display.getDisplay(game).setCurrent(Game.infoForm);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Prepares one sequence of trick icons. In score mode the count is the difficulty (0 to 2)
     * plus trickCounts for the chosen type, at most 2 + 10 = 12, the number of icon sprites; in
     * time mode it is the length of the chosen pattern. Keys and icons repeat in turn when the
     * count is longer than the pattern. Icon a starts at y = screenHeight + 48a, below the play
     * area.
     */
    private final void initTrickSequence() {
        System.out.println(new StringBuffer("initTrickSequence() mode=").append(Game.gameType).append(" lsType=").append(trickType).toString());
        if (trickType == -1) trickType = 0;
        trickCount = 0;
        if (Game.difficulty > 0) ++trickCount;
        if (Game.difficulty > 1) ++trickCount;
        if (trickCount > 12) trickCount = 12;
        if (Game.gameType == 0) {
            trickCount += trickCounts[trickType];
            if (trickType < bonusCosts.length) trickScore = bonusCosts[trickType];
        } else {
            TrackPlayer.seekIndex(jumpSegment + 1);
            TrackPlayer.seekIndex(landingSegment);
            trickCount = 1;
            trickScore = Fixed.toInt(Fixed.round((Fixed.toFixed(screenHeight - 34) / trickCount + Fixed.toFixed(48)) / 4));
        }
        int rolls = Fixed.nextRandom() % 6;
        System.out.println(new StringBuffer("TICK selected ").append(rolls).toString());
        int[] keys = trickKeyPatterns[rolls];
        int[] icons = trickIconPatterns[rolls];
        patternIndex = rolls;
        // Time mode replaces the count with the pattern length. In score mode, a trickType past
        // the end of bonusCosts takes its cost from the pattern instead.
        if (Game.gameType != 0) trickCount = icons.length;
        else if (trickType >= bonusCosts.length) trickScore = bonusCosts[patternIndex];
        System.out.println(new StringBuffer("TickName ").append(Labels.get(63 + (patternIndex + 1))).toString());
        for (int a = 0; a < trickCount; ++a) {
            Sprite t = spriteList.getItem(trickSpriteBase + a);
            t.y = Fixed.toFixed(screenHeight + 48 * a);
            t.frameIndex = icons[a % icons.length];
            trickKeys[a] = keys[a % keys.length];
            trickKeyDone[a] = false;
        }
        trickSlot = -1;
        missedKey = false;
    }

    /**
     * Ends a jump: the rider is placed at the landing segment with bobOffset jumpPower, and state
     * 12 lowers it over 16 ticks.
     */
    private final void landJump() {
        bobOffset = jumpPower;
        loadTrack(landingSegment);
        rampAngle = 131072;
        state = 12;
        playMelody(missSound, false);
    }

    /**
     * During the launch in any mode but 1, the first digit key chooses trickType, an index into
     * trickCounts and bonusCosts. Keys 1, 2 and 3 pick 1, 4 and 6 pick 2, 0 picks 3, 8 picks 4, 7
     * picks 5 and 9 picks 6. Any other key buzzes and settles on type 0. After the choice, and
     * always in mode 1, keys only buzz.
     */
    public final void pickTrickKeyPressed(int keyCode) {
        System.out.println(new StringBuffer("pickTrickKeyPressed: ").append(keyCode).toString());

        if (handleMenuKey(keyCode)) return;

        if (trickType == -1 && Game.gameType != 1) {
            switch (keyCode) {
                case '0':
                    trickType = 3;
                    return;
                case '1':
                    trickType = 1;
                    return;
                case '2':
                    trickType = 1;
                    return;
                case '3':
                    trickType = 1;
                    return;
                case '4':
                    trickType = 2;
                    return;
                case '6':
                    trickType = 2;
                    return;
                case '7':
                    trickType = 5;
                    return;
                case '8':
                    trickType = 4;
                    return;
                case '9':
                    trickType = 6;
                    return;
                default:
                    playErrorSound();
                    trickType = 0;
                    return;
            }
        }
        playErrorSound();
    }

    /**
     * Direction digits map to Canvas actions. The corner digits 1, 3, 7 and 9 return their own key
     * codes, matching the raw values 49 and 51 in trickKeyPatterns.
     */
    private final int mapTrickKey(int keyCode) {
        if (keyCode == '4') return 2;   // LEFT
        if (keyCode == '6') return 5;   // RIGHT
        if (keyCode == '2') return 1;   // UP
        if (keyCode == '8') return 6;   // DOWN
        if (keyCode == '1' || keyCode == '3' || keyCode == '7' || keyCode == '9') return keyCode;
        return -1;
    }

    /**
     * Judges a key during tricks. With no icon in the window, the jump is marked missed. Otherwise
     * the first matching key marks the icon done, and wrong keys carry no penalty.
     */
    public final void freeFallKey(int keyCode) {
        if (handleMenuKey(keyCode)) return;
        if (trickSlot == -1) { missedKey = true; return; }
        System.out.println(new StringBuffer("freeFallKeyPressed: LEFT=").append(2).toString());
        System.out.println(new StringBuffer("freeFallKeyPressed: RIGHT=").append(5).toString());
        System.out.println(new StringBuffer("freeFallKeyPressed: UP=").append(1).toString());
        System.out.println(new StringBuffer("freeFallKeyPressed: DOWN=").append(6).toString());
        System.out.println(new StringBuffer("freeFallKeyPressed: keyCode=").append(keyCode).append(" label:'").append(getKeyName(keyCode)).append("'").append(" getGameAction=").append(getGameAction(keyCode)).toString());
        System.out.println(new StringBuffer("freeFallKeyPressed: lsKeys[lsState]=").append(trickKeys[trickSlot]).toString());
        int action = mapTrickKey(keyCode);
        if (action == -1) {
            System.out.println(new StringBuffer("freeFallKeyPressed: not-mapped=").append(action).toString());
            action = getGameAction(keyCode);
        }
        System.out.println(new StringBuffer("freeFallKeyPressed: kCode=").append(action).append(" new-key-code=").append(keyCode).toString());
        if (trickKeys[trickSlot] == action && !trickKeyDone[trickSlot]) {
            trickKeyDone[trickSlot] = true;
            System.out.println("RIGHT KEY");
            if (Game.gameType == 0) playMelody(bonusSound, false);
        } else {
            System.out.println("WRONG KEY");
        }
    }

    /**
     * Intro splash (state 1). The icon and both lines are stacked and centred vertically,
     * replacing the layout from initSplash.
     */
    public final void showSplash() {
        if (thread != null) stopThread();
        System.gc();
        playMelody(introSound, false);
        Image icon = null;
        try {
            icon = Image.createImage("/splash.png");
        } catch (Exception e) { logError(e); }
        initSplash(Labels.get(30), icon, Labels.get(31), 1);
        // Example: an icon 64 high and a font 14 high give totalH 92 and topY 18 on a 128 screen.
        int totalH = splashIcon.height + 2 * fontHeight;
        int topY = (screenHeight - totalH) / 2;
        splashIcon.y = Fixed.toFixed(topY);
        splashLine1.y = splashIcon.y + Fixed.toFixed(splashIcon.height);
        splashLine2.y = splashLine1.y + Fixed.toFixed(fontHeight);
        resumeGame();
    }

    private final void endSplash() {
        openMenu();
    }

    /**
     * Returns to the main menu, first showing one alert by priority: store failure (which also
     * marks the data dirty), the extra message, or stale data.
     */
    private final void openMenu() {
        if (thread != null) stopThread();
        state = stateTimer = 0;
        Game.mainMenu.rebuild();
        if (Game.storeFailed) {
            game.showAlert(71, Game.mainMenu, AlertType.ERROR);
            Game.dirty = true;
        } else if (Game.extraEnabled) {
            game.showMessage(60, Game.mainMenu);
        } else if (Game.dirty) {
            game.showAlert(70, Game.mainMenu, AlertType.ERROR);
        } else {
            display.setCurrent(Game.mainMenu);
        }
        flushSplash();
        System.gc();
    }

    /**
     * Pre-race splash (state 2) with AdStore image 6 and text 5. The rider image is freed while it
     * shows and reloaded in beginRide.
     */
    private final void startNewRace() {
        clearRiderImage();
        initSplashText(33, 6, 5, 2);
    }

    private final void beginRide() {
        flushSplash();
        loadRiderImage();
        state = 5;
        stateTimer = 0;
        System.gc();
    }

    /**
     * Race-end splash (state 3). When it finishes, retryRace leaves through exitToMenu, which
     * stores the score.
     */
    private final void showRaceEnd() {
        System.out.println("doEndRaceSplash()");
        releaseSprites();
        initSplash(game.getRankText(), null, AdStore.readString(10), 3);
    }

    /**
     * Opens the menu in its in-game form.
     */
    private final void retryRace() {
        exitToMenu(true);
    }

    private final void restartRace() {
        exitToMenu(true);
    }

    /**
     * Splash state 14; when it ends, tick or a soft key quits the application.
     */
    public final void showWelcome() {
        releaseSprites();
        if (thread != null) stopThread();
        initSplashText(58, 7, 15, 14);
        resumeGame();
        playMelody(bonusSound, false);
    }

    /**
     * Advances both splash lines one step and reports whether each is absent, static (tag 0) or
     * finished (tag 5). A line that fits the screen takes 52 ticks: 1 to start, 25 holding, 1
     * scrolling and 25 holding.
     */
    private final boolean splashReady() {
        stepSpriteFade(splashLine1);
        stepSpriteFade(splashLine2);
        return (splashLine1 == null || splashLine1.tag == 0 || splashLine1.tag == 5)
            && (splashLine2 == null || splashLine2.tag == 0 || splashLine2.tag == 5);
    }

    private final synchronized void paintSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (splashLine1 != null && splashLine1.visible) splashLine1.paint(g);
        if (splashIcon != null && splashIcon.visible) splashIcon.paint(g);
        if (splashLine2 != null && splashLine2.visible) splashLine2.paint(g);
    }

    /**
     * Keys that skip or confirm splash and waiting screens: codes -7 and -5, and the 5 key.
     */
    public final boolean isSoftKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -5:
            case 53:
                return true;
        }
        return false;
    }

    /**
     * Runs one loading step per call and advances loadStep; step 10 starts the race, so calls must
     * run in order from 0 after startLevel. Sprites are added in the order updateSprites processes
     * them, and the 12 trick icons must form one block for trickSpriteBase.
     */
    private final void loadLevelStep() {
        switch (loadStep) {
            case 0:
                releaseSprites();
                flushSplash();
                break;
            case 1:
                TrackPlayer.load(game, trackFiles[Game.difficulty]);
                break;
            case 2:
                TrackPlayer.reload();
                break;
            case 3:
                try {
                    // Sky and ground halves, resized each tick around the horizon by effects 5 and
                    // 6.
                    Sprite sky = new Sprite(screenWidth, screenHeight / 2, -5775630, true);
                    Sprite ground = new Sprite(screenWidth, screenHeight / 2, -15172441, true);
                    sky.x = 0;
                    sky.y = 0;
                    sky.saveState();
                    sky.effect = 5;
                    ground.x = 0;
                    ground.y = screenHeight / 2;
                    ground.saveState();
                    ground.effect = 6;
                    spriteList.addItem(sky);
                    spriteList.addItem(ground);
                } catch (Exception e) { logError(e); }
                break;
            case 4:
                try {
                    // Three clouds wrap along the horizon (effect 3), starting at the left edge,
                    // the centre and the right edge; two more move with parallax (effect 1).
                    Sprite cloud = new Sprite("/cloud.png", 1);
                    Sprite t = cloud.duplicate();
                    Sprite t2 = cloud.duplicate();
                    cloud.effect = 3;
                    cloud.x = Fixed.toFixed(0 - cloud.width / 2);
                    cloud.saveState();
                    cloud.visible = true;
                    t.effect = 3;
                    t.x = Fixed.toFixed(screenWidth / 2 - t.width / 2);
                    t.saveState();
                    t.visible = true;
                    t2.effect = 3;
                    t2.x = Fixed.toFixed(screenWidth - t2.width / 2);
                    t2.saveState();
                    t2.visible = true;
                    Sprite c3 = cloud.duplicate();
                    c3.effect = 1;
                    c3.x = Fixed.toFixed((screenWidth - c3.width) / 2);
                    c3.y = Fixed.toFixed(20);
                    c3.extent = Fixed.toFixed(32);
                    c3.saveState();
                    c3.visible = true;
                    Sprite c4 = cloud.duplicate();
                    c4.effect = 1;
                    c4.x = Fixed.toFixed(screenWidth - c3.width);
                    c4.y = Fixed.toFixed(-20);
                    c4.extent = Fixed.toFixed(34);
                    c4.saveState();
                    c4.visible = true;
                    spriteList.addItem(cloud);
                    spriteList.addItem(t);
                    spriteList.addItem(t2);
                    spriteList.addItem(c3);
                    spriteList.addItem(c4);
                } catch (Exception e) { logError(e); }
                break;
            case 5: {
                for (int i = 0; i < decorData.length / 4; ++i) {
                    int col = decorData[i * 4 + 0];
                    int row = decorData[i * 4 + 1];
                    int sx = col * 16;
                    int sy = row * 16;
                    int fc = decorData[i * 4 + 2];
                    int len = decorData[i * 4 + 3];
                    Sprite sh = new Sprite(fc * 16, len * 16, 1062176, true);
                    sh.effect = 2;
                    // Each block is shifted 16 pixels left and 16 down from its grid position,
                    // with depth 35.
                    addSprite(sh, -16 + sx, 16 + sy, 35, 0);
                }
                Sprite spr = null;
                for (int r = 0; r < 9; ++r) {
                    int y = 16 * r;
                    for (int c = 0; c < 10; ++c) {
                        int idx2 = r * 10 + c;
                        short cell = tileMap[idx2];
                        int col = cell & 0xFF;
                        int w = cell >> 8 & 0xFF;
                        int x = 16 * c;
                        Sprite t = null;
                        // The first tile loads the image, and later tiles share it through
                        // spr.image.
                        if (cell == -1 || col == 1) continue;
                        if (spr == null) {
                            spr = addImageSprite("/fm_1616.png", 29, 2, -16 + x, 16 + y, 35, 0);
                            t = spr;
                        } else {
                            t = addImageSprite(spr.image, spr.columns, 2, -16 + x, 16 + y, 35, 0);
                        }
                        t.frameIndex = col;
                        t.width = w * 16;
                    }
                }
                spr = null;
                for (int i = 0; i < 11; ++i) {
                    short code = tileMapExtra[i];
                    if (code == -1) continue;
                    int tx = (code & 0xF) >> 0;
                    int ty = (code & 0xF0) >> 4;
                    int col = (code & 0xF00) >> 8;
                    int y;
                    if ((code & 0x8000) == 0) y = 16 * ty;
                    else y = 16 * (ty + 1) - 6;
                    int x = 16 * tx;
                    Sprite t = null;
                    if (spr == null) {
                        spr = t = addImageSprite("/fm_1606.png", 11, 2, -16 + x, 16 + y, 35, 0);
                    } else {
                        t = addImageSprite(spr.image, spr.columns, 2, -16 + x, 16 + y, 35, 0);
                    }
                    t.frameIndex = i;
                    t.width = col * 16;
                }
                break;
            }
            case 6: {
                // The ramp, then rows of track pieces. addSpriteRow tags each sprite with its row,
                // which sets its spacing in updateSprites.
                rampSprite = addImageSprite("/ramp_01a.png", 1, 11, screenWidth - 39 - 24, 38, 0, 2);
                rampSprite.tag = 5;
                rampSprite.visible = false;
                addSpriteRow("/nm_rbrush.png", 6, 6, 5, 8, screenWidth - 24 - 24, screenHeight + 8, -5, -8);
                addSpriteRow("/nm_track.png", 5, 5, 5, 9, screenWidth - 72 - 24, screenHeight + 8, -3, -8);
                addSpriteRow("/nm_veg.png", 8, 6, 6, 10, screenWidth - 158 - 24, screenHeight + 8, 6, -8);
                addSpriteRow("/nm_edge.png", 6, 6, 0, 7, screenWidth - 98 - 24, screenHeight + 8, 0, -8);
                Sprite top = null;
                try {
                    top = addImageSprite("/nm_top.png", 1, 11, screenWidth - 39 - 24, 38, 0, 2);
                } catch (Exception e) { }
                top.effect = 7;
                top.tag = 7;
                addSprite(top, screenWidth - 128 - 24, -48, 0, 2);
                break;
            }
            case 7: {
                // Finish overlay: a panel from one of two AdStore images chosen at random, two
                // frame edges, the sponsor line (aidSprite), the rank line (wowSprite) and a
                // distance marker.
                Sprite trickPanel = addImageSprite(AdStore.loadImage((Fixed.nextRandom() & 1) == 0 ? 10 : 11), 1, 12, 0, 20, 0, 0);
                trickPanel.tag = 1;
                Sprite topEdge = new Sprite(screenWidth, 24, -1, true);
                topEdge.effect = 21;
                topEdge.tag = 0;
                addSprite(topEdge, 0, 20, 0, 0);
                topEdge.visible = false;
                Sprite botEdge = new Sprite(screenWidth - 1, 23, -8683643, false);
                botEdge.effect = 21;
                botEdge.tag = 0;
                addSprite(botEdge, 0, 20, 0, 0);
                botEdge.visible = false;
                aidSprite = addTextSprite("", -16777216, true, 23, 0, 22, 0, 0);
                aidSprite.tag = 1;
                botEdge.visible = false;
                wowSprite = addTextSprite(new StringBuffer("Wow! #1").append(Labels.get(56)).toString(), -16777216, true, 22, 0, 44 - smallFontHeight, 0, 1);
                botEdge.visible = false;
                Sprite tickIcon = addTextSprite(Labels.get(55), -16711936, false, 20, 0, splashY[0], 0, 1);
                tickIcon.visible = false;
                break;
            }
            case 8: {
                try {
                    Sprite tickHighlight = new Sprite(20, 20, 65280, false);
                    addSprite(tickHighlight, splashX[0], splashY[0], 0, 0);
                    tickHighlight.effect = 26;
                    tickHighlight.visible = false;
                } catch (Exception e) { logError(e); }
                Sprite aid = addImageSprite(AdStore.loadImage(12), 1, 18, splashX[0], splashY[0], 0, 0);
                aid.tag = 0;
                aid.solid = true;
                aid.visible = false;
                Sprite tickIcons = addImageSprite("/all_icons.png", 10, 16, splashX[0], splashY[0], 0, 0);
                tickIcons.tag = 0;
                tickIcons.solid = true;
                tickIcons.visible = false;
                // Taken just before the 12 icons are added, so initTrickSequence can reach icon a
                // at trickSpriteBase + a. Counter sprites added later go after them.
                trickSpriteBase = spriteList.size();
                for (int i = 0; i < 12; ++i) {
                    tickIcons = addImageSprite(tickIcons.image, tickIcons.columns, 24, screenWidth - 32, screenHeight, 0, 0);
                    tickIcons.tag = i;
                    tickIcons.visible = false;
                    System.out.println(new StringBuffer("creating bonus sprite think-type:").append(tickIcons.effect).append(" fame=").append(tickIcons.frameIndex).toString());
                }
                try {
                    Sprite wallDead = new Sprite(20, 32, 16711680, false);
                    addSprite(wallDead, screenWidth - 34, 2, 0, 0);
                    wallDead.effect = 25;
                    wallDead.visible = false;
                } catch (Exception e) { logError(e); }
                Sprite noBonus = addTextSprite(Labels.get(51), 16776960, false, 17, splashX[1], splashY[1], 0, 0);
                noBonus.tag = 1;
                noBonus.solid = true;
                break;
            }
            case 9:
                // The rider (effect 4) and its leg (effect 14).
                riderSprite = addImageSprite("/cbrider2a.png", 3, 4, -8, -4, 0, 3);
                riderSprite.solid = true;
                addImageSprite("/leg.png", 1, 14, -3, -4, 0, 3);
                break;
            case 10:
                startRace();
                break;
        }
        ++loadStep;
    }

    /**
     * Loading screen: the difficulty title at the top, and a hint with one dot per finished step
     * below it.
     */
    private final synchronized void paintLoading(Graphics g) {
        game.setBusy(false);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawCenteredLines(g, 0, 2 * fontHeight, Labels.get(72 + Game.difficulty), null, null);
        // The dot string is cut to loadStep characters, at most 10 here.
        String dots = "........................................................... ......".substring(0, loadStep);
        if (hintVariant >= 4) {
            drawCenteredLines(g, 2 * fontHeight, screenHeight, Labels.get(42), dots, null);
        } else {
            drawCenteredLines(g, 2 * fontHeight, screenHeight, Labels.get(80 + hintVariant + 0), Labels.get(80 + hintVariant + 1), dots);
        }
    }

    /**
     * Starts requesting each labelled AdStore slot in turn (state 10) and clears the failure
     * flags; returnTarget is restored when all slots are done.
     */
    final void startUpdates(int returnTarget) {
        state = 10;
        stateTimer = 0;
        returnState = returnTarget;
        updateSlot = 0;
        AdStore.refreshExpiry();
        Game.dirty = false;
        Game.networkFailed = false;
        Game.storeFailed = false;
        nextUpdate();
    }

    /**
     * Moves to the next slot that has a label; updateSlot starts at 0, so slot 1 is tried first.
     * Past slot 13 it restores returnState and opens the menu.
     */
    private final void nextUpdate() {
        do {
            ++updateSlot;
            if (updateSlot > 13) {
                state = returnState;
                stateTimer = 0;
                AdStore.refreshExpiry();
                openMenu();
                return;
            }
        } while (AdStore.adLabels[updateSlot].length() == 0);
        urlTicks = 0;
        AdStore.startRequest(updateSlot);
    }

    /**
     * Polls the current slot request once per tick, with query parameters for the game, the
     * session and two form fields. A finished request stores its result and moves on. After 240
     * ticks the slot is abandoned and the data marked stale.
     */
    private final void pollUpdates() {
        StringBuffer buf = new StringBuffer();
        if (sessionId == null) {
            Random rnd = new Random(System.currentTimeMillis());
            // Created on first use and reused for the rest of the run.
            sessionId = String.valueOf(Math.abs(rnd.nextLong()));
        }
        buf.append("&GAMEID=");
        buf.append(Labels.gameId);
        buf.append("&GAMEVER=");
        buf.append(Labels.gameVersion);
        buf.append("&SESSIONID=");
        buf.append(sessionId);
        buf.append("&AC=");
        buf.append(Game.codeField.getString());
        buf.append("&CC=");
        buf.append(Game.numberField.getString());
        String url = buf.toString();
        if (AdStore.pollRequest(url)) {
            AdStore.takeResult();
            nextUpdate();
        }
        ++urlTicks;
        if (urlTicks > 240) {
            Game.networkFailed = true;
            Game.dirty = true;
            AdStore.releaseRequest();
            nextUpdate();
        }
    }

    /**
     * Update screen: a title, one dot per slot, and a spinner or Downloader.status while a request
     * is busy.
     */
    private final synchronized void paintUpdates(Graphics g) {
        game.setBusy(false);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int topY = 2 * lineGap;
        int botY = screenHeight - 3 * lineGap;
        String dots = "........................................................... ......".substring(0, updateSlot);
        drawCenteredLines(g, topY, botY, Labels.get(37), Labels.get(38), dots);
        if (AdStore.state == 2 || AdStore.state == 3 || Downloader.status != null) {
            // The spinner string holds four 3-character frames, chosen by animFrame modulo 4.
            int idx = (animFrame % 4) * 3;
            drawCenteredLines(g, botY, screenHeight, Downloader.status == null ? Labels.get(43) : Downloader.status, " /  -  \\  | ".substring(idx, idx + 3), null);
        }
    }

    /**
     * Places the rider at a track segment. Positions and tilt come from TrackPlayer, and speedAcc
     * is set to -driftPos so that cameraX starts at 0. The next tone is 2 * trickStep ahead.
     */
    public final void loadTrack(int offset) {
        TrackPlayer.seekIndex(offset);
        ridePos = laneBase - TrackPlayer.curve;
        slideStep = 0;
        rampAngle = TrackPlayer.slope;
        trickPos = TrackPlayer.elapsed;
        speedAcc = -TrackPlayer.driftPos;
        cameraX = 0;
        trickDeadline = trickPos + 2 * trickStep;
    }

    /**
     * Clears the list together with the references into it, so none of them points at a dropped
     * sprite.
     */
    private final void releaseSprites() {
        spriteList.clear();
        riderSprite = rampSprite = wowSprite = aidSprite = null;
        System.gc();
    }

    private final void flushSplash() {
        splashLine1 = splashIcon = splashLine2 = null;
        System.gc();
        System.out.println("DEBUG flushSplashSprites()");
    }

    private final void initSplashText(final int titleIdx, final int iconIdx,
                                       final int bodyIdx, final int targetState) {
        initSplash(Labels.get(titleIdx), AdStore.loadImage(iconIdx),
                   AdStore.readString(bodyIdx), targetState);
    }

    private final void initSplash(String line1, Image icon, String line2, int targetState) {
        System.out.println(new StringBuffer("initAdSprites() ").append(line1).append(" | ").append(line2).append(" state=").append(targetState).append(" pic=").append(icon).toString());
        int iconH = 0;
        int availH = screenHeight / 2;
        if (icon != null) {
            iconH = icon.getHeight();
            try {
                splashIcon = new Sprite(icon, icon.getWidth(), iconH, 1);
            } catch (Exception e) { logError(e); }
            availH = (screenHeight - iconH) / 2;
            placeSprite(splashIcon, (screenWidth - icon.getWidth()) / 2, (screenHeight - iconH) / 2, 0, 0);
        }
        splashLine1 = new Sprite("", defaultFont, 0);
        placeSprite(splashLine1, 0, (availH - fontHeight) / 2, 0, 0);
        // setSpriteText runs after placeSprite, so its x and scroll limit replace the placed
        // values.
        setSpriteText(splashLine1, line1, false);
        splashLine2 = new Sprite("", defaultFont, 0);
        placeSprite(splashLine2, 0, availH + iconH + (availH - fontHeight) / 2, 0, 0);
        setSpriteText(splashLine2, line2, false);
        stateTimer = splashTicks = 0;
        state = targetState;
    }

    /**
     * Frame width is the image width divided by frameCount. Returns null if img is null or
     * creation fails.
     */
    private final Sprite addImageSprite(Image img, int frameCount, int effect, int x, int y, int depth, int flags) {
        Sprite s = null;
        if (img != null) {
            try {
                s = new Sprite(img, img.getWidth() / frameCount, img.getHeight(), frameCount);
                s.effect = effect;
                addSprite(s, x, y, depth, flags);
            } catch (Exception e) { logError(e); }
        }
        return s;
    }

    private final Sprite addImageSprite(String imgPath, int frameCount, int effect, int x, int y, int depth, int flags) {
        Sprite s = null;
        try {
            s = new Sprite(imgPath, frameCount);
            s.effect = effect;
            addSprite(s, x, y, depth, flags);
        } catch (Exception e) { logError(e); }
        return s;
    }

    private final Sprite addTextSprite(String text, int color, boolean smallText, int effect, int x, int y, int depth, int flags) {
        Sprite s = null;
        try {
            s = new Sprite(text, smallText ? smallFont : defaultFont, color);
            s.effect = effect;
            addSprite(s, x, y, depth, flags);
        } catch (Exception e) { logError(e); }
        return s;
    }

    /**
     * Sets the text and its scroll range. Text that fits in screenWidth - 2 is centred and does
     * not move. Wider text starts at raw x 131072 and scrolls left until its right end is in view.
     * Example: width 150 on a 128 screen gives overW 24, six 4-pixel steps. Tag 1 restarts the
     * sequence.
     */
    private final void setSpriteText(Sprite s, String text, boolean smallText) {
        s.font = smallText ? smallFont : defaultFont;
        s.setText(text);
        int maxW = screenWidth - 2;
        int overW = s.width - maxW;
        if (overW <= 0) {
            s.x = Fixed.toFixed(-overW / 2);
            s.extent = s.x;
        } else {
            s.x = 131072;
            s.extent = s.x - Fixed.toFixed(overW);
        }
        s.tag = 1;
    }

    /**
     * One step of a sequence driven by the tag: 1 start, 2 hold for 25 ticks, 3 scroll left 4
     * pixels per tick down to extent, 4 hold for 25 ticks, 5 done. Tag 0 is static, and any other
     * tag hides the sprite; ratio holds the countdown.
     */
    private final void stepSpriteFade(Sprite s) {
        if (s == null) return;
        boolean visible = true;
        switch (s.tag) {
            case 1:
                s.ratio = 25;
                s.tag = 2;
                break;
            case 2:
                if (--s.ratio <= 0) s.tag = 3;
                break;
            case 3:
                s.x -= Fixed.toFixed(4);
                if (s.x < s.extent) {
                    s.x = s.extent;
                    s.ratio = 25;
                    s.tag = 4;
                }
                break;
            case 4:
                if (--s.ratio <= 0) s.tag = 5;
                break;
            case 0:
            case 5:
                break;
            default:
                visible = false;
                break;
        }
        s.visible = visible;
    }

    /**
     * Takes screen pixels and stores Fixed values. Flag 1 centres the sprite horizontally,
     * measuring text sprites first, with x as an offset. Flag 2 aligns its bottom with the screen
     * bottom, with y as an offset. depth goes into extent, and saveState is called once the
     * position is final.
     */
    private final void placeSprite(Sprite s, int x, int y, int depth, int flags) {
        if ((flags & 1) != 0) {
            if (s.type == 4) s.width = s.font.stringWidth(s.text);
            s.x = Fixed.toFixed((screenWidth - s.width) / 2 + x);
        } else {
            s.x = Fixed.toFixed(x);
        }
        if ((flags & 2) != 0) {
            s.y = Fixed.toFixed(screenHeight - s.height + y);
        } else {
            s.y = Fixed.toFixed(y);
        }
        s.extent = Fixed.toFixed(depth);
        s.saveState();
        s.visible = true;
    }

    private final void addSprite(Sprite s, int x, int y, int depth, int flags) {
        placeSprite(s, x, y, depth, flags);
        spriteList.addItem(s);
    }

    /**
     * Adds frameCount sprites sharing one image; sprite i shows frame i and is tagged i. x
     * advances by stepX only for the first visibleCount sprites, while y advances by stepY for
     * all. Sprites from fadeFrom on get effect 7 instead of effect. Example: nm_rbrush gives five
     * effect-8 sprites and one effect-7 sprite, each 8 pixels higher than the last.
     */
    private final void addSpriteRow(String imgPath, int frameCount, int visibleCount,
                                     int fadeFrom, int effect, int x, int y,
                                     int stepX, int stepY) {
        Sprite first = null;
        Sprite last = null;
        for (int i = 0; i < frameCount; ++i) {
            if (i == 0) {
                first = addImageSprite(imgPath, frameCount, effect, 0, 0, 0, 0);
                last = first;
            } else {
                try {
                    last = first.duplicate();
                    last.visible = true;
                    last.effect = i >= fadeFrom ? 7 : effect;
                    spriteList.addItem(last);
                } catch (Exception e) { logError(e); }
            }
            last.tag = i;
            last.frameIndex = i;
            if (i < visibleCount) {
                last.x = Fixed.toFixed(x + stepX * i);
            } else {
                last.x = Fixed.toFixed(x + stepX * (visibleCount - 1));
            }
            last.y = Fixed.toFixed(y + stepY * i);
            last.saveState();
        }
    }

    /**
     * Floating score text at a fixed point. tag counts the ticks, and ratio (-Fixed 1 from
     * addScore) is the per-tick move of effect 15.
     */
    private final Sprite addCounterSprite(String text, int color, int param) {
        Sprite s = addTextSprite(text, color, true, 15, splashX[0], 38, 0, 0);
        s.ratio = param;
        s.tag = 0;
        return s;
    }

    private final void logError(Exception e) {
        System.err.println(new StringBuffer("Error: ").append(e.getMessage()).toString());
    }

    /**
     * Formats a Fixed number of seconds as MM:SS.t in the shared timeBuffer. Tens of minutes,
     * minutes, tens of seconds, seconds and tenths are each taken off in turn by subtracting whole
     * units. The first digit stays within 0 to 9 only below 6000 seconds.
     */
    public final String formatTime(int fracSecs) {
        int mins = Fixed.toInt(fracSecs / 600);
        int secs = fracSecs - Fixed.toFixed(mins * 600);
        int tens = Fixed.toInt(secs / 60);
        secs -= Fixed.toFixed(tens * 60);
        int units = Fixed.toInt(secs / 10);
        secs -= Fixed.toFixed(units * 10);
        int tenths = Fixed.toInt(secs);
        int deci = Fixed.toInt(Fixed.fracBits(secs) * 10);
        timeBuffer.setCharAt(0, (char) (mins + 48));
        timeBuffer.setCharAt(1, (char) (tens + 48));
        timeBuffer.setCharAt(3, (char) (units + 48));
        timeBuffer.setCharAt(4, (char) (tenths + 48));
        timeBuffer.setCharAt(6, (char) (deci + 48));
        return timeBuffer.toString();
    }

    /**
     * Writes value into the shared 6-character buffer without leading zeros, pads it with spaces
     * and records the used length in scoreLength. It fits a sign and five digits. Example: -1234
     * gives "-1234 " with scoreLength 5, and 0 gives "0" plus five spaces.
     */
    public final String formatScore(int value) {
        int div = 10000;
        boolean leading = false;
        int pos = scoreBuffer.length();
        int idx = 0;
        if (value < 0) {
            scoreBuffer.setCharAt(idx++, '-');
            value = -value;
        }
        if (value == 0) scoreBuffer.setCharAt(idx++, '0');
        while (div > 0) {
            int digit = value / div;
            value %= div;
            div /= 10;
            if (!leading && digit == 0) continue;
            leading = true;
            scoreBuffer.setCharAt(idx++, (char) (digit + 48));
        }
        scoreLength = idx;
        while (idx < pos) scoreBuffer.setCharAt(idx++, ' ');
        return scoreBuffer.toString();
    }

    /**
     * Centres one to three lines vertically between top and bot. If they overflow the band by more
     * than about 4 pixels, the small font is used with 2 extra pixels between lines.
     */
    private final void drawCenteredLines(Graphics g, int top, int bot, String l1, String l2, String l3) {
        int lines = l3 == null ? (l2 == null ? 1 : 2) : 3;
        int fh = fontHeight;
        Font f = defaultFont;
        int avail = bot - top;
        int gap = (avail - lines * fh) / 2;
        if (gap < -2) {
            fh = smallFontHeight + 2;
            gap = (avail - lines * fh) / 2;
            f = smallFont;
        }
        int y = top + gap;
        g.setColor(0);
        g.setFont(f);
        g.drawString(l1, centerX, y + 0 * fh, Graphics.HCENTER | Graphics.TOP);
        if (l2 != null) g.drawString(l2, centerX, y + 1 * fh, Graphics.HCENTER | Graphics.TOP);
        if (l3 != null) g.drawString(l3, centerX, y + 2 * fh, Graphics.HCENTER | Graphics.TOP);
        g.setFont(defaultFont);
    }

    /**
     * Scroll state of the HUD text: start time, current offset, and completed passes (the
     * easy-mode hint stops after two).
     */
    long scrollStart = -1L;
    int scrollOffset = 0;
    int scrollLoops = 0;

    /**
     * Draws one line inside a clip. Text that fits is centred; wider text moves 5 pixels left per
     * paint from the right of the panel and restarts once it is fully past, counting a pass.
     * Example on a 128 screen: a 108-pixel panel and 200-pixel text restart when the offset passes
     * 304, after 61 paints. outline adds a shadow offset by one pixel, and the previous clip is
     * restored afterwards.
     */
    private final void drawScrollingText(Graphics g, Font f, int y, String text, int color, int outline) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int tw = f.stringWidth(text);
        int pw = screenWidth - 10;
        int px = (screenWidth - pw) / 2;
        int x = (pw - tw) / 2 + px;
        if (tw >= screenWidth - 5) {
            px = 10;
            pw = screenWidth - 20;
            if (scrollStart < 0L) {
                scrollOffset = 0;
                scrollStart = System.currentTimeMillis();
            }
            long now = System.currentTimeMillis();
            if (now - scrollStart >= 2L) {
                scrollOffset += 5;
            }
            int dist = pw - scrollOffset;
            if (dist + tw < 4) {
                scrollOffset = 0;
                scrollLoops++;
            }
            x = pw - scrollOffset;
        }
        g.setFont(f);
        g.setClip(px + 1, y, pw - 1, 18);
        if (outline != -1) {
            g.setColor(outline);
            g.setClip(px + 2, y, pw - 2, 20);
            g.drawString(text, x + 3, y + 6, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(color);
        g.drawString(text, x + 2, y + 5, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private final void playErrorSound() {
        if (Game.sfxEnabled) {
            AlertType.ERROR.playSound(RiderCanvas.display);
        }
    }

    /**
     * A single tone plays only while no melody is playing, so the ticking never cuts a melody off.
     */
    private final void playTone(int note, long duration) {
        if (Game.sfxEnabled && activeSound == null) {
            toneSound.init(note, duration);
            toneSound.play(1);
        }
    }

    /**
     * Replaces any melody that is playing, and the canvas listens for its end. loop only asks for
     * one vibration when the melody ends.
     */
    private final void playMelody(byte[] data, boolean loop) {
        if (Game.sfxEnabled) {
            loopSound = loop;
            if (activeSound != null) activeSound.release();
            activeSound = new Sound(data, 1);
            activeSound.setSoundListener(this);
            activeSound.play(1);
        }
    }

    /**
     * Releases the active melody when it reports state 1 and clears activeSound, so tones may play
     * again. Other sounds and states are ignored.
     */
    public final void soundStateChanged(Sound sound, int state) {
        if (sound != null && sound == activeSound && state == 1) {
            if (loopSound) {
                vibrate(1, 1000);
                loopSound = false;
            }
            sound.release();
            activeSound = null;
        }
    }

    /**
     * Restarts the vibration with the given values when the option is on.
     */
    private final void vibrate(int duration, int intensity) {
        if (Game.vibrationEnabled) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(duration, intensity);
            } catch (IllegalStateException e) {
                logError(e);
            }
        }
    }

    private final void clearRiderImage() {
        riderSprite.image = null;
    }

    /**
     * Reloads the rider image only if it was cleared.
     */
    public final void loadRiderImage() {
        if (riderSprite.image == null) {
            try {
                riderSprite.image = Image.createImage("/cbrider2a.png");
            } catch (Exception e) {
                System.err.println(new StringBuffer("Error: ").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Starts posting the best score. It builds the query, shows the posting splash (state 17) with
     * its second line near the bottom, and starts a Downloader on AdStore.baseUrl() plus the
     * query. finalPost picks the info form as the next screen.
     */
    public final void startScorePost(boolean finalPost) {
        urlSuffix = buildPostPayload();
        releaseSprites();
        Image splashImg = null;
        try {
            splashImg = Image.createImage("/splash.png");
        } catch (Exception e) { logError(e); }
        initSplash(game.rankLabel(1), splashImg, Labels.get(76), 17);
        splashLine2.y = Fixed.toFixed(screenHeight - 2 * fontHeight);
        returnToMenu = finalPost;
        postTimer = 20;
        Game.networkFailed = false;
        Game.postReply = Labels.get(79);
        urlTicks = 0;
        String url = new StringBuffer(AdStore.baseUrl()).append(urlSuffix).toString();
        System.out.println(new StringBuffer("the url ").append(url).toString());
        netTask = new Downloader(url);
        netTask.start();
        resumeGame();
    }

    /**
     * Each tick counts down the 20-tick minimum, steps the splash and checks the download. A
     * finished download stores the reply or marks failure and clears netTask, so a later tick sees
     * resultDone. After 240 ticks the download is closed as failed. The screen ends only when the
     * minimum and the splash are done and the download is over.
     */
    private final void pollPost() {
        if (postTimer != 0) --postTimer;
        boolean postTimedOut = postTimer == 0;
        boolean splashDone = splashReady();
        boolean resultDone = false;
        boolean timedOut = false;
        if (netTask != null) {
            if (netTask.isDone()) {
                byte[] result = netTask.getData();
                netTask = null;
                if (result == null) {
                    Game.networkFailed = true;
                } else {
                    Game.postReply = new String(result);
                }
            } else {
                ++urlTicks;
                if (urlTicks > 240) {
                    Game.networkFailed = true;
                    netTask.close();
                    netTask = null;
                    timedOut = true;
                }
            }
        } else {
            resultDone = true;
        }
        if (splashDone && postTimedOut) {
            if (timedOut || resultDone) {
                finishPost();
            }
        }
    }

    /**
     * Also reached by a soft key. It closes any open download and leaves through exitToMenu, which
     * shows the ranking and the reply or the error.
     */
    private final void finishPost() {
        if (netTask != null) {
            netTask.close();
            netTask = null;
        }
        exitToMenu(Game.inGameMenu);
    }

    /**
     * Posting splash with a spinner, or Downloader.status, on the last line.
     */
    private final void paintPost(Graphics g) {
        game.setBusy(false);
        paintSplash(g);
        int idx = (animFrame % 4) * 3;
        String spinner = Downloader.status == null ? " /  -  \\  | ".substring(idx, idx + 3) : Downloader.status;
        drawCenteredLines(g, screenHeight - lineGap, screenHeight, spinner, null, null);
    }

    /**
     * Builds the postScore query for a stored score entry: index 0 in score mode, 5 in time mode.
     * The payload fields are joined with the URL-encoded characters %7C and %5E. A time score is
     * written as MM%3aSS.t with the same digit split as formatTime, so 754 gives 01%3a15.4, and
     * its raw value goes into utcSeconds (0 in score mode).
     */
    private final String buildPostPayload() {
        boolean isScore = (Game.gameType == 0);
        int rank = isScore ? 0 : 5;
        long rawScore = 0L;
        int gameType = Game.gameType;
        String scoreStr;
        if (isScore) {
            scoreStr = String.valueOf(Game.scores[rank]);
        } else {
            StringBuffer displayBuf = new StringBuffer("00%3a00.0");
            int total = Fixed.toFixed(Game.scores[rank]) / 10;
            int mins = Fixed.toInt(total / 600);
            int rem = total - Fixed.toFixed(mins * 600);
            int secs = Fixed.toInt(rem / 60);
            rem -= Fixed.toFixed(secs * 60);
            int tenths = Fixed.toInt(rem / 10);
            rem -= Fixed.toFixed(tenths * 10);
            int deci = Fixed.toInt(rem);
            int hund = Fixed.toInt(Fixed.fracBits(rem) * 10);
            displayBuf.setCharAt(0, (char) (mins + 48));
            displayBuf.setCharAt(1, (char) (secs + 48));
            displayBuf.setCharAt(5, (char) (tenths + 48));
            displayBuf.setCharAt(6, (char) (deci + 48));
            displayBuf.setCharAt(8, (char) (hund + 48));
            scoreStr = displayBuf.toString();
            rawScore = Game.scores[rank];
        }
        byte diffIdx = Game.difficulties[rank];
        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer("isScore%5E").append(isScore).toString());
        buf.append(new StringBuffer("%7CutcSeconds%5E").append(rawScore).toString());
        buf.append(new StringBuffer("%7CgameType%5E").append(gameType).toString());
        buf.append(new StringBuffer("%7CgameScore%5E").append(scoreStr).toString());
        buf.append(new StringBuffer("%7Cdifficulty%5E").append(diffIdx).toString());
        String payload = buf.toString();
        StringBuffer urlBuf = new StringBuffer();
        urlBuf.append(new StringBuffer("?GAMEID=").append(Labels.gameId).toString());
        urlBuf.append(new StringBuffer("&GAMEVER=").append(Labels.gameVersion).toString());
        urlBuf.append("&ACTION=postScore");
        urlBuf.append(new StringBuffer("&UID=").append(Game.contestNameField.getString()).toString());
        urlBuf.append(new StringBuffer("&UNAME=").append(Game.nameField.getString()).toString());
        urlBuf.append("&AC=");
        urlBuf.append(Game.codeField.getString());
        urlBuf.append("&CC=");
        urlBuf.append(Game.numberField.getString());
        // SESSIONID here is the current time, not the sessionId sent with update requests.
        urlBuf.append(new StringBuffer("&SESSIONID=").append(System.currentTimeMillis()).toString());
        urlBuf.append(new StringBuffer("&MPAYLOAD=").append(payload).toString());
        return urlBuf.toString();
    }
}
