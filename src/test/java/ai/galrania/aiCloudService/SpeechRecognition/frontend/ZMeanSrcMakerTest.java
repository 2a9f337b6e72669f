/*
 * Checks that ZMeanSrcMaker passes the start signal through unchanged and subtracts the mean from
 * each DoubleData, pulling both from a predecessor that serves a fixed array in order.
 */
package ai.galrania.aiCloudService.SpeechRecognition.frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ZMeanSrcMakerTest {

    @Test
    public void meanIsSubtractedFromSamplesAndSignalsPassThrough() {
        Data[] stream = {new DataStartSignal(16000), new DoubleData(new double[] {1, 2, 6}, 16000, 0)};
        ZMeanSrcMaker maker = new ZMeanSrcMaker();
        maker.setPredecessor(new BaseDataProcessor() {
            int next = 0;

            @Override
            public Data getData() {
                return stream[next++];
            }
        });
        assertSame(stream[0], maker.getData());
        // The mean of 1, 2 and 6 is 3, giving -2, -1 and 3; delta 0 demands exact values.
        assertArrayEquals(new double[] {-2, -1, 3}, ((DoubleData) maker.getData()).getValues(), 0);
    }
}
