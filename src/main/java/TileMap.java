/*
 * Holds one tile map read from a stream and draws its visible window into a shared off-screen
 * buffer that works as a wrapping ring of 16-pixel tiles. init() must run before any map is built,
 * because the constructor reads viewTilesW and viewTilesH. loadTables() must fill the static
 * per-tile tables before drawCell is used. setOrigin redraws the whole window; scrollX and scrollY
 * then move by pixels and redraw only the column or row that enters view, and drawWrapped copies
 * the ring to the screen at pixelX/pixelY. A small table of entries at tile positions can be
 * searched, added to and cleared.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private SpriteBank loader;
    public int fillColor;

    /**
     * Screen position of the map view. drawWrapped and toScreenX/Y add it in.
     */
    public int pixelX;
    public int pixelY;
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;

    /**
     * Map tile shown at the view's top-left, kept within 0..maxOriginX and 0..maxOriginY.
     */
    public int originX;
    public int originY;
    public int cellCount;
    /**
     * Ring offset: the buffer column (or row, for subY) that holds originX (or originY), kept in
     * 0..viewTilesW-1 (or 0..viewTilesH-1).
     */
    private int subX;
    private int subY;
    private int maxOriginX;
    private int maxOriginY;
    /**
     * Pixel scroll within the current tile, kept in 0..16 by scrollX and scrollY.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Per-cell planes indexed x + y*mapWidth.
     */
    public byte[] tileIds;
    public byte[] tileVariants;
    public byte[] tileOverlays;
    public int entryCount;

    /**
     * A negative entryType marks a free slot.
     */
    public byte[] entryX;
    public byte[] entryY;
    public byte[] entryType;
    public byte[] entryData;

    /**
     * Indexed by tile id. A negative value means the cell is filled with fillColor instead of
     * drawing an image.
     */
    private static byte[] solidFlags;
    public static byte[] tileKinds;
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;

    /**
     * Shared by all maps and sized to the view by init().
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    public static int viewTilesW;
    public static int viewTilesH;
    public static int viewPixelW;
    public static int viewPixelH;

    /**
     * The stream holds width and height as unsigned shorts, then three width*height byte planes,
     * then an entry count and 4 bytes per entry. For example, a 20x15 map with a 12x12 view gives
     * maxOriginX 8, maxOriginY 3 and 300-byte planes. A failing read ends loading, leaving the
     * fields read so far.
     */
    public TileMap ( DataInputStream in, SpriteBank bank ){
        fillColor = 0x000000;
        loader = bank;
        try
        {
            mapWidth = in.readUnsignedShort ();
            mapHeight = in.readUnsignedShort ();

            maxOriginX = Math.max ( mapWidth - viewTilesW, 0 );
            maxOriginY = Math.max ( mapHeight - viewTilesH, 0 );

            pixelWidth = mapWidth * 16;
            pixelHeight = mapHeight * 16;
            cellCount = mapWidth * mapHeight;

            tileIds = new byte[cellCount];
            tileVariants = new byte[cellCount];
            tileOverlays = new byte[cellCount];
            in.readFully ( tileIds );
            in.readFully ( tileVariants );
            in.readFully ( tileOverlays );

            // 10 spare slots for entries added at runtime
            entryCount = 10 + in.readUnsignedShort ();
            entryX = new byte[entryCount];
            entryY = new byte[entryCount];
            entryType = new byte[entryCount];
            entryData = new byte[entryCount];
            // Every slot starts free (0xff is -1 as a byte). The stream's entries then fill the
            // first entryCount-10 slots.
            for ( int i = 0; i < entryCount; ++ i )
            {
                entryType[i] = (byte) 0xff;
            }
            for ( int i = 0; i < entryCount - 10; ++ i )
            {
                entryX[i] = in.readByte ();
                entryY[i] = in.readByte ();
                entryType[i] = in.readByte ();
                entryData[i] = in.readByte ();
            }
        } catch ( Exception e )
        {
        }
    }

    // The buffer is a ring of tiles; draw its four quadrants unwrapped.
    public final void drawWrapped ( Graphics g ) {
        // The buffer column subX holds originX, so the buffer from subPixelX onward is drawn first
        // at the view's left and the wrapped part follows it. For example, with a 10-tile view and
        // subX 3, buffer pixels 48..159 land at offX..offX+111 and pixels 0..47 at offX+112.
        // Subtracting offsetX and offsetY applies the pixel scroll.
        int offX = pixelX - offsetX;
        int offY = pixelY - offsetY;

        int subPixelX = 16 * subX;
        int subPixelY = 16 * subY;
        int remainingX = viewPixelW - subPixelX;
        int remainingY = viewPixelH - subPixelY;

        g.setClip ( offX, offY, remainingX, remainingY );
        g.drawImage ( buffer, offX - subPixelX, offY - subPixelY, 20 );

        g.setClip ( offX + remainingX, offY + remainingY, subPixelX, subPixelY );
        g.drawImage ( buffer, offX + remainingX, offY + remainingY, 20 );

        g.setClip ( offX, offY + remainingY, remainingX, subPixelY );
        g.drawImage ( buffer, offX - subPixelX, offY + remainingY, 20 );

        g.setClip ( offX + remainingX, offY, subPixelX, remainingY );
        g.drawImage ( buffer, offX + remainingX, offY - subPixelY, 20 );

        // Restores the clip to the full 176x204 screen.
        g.setClip ( 0, 0, 176, 204 );
    }

    /**
     * Resets the ring so that buffer cell (0,0) holds the origin tile, then redraws every view
     * cell that lies inside the map.
     */
    public final void setOrigin ( int x, int y ) {
        originX = clamp ( x, 0, maxOriginX );
        originY = clamp ( y, 0, maxOriginY );
        subX = 0;
        subY = 0;
        offsetX = 0;
        offsetY = 0;
        for ( int row = 0; row < viewTilesH; ++ row )
        {
            if ( originY + row >= mapHeight )
                return;
            for ( int col = 0; col < viewTilesW && originX + col < mapWidth; ++ col )
            {
                drawCell ( originX + col, originY + row );
            }
        }
    }

    /**
     * Skips cells outside the window or the map. The buffer slot is the cell's offset from the
     * origin, rotated by subX and subY. For example, with viewTilesW 11, subX 4 and tx =
     * originX+9, the column is (9+4)%11 = 2, at pixel x 32.
     */
    public final void drawCell ( int tx, int ty ) {
        if ( ! inRect ( tx, ty, originX, originY, viewTilesW, viewTilesH ) ) return;
        if ( ! inRect ( tx, ty, 0, 0, mapWidth, mapHeight ) ) return;

        int col = ( tx - originX + subX ) % viewTilesW;
        int row = ( ty - originY + subY ) % viewTilesH;
        int px = col * 16;
        int py = row * 16;

        int index = tx + ty * mapWidth;
        int tileId = tileIds[index] & 0xff;
        int overlays = tileOverlays[index] & 0xff;

        bufferGraphics.setClip ( px, py, 16, 16 );
        if ( solidFlags[tileId] < 0 )
        {
            bufferGraphics.setColor ( fillColor );
            bufferGraphics.fillRect ( px, py, 16, 16 );
        }
        else
        {
            byte variant = tileVariants[index];
            // A tile's image is frame variant+20 of the bank, drawn centred in the cell (anchor 3
            // is HCENTER|VCENTER).
            loader.loadFrame ( variant + 20 );

            bufferGraphics.drawImage ( loader.currentImage, px + 8, py + 8, 3 );
        }

        // each overlay bit names a neighbour whose tile is redrawn over this cell
        for ( int bit = 0, bitmask; overlays != 0; ++ bit )
        {
            // The constants are packed tables of 4-bit values. The first gives the order in which
            // bits are tested; the other two give each neighbour's x and y offset plus 1. The loop
            // ends once every set bit has been cleared.
            int shift = 0x02641735 >> ( bit << 2 ) & 0xf;
            bitmask = 1 << shift;
            if ( ( overlays & bitmask ) != 0 )
            {
                int ox = ( 0x22100012 >> ( shift << 2 ) ) & 0xf;
                int oy = ( 0x10001222 >> ( shift << 2 ) ) & 0xf;
                ox -= 1;
                oy -= 1;
                // The neighbour's image is drawn one tile away, but the clip is still this cell,
                // so only the part that overlaps this cell appears.
                drawOverlay ( tx + ox, ty + oy, px + ox * 16, py + oy * 16 );
                overlays -= bitmask;
            }
        }

        bufferGraphics.setClip ( 0, 0, viewPixelW, viewPixelH );
    }

    /**
     * Draws a neighbouring tile's image at a given buffer position. Fill-colour tiles add nothing
     * and are skipped.
     */
    private void drawOverlay ( int tx, int ty, int px, int py ) {
        int index = tx + ty * mapWidth;
        int tileId = tileIds[index] & 0xff;
        if ( solidFlags[tileId] < 0 ) return;

        byte variant = tileVariants[index];
        loader.loadFrame ( variant + 20 );

        bufferGraphics.drawImage ( loader.currentImage, px + 8, py + 8, 3 );
    }

    /**
     * Converts a map pixel x to a screen x. For example, with originX 3, pixelX 0 and offsetX 5,
     * map x 60 gives 60-48-5 = 7.
     */
    public final int toScreenX ( int tx ) {
        return tx - originX * 16 + pixelX - offsetX;
    }

    public final int toScreenY ( int ty ) {
        return ty - originY * 16 + pixelY - offsetY;
    }

    /**
     * Moves the origin one tile and redraws only the column entering view, in the buffer slot that
     * the leaving column vacated. Returns false at the map limits. Adding viewTilesW before the
     * modulo keeps subX non-negative when dir is -1: subX 0 gives (0-1+10)%10 = 9.
     */
    private boolean shiftColumn ( int dir ) {
        if ( ! inRange ( originX + dir, 0, maxOriginX ) ) return false;
        int newCol = ( dir > 0 ) ? originX + viewTilesW : originX - 1;
        originX += dir;

        subX += dir + viewTilesW;
        subX %= viewTilesW;

        for ( int row = 0; row < viewTilesH; ++ row )
        {
            drawCell ( newCol, originY + row );
        }
        return true;
    }

    /**
     * Same as shiftColumn, for rows.
     */
    private boolean shiftRow ( int dir ) {
        if ( ! inRange ( originY + dir, 0, maxOriginY ) ) return false;
        int newRow = ( dir > 0 ) ? originY + viewTilesH : originY - 1;
        originY += dir;

        subY += dir + viewTilesH;
        subY %= viewTilesH;

        for ( int col = 0; col < viewTilesW; ++ col )
        {
            drawCell ( originX + col, newRow );
        }
        return true;
    }

    /**
     * Accumulates pixel scroll. Below 0 it shifts one tile left and adds 16; above 16 it shifts
     * one tile right and subtracts 16. At the map edge it pins the offset at 0 or 16. For example,
     * offsetX 14 with dx 5 gives 19, which shifts right and leaves 3. At most one tile shift
     * happens per call.
     */
    public final int scrollX ( int dx ) {
        offsetX += dx;
        if ( offsetX < 0 )
        {
            if ( shiftColumn ( -1 ) )
            {
                offsetX += 16;
            }
            else
            {
                offsetX = 0;
            }
            return offsetX;
        }
        if ( offsetX > 16 )
        {
            if ( shiftColumn ( 1 ) )
            {
                offsetX -= 16;
            }
            else
            {
                offsetX = 16;
            }
            return offsetX;
        }
        return offsetX;
    }

    /**
     * Same as scrollX, for the vertical axis.
     */
    public final int scrollY ( int dy ) {
        offsetY += dy;
        if ( offsetY < 0 )
        {
            if ( shiftRow ( -1 ) )
            {
                offsetY += 16;
            }
            else
            {
                offsetY = 0;
            }
            return offsetY;
        }
        if ( offsetY > 16 )
        {
            if ( shiftRow ( 1 ) )
            {
                offsetY -= 16;
            }
            else
            {
                offsetY = 16;
            }
            return offsetY;
        }

        return offsetY;
    }
  /**
   * Maps a pixel position to its cell's kind through tileKinds. For example, (40, 20) reads cell
   * (2, 1).
   */
  public final byte tileTypeAt ( int x, int y ) {
    int col = x / 16;
    int row = y / 16;
    byte tileId = tileIds[col + row * mapWidth];
    return tileKinds[tileId & 0xff];
  }

  /**
   * Fills the first free slot and returns its index, or -1 when all entryCount slots are taken.
   * Only the low 8 bits of data are kept.
   */
  public final int addEntry ( byte x, byte y, byte type, int data ) {
    for ( int index = 0; index < entryCount; ++ index ) {
      if ( entryType[index] >= 0 ) continue;
      entryY[index] = y;
      entryX[index] = x;
      entryData[index] = (byte) data;
      entryType[index] = type;
      return index;
    }
    return -1;
  }

  /**
   * Returns the first live entry at (x, y) whose data has every requiredBits bit set and no
   * forbiddenBits bit. For example, required 1 and forbidden 4 match data 3 but not data 5.
   */
  public final int findEntry ( int x, int y, int requiredBits, int forbiddenBits ) {
    for ( int index = 0; index < entryCount; ++ index ) {
      if ( entryType[index] < 0 ) continue;
      if ( y != entryY[index] ) continue;
      if ( x != entryX[index] ) continue;
      if ( ( requiredBits & entryData[index] ) != requiredBits ) continue;
      if ( ( forbiddenBits & entryData[index] ) != 0 ) continue;
      return index;
    }
    return -1;
  }

  /**
   * Frees every slot at (x, y), whatever its type.
   */
  public final void removeEntry ( int x, int y ) {
    for ( int index = 0; index < entryCount; ++ index ) {
      if ( y != entryY[index] ) continue;
      if ( x != entryX[index] ) continue;
      entryType[index] = -1;
    }
  }

    /**
     * Reads the four shared tables in order: 256, 256, 128 and 128 bytes.
     */
    public static void loadTables ( DataInputStream in ) {
        solidFlags = new byte[256];
        tileKinds = new byte[256];
        spriteOffsetX = new byte[128];
        spriteOffsetY = new byte[128];
        try
        {
            in.readFully ( solidFlags );
            in.readFully ( tileKinds );
            in.readFully ( spriteOffsetX );
            in.readFully ( spriteOffsetY );
        } catch ( Exception e )
        {
        }
    }

    /**
     * Sets the view size in tiles and allocates the ring buffer. For example, 11x13 tiles gives
     * 176x208 pixels.
     */
    public static void init ( int viewWidth, int viewHeight ) {
        TileMap.viewTilesW = viewWidth;
        TileMap.viewTilesH = viewHeight;
        viewPixelW = viewWidth * 16;
        viewPixelH = viewHeight * 16;
        buffer = Image.createImage ( viewPixelW, viewPixelH );
        bufferGraphics = buffer.getGraphics ();
    }

    /**
     * Must follow init(), which creates the buffer it draws into.
     */
    public static void clearBuffer ( int color ) {
        bufferGraphics.setColor ( color );
        bufferGraphics.fillRect ( 0, 0, viewPixelW, viewPixelH );
    }

    /**
     * Half-open: the left and top edges are inside, the right and bottom edges are outside.
     */
    private static boolean inRect ( int x, int y, int left, int top, int width, int height ) {
        if ( x < left ) return false;
        if ( y < top ) return false;
        if ( x >= left + width ) return false;
        if ( y >= top + height ) return false;
        return true;
    }

    public static int clamp ( int value, int min, int max ) {
        if ( value < min )
        {
            return min;
        }
        if ( value > max )
        {
            return max;
        }
        return value;
    }

    /**
     * Both ends are inclusive, unlike inRect.
     */
    private static boolean inRange ( int value, int min, int max ) {
        if ( value < min ) return false;
        if ( value > max ) return false;
        return true;
    }
}
