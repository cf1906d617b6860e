/*
 * Drives the game through the headless emulator with key codes and checks the main menu, its
 * screens, the sound setting, exit, host pause and resume, and music switching. Every test starts
 * a fresh emulator through toMenu or Emu.start, waits on gameState values and reads GameScreen
 * fields by name. Each assertion after Emu.key sees the effect of exactly one press, because
 * Emu.key holds the key for a single tick.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 and 10 to 15: the main menu, its screens, exit, pause and resume, and the sound. */
public class MenuTest {
    @After
    public void stop() {
        // Without this the thread running GameScreen.run would keep going into the next test,
        // since the game loop never returns by itself.
        Emu.stop();
    }

    /**
     * The title gets a long 30 s wait; the right soft key then opens the main menu, state 7.
     */
    private static void toMenu() {
        Emu.start();
        Emu.waitState(1, 30000);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(7, 5000);
    }

    /** Moves the menu cursor down to entry and chooses it. */
    private static void choose(int entry, int state) {
        // Only DOWN is pressed; because the menu wraps at its last entry, any entry is reached
        // from any cursor position.
        while (Emu.getInt("menuCursor") != entry) {
            Emu.key(Emu.DOWN);
        }
        assertEquals(entry, Emu.getInt("menuCursor"));
        Emu.key(Emu.FIRE);
        Emu.waitState(state, 5000);
    }

    @Test
    public void menuWrapsAndEachEntryOpensItsScreenAndComesBack() {
        toMenu();
        // From entry 0, UP wraps to entry 5, and DOWN from 5 wraps back to 0.
        Emu.key(Emu.UP);
        assertEquals("up from the first entry wraps to 退出", 5, Emu.getInt("menuCursor"));
        Emu.key(Emu.DOWN);
        assertEquals("down from the last entry wraps to 开始", 0, Emu.getInt("menuCursor"));
        // Indexed by entry: 1 help is 20, 2 sound is 21, 3 records is 8, 4 about is 23. Index 0 is
        // skipped by the loop; entry 0 is checked last because it leaves the menu.
        int[] screens = {0, 20, 21, 8, 23};
        for (int entry = 1; entry < screens.length; entry++) {
            choose(entry, screens[entry]);
            Emu.key(Emu.RIGHT_SOFT);
            Emu.waitState(7, 5000);
        }
        // From the menu the right soft key goes back to the title, and from the title it opens the
        // menu again.
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(1, 5000);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(7, 5000);
        choose(0, 2); // 开始: team select
    }

    @Test
    public void helpTurnsItsFourPagesAndStopsAtBothEnds() {
        toMenu();
        choose(1, 20);
        assertEquals(0, Emu.getInt("helpPage"));
        // Four RIGHT presses from page 0 end on page 3: the last press is ignored at the last
        // page.
        for (int i = 0; i < 4; i++) {
            Emu.key(Emu.RIGHT);
        }
        assertEquals(3, Emu.getInt("helpPage"));
        // The digit key '4' (code 52) turns back a page like LEFT.
        Emu.key('4'); // left
        assertEquals(2, Emu.getInt("helpPage"));
        // Three LEFT presses from page 2 give 1, 0, 0: the first page stops the last one.
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.LEFT);
        }
        assertEquals(0, Emu.getInt("helpPage"));
    }

    @Test
    public void soundOffIsStoredAndTheNextStartPlaysNoTrack() throws Exception {
        toMenu();
        choose(2, 21);
        // FIRE toggles the flag and writes it as one byte to record 1 of "hum": 1 for off, 0 for
        // on.
        Emu.key(Emu.FIRE);
        assertEquals(true, Emu.get("soundOff"));
        assertArrayEquals(new byte[] {1}, Emu.record(1));
        assertEquals("the playing track stops", -1, Emu.getInt("currentTrack"));

        // restart keeps the in-memory record store, so the new Midlet reads the flag back and
        // starts no title track.
        Emu.restart();
        Emu.waitState(1, 30000);
        assertEquals("read back from record 1", true, Emu.get("soundOff"));
        assertEquals("no title track", -1, Emu.getInt("currentTrack"));
        assertNull(Emu.get("bgmPlayer"));

        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(7, 5000);
        choose(2, 21);
        Emu.key(Emu.FIRE);
        assertEquals(false, Emu.get("soundOff"));
        assertArrayEquals(new byte[] {0}, Emu.record(1));
    }

    @Test
    public void aboutShowsItsImage() {
        toMenu();
        choose(4, 23);
        // Polled rather than asserted at once: sharedImage must become non-null within 5 s of
        // entering state 23.
        Emu.waitUntil("about.png to be drawn", 5000, () -> Emu.get("sharedImage") != null);
    }

    @Test
    public void exitDestroysTheMidlet() {
        toMenu();
        // UP from entry 0 wraps to entry 5, 退出, so FIRE exits.
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("notifyDestroyed", 10000, Emu::destroyed);
    }

    @Test
    public void hostPauseStopsTheMusicAndResumeRestartsIt() throws Exception {
        Emu.start();
        Emu.waitState(1, 30000);
        Emu.waitUntil("the title track", 5000, () -> Emu.getInt("currentTrack") == 14);
        // The assertions right after pauseApp and startApp expect both calls to have changed the
        // track before they return.
        MIDletBridge.getMIDletAccess(Emu.midlet()).pauseApp();
        assertEquals(-1, Emu.getInt("currentTrack"));
        assertNull(Emu.get("bgmPlayer"));
        MIDletBridge.getMIDletAccess(Emu.midlet()).startApp();
        assertEquals(14, Emu.getInt("currentTrack"));
        assertEquals("the screen keeps its state", 1, Emu.getInt("gameState"));
    }

    @Test
    public void hidingTheScreenDuringPlayOpensTheInGameMenuAndContinueReturns() {
        Emu.start();
        Emu.waitState(1, 30000);
        Emu.fireTo(2, 3, 4);
        Emu.screen().hideNotify();
        assertEquals(17, Emu.getInt("gameState"));
        assertEquals("play is remembered", 4, Emu.getInt("returnState"));
        assertEquals(-1, Emu.getInt("currentTrack"));
        Emu.screen().showNotify();
        Emu.key(Emu.FIRE); // 继续
        Emu.waitState(4, 5000);
    }

    @Test
    public void oneTrackPlaysAtATime() {
        Emu.start();
        Emu.waitState(1, 30000);
        Emu.waitUntil("the title track", 5000, () -> Emu.getInt("currentTrack") == 14);
        // Track 14 plays on the title and track 5 in the menu; the old player must end CLOSED, not
        // just stopped.
        Player title = (Player) Emu.get("bgmPlayer");
        Emu.key(Emu.RIGHT_SOFT); // the menu sound replaces the title track
        Emu.waitState(7, 5000);
        assertEquals(5, Emu.getInt("currentTrack"));
        assertNotSame(title, Emu.get("bgmPlayer"));
        assertEquals(Player.CLOSED, title.getState());
        assertEquals("the stopped track is remembered", 14, Emu.getInt("lastSoundIndex"));
    }
}
