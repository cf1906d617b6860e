/*
 * Drives one emulator session from start through the logo state to the title state, then checks
 * the loaded title image, the title track, the frame images, two entries of the anchor table, and
 * the six records created on first run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Job 1: splash, logo and loading reach the title; the first run creates the record store. */
public class TitleTest {
    @After
    public void stop() {
        // An @After method runs even when an assertion fails, so the emulator is stopped either
        // way.
        Emu.stop();
    }

    @Test
    public void firstStartLoadsTheFramesAndCreatesTheRecordStore() throws Exception {
        Emu.start();
        Emu.waitState(-2, 20000); // logo
        Emu.waitState(1, 30000);  // title
        assertNotNull("title.png", Emu.get("bgImage"));
        assertEquals("title music", 14, Emu.getInt("currentTrack"));
        Image[] frames = (Image[]) Emu.get("frameImages");
        // Only the first 88 entries are checked, so a shorter array fails with an index exception
        // rather than an assertion message.
        for (int i = 0; i < 88; i++) {
            assertNotNull("frame " + i, frames[i]);
        }
        byte[] levels = (byte[]) Emu.get("cellAnchorY");
        assertEquals("a player frame stands on its feet", 22, levels[36]);
        assertEquals("the ball's offsets 0 and -1 reach down to 0 + 8", 8, levels[4]);

        RecordStore rs = Emu.hum();
        assertEquals(6, rs.getNumRecords());
        rs.closeRecordStore();
        assertArrayEquals("sound setting", new byte[] {0}, Emu.record(1));
        // Ids 2 through 6 are five ten-byte slots, which with the sound record at id 1 make up the
        // six records counted above.
        for (int id = 2; id <= 6; id++) {
            byte[] slot = Emu.record(id);
            assertEquals(10, slot.length);
            assertEquals("slot " + id + " is empty", 15, slot[0]);
        }
    }
}
