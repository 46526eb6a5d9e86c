/*
 * Checks the record store kf: deleting it makes a new canvas write defaultRecord as one record,
 * and saved values of up to 28 bits come back after a reload. The second test restores the
 * previous data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * 记录 "kf"：首次启动写入默认值，每个整数拆成四个 7 位字节
 */
public class StoreTest {

    @Test
    public void firstStartWritesTheDefaultRecord() throws Exception {
        Phone.start();
        try {
            RecordStore.deleteRecordStore("kf");
        } catch (Exception e) {}
        GameCanvas c = new Phone().canvas;
        assertArrayEquals(fury.defaultRecord, c.savedData);
        RecordStore store = RecordStore.openRecordStore("kf", false);
        assertEquals(1, store.getNumRecords());
        // 21 ints of 4 bytes each give 84.
        assertEquals(84, store.getRecordSize(1));
        store.closeRecordStore();
    }

    @Test
    public void everyValueUpToTwentyEightBitsSurvivesARestart() throws Exception {
        GameCanvas c = new Phone().canvas;
        int[] before = c.savedData.clone();
        // 0xfffffff is the 28-bit maximum, filling four 7-bit bytes; 127 and 128 sit on either
        // side of one byte's range.
        int[] values = {2 << 24 | 1 << 16 | 65535, 1 << 21, 127, 128, 0xfffffff};
        System.arraycopy(values, 0, c.savedData, 5, values.length);
        c.saveProgress();
        RecordStore store = RecordStore.openRecordStore("kf", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        for (int i = 0; i < data.length; i++) {
            // Every stored byte keeps its top bit clear.
            assertEquals(0, data[i] & 0x80);
        }
        int[] loaded = new Phone().canvas.savedData;
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], loaded[5 + i]);
        }
        c.savedData = before;
        c.saveProgress();
    }
}
