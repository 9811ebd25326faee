/*
 * Turns parts' image offsets into drawable cells. build reads /images.bin once into a shared
 * array, skips a part's colour variants to reach the chosen one and decodes that PNG. It then
 * makes one transformed copy for each flip that both the part's attribute byte and the load flags
 * allow. Cells sit at part * 4 + flip, and the slots not asked for stay null.
 */
import javax.microedition.lcdui.Image;

/**
 * One image of one part. /images.bin holds each image as its colour variants one after another,
 * each a big-endian int length and the PNG bytes; an offset points at the first variant.
 */
public final class Cell
{
    private static byte[] images;

    // The transform for flip mask 0 to 3: none, horizontal, vertical, both.
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };

    public Image image;

    static Cell[] build( int[] offsets, byte[] attrs, byte[] colors, int loadFlags )
    {
        if ( images == null )
        {
            images = GameCanvas.readResource( "/images.bin" );
        }

        Cell[] cells = new Cell[offsets.length * 4];

        for ( int p = 0; p < offsets.length; p++ )
        {
            int off = offsets[p];
            for ( int c = 0; c < colors[p]; c++ )
            {
                // Each variant takes 4 length bytes plus its data, so colour 2 starts at off + 4 +
                // len0 + 4 + len1.
                off += 4 + GameCanvas.readInt( images, off );
            }

            Image plain = Image.createImage( images, off + 4, GameCanvas.readInt( images, off ) );

            for ( int v = 0; v < 4; v++ )
            {
                // For example, attrs 0b0011 with loadFlags 0b0110 leave only bit 1, so only the
                // horizontal copy is made.
                if ( ( attrs[p] & loadFlags & ( 1 << v ) ) != 0 )
                {
                    Cell cell = new Cell();
                    cell.image = Image.createImage( plain, 0, 0, plain.getWidth(), plain.getHeight(), TRANSFORMS[v] );
                    cells[p * 4 + v] = cell;
                }
            }
        }
        return cells;
    }

    public final void release()
    {
        // Only this cell's image goes; the shared images array stays for later builds.
        image = null;
    }
}
