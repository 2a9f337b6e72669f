/*
 * Tests AudioEngine's static ring of fixed-size byte slots. setUp feeds five constant 44.1 kHz
 * reads and waits for five slots; the test then walks the get, peek, restore, remove, list and
 * clear operations, checking which slot value comes next. Because the engine state is static,
 * tearDown stops it and clears the source.
 */
package ai.galrania.core.voice.aec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ai.galrania.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private static final int SLOT = AudioEngine.RECORD_DATA_LEN;

    @Before
    public void setUp() {
        // five 60 ms reads at 44.1 kHz, each of one value: 100, 200, ... 500; then nothing
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // After five reads it returns 0 with a short sleep, so no further slots appear and
                // the count stays at 5.
                if (reads == 5) {
                    Events.sleep(5);
                    return 0;
                }
                reads++;
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (100 * reads);
                }
                return size;
            }
        });
        AudioEngine.start();
        Events.await(() -> AudioEngine.isReady() && AudioEngine.mCurCount == 5, "five slots");
    }

    @After
    public void tearDown() {
        AudioEngine.stop();
        ShadowAudioRecord.clearSource();
    }

    private static int value(byte[] slot) {
        // Every sample in the slot must equal the first; the value is read little-endian, with
        // slot[1] << 8 keeping the sign. Example: 300 is stored as 44 and 1, and 44 + 1 × 256 =
        // 300.
        for (int i = 2; i < slot.length; i += 2) {
            assertEquals(slot[0], slot[i]);
            assertEquals(slot[1], slot[i + 1]);
        }
        return (slot[0] & 0xff) | (slot[1] << 8);
    }

    @Test
    public void ringKeepsResampledSlotsInOrder() {
        // Peeking does not consume; the count stays 5.
        assertEquals(100, value(AudioEngine.peekRecordData()));
        assertEquals(5, AudioEngine.mCurCount);
        assertEquals(SLOT, AudioEngine.getRecordData().length);
        assertEquals(200, value(AudioEngine.getRecordData()));
        // The length is rounded up to whole slots, so 1 byte yields the last consumed slot, 200,
        // and SLOT + 1 yields two slots, oldest first.
        assertEquals(200, value(AudioEngine.getLastConsumedData(1)));
        byte[] lastTwo = AudioEngine.getLastConsumedData(SLOT + 1);
        assertEquals(2 * SLOT, lastTwo.length);
        assertEquals(100, value(java.util.Arrays.copyOf(lastTwo, SLOT)));
        // With a second argument of 1 it yields the slot before the last consumed, 100.
        assertEquals(100, value(AudioEngine.getLastConsumedData(SLOT, 1)));

        // Restoring 1 byte puts back one whole slot, making 200 next again.
        assertEquals(SLOT, AudioEngine.restoreData(1));
        assertEquals(200, value(AudioEngine.peekRecordData()));
        // dropping 200 and 300 leaves 400 next
        assertEquals(2, AudioEngine.removeData(AudioEngine.mData[2]));
        assertEquals(400, value(AudioEngine.peekRecordData()));
        // An array not in the ring removes nothing.
        assertEquals(0, AudioEngine.removeData(new byte[SLOT]));

        List<byte[]> rest = AudioEngine.getCurRecordList();
        assertEquals(2, rest.size());
        // The list holds the ring's own arrays, not copies, and taking it empties the ring.
        assertSame(AudioEngine.mData[4], rest.get(1));
        assertNull(AudioEngine.peekRecordData());

        // Restoring two slots makes 400 next again.
        AudioEngine.restoreData(2 * SLOT);
        assertArrayEquals(rest.get(0), AudioEngine.peekRecordData());
        AudioEngine.clearData();
        assertEquals(0, AudioEngine.mCurCount);
        assertNull(AudioEngine.peekRecordData());
    }
}
