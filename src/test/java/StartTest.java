import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() {
        Emu.stop();
    }

    @Test
    public void screenThreadRunsPastTheSplash() {
        Emu.start();
        Emu.waitState(-3, 10000); // GameScreen.run has begun: the splash
        Emu.waitUntil("gameState to leave -3", 20000, () -> Emu.getInt("gameState") != -3);
    }
}
