/*
 * MIDlet entry point. startApp runs a launch-count trial check once and, unless that check returns
 * true, calls startGame. startGame creates one GameCanvas, shows it and starts its frame thread.
 * Gamelet.current lets the canvas end the MIDlet.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Gamelet extends MIDlet {
    public static Gamelet current;
    /**
     * Static, so the trial check runs only once per process, even if startApp is called again
     * after a pause.
     */
    private static boolean isMasTrialStarted = false;
    public GameCanvas canvas;

    protected void startApp() throws MIDletStateChangeException{
        if (!isMasTrialStarted) {
            if(TrialOnLaunches.expirationOnLaunches(this))
                return;
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        startGame();
    }

    public final void destroyApp(boolean unconditional) {
        current=null;
    }

    public final void pauseApp() {}

    public final void startGame () {
        // Prevents a second canvas and thread from being created when startApp runs again.
        if (canvas != null) return;
        current=this;
        canvas=new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }
}
