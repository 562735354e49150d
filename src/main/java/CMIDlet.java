/*
 * Entry point that builds one GameCanvas on first start and shows it on every start. It sets the
 * game's paused flag when the platform pauses the app, and stops music and drops the canvas on
 * exit.
 */
import app.game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static GameCanvas canvas;

    @Override
    public void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic(); // stops the background music, which would outlive the app
        canvas = null;
    }

    @Override
    public void pauseApp() {
        if (GameCanvas.gameState != 15) {
            GameCanvas.paused = true;
        }
    }

    @Override
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
}
