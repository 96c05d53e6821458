/*
 * Starts its own game, wraps up from item 0 to the last item, which quits, and checks that the
 * MIDlet ends and its record holds only three bytes.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest
{
    @Test
    public void quitSavesAndDestroysTheMidlet() throws Exception
    {
        Host.start();
        Host.waitForScreen(110);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() { return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof PeregonMIDlet); }
        }, 20000);
        assertNull(PeregonMIDlet.screen);
        // difficulty 0, sound on, no game started
        byte[] saved = RecordStore.openRecordStore("peregon", false).getRecord(1);
        assertArrayEquals(new byte[] {0, 1, -1}, saved);
    }
}
