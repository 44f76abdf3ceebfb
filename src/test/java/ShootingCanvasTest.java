/*
 * Drives one headless MicroEmulator session of MainMIDlet through ShootingCanvas's key and pointer
 * handlers, and checks the game's private fields by reflection rather than what it draws. The
 * static midlet and canvas set up once in startMidlet are shared by every test. Name-ascending
 * order makes each test begin in the state the previous one left: menu, play, cursor, shots,
 * result, retry, menu, scene timing, exit. The game thread applies changes, so most checks poll
 * through await instead of reading once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Starts MainMIDlet once in headless MicroEmulator and plays it through the canvas's input
 * methods, a job a test, in the order a player meets them. Exit ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShootingCanvasTest {
    private static MIDlet midlet;
    private static ShootingCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        // A 240x320 device with in-memory record stores; loading the MIDlet through the system
        // class loader lets the cast below match the ShootingCanvas class the test compiles
        // against.
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclassloader", "system", "MainMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // getCurrent is null until the MIDlet shows its first screen, so the cast waits for it.
        await("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (ShootingCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Reads a private field of the canvas; a flag reads as 1 or 0. */
    private static long get(String name) {
        try {
            Field field = ShootingCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(canvas);
            // Any field that is neither Boolean nor Number throws ClassCastException, which
            // surfaces as a test error rather than an assertion failure.
            return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).longValue();
        } catch (ReflectiveOperationException e) {
            // A misspelt or renamed field name fails the calling test here.
            throw new AssertionError(e);
        }
    }

    /** Polls until the condition holds; the game thread acts on its next pass, 10 ms apart. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The 30-second deadline turns a state that never arrives into a failure naming what was
        // awaited.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    /**
     * Calls the handlers directly on the test thread, so the pair acts like one tap at a single
     * point.
     */
    private static void tap(long x, long y) {
        canvas.pointerPressed((int) x, (int) y);
        canvas.pointerReleased((int) x, (int) y);
    }

    private static void fireKey(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    private static void fireUntilShotsLeft(long shotsLeft) {
        // Stops when the target count is reached, when play ends, or after 1000 presses if shots
        // stop dropping; from 663 left with target 1 that is 662 presses.
        for (int shot = 0; shot < 1000 && get("playing") == 1 && get("shotsLeft") > shotsLeft; shot++) {
            fireKey(Canvas.KEY_NUM5);
        }
    }

    @Test
    public void test1StartsOnMenuAndAResumeShowsTheSameGame() throws Exception {
        assertEquals(1, get("menuActive"));
        assertEquals(0, get("playing"));

        // Pausing and restarting runs startApp again; the same canvas must come back, not a new
        // game.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        final boolean[] queued = {false};
        Display.getDisplay(midlet).callSerially(() -> queued[0] = true); // after startApp's setCurrent
        await("the display's queue", () -> queued[0]);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void test2PlayStartsGameButATapBesideTheButtonsDoesNothing() throws InterruptedException {
        // Right of the buttons; the 100 ms sleep gives the game thread several passes to react
        // wrongly before the menu is checked.
        tap(220, 70);
        Thread.sleep(100);
        assertEquals(1, get("menuActive"));

        tap(100, 70);
        await("play", () -> get("playing") == 1);
        assertEquals(0, get("menuActive"));
        // A fresh game starts with 667 shots.
        assertEquals(667, get("shotsLeft"));
        assertEquals(0, get("score"));
    }

    @Test
    public void test3HeldKeysMoveTheCursorUntilReleased() throws InterruptedException {
        // Each row holds a key code and the direction it should move the cursor; the negative
        // codes are expected to move the same way as the number key beside them.
        int[][] keys = {{Canvas.KEY_NUM2, 0, -1}, {-1, 0, -1}, {Canvas.KEY_NUM8, 0, 1}, {-2, 0, 1},
                {Canvas.KEY_NUM4, -1, 0}, {-3, -1, 0}, {Canvas.KEY_NUM6, 1, 0}, {-4, 1, 0}};
        for (int i = 0; i < keys.length; i++) {
            final long x = get("pointerX"), y = get("pointerY");
            final int dx = keys[i][1], dy = keys[i][2];
            canvas.keyPressed(keys[i][0]);
            // The dot product with the expected direction is the distance moved that way; wait for
            // 10 pixels.
            await("key " + keys[i][0], () -> (get("pointerX") - x) * dx + (get("pointerY") - y) * dy >= 10);
            canvas.keyReleased(keys[i][0]);
            Thread.sleep(30); // a pass that read the key before its release ends
            long movedX = get("pointerX") - x, movedY = get("pointerY") - y;
            // The cross term is zero only if the cursor moved purely along the expected axis.
            assertEquals("key " + keys[i][0], 0, movedX * dy + movedY * dx);
            // With one component zero, the sum is the distance moved, which must come in 5-pixel
            // steps.
            assertEquals("key " + keys[i][0], 0, (movedX + movedY) % 5);
            // No further movement after 200 ms proves the release stopped the cursor.
            Thread.sleep(200);
            assertEquals("key " + keys[i][0], x + movedX, get("pointerX"));
            assertEquals("key " + keys[i][0], y + movedY, get("pointerY"));
        }
    }

    @Test
    public void test4EachShotSpendsOneAndOnlyAHitScores() throws InterruptedException {
        long shots = get("shotsLeft");
        // A tap, key -5 and KEY_NUM5 each fire once, missing, so three shots go and the score
        // stays zero.
        tap(120, 310); // below every target
        fireKey(-5);
        fireKey(Canvas.KEY_NUM5);
        assertEquals(shots - 3, get("shotsLeft"));
        assertEquals(0, get("score"));

        // Waits for a walking target fully in the left part of the screen so the tap below lands
        // on it.
        await("a walking target", () -> get("sceneType") == 1 && get("targetX") >= 0 && get("targetX") < 100);
        tap(get("targetX") + 40, get("targetY") + 40);
        assertEquals(1, get("score"));
        assertEquals(shots - 4, get("shotsLeft"));
        // After a hit the target must not still be walking at a non-negative x.
        assertFalse("the target respawned", get("sceneType") == 1 && get("targetX") >= 0);
    }

    @Test
    public void test5LastShotShowsTheResultThoughTappedWhereRetryShows() throws InterruptedException {
        fireUntilShotsLeft(1);
        // Spends the last shot at the spot where retry appears; the same tap must not also press
        // retry.
        tap(100, 105);
        Thread.sleep(100);
        assertEquals(0, get("shotsLeft"));
        assertEquals(1, get("resultShown"));
        assertEquals(0, get("playing"));
    }

    @Test
    public void test6RetryStartsANewGame() throws InterruptedException {
        tap(100, 100);
        await("retry", () -> get("playing") == 1);
        assertEquals(0, get("resultShown"));
        assertEquals(667, get("shotsLeft"));
        assertEquals(0, get("score"));
    }

    @Test
    public void test7MenuGoesBackToTheMenu() throws InterruptedException {
        fireUntilShotsLeft(0);
        tap(100, 140);
        // A return to the menu also resets pointerY to 30 above the bottom.
        await("menu", () -> get("menuActive") == 1 && get("pointerY") == canvas.getHeight() - 30);
        assertEquals(0, get("resultShown"));
        assertEquals(0, get("playing"));
    }

    @Test
    public void test8TargetWalksInSceneOneAndRespawnsEvery600msElsewhere() throws InterruptedException {
        long h = canvas.getHeight(), stamp = get("lastSpawnTime");
        for (int i = 0; i < 5; i++) {
            final long previous = stamp;
            await("a respawn", () -> get("lastSpawnTime") != previous);
            stamp = get("lastSpawnTime");
            // Respawns must come more than 600 ms apart, five times in a row.
            assertTrue("respawned after " + (stamp - previous) + " ms", stamp - previous > 600);
            long scene = get("sceneType"), x = get("targetX"), y = get("targetY");
            // Allowed spawn spots relative to height; at h = 320, scene 2 places the target at
            // (180, 140).
            assertTrue("scene " + scene + " at " + x + "," + y, scene == 1 && y == h - 185
                    || scene == 2 && x == 180 && y == h - 180 || scene == 3 && x == 0 && (y == h - 240 || y == h - 190));
        }

        await("another scene", () -> get("sceneType") != 1);
        await("a walking target", () -> get("sceneType") == 1 && get("targetX") >= 0 && get("targetX") < 100);
        long furthest = get("targetX");
        // Follows the walking target while x does not decrease; the first drop is a respawn, so
        // the last x is how far it walked.
        for (long x = furthest; x >= furthest; x = get("targetX")) {
            furthest = x;
            assertTrue("walked to " + x, x < 243);
        }
        assertTrue("respawned at " + furthest, furthest > 200);
    }

    @Test
    public void test9ExitDestroysTheMidlet() throws InterruptedException {
        // Tapped on the menu, exit destroys the MIDlet, after which its context lookup returns
        // null.
        tap(100, 150);
        await("exit", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
