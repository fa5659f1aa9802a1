// The start: creates the game canvas once and runs its loop on a thread of its own.
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private GameSystem game;

    protected void startApp() {
        // startApp comes again after pauseApp; the game is created and started only the first time.
        if (game == null) {
            game = new GameSystem(this);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameSystem.saveProgress();
        notifyDestroyed();
    }
}
