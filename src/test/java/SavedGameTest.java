/*
 * Starts a game with file record stores under a fresh user.home, flies briefly with the sound
 * switched, quits, zeroes the game's static fields and starts the MIDlet again. Continue, which
 * the menu opens on, must then restore heading, stage, health, score, fuel marks and the sound
 * setting from the saved record.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The saved game outlives the MIDlet: record stores are files here, and MicroEmulator starts
 * the MIDlet a second time in the same JVM.
 */
public class SavedGameTest
{
    @Test
    public void continueResumesTheFlightAfterARestart() throws Exception
    {
        // Emptied first, so no record store from an earlier run can supply the values checked
        // below.
        File home = new File("target/rms-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Host.start("file");
        Host.waitForScreen(110);
        // Item 0 gives screen 0; the right soft key then goes on to flight, mode 1.
        Host.press(Host.FIRE);
        Host.waitForScreen(0);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForScreen(1);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return get("panelState") == 1 && get("animSpeed") == 0; }
        }, 10000);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        // Digit 3 switches the sound, so the restart must read the changed setting from the
        // record.
        Host.press(51);
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(110);
        int heading = TrainRunCanvas.heading, x = TrainRunCanvas.playerX, y = TrainRunCanvas.playerY;
        int stage = get("stageMode"), health = get("health"), score = get("score"), marks = get("fuelMarks");
        // Two ups wrap 1, 0, 4 onto the quitting item, so the menu stands on item 1 after the
        // flight.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof PeregonMIDlet); }
        }, 20000);
        // the canvas saves once more when it is hidden
        Thread.sleep(1000);

        // A new start has fresh static state.
        String[] fields = {"heading", "playerX", "playerY", "stageMode", "health", "score", "fuelMarks", "soundOn"};
        for (int i = 0; i < fields.length; i++) {
            java.lang.reflect.Field field = TrainRunCanvas.class.getDeclaredField(fields[i]);
            field.setAccessible(true);
            // Each field is zeroed with a value of its own type (int, short, otherwise byte), so
            // every value asserted after the restart has to come from the record.
            field.set(null, field.getType() == int.class ? (Object)Integer.valueOf(0)
                    : field.getType() == short.class ? (Object)Short.valueOf((short)0) : (Object)Byte.valueOf((byte)0));
        }
        Host.start("file");
        Host.waitForScreen(110);
        assertEquals(-1, get("soundOn"));
        assertEquals(1, get("menuSelection"));
        Host.press(Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return TrainRunCanvas.screenMode == 1 && TrainRunCanvas.transitionState == 111; }
        }, 30000);
        assertEquals(heading, TrainRunCanvas.heading);
        assertEquals(stage, get("stageMode"));
        assertEquals(health, get("health"));
        assertEquals(score, get("score"));
        assertEquals(marks, get("fuelMarks"));
        // a few ticks of flight at most, half a cell each
        assertTrue(Math.abs(TrainRunCanvas.playerX - x) + Math.abs(TrainRunCanvas.playerY - y) < 20 * 2048);
    }

    /**
     * Turns Host.get's checked exception into an AssertionError so it can be called inside a
     * Condition.
     */
    private static int get(String name)
    {
        try {
            return Host.get(name);
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }

    private static void delete(File file)
    {
        // Null for a plain file or a missing directory, which ends the recursion; children are
        // deleted before their directory.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
