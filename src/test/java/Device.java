import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Boots the game in MicroEmulator's headless device, as the README's headless start does, and
 * reads pixels of mutable images.
 */
final class Device
{
    static void boot() throws InterruptedException
    {
        // Starts the game's midlet with record storage held in memory and the system class loader.
        Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" } );

        // Waits up to 200 rounds of 50 ms, about ten seconds, for the canvas to exist and report
        // running, then returns either way.
        for ( int i = 0; i < 200 && ( GameCanvas.instance == null || !GameCanvas.instance.running ); i++ )
        {
            Thread.sleep( 50 );
        }
    }

    static Image blank()
    {
        Image image = Image.createImage( 64, 64 );
        Graphics g = image.getGraphics();
        g.setColor( 0 );
        g.fillRect( 0, 0, 64, 64 );
        return image;
    }

    static int pixel( Image image, int x, int y )
    {
        int[] rgb = new int[1];
        image.getRGB( rgb, 0, 1, x, y, 1, 1 );
        // Masking off alpha lets tests compare against plain 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }
}
