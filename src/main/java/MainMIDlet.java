import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {
    protected final void startApp() {
        try {
            Display.getDisplay(this).setCurrent(new ShootingCanvas(this));
        } catch (Exception e) {
            // Any failure building the canvas, such as a missing image resource, is rethrown
            // unchecked so start-up stops.
            throw new Error(new StringBuffer("!!!!").append(e.getMessage()).append(e.toString()).toString());
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
