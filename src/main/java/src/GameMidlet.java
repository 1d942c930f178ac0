package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its thread are created only once.
        if(this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    /** The host pauses the MIDlet when its window is minimised; the game pauses as when the screen is lost. */
    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    /**
     * Nothing to do here; GameCanvas.exit stops the music itself.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
