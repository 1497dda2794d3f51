/*
 * Loads images from a resource named "/" plus one character. Its header is a frame-count byte
 * followed by that many int offsets into the data after the header, and frame i's bytes run from
 * offsets[i] to offsets[i+1]. When chunkIndex is positive, the first offsets[chunkIndex] data
 * bytes are read once into buffer, and loadFrame decodes those frames from memory, through a
 * least-recently-used cache of cacheSize slots when that is positive. Later frames are read from
 * the stream in order by readImage, or after seekFrame repositions it. currentFrame tracks which
 * frame the stream delivers next.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteBank
{
    private int[]               offsets;
    private int currentFrame;
    private int chunkIndex  = 0;
    
    private DataInputStream     stream;
    private byte[]              buffer;
    public int frameCount  = 0;
    private char   resourceKey;
    
    public Image currentImage;
    
    private Image[] slotImages;
    private short[] slotKeys;
    /**
     * Recency rank per slot: after clearCache the ranks are 0 to slotCount-1, and rank 0 marks the
     * slot to replace next.
     */
    private short[] slotAge;
    private byte[] slotPalettes;
    private short slotCount = 0;
    
    public SpriteBank(char resId,int chunkIdx,int cacheSize)
    {
        resourceKey = resId;
        chunkIndex = chunkIdx;
        currentFrame = 0;
        try
        {
            stream = new DataInputStream("".getClass().getResourceAsStream("/"+resourceKey));
            frameCount   = stream.readUnsignedByte();
            offsets = new int[frameCount];
            for(int i = 0;i< frameCount;i++)
            offsets[i] = stream.readInt();
        }catch(Exception e){}
        slotCount = (short)cacheSize;
        loadChunk();
        // With a positive chunkIndex, the stream now stands at offsets[chunkIndex], so readImage
        // delivers frame chunkIndex next.
        currentFrame = chunkIndex;
    }
    private void loadChunk()
    {
        if(chunkIndex <= 0)
            return;
        try
        {
            buffer = new byte[offsets[chunkIndex]];
            stream.readFully(buffer);
        }catch(Exception e){}
        
        // The cache arrays are allocated only when a chunk was loaded to decode from.
        if(slotCount > 0){
            slotImages = new Image[slotCount];
            slotKeys = new short[slotCount];
            slotAge = new short[slotCount];
            slotPalettes = new byte[slotCount];
            clearCache();
        }
    }
    public final DataInputStream seekFrame(int idx)
    {
        closeStream(stream);
        try
        {
            stream = new DataInputStream("".getClass().getResourceAsStream("/"+resourceKey));
            // Reopening starts at byte 0, so the stream skips the 1 + 4*frameCount header bytes
            // plus the frame's offset.
            stream.skip((frameCount << 2)+1+offsets[idx]);
        }catch (Exception e){
            closeStream(stream);
        }
        currentFrame = idx;
        return stream;
    }
    public final void release()
    {
        closeStream(stream);
        stream = null;
    }
    private static void closeStream(DataInputStream ds)
    {
        if(ds != null)
            try{
                ds.close();
            }catch(Exception e){}
    }
    public final DataInputStream nextStream()
    {
        // Advances the frame counter for a caller that reads the frame's bytes from the stream
        // itself.
        currentFrame++;
        return stream;
    }
    public final Image readImage()
    {
        Image result = null;
        try
        {
            // Reads exactly one frame's length, leaving the stream at the start of the following
            // frame; currentFrame advances even if decoding fails.
            byte[] dataBlock = new byte[offsets[currentFrame+1] - offsets[currentFrame]];
            stream.readFully(dataBlock);
            result = Image.createImage(dataBlock, 0, dataBlock.length);
        }catch(Exception e){}
        currentFrame++;
        return result;
    }
    private short findSlot(int frameIdx,byte[] palettes,int palette)
    {
        // reuse a cached slot that already holds this frame
        for(short i = 0;i < slotCount;i++)
        {
            // Without a palette table any slot holding the frame matches.
            if(slotKeys[i] == frameIdx && (palettes == null || slotPalettes[i] == palette))
                return i;
        }
        // otherwise replace the least recently used slot
        short matchSlot = 0;
        for(short i = 0;i < slotCount;i++)
        {
            // loadCachedFrame keeps the ranks a permutation, so one slot has rank 0; slot 0 is the
            // fallback.
            if(slotAge[i] == 0)
            {
                matchSlot = i;
                break;
            }
        }
        slotImages[matchSlot] = decodeImage(frameIdx,palettes,palette);
        slotKeys[matchSlot] = (short)frameIdx;
        slotPalettes[matchSlot] = (byte)palette;
        return matchSlot;
    }
    public final void clearCache()
    {
        currentImage = null;
        for(short i = 0;i < slotCount;i++)
        {
            slotKeys[i] = -1;
            slotAge[i] = i;
            slotImages[i] = null;
            slotPalettes[i] = -1;
        }
    }
    public final void loadFrame(int idx)
    {
        loadCachedFrame(idx, null, -1);
    }
    private void loadCachedFrame(int frameIdx,byte[] palettes,int palette)
    {
        currentImage = null;
        if(slotCount > 0)
        {
            short slot = findSlot(frameIdx,palettes,palette);
            short age = slotAge[slot];
            // Moves the used slot to the top rank and shifts newer slots down by one: ranks
            // [0,1,2] become [2,0,1] after slot 0 is used, making slot 1 the next to replace.
            slotAge[slot] = slotCount;
            for(short i = 0;i < slotCount;i++)
                if(slotAge[i] > age)
                    slotAge[i]--;
            currentImage = slotImages[slot];
            return;
        }
        currentImage = decodeImage(frameIdx,palettes,palette);
    }
    private Image decodeImage(int frameIdx,byte[] palettes,int palette)
    {
        Image result= null;
        try
        {
            int begin = offsets[frameIdx];
            int size = offsets[frameIdx+1] - offsets[frameIdx];
            // An empty frame decodes to null.
            if (size == 0)
                return null;
            if (palettes != null)
            {
                // Blocks follow a count byte, count*3+4 bytes each: count 16 puts palette 2 at index
                // 105. The copy changes the shared buffer, so the frame keeps it.
                int blockSize = (palettes[0] * 3 + 4);
                System.arraycopy(palettes,palette * blockSize + 1,buffer,begin + 41,blockSize);
            }
            result = Image.createImage(buffer, begin, size);
            return result;
        }
        catch (Exception e){}
        return result;
    }
    public final int frameHeight(int idx)
    {
        // Only frames inside the loaded chunk have bytes in memory, and others report 0. The value
        // is the unsigned byte 23 bytes into the frame's data.
        if (idx >= chunkIndex)
            return 0;
        int index = offsets[idx];
        return 0xFF & buffer[index+23];
    }
}
