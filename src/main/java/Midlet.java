/*
 * Creates one GameScreen on the first start, displays and begins it, resumes it through showNotify
 * on later starts, and flags it for redraw before pausing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    
    /**
     * Stays null until the first startApp call, which pauseApp relies on having happened.
     */
    private GameScreen screen = null;
    
    protected void destroyApp(boolean unconditional) {}
    
    protected void pauseApp() {
        screen.screenChanged = true;
        screen.needsRedraw = true;
        screen.pause();
    }

    /*
     * Cria e inicia a tela do jogo
     */
    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.screenChanged = true;
            screen.needsRedraw = true;
            screen.begin();
        } else {
            // Later starts after a pause reuse the existing screen instead of building a new one.
            screen.showNotify();
        }
    }
    
}
