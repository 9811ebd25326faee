/*
 * Loads one sprite's tables from /sprites.bin, which is read once and kept in a static array. load
 * finds the sprite through its offset-table entry, reads the per-part defaults and merges any
 * caller overrides. It then reads the rectangle, frame and sequence tables, each starting where
 * the last stopped. It returns the Resource together with the cells that Cell.build makes from the
 * merged values. drawPart uses the extract helpers to pick a cell and rectangle, mirror them for a
 * flip and blit the region.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One sprite's data from /sprites.bin: a count and an int offset per sprite, then each sprite as
 * a part count, per part an int image offset, an attribute byte and a colour byte, then the
 * rectangle rows (one per part), the frame rows and the sequence rows, each table a byte count of
 * rows and each row a byte length and big-endian ints.
 */
public final class Resource
{
    private static byte[] data;

    public int[] offsets;
    public byte[] attributes;
    public byte[] colors;
    public int[][] sequences;
    public int[][] sequenceParts;
    public int[][] frameTable;

    static Object[] load( int seqId, int[] offsets, byte[] attrs, byte[] colors, int loadFlags )
    {
        if ( data == null )
        {
            data = GameCanvas.readResource( "/sprites.bin" );
        }

        Resource r = new Resource();
        // The offset table starts after the 4-byte count, so sprite 2's entry sits at 4 + 2 * 4 =
        // 12.
        int off = GameCanvas.readInt( data, 4 + seqId * 4 );
        int parts = GameCanvas.readUnsignedByte( data, off++ );

        r.offsets = new int[parts];
        r.attributes = new byte[parts];
        r.colors = new byte[parts];
        int[] cellOffsets = new int[parts];
        byte[] cellAttrs = new byte[parts];
        byte[] cellColors = new byte[parts];

        // Each part entry is 6 bytes: an int image offset, then an attribute byte and a colour
        // byte.
        for ( int p = 0; p < parts; p++, off += 6 )
        {
            r.offsets[p] = GameCanvas.readInt( data, off );
            r.attributes[p] = data[off + 4];
            r.colors[p] = data[off + 5];

            // An override shorter than the part count leaves the remaining parts at their defaults.
            cellOffsets[p] = offsets != null && p < offsets.length ? offsets[p] : r.offsets[p];
            cellAttrs[p] = attrs != null && p < attrs.length ? attrs[p] : r.attributes[p];
            cellColors[p] = colors != null && p < colors.length ? colors[p] : r.colors[p];
        }

        // The rectangle table gets its row count from the part count, not from a byte. The frame
        // and sequence tables each read a count byte first.
        r.frameTable = new int[parts][];
        off = readRows( r.frameTable, off );
        r.sequenceParts = new int[GameCanvas.readUnsignedByte( data, off++ )][];
        off = readRows( r.sequenceParts, off );
        r.sequences = new int[GameCanvas.readUnsignedByte( data, off++ )][];
        readRows( r.sequences, off );

        // The Resource keeps the file's defaults, while the cells are built from the merged
        // overrides.
        return new Object[] { r, Cell.build( cellOffsets, cellAttrs, cellColors, loadFlags ) };
    }

    private static int readRows( int[][] rows, int off )
    {
        for ( int r = 0; r < rows.length; r++ )
        {
            // Row lengths are single unsigned bytes, so a row holds at most 255 ints.
            rows[r] = new int[GameCanvas.readUnsignedByte( data, off++ )];

            for ( int i = 0; i < rows[r].length; i++, off += 4 )
            {
                rows[r][i] = GameCanvas.readInt( data, off );
            }
        }
        return off;
    }

    /**
     * A part packs five-bit fields: 0 x offset, 1 y offset, 2 image, 3 drawn (1) or hidden (0),
     * 4 unused, 5 rectangle in that image.
     */
    public static final int extractIndex( int packed, int field )
    {
        // Field 2 shifts by 10, so a packed value of 0x1400 (5 << 10) gives image 5.
        return ( packed >> ( field * 5 ) ) & 31;
    }

    /**
     * A rectangle packs bytes: 0 x, 1 y, 2 width, 3 height.
     */
    public static final int extractWidth( int packed, int field )
    {
        // For example, a rect of 0x0C100800 gives x 0, y 8, width 16 and height 12.
        return ( packed >> ( field * 8 ) ) & 0xFF;
    }

    /**
     * A sequence header holds the frame delay in its low byte and the hold-last-frame flag in bit 8.
     */
    public final int getFrameDelay( int anim )
    {
        // Both this and hasLoop read only word 0 of a sequence row.
        return sequences[anim][0] & 0xFF;
    }

    public final boolean hasLoop( int anim )
    {
        return ( sequences[anim][0] & 0x100 ) != 0;
    }

    public final int partVisible( int frame, int part )
    {
        // frame selects a row of sequenceParts, so each frame row is a list of packed parts.
        return extractIndex( sequenceParts[frame][part], 3 );
    }

    /**
     * A flip mirrors the rectangle inside the flipped cell and the part about (x, y).
     */
    public final void drawPart( Cell[] cells, int part, Graphics g, int x, int y, byte[] colors, int flipMask )
    {
        int image = extractIndex( part, 2 );
        // This uses the same part * 4 + flip layout as Cell.build, with the part's image field
        // standing for the part index there.
        Cell cell = cells[image * 4 + flipMask];

        // Cells are built only for the flips that were asked for.
        if ( cell == null )
        {
            return;
        }

        // The rectangle row is chosen by image and its column by field 5.
        int rect = frameTable[image][extractIndex( part, 5 )];
        int rx = extractWidth( rect, 0 );
        int ry = extractWidth( rect, 1 );
        int w = extractWidth( rect, 2 );
        int h = extractWidth( rect, 3 );
        int dx = x + extractIndex( part, 0 );
        int dy = y + extractIndex( part, 1 );

        if ( ( flipMask & 1 ) != 0 )
        {
            // In a 16-wide cell, a rectangle at x 0 and width 4 is read from x 12 of the mirrored
            // image. A part offset 16 drawn at x 30 lands at 30 - 16 - 4 = 10.
            rx = cell.image.getWidth() - rx - w;
            dx = x - extractIndex( part, 0 ) - w;
        }
        if ( ( flipMask & 2 ) != 0 )
        {
            ry = cell.image.getHeight() - ry - h;
            dy = y - extractIndex( part, 1 ) - h;
        }

        // The flip is already in the cell's image, so the region is drawn untransformed.
        g.drawRegion( cell.image, rx, ry, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT );
    }

    public final void release()
    {
        // offsets, attributes and colors stay set; only the three row tables are dropped.
        sequences = sequenceParts = frameTable = null;
    }
}
