/*
 * Checks SaveData's packed keys against the layout above. For example, 0x20010005 has width 2 and
 * offset 5, so index 1 is stored at bytes 7 and 8, low byte first. The last test saves, then reads
 * the values back through a new SaveData.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * SaveData's packed fields: bits 28-30 of a key give the width, the low 16 bits the offset.
 */
public class SaveDataTest {
    @Before
    public void emptyRecordStore() {
        // Each test gets a new memory record store manager, so no saved record carries over from
        // an earlier test; the first read in saveComesBackInTheNextSaveData relies on this.
        new Handset().emulate();
    }

    @Test
    public void valuesAreLowByteFirstAtOffsetPlusIndexTimesWidth() {
        SaveData save = new SaveData();
        save.writeValue(0x1234, 0x20010005, 1);
        assertEquals(0x1234, save.readValue(0x20010005, 1));
        assertEquals(0x34, save.readByte(0x10000007));
        assertEquals(0x12, save.readByte(0x10000008));
        save.writeValue(-2, 0x10000010, 0);
        // -2 written into a one-byte field reads back as 254 through readValue but as -2 through
        // readByte.
        assertEquals(254, save.readValue(0x10000010, 0));
        assertEquals(-2, save.readByte(0x10000010));
    }

    @Test
    public void valuesPastTheBlockAreDropped() {
        SaveData save = new SaveData();
        // Offset 0x1FC is 508; only the low byte 4 of the four-byte value reads back, and index 1,
        // which starts at 512, reads back 0.
        save.writeValue(0x01020304, 0x400001FC, 0);
        assertEquals(4, save.readValue(0x400001FC, 0));
        save.writeValue(7, 0x400001FC, 1);
        assertEquals(0, save.readValue(0x400001FC, 1));
    }

    @Test
    public void saveComesBackInTheNextSaveData() {
        assertEquals(0, new SaveData().readByte(0x10010000));
        SaveData save = new SaveData();
        save.writeByte((byte) 2, 0x10010000);
        save.writeValue(1234, 0x40010001, 0);
        save.save();
        SaveData loaded = new SaveData();
        assertEquals(2, loaded.readByte(0x10010000));
        assertEquals(1234, loaded.readValue(0x40010001, 0));
    }
}
