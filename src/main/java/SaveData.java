/*
 * Keeps a fixed 509-byte save block in memory, mirrored in record 1 of the record store "hxqx_v3".
 * The constructor loads or creates that record. Reads and writes change only the array, and save()
 * writes the whole array back. Callers address values with a packed int that holds a byte width in
 * bits 28–30 and an offset in the low 16 bits; positions past the block read as 0 and are not
 * written.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData
{
    private byte[]             data;
    private int recordId;
    public SaveData()
    {
        data = new byte[509];
        recordId = 1;
        load();
    }
    public final void save()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("hxqx_v3", true);
        }
        catch (Exception e){}
        // If the store cannot be opened, nothing is written and the in-memory data is kept.
        if (rs == null)
            return;
        try
        {
            rs.setRecord(recordId, data, 0, data.length);
        }
        catch (Exception e){}
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception e){}
    }
    private void load()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("hxqx_v3", true);
        }
        catch (Exception e){}
        if (rs == null)
            return;
        try
        {
            // A new store gets a zeroed block as its first record, which the record store numbers
            // 1, matching recordId.
            if (rs.getNumRecords() == 0)
            {
                data = null;
                data = new byte[509];
                rs.addRecord(data, 0, 509);
            }
            else
            {
                data = null;
                data = rs.getRecord(recordId);
            }
        }
        catch (Exception e){}
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception e){}
    }
    private static int extractWidth(int packed)
    {
        return packed >> 28 & 7;
    }
    private static int extractOffset(int packed)
    {
        return packed & 0xFFFF;
    }
    public final byte readByte(int packed)
    {
        int off = extractOffset(packed);
        return (off < data.length ? data[off]: 0);
    }
    public final int readValue(int packed, int index)
    {
        int val = 0;
        int bytesPerVal = extractWidth(packed);
        int off = extractOffset(packed);
        int pos = off + index * bytesPerVal;
        if (pos >= 509)
            return 0;
        for (int i = 0; pos < 509 && i < bytesPerVal; i++, pos++)
            val += (data[pos] + 256 & 0xFF) << (i << 3);
        return val;
    }
    public final void writeByte(byte val, int packed)
    {
        int off = extractOffset(packed);
        if (off < 509)
            data[off] = val;
    }
    public final void writeValue(int val, int packed, int index)
    {
        int bpv = extractWidth(packed);
        int off = extractOffset(packed);
        int pos = off + index * bpv;
        if (pos >= 509)
            return;
        // Low byte first, stopping after width bytes; higher bits are dropped, so 300 written with
        // width 1 stores 44.
        for (int i = 0; pos < 509 && i < bpv; i++, pos++)
        {
            data[pos] = (byte)(val & 0xFF);
            val >>= 8;
        }
    }
}
