/*
 * Drives the title, main menu, help and about screens of one game started once for the whole
 * class. The tests run in name order and share that game's state, so each one begins by waiting
 * for the menu (mode 110) and must leave the game back there for the next. The checks read the
 * game's static fields through Host and count pixels of one 444 colour on the captured screen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the main menu and its text screens, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Host.start();
    }

    @Test
    public void a_titleThenMenuWithTurningIcon() throws Exception
    {
        Host.waitForScreen(100);
        // the title picture fills the screen
        assertEquals(176 * 208, Host.count(Host.screenPixels(), 0, 0, 176, 208, 0x258));
        // Indexed by spinnerFrame, so any frame outside 0 to 3 ends the test with an index error;
        // frames are only recorded while a transition runs.
        boolean[] frames = new boolean[4];
        while (TrainRunCanvas.screenMode != 110 || TrainRunCanvas.transitionState != 111) {
            if (TrainRunCanvas.transitionState != 111) {
                frames[Host.get("spinnerFrame")] = true;
            }
            Thread.sleep(20);
        }
        assertTrue(frames[0] && frames[1] && frames[2] && frames[3]);
        Host.waitForScreen(110);
        // the menu background, and the header that loadMenuGraphics reads after it
        short[] pixels = Host.screenPixels();
        assertTrue(Host.count(pixels, 0, 0, 176, 208, 0x346) > 10000);
        // The whole 124 by 51 block at (26, 7) must be that one colour.
        assertEquals(124 * 51, Host.count(pixels, 26, 7, 124, 51, 0x722));
    }

    @Test
    public void b_menuMovesAndWraps() throws Exception
    {
        Host.waitForScreen(110);
        assertEquals(0, Host.get("menuSelection"));
        Host.press(Host.UP);
        // With five items, up from 0 wraps to 4, and down twice then goes 4, 0, 1.
        assertEquals(4, Host.get("menuSelection"));
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals(1, Host.get("menuSelection"));
        // Gives the game time to repaint the new selection before the pixels are read.
        Thread.sleep(200);
        // only the selected item is drawn in the highlighted font colour
        short[] pixels = Host.screenPixels();
        for (int item = 0; item < 5; item++) {
            // Item bands start at y 73 and are 21 pixels apart, each 12 rows high; only band 1 may
            // hold that colour.
            int highlighted = Host.count(pixels, 0, 73 + item * 21, 176, 12, 0x322);
            assertEquals("item " + item, item == 1, highlighted > 0);
        }
        Host.press(Host.UP);
        assertEquals(0, Host.get("menuSelection"));
    }

    @Test
    public void c_helpScrollsAndReturns() throws Exception
    {
        Host.waitForScreen(110);
        // Item 2 opens the help text, screen mode 2.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForScreen(2);
        short[] pixels = Host.screenPixels();
        // the scroll bar stands right of the text
        assertEquals(0, Host.count(pixels, 166, 30, 6, 100, 0xCB9));
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        // A scroll step of 15 per press: -5 after two downs, 10 again after one up.
        assertEquals(-5, Host.get("textTop"));
        Host.press(Host.UP);
        assertEquals(10, Host.get("textTop"));
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(110);
    }

    @Test
    public void d_aboutFitsAndReturns() throws Exception
    {
        Host.waitForScreen(110);
        // Up twice from 0 wraps to 4 and then 3, which opens the about text, mode 3.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForScreen(3);
        // short text neither scrolls nor shows the bar
        Host.press(Host.DOWN);
        assertEquals(25, Host.get("textTop"));
        // Here the whole 6 by 100 band is that colour, where the help screen had none of it.
        assertEquals(6 * 100, Host.count(Host.screenPixels(), 166, 30, 6, 100, 0xCB9));
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(110);
    }
}
