import com.nokia.mid.ui.DirectGraphics;

/**
 * Starts the game in MicroEmulator Headless inside the test's JVM, with the MIDlet's classes
 * taken from the test's class path and record stores kept in memory, and drives it as the host
 * does: keyPressed and keyReleased on the canvas with the phone's key codes.
 */
class Host
{
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition
    {
        boolean holds();
    }

    static void start() throws Exception
    {
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "PeregonMIDlet"});
            }
        }.start();
        waitFor(new Condition() {
            public boolean holds() { return PeregonMIDlet.screen != null; }
        }, 20000);
    }

    /**
     * Waits until the screen is current and no transition runs, so that key presses count.
     */
    static void waitForScreen(final int mode) throws Exception
    {
        waitFor(new Condition() {
            public boolean holds() {
                return TrainRunCanvas.screenMode == mode && TrainRunCanvas.stage == 111 && TrainRunCanvas.nextScreen == 111;
            }
        }, 30000);
        Thread.sleep(300);
    }

    static void waitFor(Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A static field of the game, read by name.
     */
    static int get(String name) throws Exception
    {
        java.lang.reflect.Field field = TrainRunCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number)field.get(null)).intValue();
    }

    static void press(int keyCode) throws Exception
    {
        // Released at once, the key still counts for one tick of the game loop.
        PeregonMIDlet.screen.keyPressed(keyCode);
        PeregonMIDlet.screen.keyReleased(keyCode);
        Thread.sleep(300);
    }

    /**
     * The pixels on the host's screen surface, as 444 RGB.
     */
    static short[] screenPixels()
    {
        short[] pixels = new short[176 * 208];
        ((DirectGraphics)TrainRunCanvas.directGraphics).getPixels(pixels, 0, 176, 0, 0, 176, 208, DirectGraphics.TYPE_USHORT_444_RGB);
        return pixels;
    }

    static int count(short[] pixels, int x, int y, int width, int height, int rgb)
    {
        int n = 0;
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                n += (pixels[row * 176 + col] & 0xFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }
}
