/*
 * Checks VolumeUtil's silence, mid and speech classification and its packed running volume, using
 * synthetic blocks from blocks().
 */
package ai.galrania.core.voice.aec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VolumeUtilTest {

    /** 320-byte blocks of 160 samples, block i alternating +value[i] and -value[i]. */
    private static byte[] blocks(int... values) {
        // Each 320-byte block alternates +v and -v, so every sample's magnitude in block i is
        // values[i].
        byte[] data = new byte[320 * values.length];
        for (int i = 0; i < data.length / 2; i++) {
            short sample = (short) (i % 2 == 0 ? values[i / 160] : -values[i / 160]);
            data[2 * i] = (byte) sample;
            data[2 * i + 1] = (byte) (sample >> 8);
        }
        return data;
    }

    @Test
    public void volumeStateIsTheLoudestBlocksByMeanAmplitude() {
        // The loudest block decides: 511 is silence, 512 to 1023 mid, 1024 speech, whatever the
        // other blocks hold.
        assertEquals(VolumeUtil.STATE_SIL, VolumeUtil.calcVolState(blocks(0, 511)));
        assertEquals(VolumeUtil.STATE_MID, VolumeUtil.calcVolState(blocks(0, 512, 1023)));
        assertEquals(VolumeUtil.STATE_SPEECH, VolumeUtil.calcVolState(blocks(600, 1024, 0)));
    }

    @Test
    public void addVolDataPacksRunningMeanAndMaximum() {
        VolumeUtil util = new VolumeUtil();
        util.startCalVol();
        // The high 16 bits hold the running mean and the low 16 the maximum: 300 then 100 give
        // mean 200, maximum 300; startCalVol resets both.
        assertEquals((300 << 16) | 300, util.addVolData(blocks(300)));
        assertEquals((200 << 16) | 300, util.addVolData(blocks(100)));
        util.startCalVol();
        assertEquals((100 << 16) | 100, util.addVolData(blocks(100)));
    }
}
