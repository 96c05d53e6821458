import com.nokia.mid.ui.DirectGraphics;

/**
 * Starts the game in MicroEmulator Headless inside the test's JVM, with the MIDlet's classes
 * taken from the test's class path and record stores kept in memory, and drives it as the host
 * does: keyPressed and keyReleased on the canvas with the phone's key codes.
 */
class Host
{
    /**
     * The phone's key codes for the arrows, fire and the two soft keys are negative. Digits are
     * passed as their character codes, such as 49 for 1 or 55 for 7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * A state that waitFor polls from the test thread while the game changes it on its own thread.
     */
    interface Condition
    {
        boolean holds();
    }

    static void start() throws Exception
    {
        start("memory");
    }

    /**
     * rms is "memory", or "file" for record stores that outlive a start (under user.home).
     */
    static void start(final String rms) throws Exception
    {
        // The emulator runs on its own thread so that the test can go on. start returns once the
        // MIDlet has set its screen.
        new Thread() {
            public void run() {
                // With --usesystemclassloader the game's classes come from the test's class path,
                // so the static fields the test reads are the ones the game uses.
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "PeregonMIDlet"});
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
        Condition current = new Condition() {
            public boolean holds() {
                // 111 in both fields is what waitForScreen takes as no transition running and none
                // queued.
                return TrainRunCanvas.screenMode == mode && TrainRunCanvas.transitionState == 111 && TrainRunCanvas.nextScreen == 111;
            }
        };
        // captureScreen sets transitionState 111 for a moment before the fade-in, so it must still
        // hold later
        do {
            waitFor(current, 30000);
            // This is a re-check after 300 ms. If the first match was only the brief 111 before
            // the fade-in, the loop waits again.
            Thread.sleep(300);
        } while (!current.holds());
    }

    /**
     * Polls every millisecond. On timeout, the message carries screen, stage and next screen, so a
     * hang shows where the game stood.
     */
    static void waitFor(Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + TrainRunCanvas.screenMode + ", stage "
                        + TrainRunCanvas.transitionState + ", next " + TrainRunCanvas.nextScreen);
            }
            Thread.sleep(1);
        }
    }

    /**
     * A static field of the game, read by name.
     */
    static int get(String name) throws Exception
    {
        java.lang.reflect.Field field = TrainRunCanvas.class.getDeclaredField(name);
        // The game's fields may be private.
        field.setAccessible(true);
        // Through Number this reads byte, short and int fields alike. A field of any other type
        // fails the cast.
        return ((Number)field.get(null)).intValue();
    }

    static Object array(String name) throws Exception
    {
        java.lang.reflect.Field field = TrainRunCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * The key stays down for the given time so the game sees it over several ticks. The last 100
     * ms let the release be handled.
     */
    static void hold(int keyCode, long millis) throws Exception
    {
        PeregonMIDlet.screen.keyPressed(keyCode);
        Thread.sleep(millis);
        PeregonMIDlet.screen.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * Waits for at least the given number of game ticks, counted by the fuel ticker that every
     * tick lowers by one (from 256 down to 0, then 256 again).
     */
    static void ticks(int count) throws Exception
    {
        final int before = get("fuelTicks");
        final int wanted = count;
        waitFor(new Condition() {
            public boolean holds() { return ticksSince(before) >= wanted; }
        }, 5000);
    }

    static int ticksSince(int ticker)
    {
        try {
            // The ticker takes 257 values (256 down to 0) before it wraps, so the distance is
            // taken mod 257, and +257 keeps the dividend from going negative. For example, before
            // 2 and now 255 give (2 - 255 + 257) % 257 = 4 ticks. A wait of 257 ticks or more
            // cannot be told from a shorter one.
            return (ticker - get("fuelTicks") + 257) % 257;
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }

    /**
     * Overwrites a field of the saved game in record 1 of "peregon", at its offset in the order
     * saveGame writes: 3 heading, 5 playerX, 9 playerY, 13 altitude, 27 health, 29 fuelMarks, 30
     * fuelTicks, 41 stageMode, 44 killCount, 45 score.
     */
    static void patchSave(int offset, int size, int value) throws Exception
    {
        // With false the store must already exist from an earlier save, or openRecordStore throws.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("peregon", false);
        byte[] record = store.getRecord(1);
        for (int i = 0; i < size; i++) {
            // Bytes are written high first and only the low size bytes of value are kept. For
            // example, 1000 at size 4 gives 0, 0, 3, -24, and -1 at size 1 gives -1.
            record[offset + i] = (byte)(value >> (size - 1 - i) * 8);
        }
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }

    /**
     * True while the glyphs of the message stand in the ticker text.
     */
    static boolean tickerShows(int message)
    {
        byte[][] messages;
        try {
            messages = (byte[][])array("messageTexts");
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
        // The ticker is read once, so the search runs on one array even if the game replaces it
        // meanwhile. Null counts as not shown.
        byte[] ticker = TrainRunCanvas.messageText;
        if (ticker == null) {
            return false;
        }
        // The message's glyph bytes may stand anywhere in the ticker text.
        for (int start = 0; start + messages[message].length <= ticker.length; start++) {
            int i = 0;
            while (i < messages[message].length && ticker[start + i] == messages[message][i]) {
                i++;
            }
            if (i == messages[message].length) {
                return true;
            }
        }
        return false;
    }

    /**
     * A static field of the game for use inside a Condition.
     */
    static int value(String name)
    {
        try {
            return get(name);
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }

    /**
     * Leaves the flight for the menu, which saves the game (or starts from the menu), changes the saved game (triples of
     * offset, size and value, see patchSave) and resumes it with Continue. With still, digit 7
     * holds the plane still from the first tick of the flight.
     */
    static void resume(int[] patches, boolean still) throws Exception
    {
        // Mode 1 is the flight. From any other screen the menu is taken to be current already.
        if (TrainRunCanvas.screenMode == 1) {
            toMenu();
        }
        for (int i = 0; i < patches.length; i += 3) {
            patchSave(patches[i], patches[i + 1], patches[i + 2]);
        }
        // Fire takes the item selected in the menu, which resume relies on being Continue.
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() { return TrainRunCanvas.screenMode == 1 && TrainRunCanvas.transitionState == 111; }
        }, 30000);
        if (still) {
            holdStill();
        }
    }

    /**
     * Leaves the flight for the menu with the left soft key, which closes the briefing instead
     * while it is open: a briefing that is open or on its way (countdown not yet run down) is
     * closed first. Once it rests at -1, a new one needs a finished stage and twenty ticks.
     */
    static void toMenu() throws Exception
    {
        if (value("countdown") >= 0 || value("panelState") != 0) {
            closePanel();
        }
        press(LEFT_SOFT);
        // 110 is the menu screen.
        waitForScreen(110);
    }

    /**
     * Waits for the stage briefing to open, then fire shows all its text and closes it.
     */
    static void closePanel() throws Exception
    {
        waitFor(new Condition() {
            // Fire counts only once the briefing is fully open and its animation speed has reached
            // 0.
            public boolean holds() { return value("panelState") == 1 && value("animSpeed") == 0; }
        }, 10000);
        press(FIRE);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() { return value("panelState") == 0; }
        }, 10000);
    }

    /**
     * Holding digits 1, 3, 4 and 6 together unlocks digit 7 holding the plane still. Digit 3
     * also switches the sound, so it is switched back.
     */
    static void unlockFreeze() throws Exception
    {
        // Character codes of digits 1, 3, 4 and 6.
        int[] chord = {49, 51, 52, 54};
        for (int i = 0; i < chord.length; i++) {
            PeregonMIDlet.screen.keyPressed(chord[i]);
        }
        // The four digits are held down together for at least three ticks, so at least one tick
        // sees all of them down.
        ticks(3);
        for (int i = 0; i < chord.length; i++) {
            PeregonMIDlet.screen.keyReleased(chord[i]);
        }
        ticks(6);
        press(51);
    }

    /**
     * These flags are volatile because they are set on the test thread and read by the repeat
     * thread of holdStill.
     */
    static volatile boolean still, firing, pausing;

    /**
     * Presses digit 7 again and again, as a held key repeats, because the game clears its key
     * bits when the briefing opens or closes; with firing, fire too, pressed before 7 so that it
     * is handled last.
     */
    static void holdStill() throws Exception
    {
        still = true;
        new Thread() {
            public void run() {
                while (still) {
                    // only in flight: in the menu the last key pressed picks the next screen
                    if (firing && !pausing && TrainRunCanvas.screenMode == 1) {
                        // Fire is pressed before 7 in each round, so that 7 is newer and the game
                        // takes it first.
                        PeregonMIDlet.screen.keyPressed(FIRE);
                    }
                    if (!pausing && TrainRunCanvas.screenMode == 1) {
                        PeregonMIDlet.screen.keyPressed(55);
                    }
                    // The short pause keeps the repeat thread from spinning.
                    try { Thread.sleep(3); } catch (InterruptedException e) { }
                }
                // Both keys are released once still is cleared, whether or not firing was on.
                PeregonMIDlet.screen.keyReleased(FIRE);
                PeregonMIDlet.screen.keyReleased(55);
            }
        }.start();
    }

    static void letGo() throws Exception
    {
        still = false;
        firing = false;
        // This gives the repeat thread time to see still cleared and release its keys before the
        // next step.
        Thread.sleep(100);
    }

    static void press(int keyCode) throws Exception
    {
        // Of the keys handled in one tick the last picks the next screen, and the game takes the
        // newest first: no digit 7 may wait under this key.
        pausing = true;
        // The pause lets a digit 7 the repeat thread had already begun land before this key, not
        // after it.
        Thread.sleep(30);
        // Released at once, the key still counts for one tick of the game loop.
        PeregonMIDlet.screen.keyPressed(keyCode);
        PeregonMIDlet.screen.keyReleased(keyCode);
        pausing = false;
        // 300 ms for the game to act on the key before the test reads its state.
        Thread.sleep(300);
    }

    /**
     * The pixels on the host's screen surface, as 444 RGB.
     */
    static short[] screenPixels()
    {
        // 176 by 208 is the screen size that count indexes by.
        short[] pixels = new short[176 * 208];
        ((DirectGraphics)TrainRunCanvas.directGraphics).getPixels(pixels, 0, 176, 0, 0, 176, 208, DirectGraphics.TYPE_USHORT_444_RGB);
        return pixels;
    }

    static int count(short[] pixels, int x, int y, int width, int height, int rgb)
    {
        int n = 0;
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                // Only the low 12 bits hold the 444 colour, so rgb is given as 0xRGB, such as
                // 0x258. The region must lie inside the screen, since nothing is clipped.
                n += (pixels[row * 176 + col] & 0xFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }
}
