/*
 * Hosts the game. The constructor records the canvas in a static field, and initGame fills layer 0
 * from /scene.bin. It then starts a thread that updates every sprite, repaints and waits about 50
 * ms each round until running is cleared. paint clears to black and draws layers 0 to 4 in that
 * order, so higher layers cover lower ones. The static readers serve the big-endian binary formats
 * of the other classes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance;
    public static boolean muted;
    public boolean running;

    public GameCanvas()
    {
        instance = this;
    }

    /**
     * The scene is Sprite.readFrom records one after another; every sprite goes onto layer 0.
     */
    public final void initGame()
    {
        byte[] scene = readResource( "/scene.bin" );
        int off = 0;

        // Each readFrom returns the offset after its record, so the loop ends once the returned
        // offset reaches or passes the end of the data.
        while ( off < scene.length )
        {
            Sprite sprite = new Sprite();
            off = sprite.readFrom( scene, off );
            sprite.addToLayer( 0 );
        }

        // running is set before the thread starts; otherwise run could see false and return at
        // once.
        running = true;
        new Thread( this ).start();
    }

    public final void run()
    {
        while ( running )
        {
            Sprite.updateAll();
            repaint();
            // serviceRepaints waits for the pending paint, so the next update does not start while
            // a paint is still going on.
            serviceRepaints();

            try
            {
                Thread.sleep( 50 );
            }
            catch ( InterruptedException e ) { }
        }
    }

    public final void paint( Graphics graphics )
    {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, getWidth(), getHeight() );

        for ( int layer = 0; layer < 5; layer++ )
        {
            Sprite.paintLayer( graphics, layer );
        }
    }

    static int readUnsignedByte( byte[] data, int off )
    {
        return data[off] & 0xFF;
    }

    static int readInt( byte[] data, int off )
    {
        // Only the top byte keeps its sign, so the bytes FF FF FF FE give -2.
        return ( data[off] << 24 ) | ( ( data[off + 1] & 0xFF ) << 16 ) | ( ( data[off + 2] & 0xFF ) << 8 ) | ( data[off + 3] & 0xFF );
    }

    /**
     * Reads a whole resource of the jar.
     */
    static byte[] readResource( String name )
    {
        try
        {
            InputStream in = GameCanvas.class.getResourceAsStream( name );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;

            // Bytes are gathered in 1 KB chunks because the resource's size is not known ahead.
            while ( ( n = in.read( buffer ) ) > 0 )
            {
                out.write( buffer, 0, n );
            }
            in.close();
            return out.toByteArray();
        }
        catch ( IOException e )
        {
            // An I/O failure surfaces unchecked and carries only the resource name.
            throw new RuntimeException( name );
        }
    }
}
