/*
 * Starts the game on the first start call by creating and initialising the shared GameCanvas, then
 * shows that canvas on the display. Pausing only mutes sound; destroying clears the display, stops
 * the canvas loop and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
    public static Midlet instance;
     
    public final void startApp()
    {
        instance = this;
        
       if( GameCanvas.instance == null )
       {
           // The new object is not kept; the next line reads GameCanvas.instance, which must be
           // set by construction.
           new GameCanvas();
           // Runs only on the first start, since a resume after pause finds the canvas already
           // created.
           GameCanvas.instance.initGame();
       }
       
        Display.getDisplay( this ).setCurrent( GameCanvas.instance );

    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {        
        Display.getDisplay( this ).setCurrent( null );
        GameCanvas.instance.running = false;
        notifyDestroyed();
    }

    public final void pauseApp()
    {        
        GameCanvas.muted = true;            
    }    
}
