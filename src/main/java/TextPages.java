/*
 * Holds UTF-8 text, read once from a stream, that is split into numbered segments by a table of
 * character offsets, and returns segments by number. wrapText separately measures where a string
 * breaks into lines.
 */
import java.io.DataInputStream;

public final class TextPages
{
    public int segmentCount;
    private String text;
    private short[] offsets;
    
    public TextPages(DataInputStream ds)
    {
        try
        {
            segmentCount = ds.readUnsignedShort();
            offsets = new short[segmentCount + 1];
            for (int i = 0; i <= segmentCount; i++)
                offsets[i] = ds.readShort();
            int size = ds.readInt();
            byte[] buf = new byte[size];
            ds.readFully(buf, 0, size);
            text = new String(buf, 0, size, "UTF-8");
        }catch (Exception e){}
        System.gc();
    }
    
    public final String getSegment(int idx)
    {
        // Segment i runs from offsets[i] to offsets[i+1]; an out-of-range index gives an empty
        // string.
        if (idx < 0 || idx >= segmentCount)
            return "";
        else
            return text.substring(offsets[idx], offsets[idx + 1]);
    }
    
    public static byte[] wrapText(String str, int lineWidth, int charsPerLine)
    {
        int len = str.length();
        int pos = 0;
        int lines = 0;
        int idx = charsPerLine;
        // Byte 0 holds the line count, then each line's length. A line grows from charsPerLine
        // characters until one more would exceed lineWidth: length 10, charsPerLine 4 and six
        // fitting characters give [2, 6, 4].
        byte[] result = new byte[len / charsPerLine + 2];
        do
        {
            if (len <= pos + idx)
                break;
            if (GameCanvas.font.substringWidth(str, pos, idx + 1) > lineWidth)
            {
                result[++lines] = (byte)idx;
                pos += idx;
                idx = charsPerLine;
            }
            else
            {
                idx++;
            }
        } while (true);
        result[++lines] = (byte)(len - pos);
        result[0] = (byte)lines;
        return result;
    }
}
