package dalbelio.tam;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {

    //The running MIDlet; null once it has ended, which stops the frame loop
    public static Midlet app = null;

    //Milliseconds between frames, set by initGame
    public int frameDelayMs = 0;

    private TamGame game = null;

    protected void startApp() {
        app = this;
        // startApp runs again on resume after pauseApp, but the game is made and started only
        // once.
        if (game == null) {
            game = new TamGame();
            Display.getDisplay(this).setCurrent(game);
            // callSerially runs the game on the event thread.
            Display.getDisplay(this).callSerially(game);
        }
    }

    protected void pauseApp() {
        game.saveGame();
    }

    //The host closes the game: it is saved, and its frame loop stops
    protected void destroyApp(boolean unconditional) {
        game.saveGame();
        app = null;
    }

    //Loading step 2: the game is already on screen, so this sets 25 frames a second
    public void initGame() {
        // 40 ms between frames.
        frameDelayMs = 1000 / 25;
    }

    //Called when the game leaves its Exit screen, after it has saved
    public static void exitGame() {
        Midlet midlet = app;
        // Cleared first so the frame loop stops. notifyDestroyed does not call destroyApp, so no
        // second save follows.
        app = null;
        midlet.notifyDestroyed();
    }

    public static void openUrl(String url) {
        try {
            app.platformRequest(url);
        } catch (Exception ex) {
            GameUtil.logError("URL " + ex);
        }
    }
}
