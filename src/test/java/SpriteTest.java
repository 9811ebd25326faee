/*
 * Unit tests of Sprite against the shipped sprites.bin and images.bin. They run on a booted device
 * whose game loop has been stopped and whose layers are cleared, so only the tests' own calls
 * update and paint. Cells are judged by the colour at their top-left pixel, and painted sprites by
 * single pixels on a black 64x64 image. Cell slots follow part * 4 + flip, so frames[5] is part 1
 * flipped horizontally and frames[8] is part 2 unflipped.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite 0 of the shipped data has parts body (16x16 at 0,8), head (8x8 at 4,0) and arm (4x12 at
 * 16,8), colours red/blue, green/yellow and white/magenta. Sprite 1 is a font whose glyphs
 * alternate 5 and 2 px wide, from 'A' on.
 */
public class SpriteTest
{
    private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, YELLOW = 0xFFFF00, WHITE = 0xFFFFFF, MAGENTA = 0xFF00FF;

    @BeforeClass
    public static void bootWithoutTheLoop() throws Exception
    {
        Device.boot();
        // Clearing running ends the game loop after its current round. The wait lets it leave run,
        // and clearLayers drops the scene sprites that initGame added.
        GameCanvas.instance.running = false;
        Thread.sleep( 300 );
        Sprite.clearLayers();
    }

    private static int colour( Cell cell )
    {
        return Device.pixel( cell.image, 0, 0 );
    }

    private static Image painted( Sprite s )
    {
        Image image = Device.blank();
        s.paint( image.getGraphics() );
        return image;
    }

    @Test
    public void loadsByIdWithDefaultsAndOverrides()
    {
        Sprite s = new Sprite( 0 );
        // With no override, the sprite holds the very same colour array as its resource.
        assertSame( s.spriteData.colors, s.colors );
        // Twelve slots means three parts times four flips, all built by default.
        assertEquals( 12, s.frames.length );
        for ( int c = 0; c < 12; c++ )
        {
            assertNotNull( s.frames[c] );
        }
        assertEquals( RED, colour( s.frames[0] ) );

        // Part 0 gets only its unflipped cell, in colour 1; parts past the overrides keep their defaults.
        s.setSequence( 0, null, new byte[] { 1 }, new byte[] { 1 }, 15 );
        assertEquals( BLUE, colour( s.frames[0] ) );
        assertNull( s.frames[1] );
        assertEquals( GREEN, colour( s.frames[5] ) );

        // Load flags of 2 keep only flip 1 for every part, which empties the unflipped slots.
        s.setSequence( 0, null, null, null, 2 );
        assertNull( s.frames[0] );
        assertNotNull( s.frames[1] );
    }

    @Test
    public void resetKeepsFlagsAndReleaseDropsTheData()
    {
        Sprite s = new Sprite( 0 );
        s.setAnimIndex( 1 );
        s.update();
        s.setFlag( 32, true );
        Resource old = s.spriteData;

        // reset replaces spriteData with a fresh load and releases the old one, whose sequences
        // become null. Animation and frame go back to 0, but flag 32 survives.
        s.reset();
        assertNotSame( old, s.spriteData );
        assertNull( old.sequences );
        assertEquals( 0, s.animIndex );
        assertEquals( 0, s.frameIndex );
        assertTrue( s.hasFlag( 32 ) );

        s.release();
        assertNull( s.spriteData );
        assertNull( s.frames );
        // A released sprite paints nothing, so the pixel where the body sat stays black.
        Image image = painted( s );
        assertEquals( 0, Device.pixel( image, 0, 8 ) );
    }

    @Test
    public void readsAPlacementRecordAndStopsAtACutOne()
    {
        Sprite s = new Sprite();
        // Twelve of the thirteen bytes are consumed, so the trailing 99 is left for a following
        // record.
        assertEquals( 12, s.readFrom( new byte[] { 2, 1, 1, 0, 0, 0, 0, 10, 20, 1, 0, 1, 99 }, 0 ) );
        assertEquals( 10, s.posX );
        assertEquals( 20, s.posY );
        assertTrue( s.hasFlag( 32 ) );
        assertFalse( s.hasFlag( 64 ) );
        assertEquals( 1, s.animIndex );
        // Only the horizontally flipped cells are built.
        assertNull( s.frames[0] );
        assertEquals( BLUE, colour( s.frames[1] ) );
        assertEquals( YELLOW, colour( s.frames[5] ) );

        Sprite cut = new Sprite();
        // The returned offset 7 lies past the six-byte array, which would end initGame's loop, and
        // no sprite data is loaded.
        assertEquals( 7, cut.readFrom( new byte[] { 0, 0, 0, 0, 0, 10 }, 0 ) );
        assertNull( cut.spriteData );
    }

    @Test
    public void swapsColours()
    {
        Sprite s = new Sprite();
        s.setAttribute( 0, 1 );
        // Part 0 takes colour 1 (blue), while part 1 keeps its default colour 0 (green).
        assertEquals( BLUE, colour( s.frames[0] ) );
        assertEquals( GREEN, colour( s.frames[4] ) );
        // Only part 0 has a colour, so only its cells are rebuilt.
        s.rebuildFrames( 1 );
        assertNull( s.frames[1] );
        assertNotNull( s.frames[5] );

        s = new Sprite( 0 );
        // Part 1's colour becomes 1 and its slots are rebuilt, so frames[7], its both-ways flip,
        // is yellow while part 0 stays red.
        s.rebuildFrame( 1, 1, 15 );
        assertEquals( 1, s.colors[1] );
        assertEquals( YELLOW, colour( s.frames[7] ) );
        assertEquals( RED, colour( s.frames[0] ) );

        s.colors = new byte[] { 1, 1, 1 };
        // Once every part has a colour entry, rebuildFrames(1) rebuilds all three parts with only
        // their unflipped slots. frames[8] is part 2 in magenta, and frames[9] is empty.
        s.rebuildFrames( 1 );
        assertEquals( BLUE, colour( s.frames[0] ) );
        assertEquals( MAGENTA, colour( s.frames[8] ) );
        assertNull( s.frames[9] );
    }

    @Test
    public void animatesWithDelayHoldAndRestart()
    {
        // Sequence 0: delay 3, two frames, restarts. Sequence 1: delay 0, three frames, holds the last.
        Sprite s = new Sprite( 0 );
        // In sequence 0 the first update moves to frame 1 with flag 2 clear. The next three hold
        // the frame and set flag 2, matching delay 3. The fifth wraps to frame 0 and sets flag 4.
        s.update();
        assertEquals( 1, s.frameIndex );
        assertFalse( s.hasFlag( 2 ) );
        for ( int i = 0; i < 3; i++ )
        {
            s.update();
            assertTrue( s.hasFlag( 2 ) );
        }
        assertEquals( 1, s.frameIndex );
        s.update();
        assertEquals( 0, s.frameIndex );
        assertTrue( s.hasFlag( 4 ) );

        // setAnimIndex clears flag 4. With delay 0 every update advances, and after four updates
        // the frame holds at 2 with flags 2 and 4 set.
        s.setAnimIndex( 1 );
        assertFalse( s.hasFlag( 4 ) );
        for ( int i = 0; i < 4; i++ )
        {
            s.update();
        }
        assertEquals( 2, s.frameIndex );
        assertTrue( s.hasFlag( 2 | 4 ) );

        // Flag 8 freezes the frame.
        s.setAnimIndex( 0 );
        s.setFlag( 8, true );
        s.update();
        assertEquals( 0, s.frameIndex );
        assertTrue( s.hasFlag( 2 ) );
        s.setAnimIndex( 1 );
        s.setFlag( 8, true );
        s.update();
        assertFalse( s.hasFlag( 4 ) );
        // A frame index past sequence 1's three frames stays at 3 under flag 8, but the update
        // sets flag 4.
        s.frameIndex = 3;
        s.update();
        assertEquals( 3, s.frameIndex );
        assertTrue( s.hasFlag( 4 ) );
    }

    @Test
    public void paintsFlippedAndHiddenParts()
    {
        Sprite s = new Sprite( 0 );
        // At (30, 32), the body's offset (0, 8) puts its corner at (30, 40), and the arm's x
        // offset 16 puts it at 46.
        s.setPosition( 30, 32 );
        Image image = painted( s );
        assertEquals( RED, Device.pixel( image, 30, 40 ) );
        assertEquals( WHITE, Device.pixel( image, 46, 40 ) );

        // A flip mirrors the parts about the sprite's position.
        s.setFlag( 32, true );
        image = painted( s );
        // Flipped, the body starts at 30 - 0 - 16 = 14 and the arm at 30 - 16 - 4 = 10.
        assertEquals( RED, Device.pixel( image, 14, 40 ) );
        assertEquals( WHITE, Device.pixel( image, 10, 40 ) );
        assertEquals( 0, Device.pixel( image, 30, 40 ) );

        s.setFlag( 32, false );
        s.setFlag( 64, true );
        image = painted( s );
        // Flipped vertically, the body lands at y 32 - 8 - 16 = 8, and the head lands at (30 + 4,
        // 32 - 0 - 8) = (34, 24).
        assertEquals( RED, Device.pixel( image, 30, 8 ) );
        assertEquals( GREEN, Device.pixel( image, 34, 24 ) );
        assertEquals( 0, Device.pixel( image, 30, 40 ) );

        // Frame 2 of sequence 1 hides the arm; flag 1 hides the sprite.
        s.setFlag( 64, false );
        s.setAnimIndex( 1 );
        s.frameIndex = 2;
        image = painted( s );
        assertEquals( RED, Device.pixel( image, 30, 40 ) );
        assertEquals( 0, Device.pixel( image, 46, 40 ) );
        s.setFlag( 1, true );
        image = painted( s );
        assertEquals( 0, Device.pixel( image, 30, 40 ) );
    }

    private static Sprite body( int colour, int zOrder, int layer )
    {
        Sprite s = new Sprite();
        // Each body sprite gets part 0's colour from setAttribute and is painted at its default
        // position.
        s.setAttribute( 0, colour );
        s.zOrder = zOrder;
        s.addToLayer( layer );
        return s;
    }

    @Test
    public void keepsLayersInZOrder()
    {
        Sprite.clearLayers();
        // Two or more: by zOrder, an equal one after the others.
        Sprite red = body( 0, 1, 2 );
        body( 1, 0, 2 );
        Image image = Device.blank();
        Sprite.paintLayer( image.getGraphics(), 2 );
        assertEquals( RED, Device.pixel( image, 0, 8 ) );
        // This blue body has the same zOrder as red and is added last, so it paints after red and
        // covers it.
        body( 1, 1, 2 );
        Sprite.paintLayer( image.getGraphics(), 2 );
        assertEquals( BLUE, Device.pixel( image, 0, 8 ) );

        // One: an equal zOrder goes in front of it, so it paints first.
        body( 0, 0, 3 );
        body( 1, 0, 3 );
        image = Device.blank();
        Sprite.paintLayer( image.getGraphics(), 3 );
        assertEquals( RED, Device.pixel( image, 0, 8 ) );

        // updateAll reaches sprites on every layer, so red advances to frame 1.
        Sprite.updateAll();
        assertEquals( 1, red.frameIndex );

        Sprite.clearLayers();
        // After clearLayers, updateAll no longer reaches red, and layer 2 paints nothing.
        Sprite.updateAll();
        assertEquals( 1, red.frameIndex );
        image = Device.blank();
        Sprite.paintLayer( image.getGraphics(), 2 );
        assertEquals( 0, Device.pixel( image, 0, 8 ) );
    }

    @Test
    public void drawsAndMeasuresBitmapFontText()
    {
        Sprite font = new Sprite( 1 );
        assertEquals( 5, font.charWidth( 'A' ) );
        assertEquals( 2, font.charWidth( 'B' ) );
        assertEquals( 4, font.charWidth( '~' ) );
        assertEquals( 9, font.measureText( "AB" ) );
        assertEquals( 16, font.measureText( "?A B|AAAA" ) );

        Image image = Device.blank();
        Graphics g = image.getGraphics();
        // A's five columns end at x 4, with x 5 left black, and the 2 px B covers x 7 but not x 8.
        // The '|' starts the last A on the next row, 10 px down.
        font.drawTextAt( g, "AB|A", 0, 0, 10, 0 );
        assertEquals( WHITE, Device.pixel( image, 4, 0 ) );
        assertEquals( 0, Device.pixel( image, 5, 0 ) );
        assertEquals( WHITE, Device.pixel( image, 7, 0 ) );
        assertEquals( 0, Device.pixel( image, 8, 0 ) );
        assertEquals( WHITE, Device.pixel( image, 0, 10 ) );

        // Right-aligned, bold and underlined in colour animIndex (0, black) along the top row.
        font.drawTextAt( g, "?_A", 63, 30, 10, 8 );
        assertEquals( WHITE, Device.pixel( image, 56, 31 ) );
        assertEquals( WHITE, Device.pixel( image, 61, 31 ) );
        assertEquals( 0, Device.pixel( image, 62, 31 ) );
        assertEquals( 0, Device.pixel( image, 60, 30 ) );
    }

    /**
     * Counts the non-black pixels in the w by h rectangle at (x, y).
     */
    private static int lit( Image image, int x, int y, int w, int h )
    {
        int n = 0;
        for ( int i = x; i < x + w; i++ )
        {
            for ( int j = y; j < y + h; j++ )
            {
                n += Device.pixel( image, i, j ) != 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void drawsDeviceFontText()
    {
        Sprite s = new Sprite();
        s.animIndex = WHITE;
        int h = s.getFont( false, false ).getHeight();
        Image image = Device.blank();
        // The '|' puts the second W one font height down. Nothing is drawn right of the 40 px
        // width or below the two lines.
        s.drawText( image.getGraphics(), "W|W", 40, 0, 0, 8 );
        assertTrue( lit( image, 0, 0, 40, h ) > 0 );
        assertTrue( lit( image, 0, h, 40, h ) > 0 );
        assertEquals( 0, lit( image, 40, 0, 24, 2 * h ) + lit( image, 0, 2 * h, 64, 64 - 2 * h ) );
    }

    @Test
    public void wrapsDeviceFontText()
    {
        Sprite s = new Sprite();
        Font font = s.getFont( false, false );
        int h = font.getHeight();
        Graphics g = Device.blank().getGraphics();
        // drawWrapped gives -1 when all the text fits in height h. With a third line that does not
        // fit, it returns 6, the index of 'e'.
        assertEquals( -1, s.drawWrapped( g, "ab|cd", 0, 0, 100, h, 0, 0 ) );
        assertEquals( 6, s.drawWrapped( g, "ab|cd|ef", 0, 0, 100, h, 0, 0 ) );
        // A line wraps once it reaches the width less one character: here after four.
        assertEquals( 3, s.drawWrapped( g, "aaaaaaaaaa", 0, 0, 5 * font.charWidth( 'a' ), 100, 0, 0x10000 ) );
        assertEquals( 8, s.drawWrapped( g, "aaaaaaaaaa", 0, 0, 5 * font.charWidth( 'a' ), h, 0, 0 ) );
    }
}
