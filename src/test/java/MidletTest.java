/*
 * One end-to-end test drives the midlet through resume, pause and destroy on the booted device. It
 * checks that the canvas survives a resume, that pause sets muted and that destroy clears running.
 * It then paints the stopped scene directly and checks it. loopRuns detects the game thread by
 * scanning every live thread's stack for GameCanvas.run.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class MidletTest
{
    @Test
    public void startsTheSceneThenPausesAndStops() throws Exception
    {
        Device.boot();
        GameCanvas canvas = GameCanvas.instance;
        assertNotNull( Midlet.instance );
        assertTrue( canvas.running );
        assertTrue( loopRuns() );

        // A resume keeps the canvas.
        Midlet.instance.startApp();
        assertSame( canvas, GameCanvas.instance );

        Midlet.instance.pauseApp();
        assertTrue( GameCanvas.muted );

        Midlet.instance.destroyApp( true );
        assertFalse( canvas.running );
        // The loop sleeps 50 ms per round, so this wait gives it time to see running false and
        // leave run.
        Thread.sleep( 300 );
        assertFalse( loopRuns() );

        // The scene's bodies: red at (40, 80), blue and flipped at (140, 80).
        Image before = paint( canvas );
        assertEquals( 0xFF0000, Device.pixel( before, 40, 88 ) );
        assertEquals( 0x0000FF, Device.pixel( before, 139, 88 ) );

        // Each frame of the scene's animation lasts four updates.
        for ( int i = 0; i < 4; i++ )
        {
            // With the loop stopped, updates are driven by hand, so the number of updates is
            // exact.
            Sprite.updateAll();
        }
        Image after = paint( canvas );
        assertNotEquals( Device.pixel( before, 57, 80 ), Device.pixel( after, 57, 80 ) );
    }

    private static boolean loopRuns()
    {
        for ( StackTraceElement[] stack : Thread.getAllStackTraces().values() )
        {
            for ( StackTraceElement frame : stack )
            {
                // The match is by class and method name, so any thread that is inside
                // GameCanvas.run counts.
                if ( frame.getClassName().equals( "GameCanvas" ) && frame.getMethodName().equals( "run" ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static Image paint( GameCanvas canvas )
    {
        // Painting into an offscreen image of the canvas size lets the test read pixels back.
        Image image = Image.createImage( canvas.getWidth(), canvas.getHeight() );
        canvas.paint( image.getGraphics() );
        return image;
    }
}
