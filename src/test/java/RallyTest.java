import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 3-5 (team select, intro, a match) and the rally rules, driven by key codes. Side 0 is the
 * player's (unit 0 is his, unit 1 the CPU partner), side 1 the CPU's; side 0 plays at z > 0.
 */
public class RallyTest {
    static final int NUM1 = 49, NUM5 = 53, NUM8 = 56, NUM9 = 57;

    /** Every roll of the game gives r (0..99), so the CPU's choices can be foreseen. */
    static class Fixed extends Random {
        final int r;

        Fixed(int r) {
            this.r = r;
        }

        @Override
        public int nextInt() {
            return r * 2;
        }
    }

    @After
    public void stop() {
        Emu.stop();
    }

    @Test
    public void teamSelectStaysWithinTheSixTeamsAndThePickReachesTheIntro() {
        Emu.start();
        Emu.waitState(1, 30000);
        Emu.key(Emu.FIRE);
        Emu.waitState(2, 5000);
        assertEquals(0, team());
        Emu.key(Emu.LEFT);
        assertEquals("no team before the first", 0, team());
        for (int i = 1; i <= 7; i++) {
            Emu.key(Emu.RIGHT);
            assertEquals(Math.min(i, 5), team());
        }
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        Emu.waitState(3, 5000);
        assertEquals(4, team());
        assertEquals("saved", 4, ((byte[]) Emu.get("saveData"))[0]);
    }

    @Test
    public void theIntroStartsAMatchWithThePlayerServing() {
        toMatch(0);
        assertEquals(0, b("sideScores")[0] + b("sideScores")[1]);
        assertEquals("side 0 serves", 0, b("sidePhase")[0]);
        assertEquals("side 1 waits", 2, b("sidePhase")[1]);
        assertEquals("the player is the server", 1, b("unitRoles")[0]);
        assertEquals("on the baseline", 13824, s("posZ")[0]);
        assertEquals("partner in formation", 5184, s("posZ")[1]);
        assertEquals("ball in hand", 13696, Emu.getInt("ballPosZ"));
        Emu.waitUntil("the countdown", 5000, () -> Emu.getInt("playPhase") == 1);
        assertEquals("the ball stays in hand", 0, b("sidePhase")[0]);
    }

    @Test
    public void aMatchDrivenByKeysEndsPastSixOnTheResultScreen() {
        toMatch(0);
        quiet();
        b("sideScores")[0] = 6; // near its end: the next point decides
        b("sideScores")[1] = 6;
        startRound();
        serve(NUM5);
        Emu.waitUntil("the last point", 60000, () -> Emu.getInt("playPhase") == 4);
        assertEquals(13, b("sideScores")[0] + b("sideScores")[1]);
        Emu.key(Emu.FIRE);
        Emu.waitState(5, 5000);
    }

    @Test
    public void servesLandWhereAimedAndEachLandingScoresForTheOtherSide() {
        toMatch(0); // team 0 aims 7168 to the side
        int[] at = serveInto(NUM1, 12288); // 1: deep left
        assertTrue("deep left, not " + at[0] + "," + at[1], at[0] < -3000 && at[1] < -9000);
        assertEquals("landed on side 1", 1, Emu.getInt("landedSide"));
        assertScore(1, 0);
        assertEquals("no match point yet", 0, Emu.getInt("aiFlags") & 4);

        nextRound();
        quiet();
        b("sideScores")[0] = 5;
        at = serveInto(NUM9, -12288); // 9: short right
        assertTrue("short right, not " + at[0] + "," + at[1],
                at[0] > 3000 && at[1] < 0 && at[1] > -6500);
        assertScore(6, 0);
        assertTrue("the score dialog shows match point", (Emu.getInt("aiFlags") & 4) != 0);

        nextRound();
        startRound();
        Emu.key(Emu.FIRE); // toss, and let it drop
        Emu.waitUntil("the toss to land", 10000, () -> (Boolean) Emu.get("ballLanded"));
        assertEquals("landed on side 0", 0, Emu.getInt("landedSide"));
        assertScore(6, 1);
    }

    @Test
    public void aSpikeTooLowIsStoppedByTheNet() {
        cpuServes(0, 50); // the easy CPU serves at the player: he stands in the back court
        Emu.press(Emu.DOWN);
        Emu.waitUntil("the back court", 5000, () -> s("posZ")[0] >= 8640);
        Emu.release(Emu.DOWN);
        Emu.waitUntil("the player's pass", 15000, () -> b("sidePhase")[0] == 4);
        Emu.waitUntil("the player's take-off", 10000, () -> b("unitRoles")[0] == 6);
        while (b("sidePhase")[0] == 5 && b("unitRoles")[0] == 6) {
            Emu.key(NUM8); // 8: short, from the back row
        }
        assertEquals("spiked", 2, b("sidePhase")[0]);
        assertTrue("a net fault", (Boolean) Emu.get("hitsNet"));
        int[] minZ = {Integer.MAX_VALUE};
        Emu.waitUntil("the ball to land", 10000, () -> {
            if (sleeping()) { // between ticks: the ball is where the tick left it
                minZ[0] = Math.min(minZ[0], Emu.getInt("ballPosZ"));
            }
            return (Boolean) Emu.get("ballLanded");
        });
        assertTrue("the ball never crossed: " + minZ[0], minZ[0] > 0);
        assertEquals(0, Emu.getInt("landedSide"));
        assertScore(0, 1);
    }

    @Test
    public void aKeyStillHeldKeepsThePlayerWalkingWhenAnotherIsReleased() {
        cpuServes(0, 50);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.UP);
        Emu.waitUntil("UP read by a tick", 2000, () -> Emu.getInt("pressedKey") == 0);
        Emu.release(Emu.UP);
        int x = s("posX")[0];
        Emu.waitUntil("the player to walk on to the left", 2000, () -> s("posX")[0] < x - 1000);
        Emu.release(Emu.LEFT);
    }

    @Test
    public void aBlockStopsTheCpuSpike() {
        toMatch(1); // the strongest team: its blocks are never beaten
        quiet();
        Emu.set("random", new Fixed(50));
        startRound();
        serve(NUM5);
        quiet();
        b("controlMode")[1] = 2; // the partner stays out of the way
        s("posX")[1] = -14336;
        s("posZ")[1] = 13824;
        walk(RallyTest::spikerX, 3500, () -> b("unitRoles")[2] == 6 || b("unitRoles")[3] == 6);
        Emu.key(Emu.FIRE);
        assertEquals("jumps to block", 7, b("unitRoles")[0]);
        Emu.waitUntil("the CPU's spike", 5000, () -> b("sidePhase")[0] == 3);
        Emu.waitUntil("the spike to end", 5000,
                () -> b("sidePhase")[1] == 3 || b("sidePhase")[0] == 4 || Emu.getInt("playPhase") != 1);
        assertTrue("touched in the air", s("posY")[0] > 0);
        assertEquals("no point", 0, b("sideScores")[0] + b("sideScores")[1]);
    }

    @Test
    public void theCpuAimsAtThePlayersOnEasyStagesAndAwayOnHardOnes() {
        cpuServes(0, 20);
        assertTrue("at a player", serveAway() < 2000);
        quiet();
        Emu.set("matchStage", (byte) 3);
        Emu.set("playPhase", (byte) 0);
        Emu.set("frameCounter", 0); // the round again
        startRound();
        assertTrue("between the players", serveAway() > 9000);
    }

    // ---- helpers ---------------------------------------------------------------------------

    static int team() {
        return b("teams")[0];
    }

    static byte[] b(String f) {
        return (byte[]) Emu.get(f);
    }

    static short[] s(String f) {
        return (short[]) Emu.get(f);
    }

    static boolean sleeping() {
        return ((Thread) Emu.get("gameThread")).getState() == Thread.State.TIMED_WAITING;
    }

    /** Waits until the game thread sleeps between ticks, so fields set now are not overwritten. */
    static void quiet() {
        Emu.waitUntil("the tick sleep", 2000, RallyTest::sleeping);
    }

    /** From the title to the first rally of a match with the given team. */
    static void toMatch(int team) {
        Emu.start();
        Emu.waitState(1, 30000);
        Emu.fireTo(2);
        for (int i = 0; i < team; i++) {
            Emu.key(Emu.RIGHT);
        }
        Emu.fireTo(3, 4);
        quiet(); // the first round is set up
    }

    /** Cuts the round's countdown and the CPU's serve delay short. */
    static void startRound() {
        Emu.waitUntil("the countdown", 5000,
                () -> Emu.getInt("playPhase") == 0 && Emu.getInt("frameCounter") > 1);
        quiet();
        Emu.set("frameCounter", 1);
        Emu.set("cpuServeDelay", (byte) 0);
        Emu.waitUntil("play", 2000, () -> Emu.getInt("playPhase") == 1);
    }

    /** Closes the score dialog. */
    static void nextRound() {
        Emu.waitUntil("the score dialog", 5000, () -> Emu.getInt("playPhase") == 3);
        Emu.key(Emu.FIRE);
    }

    /** The player tosses with FIRE and hits with aimKey. */
    static void serve(int aimKey) {
        Emu.key(Emu.FIRE);
        assertEquals("tossed", 1, b("sidePhase")[0]);
        long end = System.currentTimeMillis() + 5000;
        while (b("sidePhase")[0] == 1 && System.currentTimeMillis() < end) {
            Emu.key(aimKey);
        }
        assertEquals("served", 2, b("sidePhase")[0]);
        assertTrue("in flight", !(Boolean) Emu.get("ballLanded"));
    }

    /** Serves with side 1 frozen at x = cpuX; returns where the ball lands. */
    static int[] serveInto(int aimKey, int cpuX) {
        startRound();
        quiet();
        for (int u = 2; u < 4; u++) {
            b("controlMode")[u] = 2;
            s("posX")[u] = (short) cpuX;
            s("posZ")[u] = (short) (u == 2 ? -3456 : -10368);
        }
        serve(aimKey);
        Emu.waitUntil("the serve to land", 10000, () -> (Boolean) Emu.get("ballLanded"));
        return new int[] {Emu.getInt("ballPosX"), Emu.getInt("ballPosZ")};
    }

    /** A match at a stage, every roll r, the CPU (team 0: 7168 to the side) to serve. */
    static void cpuServes(int stage, int r) {
        toMatch(0);
        quiet();
        Emu.set("random", new Fixed(r));
        Emu.set("matchStage", (byte) stage);
        b("teams")[1] = 0;
        Emu.set("servingSide", (byte) 1);
        Emu.set("frameCounter", 0); // the round again, served by side 1
        startRound();
        assertEquals("side 1 serves", 0, b("sidePhase")[1]);
    }

    /** Waits for the CPU's serve; the distance from its target to the nearer unit of side 0. */
    static int serveAway() {
        Emu.waitUntil("the toss", 5000, () -> b("sidePhase")[1] == 1);
        short[] x = s("posX").clone(), z = s("posZ").clone();
        Emu.waitUntil("the serve", 5000, () -> b("sidePhase")[1] == 2);
        int tx = Emu.getInt("ballTargetX"), tz = Emu.getInt("ballTargetZ");
        return (int) Math.min(Math.hypot(tx - x[0], tz - z[0]), Math.hypot(tx - x[1], tz - z[1]));
    }

    /** x of the CPU's next spiker: the passer while the pass flies (0 before). */
    static int spikerX() {
        byte f = b("sidePhase")[1], c = b("currentUnit")[1];
        return f < 4 ? 0 : s("posX")[f == 4 ? 5 - c : c];
    }

    static final int[] WAY = {49, Emu.UP, 51, Emu.LEFT, 0, Emu.RIGHT, 55, Emu.DOWN, 57};

    /** Holds the arrow or diagonal digit that walks the player toward (x, z) until stop. */
    static void walk(IntSupplier x, int z, BooleanSupplier stop) {
        int[] held = {0};
        Emu.waitUntil("the walk", 20000, () -> {
            boolean done = stop.getAsBoolean();
            int dx = x.getAsInt() - s("posX")[0], dz = z - s("posZ")[0];
            int key = done ? 0
                    : WAY[(dz < -600 ? 0 : dz > 600 ? 6 : 3) + (dx < -600 ? 0 : dx > 600 ? 2 : 1)];
            if (key != held[0]) {
                if (held[0] != 0) {
                    Emu.release(held[0]);
                }
                if (key != 0) {
                    Emu.press(key);
                }
                held[0] = key;
            }
            return done;
        });
    }

    static void assertScore(int side0, int side1) {
        Emu.waitUntil("the point", 5000, () -> Emu.getInt("playPhase") == 2);
        assertEquals("side 0", side0, b("sideScores")[0]);
        assertEquals("side 1", side1, b("sideScores")[1]);
    }
}
