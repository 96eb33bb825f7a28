/*
 * Starts the game: the constructor creates the GameScreen and shows it, startApp runs that screen
 * on a new thread, and the pause and destroy calls report back to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	/**
	 * Static reference set in the constructor to the most recently built MIDlet.
	 */
	public static GameMIDlet instance;
    public GameScreen canvas;
    private Display display;

    public GameMIDlet()
    {
		instance = this;
		canvas = new GameScreen();
	    display = Display.getDisplay(this);
		display.setCurrent(canvas);
    }

 	public final void startApp()
    {
 		// The platform may call startApp again after a pause, and each call starts another thread
 		// running the same screen.
 		new Thread(canvas).start();
    }

    public final void destroyApp(boolean unconditional)
    {
    	display.setCurrent(null);
    	notifyDestroyed();
    }

    public final void pauseApp() { notifyPaused(); }
}
