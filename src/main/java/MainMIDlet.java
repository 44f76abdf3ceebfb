/*
 * Creates one ShootingCanvas the first time the MIDlet starts and shows it on every start or
 * resume. Destroying the MIDlet ends it at once, and any failure to build the canvas is rethrown
 * as an Error.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {
    private ShootingCanvas canvas;

    protected final void startApp() {
        try {
            // startApp runs again on each resume, which shows the same game.
            if (canvas == null) canvas = new ShootingCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        } catch (Exception e) {
            throw new Error("!!!!" + e.getMessage() + e.toString());
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
