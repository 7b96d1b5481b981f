/*
 * MIDlet entry point that keeps the instance, display and game canvas in static fields. startApp
 * creates the canvas and starts its thread on the first start only, and resumes the canvas on
 * later starts. pauseApp forwards to GameCanvas.pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet {
    public static final long _id      = 0x12345678;
    public static cMIDlet instance;
    public static GameCanvas game = null;
    public static Display display = null;

    public cMIDlet()
    {
        super();
        cMIDlet.instance = this;
    }

    public final void startApp()
    {
        if ( cMIDlet.display == null )
        {
            cMIDlet.display = Display.getDisplay( this );
        }
        if ( cMIDlet.game == null )
        {
            cMIDlet.game = new GameCanvas();
            cMIDlet.display.setCurrent( cMIDlet.game );
            // The canvas is passed to a Thread, so it runs its own loop outside the lifecycle
            // callbacks.
            new Thread( cMIDlet.game ).start();
        }
        else
        {
            cMIDlet.game.resume();
        }
    }

    public final void pauseApp()
    {
        GameCanvas.pause();
    }

    public final void destroyApp( boolean unconditional )
    {
        notifyDestroyed();
    }
}
