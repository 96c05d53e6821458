import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game of difficulty 0 played through, in the order a player meets its parts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightTest
{
    /**
     * These key codes equal the characters '3' and '7'.
     */
    private static final int DIGIT_3 = 51, DIGIT_7 = 55;

    /**
     * The tests run in name order against the one game started here, each from where the previous
     * left it. The letter prefixes set that order, and no test passes on its own.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        Host.start();
        Host.waitForScreen(110);
    }

    @Test
    public void a_newGameOpensBriefingThenFlight() throws Exception
    {
        Host.press(Host.FIRE);
        Host.waitForScreen(0);
        // Both briefings in resource s have seven lines.
        assertEquals(7, ((byte[][])Host.array("messageLines")).length);
        // the briefing's glyphs are drawn in the main font's colour
        assertTrue(Host.count(Host.screenPixels(), 0, 25, 176, 158, 0x765) > 0);
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(110);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForScreen(0);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForScreen(1);
    }

    @Test
    public void b_stageBriefingSlidesInRevealsScrollsAndCloses() throws Exception
    {
        // the briefing of stage 1 opens ten ticks into the flight
        waitForPanel(1);
        // The slide has ended once animSpeed is 0, at an offset of at least 36.
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("animSpeed") == 0 && Host.value("animMode") == 1; }
        }, 5000);
        assertTrue(Host.get("animOffset") >= 36);
        // one glyph a tick
        int ticker = Host.get("fuelTicks");
        int before = revealed();
        Host.ticks(5);
        int ticks = Host.ticksSince(ticker);
        assertTrue(Math.abs(revealed() - before - ticks) <= 1);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("animMode") == 0; }
        }, 10000);
        // six lines, four shown: the text has scrolled to its last lines
        assertEquals(2, Host.get("scrollRow"));
        // While the panel is open, UP scrolls instead of steering: steerIndex stays at 5, the
        // level value that test c returns to.
        Host.press(Host.UP);
        assertEquals(1, Host.get("scrollRow"));
        assertEquals(5, TrainRunCanvas.steerIndex);
        Host.press(Host.DOWN);
        assertEquals(2, Host.get("scrollRow"));
        Host.press(Host.FIRE);
        waitForPanel(0);
        // the right soft key opens it again, sliding in; fire shows all the text, then closes it
        PeregonMIDlet.screen.keyPressed(Host.RIGHT_SOFT);
        PeregonMIDlet.screen.keyReleased(Host.RIGHT_SOFT);
        waitForPanel(1);
        boolean sliding = false;
        // Sampled until the slide stops; at least one reading must lie strictly between -47 and
        // 36.
        while (Host.value("animSpeed") > 0) {
            sliding |= Host.value("animOffset") > -47 && Host.value("animOffset") < 36;
        }
        assertTrue(sliding);
        Host.press(Host.FIRE);
        // After this FIRE every glyph of the current briefing is shown.
        byte[][] text = ((byte[][][])Host.array("briefingTexts"))[Host.get("briefingIndex")];
        int glyphs = 0;
        for (int i = 0; i < text.length; i++) {
            glyphs += text[i].length;
        }
        assertEquals(glyphs, revealed());
        Host.press(Host.FIRE);
        waitForPanel(0);
    }

    @Test
    public void c_turnsBankAndPitchChangesAltitude() throws Exception
    {
        int heading = TrainRunCanvas.heading;
        PeregonMIDlet.screen.keyPressed(Host.LEFT);
        Host.ticks(10);
        // Ten ticks of LEFT reach the full bank of 32.
        assertEquals(-32, TrainRunCanvas.tiltX);
        assertEquals(32, TrainRunCanvas.tiltY);
        PeregonMIDlet.screen.keyReleased(Host.LEFT);
        Host.ticks(10);
        // Adding 360 keeps the difference non-negative before % 360. The heading moves in steps of
        // 5 degrees.
        int turned = (TrainRunCanvas.heading - heading + 360) % 360;
        assertTrue(turned >= 50 && turned % 5 == 0);
        // headingIndex counts sixteenths of a turn in the opposite direction. heading * 512 / 45
        // is that count in 8.8 fixed point, and + 128 >> 8 rounds it. Heading 90 gives 1024, then
        // 1152 >> 8 = 4, so the index is 12; heading 0 gives 0.
        assertEquals(16 - ((TrainRunCanvas.heading << 9) / 45 + 128 >> 8 & 15) & 15, TrainRunCanvas.headingIndex);
        // without turning the plane levels out
        assertEquals(0, TrainRunCanvas.tiltX);
        assertEquals(0, TrainRunCanvas.tiltY);

        // altitude grows toward the ground, as the map's heights do, so groundAhead - altitude is
        // the height above the ground.
        int altitude = TrainRunCanvas.altitude;
        PeregonMIDlet.screen.keyPressed(Host.UP);
        Host.ticks(8);
        assertEquals(0, TrainRunCanvas.steerIndex);
        // cameraY drops by 5 a tick while UP is held, from 62 to 22 in eight ticks; steerIndex 0
        // is the held end.
        assertEquals(62 - 5 * 8, TrainRunCanvas.cameraY);
        assertTrue(TrainRunCanvas.altitude > altitude);
        PeregonMIDlet.screen.keyReleased(Host.UP);
        Host.ticks(8);
        assertEquals(5, TrainRunCanvas.steerIndex);
        assertEquals(62, TrainRunCanvas.cameraY);
        altitude = TrainRunCanvas.altitude;
        PeregonMIDlet.screen.keyPressed(Host.DOWN);
        Host.ticks(4);
        PeregonMIDlet.screen.keyReleased(Host.DOWN);
        assertTrue(TrainRunCanvas.altitude < altitude);
    }

    @Test
    public void d_viewDrawsTerrainAndSkyAndMoves() throws Exception
    {
        int x = TrainRunCanvas.playerX, y = TrainRunCanvas.playerY;
        Host.ticks(5);
        assertTrue(TrainRunCanvas.playerX != x || TrainRunCanvas.playerY != y);
        short[] view = (short[])TrainRunCanvas.frameBuffer.clone();
        int sky = 0, ground = 0;
        for (int i = 0; i < view.length; i++) {
            // 0x8AE is the only colour of the sky resource j. Masking with & 0xFFF ignores any
            // bits above the 12-bit colour.
            sky += (view[i] & 0xFFF) == 0x8AE ? 1 : 0;
            ground += (view[i] & 0xFFF) != 0x8AE && view[i] != 0 ? 1 : 0;
        }
        assertTrue(sky + " sky, " + ground + " ground", sky > 1000 && ground > 1000);
        Host.ticks(5);
        assertFalse(java.util.Arrays.equals(view, TrainRunCanvas.frameBuffer));
    }

    @Test
    public void e_groundCostsDamageAndCeilingHolds() throws Exception
    {
        // Refuelled so that the fuel marks last through the dive.
        refuel();
        final int health = Host.get("health");
        PeregonMIDlet.screen.keyPressed(Host.UP);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("health") < health; }
        }, 10000);
        // A hit on the ground costs exactly 10.
        assertEquals(health - 10, Host.get("health"));
        assertTrue(Host.get("effectTimer") != 0);
        waitForTicker(15);
        for (int i = 0; i < 10; i++) {
            // never below the ground: at most one step of 8 past the clearance
            assertTrue(TrainRunCanvas.altitude + 15 <= Host.get("groundAhead") + 8);
            Host.ticks(1);
        }
        PeregonMIDlet.screen.keyReleased(Host.UP);
        // up and down held together cancel each other
        Host.ticks(2);
        PeregonMIDlet.screen.keyPressed(Host.DOWN);
        Host.ticks(60);
        waitForTicker(16);
        // Climbing stops 240 above the ground ahead, give or take one step of 8.
        assertTrue(TrainRunCanvas.altitude + 240 >= Host.get("groundAhead") - 8);
        PeregonMIDlet.screen.keyReleased(Host.DOWN);
    }

    @Test
    public void f_boundTurnsThePlaneBack() throws Exception
    {
        // south, toward the bound nearest the start
        PeregonMIDlet.screen.keyPressed(Host.LEFT);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Math.abs(TrainRunCanvas.heading - 270) <= 20; }
        }, 5000);
        PeregonMIDlet.screen.keyReleased(Host.LEFT);
        final int heading = TrainRunCanvas.heading;
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.tickerShows(7); }
        }, 20000);
        // When the bound message shows, the plane is still within 0 to maxX and 0 to maxY.
        assertTrue(TrainRunCanvas.playerX >= 0 && TrainRunCanvas.playerX <= TrainRunCanvas.maxX);
        assertTrue(TrainRunCanvas.playerY >= 0 && TrainRunCanvas.playerY <= TrainRunCanvas.maxY);
        // with no key held the plane turns by itself until it points back inside
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return TrainRunCanvas.heading != heading; }
        }, 5000);
    }

    @Test
    public void g_needlesFollow() throws Exception
    {
        refuel();
        final short[][] points = (short[][])Host.array("cockpitPoints");
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                // headingIndex runs from 0 to 15, so >> 1 picks one of eight compass points. The
                // altimeter has points only for heights 0 to 8 in steps of 30, so the check waits
                // until the plane is that low.
                int compass = TrainRunCanvas.headingIndex >> 1;
                int fuel = Host.value("fuelMarks");
                int height = (Host.value("groundAhead") - TrainRunCanvas.altitude) / 30;
                if (height > 8) {
                    return false;
                }
                short[] pixels = Host.screenPixels();
                // Pixels are indexed y * 176 + x, and each needle tip is recognised by its colour.
                return (pixels[points[1][compass] * 176 + points[0][compass]] & 0xFFF) == 0x00F
                        && (pixels[points[7][fuel] * 176 + points[6][fuel]] & 0xFFF) == 0x998
                        && (pixels[points[3][height] * 176 + points[2][height]] & 0xFFF) == 0xA86;
            }
        }, 5000);
    }

    @Test
    public void h_digitThreeTogglesSound() throws Exception
    {
        // soundOn is 1 when the sound is on and -1 when it is off.
        assertEquals(1, Host.get("soundOn"));
        // the message scrolls out of the ticker within a fraction of a second here
        tap(DIGIT_3);
        // Ticker message 13 follows turning the sound off, and 12 follows turning it back on.
        waitForTicker(13);
        Host.ticks(6);
        assertEquals(-1, Host.get("soundOn"));
        tap(DIGIT_3);
        waitForTicker(12);
        Host.ticks(6);
        assertEquals(1, Host.get("soundOn"));
    }

    @Test
    public void i_digitsUnlockTheFreeze() throws Exception
    {
        // digit 7 alone does not hold the plane
        PeregonMIDlet.screen.keyPressed(DIGIT_7);
        int x = TrainRunCanvas.playerX, y = TrainRunCanvas.playerY;
        Host.ticks(5);
        assertTrue(TrainRunCanvas.playerX != x || TrainRunCanvas.playerY != y);
        PeregonMIDlet.screen.keyReleased(DIGIT_7);
        // Unlocking must leave the sound setting as it was.
        Host.unlockFreeze();
        assertEquals(1, Host.get("soundOn"));
        PeregonMIDlet.screen.keyPressed(DIGIT_7);
        // Digit 7 gets two ticks to take hold before the position is read.
        Host.ticks(2);
        x = TrainRunCanvas.playerX;
        y = TrainRunCanvas.playerY;
        Host.ticks(20);
        assertEquals(x, TrainRunCanvas.playerX);
        assertEquals(y, TrainRunCanvas.playerY);
        PeregonMIDlet.screen.keyReleased(DIGIT_7);
        Host.ticks(3);
        assertTrue(TrainRunCanvas.playerX != x || TrainRunCanvas.playerY != y);
    }

    @Test
    public void j_pauseAndContinueGoOnWithTheSameFlight() throws Exception
    {
        // held still, so that the position can be compared
        Host.holdStill();
        Host.ticks(3);
        int x = TrainRunCanvas.playerX, y = TrainRunCanvas.playerY, heading = TrainRunCanvas.heading;
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(110);
        // Pausing selects entry 1, the one that m_ later uses to continue.
        assertEquals(1, Host.get("menuSelection"));
        // the fade gives each colour of the captured screen its own palette entry, also past
        // 256 of them, as a view of 444 colours may hold
        short[] snapshot = new short[176 * 208];
        for (int i = 0; i < snapshot.length; i++) {
            // i % 300 gives 300 distinct colours, more than a byte can index.
            snapshot[i] = (short)(i % 300);
        }
        java.lang.reflect.Method build = TrainRunCanvas.class.getDeclaredMethod("buildPaletteIndex", Object.class);
        build.setAccessible(true);
        assertEquals(300, ((Integer)build.invoke(null, snapshot)).intValue());
        short[] palette = (short[])Host.array("paletteColors");
        Object index = Host.array("pixelPaletteIndex");
        for (int i = 0; i < snapshot.length; i++) {
            // Array.getInt reads the index from any integral array type, and & 0xFFFF reads a
            // short index as unsigned.
            assertEquals(snapshot[i], palette[java.lang.reflect.Array.getInt(index, i) & 0xFFFF]);
        }
        Host.press(Host.FIRE);
        Host.waitForScreen(1);
        // digit 7 takes hold again a tick or two into the flight, half a cell each
        assertTrue(Math.abs(TrainRunCanvas.playerX - x) + Math.abs(TrainRunCanvas.playerY - y) <= 3 * 2048);
        assertEquals(heading, TrainRunCanvas.heading);
        Host.letGo();
    }

    @Test
    public void k_shotDamagesTargetWhichExplodesAndSinks() throws Exception
    {
        // a saved game at the end of stage 1, ten cells south of the first ground target, facing it
        Host.resume(new int[] {41, 1, 1, 29, 1, 11, 27, 2, 255, 5, 4, 149 << 12, 9, 4, 585 << 12, 3, 2, 90}, true);
        Host.closePanel();
        // A negative stageMode is the briefing of that stage; the briefing of stage 3 shows -3
        // below.
        assertEquals(-2, Host.get("stageMode"));
        PeregonMIDlet.screen.keyPressed(Host.UP);
        Host.waitFor(new Host.Condition() {
            // Holding UP brings the plane down to its clearance of 15 above the ground, as in e_.
            public boolean holds() { return TrainRunCanvas.altitude + 15 >= Host.value("groundAhead"); }
        }, 10000);
        PeregonMIDlet.screen.keyReleased(Host.UP);
        Host.ticks(8);
        // the live target is a red dot on the radar, drawn over the radar's frame: a reading
        // taken between the two misses it
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.count(Host.screenPixels(), 12, 179, 27, 27, 0xF00) > 0; }
        }, 2000);

        final short[] target = ((short[][])Host.array("entityData"))[0];
        final javax.microedition.media.Player sound = TrainRunCanvas.soundPlayer;
        // Nothing has played yet, so the media time is 0 before the first shot.
        assertEquals(0, sound.getMediaTime());
        tap(Host.FIRE);
        assertEquals(90, target[12]);
        // the shot sound plays
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return sound.getMediaTime() > 0; }
        }, 2000);
        // not reloaded two ticks later
        tap(Host.FIRE);
        assertEquals(90, target[12]);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return target[15] == 10; }
        }, 2000);
        Host.ticks(6);
        tap(Host.FIRE);
        assertEquals(40, target[12]);
        Host.ticks(6);
        tap(Host.FIRE);
        assertEquals(0, target[12]);
        // only the planes of stage 3, the convoy of stage 6 and the targets of stage 7 are counted
        assertEquals(0, Host.get("killCount"));
        final short[][] effects = (short[][])Host.array("explosionData");
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return effects[0][10] < 4 && effects[0][0] == 0; }
        }, 2000);
        final int height = target[2];
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return target[12] == -1; }
        }, 5000);
        // A growing target[2] means the target sinks, since larger heights lie lower.
        assertTrue(target[2] > height);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == 2; }
        }, 5000);
    }

    @Test
    public void l_losingLeadsToResultsAndGameOver() throws Exception
    {
        // the briefing of stage 3 opens twenty ticks after stage 2
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == -3; }
        }, 5000);
        Host.closePanel();
        // the fuel marks run out: a saved game in stage 3 with one mark left, twenty ticks from its end
        Host.resume(new int[] {41, 1, -3, 29, 1, 1, 30, 2, 20}, false);
        // Screen 10 is the results, 20 game over, 110 the menu and 1 the flight.
        Host.waitForScreen(10);
        Host.letGo();
        assertTrue(Host.get("endCountdown") < 0);
        byte[][] messages = (byte[][])Host.array("messageTexts");
        byte[][] lines = (byte[][])Host.array("messageLines");
        int score = Host.get("score");
        assertEquals(messages[17].length + String.valueOf(score).length(), lines[0].length);
        assertEquals(String.valueOf(score).charAt(0) - '0' + 58, lines[0][messages[17].length]);
        assertEquals(messages[18].length + 8, lines[1].length);
        assertEquals(111, lines[1][messages[18].length + 2]);
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(20);
        // the right soft key starts the level afresh
        Host.press(Host.RIGHT_SOFT);
        Host.waitForScreen(1);
        assertTrue(Host.get("stageMode") >= -1);
        // Starting afresh restores a health of 255 and a score of 0.
        assertEquals(255, Host.get("health"));
        assertEquals(0, Host.get("score"));

        // the damage reaches its end
        Host.closePanel();
        // UP is held until repeated hits on the ground end the flight on screen 10.
        PeregonMIDlet.screen.keyPressed(Host.UP);
        Host.waitForScreen(10);
        PeregonMIDlet.screen.keyReleased(Host.UP);
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(20);
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(110);
    }

    @Test
    public void m_continueAfterTheLossFliesTheLastLiveSave() throws Exception
    {
        // game over took back the game saved when the level started, not the finished flight
        assertEquals(1, Host.get("menuSelection"));
        Host.press(Host.FIRE);
        Host.waitForScreen(1);
        assertEquals(0, Host.get("endCountdown"));
        assertTrue(Host.get("fuelMarks") > 0);
        assertTrue(Host.get("health") > 0);
    }

    /**
     * A key pressed and released at once counts for the next tick.
     */
    private static void tap(int keyCode) throws Exception
    {
        PeregonMIDlet.screen.keyPressed(keyCode);
        PeregonMIDlet.screen.keyReleased(keyCode);
        Host.ticks(1);
    }

    /**
     * The fuel marks last about twenty seconds here, so longer checks continue from the saved
     * game with all eleven marks, the whole minute of stage 1, and the plane back at the start.
     */
    private static void refuel() throws Exception
    {
        Host.resume(new int[] {29, 1, 11, 36, 4, 60000, 5, 4, 149 << 12, 9, 4, 600 << 12, 3, 2, 90}, false);
        Host.closePanel();
    }

    private static int revealed() throws Exception
    {
        byte[][] rows = (byte[][])Host.array("visibleRows");
        int count = 0;
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                // -1 marks a glyph that is not shown yet.
                count += rows[i][j] != -1 ? 1 : 0;
            }
        }
        return count;
    }

    private static void waitForPanel(final int panelState) throws Exception
    {
        Host.waitFor(new Host.Condition() {
            // panelState 1 means the panel is open and 0 means it is closed.
            public boolean holds() { return Host.value("panelState") == panelState; }
        }, 10000);
    }

    private static void waitForTicker(final int message) throws Exception
    {
        try {
            Host.waitFor(new Host.Condition() {
                public boolean holds() { return Host.tickerShows(message); }
            }, 5000);
        } catch (AssertionError e) {
            // The wait's own message is replaced by the flight state, which shows why the ticker
            // message never came.
            throw new AssertionError("no message " + message + ": altitude " + TrainRunCanvas.altitude + ", ground "
                    + Host.value("groundAhead") + ", flash " + Host.value("flashTimer") + ", panel " + Host.value("panelState") + ", keys "
                    + Host.value("keyBits") + ", endCountdown " + Host.value("endCountdown"));
        }
    }

}
