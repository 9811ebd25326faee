/*
 * Animates a sprite built by SpriteData: it steps through the frames of a chosen sequence and
 * paints each frame's glyph layers. The same class also renders text, either from the sprite's
 * glyphs or from the device's small proportional font. Loading releases the old data, builds a new
 * SpriteData and Frame array, and resets sequence, frame and flags. Each update call advances a
 * countdown timer and the frame, setting the holding and finished flags. A static array of five
 * layers keeps singly linked lists through next, sorted by zOrder; addToLayer inserts into a list,
 * and updateAll and paintLayer walk it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
    // Flag constants
    private static final int FLAG_HIDDEN = 1;
    private static final int FLAG_HOLDING = 2;
    private static final int FLAG_FINISHED = 4;
    private static final int FLAG_PAUSED = 8;
    private static final int FLAG_MIRROR_X = 32;
    private static final int FLAG_MIRROR_Y = 64;

    public int spriteId;

    public SpriteData data;

    public int posX;
    public int posY;
    /**
     * Offset by one into the current sequence row: paint reads sequences[sequence][frame + 1], so
     * element 0 of a row is not drawn as a frame, and update stops frame at row length minus 2.
     */
    public int frame;
    public int sequence;
    public int zOrder;

    private int flags;
    /**
     * Ticks left before the next frame advance; it is decremented only while the sprite is not
     * paused.
     */
    private int frameTimer;
    /**
     * Four Frame entries per slot: slot k owns frames[k * 4] to frames[k * 4 + 3], as updateFrame
     * rebuilds them.
     */
    public Frame[] frames;

    public int[] indices;
    public byte[] attributes;
    public byte[] modes;

    /**
     * Link to the following sprite in the same layer list.
     */
    private SpriteAnimation next;
    public int reserved1;
    public int reserved2;
    public int reserved3;
    public byte[] reserved4;
    public byte[] reserved5;

    /**
     * Heads of five layer lists; addToLayer and paintLayer index this directly, so layer must be 0
     * to 4 or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static SpriteAnimation[] layers = new SpriteAnimation[5];

    public SpriteAnimation() {
    }

    public SpriteAnimation(int spriteId) {
        loadById(spriteId);
    }

    public SpriteAnimation(int spriteId, int[] indices, byte[] attributes, byte[] modes) {
        load(spriteId, indices, attributes, modes);
    }

    /**
     * Rebuilds from the same id and arrays but puts back the old flags; sequence, frame and
     * frameTimer stay at the zeros that load sets.
     */
    public final void reload() {
        int tmpFlags = flags;
        load(spriteId, indices, attributes, modes, 15);
        flags = tmpFlags;
    }

    /**
     * Releases the current data first, then builds new data. Any null array falls back to the
     * defaults carried by the new SpriteData. frameTimer ends at 0, so the first update after
     * loading moves straight to frame 1.
     */
    public final void load(int spriteId, int[] indices, byte[] attributes, byte[] modes, int param) {
        release();
        this.spriteId = spriteId;
        // build hands back a pair: the SpriteData at index 0 and the Frame array at index 1.
        Object[] result = SpriteData.build(spriteId, indices, attributes, modes, param);
        data = (SpriteData) result[0];
        frames = (Frame[]) result[1];
        this.indices = indices;
        this.attributes = attributes;
        this.modes = modes;
        if (this.indices == null) {
            this.indices = data.indices;
        }
        if (this.attributes == null) {
            this.attributes = data.attributes;
        }
        if (this.modes == null) {
            this.modes = data.defaultModes;
        }
        sequence = 0;
        frame = 0;
        flags = 0;
        frameTimer = 0;
    }

    public final void load(int spriteId, int[] indices, byte[] attributes, byte[] modes) {
        load(spriteId, indices, attributes, modes, 15);
    }

    public final void loadById(int spriteId) {
        load(spriteId, null, null, null, 15);
    }

    /**
     * Reads one sprite record: a length byte n, n mode bytes, an int id, shorts for x and y, two
     * mirror bytes and a sequence byte. It returns the offset after the record, for example 14
     * bytes on when n is 2. An exception is swallowed, and the offset reached so far is returned.
     */
    public final int parse(byte[] buffer, int offset) {
        try {
            int len = GameCanvas.readByte(buffer, offset++) & 0xFF;
            byte[] modes = len == 0 ? null : new byte[len];
            for (int i = 0; i < len; i++) {
                modes[i] = buffer[offset++];
            }

            int spriteId = GameCanvas.readInt(buffer, offset);
            offset += 4;

            int posX = GameCanvas.readShort(buffer, offset);
            offset += 2;

            int posY = GameCanvas.readShort(buffer, offset);
            offset += 2;

            boolean mirrorX = GameCanvas.readByte(buffer, offset++) != 0;
            boolean mirrorY = GameCanvas.readByte(buffer, offset++) != 0;

            byte[] attrs = new byte[8];
            for (int i = 0; i < attrs.length; i++) {
                // Addition binds tighter than the shift, so each entry is 1 shifted by the sum: 1
                // with no mirroring, 2 for X only, 4 for Y only, 8 for both.
                attrs[i] = (byte) (1 << (mirrorX ? 1 : 0) + (mirrorY ? 2 : 0));
            }

            // load clears flags and position, so the parsed position and mirror flags must be
            // applied after it.
            load(spriteId, null, attrs, modes);
            this.posX = posX;
            this.posY = posY;

            setFlag(FLAG_MIRROR_X, mirrorX);
            setFlag(FLAG_MIRROR_Y, mirrorY);

            int seq = GameCanvas.readByte(buffer, offset++);
            // setSequence also resets frame and timer for the parsed sequence.
            setSequence(seq);
        } catch (Exception ex) {
        }
        return offset;
    }

    /**
     * Reloads the sprite whose id is the index argument. The value becomes a one-entry modes
     * array, and indices and attributes fall back to the data's defaults.
     */
    public final void setAttribute(int index, int value) {
        modes = new byte[]{(byte) value};
        load(index, null, null, modes);
    }

    /**
     * Replaces one slot's index and rebuilds that slot's four frames, keeping the slot's current
     * mode.
     */
    public final void setIndex(int slot, int value, int upperBits) {
        indices[slot] = value;
        updateFrame(slot, modes[slot], upperBits);
    }

    /**
     * Disposes the four frames of the slot, then copies in four new ones built from that slot's
     * single index, attribute and mode. For example, index 2 rebuilds frames[8] to frames[11]. Any
     * exception is swallowed, so the arrays stay as they were when it was thrown.
     */
    public final void updateFrame(int index, int attrMode, int upperBits) {
        try {
            modes[index] = (byte) attrMode;

            for (int i = 0; i < 4; i++) {
                Frame f;
                if ( (f = frames[index * 4 + i]) != null) {
                    f.dispose();
                }
            }

            System.arraycopy(Frame.create(new int[]{indices[index]},
                                          new byte[]{attributes[index]},
                                          new byte[]{modes[index]},
                                          upperBits),
                             0, frames, index * 4, 4);
        } catch (Exception ex) {
        }
    }

    public final void updateFrames(int upperBits) {
        // Only slots 0 to 2 are rebuilt, and only those that modes has an entry for.
        for (int i = 0; i < 3 && i < modes.length; i++) {
            updateFrame(i, modes[i], upperBits);
        }
    }

    /**
     * Called at the start of every load. Nulling data makes paint and setSequence do nothing until
     * the next load.
     */
    public final void release() {
        if (data != null) {
            data.release();
            data = null;
        }
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i].dispose();
                }
            }
            frames = null;
        }
    }

    public final void paint(Graphics g) {
        if (data == null) return;
        if (!hasFlag(FLAG_HIDDEN)) {
            // Mirror value: 1 for X, 2 for Y, 3 for both.
            drawFrame(g, data.sequences[sequence][frame + 1], posX, posY,
                     (hasFlag(FLAG_MIRROR_X) ? 1 : 0) + (hasFlag(FLAG_MIRROR_Y) ? 2 : 0));
        }
    }

    /**
     * Walks the frame's layers from last to first, so layer 0 is drawn last and ends up on top.
     * Only layers whose mode is 1 are drawn; frameIdx indexes data.glyphs directly.
     */
    public final void drawFrame(Graphics g, int frameIdx, int x, int y, int mirror) {
        int layerCount = data.glyphs[frameIdx].length;
        while (--layerCount >= 0) {
            if (data.getLayerMode(frameIdx, layerCount) == 1) {
                data.drawLayer(frames, data.glyphs[frameIdx][layerCount], g, x, y, modes, mirror);
            }
        }
    }

    /**
     * Once its timer runs out, a frame advances. After reset gives a frame a duration of 2, it is
     * shown for three update calls: two that count down and one that advances. With a row length
     * of 4, frames 0 to 2 are shown. On stepping to 3, the frame drops back to 2 and holds if
     * isLooping is true, or otherwise restarts at 0. FINISHED is set either way.
     */
    public final void update() {
        if (!hasFlag(FLAG_PAUSED)) {
            if (frameTimer > 0) {
                frameTimer--;
                setFlag(FLAG_HOLDING, true);
            } else {
                frame++;
                frameTimer = data.getFrameDuration(sequence);
                setFlag(FLAG_HOLDING, false);
                if (frame >= data.sequences[sequence].length - 1) {
                    if (data.isLooping(sequence)) {
                        frame--;
                        setFlag(FLAG_HOLDING, true);
                    } else {
                        reset();
                    }
                    // Set after reset, which clears FINISHED, so a restarted sequence still
                    // reports that it finished this tick.
                    setFlag(FLAG_FINISHED, true);
                }
            }
        } else if (frameTimer <= 0) {
            if (frame >= data.sequences[sequence].length - 1) {
                setFlag(FLAG_FINISHED, true);
            }
        } else {
            setFlag(FLAG_HOLDING, true);
        }
    }

    public final void setFlag(int flag, boolean enable) {
        if (enable) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public final void reset() {
        frame = 0;
        // A fresh duration means frame 0 is held for that many ticks before the first advance.
        frameTimer = data.getFrameDuration(sequence);
        setFlag(FLAG_HOLDING, false);
        setFlag(FLAG_FINISHED, false);
    }

    public final void setSequence(int seq) {
        // Ignored while nothing is loaded; seq is not range-checked against data.sequences.
        if (data == null) return;
        sequence = seq;
        reset();
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public static final void clearAll() {
        // Drops only the list heads; next links in the sprites are left as they are.
        for (int i = 0; i < layers.length; i++) {
            layers[i] = null;
        }
    }

    public static final void updateAll() {
        // Layer 0 is updated first, and each list in ascending zOrder.
        for (int i = 0; i < layers.length; i++) {
            SpriteAnimation sa = layers[i];
            while (sa != null) {
                sa.update();
                sa = sa.next;
            }
        }
    }

    public static final void paintLayer(Graphics g, int layer) {
        SpriteAnimation sa = layers[layer];
        while (sa != null) {
            sa.paint(g);
            sa = sa.next;
        }
    }

    /**
     * Inserts into a list kept in ascending zOrder. Ties are placed differently by case. When the
     * list holds one sprite, a newcomer with an equal zOrder goes before it. With longer lists it
     * goes after all equal ones: inserting 3 into 1, 3, 5 gives 1, 3, 3 (new), 5.
     */
    public final void addToLayer(int layer) {
        SpriteAnimation sa;
        if ( (sa = layers[layer]) == null) {
            layers[layer] = this;
            next = null;
        } else if (sa.next == null) {
            if (zOrder <= sa.zOrder) {
                layers[layer] = this;
                next = sa;
            } else {
                next = null;
                sa.next = this;
            }
        } else {
            SpriteAnimation prev = null;
            SpriteAnimation current = sa;
            while (current != null && zOrder >= current.zOrder) {
                prev = current;
                current = current.next;
            }
            next = current;
            if (prev == null) {
                layers[layer] = this;
            } else {
                prev.next = this;
            }
        }
    }

    /**
     * Draws each character centred in a fixed-width cell. For "ab" with spacing 10 and align 0,
     * the cell centres are x + 5 and x + 15; align 8 ends the text at x, and align 1 centres it on
     * x.
     */
    public final void drawSpacedText(Graphics g, String text, int x, int y, int spacing, int align) {
        int totalWidth = text.length() * spacing;

        if ( (align & 8) != 0) {
            x -= totalWidth;
        } else if ( (align & 1) != 0) {
            x -= totalWidth >> 1;
        }
        x += spacing >> 1;

        for (int i = 0; i < text.length(); i++) {
            // A line spacing of 0 with align 1 centres each glyph on the current cell centre.
            drawRichText(g, text, i, 1, x, y, 0, 1);
            x += spacing;
        }
    }

    public final void drawPlainText(Graphics g, String text, int x, int y, int maxWidth, int align) {
        drawStyledText(g, text, 0, text.length(), x, y, maxWidth, align);
    }

    /**
     * Uses the sprite's glyph frames as a font, unlike drawPlainText, which uses the device font.
     */
    public final void drawText(Graphics g, String text, int x, int y, int lineSpacing, int align) {
        drawRichText(g, text, 0, text.length(), x, y, lineSpacing, align);
    }

    /**
     * Characters from 33 map to glyph frame ch - 33, and each advances its glyph width plus 1. A
     * space or a character without a glyph advances 5. '?' and '\\' are skipped without advancing,
     * '_' toggles underline, and '|' starts a new line lineSpacing lower.
     */
    public final void drawRichText(Graphics g, String text, int startIdx, int length, int x, int y, int lineSpacing, int align) {
        if (length == 0) return;

        int endIdx = Math.min(startIdx + length, text.length());
        char ch;
        int charPixelWidth;
        int lineWidth;
        int currentX = x;
        int currentY = y;
        // measureWidth stops at the first '|', so alignment of the first line uses only that
        // line's width.
        int strWidth = measureWidth(text, startIdx, length);
        boolean underlined = false;

        if ( (align & 8) != 0) {
            currentX -= strWidth;
        } else if ( (align & 1) != 0) {
            currentX -= strWidth >> 1;
        }
        for (int i = startIdx; i < endIdx; i++) {
            switch (ch = text.charAt(i)) {
                case ' ':
                    charPixelWidth = 4;
                    break;
                case '?':
                case '\\':
                    continue;
                case '_':
                    underlined = !underlined;
                    continue;
                case '|':
                    // Each new line is realigned by its own width, measured from after the '|' up
                    // to the next '|'.
                    lineWidth = measureWidth(text, i + 1, endIdx - i - 1);

                    if ( (align & 8) != 0) {
                        currentX = x - lineWidth;
                    } else if ( (align & 1) != 0) {
                        currentX = x - (lineWidth >> 1);
                    } else {
                        currentX = x;
                    }

                    currentY += lineSpacing;
                    continue;
                default:
                    if (ch - 33 < data.glyphs.length && ch >= 33) {
                        charPixelWidth = getCharWidth(ch);
                        drawFrame(g, ch - 33, currentX, currentY, 0);
                    } else {
                        charPixelWidth = 4;
                    }
                    break;
            }
            if (underlined) {
                int color = g.getColor();
                // In the text methods the sequence field is used as the drawing colour.
                g.setColor(sequence);
                g.drawLine(currentX, currentY, charPixelWidth + currentX, currentY);
                g.setColor(color);
            }
            currentX += charPixelWidth + 1;
        }
    }

    /**
     * Draws with the small proportional device font. Align bit 1 centres horizontally and 8
     * right-aligns, while 2 centres vertically and 16 bottom-aligns. Unlike drawRichText, '\\' is
     * drawn here, and '|' returns to the aligned x.
     */
    public final void drawStyledText(Graphics g, String text, int startIdx, int length, int x, int y, int unused,
                                     int align) {
        if (length == 0) return;
        g.setColor(sequence);
        int i = 0;
        boolean underlined = false;
        int endIdx = Math.min(startIdx + length, text.length());
        Font font = getFont(false, false);
        g.setFont(font);
        // Measured over the whole range, markup and all lines included, so centring uses the full
        // string width rather than the first line's.
        int strWidth = font.stringWidth(text.substring(startIdx, endIdx));
        int lineHeight = font.getHeight();
        char ch;

        if ( (align & 1) != 0) {
            x -= strWidth >> 1;
        }
        if ( (align & 2) != 0) {
            y -= lineHeight >> 1;
        }
        if ( (align & 16) != 0) {
            y -= lineHeight;
        }
        if ( (align & 8) != 0) {
            x -= strWidth;
        }
        int startX = x;
        // Text is drawn 11 pixels above y; anchor 0 is treated as top-left by Graphics.drawChar.
        int currentY = y - 11;

        i = startIdx;
        while (i < endIdx) {
            switch (ch = text.charAt(i)) {
                case '?':
                    break;
                case '_':
                    underlined = !underlined;
                    font = getFont(false, underlined);
                    g.setFont(font);
                    break;
                case '|':
                    startX = x;
                    currentY += lineHeight;
                    break;
                default:
                    g.drawChar(ch, startX, currentY, 0);
                    startX += font.charWidth(ch);
                    break;
            }
            ++i;
        }
    }

    public final Font getFont(boolean italic, boolean underlined) {
        // italic has no effect.
        return Font.getFont(Font.FACE_PROPORTIONAL, underlined ? Font.STYLE_UNDERLINED : 0, Font.SIZE_SMALL);
    }

    public final int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int unused,
                                     int align) {
        return drawWrappedLines(g, text, 0, text.length(), x, y, maxWidth, maxHeight, unused, align);
    }

    /**
     * Draws text wrapped to maxWidth and stops once the height used exceeds maxHeight. It returns
     * -1 when everything fit or the stop point reaches the end of text; otherwise it returns the
     * index to resume from. With align bit 65536 it returns the number of lines instead. The range
     * must hold at least one character, or the average-width division throws ArithmeticException.
     */
    public final int drawWrappedLines(Graphics g, String text, int startIdx, int length, int x, int y, int maxWidth,
                                      int maxHeight, int unused, int align) {
        g.setColor(sequence);
        int charPixelWidth = 0;
        int endIdx = Math.min(text.length(), startIdx + length);
        char ch;
        int totalHeight = 0;
        int consumedChars = 0;
        int totalWidth = 0;
        boolean underlined = false;
        // when set, the number of drawn lines is returned instead of the resume index
        boolean countLines = (align & 65536) != 0;
        int lineCount = 1;
        Font font = getFont(false, false);
        g.setFont(font);
        int strWidth = font.stringWidth(text.substring(startIdx, endIdx));
        // Aligns a box narrowed by the average character width. For 10 characters of total width
        // 60, the average is 6, so maxWidth 100 gives boxWidth 94. A negative maxWidth sizes both
        // values to the text, here 66.
        int boxWidth = maxWidth - (strWidth / text.substring(startIdx, endIdx).length());
        if (maxWidth < 0) {
            boxWidth = maxWidth = strWidth + (strWidth / text.substring(startIdx, endIdx).length());
        }
        int lineHeight = font.getHeight();
        if ( (align & 1) != 0) {
            x -= boxWidth >> 1;
        }
        if ( (align & 2) != 0) {
            y -= lineHeight >> 1;
        }
        if ( (align & 16) != 0) {
            y -= lineHeight;
        }
        if ( (align & 8) != 0) {
            x -= boxWidth;
        }
        int currentX = x;
        int currentY = y;
        int i = startIdx;
        while (i < endIdx) {
            ch = text.charAt(i);
            ++consumedChars;
            switch (ch) {
                case '?':
                case '\\':
                    break;
                case '_':
                    underlined = !underlined;
                    font = getFont(false, underlined);
                    g.setFont(font);
                    break;
                case '|':
                    currentY += lineHeight;
                    // The height is checked before the line resets, so an overflowing line break
                    // ends drawing with the index just after the '|'.
                    if ( (totalHeight += lineHeight) > maxHeight) {
                        return countLines ? lineCount : startIdx + consumedChars >= text.length() ? -1 : startIdx + consumedChars;
                    }
                    currentX = x;
                    totalWidth = 0;
                    ++lineCount;
                    break;
                default:
                    g.drawChar(ch, currentX, currentY, 0);
                    charPixelWidth = font.charWidth(ch);
                    if (underlined) {
                        g.drawLine(currentX, currentY + lineHeight - 5, currentX + charPixelWidth, currentY + lineHeight - 5);
                    }
                    currentX += charPixelWidth;
                    // Wraps once the line width reaches maxWidth less the last character's width;
                    // with maxWidth 100 and 6-pixel characters, that happens at 94.
                    if ( (totalWidth += charPixelWidth) < maxWidth - charPixelWidth) break;
                    currentY += lineHeight;
                    totalHeight += lineHeight;
                    // closing punctuation stays on the line it follows
                    if (i < endIdx - 1) {
                        switch (ch = text.charAt(i + 1)) {
                            case ')':
                            case ',':
                            case '、':
                            case '。':
                            case '！':
                            case '）':
                            case '，':
                            case '：':
                            case '？':
                                // Drawn on the line just left, one row up, and consumed so it does
                                // not begin the next line.
                                g.drawChar(ch, currentX, currentY - lineHeight, 0);
                                ++i;
                                ++consumedChars;
                        }
                    }
                    if (totalHeight > maxHeight) {
                        // Returns the index after the last character drawn, including any
                        // punctuation pulled back.
                        return countLines ? lineCount : startIdx + consumedChars >= text.length() ? -1 : startIdx + consumedChars;
                    }
                    // On the last character no new line is started, so lineCount does not count an
                    // empty trailing line.
                    if (i >= endIdx - 1) break;
                    currentX = x;
                    totalWidth = 0;
                    ++lineCount;
            }
            ++i;
        }
        return countLines ? lineCount : -1;
    }

    /**
     * Reads a glyph's width from the last layer in its list, through extractIndex fields 2 and 5
     * into glyphMap. A glyph with no layers, or a character below 33 or past the table, counts as
     * 4.
     */
    public final int getCharWidth(int n) {
        if (n >= 33 && n - 33 < data.glyphs.length) {
            if (data.glyphs[n - 33].length == 0) {
                return 4;
            }
            return SpriteData.extractWidth(
                data.glyphMap[SpriteData.extractIndex(data.glyphs[n - 33][data.glyphs[n - 33].length - 1], 2)][
                SpriteData.extractIndex(data.glyphs[n - 33][data.glyphs[n - 33].length - 1], 5)], 2);
        }
        return 4;
    }

    public final int measureWidth(String text) {
        return measureWidth(text, 0, text.length());
    }

    /**
     * Matches drawRichText's advance: a space counts 5 and a glyph counts its width plus 1. Markup
     * adds nothing, and the measure stops at the first '|', giving the width of a single line.
     */
    public final int measureWidth(String text, int startIdx, int length) {
        char ch;
        int endIdx = Math.min(text.length(), startIdx + length);
        int width = 0;
        int i = startIdx;
        while (i < endIdx) {
            switch (ch = text.charAt(i)) {
                case '_':
                case '\\':
                    break;
                case '|':
                    return width;
                case '?':
                    break;
                case ' ':
                    width += 5;
                    break;
                default:
                    width += getCharWidth(ch) + 1;
                    break;
            }
            ++i;
        }
        return width;
    }
}
