/*
 * Multi-part animated sprite. Resource.load supplies the shared data and four cells per part,
 * update steps frames on per-animation delays, and paint draws the current frame. Sprites are kept
 * in five static linked lists, each ordered by zOrder, which updateAll and paintLayer walk. The
 * same class draws text, either with sprite parts as glyphs or with a device font, using '|' for
 * line breaks, '?' to toggle bold and '_' to toggle underline.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    /**
     * Link to the next sprite in the same layer list; addToLayer keeps each list in ascending
     * zOrder.
     */
    private Sprite nextInLayer;
    /**
     * Heads of the layer lists, shared by all sprites, so only layers 0 to 4 exist.
     */
    private static Sprite[] layerHeads = new Sprite[5];

    /**
     * zOrder decides where addToLayer inserts the sprite; a higher value is painted later, so it
     * ends up on top.
     */
    public int sequenceId, posX, posY, zOrder;
    /**
     * Bits of flags: 1 hides the sprite, 2 is set while a frame is held, 4 marks that the
     * animation reached its end, 8 stops frame advance, and 32 and 64 flip horizontally and
     * vertically. frameTimer counts the update calls left before the next frame.
     */
    private int flags, frameTimer;
    /**
     * animIndex picks a row of spriteData.sequences and is also the colour used for text;
     * frameIndex is an offset into that row, where element frameIndex + 1 is the frame painted.
     */
    public int animIndex, frameIndex;
    public Resource spriteData;
    /**
     * Four cells per part: part p owns indices p*4 to p*4+3, which rebuildFrame relies on.
     */
    public Cell[] frames;

    /**
     * Per-part overrides for offsets, attributes and colours; setSequence uses the resource's
     * defaults for any that are null.
     */
    public int[] offsets;
    public byte[] attributes;
    public byte[] colors;

    public int extraA, extraB, extraC;
    public byte[] extraBytesA;
    public byte[] extraBytesB;

    public Sprite() { }

    public Sprite( int seqId )
    {
        selectSequence( seqId );
    }

    /**
     * setSequence zeroes flags, so they are saved and restored here; animIndex, frameIndex and the
     * timer still go back to zero.
     */
    public final void reset()
    {
        int f = flags;
        setSequence( sequenceId, offsets, attributes, colors, 15 );
        flags = f;
    }

    /**
     * Always loads with the given loadFlags; the other entry points pass 15.
     */
    public final void setSequence( int seqId, int[] offsets, byte[] attrs, byte[] colors, int loadFlags )
    {
        // Releases the previous resource and cells before they are replaced.
        release();
        this.sequenceId = seqId;

        // Resource.load returns a pair: the shared Resource at index 0 and the Cell array at index
        // 1.
        Object[] r = Resource.load( seqId, offsets, attrs, colors, loadFlags );
        spriteData = (Resource) r[0];
        frames = (Cell[]) r[1];

        // The caller's arrays are stored by reference, so later changes through rebuildFrame write
        // into them.
        this.offsets = offsets;
        this.attributes = attrs;
        this.colors = colors;

        // Fall back to resource defaults if caller did not override
        if ( this.offsets == null )
        {
            this.offsets = spriteData.offsets;
        }
        if ( this.attributes == null )
        {
            this.attributes = spriteData.attributes;
        }
        if ( this.colors == null )
        {
            this.colors = spriteData.colors;
        }

        // Every load starts at animation 0, frame 0, with no flags and no delay.
        animIndex = frameIndex = flags = frameTimer = 0;
    }

    public final void setSequenceBasic( int seqId, int[] offsets, byte[] attrs, byte[] colors )
    {
        setSequence( seqId, offsets, attrs, colors, 15 );
    }

    public final void selectSequence( int seqId )
    {
        setSequence( seqId, null, null, null, 15 );
    }

    /**
     * Reads one record: a colour count byte, that many colour bytes, a 4-byte sequence id, then
     * single bytes for x, y, horizontal flip, vertical flip and animation. For example, a count of
     * 2 gives 1+2+4+4+1 = 12 bytes. Returns the offset just after the record; any exception is
     * swallowed and the offset reached so far is returned.
     */
    public final int readFrom( byte[] data, int off )
    {
        try {
            int seqId = 0, posX = 0, posY = 0;
            boolean fh = false, fv = false;

            byte[] colors = null;
            // A count of zero leaves colors null, so the resource's default colours are used.
            int colorCount = GameCanvas.readUnsignedByte( data, off++ );
            if ( colorCount != 0 )
            {
                colors = new byte[colorCount];
            }

            for ( int c = 0; c < colorCount; c++ )
            {
                colors[c] = data[off++];
            }

            seqId = GameCanvas.readInt( data, off );
            off += 4;
            posX = GameCanvas.readUnsignedByte( data, off++ );
            posY = GameCanvas.readUnsignedByte( data, off++ );
            fh = GameCanvas.readUnsignedByte( data, off++ ) != 0;
            fv = GameCanvas.readUnsignedByte( data, off++ ) != 0;
            
            byte[] attrs = new byte[8];
            for ( int a = 0; a < attrs.length; a++ ) {
                // Each of the 8 attributes becomes 1 << (hflip + 2 * vflip), giving 1, 2, 4 or 8;
                // a vertical flip alone gives 1 << 2 = 4.
                int flipMask = ( fh ? 1 : 0 ) + ( fv ? 2 : 0 );
                attrs[a] = (byte) ( 1 << flipMask );
            }
            
            setSequenceBasic( seqId, null, attrs, colors );
            // Position and flip flags are applied after loading, because setSequence clears flags.
            this.posX = posX;
            this.posY = posY;
            
            setFlag( 32, fh );
            setFlag( 64, fv );

            // Must follow the load: setAnimIndex does nothing while spriteData is null, and it
            // restarts the frame timer.
            setAnimIndex( GameCanvas.readUnsignedByte( data, off++ ) );
        
        } catch ( Exception e ) { }

        return off;
    }

    /**
     * Replaces the colours with a single entry for part 0 and reloads the sequence with it.
     */
    public final void setAttribute( int seqId, int colorIdx )
    {
        colors = new byte[] { (byte) colorIdx };
        setSequenceBasic( seqId, null, null, colors );
    }

    /**
     * Sets the colour of one part, then releases and rebuilds that part's four cells from its
     * offset, attribute and new colour. For example, partIdx 2 replaces cells 8 to 11. An
     * exception ends the work silently, after whatever cells were already released.
     */
    public final void rebuildFrame( int partIdx, int colorIdx, int loadFlags )
    {
        try
        {
            colors[partIdx] = (byte) colorIdx;
            
            for ( int c = 0; c < 4; c++ )
            {
                int ci = partIdx * 4 + c;
                if ( frames[ci] != null )
                {
                    frames[ci].release();
                }
            }

            // Copies the first four cells that Cell.build returns into the part's slot.
            System.arraycopy( Cell.build( new int[] { offsets[partIdx] }, new byte[] { attributes[partIdx] }, new byte[] { colors[partIdx] }, loadFlags ), 0, frames, partIdx * 4, 4 );
        } 
        catch ( Exception e ) { }
    }

    /**
     * Keeps each part's current colour, so only the cells are rebuilt with the new loadFlags.
     */
    public final void rebuildFrames( int loadFlags )
    {
        // Only parts 0..2 are rebuilt, and only those that colors has an entry for.
        for ( int i = 0; i < 3 && i < colors.length; i++ )
        {
            rebuildFrame( i, colors[i], loadFlags );
        }
    }

    /**
     * Nulls both references after releasing them, so a second call does nothing and paint returns
     * early.
     */
    public final void release()
    {
        if ( spriteData != null )
        {
            spriteData.release();
            spriteData = null;
        }

        if ( frames != null )
        {
            for ( int c = 0; c < frames.length; c++ )
            {
                if ( frames[c] != null )
                {
                    frames[c].release();
                }
            }
            
            frames = null;
        }
    }

    /**
     * Paints frame sequences[animIndex][frameIndex + 1], with flip mask 1 for flag 32 plus 2 for
     * flag 64. Nothing is drawn if no sequence is loaded or if flag 1 is set.
     */
    public final void paint(Graphics graphics)
    {
        if ( spriteData == null )
        {
            return;
        }

        if ( hasFlag( 1 ) ) // Check hidden flag
        {
            return;
        }
        
        paintFrame(graphics, spriteData.sequences[animIndex][frameIndex + 1], posX, posY, ( (hasFlag( 32 )) ? 1 : 0) + ( (hasFlag( 64 )) ? 2 : 0));
    }

    /**
     * Draws the frame's parts from last to first, so part 0 is drawn last and ends on top. Parts
     * whose partVisible value is not 1 are skipped. The text drawers reuse this, passing a glyph
     * index as frameIdx.
     */
    public final void paintFrame(Graphics graphics, int frameIdx, int imgX, int imgY, int flipMask)
    {
        int partCount = spriteData.sequenceParts[frameIdx].length;

        for ( int p = partCount; --p >= 0; )
        {
            if ( spriteData.partVisible( frameIdx, p ) == 1 )
            {
                spriteData.drawPart( frames, spriteData.sequenceParts[frameIdx][p], graphics, imgX, imgY, colors, flipMask );
            }
        }
    }

    /**
     * A frame stays for one advancing call plus its delay. For example, with a delay of 3, the
     * timer counts 3, 2, 1 and 0 over three calls with flag 2 set, and the fourth call advances
     * the frame.
     */
    public final void update()
    {
        if ( !hasFlag( 8 ) )
        {
            // Mode: normal animation playback
            if ( frameTimer > 0 )
            {
                // Timer still counting down
                --frameTimer;
				setFlag( 2, true );
            }
            else
			{
                // Advance to next frame
               frameIndex++;
               frameTimer = spriteData.getFrameDelay( animIndex );
               setFlag( 2, false );

               // Handle end of animation
                   if ( frameIndex >= spriteData.sequences[animIndex].length - 1 )
                   {
                       // A looping animation holds its last frame with flag 2 set; otherwise
                       // restart goes back to frame 0. Either way, flag 4 is then set, because
                       // restart clears it before the following line.
                       if ( spriteData.hasLoop( animIndex ) )
                       {
                           // Hold on the last frame
                           frameIndex--;
					       setFlag( 2, true );
                       }
                       else
                       {
                           restart();
                       }
                       setFlag( 4, true );
                   }
            }
        }
        else
        {
            // Frames do not advance while flag 8 is set
            if ( frameTimer > 0 )
            {
                // While flag 8 is set, the timer is not decremented, so a pending delay keeps flag
                // 2 set.
                setFlag( 2, true );
            }
            else
            {
                // Flag 4 is set only if frameIndex already sits at or past the row's end.
                if ( frameIndex < spriteData.sequences[animIndex].length - 1 )
                {
                   return;
                }
                setFlag( 4, true );
            }
        }
    }

    public final void setFlag( int flag, boolean value )
    {
        if ( value )
        {
            flags |= flag;
        }
        else
        {
            flags &= ~flag;
        }
    }

    /**
     * Every bit in the mask must be set, so hasFlag(96) is true only when both flips are on.
     */
    public final boolean hasFlag( int flag )
    {
        if ( ( flags & flag ) == flag )
        {
            return true;
        }
        return false;
    }

    /**
     * Goes back to the first frame with a fresh delay for the current animation, and clears the
     * held and ended flags.
     */
    public final void restart()
    {
        frameIndex = 0;
        frameTimer = spriteData.getFrameDelay( animIndex );
        setFlag( 2, false );
        setFlag( 4, false );
    }

    /**
     * Has no effect before a sequence is loaded.
     */
    public final void setAnimIndex( int anim )
    {
        if ( spriteData != null )
        {
        this.animIndex = anim;
        restart();
        }
    }

    public final void setPosition( int x, int y )
    {
        posX = x;
        posY = y;
    }

    /**
     * Only the heads are dropped; addToLayer overwrites nextInLayer in every branch, so stale
     * links are replaced when a sprite is added again.
     */
    public static final void clearLayers()
    {
        for ( int i = 0; i < layerHeads.length; i++ )
        {
            layerHeads[i] = null;
        }
    }
       /**
        * Layers are updated from 0 to 4, each from head to tail.
        */
       public static final void updateAll()
    {
        for ( int layer = 0; layer < layerHeads.length; layer++ )
        {
            Sprite sprite = layerHeads[layer];

            while ( sprite != null )
            {
                sprite.update();
                sprite = sprite.nextInLayer;
            }
        }
    }

    /**
     * Lists run in ascending zOrder, so sprites with higher zOrder are painted later and appear on
     * top.
     */
    public static final void paintLayer( Graphics graphics, int layer )
    {
        Sprite sprite = layerHeads[layer];

        while ( sprite != null )
        {
            sprite.paint( graphics );
            sprite = sprite.nextInLayer;
        }
    }

    /**
     * Inserts into the layer's sorted list. Against a single existing sprite with an equal zOrder,
     * the new one goes first. With two or more sprites, it goes after all equal entries: inserting
     * 3 into 1,3,5 stops at 5 and gives 1,3,3,5.
     */
    public final void addToLayer( int layer ) {
        Sprite head = layerHeads[layer];

        // Empty layer - become the head
        if ( head == null )
        {
            nextInLayer = null;
            layerHeads[layer] = this;
            return;
        }

        // Single element in layer, decide ordering
        if ( head.nextInLayer == null )
        {
            if ( zOrder > head.zOrder )
            {
                // New element goes after existing head
                nextInLayer = null;
                head.nextInLayer = this;
            }
            else
			{
                // New element becomes new head
                nextInLayer = head;
                layerHeads[layer] = this;
            }
            return;
        }

        // Traverse to find insertion point
        Sprite prev = null;
        Sprite node = head;

            while ( node != null )
            {
		        if ( zOrder < node.zOrder )
                {
                    break;
                }

            prev = node;
            node = node.nextInLayer;
        }

        nextInLayer = node;

        // No earlier node means the new zOrder is below the head's, so this sprite becomes the
        // head.
        if ( prev == null )
        {
            layerHeads[layer] = this;
            return;
        }

        prev.nextInLayer = this;
    }

    /**
     * Draws the whole string with the device font.
     */
    public final void drawText( Graphics graphics, String text, int x, int y, int spacing, int flags )
    {
        drawPlainText( graphics, text, 0, text.length(), x, y, spacing, flags );
    }

    /**
     * Draws the whole string with sprite glyphs.
     */
    public final void drawTextAt( Graphics graphics, String text, int x, int y, int lineSpacing, int flags )
    {
        drawStyledText( graphics, text, 0, text.length(), x, y, lineSpacing, flags );
    }

    /**
     * Draws with sprite-part glyphs: character ch uses part ch - 33, so '!' is 0 and 'A' is 32.
     * '|' breaks a line, '?' toggles bold, '_' toggles underline, and '\' is skipped. lineSpacing is
     * the vertical step per '|'.
     */
    public final void drawStyledText( Graphics graphics, String text, int start, int length, int x, int y, int lineSpacing, int flags )
    {
        if ( length == 0 )
        {
            return;
        }

        int end = Math.min( start + length, text.length() );
        int x0 = x;
        int y0 = y;

        // measureRange stops at the first '|', so this is the width of the first line only, which
        // is what alignment of that line needs.
        int textWidth = measureRange( text, start, length );
        boolean isBold = ( flags & 0x4000 ) != 0;
        boolean isUnderline = false;

        // With flag 0x20000, the '?' toggles before start are replayed, so a substring begins in
        // the bold state it would have had inside the full text.
        if ( ( flags & 0x20000 ) != 0 )
        {
            for ( int i = 0; i < start; i++ )
            {
                char ch = text.charAt( i );
                if( ch == 0x3F ) // '?' toggle bold
                {
                    isBold = !isBold;
                }
            }
        }

        // Adjust x position based on alignment
        if ( ( flags & 8 ) != 0 )
        {
            // Right-align
            x0 -= textWidth;
        }
        else if ( ( flags & 1 ) != 0 )
        {
            // Center-align
            x0 -= textWidth >> 1;
        }

        for ( int i = start; i < end; i++ )
        {
            char ch = text.charAt( i );
            int charWidth;

            switch ( ch )
            {
            case ' ':
                // Space character
                charWidth = 4;
                break;

            case '|': // Newline
            {
                // Each line is realigned using the width of the text after this '|', up to the
                // next '|'.
                int nextLineWidth = measureRange( text, i + 1, end - i - 1 );
				
                if ( ( flags & 8 ) != 0 )
                {
                    x0 = x - nextLineWidth;
                }
                else if ( ( flags & 1 ) != 0 )
                {
                    x0 = x - ( nextLineWidth >> 1 );
                }
                else
                {
                    x0 = x;
                }

                y0 += lineSpacing;
                continue;
            }
            case '\\': // Reserved escape
                continue;

            case '?': // Toggle bold
                isBold = !isBold;
                continue;

            case '_': // Toggle underline
                isUnderline = !isUnderline;
                continue;

            default:
                int partIndex = ch - 33;

                // Characters below 33, or with no glyph part, advance 4 pixels without drawing
                // anything.
                if ( partIndex >= spriteData.sequenceParts.length || ch < 33 )
                {
                    charWidth = 4;
                    break;
                }

                charWidth = charWidth( ch );

                // Draw character sprite
                paintFrame( graphics, partIndex, x0, y0, 0 );

                // Draw bold (slight offset extra draw)
                if ( isBold )
                {
                    // Bold is faked by a second draw one pixel to the right, which also widens the
                    // advance by one.
                    paintFrame( graphics, partIndex, x0 + 1, y0, 0 );
                    charWidth++;
                }
                break;
            }

            // Draw underline
            if ( isUnderline )
            {
                // The underline is drawn at y0 across the character's width in colour animIndex,
                // and the previous colour is restored afterwards; spaces are underlined too.
                int savedColor = graphics.getColor();

                graphics.setColor( animIndex );
                graphics.drawLine( x0, y0, x0 + charWidth, y0 );

                graphics.setColor( savedColor );
            }

			// Advance past the character plus one pixel of spacing
            x0 += charWidth + 1;
        }
    }

    /**
     * Draws text with the device font, in colour animIndex, and wraps by character rather than by
     * word. Returns a line count when flag 0x10000 is set. Otherwise it returns the index to
     * resume from once the height is exceeded, or -1 when everything was drawn or the overflow
     * falls at the end of the text.
     */
    public final int layoutText( Graphics graphics, String text, int start, int length, int x, int y, int width, int height, int tag, int flags )
    {
        boolean isBold, isUnderline, countLines;
        countLines = (flags & 0x10000) != 0;
		isBold = (flags & 0x4000) != 0;
        isUnderline = false;
        
        graphics.setColor( animIndex );

        Font font;
        int lineHeight;

        int charsDrawn = 0;
        int lineCount = 1;
        int totalHeight = 0;
        int currentLineWidth = 0;

        boolean lineFull;
        
        // Calculate end index based on length and text boundaries
        int end = Math.min( text.length(), start + length );

        // Pre-scan from beginning of *text* to handle bold toggles
        for ( int i = 0; i < start; i++ )
        {
            char ch = text.charAt( i );
            if ( ch == 0x3F ) // '?' character
            {
                // Toggle bold style
                isBold = !isBold;
            }
        }

        font = getFont( isBold, false );
        graphics.setFont( font );

        // Width minus the average character width of the range. For example, width 100 and 10
        // characters measuring 60 give 100 - 6 = 94. An empty range divides by zero and throws
        // ArithmeticException.
        int blockWidth = width - font.stringWidth( text.substring( start, end ) ) / text.substring( start, end ).length();

        // Negative width: fit the whole text on one line
        if ( width < 0 )
        {
            // The full range width plus one average character, e.g. 60 + 6 = 66; width takes the
            // same value for the wrap test.
            blockWidth = font.stringWidth( text.substring( start, end ) ) + font.stringWidth( text.substring( start, end ) ) / text.substring( start, end ).length();
            width = blockWidth;
        }

        lineHeight = font.getHeight();

        // Calculate starting X based on alignment
        if ( (flags & 1) != 0 )
        {
            // Center horizontally
            x -= blockWidth >> 1;
        }

        // Calculate starting Y based on vertical alignment
        if ( (flags & 2) != 0 )
        {
            // Center vertically
            y -= lineHeight >> 1;
        }

        // Flag 0x10 lifts the text by a whole line height, after any half-line shift from flag 2.
        if ( (flags & 0x10) != 0 )
        {
            // Align to baseline
            y -= lineHeight;
        }

        if ( (flags & 8) != 0 )
        {
            // Right-align
            x -= blockWidth;
        }

        int currentX = x;
        int currentY = y;
        int i = start;
        
        // Render text character by character
        while ( i < end )
        {
            int currentChar = text.charAt( i );
            charsDrawn++;

            switch ( currentChar )
            {
            case '|': // Line break
                currentY += lineHeight;
                totalHeight += lineHeight;
                
                // charsDrawn includes this '|', so with start 0 and a break at index 9 the result
                // is 10, the first character of the next line.
                if ( totalHeight > height )
                {
                    if ( countLines )
                    {
                        return lineCount;
                    }

                    if ( start + charsDrawn >= text.length() )
                    {
                        return -1;
                    }
                    
                    return start + charsDrawn;
                }

                currentX = x;
                currentLineWidth = 0;
                lineCount++;
                break;

            case '\\': // Reserved escape - no effect
                break;

            case '_': // Toggle underline
                isUnderline = !isUnderline;
                font = getFont( isBold, isUnderline );
                graphics.setFont( font );
                break;

            case '?': // Toggle bold
                isBold = !isBold;
                font = getFont( isBold, isUnderline );
                graphics.setFont( font );
                break;

            default: // Regular character
				// draw char
                graphics.drawChar( (char)currentChar, currentX, currentY, 0 );
                
				// measure width of last drawn char
                int charW = font.charWidth( (char)currentChar );
				
				// advance drawing position
                currentX += charW;
				
				// accumulate line width
                currentLineWidth += charW;
                
                // Check if we've reached line width limit
                lineFull = currentLineWidth >= width - charW;
                
                // Handle automatic line breaking
                if ( lineFull )
                {
                    currentY += lineHeight;
                    totalHeight += lineHeight;

                    // Punctuation that shouldn't start a line stays on the current one
                    if ( i < end - 1 )
                    {
                        // Closing punctuation after a wrap is drawn at the end of the line just
                        // finished, at currentY - lineHeight, and consumed, so it never starts a
                        // new line.
                        switch ( text.charAt( i + 1 ) )
                        {
                        case ')': // Right parenthesis
                        case '、': // Ideographic comma
                        case '。': // Full-width period
                        case '！': // Full-width exclamation mark
                        case '）': // Full-width right parenthesis
                        case '，': // Full-width comma
                        case '：': // Full-width colon
                        case '？': // Full-width question mark
                            // Draw the special character on the same line and skip over it
                            graphics.drawChar( text.charAt(i + 1), currentX, currentY - lineHeight, 0 );
                            i++;
                            charsDrawn++;
                            break;
                        default:
                            break;
                        }
                    }
					
                    if ( totalHeight > height )
                    {
                        if ( countLines )
                        {
                            return lineCount;
                        }

                        if ( start + charsDrawn >= text.length() )
                        {
                            return -1;
                        }

                        return start + charsDrawn;
                    }

                    // The line state is reset only if characters remain, so lineCount grows only
                    // when another line will follow.
                    if ( i < end - 1 )
                    {
                        currentX = x;
                        currentLineWidth = 0;
                        lineCount++;
                    }
                }
                break;
            }

            i++;
        }

        if ( countLines )
        {
            return lineCount;
        }
        return -1;
    }

    public final int drawWrapped( Graphics graphics, String text, int x, int y, int width, int height, int tag, int flags )
    {
        return layoutText( graphics, text, 0, text.length(), x, y, width, height, tag, flags );
    }

    /**
     * Draws with the device font in colour animIndex in a single pass. '|' moves to the next line
     * at the same x, and '\' is drawn like any other character.
     */
    public final void drawPlainText( Graphics graphics, String text, int start, int length, int x, int y, int lineWidth, int flags )
    {
        if ( length == 0 )
        {
            return;
        }

        graphics.setColor( animIndex );
        boolean isBold = false;
        boolean isUnderline = false;

        isBold = ( flags & 0x4000 ) != 0;

        // Pre-scan for bold toggles before start position
        if ( ( flags & 0x20000 ) != 0 )
        {
            for ( int i = 0; i < start; i++ )
            {
                char ch = text.charAt( i );
                if ( ch == 0x3F ) // '?'
                {
                    isBold = !isBold;
                }
            }
        }

        int end = Math.min( start + length, text.length() );

        Font font = getFont( isBold, false );
        graphics.setFont( font );

        // Measured on the raw substring, so markup characters and every line count toward the
        // width used for alignment.
        int textWidth = font.stringWidth( text.substring( start, end ) );
        int lineHeight = font.getHeight();

        if ( ( flags & 1 ) != 0 )
        {
            x -= textWidth >> 1;
        }
        if ( ( flags & 2 ) != 0 )
        {
            y -= lineHeight >> 1;
        }
        if ( ( flags & 0x10 ) != 0 )
        {
            y -= lineHeight;
        }
        if ( ( flags & 8 ) != 0 )
        {
            x -= textWidth;
        }

        int currentX = x;
        int currentY = y;

        for ( int i = start; i < end; i++ )
        {
            char ch = text.charAt( i );
            switch ( ch )
            {
            case '_': // Toggle underline
                isUnderline = !isUnderline;
                font = getFont( isBold, isUnderline );
                graphics.setFont( font );
                break;

            case '|': // Newline
                currentX = x;
                currentY += lineHeight;
                break;

            case '?': // Toggle bold
                isBold = !isBold;
                font = getFont( isBold, isUnderline );
                graphics.setFont( font );
                break;

            default:
                graphics.drawChar( ch, currentX, currentY, 0 );
                currentX += font.charWidth( ch );
                break;
            }
        }
    }

    /**
     * Uses the small proportional system font in the requested styles.
     */
    public final Font getFont( boolean bold, boolean underline )
    {
        return Font.getFont( Font.FACE_PROPORTIONAL, ( bold ? Font.STYLE_BOLD : 0 ) | ( underline ? Font.STYLE_UNDERLINED : 0 ), Font.SIZE_SMALL );
    }

    /**
     * The glyph for ch is sprite part ch - 33. Its width is read, through the Resource helpers,
     * from the frame rectangle of the last part in that glyph's list. Missing or empty glyphs
     * count as 4.
     */
    public final int charWidth( int ch )
    {
        if ( ch < 33 || ch - 33 >= spriteData.sequenceParts.length )
        {
            return 4;
        }

        if ( spriteData.sequenceParts[ch - 33].length == 0 )
        {
            return 4;
        }

        int lastPart = spriteData.sequenceParts[ch - 33][spriteData.sequenceParts[ch - 33].length - 1];
        int image = Resource.extractIndex( lastPart, 2 );

        int rect = spriteData.frameTable[image][Resource.extractIndex( lastPart, 5 )];
        return Resource.extractWidth( rect, 2 );
    }

    public final int measureText( String text )
    {
        return measureRange( text, 0, text.length() );
    }

    /**
     * Follows the advances of drawStyledText: glyph width plus 1, another 1 in bold, 5 for a
     * space, and nothing for markup. It stops at the first '|' and always starts in non-bold. For
     * example, "A B" with 6-pixel glyphs gives 7 + 5 + 7 = 19.
     */
    public final int measureRange( String text, int start, int length )
    {
        int end = Math.min( text.length(), start + length );
        int totalWidth = 0;
        boolean isBold = false;

        for ( int i = start; i < end; i++ )
        {
            char ch = text.charAt( i );

            switch ( ch )
            {
            case '_': // Toggle underline - no width added
            case '\\': // Skipped when drawn
                break;

            case '?': // Toggle bold
                isBold = !isBold;
                break;

            case '|': // Newline - stop measuring
                return totalWidth;

            case ' ':
                // Width of 4 pixels plus spacing
                totalWidth += 5;
                break;

            default:
                // Regular character
                totalWidth += charWidth( ch ) + 1;
                if ( isBold )
                {
                    totalWidth += 1;
                }
                break;
            }
        }

        return totalWidth;
    }
}
