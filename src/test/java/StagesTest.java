import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The stages of both difficulties and the ending. The fuel marks last about twenty seconds
 * here, so each stage is reached from the saved game, changed as saveGame writes it and resumed
 * with Continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest
{
    /**
     * Starts one flight, closes its briefing and unlocks digit 7 once. Every test then resumes
     * from the save of this one game.
     */
    @BeforeClass
    public static void startFlight() throws Exception
    {
        Host.start();
        Host.waitForScreen(110);
        Host.press(Host.FIRE);
        Host.waitForScreen(0);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForScreen(1);
        Host.closePanel();
        Host.unlockFreeze();
    }

    @Test
    public void a_stageOneCompletesWhenItsMinuteRunsOut() throws Exception
    {
        // stage 1 with one second of its minute left
        Host.resume(new int[] {41, 1, -1, 43, 1, 1, 36, 4, 1000, 29, 1, 11, 27, 2, 255}, false);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == -2; }
        }, 10000);
        // the briefing of stage 2 follows
        assertEquals(1, Host.get("briefingIndex"));
        assertEquals(1, Host.get("panelState"));
    }

    @Test
    public void b_stageTwoEndsTheGameWhenItsTimeRunsOut() throws Exception
    {
        // The same patches as for stage 1, but with stageMode -2.
        lostWhenTheTimeRunsOut(new int[] {41, 1, -2, 43, 1, 1, 36, 4, 1000, 29, 1, 11, 27, 2, 255});
    }

    @Test
    public void c_stageThreePlanesTurnShootAndFifthKillCompletes() throws Exception
    {
        // stage 2 done, four planes down already; the plane waits at the start facing north. The
        // six planes (entities 3 to 8 of level t, whose fields start at byte 293 + 38 k) come
        // with one hit left each, so that the first hit decides before their shots add up.
        int health = 293 + 24;
        // Positions are in cells shifted left by 12, here x 149 and y 600. Heading 90 faces north.
        Host.resume(new int[] {41, 1, 2, 44, 1, 4, 43, 1, 0, 29, 1, 11, 27, 2, 255, 5, 4, 149 << 12, 9, 4, 600 << 12, 3, 2, 90,
                health + 38 * 3, 2, 50, health + 38 * 4, 2, 50, health + 38 * 5, 2, 50,
                health + 38 * 6, 2, 50, health + 38 * 7, 2, 50, health + 38 * 8, 2, 50}, true);
        Host.closePanel();
        final short[][] entities = (short[][])Host.array("entityData");
        for (int i = 0; i < entities.length; i++) {
            // A live slot belongs to exactly those entities whose field 10 is 0 or 1. The first
            // ten slots hold scenery, so entity i's slot is 10 + i.
            assertEquals(entities[i][10] == 1 || entities[i][10] == 0, ((byte[])Host.array("slotState"))[10 + i] != -1);
        }
        final short[] directions = new short[entities.length];
        for (int i = 0; i < entities.length; i++) {
            directions[i] = entities[i][5];
        }
        // With fire held, the test waits for a live plane to change its field 5, then for a hit on
        // the player, then for the fifth kill.
        Host.firing = true;
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i][10] == 1 && entities[i][5] != directions[i]) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("health") < 255; }
        }, 20000);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == 3; }
        }, 30000);
        // held still through the briefing of stage 4 and into the menu: flying on north, the
        // plane reaches the strip as stage 4 begins and could land there by chance
        Host.firing = false;
        Host.toMenu();
        Host.letGo();
    }

    @Test
    public void d_stageFourLandingOnTheStripWins() throws Exception
    {
        // stage 3 done, the plane over the south half of the strip, facing south
        Host.resume(new int[] {41, 1, 3, 29, 1, 11, 27, 2, 255, 5, 4, 149 << 12, 9, 4, 535 << 12, 3, 2, 270}, true);
        Host.closePanel();
        assertEquals(-4, Host.get("stageMode"));
        assertEquals(4, TrainRunCanvas.headingIndex);
        // touching down with heading index 4 south of the centre only costs damage
        PeregonMIDlet.screen.keyPressed(Host.UP);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("health") < 255; }
        }, 10000);
        PeregonMIDlet.screen.keyReleased(Host.UP);
        assertEquals(-4, Host.get("stageMode"));
        // landingStep still 0 means the touchdown did not count as a landing.
        assertEquals(0, Host.get("landingStep"));
        // half a turn left, five degrees a tick: the key is let go a tick early
        PeregonMIDlet.screen.keyPressed(Host.LEFT);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return TrainRunCanvas.heading == 85; }
        }, 5000);
        PeregonMIDlet.screen.keyReleased(Host.LEFT);
        // Two ticks let the turn stop before single presses set the heading to 90 exactly.
        Host.ticks(2);
        while (TrainRunCanvas.heading != 90) {
            // Each press turns one step toward 90.
            Host.press(TrainRunCanvas.heading > 90 ? Host.RIGHT : Host.LEFT);
        }
        assertEquals(12, TrainRunCanvas.headingIndex);
        int score = Host.get("score");
        PeregonMIDlet.screen.keyPressed(Host.UP);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == 4; }
        }, 10000);
        PeregonMIDlet.screen.keyReleased(Host.UP);
        // The landing adds 10 to the score.
        assertEquals(score + 10, Host.get("score"));
        // no scenery stands on the strip
        int[][] objects = (int[][])Host.array("objectPositions");
        byte[] slots = (byte[])Host.array("slotState");
        for (int i = 0; i < objects.length; i++) {
            // Object positions are in sixteenths of a cell, so >> 4 gives cells. No live object
            // may stand within 3 cells of x 149 and 10 cells of y 530.
            assertFalse(slots[i] != -1 && Math.abs((objects[i][0] >> 4) - 149) <= 3 && Math.abs((objects[i][1] >> 4) - 530) <= 10);
        }
        Host.letGo();
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("endCountdown") > 0; }
        }, 10000);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.tickerShows(0); }
        }, 5000);
    }

    @Test
    public void e_resultsShowScoreAndTimeAfterTheWin() throws Exception
    {
        Host.waitForScreen(10);
        // endCountdown is positive after a win and negative after a loss.
        assertTrue(Host.get("endCountdown") > 0);
        byte[][] messages = (byte[][])Host.array("messageTexts");
        byte[][] lines = (byte[][])Host.array("messageLines");
        String score = String.valueOf(Host.get("score"));
        assertEquals(messages[17].length + score.length(), lines[0].length);
        for (int i = 0; i < score.length(); i++) {
            assertEquals(score.charAt(i) - '0' + 58, lines[0][messages[17].length + i]);
        }
        int seconds = Host.get("elapsedMillis") / 1000;
        assertEquals(seconds % 60 / 10 + 58, lines[1][lines[1].length - 2]);
        assertEquals(seconds % 10 + 58, lines[1][lines[1].length - 1]);
    }

    // Level u has 30 spawns, so saveGame writes their slots from byte 1739 on (after the
    // header, the spawns and the entities), scenery first; spawn k's x from byte 57 + 18 k, entity
    // k's fields from byte 599 + 38 k.
    private static final int SLOTS = 1739 + 10, SPAWN_X = 57, ENTITIES = 599;

    @Test
    public void f_resultsLeadToTheBriefingOfDifficultyOne() throws Exception
    {
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(0);
        assertEquals(1, Host.get("difficulty"));
        assertEquals(7, ((byte[][])Host.array("messageLines")).length);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForScreen(1);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == -5; }
        }, 5000);
    }

    @Test
    public void g_stageFiveGatesHandOverInOrderWithGusts() throws Exception
    {
        Host.closePanel();
        // The plane has flown on through the first gates in its line since the start. Back to the
        // first one, two cells and a quarter short of it: the plane flies through it. A gate hands
        // over within half a cell, the step of one tick, and the quarter keeps a passing gust
        // from carrying it past both sides of that step.
        Host.resume(withSlots(new int[] {SLOTS, 1, 0, 29, 1, 11, 27, 2, 255, 5, 4, 149 << 12, 9, 4, (580 << 12) + 9216, 3, 2, 90}, 1, 9, -1), false);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return slot(0) == -1 && slot(1) != -1; }
        }, 5000);
        assertEquals(-5, Host.get("stageMode"));
        // no key held, yet gusts turn the plane
        Host.closePanel();
        final int heading = TrainRunCanvas.heading;
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return TrainRunCanvas.heading != heading; }
        }, 5000);
        // the tenth gate ends the stage, and stage 6 repairs the damage
        Host.resume(withSlots(new int[] {SLOTS + 9, 1, 9, 29, 1, 11, 27, 2, 100, 5, 4, 149 << 12, 9, 4, (400 << 12) + 9216, 3, 2, 90}, 0, 8, -1), false);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == -6; }
        }, 10000);
        assertEquals(255, Host.get("health"));
        // from spawn 10 on, the planes and the convoy before the first type 4
        for (int k = 0; k < 30; k++) {
            assertEquals("spawn " + k, k >= 10 && k <= 21, slot(k) != -1);
        }
    }

    @Test
    public void h_stageSixTenthConvoyKillCompletes() throws Exception
    {
        // nine down; held still in the line of every second convoy plane, 60 cells ahead of its
        // front and facing it: the convoy comes on while the briefing shows
        int front = toMenuAndFindFront();
        int[][] spawns = (int[][])Host.array("spawnData");
        // Spawn x is in sixteenths of a cell, so >> 4 gives cells. 60 cells are added, then << 12
        // turns it into the player's units. Heading 180 faces back toward the front.
        Host.resume(new int[] {44, 1, 9, 29, 1, 11, 27, 2, 255, 5, 4, ((spawns[front][0] >> 4) + 60) << 12, 9, 4, 220 << 12, 3, 2, 180}, true);
        Host.closePanel();
        PeregonMIDlet.screen.keyPressed(Host.UP);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return TrainRunCanvas.altitude >= -10; }
        }, 5000);
        PeregonMIDlet.screen.keyReleased(Host.UP);
        Host.firing = true;
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == 6; }
        }, 20000);
        Host.letGo();
    }

    @Test
    public void i_stageSixLostWhenTheConvoyPassesTheBound() throws Exception
    {
        // stage 6 again, a convoy plane just short of the bound (640 cells, in units of 1/16)
        int plane = toMenuAndFindFront();
        // Only the front plane is moved, with its spawn x set to 640 cells in sixteenths.
        Host.resume(new int[] {41, 1, -6, 29, 1, 11, 27, 2, 255, SPAWN_X + 18 * plane, 4, 640 * 16, SLOTS + plane, 1, plane}, false);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.tickerShows(11); }
        }, 10000);
        Host.waitForScreen(10);
        assertTrue(Host.get("endCountdown") < 0);
    }

    @Test
    public void j_stagesFiveAndSevenEndTheGameWhenTheirTimeRunsOut() throws Exception
    {
        // The loss of stage 6 left the results screen current.
        toMenuAfterTheLoss();
        int[] stages = {-5, -7};
        for (int s = 0; s < stages.length; s++) {
            // one second left; the convoy that passed the bound is taken out of play
            lostWhenTheTimeRunsOut(withSlots(new int[] {41, 1, stages[s], 43, 1, 1, 36, 4, 1000, 29, 1, 11, 27, 2, 255}, 10, 21, -1));
        }
    }

    @Test
    public void k_stageSevenSixthGroundKillCompletes() throws Exception
    {
        // stage 6 done and five ground targets down, some damage taken; the plane on their field,
        // 10 cells south
        Host.resume(new int[] {41, 1, 6, 44, 1, 5, 43, 1, 0, 29, 1, 11, 27, 2, 200, 5, 4, 277 << 12, 9, 4, 410 << 12, 3, 2, 90}, true);
        Host.closePanel();
        assertEquals(-7, Host.get("stageMode"));
        // the type 4 targets and the plane after them, not the last one
        for (int k = 0; k < 30; k++) {
            assertEquals("spawn " + k, k >= 22 && k <= 28, slot(k) != -1);
        }
        PeregonMIDlet.screen.keyPressed(Host.UP);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return TrainRunCanvas.altitude + 15 >= Host.value("groundAhead"); }
        }, 5000);
        PeregonMIDlet.screen.keyReleased(Host.UP);
        Host.firing = true;
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == 7; }
        }, 20000);
        Host.letGo();
    }

    @Test
    public void l_stageEightLastPlaneDestroyedWins() throws Exception
    {
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("stageMode") == -8; }
        }, 10000);
        assertEquals(255, Host.get("health"));
        // Entity 29, the last plane, starts stage 8 with 1500 in field 12. The kill brings it to 0
        // or below.
        assertEquals(1500, ((short[][])Host.array("entityData"))[29][12]);
        assertTrue(slot(29) != -1);
        // one hit left on the last plane, back at its spawn 60 cells ahead (it has flown on since
        // stage 8 began); the guard of stage 7 out of play; the plane 100 above the ground (140)
        Host.resume(new int[] {ENTITIES + 38 * 29 + 24, 2, 50, SLOTS + 28, 1, -1, 29, 1, 11, 27, 2, 255,
                SPAWN_X + 18 * 29, 4, 149 << 4, SPAWN_X + 18 * 29 + 4, 4, 100 << 4,
                5, 4, 149 << 12, 9, 4, 160 << 12, 13, 2, 40, 3, 2, 90}, true);
        Host.closePanel();
        Host.firing = true;
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("endCountdown") > 0; }
        }, 20000);
        Host.letGo();
        assertTrue(((short[][])Host.array("entityData"))[29][12] <= 0);
        Host.waitForScreen(10);
    }

    @Test
    public void m_endingScrollsAndLeadsToTheMenuAndDifficultyZero() throws Exception
    {
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(30);
        // the text opens at the top (offset 25) and scrolls with no key held
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.value("textTop") < 25; }
        }, 5000);
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(110);
        // After the ending, the menu opens on item 0 and the next game is of difficulty 0.
        assertEquals(0, Host.get("menuSelection"));
        Host.press(Host.FIRE);
        Host.waitForScreen(0);
        assertEquals(0, Host.get("difficulty"));
    }

    /**
     * Resumes the saved game with the patches, which leave one second on the stage clock: the
     * ticker tells that the time ran out, and the lost game's results lead to the menu.
     */
    private static void lostWhenTheTimeRunsOut(int[] patches) throws Exception
    {
        Host.resume(patches, false);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return Host.tickerShows(5); }
        }, 10000);
        Host.waitForScreen(10);
        assertTrue(Host.get("endCountdown") < 0);
        toMenuAfterTheLoss();
    }

    private static void toMenuAfterTheLoss() throws Exception
    {
        Host.press(Host.LEFT_SOFT);
        // A lost game's results lead to screen 20, then to the menu.
        Host.waitForScreen(20);
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(110);
    }

    /**
     * Leaves the flight for the menu and returns the spawn of the live convoy plane farthest east.
     */
    private static int toMenuAndFindFront() throws Exception
    {
        Host.toMenu();
        short[][] entities = (short[][])Host.array("entityData");
        int[][] spawns = (int[][])Host.array("spawnData");
        int front = -1;
        for (int k = 0; k < entities.length; k++) {
            // Among entities whose field 10 is 2 and whose field 12 is above 0, this picks the one
            // with the largest spawn x. It returns -1 if there is none.
            if (entities[k][10] == 2 && entities[k][12] > 0 && (front == -1 || spawns[k][0] > spawns[front][0])) {
                front = k;
            }
        }
        return front;
    }

    /**
     * The patches, and the saved slots of spawns from to to set to value.
     */
    private static int[] withSlots(int[] patches, int from, int to, int value)
    {
        // Three ints per spawn from from to to, both included. For example, 10 to 21 adds 36.
        int[] all = new int[patches.length + 3 * (to - from + 1)];
        System.arraycopy(patches, 0, all, 0, patches.length);
        for (int k = from; k <= to; k++) {
            int at = patches.length + 3 * (k - from);
            all[at] = SLOTS + k;
            all[at + 1] = 1;
            all[at + 2] = value;
        }
        return all;
    }

    private static int slot(int spawn)
    {
        try {
            // The first ten slots hold scenery, so spawn k's slot is 10 + k.
            return ((byte[])Host.array("slotState"))[10 + spawn];
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }
}
