/*
 * Covers the in-game menu, the result screen, stage progress and the ending, the save question and
 * slots, and the records and report screens. Tests reach a match through boot, toIntro and
 * toMatch; winPoint then sets the score to 6:3 and marks a landing so that the game itself awards
 * the deciding point and opens the result screen. shown() collects the strings a single paint
 * draws, so screen content is checked as text. Saved slots are checked by reading records of "hum"
 * and comparing them with known bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** In-game menu (17), result (5), stages and ending (6), save (9), records (8) and report (10). */
public class ResultTest {
    /**
     * The ten bytes that every unsaved slot holds. Slot n is record n + 1: slot 3 is record 4, and
     * record 1 holds the sound flag.
     */
    private static final byte[] EMPTY = {15, 0, 0, 15, 15, 15, 15, 0, 0, 0};

    @After
    public void stop() {
        Emu.stop();
    }

    /**
     * Waits for the result state 5, then for its page: in these tests page 1 asks to play again
     * and page 2 asks to save.
     */
    private static void question(int resultPage) {
        Emu.waitState(5, 10000);
        Emu.waitUntil("resultPage " + resultPage, 5000, () -> Emu.getInt("resultPage") == resultPage);
    }

    /** The strings one paint of the current screen draws. */
    private static List<String> shown() {
        // paint runs on the test thread against a 176 by 220 off-screen image, so the game's own
        // display is untouched.
        J2SEMutableImage img = new J2SEMutableImage(176, 220);
        List<String> out = new ArrayList<>();
        Graphics2D awt = (Graphics2D) img.getImage().getGraphics();
        awt.setClip(0, 0, 176, 220);
        Emu.screen().paint(new J2SEDisplayGraphics(awt, img) {
            // Each string is recorded before it is drawn, in paint order.
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
                super.drawString(s, x, y, anchor);
            }
        });
        return out;
    }

    /** Starts the game and skips the splash and the logo with a key each, as a player may. */
    private static void boot() {
        Emu.start();
        // Waiting for splashTimer > 0 makes the first press land during the splash. The key is
        // pressed and released directly, and waitState(-2) confirms that the splash ended at the
        // logo state.
        Emu.waitUntil("the splash", 10000, () -> Emu.getInt("splashTimer") > 0);
        Emu.press(Emu.FIRE);
        Emu.release(Emu.FIRE);
        Emu.waitState(-2, 5000);
        Emu.press(Emu.FIRE);
        Emu.release(Emu.FIRE);
        Emu.waitState(1, 10000);
    }

    private static void toIntro() {
        boot();
        Emu.fireTo(2, 3);
    }

    private static void toMatch() {
        toIntro();
        Emu.fireTo(4);
    }

    /** Brings the match to 6:3 for the winner, lets the ball land on the loser's court and confirms the score. */
    private static void winPoint(int winner) throws Exception {
        // The score and landing are set during a rally. The next tick credits the side opposite
        // landedSide, so winner 0 gets landedSide 1 and a score of 7:3, and playPhase reaches 4,
        // the final dialog. FIRE then leads to result state 5.
        Emu.waitUntil("a rally", 10000, () -> Emu.getInt("playPhase") == 1);
        byte[] score = (byte[]) Emu.get("sideScores");
        score[winner] = 6;
        score[1 - winner] = 3;
        Emu.set("landedSide", (byte) (1 - winner)); // the side the ball landed on: 1 credits side 0
        Emu.set("ballLanded", true);
        Emu.waitUntil("the final score dialog", 10000, () -> Emu.getInt("playPhase") == 4);
        Emu.key(Emu.FIRE);
        Emu.waitState(5, 10000);
    }

    private static void assertSlotsEmpty(int... records) throws Exception {
        for (int r : records) {
            assertArrayEquals("record " + r, EMPTY, Emu.record(r));
        }
    }

    @Test
    public void inGameMenuReturnsFromRecordsAndContinues() throws Exception {
        toMatch();
        Emu.waitUntil("a rally", 10000, () -> Emu.getInt("playPhase") == 1);
        byte[] score = (byte[]) Emu.get("sideScores");
        score[0] = 2;
        score[1] = 1;
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(17, 10000);
        assertTrue(shown().contains("继续"));
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE); // 纪录
        Emu.waitState(8, 10000);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(17, 10000); // back through menuReturnState, not to the main menu
        Emu.key(Emu.FIRE); // 继续
        Emu.waitState(4, 10000);
        assertEquals(1, Emu.getInt("playPhase"));
        assertEquals(2, score[0]);
        assertEquals(1, score[1]);
    }

    @Test
    public void wonStagesLeadToTheNextStageAndTheFourthToTheEnding() throws Exception {
        toIntro();
        // Stage 2 is the semi-final: winning it leads back to the intro at stage 3, and winning
        // stage 3 opens the ending, state 6.
        Emu.set("matchStage", (byte) 2); // start at the semi-final: two wins reach the ending
        Emu.key(Emu.FIRE);
        Emu.waitState(4, 10000);
        winPoint(0);
        List<String> result = shown();
        assertTrue(result.toString(), result.contains("-半决赛-胜利") && result.contains("7-3"));
        Emu.key(Emu.FIRE);
        Emu.waitState(3, 10000);
        assertEquals(3, Emu.getInt("matchStage"));
        Emu.key(Emu.FIRE);
        Emu.waitState(4, 10000);
        winPoint(0);
        Emu.key(Emu.FIRE);
        Emu.waitState(6, 10000);
        assertTrue(shown().contains("恭喜胜利！"));
        // FIRE is ignored until animStep reaches 3; the 300 ms pause shows that the state stays 6
        // meanwhile.
        Emu.key(Emu.FIRE); // too early: the ending plays for 30 ticks first
        Thread.sleep(300);
        assertEquals(6, Emu.getInt("gameState"));
        Emu.waitUntil("the ending to finish", 15000, () -> Emu.getInt("animStep") >= 3);
        Emu.key(Emu.FIRE);
        question(2);
        assertTrue(shown().contains("存储纪录"));
        byte[] save = (byte[]) Emu.get("saveData");
        assertEquals(0x73, save[5]);
        assertEquals(0x73, save[6]);
    }

    @Test
    public void lostStageReplaysOnYesThenAsksToSaveAndNoGoesToTheTitle() throws Exception {
        toMatch();
        winPoint(1);
        assertTrue(shown().contains("-第一战-失败"));
        Emu.key(Emu.FIRE);
        question(1);
        assertTrue(shown().contains("还要玩一局？"));
        // 是 returns to the intro at the same stage 0 instead of advancing.
        Emu.key(Emu.FIRE); // 是
        Emu.waitState(3, 10000);
        assertEquals(0, Emu.getInt("matchStage"));
        assertEquals(15, ((byte[]) Emu.get("saveData"))[3]);
        Emu.key(Emu.FIRE);
        Emu.waitState(4, 10000);
        winPoint(1);
        Emu.key(Emu.FIRE);
        question(1);
        // DOWN moves the answer to 否. 否 on the save question goes to the title and writes no slot,
        // which the check of records 2 to 6 confirms.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // 否
        question(2);
        assertTrue(shown().contains("存储纪录"));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // 否
        Emu.waitState(1, 10000);
        assertSlotsEmpty(2, 3, 4, 5, 6);
    }

    @Test
    public void savingWritesTheTenBytesToTheChosenSlot() throws Exception {
        boot();
        Emu.key(Emu.FIRE);
        Emu.waitState(2, 10000);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE); // team 2
        Emu.waitState(3, 10000);
        // The date is read before the match so that the expected bytes use the same day;
        // Calendar.MONTH counts from 0, hence the + 1.
        Calendar now = Calendar.getInstance();
        Emu.key(Emu.FIRE);
        Emu.waitState(4, 10000);
        // These three values reappear as the last three bytes of the saved record.
        Emu.set("attackPower", (byte) 3); // the stats the rally counts
        Emu.set("defense", (byte) 1);
        Emu.set("combo", (byte) 2);
        winPoint(1);
        Emu.key(Emu.FIRE);
        question(1);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        question(2);
        Emu.key(Emu.FIRE); // 是
        Emu.waitState(9, 10000);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // slot 3
        Emu.waitState(1, 10000);
        // Byte 0 is the team picked (2), bytes 1 and 2 are the month and day, and bytes 7 to 9 are
        // the stats set above (3, 1, 2).
        byte[] expected = {2, (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
                0x37, 15, 15, 15, 3, 1, 2};
        assertArrayEquals(expected, Emu.record(4));
        assertSlotsEmpty(2, 3, 5, 6);
    }

    @Test
    public void recordsShowSlotsRefuseEmptyOnesAndScrollTheReport() throws Exception {
        boot();
        // Opened only after boot, since hum() throws until the game has created the store.
        RecordStore rs = Emu.hum();
        // slot 2: every stage won 7:0 and byte 7 largest, eight paragraphs, so a page or more in any font
        rs.setRecord(3, new byte[] {4, 7, 9, 0x70, 0x70, 0x70, 0x70, 2, 1, 0}, 0, 10);
        rs.closeRecordStore();
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(7, 10000);
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE); // 纪录
        Emu.waitState(8, 10000);
        assertTrue(shown().contains("未记录"));
        // FIRE on an empty slot sets no request, and 300 ms later the game is still in state 8.
        Emu.key(Emu.FIRE); // an empty slot has no report
        assertEquals(0, Emu.getInt("pendingRequest"));
        Thread.sleep(300);
        assertEquals(8, Emu.getInt("gameState"));
        // Slot 2 (record 3) shows its date as 7月9日, taken from bytes 1 and 2 of the record.
        Emu.key(Emu.DOWN);
        List<String> slot = shown();
        for (String s : new String[] {"7月9日", "晚安美少女队", "-第一战-7:0", "-决胜战-7:0"}) {
            assertTrue(s + " in " + slot, slot.contains(s));
        }
        assertTrue(!slot.contains("未记录"));

        Emu.key(Emu.FIRE);
        Emu.waitState(10, 10000);
        String text = (String) Emu.get("currentText");
        assertTrue(text, text.startsWith("7月9日") && text.contains("-决胜战-"));
        Emu.key(Emu.UP); // already at the top
        assertEquals(0, Emu.getInt("firstVisibleLine"));
        // With six lines visible, the largest first line is lineCount - 6. The loop presses DOWN
        // once more than that: with 10 lines, last is 4 and five presses give 1, 2, 3, 4, 4.
        int last = Emu.getInt("lineCount") - 6;
        assertTrue("report shorter than a page", last > 0);
        int thumb = Emu.getInt("scrollOffset");
        for (int i = 1; i <= last + 1; i++) {
            Emu.key(Emu.DOWN);
            assertEquals(Math.min(i, last), Emu.getInt("firstVisibleLine"));
        }
        // The scroll thumb offset grows as the text scrolls down.
        assertTrue(Emu.getInt("scrollOffset") > thumb);
        Emu.key(Emu.UP);
        assertEquals(last - 1, Emu.getInt("firstVisibleLine"));
        Emu.key(Emu.FIRE);
        Emu.waitState(8, 10000);
        // Leaving the report goes back to the records screen with infoMode 1, and the right soft
        // key leads on to the menu.
        assertEquals(1, Emu.getInt("infoMode"));
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(7, 10000);
    }
}
